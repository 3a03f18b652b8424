/*
 * Caches HTTP responses in two levels, keyed by the request parameters serialized as JSON text: an
 * in-memory LRU store of response bodies and database Cache rows, with mUrlExpiryMap as the index
 * of keys treated as cached. initCacheData must run first, because it creates both static maps and
 * seeds the index from unexpired database rows; before that, most methods hit null maps and only
 * log. getCacheData reads memory first, then the database, and copies a database hit back into
 * memory. The removal methods drop entries by exact parameters, by CMD value with an optional
 * substring, or by UI message key, updating index, memory and database together.
 */
package com.selritia.jxhd.client.yxt.transport;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.selritia.jxhd.client.yxt.datamodel.sqlite.Cache;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.NoticeService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.DbUtils;
import com.selritia.jxhd.client.yxt.util.KeyExpiryMap;
import com.selritia.jxhd.client.yxt.util.LruMemoryCache;
import com.selritia.jxhd.client.yxt.util.db.sqlite.WhereBuilder;
import com.selritia.jxhd.client.yxt.util.db.table.KeyValue;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * HTTP请求数据保存
 */
public class CacheDataHttp {

    /**
     * 默认过期时间 7天
     */
    private static final long DEFAULT_EXPIRY_TIME = 7 * 24 * 60 * 60 * 1000L;

    /**
     * 保存缓存的MAP
     */
    private static KeyExpiryMap<String, Long> mUrlExpiryMap;

    /**
     * 内存缓存
     */
    private static LruMemoryCache<String, String> mMemoryCache;

    /**
     * 数据库缓存接口
     */
    private static final DbUtils dbUtils = DbUtils.getInstance();

    /**
     * Informational logging under the CacheData tag; getCacheData and initCacheFromDB pass full
     * cache keys and response bodies to it.
     */
    public static void log(String msg)
    {
        Log.i("CacheData", msg);
    }

    /**
     * 内存缓存的比例
     */
    private static final float PERCENT = 0.08f;

    /**
     * 增加缓存
     *
     * @param paramsMap
     * @param responseData
     */
    public static void addCacheData(HashMap<String, Object> paramsMap, String responseData)
    {
        try
        {
            // The serialized parameters are the key for memory, index and database alike;
            // mapToString throws for File or HashSet values, so such requests are not cached
            // because the exception is caught below.
            String requestData = mapToString(paramsMap);

            // A blank key or blank response is not stored, so an empty body is never cached.
            if (isEmpty(requestData) || isEmpty(responseData))
            {
                return;
            }

            // Any older response held in memory for the same parameters is dropped first.
            mMemoryCache.remove(requestData);

            mMemoryCache.put(requestData, responseData);

            // Registers the key with the 7-day value, 7*24*60*60*1000 = 604,800,000 ms;
            // getCacheData only consults memory or the database for keys present in this index.
            mUrlExpiryMap.put(requestData, DEFAULT_EXPIRY_TIME);

            // The database copy keeps the response across restarts; addCacheToDB replaces any
            // existing row for the same request.
            addCacheToDB(requestData, responseData, DEFAULT_EXPIRY_TIME);

            log("addCacheData");

        } catch (Exception e)
        {
            Log.e("CacheDataError", "addCacheData", e);
        }
    }

    /**
     * 获取缓存数据
     *
     * @param paramsMap
     */
    public static JSONObject getCacheData(HashMap<String, Object> paramsMap)
    {
        // Returns null when the key is not indexed, nothing is found, the parameters hold a File
        // or HashSet, or the cached text is not a JSON object; every failure is caught and logged.
        String cache = null;
        JSONObject json = null;

        try
        {
            String requestData = mapToString(paramsMap);

            // A key missing from the index counts as a miss even if a database row still exists.
            if (mUrlExpiryMap.containsKey(requestData))
            {
                cache = mMemoryCache.get(requestData);

                if (!isEmpty(cache))
                {
                    log("getCacheData memory" + cache);

                    json = new JSONObject(cache);

                } else
                {
                    // Memory miss: getCacheFromDB only returns a row whose time is later than now,
                    // so expired rows are misses.
                    cache = getCacheFromDB(requestData);

                    if (!isEmpty(cache))
                    {
                        log("getCacheData disk" + cache);

                        // A database hit is put back into memory and re-indexed so the next read
                        // is served from memory.
                        mMemoryCache.put(requestData, cache);

                        mUrlExpiryMap.put(requestData, DEFAULT_EXPIRY_TIME);

                        json = new JSONObject(cache);

                    } else
                    {
                        // Neither level holds the data, so the key leaves the index and later
                        // reads skip the database lookup.
                        mUrlExpiryMap.remove(requestData);

                        log("getCacheData null___null");
                    }
                }
            } else
            {
                // Keeps memory in step with the index: a response without an index entry is
                // discarded.
                mMemoryCache.remove(requestData);

                log("getCacheData mUrlExpiryMap not contains " + requestData);
            }

        } catch (Exception e)
        {
            Log.e("CacheDataError", "getCacheData", e);
        }

        return json;
    }

