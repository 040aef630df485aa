/*
 * Holds one APK's path, names, version and file size as public fields.
 */
package com.elraro.autoinstaller.bean;

public class ApkInfo {
	public String filePath;
	public String appName;
	public String packageName;
	public String versionName;
	public int versionCode;
	public long fileSize;
}
