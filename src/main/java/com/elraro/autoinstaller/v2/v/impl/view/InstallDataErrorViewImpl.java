/*
 * Builds, entirely in code, the data-error dialog: app icon, name and version at the top, a fixed
 * failure message, and one focused back button that finishes the hosting Activity. The constructor
 * lays out the widgets, then fills them. The icon is downloaded on a worker thread into
 * mIconBitmap, and a handler on the main looper puts it into the ImageView. Sizes are design units
 * passed through DisplayScale.
 */
package com.elraro.autoinstaller.v2.v.impl.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elraro.autoinstaller.DisplayScale;
import com.elraro.autoinstaller.R;
import com.elraro.autoinstaller.v2.ui.impl.InstallStageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint("ViewConstructor")
public class InstallDataErrorViewImpl extends BaseView implements InstallStageView.DataErrorView {

	private FrameLayout focusLayout;
	private ImageView mIconImg;
	private TextView mAppNameTv;
	private TextView mAppVersionNameTv;
	private TextView mInstallTipsTv;
	private TextView mButton;
	private Context mContext;
	private Bitmap mIconBitmap;
	private LoadIconHandler mHandler;
	private String mIconUrl;
	private String mAppName;
	private String mAppVersion;

	/**
	 * initView must run before updateUI, which writes into the widgets that initView creates.
	 */
	public InstallDataErrorViewImpl(Context context, String iconUrl, String appName, String version) {
		super(context);
		mContext = context;
		mIconUrl = iconUrl;
		mAppName = appName;
		mAppVersion = version;
		// Bound to the main looper so the icon is set on the UI thread even though the download
		// runs on a worker thread.
		mHandler = new LoadIconHandler(mContext.getMainLooper());
		initView();
		updateUI();
	}

