/*
 * Fetches and reports card-swipe attendance for the class or child currently selected in
 * UserInfoService, and reads and writes the related comments. Each call builds a request map keyed
 * by a numeric CMD code. It posts the map either through Transport.doPost followed by checkValid,
 * or through TransportUpdateUtils.doPost, which returns a JSONObject directly. Entries of the
 * reply's List array are mapped into PageData rows. A row that fails to parse is logged and
 * skipped. A failed request is logged and usually passed to handleException, leaving the method's
 * default of null, false or zeros.
 */
package com.selritia.jxhd.client.yxt.service;

import android.text.TextUtils;
import android.util.Log;

import com.selritia.jxhd.client.yxt.datamodel.CommentDialog;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.card.Card;
import com.selritia.jxhd.client.yxt.datamodel.card.CardDaily;
import com.selritia.jxhd.client.yxt.datamodel.user.Children;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.datamodel.video.PlayInfo;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.CacheDataHttp;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.transport.TransportUpdateUtils;
import com.selritia.jxhd.client.yxt.util.Tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 刷卡
 */
public class CardService extends BaseService {

	public PageData getList(int pageSize, int pageNumber, Card card) {
		PageData pd = null;
		try {
			HashMap<String, Object> bodyValues = new HashMap<String, Object>();
			bodyValues.put("CMD", "40101");
			bodyValues.put("PageSize", pageSize);
			bodyValues.put("PageIndex", pageNumber);
			bodyValues.put("ClassId", UserInfoService.CurrentClassId);
			bodyValues.put("UserId", UserInfoService.CurrentChildrenId);
			bodyValues.put("UserName", card.getStuName());
			bodyValues.put("StartTime", card.getStarTime());
			bodyValues.put("EndTime", card.getEndTime());

			String responseJson = Transport.doPost(bodyValues);
			JSONObject jo = checkValid(responseJson);
			// Count is the server's total across all pages. Because unparseable rows are skipped,
			// recordCount can exceed the number of rows actually added.
			int recodeCount = jo.optInt("Count");
			JSONArray ja = jo.getJSONArray("List");
			pd = new PageData();
			for (int i = 0; i < ja.length(); i++) {
				try {
					JSONObject jo1 = ja.getJSONObject(i);

					Card item = new Card();
					item.setCardId(jo1.getLong("MessageId"));
					item.setDbl_type(jo1.getString("InOutType"));
					item.setDdl_SwingCardType(jo1.getString("SwingCardType"));
					item.setCardTime(jo1.getString("SwingCardTime"));
					item.setStuName(jo1.getString("UserName"));
					pd.getList().add(item);

				} catch (Exception e) {
					Log.e("CardService", e.getMessage(), e);
				}
			}
			pd.setRecordCount(recodeCount);

		} catch (Exception e) {
			Log.e("CardService", e.getMessage(), e);
			handleException(e);
		}
		return pd;
	}
	
	/**
	 * listComment holds the same code, 70103, that getCommentList sends and that the comment write
	 * paths clear from the cache.
	 */
	public static final int listCmdParent = 40103;
	public static final int listCmd = 40104;
	public static final int listComment = 70103;

	public PageData getListTeacher(int pageSize, int pageIndex,String date) {
		PageData pd = null;
		try {
			HashMap<String, Object> bodyValues = new HashMap<String, Object>();
			bodyValues.put("CMD", listCmd);
			bodyValues.put("PageSize", pageSize);
			bodyValues.put("PageIndex", pageIndex);
			bodyValues.put("ClassId", UserInfoService.CurrentClassId);
			bodyValues.put("UserType", 50);
			bodyValues.put("SwingCardDate", date);// 日期

			// getCardDailyList handles its own failures and returns null, so the empty catch here
			// only covers errors while building the map.
			pd = getCardDailyList(bodyValues);

		} catch (Exception e) {

		}
		return pd;
	}
	
	public PageData getListParent(int pageSize, int pageIndex, CardDaily card) {
		PageData pd = null;
		try {
			HashMap<String, Object> bodyValues = new HashMap<String, Object>();
			bodyValues.put("CMD", listCmdParent);
			bodyValues.put("PageSize", pageSize);
			bodyValues.put("PageIndex", pageIndex);
			bodyValues.put("UserId", card.studentId);
			bodyValues.put("StartTime", card.starTime);
			bodyValues.put("EndTime", card.endTime);

			pd = getCardDailyList(bodyValues);

		} catch (Exception e) {

		}
		return pd;
	}

