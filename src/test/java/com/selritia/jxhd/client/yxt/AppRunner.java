package com.selritia.jxhd.client.yxt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.common.SysMsgOpenUtils;
import com.selritia.jxhd.client.yxt.activity.system.LoginActivity;
import com.selritia.jxhd.client.yxt.activity.system.MainActivity;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.system.MenuService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.ConnectorHttp;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.DbUtils;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.ykt.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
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
	}

	/** Starts the launcher activity and follows the app to the screen it settles on. */
	public Activity start() {
		if (ApplicationUtils.readSP != lastProcess) {
			newProcess(); // a new test: a new Application, while this JVM kept the static fields
		}
		lastProcess = ApplicationUtils.readSP;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		launch(MainActivity.class, intent);
		return follow();
	}

	private static SharedPreferences lastProcess;

	/**
	 * What a new process of the app has in its static fields (this JVM runs every test, and the app
	 * again after a restart): the Application's preferences, no user or session in memory, the
	 * platform read again from the saved choice.
	 */
	public void newProcess() {
		set(SPUtil.class, null, "context", app());
		set(SPUtil.class, null, "sp", ApplicationUtils.readSP);
		set(DbUtils.class, DbUtils.getInstance(), "helper", null); // opened again in this app's files
		set(DbUtils.class, DbUtils.getInstance(), "createdTables", new HashSet<Class<?>>());
		MenuService.clear();
		SysMsgOpenUtils.msgSet.clear();
		ApplicationUtils.activities.clear();
		UserInfoService.UserInfo_2 = null;
		UserInfoService.UserName = null;
		UserInfoService.Password = null;
		UserInfoService.isNeedValidateCode = false;
		BaseService.stateCode = null;
		ConnectorHttp.cookieStore = null;
		LoginActivity.isHaveNewVersion = false;
		LoginActivity.isForChoicePlatform = false;
		LoginActivity.isFirstReceiveBroadcast = true;
		Global.WebServerPath = "";
		Global.appName = "";
		Global.initGlobal("");
	}

	private static void set(Class<?> type, Object owner, String field, Object value) {
		try {
			Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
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
				View shown = grid.getChildAt(i - grid.getFirstVisiblePosition());
				View cell = shown != null ? shown : grid.getAdapter().getView(i, null, grid);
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
	 * Taps the view showing this text (in the popup or dialog in front, else on the screen): the
	 * nearest ancestor with a click listener, else the row of the list or grid it is in. Follows the app.
	 */
	public Activity tap(String text) {
		return touch(text, false);
	}

	/** Long-presses the view showing this text (the nearest ancestor with a long-click listener). */
	public Activity longPress(String text) {
		return touch(text, true);
	}

	private Activity touch(String text, boolean longPress) {
		for (View root : windows()) {
			for (TextView view : views(root, TextView.class)) {
				if (!view.isShown() || !text.equals(view.getText().toString())) {
					continue;
				}
				for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
					if (longPress ? v.isLongClickable() && v.performLongClick() : v.hasOnClickListeners() && v.performClick()) {
						return follow();
					}
					if (!longPress && v.getParent() instanceof AdapterView) {
						AdapterView<?> list = (AdapterView<?>) v.getParent();
						int position = list.getPositionForView(v);
						list.performItemClick(v, position, list.getItemIdAtPosition(position));
						return follow();
					}
				}
			}
		}
		throw new AssertionError("nothing shows " + text + " on " + screen() + dialog());
	}

	/** The visible texts of the popup or dialog in front, one a line ("" when none shows). */
	public String dialog() {
		StringBuilder out = new StringBuilder();
		List<View> roots = windows();
		if (roots.size() > 1) {
			texts(roots.get(0), out);
		}
		return out.toString();
	}

	/** The showing popup window, the showing dialog, and the current screen, front first. */
	private List<View> windows() {
		List<View> roots = new ArrayList<>();
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			roots.add(popup.getContentView());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			roots.add(dialog.getWindow().getDecorView());
		}
		roots.add(current.getWindow().getDecorView());
		return roots;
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
	 * Lets worker threads and the main looper run, then opens each activity the app started; when the
	 * current activity finishes, its result goes to the activity below it, which becomes current.
	 */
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
			if (next.getComponent() == null) {
				continue; // another program (browser, home screen, installer)
			}
			try {
				launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return current;
	}

	private boolean back() {
		Activity done = current;
		for (int i = controllers.size() - 1; i >= 0; i--) {
			Activity below = controllers.get(i).get();
			if (below != done && !below.isFinishing()) {
				current = below;
				try {
					shadowOf(below).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
							shadowOf(done).getResultIntent());
				} catch (RuntimeException notStartedForResult) {
					// started with startActivity: no result to hand on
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

	/**
	 * Runs the main looper for about ms of the app's time while the worker threads go on, and longer
	 * while one of them is still busy (up to 30 s).
	 */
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

	/** Whether one of the app's worker threads is running (not sleeping or waiting). */
	private static boolean working() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Thread-") && t.getState() == Thread.State.RUNNABLE) {
				return true;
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
