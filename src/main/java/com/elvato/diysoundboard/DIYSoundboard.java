package com.elvato.diysoundboard;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Process-wide state shared by the screens: the paid check, the sound row waiting for an image
 * from the picker, and the Freesound credentials of this session.
 */
public class DIYSoundboard {
	private static final String KEY_PACKAGE = "com.elvato.diysoundboardpro";

	private static int sSoundId = -1;
	private static String sFreesoundUsername = "";
	private static String sFreesoundPassword = "";

	/**
	 * The app counts as paid only while the key app is installed on the device.
	 */
	public static boolean isPaid(Context context) {
		try {
			context.getPackageManager().getPackageInfo(KEY_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static int getSoundId() {
		return sSoundId;
	}

	public static void setSoundId(int soundId) {
		sSoundId = soundId;
	}

	public static String getFreesoundUsername() {
		return sFreesoundUsername;
	}

	public static void setFreesoundUsername(String username) {
		sFreesoundUsername = username;
	}

	public static String getFreesoundPassword() {
		return sFreesoundPassword;
	}

	public static void setFreesoundPassword(String password) {
		sFreesoundPassword = password;
	}
}