	private PageData getCardDailyList(HashMap<String, Object> bodyValues) {

		try {
			JSONObject jo = TransportUpdateUtils.doPost(bodyValues);
			int recodeCount = jo.optInt("Count");
			JSONArray ja = jo.getJSONArray("List");
			PageData pd = new PageData();
			for (int i = 0; i < ja.length(); i++) {
				try {
					JSONObject jo1 = ja.getJSONObject(i);
					CardDaily item = new CardDaily();
					item.swingCardDay = jo1.getString("SwingCardDay");
					item.studentName = jo1.getString("UserName");
					item.userFace = jo1.getString("UserFaceUrl");
					item.studentId = jo1.getLong("UserId");
					item.isImage = jo1.optBoolean("IsImage");
					item.isVideo = jo1.optBoolean("IsVideo");

					// When SwingCardRecordsInDay is absent ja1 is null and the day is kept
					// with no swipe records.
					JSONArray ja1 = jo1.optJSONArray("SwingCardRecordsInDay");
					// The null check in the loop condition keeps a day with no
					// SwingCardRecordsInDay array as a row with no swipe records.
					for (int j = 0; ja1 != null && j < ja1.length(); j++) {
						JSONObject jo2 = ja1.getJSONObject(j);
						item.addSwingCardRecord(
								jo2.getString("InOutType"), 
								jo2.getString("SwingCardTime")
						);
					}
					pd.getList().add(item);
				} catch (Exception e) {
					Log.e("CardService", e.getMessage(), e);
				}
			}
			pd.setRecordCount(recodeCount);
			return pd;
		} catch (Exception e) {
			Log.e("CardService", e.getMessage(), e);
			handleException(e);
		}
		return null;
	}
	public CardDaily getCureentDateCardParent() throws Exception
	{
		try {
		String date=	Tools.getServerDate();
		CardDaily cardDaily=new CardDaily();
		cardDaily.studentId=UserInfoService.CurrentChildrenId;
		// Today's server date D becomes the whole-day range "D 00:00:00" to "D 23:59:59",
		// requested as page 1 with one row.
		cardDaily.starTime=date+" 00:00:00";
		cardDaily.endTime=date+" 23:59:59";
		PageData pd=getListParent(1, 1, cardDaily);
		CardDaily cardDailyR=null;
		// If the list request failed, pd is null. The resulting exception is shown through
		// handleException and then rethrown to the caller.
		if(pd.getList().size()>0)
		{
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date dataTime = simpleDateFormat.parse(date);
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.setTime(dataTime);
			cardDailyR = (CardDaily)pd.getList().get(0);
			cardDailyR.day=mCalendar.get(Calendar.DATE);
			// Calendar numbers Sunday as 1, so subtracting 1 gives Sunday 0 through Saturday 6.
			// MONTH is zero-based, so January is 0.
			cardDailyR.dayOfWeek=mCalendar.get(Calendar.DAY_OF_WEEK)-1;
			cardDailyR.month=mCalendar.get(Calendar.MONTH);
		}
		return cardDailyR;
		
		} catch (Exception e) {
			Log.e("CardService", e.getMessage(), e);
			handleException(e);
			throw e;
		}
	}
	// Absent ,缺勤人数
	// EarlyOutSchool早退人数
	// LateInSchool, 迟到人数
	public int[] statCard(String startDate, String endDate) {
		// The array stays {0, 0, 0} on any failure, including a null startDate.
		int[] stat = new int[3];
		try {
			JSONObject jo;
			String date=Tools.getServerDate();
			HashMap<String, Object> bodyValues = new HashMap<String, Object>();
			bodyValues.put("CMD", "40102");
			bodyValues.put("UserType", 50);
			bodyValues.put("ClassId", UserInfoService.CurrentClassId);
			bodyValues.put("StartTime", startDate);
			bodyValues.put("EndTime", endDate);
			// A range of exactly today's server date uses Transport.doPost with checkValid. Any
			// other range uses TransportUpdateUtils.doPost.
			if(startDate.equals(date)&&endDate.equals(date))
			{
				String responseJson = Transport.doPost(bodyValues);
				jo = checkValid(responseJson);
			}
			else
			jo = TransportUpdateUtils.doPost(bodyValues);
			// Slot order is Absent, LateInSchool, EarlyOutSchool, which callers index by position.
			stat[0] = jo.optInt("Absent");
			stat[1] = jo.optInt("LateInSchool");
			stat[2] = jo.optInt("EarlyOutSchool");
		} catch (Exception e) {
			Log.e("CardService", e.getMessage(), e);
		}
		return stat;
	}
	

