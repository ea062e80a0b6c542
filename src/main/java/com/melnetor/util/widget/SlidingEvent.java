/*
 * Callbacks for when sliding starts and ends; the end callback receives one integer value.
 */
package com.melnetor.util.widget;

public interface SlidingEvent {
	public class SlidingMotionEvent{
		public int intParam;
	}
	void onSlidingStart();
	void onSlidingEnd(SlidingMotionEvent ev);
}
