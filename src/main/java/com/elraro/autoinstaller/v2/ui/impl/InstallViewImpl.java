/*
 * Hosts the install screen in one FrameLayout and swaps its single child between the progress view
 * and the two error views. createView must run first: it stores the context, builds the progress
 * view from the Intent extras read at construction, and creates the root. Every child swap and
 * every percentage refresh is posted to a handler on the main looper.
 */
package com.elraro.autoinstaller.v2.ui.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.elraro.autoinstaller.R;
import com.elraro.autoinstaller.v2.task.InstallTask;
import com.elraro.autoinstaller.v2.ui.InstallView;
import com.elraro.autoinstaller.v2.v.impl.view.InstallDataErrorViewImpl;
import com.elraro.autoinstaller.v2.v.impl.view.InstallNoSpaceErrorViewImpl;
import com.elraro.autoinstaller.v2.v.impl.view.NewInstallingViewImpl;

public class InstallViewImpl implements InstallView {
	private Context mContext;
	private FrameLayout mRootLayout = null;
	private InstallStageView.ProgressView mProgressView = null;
	private int mInstallType = 0;
	private String mIconPath;
	private String mAppName;
	private String mVersionName;
	
	private Handler mHandler = new Handler(Looper.getMainLooper());
	
	public InstallViewImpl(Intent intent){
		mInstallType = intent.getIntExtra("installType", 0);
		
		mIconPath = intent.getStringExtra("iconPath");
		mAppName = intent.getStringExtra("appName");
		mVersionName = intent.getStringExtra("versionName");
	}

	/**
	 * Replaces whatever is shown with view; a null view, or a root not yet created by createView,
	 * makes the posted task do nothing.
	 */
	private void showView(final View view) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if ((mRootLayout != null) && (view != null)) {
					mRootLayout.removeAllViews();
					mRootLayout.addView(view);
				}
			}
		});
	}

	@Override
	public View createView(Context context) {
		mContext = context;
		// A new progress view is built on each call, while the root layout is created once and
		// reused.
		mProgressView = new NewInstallingViewImpl(context, mInstallType, mIconPath, mAppName, mVersionName);
		if (mRootLayout == null) {
			mRootLayout = new FrameLayout(context);
			mRootLayout.setBackgroundColor(mContext.getResources().getColor(R.color.black_p30));
		}
		showView(mProgressView.getView());
		return mRootLayout;
	}

	@Override
	public void release() {
	}

	@Override
	public void setStageListener(InstallTask stageListener) {
	}

	@Override
	public void showNoSpaceError() {
		// The error view is constructed inside the posted task on the main thread; showView then
		// posts the swap once more, so it lands one message later.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				InstallNoSpaceErrorViewImpl noSpaceErrorView = new InstallNoSpaceErrorViewImpl(mContext, mIconPath, mAppName, mVersionName);
				showView(noSpaceErrorView);
			}
		});

	}

	@Override
	public void showDataError() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				InstallDataErrorViewImpl dataErrorView = new InstallDataErrorViewImpl(mContext, mIconPath, mAppName, mVersionName);
				showView(dataErrorView);
			}
		});
	}

	@Override
	public void updatePercent(final int percent) {
		try {
			// The child is attached by a posted task, so until that task runs child 0 is not the
			// progress view and the percentage is dropped; before createView the null root throws
			// and the exception is only printed.
			if (mRootLayout.getChildAt(0) == mProgressView) {
				// 是进度条才设置进度值
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressView.refreshPercent(percent);
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