    /**
     * 移除包含 CMD值的缓存数据
     *
     * @param cmds
     */
    public static void removeCacheData(int... cmds)
    {

        // Each cmd is handled independently; an empty array does nothing.
        for (int cmd : cmds)
        {
            removeCacheData(cmd);
        }
    }

    /**
     * Removes every entry whose key has CMD equal to cmd in either JSON form, e.g. for 20611 both
     * "CMD":20611 and "CMD":"20611".
     */
    public static void removeCacheData(int cmd)
    {
        try
        {
            String key = null;

            for (Iterator<String> iterator = mUrlExpiryMap.keySet().iterator(); iterator
                    .hasNext();)
            {
                key = iterator.next();

                if (key.indexOf("\"CMD\":" + cmd) != -1
                        || key.indexOf("\"CMD\":\"" + cmd + "\"") != -1)
                {
                    mMemoryCache.remove(key);

                    // Removing through the iterator lets the index be changed while it is being
                    // walked.
                    iterator.remove();

                    log("removeCacheByteData");
                }
            }

            // Database rows are deleted separately with LIKE patterns, which also reaches rows
            // that were never indexed.
            removeCacheInDB(cmd);

        } catch (Exception e)
        {
            Log.e("CacheDataError", "removeCacheData", e);
        }
    }

    /**
     * Like removeCacheData(int), but when subString is non-empty only keys that also contain
     * subString are removed; an empty subString removes every key for cmd.
     */
    public static void removeCacheData(int cmd, String subString)
    {
        try
        {
            String key = null;

            for (Iterator<String> iterator = mUrlExpiryMap.keySet().iterator(); iterator
                    .hasNext();)
            {
                key = iterator.next();

                String enKey = key;

                if ((enKey.indexOf("\"CMD\":" + cmd) != -1 || enKey
                        .indexOf("\"CMD\":\"" + cmd + "\"") != -1))
                {
                    // A key whose CMD matches but which lacks subString is kept.
                    if (!isEmpty(subString) && enKey.indexOf(subString) == -1)
                    {

                        log("removeCacheByteData 不空，但sub不合");

                        continue;
                    } else
                    {
                        log("removeCacheByteData 不空");
                    }

                    mMemoryCache.remove(key);

                    iterator.remove();

                    log("removeCacheByteData");
                } else
                {
                    log("removeCacheByteData 为空");
                }
            }

            // removeCacheInDB(String...) joins its pieces as %a%%b%, so a row matches only if the
            // CMD text comes before subString in the stored request; the two calls cover the
            // numeric and quoted CMD forms.
            removeCacheInDB("\"CMD\":" + cmd, subString);

            removeCacheInDB("\"CMD\":\"" + cmd + "\"", subString);

        } catch (Exception e)
        {
            Log.e("CacheDataError", "removeCacheData", e);
        }
    }

    /**
     * 移除所有缓存
     */
    public static void removeAllCacheData()
    {
        // Clears only memory and the index; database rows stay, and clearCacheData wipes those as
        // well. The null checks let this run before the maps exist, as it does on the first
        // initCacheData call.
        try
        {
            if (mMemoryCache != null)
            {
                mMemoryCache.evictAll();
            }

            if (mUrlExpiryMap != null)
            {
                mUrlExpiryMap.clear();
            }

        } catch (Exception e)
        {
            Log.e("CacheDataError", "removeAllCacheData", e);
        }
    }

    /**
     * 通过参数Map移除数据缓存
     *
     * @param paramsMap
     */
    public static void removeCacheData(HashMap<String, Object> paramsMap)
    {
        try
        {
            String mKey = null;
            for (Iterator<String> mKeys = mUrlExpiryMap.keySet().iterator(); mKeys
                    .hasNext();)
            {
                // Each matching key is removed from memory, the index and the database; a fresh
                // clone is passed for every key because isEqual2ParamsMap removes PageSize and
                // PageIndex from the map it receives, leaving the caller's map untouched.
                mKey = mKeys.next();

                // 必须判断出请求参数一模一样才移除其数据
                if (isEqual2ParamsMap(mKey, (HashMap<String, Object>) paramsMap.clone()))
                {
                    mMemoryCache.remove(mKey);

                    mKeys.remove();

                    // With a single String this resolves to the exact-match
                    // removeCacheInDB(String), not the LIKE varargs overload.
                    removeCacheInDB(mKey);

                    log("removeCacheData| " + mKey);
                }
            }

        } catch (Exception e)
        {
            Log.e("CacheDataError", "removeCacheData", e);
        }
    }

