package com.sns;

/**
 * App keys of the Renren sign-in.
 */
public class SnsProperties {
	public static final String RENREN_APPID = "renren-app-id";
	public static final String RENREN_APIKEY = "renren-api-key";
	public static final String RENREN_SECRETKEY = "renren-secret-key";
}
