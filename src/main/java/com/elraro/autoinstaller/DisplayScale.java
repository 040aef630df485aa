/*
 * Holds process-wide scale factors and the broadcast action and package names. setScale has to run
 * before scaleWidth or scaleHeight, because both multiply by the stored factor and add 0.5 to
 * round, so 100 at 0.6667 gives 67.
 */
package com.elraro.autoinstaller;

public class DisplayScale {

	private static float scaleX;
	private static float scaleY;
	public static String errorAction = "com.selsarix.autoinstaller.error.receiver";
	public static String successAction = "com.selsarix.autoinstaller.success.receiver";
	public static String targetPackage = "com.elraro.movieplatform";

	public static int scaleWidth(int input) {
		return (int) (input * scaleX + 0.5);
	}

	public static void setScale(float sx, float sy) {
		scaleX = sx;
		scaleY = sy;
	}

	public static int scaleHeight(int input) {
		return (int) (input *scaleY+0.5);
	}
}
