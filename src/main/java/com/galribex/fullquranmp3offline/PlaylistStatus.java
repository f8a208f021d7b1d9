/*
 * Groups the states by job: six for loading, four for expanding, and three for saving, which has
 * no cancelled state; UNKNOWN belongs to none.
 */
package com.galribex.fullquranmp3offline;

/**
 * The state of the last LOAD, EXPAND or SAVE job of Audio75494_PlaylistManager. Stored by name in
 * shared preferences, so constants are not renamed.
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
