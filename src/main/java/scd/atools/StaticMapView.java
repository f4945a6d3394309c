/*
 * Draws part of a world-map bitmap around a longitude/latitude, taken as a linear grid from
 * -180..180 and 90..-90. With values set, it adds text boxes and a marker dot. onDraw turns
 * coordinates into bitmap pixels (coordsToMapPoint), picks a source window sized to the view
 * divided by the zoom (getClipRect), and scales that window onto the view (clipMap), which returns
 * where the centre point landed. The marker position saved in onDraw is what onTouchEvent
 * hit-tests against.
 */
package scd.atools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

public class StaticMapView extends AppCompatImageView {
	
	/**
	 * The only type that loads the map, draws overlays and accepts touches.
	 */
	private static final int GPS_TYPE_GPSDATA = 100;
	
	private final Context mContext;
	private Bitmap bmMap;
	private Paint mPaint;
	private int type = -1;
	private int zoom = 3;
	/**
	 * Expected layout: [0] longitude, [1] latitude, [2] altitude, [3] bearing; null means no fix.
	 */
	private float[] values = null;
	private OnLocSelectedListener mListener;
	private PointF mMarker;
	
	/**
	 * Reused each draw as one or two text lines; a null second entry means a single-line box.
	 */
	String[] overlay1 = new String[2], overlay2 = new String[2];
	
	public StaticMapView(Context context) {
		super(context);
		mContext = context;
		initialize();
	}
	
