/*
 * Draws a cropped, scaled part of a bundled world-map bitmap around a longitude/latitude, with a
 * dot at the location and text balloons beside it. setType(100) loads the bitmap and turns on this
 * mode. setValues supplies the location and triggers a redraw. onDraw turns the coordinates into
 * bitmap pixels and picks a source rectangle with getClipRect. It draws that rectangle stretched
 * to the view and records where the dot lands. A touch down near that recorded dot calls the
 * listener.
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
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

public class MapImageView extends AppCompatImageView {
  public interface OnLocSelectedListener {
    void locSelected (MapImageView sender, int wayPoint);
  }
  
  private final Context mContext;
  private Paint mPaint;
  /**
   * Only GPS_TYPE_GPSDATA enables drawing and touch handling; the initial -1 leaves the view as a
   * plain image view.
   */
  private int type = -1;
  /**
   * This is the ratio of view pixels to bitmap pixels in the drawn map.
   */
  private int zoom = 3;
  private static final int GPS_TYPE_GPSDATA = 100;
  private OnLocSelectedListener mListener;
  /**
   * Holds the dot's view position from the last onDraw, or null while the location is unknown.
   * onTouchEvent hit-tests against it.
   */
  private PointF mMarker;
  private Bitmap bmMap;
  /**
   * As read by onDraw, [0] is longitude, [1] latitude, [2] altitude and [3] bearing.
   */
  private float[] values = null;
  /**
   * Each overlay holds two balloon lines. A null second line makes textOverlay draw a shorter
   * one-line balloon.
   */
  String[] overlay1 = new String[2];
  String[] overlay2 = new String[2];
  
  public void initialize() {
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setStrokeWidth(dip(1));
    // textOverlay derives its balloon height from this text size.
    mPaint.setTextSize(dip(12));
  }
  
  public MapImageView(Context context) {
    super(context);
    mContext = context;
    initialize();
  }

  public MapImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    initialize();
  }

  public int dip(int value) {
    // The result is truncated. At density 2.75, dip(15) gives 41.
    return (int)(value * this.getResources().getDisplayMetrics().density);
  }

  /**
   * Points are x,y pairs and need at least one pair. The path is closed, so three pairs give the
   * triangle textOverlay uses for its pointer.
   */
  public Path buildPath(float[] points) {
    Path path = new Path();
    path.moveTo(points[0], points[1]);

    for (int i = 2; i < points.length; i += 2) {
      path.lineTo(points[i], points[i + 1]);
    }

    path.close();
    return path;
  }

  public void onDraw(Canvas canvas) {
    PointF CC;
    float VW  = (float)this.getWidth();
    float VH = (float)this.getHeight();
    int z = 1;

//Map type
    if (type ==  GPS_TYPE_GPSDATA) {
//Determine zoom
      if (values == null) {
        // With no location, the zoom is 2 if the view is larger than the bitmap in either
        // dimension, otherwise 1. The result is stored in zoom too.
        if (VW > bmMap.getWidth() || VH > bmMap.getHeight()) {
          z = 2;
        }
        
        zoom = z;
      } else {
        // Once a location exists, the zoom is at least 3; a larger value set through setZoom is
        // kept.
        if (zoom < 3) {
          zoom = 3;
        }
      }
//Location unknown
      if (values == null) {
        mMarker = null;
        overlay1[0] = "LOCATION NOT AVAILABLE";
        overlay1[1] = null;
        // With no fix, the map is centred at longitude -40, latitude 10. It gets one balloon of
        // type -1, which is centred over the point and drawn in the darker colour.
        CC = clipMap(bmMap, (float)-40.0, (float)10.0, VW, VH, canvas, mPaint, z);
        textOverlay(CC.x, CC.y, CC.y / 6, -1, overlay1, canvas, mPaint);
        super.onDraw(canvas);
        return;
      }
//Display location and coordinates
      overlay1[0] = "ALTITUDE  " + values[2] + " mts";
      overlay1[1] = "BEARING  " + values[3] + " \u00B0";
      overlay2[0] = "LONGITUDE  " + values[0] + " \u00B0";
      overlay2[1] = "LATITUDE  " + values[1] + " \u00B0";
//Determine position...
      CC = clipMap(bmMap, values[0], values[1], VW, VH, canvas, mPaint, zoom);
      // The type 1 balloon sits above the dot and is shifted left. The type 2 balloon sits below
      // and is shifted right, so the two do not overlap.
      textOverlay(CC.x, CC.y, CC.y / 3, 1, overlay1, canvas, mPaint); //Draw position overlay
      textOverlay(CC.x, CC.y, CC.y / 3, 2, overlay2, canvas, mPaint); //Draw coordinates overlay
      mPaint.setStyle(Paint.Style.FILL);
      mPaint.setColor(0xfff0f0f0);
      canvas.drawCircle(CC.x, CC.y, dip(4), mPaint); //Draw circle where the user is.
      mMarker = CC;
    }
    super.onDraw(canvas);
  }

  public int getType() {
    return type;
  }
  
  /**
   * Loads the map bitmap that onDraw needs, and sets a listener that does nothing if none is set, so
   * onTouchEvent never calls a null listener.
   */
  public void setType(int type) {
    this.type = type;
    
    if (type ==  GPS_TYPE_GPSDATA) {
      // Clearing the drawable means super.onDraw draws no image over the map.
      this.setImageDrawable(null);
      bmMap = ((BitmapDrawable) rDrawable(R.drawable.img_map)).getBitmap();
      if (mListener == null) {
        mListener = new OnLocSelectedListener() {
          @Override
          public void locSelected (MapImageView sender, int locationPoint) {
          }
        };
      }
    }
  }

  public int getZoom() {
    return zoom;
  }

  public void setZoom(int zoom) {
    this.zoom = zoom;
    invalidate();
  }
  
  public void setValues(float[] GPSvalues) {
    values = GPSvalues;
    invalidate();
  }

  public void setOnLocSelectedListener(OnLocSelectedListener sListener) {
    this.mListener = sListener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (type != GPS_TYPE_GPSDATA) {
      return false;
    }

    if (event.getAction() != MotionEvent.ACTION_DOWN) {
      return false;
    }

/*GPS Data type mode*/
    int x = (int)event.getX();
    int y = (int)event.getY();
    Rect hitRect = new Rect();
    int itemHeightH = dip(15);
    this.getDrawingRect(hitRect);

    if (!hitRect.contains(x, y)) {
      return false;
    }

    // The box is 30dp square and centred on the touch, so the dot must lie within 15dp on each
    // axis.
    hitRect = new Rect(x - itemHeightH, y - itemHeightH, x + itemHeightH, y + itemHeightH);
    Point listPosition = mMarker == null ? null : new Point((int) mMarker.x, (int) mMarker.y);
    if (listPosition != null && hitRect.contains(listPosition.x, listPosition.y)) {
      invalidate();
      mListener.locSelected(this, 0);
    }

    // Returning false even on ACTION_DOWN means this view gets no later events of the same
    // gesture.
    return false;
  }

  private Drawable rDrawable(int location) {
    return ContextCompat.getDrawable(mContext, location);
  }
  
