package com.mivorio.dev842139.app1070169;

/**
 * Where a playlist manager's last job stands. The constant names are stored in the managers'
 * shared preferences and sent in the STATUS extra, and read back with valueOf, so renaming a
 * constant breaks both.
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