	/**
	 * Blocking HTTP fetch, so it is only called from the worker thread in updateUI; any failure,
	 * including a malformed URL or an undecodable body, yields null. Only the connect step is
	 * bounded, at 5000 ms.
	 */
	private Bitmap getNetWorkBitmap(String url) {
		Bitmap bitmap = null;
		URL imgUrl;
		try {
			imgUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
			conn.setConnectTimeout(5000);
			conn.setDoInput(true);
			conn.connect();
			InputStream in = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (MalformedURLException e) {
		} catch (Exception e) {
		}
		return bitmap;
	}

	private void initView() {
		// The dialog sizes itself to 860 by 500 and centres; this takes effect when a FrameLayout
		// parent such as the install root adds it.
		LayoutParams params = new FrameLayout.LayoutParams(DisplayScale.scaleWidth(860), DisplayScale.scaleWidth(500));
		params.gravity = Gravity.CENTER;
		setBackgroundResource(R.drawable.install_dialog_bg);
		setLayoutParams(params);

		mIconImg = new ImageView(mContext);
		// The icon is 100 square at (50, 50); the name column below starts at left 170, which is
		// 50 + 100 + a 20 gap.
		LayoutParams layoutParams = new LayoutParams(DisplayScale.scaleWidth(100), DisplayScale.scaleWidth(100));
		layoutParams.leftMargin = DisplayScale.scaleWidth(50);
		layoutParams.topMargin = DisplayScale.scaleWidth(50);
		addView(mIconImg, layoutParams);

		LinearLayout appnameLayout = new LinearLayout(mContext);
		appnameLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams appnameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		appnameParams.leftMargin = DisplayScale.scaleWidth(170);
		appnameParams.topMargin = DisplayScale.scaleWidth(55);
		addView(appnameLayout, appnameParams);
		mAppNameTv = new TextView(mContext);
		mAppNameTv.setTextColor(mContext.getResources().getColor(R.color.install_name));
		mAppNameTv.setTextSize(DisplayScale.scaleHeight(36));
		mAppNameTv.setSingleLine();
		mAppNameTv.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams appnameTvParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		appnameLayout.addView(mAppNameTv, appnameTvParams);

		mAppVersionNameTv = new TextView(mContext);
		mAppVersionNameTv.setTextColor(mContext.getResources().getColor(R.color.install_version));
		mAppVersionNameTv.setTextSize(DisplayScale.scaleHeight(32));
		mAppVersionNameTv.setSingleLine();
		mAppVersionNameTv.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams appVersionNameTvParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		appnameLayout.addView(mAppVersionNameTv, appVersionNameTvParams);

		mInstallTipsTv = new TextView(mContext);
		mInstallTipsTv.setText("数据出错，安装失败！");
		mInstallTipsTv.setGravity(Gravity.CENTER_HORIZONTAL);
		mInstallTipsTv.setTextColor(mContext.getResources().getColor(R.color.install_content));
		mInstallTipsTv.setTextSize(DisplayScale.scaleHeight(32));
		FrameLayout.LayoutParams tipsTvParams = new FrameLayout.LayoutParams(DisplayScale.scaleWidth(760),
				LayoutParams.WRAP_CONTENT);
		// Message width 760 is the 860 dialog width minus the 50 margins on both sides.
		tipsTvParams.topMargin = DisplayScale.scaleWidth(228);
		tipsTvParams.leftMargin = DisplayScale.scaleWidth(50);
		tipsTvParams.rightMargin = DisplayScale.scaleWidth(50);
		addView(mInstallTipsTv, tipsTvParams);

		focusLayout = new FrameLayout(mContext);
		// The 772 by 102 focus frame surrounds the 760 by 90 button centred in it, leaving a ring
		// of (772 - 760) / 2 = 6 on each side and (102 - 90) / 2 = 6 above and below.
		LayoutParams focusParams = new LayoutParams(DisplayScale.scaleWidth(772), DisplayScale.scaleWidth(102));
		focusParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
		focusParams.bottomMargin = DisplayScale.scaleWidth(50);
		focusLayout.setBackgroundResource(R.drawable.install_button_focus_bg);
		addView(focusLayout, focusParams);
		mButton = new Button(mContext);
		mButton.setFocusable(true);
		mButton.setClickable(true);
		mButton.setText("返回");
		mButton.setGravity(Gravity.CENTER);
		mButton.setOnClickListener(clickListener);
		mButton.setTextColor(mContext.getResources().getColor(R.color.black));
		mButton.setTextSize(DisplayScale.scaleHeight(28));
		mButton.setBackgroundResource(R.drawable.install_button_bg);
		LayoutParams buttonParams = new LayoutParams(DisplayScale.scaleWidth(760), DisplayScale.scaleWidth(90));
		buttonParams.gravity = Gravity.CENTER;
		focusLayout.addView(mButton, buttonParams);
	}

	/**
	 * Field initializers run before the constructor body, so this listener is already set when
	 * initView attaches it. A context that is not an Activity makes the click do nothing.
	 */
	private View.OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mContext != null && mContext instanceof Activity) {
				((Activity) mContext).finish();
			}
		}
	};

	private void updateUI() {
		if (mIconUrl != null && mIconUrl.contains("http:")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					mIconBitmap = getNetWorkBitmap(mIconUrl);
					mHandler.sendEmptyMessage(0);
				}
			}).start();
		}
		if (mAppName != null) {
			mAppNameTv.setText(mAppName);
		}
		if (mAppVersion != null) {
			mAppVersionNameTv.setText(mAppVersion);
		}
		// Focus is requested 100 ms later through the view's own message queue rather than in the
		// constructor, where the view is not yet in a window.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				mButton.requestFocus();
			}
		}, 100);
	}

	/**
	 * Handles every message the same way: it shows whatever mIconBitmap holds, null included.
	 */
	private class LoadIconHandler extends Handler {

		public LoadIconHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			mIconImg.setImageBitmap(mIconBitmap);
		}

	}

	/**
	 * The stage view is this dialog itself.
	 */
	@Override
	public View getView() {
		return this;
	}

}
