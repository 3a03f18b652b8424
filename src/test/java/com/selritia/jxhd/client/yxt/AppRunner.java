package com.selritia.jxhd.client.yxt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.AdapterView;
import android.widget.CheckBox;
import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.common.SysMsgOpenUtils;
import com.selritia.jxhd.client.yxt.activity.system.LoginActivity;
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
import java.lang.reflect.Field;
import java.util.HashSet;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.system.MainActivity;
import com.selritia.jxhd.ykt.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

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
		newProcess(); // a new test: a new Application, while this JVM kept the app's static fields
	}

	/** Starts the launcher activity and follows the app to the screen it settles on. */
	public Activity start() {
		RealTabs.install(app());
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		launch(MainActivity.class, intent);
		return follow();
	}

	/**
	 * What a new process of the app has in its static fields (this JVM runs every test, and the app
	 * again after a restart): the Application's preferences, no user or session in memory, the
	 * platform read again from the saved choice.
	 */
	public void newProcess() {
		set(SPUtil.class, null, "context", app());
		set(SPUtil.class, null, "sp", ApplicationUtils.readSP);
		Object helper = field(DbUtils.class, DbUtils.getInstance(), "helper");
		if (helper != null) {
			((android.database.sqlite.SQLiteOpenHelper) helper).close();
		}
		set(DbUtils.class, DbUtils.getInstance(), "helper", null); // opened again in this app's files
		CacheDataHttp.removeAllCacheData();
		UpdateService.hasNewVersion = false;
		set(DbUtils.class, DbUtils.getInstance(), "createdTables", new HashSet<Class<?>>());
		MenuService.clear();
		set(Tools.class, null, "lastClickTime", -1L); // no double-tap guard across tests
		SysMsgOpenUtils.msgSet.clear();
		ApplicationUtils.activities.clear();
		UserInfoService.UserInfo_2 = null;
		UserInfoService.CurrentClass = null;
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

	private static Object field(Class<?> type, Object owner, String field) {
		try {
			Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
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
		follow();
		// a slow machine: the login is still running ("正在登录..." shown), give it more time
		for (int i = 0; i < 5 && screen().startsWith("LoginActivity") && screen().contains("正在登录..."); i++) {
			follow();
		}
		return current;
	}

	/** Starts the app, logs this seed account in (its password is 123456a) and opens the menu item. */
	public Activity open(String user, String menu) {
		start();
		login(user, "123456a");
		return tapMenu(menu);
	}

	/** The phone has this program installed. */
	public void install(String packageName, int versionCode) {
		android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		shadowOf(app().getPackageManager()).installPackage(info);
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
		shadowOf(Looper.getMainLooper()).idle();
		for (View root : windows()) {
			for (TextView view : views(root, TextView.class)) {
				CharSequence hint = view.getText().length() == 0 ? view.getHint() : null;
				if (!view.isShown() || !text.equals(view.getText().toString()) && (hint == null || !text.equals(hint.toString()))) {
					continue;
				}
				if (root.getLayoutParams() instanceof WindowManager.LayoutParams
						&& ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL) {
					// a popup: the finger's touch-down, which popups watch to close themselves
					root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
					root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
				}
				for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
					if (longPress ? (v.isLongClickable() || v.getParent() instanceof AdapterView) && v.performLongClick() : v.hasOnClickListeners() && v.performClick()) {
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
		return windows().get(0);
	}

	/** The shown row (a child of a shown list or grid of the screen) whose texts contain this one. */
	public View row(String text) {
		for (AdapterView<?> list : views(current.getWindow().getDecorView(), AdapterView.class)) {
			for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
				if (texts(list.getChildAt(i)).contains(text)) {
					return list.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no row " + text + " on " + screen());
	}

	/** Taps the row, in a list or grid of the screen, that shows this text, and follows the app. */
	public Activity tapRow(String text) {
		for (AdapterView<?> list : views(current.getWindow().getDecorView(), AdapterView.class)) {
			for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
				for (TextView shown : views(list.getChildAt(i), TextView.class)) {
					if (shown.isShown() && text.equals(shown.getText().toString())) {
						int position = list.getFirstVisiblePosition() + i;
						list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
						return follow();
					}
				}
			}
		}
		throw new AssertionError("no row " + text + " on " + screen());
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

	/** The activities the app started that are not finished, oldest first. */
	public List<Activity> opened() {
		List<Activity> open = new ArrayList<>();
		for (ActivityController<? extends Activity> c : controllers) {
			if (!c.get().isFinishing()) {
				open.add(c.get());
			}
		}
		return open;
	}

	/**
	 * Follows the app until cond holds or about 30 s of real time have passed: for what a busy machine's worker
	 * threads bring late (a login's several requests, a list load).
	 */
	public Activity followUntil(java.util.function.BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		follow();
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			follow();
		}
		return current;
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

	/** The root views of the current activity's windows (its popups, dialogs, the screen), front first. */
	@SuppressWarnings("unchecked")
	private List<View> windows() {
		List<View> mine = new ArrayList<>();
		try {
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Object instance = global.getMethod("getInstance").invoke(null);
			Field field = global.getDeclaredField("mViews");
			field.setAccessible(true);
			for (View root : new ArrayList<>((List<View>) field.get(instance))) {
				Context context = root.getContext();
				while (!(context instanceof Activity) && context instanceof ContextWrapper) {
					context = ((ContextWrapper) context).getBaseContext();
				}
				if (root.isShown() && (root == current.getWindow().getDecorView() || context == current)) {
					mine.add(0, root);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return mine;
	}

	/** Taps the row at this position of a list or grid; follows the app. */
	public Activity tapItem(android.widget.AdapterView<?> list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		return follow();
	}

	/** Scrolls the list to its last row and lets it come to rest, as a finger's fling would; follows the app. */
	public Activity scrollToEnd(android.widget.AbsListView list) {
		list.setSelection(list.getCount() - 1);
		settle(500);
		android.widget.AbsListView.OnScrollListener listener = org.robolectric.util.ReflectionHelpers.getField(list,
				"mOnScrollListener");
		listener.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		return follow();
	}

	/** Pulls the list down from its top with a finger and lets go (pull to refresh); follows the app. */
	public Activity pullDown(View list) {
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 10; y <= 1210; y += 100) {
			list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 50, 1210, 0));
		return follow();
	}

	/** Puts an image file into the phone's gallery (the media store), for the app's picture pickers. */
	public static void addToGallery(java.io.File image) {
		if (Gallery.images.isEmpty()) {
			Robolectric.setupContentProvider(Gallery.class, "media");
		}
		Gallery.images.add(image);
	}

	/** The phone's media store: the images put into the gallery. */
	public static class Gallery extends android.content.ContentProvider {
		static final List<java.io.File> images = new ArrayList<>();

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] columns, String selection, String[] args,
				String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
			for (int i = 0; i < images.size(); i++) {
				Object[] row = new Object[columns.length];
				for (int c = 0; c < columns.length; c++) {
					String column = columns[c];
					row[c] = column.equals("_id") ? String.valueOf(i + 1)
							: column.equals("_data") ? images.get(i).getAbsolutePath()
									: column.equals("bucket_display_name") ? "相机" : column.equals("bucket_id") ? "1" : null;
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return "image/png";
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Puts a contact with this name and number into the phone's address book (the contacts provider). */
	public static void addContact(String name, String number) {
		if (Contacts.rows.isEmpty()) {
			Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		}
		Contacts.rows.add(new String[] { name, number });
	}

	/** The phone's address book: one row a phone number (contact_id, display_name, data1 = the number). */
	public static class Contacts extends Gallery {
		static final List<String[]> rows = new ArrayList<>();

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] columns, String selection, String[] args,
				String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(
					new String[] { "_id", "contact_id", "display_name", "data1" });
			for (int i = 0; i < rows.size(); i++) {
				cursor.addRow(new Object[] { i + 1, i + 1, rows.get(i)[0], rows.get(i)[1] });
			}
			return cursor;
		}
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
	 * Lets worker threads and the main looper run, then opens each activity the app started; when
	 * the current activity finishes, goes back to the one below it and hands it the result.
	 * Intents for other programs (share chooser, camera) are kept in {@link #outside}.
	 */
	public Activity follow() {
		for (int i = 0; i < 20; i++) {
			Dialog front = ShadowDialog.getLatestDialog();
			boolean inFront = front != null && front.isShowing();
			settle(8000);
			if (inFront && !front.isShowing()) {
				focus(); // the dialog in front closed: the screen's window has the focus again
			}
			Intent service = shadowOf(app()).getNextStartedService();
			if (service != null) {
				startService(service);
				continue;
			}
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next != null) {
				Class<?> type = null;
				try {
					type = next.getComponent() == null ? null : Class.forName(next.getComponent().getClassName());
				} catch (ClassNotFoundException e) {
					type = null;
				}
				if (type == null) {
					outside.add(next);
				} else {
					launch(type.asSubclass(Activity.class), next);
				}
			} else if (current.isFinishing() && stack.size() > 1) {
				back();
			} else {
				break;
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

	/** Answers the last intent for another program with this result, then follows the app. */
	public Activity answer(int resultCode, Intent data) {
		shadowOf(current).receiveResult(outside.get(outside.size() - 1), resultCode, data);
		return follow();
	}

	/** Closes every screen, as when the user leaves the app or the system ends it. */
	public void closeApp() {
		for (ActivityController<? extends Activity> c : controllers) {
			if (!c.get().isDestroyed()) {
				c.get().finish();
				c.pause().stop().destroy();
			}
		}
	}

	/** Lets the app run until done holds (a request sent without waiting for it, say), at most 20 s. */
	public void waitFor(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			settle(200);
		}
	}

	private Instrumentation.ActivityMonitor parceller;

	/** The intents the app started for other programs, oldest first. */
	public final List<Intent> outside = new ArrayList<>();

	/** Each opened activity with the activity that started it and the intent, oldest first. */
	private final List<Object[]> stack = new ArrayList<>();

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
		Activity caller = current;
		boolean forResult = false;
		if (caller != null) {
			ShadowActivity.IntentForResult asked = shadowOf(caller).peekNextStartedActivityForResult();
			if (asked != null && asked.intent.filterEquals(intent)) {
				shadowOf(caller).getNextStartedActivityForResult();
				forResult = asked.requestCode >= 0;
			}
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		current = controller.get();
		stack.add(new Object[] { current, forResult ? caller : null, intent });
		focus();
	}

	/** The current screen's window gets the focus: the activity and the activities in its tabs hear of it. */
	public void focus() {
		current.getWindow().getDecorView().dispatchWindowFocusChanged(true);
	}

	/** Leaves the finished current activity for the one below it, handing over its result if one was asked for. */
	/** Builds the current screen anew from its saved state, as a rotation does, then follows the app. */
	public Activity recreate() {
		for (ActivityController<? extends Activity> c : controllers) {
			if (c.get() == current) {
				stack.get(stack.size() - 1)[0] = current = c.recreate().get();
			}
		}
		return follow();
	}

	private void back() {
		Object[] done = stack.remove(stack.size() - 1);
		while (stack.size() > 1 && ((Activity) stack.get(stack.size() - 1)[0]).isFinishing()) {
			stack.remove(stack.size() - 1);
		}
		current = (Activity) stack.get(stack.size() - 1)[0];
		Activity finished = (Activity) done[0];
		for (ActivityController<? extends Activity> c : controllers) {
			if (c.get().isFinishing() && !c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		if (done[1] == current) {
			shadowOf(current).receiveResult((Intent) done[2], shadowOf(finished).getResultCode(),
					shadowOf(finished).getResultIntent());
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
	public static void waitForWorkers() {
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

	/** The visible texts of this view and the views in it, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		texts(view, out);
		return out.toString().replaceAll("(?m)^  ", "");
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
		Gallery.images.clear();
		Contacts.rows.clear();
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
