/*
 * Sets up process-wide state at startup. MultiDex is installed first, then static resources and
 * context are stored, then singletons are created in a fixed order around
 * AppInitializer.initialize().
 */
package com.ralnofen.salimbahanan;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication
extends AirBopApplication {

	private static Resources resources;
	static Context context;
	private a squareInstance;

	@Override
	protected void attachBaseContext(final Context base) {
		super.attachBaseContext(base);
		// MultiDex.install must run in attachBaseContext, before onCreate, so classes in secondary
		// dex files can load.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		squareInstance = a.a;
		resources = getResources();
		context = getApplicationContext();

		// Touch the singletons so they are created at startup
		AppManager appManager = AppManager.Holder.INSTANCE;

		// AppManager already exists here, and DataManager is created only after initialization.
		AppInitializer.initialize();

		DataManager dataManager = DataManager.Holder.INSTANCE;
	}
}
