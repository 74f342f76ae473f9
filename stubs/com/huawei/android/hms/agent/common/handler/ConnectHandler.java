// Stand-in for the Huawei push SDK's connect callback. This is not the Huawei SDK: see HMSAgent.java.
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {

	/** Result of HMSAgent.connect: HMSAgent.RESULT_OK (0) or another HMSAgent.RESULT_* code. */
	void onConnect(int rst);
}
