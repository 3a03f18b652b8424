/*
 * Message list screen. A ListViewHelper is built with a search header, and MessageListener serves
 * as its data source and long-click handler. The header's search button re-runs refreshData on the
 * helper. A MessageBroadcastReceiver is registered so that refreshMessage, callable from any
 * context, makes this screen call mMessageListener.refresh(). The topbar submit button opens
 * MemberActivity with isOnlyTeacher set, and the receiver is unregistered in onDestroy.
 */
package com.selritia.jxhd.client.yxt.activity.system;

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
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.HashSet;

public class MessageActivity extends BaseActivity implements NLTopbar.OnSubmitListener {
	public static final HashSet<String> msgSet = new HashSet<String>();

	private EditText etSearch;
	private Button btnListviewSearch;
	private ListViewHelper lvh;
	private MessageBroadcastReceiver mMessageBroadcastReceiver;
	private MessageListener mMessageListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initMsgList();
		registerReceiverBroadcastReceiver();
	}

	private void initView() {
		setContentView(R.layout.panel_message);
		// The submit button shows the SMS icon and calls TbSubmit on this activity.
		this.mNLTopbar.setSubmitListener(R.drawable.topbar_sms_normal, this);
	}

	private void initMsgList() {
		View mHeaderView = getLayoutInflater().inflate(R.layout.layout_listview_search_bar, null);
		etSearch = (EditText) mHeaderView.findViewById(R.id.et_serchContact);
		btnListviewSearch = (Button) mHeaderView.findViewById(R.id.btn_listviewSearch);
		btnListviewSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lvh != null) {
					lvh.refreshData();
				}
			}
		});

		Tools.addClearToEditText(null, etSearch);
		// The listener is created first so it can be passed to the helper, then gets the helper
		// back through mListViewHelper, since each refers to the other.
		mMessageListener = new MessageListener(this, etSearch);
		ListView mListView = (ListView) findViewById(R.id.listview);
		lvh = new ListViewHelper(this, R.layout.panel_msg_item, mListView, mMessageListener);
		mMessageListener.mListViewHelper = lvh;
		lvh.setListViewOnItemLongClickListener(mMessageListener);
		lvh.addListViewHeader(mHeaderView);
		lvh.bindData();
	}

	private void registerReceiverBroadcastReceiver() {
		// Reuses an existing receiver instance instead of creating a second one.
		if (mMessageBroadcastReceiver == null)
			mMessageBroadcastReceiver = new MessageBroadcastReceiver();
		registerReceiver(mMessageBroadcastReceiver, new IntentFilter(MessageBroadcastReceiver.INTENT_FILTER));
	}

	@Override
	public void TbSubmit() {
		Bundle mBundle = new Bundle();
		mBundle.putBoolean("isOnlyTeacher", true);
		Utils.startActivity(this, MemberActivity.class, mBundle);
	}

	@Override
	protected void onDestroy() {
		// Guarded so unregisterReceiver is called only for a receiver that was created.
		if (mMessageBroadcastReceiver != null)
			unregisterReceiver(mMessageBroadcastReceiver);

		super.onDestroy();
	}

	/**
	 * 消息广播接收者
	 */
	public class MessageBroadcastReceiver extends BroadcastReceiver {
		/**
		 * The same action string is used for registration and by refreshMessage, so both must stay
		 * equal.
		 */
		public static final String INTENT_FILTER = "com.selritia.MessageBroadcastReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			// No refresh happens while no listener has been assigned.
			if (mMessageListener != null)
				mMessageListener.refresh();
		}
	};

	/**
	 * The broadcast sets no target package, so every registered MessageActivity refreshes;
	 * failures are logged rather than thrown.
	 */
	public static void refreshMessage(Context context) {
		try {
			Intent mIntent = new Intent(MessageBroadcastReceiver.INTENT_FILTER);
			context.sendBroadcast(mIntent);
		} catch (Exception e) {
			Tools.printStackTrace(context, e);
		}
	}

}
