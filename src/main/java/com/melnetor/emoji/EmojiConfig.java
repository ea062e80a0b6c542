/*
 * Reports an emoji pack's price, read once from a JSON config file, together with whether the pack
 * is still locked. The lock flag is kept in the private "emoji_locks" preferences under the config
 * file's path and defaults to locked. getPrice loads the file lazily and returns the stored price
 * only while the pack is locked; unlcok writes false both to preferences and to the cached flag,
 * so later calls return 0.
 */
package com.melnetor.emoji;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnetor.util.Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class EmojiConfig {

	private Context mContext = null;
	private String  mPath = null;
	private boolean mIsLoaded = false;
	/**
	 * Null means the lock flag has not been read from preferences yet; after the first read it is
	 * served from here.
	 */
	private Boolean mIsLocked = null;
	private SharedPreferences mPref = null;
	
	private int    mPrice = 0;
	
	public EmojiConfig(Context c, String configFile) 
	{
		mContext = c;
		mPath = configFile;
	}
	
	private void load()
	{
		if(!mIsLoaded)
		{
			InputStream is = null;
			InputStreamReader reader = null;
			try
			{
				is = new FileInputStream(mPath);
				reader = new InputStreamReader(is);
				
				StringBuilder sb = new StringBuilder();
				char[] cs = new char[512];
				for(int r=reader.read(cs); r>0; r=reader.read(cs)){
					sb.append(cs, 0, r);
				}

				JSONObject obj = new JSONObject(sb.toString());
				
				mPrice = obj.getInt("price");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				Util.closeSilently(reader);
				Util.closeSilently(is);
			}
			
			// Set even when reading or parsing fails, so a missing or malformed file leaves the
			// price at 0 and is never retried.
			mIsLoaded = true;
		}
	}
	
	public int getPrice()
	{
		load();
		// E.g. price 5 with no stored flag gives 5; after unlcok, or with price 0, the result is
		// 0.
		return (mPrice == 0 ? 0 : (isLocked() ? mPrice : 0));
	}
	
	
	private boolean isLocked()
	{
		if(mPref == null)
		{
			mPref = mContext.getSharedPreferences("emoji_locks", Context.MODE_PRIVATE);
		}
		if(mIsLocked == null)
		{
			mIsLocked = mPref.getBoolean(mPath, true);
		}
		return mIsLocked;
	}

	public void unlcok()
	{
		if(mPref == null)
		{
			mPref = mContext.getSharedPreferences("emoji_locks", Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor edt = mPref.edit();
		edt.putBoolean(mPath, false);
		edt.commit();
		mIsLocked = false;
	}

}
