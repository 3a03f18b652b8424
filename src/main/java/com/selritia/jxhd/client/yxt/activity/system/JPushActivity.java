/*
 * Handles a tap on a push notification and routes the user onward. A background thread reports the
 * open and marks the system message as read. Meanwhile the main path refreshes the message screens
 * and opens either the matching information item or the message list. When no activity is tracked
 * or the user record is missing, it falls back to starting MainPanelActivity with extras that
 * describe the push origin. The activity finishes itself in every case.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.selritia.jxhd.client.yxt.activity.common.SysMsgOpenUtils;
import com.selritia.jxhd.client.yxt.activity.message.SmsActivity;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.PanelService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.ThirdUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class JPushActivity extends Activity
{
	private String type;
	private String referenceId;
	private final String informationItem ="information_item"; 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			setSysMsgReadedForBroadcast();
			List<Activity> activityList = ApplicationUtils.activities;
			// Both missing-activity cases are thrown on purpose so that the catch block, which
			// relaunches the main panel, handles them. If a login screen is on top, handling ends
			// with no navigation, though finally still finishes this activity.
			if(activityList==null || activityList.size()==0 || ApplicationUtils.getCurrentActivity() == null)
				throw new UnCatchException();
			else if(ApplicationUtils.getCurrentActivity() instanceof LoginActivity)
				return;
			MessageActivity.refreshMessage(this);
			SmsActivity.refreshMessage(this);
			// A missing user record takes the same fallback path.
			if(UserInfoService.UserInfo_2 == null)
				throw new Exception();
			if(isInformationItem())
				SysMsgOpenUtils.openInformationItem(this,referenceId,true);
			else if(!UserInfoService.isTeacher())
			{
				Intent mIntent = new Intent(this,MessageActivity.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
			}
		}
		catch (Exception e)
		{
			// Records when the fallback launch happened, in milliseconds since the epoch.
			ApplicationUtils.readSP.edit().putLong("fromJPushTime", System.currentTimeMillis()).commit();
			Tools.printStackTrace(this, e);
			Intent mIntent = new Intent(this,MainPanelActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.putExtra("returnPanel", true);
			mIntent.putExtra("returnLogin", true);
			mIntent.putExtra("fromJPush", true);
			mIntent.putExtra("isForChoicePlatform", true);
			// isInformationItem parses the extras again here, so referenceId is set even when the
			// exception came before the first parse.
			if(isInformationItem())mIntent.putExtra("informationItemId", referenceId);
			startActivity(mIntent);
		}
		finally
		{
			finish();
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		// The custom exit animation is applied only on versions that isSDK4_0_More accepts.
		if(ApplicationUtils.isSDK4_0_More())
			overridePendingTransition(R.anim.hold,org.bunny.myqq.R.anim.abc_fade_out);
	}
	
	
	/**
	 * Parses the push extras JSON and, as a side effect, stores Type and ReferenceId in fields. It
	 * returns true only when both are non-empty and Type equals information_item. For example,
	 * {"Type":"information_item","ReferenceId":"42"} gives true and sets referenceId to "42".
	 * Missing or malformed JSON is logged and gives false.
	 */
	private boolean isInformationItem()
	{
		boolean isItem = false;
		try
		{
			String jsonStr = getIntent().getStringExtra(JPushInterface.EXTRA_EXTRA);
			JSONObject jo = (JSONObject) new JSONTokener(jsonStr).nextValue();
			type = jo.optString("Type");
			referenceId = jo.optString("ReferenceId");
			if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(referenceId) && type.equals(informationItem))
				isItem = true;
		}
		catch (Exception e)
		{
			Tools.printStackTrace(this,e);
		}
		return isItem;
	}
	
	
	/**
	 * On a worker thread, this reports the notification open using its message id, then marks the
	 * message named by MessageId in the extras as read. Any failure, including absent extras, is
	 * only logged, so it never changes the navigation in onCreate.
	 */
	private void setSysMsgReadedForBroadcast()
	{
		new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				try
				{
					Bundle mBundle = getIntent().getExtras();
					ThirdUtils.reportNotificationOpened(JPushActivity.this,mBundle.getString(JPushInterface.EXTRA_MSG_ID));
					String jsonStr = mBundle.getString(JPushInterface.EXTRA_EXTRA);
			        JSONObject jo = (JSONObject) new JSONTokener(jsonStr).nextValue();
			        new PanelService().setSysMsgReadedForBroadcast(jo.optString("MessageId"));
				}
				catch (Exception e)
				{
					Tools.printStackTrace("JPush", e);
				}
			}
		}).start();
	}
}
