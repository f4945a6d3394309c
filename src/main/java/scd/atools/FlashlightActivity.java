/*
 * Shows a small transparent screen that turns on the back camera's torch while it is open and
 * turns it off when the screen is left. onCreate first checks for a flash. It then builds a padded
 * layout holding one centred message and turns the torch on through setFlashlight. If that fails,
 * it shows a toast and closes. Every way out goes through exit(), which turns the torch off before
 * finishing with a shrink animation: a tap released inside the layout, Back, opening the options
 * menu, pausing or destruction.
 */
package scd.atools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

@SuppressWarnings("deprecation")
public class FlashlightActivity extends Activity {
    public static final String ACTION_FLASHLIGHT = "scd.atools.ACTION_FLASHLIGHT";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Devices without a camera flash are turned away before any window setup, so the rest of
        // onCreate runs only when a flash is reported.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Toast.makeText(this, rString(R.string.at_no_flash), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        getWindow().setFormat(PixelFormat.RGBA_8888);        
        // Window features must be requested before setContentView is called, which is why the
        // title bar is removed ahead of building the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        LinearLayout _lytMain = new LinearLayout(this);
        _lytMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _lytMain.setOrientation(LinearLayout.VERTICAL);
        _lytMain.setPadding(dipToPix(8), dipToPix(4), dipToPix(8), dipToPix(4));
        _lytMain.setBackgroundColor(Color.TRANSPARENT);
        // The whole layout, padding included, listens for touches, so a tap anywhere on it ends
        // the screen through exitTouchListener.
        _lytMain.setOnTouchListener(exitTouchListener);
        TextView _txvMessage = new TextView(this);
        _txvMessage.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _txvMessage.setGravity(Gravity.CENTER);
        _txvMessage.setBackgroundResource(R.drawable.decor_frame_semi);
        _txvMessage.setTextColor(0xFFF0F0F0);
        _txvMessage.setTextSize(20f);
        // The one-argument setTextAppearance overload only exists from API 23, so older releases
        // use the deprecated form that takes a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            _txvMessage.setTextAppearance(android.R.style.TextAppearance_Medium);
        } else {
            _txvMessage.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        }
        _txvMessage.setShadowLayer(1, 2, 2, 0xFF000000);
        _txvMessage.setText(R.string.at_fl_tsoff);
        _lytMain.addView(_txvMessage);
        setContentView(_lytMain);
        
        // Only the entry animation is set here; the matching exit animation is applied in exit()
        // after finish().
        overridePendingTransition(R.anim.grow_from_bottomleft_to_topright, 0);
        
        // The torch is turned on only after the content is in place. A false result means the
        // release is older than API 23 or no back-facing flash camera could be driven, and the
        // screen closes again.
        if (!setFlashlight(true)) {            
            Toast.makeText(this, rString(R.string.at_no_torch), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }
    
    @Override
    public void onDestroy() {
        exit();
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        // Switching apps or locking the device pauses the activity, so turning the torch off is
        // attempted whenever the screen leaves the foreground.
        exit();
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
        exit();
        super.onBackPressed();
    }
        
    /**
     * Can run more than once, for example onPause followed by onDestroy, and each run repeats the
     * torch-off request and finish().
     */
    private void exit() {
        setFlashlight(false);
        
        setResult(RESULT_OK);
        finish();
        
        // Called after finish() so the shrink animation applies to this activity's closing
        // transition; the 0 gives the screen beneath no enter animation.
        overridePendingTransition(0, R.anim.shrink_from_topright_to_bottomleft);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Any attempt to open the options menu, such as pressing a menu key, closes the screen
        // instead.
        exit();
        return super.onPrepareOptionsMenu(menu);
    }
    
    /***********************************************************************************************
     * Flashlight.                                                                                 *
     *                                                                                             *
     **********************************************************************************************/
    
    // BroadcastReceiver local que recibe los resultados al pedir cada permiso.
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int _request = intent.getIntExtra("activity_perm_request_code", -1);
            if (_request != Global.AT_FL_CAM_REQUEST) return;
            final String _data = intent.getStringExtra("activity_perm_extra_data");
    
            if (_data != null) {
                final Intent _intent = getIntent();
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                overridePendingTransition(0, 0);
                startActivity(_intent);
            }
        }
    };
    
    private final View.OnTouchListener exitTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // DOWN and MOVE are consumed so the gesture stays with this view and its final UP is
            // delivered here.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Exit happens only if the finger is lifted inside the view's bounds. The drawing
                // rect and the event coordinates are both relative to the view, so a press dragged
                // off the left edge ends at a negative x and leaves the screen open.
                Rect _rect = new Rect();
                v.getDrawingRect(_rect);
                int _x = (int) event.getX();
                int _y = (int) event.getY();
                if (_rect.contains(_x, _y)) {
                    exit();
                }
            }
            // Other actions, such as CANCEL, are consumed as well without exiting.
            return true;
        }
    };
    
    
    // Enciende/apaga la linterna.
    private boolean setFlashlight(boolean enabled) {
        // CameraManager.setTorchMode needs API 23, so earlier releases always report failure and
        // the caller closes the screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        
        // Any exception while querying cameras or changing the torch, such as a
        // CameraAccessException when the camera is in use, is swallowed and becomes a false
        // result.
        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            
            // Only the first camera that faces backwards and reports a flash unit is used. Front
            // cameras and back cameras without a flash are skipped, and when none qualifies the
            // loop ends and false is returned.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                int facing = c.get(CameraCharacteristics.LENS_FACING);
                boolean hasLed = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (facing == CameraCharacteristics.LENS_FACING_BACK && hasLed) {
                    manager.setTorchMode(id, enabled);
                    return true;
                }
            }
        } catch (Exception ex) {}
        return false;
    }
    
    /***********************************************************************************************
     * Utilidades.                                                                                 *
     *                                                                                             *
     **********************************************************************************************/
    
    private String rString(int resId) {
        return getResources().getString(resId);
    }
    
    // Conversion de dpi a pixeles.
    public int dipToPix(int dip) {
        float density = getResources().getDisplayMetrics().density;
        // The product is truncated, not rounded: with a density of 2.625, 8 dip gives 21 px but 4
        // dip gives 10.5, stored as 10.
        int pixels = (int) (dip * density);
        return pixels;
    }
}
