/*
 * Declares an empty abstract class with no fields or methods.
 */
package io.cytanix.loader;

public abstract class AbstractPlaceholder1 {
}
