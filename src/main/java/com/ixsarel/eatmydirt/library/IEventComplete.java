/*
 * Callback receiving an EventType code and its untyped result.
 */
package com.ixsarel.eatmydirt.library;

public interface IEventComplete {
	
	public void onEventComplete(int eventType, Object result);

}
