/*
 * Plain stand-in for the JPush (cn.jpush.android.api) SDK, which is not available here.
 * It does no pushing: this is only the callback type of JPushInterface.setAliasAndTags.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	/**
	 * @param responseCode
	 *            0 on success
	 */
	void gotResult(int responseCode, String alias, Set<String> tags);
}
