package com.mivorio.dev137436.app270578;

/**
 * What the RSS list screen offers its rows for binding; no row asks for anything yet.
 */
public class ItemBindingUtils implements ItemBindingProvider {
}
