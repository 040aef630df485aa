/*
 * Stage screens the installer swaps in, each exposing its root view; only the progress stage
 * accepts percentage updates.
 */
package com.elraro.autoinstaller.v2.ui.impl;

import android.view.View;

public interface InstallStageView {

	public View getView();

	public interface ProgressView extends InstallStageView {

		/** 更新百分比 */
		public void refreshPercent(int percent);

	}

	public interface NoSpaceErrorView extends InstallStageView {

	}

	public interface DataErrorView extends InstallStageView {

	}

}
