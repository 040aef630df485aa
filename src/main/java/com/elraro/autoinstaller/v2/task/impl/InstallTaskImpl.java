/*
 * Runs one APK install described by an intent and reacts to its outcome. start copies the intent
 * extras into fields and then starts a background thread. That thread drives
 * SimulatedProgressController toward the view, calls ResultCodeInstaller, waits, and passes the
 * integer code to onInstallResult. On success the result is broadcast and the installed app is
 * opened through the start intent, a recent task or its launch intent; on failure the view shows
 * an error and the reason is broadcast. The view can be attached or cleared at any time, so each
 * use checks it for null.
 */
package com.elraro.autoinstaller.v2.task.impl;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.elraro.autoinstaller.DisplayScale;
import com.elraro.autoinstaller.bean.ApkInfo;
import com.elraro.autoinstaller.v2.task.InstallTask;
import com.elraro.autoinstaller.v2.ui.InstallView;

import java.io.File;
import java.util.List;

public class InstallTaskImpl implements InstallTask {

	/**
	 * Reset on every result and sent as the errorReason extra of the failure broadcast.
	 */
	private String errorReason = "INSTALL_FAILED_UNKNOW";
	private String apkFilePath;
	private String packageName;
	private String mainActivityName;
	private String iconPath;
	private Intent startIntent;
	/**
	 * Names how startIntent is delivered: startActivity, startService or sendBroadcast; any other
	 * value skips the start intent.
	 */
	private String doWhat;
	/**
	 * Extra wait in milliseconds before the app is opened after success; values below 1000 are
	 * raised to 1000.
	 */
	private int openDelay = 0;
	
	private ApkInstaller installer = new ResultCodeInstaller();
	private  InstallView listener = null;
	private ProgressController progressController = new SimulatedProgressController();
	private  boolean running = false;
	private Context context;
	

	/**
	 * 处理安装结果
	 * <br/>1、安装成功后，发送成功广播并打开安装的应用
	 * <br/>2、安装失败时，提示错误并发送失败广播
	 * @param resultCode
	 */
	private void onInstallResult(int resultCode) {
		errorReason = "INSTALL_FAILED_UNKNOW";
		// The codes follow ResultCodeInstaller: 0 success, -1 storage, -2 invalid APK, -3 invalid
		// URI, anything else unknown.
		switch (resultCode) {
		case 0:
			// The broadcast runs before openApp, so packageName here is only what the start intent
			// supplied; if it was empty, no broadcast is sent.
			sendResultBroadcast(true);        //向后台发送安装结果广播
			openApp();
			return;
		case -1:
			if(listener!=null){
				listener.showNoSpaceError();
			}
			errorReason = "INSTALL_FAILED_INSUFFICIENT_STORAGE";
			break;
		case -2:
			errorReason = "INSTALL_FAILED_INVALID_APK";
			if(listener!=null){
				listener.showDataError();
			}

			break;
		case -3:
			errorReason = "INSTALL_FAILED_INVALID_URI";
			if(listener!=null){
				listener.showDataError();
			}
			break;
		default:
			if(listener!=null){
				listener.showDataError();
			}
			errorReason = "INSTALL_FAILED_UNKNOW";
			break;
		}
		// Without a view to show the error, the host activity is closed right away.
		if(listener== null && context instanceof Activity){
			((Activity) context).finish();
		}
		sendResultBroadcast(false);
	}

