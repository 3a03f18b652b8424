/*
 * Fetches member data from the server and turns the JSON replies into Member, UserFile, UserInfo
 * and GroupMember objects. Each request is a map keyed by "CMD" and posted through
 * TransportUpdateUtils, or through Transport for the profile update. Paged lists come back in a
 * PageData with isError set on failure. Single lookups and group lists return null on failure,
 * after handleException. Both group-list methods build their groups through readMemberFromJson,
 * which shares mGroupMemberMap and leaves out the current user, so a member already seen is reused
 * as the same object until clear() is called.
 */
package com.selritia.jxhd.client.yxt.service;

import android.util.Log;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.member.GroupMember;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.datamodel.user.Department;
import com.selritia.jxhd.client.yxt.datamodel.user.UserFile;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.CacheDataHttp;
import com.selritia.jxhd.client.yxt.transport.ConnectorHttp;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.transport.TransportUpdateUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberService extends BaseService {

	/**
	 * Id of the logged-in user, read once at construction; it stays 0 if UserInfo_2 was null then,
	 * and in that case only entries whose UserId parses as 0 are skipped.
	 */
	private long mUserId;

	/**
	 * Cache of members by user id, filled by readMemberFromJson; the first group a member is read
	 * in sets its groupId and groupName, and later groups get that same object.
	 */
	private HashMap<Long, Member> mGroupMemberMap = new HashMap<Long, Member>();

	public MemberService() {
		if (null != UserInfoService.UserInfo_2) {
			mUserId = UserInfoService.UserInfo_2.getUserId();
		}
	}

	/**
	 * Requests command 20001 for one class. Each list entry is parsed on its own, so a malformed
	 * entry is logged and skipped while the rest are kept. The record count comes from the
	 * server's Count (0 if absent), so it can exceed the number of items returned.
	 */
	public PageData getList(int pageSize, int pageNum, long departmentId,
			int userType, boolean isOnlyMobile) {
		PageData pageData = new PageData();
		try {
			HashMap<String, Object> root = new HashMap<String, Object>();
			root.put("CMD", "20001");
			root.put("PageSize", pageSize);
			root.put("PageIndex", pageNum);
			root.put("ClassId", departmentId);
			root.put("UserType", userType);
			root.put("HadMobile", isOnlyMobile);
			JSONObject jo = TransportUpdateUtils.doPost(root);
			int count = jo.optInt("Count");
			JSONArray ja = jo.getJSONArray("List");

			for (int i = 0; i < ja.length(); i++) {
				try {
					JSONObject object = ja.getJSONObject(i);
					Member item = new Member();
					item.setId(object.getLong("UserId"));
					item.setUsername(object.getString("Name"));
					item.setPosition(object.getString("PositionName"));
					item.setUserType(object.getInt("UserType"));
					item.setImgUrl(object.getString("ImageUrl"));
					item.setPhone(object.getString("Mobile"));
					// Without a SyncUserId the user id is used as text, e.g. UserId 1234 gives
					// "1234".
					item.setSyncUserId(object.optString("SyncUserId",
							String.valueOf(item.getId())));
					pageData.getList().add(item);
				} catch (Exception e) {
					Log.e("MemberService", e.getMessage(), e);
				}
			}
			pageData.setRecordCount(count);
		} catch (Exception e) {
			// Reached when the request fails or "List" is missing; the record count is then left
			// unset and the list may be partly filled.
			pageData.isError = true;
			Log.e("MemberService", e.getMessage(), e);
			handleException(e);
		}
		return pageData;
	}

	/**
	 * Same as the full getList with isOnlyMobile false.
	 */
	public PageData getList(int pageSize, int pageNum, long departmentId,
			int userType) {
		return getList(pageSize, pageNum, departmentId, userType, false);
	}

	/**
	 * Command 20007 returns the full profile. Any required key that is missing throws, and the
	 * whole result becomes null rather than a partly filled object; only Memo ("--") and Sign ("")
	 * have defaults.
	 */
	public UserFile get(long id) {
		UserFile item = null;
		try {
			HashMap<String, Object> root = new HashMap<String, Object>();
			root.put("CMD", "20007");
			root.put("UserId", id);

			JSONObject object = TransportUpdateUtils.doPost(root);
			item = new UserFile();
			item.setUserId(object.getLong("UserId"));
			item.setName(object.getString("Name"));
			item.setPosition(object.getString("Career"));
			item.setBirthday(object.getString("Birthday"));
			item.setComeFrom(object.getString("ComeFrom"));
			item.setUniversity(object.getString("University"));
			item.setMemo(object.optString("Memo", "--"));
			item.setMobile(object.getString("Mobile"));
			item.setEmail(object.getString("Email"));
			item.setImageUrl(object.getString("ImageUrl"));
			item.setFile(object.getString("FileInfo"));
			item.setSax(object.getInt("Sex"));
			item.sign = object.optString("Sign", "");
		} catch (Exception e) {
			Log.e("MemberService", e.getMessage(), e);
			handleException(e);
			item = null;
		}
		return item;
	}

	/**
	 * Command 20006 returns the short user card; IsAcceptPushMsg defaults to true and Sign and
	 * UserTitle to empty when absent, while other keys are required.
	 */
	public UserInfo getUserInfo(long id) {
		UserInfo item = null;
		try {
			HashMap<String, Object> root = new HashMap<String, Object>();
			root.put("CMD", 20006);
			root.put("UserId", id);

			JSONObject object = TransportUpdateUtils.doPost(root);
			item = new UserInfo();
			item.setUserId(object.getLong("UserId"));
			item.setUsername(object.getString("Name"));
			item.setPhotoUrl(object.getString("UserFace"));
			item.telephones = object.getString("Mobiles");
			item.sign = object.optString("Sign", "");
			item.userTitle = object.optString("UserTitle", "");
			item.setUserType(object.getInt("UserType"));
			item.isAcceptPushMsg = object.optBoolean("IsAcceptPushMsg", true);
		} catch (Exception e) {
			Log.e("MemberService", e.getMessage(), e);
			handleException(e);
			item = null;
		}
		return item;
	}

	/**
	 * Same parsing as getList, but it is scoped by SchoolId with command 20002 and takes userType
	 * as a string.
	 */
	public PageData getSchoolList(int pageSize, int pageNum, long departmentId,
			String userType, boolean isOnlyMobile) {
		PageData pageData = new PageData();
		try {
			HashMap<String, Object> root = new HashMap<String, Object>();
			root.put("CMD", "20002");
			root.put("PageSize", pageSize);
			root.put("PageIndex", pageNum);
			root.put("SchoolId", departmentId);
			root.put("UserType", userType);
			root.put("HadMobile", isOnlyMobile);
			JSONObject jo = TransportUpdateUtils.doPost(root);
			int count = jo.optInt("Count");
			JSONArray ja = jo.getJSONArray("List");
			for (int i = 0; i < ja.length(); i++) {
				try {
					JSONObject object = ja.getJSONObject(i);
					Member item = new Member();
					item.setId(object.getLong("UserId"));
					item.setUsername(object.getString("Name"));
					item.setPosition(object.getString("PositionName"));
					item.setUserType(object.getInt("UserType"));
					item.setImgUrl(object.getString("ImageUrl"));
					item.setPhone(object.getString("Mobile"));
					item.setSyncUserId(object.optString("SyncUserId",
							String.valueOf(item.getId())));
					pageData.getList().add(item);
				} catch (Exception e) {
					Log.e("MemberService", e.getMessage(), e);
				}
			}
			pageData.setRecordCount(count);
		} catch (Exception e) {
			Log.e("MemberService", e.getMessage(), e);
			pageData.isError = true;
			handleException(e);
		}

		return pageData;
	}

	public PageData getSchoolList(int pageSize, int pageNum, long departmentId,
			String userType) {
		return getSchoolList(pageSize, pageNum, departmentId, userType, false);
	}

	/**
	 * Posts command 20011 with UserId 0 and returns whether isAddSuccess accepts the reply; any
	 * exception yields false.
	 */
	public boolean update(UserFile item, byte[] image) {
		boolean success = false;
		try {
			HashMap<String, Object> root = new HashMap<String, Object>();
			root.put("CMD", "20011");
			root.put("UserId", 0);
			root.put("Email", item.getEmail());
			root.put("Birthday", item.getBirthday());
			// Joins the two phone fields with a comma, e.g. "111" and "222" become "111,222"; a
			// null field is written as the text "null".
			root.put("Telephone", item.telephotone1 + "," + item.telephotone2);
			root.put("Sex", item.getSax());
			root.put("Sign", item.sign);
			// The image is written to a file by Utils.writeDataToFile and that result is sent as
			// Data; without an image no Data key is sent.
			if (image != null) {
				root.put("Data", Utils.writeDataToFile(image));
			}
			JSONObject object = checkValid(Transport.doPost(root));
			// Runs before the success check, so the cached 20007 profile data is dropped whenever
			// checkValid returns, whatever the reply says.
			CacheDataHttp.removeCacheData(20007);
			success = isAddSuccess(object);
		} catch (Exception e) {
			Log.e("MemberService", e.getMessage(), e);
			handleException(e);
		}
		return success;
	}

	/**
	 * Command 20020 lists the current school's teachers and classes. A principal gets a cached
	 * reply for the request with empty UserType if there is one; otherwise a direct post with
	 * UserType "40" is made. The empty-UserType request is then queued through addRequest. Other
	 * users post once with empty UserType.
	 */
	public ArrayList<GroupMember> getMemberList() {
		ArrayList<GroupMember> list = null;
		try {
			boolean isPrincipal = UserInfoService.UserInfo_2.isPrincipal;
			HashMap<String, Object> root = new HashMap<String, Object>();
			root.put("CMD", 20020);
			root.put("SchoolId", String.valueOf(UserInfoService.CurrentSchoolId));
			root.put("ClassId", "0");
			ConnectorHttp.addLongTimePost30s(root);
			JSONObject jo;
			if (isPrincipal) {
				// The clone is taken after the 30s flag is added and before UserType is set, so
				// the two maps differ only in UserType and in root2's 60s update flag.
				HashMap<String, Object> root2 = (HashMap<String, Object>) root.clone();
				root.put("UserType", "40");
				root2.put("UserType", "");
				ConnectorHttp.addLongTimeUpdate60s(root2);
				jo = CacheDataHttp.getCacheData(root2);
				if (null == jo) {
					jo = TransportUpdateUtils.doPost(root);
				}
				TransportUpdateUtils.addRequest(root2);
			} else {
				root.put("UserType", "");
				jo = TransportUpdateUtils.doPost(root);
			}
			list = new ArrayList<GroupMember>();
			// The teacher group gets the current time in milliseconds as its id and type 1, and it
			// is added even when empty; a reply without TeacherList throws and the method returns
			// null.
			GroupMember mGroupMember = readMemberFromJson(
					jo.getJSONArray("TeacherList"), System.currentTimeMillis(),
					"学校老师");
			if (null != mGroupMember) {
				mGroupMember.type = 1;
				list.add(mGroupMember);
			}

			if (isPrincipal) {
				// For principals, class groups come from the locally held class list with only id
				// and name, no members and no type.
				List<Department> mDepartmentList = UserInfoService.UserInfo_2.getClassList();
				if (null != mDepartmentList) {
					for (Department mDepartment : mDepartmentList) {
						GroupMember mGroupMember1 = new GroupMember();
						mGroupMember1.id = mDepartment.getDepartmentId();
						mGroupMember1.name = mDepartment.getDepartmentName();
						list.add(mGroupMember1);
					}
				}
			} else {
				// A ClassId that is not numeric makes Long.valueOf throw; that class alone is
				// logged and skipped, and classes left with no members are dropped.
				JSONArray array = jo.optJSONArray("ClassList");
				if (null != array) {
					int len = array.length();
					for (int i = 0; i < len; i++) {
						try {
							JSONObject object = array.getJSONObject(i);
							long groupId = Long.valueOf(object.optString(
									"ClassId", "0"));
							String groupName = object.optString("ClassName", "");
							GroupMember mGroupMember1 = readMemberFromJson(
									object.optJSONArray("StudentList"), groupId,
									groupName);
							if (null != mGroupMember1
									&& mGroupMember1.getMemberSize() > 0) {
								list.add(mGroupMember1);
							}
						} catch (Exception e) {
							Log.e("MemberService", e.getMessage(), e);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("MemberService", e.getMessage(), e);
			handleException(e);
			// Any failure outside the per-class loop discards the partial list and returns null.
			list = null;
		}
		return list;
	}

	/**
	 * Command 20021 lists the user's groups with their members, and each kept group gets type 2.
	 * Principals keep empty groups, while other users see only groups that have members.
	 */
	public ArrayList<GroupMember> getMemberListForGroup() {
		ArrayList<GroupMember> list = null;
		try {
			boolean isPrincipal = UserInfoService.UserInfo_2.isPrincipal;
			HashMap<String, Object> root = new HashMap<String, Object>();
			root.put("CMD", 20021);
			root.put("UserType", "");
			root.put("ISGetUserList", true);
			ConnectorHttp.addLongTimePost30s(root);
			JSONObject jo = TransportUpdateUtils.doPost(root);
			list = new ArrayList<GroupMember>();
			JSONArray array = jo.optJSONArray("GroupList");
			if (null != array) {
				int len = array.length();
				for (int i = 0; i < len; i++) {
					try {
						JSONObject object = array.getJSONObject(i);
						long groupId = Long.valueOf(object.optString("GroupId",
								"0"));
						String groupName = object.optString("GroupName", "");
						GroupMember mGroupMember = readMemberFromJson(
								object.optJSONArray("UserList"), groupId,
								groupName);
						if (null != mGroupMember
								&& (isPrincipal || mGroupMember.getMemberSize() > 0)) {
							mGroupMember.type = 2;
							list.add(mGroupMember);
						}
					} catch (Exception e) {
						Log.e("MemberService", e.getMessage(), e);
					}
				}
			}
		} catch (Exception e) {
			Log.e("MemberService", e.getMessage(), e);
			handleException(e);
			list = null;
		}
		return list;
	}

	/**
	 * Always returns a group, and it is empty when the array is null. Members are taken from
	 * mGroupMemberMap when already known, so their groupId and groupName stay those of the first
	 * group they were read in. The new Member is put in the map before its fields are read, so an
	 * entry that fails midway still leaves that partly filled Member cached for later groups.
	 */
	private GroupMember readMemberFromJson(JSONArray array, long groupId,
			String groupName) {
		GroupMember mGroupMember = new GroupMember();
		mGroupMember.id = groupId;
		mGroupMember.name = groupName;
		if (null != array) {
			int len3 = array.length();
			for (int j = 0; j < len3; j++) {
				try {
					JSONObject object1 = array.getJSONObject(j);
					long mMemberId = Long.valueOf(object1.optString("UserId", "0"));
					// The current user is never listed, e.g. with mUserId 1001 an entry with
					// UserId "1001" is skipped.
					if(mMemberId != mUserId){
						Member mTempMember = mGroupMemberMap.get(mMemberId);
						if (null != mTempMember) {
							mGroupMember.addMember(mTempMember);
						} else {
							Member item = new Member();
							item.setId(mMemberId);
							mGroupMemberMap.put(item.getId(), item);
							item.groupId = groupId;
							item.groupName = groupName;
							item.setUsername(object1.getString("Name"));
							item.setPosition(object1.getString("PositionName"));
							item.setUserType(object1.getInt("UserType"));
							item.setImgUrl(object1.getString("ImageUrl"));
							item.setPhone(object1.getString("Mobile"));
							item.setSyncUserId(object1.optString("SyncUserId",
									String.valueOf(item.getId())));
							mGroupMember.addMember(item);
						}
					}
				} catch (Exception e) {
					Tools.printStackTrace("MemberService", e);
				}
			}
		}
		return mGroupMember;
	}

	/**
	 * Empties the member cache so the next group fetch builds fresh Member objects with their
	 * current group ids and names.
	 */
	public void clear() {
		mGroupMemberMap.clear();
	}
}
