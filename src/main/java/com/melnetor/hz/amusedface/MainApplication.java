/*
 * Sets up the process: the static block loads four native libraries when the class loads, before
 * onCreate. onCreate stores the application context in the shared AppConfig singleton, forces the
 * Chinese locale on its resources, then enables MobclickAgent error reporting and JPush.
 */
package com.melnetor.hz.amusedface;

import android.app.Application;
import android.content.res.Configuration;

import cn.jpush.android.api.JPushInterface;

import com.melnetor.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class MainApplication extends Application {
    private AppConfig mConfig = AppConfig.getInstance();
    
    static {
        // A missing library throws UnsatisfiedLinkError here, failing class initialization.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("detectobject");
        System.loadLibrary("facialtrack");
        System.loadLibrary("self_portrait_jni");   
        
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mConfig.appContext = getApplicationContext();
        
        // Force the Chinese locale for the application resources
        Configuration cfg = mConfig.appContext.getResources().getConfiguration();
        cfg.locale = Locale.CHINA;
        mConfig.appContext.getResources().updateConfiguration(cfg,null);
        MobclickAgent.setDebugMode(LogUtil.DEBUG); // 调试模式
        MobclickAgent.onError(this);
        JPushInterface.setDebugMode(true); 
        JPushInterface.init(this);    
    }
}
