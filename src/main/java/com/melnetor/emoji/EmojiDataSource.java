/*
 * Serves emoji categories and emoji names from a SQLite file chosen by locale: res1.db for zh_CN,
 * res_us.db for any other locale. The single instance opens the database in initialize and caches
 * all categories ordered by sequ, plus each category's emoji names, in load. updateDatabase,
 * addEmoji and ensureCategory write and then call reload to rebuild the cache, but deleteEmoji
 * leaves the cache as it is. The instance takes its context from AppConfig when first requested.
 */
package com.melnetor.emoji;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.hz.amusedface.R;
import com.melnetor.util.Util;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class EmojiDataSource {
	
	private static final String EMOJI_TABLE_NAME = "emojis";
	private static final String EMOJI_COLUMN_NAME = "name";
	private static final String EMOJI_COLUMN_SEQU = "sequ";
	private static final String EMOJI_COLUMN_CATE_SLUG = "cate_slug";

	private static final String CATE_TABLE_NAME = "category";
	private static final String CATE_COLUMN_NAME = "name";
	private static final String CATE_COLUMN_NAME_CH = "name_zh";
	private static final String CATE_COLUMN_SEQU = "sequ";
	private static final String CATE_COLUMN_SLUG = "slug";

	private static final String DB_PATH 		= AppConfig.RES_PATH + "/res1.db";
	private static final String DB_PATH_US 		= AppConfig.RES_PATH + "/res_us.db";
	
	private static EmojiDataSource sInstance = null;
	
	private Context mContext = null;
	private SQLiteDatabase mDb = null;
	
	/**
	 * Cache built by load: row i holds the emoji names of category mCateSlugList[i] ordered by
	 * sequ, and null means not yet loaded.
	 */
	private String[][] mEmojisList = null;
	private String[]   mCateSlugList = null;
	private String[]   mCateNameList = null;
	
	public static EmojiDataSource getInstance()
	{
		if(sInstance == null)
		{
			sInstance = new EmojiDataSource();
		}
		return sInstance;
	}
	
	
	private EmojiDataSource() {
		mContext = AppConfig.getInstance().appContext;
	}
	
	public void initialize()
	{
		if(mDb == null)
		{
			new File(AppConfig.RES_PATH).mkdirs();
			
			Configuration cfg = mContext.getResources().getConfiguration();
			File dbfile = null;
			// Only an exact zh_CN locale picks the Chinese database; zh_TW or plain zh use the US
			// one.
			if(!Locale.CHINA.equals(cfg.locale)) {
				dbfile = new File(DB_PATH_US);
			} else {
				dbfile = new File(DB_PATH);
			}
			
			// Checked before openOrCreateDatabase, which creates an empty file, so only a database
			// that already existed is loaded here.
			boolean dbExists = dbfile.exists();
			mDb = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
			
			if(dbExists)
			{
				load();
			}
		}
	}
	
	public void uninitialize()
	{
		if(mDb != null)
		{
			mDb.close();
			mDb = null;
		}
	}
	
	public void updateDatabase()
	{
		InputStream is = mContext.getResources().openRawResource(R.raw.init);
		InputStreamReader reader = new InputStreamReader(is);
		
		char[] buf = new char[512];
		StringBuilder sb = new StringBuilder();
		try
		{
			for(int readBytes=reader.read(buf); readBytes>0; readBytes=reader.read(buf))
			{
				sb.append(buf, 0, readBytes);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		Util.closeSilently(reader);
		Util.closeSilently(is);

		// Runs the raw init script one semicolon-separated chunk at a time; split drops trailing
		// empty pieces, so a script ending in ';' runs no empty statement.
		String[] sqls = sb.toString().trim().split(";");
		for(String sql : sqls)
		{
			mDb.execSQL(sql.trim());
		}
		
		// 调整旧数据顺序
		String sql = "UPDATE "+EMOJI_TABLE_NAME+" SET "+EMOJI_COLUMN_SEQU+"="+EMOJI_COLUMN_SEQU+"+1";
		mDb.execSQL(sql);
		
		reload();
	}
	
	public void addEmoji(String[] emojis, int position, String categerySlug)
	{
		initialize();
		
		// Makes room in this category only: e.g. inserting 2 names at position 3 moves sequ 3 and
		// 4 to 5 and 6, then the new names take 3 and 4.
		String sql = 
				"UPDATE "+EMOJI_TABLE_NAME+" SET "+EMOJI_COLUMN_SEQU+"="+EMOJI_COLUMN_SEQU+"+"+emojis.length+
				" WHERE "+EMOJI_COLUMN_SEQU+">="+position+" AND "+EMOJI_COLUMN_CATE_SLUG+"=?";
		mDb.execSQL(sql, new Object[] { categerySlug });
		
		for(int i=0; i<emojis.length; ++i)
		{
			ContentValues v = new ContentValues();
			v.put(EMOJI_COLUMN_NAME, emojis[i]);
			v.put(EMOJI_COLUMN_SEQU, position+i);
			v.put(EMOJI_COLUMN_CATE_SLUG, categerySlug);
			
			mDb.insert(EMOJI_TABLE_NAME, null, v);
		}
		reload();
	}
	
	public void addEmoji(String emoji, int position, String categorySlug)
	{
		String[] emojis = { emoji };
		addEmoji(emojis, position, categorySlug);
	}
	
	public void deleteEmoji(String emoji)
	{
		initialize();
		// Removes the name from every category and does not reload, so cached lists keep showing
		// it until the next reload.
		String sql = "DELETE FROM " +EMOJI_TABLE_NAME+ " WHERE "+EMOJI_COLUMN_NAME+"=?";
		mDb.execSQL(sql, new Object[] { emoji });
	}
	
	public String[] getCategoryList()
	{
		load();
		return mCateNameList;
	}
	
	public String[] getCategorySlugList()
	{
		load();
		return mCateSlugList;
	}
	
	public String[][] getEmojiList()
	{
		load();
		return mEmojisList;
	}
	
	/**
	 * Linear search of the cached slugs: an unknown slug gives null, and so does a known category
	 * that has no emojis.
	 */
	public String[] getEmojiList(String cateSlug)
	{
		load();
		int pos = -1;
		for(int i=0; i<mCateSlugList.length; ++i)
		{
			if(mCateSlugList[i].equals(cateSlug))
			{
				pos = i;
				break;
			}
		}
		return pos < 0 ? null : mEmojisList[pos];
	}

	
	public void ensureCategory(String cateSlug, String cateName)
	{
		load();
		
		int cateIndex = -1;
		for(int i=0; i<mCateSlugList.length; ++i)
		{
			if(mCateSlugList[i].equals(cateSlug))
			{
				cateIndex = i;
				break;
			}
		}
		// A new category gets sequ 0, so it sorts with or before existing ones; the cache is
		// rebuilt only when insert returns a positive row id.
		if(cateIndex < 0)
		{
			ContentValues v = new ContentValues();
			v.put(CATE_COLUMN_NAME, cateName);
			v.put(CATE_COLUMN_SLUG, cateSlug);
			v.put(CATE_COLUMN_SEQU, 0);
			
			if(mDb.insert(CATE_TABLE_NAME, null, v) > 0)
			{
				reload();
			}
		}
	}
	
	public void reload()
	{
		mEmojisList = null;
		load();
	}
	
	/**
	 * Does nothing while a cache exists. With no category rows it returns and leaves mEmojisList
	 * null, so the next call queries again.
	 */
	private void load() 
	{
		if(mEmojisList == null)
		{
			initialize();
			
			Cursor cursor = mDb.query(CATE_TABLE_NAME, null, null, null, null, null, CATE_COLUMN_SEQU);
			int count = cursor.getCount();
			if(count < 1)
			{
				cursor.close();
				cursor = null;
				return;
			}
			// All three arrays are sized by the category row count and filled in the same cursor
			// order, keeping their indices aligned.
			mCateSlugList = new String[count];
			mCateNameList = new String[count];
			mEmojisList = new String[count][];
			
			int colCateSlug = cursor.getColumnIndex(CATE_COLUMN_SLUG);
			int colCateName = cursor.getColumnIndex(CATE_COLUMN_NAME);
			cursor.getColumnIndex(CATE_COLUMN_NAME_CH);
			
			{
				int pos = 0;
				while(cursor.moveToNext())
				{
					mCateSlugList[pos] = cursor.getString(colCateSlug);
					mCateNameList[pos] = cursor.getString(colCateName);
					
					++pos;
				}
				cursor.close();
				cursor = null;
			}
			
			// One query per category with the slug bound as a parameter; a category with no rows
			// keeps a null slot in mEmojisList.
			for(int i=0; i<mCateSlugList.length; ++i)
			{
				cursor = mDb.query(EMOJI_TABLE_NAME, 
						null, 
						EMOJI_COLUMN_CATE_SLUG + "=?", 
						new String[] { String.valueOf(mCateSlugList[i]) }, 
						null, null, EMOJI_COLUMN_SEQU);
				
				count = cursor.getCount();
				if(count >= 1)
				{
					mEmojisList[i] = new String[count];

					int colIndex = cursor.getColumnIndex(EMOJI_COLUMN_NAME);
					int pos = 0;
					while(cursor.moveToNext())
					{
						mEmojisList[i][pos] = cursor.getString(colIndex);
						++pos;
					}
					
					cursor.close();
					cursor = null;
				}
				else
				{
					cursor.close();
					cursor = null;
				}
			}
		}
	}
}
