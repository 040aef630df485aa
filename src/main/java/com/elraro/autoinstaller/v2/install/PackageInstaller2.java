/*
 * Installs one APK file and returns an InstallResult, reporting to an optional callback.
 * installApk first widens file permissions, then parses the archive, and stops with
 * FAILED_INVALID_APK if the archive cannot be read. On Android P and later it hands the job to the
 * AndroidPackageInstaller singleton on a ThreadManager thread. It then blocks on a latch until
 * that installer's listener reports, and the outcome comes back through the androidPSuccess field.
 * On older releases it builds a pm install command line with the path shell-quoted, runs it
 * through ShellUtils, and sorts the command's success or error text into a result.
 */
package com.elraro.autoinstaller.v2.install;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.elraro.autoinstaller.thread.ThreadManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class PackageInstaller2 implements Installer {
	private Context context;
	/**
	 * Written by the installer listener on a worker thread and read after the latch releases; it
	 * starts true and keeps the last reported value between calls.
	 */
	private boolean androidPSuccess = true;

	private PackageInstaller2(Context context) {
		this.context = context;
	}


	/**
	 * Reads the system install location setting, falling back to 0, which lands in the automatic
	 * branch of the install switch, when the setting is absent.
	 */
	private   int getDefaultInstallLocation() {
		  return Settings.Secure.getInt(context.getContentResolver(), "default_install_location" , 0);
	}

	public static final Installer create(Context context) {
		return new PackageInstaller2(context);
	}
	/**
	 * Makes the APK readable and executable for all users, and opens the directories above it for
	 * traversal. Empty paths and missing files are ignored, and any exception is only printed.
	 */
	private void grantFileAccess(String filepath) {
		if(TextUtils.isEmpty(filepath)) {
			return;
		}
		
		try {
			if(new File(filepath).exists()) {
				new File(filepath).setReadable(true, false);
				new File(filepath).setExecutable(true, false);
				File parent = new File(filepath).getParentFile();
				// For a path inside this app's own directory, each ancestor up to the one ending
				// in the package name gets execute permission, stopping early at the root; for
				// example /data/data/<pkg>/files/a.apk touches files and then <pkg>. Other paths
				// only get their immediate parent opened.
				if(context != null && filepath.contains(context.getPackageName())) {
					String packageName = context.getPackageName();
					while(parent != null && parent.exists() && !parent.getAbsolutePath().equals(File.separator)) {
						parent.setExecutable(true, false);
						if(parent.getAbsolutePath().endsWith(packageName) 
								|| (parent.getAbsolutePath().endsWith(File.separator) && parent.getAbsolutePath().endsWith(packageName + File.separator))) {
							return;
						}
						parent = parent.getParentFile();
					}
				} else {
					if(parent != null && parent.exists() && parent.getAbsolutePath() != File.separator) {
						parent.setExecutable(true, false);
					} 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file path is not consulted; the result is always the system default location.
	 */
	private int getInstallLocation(String filePath) {

		return getDefaultInstallLocation();

	}

	/**
	 * Wraps the value in single quotes for the shell and turns each embedded quote into '\'' so
	 * the path stays one argument; for example it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Treats the archive as system when it declares the android.uid.system shared user, or
	 * otherwise when an installed package of the same name lives under system. An archive that
	 * cannot be parsed counts as not system.
	 */
	private boolean isSystemArchive(String filePath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(filePath,
				PackageManager.GET_ACTIVITIES);
		boolean isSystemApk = true;
		if (null != info) {
			if (info.sharedUserId == null
					|| !info.sharedUserId.equals("android.uid.system"))
				isSystemApk = isPreinstalled(info.packageName);
		} else {
			isSystemApk = false;
		}
		return isSystemApk;
	}

	 
	/**
	 * Looks up the installed copy of the package, including disabled components, and checks
	 * whether its source directory starts with system. A package that is not installed yields
	 * false after printing the lookup error.
	 */
	private boolean isPreinstalled(String packageName) {
		boolean isPreInstallApp = false;
		PackageManager pm = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = pm.getApplicationInfo(packageName,
					PackageManager.GET_DISABLED_COMPONENTS);
			if (applicationInfo.sourceDir.startsWith("/system")
					|| applicationInfo.sourceDir.startsWith("system")) {
				isPreInstallApp = true;
			}
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		return isPreInstallApp;
	}

	@Override
	public InstallResult install(String apkFilePath,InstallCallback callback) {
		// Always passes true for isWriteSdcard, which forces the automatic branch of the install
		// switch on releases before P.
		return installApk(apkFilePath, true,callback);
	}

	public  InstallResult installApk(String apk,
			boolean isWriteSdcard,  InstallCallback callback) {
		String errorMessage=null;
		
		// A throwing onPrepared is printed and ignored, so the install still goes ahead.
		try {
			if(callback!=null){
				callback.onPrepared(apk);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	 	
		// Runs before the archive is parsed, so the reads below see the widened permissions.
		grantFileAccess(apk);
		
		//get apk infomation
		PackageInfo apkInfo = null;
		try {
			apkInfo = context.getPackageManager().getPackageArchiveInfo(apk,
					PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (apkInfo == null) {
			//check whether apk file is valid ,if not, return invalid apk result
			if(callback!=null){
				callback.onFinished(apk, InstallResult.FAILED_INVALID_APK, null, null);
			}
			return InstallResult.FAILED_INVALID_APK;
		}
		InstallResult installResult=InstallResult.FAILED_UNKNOW;
		String pkg = apkInfo.packageName;
		// From Android P the installer singleton does the work. This thread waits on the latch,
		// which only the result listener counts down, so the method returns only after a result
		// arrives or the wait is interrupted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { 
			final CountDownLatch latch = new CountDownLatch(1);
			ThreadManager.getInstance().execute(new Runnable() {
				
				@Override
				public void run() {
					AndroidPackageInstaller.getInstance(context).setListener(new AndroidPackageInstaller.InstallResultListener() {
						@Override
						public void onResult(boolean success) {
							androidPSuccess=success;
							Log.i("install", "AndroidPInstaller  isAnroidPSuccess: "+androidPSuccess);
							latch.countDown();
						}
					});
					// The caller's callback is passed on to AndroidPackageInstaller; this branch
					// does not call onFinished itself.
					AndroidPackageInstaller.getInstance(context).install(apk,callback,pkg);
				}
			});
			
			
			try {
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt counts as failure, and the thread's interrupt flag is restored for
				// the caller.
				androidPSuccess = false;
				Thread.currentThread().interrupt();
			}
			Log.i("install", "AndroidPInstaller 11  isAnroidPSuccess: "+androidPSuccess);
			if(androidPSuccess){
				installResult=InstallResult.SUCCESS;
			}				
			else{
				installResult=InstallResult.FAILED_UNKNOW;
			}
		}else{
			int location = getInstallLocation(apk);
			StringBuilder strBuilder = new StringBuilder();
			String strCmd = null;
			String name = context.getPackageName();
			String quotedApk = shellQuote(apk);
			// 1: internal storage, 2: external storage, others: automatic
			switch (isWriteSdcard ? 0
					: location) {
			// With isWriteSdcard the location is forced to 0, which lands in default; otherwise
			// the setting picks the branch. Location 1 adds -f. Location 2 uses -f for system
			// archives and -s when external storage is mounted, and fails with
			// FAILED_SYSTEMUID_TO_SDCARD when it is not.
			case 1:
				// -r replaces an existing install and -i names this app as the installer.
				strBuilder.append("pm install -r  -i ").append(name)
						.append(" -f ").append(quotedApk);
				break;

			case 2:
				if (isSystemArchive(apk)) {
					strBuilder.append("pm install -r  -i ").append(name)
							.append(" -f ").append(quotedApk);

				} else if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					strBuilder.append("pm install -r  -i ").append(name)
							.append(" -s ").append(quotedApk);

				} else {
					if(callback!=null){
						try {
							callback.onFinished(apk, InstallResult.FAILED_SYSTEMUID_TO_SDCARD, apkInfo.packageName, InstallResult.FAILED_SYSTEMUID_TO_SDCARD.message);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					return InstallResult.FAILED_SYSTEMUID_TO_SDCARD;
				}
				break;
			default:
				// In automatic mode, system archives still get -f; others get no location flag, so
				// the system chooses.
				if (isSystemArchive(apk)) {
					strBuilder.append("pm install -r  -i ").append(name)
							.append(" -f ").append(quotedApk);
				} else {
					strBuilder.append("pm install -r  -i ").append(name)
							.append(" ").append(quotedApk);
				}
				break;
			}
			
			strCmd = strBuilder.toString();
			String success = null;
			try {
				// An exception leaves both messages null, which falls through to the final
				// FAILED_UNKNOW branch.
				ShellUtils.CommandResult commandResult = ShellUtils.execCommand(
						strCmd, true,true);
				success = commandResult.successMsg;
				errorMessage=commandResult.errorMsg;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Success text wins over error text. Output containing success, in any letter case, is
			// SUCCESS; any other non-empty output is FAILED_UNKNOW, with that output as the
			// callback message.
			if (!TextUtils.isEmpty(success)) {
				if (success.toLowerCase().contains("success")) {
					if(callback!=null){
						try {
							callback.onFinished(apk, InstallResult.SUCCESS, apkInfo.packageName, InstallResult.SUCCESS.message);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					installResult= InstallResult.SUCCESS;
				} else {
					if(callback!=null){
						try {
							callback.onFinished(apk, InstallResult.FAILED_UNKNOW, apkInfo.packageName, success.toLowerCase());
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					installResult= InstallResult.FAILED_UNKNOW;
				}
			}else if(!TextUtils.isEmpty(errorMessage)){
				// Error text is matched in the order storage, invalid APK, invalid URI, and a
				// later match overrides an earlier one; text matching none of them stays
				// FAILED_UNKNOW.
				installResult=InstallResult.FAILED_UNKNOW;
				Log.i("install","errorMessage: " + errorMessage);
				if(errorMessage.toLowerCase().contains(InstallResult.FAILED_INSUFFICIENT_STORAGE.message.toLowerCase())
						||errorMessage.toLowerCase().contains("not enough space")){
					installResult= InstallResult.FAILED_INSUFFICIENT_STORAGE;
				}
				if(errorMessage.toLowerCase().contains(InstallResult.FAILED_INVALID_APK.message.toLowerCase())
						||errorMessage.toLowerCase().contains("failed to parse apk file")){
					installResult= InstallResult.FAILED_INVALID_APK;
				}
				if(errorMessage.toLowerCase().contains(InstallResult.FAILED_INVALID_URI.message.toLowerCase())){
					installResult= InstallResult.FAILED_INVALID_URI;
				}
				if(callback!=null){
					try {
						callback.onFinished(apk, installResult, apkInfo.packageName, errorMessage);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				
			}else{
				// A command with no output at all is reported as FAILED_UNKNOW.
				if(callback!=null){
					try {
						callback.onFinished(apk, InstallResult.FAILED_UNKNOW, apkInfo.packageName,InstallResult.FAILED_UNKNOW.message);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				installResult=InstallResult.FAILED_UNKNOW;
			}
		}

		return installResult;
	
	}

}
