/*
 * Shows a full-screen, portrait-only list of software entries split across three tabs, fetched
 * from a server and cached under a local directory passed in by the caller. onCreate reads the
 * intent extras, builds the request header through Util, builds every view in code, then starts
 * GetDataAsyncTask. That task reads the cached version, requests server data and parses it. Both
 * steps report through mLoadDatalistener, which fills the shared version and list fields, and the
 * cache is rewritten when the version changed. Once loading finishes, mHandler installs MyAdapter
 * and starts GetIconAsyncTask, which fills mBitmaps and asks the handler to refresh rows. Tab
 * clicks save the scroll state, swap mSoftlist and restore that tab's position.
 */
package com.garvolio.advertisement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvolio.advertisement.data.Software;
import com.garvolio.advertisement.networker.NetWorker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AdvertisementList extends Activity{
	/**
	 * Intent extra keys read in onCreate; EXTRA_DIR is required outside debug mode, and every
	 * other key falls back to an empty string when absent.
	 */
	public static final String EXTRA_DIR = "localdir";//程序本地缓存路径
    public static final String EXTRA_HEADER ="header";//由客户端转化得来
    public static final String EXTRA_UID="uid";
    public static final String EXTRA_SESSIONID="sessionid";
    public static final String EXTRA_CLIENTVERSION="clientversion";
    public static final String EXTRA_CHANNELCODE="channelcode";
    public static final String EXTRA_PRODUCTCODE="productCode";
    
    private static final String TAG = "AdvertisementList";
    
	/**
	 * Message codes handled by mHandler; they share no space with the view ids below, so
	 * LISTVIEW_REFESH and LISTID having the same value does not clash.
	 */
	private static final int LISTVIEW_INIT = 0;
	private static final int PIC_REFESH = 1;
	private static final int LISTVIEW_REFESH = 2;
	/**
	 * View ids used by RelativeLayout rules and by the tab click switch; the header frame uses 500
	 * and the row icon uses 50, so new ids must avoid those values too.
	 */
	private static final int BACKID = 3 ;//底部图片控件的ID
	private static final int LISTID = 2 ;//列表控件ID
	private static final int RECTEXTID = 4 ;//推荐文本控件ID
	private static final int NECTEXTID = 5 ;//实用文本控件id
	private static final int TITLEID = 1 ;//文本部分的整个控件id
	private static final int GAMETEXTID = 6;//游戏文本控件的id
	
	private String mLocalDir = "";//程序本地缓存路径
    private String mHeader = "";	//由客户端转化得来，post内容
    private String mUid = "";//用户的uid号
    private String mSessionid = "";//sessionid
    private String mClientVersion = "";//client version，标识客户端的版本号
    private String mChannelCode = "";//渠道号
    private String mProductCode = "";//产品号
    
	private ListView mListview;
	private RelativeLayout mLayout;
	private ProgressDialog mProgressDialog = null;
	
	private GetDataAsyncTask mTask; 
	private GetIconAsyncTask mIconTask;
	private MyAdapter mAdapter;
    
	private TabTextView recText;
	private TabTextView necText;
	private TabTextView gameText;
    private ArrayList<String> mNames;
    private ArrayList<Software> mReclist;
    private ArrayList<Software> mNeclist;
    private ArrayList<Software> mGamelist;
    private ArrayList<Software> mSoftlist;//控件中使用的列表，由点击tab决定
	private String mVersion;//本地软件列表的版本
    /**
     * Sizes in density-independent units, turned into pixels by getScale before use.
     */
    private int mTabTextWidth = 82;//文本控件的宽度
    private int mTabTextHeight = 36;//文本控件的高度
	private int mBackWidth =  86;//底部图片的宽度
	private int mBackHeight = 30;//底部图片的高度
	/**
	 * 0 selects the recommended list, 1 the practical list and 2 the game list; it indexes the
	 * scroll arrays and is compared against the icon task's loop counter.
	 */
	private int tab= 0;//当前控件正在显示的tab
	private float mScale;//缩放因子
 	private Bitmap mDefaultBitmap = null;//本地缺省图标
 	/**
 	 * Keyed by the icon string from Software.getIcon; the garbage collector may clear soft
 	 * references, so a reader must check get() for null, as getView does.
 	 */
 	private HashMap<String,SoftReference<Bitmap>>  mBitmaps= new HashMap<String,SoftReference<Bitmap>> (); //下载的图标，从该hash中取得
    private AssetManager mAssetManager;//本地Asset管理器
    
    /**
     * One slot per tab, written by mTabListener before switching and read back in the
     * LISTVIEW_REFESH case.
     */
    private int[] mListScrollY = new int[3];//记录每个list滚动的相对距离
    private int[] mScrollPostion = new int[3];//记录每个list滚动的item位置
    
    private boolean isDebug= false;//是否是测试模式
    /**
     * Passed to both Util.getLocalVersion and Util.parseSoftList from doInBackground, so whichever
     * call reports last decides the fields; the isLocal flag is ignored.
     */
    private Util.OnPostLoadDataListener mLoadDatalistener = new Util.OnPostLoadDataListener() {
		
		public void onPostLoadData(String locateversion,
				ArrayList<String> locateNames,
				ArrayList<Software> localReclist,
				ArrayList<Software> localNeclist,
				ArrayList<Software> localGamelist, boolean isLocal) {
				
				mVersion = locateversion;
				mNames = locateNames;
				mReclist = localReclist;
				mNeclist = localNeclist;
				mGamelist = localGamelist;

		  }
	};

	/**
	 * Created as a field while the activity is built on the main thread, so its messages run
	 * there; the background tasks post to it instead of touching views directly.
	 */
	private Handler mHandler = new Handler() {   
		 public void handleMessage(Message msg) {   
             switch (msg.what) {
             case LISTVIEW_INIT:
             //初始化状态
            	 mSoftlist = mReclist;
            	 setAdapter(); 
             	break;
             case PIC_REFESH:
            	 // Icons can arrive through PIC_REFESH before any adapter exists, so one is
            	 // created here in that case.
            	 if(mAdapter != null)
            		 mAdapter.notifyDataSetChanged();
            	 else{
     				mAdapter = new MyAdapter();
     				mListview.setAdapter(mAdapter);
            	 }
				break;
             case LISTVIEW_REFESH:
            	// Any tab value other than 0, 1 or 2 leaves mSoftlist unchanged.
            	switch(tab){
            	 case 0:
                	 mSoftlist = mReclist;
            		 break;
            	 case 1:
            		 mSoftlist = mNeclist;
            		 break;
            	 case 2:
            		 mSoftlist = mGamelist;
            		 break;
            		 
            	}
            	if(mAdapter != null)
            		 mAdapter.notifyDataSetChanged();
            	 else{
     				mAdapter = new MyAdapter();
     				mListview.setAdapter(mAdapter);
            	 }
            	// Restores the saved state: if tab 1 was left with item 7 first visible and its
            	// top at -20 px, the list comes back at item 7 shifted up 20 px.
            	mListview.setSelectionFromTop(mScrollPostion[tab],mListScrollY[tab]);
	            break;
			
             }   
		 }
	};
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		// A window feature must be requested before content is set; setContentView comes later in
		// this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Normal path: it throws when there are no extras or the directory string is null or
		// empty, so the activity cannot start without a cache location.
		if(!isDebug){
			if(getIntent()==null || getIntent().getExtras()==null)
			   throw new IllegalArgumentException("there is no local dir or header info for saving the cache");
			Bundle b = getIntent().getExtras();
			if(b.getString(EXTRA_DIR) ==null || b.getString(EXTRA_DIR).length()<=0)
			   throw new IllegalArgumentException("there is no local dir or header info for saving the cache");			
			
			mLocalDir = b.getString(EXTRA_DIR);
			// Null extras become empty strings so getRequstStr always receives non-null values.
			mUid= b.getString(EXTRA_UID)==null?"":b.getString(EXTRA_UID);
			mSessionid= b.getString(EXTRA_SESSIONID)==null?"":b.getString(EXTRA_SESSIONID);
			mClientVersion= b.getString(EXTRA_CLIENTVERSION)==null?"":b.getString(EXTRA_CLIENTVERSION);
			mChannelCode= b.getString(EXTRA_CHANNELCODE)==null?"":b.getString(EXTRA_CHANNELCODE);
			mProductCode= b.getString(EXTRA_PRODUCTCODE)==null?"":b.getString(EXTRA_PRODUCTCODE);
			mHeader = Util.getRequstStr(getBaseContext(), mUid,  mSessionid ,mClientVersion, mChannelCode,mProductCode);
		}else{
			mLocalDir = "/sdcard/DUOMIFM";//默认本地缓存路径
			mHeader = Util.getRequstStr(getBaseContext(), mUid,  mSessionid ,mClientVersion, mChannelCode,mProductCode);
		}

		
		// Views must exist before the task starts, because onPostExecute leads to the handler
		// calling mListview.
		initLayout();//初始化界面
		setContentView(mLayout); 
		
		 //加载数据放在asynctask来实现
		
		mTask = new GetDataAsyncTask();
		mTask.execute("begin");
	} 
	
    @Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
	} 
    
    private void initLayout(){
    	// Density scales every size; at density 1.5 a tab width of 82 becomes 123 px.
    	mScale  = getResources().getDisplayMetrics().density;

		mLayout = new RelativeLayout(this);
		mLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
    	
		// 标题部分
		LinearLayout titleLayout = new LinearLayout(this);
		titleLayout.setId(TITLEID);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		// One params object is shared by all three tabs; weight 1 gives each an equal share of the
		// header width.
		LinearLayout.LayoutParams lp2 = 
			new LinearLayout.LayoutParams(getScale(mTabTextWidth),getScale(mTabTextHeight));
		lp2.weight = 1;
		lp2.gravity = Gravity.CENTER;
		lp2.setMargins(getScale(5), 0, getScale(5), 0);
		recText = new TabTextView(this);
		necText = new TabTextView(this);
		gameText = new TabTextView(this);
		recText.setId(RECTEXTID);
		necText.setId(NECTEXTID);
		gameText.setId(GAMETEXTID);
		recText.setText("多米推荐");
		necText.setText("装机必备");
		gameText.setText("游戏");
		titleLayout.addView(recText,lp2);
		titleLayout.addView(necText,lp2); 
		titleLayout.addView(gameText,lp2); 

		
		// 列表部分
		mListview = new ListView(this);
		mListview.setId(LISTID);
		mListview.setFocusable(true);
		// Not a nine-patch, so the zero width and height are not used by getAssetDrawable.
		mListview.setSelector(getAssetDrawable("selector.png", 0, 0, false));
		mListview.setCacheColorHint(Color.TRANSPARENT);//设置listview的缓存颜色为透明
		mListview.setFadingEdgeLength(getScale(20));//设置顶部和底部渐显示部分的高度
		mListview.setVerticalFadingEdgeEnabled(true);//设置渐显示部分的显示，TRUE显示
		mListview.setDivider(getAssetDrawable("line.9.png",getScale(320),getScale(2), true));//设置list的divider的图象
		
		// Pressing down from the list moves focus to the back button.
		mListview.setNextFocusDownId(BACKID);//下一个焦点设为底部图片控件的ID
		mListview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
		
	    FrameLayout flayout = new FrameLayout(this);
	    ImageView image =new ImageView(this); 
	    image.setScaleType(ImageView.ScaleType.FIT_XY);
	    // The frame needs an id so the list's BELOW rule can refer to it.
	    flayout.setId(500);
	    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,getScale(42)); 
	    image.setImageDrawable(getAssetDrawable("title_bg.9.png",getScale(320),getScale(42), true));
        flayout.addView(image,flp);
        flayout.addView(titleLayout,flp);
        
        //设置各个组件的位置参数
		RelativeLayout.LayoutParams titleParams = 
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,getScale(42));
		

		RelativeLayout.LayoutParams listParams = 
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		// The list sits under the 42-unit header; the back button is pinned bottom-right and
		// overlaps the list's lower corner because both are placed in the same RelativeLayout.
		listParams.addRule(RelativeLayout.BELOW,flayout.getId());
		listParams.setMargins(0, 0, 0, getScale(5));
		RelativeLayout.LayoutParams backParams = 
			new RelativeLayout.LayoutParams(getScale(mBackWidth),getScale(mBackHeight));
		backParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);//底部对齐
		backParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);//右对齐
		backParams.setMargins(0, 0, getScale(10), getScale(5));//底部图片有margin
		//底部的返回控件，点击关闭该界面
		BackButtonView back = new BackButtonView(this);
		back.setId(BACKID);
		back.setBackground(getAssetDrawable("back.9.png",getScale(mBackWidth),getScale(mBackHeight),true));
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//layout布局
		mLayout.addView(flayout, titleParams);
		mLayout.addView(mListview, listParams);
		mLayout.addView(back, backParams);
		mLayout.setBackgroundColor(Color.rgb(215, 202, 183));
		
		//设置初始时文本部分的背景
		recText.setBackground(getAssetDrawable("tab_f.9.png",getScale(mTabTextWidth),getScale(mTabTextHeight),true));
		
		//设置tab的监听事件
		recText.setOnClickListener(mTabListener);
		necText.setOnClickListener(mTabListener);
		gameText.setOnClickListener(mTabListener);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(mSoftlist!=null && mSoftlist.get(position)!=null){
					Software s = mSoftlist.get(position);
					// Only URLs containing "http" are opened; a URL without "?" gets "?v=" plus
					// the client version, and one that already has a query gets "&v=" plus the
					// version.
					if(s.getUrl()!=null && s.getUrl().length()>0 && s.getUrl().contains("http")){
						try{
							
							String url = null;
							if(!s.getUrl().contains("?")){
								url=s.getUrl()+"?v="+mClientVersion;
							}else{
								url=s.getUrl()+"&v="+mClientVersion;
							}
						
							AdvertisementList.this.startActivity(new Intent(
									Intent.ACTION_VIEW, Uri.parse(url)));
						}catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
				
			}
			
		});
    }
    
	//tab的监听事件，用于切换显示不同的列表
	private View.OnClickListener mTabListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Scroll state of the tab being left is saved before tab changes; the first child's
			// top is negative when that item is partly scrolled off the top.
			mScrollPostion[tab]= mListview.getFirstVisiblePosition();//保存相对于第一个item的index
			if(mListview.getChildAt(0)!=null){
			   Rect localRect = new Rect();
               mListview.getChildAt(0).getHitRect(localRect);//保存第一个item滚动的像素点
               mListScrollY[tab] = localRect.top;	
			}else{
				mListScrollY[tab]=0;
			}
			
			switch(v.getId()){
	    		case RECTEXTID:
	    	    	// Clicking the tab already shown does nothing; otherwise the tab index
	    	    	// changes, a refresh is posted and the highlight moves to the clicked tab.
	    	    	if(tab != 0){
	    	    		tab = 0;
	    	    		mHandler.sendEmptyMessage(LISTVIEW_REFESH);
	    	    		
	    	    		recText.setBackground(getAssetDrawable("tab_f.9.png",getScale(mTabTextWidth), getScale(mTabTextHeight),true));
	    	    		necText.setBackground(null);
	    	    		gameText.setBackground(null);
	    	    	}
	    			break;
	    		case NECTEXTID:
	    			if(tab != 1){
	    				tab = 1;
	    				mHandler.sendEmptyMessage(LISTVIEW_REFESH);
	    				necText.setBackground(getAssetDrawable("tab_f.9.png",getScale(mTabTextWidth),getScale(mTabTextHeight),true));
	    	    		recText.setBackground(null);
	    	    		gameText.setBackground(null);
		    		}
	    			break;
	    		case GAMETEXTID:
	    			if(tab != 2){
	    				tab = 2;
	    				mHandler.sendEmptyMessage(LISTVIEW_REFESH);
	    				gameText.setBackground(getAssetDrawable("tab_f.9.png",getScale(mTabTextWidth),getScale(mTabTextHeight),true));
	    	    		necText.setBackground(null);
	    	    		recText.setBackground(null);
		    		}
	    			break;    			
			}
		}
	};
	
	//取得asset里面的drawable
	//return null if the asset name is empty or the asset can't be read, else a Drawable
	private Drawable getAssetDrawable(String assetName,int width,int height,boolean isNinePatch){
		// Stays null when the name is empty, the asset cannot be opened or decoding fails; callers
		// pass that null straight to setSelector, setDivider or setBackground.
		Drawable header = null;
		if(assetName != null && assetName.length()>0){
			if(mAssetManager==null)
			mAssetManager = getAssets();
			InputStream is = null;
			try{
				is = mAssetManager.open(assetName);
			    Bitmap bit =  BitmapFactory.decodeStream(is);
			    if(bit!=null){
			    	// The Rect built from width and height is passed as the NinePatchDrawable's
			    	// padding argument, and the chunk comes from the decoded bitmap.
			    	if(isNinePatch)
			    	   header = new NinePatchDrawable(getResources(), bit, bit.getNinePatchChunk(),
			    		new Rect(0,0,width,height) , assetName);	
			    	else
			    	   header =	new BitmapDrawable(getResources(), bit); 	
			    	
			
			    }
			}catch (Exception e){
         		e.printStackTrace();
			}finally{
				// The stream is closed in every case, including after a decode exception.
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return header;
	}
	//取得缩放因子后的像素长度
	private int getScale(int i) { 
		 // The cast truncates toward zero: 5 at density 1.5 gives 7.5, returned as 7.
		 return (int) (i*mScale); 
	}  
    /**
     * 利用asyncTask完成从服务器拿数据和从本地读入数据。仅供该activity使用
     *
     */
    class GetDataAsyncTask extends AsyncTask<Object,Object,Object>{

		@Override
		public void onPreExecute(){
			// The dialog is created once and reused if the task runs again.
			if(mProgressDialog ==null){
		         mProgressDialog = new ProgressDialog(AdvertisementList.this);
		         mProgressDialog.setMessage("正在获取信息");
			}
	         mProgressDialog.show();
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			// A missing local version becomes "0" so it can be sent in the request and compared
			// below.
			String locateversion = Util.getLocalVersion(mLocalDir,mLoadDatalistener);
			if(locateversion == null)
				locateversion = "0";
			
			// The cached version is sent so the server response can be compared against it.
			String content = Util.requestNetData(getBaseContext(),mHeader , locateversion);

			//分析结果，拿到新版本信息和软件列表数据
			Util.parseSoftList(content, mLoadDatalistener,AdvertisementList.this);

				
			// mVersion has been set by the listener during parsing; if the server reports version
			// 5 while the cache held "0", all names and lists are written to mLocalDir.
			if(!locateversion.equals(mVersion)){
				//把信息写入文件
				Util.writeToLocal(mLocalDir, mVersion,mNames, mReclist, mNeclist, mGamelist);
			}
			
			return null;
		}
		
		
		@Override
        public void onPostExecute(Object result){
			//从本地和网上读入数据成功后，第一个tab显示的是推荐的列表
        	if(mReclist!=null)
               mHandler.sendEmptyMessage(LISTVIEW_INIT);
        	
        	if(mProgressDialog!=null){
        		mProgressDialog.cancel();
        	}
        	
        }

    }
    
    /**
     * 利用asyncTask完成从图标的下载。在所有图标中，每个循环下载一个，先下推荐列表，然后是实用列表，最后是游戏列表
     * 每处理完一个图标，若属于当前tab，会发消息让adapter更新view
     *
     */
    public class GetIconAsyncTask extends AsyncTask<Object,Object,Object>{

		@Override
		protected Object doInBackground(Object... arg0) {
			ArrayList<Software> list=null;
			
			// Icons are loaded list by list, recommended first, then practical, then games.
			for(int j=0;j<3;j++){
               switch(j){
               case 0:
            	   list = mReclist;
            	   break;
               case 1:
            	   list = mNeclist;
            	   break;
               case 2:
            	   list = mGamelist;
            	   break;
               }
               int size = list.size();
               for(int i=0;i<size;i++){
      			try {
      				// The disk cache file name is the MD5 of the icon string, placed under
      				// mLocalDir plus Util.ICONCACHE, the same path getView checks.
      				String key = list.get(i).getIcon();
    				
    				//从本地缓存读取
    				String localPath = mLocalDir + Util.ICONCACHE + "/" + Util.getMd5(key);
    				File file = new File(localPath);
    		  	   if(file.exists()){
    		  		   
    		   			mBitmaps.put(key, new SoftReference<Bitmap>(BitmapFactory.decodeFile(localPath)));
    		   		}else{//从网上下载
    			   		Bitmap tmp = NetWorker.getRemoteBitMap(key, 
    			   				getBaseContext(),mUid,mLocalDir);
    			   		if(tmp!=null)
    			   		mBitmaps.put(key, new SoftReference<Bitmap>(tmp));
    			   
    		   		}
				} catch (IOException e) {
					e.printStackTrace();
				}
				//如果这个循环结果不是当前的tab就不发消息。否则发消息，让adapter的view更新且图标显示出来
			   if(j== tab)
				mHandler.sendEmptyMessage(PIC_REFESH);
			}
		 }
			return null;
		}
		
	}
    
    /**
     * 在mSoftlist中的每个item关联的view。软件的名称，图标和描述
     *
     */
	class MyAdapter extends BaseAdapter{  
		/**
		 * Referenced by the text block's RIGHT_OF rule, so it must stay unique within a row.
		 */
		private static final int ICONID = 50;//图标的id，用来进行相对于该item其他组件的布局
		
	    public MyAdapter() {  
	    }  

	    public int getCount() { 
	         // A null list yields zero rows, so the adapter is usable before data arrives.
	         return mSoftlist != null?mSoftlist.size():0; 
	    }

	    public Object getItem(int position) { 
	         return mSoftlist != null?mSoftlist.get(position):null; 
	    }  
	    public long getItemId(int position) { 
	         return position;
	    }

	     /**
	      * Holds a row's child views and is attached with setTag, so recycled rows skip
	      * rebuilding.
	      */
	     class ItemStruct{ 
	         ImageView imageView; 
	         TextView  titleView;
	         TextView  vicetitleView;
	     } 

	     public View getView(int position, View convertView, ViewGroup parent) { 
	         ItemStruct is;
	         // New rows are built entirely in code; recycled rows reuse the holder from their tag.
	         if (convertView == null) { 
	             
	             RelativeLayout layout = new RelativeLayout(getBaseContext());
				 // Rows are 64 scaled units tall and the icon 48, leaving room for the icon's
				 // vertical margins.
				 layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,getScale(64)));
				 //添加图标和text到layout上
	             ImageView icon = new ImageView(getBaseContext());
	             icon.setScaleType(ImageView.ScaleType.FIT_XY);
	             icon.setId(ICONID);//设置id，用于relativelayout的layout
	             LinearLayout linearlayout = new LinearLayout(getBaseContext());
	             linearlayout.setOrientation(LinearLayout.VERTICAL);
	             //两个text的样式
	             TextView title = new TextView(getBaseContext());
	             TextView viceTitle = new TextView(getBaseContext());
	             title.setTextSize(18);
	             title.setTextColor(Color.rgb(92, 84, 73));
	             title.setSingleLine(true);//单行显示
	             title.setEllipsize(TextUtils.TruncateAt.END);
	             viceTitle.setTextSize(14);
	             viceTitle.setTextColor(Color.rgb(140, 126, 117));
	             viceTitle.setLines(2);
	             viceTitle.setEllipsize(TextUtils.TruncateAt.END);
	             LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	             linearlayout.addView(title,llp);
	             linearlayout.addView(viceTitle,llp);
	             //图标和文本的布局参数，文本的位置参数是根据图标确定的
	             RelativeLayout.LayoutParams lp1 = 
	            	new RelativeLayout.LayoutParams(getScale(48),getScale(48));
	             lp1.addRule(RelativeLayout.CENTER_VERTICAL);//竖直居中显示
	             lp1.setMargins(getScale(10), getScale(2), getScale(10), getScale(2));//图标的margin值
	             RelativeLayout.LayoutParams lp2 =
	            	 new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	             lp2.addRule(RelativeLayout.CENTER_VERTICAL);//竖直居中显示
	             // The title and description are placed to the right of the icon and centred
	             // vertically.
	             lp2.addRule(RelativeLayout.RIGHT_OF,ICONID);//相对于ID为50这个控件的右边显示
	             lp2.rightMargin=getScale(5);//右边的margin值
	             layout.addView(icon, lp1);
	             layout.addView(linearlayout, lp2);
	             convertView = layout; 
	             is = new ItemStruct();
	             is.imageView = icon; 
	             is.titleView  = title;
	             is.vicetitleView  = viceTitle;
	             convertView.setTag(is); 
	         } else{ 
	             is = (ItemStruct)convertView.getTag(); 
	         } 
	         
	         is.titleView.setText(mSoftlist.get(position).getName());
	         is.vicetitleView.setText(mSoftlist.get(position).getDescribe());
	         String key = mSoftlist.get(position).getIcon();
	         //设置图标的图片
	         if(mBitmaps.get(key) ==null || mBitmaps.get(key).get()==null){
	        	 //如果下载的图标还没有，但是有缓存，那么直接从缓存中读取
	        	 String localPath = mLocalDir + Util.ICONCACHE + "/" + Util.getMd5(key);
	        	 File file = new File(localPath);
	        	 if(file.exists()){
	   	   			mBitmaps.put(key, new SoftReference<Bitmap>(BitmapFactory.decodeFile(localPath)));
	   			    is.imageView.setImageBitmap(mBitmaps.get(key).get());
	        	 }else{//既没有下载又没有缓存的话，那么设置成默认的图标
	        	   if(mDefaultBitmap!=null)
	        		 is.imageView.setImageBitmap(mDefaultBitmap); 
	        	 }
	         }else{//本地已经有下载后的图标，直接读取下载后的图标
	        	if(mDefaultBitmap!=null)//mDefaultBitmap对应首次进入时候的default图标
	            is.imageView.setImageBitmap(mBitmaps.get(key).get());
	             
	         }
	         
	         return convertView; 
	     } 

	} 
	
	/**
	 * Called from LISTVIEW_INIT; the default icon is decoded from assets only once, then a new
	 * adapter replaces any previous one.
	 */
	private void setAdapter(){
		 if(mDefaultBitmap == null){
 			//导入一个默认的图片
         	AssetManager am = getResources().getAssets();
         	InputStream is = null;
         	try {
     			is = am.open("icon.png");
     			mDefaultBitmap =  BitmapFactory.decodeStream(is);
     		} catch (Exception e) {
     			e.printStackTrace();
     		}finally{
     			if(is != null){
     				try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
     			}
     		}
         }
         mAdapter = new MyAdapter(); 
         mListview.setAdapter(mAdapter);
		// Every call starts a new icon task over all three lists.
		mIconTask = new GetIconAsyncTask();
		mIconTask.execute("begin");
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
    	// Dismissing the dialog here keeps it from outliving the activity's window.
    	if(mProgressDialog !=null)
    		mProgressDialog.dismiss();
	}
	
}
