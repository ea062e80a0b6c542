/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.WXWebpageObject): a link; valid when the URL is not
 * empty and at most 10240 characters.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	public boolean checkArgs() {
		return webpageUrl != null && webpageUrl.length() > 0 && webpageUrl.length() <= 10240;
	}
}
