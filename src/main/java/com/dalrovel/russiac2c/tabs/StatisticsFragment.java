/*
 * Hosts two child fragments, a statistics tab and an about tab, switched by two header labels. It
 * also opens the compare screen when the statistics tab asks. The instance is retained, and both
 * children are created once in onCreate, so they live on across configuration changes. currentTab
 * holds the chosen tab, and setTab reapplies it on each resume, click and orientation change. In
 * landscape the header and bar are hidden.
 */
package com.dalrovel.russiac2c.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrovel.russiac2c.App;
import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.model.AllStatistic;

public class StatisticsFragment extends BaseFragment implements
		View.OnClickListener, StatisticStatsFragment.RaceStatFragmentListener, App.OnOrientationListener
{
	private StatisticStatsFragment frStats;
	private StatisticsAboutFragment frAbout;
	private TextView tvStats, tvAbout;
	/**
	 * 0 is the statistics tab and 1 is the about tab; setTab ignores other values.
	 */
	private int currentTab = 0;
	private RelativeLayout rlHeader;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps frStats and frAbout, with their loaded data, across
		// rotation, instead of making new ones in each onCreate.
		setRetainInstance(true);
		frStats = StatisticStatsFragment.newInstance().listener(this);
		frAbout = StatisticsAboutFragment.newInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		setTitle(R.string.title_statistic);
		return initUI(inflater.inflate(R.layout.fragment_statistic, null));
	}

	private View initUI(View v)
	{
		rlHeader = (RelativeLayout) v.findViewById(R.id.statistic_rl_header);
		tvStats = (TextView) v.findViewById(R.id.statistic_tv_stats);
		tvStats.setOnClickListener(this);
		tvAbout = (TextView) v.findViewById(R.id.statistic_tv_about);
		tvAbout.setOnClickListener(this);
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		App.addOrientationListener(this);
		setTab();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		App.removeOrientationListener(this);
	}

	@Override
	public void onOrientationChanged(boolean landscape)
	{
		rlHeader.setVisibility(landscape ? View.GONE : View.VISIBLE);
		// setTab is run again so the chosen child is attached once more after the layout changes.
		showBar(!landscape);
		setTab();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.statistic_tv_stats:
			currentTab = 0;
			setTab();
			break;
		case R.id.statistic_tv_about:
			currentTab = 1;
			setTab();
			break;
		}
	}

	/**
	 * Styles the active label black on the active background and the other one white, then shows
	 * the matching child and takes the other away.
	 */
	private void setTab()
	{
		switch (currentTab)
		{
		case 0:
			// stats
			tvStats.setBackgroundResource(R.drawable.statistic_tab_active);
			tvStats.setTextColor(getResources().getColor(R.color.black));
			tvAbout.setBackgroundResource(R.drawable.statistic_tab);
			tvAbout.setTextColor(getResources().getColor(R.color.white));
			switchFragments(frAbout, frStats);
			break;
		case 1:
			// about
			tvStats.setBackgroundResource(R.drawable.statistic_tab);
			tvStats.setTextColor(getResources().getColor(R.color.white));
			tvAbout.setBackgroundResource(R.drawable.statistic_tab_active);
			tvAbout.setTextColor(getResources().getColor(R.color.black));
			switchFragments(frStats, frAbout);
			break;
		}
	}

	private void switchFragments(Fragment from, Fragment to)
	{
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Only a fragment that is currently added is detached. The first time, the hidden one may
		// never have been added.
		if (from.isAdded())
			ft.detach(from);
		// A fragment detached earlier is attached again with its state kept. One that is not
		// detached goes through replace into R.id.content, which is the path the first time each
		// tab is shown.
		if (to.isDetached())
			ft.attach(to);
		else
			ft.replace(R.id.content, to);
		ft.commit();
	}

	@Override
	public void onCompare(AllStatistic stats, int currentStage)
	{
		// Only the stats are passed on. The compare screen takes its current stage from
		// stats.current_stage, so the currentStage argument is not used here.
		navigateTo(StatisticStatsCompareFragment.newInstance(stats));
	}
}
