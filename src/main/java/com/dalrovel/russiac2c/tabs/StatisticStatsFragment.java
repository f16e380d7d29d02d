/*
 * Loads all race statistics in an AsyncTask from ServiceProvider, then shows one stage's figures
 * and weather. The stage starts as the current one and can then be changed through a StagesView.
 * The loaded AllStatistic is cached, so later resumes refill the view without loading again, while
 * each resume with no data starts a new load. The compare button passes the cached stats and the
 * chosen position to a listener. The running task is kept so that onDestroy can cancel it and
 * close its dialog.
 */
package com.dalrovel.russiac2c.tabs;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.model.AllStatistic;
import com.dalrovel.russiac2c.model.Statistic;
import com.dalrovel.russiac2c.utils.Formatter;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.view.StagesView;

public class StatisticStatsFragment extends BaseFragment implements View.OnClickListener, StagesView.OnStagesListener
{
	private StagesView svStages;
	/**
	 * Position last reported by StagesView. It stays 0 until the user picks a stage and is passed
	 * to the listener on compare.
	 */
	private int current = 0;
	private RatingBar rbInfoDifficulty;
	private TextView tvInfoStage, tvInfoCity, tvInfoDates;
	private Button bCompare;
	private RaceStatFragmentListener listener;
	private TextView tvStatDistance, tvStatAvgSpeed, tvStatHeightDifference, tvStatEnergy, tvStatTime;
	private TextView tvWeatherTemperature, tvWeatherWind, tvWeatherHumidity;
	/**
	 * Set only through fill. While it is null, a resume starts a new load and compare shows a
	 * no-data toast.
	 */
	private AllStatistic stats;
	private View root;
	private StatsTask task;

	public static StatisticStatsFragment newInstance()
	{
		return new StatisticStatsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The orientation is locked for the stats tab, while the about tab unlocks it.
		lockOrientation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return initUI(inflater.inflate(R.layout.fragment_race_stat, null));
	}

	private View initUI(View v)
	{
		root = v;
		// stage's info
		tvInfoStage = (TextView) v.findViewById(R.id.race_stat_tv_stage);
		tvInfoCity = (TextView) v.findViewById(R.id.race_stat_tv_city);
		tvInfoDates = (TextView) v.findViewById(R.id.race_stat_tv_dates);
		rbInfoDifficulty = (RatingBar) v.findViewById(R.id.race_stat_rb_difficulty);
		// stages view
		svStages = (StagesView) v.findViewById(R.id.race_stat_sv_stages);
		svStages.setListener(this);
		// statistic
		tvStatDistance = (TextView) v.findViewById(R.id.race_stat_tv_distance);
		tvStatAvgSpeed = (TextView) v.findViewById(R.id.race_stat_tv_speed);
		tvStatTime = (TextView) v.findViewById(R.id.race_stat_tv_time);
		tvStatHeightDifference = (TextView) v.findViewById(R.id.race_stat_tv_height_difference);
		tvStatEnergy = (TextView) v.findViewById(R.id.race_stat_tv_energy);
		// weather
		tvWeatherTemperature = (TextView) v.findViewById(R.id.race_stat_tv_temperture);
		tvWeatherWind = (TextView) v.findViewById(R.id.race_stat_tv_wind);
		tvWeatherHumidity = (TextView) v.findViewById(R.id.race_stat_tv_humidity);
		// compare
		bCompare = (Button) v.findViewById(R.id.race_btn_compare);
		bCompare.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.race_btn_compare:
			if (stats == null)
			{
				showToast(R.string.toast_no_data);
				return;
			}
			if (listener != null)
				listener.onCompare(stats, current);
			break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (stats == null)
			load(true);
		else
			fill(stats);
	}

	public void refresh()
	{
		// Always reloads with a dialog, even when stats are already cached.
		load(true);
	}

	private void load(boolean useDialog)
	{
		(task = new StatsTask(useDialog)).execute();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A load still running when the screen goes is cancelled with its dialog; while no stats
		// are in, the next resume loads again.
		if (task != null)
		{
			// Passing false lets a network call already in progress finish without being
			// interrupted.
			task.cancel(false);
			if (task.pdLoading != null)
				task.pdLoading.dismiss();
		}
	}

	private void fill(AllStatistic stats)
	{
		// The root is made visible again here, because a failed load hides it.
		root.setVisibility(View.VISIBLE);
		this.stats = stats;
		if (stats != null)
		{
			svStages.setStats(stats);
			// The view first shows the stage that AllStatistic reports as current. A null result
			// from getCurrentStage is ignored by fillCurrent.
			fillCurrent(stats.getCurrentStage());
		}
	}

	@Override
	public void onStageChanged(int pos, Statistic stat)
	{
		// The position is saved for compare, and the stage's figures replace those on screen.
		current = pos;
		fillCurrent(stat);
	}

	private void fillCurrent(Statistic stage)
	{
		if (stage == null)
			return;

		// Every label is filled from the one Statistic, with all formatting left to Formatter.
		tvInfoStage.setText(Formatter.stage(stage.number));
		tvInfoCity.setText(Formatter.city(stage));
		tvInfoDates.setText(Formatter.formatDate(stage.start));
		rbInfoDifficulty.setRating(stage.difficulty);
		tvStatDistance.setText(Formatter.distance(stage.distance));
		tvStatAvgSpeed.setText(Formatter.speed(stage.av_speed));
		tvStatTime.setText(Formatter.formatTime(stage.time));
		tvStatHeightDifference.setText(Formatter.altitudeDiff(stage.altitude_diff));
		tvStatEnergy.setText(Formatter.energy(stage.energy));
		tvWeatherTemperature.setText(Formatter.temperature(stage.temp));
		tvWeatherWind.setText(Formatter.wind(stage));
		tvWeatherHumidity.setText(Formatter.humidity(stage.humidity));
	}

	public interface RaceStatFragmentListener
	{
		public void onCompare(AllStatistic stats, int currentStage);
	}

	/**
	 * A fluent setter that returns this, so it can be chained after newInstance().
	 */
	public StatisticStatsFragment listener(RaceStatFragmentListener listener)
	{
		this.listener = listener;
		return this;
	}

	public RaceStatFragmentListener getListener()
	{
		return listener;
	}

	public void setListener(RaceStatFragmentListener listener)
	{
		this.listener = listener;
	}

	private class StatsTask extends AsyncTask<Void, Void, AllStatistic>
	{
		private boolean useDialog;
		private ProgressDialog pdLoading;

		private StatsTask(boolean useDialog)
		{
			this.useDialog = useDialog;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if(useDialog)
			{
				// The dialog uses the fragment's current activity, so the fragment must be
				// attached when execute is called.
				pdLoading = new ProgressDialog(getActivity());
				pdLoading.setMessage(getString(R.string.loading));
				pdLoading.setIndeterminate(true);
				pdLoading.show();
			}
		}
		
		@Override
		protected AllStatistic doInBackground(Void... params)
		{
			AllStatistic response = null;
			try
			{
				// Any exception from the service, including a failed request, is printed and gives
				// a null result.
				response = ServiceProvider.getInstance().getStatistic().response;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(AllStatistic allStatistic)
		{
			super.onPostExecute(allStatistic);
			// pdLoading exists only when useDialog was true, so it is dismissed under the same
			// check.
			if (useDialog)
				pdLoading.dismiss();
			if(allStatistic == null)
			{
				// A null result means no data: an error toast is shown and the whole stats view is
				// hidden until the next successful fill.
				showToast(R.string.toast_err_inet);
				root.setVisibility(View.GONE);
			}else
				fill(allStatistic);
		}
	}
}
