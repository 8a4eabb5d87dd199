package com.nortarex.message;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortarex.utils.ImageProcessor;

import java.util.ArrayList;

/**
 * Pages of GalleryActivity: one full-screen image per local file path, in list order.
 */
public class GalleryAdapter extends PagerAdapter {

	private Context context;
	private ArrayList<String> imagePaths;

	public GalleryAdapter(Context context, ArrayList<String> imagePaths) {
		this.context = context;
		this.imagePaths = imagePaths;
	}

	@Override
	public int getCount() {
		return imagePaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(new ImageProcessor().decodeSampledBitmapFromFile(imagePaths.get(position), dm.widthPixels, dm.heightPixels));
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
