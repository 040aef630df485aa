package com.elraro.autoinstaller.v2.task.impl;

import android.content.Context;

public interface ApkInstaller {
	/**
	 * 
	 * @param context
	 * @param filePath 在手机上存储的安装包路径
	 * @return 安装结果
	 */
	public int install(Context context, String filePath);
	
}