	public int[] statTodateCard() {
		String date=Tools.getServerDate();
		int s[]=statCard(date, date);
		
		int lent = s.length;
		// The result holds the three counts followed by day of month, weekday (Sunday 0) and
		// zero-based month, six slots in all. If the date fails to parse, the last three stay 0.
		int[] stat = new int[lent + 3];
		for (int i = 0; i < lent; i++) {
			stat[i] = s[i];
		}
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date dataTime = simpleDateFormat.parse(date);
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.setTime(dataTime);
			stat[lent] = mCalendar.get(Calendar.DATE);
			stat[lent + 1] = mCalendar.get(Calendar.DAY_OF_WEEK)-1;
			stat[lent + 2] = mCalendar.get(Calendar.MONTH);
		} catch (Exception e) {
			Log.e("CardService", e.getMessage(), e);
		}
		return stat;
	}
	public PageData getDetailCardData(int pageSize, int pageIndex, CardDaily item) {
		PageData pd = null;
		try {
			HashMap<String, Object> bodyValues = new HashMap<String, Object>();
			bodyValues.put("CMD", "40108");
			bodyValues.put("PageSize", pageSize);
			bodyValues.put("PageIndex", pageIndex);
			bodyValues.put("ClassId", UserInfoService.CurrentClassId);
			bodyValues.put("SwingCardDate", item.swingCardDay);
			// Exactly one filter is sent: AttendanceType when no student name is set, otherwise
			// UserName.
			if(TextUtils.isEmpty(item.studentName))
			{
				bodyValues.put("AttendanceType", item.attendanceType);
			}
			else
			{
				bodyValues.put("UserName", item.studentName);
			}

			JSONObject jo = TransportUpdateUtils.doPost(bodyValues);
			int recodeCount = jo.optInt("Count");
			JSONArray ja = jo.getJSONArray("List");
			pd = new PageData();
			for (int i = 0; i < ja.length(); i++) {
				try {
					JSONObject jo1 = ja.getJSONObject(i);

					CardDaily.Recode item2 = new CardDaily.Recode();
					item2.studenName = jo1.getString("UserName");
					item2.inOutType = jo1.getString("InOutType");
					item2.swingCardTime = jo1.getString("SwingCardTime");
					pd.getList().add(item2);

				} catch (Exception e) {
					Log.e("CardService", e.getMessage(), e);
				}
			}
			pd.setRecordCount(recodeCount);

		} catch (Exception e) {
			Log.e("CardService", e.getMessage(), e);
			handleException(e);
		}
		return pd;
	}

	public boolean sendMsg(String stuId, int temp) {
		boolean suc = false;
		try {
			HashMap<String, Object> bodyValues = new HashMap<String, Object>();
			bodyValues.put("CMD", "40109");
			bodyValues.put("UserIds", stuId);
			bodyValues.put("AttendanceSmsType", temp);
			// checkValid throws for any non-1 state, so suc becomes true only when the reply also
			// carries Success true.
			JSONObject jo = checkValid(Transport.doPost(bodyValues));
			suc = isAddSuccess(jo);

		} catch (Exception e) {
			Log.e("CardService", e.getMessage(), e);
			handleException(e);
		}
		return suc;
	}

	public PageData getDetailCardImageAndVideo(CardDaily item) {
		PageData pd = null;
		try {
			
			HashMap<String, Object> bodyValues = new HashMap<String, Object>();
			bodyValues.put("CMD", 40110);
			bodyValues.put("UserId", item.studentId);
			bodyValues.put("SwingCardDate", item.swingCardDay);

            JSONObject jo =TransportUpdateUtils.doPost(bodyValues);
            
			JSONArray ja = jo.getJSONArray("List");

			pd = new PageData();
			int iRow = ja.length();
			for (int i = 0; i < iRow; i++) {
				try {
					JSONObject jo1 = ja.getJSONObject(i);

					CardDaily.Recode item2 = new CardDaily.Recode();
					// The student name comes from the passed item rather than the reply. MessageId
					// is required, so a row without it is skipped, while missing media fields
					// become empty strings. No recordCount is set here.
					item2.studenName = item.studentName;
					item2.id = jo1.getLong("MessageId");

					item2.inOutType = jo1.optString("InOutType");
					item2.swingCardTime = jo1.optString("SwingCardTime");

					item2.thumbnailUrl = jo1.optString("ThumbnailUrl");
					item2.imageUrl = jo1.optString("ImageUrl");
					item2.videoUrl = jo1.optString("RTSP");

					pd.getList().add(item2);

				} catch (Exception e) {
					Log.e("CardService", e.getMessage(), e);
				}
			}

		} catch (Exception e) {
			Log.e("CardService", e.getMessage(), e);
			handleException(e);
		}
		return pd;
	}

	/**
	 * Unlike the list methods, failures propagate to the caller without handleException.
	 * PlayerType defaults to 1 when the reply omits it.
	 */
	public PlayInfo getUrlByMessageId(long messageIdLong) throws Exception {
		PlayInfo item = null;

		HashMap<String, Object> bodyValues = new HashMap<String, Object>();
		bodyValues.put("CMD", 40111);
		bodyValues.put("MessageId", messageIdLong);
		JSONObject jo = checkValid(Transport.doPost(bodyValues));
		
		item = new PlayInfo();
		item.id=messageIdLong;
		item.playerType=jo.optInt("PlayerType", 1);
		item.deviceNo=jo.optString("DeviceNo");
		item.url = jo.optString("VideoUrl");
		item.swingCardTime=jo.optString("SwingCardTime");
		item.swingCardTimeDeviation=jo.optInt("SwingCardTimeDeviation");
		item.isCardView=true;
		return item;
	}

	public PageData getCommentList() {
		PageData pd=null;
		try {
			HashMap<String, Object> bodyValues = new HashMap<String, Object>();
			bodyValues.put("CMD", 70103);
			// Page 1 with Integer.MAX_VALUE as the page size asks for every comment in one page.
			bodyValues.put("PageSize", Integer.MAX_VALUE);
			bodyValues.put("PageIndex", 1);
			
			
			JSONObject jo = TransportUpdateUtils.doPost(bodyValues);
			JSONArray ja = jo.getJSONArray("List");
			String face=null;
			String name="";
			int position=1;
			UserInfo user=UserInfoService.UserInfo_2;
			// Only for user type 60 are the current user's photo and name attached, with position
			// 2. Other users get a null face, an empty name and position 1 on every row.
			if(user.getUserType()==60)
			{
				face=user.getPhotoUrl();
				name=user.getUsername();
				position=2;
			}
			pd = new PageData();
			int iRow = ja.length();
			CommentDialog item ;
			
			for (int i = 0; i < iRow; i++) 
			{
				try
				{
					JSONObject jo1 = ja.getJSONObject(i);
					item=new CommentDialog();
					item.id=String.valueOf(jo1.optLong("MessageId"));
					item.setContent(jo1.optString("MessageContent"));
					item.setSendTime(jo1.optString("AddTime"));
					item.sendUserFace=face;
					item.sendUserName=name;
					item.position=position;
					pd.getList().add(item);
	
				} catch (Exception e) {
					Log.e("CardService", e.getMessage(), e);
				}
			}

		} catch (Exception e) {
			Log.e("CardService", e.getMessage(), e);
			handleException(e);
		}
		return pd;
	}

	/**
	 * 发表评论
	 */
	public boolean addComment(String content) {
		boolean suc = false;
		long receiveUserId=0;
		
		try {
			Children child=UserInfoService.CurrentChildren;
			if(child!=null)
			{
				// With no current child, receiveUserId stays 0.
				receiveUserId=child.getUserId();
			}
			
			HashMap<String, Object> bodyValues = new HashMap<String, Object>();
			bodyValues.put("CMD", 70101);
			bodyValues.put("MessageContent", content);
			bodyValues.put("MessageId", 0);
			bodyValues.put("ReceiveUserId", receiveUserId);
			JSONObject jo = checkValid(Transport.doPost(bodyValues));
			suc = isAddSuccess(jo);
			if(suc)
			{
				// Clears the cached data keyed by 70103, the command getCommentList uses, so the
				// next read does not return the cached list.
				CacheDataHttp.removeCacheData(70103);
			}

		} catch (Exception e) {
			Log.e("CardService", e.getMessage(), e);
			handleException(e);
		}
		return suc;
	}
	
	private  boolean  removeComment(long messageId)
	{
		boolean b=false;
		try
		{
			
			HashMap<String, Object> bodyValues = new HashMap<String, Object>();
			bodyValues.put("CMD", 70104);
			bodyValues.put("MessageId",messageId);
			// The static isAddSuccess runs checkValid, so a non-1 state toasts and throws. Here it
			// is only printed, not passed to handleException, and b stays false.
			b = isAddSuccess(Transport.doPost(bodyValues));
			if(b)
			{
				CacheDataHttp.removeCacheData(70103);
			}

		} 
		catch(Exception e)
		{
			Tools.printStackTrace("CardService", e);
		}
		return b;
	}
	public boolean removeComment3Times(long messageId)
	{
		// The || chain stops at the first success, so at most three delete requests are sent. Each
		// failed attempt may show its own toast from checkValid.
		return removeComment(messageId)||removeComment(messageId)||removeComment(messageId);
	}

}