	/**
	 * On success, sends successAction with pkgName, waits one second on the calling thread, then
	 * sends errorAction carrying INSTALL_SUCCESS, restricted to the target package. On failure,
	 * sends a single errorAction with errorReason. Nothing is sent for an empty packageName, and
	 * exceptions are only printed.
	 */
	private void sendResultBroadcast(boolean success){
		try {
			if(!TextUtils.isEmpty(packageName)){
				Intent intent = new Intent();
				if(success) {
					intent.setAction(DisplayScale.successAction);
					intent.putExtra("pkgName", packageName);
					context.sendBroadcast(intent);
					Thread.sleep(1000);
					Intent intent_error = new Intent(DisplayScale.errorAction);
					intent_error.putExtra("errorReason", "INSTALL_SUCCESS");
					intent_error.putExtra("pkgName", packageName);
					intent_error.setPackage(DisplayScale.targetPackage);
					context.sendBroadcast(intent_error);
				} else {
					intent.setAction(DisplayScale.errorAction);
					intent.putExtra("errorReason", errorReason);
					intent.putExtra("pkgName", packageName);
					context.sendBroadcast(intent);
				}
			}else{
				Log.i("install", "sendInstallResultBroadCast installPkg null");
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
    /**
     * Starts the package's launcher intent and returns whether one existed; exceptions from
     * startActivity pass up to the caller.
     */
    private static boolean launchApp( Context cxt,String pkgName) {
    	boolean result = false;
        Intent intent = getLaunchIntent(cxt, pkgName);

        if (intent == null) {
            Log.i("", "APP not found!");
        } else {
            cxt.startActivity(intent);
            result = true;
        }
        return result;
    }
    
    private static Intent getLaunchIntent(Context cxt,String pkgName) {
        return cxt.getPackageManager().getLaunchIntentForPackage(pkgName);
    }
    
    /**
     * 查询最近任务列表，获取最近启动activity
     * @param context
     * @param packageName
     * @return
     */
    private Intent findRecentTaskIntent(Context context,String packageName) {

    	ActivityManager activityManager = 
    			(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	// Reads at most five recent tasks, including excluded ones.
    	List<ActivityManager.RecentTaskInfo> recentTaskInfos =
    			activityManager.getRecentTasks(5, ActivityManager.RECENT_WITH_EXCLUDED);
    	
    	// A list of one task or none yields null without searching.
    	if(recentTaskInfos == null || recentTaskInfos.size() <= 1) {
    		return null;
    	}
    	
    	// A task whose base intent has no component throws here, and the catch ends the search
    	// with null.
    	try {
    		for(ActivityManager.RecentTaskInfo r : recentTaskInfos) {
    			Log.i("PImpl", "pkg = " + r.baseIntent.getComponent().getPackageName());
    			if(r.baseIntent.getComponent().getPackageName().equals(packageName)) {
    				return r.baseIntent;
    			}
    		}
    	} catch (Exception e) {
    		Log.i("PImpl", e.toString());
    	}
    	
    	return null;
    }


	private void openApp() {
		// 方式1：如果startIntent不为空 、doWhat不为空，则使用 startIntent
		if(startIntent != null && doWhat != null) {
			// flag records that startIntent was delivered; only then does the method finish the
			// activity and skip the package-based launch. An exception falls through to that
			// launch.
			int flag = 0;
			try {
				if (doWhat.equals("startActivity")) {
					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(startIntent);
					flag = 1;
				} else if (doWhat.equals("startService")) {
					context.startService(startIntent);
					flag = 1;
				} else if (doWhat.equals("sendBroadcast")) {
					context.sendBroadcast(startIntent);
					flag = 1;
				}
				if (flag == 1) {
					finishActivity();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PImpl", e.toString());
			}
		}

		// 方式2：尝试在recent task中寻找到，然后打开
		// 方式3：通过包名寻找入口启动Activity
		if(packageName == null || packageName.equals("")) {
			// A missing package name is read from the APK file; if that fails, the activity is
			// closed without launching anything.
			ApkInfo info = getApkInfo(context,apkFilePath);
			if(info != null && info.packageName != null) {
				Log.i("PImpl", "open app getAPKInfo pkgName: "+info.packageName);
				packageName = info.packageName;
			} else {
				Log.i("PImpl", "open app getAPKInfo error");
				finishActivity();
				return;
			}
		}
		
		try {
			// A recent task is resumed with its base intent in preference to a fresh launch.
			Intent recentIntent = findRecentTaskIntent(context, packageName);
			if(recentIntent != null) {
				recentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(recentIntent);                                           
			} else {
				launchApp(context, packageName);
			}
		} catch (Exception e) {
			Log.e("PImpl", e.toString());
		}

		finishActivity();
		
	}

	/**
	 * Parses the archive into an ApkInfo, or returns null when it cannot be parsed. A failing
	 * label lookup leaves appName unset while the other fields are still filled.
	 */
	private ApkInfo getApkInfo(Context context,String filePath) {
		ApkInfo info = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath,
					PackageManager.GET_ACTIVITIES);
			if(packageInfo != null) {
				info = new ApkInfo();
				ApplicationInfo appInfo = packageInfo.applicationInfo;
				info.filePath = filePath;
				try {
					info.appName = context.getPackageManager().getApplicationLabel(appInfo).toString();
				}catch (Exception e){
					e.printStackTrace();
				}
				info.packageName = appInfo.packageName;
				info.versionName = packageInfo.versionName;
				info.versionCode = packageInfo.versionCode;
				info.fileSize=new File(filePath).length();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	private void finishActivity() {
		if(context!=null && context instanceof Activity){
			((Activity)context).finish();
		}
	}
    
	@Override
	public void clearListener() {
		listener = null;
	}
	
	@Override
	public void start(Context ctx,Intent intent) {
		// The fields are assigned before the thread starts, so the worker sees them.
		context = ctx;
		running = true;
		apkFilePath = intent.getStringExtra("apkfilepath");
		packageName = intent.getStringExtra("pkgName");
		mainActivityName = intent.getStringExtra("mainActivityName");
		iconPath = intent.getStringExtra("iconPath");
		startIntent = intent.getParcelableExtra("startIntent");
		doWhat = intent.getStringExtra("doWhat");
		openDelay = intent.getIntExtra("openDelay", 0);
		Log.i("install","apkFilePath: " + apkFilePath
				+", \n pkg: " + packageName);
		
		final Context context = ctx;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 这里注册进度监听回调函数
				progressController.setListener(new ProgressController.ProgressListener() {
					@Override
					public void onProgress(int progress) {
						if(listener != null) {
							listener.updatePercent(progress);
						}
					}
				});

				// Simulated progress lasts 30 s, or 20 s for files from 1 byte up to 10 MiB; for
				// example, a 5 MB APK gets 20000 ms.
				int duration = 30000;
				// 根据安装包大小决定进度时长
				try {
					if(!TextUtils.isEmpty(apkFilePath)
							&& new File(apkFilePath).exists()) {
						long size = new File(apkFilePath).length();
						if(size <= 10 * 1024 * 1024 && size > 0) {
							duration = 10 * 2000;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				progressController.start(duration);

				// 执行安装，并返回结果
				int installResult = installer.install(context, apkFilePath);
				// Moves progress to 100 over the next five seconds while this thread sleeps below.
				progressController.finish();
				// After success the thread waits 5 s plus max(openDelay, 1000) ms, so an openDelay
				// of 0 gives 6 s before the app opens; after failure it waits 2 s.
				if(installResult == 0) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					long delay = openDelay;
					if(delay < 1000) {
						delay = 1000;
					}
					
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// Stops the timer without reporting 100 and sets progress back to 0 for a later
				// start.
				progressController.reset();
				
				Log.i("PImpl", "installResult: " + installResult);

				// 处理安装结果
				onInstallResult(installResult);
				// running stays true until the result is handled, including the broadcasts and the
				// app launch.
				running = false;
			}
		}).start();
	}

	
	/**
	 * 设置安装进度界面
	 * @param view
	 */
	@Override
	public void setListener(InstallView view) {
		listener = view;
	}

	@Override
	public boolean isRunning() {
		return running;
	}


}
