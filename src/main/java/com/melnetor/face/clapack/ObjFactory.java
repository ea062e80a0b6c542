/*
 * Picks a random entry from the online resource list for SLUG and makes sure its folder exists
 * under PATH, downloading and unzipping its archive when the folder is missing. It then builds an
 * Obj from that folder's config.json, image.jpg and stamp.png. The data source is loaded once and
 * cached in a static field; a failed load returns null and is tried again on the next call. Most
 * failures along the way yield null, and a folder whose Obj cannot be built is deleted so that key
 * is fetched again next time.
 */
package com.melnetor.face.clapack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melnetor.hz.amusedface.AppConfig;
import com.melnetor.store.OnlineResource;
import com.melnetor.store.OnlineResourceDataSource;
import com.melnetor.store.download.CacheFileUtils;
import com.melnetor.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjFactory {
	private static final String PATH      = AppConfig.RES_PATH + "/trans";
	private static final String CONFIG    = "config.json";
	private static final String STAMP     = "stamp.png";
	private static final String IMAGE     = "image.jpg";
	private static final String SLUG      = "crazy-emoji-transform";
	/**
	 * Eight x,y pairs that createObj(String) appends after the config markers in each Obj.mMarks.
	 */
	private static final double[] FRAME_POINTS = { 52, 175, 52, 406, 52, 626, 240, 626, 422, 626, 422, 406, 422, 175,	240, 175 };
	private static OnlineResourceDataSource mData = null;
	
	/**
	 * One loaded item: the picture, the stamp overlay, marker coordinates as flat x,y values, and
	 * the text fields from config.json. recycle frees both bitmaps.
	 */
	static public class Obj {
		public Bitmap   mBmp    = null;
		public Bitmap   mStamp  = null;
		public double[] mMarks  = null;
		public int      mLevel  = 0;
		public String   mDesc   = null;
		public String   mName   = null;
		public String   mUrl    = null;
		
		public void recycle() {
			if (mBmp != null && !mBmp.isRecycled())
				mBmp.recycle();
			if (mStamp != null && !mStamp.isRecycled())
				mStamp.recycle();
		}
	}
	
	static public Obj createObj(Context context) {
		if (mData == null) {
			OnlineResourceDataSource data = new OnlineResourceDataSource(context, SLUG, 8000);
			if (!data.load())
				return null;
			
			mData = data;
		}
		
		int count = mData.getCount();
		
		// A new generator seeded from the clock on each call picks the entry index.
		Random rnd = new Random(System.currentTimeMillis());
		
		int index = rnd.nextInt(count);

		
		OnlineResource res = mData.get(index);
		if (res != null) {
			String p = PATH + "/" + res.mKey;			
			// The folder and its zip path must both resolve inside PATH. A key such as "../x"
			// resolves outside, so null is returned before anything is written.
			if (!isInsideDir(PATH, p) || !isInsideDir(PATH, p + ".zip"))
				return null;
			File file = new File(p);
			// Only the folder's existence decides whether to download. An existing folder is used
			// as it is, even if its files are incomplete, and createObj then fails on it.
			if (!file.exists()) {
				String zip = res.getDownloadPath(); 
				String dst = PATH + "/" + res.mKey + ".zip";
				
				(new File(PATH)).mkdirs();
				if (!downloadFile(zip, dst))
					return null;
				
				// Extraction goes into PATH itself, so the archive must contain a top-level folder
				// named after res.mKey to produce p.
				if (!unZipFile(dst, PATH))
					return null;
				
			}

			Obj obj = createObj(p);
			// Deleting the folder makes the next pick of this key download it again instead of
			// failing forever.
			if (obj == null)
				Util.deleteDir(file);

			return obj;
		}

		return null;
	}
	
	/**
	 * Compares canonical paths, so ".." parts are resolved first. Appending the separator means a
	 * path inside base passes, while base itself or a sibling sharing its prefix does not. For
	 * example, with base "/a/trans", "/a/trans/k" passes and "/a/trans2/k" fails. An IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(String base, String path) {
		try {
			String b = new File(base).getCanonicalPath();
			String c = new File(path).getCanonicalPath();
			return c.startsWith(b + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private static Obj createObj(String path) {
		String img = path + "/" + IMAGE;
		String cfg = path + "/" + CONFIG;
		String stamp = path + "/" + STAMP;
		Obj obj = new Obj();
		
		JSONObject json = null;
		
		// If reading or parsing fails this is null, so json.getString below throws and the catch
		// returns null.
		json = getJsonObject(cfg);

		try {
			obj.mDesc = json.getString("describe");  
			obj.mLevel = json.getInt("level");
			
			if (json.has("name"))
				obj.mName = json.getString("name");
			
			if (json.has("bdurl"))
				obj.mUrl = json.getString("bdurl");
			
			JSONArray nodes = json.getJSONArray("markers");
			// Config markers come first, then FRAME_POINTS. With 30 marker values the array has 46
			// slots and the frame points fill indexes 30 to 45.
			obj.mMarks = new double[nodes.length() + FRAME_POINTS.length];
			for (int i = 0; i < nodes.length(); i++) {
				obj.mMarks[i] = nodes.getDouble(i);
			}
			
			// Swap marker points 9 and 10 (x, y pairs)
			{
				double save = obj.mMarks[18];
				obj.mMarks[18] = obj.mMarks[20];
				obj.mMarks[20] = save;
			}
			
			{
				double save = obj.mMarks[19];
				obj.mMarks[19] = obj.mMarks[21];
				obj.mMarks[21] = save;
			}
			
			for (int i = 0; i < FRAME_POINTS.length; i++) {
				obj.mMarks[nodes.length() + i] = FRAME_POINTS[i];
			}
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}  
		
	    BitmapFactory.Options opt = new BitmapFactory.Options();  
	    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;  
	    // Both bitmaps are decoded as ARGB_8888, and the Obj is dropped unless both decode.
	    obj.mBmp = BitmapFactory.decodeFile(img, opt);			
	    obj.mStamp = BitmapFactory.decodeFile(stamp, opt);
	    
	    if (obj.mBmp == null || obj.mStamp == null)
	    	obj = null;

	    
		return obj;
	}
	
	static private JSONObject getJsonObject(String path) {
    	InputStream input = null;
    	InputStreamReader reader = null;

		try {
			input = new FileInputStream(path);
			reader = new InputStreamReader(input);

			char[] buf = new char[512];
			StringBuilder out = new StringBuilder();

			int nread;
			// Reads the whole file in 512-char chunks before the text is parsed.
			while ((nread = reader.read(buf)) > 0) {
				out.append(buf, 0, nread);
			}
			String json = Util.decodeUnicode(out.toString());
			return new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.closeSilently(reader);
			Util.closeSilently(input);			
		}
		return null;
	}
	
	/**
	 * Deletes any old file at path, then requests the whole body with a Range from byte 0.
	 * Redirects are not followed, so only a 200 or 206 reply writes the file. Any other code or an
	 * IOException returns false, and the connection is disconnected in every case.
	 */
	static private boolean downloadFile(String url, String path) {
		File dstFile = new File(path);
		if (dstFile.exists()) {
			dstFile.delete();
		}

		HttpURLConnection client = null;
		int httpCode = -1;
		try {
			client = (HttpURLConnection) new URL(url).openConnection();
			client.setInstanceFollowRedirects(false);
			client.setRequestProperty("RANGE", "bytes=" + 0 + "-");
			httpCode = client.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
		}

		boolean retval = false;
		if (client != null) {
			if (httpCode == HttpURLConnection.HTTP_OK
					|| httpCode == HttpURLConnection.HTTP_PARTIAL) {
				
				InputStream in = null;
				FileOutputStream fOut = null;

				BufferedInputStream bIn = null;

				try {
					in = client.getInputStream();
					fOut = new FileOutputStream(dstFile);
					bIn = new BufferedInputStream(in);

					int numBytes;
					byte[] buffer = new byte[1024];

					while ((numBytes = bIn.read(buffer)) != -1) {
						fOut.write(buffer, 0, numBytes);
						fOut.flush();
					}

					// Set only after the whole stream has been copied; a read error part way
					// leaves false.
					retval = true;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					Util.closeSilently(bIn);
					Util.closeSilently(in);
					Util.closeSilently(fOut);
				}
			}
		}

		if (client != null) {
			client.disconnect();
		}
		return retval;
	}
	
	/**
	 * Extracts the archive into dst with CacheFileUtils and deletes the archive only after
	 * extraction succeeds. On an IOException the archive is kept and false is returned.
	 */
	static private boolean unZipFile(String src, String dst) {
		File srcFile = new File(src);

		FileInputStream fInput = null;
		BufferedInputStream bInput = null;
		boolean success = false;
		try {
			fInput = new FileInputStream(srcFile);
			bInput = new BufferedInputStream(fInput);

			CacheFileUtils.unZipFile(bInput, dst);

			srcFile.delete();
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.closeSilently(bInput);
			Util.closeSilently(fInput);
		}
		return success;
	}	
}
