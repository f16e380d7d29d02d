/*
 * Shows a text label over a colored strip that grows, through an animation, to a width
 * proportional to progress over max. setup stores the values and picks the strip color. It then
 * posts doAnimate after DRAW_DELAY, so the view's width, recorded in onSizeChanged, is normally
 * known by the time the target width is computed. The plain setters only store values and neither
 * redraw nor animate.
 */
package com.dalrovel.russiac2c.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalrovel.russiac2c.R;

/**
 * Widget with textual progress bar
 */
public class StageProgressTextView extends FrameLayout {
	public static final String TAG = "StageProgressTextView";
	
	/**
	 * This is a delay in milliseconds before the animation starts, giving layout time to report
	 * the view's size.
	 */
	private int DRAW_DELAY = 100;
	
	private TextViewFontLight tvText;
	private TextView tvProgress;
	/**
	 * These hold the size from onSizeChanged and stay 0 until the first layout, which would make
	 * targetWidth 0.
	 */
	private int w, h;
	
	private int colorCurrent, colorDefault; 
	
	private boolean isCurrent = false;
	
	private double progress = 0, max = 100;
	
	private Animation anim;
	/**
	 * doAnimate computes this value and the animation reads it on every frame.
	 */
	private int targetWidth;
	
	public StageProgressTextView(Context context) {
		super(context);
		initView();
	}
	
	public StageProgressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated children directly to the frame.
		View view = inflater.inflate(R.layout.widget_stage_progress, this);
						
		tvText = (TextViewFontLight)view.findViewById(R.id.widget_stage_progress_tv_text);
		tvProgress = (TextView)view.findViewById(R.id.widget_stage_progress_tv_progress);

		Resources res = getResources();
		// If there are no resources, both colors stay 0, which is transparent.
		if (res != null) {
			colorCurrent = res.getColor(R.color.stage_text_view_bg_enabled);
			colorDefault = res.getColor(R.color.stage_text_view_bg_disabled);
		}

		anim = new Animation() {

		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t) {
		    	// The width grows linearly with the interpolated time: a target of 300 reaches 150
		    	// at time 0.5.
		    	tvProgress.getLayoutParams().width = (int)(targetWidth*interpolatedTime);
		    	tvProgress.requestLayout();
		    }

		    @Override
		    public boolean willChangeBounds() {
		        return true;
		    }
		};	
		
		// duration - half a second
		anim.setDuration(500);
		// zero (start immediately)
		anim.setStartTime(0);		
	}
	
	@Override
	public void onSizeChanged(int wNew, int hNew, int wOld, int hOld) {
		super.onSizeChanged(wNew, hNew, wOld, hOld);
		// The stored width is the full length that doAnimate scales by progress over max.
		w = wNew; h = hNew;
		Log.d(TAG, "onSizeChanged,W="+w+",H="+h);
	}

	/**
	 * Getter
	 */
	public double getMax() {
		return max;
	}

	/**
	 * Setter
	 */
	public void setMax(double max) {
		this.max = max;
	}

	/**
	 * Getter
	 */
	public double getProgress() {
		return progress;
	}

	/**
	 * Setter
	 */
	public void setProgress(double progress) {
		// The new value takes effect only at the next doAnimate.
		this.progress = progress;
	}

	/**
	 * Getter
	 */
	public boolean isCurrent() {
		return isCurrent;
	}

	/**
	 * Setter
	 */
	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}

	/**
	 * Setup widget parameters
	 */
	public void setup(double progress, double max, boolean isCurrent,
			String text) {
		tvText.setText(text);
		tvProgress.setBackgroundColor(isCurrent ? colorCurrent : colorDefault);
		this.progress = progress;
		this.max = max;
		this.isCurrent = isCurrent;

		// call animated drawing
		postDelayed(new Runnable() {
			@Override
			public void run() {
				doAnimate();
			}
		}, DRAW_DELAY);
	}
	
	/**
	 * draw animated progress bar
	 */
	public void doAnimate() {
		tvProgress.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// A width of 400 with progress 30 and max 120 gives 100 pixels.
		targetWidth = (int)(w * progress / max);
		Log.d(TAG, "P[" + progress + "/" + max + "],W="+w + ",TW=" + targetWidth);
		// Resetting to 1 makes every run start from almost nothing, even after an earlier
		// animation.
		tvProgress.getLayoutParams().width = 1;
		tvProgress.setVisibility(VISIBLE);
		if (progress > 0) {
			// Progress small enough to round down to 0 pixels still shows as a 1-pixel strip.
			if (targetWidth == 0) targetWidth = 1;
			tvProgress.startAnimation(anim);
		} 
		else {
			// Zero or negative progress hides the strip instead of animating it.
			tvProgress.setVisibility(INVISIBLE);
		}
		
	}
	
}
