/*
 * The JVM initializes Holder once, on first access, so INSTANCE needs no locking.
 */
package com.ralnofen.salimbahanan;

/**
 * Application-wide singleton, created on first use of its holder.
 */
final class AppManager {

	private AppManager() {
	}

	static final class Holder {
		static final AppManager INSTANCE = new AppManager();
	}
}
