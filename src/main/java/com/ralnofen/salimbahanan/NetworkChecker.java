/*
 * Reads the active network from ConnectivityManager through AndromoApplication.context, which must
 * be set before the call; no active network, or no manager, counts as offline.
 */
package com.ralnofen.salimbahanan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, through the context the application keeps.
 */
final class NetworkChecker {

	private NetworkChecker() {
	}

	static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) AndromoApplication.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
