/*
 * Constants run in groups for loading, expanding and saving, each with an in-progress state, its
 * outcomes and an error; only saving has no cancelled state.
 */
package com.meldelia.goma;

/**
 * Where PlaylistManager stands with its latest load, expand or save. Stored by name in
 * the manager's shared preferences and sent by name in its broadcasts.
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
