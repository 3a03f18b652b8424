/*
 * Keeps two sets of "type:id" keys: selectedKeys, the committed choice read by getShareIdByType
 * and getValue, and checkedKeys, the draft the rows show while the dialog is open. show() copies
 * the committed set into the draft and loads the rows once on a worker thread, posting the result
 * back to the main thread. onLoaded takes the server's shared flags only if setInitId, a commit or
 * an earlier load has not already fixed the selection. Multi-select commits on the confirm button
 * and single-select on a tap. The committed set and isSelectionKnown are guarded by the instance
 * lock, which getValue also takes.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.datamodel.album.ClassOrGroup;
import com.selritia.jxhd.client.yxt.service.AlbumService;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 相册的分享对象 / 存放相册选择对话框。
 * <ul>
 * <li>TYPE_UPLOAD_SHARE (1)：新上传的相片或视频分享到哪些活动、班级、群组、学校及相册广场（多选，30417，PhotoId=0）</li>
 * <li>TYPE_PHOTO_SHARE (2)：已有相片（id=相片编号）的分享对象，打开时为服务器上当前的分享状态（多选，30417）</li>
 * <li>TYPE_ALBUM (3)：存放 / 移动到哪个相册（单选，30401）；id 为当前相册，未选时即为结果</li>
 * <li>TYPE_ALBUM_SHARE (4)：相册（id=相册编号）分享到哪些班级（多选，30460）</li>
 * </ul>
 * 列表在第一次 show() 时于工作线程中读取。多选时按“确定”(btn_yes) 生效，单选时点一项即生效；
 * 生效后若 target 是 EditText，其文字设为所选名称（以“、”连接），然后调用 OnResultListener.doResult()。
 * <p>
 * 布局：R.layout.pop_listview（tv_title 标题，listview 列表，ll_btn 与 divider 单选时隐藏，btn_yes 确定），
 * 行 R.layout.pop_share_listview_item（tv_name 名称，tv_subname 类别或说明，rb_check 选中标记）。
 */
public class NLShareDialog {

	public static final int TYPE_UPLOAD_SHARE = 1;
	public static final int TYPE_PHOTO_SHARE = 2;
	public static final int TYPE_ALBUM = 3;
	public static final int TYPE_ALBUM_SHARE = 4;

	/** 分享对象的类别（与 ClassOrGroup.type 相同），0 为相册广场 */
	public static final int ITEM_SQUARE = 0;
	public static final int ITEM_CLASS = 1;
	public static final int ITEM_GROUP = 2;
	public static final int ITEM_SCHOOL = 3;
	public static final int ITEM_ACTIVITY = 4;
	public static final int ITEM_ALBUM = 5;

	/** 相片权限：分享到相册广场 */
	public static final int PRIVACY_SQUARE = 64;
	/** 相片权限：不分享到相册广场 */
	public static final int PRIVACY_DEFAULT = 0;

	/**
	 * Key "0:0" of the extra square row added in onLoaded; its state is set by setShareSquareState
	 * or a commit.
	 */
	private static final String SQUARE_KEY = ITEM_SQUARE + ":0";

	private final Activity activity;
	private final View target;
	private final long id;
	private final int type;
	/**
	 * Only the album picker is single-select; every other type is multi-select.
	 */
	private final boolean isRadio;
	/**
	 * Bound to the main looper: the load result and the delayed dismiss run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AlbumService service = new AlbumService();

	private OnResultListener mOnResultListener;
	private Dialog mDialog;
	private Adapter adapter;

	/** 列表行（加载后） */
	private final ArrayList<Row> rows = new ArrayList<Row>();
	/**
	 * Both flags are read and written only on the main thread: load() runs from show() and
	 * isLoading is reset in the posted runnable.
	 */
	private boolean isLoaded = false;
	private boolean isLoading = false;

	/** 已生效的选择，元素为 "类别:编号" */
	private final LinkedHashSet<String> selectedKeys = new LinkedHashSet<String>();
	/** 对话框中正在勾选（尚未按确定）的选择 */
	private final HashSet<String> checkedKeys = new HashSet<String>();
	/**
	 * 选择是否已确定：setInitId、列表加载（服务器上的分享状态）或用户确认之后为 true。
	 * 之前 getValue 不带分享参数，提交时不改变服务器上的分享。
	 */
	private boolean isSelectionKnown = false;

	/**
	 * @param target 显示所选名称的 EditText，或触发对话框的按钮，可为 null
	 * @param id 相片编号（类型 2）、当前相册编号（类型 3）或相册编号（类型 4）；类型 1 为 0
	 * @param type TYPE_UPLOAD_SHARE、TYPE_PHOTO_SHARE、TYPE_ALBUM 或 TYPE_ALBUM_SHARE
	 */
	public NLShareDialog(Activity activity, View target, long id, int type) {
		this.activity = activity;
		this.target = target;
		this.id = id;
		this.type = type;
		this.isRadio = type == TYPE_ALBUM;
		initDialog();
	}

