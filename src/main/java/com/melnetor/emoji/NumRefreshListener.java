/*
 * Callback that gets the new frame count after each frame is written.
 */
package com.melnetor.emoji;

public interface NumRefreshListener {
	
	public void OnNumRefresh(int saveImgNum);
}
