/*
 * Checks, under Robolectric, the rules the install jobs rest on: how pm's output becomes an
 * install result and a result code, how the simulated progress holds and then completes, how
 * ShellUtils runs a command line, that sessions report only to their own install, how DisplayScale
 * rounds, and which label the no-space button takes. Only the session test uses
 * Start.SystemSession, so only there do committed sessions wait for Start.play.
 */
package com.elraro.autoinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Button;

import com.elraro.autoinstaller.v2.install.Installer;
import com.elraro.autoinstaller.v2.install.PackageInstaller2;
import com.elraro.autoinstaller.v2.install.ShellUtils;
import com.elraro.autoinstaller.v2.task.impl.ProgressController;
import com.elraro.autoinstaller.v2.task.impl.ResultCodeInstaller;
import com.elraro.autoinstaller.v2.task.impl.SimulatedProgressController;
import com.elraro.autoinstaller.v2.v.impl.view.InstallNoSpaceErrorViewImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void pmOutputMapsToInstallResultAndResultCode() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File pmData = new File(System.getenv("PM_DATA"));
		pmData.mkdirs();
		// A quote in the path must reach pm whole.
		File apk = new File(pmData.getParentFile(), "it's hello.apk");
		Files.copy(new File(AutoInstallerTest.APK).toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		final List<String> messages = new ArrayList<>();
		Installer.InstallCallback callback = new Installer.InstallCallback() {
			public void onPrepared(String apkFilePath) {
			}

			public void onFinished(String apkFilePath, Installer.InstallResult resultCode, String pkgName, String message) {
				messages.add(message);
			}
		};
		// These installs run with SDK_INT 27; the finally block puts the SDK level back and
		// removes the free file even when an assertion fails.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
		try {
			// stdout "Success"
			assertEquals(Installer.InstallResult.SUCCESS, PackageInstaller2.create(context).install(apk.getPath(), callback));
			assertTrue(new File(pmData, apk.getName()).exists());
			// ResultCodeInstaller maps the same three outcomes to 0 for success, -1 for
			// insufficient storage and -2 for an APK that does not parse.
			assertEquals(0, new ResultCodeInstaller().install(context, apk.getPath()));
			// stderr insufficient storage, its message handed on
			AutoInstallerTest.fillDevice();
			assertEquals(Installer.InstallResult.FAILED_INSUFFICIENT_STORAGE,
					PackageInstaller2.create(context).install(apk.getPath(), callback));
			// Index 1 is the second onFinished call: the successful install added index 0, and
			// ResultCodeInstaller takes no callback.
			assertEquals("Failure [INSTALL_FAILED_INSUFFICIENT_STORAGE]", messages.get(1));
			assertEquals(-1, new ResultCodeInstaller().install(context, apk.getPath()));
			// an APK that does not parse never reaches pm
			assertEquals(Installer.InstallResult.FAILED_INVALID_APK,
					PackageInstaller2.create(context).install(apk.getPath() + ".missing", null));
			assertEquals(-2, new ResultCodeInstaller().install(context, apk.getPath() + ".missing"));
		} finally {
			new AutoInstallerTest().restore();
		}
	}

	@Test
	public void simulatedProgressHoldsAt80UntilFinish() throws Exception {
		final List<Integer> seen = new ArrayList<>();
		// Started with 2000, progress must rise no higher than 80 within 2.5 s and stay there;
		// after finish it must reach 100 within 70 polls of 100 ms, 7 s in all.
		SimulatedProgressController controller = new SimulatedProgressController();
		controller.setListener(new ProgressController.ProgressListener() {
			public void onProgress(int progress) {
				// Progress arrives while the test thread sleeps, so the listener runs on another
				// thread and the list is locked on both sides.
				synchronized (seen) {
					seen.add(progress);
				}
			}
		});
		controller.start(2000);
		Thread.sleep(2500);
		synchronized (seen) {
			assertEquals(Integer.valueOf(80), seen.get(seen.size() - 1));
			assertEquals(80, (int) java.util.Collections.max(seen));
		}
		controller.finish();
		for (int i = 0; i < 70 && !seen.contains(100); i++) {
			Thread.sleep(100);
		}
		assertTrue(seen.contains(100));
	}

	@Test
	public void shellUtilsRunsOneLineThroughTheShell() {
		// The quotes keep the double space in 'a  b', printf adds a bar after each argument, and
		// echo writes to stderr, giving "a  b|c|", "oops" and exit code 0.
		ShellUtils.CommandResult result = ShellUtils.execCommand("printf '%s|' 'a  b' c; echo oops >&2", true, true);
		assertEquals("a  b|c|", result.successMsg);
		assertEquals("oops", result.errorMsg);
		assertEquals(0, result.exitCode);
		assertEquals(3, ShellUtils.execCommand("exit 3", false, true).exitCode);
		// Without its output read, a command still runs to its end.
		File done = new File(System.getProperty("java.io.tmpdir"), "shell-utils-done");
		// Deleting the file first means only this call can create it; with the 0.3 s sleep before
		// touch, the file exists on return only if execCommand waited for the process to end.
		done.delete();
		ShellUtils.execCommand("sleep 0.3; touch '" + done + "'", false, false);
		assertTrue(done.exists());
	}

	@Test
	@Config(shadows = Start.SystemSession.class)
	public void eachSessionReportsToItsOwnInstallOnly() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final List<String> reports = new ArrayList<>();
		Start.reset(AutoInstallerTest.APK);
		// Both installs run one after the other on a background thread, while play on the test
		// thread finishes each committed session once the app listens.
		Thread installs = new Thread(() -> {
			for (final String name : new String[] { "first", "second" }) {
				PackageInstaller2.create(context).install(AutoInstallerTest.APK, new Installer.InstallCallback() {
					public void onPrepared(String apkFilePath) {
					}

					public void onFinished(String apkFilePath, Installer.InstallResult resultCode, String pkgName, String message) {
						synchronized (reports) {
							reports.add(name + " " + resultCode);
						}
					}
				});
			}
		});
		installs.start();
		Start.play(AutoInstallerTest.APK, true, () -> !installs.isAlive(), null);
		// Each callback must fire exactly once with SUCCESS, first before second; a session result
		// delivered to the other install's callback would add entries or change their order.
		assertEquals(Arrays.asList("first SUCCESS", "second SUCCESS"), reports);
	}

	@Test
	public void displayScaleRoundsToNearest() {
		// 0.6667 × 1107 = 738.04 gives 738, 0.5 × 3 = 1.5 gives 2, and 0.5 × 1 = 0.5 gives 1, so
		// halves round up rather than down.
		DisplayScale.setScale(0.6667f, 0.5f);
		assertEquals(738, DisplayScale.scaleWidth(1107));
		assertEquals(2, DisplayScale.scaleHeight(3));
		assertEquals(1, DisplayScale.scaleHeight(1));
	}

	@Test
	public void noSpaceButtonNamesTheSpaceManagerWhenTheStoreHasOne() {
		Context context = RuntimeEnvironment.getApplication();
		ComponentName space = new ComponentName("com.elraro.appstore", "com.elraro.appstore.Space");
		// Registers an activity that answers the manage-space action with the DEFAULT category;
		// with it present the button takes a different label from the one AutoInstallerTest
		// expects when no such activity exists.
		Shadows.shadowOf(context.getPackageManager()).addActivityIfNotPresent(space);
		IntentFilter filter = new IntentFilter("selsarix.intent.action.APP_STORE_MANAGE_SPACE");
		filter.addCategory("android.intent.category.DEFAULT");
		Shadows.shadowOf(context.getPackageManager()).addIntentFilterForActivity(space, filter);

		InstallNoSpaceErrorViewImpl view = new InstallNoSpaceErrorViewImpl(context, null, "Hello", "1.2");
		assertEquals("释放空间", Start.find(view, Button.class).getText().toString());
	}
}