	private void initDialog() {
		mDialog = Tools.getDialog(activity, R.layout.pop_listview, null, null);
		setTitle(getTitle());
		// Single-select commits on tap, so the confirm row and its divider are hidden.
		if (isRadio) {
			mDialog.findViewById(R.id.ll_btn).setVisibility(View.GONE);
			mDialog.findViewById(R.id.divider).setVisibility(View.GONE);
		} else {
			mDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isLoaded) {
						// 列表还没有出来，不能确认一个看不到的选择
						return;
					}
					// Passes a copy so later ticks in the draft cannot change what commit
					// iterates.
					commit(new ArrayList<String>(checkedKeys));
					mDialog.dismiss();
				}
			});
		}
		ListView listview = (ListView) mDialog.findViewById(R.id.listview);
		adapter = new Adapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
				// Positions match rows because the adapter reads the same list.
				Row row = rows.get(position);
				if (isRadio) {
					// Tapping the already committed album just closes, so the listener is not
					// called for an unchanged choice.
					if (getSelectedKeys().contains(row.key)) {
						mDialog.dismiss();
						return;
					}
					checkedKeys.clear();
					checkedKeys.add(row.key);
					adapter.notifyDataSetChanged();
					ArrayList<String> keys = new ArrayList<String>();
					keys.add(row.key);
					commit(keys);
					// 先显示选中，再关闭
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mDialog.dismiss();
						}
					}, 200);
				} else {
					// remove returning false means the key was absent, so the tap adds it instead.
					if (!checkedKeys.remove(row.key)) {
						checkedKeys.add(row.key);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private String getTitle() {
		switch (type) {
		case TYPE_ALBUM:
			return "选择相册";
		case TYPE_ALBUM_SHARE:
			return "分享到班级";
		default:
			return "分享到";
		}
	}

	private void setTitle(String title) {
		((TextView) mDialog.findViewById(R.id.tv_title)).setText(title);
	}

	/**
	 * 显示对话框；列表未加载时先加载
	 */
	public void show() {
		// Each opening drops unconfirmed ticks from last time by resetting the draft to the
		// committed selection.
		checkedKeys.clear();
		checkedKeys.addAll(getSelectedKeys());
		adapter.notifyDataSetChanged();
		mDialog.show();
		if (!isLoaded) {
			load();
		}
	}

	private void load() {
		// Stops a second request while one is out; isLoaded stays false on failure, so the next
		// show() tries again.
		if (isLoading) {
			return;
		}
		isLoading = true;
		setTitle("数据加载中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<ClassOrGroup> list = null;
				try {
					if (type == TYPE_ALBUM) {
						list = service.getAlbumListForMovePhoto();
					} else if (type == TYPE_ALBUM_SHARE) {
						list = service.getShareableClass(id);
					} else {
						// Types 1 and 2 use one request; type 1 passes 0 in place of a photo id.
						list = service.getShareableList(type == TYPE_PHOTO_SHARE ? id : 0);
					}
				} catch (Exception e) {
					Tools.printStackTrace("NLShareDialog", e);
				}
				// Any exception leaves list null, which onLoaded shows as a failure.
				final ArrayList<ClassOrGroup> result = list;
				handler.post(new Runnable() {
					@Override
					public void run() {
						isLoading = false;
						onLoaded(result);
					}
				});
			}
		}).start();
	}

	private void onLoaded(ArrayList<ClassOrGroup> list) {
		if (list == null) {
			// Only the title changes; rows and isLoaded stay as they were, so the next show()
			// reloads.
			setTitle("加载失败，请关闭后重试");
			return;
		}
		rows.clear();
		if (type == TYPE_UPLOAD_SHARE || type == TYPE_PHOTO_SHARE) {
			// Added first for the photo types, so the square is always the top row there.
			rows.add(new Row(ITEM_SQUARE, 0, "相册广场", "所有人可见"));
		}
		ArrayList<String> shared = new ArrayList<String>();
		for (ClassOrGroup item : list) {
			Row row = new Row(item.getType(), item.getId(), getName(item),
					item.getType() == ITEM_ALBUM ? item.subhead : getTypeName(item.getType()));
			rows.add(row);
			if (item.isFlag()) {
				shared.add(row.key);
			}
		}
		synchronized (this) {
			if (!isSelectionKnown) {
				// 未指定初始选择时，以服务器上的分享状态为准（相册广场由 setShareSquareState 给出）
				for (String key : shared) {
					selectedKeys.add(key);
				}
				isSelectionKnown = true;
			}
		}
		isLoaded = true;
		setTitle(getTitle());
		// Reset so the freshly drawn rows show the committed choice, which may have just been
		// seeded from the server.
		checkedKeys.clear();
		checkedKeys.addAll(getSelectedKeys());
		adapter.notifyDataSetChanged();
	}

	private static String getName(ClassOrGroup item) {
		String name = item.getName();
		// Falls back to the item's title when its name is empty.
		return TextUtils.isEmpty(name) ? item.title : name;
	}

	private static String getTypeName(int itemType) {
		switch (itemType) {
		case ITEM_CLASS:
			return "班级";
		case ITEM_GROUP:
			return "群组";
		case ITEM_SCHOOL:
			return "学校";
		case ITEM_ACTIVITY:
			return "活动";
		case ITEM_ALBUM:
			return "相册";
		default:
			return "";
		}
	}

	/**
	 * 选择生效：保存、写入 target、通知监听
	 */
	private void commit(List<String> keys) {
		synchronized (this) {
			selectedKeys.clear();
			// 按列表顺序保存
			for (Row row : rows) {
				if (keys.contains(row.key)) {
					selectedKeys.add(row.key);
				}
			}
			isSelectionKnown = true;
		}
		if (target instanceof EditText) {
			((EditText) target).setText(getSelectedNames());
		}
		if (mOnResultListener != null) {
			mOnResultListener.doResult();
		}
	}

	private String getSelectedNames() {
		StringBuilder names = new StringBuilder();
		// Names come from rows, so before a load this yields an empty string.
		HashSet<String> keys = getSelectedKeys();
		for (Row row : rows) {
			if (keys.contains(row.key)) {
				if (names.length() > 0) {
					names.append("、");
				}
				names.append(row.name);
			}
		}
		return names.toString();
	}

	private synchronized HashSet<String> getSelectedKeys() {
		// Returns a copy so callers can iterate after the lock is released.
		return new HashSet<String>(selectedKeys);
	}

	/**
	 * 设置初始选择（覆盖服务器上的分享状态）
	 * @param ids 逗号分隔；每项为 getShareIdByType(-1) 给出的 "类别:编号"，或只有编号
	 *            （类型 1 视为活动，类型 3 视为相册，其它视为班级）；空串为不选
	 */
	public void setInitId(String ids) {
		synchronized (this) {
			selectedKeys.clear();
			if (!TextUtils.isEmpty(ids)) {
				// For type 1, "4:12, 7" gives the keys "4:12" and "4:7", since a bare number
				// counts as an activity there.
				for (String token : ids.split(",")) {
					String key = toKey(token.trim());
					if (key != null) {
						selectedKeys.add(key);
					}
				}
			}
			isSelectionKnown = true;
		}
		checkedKeys.clear();
		checkedKeys.addAll(getSelectedKeys());
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private String toKey(String token) {
		if (token.length() == 0) {
			return null;
		}
		try {
			int colon = token.indexOf(':');
			if (colon != -1) {
				// Both halves are printed back from parsed numbers, so "1:05" becomes "1:5" and
				// matches the keys Row builds.
				return Integer.parseInt(token.substring(0, colon)) + ":"
						+ Long.parseLong(token.substring(colon + 1));
			}
			int itemType = type == TYPE_UPLOAD_SHARE ? ITEM_ACTIVITY
					: (type == TYPE_ALBUM ? ITEM_ALBUM : ITEM_CLASS);
			return itemType + ":" + Long.parseLong(token);
		} catch (NumberFormatException e) {
			// A token that does not parse is logged and skipped; the other tokens still count.
			Tools.printStackTrace("NLShareDialog", e);
			return null;
		}
	}

	/**
	 * 是否分享到相册广场（相片权限 64）
	 */
	public void setShareSquareState(boolean isShareSquare) {
		synchronized (this) {
			// Changes both the committed set and the draft but leaves isSelectionKnown alone, so a
			// later load still adds the server's flags.
			if (isShareSquare) {
				selectedKeys.add(SQUARE_KEY);
			} else {
				selectedKeys.remove(SQUARE_KEY);
			}
		}
		if (isShareSquare) {
			checkedKeys.add(SQUARE_KEY);
		} else {
			checkedKeys.remove(SQUARE_KEY);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 所选对象的编号
	 * @param itemType 1 班级，2 群组，3 学校，4 活动，5 相册；-1 为全部选择（"类别:编号"，供 setInitId 恢复）
	 * @return 逗号分隔；类别 5 未选时为当前相册编号（构造时的 id），其它未选时为 ""
	 */
	public synchronized String getShareIdByType(int itemType) {
		StringBuilder ids = new StringBuilder();
		for (String key : selectedKeys) {
			int colon = key.indexOf(':');
			// Every key holds a colon, because toKey and Row build them that way. For
			// {"1:3","2:8","1:5"}, itemType 1 gives "3,5" and -1 gives "1:3,2:8,1:5".
			if (itemType == -1 || Integer.parseInt(key.substring(0, colon)) == itemType) {
				if (ids.length() > 0) {
					ids.append(',');
				}
				ids.append(itemType == -1 ? key : key.substring(colon + 1));
			}
		}
		// An unchanged album picker reports the album it was opened with.
		if (ids.length() == 0 && itemType == ITEM_ALBUM) {
			return String.valueOf(id);
		}
		return ids.toString();
	}

	/**
	 * @return 是否选了班级
	 */
	public boolean isShareToClass() {
		return !TextUtils.isEmpty(getShareIdByType(ITEM_CLASS));
	}

	/**
	 * 提交结果提示；成功时 Activity 的结果设为 RESULT_OK。可在工作线程中调用。
	 */
	public void isSuccessful(boolean isSuccessful) {
		if (isSuccessful) {
			ApplicationUtils.toastMakeTextLong("操作成功！");
			activity.setResult(Activity.RESULT_OK);
		} else {
			ApplicationUtils.toastMakeTextLong("操作失败!");
		}
	}

	/**
	 * 提交给服务器（30405）的分享参数：ClassIds、GroupIds、SchoolIds、ActivityIds（逗号分隔）与
	 * Privacy（64 分享到相册广场，否则 0；只有类型 1、2 有）。选择尚未确定时（见 isSelectionKnown）不带这些参数。
	 * @param dialog 可为 null
	 * @return 新建的可修改的 Map
	 */
	public static HashMap<String, Object> getValue(NLShareDialog dialog) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (dialog == null) {
			return map;
		}
		// The same lock as the synchronized methods, so the four reads below see one selection;
		// the lock is reentrant for getShareIdByType.
		synchronized (dialog) {
			if (!dialog.isSelectionKnown) {
				return map;
			}
			map.put("ClassIds", dialog.getShareIdByType(ITEM_CLASS));
			map.put("GroupIds", dialog.getShareIdByType(ITEM_GROUP));
			map.put("SchoolIds", dialog.getShareIdByType(ITEM_SCHOOL));
			map.put("ActivityIds", dialog.getShareIdByType(ITEM_ACTIVITY));
			// Only the photo types carry Privacy; the album types send only the id lists.
			if (dialog.type == TYPE_UPLOAD_SHARE || dialog.type == TYPE_PHOTO_SHARE) {
				map.put("Privacy", dialog.selectedKeys.contains(SQUARE_KEY) ? PRIVACY_SQUARE
						: PRIVACY_DEFAULT);
			}
		}
		return map;
	}

	public void setOnResultListener(OnResultListener mOnResultListener) {
		this.mOnResultListener = mOnResultListener;
	}

	public interface OnResultListener {
		public void doResult();
	}

	private static class Row {
		final String key;
		final String name;
		final String subName;

		Row(int itemType, long itemId, String name, String subName) {
			// Class 12 gives "1:12", the same form toKey produces and getShareIdByType splits.
			this.key = itemType + ":" + itemId;
			this.name = name == null ? "" : name;
			this.subName = subName;
		}
	}

	private static class ViewHolder {
		public TextView tvName;
		public TextView tvSubName;
		public RadioButton rbCheck;
	}

	private class Adapter extends BaseAdapter {
		private final LayoutInflater inflater = activity.getLayoutInflater();

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflated without a parent; the list attaches the row itself.
				convertView = inflater.inflate(R.layout.pop_share_listview_item, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvSubName = (TextView) convertView.findViewById(R.id.tv_subname);
				holder.rbCheck = (RadioButton) convertView.findViewById(R.id.rb_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Row row = rows.get(position);
			holder.tvName.setText(row.name);
			if (TextUtils.isEmpty(row.subName)) {
				holder.tvSubName.setVisibility(View.GONE);
			} else {
				holder.tvSubName.setText(row.subName);
				holder.tvSubName.setVisibility(View.VISIBLE);
			}
			// The same row layout shows a radio look for the album picker and a checkbox
			// otherwise.
			holder.rbCheck.setButtonDrawable(isRadio ? R.drawable.radio_button_bg : R.drawable.checkbox_bg);
			boolean checked = checkedKeys.contains(row.key);
			holder.rbCheck.setChecked(checked);
			// Ticks and highlighting follow the draft, not the committed set, until the user
			// confirms.
			convertView.setBackgroundResource(checked ? R.drawable.lv_perssed : R.drawable.white);
			return convertView;
		}
	}
}
