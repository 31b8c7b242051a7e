/*
 * The README's start, the host's part and no more: starts the web API stand-in (ApiServer) on
 * this machine, points the app at it, launches MainActivity under Robolectric through its splash
 * and the background update, and prints what the main screen shows.
 */
package de.mirorix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.mirorix.alpregio.Oy_Mittelberg.MainActivity;
import de.mirorix.alpregio.Oy_Mittelberg.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

public class StartApp {

	public static void main(String[] args) throws Exception {
		ApiServer server = new ApiServer(new File("stubs/data"));
		System.setProperty("oaapi.baseUrl", server.baseUrl());
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {

		@Test
		public void start() throws Exception {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			ListView list = null;
			// The splash first, then the update adds "Top Tipps"; 20 seconds at most.
			for (int wait = 0; wait < 200 && (list == null || !shows(list.getAdapter(), "Top Tipps")); wait++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				list = (ListView) activity.findViewById(R.id.hauptliste);
			}
			System.out.println(activity.getString(R.string.app_name) + ", main list:");
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
				System.out.println("  " + list.getAdapter().getItem(i));
			}
		}

		private static boolean shows(ListAdapter adapter, String entry) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (entry.equals(adapter.getItem(i))) {
					return true;
				}
			}
			return false;
		}
	}
}
