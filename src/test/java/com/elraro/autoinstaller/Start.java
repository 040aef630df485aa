/*
 * Plays the Android system around one start of the app under Robolectric: it builds the intent
 * from name, value pairs, starts the activity or the service, then idles the main looper until the
 * caller's condition holds. Inside that loop it finishes committed install sessions once the app
 * has a session callback, and registers the APK as an installed, launchable package once a session
 * or pm succeeds. Static helpers read screen text, find views and find broadcasts for the tests.
 * The start test builds a run from system properties and prints each change.
 * SystemSession.committed and the installer singleton outlive a start, so reset clears them first.
 */
package com.elraro.autoinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elraro.autoinstaller.v2.AutoInstallerActivityV2;
import com.elraro.autoinstaller.v2.install.AndroidPackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Start driver: plays the Android system around one start of the app in Robolectric, and prints
 * what the app shows and sends. See README for the commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.SystemSession.class)
public class Start {
	/**
	 * Names of the extras that start() copies from system properties of the same name, in this
	 * order.
	 */
	static final String[] EXTRAS = { "apkfilepath", "pkgName", "appName", "versionName", "iconPath",
			"installType", "startIntent", "doWhat", "daWhat", "openDelay" };

	/**
	 * A committed session is left to the system, which finishes it in {@link #play} once the app
	 * listens; Robolectric's own session finishes within commit, before the app's callback is on.
	 */
	@Implements(PackageInstaller.Session.class)
	public static class SystemSession extends ShadowPackageInstaller.ShadowSession {
		/**
		 * Maps a session id to the shadow installer that owns it; it is concurrent because commit
		 * can run on an install thread while play iterates and removes entries on the test thread.
		 */
		static final Map<Integer, ShadowPackageInstaller> committed = new ConcurrentHashMap<>();

		@Implementation
		protected void commit(IntentSender statusReceiver) {
			// Stores the receiver and records the session without finishing it, so the result
			// waits until play delivers it.
			ReflectionHelpers.setField(this, "statusReceiver", statusReceiver);
			committed.put((Integer) ReflectionHelpers.getField(this, "sessionId"),
					(ShadowPackageInstaller) ReflectionHelpers.getField(this, "shadowPackageInstaller"));
		}
	}

	/** The intent another app sends: extras as name, value pairs. */
	static Intent intent(String... extras) {
		Intent intent = new Intent();
		// Extras come in name, value pairs, so an odd-length array throws on extras[i + 1];
		// installType and openDelay must parse as ints.
		for (int i = 0; i < extras.length; i += 2) {
			String name = extras[i], value = extras[i + 1];
			if (name.equals("installType") || name.equals("openDelay")) {
				intent.putExtra(name, Integer.parseInt(value));
			} else if (name.equals("startIntent")) {
				// "pkg/.Activity" unflattens to a component; a value with no slash, such as
				// "com.example.hello.OPEN", gives null and becomes an action.
				ComponentName component = ComponentName.unflattenFromString(value);
				intent.putExtra(name, component != null ? new Intent().setComponent(component) : new Intent(value));
			} else {
				intent.putExtra(name, value);
			}
		}
		return intent;
	}

	static File stored(String apk) {
		// String.valueOf turns a null path into "null", so a start without apkfilepath checks
		// PM_DATA/null instead of throwing.
		return new File(System.getenv("PM_DATA"), new File(String.valueOf(apk)).getName());
	}

	/** Forgets the last start: the installer singleton keeps its first context, pm its copy. */
	static void reset(String apk) {
		ReflectionHelpers.setStaticField(AndroidPackageInstaller.class, "instance", null);
		// Cleared before each build, so a session left over from an earlier start is never
		// finished for this one.
		SystemSession.committed.clear();
		stored(apk).delete();
	}

