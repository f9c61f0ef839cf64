package com.mivorio.dev137436.app270578;

/**
 * What a playlist manager is doing or did last; stored and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVED,
    ERROR_SAVING
}
