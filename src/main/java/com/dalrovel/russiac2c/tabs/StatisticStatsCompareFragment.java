/*
 * Shows one statistic at a time for every race stage as a row of bars, so the stages can be
 * compared. The statistic is picked with a pager or with the prev and next arrows. The
 * AllStatistic comes in through the arguments Bundle. On each resume the pager gets its adapter
 * again, the chosen page is restored, and one row per stage is rebuilt. Whenever the statistic
 * changes, every row is refilled against a single maximum, which is taken from the stages before
 * the current one.
 */
package com.dalrovel.russiac2c.tabs;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.adapters.StatisticCompareAdapter;
import com.dalrovel.russiac2c.model.AllStatistic;
import com.dalrovel.russiac2c.model.Statistic;
import com.dalrovel.russiac2c.utils.Formatter;
import com.dalrovel.russiac2c.utils.Stats;
import com.dalrovel.russiac2c.view.SmartViewPager;
import com.dalrovel.russiac2c.view.StageProgressTextView;

public class StatisticStatsCompareFragment extends BaseFragment implements View.OnClickListener
{
	public static class ARGS
	{
		public static final String STATS = "stats";
	}
	private AllStatistic stats = null;
	/**
	 * The stage number the race has reached. It is copied from the arguments and used to grey out
	 * later stages and to mark the current one.
	 */
	private int currentStage = 0;
	/**
	 * The statistic on show. Its ordinal is also the pager page index, so the order of the Stats
	 * constants must match the adapter's pages.
	 */
	private Stats currentStat = Stats.SPEED;
	private TextView tvInfoStage, tvInfoCity;
	private ImageView bPrev, bNext;
	private SmartViewPager svpParam;
	private LinearLayout llContent;
	private StatisticCompareAdapter adapter;
	private LayoutInflater inflater;
	/**
	 * Text colours for stages that have been reached and for those that have not. They are read
	 * once in onCreate, so fillStage does not read resources for every row.
	 */
	private int colorEnabled;
	private int colorDisabled;
	
