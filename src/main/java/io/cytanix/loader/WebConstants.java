/*
 * Declares an empty final class with no members.
 */
package io.cytanix.loader;

public final class WebConstants {
}
