/*
 * Fourteen states: loading, expanding and saving each have a running state, a success state and an
 * error state, and loading and expanding can also be cancelled.
 */
package com.dalroren.radio.al.alam;

/**
 * Where a playlist manager stands with its last request. The managers keep it in their
 * preferences by name and send the name with their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
