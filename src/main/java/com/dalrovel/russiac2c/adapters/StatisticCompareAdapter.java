/*
 * Pager adapter with one page per Stats constant, each a text view showing that constant's string
 * resource. Pages are inflated on demand, added to the pager and removed when destroyed. The page
 * view itself serves as the key object checked by isViewFromObject.
 */
package com.dalrovel.russiac2c.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.utils.Stats;

public class StatisticCompareAdapter extends PagerAdapter {

	private Context cont;
	private int textSize;

	public StatisticCompareAdapter(Context cont) {
		this.cont = cont;
		textSize = cont.getResources().getDimensionPixelSize(
				R.dimen.statistic_svp_text_size);
	}

	@Override
	public int getCount() {
		return Stats.values().length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup vp, int position) {
		TextView tv = (TextView) LayoutInflater.from(cont).inflate(
				R.layout.item_stat, null);
		// The position maps to the Stats constant in declaration order.
		tv.setText(Stats.values()[position].getRes());
		vp.addView(tv);
		return tv;
	}

}
