/*
 * Helpers shared by the Robolectric tests to start MainActivity and read what it shows. start
 * calls newProcess, which clears the app's singletons, calls StubServer.start and binds the
 * service, and only then builds the activity. It returns once the tab adapter exists, because the
 * tests index into that adapter right away. waitFor is how every test lets background work finish:
 * it alternates idling the main looper with short sleeps. tab, shown, find and texts then read the
 * fragments and view texts that result.
 */
package de.ellazo;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import de.ellazo.maps.MapLayerContainer;
import de.ellazo.stubserver.StubServer;
import de.ellazo.tracking.TrackRecorder;

/** Starts the app as its host does: the stand-in server, then MainActivity through its splash. */
public class TestApp {

	/**
	 * Uses a plain ACTION_MAIN intent, the same one a launcher sends.
	 */
	public static MainActivity start() throws Exception {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	public static MainActivity start(Intent intent) throws Exception {
		newProcess();
		// setup() takes the activity through create, start, resume and visible. The adapter may
		// still be null afterwards, so it is awaited before returning.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor(() -> activity.getAdapter() != null);
		return activity;
	}

	/** Like a new process: the stand-in server runs, the app's singletons start again with this test's application and its service binds as on a device. */
	public static void newProcess() throws Exception {
		// Clears the static field "unique" of each listed class, so that a singleton built during
		// an earlier test is not reused.
		for (Class<?> c : new Class<?>[] { OAApi.class, SSApi.class, LocationManagement.class, TrackRecorder.class, MapLayerContainer.class })
			ReflectionHelpers.setStaticField(c, "unique", null);
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Registers the binder of a LocalService created by Robolectric, so that the app's
		// bindService calls for that component receive it and connect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class), Robolectric.setupService(LocalService.class).onBind(null));
	}

	/** Runs the main looper until the condition holds (a minute at most: saving map tiles takes long), letting background tasks finish in between. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is checked before each round, and each round idles and then tests the
		// condition, so a condition that already holds returns on the first round. The sleep gives
		// background threads time to post their results.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(25);
		}
		// Reaching the deadline fails the calling test with this error.
		throw new AssertionError("timed out");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Selects a tab and returns the fragment its stack shows (the Start tab is no stack). */
	public static Fragment tab(MainActivity activity, int index) {
		// Switches the tab, then idles so that the tab's fragment transactions run before its
		// container is read.
		activity.getSupportActionBar().setSelectedNavigationItem(index);
		idle();
		Fragment shown = shown(activity.getAdapter().getItem(index));
		// If the tab's container holds no fragment, the tab fragment itself is returned.
		return shown != null ? shown : activity.getAdapter().getItem(index);
	}

	/** The fragment shown in a stack fragment's container. */
	public static Fragment shown(Fragment stack) {
		// Searches only the stack fragment's own child manager, so a fragment nested one level
		// deeper is not found.
		return stack.getChildFragmentManager().findFragmentById(de.ellazo.outdoor.R.id.fragment_id);
	}

	/** The first view under v, v included, that passes the test. */
	public static View find(View v, Predicate<View> p) {
		if (p.test(v))
			return v;
		// Depth-first, with children in order. For a view that is not a ViewGroup, the instanceof
		// test ends the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), p);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The texts of the shown text views under the given view, one per line. */
	public static String texts(View view) {
		StringBuilder b = new StringBuilder();
		// A view that is not VISIBLE adds nothing, and neither do its children, so GONE and
		// INVISIBLE parts drop out of the text. Empty text views are skipped too. For example, a
		// visible layout that holds "A" and an empty TextView gives "A\n".
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			b.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				b.append(texts(((ViewGroup) view).getChildAt(i)));
		return b.toString();
	}
}
