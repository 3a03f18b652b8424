/*
 * Wraps the album, photo, comment, praise and share requests of a school/class photo feature as
 * blocking calls that return parsed model objects. Each public method fills a HashMap with a
 * numeric CMD plus parameters and posts it through TransportUpdateUtils.doPost or through
 * Transport.doPost wrapped in checkValid. It then maps the JSON reply onto Photo, Album,
 * ClassOrGroup, CommentDialog or Advertise objects. Photo parsing is shared by setValueNoShares,
 * setValue and readphoto. Several list methods read the static UserInfoService.CurrentClassId,
 * CurrentSchoolId or UserInfo_2 at call time, so those must be set first. The mutating calls
 * deleteAlbum, delete, update(HashMap), addComment and getPraise evict cached list replies through
 * clearCacheData, which is keyed by the same command constants the list methods send.
 */
package com.selritia.jxhd.client.yxt.service;

import android.text.TextUtils;
import android.util.Log;

import com.selritia.jxhd.client.yxt.datamodel.CommentDialog;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.album.Album;
import com.selritia.jxhd.client.yxt.datamodel.album.ClassOrGroup;
import com.selritia.jxhd.client.yxt.datamodel.album.Photo;
import com.selritia.jxhd.client.yxt.datamodel.system.Advertise;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.CacheDataHttp;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.transport.TransportUpdateUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.io.URLConnectionDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state, so one instance can serve any caller; only getPraise is synchronized.
 * Error reporting goes through the inherited handleException, and reply checks through checkValid
 * and isAddSuccess.
 */
public class AlbumService extends BaseService {

    /**
     * Each command constant is sent as the CMD value, and all of them except getActivityListCmd
     * also serve as cache keys in clearCacheData. Changing a value changes both the request and
     * the cache entry that gets evicted.
     */
    private static final int getSquareListCmd = 304232;
    private static final int getSchoolListCmd = 304302; // 根据学校默认头像(组)组相册信息分页
    private static final int getListByActivityIdCmd = 304712;// 根据活动编号获取相册信息分页

    private static final int getListByClassIdCmd = 30409; // 根据班级编号获取相册信息分页
    private static final int getListByUserIdCmd = 30401;
    private static final int getListPhotoByAlbumIdCmd = 304042;
    private static final int getListPhotoByClassIdCmd = 304102;
    private static final int getListPhotoByGroupIdCmd = 304142;
    private static final int getCommentList = 30408;
    private static final int getActivityListCmd = 30469;// 活动相册列表