	public StaticMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initialize();
	}
	
	public void initialize() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStrokeWidth(dip(1));
		mPaint.setTextSize(dip(12));
	}
	
	public int dip(int dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The product is truncated, e.g. 15dp at density 2.75 gives 41.25, stored as 41px.
		float pixel = dp * metrics.density;
		return (int) pixel;
	}
	
	/**
	 * Takes x,y pairs and returns a closed polygon; needs an even-length array of at least 2.
	 */
	public Path buildPath(float[] pointlist) {
		Path path = new Path();
		path.moveTo(pointlist[0], pointlist[1]);
		for (int i = 2; i < pointlist.length; i+=2) {
			path.lineTo(pointlist[i], pointlist[i+1]);
		}
		path.close();
		return path;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// onDraw reads bmMap, which only setType with the GPS type assigns, so that call must come
		// before the first draw.
		float vw = getWidth();
		float vh = getHeight();
		
		if (values == null) {
			// Without a fix, the view shows a fixed spot (lon -40, lat 10) at zoom 2 if the view
			// is larger than the bitmap in either direction, else zoom 1. Clearing mMarker
			// disables touch hits.
			int z = vw > bmMap.getWidth() || vh > bmMap.getHeight() ? 2 : 1;
			zoom = z;
			mMarker = null;
			PointF c = clipMap(bmMap, -40, 10, vw, vh, canvas, mPaint, z);
			if (type == GPS_TYPE_GPSDATA) {
				overlay1[0] = "LOCATION NOT AVAILABLE";
				overlay1[1] = null;
				textOverlay(c.x, c.y, c.y / 6f, -1, overlay1, canvas, mPaint);
			}
		} else {
			// With a fix, zoom is raised to at least 5 and stays there, since it is written back.
			if (zoom < 5) { zoom = 5; }
			PointF c = clipMap(bmMap, values[0], values[1], vw, vh, canvas, mPaint, zoom);
			if (type == GPS_TYPE_GPSDATA) {
				overlay1[0] = "ALTITUDE  " + values[2] + " mts";
				overlay1[1] = "BEARING  " + values[3] + " \u00B0";
				overlay2[0] = "LONGITUDE  " + values[0] + " \u00B0";
				overlay2[1] = "LATITUDE  " + values[1] + " \u00B0";
				textOverlay(c.x, c.y, c.y / 4f, 1, overlay1 , canvas, mPaint);
				textOverlay(c.x, c.y, c.y / 4f, 2, overlay2 , canvas, mPaint);
			}
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xfff0f0f0);
			canvas.drawCircle(c.x, c.y, dip(4), mPaint);
			// The centre point is kept so onTouchEvent can test taps against the dot.
			mMarker = c;
		}
		super.onDraw(canvas);
	}
	
	public int getType() { return type; }
	public void setType(int i) {
		type = i;
		if (type == GPS_TYPE_GPSDATA) {
			this.setImageDrawable(null);
			bmMap = ((BitmapDrawable) rDrawable(R.drawable.img_map)).getBitmap();
			// A no-op listener so onTouchEvent always has a target; setOnLocSelectedListener
			// replaces it.
			mListener = new OnLocSelectedListener() {
				public void locSelected(StaticMapView sm, int id) {}
			};
		}
	}
	
	public int getZoom() { return zoom; }
	public void setZoom(int i) { zoom = i; invalidate(); }
	
	public void setValues(float[] val) { values = val; invalidate(); }
	
	public void setOnLocSelectedListener(OnLocSelectedListener l) { mListener = l; }
	public interface OnLocSelectedListener { public void locSelected(StaticMapView sm, int id); }
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every path returns false. Declining ACTION_DOWN means later events of the same gesture
		// are not delivered to this view.
		if (this.type != GPS_TYPE_GPSDATA) { return false; }
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int tx = (int)ev.getX(), ty = (int)ev.getY(),
			r = dip(15);
			Rect visibleRect = new Rect(); getDrawingRect(visibleRect);
			if (visibleRect.contains(tx, ty)) {
				Rect rect1 = new Rect(tx - r, ty - r, tx + r, ty + r);
				Point p1 = mMarker == null ? null : new Point((int) mMarker.x, (int) mMarker.y);
				// A hit means the marker lies inside a 30dp square centred on the touch point.
				if (p1 != null && rect1.contains(p1.x, p1.y)) {
					invalidate();
					mListener.locSelected(StaticMapView.this, 0);
				}
				return false;
			}
			return false;
		}
		return false;
	}
	
	private Drawable rDrawable(int id) {
		return ContextCompat.getDrawable(mContext, id);
	}
	
	/**
	 * tl picks the box placement: negative centres it above the point, 1 shifts it left by half
	 * its half-width above the point with a reddish tint, and 2 shifts it right and places it
	 * below. cw is half the widest line's width, and the box is 3 text sizes tall for one line or
	 * 4 for two.
	 */
	public void textOverlay(float cx, float cy, float height, int tl, String[] str, Canvas canvas, Paint p) {
		float cw = ((str[1] == null ? p.measureText(str[0]) : Math.max(p.measureText(str[0]), p.measureText(str[1]))) / 2);
		float px = cw / 8f;
		float vh = (mPaint.getTextSize() * (str[1] == null ? 3 : 4));
		
		int xOff = tl < 0 ? 0 : ((int)(cw / 2)) * (tl < 2 ? 1 : -1);
		
		int ac = (tl >= 1 && tl != 2) ? 0x60801010 : 0x60101010;
		float ty = tl == 2 ? -Math.abs(height) : height;
		PointF tc = new PointF(cx, cy);
		
		Paint rec = new Paint();
		rec.setStyle(Paint.Style.FILL_AND_STROKE);
		rec.setColor(ac);
		int i = dip(2);
		RectF rectF = new RectF(
		cx - cw - px - xOff,
		tc.y - ty - (tl == 2 ? 0 : vh),
		cx + cw + px - xOff,
		tc.y - ty + (tl == 2 ? vh : 0)
		);
		canvas.drawRoundRect(rectF, i, i, rec);
		
		p.setStyle(Paint.Style.FILL);
		// The arrow uses the box colour with alpha lowered from 0x60 to 0x30. It is drawn with
		// mPaint, which is the same Paint that onDraw passes in as p.
		p.setColor(ac - 0x30000000);
		float[] points = {
			cx - cw - px - xOff, tc.y - ty,
			cx + cw + px - xOff, tc.y - ty,
			tc.x, tc.y };
		Path arrow = buildPath(points);
		canvas.drawPath(arrow, mPaint);
		// Baselines sit at fifths of the box height: one line at 3/5, two lines at 2/5 and 4/5.
		int voff = (str[1] == null) ? 3 : 2;
		p.setColor(0xfff0f0d0);
		canvas.drawText(str[0], tc.x - cw - xOff, tc.y - ty - (tl == 2 ? 0 : vh) + (vh / 5f * voff), p);
		if (str[1] != null) canvas.drawText(str[1], tc.x - cw - xOff, tc.y - ty - (tl == 2 ? 0 : vh) + (vh / 5f * 4), p);
	}
	
	/**
	 * Maps a point linearly from rectangle r1 into r2, e.g. x=5 in [0,10] onto [100,200] gives
	 * 150.
	 */
	public PointF scale(float cx, float cy, RectF r1, RectF r2) {
		float f = r2.right - r2.left;
		float px = r2.left + (cx - r1.left) * f / (r1.right - r1.left);
		f = r2.bottom - r2.top;
		float py = r2.top + (cy - r1.top) * f / (r1.bottom - r1.top);
		return new PointF(px, py);
	}
	
	public float latToMercator(double l) {
		double mP = Math.PI, mMax = 85.0511287782286,
		c = Math.tan(l / 180.0 * mP / 2.0 + mP / 4.0);
		return (float) (Math.log(c) / mP * mMax);
	}
	
	/**
	 * Linear mapping: on a 720x360 bitmap, lon -40 and lat 10 give x=(140)*2=280 and y=(80)*2=160.
	 */
	public PointF coordsToMapPoint(Bitmap bm, float lon, float lat) {
		float wf = bm.getWidth() / 360.0f;
		float hf = bm.getHeight() / 180.0f;
		float bw = (lon + 180.0f) * wf;
		float bh = (90.0f - lat) * hf;
		return new PointF(bw, bh);
	}
	
	public PointF mapPointToCoords(Bitmap bm, float px, float py) {
		float wf = bm.getWidth() / 360.0f;
		float hf = bm.getHeight() / 180.0f;
		float x = (px / wf) - 180.0f;
		float y = 90.0f - (py / hf);
		return new PointF(x, y);
	}
	
	/**
	 * The window spans vw/z by vh/z bitmap pixels around the centre point. When it overruns an
	 * edge, it is shifted back inside, keeping its size. If the bitmap is smaller than the window,
	 * the window is centred on the bitmap and extends past both sides. Example: vw=400, z=1,
	 * bitmap width 720, cpx=100 gives px=200 and left=-100, so the window becomes 0..400.
	 */
	public Rect getClipRect(Bitmap bm, float cpx, float cpy, float vw, float vh, int z) {
		float sz = z * 2f;
		float px = (vw / sz);
		float py = (vh / sz);
		int bmw = bm.getWidth(), bmh = bm.getHeight();
		float left = cpx - px, top = cpy - py, right = cpx + px, bottom = cpy + py;
		Rect rect = new Rect((int) left, (int) top, (int) right, (int) bottom);
		if (left < 0) {
			rect.left = 0;
			rect.right = (int) (rect.right - left);
		}
		if (top < 0) {
			rect.top = 0;
			rect.bottom = (int) (rect.bottom - top);
		}
		if (right > bmw) {
			rect.right = bmw;
			rect.left = (int) (rect.left - (right - bmw));
		}
		if (bottom > bmh) {
			rect.bottom = bmh;
			rect.top = (int) (rect.top - (bottom - bmh));
		}
		if (bmw < px * 2f) {
			int wd = (int)(px * 2 - bmw);
			rect.left = -wd / 2;
			rect.right = bmw + wd / 2;
		}
		if (bmh < py * 2f) {
			int hd = (int)(py * 2 - bmh);
			rect.top = -hd / 2;
			rect.bottom = bmh + hd / 2;
		}
		return rect;
	}
	
	public PointF clipMap(Bitmap bm, float lon, float lat, float vw, float vh, Canvas c, Paint p, int z) {
		PointF cp = coordsToMapPoint(bm, lon, lat);
		Rect rect = getClipRect(bm, cp.x, cp.y, vw, vh, z);
		c.drawBitmap(bm, rect, new Rect(0, 0, (int)vw, (int)vh), p);
		// Returns the centre point in view pixels, its offset inside the window multiplied by z,
		// which matches the view-to-window scale when the window keeps its full size.
		return new PointF((cp.x - rect.left) * z, (cp.y - rect.top) * z);
	}
}
