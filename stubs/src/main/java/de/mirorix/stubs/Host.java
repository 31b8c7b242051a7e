/*
 * Stand-in for the part of the Android host that Robolectric lacks, registered in
 * robolectric.properties (shadows=) for the tests and the README's start alike. Robolectric's own
 * TabHost shadow builds no tab indicators and starts no Intent tab, and the real
 * LocalActivityManager fails inside ActivityThread; every screen of this app is a TabActivity or
 * an ActivityGroup child, so these shadows let the real TabHost run and start child activities
 * through Robolectric's ActivityController, with their parent set.
 */
package de.mirorix.stubs;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

public class Host {

	/** Replaces Robolectric's TabHost shadow, so the framework's own TabHost code runs. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** Replaces Robolectric's TabSpec shadow, so indicators and contents are the framework's. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Replaces Robolectric's TabActivity shadow, whose getTabHost ignores the layout's TabHost. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/**
	 * Child activities of an ActivityGroup: each is built by an ActivityController and moved along
	 * with the group's state (created, started, resumed), as the framework's manager does. Every
	 * group of this app is in single mode: only the child started last is resumed. A child's
	 * window is never attached to the window manager, since the group shows the decor view.
	 */
	@Implements(LocalActivityManager.class)
	public static class ChildActivities {

		private static final int INITIALIZING = 0;
		private static final int CREATED = 1;
		private static final int STARTED = 2;
		private static final int RESUMED = 3;

		@RealObject
		private LocalActivityManager realObject;
		private final Map<String, Child> children = new LinkedHashMap<String, Child>();
		private int curState = INITIALIZING;
		private Child resumed;

		private static class Child {
			String id;
			Intent intent;
			ActivityController<? extends Activity> controller;
			int state = INITIALIZING;
		}

		/**
		 * The same intent without FLAG_ACTIVITY_CLEAR_TOP reuses the running child; any other
		 * intent under that id replaces it.
		 */
		@Implementation
		protected Window startActivity(String id, Intent intent) {
			// A reused child never gets onNewIntent, even with FLAG_ACTIVITY_SINGLE_TOP, unlike
			// the framework's manager.
			Child child = children.get(id);
			if (child == null || !child.intent.filterEquals(intent) || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				if (child != null) {
					destroy(child);
				}
				child = new Child();
				child.id = id;
				child.intent = intent;
				child.controller = Robolectric.buildActivity(activityClass(intent), intent);
				((ShadowActivity) Shadow.extract(child.controller.get())).setParent(ReflectionHelpers.<Activity>getField(realObject, "mParent"));
				children.put(id, child);
			}
			if (resumed != null && resumed != child && curState == RESUMED) {
				moveTo(resumed, STARTED);
			}
			moveTo(child, curState);
			resumed = child;
			return child.controller.get().getWindow();
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Activity> activityClass(Intent intent) {
			try {
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("no activity " + intent.getComponent(), e);
			}
		}

		private void moveTo(Child child, int state) {
			ActivityController<? extends Activity> c = child.controller;
			if (child.state == INITIALIZING && state >= CREATED) {
				c.create();
				child.state = CREATED;
			}
			if (child.state == CREATED && state >= STARTED) {
				c.start();
				c.postCreate(null);
				child.state = STARTED;
			}
			if (child.state == STARTED && state == RESUMED) {
				c.resume();
				c.postResume();
				child.state = RESUMED;
			}
			if (child.state == RESUMED && state < RESUMED) {
				c.pause();
				child.state = STARTED;
			}
			if (child.state == STARTED && state < STARTED) {
				c.stop();
				child.state = CREATED;
			}
		}

		private void destroy(Child child) {
			if (child.state != INITIALIZING) {
				moveTo(child, CREATED);
				child.controller.destroy();
			}
			children.remove(child.id);
			if (resumed == child) {
				resumed = null;
			}
		}

		@Implementation
		protected Activity getActivity(String id) {
			Child child = children.get(id);
			return child == null ? null : child.controller.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return resumed == null ? null : resumed.controller.get();
		}

		/**
		 * finish is ignored: the child is always removed, whereas the framework's manager keeps
		 * its record unless finish is true.
		 */
		@Implementation
		protected Window destroyActivity(String id, boolean finish) {
			Child child = children.get(id);
			if (child == null) {
				return null;
			}
			Window window = child.controller.get().getWindow();
			destroy(child);
			return window;
		}

		@Implementation
		protected void removeAllActivities() {
			for (Child child : new ArrayList<Child>(children.values())) {
				destroy(child);
			}
		}

		/**
		 * The saved state is ignored, so no child is restored from it, unlike the framework's
		 * manager.
		 */
		@Implementation
		protected void dispatchCreate(Bundle state) {
			curState = CREATED;
		}

		@Implementation
		protected void dispatchResume() {
			dispatch(RESUMED);
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			dispatch(STARTED);
		}

		@Implementation
		protected void dispatchStop() {
			dispatch(CREATED);
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			removeAllActivities();
		}

		// Only the current child follows the group into the resumed state.
		private void dispatch(int state) {
			curState = state;
			for (Child child : new ArrayList<Child>(children.values())) {
				moveTo(child, state == RESUMED && child != resumed ? STARTED : state);
			}
		}
	}
}
