/*
 * Declares the installer contract. install takes an APK path and an optional callback and returns
 * an InstallResult: code 0 means success, each failure kind has its own negative code, and each
 * result carries a message string. The callback reports preparation and then completion, with the
 * path, the result, the package name and a message.
 */
package com.elraro.autoinstaller.v2.install;

/**
 * 安装器
 */
public interface Installer {

    /**
     * Callers check the code field; InstallerService treats only code 0 as success and otherwise
     * broadcasts the message.
     */
    enum  InstallResult{
        SUCCESS(0,"SUCCESS"),                       //安装成功
        FAILED_UNKNOW(-1,"INSTALL_FAILED_UNKNOW"),                                      //安装失败   其他
        FAILED_INSUFFICIENT_STORAGE(-2,"INSTALL_FAILED_INSUFFICIENT_STORAGE"),          //安装失败   空间不足
        FAILED_INVALID_URI(-3,"INSTALL_FAILED_INVALID_URI"),                            //安装失败   文件无效
        FAILED_INVALID_APK(-4,"INSTALL_FAILED_INVALID_APK"),                            //安装失败   APK不完整
        FAILED_SYSTEMUID_TO_SDCARD(-5,"RESULT_FAILED_SYSTEMUID_TO_SDCARD");             //安装失败

        public int code;
        public String message;

        InstallResult(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * The returned result is what InstallerService uses to decide success; it calls this with a
     * null callback.
     */
    InstallResult install(String apkFilePath,InstallCallback callback);


    interface InstallCallback{
        void onPrepared(String apkFilePath);
        void onFinished(String apkFilePath,InstallResult resultCode,String pkgName,String message);
    }

}
