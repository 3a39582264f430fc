/*
 * Declares an empty abstract class with no members.
 */
package io.cytanix.loader;

public abstract class WebLoaderBase {
}