    /**
     * Decides whether a stored request string and a parameter map describe the same request,
     * ignoring PageSize and PageIndex. Returns true on identical JSON text, false when key counts
     * or key sets differ, and otherwise compares each value by its Java type. A mismatch throws
     * UnCatchException, which the catch turns into false, while any other exception yields true.
     */
    public static boolean isEqual2ParamsMap(String mRequest, HashMap<String, Object> mParamsMap)
    {
        try
        {
            // "PageSize" 以及 "PageIndex" 参数值的不同，不影响其请求
            JSONObject jo = (JSONObject) new JSONTokener(mRequest).nextValue();
            jo.remove("PageSize");
            jo.remove("PageIndex");
            // The map is changed in place, which is why callers pass a copy.
            mParamsMap.remove("PageSize");
            mParamsMap.remove("PageIndex");

            // Fast path: identical text. On the map side mapToString also drops null values and
            // the LONG_TIME_POST and LONG_TIME_UPDATE keys.
            if (TextUtils.equals(jo.toString(), mapToString(mParamsMap)))
            {
                return true;
            }

            // Equal sizes plus every map key present in jo means both sides have the same key set.
            if (mParamsMap.size() != jo.length()
                    || !containsAllKeys(jo, mParamsMap))
            {
                return false;
            }

            // A different CMD means a different request, settled before any field is compared.
            if (!TextUtils.equals(String.valueOf(mParamsMap.get("CMD")),
                    jo.getString("CMD")))
            {
                throw new UnCatchException();
            }

            int count = 0;
            Object mValue = null;
            for (String mKey : mParamsMap.keySet())
            {
                count++;

                if (mKey.equals("PageSize") || mKey.equals("PageIndex"))
                {
                    continue;
                }

                mValue = mParamsMap.get(mKey);

                // A null map value matches a JSON null.
                if (mValue == null && jo.isNull(mKey))
                {
                    continue;
                }

                // Each supported type is read through the matching JSONObject getter, which
                // coerces the stored value, e.g. a stored "5" still equals Integer 5 through
                // getInt.
                if (mValue instanceof String)
                {
                    if (!TextUtils.equals(String.valueOf(mValue), jo.getString(mKey)))
                    {
                        throw new UnCatchException();
                    }
                } else if (mValue instanceof Integer)
                {
                    if (Integer.valueOf(String.valueOf(mValue)) != jo.getInt(mKey))
                    {
                        throw new UnCatchException();
                    }
                } else if (mValue instanceof Long)
                {
                    if (Long.valueOf(String.valueOf(mValue)) != jo.getLong(mKey))
                    {
                        throw new UnCatchException();
                    }
                } else if (mValue instanceof Boolean)
                {
                    if (Boolean.valueOf(String.valueOf(mValue)) != jo.getBoolean(mKey))
                    {
                        throw new UnCatchException();
                    }
                } else if (mValue instanceof Double)
                {
                    if (Double.valueOf(String.valueOf(mValue)) != jo.getDouble(mKey))
                    {
                        throw new UnCatchException();
                    }
                } else
                {
                    // Any other value type, such as Float or a collection, counts as a mismatch.
                    throw new UnCatchException();
                }
            }

            // count grows for every map key, so it equals mParamsMap.size(), which was already
            // checked against jo.length(); reaching here means every value matched.
            if (count == jo.length())
            {
                return true;
            }

        } catch (Exception e)
        {
            if (!(e instanceof UnCatchException))
            {
                // 解析异常时视为相同
                Log.e("CacheDataError", "removeCacheData", e);
                return true;
            }
            // UnCatchException marks a genuine mismatch.
            return false;
        }

        return false;
    }

