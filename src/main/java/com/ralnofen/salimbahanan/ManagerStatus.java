/*
 * Phases of the manager's loading, expanding and saving, each with in-progress, success and
 * failure values.
 */
package com.ralnofen.salimbahanan;

/**
 * What the playlist manager last did, kept in its preferences.
 */
enum ManagerStatus {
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
