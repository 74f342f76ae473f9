// Stand-in for the JPush SDK's alias/tags callback (named cn.jpush.android.b.h where the app calls
// it). This is not the JPush SDK: see d.java.
package cn.jpush.android.b;

import java.util.Set;

public interface h {

	/**
	 * Reports the end of d.a(Context, String, Set, h): code 0 when the alias and tags were set,
	 * another code (d.RESULT_*) when not; alias and tags as they were asked for.
	 */
	void a(int code, String alias, Set<String> tags);
}
