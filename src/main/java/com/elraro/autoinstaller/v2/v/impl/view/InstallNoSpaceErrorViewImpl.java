/*
 * Builds the out-of-space dialog: app icon, name and version, a two-line message asking to
 * uninstall apps, and one button. The button opens the app store's space manager or, if that
 * fails, its uninstall manager, then finishes the hosting Activity. Its label is picked once in
 * updateUI by checking whether the space-manager activity resolves. As in the data-error dialog,
 * the icon downloads on a worker thread and a main-looper handler shows it; sizes are DisplayScale
 * design units.
 */
package com.elraro.autoinstaller.v2.v.impl.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import java.util.List;

@SuppressLint("ViewConstructor")
public class InstallNoSpaceErrorViewImpl extends BaseView implements InstallStageView.NoSpaceErrorView {

	/**
	 * Store package and the two actions it must answer; the same package is used for the
	 * availability check and for both launches.
	 */
	private static final String APPSTORE_PKG = "com.elraro.appstore";
	private static final String SPACE_ACTION = "selsarix.intent.action.APP_STORE_MANAGE_SPACE";
	private static final String UNINSTALL_ACTION = "selsarix.intent.action.APP_STORE_MANAGE_UNINSTALL";

	private FrameLayout focusLayout;
	private ImageView mIconImg;
	private TextView mAppNameTv;
	private TextView mAppVersionNameTv;
	private TextView mInstallTips01Tv;
	private TextView mInstallTips02Tv;
	private TextView mButton;
	private Bitmap mIconBitmap;
	private Context mContext;
	private LoadIconHandler mHandler;
	private String mIconUrl;
	private String mAppName;
	private String mAppVersion;

	/**
	 * initView must run before updateUI, which sets the texts and the button label on the widgets
	 * initView creates.
	 */
	public InstallNoSpaceErrorViewImpl(Context context, String iconUrl, String appName, String version) {
		super(context);
		mContext = context;
		mIconUrl = iconUrl;
		mAppName = appName;
		mAppVersion = version;
		// Bound to the main looper so the icon is applied on the UI thread while the download runs
		// on a worker thread.
		mHandler = new LoadIconHandler(mContext.getMainLooper());
		initView();
		updateUI();
	}

