/*
 * Shows a centred install dialog with the app's icon, name and version, a tip line, and a progress
 * bar with a percent label laid over it. The constructor stores its arguments, builds the views in
 * initLayout, then fills them in updateUI, which starts the icon download on a new thread. The
 * downloaded bitmap comes back through LoadIconHandler on the main looper, so the ImageView is set
 * on the UI thread. refreshPercent later moves the bar and updates the label.
 */
package com.elraro.autoinstaller.v2.v.impl.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elraro.autoinstaller.DisplayScale;
import com.elraro.autoinstaller.R;
import com.elraro.autoinstaller.v2.ui.impl.InstallStageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 正在安装UI
 */
public class NewInstallingViewImpl extends BaseView implements InstallStageView.ProgressView {
    private FrameLayout focusLayout;
    private ImageView mIconImg;
    private TextView mAppNameTv;
    private TextView mAppVersionNameTv;
    private TextView mInstallContentTv;
    private ProgressBar mInstallProgressBar;
    private TextView mInstallProgressTv;
    /**
     * 0 selects the hard-coded tip in updateUI; any other value uses the install_tip_text
     * resource.
     */
    private int mInstallType = 0;
    private String mAppName;
    private String mAppVersion;

    private String mIconUrl;
    private Context mContext;
    /**
     * The download thread writes mIconBitmap before sending the message, so the handler runs after
     * the assignment.
     */
    private LoadIconHandler mHandler;
    private Bitmap mIconBitmap;

    public NewInstallingViewImpl(Context context, int installType, String iconUrl,
                                 String appName, String appVersion)
    {
        super(context);
        mContext = context;
        mInstallType = installType;
        mIconUrl = iconUrl;
        mAppName = appName;
        mAppVersion = appVersion;
        // Bound to the context's main looper so messages sent from the download thread are handled
        // on the UI thread.
        mHandler = new LoadIconHandler(mContext.getMainLooper());

        initLayout();
        // initLayout must run first, because updateUI writes to the views it creates.
        updateUI();
    }

    private Bitmap getNetWorkBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL myFileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            // Connecting gives up after 5 seconds.
            conn.setConnectTimeout(5000);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // Any exception, including a malformed URL, leaves bitmap null. decodeStream also
            // returns null for data it cannot decode, so callers get null on every failure.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (MalformedURLException e) {

        } catch (Exception e) {

        }

        return bitmap;
    }

    private void initLayout() {
        // The dialog is 860×500 scaled units and centred in its parent; the children below are
        // placed by fixed margins within it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayScale.scaleWidth(860),
                DisplayScale.scaleWidth(500));
        params.gravity = Gravity.CENTER;
        setBackgroundResource(R.drawable.install_dialog_bg);
        setLayoutParams(params);

        mIconImg = new ImageView(mContext);
        params = new FrameLayout.LayoutParams(DisplayScale.scaleWidth(100),
                DisplayScale.scaleWidth(100));
        params.leftMargin = DisplayScale.scaleWidth(50);
        params.topMargin = DisplayScale.scaleWidth(50);
        addView(mIconImg, params);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The text column starts at 170, right of the 100-wide icon at left 50, which leaves a
        // 20-unit gap.
        params.leftMargin = DisplayScale.scaleWidth(170);
        params.topMargin = DisplayScale.scaleWidth(55);
        addView(layout, params);

        mAppNameTv = new TextView(mContext);
        mAppNameTv.setTextColor(mContext.getResources().getColor(R.color.install_name));
        mAppNameTv.setTextSize(DisplayScale.scaleHeight(36));
        mAppNameTv.setSingleLine();
        mAppNameTv.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(mAppNameTv, textParams);

        mAppVersionNameTv = new TextView(mContext);
        mAppVersionNameTv.setTextColor(mContext.getResources().getColor(R.color.install_version));
        mAppVersionNameTv.setTextSize(DisplayScale.scaleHeight(32));
        mAppVersionNameTv.setSingleLine();
        mAppVersionNameTv.setEllipsize(TextUtils.TruncateAt.END);
        textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(mAppVersionNameTv, textParams);

        mInstallContentTv = new TextView(mContext);
        mInstallContentTv.setText("正在安装，请稍候...");
        mInstallContentTv.setGravity(Gravity.CENTER_HORIZONTAL);
        mInstallContentTv.setTextColor(mContext.getResources().getColor(R.color.install_content));
        mInstallContentTv.setTextSize(DisplayScale.scaleHeight(32));
        // 760 wide plus 50 on each side spans the full 860 width, and horizontal centring keeps
        // the tip centred in it.
        params = new FrameLayout.LayoutParams(DisplayScale.scaleWidth(760),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = DisplayScale.scaleWidth(228);
        params.leftMargin = DisplayScale.scaleWidth(50);
        params.rightMargin = DisplayScale.scaleWidth(50);
        addView(mInstallContentTv, params);

        focusLayout = new FrameLayout(mContext);
        params = new FrameLayout.LayoutParams(DisplayScale.scaleWidth(772),
                DisplayScale.scaleWidth(102));
        // The bar and percent label share this box, placed 50 above the dialog's bottom. The label
        // is added last, so it draws over the bar.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        params.bottomMargin = DisplayScale.scaleWidth(50);
        focusLayout.setBackgroundResource(R.drawable.install_button_focus_bg);
        addView(focusLayout, params);

        mInstallProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        mInstallProgressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.install_dialog_progressbar));
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayScale.scaleWidth(90));
        params.gravity = Gravity.CENTER_VERTICAL;
        // With 6 on each side, the bar sits inset inside the 772-wide focus background, leaving
        // 760 for the bar.
        params.leftMargin = DisplayScale.scaleWidth(6);
        params.rightMargin = DisplayScale.scaleWidth(6);
        focusLayout.addView(mInstallProgressBar, params);

        mInstallProgressTv = new TextView(mContext);
        mInstallProgressTv.setTextSize(DisplayScale.scaleHeight(32));
        mInstallProgressTv.setTextColor(mContext.getResources().getColor(R.color.white));
        mInstallProgressTv.setGravity(Gravity.CENTER_VERTICAL);
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                DisplayScale.scaleWidth(90));
        params.gravity = Gravity.CENTER;
        focusLayout.addView(mInstallProgressTv, params);
    }

    private void updateUI() {
        if (mInstallType == 0) {
            mInstallContentTv.setText("正在安装，请稍候...");
        } else {
            mInstallContentTv.setText(mContext.getResources().getString(R.string.install_tip_text));
        }

        // Only a URL containing "http:" starts a download. "https:" does not contain that text, so
        // such a URL starts no download and the icon stays empty.
        if (mIconUrl != null && mIconUrl.contains("http:")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mIconBitmap = getNetWorkBitmap(mIconUrl);
                    // The message is sent even when the download returned null, so the handler may
                    // set a null bitmap.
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

        // The bar and label start at 50% until the first refreshPercent call replaces them.
        mInstallProgressBar.setProgress(50);
        mInstallProgressTv.setText("50%");
    }

    @Override
    public void refreshPercent(int progress) {
        // Out-of-range values are ignored, leaving the bar and label as they were.
        if (progress >= 0 && progress <= 100) {
            mInstallProgressBar.setProgress(progress);
            mInstallProgressTv.setText(progress + "%");
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Every message, whatever its what value, sets the last downloaded bitmap on the icon view.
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
}
