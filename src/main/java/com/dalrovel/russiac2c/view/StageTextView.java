/*
 * Draws a text label over a two-part background that shows progress. The filled part runs from the
 * left edge to width times progress over max, and the rest of the width is painted in the free
 * color. The text is drawn on top of both. The filled color depends on whether the stage is
 * current. The size comes from onSizeChanged. setup and the setters only store values without
 * invalidating, so a change shows at the next redraw.
 */
package com.dalrovel.russiac2c.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.dalrovel.russiac2c.R;

/**
 * TextView with visualized progress
 */
public class StageTextView extends TextViewFontLight {
	public static final String TAG = "StageTextView";
	
	/**
	 * These hold the size from onSizeChanged; both are 0 before the first layout, so nothing
	 * visible is painted then.
	 */
	private int w, h;
	
	private boolean isCurrent = false;
	
	private double progress = 0, max = 100;
	
	private Paint paintFilled, paintFilledCurrent, paintFree;
	private Rect rectFilled, rectFree;

	public StageTextView(Context context) {
		super(context);
		initView();
	}
	
	public StageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private void initView() {
		rectFilled = new Rect();
		rectFree = new Rect();
		
		Resources res = getResources();
		// When there are no resources, the paints are not created.
		if (res != null) {
			paintFilled = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintFilled.setStyle(Paint.Style.FILL);
			paintFilled.setColor(res.getColor(R.color.stage_text_view_filled));
			paintFilledCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintFilledCurrent.setStyle(Paint.Style.FILL);
			paintFilledCurrent.setColor(res.getColor(R.color.stage_text_view_filled_current));
			paintFree = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintFree.setStyle(Paint.Style.FILL);
			paintFree.setColor(res.getColor(R.color.stage_text_view_free));
		}
	}
	
	@Override
	protected void onDraw(Canvas c) {
		double pr = getProgress();
		double max = getMax();
		// A width of 200 with progress 1 and max 4 gives a filled edge at 50. Progress above max
		// puts the edge past the view's width.
		int x = (int)(w*pr/max);
		drawBackground(c, x);

		// The text is drawn after the rectangles, so it shows on top of them.
		super.onDraw(c);
	}


	private void drawBackground(Canvas c, int x) {
		rectFilled.set(0, 0, x, h);
		rectFree.set(x, 0, w, h);
		// The free part is drawn second, from x to the right edge.
		c.drawRect(rectFilled, isCurrent ? paintFilledCurrent : paintFilled);
		c.drawRect(rectFree, paintFree);
	}
	
	@Override
	public void onSizeChanged(int wNew, int hNew, int wOld, int hOld) {
		super.onSizeChanged(wNew, hNew, wOld, hOld);
		// The stored size bounds both rectangles in drawBackground.
		w = wNew; h = hNew;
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
	 * Setup parameters
	 */
	public void setup(double progress, double max, boolean isCurrent) {
		// There is no invalidate here, so new values appear only when the view is next drawn.
		this.progress = progress;
		this.max = max;
		this.isCurrent = isCurrent;
	}
	
}
