/*
 * Declares the name of the app's custom push-message permission as a constant.
 */
package net.ralrenex;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "net.ralrenex.permission.C2D_MESSAGE";
	}
}
