package com.selritia.jxhd.client.yxt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.system.MainActivity;
import com.selritia.jxhd.client.yxt.service.system.MenuService;
import com.selritia.jxhd.ykt.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;

/**
 * Runs the app as a phone would under Robolectric: the stub school server on a free port, the
 * ykt.server setting pointing at it, the launcher activity, and each activity the app starts.
 */
public class AppRunner {
	public final SchoolServer server;
	public Activity current;
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	public AppRunner() {
		server = SchoolServer.start(0);
		System.setProperty("ykt.server", server.baseUrl());
		newProcess();
	}

	/**
	 * The tests share one JVM, so app statics that a new process would start without are reset: the
	 * database helper bound to an earlier test's files (its cached replies), the last tap time and
	 * the menu of the last user.
	 */
	private static void newProcess() {
		MenuService.clear();
		try {
			Class<?> dbUtils = Class.forName("com.selritia.jxhd.client.yxt.util.DbUtils");
			Object db = dbUtils.getMethod("getInstance").invoke(null);
			java.lang.reflect.Field helper = dbUtils.getDeclaredField("helper");
			helper.setAccessible(true);
			helper.set(db, null);
			java.lang.reflect.Field tables = dbUtils.getDeclaredField("createdTables");
			tables.setAccessible(true);
			((java.util.Set<?>) tables.get(db)).clear();
			java.lang.reflect.Field tap = Class.forName("com.selritia.jxhd.client.yxt.util.Tools").getDeclaredField("lastClickTime");
			tap.setAccessible(true);
			tap.setLong(null, -1);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the launcher activity and follows the app to the screen it settles on. */
	public Activity start() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		launch(MainActivity.class, intent);
		return follow();
	}

	/** Fills in the login screen's account and password, taps the login button, follows the app. */
	public Activity login(String account, String password) {
		((EditText) current.findViewById(R.id.et_login_uid)).setText(account);
		((EditText) current.findViewById(R.id.et_login_pwd)).setText(password);
		current.findViewById(R.id.btn_login_login).performClick();
		return follow();
	}

	/** Taps the main panel's menu item with this name (the grids of all pages) and follows the app. */
	public Activity tapMenu(String name) {
		for (GridView grid : views(current.getWindow().getDecorView(), GridView.class)) {
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				View cell = grid.getAdapter().getView(i, null, grid);
				for (TextView text : views(cell, TextView.class)) {
					if (name.equals(text.getText().toString())) {
						grid.performItemClick(cell, i, grid.getAdapter().getItemId(i));
						return follow();
					}
				}
			}
		}
		throw new AssertionError("no menu item " + name + " on " + screen());
	}

	/**
	 * Taps a shown text in the topmost window that has it (a dialog, a popup, the screen): the
	 * nearest clickable view holding it, or else the list row holding it; then follows the app.
	 */
	public Activity tapText(String text) {
		List<View> roots = windows();
		for (int w = roots.size() - 1; w >= 0; w--) {
			for (TextView shown : views(roots.get(w), TextView.class)) {
				if (!shown.isShown() || !text.equals(shown.getText().toString())) {
					continue;
				}
				View view = shown;
				while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
					view = (View) view.getParent();
				}
				if (view.isClickable()) {
					view.performClick();
				} else if (view.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) view.getParent();
					int position = list.getPositionForView(view);
					list.performItemClick(view, position, list.getItemIdAtPosition(position));
				} else {
					continue;
				}
				return follow();
			}
		}
		throw new AssertionError("no " + text + " to tap on " + screen());
	}

	/** Taps the check box in the list row showing this text, then follows the app. */
	public Activity tapCheckBox(String text) {
		for (TextView shown : views(current.getWindow().getDecorView(), TextView.class)) {
			if (shown.isShown() && text.equals(shown.getText().toString())) {
				View row = shown;
				while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
					row = (View) row.getParent();
				}
				views(row, CheckBox.class).get(0).performClick();
				return follow();
			}
		}
		throw new AssertionError("no " + text + " on " + screen());
	}

	/** The topmost window of the current activity: its open dialog or popup, else the screen. */
	public View topWindow() {
		List<View> mine = windows();
		return mine.get(mine.size() - 1);
	}

	/** The root views of the current activity's windows (the screen, its dialogs and popups), oldest first. */
	@SuppressWarnings("unchecked")
	public List<View> windows() {
		List<View> mine = new ArrayList<>();
		try {
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Object instance = global.getMethod("getInstance").invoke(null);
			java.lang.reflect.Field field = global.getDeclaredField("mViews");
			field.setAccessible(true);
			for (View root : new ArrayList<>((List<View>) field.get(instance))) {
				Context context = root.getContext();
				while (!(context instanceof Activity) && context instanceof ContextWrapper) {
					context = ((ContextWrapper) context).getBaseContext();
				}
				if (root == current.getWindow().getDecorView() || context == current) {
					mine.add(root);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return mine;
	}

	/** The views of this type in the tree below root. */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** Lets worker threads and the main looper run, then opens each activity the app started. */
	public Activity follow() {
		for (int i = 0; i < 20; i++) {
			settle(8000);
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next == null) {
				if (current.isFinishing() && back()) {
					continue;
				}
				break;
			}
			try {
				launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return current;
	}

	/** The finished current activity's result goes to the activity below it, which becomes current. */
	private boolean back() {
		Activity done = current;
		for (int i = controllers.size() - 1; i >= 0; i--) {
			Activity below = controllers.get(i).get();
			if (below != done && !below.isFinishing()) {
				current = below;
				if (done.getCallingActivity() != null || shadowOf(done).getResultIntent() != null
						|| shadowOf(done).getResultCode() != Activity.RESULT_CANCELED) {
					try {
						shadowOf(below).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
								shadowOf(done).getResultIntent());
					} catch (RuntimeException notStartedForResult) {
						// started with startActivity: no result to hand on
					}
				}
				return true;
			}
		}
		return false;
	}

	private void launch(Class<? extends Activity> type, Intent intent) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		current = controller.get();
		current.onWindowFocusChanged(true);
	}

	/** Runs the main looper for about ms of the app's time while the worker threads go on. */
	public void settle(long ms) {
		long deadline = System.currentTimeMillis() + 30000;
		for (long t = 0; t < ms || (working() && System.currentTimeMillis() < deadline); t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether another thread is running the app's code (e.g. a call to the server), not waiting. */
	private static boolean working() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread() || t.getKey().getState() != Thread.State.RUNNABLE) {
				continue;
			}
			for (StackTraceElement frame : t.getValue()) {
				if (frame.getClassName().startsWith("com.selritia.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The visible texts of the current screen, one a line. */
	public String screen() {
		StringBuilder out = new StringBuilder(current.getClass().getSimpleName()).append('\n');
		texts(current.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				out.append("  ").append(shown).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public void stop() {
		server.stop();
	}
}
