/*
 * Shows a web page in a full-screen WebView, taken from the url intent extra or a built-in
 * default, with JavaScript enabled and a JsObject exposed to the page as injectedObject. Script on
 * the page can call confirm to open FaceClapackOriginalActivity, or cancel to close this screen. A
 * load error posts a network-error toast and a finish message to the activity handler. A
 * background job runs until onPageFinished reports that the page has loaded.
 */
package com.melnetor.face.clapack;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melnetor.hz.amusedface.BaseActivity;
import com.melnetor.hz.amusedface.R;
import com.melnetor.util.Util;

public class EventWebActivity extends BaseActivity{
	public static final String INTENT_EXTRA_URL = "url";
	
	private static final String URL = "http://www.events.example/event/";
	
	private WebView mWebView = null;
	/**
	 * Written by the WebView client and read by the background job on another thread, hence
	 * volatile; the value 100 means loaded.
	 */
	private volatile int mProgress = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mWebView = new WebView(mConfig.appContext);
		setContentView(mWebView);
		
		String url =  getIntent().getStringExtra(INTENT_EXTRA_URL);
		if(url==null){
			url = URL;
		}

		mWebView.getSettings().setJavaScriptEnabled(true);  
		mWebView.addJavascriptInterface(new JsObject(), "injectedObject"); 
		mWebView.setWebViewClient(new WebViewClient(){

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// show the network error box, then close this page
				Message.obtain(mHandler,
					MSG_SHOW_TOAST,
					R.string.common_network_error,
					0).sendToTarget();
				mHandler.sendEmptyMessage(MSG_FINISH);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				mProgress = 100;
			}
			
		});
		
		mWebView.loadUrl(url);
		
		Util.startBackgroundJob(this, "", "", new Runnable(){

			@Override
			public void run() {
				int progress = 0;
				// Polls every 100 ms and returns once onPageFinished has stored 100.
				while(progress<100){
					progress = mProgress;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			
		}, mHandler);
		
	}

	class JsObject {  
	    @JavascriptInterface  
	    public void confirm() { 
	    	Intent intent = new Intent();
	    	intent.setClass(getApplicationContext(), FaceClapackOriginalActivity.class);
	    	EventWebActivity.this.startActivity(intent);
	    } 
	    
	    @JavascriptInterface  
	    public void cancel() { 
	    	EventWebActivity.this.finish();
	    } 
	    
	    /**
	     * Annotated so that script on the page can also call it and get the interface name.
	     */
	    @Override
	    @JavascriptInterface  
	    public String toString() { 
	        return "injectedObject"; 
	    }  
	}  
}
