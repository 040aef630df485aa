/*
 * Shows the install screen and drives one install flow. onCreate first stores screen scale factors
 * in DisplayScale, then wires the view and the task as listeners of each other, builds the content
 * view and starts the task. onResume rebuilds the view and restarts the task when it is no longer
 * running, but not in the first resume after creation. The Back and Home keys close the screen
 * unless the progress view is showing.
 */
package com.elraro.autoinstaller.v2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elraro.autoinstaller.DisplayScale;
import com.elraro.autoinstaller.v2.task.InstallTask;
import com.elraro.autoinstaller.v2.task.impl.InstallTaskImpl;
import com.elraro.autoinstaller.v2.ui.InstallView;
import com.elraro.autoinstaller.v2.ui.impl.InstallStageView;
import com.elraro.autoinstaller.v2.ui.impl.InstallViewImpl;

public class AutoInstallerActivityV2  extends Activity{

    private View contentView;
    /**
     * True only from onCreate until the first onResume, so that resume does not start a second
     * flow.
     */
    private boolean justCreated = false;
    private InstallView installView;
    private InstallTask installFlow;

    private void applyScreenScale() {
        // Chosen from the display width; for example 1366 gives 0.7115 and 1280 gives 0.6667, and
        // any unlisted width falls back to 1.0.
        float xDiv = 0.0F;
        WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        Display display = manager.getDefaultDisplay();
        // Used only when no display is returned, which selects the 1.0 factor.
        int ww = 1920;
        if (display != null) {
            ww = display.getWidth();
            int hh = display.getHeight();
            Log.i("", "width = " + ww + ", h = " + hh);
        }

        switch (ww) {
            case 3840:
                xDiv = 2.0F;
                break;
            case 1920:
                xDiv = 1.0F;
                break;
            case 1366:
                xDiv = 0.7115F;
                break;
            case 1280:
                xDiv = 0.6667F;
                break;
            default:
                xDiv = 1.0F;
        }
        // The vertical factor also divides by the density; for example a width of 1920 at density
        // 1.5 gives 1.0 / 1.5 = 0.6667.
        float mDpi = xDiv / this.getDensity();
        Log.i("", "the div is " + xDiv + " mDpi = " + mDpi);

        // Stores the width factor for scaleWidth and the density-adjusted value for scaleHeight;
        // this has to happen before the view below is built.
        DisplayScale.setScale(xDiv, mDpi);
    }

    private float getDensity() {
        return this.getApplicationContext().getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        justCreated = true;

        applyScreenScale();
        this.installView = new InstallViewImpl(getIntent());
        this.installFlow = new InstallTaskImpl();

        // The two objects listen to each other: the view forwards stage events to the task, and
        // the task reports progress back to the view.
        this.installView.setStageListener(installFlow);
        this.installFlow.setListener(installView);

        contentView = this.installView.createView(this);
        setContentView(contentView);

        this.installFlow.start(this, getIntent());
    }

    @Override
    protected void onDestroy() {
        // Listeners are detached before the view is released, so later task events do not reach a
        // released view.
        installFlow.clearListener();
        installView.release();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("install", "onKeyDown: " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean isInstallStage = false;
            if (contentView != null && (contentView instanceof ViewGroup)) {
                ViewGroup parent = (ViewGroup) contentView;
                // The install stage is detected by the first child of the content view being the
                // progress view; during that stage Back is consumed without closing the screen.
                if (parent.getChildAt(0) != null && parent.getChildAt(0) instanceof InstallStageView.ProgressView) {
                    isInstallStage = true;
                } else {
                    isInstallStage = false;
                }
            }
            if (!isInstallStage) {
                finish();
            }

        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            // Uses the same progress-view test as Back: while installing, Home is only logged, and
            // otherwise the screen finishes.
            boolean isInstallStage = true;

            if (contentView != null && (contentView instanceof ViewGroup)
                    && ((ViewGroup) contentView).getChildAt(0) != null
                    && (((ViewGroup) contentView).getChildAt(0) instanceof InstallStageView.ProgressView)) {
                isInstallStage = true;
            } else {
                isInstallStage = false;
            }

            if (isInstallStage) {
                Log.i("install", "KEYCODE_HOME 1");
            } else {
                Log.i("install", "KEYCODE_HOME 2");
                finish();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        // Back and Home are always reported as handled, even when the screen is not closed.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("install", "auto onResume");

        // Later resumes restart a flow that has stopped, rebuilding the content view first so the
        // key checks look at the new view.
        if (!this.installFlow.isRunning() && !justCreated) {
            Log.i("install", "auto onResume init");

            contentView = this.installView.createView(this);
            setContentView(contentView);

            this.installFlow.start(this, getIntent());
        }

        if (justCreated) {
            justCreated = false;
        }
    }
}
