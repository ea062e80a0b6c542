/*
 * Serves numeric arrays and values read from the app's assets. getClapackIndex copies one of ten
 * built-in 30-value arrays. getCalpackOrgIndex copies a caller's array with six slots rewritten,
 * and getFaceMarket copies a "markers" array from an object's config.json with two pairs swapped;
 * all three append the same 16-value tail. Other methods read a bitmap, a rectangle and an
 * object's level and description from assets, returning null, -1 or an empty string when a file or
 * key cannot be read.
 */
package com.melnetor.face.clapack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.melnetor.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClapackXYUntil {

	private static double[] ClapackIndex_LinZhiLing = { 144, 398, 148, 445, 164,
			485, 195, 524, 246, 542, 292, 520, 318, 485, 330, 448, 334, 394,
			278, 389, 194, 392, 238, 445, 238, 485, 197, 472, 280, 472 };
	private static double[] ClapackIndex_AoBaMa = { 140, 375, 144, 418, 156,
			467, 182, 520, 246, 548, 301, 516, 324, 465, 335, 414, 339, 372,
			279, 366, 192, 368, 233, 413, 236, 465, 186, 457, 284, 455 };
	private static double[] ClapackIndex_Tiger = { 132, 359, 144, 448, 169, 502,
			197, 532, 239, 548, 292, 533, 318, 500, 334, 448, 352, 363, 295,
			359, 190, 358, 232, 448, 233, 502, 176, 490, 298, 490 };
	private static double[] ClapackIndex_LiuXiang = { 130, 390, 148, 439, 161,
			485, 189, 527, 247, 547, 297, 528, 321, 490, 335, 443, 351, 387,
			286, 384, 194, 385, 238, 442, 243, 488, 194, 479, 277, 479 };
	private static double[] ClapackIndex_JinSanPang = { 134, 393, 144, 434, 159,
			486, 190, 526, 246, 548, 295, 528, 323, 490, 339, 434, 352, 384,
			291, 380, 205, 380, 251, 431, 252, 481, 215, 483, 272, 483 };
	private static double[] ClapackIndex_YaoMing = { 141, 388, 148, 446, 153,
			485, 187, 526, 243, 542, 299, 526, 331, 488, 335, 447, 346, 386,
			293, 386, 202, 385, 249, 444, 248, 482, 210, 481, 282, 483 };
	private static double[] ClapackIndex_HangDou = { 139, 381, 145, 427, 157,
			476, 193, 520, 243, 547, 294, 522, 329, 476, 338, 425, 343, 378,
			289, 377, 189, 377, 240, 424, 242, 479, 199, 468, 281, 466 };
	private static double[] ClapackIndex_XiaoMei = { 133, 380, 141, 447, 164,
			488, 192, 518, 244, 543, 294, 520, 322, 490, 343, 451, 350, 383,
			319, 383, 170, 380, 244, 447, 242, 479, 211, 487, 275, 484 };
	
	private static double[] clapacek_frame = { 52, 175, 52, 406, 52, 626, 240, 626, 422, 626, 422, 406, 422, 175, 240, 175 };
	private static double[] ClapackIndex_Lion = { 142,341,163,433,186,494,205,530,247,546,287,530,305,494,325,436,343,341,298,338,191,338,246,433,252,492,213,506,277,506} ;
	private static double[] ClapackIndex_Panda = { 142,341,118,433,139,458,187,503,262,524,337,496,373,454,382,428,388,377,292,374,205,371,252,426,259,457,230,453,280,447 };
	/**
	 * Positions passed to getClapackIndex index this table, so valid positions are 0 to 9, and 0
	 * selects ClapackIndex_Lion rather than the first array declared above.
	 */
	private double[][] clapackGoup = { ClapackIndex_Lion,ClapackIndex_JinSanPang,ClapackIndex_LinZhiLing, ClapackIndex_XiaoMei, ClapackIndex_YaoMing,
			ClapackIndex_AoBaMa, ClapackIndex_Tiger, ClapackIndex_LiuXiang,
			ClapackIndex_HangDou,ClapackIndex_Panda };
	private Context mContext;

	public ClapackXYUntil(Context context) {
		mContext = context;

	}

	/**
	 * 设置框图的索引
	 * 
	 * @param pos
	 * @return
	 */
	public double[] getClapackIndex(int pos) {
		// Every table entry has 30 values, so the result always has 46: the chosen entry at 0..29,
		// then the tail at 30..45; the table arrays themselves are only read.
		double[] clapacke_index = new double[clapackGoup[pos].length + clapacek_frame.length];
		double[] order = clapackGoup[pos];
		for (int i = 0; i < order.length; i++) {
			clapacke_index[i] = order[i];
		}
		for (int i = 0; i < clapacek_frame.length; i++) {
			clapacke_index[order.length+ i] = clapacek_frame[i];
		}
		return clapacke_index;
	}

	/**
	 * 获取设置好顺序的opencv
	 * 
	 * @param srcIndex
	 * @return
	 */
	public double[] getCalpackOrgIndex(double[] srcIndex) {
		// srcIndex must have at least 26 values, since index 25 is read below; for example, with
		// 30 values the result has 46, result[1] takes srcIndex[19] and result[17] takes
		// srcIndex[21].
		double[] clapacke_index = new double[srcIndex.length + clapacek_frame.length];
		for (int i = 0; i < srcIndex.length; i++) {
			clapacke_index[i] = srcIndex[i];
		}
		// These reads come from the unmodified input, so the earlier writes don't affect them.
		// Input indices 23 and 25 are each copied twice.
		clapacke_index[1] = srcIndex[16 + 3];
		clapacke_index[3] = srcIndex[16 + 7];
		clapacke_index[5] = srcIndex[16 + 9];

		clapacke_index[17] = srcIndex[17 + 4];
		clapacke_index[15] = srcIndex[17 + 6];
		clapacke_index[13] = srcIndex[17 + 8];
		for (int i = 0; i < clapacek_frame.length; i++) {
			clapacke_index[srcIndex.length + i] = clapacek_frame[i];
		}
		return clapacke_index;
	}
	
	public Bitmap getFrameBitmap(String path){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = true; 
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		InputStream is = null;
		Bitmap bmp = null;
		try {
			is = mContext.getAssets().open(path);
			bmp = BitmapFactory.decodeStream(is,null,opt);
		} catch (IOException e1) {
			e1.printStackTrace();
		}finally{
			Util.closeSilently(is);
		}
		// Null when the asset cannot be opened.
		return bmp;
	}
	/**
	 * 获取框图的脸部 区域
	 * @param index
	 * @return
	 */
	public Rect getFrameFaceRect(int index){
		InputStream is = null;
		InputStreamReader isr = null;
		Rect marketSuf = null;
		try {
			is = mContext.getAssets().open("res/clapack/frame/"+index+"/config.json"); 
			isr = new InputStreamReader(is);
			StringBuilder sb = new StringBuilder();
			char[] b = new char[512];
			int n;
			while ((n = isr.read(b)) > 0) {
				sb.append(b, 0, n);
			}
			String jsonStr = sb.toString();
			JSONObject jsonObject = new JSONObject(jsonStr);
			JSONArray jsonArray = jsonObject.getJSONArray("face_rect");
			// Android's Rect takes left, top, right, bottom, so the four array entries are read in
			// that order.
			marketSuf = new Rect(jsonArray.getInt(0),jsonArray.getInt(1),jsonArray.getInt(2),jsonArray.getInt(3));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			Util.closeSilently(isr);
			Util.closeSilently(is);
		}
		return marketSuf;
	}
	
	public double[] getFaceMarket(int index){
		JSONObject jsonObject = getJsonObject(index);
		double[] marketSuf = null;
		if(jsonObject!=null){
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("markers");
				// The result is 16 longer than the "markers" array, which must hold at least 22
				// values for the swaps below; a shorter array raises
				// ArrayIndexOutOfBoundsException, which neither catch block handles.
				marketSuf = new double[jsonArray.length() + clapacek_frame.length];
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						// A value that getDouble cannot read is logged and left as 0.0.
						marketSuf[i] = jsonArray.getDouble(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Swaps the pair at 18 and 19 with the pair at 20 and 21, so values a, b, c, d at
				// 18..21 come out as c, d, a, b.
				double temp = marketSuf[18];
				marketSuf[18] = marketSuf[20];
				marketSuf[20] = temp;
				
				temp = marketSuf[19];
				marketSuf[19] = marketSuf[21];
				marketSuf[21] = temp;
				for (int i = 0; i < clapacek_frame.length; i++) {
					marketSuf[jsonArray.length()+ i] = clapacek_frame[i];
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return marketSuf;
	}
	
	/**
	 * 获取物体 等级
	 * @param index
	 * @return
	 */
	public int getObjLevel(int index){
		// -1 is returned when the config cannot be loaded or has no integer "level".
		int level = -1;
		JSONObject jsonObject = getJsonObject(index);
		if (jsonObject == null) {
			return level;
		}
		try {
			level = jsonObject.getInt("level");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return level;
	}
	
	/**
	 * 获取物体的 资料
	 * @param index
	 * @return
	 */
	public String getObjInfo(int index){
		// An empty string is returned when the config cannot be loaded or has no "describe".
		String describe = "";
		JSONObject jsonObject = getJsonObject(index);
		if (jsonObject == null) {
			return describe;
		}
		try {
			describe = jsonObject.getString("describe");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return describe;
	}
	/**
	 * Shared by getFaceMarket, getObjLevel and getObjInfo; each call reopens and reparses
	 * res/clapack/object/demo/obj/<index>/config.json. It passes the text through
	 * Util.decodeUnicode before parsing and returns null on any exception.
	 */
	private JSONObject getJsonObject(int index){
		InputStream is = null;
		InputStreamReader isr = null;
		JSONObject jsonObject = null;
		try {
			is = mContext.getAssets().open("res/clapack/object/demo/obj/"+index+"/config.json"); 
			isr = new InputStreamReader(is);
			StringBuilder sb = new StringBuilder();
			char[] b = new char[512];
			int n;
			while ((n = isr.read(b)) > 0) {
				sb.append(b, 0, n);
			}
			String jsonStr = sb.toString();
			jsonStr = Util.decodeUnicode(jsonStr);
			jsonObject = new JSONObject(jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			Util.closeSilently(isr);
			Util.closeSilently(is);
		}
		return jsonObject;
	}
	public Rect getImageFaceRect(){
		
		// A new Rect is built on each call, so a caller may change the result without affecting
		// later calls.
		return new Rect(121, 257, 381, 548);
	}
}
