/*
 * Draws one of several instrument faces for the latest readings, chosen by the type set through
 * setType: barometer, thermometer, hygrometer, magnetic field, accelerometer or bubble level,
 * compass, or a GNSS satellite map. Callers push readings through setValues, which may smooth
 * them, stores them in shared fields and invalidates. onDraw then dispatches on the type and
 * afterwards lets the image view draw its drawable on the same canvas. All faces share one Paint,
 * Path, RectF and Rect, so each routine sets the style and colour it needs. The satellite map
 * records where it drew each satellite so onTouchEvent can hit-test a tap, store the selection and
 * report it to a listener.
 */
package scd.atools;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.location.GnssStatusCompat;

import java.text.DecimalFormat;

public class SensorSatView extends AppCompatImageView {

  private final Context mContext;
  /**
   * -1 matches no case in onDraw, so nothing custom is drawn until setType is called. Values share
   * one space with the Sensor constants and the GPS type 100, which must differ from every Sensor
   * constant in the switch in onDraw for it to compile.
   */
  private int         mType            = -1;
  /**
   * Starts as three zeros, so the first filtered reading blends with zero. With filtering off it
   * holds the caller's own array.
   */
  private float[]     mValues          = new float[3];
  /**
   * Extra readings; index 0 is the heading in degrees used to turn the satellite map.
   */
  private float[]     mExtra           = null;
  /**
   * Pixels per dp, truncated to an int by dip. For example, density 2.625 gives 2, so sizes built
   * from multiples of dp come out smaller than true dp.
   */
  private final float dp               = dip(1);
  private Paint       mPaint;
  private Path        mPath;
  private RectF       mRect;
  private Rect        mBounds;
  /**
   * Two fixed decimals for the value boxes, so 1013.2 is shown as 1013.20.
   */
  private final DecimalFormat mDF = new DecimalFormat("0.00");
  private boolean     mUseLowPassFilter= false;
  private boolean     mUseImperialUnit = false;
  private boolean     mUseBubbleLevel  = false;

  // GPS
  private final static int   GPS_TYPE_GPSDATA       = 100;
  /**
   * Replaced by a no-op listener whenever setType switches to the GPS type, so a real listener has
   * to be set after that call.
   */
  private OnSatSelectedListener     mListener;
  private GnssStatusCompat          mSats;
  private Bitmap              mBmpSat;
  private Bitmap              mBmpEarth;
  /**
   * View coordinates of each satellite as last drawn, indexed like the satellites of mSats at that
   * draw. Rebuilt on every GPS draw and read by onTouchEvent.
   */
  private Point[]             mSatPos;
  /**
   * A satellite is highlighted only when both its svid and its constellation match these keys;
   * onTouchEvent resets both to -1 before looking up a hit.
   */
  private int                 mSelectedSatID       = -1;
  private int                 mSelectedSatCN       = -1;  // Constellation Type

  /**
   * Receives the index, in the satellite list, of a tapped satellite.
   */
  public interface OnSatSelectedListener {
    void satSelected(SensorSatView view, int index);
  }

  public SensorSatView(Context context) {
    super(context);
    mContext = context;
    initialize();
  }

