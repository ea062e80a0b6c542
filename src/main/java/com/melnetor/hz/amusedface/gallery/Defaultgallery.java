/*
 * Lets the user browse device images listed in the MediaStore. A folder grid (one cell per image
 * bucket, with a thumbnail and an image count) leads to a list of that bucket's images. The list
 * is grouped into day headers and picture rows of colNums cells. Tapping a picture passes its path
 * to StaticPicActivity, and a long press enters an edit mode where checked images can be deleted
 * from the MediaStore. Thumbnails load in AsyncTasks backed by a disk cache. All loaders append to
 * shared lists, so clearData or clearDirsData must run before a reload, and UI changes made from
 * background work are posted to mHandler.
 */
package com.melnetor.hz.amusedface.gallery;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.LruCache;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melnetor.hz.amusedface.BaseActivity;
import com.melnetor.hz.amusedface.DiskLruCache;
import com.melnetor.hz.amusedface.R;
import com.melnetor.hz.amusedface.StaticPicActivity;
import com.melnetor.util.BitmapUtil;
import com.melnetor.util.DensityUtil;
import com.melnetor.util.ToastUtil;
import com.melnetor.util.Util;
import com.melnetor.util.VibrateHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the click listener for the edit icon, the delete icon and both buttons of the delete
 * confirmation dialog, all dispatched through one switch on the view id.
 */
public class Defaultgallery extends BaseActivity implements OnClickListener{
	static final boolean INIT_LRUCACHE = false;
	static final String TAG = "Default";
	//初始化的目录
	public int mBucketId = 0;
    //列数量
	public int colNums = 4;
    //当前所在的位置
	public int index = 0;
	//当前天在ArrayList中的位置
	public int index_dayCh = 0;
	
	private Context context;					//上下文
	private ImageView back;						//标题栏返回图标
	private ImageView mIvDel;						//底部的删除图标
	private ImageView mIvEdit;						//标题栏的编辑图标
	private TextView title_mutil;				//标题文字
	private RelativeLayout mRlBottom;					//标题栏编辑模式的底部布局，用于编辑模式下显示删除按钮
	private ListView lv;						//listview
	private GridView gv;						//gridview
	private ImageAdapter adapter = null;			//adapter
	private DirAdapter adapter_gridview = null;	//gridview的适配器

	public int type = 0;							//0:单选 1:多选
	
	/**
	 * Edge length in pixels of a square thumbnail cell; set in onCreate from the screen width,
	 * then recomputed from the list width every time a picture row is bound.
	 */
	public int Imagedx = 150;						//根据宽度设置图片大小

	private DisplayMetrics dm = new DisplayMetrics();					//主要用于设置方形图时获取宽度
	private Bitmap bmp;							//默认显示的bitmap
	public static final String KEY_DIRECTORY = "DERECTORY";
	public static final String KEY_CHOICE_TYPE = "TYPE";     //Activity调用时，传入的参数KEY
	public static final int VALUE_SINGLECHOICE = 0; //Activity调用时，传入的单选
	public static final int VALUE_MULTICHOICE = 1;  //Activity调用时，传入的多选
	public static final String MAX_SELECTNUM = "MAX_SELECTNUM";
	public int max_selectNum = 4;
	
	/** 返回单张选择 */
	public final static String SIGN_SELETCTED = "SIGNALSELECTED";
	/** 返回多张选择 */
	public final static String MULTI_SELECTED = "MULTISELECTED";
	
	/**
	 * Image paths of the current bucket in query order, newest first; getDayImages scans it once
	 * per day.
	 */
	private ArrayList<String> imageSrcs = new ArrayList<String>();//记录所有图片地址，用于获取每天有多少张图片
	/**
	 * Distinct day strings; the zero-padded year-month-day format makes string order match
	 * chronological order, so pollLast yields the latest day.
	 */
	private TreeSet<String> trees = new TreeSet<String>();//记录有多少天，用于显示时间，同时记录时间顺序
	private HashMap<String,String> daytoStrings = new HashMap<String,String>();//记录每个图片地址和天的联系，从而获取每天的图片
	/**
	 * Days newest first, emptied out of trees; index_dayCh walks this list as header rows are
	 * added.
	 */
	private ArrayList<String> daySplits = new ArrayList<String>();//日期倒排的日期
	private HashMap<Integer,ArrayList<String>> splits = new HashMap<Integer,ArrayList<String>>();//日期倒排后，倒排后的日期和对应的图片内容
	private ArrayList<String> selectedDataList = new ArrayList<String>();
	
	/** 图片排列方式，方形图时用到 */
	final int TYPE_TEXT = 0;
	/**
	 * Same values as the view types returned by ImageAdapter.getItemViewType: 0 for a day header,
	 * 1 for a picture row.
	 */
	final int TYPE_PIC = 1;
	
