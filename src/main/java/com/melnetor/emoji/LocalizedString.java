/*
 * Supplies a display string and a thumbnail list, read lazily once from a JSON file. load takes
 * "default", takes "zh_CN" with the default value as fallback, and appends the "m_ThumbDate" array
 * to a list. getString picks the Chinese text only for the zh_CN locale and the default text
 * otherwise.
 */
package com.melnetor.emoji;

import android.content.Context;

import com.melnetor.util.Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedString {

	private Context mContext = null;
	private String  mPath = null;
	private boolean mIsLoaded = false;
	
	public LocalizedString(Context c, String jsonPath) 
	{
		mContext = c;
		mPath = jsonPath;
	}

	private String m_default = null;
	private String m_zh_CN = null;
	/**
	 * Filled by load only; getThumbDate hands out this same list instead of a copy.
	 */
	private ArrayList<String> m_ThumbDate = new ArrayList<String>();

	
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
				
				m_default = getStringFromJSON(obj, "default", null);
				// A missing "zh_CN" falls back to the default value, and when both keys are
				// missing both stay null.
				m_zh_CN = getStringFromJSON(obj, "zh_CN",  m_default);

				getStringArrayFromJSON(obj, "m_ThumbDate");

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
			
			// Set even after a failed read, so a missing file yields null strings and an empty
			// list with no retry.
			mIsLoaded = true;
		}
	}
	
	private String getStringFromJSON(JSONObject storyObj, String key, String defValue)
	{
		try {
			return storyObj.getString(key);
		}
		catch (JSONException e){ 
			return defValue;
		}
	}

	/**
	 * A missing key leaves the list unchanged, and an error partway through keeps the elements
	 * already added.
	 */
	private void getStringArrayFromJSON(JSONObject storyObj, String key)
	{
		JSONArray thumb;
		try {
			thumb = storyObj.getJSONArray(key);
			
			int imgCount = thumb.length();
			for (int j = 0; j < imgCount; j++){
				m_ThumbDate.add(thumb.getString(j));			
			}
		}
		catch(JSONException e)  
		{
		}
	}
	
	public String getString()
	{
		Locale l = mContext.getResources().getConfiguration().locale;
		return getString(l);
	}

	private String getString(Locale locale)
	{
		load();
		// Only an exact zh_CN locale gets the Chinese text; zh_TW or plain zh get the default.
		return locale.equals(Locale.CHINA) ? m_zh_CN : m_default;
	}
	
	public  ArrayList<String> getThumbDate()
	{
		load();
		return m_ThumbDate;
	}
}
