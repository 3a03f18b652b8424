/*
 * Carries the settings for one video stream: player type and version, stream address, device
 * credentials, the launch component and the electronic card swipe window. The two time getters
 * take swingCardTime, read as yyyy-MM-dd HH:mm:ss, and return compact yyyyMMddHHmmss strings for
 * the start and end of the window.
 */
package com.selritia.jxhd.client.yxt.datamodel.video;

import com.selritia.jxhd.client.yxt.util.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlayInfo {
    
    public static final int SELRITIA          = 1;
    
    // HOMECA
    public static final int HOMECA            = 2;
    public static final int HOMECA_CARD       = 22;
    // JX互动
    public static final int JX                = 3;
    // HM视屏
    public static final int HM                = 4;
    
    // 播放器类型
    public int playerType;
    
    // 电子摇卡
    public boolean            isCardView      = false;
    
    // 是否可以访问(否:不可访问，是:可访问)
    public boolean            isAllowAccess   = true;
    
    // 是否可以控制权限
    public boolean            isControlPower  = false;
    
    // 摇卡有效时间（单位秒）
    public int                swingCardTimeDeviation;
    
    // 摇卡时间
    public String             swingCardTime;
    
    // 视屏的id
    public long               id;
    
    // 播放地址
    public String             url;
    
    // 设备编号
    public String             deviceNo;
    
    // 账号
    public String             account;
    
    // 密码
    public String             password;
    
    // 播放器版本
    public int                playerVersion;
    
    // 包名
    public String             compPKG;
    
    // 启动类
    public String             compCLS;
    
    // 扩展参数
    public String             exParam;
    
    // 播放器下载地址
    public String             playerDownloadUrl;
    
    public String getBeginTime() throws Exception {
        // Uses the same two patterns that getEndTime uses, so start and end come out in one
        // format.
        return Tools.formatDate(swingCardTime, "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss");
    }
    
    public String getEndTime() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Throws ParseException if swingCardTime does not match the pattern, and a null time fails
        // here as well.
        Date date = format.parse(swingCardTime);
        // Multiplying by 1000L turns the seconds offset into milliseconds in long arithmetic. For
        // example, a 300-second deviation puts the end five minutes after the swipe time.
        date = new Date(date.getTime() + swingCardTimeDeviation * 1000L);
        return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    }
}
