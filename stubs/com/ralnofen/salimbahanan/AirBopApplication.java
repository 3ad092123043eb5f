package com.ralnofen.salimbahanan;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's application class, which is not rebuilt here:
 * a plain Application that registers for no messages.
 */
public class AirBopApplication extends Application {
}
