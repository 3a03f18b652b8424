package com.selritia.jxhd.client.yxt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.system.LoginActivity;
import com.selritia.jxhd.client.yxt.activity.system.MainActivity;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.system.MenuService;
import com.selritia.jxhd.client.yxt.service.system.UpdateService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.CacheDataHttp;
import com.selritia.jxhd.client.yxt.transport.ConnectorHttp;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.DbUtils;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.client.yxt.util.Tools;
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
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
	/** Intents the app started for other programs (camera, gallery, installer, dialer ...). */
	public final List<Intent> external = new ArrayList<>();

	public AppRunner() {
		server = SchoolServer.start(0);
		System.setProperty("ykt.server", server.baseUrl());
		newProcess();
	}

	/**
	 * As after the system ended the app's process (the app's classes stay loaded from test to test):
	 * clears the in-memory user, session, menu, screens, open database, cached replies, update flags,
	 * platform values and the double-tap guard's clock; files and preferences stay.
	 */
	public void newProcess() {
		UserInfoService.UserInfo_2 = null;
		UserInfoService.UserName = null;
		UserInfoService.Password = null;
		BaseService.stateCode = null;
		ConnectorHttp.cookieStore = null;
		MenuService.clear();
		ApplicationUtils.activities.clear();
		CacheDataHttp.removeAllCacheData();
		UpdateService.hasNewVersion = false;
		LoginActivity.isHaveNewVersion = false;
		SPUtil.logoutSP();
		try {
			java.lang.reflect.Field db = DbUtils.class.getDeclaredField("instance");
			db.setAccessible(true);
			if (db.get(null) != null) {
				java.lang.reflect.Field helper = DbUtils.class.getDeclaredField("helper");
				helper.setAccessible(true);
				if (helper.get(db.get(null)) != null) {
					((android.database.sqlite.SQLiteOpenHelper) helper.get(db.get(null))).close();
				}
			}
			db.set(null, null);
			set(SPUtil.class, "context", app());
			set(Tools.class, "lastClickTime", -1L);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Global.WebServerPath = "";
		Global.appName = "";
		Global.initGlobal();
	}

	private static void set(Class<?> type, String field, Object value) throws ReflectiveOperationException {
		java.lang.reflect.Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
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

	/**
	 * Lets worker threads and the main looper run, then opens each activity the app started. An
	 * intent for another program (no component) is kept in {@link #external}. A screen that closed
	 * is destroyed, its result goes to the screen below it, which becomes current. A service the app
	 * started is created and given its start command.
	 */
	public Activity follow() {
		for (int i = 0; i < 20; i++) {
			settle(8000);
			Intent service = shadowOf(app()).getNextStartedService();
			if (service != null) {
				startService(service);
				continue;
			}
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next == null) {
				if (back()) {
					continue;
				}
				break;
			}
			if (next.getComponent() == null) {
				external.add(next);
				continue;
			}
			try {
				launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return current;
	}

	private void startService(Intent intent) {
		try {
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
					.create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean back() {
		boolean changed = false;
		Activity below = null;
		for (ActivityController<? extends Activity> c : controllers) {
			Activity a = c.get();
			if (a.isFinishing() && !a.isDestroyed()) {
				c.pause().stop().destroy();
				changed = true;
			} else if (!a.isDestroyed()) {
				below = a;
			}
		}
		if (current != null && current.isFinishing() && below != null) {
			Activity closed = current;
			current = below;
			changed = true;
			if (shadowOf(closed).getResultCode() != Activity.RESULT_CANCELED || shadowOf(closed).getResultIntent() != null) {
				try {
					shadowOf(below).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(),
							shadowOf(closed).getResultIntent());
				} catch (RuntimeException notForResult) {
					// the screen below did not start it for a result
				}
			}
		}
		return changed;
	}

	/** Answers the last intent for another program with this result, then follows the app. */
	public Activity answer(int resultCode, Intent data) {
		shadowOf(current).receiveResult(external.get(external.size() - 1), resultCode, data);
		return follow();
	}

	/** Taps the view showing this text in the dialog on top (a button, a row), then follows the app. */
	public Activity tapDialog(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			throw new AssertionError("no dialog on " + screen());
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class)) {
			if (text.equals(view.getText().toString())) {
				tap(view);
				return follow();
			}
		}
		throw new AssertionError("no " + text + " in the dialog");
	}

	/** Taps the view showing this text on the current screen (a button, a row), then follows the app. */
	public Activity tapText(String text) {
		tap(shown(text));
		return follow();
	}

	/** Long-presses the list row showing this text on the current screen, then follows the app. */
	public Activity longPressText(String text) {
		View v = shown(text);
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		v.performLongClick();
		return follow();
	}

	private TextView shown(String text) {
		shadowOf(Looper.getMainLooper()).idle();
		for (TextView view : views(current.getWindow().getDecorView(), TextView.class)) {
			if (view.isShown() && text.equals(view.getText().toString())) {
				return view;
			}
		}
		throw new AssertionError("no " + text + " on " + screen());
	}

	/** Closes every screen, as when the user leaves the app or the system ends it. */
	public void closeApp() {
		for (ActivityController<? extends Activity> c : controllers) {
			if (!c.get().isDestroyed()) {
				c.get().finish();
			}
		}
		back();
	}

	/** The visible texts of the dialog on top, one a line ("" when none shows). */
	public String dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder out = new StringBuilder();
		if (dialog != null && dialog.isShowing()) {
			texts(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	/** Clicks the view, or the first clickable view or list row it is in. */
	public static void tap(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable() && !(v instanceof AdapterView)) {
				v.performClick();
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		view.performClick();
	}

	private void launch(Class<? extends Activity> type, Intent intent) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		current = controller.get();
		current.onWindowFocusChanged(true);
	}

	/** Lets the app run until done holds (a request sent without waiting for it, say), at most 20 s. */
	public void waitFor(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			settle(200);
		}
	}

	/** Runs the main looper for about ms of the app's time while the worker threads go on. */
	public void settle(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			waitForWorkers();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (at most 30 s) while another thread is running the app's code, e.g. a call to the server. */
	private static void waitForWorkers() {
		long end = System.currentTimeMillis() + 30000;
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (workerBusy() && System.currentTimeMillis() < end);
	}

	private static boolean workerBusy() {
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
		for (ActivityController<? extends Activity> c : controllers) {
			if (!c.get().isDestroyed()) {
				try {
					c.pause().stop().destroy();
				} catch (RuntimeException e) {
					// the process ends anyway
				}
			}
		}
		server.stop();
	}
}
