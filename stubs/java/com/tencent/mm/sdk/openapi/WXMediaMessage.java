/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.WXMediaMessage): a message with its media object.
 * Valid when the media object is valid, the thumbnail is at most 32 KB, the title at most 512 and the description
 * at most 1024 characters.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public interface IMediaObject {
		public boolean checkArgs();
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	boolean checkArgs() {
		return mediaObject != null && mediaObject.checkArgs() && (thumbData == null || thumbData.length <= 32768)
				&& (title == null || title.length() <= 512) && (description == null || description.length() <= 1024);
	}
}
