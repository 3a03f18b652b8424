/*
 * Plain stand-in for the Umeng social (com.umeng.socialize) SDK, which is not available here.
 * It does no sharing: this is only the entity type its share listener reports.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
