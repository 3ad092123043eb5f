/*
 * Lazy singleton: Holder is initialized, and INSTANCE built, only on first access, and the JVM
 * runs that initialization once.
 */
package com.ralnofen.salimbahanan;

/**
 * Application-wide singleton, created on first use of its holder.
 */
final class DataManager {

	private DataManager() {
	}

	static final class Holder {
		static final DataManager INSTANCE = new DataManager();
	}
}
