/*
 * Wraps the video server commands: sharing a video with classes, uploading videos, creating
 * categories, paging videos and categories, listing devices, and fetching play info for a device.
 * Each method fills a HashMap whose CMD entry selects the command and posts it through Transport
 * with checkValid, or through TransportUpdateUtils, which returns parsed JSON. The reply becomes a
 * Boolean, a PageData of items or a PlayInfo. List methods skip malformed entries but return null
 * when the request or its List array fails. Class and school ids are read from static fields of
 * UserInfoService.
 */
package com.selritia.jxhd.client.yxt.service;

import android.util.Log;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.video.Device;
import com.selritia.jxhd.client.yxt.datamodel.video.PlayInfo;
import com.selritia.jxhd.client.yxt.datamodel.video.Video;
import com.selritia.jxhd.client.yxt.datamodel.video.VideoCategory;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.transport.TransportUpdateUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoService extends BaseService {

	/**
	 * The categoryId argument is sent as VideoId and classid as a single ClassIds string. The
	 * result is isAddSuccess, or false after logging and handleException.
	 */
	public Boolean submitShare(long categoryId,String classid) {
		try {
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("CMD", "30507");
			map.put("VideoId", categoryId);
			map.put("ClassIds",classid);
			JSONObject jsonObject = checkValid(Transport.doPost(map));
			return isAddSuccess(jsonObject);
		} catch (Exception e) {
			Log.e("WorkDataService", e.getMessage(), e);
			handleException(e);
			return false;
		}
	}

	/**
	 * 上传视频
	 * 
	 * @param name
	 * @param path 上传文件路径
	 * @param categoryId
	 * @return
	 */
	public Boolean update(String name, final String path,long categoryId) {
		try {
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("CMD", "30504");
			// VideoId 0 is sent with categoryId as TypeId and the file at path as the Data entry;
			// a null path throws inside the try and yields false.
			map.put("VideoId", 0);
			map.put("TypeId", categoryId);
			map.put("Name", name);
			map.put("Data", new File(path));
			JSONObject jsonObject = checkValid(Transport.doPost(map));
			return isAddSuccess(jsonObject);
		} catch (Exception e) {
			Log.e("VideoService", e.getMessage(), e);
			handleException(e);
			return false;
		}
	}
	
	 /**
     * 获取视频分享的班级数据
     *
     * @param categoryId 
     * @return 
     */
    public PageData getShareList(long categoryId) {
        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("CMD", "30506");
            // Builds one Video per class: ClassId goes through setGradeNumb, ClassName becomes the
            // name and ShareStatus the share flag. No record count is set, and a missing List
            // returns null after handleException.
            map.put("VideoId", categoryId);
            JSONObject jsonObject = checkValid(Transport.doPost(map));
            JSONArray array = jsonObject.getJSONArray("List");
            PageData pageData = new PageData();
            Video video;
            JSONObject object;
            int jsonArrayLength = array.length();
            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    object = array.getJSONObject(i);
                    video = new Video();
                    video.setGradeNumb(object.getLong("ClassId"));
                    video.setName(object.getString("ClassName"));
                    video.setShare(object.getBoolean("ShareStatus"));
                    pageData.getList().add(video);
                } catch (Exception e) {
                    Log.e("AlbumService", e.getMessage(), e);
                }
            }
            return pageData;
        } catch (Exception e) {
            Log.e("AlbumService", e.getMessage(), e);
            handleException(e);
            return null;
        }
    }

    /**
     * 获取视频列表
     *
     * @param pageSize
     * @param pageIndex
     * @param categoryId
     * @return
     */
    public PageData getList(int pageSize, int pageIndex, long categoryId) {
        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("CMD", "30503");
            map.put("PageSize", pageSize);
            map.put("PageIndex", pageIndex);
            // categoryId is sent as AlbumId, and each entry's lowercase typeId becomes the video's
            // category id.
            map.put("AlbumId", categoryId);
            JSONObject jsonObject = checkValid(Transport.doPost(map));
            // Count is the server total, 0 when missing, and is stored as the record count no
            // matter how many entries parse. For example, Count 25 stays 25 even if one of ten
            // entries on the page is skipped.
            int count = jsonObject.optInt("Count");
            JSONArray array = jsonObject.getJSONArray("List");
            PageData pageData = new PageData();
            Video video;
            JSONObject object;
            int jsonArrayLength = array.length();
            for (int i = 0; i < jsonArrayLength; i++) {
                // An entry missing any field read below, or holding a wrong type, is logged and
                // skipped without stopping the loop.
                try {
                    object = array.getJSONObject(i);
                    video = new Video();
                    video.setId(object.getLong("VideoId"));
                    video.setCategoryId(object.getLong("typeId"));
                    video.setName(object.getString("Name"));
                    video.setDescription(object.getString("Description"));
                    video.setUrl(object.getString("WebPath"));
                    video.setImageUrl(object.getString("ScreenShootUrl"));
                    video.setUploaderId(object.getLong("AdderId"));
                    video.setUploaderName(object.getString("AdderName"));
                    video.setUploadTime(object.getString("AddTime"));
                    pageData.getList().add(video);
                } catch (Exception e) {
                    Log.e("VideoService", e.getMessage(), e);
                }
            }
            pageData.setRecordCount(count);
            return pageData;
        } catch (Exception e) {
            Log.e("VideoService", e.getMessage(), e);
            handleException(e);
            return null;
        }
    }

    /**
     * 获取班级视频列表
     *
     * @param pageSize
     * @param pageIndex
     * @return
     */
    public PageData getClassVideoList(int pageSize, int pageIndex) {
        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("CMD", "30505");
            map.put("PageSize", pageSize);
            map.put("PageIndex", pageIndex);
            // Uses the class currently selected in UserInfoService. Unlike the album query, typeId
            // is not read here, so the category id is not set on these videos.
            map.put("ClassId", UserInfoService.CurrentClassId);
            JSONObject jsonObject = checkValid(Transport.doPost(map));
            int count = jsonObject.optInt("Count");
            JSONArray array = jsonObject.getJSONArray("List");
            PageData pageData = new PageData();
            Video video;
            JSONObject object;
            int jsonArrayLength = array.length();
            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    object = array.getJSONObject(i);
                    video = new Video();
                    video.setId(object.getLong("VideoId"));
                    video.setName(object.getString("Name"));
                    video.setDescription(object.getString("Description"));
                    video.setUrl(object.getString("WebPath"));
                    video.setImageUrl(object.getString("ScreenShootUrl"));
                    video.setUploaderId(object.getLong("AdderId"));
                    video.setUploaderName(object.getString("AdderName"));
                    video.setUploadTime(object.getString("AddTime"));
                    pageData.getList().add(video);
                } catch (Exception e) {
                    Log.e("VideoService", e.getMessage(), e);
                }
            }
            pageData.setRecordCount(count);
            return pageData;
        } catch (Exception e) {
            Log.e("VideoService", e.getMessage(), e);
            handleException(e);
            return null;
        }
    }

    /**
     * 获取视频分类列表
     *
     * @param pageSize
     * @param pageIndex
     * @return
     */
    public PageData getList(int pageSize, int pageIndex) {
        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();

            // Returns VideoCategory items, not Video; TypeId, Description, VideoCount, Name and
            // CoverLogo are all required in each entry.
            map.put("CMD", "30501");
            map.put("PageSize", pageSize);
            map.put("PageIndex", pageIndex);
            JSONObject jsonObject = checkValid(Transport.doPost(map));
            int count = jsonObject.optInt("Count");
            JSONArray array = jsonObject.getJSONArray("List");
            PageData pageData = new PageData();
            VideoCategory videoAlbum;
            JSONObject object;
            int jsonArrayLength = array.length();
            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    object = array.getJSONObject(i);
                    videoAlbum = new VideoCategory();
                    videoAlbum.setId(object.getLong("TypeId"));
                    videoAlbum.setDescn(object.getString("Description"));
                    videoAlbum.setVideoCount(object.getInt("VideoCount"));
                    videoAlbum.setName(object.getString("Name"));
                    videoAlbum.setCoverUrl(object.getString("CoverLogo"));
                    pageData.getList().add(videoAlbum);
                } catch (Exception e) {
                    Log.e("VideoService", e.getMessage(), e);
                }
            }
            pageData.setRecordCount(count);
            return pageData;
        } catch (Exception e) {
            Log.e("VideoService", e.getMessage(), e);
            handleException(e);
            return null;
        }
    }

    /**
     * 保存视频分类
     *
     * @param category
     * @return
     */
    public Boolean update(VideoCategory category) {
        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("CMD", "30502");
            // TypeId 0 is sent with the category's name and description; no other fields of the
            // category are sent.
            map.put("TypeId", 0);
            map.put("Name", category.getName());
            map.put("Description", category.getDescn());

            JSONObject jsonObject = checkValid(Transport.doPost(map));
            return isAddSuccess(jsonObject);
        } catch (Exception e) {
            Log.e("VideoService", e.getMessage(), e);
            handleException(e);
            return false;
        }
    }

    // 获取监控设备列表
    public PageData getWatchList(int pageSize, int pageIndex) {
        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("CMD", "40201");
            // The request carries only CMD. In the reply, DeviceId becomes the device name,
            // UserName the user name and Password the password. No record count is set.
            JSONObject jsonObject = TransportUpdateUtils.doPost(map);
            JSONArray array = jsonObject.getJSONArray("List");
            PageData pageData = new PageData();
            Device device;
            JSONObject object;
            int jsonArrayLength = array.length();
            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    object = array.getJSONObject(i);
                    device = new Device();
                    device.setDeviceName(object.getString("DeviceId"));
                    device.setUsername(object.getString("UserName"));
                    device.setPassword(object.getString("Password"));
                    pageData.getList().add(device);
                } catch (Exception e) {
                    Log.e("VideoService", e.getMessage(), e);
                }
            }
            return pageData;
        } catch (Exception e) {
            Log.e("VideoService", e.getMessage(), e);
            handleException(e);
            return null;
        }
    }

    public PageData getHMVideoList() {
        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("CMD", 40202);
            // Same flow as the watch list, but Name and Account become the device name and user
            // name.
            JSONObject jsonObject = TransportUpdateUtils.doPost(map);
            JSONArray array = jsonObject.getJSONArray("List");
            PageData pageData = new PageData();
            Device device;
            JSONObject object;
            int jsonArrayLength = array.length();
            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    object = array.getJSONObject(i);
                    device = new Device();
                    device.setDeviceName(object.getString("Name"));
                    device.setUsername(object.getString("Account"));
                    device.setPassword(object.getString("Password"));
                    pageData.getList().add(device);
                } catch (Exception e) {
                    Log.e("VideoService", e.getMessage(), e);
                }
            }
            return pageData;
        } catch (Exception e) {
            Log.e("VideoService", e.getMessage(), e);
            handleException(e);
            return null;
        }
    }
    
    /**
     * 获取省平台的RTSP视频设备列表
     * @return
     */
    public PageData getRtspVideoList() {
        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("CMD", 40203);
            // Filtered by the current school id from UserInfoService. Every field is read with opt
            // methods, so entries missing fields are kept with empty strings or 0 rather than
            // skipped.
            map.put("OrganizationId", UserInfoService.CurrentSchoolId); 
            JSONObject jsonObject = TransportUpdateUtils.doPost(map);
            JSONArray array = jsonObject.getJSONArray("List");
            PageData pageData = new PageData();
            Device device;
            JSONObject object;
            int jsonArrayLength = array.length();
            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    object = array.getJSONObject(i);
                    device = new Device();
                    device.setDeviceName(object.optString("Name"));
                    device.setIp(object.optString("RTSP"));
                    device.schoolName = object.optString("SchoolName");
                    device.deviceId = object.optLong("DeviceId");
                    pageData.getList().add(device);
                } catch (Exception e) {
                    Log.e("VideoService", e.getMessage(), e);
                }
            }
            return pageData;
        } catch (Exception e) {
            Log.e("VideoService", e.getMessage(), e);
            handleException(e);
            return null;
        }
    }

    /**
     * 根据设备ID获取网络视频播放信息
     *
     * @param Id
     * @return
     * @throws Exception
     */
    public PlayInfo getUrlByDeviceId(long Id) throws Exception {
        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();

            // Any failed request or validation is logged and returns null instead of propagating,
            // so callers must check for null.
            map.put("CMD", 40204);
            map.put("DeviceId", Id);
            JSONObject jsonObject = checkValid(Transport.doPost(map));
            PlayInfo playInfo = new PlayInfo();
            playInfo.id = Id;
            // PlayerType defaults to 1, HasControlPower to false, and IsAllowAccess to the value
            // PlayInfo already holds. Other missing strings become empty, and PlayerVersion
            // becomes 0.
            playInfo.playerType = jsonObject.optInt("PlayerType", 1);
            playInfo.deviceNo = jsonObject.optString("DeviceNo");
            playInfo.url = jsonObject.optString("VideoUrl");
            playInfo.isControlPower = jsonObject.optBoolean("HasControlPower",
                    false);
            playInfo.isAllowAccess = jsonObject.optBoolean(
                    "IsAllowAccess", playInfo.isAllowAccess);
            playInfo.exParam = jsonObject.optString("ExParam");
            playInfo.playerDownloadUrl = jsonObject.optString("PlayerUrl");
            playInfo.playerVersion = jsonObject.optInt("PlayerVersion");
            playInfo.compPKG = jsonObject.optString("CompPKG");
            playInfo.compCLS = jsonObject.optString("CompCLS");
            playInfo.account = jsonObject.optString("Account");
            playInfo.password = jsonObject.optString("Password");
            return playInfo;
        } catch (Exception e) {
            Log.e("VideoService", e.getMessage(), e);
            return null;
        }
    }
}
