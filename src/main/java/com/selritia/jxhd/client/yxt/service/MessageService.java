/*
 * Wraps the server's message commands: each public method builds a parameter map with a CMD code,
 * posts it, and turns the JSON reply into Message, SysMsg, School, PageData or Bundle objects, or
 * into a success flag. Read calls go through TransportUpdateUtils.doPost, while writes go through
 * Transport.doPost wrapped in checkValid and are judged by isAddSuccess. After a write, the cached
 * replies of the affected list commands are dropped through CacheDataHttp.removeCacheData, keyed
 * by the command constants declared here, so the next list read fetches fresh data. Errors are
 * caught inside each method and reported as a null or false return, and many methods also pass
 * them to handleException.
 */
package com.selritia.jxhd.client.yxt.service;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.selritia.jxhd.client.yxt.activity.common.SysMsgOpenUtils;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.datamodel.member.School;
import com.selritia.jxhd.client.yxt.datamodel.message.Message;
import com.selritia.jxhd.client.yxt.datamodel.message.MessageDialog;
import com.selritia.jxhd.client.yxt.datamodel.system.SysMsg;
import com.selritia.jxhd.client.yxt.datamodel.user.Department;
import com.selritia.jxhd.client.yxt.transport.CacheDataHttp;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.transport.TransportUpdateUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息业务逻辑
 */
public class MessageService extends BaseService {

    /**
     * Log tag passed to Tools.printStackTrace and Log.e; getSchoolChild logs under a different
     * literal tag instead.
     */
    private static final String TAG = "MessageService";

    // 消息列表
    public static final int listApp = 20601;
    /**
     * Command code sent as CMD by getList; together with listApp, listCmdDialog,
     * timeLineMsgListCmd, statMsgListCmd and userMsgListCmd it is also the key the write methods
     * pass to CacheDataHttp.removeCacheData to drop stale list replies.
     */
    public static final int list = 20604;
    // 对话消息列表
    public static final int listCmdDialog = 20611;
    // 全部信息列表
    public static final int statMsgListCmd = 21032;
    // 时间轴信息列表
    public static final int timeLineMsgListCmd = 21031;
    // 用户信息列表
    public static final int userMsgListCmd = 21033;

    /**
     * 获取消息列表
     *
     * @param pageSize      分页大小
     * @param pageNum       当前页数
     * @param type          类别
     * @param messageType   消息类型
     * @param beginTime     开始时间
     * @param endTime       结束时间
     */
    public PageData getList(int pageSize, int pageNum, int type, int messageType, String beginTime, String endTime) {
        // Stays null if the request or the top-level parse fails, so callers see a failed load
        // rather than an empty page.
        PageData result = null;
        try {
            // http请求
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("CMD", list);
            params.put("PageSize", pageSize);
            params.put("PageIndex", pageNum);
            params.put("Type", type);
            params.put("SmsType", messageType);
            params.put("BeginTime", beginTime);
            params.put("EndTime", endTime);
            // Read path: the reply is used as returned, without the checkValid step the write
            // methods apply.
            JSONObject rw = TransportUpdateUtils.doPost(params);
            // 结果
            int recordCount = rw.optInt("Count");
            // getJSONArray throws when List is missing or is not an array, which falls into the
            // outer catch and makes the whole call return null.
            JSONArray array = rw.getJSONArray("List");
            result = new PageData();
            // 数据对象
            for (int i = 0; i < array.length(); i++) {
                // Each item is parsed in its own try, so a malformed entry is logged and skipped
                // while the rest of the page still loads; e.g. a page of 10 where one entry lacks
                // SenderId yields 9 messages, while RecordCount keeps the server's Count.
                try {
                    JSONObject objJSONObject = array.getJSONObject(i);
                    Message message = readMessageFromJson(objJSONObject);
                    result.getList().add(message);
                } catch (Exception e) {
                    Tools.printStackTrace(TAG, e);
                }
            }
            result.setRecordCount(recordCount);
        } catch (Exception e) {
            Tools.printStackTrace(TAG, e);
            result = null;
            handleException(e);
        }
        return result;
    }

