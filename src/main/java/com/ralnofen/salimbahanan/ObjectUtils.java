/*
 * Null-aware equality: two nulls are equal, and a null never equals a non-null.
 */
package com.ralnofen.salimbahanan;

final class ObjectUtils {

	private ObjectUtils() {
	}

	static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
