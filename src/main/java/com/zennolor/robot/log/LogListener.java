/*
 * Declares one callback, logChanged, which receives a change as a String.
 */
package com.zennolor.robot.log;

public interface LogListener {
	public void logChanged(String changeLog);
}
