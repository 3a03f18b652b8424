/*
 * Holds the signed-in user's profile, the lists of children, classes and subjects, and the
 * permission flags, and persists them as one serialized file in the app's private files directory.
 * saveUserInfo writes the object and removeUserInfo deletes the file. readUserInfo loads the file
 * and, on success, publishes the object into UserInfoService's static fields, fills in missing
 * login values from preferences and then runs UserInfoService.initByUserInfo. All three take the
 * lock on UserInfo.class, so no read, write or delete runs during another. The three count fields
 * are stored separately and are never derived from the lists.
 */
package com.selritia.jxhd.client.yxt.datamodel.user;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.AESEncryptor;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 当前登录用户的个人信息（CMD 20006）。
 * saveUserInfo() keeps a copy in the app's files so that readUserInfo() can bring the user back
 * after the process was killed.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TAG = "UserInfo";

	/**
	 * 保存用户信息的文件（应用私有目录）
	 */
	private static final String FILE_NAME = "UserInfo.dat";

	private long userId;

	private String username = "";

	/**
	 * 头像地址
	 */
	private String photoUrl = "";

	/**
	 * 用户类型：40 教师，50 学生，60 家长，70 临时用户
	 */
	private int userType;

	private List<Children> childrenList = new ArrayList<Children>();

	private List<Department> classList = new ArrayList<Department>();

	private List<Subject> subjectList = new ArrayList<Subject>();

	private int childrenCount;

	private int classCount;

	private int subjectCount;

	/**
	 * 绑定的手机号码，逗号分隔
	 */
	public String telephones = "";

	/**
	 * 签名
	 */
	public String sign = "";

	/**
	 * 称谓（显示在姓名后）
	 */
	public String userTitle = "";

	/**
	 * 平台Id
	 */
	public String platformId = "";

	/**
	 * 是否接收推送消息
	 */
	public boolean isAcceptPushMsg = true;

	/**
	 * 是否显示广告
	 */
	public boolean isShowAdvertise = false;

	/**
	 * 是否有相册活动
	 */
	public boolean hasPhotoActivity = false;

	/**
	 * 权限：短信签名
	 */
	public boolean smsSign = false;

	/**
	 * 权限：修改手机号码
	 */
	public boolean isModifyTelephoneNumber = false;

	/**
	 * 权限：发布学校通知
	 */
	public boolean powerSchoolNotice = false;

	/**
	 * 是否校长（按全校选择收件人）
	 */
	public boolean isPrincipal = false;

	public UserInfo() {
	}

	/**
	 * 读取保存的用户信息，并设为当前用户（UserInfoService.UserInfo_2）。
	 * The login values saved beside it (account, password, state code) and the class or child
	 * selection are restored too.
	 * 
	 * @return 保存的用户信息；没有或无法读取时为null，当前用户不变
	 */
	public static synchronized UserInfo readUserInfo() {
		UserInfo info = null;
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			File file = getFile();
			if (file != null && file.isFile()) {
				fis = new FileInputStream(file);
				ois = new ObjectInputStream(fis);
				// If the file holds another type, the cast throws ClassCastException. The catch
				// below turns that, a missing class or a version mismatch into a null result.
				info = (UserInfo) ois.readObject();
			}
		} catch (Exception e) {
			Log.e(TAG, "readUserInfo", e);
			info = null;
		} finally {
			// Closing the ObjectInputStream also closes fis; the second close is harmless because
			// close() swallows any error.
			close(ois);
			close(fis);
		}
		// Global state changes only after a complete read, so a failed read leaves the current
		// user as it was.
		if (info != null) {
			UserInfoService.UserInfo_2 = info;
			UserInfoService.isShowAdvertise = info.isShowAdvertise;
			UserInfoService.hasPhotoActivity = info.hasPhotoActivity;
			// platformId is a public field that can be null if null was assigned before saving, so
			// it is normalized to "" here.
			UserInfoService.platformId = info.platformId == null ? "" : info.platformId;
			restoreLogin();
			// initByUserInfo runs last and a failure in it is only logged, so the loaded info is
			// still returned.
			try {
				new UserInfoService().initByUserInfo();
			} catch (Exception e) {
				Log.e(TAG, "readUserInfo: initByUserInfo", e);
			}
		}
		return info;
	}

	/**
	 * Account, password and state code are written by the login screens to the global
	 * preferences; only values still missing in memory are taken from there.
	 */
	private static void restoreLogin() {
		try {
			SharedPreferences sp = ApplicationUtils.readSP;
			// With no preferences available, nothing is restored.
			if (sp == null) {
				return;
			}
			// Values already in memory win. If UserName is "" and rightUsername is "abc", UserName
			// becomes "abc"; if UserName is already "def", the stored name is ignored.
			if (TextUtils.isEmpty(UserInfoService.UserName)) {
				String username = sp.getString("rightUsername", "");
				if (!TextUtils.isEmpty(username)) {
					UserInfoService.UserName = username;
				}
			}
			if (TextUtils.isEmpty(UserInfoService.Password)) {
				String password = sp.getString("rightPassword", "");
				if (!TextUtils.isEmpty(password)) {
					// The preference holds the password encrypted, so it is decrypted before it
					// goes into memory.
					UserInfoService.Password = AESEncryptor.decrypt(password);
				}
			}
			if (TextUtils.isEmpty(BaseService.stateCode)) {
				String stateCode = sp.getString("stateCode", "");
				if (!TextUtils.isEmpty(stateCode)) {
					BaseService.stateCode = stateCode;
				}
			}
		} catch (Exception e) {
			// An exception here skips the remaining values but does not change what readUserInfo
			// returns.
			Log.e(TAG, "restoreLogin", e);
		}
	}

	/**
	 * 保存用户信息（覆盖之前保存的）
	 */
	public void saveUserInfo() {
		// This is the same lock that the static synchronized readUserInfo and removeUserInfo take.
		synchronized (UserInfo.class) {
			ObjectOutputStream oos = null;
			try {
				File file = getFile();
				// With no application instance there is no files directory, so nothing is saved.
				if (file == null) {
					return;
				}
				// FileOutputStream truncates the old file first. A write that fails partway
				// therefore leaves a file that readUserInfo cannot read, and it answers null.
				oos = new ObjectOutputStream(new FileOutputStream(file));
				oos.writeObject(this);
				oos.flush();
			} catch (Exception e) {
				Log.e(TAG, "saveUserInfo", e);
			} finally {
				close(oos);
			}
		}
	}

	/**
	 * 删除保存的用户信息（注销时）
	 */
	public static synchronized void removeUserInfo() {
		File file = getFile();
		// A missing file is not an error. Only a failed delete is logged, and the file then stays
		// for the next readUserInfo.
		if (file != null && file.exists() && !file.delete()) {
			Log.w(TAG, "removeUserInfo: could not delete " + file);
		}
	}

	private static File getFile() {
		Application app = ApplicationUtils.getAppInstance();
		// The path is the same fixed name under getFilesDir() each time, so saving for a different
		// user overwrites the previous copy.
		return app == null ? null : new File(app.getFilesDir(), FILE_NAME);
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	/**
	 * Never null: a null list is stored as an empty one.
	 */
	public List<Children> getChildrenList() {
		return childrenList;
	}

	public void setChildrenList(List<Children> childrenList) {
		// The getter returns this list itself, so edits made by callers change what saveUserInfo
		// writes.
		this.childrenList = childrenList == null ? new ArrayList<Children>() : childrenList;
	}

	public List<Department> getClassList() {
		return classList;
	}

	public void setClassList(List<Department> classList) {
		this.classList = classList == null ? new ArrayList<Department>() : classList;
	}

	public List<Subject> getSubjectList() {
		return subjectList;
	}

	public void setSubjectList(List<Subject> subjectList) {
		this.subjectList = subjectList == null ? new ArrayList<Subject>() : subjectList;
	}

	public int getChildrenCount() {
		return childrenCount;
	}

	public void setChildrenCount(int childrenCount) {
		// Not tied to childrenList: setChildrenList leaves this count unchanged.
		this.childrenCount = childrenCount;
	}

	public int getClassCount() {
		return classCount;
	}

	public void setClassCount(int classCount) {
		this.classCount = classCount;
	}

	public int getSubjectCount() {
		return subjectCount;
	}

	public void setSubjectCount(int subjectCount) {
		this.subjectCount = subjectCount;
	}
}