    /**
     * 获取动态首页相册列表
     * 
     * @param pageSize
     *            每页条数
     * @param type
     *            类型
     * @param lastPhotoId
     *            最后一张相片编号
     * @return PageData封装结果，其中list内容为photo对象
     */
    public PageData getSquareList(int pageSize, int type, long lastPhotoId) {
        // Returns null when the request or the top-level parse fails. Otherwise it returns a
        // PageData whose list may be shorter than the reply's List, because any item that fails to
        // parse is logged and skipped.
        PageData pageData = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", getSquareListCmd);
            m.put("PageSize", pageSize);
            m.put("Type", type);
            m.put("LastPhotoId", lastPhotoId);
            JSONObject jo = TransportUpdateUtils.doPost(m);
            // optInt yields 0 when Count is absent, while a missing List makes getJSONArray throw,
            // and the outer catch then turns the whole call into null.
            int count = jo.optInt("Count");
            JSONArray ja = jo.getJSONArray("List");
            pageData = new PageData();
            for (int i = 0; i < ja.length(); i++) {
                try {
                    JSONObject item = ja.getJSONObject(i);
                    // Square items are parsed without their Shares array, unlike readphoto
                    // results, so share fields on these Photo objects stay at their defaults.
                    Photo entity = setValueNoShares(item);
                    pageData.getList().add(entity);
                } catch (Exception ex) {
                    Log.e("AlbumService", ex.getMessage(), ex);
                }
            }

            // Caps the total the pager sees. A reply Count of 200 becomes 144, while 100 stays
            // 100, so paging stops after 144 records whatever the server reports.
            if (count > 144) {
                count = 144;
            }
            pageData.setRecordCount(count);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            // handleException is called only for request-level failures; per-item failures inside
            // the loop are only logged.
            handleException(ex);
            pageData = null;
        }
        return pageData;
    }

    /**
     * 获取群组相册列表
     * 
     * @return
     */
    public PageData getGroupAlbumList() {
        PageData pageData = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();

            // The command is passed as a String here, unlike the int constants, and it is not
            // among the keys clearCacheData evicts.
            String getGroupListCmd = "30413";
            // UserId is always sent as 0; the current user is not read here.
            int userId = 0;
            m.put("CMD", getGroupListCmd);
            m.put("UserId", userId);
            // Goes through Transport.doPost and checkValid rather than TransportUpdateUtils, so
            // reply validation happens in checkValid before the List is read.
            JSONObject jo = checkValid(Transport.doPost(m));
            int count = jo.optInt("Count");
            JSONArray ja = jo.getJSONArray("List");

            pageData = new PageData();
            for (int i = 0; i < ja.length(); i++) {
                try {
                    JSONObject item = ja.getJSONObject(i);
                    Album a = new Album();
                    // Group rows are reused as Album objects: GroupId becomes the album id, Logo
                    // the cover image, and the Adder fields fill the share fields.
                    a.setId(item.getLong("GroupId"));
                    a.setPhotoCount(item.getInt("PhotoNum"));
                    a.setName(item.getString("Name"));
                    a.setImageUrl(item.getString("Logo"));
                    a.shareId = item.getLong("AdderId");
                    a.shareName = item.getString("Adder");
                    a.shareFace = item.getString("AdderFace");
                    a.shareTime = item.getString("AddTime");
                    pageData.getList().add(a);
                } catch (Exception ex) {
                    Log.e("AlbumService", ex.getMessage(), ex);
                }
            }
            pageData.setRecordCount(count);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            pageData = null;
        }
        return pageData;
    }

    /**
     * 获取相册评论列表
     * 
     * @param id
     * @return
     */
    public PageData getCommentList(long id) {
        PageData pageData = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", getCommentList);
            // Requests every comment in one page by sending PageSize Integer.MAX_VALUE with
            // PageIndex 1; no record count is set on the result.
            m.put("PageSize", Integer.MAX_VALUE);
            m.put("PageIndex", 1);
            m.put("PhotoId", id);
            JSONObject jo = TransportUpdateUtils.doPost(m);
            // Reads the signed-in user's id once, before the loop, so each comment can be compared
            // against it.
            long userid = UserInfoService.UserInfo_2.getUserId();
            JSONArray ja = jo.getJSONArray("List");
            pageData = new PageData();
            for (int i = 0; i < ja.length(); i++) {
                try {
                    JSONObject item = ja.getJSONObject(i);
                    CommentDialog entity = new CommentDialog();
                    entity.id = String.valueOf(item.getLong("CommentId"));
                    entity.sendUserFace = item.optString("AdderFace");
                    entity.sendUserName = item.getString("Adder");
                    entity.setContent(item.getString("Content"));
                    entity.setSendTime(item.getString("AddTime"));
                    long adderid = item.getLong("AdderId");
                    entity.sendUserId = String.valueOf(adderid);
                    // Comments added by the current user get position 2. Others keep
                    // CommentDialog's default position, which lets the dialog render the two kinds
                    // differently.
                    if (adderid == userid) {
                        entity.position = 2;
                    }
                    pageData.getList().add(entity);
                } catch (Exception ex) {
                    // A malformed comment is logged and dropped, and the remaining comments are
                    // still returned.
                    Tools.printStackTrace("AlbumService", ex);
                }
            }
        } catch (Exception ex) {
            Tools.printStackTrace("AlbumService", ex);
            handleException(ex);
            pageData = null;
        }
        return pageData;
    }

    /**
     * 根据班级编号获取班级家长相册信息
     * 
     * @param pagesize
     *            每页条数
     * @param pagenum
     *            页数
     * @param albumId
     *            判断用来刷新或加载 传递上次最后一张相片
     * @return 封装相册结果列表
     */
    public PageData getClassList(int pagesize, int pagenum, long albumId) {
        PageData pageData = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            // Photo lists for a class, group, album or activity go through readphoto, so each
            // Photo also carries its share fields from the Shares array.
            m.put("CMD", getListPhotoByClassIdCmd);
            m.put("PageSize", pagesize);
            m.put("PageIndex", pagenum);
            // Uses the static current class id, not a parameter, so the result depends on which
            // class is selected when the call runs.
            m.put("ClassId", UserInfoService.CurrentClassId);
            m.put("AlbumId", albumId);
            // albumId carries the last photo seen and RefreshType is fixed at 2. Both are passed
            // through unchanged; the server decides how to page with them.
            m.put("RefreshType", 2);
            JSONObject jo = TransportUpdateUtils.doPost(m);
            int count = jo.optInt("Count");
            JSONArray ja = jo.getJSONArray("List");
            pageData = readphoto(ja);
            pageData.setRecordCount(count);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            pageData = null;
        }
        return pageData;
    }

    /**
     * 获取相册列表数据（学校默认头像 (组) 分页）
     * 
     * @param pagesize
     *            每页条数
     * @param pagenum
     *            页数
     * @param albumId
     *            判断用来刷新或加载 传递上次最后一张相片
     * @return 封装相册结果列表
     */
    public PageData getSchoolList(int pagesize, int pagenum, long albumId) {
        PageData pageData = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", getSchoolListCmd);
            m.put("PageSize", pagesize);
            m.put("PageIndex", pagenum);
            // School lists are keyed by the static current school id, while the items are parsed
            // without Shares like the square list.
            m.put("OrgId", UserInfoService.CurrentSchoolId);
            m.put("AlbumId", albumId);
            m.put("RefreshType", 2);
            JSONObject jo = TransportUpdateUtils.doPost(m);
            int count = jo.optInt("Count");
            JSONArray ja = jo.getJSONArray("List");
            pageData = new PageData();
            for (int i = 0; i < ja.length(); i++) {
                try {
                    JSONObject item = ja.getJSONObject(i);
                    Photo entity = setValueNoShares(item);
                    pageData.getList().add(entity);
                } catch (Exception ex) {
                    Log.e("AlbumService", ex.getMessage(), ex);
                }
            }
            pageData.setRecordCount(count);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            pageData = null;
        }
        return pageData;
    }

    /**
     * 相册列表数据（所属群组相册分页）
     * 
     * @param pagesize
     *            每页条数
     * @param pagenum
     *            页数
     * @param groupid
     *            群组编号
     * @return 封装相册结果列表
     */
    public PageData getGroupList(int pagesize, int pagenum, long groupid) {
        PageData pagedata = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", getListPhotoByGroupIdCmd);
            m.put("PageSize", pagesize);
            m.put("PageIndex", pagenum);
            m.put("GroupId", groupid);
            // This group photo list sends no AlbumId, only GroupId and RefreshType 2.
            m.put("RefreshType", 2);
            JSONObject jo = TransportUpdateUtils.doPost(m);
            int count = jo.optInt("Count");
            JSONArray ja = jo.getJSONArray("List");
            pagedata = readphoto(ja);
            pagedata.setRecordCount(count);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            pagedata = null;
        }
        return pagedata;
    }

    /**
     * 相册列表数据
     * 
     * @param pageSize
     *            每页条数
     * @param pagenum
     *            页数
     * @param albumId
     *            相册编号
     * @return 封装相册结果列表
     */
    public PageData getList(int pageSize, int pagenum, long albumId) {
        PageData pagedata = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", getListPhotoByAlbumIdCmd);
            m.put("PageSize", pageSize);
            m.put("PageIndex", pagenum);
            m.put("AlbumId", albumId);
            // UserId is fixed at 0 for album photo lists.
            m.put("UserId", 0);
            JSONObject jo = TransportUpdateUtils.doPost(m);
            int count = jo.optInt("Count");
            JSONArray ja = jo.getJSONArray("List");
            pagedata = readphoto(ja);
            pagedata.setRecordCount(count);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            pagedata = null;
        }
        return pagedata;
    }

    /**
     * 根据活动编号获取相册信息分页
     * 
     * @param pageSize
     *            每页显示条目
     * @param pageIndex
     *            页码
     * @param activityId
     *            活动编号
     * @return 封装相册结果列表
     */

    public PageData getListByActivityId(int pageSize, int pageIndex,
            long activityId) {
        // Delegates with orderType 1 as the default sort sent in the Type field.
        return getListByActivityId(pageSize, pageIndex, activityId, 1);
    }

    /**
     * 根据活动编号获取相册信息分页
     * 
     * @param pageSize
     *            每页显示条目
     * @param pageIndex
     *            页码
     * @param activityId
     *            活动编号
     * @param orderType
     *            排序方式
     * @return 封装相册结果列表
     */
    public PageData getListByActivityId(int pageSize, int pageIndex,
            long activityId, int orderType) {
        PageData pageData = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", getListByActivityIdCmd);
            m.put("PageSize", pageSize);
            m.put("PageIndex", pageIndex);
            m.put("ActivityId", activityId);
            m.put("Type", orderType);
            // IsShowAll is always true for activity photo lists.
            m.put("IsShowAll", true);

            JSONObject jo = TransportUpdateUtils.doPost(m);
            int count = jo.optInt("Count");
            JSONArray ja = jo.getJSONArray("List");
            pageData = readphoto(ja);
            pageData.setRecordCount(count);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            pageData = null;
        }
        return pageData;
    }

    /**
     * 用户相册列表数据
     * 
     * @param pageSize
     *            每页条数
     * @param pagenum
     *            页数
     * @param userId
     *            用户编号
     * @return 封装相册结果列表
     */
    public PageData getListByUserId(int pageSize, int pagenum, long userId) {
        PageData pageData = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", getListByUserIdCmd);
            m.put("PageSize", pageSize);
            m.put("PageIndex", pagenum);
            m.put("UserId", userId);
            JSONObject jo = TransportUpdateUtils.doPost(m);
            int count = jo.optInt("Count");
            JSONArray ja = jo.getJSONArray("List");
            // User albums become Album objects; Privacy is stored as the permission and AddTime as
            // shareTime.
            pageData = new PageData();
            for (int i = 0; i < ja.length(); i++) {
                try {
                    JSONObject item = ja.getJSONObject(i);
                    Album a = new Album();
                    a.setId(item.getLong("AlbumId"));
                    a.setPhotoCount(item.getInt("PhotoCount"));
                    a.setName(item.getString("Name"));
                    a.setDescn(item.getString("Description"));
                    a.setImageUrl(item.getString("ImageUrl"));
                    a.setPermission(item.getInt("Privacy"));
                    a.shareTime = item.getString("AddTime");
                    a.setLable(item.getString("Lable"));
                    // Runs after ImageUrl is set, so a non-empty BigImageUrl in the item replaces
                    // the cover URL.
                    setBigImageUrl(a, item);

                    pageData.getList().add(a);

                } catch (Exception ex) {
                    Log.e("AlbumService", ex.getMessage(), ex);
                }
            }
            pageData.setRecordCount(count);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            pageData = null;
        }
        return pageData;
    }

    /**
     * 活动列表数据
     * 
     * @param pagesize
     *            每页条数
     * @param pagenum
     *            页数
     * @return 封装相册结果列表
     */
    public PageData getActivityList(int pagesize, int pagenum) {
        PageData pageData = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            // Activities are returned as Album objects: ActivityId becomes the id and
            // ActivityStatus is stored in stats.
            m.put("CMD", getActivityListCmd);
            m.put("PageSize", pagesize);
            m.put("PageIndex", pagenum);
            JSONObject jo = TransportUpdateUtils.doPost(m);
            int count = jo.optInt("Count");
            JSONArray ja = jo.getJSONArray("List");
            pageData = new PageData();
            for (int i = 0; i < ja.length(); i++) {
                try {
                    JSONObject item = ja.getJSONObject(i);
                    Album item2 = new Album();
                    item2.setId(item.getLong("ActivityId"));
                    item2.setName(item.getString("Name"));
                    item2.setPhotoCount(item.getInt("PhotoNum"));
                    item2.setDescn(item.getString("Description"));
                    item2.setImageUrl(item.getString("ImageUrl"));
                    item2.stats = item.getInt("ActivityStatus");
                    pageData.getList().add(item2);
                } catch (Exception ex) {
                    Log.e("AlbumService", ex.getMessage(), ex);
                }
            }
            pageData.setRecordCount(count);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            pageData = null;
        }
        return pageData;
    }

    /***
     * 获取相册分享群组、活动、班级列表
     * 
     * @param photoid
     *            相册编号
     * @return 封装相册结果列表
     */
    public ArrayList<ClassOrGroup> getShareableList(long photoid) {

        // Returns null on request failure, otherwise a list that can be empty when the reply has
        // none of the four sections.
        ArrayList<ClassOrGroup> pageData = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", "30417");
            m.put("PhotoId", photoid);
            JSONObject jo = TransportUpdateUtils.doPost(m);
            pageData = new ArrayList<ClassOrGroup>();
            // Sections are appended in the order activities, classes, groups, schools, each tagged
            // by type: 4, 1, 2, 3 respectively. Callers that group by type rely on these values.
            if (jo.has("Activitys")) {
                // optJSONArray gives null when the key exists but is not an array; getItemToList
                // then fails on length() and logs, leaving this section empty.
                JSONArray activeArray = jo.optJSONArray("Activitys");
                getItemToList(pageData, activeArray, "ActivityId", 4);
            }
            if (jo.has("Classes")) {
                JSONArray ja_classes = jo.optJSONArray("Classes");// id字段为ClassId
                getItemToList(pageData, ja_classes, "ClassId", 1);
            }
            if (jo.has("Groups")) {
                JSONArray groupArray = jo.optJSONArray("Groups");// ID字段为GroupId
                getItemToList(pageData, groupArray, "GroupId", 2);
            }
            if (jo.has("Schools")) {
                JSONArray schoolArray = jo.optJSONArray("Schools");// 字段id：SchoolId
                getItemToList(pageData, schoolArray, "SchoolId", 3);
            }
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            pageData = null;
        }
        return pageData;
    }

    /**
     * Appends one ClassOrGroup per element of ja. The id is read from the caller-named key, the
     * name from Name, the shared state from IsShared, and every entry is tagged with listFlag. The
     * list is filled in place and nothing is returned.
     */
    public void getItemToList(ArrayList<ClassOrGroup> list, JSONArray ja,
            String idName, int listFlag) {
        try {
            // A null ja throws here and is caught by the outer catch, so nothing is added; an
            // element missing a key is skipped by the inner catch.
            int len = ja.length();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject item = ja.getJSONObject(i);
                    ClassOrGroup entity = new ClassOrGroup();
                    entity.setId(item.getLong(idName));
                    entity.setName(item.getString("Name"));
                    // IsShared becomes the flag, which callers can use to show whether the photo
                    // or album is already shared to that target.
                    entity.setFlag(item.getBoolean("IsShared"));
                    entity.setType(listFlag);
                    list.add(entity);
                } catch (Exception ex) {
                    Log.e("AlbumService", ex.getMessage(), ex);
                }
            }
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
        }
    }

    /**
     * 相册转移获取相册列表 30401
     * 
     * @return 封装相册结果列表
     */
    public ArrayList<ClassOrGroup> getAlbumListForMovePhoto() {
        ArrayList<ClassOrGroup> pageData = null;
        try {
            // Page 1 with Integer.MAX_VALUE as page size fetches every album of the current user
            // in one reply.
            int pagenum = 1, pagesize = Integer.MAX_VALUE; // 取最大值取全部数据
            HashMap<String, Object> m = new HashMap<String, Object>();
            // The CMD is the String "30401" while getListByUserIdCmd is the int 30401, so this
            // call may not line up with the cache entry that clearCacheData evicts.
            m.put("CMD", "30401");
            m.put("PageSize", pagesize);
            m.put("PageIndex", pagenum);
            m.put("UserId", UserInfoService.UserInfo_2.getUserId());
            JSONObject jo = TransportUpdateUtils.doPost(m);
            JSONArray ja = jo.getJSONArray("List");
            pageData = new ArrayList<ClassOrGroup>();
            int len = ja.length();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject item = ja.getJSONObject(i);
                    ClassOrGroup entity = new ClassOrGroup();
                    entity.id = item.getLong("AlbumId");
                    entity.title = item.getString("Name");
                    // Type 5 marks these entries as move targets, apart from the 1 to 4 share
                    // target types set by getItemToList.
                    entity.type = 5; // 特殊状态
                    int num = item.getInt("PhotoCount");
                    // Albums with photos get a subhead built around PhotoCount; empty albums
                    // (count 0 or negative) get a fixed empty-state label instead.
                    if (num > 0) {
                        entity.subhead = "\u5171" + item.getInt("PhotoCount") + "\u4e2a";// 显示相片个数
                    } else {
                        entity.subhead = "\u6682\u65f6\u4e3a\u7a7a";
                    }
                    pageData.add(entity);
                } catch (Exception ex) {
                    Log.e("AlbumService", ex.getMessage(), ex);
                }
            }
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            pageData = null;
        }
        return pageData;
    }

    /***
     * 获取照片详情 30455
     * 
     * @param photoId
     *            照片编号
     * @return
     */
    public Photo get(long photoId) {
        // Returns null on any failure; otherwise the full photo detail including share fields.
        Photo result = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", "30455");
            m.put("PhotoId", photoId);
            // The reply object itself is the photo, so it goes straight to setValue rather than
            // through a List.
            JSONObject jo = checkValid(Transport.doPost(m));
            result = setValue(jo);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            result = null;
        }
        return result;
    }

    /**
     * 删除相册
     * 
     * @param albumid
     * @return
     */
    public Boolean deleteAlbum(long albumid) {
        Boolean flag = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            // The reply of Transport.doPost is passed through checkValid before its result is
            // read.
            m.put("CMD", "30403");
            m.put("AlbumId", albumid);
            JSONObject jo = checkValid(Transport.doPost(m));
            // The cache is cleared as soon as checkValid returns, before the success flag is read,
            // so lists are refetched even if the delete was not applied.
            clearCacheData();
            flag = isAddSuccess(jo);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            // Failure yields null here, unlike delete and updateAlbum, which return false; callers
            // must handle a null Boolean before unboxing.
            flag = null;
        }
        return flag;
    }

    /**
     * 修改相册信息
     * 
     * @return
     */
    public boolean updateAlbum(Album data) {
        boolean flag = false;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", "30402");
            m.put("AlbumId", data.getId());
            m.put("Name", data.getName());
            m.put("Description", data.getDescn());
            m.put("Privacy", data.getPermission());
            m.put("Lable", data.getLable());

            // Album edits post the five editable fields; the other album fields are not sent.
            JSONObject jo = checkValid(Transport.doPost(m));
            flag = isAddSuccess(jo);
            if (flag) {
                // Only the user album list cache is dropped on success; photo list caches are
                // kept.
                CacheDataHttp.removeCacheData(getListByUserIdCmd);
            }
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            flag = false;
        }
        return flag;
    }

    /**
     * 删除照片
     * 
     * @param photoid
     *            要删除的照片编号
     * @return
     */
    public Boolean delete(long photoid) {
        // Uses the same order as deleteAlbum: clear caches, then evaluate the reply, returning
        // false on any exception.
        Boolean flag = false;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", "30406");
            m.put("PhotoId", photoid);
            JSONObject jo = checkValid(Transport.doPost(m));
            clearCacheData();
            flag = isAddSuccess(jo);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            flag = false;
        }
        return flag;
    }

    /**
     * 转移相册
     * 
     * @param photo
     *            相片
     * @param m
     *            其他参数
     * @return
     */
    public Photo update(Photo photo, HashMap<String, Object> m) {

        // Moves or renames a photo by copying its id, target album, name and description into the
        // caller's map, which is modified in place.
        m.put("PhotoId", photo.getId());
        m.put("AlbumId", photo.getAlbumId());
        m.put("Name", photo.getPhotoName());
        m.put("Description", photo.getDescribe());
        // FileType is forced to 1 here, overwriting any value the caller put in m.
        m.put("FileType", 1);// 图片类型
        return update(m);
    }

    /**
     * 修改照片
     * 
     * @param files
     *            照片文件
     * @param photoid
     *            照片编号
     * @param photoName
     *            照片名称
     * @param describe
     *            描述
     * @param m
     *            其他参数
     * @return
     */
    public Photo update(HashSet<File> files, long photoid, String photoName,
            String describe, HashMap<String, Object> m) {
        m.put("PhotoId", photoid);
        m.put("Name", photoName);
        m.put("Description", describe);
        // The file set is passed under Data for the transport to send with the request.
        m.put("Data", files);
        // Unlike the other overload, a caller-supplied FileType is kept and 1 is only the
        // fallback.
        if (!m.containsKey("FileType")) {
            m.put("FileType", 1);
        }

        return update(m);
    }

    /**
     * 更新图片
     * 
     * @param m
     * @return
     */
    public Photo update(HashMap<String, Object> m) {
        // Returns null on failure or when isAddSuccess rejects the reply, otherwise the updated
        // photo parsed from the reply.
        Photo photo = null;
        try {
            // The CMD is written into the caller's map, so a reused map carries 30405 afterwards.
            m.put("CMD", "30405");
            JSONObject jo = checkValid(Transport.doPost(m));
            boolean flag = isAddSuccess(jo);
            if (flag) {
                // Caches are cleared only after a confirmed success, before the reply is parsed as
                // a Photo without shares.
                clearCacheData();
                photo = setValueNoShares(jo);
            }
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
        }
        return photo;
    }

    /**
     * 添加评论
     * 
     * @param photoid
     * @return
     */
    public boolean addComment(long photoid, String context) {
        boolean flag = false;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", "30407");
            m.put("PhotoId", photoid);
            // CommentId and ReplyCommentId are both sent as 0, so this only posts new top-level
            // comments.
            m.put("CommentId", 0);
            m.put("ReplyCommentId", 0);
            m.put("Content", context);
            JSONObject jo = checkValid(Transport.doPost(m));
            // Success is read directly as ResultState == 1 instead of through isAddSuccess.
            flag = jo != null && jo.optInt("ResultState") == 1;
            if (flag) {
                clearCacheData();
            }
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            flag = false;
        }
        return flag;
    }

    /**
     * 点赞 推荐相册
     * 
     * @param photoid
     * @param praise
     *            true 点赞false 取消点赞
     * @return
     */
    public synchronized HashMap<String, Object> getPraise(long photoid,
            boolean praise) {
        // Returns a map with "res" (Boolean) and "count" (Integer), or null when the request or
        // parse throws.
        HashMap<String, Object> hashmap = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            hashmap = new HashMap<String, Object>();

            // true selects the praise command and false the cancel command; the rest of the
            // request is identical.
            if (praise)
                m.put("CMD", "30418");
            else
                m.put("CMD", "30419");

            m.put("PhotoId", photoid);
            JSONObject jo = checkValid(Transport.doPost(m));
            // Both checks must pass: ResultState 1 and a RecommendNum other than -1. If either key
            // is missing, getInt throws and the method returns null rather than a false result.
            if (jo != null && jo.getInt("ResultState") == 1
                    && jo.getInt("RecommendNum") != -1) {
                clearCacheData();
                hashmap.put("res", true);
                // For a reply with ResultState 1 and RecommendNum 5, the map is res=true, count=5,
                // holding the new total for display.
                hashmap.put("count", jo.getInt("RecommendNum"));
            } else {
                // A rejected request reports count -1, the same sentinel the reply uses.
                hashmap.put("res", false);
                hashmap.put("count", -1);
            }
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            hashmap = null;
        }
        return hashmap;
    }

    /**
     * 分享照片
     * 
     * @param photoId
     * @param typeIds
     *            分享字符串id组 以逗号隔开
     * @param type
     *            分享类型对应识别
     * @return
     */
    public boolean shares(long photoId, String typeIds, int type) {
        boolean falg = false;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", "30459");
            m.put("PhotoId", photoId);
            // ReferenceIds is a comma-separated id string and ShareType tells the server which
            // kind of target the ids refer to.
            m.put("ReferenceIds", typeIds);
            m.put("ShareType", type);
            JSONObject jo = checkValid(Transport.doPost(m));
            // Sharing does not call clearCacheData, so cached lists keep their old state until
            // evicted elsewhere.
            falg = isAddSuccess(jo);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            falg = false;
        }
        return falg;
    }

    /**
     * 将结果通过循环方式加入列表
     * 
     * @param ja
     * @return
     */
    private PageData readphoto(JSONArray ja) {
        // Always returns a non-null PageData; items that throw while being read are logged and
        // left out.
        PageData dl = new PageData();
        for (int i = 0; i < ja.length(); i++) {
            try {
                JSONObject item = ja.getJSONObject(i);
                // setValue is used here, so photo lists carry share data, unlike the square and
                // school lists.
                Photo entity = setValue(item);
                dl.getList().add(entity);
            } catch (Exception ex) {
                Log.e("AlbumService", ex.getMessage(), ex);
            }
        }
        return dl;
    }

    /**
     * 适用于查看相片结果解析
     * 
     * @param item
     * @return
     */
    public Photo setValue(JSONObject item) {
        // The base fields come from setValueNoShares, which never returns null, so entity is safe
        // to update below.
        Photo entity = setValueNoShares(item);
        try {
            // A missing Shares array is logged and the photo is returned without share fields.
            JSONArray arrayList = item.getJSONArray("Shares");
            // Each entry overwrites the same four share fields, so the entity ends up holding the
            // last entry that parsed without error.
            for (int j = 0; j < arrayList.length(); j++) {
                try {
                    JSONObject temp = arrayList.getJSONObject(j);
                    entity.setShareid(temp.getLong("SharerId"));
                    entity.setSharename(temp.getString("Sharer"));
                    entity.setSharetime(temp.getString("ShareTime"));
                    entity.setShareUrl(temp.getString("SharerFace"));
                } catch (Exception ex) {
                    Log.e("AlbumService", ex.getMessage(), ex);
                }
            }
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);

        }
        return entity;
    }

    /**
     * 获取公用的参数，用于相册更新中和查看相册 改成了不要读分享列表（查看中单独读）
     * 
     * @param item
     * @return
     */
    public Photo setValueNoShares(JSONObject item) {
        // Fields are read in sequence; the first missing or mistyped key stops parsing, leaving
        // that and all later fields unset while the partly filled Photo is still returned.
        Photo entity = new Photo();
        try {
            entity.setId(item.getLong("PhotoId"));
            entity.setAlbumId(item.getLong("AlbumId"));
            entity.setPhotoName(item.getString("Name"));
            // FileType is the only optional key here, defaulting to 1 when absent.
            entity.setFileType(item.optInt("FileType", 1));
            entity.setDescribe(item.getString("Description"));
            entity.setUrl_O(item.getString("ImageUrl"));
            entity.setUrl_L(item.getString("BigImageUrl"));
            entity.setUrl_S(item.getString("SmallImageUrl"));
            entity.setUploadId(item.getLong("AdderId"));
            entity.setUploadName(item.getString("Adder"));
            entity.setUploadTime((item.getString("AddTime")));
            entity.setUploadUrl(item.getString("AdderFace"));
            entity.setClickCount(item.getInt("ClickCount"));
            entity.setReplyCount(item.getInt("ReplyCount"));
            entity.setTestimonial(item.getInt("RecommendCount"));
            entity.setCollectCount(item.getInt("CollectCount"));
            entity.setLable(item.getString("Lable"));
            entity.setIstestimonial(item.getBoolean("IsRecommend"));
            entity.setCollect(item.getBoolean("IsCollect"));
            entity.setPermission(item.getInt("Privacy"));
            // Refers is read last and, like Shares, each entry overwrites the same fields, so the
            // final valid entry is kept.
            JSONArray extList = item.getJSONArray("Refers");
            for (int j = 0; j < extList.length(); j++) {
                try {
                    JSONObject temp = extList.getJSONObject(j);
                    entity.setRefersUserId(temp.getLong("UserId"));
                    entity.setRefersName(temp.getString("Name"));
                    entity.setRefersFace(temp.getString("Face"));
                } catch (Exception ex) {
                    Log.e("AlbumService", ex.getMessage(), ex);
                }
            }
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
        }
        return entity;
    }

    /**
     * 分享相册
     * 
     * @param albumId
     * @param typeIds
     *            分享字符串id组 以逗号隔开
     * @return
     */
    public boolean shareAlbum(long albumId, String typeIds) {
        boolean falg = false;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            // Album sharing takes only the id string, without a share type, and clears no cache.
            m.put("CMD", "30461");
            m.put("AlbumId", albumId);
            m.put("ReferenceIds", typeIds);
            JSONObject jo = checkValid(Transport.doPost(m));

            falg = isAddSuccess(jo);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            falg = false;
        }
        return falg;
    }

    /***
     * 获取相册可分享班级列表
     * 
     * @param albumid
     *            相册编号
     * @return 封装相册结果列表
     */
    public ArrayList<ClassOrGroup> getShareableClass(long albumid) {
        ArrayList<ClassOrGroup> pageData = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", "30460");
            m.put("AlbumId", albumid);
            // Unlike getShareableList, only the Classes section is read, and a missing or
            // non-array value is checked for null before use.
            JSONObject jo = TransportUpdateUtils.doPost(m);
            pageData = new ArrayList<ClassOrGroup>();
            // 添加班级
            JSONArray ja_classes = jo.optJSONArray("Classes");
            // Without classes the result is an empty list, not null, which separates "nothing to
            // share to" from a failed request.
            if (ja_classes != null) {
                getItemToList(pageData, ja_classes, "ClassId", 1);
            }
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            pageData = null;
        }
        return pageData;
    }

    /**
     * 获取班级家庭相册列表数据
     * 
     * @param pagesize
     *            每页条数
     * @param pagenum
     *            页数
     * @return 封装相册结果列表
     */
    public PageData getListByClassId(int pagesize, int pagenum) {
        PageData pageData = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", getListByClassIdCmd);
            m.put("PageSize", pagesize);
            m.put("PageIndex", pagenum);
            // Uses the static current class id, so it must be set before calling.
            m.put("ClassId", UserInfoService.CurrentClassId);// 班级编号
            JSONObject jo = TransportUpdateUtils.doPost(m);

            int count = jo.optInt("Count");
            JSONArray ja = jo.getJSONArray("List");
            pageData = new PageData();
            for (int i = 0; i < ja.length(); i++) {
                try {
                    JSONObject item = ja.getJSONObject(i);
                    Album sItem = new Album();
                    sItem.setId(item.getLong("AlbumId"));
                    sItem.setPhotoCount(item.getInt("PhotoCount"));
                    sItem.setName(item.getString("Name"));
                    sItem.setDescn(item.getString("Description"));
                    sItem.setImageUrl(item.getString("ImageUrl"));
                    sItem.setLable(item.getString("Lable"));
                    // Class album rows carry the sharer's id, name, face and time, read into the
                    // share fields.
                    sItem.shareId = item.getLong("ShareId");
                    sItem.shareName = item.getString("ShareName");
                    sItem.shareFace = item.getString("SharerFace");
                    sItem.shareTime = item.getString("ShareTime");
                    // Prefers BigImageUrl over ImageUrl as the cover when the reply has one.
                    setBigImageUrl(sItem, item);
                    pageData.getList().add(sItem);
                } catch (Exception ex) {
                    Log.e("AlbumService", ex.getMessage(), ex);
                }
            }
            pageData.setRecordCount(count);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            pageData = null;
        }
        return pageData;
    }

    /**
     * 获取照片详情 30474
     * 
     * @param photoId
     *            照片编号
     * @return
     */
    public Photo getPhotoById(long photoId) {
        Photo result = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            // A different command and transport from get(), but the reply is parsed the same way,
            // with shares.
            m.put("CMD", "30474");
            m.put("PhotoId", photoId);
            JSONObject jo = TransportUpdateUtils.doPost(m);
            result = setValue(jo);
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
            handleException(ex);
            result = null;
        }
        return result;
    }

    /**
     * Replaces an album's cover URL with the item's BigImageUrl when that value is non-empty.
     * Nothing happens if either argument is null. For example, an item with ImageUrl "a" and
     * BigImageUrl "b" ends with "b", while a missing BigImageUrl leaves "a".
     */
    private void setBigImageUrl(Album album, JSONObject item) {

        if (album == null || item == null) {
            return;
        }
        try {
            String str;
            // optString returns an empty string for an absent key, and isEmpty then keeps the
            // existing URL.
            str = item.optString("BigImageUrl");
            if (!TextUtils.isEmpty(str)) {
                album.setImageUrl(str);
            }
        } catch (Exception ex) {
            Log.e("AlbumService", ex.getMessage(), ex);
        }
    }

    /**
     * 获取启动页图片列表 30473
     */
    public ArrayList<Advertise> getListActivity() {
        ArrayList<Advertise> advs = null;
        try {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("CMD", "30473");
            // Failures here are only logged, without handleException, and the method returns null
            // only if the request or the List lookup fails.
            JSONObject jo = TransportUpdateUtils.doPost(m);
            JSONArray ja = jo.getJSONArray("List");
            advs = new ArrayList<Advertise>();
            int len = ja.length();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject item = ja.getJSONObject(i);
                    Advertise sItem = new Advertise();
                    sItem.id = item.getLong("ActivityId");
                    sItem.name = item.getString("Name");
                    sItem.description = item.getString("Description");
                    sItem.imageUrl = item.getString("ImageUrl");
                    // Each image is downloaded synchronously on the calling thread, so this call
                    // can take as long as all downloads together.
                    URLConnectionDownloader.download(sItem.imageUrl);
                    // An entry is kept only if its image now exists locally, so a failed download
                    // quietly drops that item from the result.
                    if (Utils.isFileLocalExist(sItem.imageUrl)) {
                        advs.add(sItem);
                    }
                } catch (Exception ex) {
                    // Item-level errors are logged under the PanelService tag rather than
                    // AlbumService.
                    Log.e("PanelService", ex.getMessage(), ex);
                }
            }
        } catch (Exception ex) {
            Log.e("PanelService", ex.getMessage(), ex);
        }
        return advs;
    }

    /**
     * 清除张圈相关的网络缓存
     */
    public static void clearCacheData() {
        // Evicts the cached replies for the nine list and comment commands, so the next list call
        // after a change goes back to the server; the activity list command is not evicted.
        CacheDataHttp.removeCacheData(getSquareListCmd);
        CacheDataHttp.removeCacheData(getSchoolListCmd);
        CacheDataHttp.removeCacheData(getListByActivityIdCmd);
        CacheDataHttp.removeCacheData(getListByClassIdCmd);
        CacheDataHttp.removeCacheData(getListByUserIdCmd);
        CacheDataHttp.removeCacheData(getListPhotoByAlbumIdCmd);
        CacheDataHttp.removeCacheData(getListPhotoByClassIdCmd);
        CacheDataHttp.removeCacheData(getListPhotoByGroupIdCmd);
        CacheDataHttp.removeCacheData(getCommentList);
    }
}
