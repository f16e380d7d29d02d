package com.dalrovel.russiac2c.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.model.AllStatistic;
import com.dalrovel.russiac2c.utils.Formatter;

/**
 * SeekBar for stage statistics page
 */
public class StageSeekBar extends SeekBar {
	/**
	 * onDraw does not call super, so only the marker, the way and the thumb are drawn. setMax must
	 * run before the first draw so wayX exists.
	 */
	public static final String TAG = "StageSeekBar";
	
	// statistics data
	private AllStatistic stats;
	
	// words
	private String kmh;
	
	// parameters
	private int pLeft, pRight; // paddings
	private int w, h; private float wEff; // sizes (Parent and Effective[it is less than w for width of paddings] ) 
	private Paint paintWayDone, paintWayPending, paintWayCurrent; // waypoints styles
	private Paint paintSpeed; // speed text style
	private Bitmap bAva; // avatar bitmap
	private int wAva, hAva; // avatar sizes
	private Rect rSpeed; // speed label bounds
	private RectF wayR; // single waypoint rectangle
	private float[] wayX; // waypoints coordinates array
	private int thickness = 10; // SeekBar thickness
	private int waypointSize = 20; // Waypoint size (diameter)
	private int speedTextSize = 20; // speed label test size
	private int thumbSize = 0; // current point size
	
	// current stage number (1-based)
	private int currentStage = 1;
	
	// rectangle for SeekBar thumb bitmap (current point)
	private RectF rfThumb;
	private Rect rThumb;

	public StageSeekBar(Context context) {
		super(context);	
		init();
	}
	
	public StageSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Top padding equals the avatar height so the marker fits above the line. The side paddings
	 * are half the roller width.
	 */
	private void init() {
		Resources res = getResources();
		if (res != null) {
			kmh = res.getString(R.string.statistic_label_speed_val);
			
			thickness = res.getDimensionPixelSize(R.dimen.stage_seek_bar_thickness);
			
			wayR = new RectF();
			
			// prepare speed label parameters
			speedTextSize = res.getDimensionPixelSize(R.dimen.stage_seek_bar_text_size);
			rSpeed = new Rect();
			paintSpeed = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			paintSpeed.setStyle(Paint.Style.FILL);
			paintSpeed.setTextAlign(Paint.Align.CENTER);
			paintSpeed.setTextSize(speedTextSize);
			paintSpeed.setColor(res.getColor(R.color.black));
			
			// prepare waypoints parameters
			waypointSize = res.getDimensionPixelSize(R.dimen.stage_seek_bar_waypoint_size);
			
			paintWayDone = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintWayDone.setStyle(Paint.Style.FILL);
			paintWayDone.setStrokeWidth(waypointSize);
			paintWayDone.setColor(res.getColor(R.color.stage_seek_bar_done));
			
			paintWayPending = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintWayPending.setStyle(Paint.Style.FILL);
			paintWayPending.setStrokeWidth(waypointSize);
			paintWayPending.setColor(res.getColor(R.color.stage_seek_bar_pending));
			
			bAva = BitmapFactory.decodeResource(res, R.drawable.marker);
			wAva = bAva.getWidth();
			hAva = bAva.getHeight();
			
			
			paintWayCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintWayCurrent.setStyle(Paint.Style.FILL);
			paintWayCurrent.setStrokeWidth(waypointSize);
			paintWayCurrent.setColor(res.getColor(R.color.stage_seek_bar_current));
		
			// prepare thumb rectangles
			rfThumb = new RectF();
			rThumb = new Rect();
			thumbSize = res.getDimensionPixelSize(R.dimen.stage_seek_bar_waypoint_current_size);
			
			Bitmap bRoller = BitmapFactory.decodeResource(res, R.drawable.roller);
			setThumbOffset(0);
			// add padding for half the roller width and the avatar height
			setPadding(bRoller.getWidth()/2, 
					   hAva, 
					   bRoller.getWidth()/2,
					   getPaddingBottom());
		}
		
		
	}
	
	/**
	 * The marker reads wayX before drawWay recalculates it, so it uses positions from setMax or
	 * the previous frame. The thumb is drawn last so it covers its waypoint.
	 */
	@Override
	protected void onDraw(Canvas c) {
		drawMarkerWithSpeed(c);
		
		drawWay(c);
		
		drawThumb(c);
	}

	/**
	 * Draw current point with roller
	 */
	private void drawThumb(Canvas c) {
		int progress = getProgress();
		// Progress indexes wayX, so it must stay within 0..max.
		float xT = wayX[progress] - thumbSize/2;
		float yT = hAva; 
		rfThumb.set(xT, yT, xT + thumbSize, yT + thumbSize);
		c.drawOval(rfThumb, getPaint(progress));
	}

