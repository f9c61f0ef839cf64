package com.mivorio.dev137436.app270578;

/**
 * What a screen offers its list rows for binding.
 */
public interface ItemBindingProvider {
}
