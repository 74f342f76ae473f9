// Stand-in for the JPush SDK's alias/tags callback, TagAliasCallback. This is not the JPush SDK:
// see JPushInterface.java.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	/**
	 * Reports the end of JPushInterface.setAliasAndTags: code 0 when the alias and tags were set,
	 * another code (JPushInterface.RESULT_*) when not; alias and tags as they were asked for.
	 */
	void gotResult(int code, String alias, Set<String> tags);
}
