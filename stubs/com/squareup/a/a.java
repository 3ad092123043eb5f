package com.squareup.a;

/**
 * Stand-in for a library class known only by its shrunk name, which no registry serves.
 * The application reads its one static field at start and does nothing more with it.
 */
public final class a {

	public static final a a = new a();

	private a() {
	}
}
