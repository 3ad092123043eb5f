/*
 * Holds an empty start-up hook; the private constructor blocks instances.
 */
package com.ralnofen.salimbahanan;

/**
 * Runs the one-time start-up steps of the application; it has none of its own to run.
 */
final class AppInitializer {

	private AppInitializer() {
	}

	static void initialize() {
	}
}
