/*
 * Shows the list of received messages and opens the compose flow from the top bar. onCreate builds
 * the layout, binds the list through a ListViewHelper driven by a MessageListener, then registers
 * an inner receiver. Any code that calls refreshMessage broadcasts that receiver's action, which
 * makes the listener reload. Teachers and other users differ in the top bar icon, the search
 * header and the screen TbSubmit opens.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.member.MemberActivity;
import com.selritia.jxhd.client.yxt.activity.system.MessageListener;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

/**
 * 留言
 */
public class SmsActivity extends BaseActivity implements
		NLTopbar.OnSubmitListener {
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so the two calls must stay
	 * paired.
	 */
	private SMSBroadcastReceiver mSMSBroadcastReceiver;
	private ListViewHelper lvhSmsReceive;
	private Button btnListviewSearch;
	private EditText etSearch;
	private MessageListener mMessageListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initAlreadlyReceiveMsg();
		registerReceiverBroadcastReceiver();
	}

	private void initView() {
		setContentView(R.layout.sms);
		// Teachers get a write button and keep the layout's own title; other users get a message
		// icon and the title set here.
		if (UserInfoService.isTeacher()) {
			mNLTopbar.setSubmitListener(R.drawable.btn_write_out, this);
		} else {
			mNLTopbar.setSubmitListener(R.drawable.topbar_sms_normal, this);
			mNLTopbar.setTitle("留言");
		}
	}

	/** 已经接收的留言 */
	private void initAlreadlyReceiveMsg() {
		lvhSmsReceive = new ListViewHelper(this);
		lvhSmsReceive.setLayoutItemId(R.layout.panel_msg_item);
		lvhSmsReceive.setListView((ListView) findViewById(R.id.listview));
		// Only non-teachers get the search bar header, so for teachers etSearch stays null and is
		// passed as null to MessageListener below.
		if (!UserInfoService.isTeacher()) {
			View mHeaderView = getLayoutInflater().inflate(
					R.layout.layout_listview_search_bar, null);
			this.etSearch = (EditText) mHeaderView.findViewById(R.id.et_serchContact);
			this.btnListviewSearch = (Button) mHeaderView
					.findViewById(R.id.btn_listviewSearch);
			btnListviewSearch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (lvhSmsReceive != null) {
						// The search button only reloads the list; the typed text can reach the
						// query only through the listener, which was given etSearch.
						lvhSmsReceive.refreshData();
					}
				}
			});
			Tools.addClearToEditText(null, this.etSearch);
			lvhSmsReceive.addListViewHeader(mHeaderView);
		}
		mMessageListener = new MessageListener(this, etSearch);
		mMessageListener.mListViewHelper = lvhSmsReceive;
		lvhSmsReceive.setListener(mMessageListener);
		lvhSmsReceive.setListViewOnItemLongClickListener(mMessageListener);
		// Binding comes last, after the listener is attached, so the first load already goes
		// through it.
		lvhSmsReceive.bindData(false);
	}

	private void registerReceiverBroadcastReceiver() {
		if (mSMSBroadcastReceiver == null) {
			mSMSBroadcastReceiver = new SMSBroadcastReceiver();
		}
		registerReceiver(mSMSBroadcastReceiver, new IntentFilter(
				SMSBroadcastReceiver.INTENT_FILTER));
	}

	@Override
	public void TbSubmit() {
		Bundle mBundle = new Bundle();
		if (UserInfoService.isTeacher()) {
			mBundle.putInt("messageType", 0);
			Utils.startActivity(this, SmsSendActivity.class, mBundle);
		} else {
			mBundle.putBoolean("isOnlyTeacher", true);
			Utils.startActivity(this, MemberActivity.class, mBundle);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy keeps the destroyed activity from staying
		// registered with the system.
		if (mSMSBroadcastReceiver != null) {
			unregisterReceiver(mSMSBroadcastReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Static entry point for other screens: it broadcasts the action the inner receiver listens
	 * for, so an open SmsActivity reloads its list. A failure to send is logged, not thrown.
	 */
	public static void refreshMessage(Context context) {
		try {
			Intent mIntent = new Intent(
					SMSBroadcastReceiver.INTENT_FILTER);
			context.sendBroadcast(mIntent);
		} catch (Exception e) {
			Tools.printStackTrace(context, e);
		}
	}

	public class SMSBroadcastReceiver extends BroadcastReceiver {
		public static final String INTENT_FILTER = "com.selritia.SMSBroadcastReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads through the same listener that feeds the list.
			if (mMessageListener != null) {
				mMessageListener.refresh();
			}
		}

	}
}
