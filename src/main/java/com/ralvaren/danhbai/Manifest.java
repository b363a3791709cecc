/*
 * Exposes the app's C2D_MESSAGE permission name as a constant.
 */
package com.ralvaren.danhbai;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.ralvaren.danhbai.permission.C2D_MESSAGE";
	}
}
