package com.selritia.jxhd.client.yxt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.system.MainActivity;
import com.selritia.jxhd.ykt.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
	/** Intents the app started for other programs (dialer, browser, other apps), in order. */
	public final List<Intent> outside = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	public AppRunner() {
		server = SchoolServer.start(0);
		System.setProperty("ykt.server", server.baseUrl());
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
		follow();
		// a slow machine: the login is still running ("正在登录..." shown), give it more time
		for (int i = 0; i < 5 && screen().startsWith("LoginActivity") && screen().contains("正在登录..."); i++) {
			follow();
		}
		return current;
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

	/** Taps the shown view with this text (on the screen, else in the newest open dialog) and follows the app. */
	public Activity tap(String text) {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		View found = shown(current.getWindow().getDecorView(), text);
		if (found == null && dialog != null && dialog.isShowing()) {
			found = shown(dialog.getWindow().getDecorView(), text);
		}
		if (found == null) {
			throw new AssertionError("nothing shows " + text + " on " + screen());
		}
		found.performClick();
		return follow();
	}

	private static View shown(View root, String text) {
		for (TextView v : views(root, TextView.class)) {
			if (v.isShown() && text.equals(v.getText().toString())) {
				return v;
			}
		}
		return null;
	}

	/** Taps the row, in a list or grid of the screen, that shows this text, and follows the app. */
	public Activity tapRow(String text) {
		for (android.widget.AdapterView<?> list : views(current.getWindow().getDecorView(), android.widget.AdapterView.class)) {
			for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
				if (shown(list.getChildAt(i), text) != null) {
					int position = list.getFirstVisiblePosition() + i;
					list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
					return follow();
				}
			}
		}
		throw new AssertionError("no row " + text + " on " + screen());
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

	/** Taps the row of the list that shows this text (an item click) and follows the app. */
	public Activity tapRow(AdapterView<?> list, String text) {
		int i = rowOf(list, text);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		return follow();
	}

	/**
	 * Long-presses what shows this text in a row of the list: the long-clickable view around the text inside the
	 * row, else the row itself (the list's item long click); follows the app.
	 */
	public Activity longPressRow(AdapterView<?> list, String text) {
		int i = rowOf(list, text);
		View row = list.getAdapter().getView(i, null, list);
		for (TextView t : views(row, TextView.class)) {
			if (t.getText().toString().contains(text)) {
				for (View v = t; v != row; v = (View) v.getParent()) {
					if (v.isLongClickable()) {
						v.performLongClick();
						return follow();
					}
				}
			}
		}
		list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getAdapter().getItemId(i));
		return follow();
	}

	/** Taps the view with this id (a row's check box ...) in the shown row, of a list of the screen, that shows this text. */
	public Activity tapInRow(String text, int id) {
		for (AdapterView<?> list : views(current.getWindow().getDecorView(), AdapterView.class)) {
			for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
				if (rowOf(list, text) == list.getFirstVisiblePosition() + i) {
					list.getChildAt(i).findViewById(id).performClick();
					return follow();
				}
			}
		}
		throw new AssertionError("no row " + text + " on " + screen());
	}

	/** The position of the first row of the list (headers counted) that shows a text containing this one. */
	public static int rowOf(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			for (TextView t : views(list.getAdapter().getView(i, null, list), TextView.class)) {
				if (t.getText().toString().contains(text)) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Taps the view with this id in the dialog shown last and follows the app. */
	public Activity tapDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		return follow();
	}

	/** Plays the reply of the other program the app started last (outside) to the current screen, and follows the app. */
	public Activity reply(int resultCode, Intent data) {
		shadowOf(current).receiveResult(outside.get(outside.size() - 1), resultCode, data);
		return follow();
	}

	/**
	 * Lets worker threads and the main looper run, then opens each activity the app started; a screen that
	 * finished itself is left, its result handed to the screen below.
	 */
	public Activity follow() {
		for (int i = 0; i < 20; i++) {
			settle(8000);
			waitForWorkers();
			if (current.isFinishing() && controllers.size() > 1) {
				Activity done = controllers.remove(controllers.size() - 1).get();
				current = controllers.get(controllers.size() - 1).get();
				try {
					shadowOf(current).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
							shadowOf(done).getResultIntent());
				} catch (RuntimeException notAskedFor) {
					// started without a request code: nothing to hand back
				}
				continue;
			}
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next == null) {
				break;
			}
			if (next.getComponent() == null) {
				outside.add(next);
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

	private void launch(Class<? extends Activity> type, Intent intent) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		current = controller.get();
		current.onWindowFocusChanged(true);
	}

	/** Idles the main looper while other threads run the app's code (a call to the server), up to 30 s; a sleeping loop doesn't count. */
	public void waitForWorkers() {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && workerBusy()) {
			settle(500);
		}
	}

	private static boolean workerBusy() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] frames = e.getValue();
			if (e.getKey() == Thread.currentThread() || frames.length == 0
					|| "java.lang.Thread".equals(frames[0].getClassName()) && "sleep".equals(frames[0].getMethodName())) {
				continue;
			}
			for (StackTraceElement f : frames) {
				if (f.getClassName().startsWith("com.selritia.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper for about ms of the app's time while the worker threads go on. */
	public void settle(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}


	/** The visible texts of the current screen, one a line. */
	public String screen() {
		StringBuilder out = new StringBuilder(current.getClass().getSimpleName()).append('\n');
		texts(current.getWindow().getDecorView(), out);
		return out.toString();
	}

	/** The visible texts below this view, one a line. */
	public String screenOf(View view) {
		StringBuilder out = new StringBuilder();
		texts(view, out);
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
