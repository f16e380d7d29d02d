/*
 * Feeds a ViewPager one ImageView per drawable id. instantiateItem builds and attaches the view
 * and returns it as the page key, isViewFromObject matches by identity, and destroyItem detaches
 * the view.
 */
package com.dalrovel.russiac2c.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page per drawable resource id, in array order, each a single ImageView.
 */
public class StatisticAboutImagesAdapter extends PagerAdapter {

	private Context cont;
	private int[] imgRes;

	public StatisticAboutImagesAdapter(Context cont, int[] imgRes) {
		this.cont = cont;
		this.imgRes = imgRes;
	}

	@Override
	public int getCount() {
		return imgRes.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key handed out by instantiateItem is the view itself.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup vp, int position) {
		ImageView iv = new ImageView(cont);
		// FIT_CENTER keeps the whole image visible at its own aspect ratio.
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setImageResource(imgRes[position]);
		vp.addView(iv);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

}
