/*
 * Holds the process-wide application object and initialises push libraries at start-up. It also
 * keeps a list of open activities so exitApp can finish them all and end the process.
 */
package com.yl.ylapp;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import cn.jpush.android.api.JPushInterface;

import com.huawei.android.hms.agent.HMSAgent;

import java.util.LinkedList;
import java.util.List;

public class YLApplication extends Application {

	private List<Activity> activities = new LinkedList<Activity>();

	private static YLApplication instance;

	/**
	 * Unlike getInstance, this never creates an object; it throws NullPointerException until
	 * onCreate has stored the instance.
	 */
	public static YLApplication requireInstance() {
		if (instance != null) {
			return instance;
		}
		throw new NullPointerException("YLApplication instance is null, "
				+ "please register in AndroidManifest.xml first");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// HMSAgent is initialised only when the lowercased manufacturer name matches; JPush is set
		// up on every device.
		if (Build.MANUFACTURER.toLowerCase().equals("huawei")) {
			HMSAgent.init(this);
		}
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
	}

	public static YLApplication getInstance() {
		if (null == instance) {
			instance = new YLApplication();
		}
		return instance;

	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		if (activity != null)
			activities.remove(activity);
	}

	public void exitApp() {
		for (Activity act : activities) {
			if (act != null) {
				act.finish();
			}
		}
		System.exit(0);
	}

}
