/*
 * Contract for the installer screen: createView builds the root view, then the show and update
 * methods swap or refresh what that root displays.
 */
package com.elraro.autoinstaller.v2.ui;

import android.content.Context;
import android.view.View;

import com.elraro.autoinstaller.v2.task.InstallTask;

/**
 * 安装界面
 */
public interface InstallView {
	/** 创建并返回根视图，初始显示安装进度界面 */
	View createView(Context context);

	void release();

	/** 显示无空间错误界面 */
	void showNoSpaceError();

	/** 显示数据出错界面 */
	void showDataError();

	/** 更新百分比 */
	void updatePercent(int percent);

	void setStageListener(InstallTask stageListener);
}
