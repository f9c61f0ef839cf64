/*
 * Declares an empty final class with no members or behaviour.
 */
package com.mivorio.dev137436.app270578;

public final class EmptyHolder {
}
