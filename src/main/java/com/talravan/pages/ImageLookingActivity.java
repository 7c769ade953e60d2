/*
 * Full-screen pager over images passed as a JSON array string in the imgsStr extra, starting at
 * EXTRA_IMAGE_INDEX. Without the isEdit extra it only displays them. With it, each tap on an image
 * adds a marker view to img_container at the touch point, the reset button removes the newest
 * marker, and save captures the container as a PNG, swaps that file path into the list and moves
 * to the next page. Saving on the last page hands the whole list to EditHomeWorkActivity. Markers
 * are the children of img_container after the first, and they are cleared whenever a page changes
 * or is built.
 */
package com.talravan.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.pages.counsellor.EditHomeWorkActivity;
import com.talravan.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * 作业预览页面
 */
public class ImageLookingActivity extends BaseActivity
{

	/**
	 * Intent extra key for the zero-based page to open on; it defaults to 0.
	 */
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	private HackyViewPager mPager;
	/**
	 * Index of the page on screen, kept current by onPageSelected and used by save, open and the
	 * index title.
	 */
	private int currentPagerPosition;
	private TextView mTxtIndex;
	private Context mContext;
	private ViewGroup viewGroup;
	private RelativeLayout rel;
	private String order_id;
	/**
	 * Set by the presence of the isEdit extra alone, whatever its value.
	 */
	private boolean isEdit = false;
	/**
	 * Image paths or URLs in page order, shared with the adapter; save overwrites entries in
	 * place, so the page count stays the same.
	 */
	ArrayList<String> list;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		statusBarColor = R.color.black;
		isDarkfont = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		mContext = this;
		mTxtIndex = findViewById(R.id.txt_index);
		mPager = findViewById(R.id.pager);
		isEdit = getIntent().hasExtra("isEdit");
		viewGroup = findViewById(R.id.img_container);
		order_id = getIntent().getStringExtra("order_no");
		currentPagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		String imgsStr = getIntent().getStringExtra("imgsStr");
		// No images: close at once; the return keeps the code below from using a null list.
		if(StringUtil.isEmpty(imgsStr))
		{
			finish();
			return;
		}
		JSONArray arr = JSONArray.parseArray(imgsStr);
		list = new ArrayList<>();
		for(int i = 0; i < arr.size(); i++)
		{
			list.add(arr.getString(i));
		}
		setEvent();
		setIndexTitle();
		if(isEdit)
		{
			mPager.setAdapter(new SamplePagerAdapter(this, list, new SamplePagerAdapter.ITouchCallback()
			{
				@Override
				public void invoke(MotionEvent event)
				{
					ImageView img = new ImageView(mContext);
					img.setImageDrawable(getResources().getDrawable(R.drawable.false_pic));
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
					//标记放在触点上方20像素处
					lp.setMargins((int) event.getX(), (int) event.getY() - 20, 0, 0);
					viewGroup.addView(img, lp);
				}

				@Override
				public void clean()
				{
					// Removes children from the last index down to 1 and keeps the first; e.g.
					// with 4 children it removes indexes 3, 2 and 1, and going backwards keeps the
					// remaining indexes valid.
					int c = viewGroup.getChildCount();
					if(c > 1)
					{
						for(int i = c; i > 1; i--)
						{
							viewGroup.removeViewAt(i - 1);
						}
					}
				}
			}));
			rel = findViewById(R.id.real_edit);
			rel.setVisibility(View.VISIBLE);

			//重置
			findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int c = viewGroup.getChildCount();
					if(c > 1)
					{
						// Each click undoes only the newest marker; the first child is never
						// removed.
						viewGroup.removeViewAt(c - 1);
					}
				}
			});
			//保存，结束
			findViewById(R.id.btn_start_save).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//保存失败时保留原图
					String path = viewSaveToImage(viewGroup);
					if(! StringUtil.isEmpty(path))
						list.set(currentPagerPosition, path);
					// On the last page the edited list goes to the homework editor; otherwise the
					// pager advances and the markers are cleared for the next image.
					if(currentPagerPosition == list.size() - 1)
					{
						//跳到编辑作业页
						Intent i = new Intent(mContext, EditHomeWorkActivity.class);
						i.putExtra("order_no", order_id);
						StringBuilder builder = new StringBuilder();
						for(String s : list)
						{
							// Entries are joined with a trailing comma rather than as JSON:
							// ["a","b"] becomes "a,b,".
							builder.append(s + ",");
						}
						i.putExtra("imgsStr", builder.toString());
						startActivity(i);
						finish();
					}
					else
					{
						mPager.setCurrentItem(currentPagerPosition + 1);
						int c = viewGroup.getChildCount();
						if(c > 1)
						{
							for(int i = c; i > 1; i--)
							{
								viewGroup.removeViewAt(i - 1);
							}
						}
					}
				}
			});

			findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens a second viewer in view-only mode, since no isEdit extra is set,
					// showing just the current image as a one-element JSON array at index 0.
					Intent i = new Intent(mContext, ImageLookingActivity.class);
					JSONArray arr = new JSONArray();
					arr.add(list.get(currentPagerPosition));
					i.putExtra("imgsStr", arr.toJSONString());
					startActivity(i);
				}
			});
		}
		else
		{
			mPager.setAdapter(new SamplePagerAdapter(this, list, null));
		}
		mPager.setCurrentItem(currentPagerPosition);

	}

	private void setIndexTitle()
	{
		// Display is one-based: position 0 of 3 images shows "1/3".
		mTxtIndex.setText((currentPagerPosition + 1) + "/" + list.size());
	}

	private void setEvent()
	{
		findViewById(R.id.txt_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				currentPagerPosition = position;
				setIndexTitle();
				// In edit mode, turning a page drops the markers drawn on the previous image so
				// they are not saved with the new one.
				if(isEdit)
				{
					int c = viewGroup.getChildCount();
					if(c > 1)
					{
						for(int i = c; i > 1; i--)
						{
							viewGroup.removeViewAt(i - 1);
						}
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
	}

	/**
	 * 截屏
	 *
	 * @return 返回截屏后保存在本地的图片路径，保存失败时为空串
	 */
	private String viewSaveToImage(View v)
	{
		// The snapshot itself comes from loadBitmapFromView; the drawing cache is switched on here
		// and destroyed before returning.
		v.setDrawingCacheEnabled(true);
		v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		v.setDrawingCacheBackgroundColor(Color.WHITE);
		Bitmap bitmap = loadBitmapFromView(v);
		String filePath = "";
		try
		{
			File externalCacheDir = mContext.getExternalCacheDir();
			// The current time in milliseconds names the file, so each save writes a new PNG in
			// the app's external cache directory.
			File file = new File(externalCacheDir, System.currentTimeMillis() + ".png");
			if(!file.exists())
			{
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			// The path is taken before writing, and the catch resets it to empty, so a failed
			// write reports no path.
			filePath = file.getAbsolutePath();
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			filePath = "";
		}
		v.destroyDrawingCache();
		return filePath;
	}

	private Bitmap loadBitmapFromView(View v)
	{
		int w = v.getWidth();
		int h = v.getHeight();
		// The bitmap matches the view's current size; the view is laid out at the origin before
		// drawing so its content lands at 0,0 in the bitmap.
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.WHITE);
		/** 如果不设置canvas画布为白色，则生成透明 */
		v.layout(0, 0, w, h);
		v.draw(c);
		return bmp;
	}

	/**
	 * Builds one PhotoView per image. A null callback gives plain pages; a non-null one clears the
	 * markers whenever a page is built and forwards each finger lift to the callback.
	 */
	static class SamplePagerAdapter extends PagerAdapter
	{
		View.OnTouchListener onTouchListener;

		public SamplePagerAdapter(Context mContext, ArrayList<String> l, ITouchCallback c)
		{
			this.mContext = mContext;
			callback = c;
			mStringArrayList = l;
		}

		final Bitmap[] bitmap = new Bitmap[1];
		private ArrayList<String> mStringArrayList;
		private Context mContext;
		ITouchCallback callback;

		/**
		 * invoke receives the finger-up event that places a marker; clean removes all markers.
		 */
		interface ITouchCallback
		{
			void invoke(MotionEvent event);

			void clean();
		}

		@Override
		public int getCount()
		{
			return mStringArrayList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position)
		{
			final PhotoView photoView = new PhotoView(container.getContext());
			if(callback != null)
			{
				// Runs on every page creation, including neighbouring pages the pager builds ahead
				// of time, so markers are cleared then as well.
				callback.clean();
				photoView.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent)
					{
						if(motionEvent.getAction() == MotionEvent.ACTION_UP)
							callback.invoke(motionEvent);
						// Returning true consumes every touch, so the view's onTouchEvent is not
						// called and only ACTION_UP reaches the callback.
						return true;
					}
				});
			}

			Glide.with(container.getContext()).asBitmap().load(mStringArrayList.get(position)).into(new SimpleTarget<Bitmap>()
			{

				@Override
				public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
				{
					bitmap[0] = resource;
				}
			});

			Glide.with(container.getContext()).load(mStringArrayList.get(position)).into(photoView);
			// The page is added before it is returned; the returned view is itself the key that
			// isViewFromObject and destroyItem compare against.
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object o)
		{
			return view == o;
		}
	}
}
