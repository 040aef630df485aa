/*
 * Turns PackageInstaller2 results into integer codes. It installs with no callback and maps the
 * result message to 0, -1, -2 or -3, and to -4 for a null result, a null message or any other
 * message.
 */
package com.elraro.autoinstaller.v2.task.impl;

import android.content.Context;
import android.util.Log;

import com.elraro.autoinstaller.v2.install.Installer;
import com.elraro.autoinstaller.v2.install.PackageInstaller2;

public class ResultCodeInstaller implements ApkInstaller {

	@Override
	public int install(Context context, String filePath) {
		int resultcode=0;
		//create package installer
		Log.i("install","filePath = " + filePath);
		Installer.InstallResult installResult = PackageInstaller2.create(context).install(filePath,null);
		if(installResult == null || installResult.message==null) {
			resultcode = -4;
		} else {
			// Matching is on the exact message string, so a result whose message differs from
			// these strings becomes -4.
			switch (installResult.message) {
			case "SUCCESS":
				
				resultcode = 0;
				break;
			case "INSTALL_FAILED_INSUFFICIENT_STORAGE":
				
				resultcode = -1;
				break;
			case "INSTALL_FAILED_INVALID_APK":
				
				resultcode = -2;
				break;
			case "INSTALL_FAILED_INVALID_URI":
				
				resultcode = -3;
				break;
			default:
               
				resultcode = -4;
				break;
		}
	}
		return resultcode;
}
}
