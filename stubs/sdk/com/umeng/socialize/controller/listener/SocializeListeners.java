/*
 * Plain stand-in for the Umeng social (com.umeng.socialize) SDK, which is not available here.
 * It does no sharing: this only holds the share listener type the app passes around.
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

	public interface SnsPostListener {
		void onStart();

		void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
	}
}
