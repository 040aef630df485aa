package com.elraro.autoinstaller.v2.task.impl;

public interface ProgressController {
	/**
	 * 开始显示进度
	 */
	public void start(long duration);

	/**
	 * 重置为0
	 */
	public void reset();


	/**
	 * 设置进度监听回调函数
	 *
	 * @param listener
	 */
	public void setListener(ProgressListener listener);

	/**
	 * 完成
	 */
	public void finish();

	/**
	 * 进度监听器
	 *
	 */
	public interface ProgressListener {
		/**
		 * 进度监听器
		 *
		 * @param progress 0 - 100
		 */
		public void onProgress(int progress);
	}
}