//Basic overlay (balloon-like)
  public void textOverlay(float x, float y, float offset, int type, String[] overlay, Canvas canvas, Paint mPaint) {
    float tw, yRef;
    // tw is half the width of the wider line; padX widens the box by an eighth of that on each
    // side.
    float ov1W = mPaint.measureText(overlay[0]);
    if (overlay[1] == null) {
      tw = ov1W / 2;
    } else {
      tw = Math.max(ov1W, mPaint.measureText(overlay[1])) / 2;
    }
    float padX = tw / (float)8.0;
    float boxH = this.mPaint.getTextSize() * (overlay[1] == null ? 3 : 4);
    int offX = type >= 0 ? (int)(tw / 2) : 0;
    if (type >= 2) {
      offX = -offX;
    }
    int clrRect = type >= 1 && type != 2 ? 0x60801010 : 0x60101010;
    if (type == 2) {
      // A negative offset moves the box below the point; yRef is then 0, so the box grows
      // downward.
      offset = -Math.abs(offset);
    }
//Overlay rounded rectangle
    Paint rect = new Paint();
    rect.setStyle(Paint.Style.FILL_AND_STROKE);
    rect.setColor(clrRect);
    float radius = dip(2);
    yRef = type == 2 ? 0: boxH;
    RectF boxRect = new RectF(x - tw - padX - offX, y - offset - yRef, x + tw + padX - offX, y - offset + (type == 2 ? boxH : 0));
    canvas.drawRoundRect(boxRect, radius, radius, rect);
//Overlay little pointer
    mPaint.setStyle(Paint.Style.FILL);
    // Subtracting 0x30000000 lowers alpha from 0x60 to 0x30, so the pointer is fainter than the
    // box.
    mPaint.setColor(clrRect - 0x30000000);
    canvas.drawPath(buildPath(new float[]{x - tw - padX - offX, y - offset, x + tw + padX - offX, y - offset, x, y}), this.mPaint);
//Overlay text
    mPaint.setColor(0xfff0f0d0);
    // One line sits at 3/5 of the box height; two lines sit at 2/5 and 4/5.
    canvas.drawText(overlay[0], x - tw - offX, y - offset + boxH / 5 * (overlay[1] == null ? 3 : 2) - yRef, mPaint);
    if (overlay[1] != null) {
      canvas.drawText(overlay[1], x - tw - offX, y - offset + boxH / 5 * 4 - yRef, mPaint);
    }
  }

  /**
   * Linearly maps a point from r1 into r2. With r1 spanning 0..10, r2 spanning 0..100 and x = 5,
   * bX is 50.
   */
  public PointF scale(float x, float y, RectF r1, RectF r2) {
    float f = r2.right - r2.left;
    float a = r1.right - r1.left;
    float bX = r2.left + (x - r1.left) * f / a;
    a = r1.bottom - r1.top;
    float g = r2.bottom - r2.top;
    float bY = r2.top + (y - r1.top) * g / a;

    return new PointF(bX, bY);
  }
  
