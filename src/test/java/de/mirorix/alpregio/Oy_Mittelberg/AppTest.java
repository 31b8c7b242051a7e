/*
 * Base class for the Robolectric tests. The first test copies stubs/data into a temp directory and
 * starts one ApiServer on it, which later tests reuse; each test then points OAApi at it through a
 * system property and resets the app's statics. After each test, launched activities are torn
 * down, stubs/data is copied back, and files added under poi or tour are deleted. The helpers
 * start activities, pump the main looper until a condition holds, and read or drive lists, dialogs
 * and menus.
 */
package de.mirorix.alpregio.Oy_Mittelberg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import de.mirorix.stubs.ApiServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric against the web API stand-in, which serves a copy of stubs/data
 * that a test may change (it is put back after each test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * data is static like the server, so every test serves and edits the same directory.
	 */
	static File data;
	private static ApiServer server;
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void startServerAndResetApp() throws IOException {
		if (server == null) {
			data = Files.createTempDirectory("api-data").toFile();
			copy(new File("stubs/data").toPath(), data.toPath());
			server = new ApiServer(data);
		}
		System.setProperty("oaapi.baseUrl", server.baseUrl());
		// The app's statics outlive a test; each test starts like a fresh process.
		ReflectionHelpers.setStaticField(OAApi.class, "unique", null);
		MapsGroup.CURRENT_MAP = MapsGroup.MAP_OUTDOORACTIVE;
		OpenStreetMap.CURRENT_MAPMODE = OpenStreetMap.MAPMODE_SUMMER;
		MainActivity.currentLocation = null;
	}

	@After
	public void restoreData() throws IOException {
		for (ActivityController<?> controller : started) {
			// Activities a test already destroyed are skipped, so each one is destroyed at most
			// once.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		// The copy only overwrites, so it restores changed or deleted files but keeps added ones,
		// which the loop below removes.
		copy(new File("stubs/data").toPath(), data.toPath());
		for (String type : new String[] { "poi", "tour" }) {
			for (File f : new File(data, type).listFiles()) {
				if (!new File("stubs/data/" + type, f.getName()).exists()) {
					f.delete();
				}
			}
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		// Files.walk lists a directory before its content, so each target directory exists before
		// its files are copied.
		for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
			Path target = to.resolve(from.relativize(p).toString());
			if (Files.isDirectory(p)) {
				Files.createDirectories(target);
			} else {
				Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	OAApi api() {
		return OAApi.instance(RuntimeEnvironment.getApplication());
	}

	/** Starts the activity as the system does, shown on screen. */
	<T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup runs the activity through create, start and resume until it is visible; the
		// controller is kept for teardown and leaveAndReturn.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		return controller.get();
	}

	/** Leaves the activity as Home does and comes back to it. */
	void leaveAndReturn(Activity activity) {
		for (ActivityController<?> controller : started) {
			if (controller.get() == activity) {
				controller.pause().stop().restart().resume();
			}
		}
	}

	<T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/**
	 * positions holds position then parent, the reverse of the parameter order: category(false, 0,
	 * 1, ...) sends {1, 0}.
	 */
	static Intent category(boolean touren, int parent, int position, String header) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailListTabActivity.class);
		intent.putExtra("touren", touren);
		intent.putExtra("CASE", DetailListTabActivity.PopulateListTask.DETAILLIST);
		intent.putExtra("headerText", header);
		intent.putExtra("positions", new int[] { position, parent });
		return intent;
	}

	static ListView list(DetailListTabActivity activity) {
		return (ListView) activity.findViewById(R.id.detailList);
	}

	DetailListTabActivity open(Intent intent, final int rows) throws Exception {
		final DetailListTabActivity activity = launch(DetailListTabActivity.class, intent);
		// Both conditions must hold, since the row count can match while the progress bar is still
		// shown.
		waitFor(rows + " rows", () -> list(activity).getAdapter().getCount() == rows
				&& activity.findViewById(R.id.progressBarDetailList).getVisibility() == View.GONE);
		return activity;
	}

	/** Lets the main thread and the app's background work run until the condition holds. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The loop allows at most 150 rounds of idling plus a 100 ms sleep, about 15 seconds,
		// before the test fails with the message.
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(100);
		}
		assertTrue("timed out waiting for " + what, false);
	}

	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Rows are plain Strings in the submenu lists and JSONObjects, read by title, in the
			// detail lists.
			titles.add(item instanceof String ? (String) item : ((org.json.JSONObject) item).optString("title"));
		}
		return titles;
	}

	/** The dialog on screen now, or null. */
	static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may already be dismissed, so only a showing one counts.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Presses a button of the dialog on screen; its listener runs on the main thread. */
	static void press(int which) {
		// A dialog must be showing; otherwise dialog() returns null and this call throws.
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the options menu as the system does and selects the item. */
	static void selectMenuItem(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	static void lay(View view) {
		shadowOf(Looper.getMainLooper()).idle();
		// An exact 480 x 800 pass gives the ListView its child row views, which getChildAt needs.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
