/*
 * Installs an APK through the platform PackageInstaller session API, on API level 28 and above
 * only. install registers a session callback on the main thread, creates a session, copies the
 * file into it and commits it. It records the package name under the session ID so the callback
 * can match its own session. The outcome reaches both the per-call InstallCallback and the shared
 * result listener through reportResult. A failure to create or write the session is reported
 * straight away, without a commit.
 */
package com.elraro.autoinstaller.v2.install;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.elraro.autoinstaller.thread.ThreadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.internal.Util;

public class AndroidPackageInstaller {
    private Context context;
    /**
     * Created on first use and never replaced, so the Context from the first getInstance call is
     * the one kept.
     */
    private static AndroidPackageInstaller instance = null;
    private final String TAG = "AndroidPInstaller";
    /**
     * Maps a session ID, as a string, to the package name given for that session; the callback
     * uses it to pick out this class's own sessions.
     */
    private Map<String, String> sessionPackages = new HashMap<String, String>();
    public InstallResultListener listener;


    private AndroidPackageInstaller(Context context) {
        this.context = context;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int createSession(PackageInstaller packageInstaller, PackageInstaller.SessionParams sessionParams) {
        // Stays -1 when createSession throws, and install treats -1 as a failed session.
        int sessionId = -1;
        try {
            sessionId = packageInstaller.createSession(sessionParams);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sessionId;
    }

    public static AndroidPackageInstaller getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            instance = new AndroidPackageInstaller(context);
            return instance;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void commitSession(PackageInstaller packageInstaller, int sessionId) {
        PackageInstaller.Session session = null;
        try {
            session = packageInstaller.openSession(sessionId);
            Intent intent = new Intent();
            // Commits with an empty broadcast Intent; the outcome is read through the registered
            // session callback instead.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            session.commit(pendingIntent.getIntentSender());
            Log.e(TAG, "************  commit");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the Session handle after the commit does not cancel the committed install.
            Util.closeQuietly(session);
        }
    }

    /* Copies the APK file into the session */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean writeApk(PackageInstaller packageInstaller, int sessionId, String apkFilePath) {

        boolean result = true;
        PackageInstaller.Session session = null;
        OutputStream out = null;
        InputStream in = null;
        File file = null;

        try {

            file = new File(apkFilePath);

            session = packageInstaller.openSession(sessionId);
            // Writes the whole file as one entry starting at offset 0, declaring its full length
            // up front.
            out = session.openWrite("app.apk", 0, file.length());
            in = new FileInputStream(file);


            // Copies the APK in 64 KiB chunks until read returns -1 at end of file.
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // Flushes the written bytes to storage before the stream is closed, so the commit sees
            // the complete file.
            session.fsync(out);
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure while opening, copying or syncing makes the method return false,
            // which stops the commit.
            result = false;
        } finally {
            Util.closeQuietly(out);
            Util.closeQuietly(in);
            Util.closeQuietly(session);
        }
        return result;
    }


    /* Hands a session's outcome to the install callback and the result listener */
    private void reportResult(String apkFilePath, Installer.InstallCallback callback, String pkgName, boolean success) {
        try {

            // A successful session maps to SUCCESS and any failure maps to FAILED_UNKNOW, so the
            // specific failure reason is not passed on.
            if (callback != null) {
                if (success) {
                    callback.onFinished(apkFilePath, Installer.InstallResult.SUCCESS, pkgName, Installer.InstallResult.SUCCESS.message);
                } else {
                    callback.onFinished(apkFilePath, Installer.InstallResult.FAILED_UNKNOW, pkgName, Installer.InstallResult.FAILED_UNKNOW.message);
                }

            }

            if (listener != null) {
                listener.onResult(success);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the callback throws, the listener still receives the same success flag.
            if (listener != null) {
                listener.onResult(success);
            }
        }
    }

    public void setListener(InstallResultListener listener) {
        this.listener = listener;
    }

    public interface InstallResultListener {
        void onResult(boolean result);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void install(final String apkFilePath, final Installer.InstallCallback callback, final String pkgName) {
        // Below API level 28 nothing happens, and neither the callback nor the listener is ever
        // called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            File file = new File(apkFilePath);
            Log.i(TAG, " ************  apkFilePath " + apkFilePath);
            final PackageInstaller installer = context.getPackageManager().getPackageInstaller();

            // Registration is posted to the main thread, whose Looper then delivers the callbacks,
            // so it runs only after the current main-thread message ends.
            ThreadManager.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
                        @Override
                        public void onActiveChanged(int sessionId, boolean active) {
                            Log.i(TAG, "************  onActiveChanged " + sessionId + "  active: " + active);
                        }

                        @Override
                        public void onBadgingChanged(int sessionId) {

                            Log.i(TAG, "************  onBadgingChanged " + sessionId);
                        }

                        @Override
                        public void onCreated(int sessionId) {
                            Log.i(TAG, "************  onCreated " + sessionId);
                        }

                        @Override
                        public void onFinished(int sessionId, boolean success) {
                            Log.i(TAG, "************  onFinished " + sessionId + " success: " + success);

                            // The callback also sees sessions from other installers; those have no
                            // entry here and are ignored, and the callback stays registered for
                            // them.
                            String pkgName = sessionPackages.get(String.valueOf(sessionId));
                            Log.i(TAG, "************  onFinished pkgName:" + pkgName + " listener != null:" + (callback != null) + " (installResult != null):" + (listener != null));
                            if (TextUtils.isEmpty(pkgName)) {
                                return;
                            }
                            // Unregisters on the first finish of a known session, so each install
                            // call reports once.
                            installer.unregisterSessionCallback(this);
                            reportResult(apkFilePath, callback, pkgName, success);
                        }

                        @Override
                        public void onProgressChanged(int sessionId, float progress) {
                            Log.i(TAG, "************  onProgressChanged " + sessionId + " progress: " + progress);
                        }
                    });

                }
            });
            PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sessionParams.setSize(file.length());
            int sessionId = this.createSession(installer, sessionParams);
            // The entry is stored even when the ID is -1, but a -1 session is never written or
            // committed.
            sessionPackages.put(String.valueOf(sessionId), pkgName);
            // Short-circuits, so writeApk runs only when a session was created.
            boolean copySuccess = sessionId != -1 && this.writeApk(installer, sessionId, apkFilePath);
            if (copySuccess) this.commitSession(installer, sessionId);
            else reportResult(apkFilePath, callback, pkgName, false);

        }
    }

}
