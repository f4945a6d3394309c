/*
 * Renders live sensor readings inside an image view, in one of four modes chosen by setType:
 * arrows along three axes for acceleration, a field triangle plus strength bar for the magnetic
 * field, a rotated compass image for orientation, and a sky plot of satellites for GNSS status.
 * Callers pick the mode through setType, which also loads or clears the backing image, then push
 * readings through a setValues overload, each of which stores the reference and invalidates.
 * onDraw reads those fields and, in satellite mode, records each satellite's screen position in
 * mSatPos, which onTouchEvent then hit-tests to select a satellite and notify the listener. All
 * drawing shares one Paint, and getAccelerometerSemiAxisPath sets its colour as a side effect, so
 * each path must be drawn right after it is built.
 */
package scd.atools;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.location.GnssStatusCompat;

public class SensorView extends AppCompatImageView {

	/**
	 * Mode value passed to setType to select the satellite plot; it is compared against mType
	 * alongside the Sensor type constants.
	 */
	private static final int GPS_TYPE_GPSDATA = 100;

	/**
	 * Listener to run when a satellite is selected.
	 */
	public interface OnSatSelectedListener {
		public void satSelected(SensorView sender, int id);
	}

	private final Context mContext;

	private int mType = -1;
	/**
	 * Read at indexes 0 to 2 on every draw, whatever the mode, so any array given to setValues
	 * needs at least three elements.
	 */
	private float mValues[] = new float[3];
	/**
	 * Element 0 is a heading in degrees; when non-null it turns the satellite plot and its north
	 * marker.
	 */
	private float mExtra[] = null;

	private GnssStatusCompat mSats;
	/**
	 * Screen positions of satellites from the latest satellite draw, in satellite index order;
	 * null until the first such draw, which keeps touches ignored until then.
	 */
	private Point mSatPos[];

	private Paint mPaint;
	private Path mPath;
	private RectF mRect;
	private Rect mBounds;

	private Bitmap mBmpSat;
	private Bitmap mBmpEarth;

	private OnSatSelectedListener mListener;

	/**
	 * Selection is kept as an id plus constellation pair, -1 meaning none, so the highlight stays
	 * on the same satellite when a new status lists it at another index.
	 */
	private int mSelectedSatID = -1;
	private int mSelectedSatCN = -1;

