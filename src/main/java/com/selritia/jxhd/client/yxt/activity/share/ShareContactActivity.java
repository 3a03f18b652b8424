/*
 * Lets the user pick mobile numbers from the device's contacts and then either text them a share
 * message or hand the numbers back to the calling screen. onCreate shows a progress dialog and
 * starts a background thread. That thread reads the contacts provider, keeps only numbers that
 * match regExp, builds the adapter, and posts message 100 so the handler attaches the adapter on
 * the UI thread. Typing in the search box filters the adapter. Submit joins the adapter's checked
 * numbers with commas and acts on the intent's "flag" extra.
 */
package com.selritia.jxhd.client.yxt.activity.share;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.share.ContactInfo;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bunny.myqq.R;

/**
 * 选择手机联系人页面
 */

public class ShareContactActivity extends BaseActivity implements
		NLTopbar.OnSubmitListener {
	/**
	 * Filled by the loader thread and passed to the adapter as the same list object, so clearing
	 * either side empties both.
	 */
	private List<ContactInfo> mContactInfos;
	private ListView listView;
	private EditText sercheContact;
	private ShareContactAdapter adapter;
	/**
	 * Comma-joined checked numbers, rebuilt by TbSubmit and read later by the send thread.
	 */
	public String options = "";
	/**
	 * Read from the intent extra "flag" (default 0): 1 opens the share dialog, 2 returns the
	 * numbers as the result, and any other value makes submit do nothing.
	 */
	private int Flag;
	private ShareDialog dialogFriend;
	/**
	 * Accepts exactly 11 digits starting with 13, 15 or 18; for example "13812345678" matches,
	 * while "+8613812345678" or "138 1234 5678" does not.
	 */
	private String regExp = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
	private Drawable mIconSearchDefault, mIconSearchClear;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must be set before initWidget, because findViewById only finds views in the
		// content view.
		this.setContentView(com.selritia.jxhd.ykt.R.layout.sharecontact);

		mNLTopbar.setSubmitListener("确定", this);
		initWidget();
		// This dialog is dismissed by the handler when message 100 arrives.
		Utils.showProgressDialog(this, R.dimen.abc_search_view_preferred_width,
				R.dimen.abc_dropdownitem_icon_width);
		loadContactForLocalThread.start();
		// 为搜索图标设置一个drawable
		Resources res = getResources();
		mIconSearchDefault = res
				.getDrawable(com.selritia.jxhd.ykt.R.drawable.search_bar_icon_normal);
		mIconSearchClear = res.getDrawable(com.selritia.jxhd.ykt.R.drawable.share_contatclear);
	}

	/* 初始化组件 */
	private void initWidget() {
		listView = (ListView) findViewById(com.selritia.jxhd.ykt.R.id.share_listview);
		sercheContact = (EditText) findViewById(com.selritia.jxhd.ykt.R.id.et_serchContact);
		sercheContact.addTextChangedListener(textWatcher);
		sercheContact.setOnTouchListener(txtSearch_OnTouch);
	}

	/* 文本框输入监听 */
	private TextWatcher textWatcher = new TextWatcher() {
		// True while the clear icon is hidden, so drawables are swapped only when the text changes
		// between empty and non-empty.
		private boolean isnull = true;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Text made only of spaces counts as empty.
			if ("".equals(sercheContact.getText().toString().trim())) {
				if (!isnull) {
					sercheContact.setCompoundDrawablesWithIntrinsicBounds(
							mIconSearchDefault, null, null, null);
					isnull = true;
				}

			} else if (isnull) {
				sercheContact.setCompoundDrawablesWithIntrinsicBounds(
						mIconSearchDefault, null, mIconSearchClear, null);
				isnull = false;
			}
			// Filtering runs for every edit, and its result replaces the adapter's visible list.
			adapter.getFilter().filter(sercheContact.getText());
		}

	};
	private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				int curX = (int) event.getX();
				// 当用户在清除字符那块地方按一下，则清除文本框中的内容
				if (curX > (v.getWidth() - 48)
						&& !TextUtils.isEmpty(sercheContact.getText())) {
					sercheContact.setText("");
					int cacheInputType = sercheContact.getInputType();
					// With TYPE_NULL the forwarded tap reaches the field without opening the soft
					// keyboard, and the saved input type is then restored.
					sercheContact.setInputType(InputType.TYPE_NULL);
					sercheContact.onTouchEvent(event);
					sercheContact.setInputType(cacheInputType);
					// Returning true consumes the tap so the default handling does not run again.
					return true;
				}
				break;
			}
			return false;
		}
	};

	/* 得到手机通讯录联系人信息 */
	Thread loadContactForLocalThread = new Thread(new Runnable() {
		@Override
		public void run() {
			Cursor phoneCur = null;
			try {
				// Queries each phone row with all columns, so a contact with several numbers
				// yields several rows.
				phoneCur = getContentResolver().query(Phone.CONTENT_URI, null,
						null, null, null);
				mContactInfos = new ArrayList<ContactInfo>();
				initContactInfos(phoneCur);
				adapter = new ShareContactAdapter(ShareContactActivity.this,
						mContactInfos);
				// Numbers passed in under "CALCULATION" are preselected, and returnPhoneNum uses
				// the same key for the result.
				adapter.choiceTelephones = getIntent().getStringExtra(
						"CALCULATION");
				options= "";
				// The adapter is attached through the handler because views can only be touched on
				// the UI thread.
				handler.sendEmptyMessage(100);
				Flag = getFlag();
			} catch (Exception exp) {
				// If loading failed before the adapter existed, an adapter is still built over
				// whatever was collected so the list is attached and the progress dialog is
				// closed.
				if (adapter == null) {
					if (mContactInfos == null) {
						mContactInfos = new ArrayList<ContactInfo>();
					}
					adapter = new ShareContactAdapter(ShareContactActivity.this,
							mContactInfos);
					handler.sendEmptyMessage(100);
					Flag = getFlag();
				}
			} finally {
				// The cursor is closed on both the success and the failure path.
				if (phoneCur != null) {
					try {
						phoneCur.close();
					} catch (Exception e) {
					}
				}
			}
		}
	});

	private int getFlag() {
		int flag = getIntent().getIntExtra("flag", 0);
		return flag;
	}

	// 正则判断是否为手机号
	private boolean isPhoneNumber(String phoneNumber) {
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(phoneNumber);
		// Because the pattern is anchored with ^ and $, find() succeeds only when the whole string
		// matches.
		return m.find();
	}

	/**
	 * Created during field initialisation on the main thread, so every message is handled on the
	 * UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the result text from arg1, closes the dialog and finishes, then falls through
			// to 100.
			case 2:
				Toast.makeText(getApplicationContext(), msg.arg1,
						Toast.LENGTH_LONG).show();
				 dialogFriend.dismiss();
				 finish();
				// 不中断，继续执行刷新列表的处理
			case 100:
				listView.setAdapter(adapter);
				Utils.dismissProgressDialog();
				break;
			case 0:
				Toast.makeText(getApplicationContext(),
						com.selritia.jxhd.ykt.R.string.SUBMIT_ERROR, Toast.LENGTH_LONG).show();
				break;

			}
		}
	};

	private void returnPhoneNum(String str) {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("CALCULATION", str);
		i.putExtras(b);
		// -1 is RESULT_OK.
		setResult(-1, i);
		finish();
	}

	private void initContactInfos(Cursor phoneCur) {
		if (phoneCur != null) {
			// Puts the cursor before the first row so the loop starts at row 0.
			phoneCur.move(-1);
			while (phoneCur.moveToNext()) {
				ContactInfo contactInfo = new ContactInfo();
				contactInfo.personId = phoneCur.getLong(phoneCur
						.getColumnIndex(Phone.CONTACT_ID));
				contactInfo.number = phoneCur.getString(phoneCur
						.getColumnIndex(Phone.NUMBER));
				contactInfo.name = phoneCur.getString(phoneCur
						.getColumnIndex(Phone.DISPLAY_NAME));
				// Unnamed entries show their number as their name.
				if (contactInfo.name == null) {
					contactInfo.name = contactInfo.number;
				}
				// Numbers that fail regExp, such as landlines, are left out of the list.
				if (contactInfo.number != null && isPhoneNumber(contactInfo.number)) {
					mContactInfos.add(contactInfo);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mContactInfos != null) {
			mContactInfos.clear();
		}
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
		super.onDestroy();
	}

	@Override
	public void TbSubmit() {
		options = "";
		// HashSet order is unspecified, so numbers are joined in no fixed order;
		// {"13800000001","13900000002"} gives "13800000001,13900000002" or the reverse.
		Iterator<String> iterator = adapter.state.iterator();
		while (iterator.hasNext()) {
			String telephone = iterator.next();
			// This reference comparison works here because options was just set to the literal "",
			// and string literals are interned.
			if (options == "") {
				options = telephone;
			} else {
				options = options + "," + telephone;
			}
		}

		if (options.length() == 0 || options == null) {
			Toast.makeText(getApplicationContext(), "请至少选择一个你要分享的号码", 0)
					.show();
		} else {
			if (Flag == 1) {
				if (dialogFriend == null) {
					dialogFriend = new ShareDialog(this,
							com.selritia.jxhd.ykt.R.style.FullHeightDialog);
				}
				dialogFriend.show();
				Button yes = (Button) dialogFriend
						.findViewById(com.selritia.jxhd.ykt.R.id.share_button_yes);
				// The click listener is set again on every show, since the dialog is reused.
				yes.setOnClickListener(this.sharefriend);
			} else if (Flag == 2) {
				returnPhoneNum(options);
			}
		}
	}

	// 分享给好友
	public View.OnClickListener sharefriend = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.showProgressDialog(ShareContactActivity.this,
					R.dimen.abc_search_view_preferred_width, com.selritia.jxhd.ykt.R.string.submit_data);
			new Thread(new Runnable() {
				@Override
				public void run() {
					Boolean rs = false;
					try {
						Tools.sendMsg(
								options,
								ShareContactActivity.this
										.getString(com.selritia.jxhd.ykt.R.string.share_content,
												getString(com.selritia.jxhd.ykt.R.string.app_main)));
						rs = true;
						// Pauses 1.5 seconds after a successful send before reporting.
						Thread.sleep(1500);
					} catch (Exception e) {
						Log.e("shareContactActivity", e.getMessage(), e);
						// The finally block still runs after this return, so message 2 is sent
						// with share_fail.
						return;
					}finally{
						Utils.dismissProgressDialog();
						Message msg = Message.obtain();
						msg.what = 2;
						if (rs) {
							msg.arg1 = com.selritia.jxhd.ykt.R.string.share_friend_sucess;
						} else {
							msg.arg1 = com.selritia.jxhd.ykt.R.string.share_fail;
						}
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	};
}
