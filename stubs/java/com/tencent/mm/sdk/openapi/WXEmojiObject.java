/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.WXEmojiObject): an emoji (GIF) file; valid when the
 * file is readable, not empty and at most 10 MB.
 */
package com.tencent.mm.sdk.openapi;

import java.io.File;

public class WXEmojiObject implements WXMediaMessage.IMediaObject {
	public String emojiPath;

	/**
	 * Only emojiPath counts here, unlike the WeChat SDK, whose WXEmojiObject also accepts
	 * emojiData bytes.
	 */
	public boolean checkArgs() {
		if (emojiPath == null) {
			return false;
		}
		File f = new File(emojiPath);
		return f.isFile() && f.canRead() && f.length() > 0 && f.length() <= 10 * 1024 * 1024;
	}
}