	/**
	 * Blocking HTTP fetch, only called from the worker thread in updateUI; any failure yields
	 * null, and only the connect step is bounded, at 5000 ms.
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
		// The dialog sizes itself to 860 by 500 and centres once a FrameLayout parent adds it.
		LayoutParams params = new FrameLayout.LayoutParams(DisplayScale.scaleWidth(860), DisplayScale.scaleWidth(500));
		params.gravity = Gravity.CENTER;
		setBackgroundResource(R.drawable.install_dialog_bg);
		setLayoutParams(params);

		mIconImg = new ImageView(mContext);
		// The icon is 100 square at (50, 50); the name column starts at left 170, which is 50 +
		// 100 + a 20 gap.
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

		LinearLayout tipsLayout = new LinearLayout(mContext);
		tipsLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams tipsLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The message block sits 200 down and spans the dialog between 50 margins, so it fills 860
		// - 100 = 760 across.
		tipsLayoutParams.topMargin = DisplayScale.scaleWidth(200);
		tipsLayoutParams.leftMargin = DisplayScale.scaleWidth(50);
		tipsLayoutParams.rightMargin = DisplayScale.scaleWidth(50);
		addView(tipsLayout, tipsLayoutParams);

		mInstallTips01Tv = new TextView(mContext);
		mInstallTips01Tv.setText("空间不足，数据加载失败！");
		mInstallTips01Tv.setTextColor(mContext.getResources().getColor(R.color.install_title));
		mInstallTips01Tv.setTextSize(DisplayScale.scaleHeight(32));
		mInstallTips01Tv.setGravity(Gravity.CENTER_HORIZONTAL);
		FrameLayout.LayoutParams tips01TvParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tipsLayout.addView(mInstallTips01Tv, tips01TvParams);

		mInstallTips02Tv = new TextView(mContext);
		mInstallTips02Tv.setText("请卸载不常用应用以释放空间");
		mInstallTips02Tv.setTextColor(mContext.getResources().getColor(R.color.install_version));
		mInstallTips02Tv.setTextSize(DisplayScale.scaleHeight(28));
		mInstallTips02Tv.setGravity(Gravity.CENTER_HORIZONTAL);
		FrameLayout.LayoutParams tips02TvParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tips02TvParams.topMargin = DisplayScale.scaleWidth(30);
		tips02TvParams.gravity = Gravity.CENTER_HORIZONTAL;
		tipsLayout.addView(mInstallTips02Tv, tips02TvParams);

		focusLayout = new FrameLayout(mContext);
		// The 772 by 102 focus frame leaves a ring of 6 around the centred 760 by 90 button.
		LayoutParams focusParams = new LayoutParams(DisplayScale.scaleWidth(772), DisplayScale.scaleWidth(102));
		focusParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
		focusParams.bottomMargin = DisplayScale.scaleWidth(50);
		focusLayout.setBackgroundResource(R.drawable.install_button_focus_bg);
		addView(focusLayout, focusParams);
		mButton = new Button(mContext);
		mButton.setFocusable(true);
		mButton.setClickable(true);
		// No label is set here; updateUI chooses it after the availability check.
		mButton.setGravity(Gravity.CENTER);
		mButton.setOnClickListener(clickListener);
		mButton.setTextColor(mContext.getResources().getColor(R.color.black));
		mButton.setTextSize(DisplayScale.scaleHeight(32));
		mButton.setBackgroundResource(R.drawable.install_button_bg);
		LayoutParams buttonParams = new LayoutParams(DisplayScale.scaleWidth(760), DisplayScale.scaleWidth(90));
		buttonParams.gravity = Gravity.CENTER;
		focusLayout.addView(mButton, buttonParams);
	}

	/**
	 * 通过包名和action判断是否有可响应的Activity.
	 * 
	 * @param context
	 *            上下文.
	 * @param pkgName
	 *            包名.
	 * @param action
	 *            intent的action.
	 * @return true表示该pkg和action的Activity存在, false反之.
	 */
	private boolean isActivityAvailable(Context context, String pkgName, String action) {
		// Resolves the intent the way startActivity would: MATCH_DEFAULT_ONLY keeps only
		// activities accepting CATEGORY_DEFAULT, which startActivity adds to implicit intents. An
		// empty result returns false.
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(action);
		intent.setPackage(pkgName);
		List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (activities.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false only when startActivity throws, for example ActivityNotFoundException when the
	 * store or its space action is absent.
	 */
	private boolean startSpaceManager() {

		try {
			Intent intent = new Intent();
			intent.setPackage(APPSTORE_PKG);
			// NEW_TASK lets the launch work from a non-Activity context and opens the store in its
			// own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(SPACE_ACTION);
			mContext.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same launch as startSpaceManager but for the uninstall action; it returns false only if
	 * startActivity throws.
	 */
	private boolean startUninstallManager() {
		try {
			Intent intent = new Intent(UNINSTALL_ACTION);
			intent.setPackage(APPSTORE_PKG);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private View.OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The uninstall manager is tried only if the space manager failed to start; the
			// Activity is finished either way, even if neither launch succeeded.
			if (!startSpaceManager()) {
				startUninstallManager();
			}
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
		// The label reads "release space" when the store resolves SPACE_ACTION and "uninstall
		// apps" otherwise, matching which launch the click is expected to reach first.
		if (isActivityAvailable(mContext, APPSTORE_PKG, SPACE_ACTION)) {
			mButton.setText("释放空间");
		} else {
			mButton.setText("卸载应用");
		}
		// Focus is requested 100 ms later through the view's own queue, since during construction
		// the view is not yet in a window.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				mButton.requestFocus();
			}
		}, 100);
	}

	/**
	 * Handles every message the same way, showing whatever mIconBitmap holds, null included.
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