  public SensorSatView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    initialize();
  }

  /**
   * Creates the shared drawing objects. The Paint starts with a 1 dp stroke and 12 dp text, which
   * the magnetic field, accelerometer and bubble level faces put back after changing them.
   */
  public void initialize() {
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setStrokeWidth(dip(1));
    mPaint.setTextSize(dip(12));
    mPath   = new Path();
    mRect   = new RectF();
    mBounds = new Rect();
  }

  public int getType() {
    return mType;
  }

  /**
   * Picks the face and the image behind it. Only the compass sets a drawable, which onDraw
   * rotates; every other listed type clears it. The GPS type also loads the 32 dp satellite and 96
   * dp earth bitmaps that the satellite map draws, and installs a no-op listener. An unlisted type
   * keeps the current drawable and draws nothing custom.
   */
  public void setType(int type) {
    mType = type;
    if(mType==Sensor.TYPE_PRESSURE)    setImageDrawable(null);
    if(mType==Sensor.TYPE_AMBIENT_TEMPERATURE) setImageDrawable(null);
    if(mType==Sensor.TYPE_MAGNETIC_FIELD) setImageDrawable(null);
    if(mType==Sensor.TYPE_ACCELEROMETER) setImageDrawable(null);
    if(mType==Sensor.TYPE_RELATIVE_HUMIDITY) setImageDrawable(null);
    if(mType==Sensor.TYPE_ORIENTATION) setImageResource(R.drawable.img_compass);
    if(mType==GPS_TYPE_GPSDATA) {
      setImageDrawable(null);
      int buf_dp_96 = dip(96), buf_dp_32 = dip(32);
      mBmpSat   = Bitmap.createScaledBitmap(((BitmapDrawable) ContextCompat.getDrawable(mContext, R.drawable.img_sat  )).getBitmap(), buf_dp_32, buf_dp_32, true);
      mBmpEarth = Bitmap.createScaledBitmap(((BitmapDrawable) ContextCompat.getDrawable(mContext, R.drawable.img_earth)).getBitmap(), buf_dp_96, buf_dp_96, true);
      mListener = new OnSatSelectedListener() {
        @Override
        public void satSelected(SensorSatView view, int index) {
          // Do Nothing
        }
      };
    }
    invalidate();
  }

  /**
   * With filtering on, the reading is blended into the current mValues array in place and that
   * array is kept, so only as many values as it already holds survive. With filtering off the
   * caller's array is stored as is. Example from a history of zeros: a reading of 10 gives 8, and
   * the next 10 gives 9.6.
   */
  public void setValues(float[] values) {
    if(mUseLowPassFilter) values = mType==Sensor.TYPE_ORIENTATION ? lowPassFilterHeading(values, mValues) : lowPassFilter(values, mValues);
    mValues = values;
    invalidate();
  }

  /**
   * Same as the single-array form, and also stores the extra array, unfiltered.
   */
  public void setValues(float[] values, float[] extra) {
    if(mUseLowPassFilter) values = mType==Sensor.TYPE_ORIENTATION ? lowPassFilterHeading(values, mValues) : lowPassFilter(values, mValues);
    mValues = values;
    mExtra  = extra;
    invalidate();
  }

  /**
   * Satellite snapshot for the map, with no filtering; mValues is left untouched. When extra is
   * given, extra[0] is the heading the map is turned by.
   */
  public void setValues(GnssStatusCompat sats, float[] extra) {
    mSats = sats;
    mExtra = extra;
    invalidate();
  }

  public boolean getUseLowPassFilter() {
    return mUseLowPassFilter;
  }

  public void setUseLowPassFilter(boolean flag) {
    mUseLowPassFilter = flag;
  }

  public boolean getUseImperialUnit() {
    return mUseImperialUnit;
  }

  public void setUseImperialUnit(boolean flag) {
    mUseImperialUnit = flag;
  }

  public boolean getUseBubbleLevel() {
    return mUseBubbleLevel;
  }

  public void setUseBubbleLevel(boolean flag) {
    mUseBubbleLevel = flag;
  }

  /**
   * Draws the chosen face first, then the image view content on the same canvas. Any rotation a
   * face applies, as the compass does, therefore also turns the drawable.
   */
  @Override
  public void onDraw(Canvas canvas) {
    switch(mType) {
      case Sensor.TYPE_PRESSURE             : drawBarometerView(canvas)      ; break;
      case Sensor.TYPE_AMBIENT_TEMPERATURE  : drawThermometerView(canvas)    ; break;
      case Sensor.TYPE_MAGNETIC_FIELD       : drawMagneticFieldView(canvas)  ; break;
      case Sensor.TYPE_ACCELEROMETER        : drawAccelerometerView(canvas)  ; break;
      case Sensor.TYPE_ORIENTATION          : drawCompassView(canvas)        ; break;
      case Sensor.TYPE_RELATIVE_HUMIDITY    : drawHygrometerView(canvas)     ; break;
      case GPS_TYPE_GPSDATA                 : drawGpsSatellitesView(canvas)  ; break;
    }
    super.onDraw(canvas);
  }

  /**
   * Lays satellites on a rectangle rather than a polar plot: azimuth moves them across and
   * elevation moves them up and down. The area is a square of half-side dimEarth, which is 90% of
   * half the width in portrait or of half the height otherwise.
   */
  public void drawGpsSatellitesView(Canvas canvas) {
    boolean isPortrait = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    float cx  = getWidth()/2f, cy  = getHeight()/2f, dimEarth = cx;
    if(!isPortrait) dimEarth = cy;
    dimEarth = dimEarth/10f*9f;
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setColor(Color.argb(255,128,128,128));
    canvas.drawCircle(cx, cy, dimEarth, mPaint);
    // mBmpEarth is only set by setType for the GPS type, so that call must come before this face
    // is drawn.
    canvas.drawBitmap(mBmpEarth, cx-mBmpEarth.getWidth()/2f, cy-mBmpEarth.getHeight()/2f, mPaint);

    // Fixed white marker at the top of the ring, drawn before any rotation.
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(Color.argb(255,240,240,240));
    Path pathT = buildPath(new float[]{cx-4f*dp, cy-dimEarth, cx+4f*dp, cy-dimEarth, cx, cy-dimEarth-8f*dp});
    canvas.drawPath(pathT, mPaint);

    if(mSats!=null && mSats.getSatelliteCount()>0) {
      // Turns everything drawn after this counterclockwise on screen by the heading, so the grey
      // marker and N point north. The turn stays in effect for the rest of this onDraw.
      if(mExtra!=null) canvas.rotate(-mExtra[0], cx, cy);
      mPaint.setColor(Color.argb(255,128,128,128));
      canvas.drawPath(pathT, mPaint);
      canvas.drawText("N", cx-4f*dp, cy-dimEarth-8f*dp, mPaint);

      // A new array on each draw, so its length follows the current satellite count.
      mSatPos = new Point[mSats.getSatelliteCount()];
      for(int i=0,j=0; j<mSatPos.length; i++,j++) {
        boolean used_in_fix = mSats.usedInFix(i);
        int     prn         = mSats.getSvid(i);
        int     consType    = mSats.getConstellationType(i);
        float   cno         = mSats.getCn0DbHz(i);
        float   azim        = mSats.getAzimuthDegrees(i);
                // Azimuths from 0 to 179 map to the right half. 180 and above become azim - 360,
                // so 270 gives -90 and rho = -dimEarth/2.
                azim = azim<180f ? azim : azim-360f;
        float   elev        = mSats.getElevationDegrees(i);
        // Elevation 45 sits on the centre line; 0 goes to the bottom edge at cy + dimEarth and 90
        // to the top. Example: azimuth 90 and elevation 60 place the satellite dimEarth/2 right of
        // and dimEarth/3 above the centre.
        float   inclElv     = elev - 45f;
        float   rho 	    = dimEarth / 180f * azim;
        float   theta       = dimEarth / 45f * inclElv;
        float   x 		    = cx+rho;                   // X-Coordinate
        float   y 		    = cy-theta;                 // Y-Coordinate
        float   satW        = mBmpSat.getWidth();
        float   satH        = mBmpSat.getHeight();
        // Highlight behind the icon of the selected satellite.
        if(prn==mSelectedSatID && consType==mSelectedSatCN) {
          mPaint.setColor(Color.argb(128, 0, 144, 176));
          canvas.drawCircle(x, y, satW/2f, mPaint);
        }
        canvas.drawBitmap(mBmpSat, x-satW/2f, y-satH/2f, mPaint);
        // The dot colour steps by C/N0: below 15, 15 to 25, 25 to 30, and 30 dB-Hz or more.
        if (cno<15f)      mPaint.setColor(Color.argb(255, 128, 128, 176));
        else if (cno<25f) mPaint.setColor(Color.argb(255, 128, 176, 176));
        else if (cno<30f) mPaint.setColor(Color.argb(255, 128, 208, 176));
        else              mPaint.setColor(Color.argb(255, 255, 128, 128));
        float dotX = x+satW/6f, dotY = y+satH/6f;
        canvas.drawCircle(dotX, dotY, dp*5f, mPaint);

        // Satellites used in the fix are joined to the centre by a line.
        if(used_in_fix) {
          mPaint.setColor(Color.argb(255, 255, 128, 128));
          canvas.drawLine(dotX, dotY, cx, cy, mPaint);
        }
        if(mExtra!=null) {
          // Apply the canvas rotation to the stored touch position
          float theta2 = mExtra[0]*(float)Math.PI/180f;
          // dy is measured upwards, so these lines turn the point counterclockwise on screen by
          // the heading, matching the canvas. With heading 90, a point dimEarth right of the
          // centre is stored at cx, cy - dimEarth. Without this step, taps would be matched
          // against unturned positions.
          float dx = x-cx, dy = cy-y;
          x = cx + (float)(dx* Math.cos(theta2) - dy* Math.sin(theta2));
          y = cy - (float)(dx* Math.sin(theta2) + dy* Math.cos(theta2));
        }
        // Truncated to whole pixels for the hit-test.
        mSatPos[j] = new Point((int)x, (int)y);
      }
    }
  }

  /**
   * Only turns the canvas by the negative heading; super.onDraw then draws the compass image
   * through that rotation.
   */
  public void drawCompassView(Canvas canvas) {
    float cx = getWidth()/2f, cy = getHeight()/2f;
    canvas.rotate(-mValues[0], cx, cy);
  }

  /**
   * Draws x, y and a diagonal z axis, and a triangle whose corners lie at the raw readings in
   * pixels from the centre. Positive z points toward the lower left. A box shows the field
   * magnitude both as a bar and in whole microtesla.
   */
  public void drawMagneticFieldView(Canvas canvas) {
    boolean isPortrait = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    float w  = getWidth(), dw = dp*120;
    float h  = getHeight();
    float cx = w/2, cy = h/2, bxLeft=0, byTop=0, byBottom=0;
    float dimX = isPortrait ? cx * 0.9f : cy * 0.8f;
    float dimZ = isPortrait ? cx * 0.6f : cy * 0.55f;
    // Missing y or z components count as zero, so shorter arrays still draw.
    float valX = mValues[0], valY = mValues.length>1?mValues[1]:0, valZ = mValues.length>2?mValues[2]:0;

    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setColor(Color.argb(255,128,128,128));
    canvas.drawText("x", cx+dimX+dp*5, cy+dp*3, mPaint);
    canvas.drawLine(cx-dimX, cy, cx+dimX, cy, mPaint);
    canvas.drawText("y", cx-dp*3, cy-dimX-dp*5, mPaint);
    canvas.drawLine(cx, cy-dimX, cx, cy+dimX, mPaint);
    mPaint.setColor(Color.argb(255,112,144,176));
    canvas.drawText("z", cx+dimZ+dp*5, cy-dimZ-dp*5, mPaint);
    canvas.drawLine(cx-dimZ, cy+dimZ, cx+dimZ, cy-dimZ, mPaint);

    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(Color.argb(144,240,144,144));
    mPath.reset(); mPath.moveTo(cx+valX, cy); mPath.lineTo(cx, cy-valY); mPath.lineTo(cx-valZ, cy+valZ); mPath.close();
    canvas.drawPath(mPath, mPaint);

    // Portrait puts the box near the top left. Landscape puts it so it ends at the left edge of a
    // square of side h centred in the view.
    bxLeft = isPortrait ? cx *0.10f : cx-cy-dw; byTop = isPortrait ? cy*0.20f : cy*0.10f; byBottom = byTop+dp*40;
    float bxRight = bxLeft+dw;
    // Saved so the shared Paint is put back at the end.
    int sWidth   = (int)mPaint.getStrokeWidth();
    int textSize = (int)mPaint.getTextSize();
    // Magnitude truncated to an int; for example, 30, 40, 0 gives 50.
    int value    = (int)Math.sqrt((valX*valX) + (valY*valY) + (valZ*valZ));
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(dp*1);
    mPaint.setColor(Color.argb(176,160,160,160));
    mRect.set(bxLeft, byTop, bxRight, byBottom);
    canvas.drawRoundRect(mRect, 8, 8, mPaint);

    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(Color.argb(96,128,128,128));
    canvas.drawRoundRect(mRect, 8, 8, mPaint);

    mPaint.setColor(Color.argb(255,240,32,0));
    // The bar runs to value/200 of the box width, with value capped at 196, so 50 uT reaches a
    // quarter of the way across.
    mRect.set(bxLeft+4, byTop+4, bxLeft+(bxRight-bxLeft)*(Math.min(value,200-4))/200f, byBottom-4);
    canvas.drawRoundRect(mRect, 6, 6, mPaint);

    mPaint.setTextSize(dp*24);
    mPaint.setColor(Color.WHITE);
    mPaint.getTextBounds(value + " uT", 0, (value + " uT").length(), mBounds);
    canvas.drawText(value + " uT", bxLeft+((bxRight-bxLeft)/2f-mBounds.width()/2f), byTop+((byBottom-byTop)/2f+mBounds.height()/2f), mPaint);

    mPaint.setTextSize(textSize);
    mPaint.setStrokeWidth(sWidth);
  }

  /**
   * Hands over to the bubble level when that mode is on. Otherwise it draws six grey arrows along
   * x, y and the diagonal z. Over each, a coloured arrow is drawn for any component beyond ±1,
   * with length and colour growing with magnitude. A box shows the tilt angles.
   */
  public void drawAccelerometerView(Canvas canvas) {
    if(mUseBubbleLevel) {
      drawBubbleLevelView(canvas);
      return;
    }
    boolean isPortrait = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    float w  = getWidth(), dw = dp*130;
    float h  = getHeight();
    float cx = w/2, cy = h/2, bxLeft=0, byTop=0, byBottom=0;
    float dimX  = isPortrait ? cx * 0.9f : cy * 0.75f;
    float dimZ  = isPortrait ? cx * 0.6f : cy * 0.55f;
    float valX = mValues[0], valY = mValues.length>1?mValues[1]:0, valZ = mValues.length>2?mValues[2]:0;
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setColor(Color.argb(255,128,128,128));
    canvas.drawText("x", cx+dimX+dp*5, cy+dp*3, mPaint);
    canvas.drawLine(cx-dimX, cy, cx+dimX, cy, mPaint);
    canvas.drawText("y", cx-dp*3, cy-dimX-dp*5, mPaint);
    canvas.drawLine(cx, cy-dimX, cx, cy+dimX, mPaint);
    mPaint.setColor(Color.argb(255,112,144,176));
    canvas.drawText("z", cx+dimZ+dp*5, cy-dimZ-dp*5, mPaint);
    canvas.drawLine(cx-dimZ, cy+dimZ, cx+dimZ, cy-dimZ, mPaint);
    mPaint.setStyle(Paint.Style.FILL);
    // Background arrows: a value of 0 gives full length and the base colour.
    canvas.drawPath(getAccelerometerSemiAxisPath(cx, cy, dimX,  1, 0), mPaint);
    canvas.drawPath(getAccelerometerSemiAxisPath(cx ,cy, dimX, -1, 0), mPaint);
    canvas.drawPath(getAccelerometerSemiAxisPath(cx, cy, dimX,  2, 0), mPaint);
    canvas.drawPath(getAccelerometerSemiAxisPath(cx ,cy, dimX, -2, 0), mPaint);
    canvas.drawPath(getAccelerometerSemiAxisPath(cx, cy, dimZ,  3, 0), mPaint);
    canvas.drawPath(getAccelerometerSemiAxisPath(cx, cy, dimZ, -3, 0), mPaint);
    if(valX> 1) canvas.drawPath(getAccelerometerSemiAxisPath(cx, cy, dimX,  1, valX), mPaint);
    if(valX<-1) canvas.drawPath(getAccelerometerSemiAxisPath(cx, cy, dimX, -1, valX), mPaint);
    if(valY> 1) canvas.drawPath(getAccelerometerSemiAxisPath(cx, cy, dimX,  2, valY), mPaint);
    if(valY<-1) canvas.drawPath(getAccelerometerSemiAxisPath(cx, cy, dimX, -2, valY), mPaint);
    if(valZ> 1) canvas.drawPath(getAccelerometerSemiAxisPath(cx, cy, dimZ,  3, valZ), mPaint);
    if(valZ<-1) canvas.drawPath(getAccelerometerSemiAxisPath(cx, cy, dimZ, -3, valZ), mPaint);
    mPaint.setColor(Color.argb(240,144,144,144));
    canvas.drawCircle(cx, cy, dimX/6f, mPaint);
    // In portrait the box starts a fiftieth of the half-width from the left; in landscape it ends
    // at the left edge of the centred h-by-h square.
    bxLeft = isPortrait ? cx /50f : cx-cy-dw; byTop = isPortrait ? cy*0.20f : cy*0.10f; byBottom = byTop+dp*40;
    float bxRight = bxLeft+dw;
    // Tilt in degrees: 9.81 maps to 91 and is clamped to 90, while 4.905 gives 45.5, truncated to
    // 45.
    int xDeg = (int)(valX*91f/9.81d); if(xDeg>90) xDeg = 90; else if(xDeg<-90) xDeg = -90;
    int yDeg = (int)(valY*91f/9.81d); if(yDeg>90) yDeg = 90; else if(yDeg<-90) yDeg = -90;
    int sWidth   = (int)mPaint.getStrokeWidth();
    int textSize = (int)mPaint.getTextSize();
    String value = "x "+xDeg+"\u00B0  y "+yDeg+"\u00B0";
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(dp*1);
    mPaint.setColor(Color.argb(176,160,160,160));
    mRect.set(bxLeft, byTop, bxRight, byBottom);
    canvas.drawRoundRect(mRect, 8, 8, mPaint);
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(Color.argb(96,128,128,128));
    canvas.drawRoundRect(mRect, 8, 8, mPaint);
    mPaint.setTextSize(dp*24);
    mPaint.setColor(Color.WHITE);
    mPaint.getTextBounds(value, 0, value.length(), mBounds);
    canvas.drawText(value, bxLeft+((bxRight-bxLeft)/2f-mBounds.width()/2f), byTop+((byBottom-byTop)/2f+mBounds.height()/2.5f), mPaint);
    mPaint.setTextSize(textSize);
    mPaint.setStrokeWidth(sWidth);
  }

  /**
   * Builds an arrow from the centre: type 1 points right, -1 left, 2 up, -2 down, 3 up-right and
   * -3 down-left; any other type gives an empty path. The shaft is 2*dim/10 thick and the head is
   * dim/5 long and 2*dim/5 wide. The method also sets mPaint's colour, which the caller's drawPath
   * uses. Because Java evaluates the argument first, the colour is set before drawing.
   */
  public Path getAccelerometerSemiAxisPath(float cx, float cy,  float dim, int type, float value) {
    float dimL = dim/10, dimC = dim/5;
    float width = getAccelerometerSemiAxisLength(value, dim);
    mPaint.setColor(getAccelerometerSemiAxisColor(value, 0xA07090B0));
    Path path = new Path();
    if(type== 1) { path.moveTo(cx, cy-dimL); path.lineTo(cx+width-dimC, cy-dimL); path.lineTo(cx+width-dimC, cy-dimC); path.lineTo(cx+width, cy); path.lineTo(cx+width-dimC, cy+dimC); path.lineTo(cx+width-dimC, cy+dimL); path.lineTo(cx, cy+dimL); path.close();  }
    if(type==-1) { path.moveTo(cx, cy-dimL); path.lineTo(cx-width+dimC, cy-dimL); path.lineTo(cx-width+dimC, cy-dimC); path.lineTo(cx-width, cy); path.lineTo(cx-width+dimC, cy+dimC); path.lineTo(cx-width+dimC, cy+dimL); path.lineTo(cx, cy+dimL); path.close();  }
    if(type== 2) { path.moveTo(cx-dimL, cy); path.lineTo(cx-dimL, cy-width+dimC); path.lineTo(cx-dimC, cy-width+dimC); path.lineTo(cx, cy-width); path.lineTo(cx+dimC, cy-width+dimC); path.lineTo(cx+dimL, cy-width+dimC); path.lineTo(cx+dimL, cy); path.close(); }
    if(type==-2) { path.moveTo(cx-dimL, cy); path.lineTo(cx-dimL, cy+width-dimC); path.lineTo(cx-dimC, cy+width-dimC); path.lineTo(cx, cy+width); path.lineTo(cx+dimC, cy+width-dimC); path.lineTo(cx+dimL, cy+width-dimC); path.lineTo(cx+dimL, cy); path.close(); }
    if(type== 3) { path.moveTo(cx-dimL, cy-dimL); path.lineTo(cx-dimL+(width-dimC), cy-dimL-(width-dimC)); path.lineTo(cx-dimL+(width-dimC)-dimL, cy-dimL-(width-dimC)-dimL); path.lineTo(cx+width, cy-width); path.lineTo(cx+dimL+(width-dimC)+dimL, cy+dimL-(width-dimC)+dimL); path.lineTo(cx+dimL+(width-dimC), cy+dimL-(width-dimC)); path.lineTo(cx+dimL, cy+dimL); path.close(); }
    if(type==-3) { path.moveTo(cx-dimL, cy-dimL); path.lineTo(cx-dimL-(width-dimC), cy-dimL+(width-dimC)); path.lineTo(cx-dimL-(width-dimC)-dimL, cy-dimL+(width-dimC)-dimL); path.lineTo(cx-width, cy+width); path.lineTo(cx+dimL-(width-dimC)+dimL, cy+dimL+(width-dimC)+dimL); path.lineTo(cx+dimL-(width-dimC), cy+dimL+(width-dimC)); path.lineTo(cx+dimL, cy+dimL); path.close(); }
    return path;
  }

  /**
   * Steps the length by the absolute value. Below 1 it is full length (the background case). From
   * 1 to 3 it is 2/5 of dim, from 3 to 6 it is 3/5, from 6 to 9 it is 4/5, and from 9 up it is
   * full length again. Example: dim 100 and value -4 give 60.
   */
  public float getAccelerometerSemiAxisLength(float value, float dim) {
    value = Math.abs(value);
    if(value<1) return dim;
    else if(value<3) return dim/5*2;
    else if(value<6) return dim/5*3;
    else if(value<9) return dim/5*4;
    else return dim;
  }

  /**
   * Uses the same steps as the length. Below 1 the given colour is returned unchanged; above that
   * come fixed ARGB values with rising alpha.
   */
  public int getAccelerometerSemiAxisColor(float value, int color) {
    value = Math.abs(value);
    if(value<1) return color;
    if(value<3) return 0xA090FF90;
    if(value<6) return 0xB0CFFF90;
    if(value<9) return 0xC0FFCF90;
    else        return 0xF0FF9090;
  }

  /**
   * Moves a ball inside a ring by the x and y readings, so that 9.81 puts the ball's rim on the
   * ring. Example: r 200 gives r2 25 and 175/9.81, about 17.8 px per unit, so an x of 4.905 shifts
   * the ball 87.5 px right. Positive y moves it up.
   */
  public void drawBubbleLevelView(Canvas canvas) {
    boolean isPortrait = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    float w  = getWidth();
    float h  = getHeight();
    float cx = w/2, cy = h/2, bxLeft=0, byTop=0, byBottom=0;
    float r  = isPortrait ? cx - 2f*dp  : cy - 2f*dp;
    float r2 = r / 8f;
    // x is read only when there are at least two values and y only when there are at least three;
    // otherwise each counts as zero.
    float valX = mValues.length > 1 ? mValues[0] : 0,
          valY = mValues.length > 2 ? mValues[1] : 0,
          cxX  = (r - r2) / 9.81f,
          cyY  = (r - r2) / 9.81f;
    float ballX = cx + valX * cxX,
          ballY = cy + valY * -cyY;

    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(Color.argb(64,128,176,240));
    canvas.drawCircle(cx, cy, r, mPaint);
    mPaint.setColor(Color.argb(176,240,240,240));
    // The fill is drawn at the same spot as ballX and ballY, 2 dp inside the outline.
    canvas.drawCircle(cx+valX*cxX, cy+valY*-cyY, r2-2f*dp, mPaint);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setColor(Color.argb(176,144,144,144));
    canvas.drawCircle(ballX, ballY, r2, mPaint);
    mPaint.setColor(Color.argb(255,128,128,128));
    canvas.drawLine(cx-r, cy, cx+r, cy, mPaint);
    canvas.drawLine(cx, cy-r, cx, cy+r, mPaint);
    canvas.drawCircle(cx, cy, r / 4, mPaint);
    canvas.drawCircle(cx, cy, r , mPaint);
    mPaint.setColor(Color.argb(64,128,128,128));
    canvas.drawCircle(cx, cy, r / 2, mPaint);
    canvas.drawCircle(cx, cy, r / 4 * 3, mPaint);

    // True when more than 60 dp lie above the circle. A wide box is then centred above the circle;
    // otherwise a small 80 dp box with 14 dp text goes in the top-left corner.
    boolean bigView = cy - cx > dp * 60;
    bxLeft = isPortrait ? (bigView ? cx - 65*dp : cx / 50f) : cx-cy-dp*150; byTop = isPortrait ? (bigView ? (cy - cx) - 60*dp : cy / 50f) : cy/10f; byBottom = byTop+(isPortrait&&!bigView ? dp*24 : dp*40);
    float bxRight = bxLeft + (isPortrait&&!bigView ? 80*dp : 130*dp);

    int valueX = (int)(valX*91f/9.81d); if(valueX>90) valueX = 90; else if(valueX<-90) valueX = -90;
    int valueY = (int)(valY*91f/9.81d); if(valueY>90) valueY = 90; else if(valueY<-90) valueY = -90;
    int sWidth   = (int)mPaint.getStrokeWidth();
    int textSize = (int)mPaint.getTextSize();
    float textDp = isPortrait&&!bigView ? 14f : 24f;
    int newSize  = (int)(dp*textDp);
    String value = "x "+valueX+"\u00B0  y "+valueY+"\u00B0";
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(dp*1);
    mPaint.setColor(Color.argb(176,160,160,160));
    mRect.set(bxLeft, byTop, bxRight, byBottom);
    canvas.drawRoundRect(mRect, 8, 8, mPaint);
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(Color.argb(96,128,128,128));
    canvas.drawRoundRect(mRect, 8, 8, mPaint);
    mPaint.setTextSize(newSize);
    mPaint.setColor(Color.WHITE);
    mPaint.getTextBounds(value, 0, value.length(), mBounds);
    canvas.drawText(value, bxLeft+((bxRight-bxLeft)/2f-mBounds.width()/2f), byTop+((byBottom-byTop)/2f+mBounds.height()/2.5f), mPaint);
    mPaint.setTextSize(textSize);
    mPaint.setStrokeWidth(sWidth);
  }

  /**
   * Fills a tube from 500 mbar at its bottom (cy + 66u) to 1500 mbar at its top (cy - 66u). u is a
   * hundredth of the half-width in portrait or of the half-height otherwise. Example: 1013.25 mbar
   * gives 513.25 × 0.132u ≈ 67.7u, so the column top is near cy - 1.7u, by the 1.0 atm mark at cy.
   */
  public void drawBarometerView(Canvas canvas) {
    boolean isPortrait = mContext.getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT;
    float w  = getWidth() , h  = getHeight(), cx = w/2, cy = h/2;
    float u  = (isPortrait ? cx : cy) / 100f;
    float pr = (mValues[0]-500) * (132f*u/1000f);  // 500-1500 mbar over 132 units
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setColor(Color.argb(255,128,128,128));
    canvas.drawRoundRect(cx-50f*u, cy-70f*u, cx- 10f*u, cy+70f*u,  4f*u,  4f*u, mPaint);
    mPaint.setStyle(Paint.Style.FILL);
    canvas.drawLine(cx- 8f*u, cy-65f*u, cx- 4f*u, cy-65f*u, mPaint);
    canvas.drawLine(cx- 8f*u, cy-0f*u,  cx- 4f*u, cy-0f*u,  mPaint);
    canvas.drawLine(cx- 8f*u, cy+65f*u, cx- 4f*u, cy+65f*u, mPaint);
    // Only positive readings fill the tube.
    if(mValues[0]>0) {
      mPaint.setColor(Color.argb(255,0,176,240));
      mPaint.setShader(new LinearGradient(cx-46f*u, cy-66f*u, cx-4f*u, cy+66f*u, Color.argb(255,0,64,128), Color.argb(255,176,223,255), Shader.TileMode.CLAMP));
      canvas.drawRect(cx-46f*u, cy+66f*u-pr, cx-14f*u, cy+66f*u, mPaint);
      mPaint.setShader(null);
    }
    mPaint.setColor(Color.argb(255,128,128,128));
    mPaint.setTextSize(u*14);
    canvas.drawText("1.5 atm",  cx, cy-56f*u, mPaint);
    canvas.drawText("1.0 atm",  cx, cy+4f*u,  mPaint);
    canvas.drawText("0.5 atm",  cx, cy+66f*u, mPaint);

    // Portrait centres a 120u box halfway down the space above the centred square. Landscape puts
    // the box left of that square, level with the top of the tube.
    float boxLeft   = isPortrait ? cx - 60*u : cx - cy - 170*dp,
          boxRight  = isPortrait ? boxLeft + 120f*u : boxLeft + 150*dp,
          boxTop    = isPortrait ? (cy-cx)/2f  : cy-70f*u,
          boxBottom = isPortrait ? boxTop + 25*u : boxTop + 40*dp;
    int textSize = (int)(isPortrait ? u * 16 : dp * 24);
    String value = mDF.format(mValues[0])+" mbar";
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(dp);
    mPaint.setColor(Color.argb(176,160,160,160));
    mRect.set(boxLeft, boxTop, boxRight, boxBottom);
    canvas.drawRoundRect(mRect, 8,8, mPaint);
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(Color.argb(96,128,128,128));
    canvas.drawRoundRect(mRect, 8,8, mPaint);
    mPaint.setTextSize(textSize);
    mPaint.setColor(Color.WHITE);
    mPaint.getTextBounds(value, 0, value.length(), mBounds);
    canvas.drawText(value, boxLeft+((boxRight-boxLeft)/2f-mBounds.width()/2f), boxTop+((boxBottom-boxTop)/2f+mBounds.height()/2.5f), mPaint);
  }

  /**
   * Uses the barometer's tube layout for -80 to 80 °C, so 0 °C gives 66u, level with the middle
   * mark at cy.
   */
  public void drawThermometerView(Canvas canvas) {
    boolean isPortrait = mContext.getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT;
    float w  = getWidth(), h  = getHeight(), cx = w/2, cy = h/2;
    float u  = (isPortrait ? cx : cy) / 100f;
    float tm = (mValues[0]+80) * (132f*u/160f);  // -80..80 degrees over 132 units
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setColor(Color.argb(255,128,128,128));
    canvas.drawRoundRect(cx-15f*u, cy-70f*u, cx+15f*u, cy+70f*u,  4f*u,  4f*u, mPaint);
    mPaint.setStyle(Paint.Style.FILL);
    canvas.drawLine(cx-17f*u, cy-65f*u, cx-21f*u, cy-65f*u, mPaint);
    canvas.drawLine(cx-17f*u, cy-0f*u,  cx-21f*u, cy-0f*u,  mPaint);
    canvas.drawLine(cx-17f*u, cy+65f*u, cx-21f*u, cy+65f*u, mPaint);
    canvas.drawLine(cx+17f*u, cy-65f*u, cx+21f*u, cy-65f*u, mPaint);
    canvas.drawLine(cx+17f*u, cy-0f*u,  cx+21f*u, cy-0f*u,  mPaint);
    canvas.drawLine(cx+17f*u, cy+65f*u, cx+21f*u, cy+65f*u, mPaint);
    mPaint.setColor(Color.argb(255,0,176,240));
    mPaint.setShader(new LinearGradient(cx-11f*u, cy-66f*u, cx+11f*u, cy+66f*u, 0xFFFFB000, 0xFF00B0FF, Shader.TileMode.CLAMP));
    canvas.drawRect(cx-11f*u, cy+66f*u-tm, cx+11f*u, cy+66f*u, mPaint);
    mPaint.setShader(null);
    mPaint.setColor(Color.argb(255,128,128,128));
    mPaint.setTextSize(u*14);
    // Fahrenheit labels are right-aligned left of the tube and match the Celsius marks: 80 °C is
    // 176 °F, 0 °C is 32 °F and -80 °C is -112 °F.
    canvas.drawText("176 \u2109", cx-25f*u-mPaint.measureText("176 \u2109"), cy-56f*u, mPaint);
    canvas.drawText("32 \u2109",  cx-25f*u-mPaint.measureText(  "32 \u2109"), cy+4f*u,  mPaint);
    canvas.drawText("-112 \u2109",cx-25f*u-mPaint.measureText("-112 \u2109"), cy+66f*u, mPaint);
    canvas.drawText("80 \u2103", cx+25f*u, cy-56f*u, mPaint);
    canvas.drawText("0 \u2103",  cx+25f*u, cy+4f*u,  mPaint);
    canvas.drawText("-80 \u2103", cx+25f*u, cy+66f*u, mPaint);
    float boxLeft   = isPortrait ? cx - 60*u : cx - cy - 160*dp,
          boxRight  = isPortrait ? boxLeft + 120f*u : boxLeft + 120*dp,
          boxTop    = isPortrait ? (cy-cx)/2f  : cy-70f*u,
          boxBottom = isPortrait ? boxTop + 25f*u : boxTop + 40*dp;
    int textSize = (int)(isPortrait ? u * 16 : dp * 24);
    // Imperial mode shows the reading converted, so 25 °C appears as 77.00 ℉; the column always
    // follows Celsius.
    String value = mUseImperialUnit ? mDF.format(mValues[0]*9f/5f+32f)+" \u2109" : mDF.format(mValues[0])+" \u2103";
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(dp);
    mPaint.setColor(Color.argb(176,160,160,160));
    mRect.set(boxLeft, boxTop, boxRight, boxBottom);
    canvas.drawRoundRect(mRect, 8,8, mPaint);
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(Color.argb(96,128,128,128));
    canvas.drawRoundRect(mRect, 8,8, mPaint);
    mPaint.setTextSize(textSize);
    mPaint.setColor(Color.WHITE);
    mPaint.getTextBounds(value, 0, value.length(), mBounds);
    canvas.drawText(value, boxLeft+((boxRight-boxLeft)/2f-mBounds.width()/2f), boxTop+((boxBottom-boxTop)/2f+mBounds.height()/2.5f), mPaint);
  }

  /**
   * Uses the barometer's tube for 0 to 100 %, so 50 % reaches cy, next to its label.
   */
  public void drawHygrometerView(Canvas canvas) {
    boolean isPortrait = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    float w  = getWidth(), h  = getHeight(), cx = w/2, cy = h/2;
    float u  = (isPortrait ? cx : cy) / 100f;
    float hm = mValues[0] * (132f*u/100f);  // 0-100 % over 132 units
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setColor(Color.argb(255,128,128,128));
    canvas.drawRoundRect(cx-50f*u, cy-70f*u, cx- 10f*u, cy+70f*u,  4f*u,  4f*u, mPaint);
    mPaint.setStyle(Paint.Style.FILL);
    canvas.drawLine(cx- 8f*u, cy-65f*u, cx- 4f*u, cy-65f*u, mPaint);
    canvas.drawLine(cx- 8f*u, cy-0f*u,  cx- 4f*u, cy-0f*u,  mPaint);
    canvas.drawLine(cx- 8f*u, cy+65f*u, cx- 4f*u, cy+65f*u, mPaint);
    mPaint.setColor(Color.argb(255,0,176,240));
    mPaint.setShader(new LinearGradient(cx-46f*u, cy-66f*u, cx-4f*u, cy+66f*u, Color.argb(255,0,64,128), Color.argb(255,176,223,255), Shader.TileMode.CLAMP));
    canvas.drawRect(cx-46f*u, cy+66f*u-hm, cx-14f*u, cy+66f*u, mPaint);
    mPaint.setShader(null);
    mPaint.setColor(Color.argb(255,128,128,128));
    mPaint.setTextSize(u*14);
    canvas.drawText("100 %",cx,cy-60f*u,mPaint);
    canvas.drawText("50 %", cx,cy+4f*u,mPaint);
    canvas.drawText("0 %",  cx,cy+66f*u,mPaint);
    float boxLeft   = isPortrait ? cx - 60*u : cx - cy - 140*dp,
          boxRight  = isPortrait ? boxLeft + 120f*u : boxLeft + 120*dp,
          boxTop    = isPortrait ? (cy-cx)/2f  : cy-70f*u,
          boxBottom = isPortrait ? boxTop + 25f*u : boxTop + 40*dp;
    int textSize = (int)(isPortrait ? u * 16 : dp * 24);
    String value = mDF.format(mValues[0])+" %";
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(dp);
    mPaint.setColor(Color.argb(176,160,160,160));
    mRect.set(boxLeft, boxTop, boxRight, boxBottom);
    canvas.drawRoundRect(mRect, 8,8, mPaint);
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(Color.argb(96,128,128,128));
    canvas.drawRoundRect(mRect, 8,8, mPaint);
    mPaint.setTextSize(textSize);
    mPaint.setColor(Color.WHITE);
    mPaint.getTextBounds(value, 0, value.length(), mBounds);
    canvas.drawText(value, boxLeft+((boxRight-boxLeft)/2f-mBounds.width()/2f), boxTop+((boxBottom-boxTop)/2f+mBounds.height()/2.5f), mPaint);
  }

  // Gps Satellite View
  public void setOnSatSelectedListener(OnSatSelectedListener listener) { mListener = listener; }

  /**
   * Only a down press on the satellite map is handled. A square of ±15 dp around the touch is
   * tested against the positions from the last draw, in array order. The first hit becomes the
   * selection, keyed by svid and constellation, and the listener then gets its index. Any down
   * press inside the view returns true, hit or not; other events return false.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if(mType!=GPS_TYPE_GPSDATA) return false;
    if(mSatPos==null) return false;

    int action = event.getAction();
    if(action!= MotionEvent.ACTION_DOWN) return false;

    int x = (int)event.getX(), y = (int)event.getY(), delta = dip(15);
    Rect rect = new Rect(); this.getDrawingRect(rect);
    if(!rect.contains(x, y)) return false;

    rect = new Rect(x-delta, y-delta, x+delta, y+delta);
    int i=0;
    for(Point p : mSatPos) {
      if(rect.contains(p.x, p.y)) {
        mSelectedSatID = -1;
        mSelectedSatCN = -1;
        // mSats may have been replaced since the draw that filled mSatPos, so the index is checked
        // against the current count. If it is out of range the selection stays cleared, but the
        // listener is still called.
        if(mSats!=null && i<mSats.getSatelliteCount()) {
          mSelectedSatID = mSats.getSvid(i);
          mSelectedSatCN = mSats.getConstellationType(i);
        }
        invalidate();
        mListener.satSelected(this, i);
        break;
      }
      i++;
    }
    return true;
  }

  // ======================================== Supporting ========================================

  public int dip(int i) {
    // The cast truncates: 15 dp at density 2.625 gives 39.
    float density = this.getResources().getDisplayMetrics().density;
    return (int)(i*density);
  }

  /**
   * Takes x, y pairs: the first is the start, the rest are joined by lines and the shape is
   * closed. The array needs an even length of at least two; an odd length reads past the end.
   */
  public Path buildPath(float[] values) {
    Path path = new Path();
    path.moveTo(values[0],values[1]);
    for(int i=2; i<values.length; i+=2) path.lineTo(values[i],values[i+1]);
    path.close();
    return path;
  }

  // Simple Low Pass Filter
  public static float[] lowPassFilter(float[] in, float[] out) {
    // Blends each pair as 0.8 × new + 0.2 × old into out and returns out itself, so the caller's
    // history array is changed in place. Only the first min(in, out) entries are filtered, and out
    // keeps its length. With no history, a copy of the input is returned. Example: old 5 and new
    // 10 give 9.
    if(out == null) return in.clone();
    int i=0;
    float SMOOTHING_FACTOR = 0.80f;
    while( (i< in.length) && (i<out.length) ) {
      out[i] = SMOOTHING_FACTOR*(in[i]) + (1-SMOOTHING_FACTOR)*out[i];
      i++;
    }
    return out;
  }

  // Heading variant: the new angle is taken on the side of the old one nearest to it, so the blend
  // follows the short way round, and the result is kept within 0 to 360.
  private static float[] lowPassFilterHeading(float[] in, float[] out) {
    // With no history or no heading there is nothing to unwrap, so the plain filter handles it.
    if(out == null || out.length == 0 || in.length == 0) return lowPassFilter(in, out);
    float[] c = in.clone();
    // Example: old 350 and new 10 give 370, which blends to 366 and then wraps to 6.
    if(c[0]-out[0] > 180f) c[0] -= 360f; else if(c[0]-out[0] < -180f) c[0] += 360f;
    out = lowPassFilter(c, out);
    // The double modulo keeps negatives in range; for example, -4 becomes 356.
    out[0] = (out[0] % 360f + 360f) % 360f;
    return out;
  }

  /**
   * Rounds to i decimals through a double: round(3.14159f, 2) scales to 314.159, rounds to 314 and
   * gives 3.14.
   */
  public static float round(float f, int i) {
    double d = Math.pow(10,i); return (float)(Math.round(f*d)/d);
  }

  /**
   * Width of the widest newline-separated line with the paint's current settings.
   */
  public static float measureText(String text, Paint paint) {
    String[] arg = text.split("\n");
    float maxWidth = 0;
    for(String s : arg) {
      float currentWidth = paint.measureText(s);
      if(maxWidth<currentWidth) maxWidth = currentWidth;
    }
    return maxWidth;
  }

  /**
   * Draws each line below the previous one, stepping down by 4/3 of that line's own bound height.
   * When centring, each line is centred within the widest line's width starting at x, so x is the
   * block's left edge, not its centre.
   */
  public static void drawText(Canvas canvas, String text, float x, float y, boolean isCenter, Paint paint) {
    String[] arg = text.split("\n");
    Rect rect = new Rect(); float dist = 0;
    if(isCenter) {
      float halfWidth = SensorSatView.measureText(text, paint);
      for(String s : arg) {
        canvas.drawText(s,x+halfWidth/2-paint.measureText(s)/2,y+dist,paint);
        paint.getTextBounds(s, 0, s.length(), rect);
        dist+=rect.height()+rect.height()/3f;
      }
    } else {
      for(String s : arg) {
        canvas.drawText(s,x,y+dist,paint);
        paint.getTextBounds(s, 0, s.length(), rect);
        dist+=rect.height()+rect.height()/3f;
      }
    }
  }
}
