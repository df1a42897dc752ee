/*
 * Full-screen browser over the images of an ImgListBean passed in the intent, opened at the image
 * whose URL matches the imgUrl extra. onCreate wires the views and starts a background task that
 * finds that start index and posts it to handler as message 4. Only then is the ImagePagerAdapter
 * built, so the pager stays empty and the progress bar visible until that message arrives. The
 * save button copies the current image through CopyFileService, whose result codes come back to
 * the same handler and become toasts. A page-change listener keeps the position label in step with
 * the pager.
 */
package com.torvivex.client.activity700;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvivex.client.bean.ImgListBean;
import com.torvivex.client.bean.PostDetailTypeBean;
import com.torvivex.client.image.browse.ImagePagerAdapter;
import com.torvivex.client.image.browse.TorvivexViewPager;
import com.torvivex.client.image.loader.BasicAsyncImgLoader;
import com.torvivex.client.listener.ThemeSwitchListener;
import com.torvivex.client.service.CopyFileService;
import com.torvivex.client.task.AsyncTaskWithoutHandler;
import com.torvivex.client.task.UserTask;
import com.torvivex.client.theme.ThemeResManager;

public class ImageBrowseActivity extends BaseActivity implements ThemeSwitchListener{
	private String imgUrl;
	private ImgListBean imgList = null;
	private TextView save,positionText;
	private TorvivexViewPager imgPager;
	private ProgressBar loading = null;
	private ImagePagerAdapter adapter = null;
	private ThemeResManager mThemeResMgr = null;
	private View mTitleBar = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_browser);
		Intent intent = getIntent();
		imgUrl = intent.getStringExtra("imgUrl");
		imgList = (ImgListBean)intent.getSerializableExtra("imgList");
		mTitleBar = findViewById(R.id.title_bar);
		leftBtn = (ImageView) findViewById(R.id.btn_left);
		leftBtn.setOnClickListener(this);
		save = (TextView) findViewById(R.id.save);
		save.setOnClickListener(this);
		positionText = (TextView)findViewById(R.id.p_tv);
		loading = (ProgressBar) findViewById(R.id.data_loading);
		imgPager = (TorvivexViewPager)findViewById(R.id.img_pager);
		initData();
		mThemeResMgr = ((ThemeResManager) ThemeResManager
				.getInstance(getApplicationContext()));
		mThemeResMgr.getThemeLoader().addThemeSwitchListener(this);
		switchTheme();
	}
    /**
     * The search runs on AsyncTaskWithoutHandler and never touches views; it only posts the index.
     * The view work happens in handleMessage on the main thread, where the activity and so handler
     * were created.
     */
    private void initData(){
        final AsyncTaskWithoutHandler asyncTask = new AsyncTaskWithoutHandler(this);
        UserTask.TaskCallback<Integer, Void, Integer> callback = new UserTask.TaskCallback<Integer,Void,Integer>(){
            @Override
            public Integer call(
                    UserTask<Integer, Void, Integer> task, Integer[] params)
                    throws Exception {
            	int imgPos = 0;
            	// imgPos ends at the index of the first bean whose msg equals imgUrl. With no
            	// match it is 0, the first image. imgUrl must be non-null.
            	for(PostDetailTypeBean dataBean:imgList.getImgList()){
            		if(imgUrl.equals(dataBean.getMsg())){
            			break;
            		}
            		imgPos ++;
            	}
            	// Example: with 3 images and no match, the loop leaves imgPos at 3, past the last
            	// index, so it falls back to 0.
            	if(imgPos == imgList.getImgList().size()){
            		imgPos = 0;
            	}
            	Message msgTemp=handler.obtainMessage();
        		// 数据加载完成
        		msgTemp.what =4;
        		msgTemp.obj = imgPos;
    			handler.sendMessage(msgTemp);
                return 0;
            }
        };
        asyncTask.registerCallback(callback);
        Integer obj = 0;
        asyncTask.execute(obj);
    }
	@Override
	public void switchTheme() {

	}
	private void showPosition(int position){
		// Builds the 1-based label; position 1 with a data size of 3 reads '2 / 3'.
		String str = ""+(position+1)+" / "+adapter.getDataSize();
		positionText.setText(str);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.save:
			copyFile();
			break;
		}
	}
    private void copyFile(){
    	// The service is initialized with this activity before each copy. The file is the list
    	// entry at the pager's current item, which lines up because the adapter was built from the
    	// same list; results come back to handler.
    	CopyFileService.getInstance().initService(this);
    	CopyFileService.getInstance().copyFile(handler,
    			imgList.getImgList().get(imgPager.getCurrentItem()).getMsg());
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the image loader and unregisters from the theme loader, pairing the add in
		// onCreate.
		BasicAsyncImgLoader.myGc();
		mThemeResMgr.getThemeLoader().removeThemeSwitchListener(this);
	}
    private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// The adapter is created only here. showPosition is reached only after this case has run,
			// because page changes need the adapter.
			case 4:
				int imgPos = (Integer)msg.obj;
				adapter = new ImagePagerAdapter(ImageBrowseActivity.this,imgList.getImgList(),imgPager);
				imgPager.setAdapter(adapter);
				imgPager.setOnPageChangeListener(new PagerChangeListener());
				imgPager.setCurrentItem(imgPos);
				showPosition(imgPos);
				loading.setVisibility(View.GONE);
				break;
			case CopyFileService.COPY_SUCCESS:
			{
				String str = (String)msg.obj;
				showToastLong(getString(R.string.save_success_for)+str);
			}
			break;
			case CopyFileService.NO_SDCARD:
				showToastShort(R.string.no_sdcard);
				break;
			case CopyFileService.COPY_ERROR:
				showToastShort(R.string.save_error);
				break;
			// Code 2 shows the same save-error toast as COPY_ERROR.
			case 2:
				showToastShort(R.string.save_error);
				break;
			case CopyFileService.NO_CACHED_FILE:
				showToastShort(R.string.no_pic_for_save);
				break;
			}
		}
    	
    };
	class PagerChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int arg0) {
			showPosition(arg0);
		}
		
	}
}
