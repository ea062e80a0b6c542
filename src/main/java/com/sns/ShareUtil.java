package com.sns;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.melnetor.hz.amusedface.R;
import com.renn.rennsdk.RennClient;
import com.renn.rennsdk.RennExecutor;
import com.renn.rennsdk.param.PutPhotoParam;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXEmojiObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.keep.AccessTokenKeeper;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.twitter.Twitter;

/**
 * The app's wrapper over the share SDKs: the app keys, and one call per kind of share. The answers go to the
 * listeners given; WeChat answers through the app's WXEntryActivity.
 */
public class ShareUtil {
	public static final String APP_ID_QQ = "qq-app-id";
	public static final String CONSUMER_KEY_SINA = "sina-app-key";
	public static final String APP_SECRECT_SINA = "sina-app-secret";
	public static final String REDIRECT_URL = "http://www.sns-redirect.example/sina";
	public static final String APP_ID_WX = "wechat-app-id";
	/** the app's own Sina account, followed by snsAttEmojiSinaWeibo */
	private static final String SINA_SCREEN_NAME = "sina-app-account";

	private static ShareUtil sShareUtil;
	private Context mContext;

	/**
	 * The context may be null while an activity is being built; the last non-null one is kept.
	 */
	public static synchronized ShareUtil getInstance(Context ctx) {
		if (sShareUtil == null) {
			sShareUtil = new ShareUtil();
		}
		if (ctx != null) {
			sShareUtil.mContext = ctx.getApplicationContext();
		}
		return sShareUtil;
	}

	public Weibo getWeibo() {
		return Weibo.getInstance(CONSUMER_KEY_SINA, REDIRECT_URL);
	}

	/** Posts text with the picture at filePath, with the kept Sina token. */
	public void snsUploadPicSina(Activity act, String text, String filePath, RequestListener listener) {
		new StatusesAPI(AccessTokenKeeper.readAccessToken(act)).upload(text, filePath, null, null, listener);
	}

	/** Makes the signed-in user follow the app's Sina account. */
	public void snsAttEmojiSinaWeibo(Activity act, RequestListener listener) {
		new FriendshipsAPI(AccessTokenKeeper.readAccessToken(act)).create(SINA_SCREEN_NAME, listener);
	}

	public void snsUploadPicRenren(Activity act, File file, String desc, RennExecutor.CallBack callBack) {
		PutPhotoParam param = new PutPhotoParam();
		param.setFile(file);
		param.setDescription(desc);
		RennClient.getInstance(act).getRennService().sendAsynRequest(param, callBack);
	}

	public void snsSendLinkToFaceBook(Activity act, PlatformActionListener listener, String text, String url, String title) {
		Platform.ShareParams params = new Platform.ShareParams();
		params.setText(text);
		params.setUrl(url);
		params.setTitle(title);
		Platform facebook = new Facebook(act);
		facebook.setPlatformActionListener(listener);
		facebook.share(params);
	}

	public void snsSendLinkToTwitter(Activity act, PlatformActionListener listener, String text) {
		Platform.ShareParams params = new Platform.ShareParams();
		params.setText(text);
		Platform twitter = new Twitter(act);
		twitter.setPlatformActionListener(listener);
		twitter.share(params);
	}

	public boolean isWxInstalled() {
		return getWXAPI().isWXAppInstalled();
	}

	/**
	 * Sends the link to WeChat Moments; needRecycle recycles thumb once it is encoded.
	 * Returns whether the request went to WeChat.
	 */
	public boolean snsUploadWebPageWechatFG(Activity act, String url, Bitmap thumb, boolean needRecycle) {
		return snsUploadWebPageWechatFG(act, url, Util.bmpToByteArray(thumb, needRecycle), needRecycle, null);
	}

	/**
	 * As the Bitmap form, with the thumbnail already encoded (needRecycle has nothing left to recycle) and desc
	 * as the description (may be null).
	 */
	public boolean snsUploadWebPageWechatFG(Activity act, String url, byte[] thumb, boolean needRecycle, String desc) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = act.getString(R.string.share_wechatFG_Title);
		msg.description = desc;
		msg.thumbData = thumb;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		return getWXAPI().sendReq(req);
	}

	/** Sends the GIF at filePath to a WeChat chat as an emoji, with a PNG thumbnail. */
	public void snsUploadPicWeChatFriend(Activity act, String filePath, byte[] thumb) {
		WXEmojiObject emoji = new WXEmojiObject();
		emoji.emojiPath = filePath;
		WXMediaMessage msg = new WXMediaMessage(emoji);
		msg.thumbData = thumb;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("emoji");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		getWXAPI().sendReq(req);
	}

	/** Answers WeChat's request for a message (its transaction) with the GIF at gifPath as an emoji. */
	public void snsWXpluginUploadPic(Activity act, String gifPath, Bitmap thumb, String transaction) {
		WXEmojiObject emoji = new WXEmojiObject();
		emoji.emojiPath = gifPath;
		WXMediaMessage msg = new WXMediaMessage(emoji);
		msg.thumbData = Util.bmpToByteArray(thumb, false);
		GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
		resp.transaction = transaction;
		resp.message = msg;
		getWXAPI().sendResp(resp);
	}

	private IWXAPI getWXAPI() {
		return WXAPIFactory.createWXAPI(mContext, APP_ID_WX);
	}

	private String buildTransaction(String type) {
		return type + System.currentTimeMillis();
	}
}