    /**
     * Builds the cache key text, skipping null values and the LONG_TIME_POST and LONG_TIME_UPDATE
     * keys so they never change the key; e.g. {CMD=20611, LONG_TIME_POST=1, Name=null} becomes
     * {"CMD":20611}. File or HashSet values throw UnCatchException, so such requests are neither
     * cached nor matched.
     */
    private static String mapToString(HashMap<String, Object> mParamsMap) throws Exception
    {
        JSONObject json = new JSONObject();
        Object mValue = null;
        for (String mKey : mParamsMap.keySet())
        {
            mValue = mParamsMap.get(mKey);

            if (mValue == null || "LONG_TIME_POST".equals(mKey) || "LONG_TIME_UPDATE".equals(mKey))
            {
                continue;
            }
            if (mValue instanceof File || mValue instanceof HashSet)
            {
                log("mapToString have file error");
                throw new UnCatchException();
            }
            json.put(mKey, mValue);
        }
        return json.toString();
    }

    /**
     * 清除所有缓存
     */
    public static void clearCacheData(Activity activity)
    {
        // Clears memory and the index, then every Cache row, because the database delete is given
        // no where clause.
        removeAllCacheData();

        removeCacheInDB();
    }

    /**
     * 用户的缓存是否要覆盖
     */
    public static void initCacheData()
    {
        // Compares the user id saved in the UserInfo preferences with the current one and clears
        // memory and index when they differ, then saves the current id, recreates both maps and
        // reseeds the index from the database.
        try
        {
            SharedPreferences sharePref = ApplicationUtils.getAppInstance()
                    .getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            // preUserId reads as 0 when no id was saved yet.
            long preUserId = sharePref.getLong("preUserId", 0);
            long currentUserId = UserInfoService.UserInfo_2.getUserId();

            if (preUserId != currentUserId)
            {
                removeAllCacheData();
            }

            sharePref.edit().putLong("preUserId", currentUserId)
                    .commit();

            // The maps are rebuilt on every call, so responses from before this call survive only
            // in the database.
            mUrlExpiryMap = new KeyExpiryMap<String, Long>();

            mMemoryCache = new LruMemoryCache<String, String>(PERCENT);

            // Seeding writes into the new mUrlExpiryMap, so it must follow its creation.
            initCacheFromDB();

        } catch (Exception e)
        {
            Log.e("CacheDataError", "initCacheData", e);
        }
    }

    /**
     * 将可用的Cache从DB中初始放入MAP
     */
    private static void initCacheFromDB()
    {
        try
        {
            // Expired rows go first; this where clause holds only the time condition, without the
            // appendUserServer filter the other queries use.
            removeCacheInDBOverDue();

            WhereBuilder where = new WhereBuilder();
            where.appendUserServer();

            // Only request keys are indexed here; responses are read from the database when
            // getCacheFromDB needs them.
            List<Cache> listCache = dbUtils.findAll(Cache.class, where);
            log("listCache.size= " + listCache.size());
            for (Cache cache : listCache)
            {
                // Rows with an empty request or response are skipped.
                if (!isEmpty(cache))
                {
                    mUrlExpiryMap.put(cache.getRequest(), DEFAULT_EXPIRY_TIME);
                    log("initCacheFromDB cache= " + cache.getRequest());
                }
            }

        } catch (Exception e)
        {
            Log.e("CacheDataError", "addCacheData", e);
        }
    }

    /**
     * 增加缓存
     *
     * @param requestData
     * @param responseData
     */
    private static void addCacheToDB(String requestData, String responseData, long expiry)
    {
        try
        {
            if (isEmpty(requestData) || isEmpty(responseData))
            {
                return;
            }

            WhereBuilder where = new WhereBuilder();
            where.appendUserServer().append(new KeyValue("request", requestData), "=");

            // Deleting the existing row for this request before saving keeps one row per request
            // under this filter.
            dbUtils.delete(Cache.class, where);

            Cache cache = new Cache(requestData, responseData, expiry);

            dbUtils.saveBindingId(cache);

        } catch (Exception e)
        {
            Log.e("CacheDataError", "addCacheData", e);
        }
    }

    /**
     * 获取缓存
     *
     * @param requestData
     */
    private static String getCacheFromDB(String requestData)
    {
        String response = null;

        try
        {
            WhereBuilder where = new WhereBuilder();
            where.appendUserServer()
                    .append(new KeyValue("request", requestData), "=")
                    .append(new KeyValue("time", new Date()), ">");

            // Only rows whose time is later than now match, and the first one by time ordering is
            // used; null is returned on a miss or an error.
            Cache cache = dbUtils.findFirst(Cache.class, where, "time", true);
            if (cache != null)
            {
                response = cache.getResponse();
            }

        } catch (Exception e)
        {
            Log.e("CacheDataError", "addCacheData", e);
        }

        return response;
    }

    /**
     * 删除某个cache
     *
     * @param requestData
     */
    public static void removeCacheInDB(String requestData)
    {
        // Exact match on the request column.
        WhereBuilder where = new WhereBuilder();
        where.appendUserServer().append(new KeyValue("request", requestData), "=");

        removeCacheInDB(where);
    }