    /**
     * 获取列表
     *
     * @param pageSize    分页大小
     * @param pageNum     当前页数
     * @param type        类别
     * @param messageType 消息类型
     */
    public PageData getList(int pageSize, int pageNum, int type, int messageType) {
        // Same request with BeginTime and EndTime mapped to null, so the caller supplies no time
        // range.
        return getList(pageSize, pageNum, type, messageType, null, null);
    }

    /**
     * 获取对话消息列表
     *
     * @param pageSize    分页大小
     * @param pageNum     当前页数
     * @param type        类别
     * @param messageType 消息类型
     * @param beginTime   开始时间
     * @param endTime     结束时间
     */
    public PageData getDialogMessageList(int pageSize, int pageNum, int type, int messageType, String beginTime, String endTime) {
        PageData result = null;
        try {
            // http请求
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("CMD", listCmdDialog);
            params.put("PageSize", pageSize);
            params.put("PageIndex", pageNum);
            params.put("Type", type);
            params.put("SmsType", messageType);
            params.put("BeginTime", beginTime);
            params.put("EndTime", endTime);
            // Same parameter set as getList but under the dialog command; the reply's Count is not
            // read here.
            JSONObject rw = TransportUpdateUtils.doPost(params);
            // 结果
            JSONArray array = rw.getJSONArray("List");
            result = new PageData();
            // 数据对象
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject objJSONObject = array.getJSONObject(i);
                    // Dialog entries go through the lighter reader, which needs only content, time
                    // and sender fields; an entry that fails is skipped.
                    Message message = readDialogMessageFromJson(objJSONObject);
                    result.getList().add(message);
                } catch (Exception e) {
                    Tools.printStackTrace(TAG, e);
                }
            }
        } catch (Exception e) {
            Tools.printStackTrace(TAG, e);
            result = null;
            handleException(e);
        }
        return result;
    }

    /**
     * 获取列表
     *
     * @param pageSize    分页大小
     * @param pageNum     当前页数
     * @param type        类别
     * @param messageType 消息类型
     */
    public PageData getDialogMessageList(int pageSize, int pageNum, int type, int messageType) {
        // Delegates with null BeginTime and EndTime.
        return getDialogMessageList(pageSize, pageNum, type, messageType, null, null);
    }

    /**
     * 获取
     *
     * @param id 消息Id
     */
    public Message get(long id) {
        Message result = null;
        try {
            // http请求
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The command and the id are the only parameters, and the whole reply object, not a
            // nested entry, is parsed as the message, so the message fields must sit at the top
            // level of the reply.
            params.put("CMD", "20602");
            params.put("MessageId", id);
            JSONObject rw = TransportUpdateUtils.doPost(params);
            // 数据对象
            result = readMessageFromJson(rw);
        } catch (Exception e) {
            Tools.printStackTrace(TAG, e);
            result = null;
            handleException(e);
        }
        return result;
    }

    /**
     * 获取消息对象
     */
    private Message readMessageFromJson(JSONObject objJSONObject) throws JSONException {
        // Fields read with getLong or getString are required: a missing MessageId, SenderId,
        // SenderName, SmsContent, SendTime, SendMode, SendType or State throws JSONException to
        // the caller, while ReceiverList, NumberList and SenderLogo default to an empty string.
        Message message = new Message();
        // 消息Id
        message.setId(objJSONObject.getLong("MessageId"));
        // 用户Id
        message.setSenderId(objJSONObject.getLong("SenderId"));
        // 姓名
        message.setSenderName(objJSONObject.getString("SenderName"));
        // 内容
        message.setSmsContent(objJSONObject.getString("SmsContent"));
        // 发送时间
        message.setSendTime(objJSONObject.getString("SendTime"));
        // 发送方式
        message.setSendMode(objJSONObject.getString("SendMode"));
        // 发送类型
        message.setSendType(objJSONObject.getString("SendType"));
        // 状态
        message.setState(objJSONObject.getString("State"));
        // 收件人
        message.setReceiverList(objJSONObject.optString("ReceiverList", ""));
        // 手机号
        message.setNumberList(objJSONObject.optString("NumberList", ""));
        // 发送者头像
        message.sendUserFace = objJSONObject.optString("SenderLogo", "");
        return message;
    }

    /**
     * 获取对话消息对象
     */
    private Message readDialogMessageFromJson(JSONObject objJSONObject) throws JSONException {
        // Unlike readMessageFromJson, MessageId is optional here and falls back to 100 when
        // absent; content, send time, sender id and sender name stay required and throw when
        // missing, and DialogCount defaults to 0.
        Message message = new Message();
        // 消息Id
        message.setId(objJSONObject.optLong("MessageId", 100));
        // 内容
        message.setSmsContent(objJSONObject.getString("SmsContent"));
        // 发送时间
        message.setSendTime(objJSONObject.getString("SendTime"));
        // 用户Id
        message.setSenderId(objJSONObject.getLong("SenderId"));
        // 姓名
        message.setSenderName(objJSONObject.getString("SenderName"));
        // 发送者头像
        message.sendUserFace = objJSONObject.optString("SenderLogo", "");
        // 对话条数
        message.dialogCount = objJSONObject.optInt("DialogCount", 0);
        return message;
    }

    /**
     * 更新
     *
     * @param message 消息
     */
    public boolean update(Message message) {
        // Becomes true only when the post succeeds, checkValid returns and isAddSuccess reports
        // success; any exception leaves it false.
        boolean result = false;
        try {
            // http请求
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("CMD", "20603");
            params.put("SmsContent", message.getSmsContent());
            params.put("SendTime", message.getSendTime());
            params.put("SendType", message.getSendType());
            // SmsType comes from the message's getMessageType here, whereas sendMessage sends a
            // fixed SmsType.
            params.put("SmsType", message.getMessageType());
            params.put("ReceiverList", message.getReceiverList());
            params.put("NumberList", message.getNumberList());
            // 签名
            params.put("Sign_AddSenderName", message.isSignAddSenderName());
            params.put("Sign_SenderName", message.signSenderName);
            params.put("Sign_AddSchool", message.signAddSchool);
            params.put("Sign_SchoolPosition", message.signSchoolPosition);
            params.put("Sign_AddDate", message.signAddDate);
            params.put("Sign_AddPhone", message.signAddPhone);
            params.put("AttrType", 0);
            // If checkValid throws, the catch skips the cache removal on the next line, so the
            // cached lists stay as they were.
            JSONObject rw = checkValid(Transport.doPost(params));
            // Caches are cleared before isAddSuccess is evaluated, so they are dropped even when
            // the reply reports the update as not successful.
            CacheDataHttp.removeCacheData(list, listApp, userMsgListCmd, statMsgListCmd);
            result = isAddSuccess(rw);
        } catch (Exception e) {
            Tools.printStackTrace(TAG, e);
            handleException(e);
        }
        return result;
    }

    /**
     * 发送信息
     *
     * @param message 短信息
     */
    public boolean sendMessage(Message message) {
        boolean result = false;
        try {
            // http请求
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The SMS object is added to SmsList before its fields are filled; the array holds
            // this same JSONObject, so the puts below still appear in the posted request, which
            // always carries exactly one SmsList entry.
            JSONObject mJSONObject = new JSONObject();
            params.put("CMD", 20622);
            params.put("AttrType", 0);
            JSONArray mJSONArray = new JSONArray();
            mJSONArray.put(mJSONObject);
            params.put("SmsList", mJSONArray);
            mJSONObject.put("SmsContent", message.getSmsContent());
            mJSONObject.put("SendTime", message.getSendTime());
            mJSONObject.put("ReceiverList", message.getReceiverList());
            mJSONObject.put("NumberList", message.getNumberList());
            // SmsType and ReceiverType are fixed values here rather than taken from the message.
            mJSONObject.put("SmsType", 2000);
            mJSONObject.put("ReceiverType", 2);
            // 签名
            mJSONObject.put("Sign_AddSenderName", message.isSignAddSenderName());
            mJSONObject.put("Sign_SenderName", message.signSenderName);
            mJSONObject.put("Sign_AddSchool", message.signAddSchool);
            mJSONObject.put("Sign_SchoolPosition", message.signSchoolPosition);
            mJSONObject.put("Sign_AddDate", message.signAddDate);
            mJSONObject.put("Sign_AddPhone", message.signAddPhone);
            // 群发
            mJSONObject.put("IsSendGroup", true);
            // Posted through Transport.doPost and checkValid like the other writes; as in update,
            // caches are cleared before isAddSuccess is checked.
            JSONObject rw = checkValid(Transport.doPost(params));
            CacheDataHttp.removeCacheData(list, listApp, userMsgListCmd, statMsgListCmd);
            result = isAddSuccess(rw);
        } catch (Exception e) {
            Tools.printStackTrace(TAG, e);
            handleException(e);
        }
        return result;
    }


    /**
     * 发送短信
     *
     * @param message 短信息
     */
    public boolean sendSms(Message message) {
        boolean result = false;
        try {
            // http请求
            HashMap<String, Object> params = new HashMap<String, Object>();
            // This command takes the receiver list as ReceiverId and the text as Content, with no
            // send time, number list or AttrType.
            params.put("CMD", "20605");
            params.put("ReceiverId", message.getReceiverList());
            params.put("Content", message.getSmsContent());
            // 签名
            params.put("Sign_AddSenderName", message.isSignAddSenderName());
            params.put("Sign_SenderName", message.signSenderName);
            params.put("Sign_AddSchool", message.signAddSchool);
            params.put("Sign_SchoolPosition", message.signSchoolPosition);
            params.put("Sign_AddDate", message.signAddDate);
            params.put("Sign_AddPhone", message.signAddPhone);
            JSONObject rw = checkValid(Transport.doPost(params));
            // userMsgListCmd is not among the caches cleared here, unlike update and sendMessage.
            CacheDataHttp.removeCacheData(list, listApp, statMsgListCmd);
            result = isAddSuccess(rw);
        } catch (Exception e) {
            // Logs with Log.e directly rather than Tools.printStackTrace, then reports through
            // handleException and returns false.
            Log.e(TAG, e.getMessage(), e);
            handleException(e);
        }
        return result;
    }

    /**
     * 获取科室成员
     *
     * @param readType       读取类型
     * @param departmentId   部门Id
     * @param departmentType 部门类别
     * @param userType       用户类型
     * @param hadMobile      是否需要手机号码
     * @param parentDeptId   上级部门Id
     */
    public School getSchoolChild(int readType, long departmentId, int departmentType, String userType, boolean hadMobile, long parentDeptId) {
        // Null after any top-level failure; otherwise a School holding the parsed department and
        // member lists.
        School result = null;
        try {
            // http请求
            HashMap<String, Object> params = new HashMap<String, Object>();
            // departmentId and departmentType are sent as GradeId and GradeType.
            params.put("CMD", "20003");
            params.put("Type", readType);
            params.put("GradeId", departmentId);
            params.put("GradeType", departmentType);
            params.put("UserType", userType);
            params.put("HadMobile", hadMobile);
            JSONObject rw = TransportUpdateUtils.doPost(params);
            // 数据对象
            result = new School();

            // 班级列表
            JSONArray array1 = rw.getJSONArray("ClassList");
            List<Department> departmentList = new ArrayList<Department>();
            // ClassList is required, so if it is missing the outer catch returns null; a single
            // class entry lacking ClassId, Name, Type or Property is only logged and left out.
            for (int i = 0; i < array1.length(); i++) {
                try {
                    JSONObject member = array1.getJSONObject(i);
                    Department department = new Department();
                    department.setDepartmentId(member.getLong("ClassId"));
                    department.setDepartmentName(member.getString("Name"));
                    department.setDeptType(member.getInt("Type"));
                    department.setDeptAttribute(member.getInt("Property"));
                    // 添加到列表
                    departmentList.add(department);
                } catch (Exception e) {
                    Log.e("MemberService", e.getMessage(), e);
                }
            }
            result.setDeptList(departmentList);

            // 成员列表
            JSONArray array2 = rw.getJSONArray("UserList");
            List<Member> memberList = new ArrayList<Member>();
            // UserList is also required; each member needs UserId, Name, PositionName, UserType,
            // ImageUrl and Mobile, and one missing field drops only that member.
            for (int i = 0; i < array2.length(); i++) {
                try {
                    JSONObject member = array2.getJSONObject(i);
                    Member m = new Member();
                    m.setId(member.getLong("UserId"));
                    m.setUsername(member.getString("Name"));
                    m.setPosition(member.getString("PositionName"));
                    m.setUserType(member.getInt("UserType"));
                    m.setImgUrl(member.getString("ImageUrl"));
                    m.setPhone(member.getString("Mobile"));
                    // 添加到列表
                    memberList.add(m);
                } catch (Exception e) {
                    Log.e("MemberService", e.getMessage(), e);
                }
            }
            result.setMemberList(memberList);
        } catch (Exception e) {
            Log.e("MemberService", e.getMessage(), e);
            result = null;
            handleException(e);
        }
        return result;
    }

    /**
     * 删除
     */
    private boolean remove(HashMap<String, Object> params) {
        // Returns false on any exception without calling handleException, which lets removeItem
        // try again without reporting each failure.
        boolean result = false;
        try {
            // CMD and CurrentListType are written into the caller's map, so the map is modified
            // and the same entries are rewritten on each attempt.
            params.put("CMD", 20607);
            params.put("CurrentListType", 0);
            JSONObject rw = checkValid(Transport.doPost(params));
            result = isAddSuccess(rw);
            if (result) {
                // The list, app list and dialog list caches are dropped only when the delete
                // succeeded.
                CacheDataHttp.removeCacheData(list, listApp, listCmdDialog);
            }
        } catch (Exception e) {
            Tools.printStackTrace(TAG, e);
            result = false;
        }
        return result;
    }

    /**
     * 删除，失败时最多重试三次
     */
    public boolean removeItem(HashMap<String, Object> params) {
        // Short-circuit || stops at the first success, so remove runs at most three times in
        // total: a false then a true returns true after two posts, and three failures return
        // false.
        return remove(params) || remove(params) || remove(params);
    }

    /**
     * 获取时间轴消息
     *
     * @param pageSize 分页大小
     * @param pageNum  当前页数
     */
    public PageData getTimeLineMsgList(int pageSize, int pageNum) {
        PageData result = null;
        try {
            // http请求
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The literal equals timeLineMsgListCmd, so the cache clearing in removeMsg applies to
            // replies of this request.
            params.put("CMD", 21031);
            params.put("PageSize", pageSize);
            params.put("PageIndex", pageNum);
            params.put("MsgKey", SysMsgOpenUtils.getTimeLineMsgKeyString());
            JSONObject rw = TransportUpdateUtils.doPost(params);
            // 结果
            JSONArray array = rw.getJSONArray("List");
            result = new PageData();
            // 数据对象
            int len = array.length();
            // Entries that fail to parse are logged and skipped; the rest are kept in server
            // order.
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject sysMsgObj = array.getJSONObject(i);
                    SysMsg sysMsg = readSysMsgFromJson(sysMsgObj);
                    result.getList().add(sysMsg);
                } catch (Exception e) {
                    Tools.printStackTrace(TAG, e);
                }
            }
            result.setRecordCount(rw.optInt("Count"));
        } catch (Exception e) {
            Tools.printStackTrace(TAG, e);
            // Failures return null without handleException, unlike getList.
            result = null;
        }
        return result;
    }

    /**
     * 获取全部信息列表
     *
     * @param searchString 搜索的字符串
     * @param pageSize     分页大小
     * @param pageNum      当前页数
     */
    public PageData getStatMsgList(String searchString, int pageSize, int pageNum, ListViewHelper lvh) {
        // Uses SysMsgOpenUtils.getMsgKeyString() as the message key and delegates to the
        // five-argument overload.
        return getStatMsgList(searchString, SysMsgOpenUtils.getMsgKeyString(), pageSize, pageNum, lvh);
    }

    /**
     * 获取全部信息列表
     *
     * @param searchString 搜索的字符串
     * @param msgKey       消息Key
     * @param pageSize     分页大小
     * @param pageNum      当前页数
     */
    public PageData getStatMsgList(String searchString, String msgKey, int pageSize, int pageNum, ListViewHelper lvh) {
        PageData result = null;
        try {
            // http请求
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("CMD", statMsgListCmd);
            params.put("PageSize", pageSize);
            params.put("PageIndex", pageNum);
            params.put("MsgKey", msgKey);
            // Content is sent only for a non-empty search string, so null and an empty string both
            // request the unfiltered list.
            if (!TextUtils.isEmpty(searchString)) {
                params.put("Content", searchString);
            }
            // The ListViewHelper is passed through to the transport call; this is the only reader
            // here that hands one over.
            JSONObject rw = TransportUpdateUtils.doPost(params, lvh);
            // 结果
            JSONArray array = rw.getJSONArray("List");
            result = new PageData();
            // 数据对象
            int len = array.length();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject sysMsgObj = array.getJSONObject(i);
                    SysMsg sysMsg = readSysMsgFromJson(sysMsgObj);
                    result.getList().add(sysMsg);
                } catch (Exception e) {
                    Tools.printStackTrace(TAG, e);
                }
            }
            // Count defaults to 0 when the reply has none.
            result.setRecordCount(rw.optInt("Count"));
        } catch (Exception e) {
            Tools.printStackTrace(TAG, e);
            result = null;
        }
        return result;
    }

    /**
     * 获取用户信息列表
     *
     * @param userId   用户Id
     * @param groupKey 组关键字
     * @param msgKey   消息Key
     */
    public PageData getMsgListByUserId(String userId, String groupKey, String msgKey) {
        PageData result;
        try {
            // http请求
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("CMD", userMsgListCmd);
            // All of the user's messages are requested as one page of Integer.MAX_VALUE items
            // starting at page 1, so no further paging is done.
            params.put("PageSize", Integer.MAX_VALUE);
            params.put("PageIndex", 1);
            params.put("MsgKey", msgKey);
            params.put("UserId", userId);
            // GroupKey is sent only when non-empty.
            if (!TextUtils.isEmpty(groupKey))
                params.put("GroupKey", groupKey);
            JSONObject rw = TransportUpdateUtils.doPost(params);
            // 结果
            JSONArray array = rw.getJSONArray("List");
            result = new PageData();
            // 数据对象
            int len = array.length();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject sysMsgObj = array.getJSONObject(i);
                    SysMsg sysMsg = readSysMsgFromJson(sysMsgObj);
                    // Every item gets the reply's top-level GroupKey, overwriting the value read
                    // from the entry; optString gives an empty string when the reply has none.
                    sysMsg.groupKey = rw.optString("GroupKey");
                    // sendUserId comes from optString or the userId fallback in
                    // readSysMsgFromJson, so it is never null and this equals call does not throw;
                    // a null userId simply never matches.
                    if (sysMsg.sendUserId.equals(userId)) {
                        // 移动到最右边
                        sysMsg.position = 1;
                        // 使用返回结果中的用户信息
                        sysMsg.sendUserId = rw.optString("UserId");
                        sysMsg.sendUserName = rw.optString("UserName");
                        sysMsg.sendUserFace = rw.optString("UserFace");
                    }
                    result.getList().add(sysMsg);
                } catch (Exception e) {
                    Tools.printStackTrace(TAG, e);
                }
            }
            // 逆向排序（原页变成倒序）
            Collections.reverse(result.getList());
        } catch (Exception e) {
            Tools.printStackTrace(TAG, e);
            result = null;
        }
        return result;
    }

    /**
     * 发送信息（用户直接发送）
     *
     * @param receiverId 接收用户Id
     * @param groupKey   组关键字
     * @param msg        消息内容
     */
    public boolean sendMsg(String receiverId, String groupKey, MessageDialog msg) {
        boolean result = false;
        try {
            // http请求
            HashMap<String, Object> params = new HashMap<String, Object>();
            // MsgKey is fixed to sms for every message sent through this method.
            params.put("CMD", 21034);
            params.put("MsgKey", "sms");
            params.put("Content", msg.smsContent);
            params.put("AttrType", msg.contentType);
            // 带附件的类型
            if (msg.contentType == 1 || msg.contentType == 2) {
                // Only a File object is built here; the path is not checked for existence before
                // posting.
                params.put("Data", new File(msg.fileAddress));
            }
            // 语音附带时长
            if (msg.contentType == 1) {
                params.put("AttrAudioLength", msg.recordTime);
            }
            // ReceiverId and GroupKey are each sent only when non-empty, so the caller addresses
            // either a user or a group.
            if (!TextUtils.isEmpty(receiverId)) {
                params.put("ReceiverId", receiverId);
            }
            if (!TextUtils.isEmpty(groupKey)) {
                params.put("GroupKey", groupKey);
            }
            // result is true only when checkValid returns and isAddSuccess accepts the reply, and
            // caches are cleared only in that case.
            JSONObject rw = checkValid(Transport.doPost(params));
            result = isAddSuccess(rw);
            if (result) {
                // The target decides what is invalidated: a direct receiver clears only that
                // user's entry, while a group send clears the group entry and also the general
                // list caches.
                if (!TextUtils.isEmpty(receiverId)) {
                    // The cache entry is chosen by the same key text the list request used. When
                    // receiverId is empty, the GroupKey branch runs even if groupKey is null,
                    // which yields "GroupKey":"null".
                    CacheDataHttp.removeCacheData(userMsgListCmd, "\"UserId\":\"" + receiverId + "\"");
                } else {
                    CacheDataHttp.removeCacheData(userMsgListCmd, "\"GroupKey\":\"" + groupKey + "\"");
                    CacheDataHttp.removeCacheData(list, listApp);
                }
            }
        } catch (Exception e) {
            Tools.printStackTrace(TAG, e);
            // handleException runs and result is reset to false before returning.
            handleException(e);
            result = false;
        }
        return result;
    }

    /**
     * 删除信息
     *
     * @param params 参数
     */
    private boolean removeMsg(HashMap<String, Object> params) {
        boolean result;
        try {
            // Writes CMD into the caller's map, as remove does, and returns false on any exception
            // without calling handleException.
            params.put("CMD", 21035);
            JSONObject rw = checkValid(Transport.doPost(params));
            result = isAddSuccess(rw);
            if (result) {
                // A successful delete drops the cached replies of all six list commands declared
                // above.
                CacheDataHttp.removeCacheData(list, listApp, listCmdDialog, timeLineMsgListCmd, userMsgListCmd, statMsgListCmd);
            }
        } catch (Exception e) {
            Tools.printStackTrace(TAG, e);
            result = false;
        }
        return result;
    }

    /**
     * 删除信息，失败时最多重试三次
     */
    public boolean removeMsg3Times(HashMap<String, Object> params) {
        // Same pattern as removeItem: at most three posts, stopping at the first success.
        return removeMsg(params) || removeMsg(params) || removeMsg(params);
    }

    /**
     * Shared by the three SysMsg list readers. MessageId, MsgKey, RelationId, Title and Content
     * are required and throw JSONException when missing, which makes the calling loop skip that
     * entry; the other fields use opt defaults.
     */
    public SysMsg readSysMsgFromJson(JSONObject sysMsgObj) throws JSONException {
        SysMsg item = new SysMsg();
        // 消息Id
        item.messageId = sysMsgObj.getString("MessageId");
        // 消息key
        item.msgKey = sysMsgObj.getString("MsgKey");
        // 关联Id
        item.relationId = sysMsgObj.getString("RelationId");
        // 标题
        item.title = sysMsgObj.getString("Title");
        // 内容
        item.setSmsContent(sysMsgObj.getString("Content"));
        // 班级Id
        item.departmentId = sysMsgObj.optString("DepartmentId");
        // 学生Id
        item.studentId = sysMsgObj.optString("StudentId");
        // 添加者名称
        item.sendUserName = sysMsgObj.optString("AdderName");
        // 添加Id
        item.sendUserId = sysMsgObj.optString("AdderId");
        // 添加时间
        item.setAddTime(sysMsgObj.optString("AddTime"));
        // 组关键字
        item.groupKey = sysMsgObj.optString("GroupKey");
        // 附件地址
        item.fileAddress = sysMsgObj.optString("MessageAttr");
        item.smallImageUrl = sysMsgObj.optString("AttrSmallImage");
        item.contentType = sysMsgObj.optInt("AttrType");
        item.recordTime = sysMsgObj.optInt("AttrAudioLength");
        // 未读条数
        item.notReadCount = sysMsgObj.optInt("NotReadCount");
        // AttrAudioLength is read into both recordTime and attrAudioLength, so the two fields hold
        // the same value.
        item.attrAudioLength = sysMsgObj.optInt("AttrAudioLength");
        // 新消息
        item.isNew = sysMsgObj.optBoolean("IsNew");
        // 头像
        item.sendUserFace = sysMsgObj.optString("UserFace");
        // 用户信息
        item.userId = sysMsgObj.optString("UserId");

        // 定时发送
        item.isSetTime = sysMsgObj.optBoolean("IsTiming", item.isSetTime);
        // WebUrl defaults to an empty string when absent.
        item.webUrl = sysMsgObj.optString("WebUrl", "");
        // isSetTime keeps SysMsg's own initial value when IsTiming is absent; for timed messages
        // setTime prefers SendTimeFormat, then SendTime, then the item's existing sendTime.
        if (item.isSetTime) {
            item.setTime = sysMsgObj.optString("SendTimeFormat", sysMsgObj.optString("SendTime", item.sendTime));
        }

        // 信息发送人
        if (TextUtils.isEmpty(item.sendUserName))
            item.sendUserName = sysMsgObj.optString("UserName");
        // The sender id falls back to UserId, and the name above falls back to UserName, only when
        // the Adder fields are empty.
        if (TextUtils.isEmpty(item.sendUserId))
            item.sendUserId = item.userId;

        // 获取头像图片url
        JSONArray array = sysMsgObj.optJSONArray("UserFaceList");
        // optJSONArray returns null when UserFaceList is absent or not an array, so the loop is
        // skipped.
        if (array != null && array.length() > 0) {
            // 最多只取5张
            for (int i = 0; i < array.length() && i < 5; i++) {
                // At most the first five indexes are examined and empty strings are skipped, so
                // fewer than five faces can be added: for ["a","","b","c","d","e"] only indexes 0
                // to 4 are checked, giving a, b, c and d.
                if (!TextUtils.isEmpty(array.getString(i)))
                    item.addUserFace(array.getString(i));
            }
        }
        return item;
    }

    /**
     * 获取签名设置信息
     */
    public Bundle getSignSetting() {
        try {
            // http请求
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The reply's top-level keys are copied into a Bundle by value type:
            // SmsContentMaxLength as an int defaulting to -1, SignSenderNameList as an ArrayList
            // of strings, and every other key as a boolean.
            params.put("CMD", 20621);
            JSONObject rw = TransportUpdateUtils.doPost(params);
            Bundle mBundle = new Bundle();
            Iterator<String> it = rw.keys();
            while (it.hasNext()) {
                // 遍历jsonObject数据，添加到Bundle对象
                String key = it.next();
                if (TextUtils.equals("SmsContentMaxLength", key)) {//短信内容限长数
                    mBundle.putInt(key, rw.optInt(key, -1));
                } else if (TextUtils.equals("SignSenderNameList", key)) {//签名中真实姓名列表
                    try {
                        // If the value is not a JSON array, optJSONArray returns null and the loop
                        // throws; the inner catch then logs and leaves this key out of the Bundle,
                        // while the other keys are still copied.
                        JSONArray mSignSenderNameList = rw.optJSONArray(key);
                        ArrayList<String> mSenderNames = new ArrayList<>();
                        for (int i = 0; i < mSignSenderNameList.length(); i++) {
                            mSenderNames.add(mSignSenderNameList.getString(i));
                        }
                        mBundle.putSerializable(key, mSenderNames);
                    } catch (Exception e) {
                        Tools.printStackTrace(TAG, e);
                    }
                } else {
                    // optBoolean yields false for values it cannot read as a boolean, so a
                    // non-boolean setting arrives as false.
                    mBundle.putBoolean(key, rw.optBoolean(key, false));
                }
            }
            return mBundle;
        } catch (Exception ex) {
            Tools.printStackTrace(TAG, ex);
            // Any failure returns null without handleException, so callers must check for null.
            return null;
        }
    }
}