public float latToMercator(double lat) {
  // At latitude 0, tan(π/4) is 1, so the result is 0.
  double yMercator = Math.log(Math.tan(lat / 180.0 * Math.PI / 2.0 + Math.PI / 4));
  return (float)(yMercator / Math.PI * 85.0511287782286);
}
  
//Map conversion, coord to image point
  public PointF coordsToMapPoint(Bitmap bmSrc, float xc, float yc) {
    // The mapping is linear: 360° of longitude across the width and 180° of latitude down the
    // height. On a 3600×1800 bitmap, longitude -40 and latitude 10 give (1400, 800).
    float cx = bmSrc.getWidth() / (float)360;
    float cy = bmSrc.getHeight() / (float)180; 
    return new PointF((xc + 180) * cx, (90 - yc) * cy);
  }
  
//Map conversion, image point to coord
  public PointF mapPointToCoords(Bitmap bmSrc, float px, float py) {
    // This is the inverse of coordsToMapPoint. (1400, 800) on a 3600×1800 bitmap gives back (-40,
    // 10).
    float cx = bmSrc.getWidth() / (float)360.0;
    float cy = bmSrc.getHeight() / (float)180.0; 
    return new PointF((px / cx) - 180, 90 - py / cy);
  }

//Compute the map clip rectangle
  public Rect getClipRect(Bitmap bmSrc, float px, float py, float VW, float VH, int zoom) {
    // The source rectangle is VW/zoom by VH/zoom bitmap pixels centred on the point. With VW 1080
    // and zoom 3, it is 360 wide.
    float nWd = VW / (zoom * 2);
    float nHt = VH / (zoom * 2);
  
    int MW = bmSrc.getWidth();
    int MH = bmSrc.getHeight();
    
    Rect clipRect = new Rect((int)(px - nWd), (int)(py - nHt), (int)(px + nWd), (int)(py + nHt));
    // A rectangle crossing an edge is slid back inside at the same size. With px 100 and nWd 180,
    // left -80 becomes 0 and right 280 becomes 360.
    if (px - nWd < 0) {
      clipRect.left = 0;
      clipRect.right -= px - nWd;
    }
    
    if (py - nHt < 0) {
      clipRect.top = 0;
      clipRect.bottom -= py - nHt;
    }
    
    if (px + nWd > MW) {
      clipRect.right = MW;
      clipRect.left -= (px + nWd) - MW;
    }
    
    if (py + nHt > MH) {
      clipRect.bottom = MH;
      clipRect.top -= (py + nHt) - MH;
    }
    
//View passes map dimensions in X
    if (MW < nWd * 2) {
      // If the map is narrower than the rectangle, the rectangle is centred on it and runs past
      // both sides. With MW 300 and a width of 360, it spans -30..330.
      clipRect.left = -(int)(nWd * 2 - MW) / 2;
      clipRect.right = MW + (int)(nWd * 2 - MW) / 2;
    }
    
//View passes map dimensions in Y
    if (MH < nHt * 2) {
      clipRect.top = -(int)(nHt * 2 - MH) / 2;
      clipRect.bottom = MH + (int)(nHt * 2 - MH) / 2;
    }

    return clipRect;
  }
  
//Clip map image
  public PointF clipMap(Bitmap bmSrc, float lon, float lat, float VW, float VH, Canvas mapCanvas, Paint mPaint, int zoom) {    
    PointF centerCoords = coordsToMapPoint(bmSrc, lon, lat); //Position of actual coordinates on mapped space.
    float Cx = centerCoords.x;
    float Cy = centerCoords.y;
    
    Rect clipRect = getClipRect(bmSrc, Cx, Cy, VW, VH, zoom);
    // The rectangle is VW/zoom wide and is stretched across the whole view, so each bitmap pixel
    // becomes zoom view pixels.
    mapCanvas.drawBitmap(bmSrc, clipRect, new Rect(0, 0, (int)VW, (int)VH), mPaint); //Draw truncated resized map.
    
    // The dot's view position is its offset within the rectangle times zoom. With Cx 100, left 0
    // and zoom 3, x is 300.
    return new PointF((Cx - clipRect.left) * zoom, (Cy - clipRect.top) * zoom);
  }
  
}