	public static StatisticStatsCompareFragment newInstance(AllStatistic stats)
	{
		Bundle args = new Bundle();
		// The stats travel as a Serializable under ARGS.STATS, and onCreate reads them back under
		// the same key.
		args.putSerializable(ARGS.STATS, stats);
		StatisticStatsCompareFragment f = new StatisticStatsCompareFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null)
		{
			stats = (AllStatistic) args.getSerializable(ARGS.STATS);
			currentStage = stats.current_stage;
		}
		inflater = LayoutInflater.from(getActivity());
		colorEnabled = getResources().getColor(R.color.stage_text_view_text_enabled);
		colorDisabled = getResources().getColor(R.color.stage_text_view_text_disabled);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setTitle(R.string.title_compare_stat);
		showBack();
		return initUI(inflater.inflate(R.layout.fragment_race_stat_compare, null));
	}

	private View initUI(View v)
	{
		tvInfoStage = (TextView) v.findViewById(R.id.race_stat_compare_tv_stage);
		// The stage and city labels of the layout are hidden on this screen.
		tvInfoStage.setVisibility(View.GONE);
		tvInfoCity = (TextView) v.findViewById(R.id.race_stat_compare_tv_city);
		tvInfoCity.setVisibility(View.GONE);
		bPrev = (ImageView) v.findViewById(R.id.race_stat_compare_btn_prev);
		bPrev.setOnClickListener(this);
		svpParam = (SmartViewPager) v.findViewById(R.id.race_stat_compare_svp_param);
		svpParam.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				// The page position is turned straight into a Stats constant, so the adapter must
				// not have more pages than there are constants.
				currentStat = Stats.values()[position];
				fillContent();
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
		bNext = (ImageView) v.findViewById(R.id.race_stat_compare_btn_next);
		bNext.setOnClickListener(this);
		llContent = (LinearLayout) v.findViewById(R.id.race_stat_compare_ll_stages);
		return v;
	}

	private void fillContent()
	{
		// The maximum is worked out once and shared by all rows, so every bar is scaled to the
		// same top value. This relies on initStages having made one child view per stage, in the
		// same order as stats.stages.
		double max = getMaxProgress();
		for (int i = 0; i < stats.stages.size(); i++)
			fillStage(llContent.getChildAt(i), stats.stages.get(i), max);
	}
	
	/**
	 * Formats the chosen statistic of one stage as display text. Each case hands its own field to
	 * the matching Formatter method. A value outside the switch leaves the empty string.
	 */
	private String getParam(Statistic s)
	{
		String value = "";
		switch (currentStat)
		{
		case SPEED:
			value = Formatter.speed(s.av_speed);
			break;
		case DISTANCE:
			value = Formatter.distance(s.distance);
			break;
		case ALTITUDE:
			value = Formatter.altitude(s.altitude);
			break;
		case ALTITUDE_DIFF:
			value = Formatter.altitudeDiff(s.altitude_diff);
			break;
		case ENERGY:
			value = Formatter.energy(s.energy);
			break;
		case TIME:
			value = Formatter.formatTime(s.time);
			break;
		}
		return value;
	}
	
	private double getMaxProgress()
	{
		// Double.MIN_VALUE is the smallest positive double, not the most negative one. When
		// currentStage is 0 the loop does not run and this tiny positive value is returned.
		double max = Double.MIN_VALUE;
		// Only indices 0 to currentStage-1 are scanned. For example, with currentStage 3 and
		// speeds 25, 30 and 28 at indices 0 to 2, max becomes 30; a speed of 40 at index 3 would
		// not count.
		for (int i = 0; i < currentStage; i++)
		{
			Statistic s = stats.stages.get(i);
			switch (currentStat)
			{
			case SPEED:
				if (s.av_speed >= max)
					max = s.av_speed;
				break;
			case DISTANCE:
				if (s.distance >= max)
					max = s.distance;
				break;
			case ALTITUDE:
				if (s.altitude >= max)
					max = s.altitude;
				break;
			case ALTITUDE_DIFF:
				if (s.altitude_diff >= max)
					max = s.altitude_diff;
				break;
			case ENERGY:
				if (s.energy >= max)
					max = s.energy;
				break;
			case TIME:
				if (s.time >= max)
					max = s.time;
				break;
			}
		}
		return max;
	}

	/**
	 * Gives the raw number behind the chosen statistic, which is used as the bar length. The
	 * default case yields 0.
	 */
	private double getCurrentProgress(Statistic s)
	{
		double progress;
		switch (currentStat)
		{
		case DISTANCE:
			progress = s.distance;
			break;
		case ALTITUDE:
			progress = s.altitude;
			break;
		case ALTITUDE_DIFF:
			progress = s.altitude_diff;
			break;
		case ENERGY:
			progress = s.energy;
			break;
		case SPEED:
			progress = s.av_speed;
			break;
		case TIME:
			progress = s.time;
			break;
		default:
			progress = 0d;
			break;
		}
		return progress;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.race_stat_compare_btn_prev:
			slide(false);
			break;
		case R.id.race_stat_compare_btn_next:
			slide(true);
			break;
		}
	}

	private void slide(boolean forward)
	{
		// The index moves by one but stays between 0 and count-1. For example, with 6 pages and
		// the pager on page 5, going forward leaves it on 5.
		int count = adapter.getCount();
		int current = svpParam.getCurrentItem();
		if (forward)
		{
			if (current < count - 1)
				svpParam.setCurrentItem(++current);
		} else
		{
			if (current >= 1)
				svpParam.setCurrentItem(--current);
		}
		// currentStat is set from the index after the move. When the index is already at an end it
		// stays unchanged, so the statistic stays the same.
		currentStat = Stats.values()[current];
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The adapter is created once and reused. The pager belongs to the current view, so the
		// adapter is set again on every resume. Setting it turns the pager to the first page, so
		// the chosen statistic's page is set again.
		if (adapter == null)
			adapter = new StatisticCompareAdapter(getActivity());
		svpParam.setAdapter(adapter);
		// The page is set without animation from the remembered statistic, so the pager shows the
		// statistic that was chosen before the pause.
		svpParam.setCurrentItem(currentStat.ordinal(), false);
		// Rows are rebuilt before fillContent, because fillContent looks up its rows by child
		// index.
		initStages();
		fillContent();
	}

	private void initStages()
	{
		// Old rows are cleared first because this runs on every resume; otherwise each resume
		// would add another set of rows.
		llContent.removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = getResources().getDimensionPixelSize(R.dimen.stage_text_view_marging);
		lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.stage_text_view_marging);
		int count = stats.stages.size();
		for (int i = 0; i < count; i++)
			llContent.addView(inflater.inflate(R.layout.item_stat_full, null), lp);
	}

	/**
	 * A null view, from a child index with no row, is skipped.
	 */
	private void fillStage(View v, Statistic s, double max)
	{
		if (v == null)
			return;

		TextView tvNum = (TextView) v.findViewById(R.id.item_stat_full_tv_num);
		TextView tvFrom = (TextView) v.findViewById(R.id.item_stat_full_tv_from);
		StageProgressTextView tvParam = (StageProgressTextView) v.findViewById(R.id.item_stat_full_tv_param);
		tvNum.setText(String.valueOf(s.number));
		tvFrom.setText(Formatter.city(s));
		// A stage whose number is above currentStage has not been run yet. It is greyed out and
		// its bar gets no value text, though its progress and the shared max are still passed in.
		// The last setup flag is true only for the stage whose number equals currentStage.
		if (s.number > currentStage)
		{
			setColor(colorDisabled, tvNum, tvFrom);
			tvParam.setup(getCurrentProgress(s), max, currentStage == s.number, "");
		} else
		{
			setColor(colorEnabled, tvNum, tvFrom);
			tvParam.setup(getCurrentProgress(s), max, currentStage == s.number, getParam(s));
		}
	}

	private void setColor(int color, TextView... views)
	{
		for (TextView tv : views)
			tv.setTextColor(color);
	}
}