	private ContentResolver cr;
	private String dirName;
	/**
	 * dirs, bucket_ids, eachThumbs and dirCounts are parallel lists: position i in each describes
	 * the same folder cell of the grid.
	 */
	private ArrayList<String> dirs = new ArrayList<String>();
	private ArrayList<Integer> bucket_ids = new ArrayList<Integer>();
	private ArrayList<String> mPaths = new ArrayList<String>();
	private ArrayList<Integer> dirCounts = new ArrayList<Integer>();
	/**
	 * Path of one image per folder, used as that folder's cover thumbnail.
	 */
	private ArrayList<String> eachThumbs = new ArrayList<String>();//gridview主界面的显示缩略图
	private HashMap<String,ToggleButton> markForToggleButton = new HashMap<String,ToggleButton>();
	private HashMap<String,View> hashMap = new HashMap<String,View>();
	
	//listview的列表和增删标记
	private ArrayList<ArrayList<String>> listIData = new ArrayList<ArrayList<String>>();//用于listview

	/**
	 * Keyed by path so an image is counted once however often it is toggled; the value is the
	 * listIData row position and is only written to the log.
	 */
	private HashMap<String,Integer> multiChooseDeletePath = new HashMap<String,Integer>();//删除记录，filePath:position
	private boolean isHome;
	/**
	 * Positions in listIData that hold a day header rather than a picture row; getItemViewType
	 * checks membership here.
	 */
	private ArrayList<Integer> markForDayCh = new ArrayList<Integer>();//List中天的位置
	
	private LruCache<String,Bitmap> mMemoryCache;
	
	private static final String DISK_CACHE_SUBDIR = "thumbnails";
	/**
	 * 1024 * 1024 * 20 = 20,971,520 bytes.
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20MB 图片缓存的最大值

	public DiskLruCache mDiskCache;
	
	/**
	 * Written by BitmapWorkerTask.doInBackground on worker threads and read by click listeners on
	 * the UI thread, hence the concurrent map.
	 */
	private ConcurrentHashMap<String,ImageSize> imageSizeMap = new ConcurrentHashMap<String,ImageSize>();
	
	/**
	 * True while the list is in edit mode; it makes every toggle button visible and switches image
	 * clicks from opening to checking.
	 */
	private boolean multiChooseInBeautify = false;

