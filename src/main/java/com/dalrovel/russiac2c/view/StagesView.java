/*
 * Combines a custom StageSeekBar that draws the stages with a plain SeekBar helper placed over it,
 * and keeps the two in step. User drags on the helper are copied into the stages bar. Every
 * progress change on the stages bar is reported to the OnStagesListener along with the matching
 * Statistic. setStats sets both bars' range to the stage list and moves them to the current stage,
 * which starts that same chain of calls.
 */
package com.dalrovel.russiac2c.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.model.AllStatistic;
import com.dalrovel.russiac2c.model.Statistic;

public class StagesView extends LinearLayout {
	public static final String TAG = "StagesView";
	
	private StageSeekBar stages;
	private SeekBar helper;
	private OnStagesListener listener;
	private AllStatistic stats;

	public StagesView(Context context) {
		super(context);
		init();
	}

	public StagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.widget_stages, this);
		stages = (StageSeekBar) view
				.findViewById(R.id.widget_stages_ssb_stages);
		stages.setOnTouchListener(null);
		stages.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Fires on every progress change, including ones set in code from the helper or
				// from setStats, so listeners also get the initial position; the stage passed is
				// null whenever getStage cannot resolve the position.
				if (listener != null) {
					listener.onStageChanged(progress, getStage(progress));
				}
				// Only user changes are pushed back to the helper, so progress set in code from
				// the helper does not bounce back to it.
				if (fromUser) {
					helper.setProgress(progress);
				}
			}
		});
		helper = (SeekBar) view
				.findViewById(R.id.widget_stages_sb_helper);
		helper.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				stages.setProgress(progress);
			}
		});
		// Side padding of a quarter of the roller width keeps the helper thumb aligned with the stages bar
		Bitmap bRoller = BitmapFactory.decodeResource(getResources(), R.drawable.roller);
		int width = bRoller.getWidth();
		helper.setPadding(width / 4, helper.getPaddingTop(), width / 4, helper.getPaddingBottom());
		helper.setThumbOffset(0);
	}
	
	/**
	 * Returns null for a negative position, missing stats or list, or a position at or past the
	 * list size, instead of throwing.
	 */
	private Statistic getStage(int pos) {
		if (pos >= 0 && stats != null && stats.stages != null && pos < stats.stages.size())
			return stats.stages.get(pos);
		else
			return null;
	}
	
	public AllStatistic getStats() {
		return stats;
	}

	public void setStats(AllStatistic stats) {
		this.stats = stats;
		if (stats == null)
			return;
		// Stage positions are zero-based list indices, so the highest reachable progress is size
		// minus one, for example 0 to 4 for five stages.
		int max = stats.stages.size() - 1;		
		stages.setStats(stats);
		stages.setMax(max);
		helper.setMax(max);
		// current_stage is treated as one-based: a value of 3 selects index 2. Setting the helper
		// triggers its listener, which moves the stages bar and so notifies the OnStagesListener.
		helper.setProgress(stats.current_stage - 1);
	}
	
	public OnStagesListener getListener() {
		return listener;
	}
	
	public void setListener(OnStagesListener listener) {
		this.listener = listener;
	}

	public interface OnStagesListener {
		public void onStageChanged(int position, Statistic stage);
	}
}
