/*
 * Full-screen image pager. It reads the image_urls list and the image_index from the launching
 * intent, builds one ImageView per page through an inline PagerAdapter that loads images with
 * Universal Image Loader, and keeps an index label such as 2/5 in step with the selected page.
 * Tapping any image closes the screen.
 */
package com.jalsalin.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsalin.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 全屏浏览图片（网络地址或本地路径），从 image_index 开始
 */
public class ImageBrowserActivity extends Activity {

	private ArrayList<String> urls;
	private TextView tvIndex;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_browser);
		urls = new ArrayList<String>();
		// A missing extra leaves the list empty, which gives zero pages and a label of 1/0.
		if (getIntent().getSerializableExtra("image_urls") != null) {
			urls.addAll((ArrayList<String>) getIntent().getSerializableExtra("image_urls"));
		}
		tvIndex = (TextView) findViewById(R.id.tv_image_index);
		ViewPager pager = (ViewPager) findViewById(R.id.vp_images);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page is identified by the ImageView that instantiateItem returned for it.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(ImageBrowserActivity.this);
				String url = urls.get(position);
				ImageLoader.getInstance().displayImage(url.startsWith("http") ? url : "file://" + url, image);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		int index = getIntent().getIntExtra("image_index", 0);
		pager.setCurrentItem(index);
		// Called directly so the label is right even when the pager reports no page change, as
		// when the index is 0.
		showIndex(index);
	}

	private void showIndex(int position) {
		tvIndex.setText((position + 1) + "/" + urls.size());
	}
}