	public SensorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initialize();
	}

	public SensorView(Context context) {
		super(context);
		mContext = context;
		initialize();
	}
	
	/**
	 * Paint, path and rect objects are created once here and reused by onDraw; the stroke width
	 * and text size set here are what the magnetic mode restores after drawing its bar.
	 */
	public void initialize() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStrokeWidth(dip(1));
		mPaint.setTextSize(dip(12));

		mPath = new Path();
		mRect = new RectF();
		mBounds = new Rect();
	}

	/**
	 * Converts density-independent units to pixels, truncating toward zero; at density 2.0,
	 * dip(12) returns 24.
	 */
	public int dip(int dim) {
		return (int)(dim*getResources().getDisplayMetrics().density);
	}

	/**
	 * Builds a closed polygon from x,y pairs; the array needs an even length of at least two, as
	 * an odd length reads past its end.
	 */
	public Path buildPath(float values[]) {
		Path p = new Path();
		p.moveTo(values[0], values[1]);
		for(int i=2; i<values.length; i+=2) 
			p.lineTo(values[i], values[i+1]);
		p.close();
		return p;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		int orientation = mContext.getResources().getConfiguration().orientation;
		float cw = getWidth()/2.0f;
		float ch = getHeight()/2.0f;
		// cc is 90 percent and ca 60 percent of the half-width in portrait or the half-height in
		// landscape; a 400px-wide portrait view gives cw 200, cc 180, ca 120.
		float cc = ((orientation==Configuration.ORIENTATION_PORTRAIT?cw:ch)/10.0f)*9.0f;
		float ca = ((orientation==Configuration.ORIENTATION_PORTRAIT?cw:ch)/10.0f)*6.0f;

		float x = mValues[0];
		float y = mValues[1];
		float z = mValues[2];

		// draw sat
		if(mType==GPS_TYPE_GPSDATA) {
			// Outer ring of radius cc bounds the plot; mBmpEarth must already be loaded by
			// setType(GPS_TYPE_GPSDATA) or this draw fails.
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0xFF808080);
			canvas.drawCircle(cw, ch, cc, mPaint);

			// draw earth
			canvas.drawBitmap(mBmpEarth, cw - mBmpEarth.getWidth()/2.0f, ch - mBmpEarth.getHeight()/2.0f, mPaint);

			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xFFF0F0F0);
			// Small triangle at the top of the ring, first drawn light and unrotated; it is drawn
			// again in grey with an N label after the canvas turns.
			Path compass = buildPath(new float[] { cw-dip(4), ch-cc, cw+dip(4), ch-cc, cw, ch-cc-dip(8) });
			canvas.drawPath(compass, mPaint);

			if(mSats != null && mSats.getSatelliteCount() > 0) {

				// rotate arrow compass (before sats)
				if(mExtra != null) {
					// Rotating here turns everything drawn after it, the second marker and all
					// satellites, counterclockwise on screen by the heading; the rotation stays on
					// the canvas through super.onDraw.
					canvas.rotate(-mExtra[0], cw, ch);
				}

				// draw compass on top
				mPaint.setColor(0xFF808080);
				canvas.drawPath(compass, mPaint);
				canvas.drawText("N", cw - dip(4), ch-cc-dip(8), mPaint);

				// Reallocated each draw so its length matches the current satellite count; csat
				// always equals i in this loop.
				mSatPos = new Point[mSats.getSatelliteCount()];
				int csat=0;
				for(int i=0; i<mSatPos.length; i++) {
					boolean inuse  = mSats.usedInFix(i);
					int satID = mSats.getSvid(i);
					int satCN = mSats.getConstellationType(i);
					float satCo = mSats.getCn0DbHz(i);
					// Azimuths below 180 keep their value and land right of centre; larger ones
					// become the azimuth minus 360, so 270 gives -90 and lands left. With
					// cc=180px, an azimuth of 90 sits 90px right of centre.
					float satAz = mSats.getAzimuthDegrees(i)<180 ? mSats.getAzimuthDegrees(i) : mSats.getAzimuthDegrees(i)-360;
					// Elevation is shifted so 45 degrees sits at the centre; with cc=180px,
					// elevation 90 gives y=ch-180 and elevation 0 gives y=ch+180.
					float satEl = mSats.getElevationDegrees(i)-45.0f;
					float satX = cw + (cc/180.0f)*satAz;
					float satY = ch - (cc/45.0f)*satEl;
					// sats
					float satW = mBmpSat.getWidth();
					float satH = mBmpSat.getHeight();

					// Highlight is drawn before the bitmap so the satellite image sits on top of
					// it.
					if((satID==mSelectedSatID) && (satCN==mSelectedSatCN)) {
						mPaint.setColor(0x800090B0);	
						canvas.drawCircle(satX, satY, satW/2, mPaint);
					}

					canvas.drawBitmap(mBmpSat, satX-satW/2, satY-satH/2, mPaint);

					// Signal strength in dB-Hz picks one of four dot colours, with breaks at 15,
					// 25 and 30; a line to the centre marks satellites used in the fix.
					int satColor = satCo<15 ? 0xFF8080B0 : (satCo<25 ? 0xFF80B0B0 : (satCo<30?0xFF80D0B0:0xFFFF8080));
					mPaint.setColor(satColor);
					canvas.drawCircle(satX+satW/6, satY+satH/6, dip(5), mPaint);
					if(inuse) {
						mPaint.setColor(0xFFFF8080);
						canvas.drawLine(satX+satW/6, satY+satH/6, cw, ch, mPaint);
					}

					// The canvas rotation does not change satX and satY, so the same
					// counterclockwise turn is applied by hand to store the on-screen position for
					// hit-testing. Coordinates are taken relative to the centre with y pointing
					// up; at heading 90, a satellite 100px right of centre is stored 100px above
					// it.
					if(mExtra != null) {
						float angle = mExtra[0]*(float)Math.PI/180.0f;				
						float sx = satX-cw; float sy = ch - satY; // relative to center
						// rotate sats depending on arrow compass
						float sa = (float)((Math.cos(angle)*sx - Math.sin(angle)*sy)) + cw;
						float so = ch-(float)((Math.sin(angle)*sx + Math.cos(angle)*sy));
						satX = sa; satY = so;
					}

					mSatPos[csat++] = new Point((int)satX, (int)satY);
				}
			}
		}

		// accelerometer
		if(mType==Sensor.TYPE_ACCELEROMETER) {

			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0xFF808080);
			canvas.drawText("x", cw+cc+dip(5), ch+dip(3), mPaint);
			canvas.drawLine(cw - cc, ch, cw + cc, ch, mPaint);
			canvas.drawText("y", cw-dip(3), ch-cc-dip(5), mPaint);
			canvas.drawLine(cw, ch - cc, cw, ch + cc, mPaint);
			mPaint.setColor(0xFF7090B0);
			canvas.drawText("z", cw+ca+dip(5), ch-ca-dip(5), mPaint);
			canvas.drawLine(cw - ca, ch + ca, cw + ca, ch - ca, mPaint);

			mPaint.setStyle(Paint.Style.FILL);
			// Each helper call sets mPaint's colour before returning its path, so drawPath uses
			// that colour. The six calls with value 0 draw every semi-axis at full length in its
			// base colour; the next six overlay a shorter band-coloured arrow only where the
			// component exceeds 1 in that direction.
			canvas.drawPath(getAccelerometerSemiAxisPath(1, 0), mPaint);
			canvas.drawPath(getAccelerometerSemiAxisPath(-1, 0), mPaint);
			canvas.drawPath(getAccelerometerSemiAxisPath(2, 0), mPaint);
			canvas.drawPath(getAccelerometerSemiAxisPath(-2, 0), mPaint);
			canvas.drawPath(getAccelerometerSemiAxisPath(3, 0), mPaint);
			canvas.drawPath(getAccelerometerSemiAxisPath(-3, 0), mPaint);

			if(x>1) canvas.drawPath(getAccelerometerSemiAxisPath(1, x), mPaint);
			if(x<-1) canvas.drawPath(getAccelerometerSemiAxisPath(-1, x), mPaint);
			if(y>1) canvas.drawPath(getAccelerometerSemiAxisPath(2, y), mPaint);
			if(y<-1) canvas.drawPath(getAccelerometerSemiAxisPath(-2, y), mPaint);
			if(z>1) canvas.drawPath(getAccelerometerSemiAxisPath(3, z), mPaint);
			if(z<-1) canvas.drawPath(getAccelerometerSemiAxisPath(-3, z), mPaint);

			mPaint.setColor(0xF0909090);
			// Centre disc is drawn last, over the arrow bases where they meet.
			canvas.drawCircle(cw, ch, dip(15), mPaint);
		}

		// orientation
		if(mType==Sensor.TYPE_ORIENTATION) {
			// rotate canvas
			canvas.rotate(-x, cw, ch);
		}

		// magnetic field
		if(mType==Sensor.TYPE_MAGNETIC_FIELD) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0xFF808080);
			canvas.drawText("x", cw+cc+dip(5), ch+dip(3), mPaint);
			canvas.drawLine(cw - cc, ch, cw + cc, ch, mPaint);
			canvas.drawText("y", cw-dip(3), ch-cc-dip(5), mPaint);
			canvas.drawLine(cw, ch - cc, cw, ch + cc, mPaint);
			mPaint.setColor(0xFF7090B0);
			canvas.drawText("z", cw+ca+dip(5), ch-ca-dip(5), mPaint);
			canvas.drawLine(cw - ca, ch + ca, cw + ca, ch - ca, mPaint);

			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0x90F09090);

			// Vertices use the raw x, y and z readings as pixel offsets on the x, y and diagonal z
			// axes, so a reading of 40 on x puts the first vertex 40px right of centre.
			mPath.reset();
			mPath.moveTo(cw+x, ch);
			mPath.lineTo(cw, ch-y);
			mPath.lineTo(cw-z, ch+z);
			mPath.close();
			canvas.drawPath(mPath, mPaint);

			// Bar spans from 3/20 to 17/20 of the half-width, starting a fifth of the half-height
			// down; with cw=200 it runs from x=30 to x=170.
			float pps = cw/20;
			float ppx1 = pps*3;
			float ppx2 = pps*17;
			float ppy1 = ch/5.0f;
			float ppy2 = ppy1+dip(40);
			// Saved here and restored at the end, since the bar and label change them on the
			// shared paint.
			int strokeWidth = (int)mPaint.getStrokeWidth();
			int textSize = (int)mPaint.getTextSize();

			// field strength
			int pp = (int)Math.sqrt(x*x + y*y + z*z);

			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(1.0f);
			mPaint.setColor(0xB0B0B0B0);
			mRect.set(ppx1, ppy1, ppx2, ppy2);
			canvas.drawRoundRect(mRect, 8.0f, 8.0f, mPaint);

			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0x40808080);
			canvas.drawRoundRect(mRect, 8.0f, 8.0f, mPaint);

			mPaint.setColor(0xFFF02000);
			// Fill grows by (ppx2-ppx1)/200 per unit, capped at 196; with a 140px bar a magnitude
			// of 50 ends at ppx1+35.
			mRect.set(ppx1 + 4, ppy1 + 4, ppx1 + ((ppx2-ppx1)/200)*Math.min(pp, 196), ppy2 - 4);
			canvas.drawRoundRect(mRect, 6.0f, 6.0f, mPaint);

			mPaint.setTextSize(dip(24));
			mPaint.setColor(0xFFFFFFFF);

			String ppS =  pp+" uT";
			mPaint.getTextBounds(ppS, 0, ppS.length(), mBounds);
			// Label is centred in the bar using its measured text bounds.
			canvas.drawText(ppS, ppx1 + ((ppx2-ppx1)/2.0f - mBounds.width()/2.0f), ppy1 + (((ppy2-ppy1)/2.0f) + mBounds.height()/2.0f), mPaint);

			mPaint.setTextSize(textSize);
			mPaint.setStrokeWidth(strokeWidth);
		}

		// Runs last, so the view's image, the compass in orientation mode, is drawn on top of the
		// custom drawing and under any canvas rotation applied above.
		super.onDraw(canvas);
	}

	/**
	 * Builds one arrow from the centre: axis 1/-1 right/left, 2/-2 up/down, 3/-3 the diagonal
	 * toward upper right or lower left; other values give an empty path. Length comes from
	 * getAccelerometerSemiAxisLength, using cc for x and y and ca for the diagonal, and mPaint's
	 * colour is set from getAccelerometerSemiAxisColor.
	 */
	public Path getAccelerometerSemiAxisPath(int axis, float value) {
		int orientation = mContext.getResources().getConfiguration().orientation;
		float cw = getWidth()/2.0f;
		float ch = getHeight()/2.0f;
		float cc = ((orientation==Configuration.ORIENTATION_PORTRAIT?cw:ch)/10.0f)*9.0f;
		float ca = ((orientation==Configuration.ORIENTATION_PORTRAIT?cw:ch)/10.0f)*6.0f;
		// axh is half the shaft width and axl the head length and half-width; the diagonal arrows
		// use the smaller dip(6) and dip(9).
		float axh = dip(10);
		float axl = dip(15);

		Path axis_path = new Path();

		if(axis==1) { // right semi axi X
			mPaint.setColor(getAccelerometerSemiAxisColor(axis, value, 0xA07090B0));
			float pi = getAccelerometerSemiAxisLength(axis, value, cc);
			axis_path.moveTo(cw, ch-axh);
			axis_path.lineTo(cw+pi-axl, ch-axh);
			axis_path.lineTo(cw+pi-axl, ch-axl);
			axis_path.lineTo(cw+pi, ch);
			axis_path.lineTo(cw+pi-axl, ch+axl);
			axis_path.lineTo(cw+pi-axl, ch+axh);
			axis_path.lineTo(cw, ch+axh);
			axis_path.close();
		}

		if(axis==-1) { // left semi axi X
			mPaint.setColor(getAccelerometerSemiAxisColor(axis, value, 0xA07090B0));
			float pi = getAccelerometerSemiAxisLength(axis, value, cc);
			axis_path.moveTo(cw, ch-axh);
			axis_path.lineTo(cw-pi+axl, ch-axh);
			axis_path.lineTo(cw-pi+axl, ch-axl);
			axis_path.lineTo(cw-pi, ch);
			axis_path.lineTo(cw-pi+axl, ch+axl);
			axis_path.lineTo(cw-pi+axl, ch+axh);
			axis_path.lineTo(cw, ch+axh);
			axis_path.close();
		}

		if(axis==2) { // upper semi axi Y
			mPaint.setColor(getAccelerometerSemiAxisColor(axis, value, 0xA07090B0));
			float pi = getAccelerometerSemiAxisLength(axis, value, cc);
			axis_path.moveTo(cw-axh, ch);	
			axis_path.lineTo(cw-axh, ch-pi+axl);
			axis_path.lineTo(cw-axl, ch-pi+axl);
			axis_path.lineTo(cw, ch-pi);
			axis_path.lineTo(cw+axl, ch-pi+axl);
			axis_path.lineTo(cw+axh, ch-pi+axl);
			axis_path.lineTo(cw+axh, ch);	
			axis_path.close();
		}

		if(axis==-2) { // lower semi axi Y
			mPaint.setColor(getAccelerometerSemiAxisColor(axis, value, 0xA07090B0));
			float pi = getAccelerometerSemiAxisLength(axis, value, cc);
			axis_path.moveTo(cw-axh, ch);	
			axis_path.lineTo(cw-axh, ch+pi-axl);
			axis_path.lineTo(cw-axl, ch+pi-axl);
			axis_path.lineTo(cw, ch+pi);
			axis_path.lineTo(cw+axl, ch+pi-axl);
			axis_path.lineTo(cw+axh, ch+pi-axl);
			axis_path.lineTo(cw+axh, ch);	
			axis_path.close();
		}

		if(axis==3) {
			mPaint.setColor(getAccelerometerSemiAxisColor(axis, value, 0xA0507090));
			float pi = getAccelerometerSemiAxisLength(axis, value, ca);
			float axh2 = dip(6); 
			float axl2 = dip(9);
			axis_path.moveTo(cw-axh2, ch-axh2);
			axis_path.lineTo(cw-axh2+pi-axl2, ch-axh2-pi+axl2);
			axis_path.lineTo(cw-axh2+pi-axl2-axh2, ch-axh2-pi+axl2-axh2);
			axis_path.lineTo(cw+pi, ch-pi);
			axis_path.lineTo(cw+axh2+pi-axl2+axh2, ch+axh2-pi+axl2+axh2);
			axis_path.lineTo(cw+axh2+pi-axl2, ch+axh2-pi+axl2);
			axis_path.lineTo(cw+axh2, ch+axh2);
			axis_path.close();
		}

		if(axis==-3) {
			mPaint.setColor(getAccelerometerSemiAxisColor(axis, value, 0xA0507090));
			float pi = getAccelerometerSemiAxisLength(axis, value, ca);
			float axh2 = dip(6); 
			float axl2 = dip(9);
			axis_path.moveTo(cw-axh2, ch-axh2);
			axis_path.lineTo(cw-axh2-pi+axl2, ch-axh2+pi-axl2);
			axis_path.lineTo(cw-axh2-pi+axl2-axh2, ch-axh2+pi-axl2-axh2);
			axis_path.lineTo(cw-pi, ch+pi);
			axis_path.lineTo(cw+axh2-pi+axl2+axh2, ch+axh2+pi-axl2+axh2);
			axis_path.lineTo(cw+axh2-pi+axl2, ch+axh2+pi-axl2);
			axis_path.lineTo(cw+axh2, ch+axh2);
			axis_path.close();
		}

		return axis_path;	
	}

	public int getType() {
		return mType;
	}

	/**
	 * Must run before satellite values are drawn, as it loads the scaled bitmaps onDraw uses. In
	 * satellite mode it also replaces the listener with an empty one, so setOnSatSelectedListener
	 * has to be called after it to take effect.
	 */
	public void setType(int type) {
		mType = type;

		if(type==Sensor.TYPE_ORIENTATION) 
			setImageResource(R.drawable.img_compass);
		if(mType==Sensor.TYPE_MAGNETIC_FIELD) 
			setImageDrawable(null);
		if(mType==Sensor.TYPE_ACCELEROMETER) 
			setImageDrawable(null);
		if(mType==GPS_TYPE_GPSDATA) {
			setImageDrawable(null);
			int earthSize = dip(96);
			int satSize = dip(32);
			mBmpSat =  ((BitmapDrawable)ContextCompat.getDrawable(mContext, R.drawable.img_sat)).getBitmap();
			mBmpSat = Bitmap.createScaledBitmap(mBmpSat, satSize, satSize, true);
			mBmpEarth = ((BitmapDrawable)ContextCompat.getDrawable(mContext, R.drawable.img_earth)).getBitmap();
			mBmpEarth = Bitmap.createScaledBitmap(mBmpEarth, earthSize, earthSize, true);
			mListener = new SensorView.OnSatSelectedListener() {
				@Override
				public void satSelected(SensorView sender, int id) {					
				}
			};
		}

		invalidate();
	}

	public void setValues(float[] values) {
		mValues = values;
		invalidate();
	}

	public void setValues(float[] values, float[] extra) {
		mValues = values;
		mExtra = extra;

		invalidate();
	}

	/**
	 * Updates the satellite status but leaves mValues as is; mSatPos is rebuilt only on the next
	 * draw.
	 */
	public void setValues(GnssStatusCompat sats, float[] extra) {
		mSats = sats;
		mExtra = extra;

		invalidate();
	}

	public void setOnSatSelectedListener(OnSatSelectedListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touches are handled only in satellite mode and only after a draw has filled mSatPos.
		if(mType!=GPS_TYPE_GPSDATA)
			return false;

		if(mSatPos==null) 
			return false;

		// only react to touch down
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		default:
			return false;
		}

		int x = (int)event.getX();
		int y = (int)event.getY();
		int touchSize = dip(15);
		Rect touchRect = new Rect();
		getDrawingRect(touchRect);
		// Touches outside the drawing rect are ignored; inside, a box 15dip each way around the
		// touch is tested against stored positions.
		if(!touchRect.contains(x, y))
			return false;

		touchRect = new Rect(x-touchSize, y-touchSize, x+touchSize, y+touchSize);

		int csat=0;
		for(Point c:mSatPos) {
			// First satellite in the box is selected; the count check guards against mSats having
			// been replaced by a shorter status since mSatPos was built. The listener receives the
			// index, not the satellite id.
			if(touchRect.contains(c.x, c.y)) {
				mSelectedSatID = -1;
				mSelectedSatCN = -1;
				if((mSats!=null) && (csat<mSats.getSatelliteCount())) {
					mSelectedSatID = mSats.getSvid(csat);
					mSelectedSatCN = mSats.getConstellationType(csat);
				}

				invalidate();

				mListener.satSelected(this, csat);
				break;
			}

			csat++;
		}

		// Every down touch inside the view is consumed, even when no satellite is hit.
		return true;
	}

	/**
	 * Bands by magnitude in the axis's direction: under 1 keeps base_color, then breaks at 3, 9
	 * and 15; a value on the other side of zero also gets base_color, and axis 0 returns the
	 * initial colour.
	 */
	public int getAccelerometerSemiAxisColor(int axis, float value, int base_color) {		
		int color = 0xF0FF9090;
		
		if(axis>0) {
			if(value<1) 
				color = base_color;
			else if(value<3) 
				color = 0xA090FF90;
			else if(value<9) 
				color = 0xB0CFFF90;
			else if(value<15) 
				color = 0xC0FFCF90;
			else 
				color = 0xF0FF9090;
		} else if(axis<0) {			
			if(value>-1) 
				color = base_color;
			else if(value>-3) 
				color = 0xA090FF90;
			else if(value>-9) 
				color = 0xB0CFFF90;
			else if(value>-15) 
				color = 0xC0FFCF90;
			else 
				color = 0xF0FF9090;
		}
		
		return color;
	}
	
	/**
	 * Same bands as the colour: under 1 gives full base_len, then 2/5, 3/5 and 4/5 of it, and 15
	 * or more full length again; with base_len 180, a value of 5 gives 108 and -10 on a negative
	 * axis gives 144.
	 */
	public float getAccelerometerSemiAxisLength(int axis, float value, float base_len) {		
		float len = base_len;
		
		if(axis>0) {
			if(value<1) 
				len = base_len;
			else if(value<3) 
				len = base_len/5.0f*2;
			else if(value<9) 
				len = base_len/5.0f*3;
			else if(value<15) 
				len = base_len/5.0f*4;
			else
				len = base_len;
		} else if(axis<0) {			
			if(value>-1) 
				len = base_len;
			else if(value>-3) 
				len = base_len/5.0f*2;
			else if(value>-9) 
				len = base_len/5.0f*3;
			else if(value>-15) 
				len = base_len/5.0f*4;
			else 
				len = base_len;
		}
		
		return len;
	}
}
