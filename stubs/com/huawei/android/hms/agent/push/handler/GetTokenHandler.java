// Stand-in for the Huawei push SDK's token request callback. This is not the Huawei SDK: see
// HMSAgent.java.
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {

	/**
	 * Result of HMSAgent.Push.getToken: HMSAgent.RESULT_OK (0) when the token was asked for (it
	 * then reaches the app through PushReceiver.onToken) or another HMSAgent.RESULT_* code.
	 */
	void onResult(int rtnCode);
}
