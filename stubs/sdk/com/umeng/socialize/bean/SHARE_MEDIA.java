/*
 * Plain stand-in for the Umeng social (com.umeng.socialize) SDK, which is not available here.
 * It does no sharing: this is only the platform type its share listener names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
}