	/**
	 * Rebuilt by each topDlgDelConfirm call; showDialog and closeDialog act on whatever instance
	 * is current.
	 */
	private Dialog mDialog = null;
	private Dialog mDelAlterDlg = null;
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}


	/**
	 * Shown once from onCreate, before any folder is opened.
	 */
	private void showFaceToast() {
		ToastUtil.showShortToast(mConfig.appContext,
				R.string.alter_choose_staticpic);
	}

	/**
	 * 初始化gridview
	 */
	private void initGridView() {
		// Fills the folder lists before the adapter is attached, because DirAdapter.getCount reads
		// dirs.size().
		initData();
		adapter_gridview = new DirAdapter(context);
		gv.setAdapter(adapter_gridview);								//对gridview进行adapter
		gv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
				// The loaders only append to the day and row lists, so without this the previous
				// folder's headers and rows would stay above the new ones.
				clearData();
				// DirAdapter.getItemId returns the bucket id at that position, which then drives
				// the bucket query.
				mBucketId = (int) adapter_gridview.getItemId(position);
				initData(mBucketId);
				// The list adapter is created on the first folder tap and reused for later
				// folders, which only need a data refresh.
				if(adapter == null){
					adapter = new ImageAdapter(Defaultgallery.this);		//对listview进行adapter
					lv.setAdapter(adapter);
				}else
					adapter.notifyDataSetChanged();						//adapter数据更新
				
				title_mutil.setText(R.string.text_gallery_choosepic);		//更改标题
				lv.setVisibility(View.VISIBLE);							//listview可见
				gv.setVisibility(View.GONE);							//gridview隐藏
				
				mIvEdit.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * oncreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_defaultgallery);
		getWindowManager().getDefaultDisplay().getMetrics(dm);					//获取dm是用于方形图片的设置宽度
		// Example: a 1080-pixel-wide screen with colNums 4 gives 1080 / 4 - 4 * 4 = 270 - 16 =
		// 254.
		Imagedx = dm.widthPixels / colNums - colNums * 4;
		
		// Must run before the back listener is set, since initControls assigns back and the other
		// views.
		initControls();
		showFaceToast();
		
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// In edit mode the back icon does nothing here; it is hidden by changeToEditState
				// anyway.
				if(!multiChooseInBeautify){
					if (gv.getVisibility() == View.VISIBLE)
						finish();														//结束
					title_mutil.setText(R.string.text_gallery_choosedir);			//改标题
					lv.setVisibility(View.GONE);									//隐藏listview
					gv.setVisibility(View.VISIBLE);									//显示gridview
					mIvEdit.setVisibility(View.GONE);
					if (findViewById(R.id.no_pic_alter).getVisibility() == View.VISIBLE) {
						findViewById(R.id.no_pic_alter).setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * 初始化数据，读取本地图片及其信息
	 */
	private void initData(int bucketId) {
		ContentResolver cr = getContentResolver();		//获取contentresolver

		// Selects path and DATE_ADDED for non-GIF images of one bucket, newest first, so each
		// day's images keep that order in the rows.
		Cursor cs = cr.query(Media.EXTERNAL_CONTENT_URI, new String[]{Media.DATA, Media.DATE_ADDED}, "mime_type!='image/gif' and bucket_id=?", new String[]{"" + bucketId}, Media.DATE_ADDED + " DESC");


		int count = cs.getCount();				//将cursor数量赋给count

		cs.moveToFirst();				//cursor移到第一个
		for (int i = 0; i < count; i++) {				//循环遍历cursor，记录图片路径和对应的日期
			String data = cs.getString(0);
			imageSrcs.add(data);

			long t = cs.getLong(1);

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// DATE_ADDED is stored in seconds while Date takes milliseconds, hence the factor of
			// 1000.
			String date = simpleDateFormat.format(new Date(t*1000));

			// The set keeps one entry per day however many images share it; daytoStrings keeps the
			// per-image day for getDayImages.
			trees.add(date);
			daytoStrings.put(data,date);

			cs.moveToNext();			//cursor移到下一个
		}
		cs.close();

		
		//返回天的数量:
		count = trees.size();
		// count is taken before the loop because each pollLast shrinks trees; after the loop trees
		// is empty and daySplits runs newest day first.
		for(int j = 0;j < count;j++)
			daySplits.add(trees.pollLast());
		
		
		//将每天的图片放入相应的listview中去。
		count = daySplits.size();
		// Each call appends one header row plus that day's picture rows, in daySplits order.
		for(int j = 0;j < count;j++)
			this.getDayImages(daySplits.get(j));
		
		// The visibility changes are posted to mHandler.
		if (count == 0) {
			// With no rows, the edit icon is hidden and the empty-folder hint is shown instead.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mIvEdit.setVisibility(View.GONE);		//显示无图片提示
					findViewById(R.id.no_pic_alter).setVisibility(View.VISIBLE);
				}
			});
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mIvEdit.setVisibility(View.VISIBLE);
					findViewById(R.id.no_pic_alter).setVisibility(View.GONE);
				}
			});

		}
	}
	
	/**
	 * 查询外部存储的所有目录
	 */
	protected void initData() {
		// Runs only when the folder lists are empty, so callers wanting fresh data must call
		// clearDirsData first.
		if (dirs.isEmpty()) {		//如果图片目录列表为空
			cr = getContentResolver();		//获取contentresolver
			// The selection closes the parenthesis the provider wraps around a WHERE clause and
			// appends GROUP BY on the first two projected columns, so each bucket yields one row;
			// groups are ordered by their newest date_added, and DATA supplies one path from the
			// group as the cover.
			Cursor cs = cr.query(Media.EXTERNAL_CONTENT_URI, new String[] { "distinct " + Media.BUCKET_ID,	//外部存储器,将查询的结果放到Cursor
					Media.BUCKET_DISPLAY_NAME, Media.DATA,
			}, " _size > 0 and mime_type!=?) GROUP BY 1,(2" ,
					new String[]{"image/gif"},
					"MAX(date_added)" + " DESC");		//限制cusor条目并倒序

			int count = cs.getCount();		//将cursor数量赋值给count
			cs.moveToFirst();		//cursor移到第一个
			String str;
			int id;
			for (int i = 0; i < count; i++) {		//循环遍历放数据
				str = cs.getString(1);
				// Column 0 is the bucket id, column 1 the display name and column 2 the path,
				// matching the projection order.
				id = cs.getInt(0);
				bucket_ids.add(id);
				dirs.add(str);
				str = cs.getString(2);
				eachThumbs.add(str);	//增加每个目录缓存的图片显示在主页
				cs.moveToNext();	//cursor移到下一个
			}
			cs.close();

			// One extra count query per folder fills dirCounts at the same position as the folder.
			for (int i = 0; i < dirs.size(); i++) {
				cs = cr.query(Media.EXTERNAL_CONTENT_URI, null,
						"mime_type!='image/gif' and bucket_id="+String.valueOf(bucket_ids.get(i)), null, null);
				int count1 = cs.getCount();		//将每个文件夹下的图片的数量赋给数组
				dirCounts.add(count1);
				cs.moveToFirst();
				cs.close();
			}
		}
	}
	
	/**
	 * Empties the four parallel folder lists together so initData() passes its guard and reloads
	 * them consistently.
	 */
	public void clearDirsData(){
		dirs.clear();
		bucket_ids.clear();
		eachThumbs.clear();
		dirCounts.clear();
	}

	/**
	 * 初始化控件
	 */
	private void initControls() {
		context = this;							//初始化context
		// The cache must exist before any adapter binds a view, since every thumbnail task reads
		// mDiskCache.
		initCache();
		// Placeholder bitmap shown inside each AsyncDrawable until its thumbnail task finishes.
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.dirdefault);			//装入默认的bitmap
		title_mutil = (TextView) findViewById(R.id.title_text_button_textview_mutil);		//获取标题控件
		back = (ImageView) findViewById(R.id.title_text_button_imagebutton_back);			//获取标题左后退的控件
		mIvDel = (ImageView) findViewById(R.id.delete);
		mIvEdit = (ImageView)findViewById(R.id.title_text_button_imagebutton_edit);
		mIvEdit.setOnClickListener(this);
		mIvDel.setOnClickListener(this);
		mRlBottom = (RelativeLayout) findViewById(R.id.activity_gallery_bottom);
		lv = (ListView) findViewById(R.id.listview);							//获取listview控件
		gv = (GridView) findViewById(R.id.gridview);							//获取gridview控件
		// Runs last because it needs gv and the cache to be set up.
		initGridView();
	}

	/**
	 * 本地图片信息数据初始化
	 */
	private void initData(String dirName) {
		// Used after a delete when no bucket was chosen; same steps as the bucket-id loader, but
		// matched on bucket_display_name.
		ContentResolver cr = getContentResolver();		//获取contentresolver
		Cursor cs = cr.query(Media.EXTERNAL_CONTENT_URI, new String[]{Media.DATA, Media.DATE_ADDED}, "mime_type!='image/gif' and bucket_display_name=?", new String[]{dirName}, Media.DATE_ADDED+" DESC");

		
		int count = cs.getCount();	
		cs.moveToFirst();		
		for (int i = 0; i < count; i++) {		
			String data = cs.getString(0);
			imageSrcs.add(data);
			
			long t = cs.getLong(1);
			
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");  
			String date = simpleDateFormat.format(new Date(t*1000));
			
			trees.add(date);
			daytoStrings.put(data, date);
			
			cs.moveToNext();		
		}
		cs.close();
					
		//返回天的数量:
		count = trees.size();
		for(int j = 0;j < count;j++)
			daySplits.add(trees.pollLast());
		
		
		//将每天的图片放入相应的listview中去。
		count = daySplits.size();
		for(int j = 0;j < count;j++)
			this.getDayImages(daySplits.get(j));
		
		if (count==0) {
			mHandler.post(new Runnable()  {
				@Override
				public void run() {
					mIvEdit.setVisibility(View.GONE);
					findViewById(R.id.no_pic_alter).setVisibility(View.VISIBLE);
				}
			});
			
		} else {
			mHandler.post(new Runnable()  {
				@Override
				public void run() {
					mIvEdit.setVisibility(View.VISIBLE);
					findViewById(R.id.no_pic_alter).setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * 将list 的天放入对应的位置中去，天总是排在前面 ，单行显示
	 */
	private void pushDayChIntoListIData(){
		//这一步将天放进去List中
		ArrayList<String> temp = new ArrayList<String>();
		// Adds the next day from daySplits as a single-element row at position index, records that
		// position as a header, then advances both counters.
		temp.add(daySplits.get(index_dayCh++));
		markForDayCh.add(index);
		listIData.add(index++, temp);
	}
	
	/**
	 * 根据一天获取对应的图片集合
	 * 
	 * @param string
	 * @return ArrayList<String>
	 */
	private ArrayList<String> getDayImages(String string){
		//天之后，再将当天的图片集合放进去
		pushDayChIntoListIData();
		
		// Scans every path of the bucket for each day, keeping query order; rows are copied out
		// before images is cleared.
		int count = this.imageSrcs.size();
		ArrayList<String> images = new ArrayList<String>();
		for(int i = 0;i < count;i++){
			if(daytoStrings.get(imageSrcs.get(i)).equals(string)){
				images.add(imageSrcs.get(i));
				// Example with colNums 4 and 10 images on one day: rows of 4, 4 and 2 follow the
				// header, so index advances by 4 in total.
				if(images.size() == colNums ){
					ArrayList<String> temp =  new ArrayList<String>();
					temp.addAll(images);
					listIData.add(index++, temp);
					images.clear();
				}
			}
		}
			
		//加入最后一项不足colNums的图片
		if(images.size() != 0)
			listIData.add(index++, images);
		
		
		// Returns the list holding the last partial row, which is also stored in listIData; it is
		// empty when the day's count divides evenly by colNums.
		return images;
	}
	
	/**
	 * 初始化LruCache和磁盘缓存
	 */
	private void initCache(){
		mMemoryCache = new LruCache<String,Bitmap>(1024*1024*4){
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Entries are weighed in kilobytes: a bitmap with 480 row bytes and 120 rows
				// counts as 57,600 / 1024 = 56.
				return (value.getRowBytes() * value.getHeight() ) / 1024;
			}
		};
		
		//获取磁盘空间目录，创建DiskLruCache对象
		File cacheDir = DiskLruCache.getDiskCacheDir(this, DISK_CACHE_SUBDIR);
		// Opens the disk cache of at most DISK_CACHE_SIZE bytes in the thumbnails subdirectory.
		mDiskCache = DiskLruCache.openCache(this, cacheDir, DISK_CACHE_SIZE);
	}
	
	/**
	 * 清除所有数据
	 */
	public void clearData(){
		// Resets everything the list is built from, including the two insert counters, and drops
		// any checked paths since their row positions no longer hold.
		imageSrcs.clear();
		trees.clear();
		daytoStrings.clear();
		daySplits.clear();
		listIData.clear();
		
		markForDayCh.clear();
		index = 0;
		index_dayCh = 0;
		multiChooseDeletePath.clear();
	}

	
	/**
	 * loadBitmap，将图片加载到imageview中，没有则显示默认设置的图片
	 * 
	 * @param uri
	 * @param imageView
	 */
	public void loadBitmap(String uri, ImageView imageView) {
		Bitmap mMemoryBitmap = null;
		
		if(mMemoryBitmap != null ){
			imageView.setImageBitmap(mMemoryBitmap);
		}else{
			// A new task is started only when cancelPotentialWork reports that the view is not
			// already loading this uri.
			if (cancelPotentialWork(uri, imageView)) {			//该imageview没有正在读取同一张图片时才开启新的读取
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
				final AsyncDrawable asyncDrawable =
						new AsyncDrawable(getResources(), bmp, task);
				// The AsyncDrawable ties the view to its task, so later binds of a recycled view
				// can find and cancel it.
				imageView.setImageDrawable(asyncDrawable);			//设置默认的无模式图片
				task.execute(uri);							//开启异步任务读取图片
			}
		}
	}
	
	
	/**
	 * 将图片添加到磁盘缓存中
	 * @param key
	 * @param bitmap
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap){
		// Despite its name, this writes to the disk cache, and only when the key is non-null, the
		// bitmap non-null and the key not yet stored.
		if (mDiskCache.get(key)==null && key != null && bitmap != null) {
			mDiskCache.put(key, bitmap);
		}
	}
	
	/**
	 * 从内存中读取图片
	 * @param key
	 * @return
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
	
	/**
	 * 
	 * getBmp获取bitmap
	 * @param:@param uri
	 * @param:@return
	 * @return: Bitmap
	 */
	public Bitmap getBmp(String uri){
		// Every cell asks for a 120 by 120 thumbnail, so cached and measured sizes refer to that
		// thumbnail.
		return BitmapUtil.getThumbnail(uri,120,120,false);
	}
	
	/**
	 * 获取imageview当前绑定的读取任务，任务通过弱引用保存
	 * @param:@param imageView
	 * @param:@return
	 * @return: BitmapWorkerTask
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		// Returns null when the view is null or currently shows anything other than an
		// AsyncDrawable, for example a finished cross-fade.
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}
	
	/**
	 * 异步读取缩略图的任务
	 */
	public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Set only once doInBackground starts, so a queued task that has not run yet has a null
		 * uri.
		 */
		private String uri;
		/**
		 * Weak so a pending task does not keep a scrolled-away or destroyed view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		
		public BitmapWorkerTask(ImageView imageview){
			imageViewReference = new WeakReference<ImageView>(imageview);
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			uri = params[0];
			Bitmap bmp;
			if (isCancelled()) {
				bmp = null;
			}else{
				// Disk cache first; on a miss the thumbnail is decoded and stored for next time.
				bmp = mDiskCache.get(uri);		//读磁盘缓存
				if(bmp==null){			
					bmp = getBmp(uri);
					addBitmapToMemoryCache(uri, bmp);				//如果之前的缓存没有则添加到磁盘缓存中
				}
				//记录图片的尺寸
				if(bmp!=null){
					// Records the thumbnail's dimensions so the click handler can reject images
					// that failed to load or are too small.
					ImageSize size = new ImageSize();
					size.width = bmp.getWidth();
					size.height = bmp.getHeight();
					imageSizeMap.put(uri, size);
				}
			}
			return bmp;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (isCancelled()) {
				result = null;
			}
			if (imageViewReference != null && result != null) {
				final ImageView imageView = imageViewReference.get();
				// The result is applied only if the view still points at this task, so a recycled
				// view never shows a stale image.
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				if (this == bitmapWorkerTask && imageView != null) {
					
					// Fades from transparent to the thumbnail over 300 ms; cross-fade hides the
					// first layer as the second appears.
					TransitionDrawable td = new TransitionDrawable(new Drawable[] { 
					        new ColorDrawable(Color.TRANSPARENT),
					        new BitmapDrawable(result)  
					}); 
					td.setCrossFadeEnabled(true); 
					imageView.setImageDrawable(td); 
			        td.startTransition(300); 
				}
			}
		}
	}
	
	/**
	 * Placeholder drawable that also carries a weak link to the task loading the real image for
	 * its view.
	 */
	static class AsyncDrawable extends BitmapDrawable{
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference =new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}
		public BitmapWorkerTask getBitmapWorkerTask(){
			return bitmapWorkerTaskReference.get();
		}
	}
	
	/**
	 * 
	 * cancelPotentialWork:imageview已有读取同一uri的任务时返回false；否则取消旧的读取任务并返回true
	 * 
	 * @param:@param data
	 * @param:@param imageView
	 * @param:@return
	 * @return: boolean
	 */
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
		// Returns false only when the view's task is already loading the same uri; a task with
		// another or not-yet-set uri is cancelled and true is returned.
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.uri;
			if (!data.equals(bitmapData)) {
				bitmapWorkerTask.cancel(true);
	        } else {
	            // The same work is already in progress
	            return false;
	        }
		}
		return true;
	}
	
	
	/**
	 * 自定义gridview的适配器
	 */
	private class DirAdapter extends BaseAdapter{
		private Context mContext;
		public DirAdapter(Context context){
			mContext = context;
		}
		
		@Override
		public int getCount() {
			// One grid cell per folder; the other parallel lists are indexed by the same position.
			return dirs.size();
		}

		@Override
		public Object getItem(int arg0) {
			return dirs.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Returns the bucket id rather than the position, which the grid click handler relies
			// on.
			return bucket_ids.get(arg0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.gallery_diritem, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.imageview);
				holder.iv2 = (ImageView) convertView.findViewById(R.id.backofimageview);
				holder.tv = (TextView) convertView.findViewById(R.id.textview);
				holder.tv2 = (TextView) convertView.findViewById(R.id.textview2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int margin = DensityUtil.dip2px(mContext, 5);
			// Two cells per row. Example: a 1000-pixel grid with a 10-pixel margin gives 500 - 20
			// = 480 wide and 480 * 3 / 4 = 360 high.
			int with = (gv.getWidth()/2) - margin * 2;
			
			holder.tv.setText(dirs.get(position));
			holder.tv.setTextColor(0xff555555);
			holder.tv.setTextSize(17);
			
			//数量文字
			holder.tv2.setText("("+String.valueOf(dirCounts.get(position))+" "+getString(R.string.text_gallery_maxpics).toString()+")");
			holder.tv2.setTextColor(0xff999999);	

			//调整宽高
			LayoutParams params = new LayoutParams(with,with*3/4);
			params.leftMargin = margin;
			params.rightMargin = margin;
			params.topMargin = margin;
			params.bottomMargin = margin;
			holder.iv.setLayoutParams(params);
	
			String thumb = null;
			//更换缩略图
			if(position<eachThumbs.size()&&eachThumbs!=null){
				thumb = eachThumbs.get(position);
			}
			if(thumb != null){
				loadBitmap(thumb, holder.iv);
			}else
				holder.iv.setImageResource(R.drawable.dirdefault);
			return convertView;
		}

	}
	
	
	/**相册显示主界面的适配器*/
	private class ImageAdapter extends BaseAdapter { 
		private Context mContext;
		private ArrayList<String> eachThumb = new ArrayList<String>();
		
		public ImageAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getItemViewType(int position) {
			// Header positions get type 0 and picture rows type 1, so recycled views are handed
			// back only to rows of the same type.
			if (markForDayCh.contains(position)) {
				return 0;
			}
			return 1;
		}
		
		@Override
		public int getViewTypeCount() {
			// Must match the number of distinct values getItemViewType can return.
			return 2;
		}
		
		@Override
		public int getCount() {
			return listIData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int ttype = getItemViewType(position);
			TextView tvDate = null;
			TextView tvWeekday = null;
			RelativeLayout lin = null;
			if ( convertView == null) {
				switch (ttype) {
				case 0:
					convertView = LayoutInflater.from(mContext).inflate(	//用来实例化每一项的View
							R.layout.gallery_layout_text, null);
					tvDate = (TextView) convertView.findViewById(R.id.textviewinlayout);			//获取日期文字
					tvWeekday = (TextView) convertView.findViewById(R.id.tv_weekday);			//获取星期文字
					
					
					// Header views keep both text views under id keys, while row views store their
					// layout as the plain tag.
					convertView.setTag(R.id.textviewinlayout, tvDate);							//设置layout的view
					convertView.setTag(R.id.tv_weekday, tvWeekday);							//设置layout的view
					break;
				case 1:
					convertView = LayoutInflater.from(mContext).inflate(	//用来实例化每一项的View
							R.layout.gallery_layout_pic, null);
					lin = (RelativeLayout) convertView.findViewById(R.id.imageLinearLayoutinlayout2);			//获取图片行布局
					
					convertView.setTag(lin);
					break;
				}
			}else{
				switch (ttype) {
				case 0:
					tvDate = (TextView) convertView.getTag(R.id.textviewinlayout);
					tvWeekday = (TextView) convertView.getTag(R.id.tv_weekday);
					break;
				case 1:
					lin = (RelativeLayout) convertView.getTag();
					break;
				}
				
			}
			switch (ttype) {
			case 0:
				String key = listIData.get(position).get(0);
				
				Date d;
				try {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					d = simpleDateFormat.parse(key);
					
					// Parses the header's day string back to a date only to show the weekday name;
					// a parse failure leaves the weekday text unchanged.
					String weekday = DateUtils.formatDateTime(mContext, d.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY); 
					if(tvWeekday!=null)
						tvWeekday.setText(weekday);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				tvDate.setText(key);
				break;
			case 1:
				int count;
				// Row cells are not reused: the row is emptied and every cell is inflated again on
				// each bind.
				lin.removeAllViews();
				count = listIData.get(position).size();
				for(int i = 0;i < count;i++){
					RelativeLayout rl = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.choose_imageview, null);	
					final ImageView imageview = (ImageView) rl.findViewById(R.id.imageviewinchoose);				//获取imageview
					final ToggleButton togglebutton = (ToggleButton) rl.findViewById(R.id.togglebuttoninchoose);			//获取togglebutton
					if(multiChooseInBeautify){
						togglebutton.setVisibility(View.VISIBLE);
					}
					int margin = DensityUtil.dip2px(mContext,1);
					
					Imagedx = lv.getWidth() / colNums;
					
					Imagedx = Imagedx - margin*2;
					LayoutParams layoutparams = new LayoutParams(Imagedx, Imagedx);
					// Cells sit side by side in a RelativeLayout by left margin. Example: list
					// width 1080, colNums 4, margin 3 px gives 270 - 6 = 264, so cell 2 starts at
					// 264 * 2 + 3 = 531.
					layoutparams.leftMargin = Imagedx*i + margin;
					layoutparams.topMargin = margin;
					layoutparams.rightMargin = margin;
					layoutparams.bottomMargin = margin;
					lin.addView(rl,layoutparams);
					final String path = listIData.get(position).get(i);
					
					//设置缩略图
					loadBitmap(path,imageview);
					
					/***单张选择状态******/
					if(type == VALUE_SINGLECHOICE){
						if(!multiChooseInBeautify){
							// A long press checks this image and switches the whole list into edit
							// mode; it returns true so no click follows.
							imageview.setOnLongClickListener(new OnLongClickListener() {
								public boolean onLongClick(View arg0) {
									togglebutton.setVisibility(View.VISIBLE);
									togglebutton.setChecked(true);
									multiChooseDeletePath.put(path, position);
									VibrateHelper.Vibrate(mContext,100);
									changeToEditState();
									Log.d(TAG, "longclick");
									return true;
								}
							});
							imageview.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ImageSize size = imageSizeMap.get(path);
									// If no size was recorded the load failed: an error toast
									// shows and the activity stays open. Thumbnails 32 pixels or
									// smaller on either side get a warning toast and the activity
									// closes without opening anything.
									if (size != null && (size.width<=32 || size.height<=32)) {
										ToastUtil.showToast(mConfig.appContext, Toast.LENGTH_LONG, R.string.photo_smaill);
									} else if(size==null){
										showBitmapErrToast();
										return;
									}else{
										
										// A usable image opens the next screen with its path under
										// SIGN_SELETCTED, then this activity closes.
										Intent intent = new Intent(mConfig.appContext,StaticPicActivity.class);
										intent.putExtra(SIGN_SELETCTED, path);//传入所选图片的路径

										startActivity(intent);
									}
									
									finish();
								}
							});
						}else{
							// In edit mode a tap on the image flips its check and keeps the delete
							// icon enabled only while something is checked.
							imageview.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (togglebutton.isChecked()) {
										togglebutton.setChecked(false);
										multiChooseDeletePath.remove(path);
										if(multiChooseDeletePath.isEmpty())
											mIvDel.setEnabled(false);
									}else{
										togglebutton.setChecked(true);
										multiChooseDeletePath.put(path, position);
										if(!multiChooseDeletePath.isEmpty())
											mIvDel.setEnabled(true);
									}
									// The title shows the running count of checked images between
									// two resource strings.
									String show  = getResources().getString(R.string.text_gallery_del_hassel);
									show += multiChooseDeletePath.size();
									show += getResources().getString(R.string.text_gallery_del_item);
									title_mutil.setText(show);
								}
							});
							
							togglebutton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// A ToggleButton flips its own state before this runs, so the
									// branch reads the new state and only mirrors it into the map.
									ToggleButton tb = (ToggleButton) v;
									if (!tb.isChecked()) {
										tb.setChecked(false);
										multiChooseDeletePath.remove(path);
									}else{
										tb.setChecked(true);
										multiChooseDeletePath.put(path, position);
									}
									mIvDel.setEnabled(!multiChooseDeletePath.isEmpty());
									String show  = getResources().getString(R.string.text_gallery_del_hassel);
									show += multiChooseDeletePath.size();
									show += getResources().getString(R.string.text_gallery_del_item);
									title_mutil.setText(show);
								}
							});
						}
						// Rows are rebuilt on every bind, so the check state is restored from the
						// map rather than kept by the view.
						if(multiChooseDeletePath.containsKey(path))
							togglebutton.setChecked(true);
						else
							togglebutton.setChecked(false);
					}
				}
				break;
			}
			
			return convertView;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// Back leaves edit mode first, then goes from the image list to the folder grid, and only
		// leaves the activity from the grid.
		if (multiChooseInBeautify) {
			changeToNormalState();
		}else if (gv.getVisibility() == View.VISIBLE)
			super.onBackPressed();
		else {
			title_mutil.setText(R.string.text_gallery_choosedir);			//改标题
			lv.setVisibility(View.GONE);									//隐藏listview
			gv.setVisibility(View.VISIBLE);									//显示gridview
			mIvEdit.setVisibility(View.GONE);
			if(findViewById(R.id.no_pic_alter).getVisibility()==View.VISIBLE)
				findViewById(R.id.no_pic_alter).setVisibility(View.GONE);
		}
		
		
	}

	
	/**
		 * 顶部弹出的删除确认对话框
		 */
		private void topDlgDelConfirm(){
			// The confirm and cancel images route to this activity's onClick; touches outside the
			// dialog do not close it.
			mDialog = new Dialog(this, R.style.Theme_dialog);
			mDialog.setContentView(R.layout.dialog_gallery_delete);
			TextView tv = (TextView) mDialog.findViewById(R.id.dlg_gallery_textview);
			tv.setText( R.string.delete_all_select_items2);
			ImageView btn1 = (ImageView) mDialog.findViewById(R.id.dlg_gallery_img_sure);
			ImageView btn2 = (ImageView) mDialog.findViewById(R.id.dlg_gallery_img_cancel);
			btn1.setOnClickListener(this);
			btn2.setOnClickListener(this);
			mDialog.setCanceledOnTouchOutside(false);	
			
			mDialog.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			showDialog();
		}
		
		/**
		 * 显示确认的对话框
		 */
		private void showDialog() {
			// Posted so the dialog can be shown or closed from any thread; closeDialog is called
			// from the background delete job.
			Defaultgallery.this.mHandler.post(new Runnable() {
						public void run() {
							if (null != mDialog) {
								mDialog.show();
							}
						}
					});
		}
		
		/**
		 * 关闭对话框
		 */
		private void closeDialog() {
			Defaultgallery.this.mHandler.post(new Runnable() {
						public void run() {
							if (null != mDialog && mDialog.isShowing()) {
								mDialog.dismiss();
							}
						}
					});
		}

	/**
	 * Builds one delete over all checked paths. Example: three paths give "_data in(?,?,?)" with
	 * the paths as arguments, one path gives "_data =?".
	 */
	protected void delData() {
		//拼装语句
		int count = multiChooseDeletePath.size();
		if(count != 0){
			String where = MediaStore.Images.Media.DATA;
			String[] selectionArgs = new String[count];
			int mtmpIndex = 0;
			if(count > 1){
				where += " in(?";
				// The first placeholder is written above, so the loop adds count - 1 more: with
				// count 3 it runs for 3 and 2.
				while(count-- > 1){
					where += ",?";
				}
				where += ")";
			}else{
				where += " =?";
			}
			Log.d(TAG, "where = "+where);
			//拼装路径

			for (Entry<String, Integer> entry : multiChooseDeletePath.entrySet()) {
				Log.d(TAG, entry.getValue()+" "+entry.getKey());
				// Map iteration order does not matter since the paths fill an IN list.
				selectionArgs[mtmpIndex++] = entry.getKey();
			}
			//进行删除
			ContentResolver cr = getContentResolver();
			int mdeleteSize = cr.delete(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where,
					selectionArgs);

			Log.d(TAG, "has deleted: " + mdeleteSize);
			
			
			// The reload is posted because this method runs inside the background delete job, and
			// the grid and list read these lists on the UI thread.
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					clearDirsData();//清空记录的目录数据
					//重新初始化gv
					initData();
					
					//刷新lv
					clearData();
					// mBucketId stays 0 until a folder is tapped; in that case the list is
					// reloaded from the folder named "Camera".
					if (mBucketId!=0) {
						initData(mBucketId);
					}else
						initData("Camera");
				}
			});
		}
	}
	/**切换到单张图片多选状态
	 * 
	 */
	public void changeToEditState(){
		// Needs the list adapter, which exists only after a folder has been opened.
		multiChooseInBeautify = true;
		adapter.notifyDataSetChanged();
		title_mutil.setText(R.string.defalutgallery_edit_text);
		mIvEdit.setImageResource(R.drawable.gallery_cancel_select);
		back.setVisibility(View.GONE);
		mRlBottom.setVisibility(View.VISIBLE);
		if(multiChooseDeletePath.size()>0)
			mIvDel.setEnabled(true);
		else
			mIvDel.setEnabled(false);
				
	}
	
	/**切换回普通浏览状态
	 * 
	 */
	public void changeToNormalState(){
		// Also clears every checked path, so leaving edit mode never keeps a pending selection.
		multiChooseInBeautify = false;
		multiChooseDeletePath.clear();
		adapter.notifyDataSetChanged();
		title_mutil.setText(R.string.text_gallery_choosepic);
		mIvEdit.setImageResource(R.drawable.gallery_edit_select);
		back.setVisibility(View.VISIBLE);
		mRlBottom.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		// Handles the edit icon, the delete icon and the two dialog buttons; each is wired to this
		// activity in initControls or topDlgDelConfirm.
		switch (v.getId()) {
		case R.id.title_text_button_imagebutton_edit:
			if (multiChooseInBeautify) {
				changeToNormalState();
			}else
				changeToEditState();
			break;
		case R.id.delete:
			topDlgDelConfirm();
			break;
		case R.id.dlg_gallery_img_sure:
			// The delete runs in a background job. The reload, the adapter refresh and the state
			// change are posted back to mHandler.
			Util.startBackgroundJob(this,"","删除中...",new Runnable(){
				@Override
				public void run() {
					closeDialog();
					delData();
					// Posted after delData has posted its reload to the same handler, so the
					// adapters refresh only after the lists are rebuilt.
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							adapter_gridview.notifyDataSetChanged();
							changeToNormalState();
						}
					});
					
				}}, mHandler);
			break;
		case R.id.dlg_gallery_img_cancel:
			closeDialog();
			// Cancelling a delete also leaves edit mode and drops the selection.
			if(multiChooseInBeautify)
				changeToNormalState();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 图片读取失败
	 */
	public void showBitmapErrToast(){
		// Posted so the toast appears on the handler's thread whichever thread calls this.
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				ToastUtil.showShortToast(mConfig.appContext, R.string.phote_invalide);
			}
		});
	}
	
	/**
	 * 用来保存和项目项对应视图的类
	 */
	private class ViewHolder{
		ImageView iv ;
		ImageView iv2;
		TextView tv;
		TextView tv2;
	}

	/**
	 * Pixel size of a loaded thumbnail, recorded by BitmapWorkerTask and checked when an image is
	 * tapped.
	 */
	public class ImageSize{
		int width;
		int height;
	} 
	
	
}
