/*
 * Callback shaped like IEventComplete, kept separate so a listener can implement both.
 */
package com.ixsarel.eatmydirt.library;

public interface IEventRefreshComplete {
	
	public void onEventRefreshComplete(int eventType, Object result);

}