	/**
	 * Draw speed text and avatar at the current line
	 */
	private void drawMarkerWithSpeed(Canvas c) {
		// coordinate X of marker
		float mX = wayX[currentStage - 1] - wAva/2;
		// text string and its sizes
		String speed = getCurrentSpeed();
			paintSpeed.getTextBounds(speed, 0, speed.length(), rSpeed);
			// label X position 
			float xT = mX + (((wAva + mX + rSpeed.width() > w) ? -1.2f : 1.2f)*rSpeed.width());
			// label Y position
			float yT = hAva/2;
			
			// draw marker and text
			c.drawBitmap(bAva, mX, 0, null);
			c.drawText(speed, xT, yT, paintSpeed);
		
	}

	/**
	 * Draw ways: way line and waypoints
	 */
	private void drawWay(Canvas c) {
		calculateWaypoints();
		
		drawWayline(c);
		
		drawWaypoints(c);
	}

	/**
	 * Draw way line
	 */
	private void drawWayline(Canvas c) {
		// Centres the line vertically on the thumb centre, hAva + thumbSize/2.
		float top = hAva + 0.5f*thumbSize - thickness/2;
		float bottom = top + thickness;
		
		// Done from the first waypoint to the current stage, pending from there to the last one.
		// currentStage must be between 1 and max+1.
		c.drawRect(wayX[0], top, wayX[currentStage - 1], bottom, paintWayDone);
		c.drawRect(wayX[currentStage - 1], top, wayX[getMax()], bottom, paintWayPending);
	}

	/**
	 * Calculate X positions of all waypoints
	 */
	private void calculateWaypoints() {
		// With wEff 600, thumbSize 40 and max 7, d = 80, so waypoints sit at pLeft+20, +100, and
		// so on. The half-thumb inset keeps the end circles inside.
		int max = getMax();
		// way step in pixels
		float d = (wEff - thumbSize)/max;
		// fill way coordinates array
		for (int i=0; i<wayX.length; i++)
			wayX[i] = i*d + pLeft+0.5f*thumbSize;			
	}

	/**
	 * Draw waypoints circles where style of point depend of it position 
	 * relative the current point 
	 */
	private void drawWaypoints(Canvas c) {
		// Y center position of waypoints
		float wY = hAva + thumbSize*0.5f;
		int progress = getProgress();
		
		for (int i=0; i<wayX.length; i++) {
			wayR.left = wayX[i] - waypointSize*0.5f;
			wayR.top = wY - waypointSize/2;
			wayR.right = wayR.left + waypointSize;
			wayR.bottom = wayR.top + waypointSize;
			// The waypoint under the thumb is skipped because drawThumb draws it.
			if (i!=progress)
				c.drawOval(wayR, getPaint(i));
		}
		
		
	}

	/**
	 * With currentStage 3, indices 0 and 1 are done, 2 is current and the rest are pending.
	 */
	private Paint getPaint(int progress) {
		return progress < currentStage - 1 ? paintWayDone
			 : progress > currentStage - 1 ? paintWayPending
			 : paintWayCurrent;
	}
	
	/**
	 * For DEBUG: print waypoints 
	 */
	@SuppressWarnings("unused")
	private void printWaypoints() {
		StringBuilder way = new StringBuilder();
		for (int i = 0; i<wayX.length; i++) {
			way.append("#").append(i).append("[").append(wayX[i]).append("]");
			if (i<wayX.length-1) way.append(",D[").append(wayX[i+1]-wayX[i]).append("]");				
		}
		Log.d(TAG, way.toString());
	}
	
	/**
	 * Overridden for re-calculate paddings and effective width
	 */
	@Override
	public void onSizeChanged(int wNew, int hNew, int wOld, int hOld) {
		// Padding set in init is read here, so wEff is the drawable width between the paddings.
		super.onSizeChanged(wNew, hNew, wOld, hOld);
		
		pLeft = getPaddingLeft();
		pRight = getPaddingRight();
		w = wNew; h = hNew;
		wEff = w - (pLeft+pRight);
	}
	
	/**
	 * Get current speed from statistics data
	 */
	private String getCurrentSpeed() {
		// Returns an empty label when there are no stats or the stage is out of range.
		return stats != null && stats.stages != null 
				&& (currentStage - 1) < stats.stages.size() ?
				Formatter.format(stats.stages.get(currentStage - 1).av_speed, kmh) :
				"";
	}
	
	/**
	 * Setters
	 */
	public void setStats(AllStatistic stats) {
		this.stats = stats;
		// stats must be non-null; current_stage is taken as 1-based.
		currentStage = stats.current_stage;
	}

	/**
	 * Overridden for re-create way coordinates 
	 */
	@Override
	public synchronized void setMax(int max) {
		super.setMax(max);
		// Holds max+1 entries, one waypoint for each progress value 0..max.
		wayX = new float[max + 1];
		calculateWaypoints();
	}
	
}