    /**
     * 删除含包某CMD的Cache
     *
     * @param cmd
     */
    private static void removeCacheInDB(int cmd)
    {
        // Two LIKE deletes cover the numeric and quoted CMD forms.
        WhereBuilder where = new WhereBuilder();
        where.appendUserServer().append(new KeyValue("request", "%\"CMD\":" + cmd + "%"), "like");

        removeCacheInDB(where);

        WhereBuilder whereStr = new WhereBuilder();
        whereStr.appendUserServer().append(
                new KeyValue("request", "%\"CMD\":\"" + cmd + "\"%"), "like");

        removeCacheInDB(whereStr);
    }

    /**
     * Builds one LIKE pattern by wrapping each piece in %, e.g. ("a","b") gives %a%%b%, which
     * requires the pieces in that order.
     */
    public static void removeCacheInDB(String... str)
    {
        StringBuffer term = new StringBuffer();

        for (String tm : str)
        {
            term.append("%").append(tm).append("%");
        }

        WhereBuilder where = new WhereBuilder();
        where.appendUserServer().append(new KeyValue("request", term.toString()), "like");

        removeCacheInDB(where);
    }

    /**
     * 删除过期的Cache
     */
    private static void removeCacheInDBOverDue()
    {
        WhereBuilder where = new WhereBuilder();

        where.append(new KeyValue("time", new Date()), "<");

        removeCacheInDB(where);
    }

    /**
     * 删除Cache
     */
    private static void removeCacheInDB(WhereBuilder where)
    {
        // Failures are only logged, so callers cannot tell whether rows were removed.
        try
        {
            dbUtils.delete(Cache.class, where);

        } catch (Exception e)
        {
            Log.e("CacheDataError", "addCacheData", e);
        }
    }

    /**
     * 清除所有Cache
     */
    private static void removeCacheInDB()
    {
        try
        {
            dbUtils.delete(Cache.class, null);

        } catch (Exception e)
        {
            Log.e("CacheDataError", "addCacheData", e);
        }
    }

    /**
     * 点击后 某个种类的 数据刷新
     *
     * @param msgKey
     */
    public static void removeCacheData(String msgKey)
    {
        // Maps a UI message key to the CMD codes whose cached responses must be refreshed; notice
        // codes come from NoticeService rather than a fixed list, and unknown keys return without
        // removing anything.
        int[] listCmds = null;

        if ("notice".equals(msgKey))
        {
            listCmds = NoticeService.getListCmd().getDependency();

        } else if ("sms".equals(msgKey) || "smsPerformance".equals(msgKey))
        {
            listCmds = new int[]{20611, 21033};

        } else if ("grade".equals(msgKey))
        {
            listCmds = new int[]{20301, 20311};

        } else if ("card".equals(msgKey))
        {
            listCmds = new int[]{40104, 40103};

        } else if ("information".equals(msgKey) || "information_item".equals(msgKey))
        {
            listCmds = new int[]{21303};

        } else if ("curriculum".equals(msgKey))
        {
            listCmds = new int[]{30301, 30302};

        } else if ("work".equals(msgKey))
        {
            listCmds = new int[]{21107};

        } else if ("classAttendance".equals(msgKey)
                || "classPerformance".equals(msgKey))
        {
            listCmds = new int[]{20719};
        } else
        {
            return;
        }

        CacheDataHttp.removeCacheData(listCmds);
    }

    /**
     * 得到当前内存中Cache缓存个数
     */
    public static int getCacheSize()
    {
        int size = 0;

        try
        {
            // Counts indexed keys, not memory entries; returns 0 before initCacheData because the
            // null map's exception is caught.
            size = mUrlExpiryMap.size();

        } catch (Exception e)
        {
            Log.e("CacheDataError", "addCacheData", e);
        }

        return size;
    }

    private static boolean isEmpty(String str)
    {
        return TextUtils.isEmpty(str);
    }

    /**
     * A row is unusable if its request or its response is empty.
     */
    private static boolean isEmpty(Cache cache)
    {
        return TextUtils.isEmpty(cache.getRequest())
                || TextUtils.isEmpty(cache.getResponse());
    }

    /**
     * True when every map key exists in jo; extra JSON keys are not checked, which is why the
     * caller compares sizes first.
     */
    private static boolean containsAllKeys(JSONObject jo, HashMap<String, Object> map)
    {
        for (String key : map.keySet())
        {
            if (!jo.has(key))
            {
                return false;
            }
        }
        return true;
    }
}