	/**
	 * Idles the main looper until done, at most 60 s: finishes committed sessions once the app
	 * listens, and registers the APK as installed once the session or pm succeeded.
	 */
	static void play(String apk, boolean sessionSucceeds, BooleanSupplier done, Runnable each)
			throws InterruptedException {
		boolean installed = false;
		// The deadline is wall-clock time; on timeout the loop simply returns and leaves all
		// checks to the caller.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// Advances the looper clock by 100 ms, running every task that comes due, delayed ones
			// included.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (Map.Entry<Integer, ShadowPackageInstaller> s : SystemSession.committed.entrySet()) {
				// A session is finished only once the app has registered a session callback, so
				// its result is not delivered before the app listens.
				if (!s.getValue().getAllSessionCallbacks().isEmpty()) {
					// Each session is removed before it is finished, so it is finished once; the
					// concurrent map permits removal during iteration.
					SystemSession.committed.remove(s.getKey());
					if (sessionSucceeds) {
						s.getValue().setSessionSucceeds(s.getKey());
						register(apk);
						installed = true;
					} else {
						s.getValue().setSessionFails(s.getKey());
					}
				}
			}
			// A pm install leaves its copy in PM_DATA, and that file registers the package unless
			// a session already did.
			if (!installed && stored(apk).isFile()) {
				register(apk);
				installed = true;
			}
			if (each != null) {
				each.run();
			}
			// Real sleep gives background install threads time to run between idles.
			Thread.sleep(20);
		}
	}

	/** Registers the APK's package and its launcher activity, as an installed package is. */
	static void register(String apk) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Needs an APK that parses and has at least one activity: getPackageArchiveInfo gives null
		// for an unreadable file, and the first activity becomes the launcher.
		PackageInfo info = pm.getPackageArchiveInfo(apk, PackageManager.GET_ACTIVITIES);
		ComponentName launcher = new ComponentName(info.packageName, info.activities[0].name);
		info.activities = null;
		shadowOf(pm).installPackage(info);
		// The MAIN and LAUNCHER filter lets a launch intent for the package resolve to that
		// activity.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addActivityIfNotPresent(launcher);
		shadowOf(pm).addIntentFilterForActivity(launcher, filter);
	}

	/** The texts on screen, in view order. */
	static String texts(View view) {
		// Walks depth-first; each TextView, buttons included, adds its text and " | ", as in
		// "Hello | 1.2 | ".
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " | ";
		}
		StringBuilder texts = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	static <T extends View> T find(View view, Class<T> type) {
		// Pre-order, depth-first: the view itself if it matches, else the first match among its
		// children in order, else null.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static Intent sent(String action) {
		// Returns the first broadcast with that action in send order, or null if none was sent.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * The last printed screen text, plus counts of broadcasts and toasts already printed, so
	 * report prints each change only once.
	 */
	private String screen = "";
	private int broadcasts = 0;
	private int toasts = 0;

	private void report(Activity activity) {
		// With no activity, as for the service, the screen stays as it was and only the other
		// events are printed.
		String now = activity == null ? screen : texts(activity.getWindow().getDecorView());
		if (!screen.equals(now)) {
			screen = now;
			System.out.println("screen: " + screen);
		}
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (; broadcasts < sent.size(); broadcasts++) {
			Intent b = sent.get(broadcasts);
			System.out.println("broadcast: " + b.getAction() + " to " + b.getPackage() + " " + b.getExtras());
		}
		// Each started activity and service is printed once and taken off the shadow's queue.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			System.out.println("started activity: " + i);
		}
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			System.out.println("started service: " + i);
		}
		for (; toasts < ShadowToast.shownToastCount(); toasts++) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** True once the app has sent its result and shows a screen that waits for a button press. */
	static boolean waitsForUser(Activity activity) {
		// Both conditions are needed: a result broadcast alone, or a Button alone, does not end
		// the loop.
		return sent(DisplayScale.errorAction) != null
				&& find(activity.getWindow().getDecorView(), Button.class) != null;
	}

	static String apk(String... extras) {
		// Returns the value that follows "apkfilepath", or null when that name is absent.
		int at = Arrays.asList(extras).indexOf("apkfilepath");
		return at < 0 ? null : extras[at + 1];
	}

	/** Starts the activity as the system does, then plays the system until it finishes or waits. */
	static Activity launch(Class<? extends Activity> type, boolean sessionSucceeds, Consumer<Activity> each,
			String... extras) throws InterruptedException {
		reset(apk(extras));
		// setup takes the activity through its startup lifecycle with the built intent before the
		// system is played.
		final Activity activity = Robolectric.buildActivity(type, intent(extras)).setup().get();
		play(apk(extras), sessionSucceeds, () -> activity.isFinishing() || waitsForUser(activity),
				() -> each.accept(activity));
		return activity;
	}

	/** Starts the service as the system does, then plays the system until it sends its result. */
	static void startService(boolean sessionSucceeds, Runnable each, String... extras) throws InterruptedException {
		reset(apk(extras));
		// startCommand(0, 1) delivers the intent with no flags and start id 1.
		Robolectric.buildService(InstallerService.class, intent(extras)).create().startCommand(0, 1);
		// The service sends the result action on success and on failure alike, so either outcome
		// ends the loop.
		play(apk(extras), sessionSucceeds, () -> sent(DisplayScale.errorAction) != null, each);
	}

	@Test
	public void start() throws Exception {
		// The sessionFails property, false when unset, makes committed sessions fail.
		boolean succeeds = !Boolean.getBoolean("sessionFails");
		if (System.getProperty("sdkInt") != null) {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.getInteger("sdkInt"));
		}
		List<String> extras = new ArrayList<>();
		for (String name : EXTRAS) {
			if (System.getProperty(name) != null) {
				extras.add(name);
				extras.add(System.getProperty(name));
			}
		}
		// "service" starts InstallerService, "v1" starts AutoInstallerActivity, and any other
		// value, v2 by default, starts AutoInstallerActivityV2.
		String start = System.getProperty("start", "v2");
		if (start.equals("service")) {
			startService(succeeds, () -> report(null), extras.toArray(new String[0]));
			report(null);
			return;
		}
		Activity activity = launch(start.equals("v1") ? AutoInstallerActivity.class : AutoInstallerActivityV2.class,
				succeeds, this::report, extras.toArray(new String[0]));
		// When the app waits for the user, the first Button found is pressed and play runs again,
		// with no APK, until the activity finishes.
		if (!activity.isFinishing() && waitsForUser(activity)) {
			Button button = find(activity.getWindow().getDecorView(), Button.class);
			System.out.println("press: " + button.getText());
			button.performClick();
			play(null, succeeds, activity::isFinishing, () -> report(activity));
		}
		report(activity);
		System.out.println("finished: " + activity.isFinishing());
	}
}
