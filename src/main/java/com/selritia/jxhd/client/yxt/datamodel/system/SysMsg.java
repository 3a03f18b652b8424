package com.selritia.jxhd.client.yxt.datamodel.system;

import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.datamodel.message.MessageDialog;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class SysMsg extends MessageDialog {

  private static final long      serialVersionUID = 1L;

  public String msgKey;

  public String studentId;

  public String groupKey;

  public String departmentId;

  public String relationId;

  public String title;

  public String addTime;

  public String day			     = "";

  public String yearMonth    = "";

  public String addDate;

  public String webUrl;

  public boolean isTop       = false;

  public boolean isBottom    = false;

  public boolean isNew       = false;

  public boolean isShowTypeName = false;

  private ArrayList<SysMsg> msgList;

  public int notReadCount;
  
  public int attrAudioLength;
  
  public ArrayList<String> mUserFaceList;
  
  public void addUserFace(String url){
    if(mUserFaceList == null){
      mUserFaceList = new ArrayList<String>();
    }
    mUserFaceList.add(url);
  }

  public void addMsg(SysMsg msg) {
    if (msgList == null)
      msgList = new ArrayList<SysMsg>();
    // Only messages sharing this msgKey are kept. The list is created even when the message is
    // rejected, and a null msgKey here throws.
    if (msgKey.equals(msg.msgKey))
      msgList.add(msg);
  }

  public void removeMsg(SysMsg msg) {
    if (msgList != null)
      msgList.remove(msg);
  }

  /**
   * If parsing fails, nothing is assigned and addTime, day and yearMonth keep their old values.
   * The month is 1-based and unpadded, so March gives a ".3" suffix.
   */
  public void setAddTime(String addTime) {
    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date dataTime = format.parse(addTime);
      this.addTime = addTime;
      this.setSendTime(addTime);
      this.addDate = new SimpleDateFormat("yyyy-MM-dd").format(dataTime);
      Calendar mCalendar = Calendar.getInstance();
      mCalendar.setTime(dataTime);
      day = "" + mCalendar.get(Calendar.DAY_OF_MONTH);
      yearMonth = mCalendar.get(Calendar.YEAR) + "." + (mCalendar.get(Calendar.MONTH) + 1);
    } catch (Exception e) {
      Tools.printStackTrace("SysMsg.setAddTime", e);
    }
  }

  /**
   * Once msgList exists, its size replaces notReadCount, even when that size is 0.
   */
  public int getCount() {
    if (msgList != null)
      return msgList.size();
    return notReadCount;
  }

  public void reverse() {
    if (getCount() > 1)
      Collections.reverse(msgList);
  }

	public boolean refresh() {
		boolean flag = false;
		if (msgList == null)
			return flag;
		for (SysMsg msg : msgList) {
			if (this.messageId.equals(msg.messageId)) {
				// The loop breaks right after removing, so iteration never continues over the
				// modified list.
				msgList.remove(msg);
				flag = true;
				break;
			}
		}
		// After dropping the current message, this entry takes its fields from the new first item.
		// If the list is now empty, the old fields stay.
		if (flag && getCount() > 0) {
			SysMsg msg = msgList.get(0);
			messageId = msg.messageId;
			relationId = msg.relationId;
			title = msg.title;
			this.setSmsContent(msg.smsContent);
			sendUserId = msg.sendUserId;
			addTime = msg.addTime;
			sendUserName = msg.sendUserName;
		}
		return flag;
	}

	public void clear() {
		if (msgList != null)
			msgList.clear();
		notReadCount = 0;
		isNew = false;
	}
	
  public long getStudentId() {
    // An empty or "0" id falls back to the current child; any other non-numeric text throws
    // NumberFormatException.
    if (TextUtils.isEmpty(studentId) || "0".equals(studentId))
      return UserInfoService.getCurrentChildrenId();
    return Long.valueOf(studentId);
  }
}
