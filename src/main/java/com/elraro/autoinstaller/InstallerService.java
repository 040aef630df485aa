/*
 * Runs each APK install requested by a start command on a new background thread and reports the
 * outcome by broadcast. onStartCommand reads the APK path, the package name, a follow-up action
 * name and an optional follow-up Intent, then hands them to installInBackground. On success the
 * follow-up Intent is launched as an activity, a service or a broadcast. A success broadcast
 * follows, and one second later an error-action broadcast whose reason is "SUCCESS" goes to the
 * target package. On failure a single error-action broadcast carries the result message.
 */
package com.elraro.autoinstaller;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elraro.autoinstaller.v2.install.Installer.InstallResult;
import com.elraro.autoinstaller.v2.install.PackageInstaller2;

public class InstallerService extends Service {

    private static String TAG = "installservice";

    private void installInBackground(final String apkfilepath, final String pkgName, final String daWhat, final Intent startIntent) {
        new Thread() {
            public void run() {
                try {
                    Log.i(TAG, "service onStartCommand: apkfilepath: " + apkfilepath);

                    // Blocks this worker thread until install returns; no callback is passed, so
                    // only the returned result decides the branch below, and a null result counts
                    // as failure.
                    InstallResult result = PackageInstaller2.create(InstallerService.this).install(apkfilepath, null);


                    Intent bIntent = new Intent();


                    // Compares the numeric codes rather than enum identity, so any result whose
                    // code is 0 counts as success.
                    if (result != null && result.code == InstallResult.SUCCESS.code) {
                        Log.i(TAG, "silent install success");
                        // The follow-up runs only when both the Intent and the action name are
                        // present; an unknown action name launches nothing.
                        if (startIntent != null && daWhat != null) {
                            try {
                                if (daWhat.equals("startActivity")) {
                                    // Starting an activity from a Service context, which has no
                                    // task of its own, requires FLAG_ACTIVITY_NEW_TASK.
                                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    startActivity(startIntent);
                                } else if (daWhat.equals("startService")) {
                                    startService(startIntent);
                                } else if (daWhat.equals("sendBroadcast")) {
                                    sendBroadcast(startIntent);
                                }
                            } catch (Exception e) {
                                // A failed follow-up launch is only printed, and the success
                                // broadcasts below are still sent.
                                e.printStackTrace();
                            }

                        }

                        bIntent.setAction(DisplayScale.successAction);
                        bIntent.putExtra("pkgName", pkgName);
                        sendBroadcast(bIntent);

                        // Waits one second after the success broadcast, then tells the target
                        // package on the error action, using errorReason "SUCCESS" to mark the
                        // good outcome.
                        Thread.sleep(1000);
                        Intent goBackIntent = new Intent(DisplayScale.errorAction);
                        goBackIntent.putExtra("errorReason", "SUCCESS");
                        goBackIntent.putExtra("pkgName", pkgName);
                        // Restricting the Intent to the target package means only that package
                        // receives this notice.
                        goBackIntent.setPackage(DisplayScale.targetPackage);
                        sendBroadcast(goBackIntent);


                    } else {
                        // Used when install returned null, so a failure broadcast never carries a
                        // null reason.
                        String error = InstallResult.FAILED_UNKNOW.message;
                        if (result != null) {
                            error = result.message;
                        }

                        Log.i(TAG, "silent install error: " + error);
                        //install error notify host
                        bIntent.setAction(DisplayScale.errorAction);
                        bIntent.putExtra("errorReason", error);
                        bIntent.putExtra("pkgName", pkgName);
                        sendBroadcast(bIntent);

                    }

                } catch (Exception e) {
                    // Any exception here, including an interrupted sleep, ends the thread with
                    // this log line and sends no broadcast.
                    Log.i(TAG, "silent install error");


                }
            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "service onCreate");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "service onDestroy");
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent carries no APK path, so no install is started and only the base start mode
        // is returned.
        if (intent == null) {
            Log.i(TAG, "service intent is null");
            return super.onStartCommand(intent, flags, startId);
        }

        try {
            String apkfilepath = intent.getStringExtra("apkfilepath");
            String pkgName = intent.getStringExtra("pkgName");
            String daWhat = intent.getStringExtra("daWhat");
            Intent startIntent = intent.getParcelableExtra("startIntent");

            Log.i(TAG, "new service onStartCommand: apkfilepath: " + apkfilepath);

            // Returns at once because the work happens on its own thread, so repeated start
            // commands can run installs at the same time.
            installInBackground(apkfilepath, pkgName, daWhat, startIntent);
        } catch (Exception e) {
            Log.i(TAG, "silent install error");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
