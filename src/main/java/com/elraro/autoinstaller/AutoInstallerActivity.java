/*
 * Shows a centred installer dialog for the APK whose path arrives in the "apkfilepath" intent
 * extra, installs it with a shell pm command on a worker thread, and then either launches the
 * installed app or closes. onCreate sets the screen scale, builds the dialog views into
 * dialogLayout, and starts the thread that runs installSilent. That thread never touches views: it
 * posts START_WAITING_ANIM and STOP_WAITING_ANIM to mHandler. mHandler's cases fill in the title,
 * run the WaitingBar and show the result text, then schedule OPEN_APPLICATION or FINISH_ACTIVITY
 * two seconds later. getResolutionDiv must run before any size is computed, because every size
 * goes through DisplayScale.
 */
package com.elraro.autoinstaller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elraro.autoinstaller.v2.install.ShellUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AutoInstallerActivity extends Activity {
	
	private static final String TAG = "AutoInstaller";
	private FrameLayout contentLayout;
	private FrameLayout dialogLayout;
	private String apkFilePath;
	private Context mContext;

	/**
	 * Outer size of the dialog in pixels, set once in onCreate from the scaled design size plus
	 * twice the margin in resize.
	 */
	int contentWidth;
	int contentHeight;

	public static final int INSTALL_ERROR = 1;
	public static final int INSTALL_SUCCESS = 0;


	LinearLayout mTitleLayout;

	/**
	 * Message codes for mHandler; they only need to differ from each other, since INSTALL_SUCCESS
	 * and INSTALL_ERROR travel separately in msg.obj.
	 */
	public static final int START_WAITING_ANIM = 1000;
	public static final int STOP_WAITING_ANIM = 1001; 
	public static final int FINISH_ACTIVITY = 1002;
	public static final int OPEN_APPLICATION = 1003;


	/**
	 * mDiv is the screen width's factor against a 1920 design width, from getResolutionDiv; mDpi
	 * is mDiv divided by the display density, and both are handed to DisplayScale.
	 */
	private float mDiv;
	private float mDpi;
	
	ImageView appIcon;
	TextView appName;
	WaitingBar waitingBar;

	TextView installMsg;
	
	/**
	 * Extra margin in design pixels: every top and left offset inside dialogLayout adds it, and
	 * the dialog grows by twice it in each direction.
	 */
	private int resize = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apkFilePath = getIntent().getStringExtra("apkfilepath");
		mContext = this;
		contentLayout = new FrameLayout(this);

		// Must come before any DisplayScale call below, since this is where the scale factors are
		// handed to DisplayScale.
		getResolutionDiv();
		
		// 110/2 gives 55, so the dialog is sized from 1107+110 = 1217 by 622+110 = 732 design
		// pixels.
		resize = 110/2;

		contentWidth = DisplayScale.scaleWidth(1107+resize*2);
		// Height also goes through scaleWidth, as do the margins and sizes below.
		contentHeight = DisplayScale.scaleWidth(622+resize*2);

		// Order matters: createInstallerDialog creates dialogLayout, and the next four calls add
		// their views to it.
		createInstallerDialog();
		addTitle();
		addLine();
		addInstallMsg();
		addWaitingBar();

		setContentView(contentLayout);

		// The install blocks for at least two seconds plus the shell command, so it runs off the
		// UI thread; results come back only through mHandler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 使用 pm install 静默安装
				installSilent(mContext, apkFilePath);
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		return true;
	}

	/**
	 * Called only from mHandler, so it always runs on the UI thread.
	 */
	private void startWaitingBarAnim() {
		waitingBar.setVisibility(View.VISIBLE);
		waitingBar.startAnim();
	}

	private void stopWaitingBarAnim() {
		waitingBar.setVisibility(View.INVISIBLE);
		waitingBar.stopAnim();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * The message sits 176 design pixels down, below the separator at 126 and above the waiting
	 * bar at 236, with all three shifted by resize.
	 */
	private void addInstallMsg() {
		installMsg = new TextView(mContext);
		installMsg.setTextSize(DisplayScale.scaleHeight(40));
		installMsg.setTextColor(Color.WHITE);
		LayoutParams mainParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		mainParams.topMargin = DisplayScale.scaleWidth(resize + 176);
		mainParams.leftMargin = DisplayScale.scaleWidth(resize + 132);
		dialogLayout.addView(installMsg, mainParams);
	}

	private void addWaitingBar() {
		waitingBar = new WaitingBar(mContext);
		waitingBar.setBackgroundResource(R.drawable.waiting_bg);
		// These params are replaced when addView is given mainParams below; the drawn area comes
		// from mainParams and the padding passed to setWaitingBitmap.
		LinearLayout.LayoutParams waitingBarparams = new LinearLayout.LayoutParams(DisplayScale.scaleWidth(870), DisplayScale.scaleWidth(9));
		waitingBar.setLayoutParams(waitingBarparams);
		waitingBar.setSpeed(10);
		// The stream is decoded into one bitmap that WaitingBar uses both as the track and as the
		// moving strip; if decoding gives null, WaitingBar draws nothing. A failure to close the
		// stream is only logged.
		InputStream waitingStream = mContext.getResources().openRawResource(R.drawable.waiting_bar);
		Bitmap waitingBitmap = BitmapFactory.decodeStream(waitingStream);
		try {
			waitingStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Step 60 is how far the strip shifts before its offset wraps; the four 9s are the padding
		// around the drawn area inside the 874 by 34 bar.
		waitingBar.setWaitingBitmap(waitingBitmap, DisplayScale.scaleWidth(60),DisplayScale.scaleWidth(9),DisplayScale.scaleWidth(9),DisplayScale.scaleWidth(9),DisplayScale.scaleWidth(9));

		LayoutParams mainParams = new LayoutParams(DisplayScale.scaleWidth(874),DisplayScale.scaleWidth(34));
		mainParams.topMargin = DisplayScale.scaleWidth(resize + 236);
		mainParams.leftMargin = DisplayScale.scaleWidth(resize + 132);
		dialogLayout.addView(waitingBar, mainParams);
	}

	/**
	 * The dialog is centred in the full-screen contentLayout at contentWidth by contentHeight.
	 */
	private void createInstallerDialog() {
		dialogLayout = new FrameLayout(mContext);

		LayoutParams dialogParams = new LayoutParams(contentWidth, contentHeight,Gravity.CENTER);
		dialogLayout.setBackgroundResource(R.drawable.update_info_bg);
		dialogLayout.setVisibility(View.VISIBLE);
		contentLayout.addView(dialogLayout, dialogParams);
	}

	/**
	 * The title row holds the app icon and name, which START_WAITING_ANIM fills in once the APK
	 * has been read.
	 */
	private void addTitle() {
		mTitleLayout = new LinearLayout(mContext);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1f);
		mTitleLayout.setLayoutParams(params);
		LayoutParams dialogParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
		dialogParams.leftMargin = DisplayScale.scaleWidth(resize + 80);
		dialogParams.topMargin = DisplayScale.scaleWidth(resize + 30);

		dialogLayout.addView(mTitleLayout, dialogParams);
		appIcon = new ImageView(mContext);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(DisplayScale.scaleWidth(60), DisplayScale.scaleWidth(65), 19f);
		mTitleLayout.addView(appIcon, iconParams);

		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1f);

		appName = new TextView(mContext);
		appName.setMaxWidth(DisplayScale.scaleWidth(500));
		// This padding is in raw pixels, not scaled like the sizes around it.
		appName.setPadding(50, 10, 0, 0);
		appName.setTextSize(DisplayScale.scaleHeight(40));
		appName.setTextColor(Color.WHITE);
		mTitleLayout.addView(appName, titleParams);
	}

	@SuppressLint("ResourceAsColor")
	private void addLine() {
		ImageView imageLine = new ImageView(mContext);
		LayoutParams dialogParams = new LayoutParams(DisplayScale.scaleWidth(1100),DisplayScale.scaleWidth(1),Gravity.CENTER_HORIZONTAL);
		dialogParams.topMargin = DisplayScale.scaleWidth(resize + 126);
		imageLine.setBackgroundColor(getResources().getColor(R.color.lineColor));
		dialogLayout.addView(imageLine, dialogParams);
	}

	/**
	 * Reads the APK's manifest without installing it. Returns null for a null path or for a file
	 * the package manager cannot parse, and every caller checks for null before using the label,
	 * icon or package name.
	 */
	public ApplicationInfo getApkInfo(Context context, String apkPath) {
		ApplicationInfo appInfo = null;
		if (apkPath == null)
			return appInfo;

		PackageInfo pkgInfo;
		pkgInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if ( pkgInfo != null) {
			appInfo = pkgInfo.applicationInfo;
			/* 必须加这两句，不然下面icon获取是default icon而不是应用包的icon */
			appInfo.sourceDir = apkPath;
			appInfo.publicSourceDir = apkPath;
		} else {
			appInfo = null;
		}
		return appInfo;
	}


	/*
	 * @param packagename package name of the application to launch
	 * 
	 * @return true if the launch intent was found and started
	 */
	public boolean startAPPFromPackageName(Context context, String packagename) {
		Intent intent = getLaunchIntent(context, packagename);
		if (intent == null) {
			Log.i("", "APP not found!");
			return false;
		}
		context.startActivity(intent);
		return true;
	}

	/*
	 * 
	 * @param packageName package name of the application
	 * 
	 * @return 如果存在返回该APP的Intent,否则返回null
	 */
	public static Intent getLaunchIntent(Context context, String packageName) {
		return context.getPackageManager().getLaunchIntentForPackage(packageName);
	}

	


	/**
	 * Maps the screen width to a factor against a 1920 design width. 3840 gives 2, 1366 gives
	 * 0.7115 (1366/1920) and 1280 gives 0.6667 (1280/1920); any other width, or no display, falls
	 * back to 1.
	 */
	private void getResolutionDiv() {
		// 获取屏幕显示屏的分辨率
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int resolution = (display == null) ? 1920 : display.getWidth();
		float div = 1;
		switch (resolution)
		{
		case 3840:
			div = 2f;
			break;
		case 1920:
			div = 1f;
			break;

		case 1366:
			div = 0.7115f;
			break;

		case 1280:
			div = 0.6667f;
			break;

		default:
			div = 1;

		}
		mDiv = div;
		// For a 1920-wide screen at density 2, this gives 1/2 = 0.5.
		mDpi = div/getDisplayDensity();
		Log.i(TAG, "the div is " + div + " mDpi = " + mDpi);
		DisplayScale.setScale(mDiv, mDpi);
	}

	public float getDisplayDensity() {
		Context ctx = mContext.getApplicationContext();
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();

		return metrics.density;
	}

	/**
	 * Created as a field while the activity is built on the UI thread, so it binds to that
	 * thread's looper and every case below may touch views.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			// Reads the APK a first time to show its label and icon; if it cannot be read, the
			// title stays empty but the installing message still appears.
			case START_WAITING_ANIM:
				startWaitingBarAnim();
				PackageManager pm = mContext.getPackageManager();
				ApplicationInfo apkInfo = getApkInfo(mContext, apkFilePath);
				if(apkInfo != null) {
				appName.setText(apkInfo.loadLabel(pm));
				appIcon.setImageDrawable(apkInfo.loadIcon(pm));
				}
				installMsg.setVisibility(View.VISIBLE);
				installMsg.setText(R.string.installing);
				break;

			case STOP_WAITING_ANIM:
				// A STOP_WAITING_ANIM message must carry an Integer in obj, as installSilent
				// always sends.
				int resultCode = (Integer) msg.obj;
				stopWaitingBarAnim();
				if (resultCode == INSTALL_SUCCESS) {
					installMsg.setText(R.string.install_success);
					// The two-second delay leaves the result text on screen before the app is
					// launched or the activity finishes.
					mHandler.sendEmptyMessageDelayed(OPEN_APPLICATION, 2000);
				} else {
					installMsg.setText(R.string.install_error);
					mHandler.sendEmptyMessageDelayed(FINISH_ACTIVITY, 2000);
				}
				break;

			case FINISH_ACTIVITY:
				finish();
				break;

			case OPEN_APPLICATION:

				// Parses the APK again for its package name. The activity finishes in every
				// branch, after a toast when no launch happens.
				ApplicationInfo appInfo = getApkInfo(mContext, apkFilePath);
				if(appInfo != null && appInfo.packageName != null ) {
					if(!startAPPFromPackageName(mContext,appInfo.packageName)) {
						Toast.makeText(mContext, getResources().getString(R.string.open_app_error), Toast.LENGTH_SHORT).show();
					}
					mHandler.sendEmptyMessage(FINISH_ACTIVITY);
				} else {
					Toast.makeText(mContext, getResources().getString(R.string.open_app_error), Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessage(FINISH_ACTIVITY);
				}
				break;
			}
		}

	};











	/**
	 * Runs on the worker thread and reports only through messages: START_WAITING_ANIM first, then
	 * exactly one STOP_WAITING_ANIM carrying the result on each return path. The caller in
	 * onCreate ignores the return value.
	 */
	private int installSilent(Context context, String filePath) {
		int resultCode = INSTALL_ERROR;
		mHandler.obtainMessage(START_WAITING_ANIM).sendToTarget();
		// A null or empty path, or a file that is missing, not a regular file or zero length,
		// fails at once without running any command.
		if (filePath == null || filePath.length() == 0) {
			Log.d("installSilent", "resultCode return 1");
			mHandler.obtainMessage(STOP_WAITING_ANIM, INSTALL_ERROR).sendToTarget();
			return resultCode;
		}
		File file = new File(filePath);
		if (file == null || file.length() <= 0|| !file.exists() || !file.isFile()) {
			Log.d("installSilent", "resultCode return 1");
			mHandler.obtainMessage(STOP_WAITING_ANIM, INSTALL_ERROR).sendToTarget();
			return resultCode;
		}
		ShellUtils.CommandResult result = null;

		try {
			// Keeps the installing state visible for two seconds before the command runs; an
			// interrupt only cuts the pause short.
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// 路径用单引号包起来，避免被 shell 解析
		String quotedPath = "'" + filePath.replace("'", "'\\''") + "'";
		// -r lets pm replace an already installed package of the same name.
		String cmd = "pm install -r " + quotedPath;
		StringBuilder sb = new StringBuilder(128);
		sb.append(cmd);
		Log.d(TAG, "silent install cmd:" + sb);

		// Success is judged only by "Success" or "success" appearing in successMsg; any other
		// output, or none, counts as failure.
		result = ShellUtils.execCommand(sb.toString(), true, true);
		if (result.successMsg != null
				&& (result.successMsg.contains("Success") || result.successMsg
						.contains("success"))) {
			resultCode = INSTALL_SUCCESS;
		} else {
			Log.d(TAG, "Silent Install error:" + result.errorMsg);

			// 再尝试安装到外部存储，无论结果如何都按失败处理
			sb = new StringBuilder(128);
			// -s asks pm to install to external storage.
			sb.append("pm install -r -s ");
			sb.append(quotedPath);
			Log.d(TAG, "silent install cmd:" + sb);
			result = ShellUtils.execCommand(sb.toString(), true, true);
			if (result.successMsg != null
					&& (result.successMsg.contains("Success") || result.successMsg
							.contains("success"))) {
				resultCode = INSTALL_ERROR;
			} else {
				resultCode = INSTALL_ERROR;
			}
		}

		// resultCode is INSTALL_SUCCESS only when the first command reported success.
		Log.d(TAG, "resultCode:" + resultCode);
		mHandler.obtainMessage(STOP_WAITING_ANIM, resultCode).sendToTarget();
		return resultCode;
	}
}
