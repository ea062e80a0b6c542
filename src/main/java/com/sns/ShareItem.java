package com.sns;

import android.content.Context;

import com.melnetor.hz.amusedface.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * One button of the share list: its id (read by the share screens' onClick), icon and label.
 */
public enum ShareItem {
	EVENT(65553, R.drawable.songhongbao_anim1, R.string.share_sina_event),
	SINA(65540, R.drawable.sina, R.string.share_shareto_weibo),
	WECHATGP(65539, R.drawable.wechat_friendgroup, R.string.share_shareto_wechatfg),
	WECHAT(65538, R.drawable.wechat_friend, R.string.share_sendto_wechat),
	QQ(65537, R.drawable.qq, R.string.share_sendto_qq),
	QZONE(65542, R.drawable.qzone, R.string.share_shareto_qzone),
	TCWEIBO(65541, R.drawable.tencentweib, R.string.share_shareto_tcweibo),
	RENREN(65543, R.drawable.renren_new, R.string.share_shareto_renren),
	FACEBOOK(65544, R.drawable.facebook, R.string.share_shareto_facebook),
	TWITTER(65545, R.drawable.twitter, R.string.share_shareto_twitter),
	OTHER(65552, R.drawable.icn_share_sharemore, R.string.share_shareto_more);

	private final int mId;
	private final int mIcon;
	private final int mTextId;

	private ShareItem(int id, int icon, int textId) {
		mId = id;
		mIcon = icon;
		mTextId = textId;
	}

	public int getId() {
		return mId;
	}

	public int getIcon() {
		return mIcon;
	}

	public int getTextId() {
		return mTextId;
	}

	/**
	 * Every platform in the order declared above, without the Event item; "Other" comes last.
	 */
	public static List<ShareItem> sortedValues(Context ctx) {
		return sortedValues(ctx, false);
	}

	/**
	 * As sortedValues(ctx), with the Event item first when event is set.
	 */
	public static List<ShareItem> sortedValues(Context ctx, boolean event) {
		List<ShareItem> list = new ArrayList<ShareItem>(Arrays.asList(values()));
		if (!event)
			list.remove(EVENT);
		return list;
	}

	/**
	 * As sortedValues(ctx, fromFaceWarp), showing the Event item only from the first date and hour (month 1-12)
	 * until the second.
	 */
	public static List<ShareItem> sortedValues(Context ctx, boolean fromFaceWarp, int y1, int m1, int d1, int h1,
			int y2, int m2, int d2, int h2) {
		Calendar start = Calendar.getInstance();
		start.set(y1, m1 - 1, d1, h1, 0, 0);
		Calendar end = Calendar.getInstance();
		end.set(y2, m2 - 1, d2, h2, 0, 0);
		Calendar now = Calendar.getInstance();
		return sortedValues(ctx, fromFaceWarp && now.after(start) && now.before(end));
	}
}
