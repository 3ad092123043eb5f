/*
 * Provides a preference fragment whose final, empty onCreatePreferences adds no preferences and
 * cannot be overridden.
 */
package com.ralnofen.salimbahanan;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment
extends PreferenceFragmentCompat {

	@Override public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}
}
