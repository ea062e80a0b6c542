/*
 * Stand-in for the Sina Weibo Android SDK v2 (com.weibo.sdk.android.WeiboDialogError): an error of the sign-in
 * page. The stand-in sign-in never fails this way.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
}
