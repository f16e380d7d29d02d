/*
 * Shows a fixed pager of six pictures with a circle indicator between a top and a bottom text. The
 * layout switches between portrait and landscape. The fragment listens for App orientation events
 * only between onResume and onPause. In landscape the texts, indicator, rotate hint and status bar
 * are hidden, and the image block grows to App.width() by App.height(). In portrait the block goes
 * back to a fixed height and the pager is pushed down by a set offset.
 */
package com.dalrovel.russiac2c.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrovel.russiac2c.App;
import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.adapters.StatisticAboutImagesAdapter;
import com.dalrovel.russiac2c.view.SmartViewPager;
import com.viewpagerindicator.CirclePageIndicator;

public class StatisticsAboutFragment extends BaseFragment implements App.OnOrientationListener
{
	private TextView tvTop, tvBottom;
	private SmartViewPager svpImages;
	private CirclePageIndicator cpiImages;
	private StatisticAboutImagesAdapter adapter;
	/**
	 * Drawable ids, in the order the pager shows them.
	 */
	private int[] pics;
	private ImageView ivRotate;
	private RelativeLayout rlImages;
	/**
	 * The top margin of the pager in portrait, in pixels, read once from resources.
	 */
	private int heightOffset;

	public static StatisticsAboutFragment newInstance()
	{
		return new StatisticsAboutFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Unlike the stats tab, this screen lets the device rotate, which is what makes the
		// landscape layout reachable.
		unlockOrientation();
		pics = new int[] { R.drawable.pic1, R.drawable.pic2, R.drawable.pic3,
				R.drawable.pic4, R.drawable.pic5, R.drawable.pic6 };
		heightOffset = getResources().getDimensionPixelSize(
				R.dimen.statistic_about_pager_height_offset);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return initUI(inflater.inflate(R.layout.fragment_statistic_about, null));
	}

	private View initUI(View v)
	{
		tvTop = (TextView) v.findViewById(R.id.statistic_about_tv_top);
		rlImages = (RelativeLayout) v.findViewById(R.id.statistic_about_rl_images);
		ivRotate = (ImageView) v.findViewById(R.id.statistic_about_iv_rotate);
		svpImages = (SmartViewPager) v
				.findViewById(R.id.statistic_about_svp_images);
		cpiImages = (CirclePageIndicator) v
				.findViewById(R.id.statistic_about_cpi_images);
		cpiImages.setFillColor(getResources().getColor(R.color.gray_news));
		cpiImages.setRadius(getResources().getDimensionPixelOffset(
				R.dimen.statistic_cpi_radius));
		tvBottom = (TextView) v.findViewById(R.id.statistic_about_tv_bottom);
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		App.addOrientationListener(this);
		// The adapter is made once and reused. It is set again on each resume, and the indicator
		// is bound after it so that it counts the pages from this adapter.
		if (adapter == null)
			adapter = new StatisticAboutImagesAdapter(getActivity(), pics);
		svpImages.setAdapter(adapter);
		if (cpiImages != null)
			cpiImages.setViewPager(svpImages);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Removing the listener here matches the add in onResume, so a paused fragment gets no
		// orientation callbacks.
		App.removeOrientationListener(this);
	}

	/**
	 * Layout for the pager inside the RelativeLayout: it fills the parent below a top margin of
	 * heightOffset.
	 */
	private RelativeLayout.LayoutParams getSmallPager()
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.topMargin = heightOffset;
		return lp;
	}

	private RelativeLayout.LayoutParams getBigPager()
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.topMargin = 0;
		return lp;
	}
	
	private LinearLayout.LayoutParams getSmall()
	{
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.statistic_about_pager_height));
	}
	
	/**
	 * Full-screen size for the image block in landscape, taken from App.width() and App.height().
	 */
	private LinearLayout.LayoutParams getBig()
	{
		return new LinearLayout.LayoutParams(App.width(), App.height());
	}

	@Override
	public void onOrientationChanged(boolean landscape)
	{
		tvTop.setVisibility(landscape ? View.GONE : View.VISIBLE);
		tvBottom.setVisibility(landscape ? View.GONE : View.VISIBLE);
		cpiImages.setVisibility(landscape ? View.GONE : View.VISIBLE);
		showStatusBar(!landscape);
		// The RelativeLayout uses LinearLayout params, which its parent needs, while the pager
		// uses RelativeLayout params for its own parent.
		rlImages.setLayoutParams(landscape ? getBig() : getSmall());
		svpImages.setLayoutParams(landscape ? getBigPager() : getSmallPager());
		ivRotate.setVisibility(landscape ? View.GONE : View.VISIBLE);
	}
}
