/*
 * Keeps one instance in a nested holder class, created when that holder is first initialized. The
 * private constructor blocks any other instance.
 */
package com.mivorio.dev137436.app270578;

public final class Singleton {
    private Singleton() {
    }

    static final class InstanceHolder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
