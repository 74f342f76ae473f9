// Stand-in for the EspTouch library's result, IEsptouchResult. This is not the EspTouch library:
// see EsptouchTask.java.
package com.espressif.iot.esptouch;

public interface IEsptouchResult {

	/** Whether the box answered. */
	boolean isSuc();

	/** Whether the task was cancelled before the box answered. */
	boolean isCancelled();
}
