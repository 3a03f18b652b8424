package com.selritia.jxhd.client.yxt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.system.MainActivity;
import com.selritia.jxhd.client.yxt.transport.CacheDataHttp;
import com.selritia.jxhd.client.yxt.util.DbUtils;
import com.selritia.jxhd.ykt.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

/**
 * Runs the app as a phone would under Robolectric: the stub school server on a free port, the
 * ykt.server setting pointing at it, the launcher activity, and each activity the app starts.
 */
public class AppRunner {
	public final SchoolServer server;
	public Activity current;
	/** Intents the app started for other programs (camera, gallery, browser, chooser), oldest first. */
	public final List<Intent> others = new ArrayList<>();
	private final List<Launch> launches = new ArrayList<>();
	private Instrumentation.ActivityMonitor parceller;

	public AppRunner() {
		server = SchoolServer.start(0);
		System.setProperty("ykt.server", server.baseUrl());
		freshProcess();
	}

	/**
	 * The app as a newly started process: the static database helper (opened on an earlier test's files) and the
	 * request cache in memory would otherwise hand an earlier test's answers (other server, other data) to this one.
	 */
	private static void freshProcess() {
		try {
			Field helper = DbUtils.class.getDeclaredField("helper");
			helper.setAccessible(true);
			helper.set(DbUtils.getInstance(), null);
			Field tables = DbUtils.class.getDeclaredField("createdTables");
			tables.setAccessible(true);
			((Collection<?>) tables.get(DbUtils.getInstance())).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		CacheDataHttp.removeAllCacheData();
	}

	/** Starts the launcher activity and follows the app to the screen it settles on. */
	public Activity start() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		launch(MainActivity.class, intent);
		return follow();
	}

	/**
	 * Another program starts the app with this intent (a share, a tapped notification): the activity the manifest
	 * gives for it opens, and the app is followed.
	 */
	public Activity startFrom(Intent intent) {
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		if (info == null) {
			throw new AssertionError("no activity of the app takes " + intent);
		}
		try {
			intent.setClassName(app(), info.activityInfo.name);
			launch(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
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
	 * Taps the shown view with this text in the tree below root: the nearest of it and its parents that has a
	 * click listener, or else the list row (of an AdapterView) it is in; then follows the app.
	 */
	public Activity tap(View root, String text) {
		for (TextView view : views(root, TextView.class)) {
			if (text.equals(view.getText().toString()) && view.isShown()) {
				if (root.getLayoutParams() instanceof WindowManager.LayoutParams
						&& ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL) {
					// a popup: the finger's touch-down, which popups watch to close themselves
					root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
					root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
				}
				for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
					if (v.hasOnClickListeners()) {
						v.performClick();
						return follow();
					}
					if (v.getParent() instanceof AdapterView) {
						AdapterView<?> list = (AdapterView<?>) v.getParent();
						int position = list.getPositionForView(v);
						list.performItemClick(v, position, list.getItemIdAtPosition(position));
						return follow();
					}
				}
			}
		}
		throw new AssertionError("no " + text + " to tap on " + screen());
	}

	/** Taps the shown view with this text in the newest window (dialog, popup or screen) that has one. */
	public Activity tap(String text) {
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = windows.size() - 1; i >= 0; i--) {
			for (TextView view : views(windows.get(i), TextView.class)) {
				if (text.equals(view.getText().toString()) && view.isShown()) {
					return tap(windows.get(i), text);
				}
			}
		}
		throw new AssertionError("no " + text + " to tap on " + screen());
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
	 * Lets worker threads and the main looper run, then opens each activity the app started; a finished activity
	 * hands its result to the activity that started it, which becomes current again, and is destroyed. Intents for
	 * other programs (camera, browser, chooser) are kept in others.
	 */
	public Activity follow() {
		for (int i = 0; i < 20; i++) {
			settle(8000);
			boolean returned = returnResults();
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next == null) {
				if (returned) {
					continue;
				}
				break;
			}
			Class<?> type = null;
			try {
				type = next.getComponent() == null ? null : Class.forName(next.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				type = null;
			}
			if (type == null || !Activity.class.isAssignableFrom(type)) {
				others.add(next);
			} else {
				launch(type.asSubclass(Activity.class), next);
			}
		}
		return current;
	}

	private boolean returnResults() {
		boolean returned = false;
		for (int i = launches.size() - 1; i >= 0; i--) {
			Launch l = launches.get(i);
			if (l.controller.get().isFinishing()) {
				launches.remove(i);
				returned = true;
				if (l.caller != null && !l.caller.isFinishing() && requestCode(l.intent) >= 0) {
					shadowOf(l.caller).receiveResult(l.intent, shadowOf(l.controller.get()).getResultCode(),
							shadowOf(l.controller.get()).getResultIntent());
				}
				l.controller.pause().stop().destroy();
			}
		}
		if (returned && !launches.isEmpty()) {
			current = launches.get(launches.size() - 1).controller.get();
		}
		return returned;
	}

	private void launch(Class<? extends Activity> type, Intent intent) {
		if (parceller == null) {
			parceller = new Instrumentation.ActivityMonitor() {
				@Override
				public Instrumentation.ActivityResult onStartActivity(Intent started) {
					// as Android does at startActivity: the extras travel as a copy (a parcel)
					if (started.getExtras() != null) {
						Parcel parcel = Parcel.obtain();
						parcel.writeBundle(started.getExtras());
						parcel.setDataPosition(0);
						started.replaceExtras(parcel.readBundle(app().getClassLoader()));
						parcel.recycle();
					}
					return null;
				}
			};
			((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().addMonitor(parceller);
		}
		Launch l = new Launch();
		l.caller = current;
		l.intent = intent;
		l.controller = Robolectric.buildActivity(type, intent).setup();
		launches.add(l);
		current = l.controller.get();
		current.onWindowFocusChanged(true);
	}

	/** The activities the app started that are not finished, oldest first. */
	public List<Activity> opened() {
		List<Activity> open = new ArrayList<>();
		for (Launch l : launches) {
			if (!l.controller.get().isFinishing()) {
				open.add(l.controller.get());
			}
		}
		return open;
	}

	/** The request code the intent was started with (-1: startActivity, no result). */
	private static int requestCode(Intent intent) {
		try {
			Object shadow = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
			Method get = ShadowInstrumentation.class.getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
			get.setAccessible(true);
			Object target = get.invoke(shadow, intent);
			Field code = target.getClass().getDeclaredField("requestCode");
			code.setAccessible(true);
			return code.getInt(target);
		} catch (ReflectiveOperationException e) {
			return -1;
		}
	}

	/** An activity the app started: its controller, the intent and the activity that was current then. */
	private static class Launch {
		ActivityController<? extends Activity> controller;
		Intent intent;
		Activity caller;
	}

	/**
	 * Follows the app until cond holds or about 30 s of real time have passed: for what a busy machine's worker
	 * threads bring late (a login's several requests, a list load).
	 */
	public Activity followUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		follow();
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			follow();
		}
		return current;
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
