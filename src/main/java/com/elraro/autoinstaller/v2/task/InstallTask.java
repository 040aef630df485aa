/*
 * Contract for an install job: start it from an intent, attach or clear a progress view, and
 * report whether it is running.
 */
package com.elraro.autoinstaller.v2.task;

import android.content.Context;
import android.content.Intent;

import com.elraro.autoinstaller.v2.ui.InstallView;

public interface InstallTask {
	void start(Context context, Intent intent);
	void setListener(InstallView listener);
	void clearListener();
	boolean isRunning();
}
