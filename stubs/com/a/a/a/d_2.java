// Stand-in for the EspTouch library's result (named com.a.a.a.d_2 where the app calls it). This is
// not the EspTouch library: see b_2.java.
package com.a.a.a;

public class d_2 {

	private final boolean success;
	private final boolean cancelled;

	d_2(boolean success, boolean cancelled) {
		this.success = success;
		this.cancelled = cancelled;
	}

	/** Whether the box answered. */
	public boolean a() {
		return success;
	}

	/** Whether the task was cancelled before the box answered. */
	public boolean c() {
		return cancelled;
	}
}
