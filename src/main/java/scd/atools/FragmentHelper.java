/*
 * Wraps an activity's support FragmentManager to keep one visible fragment in the view with id
 * container. Each fragment's tag serves as both its fragment tag and its back-stack entry name.
 * replaceFragment removes the current top fragment through removeFragment and then adds the new
 * one. getCurrentFragment and getUpperFragment read the back stack and look fragments up by entry
 * name, so they find fragments added through replaceFragment. Transactions are committed allowing
 * state loss and executed at once, so the back stack is current when each method returns.
 */
package scd.atools;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentHelper {
    /**
     * Any value other than these four leaves the default animations.
     */
    public static final int ANIM_NONE = 0;
    public static final int ANIM_FADE = 1;
    public static final int ANIM_SLIDE = 2;
    public static final int ANIM_SLIDE_REVERSE = 3;
    
    /**
     * Bound to the main looper so the delayed background reset in removeFragment runs on the UI
     * thread whichever thread posted it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final AppCompatActivity mActivity;
    
    public FragmentHelper(AppCompatActivity activity) {
        mActivity = activity;
    }
    
    public void replaceFragment(Fragment fragment, String tag, int animation) {
        if (fragment == null) return;
        
        FragmentManager _fm = mActivity.getSupportFragmentManager();
        // Read before anything changes; the fragment named by the top back-stack entry is the one
        // taken out before the new add.
        Fragment _fragment = getCurrentFragment();
        
        if (_fragment != null) {
            removeFragment(_fragment, false, animation);
        }
        
        FragmentTransaction _ft = _fm.beginTransaction();
        // Only enter and exit animations are set; the pop animations are always 0 here.
        switch (animation) {
            case ANIM_NONE: _ft.setCustomAnimations(0, 0, 0, 0); break;
            case ANIM_FADE: _ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, 0, 0); break;
            case ANIM_SLIDE: _ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, 0, 0); break;
            case ANIM_SLIDE_REVERSE: _ft.setCustomAnimations(R.anim.slide_in_reverse, R.anim.slide_out_reverse, 0, 0); break;
        }
        _ft.add(R.id.container, fragment, tag);
        _ft.addToBackStack(tag);
        try {
            // No se usa commit(), para permitir ejecucion luego de onSaveInstanceState().
            _ft.commitAllowingStateLoss();
        } catch (Exception ex) {}
        // Runs the queued add right away, so getCurrentFragment returns the new fragment as soon
        // as this method returns.
        _fm.executePendingTransactions();
    }
    
    public void removeFragment(Fragment fragment, boolean snapshot, int animation) {
        if (fragment == null) return;
        
        // With snapshot set, the container shows a picture of its present content as its
        // background, so that content stays visible while the fragment is removed; the background
        // is cleared 500 ms later.
        if (snapshot) {
            final View _view = mActivity.findViewById(R.id.container);
            _view.setBackground(LibUtil.getViewSnapshot(mActivity, _view));
            Runnable _runnable = new Runnable() {
                @Override
                public void run() {
                    try { _view.setBackgroundResource(0); } catch (Exception ex) {}
                }
            };
            mHandler.postDelayed(_runnable, 500);
        }
        FragmentManager _fm = mActivity.getSupportFragmentManager();
        
        FragmentTransaction _ft = _fm.beginTransaction();
        switch (animation) {
            case ANIM_NONE: _ft.setCustomAnimations(0, 0, 0, 0); break;
            case ANIM_FADE: _ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, 0, 0); break;
            case ANIM_SLIDE: _ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, 0, 0); break;
            case ANIM_SLIDE_REVERSE: _ft.setCustomAnimations(R.anim.slide_in_reverse, R.anim.slide_out_reverse, 0, 0); break;
        }
        _ft.remove(fragment);
        _ft.commitAllowingStateLoss();
        // After the remove is queued, the top back-stack entry is popped as well; exceptions from
        // popping are ignored and pending work is then executed.
        try { _fm.popBackStackImmediate(); } catch (Exception ex) {}
        _fm.executePendingTransactions();
    }
    
    public Fragment getCurrentFragment() {
        FragmentManager _fm = mActivity.getSupportFragmentManager();
        int _count = _fm.getBackStackEntryCount();
        if (_count == 0) return null;
        
        FragmentManager.BackStackEntry _bse = _fm.getBackStackEntryAt(_count - 1);
        return _fm.findFragmentByTag(_bse.getName());
    }
    
    public Fragment getUpperFragment() {
        FragmentManager _fm = mActivity.getSupportFragmentManager();
        int _count = _fm.getBackStackEntryCount();
        // Needs at least two entries: with one, only the current fragment exists and there is
        // nothing beneath it.
        if (_count <= 1) return null;
        
        FragmentManager.BackStackEntry _bse = _fm.getBackStackEntryAt(_count - 2);
        return _fm.findFragmentByTag(_bse.getName());
    }
    
    public Fragment findFragmentByTag(String tag) {
        FragmentManager _fm = mActivity.getSupportFragmentManager();
        return _fm.findFragmentByTag(tag);
    }
    
    public int getBackStackSize() {
        FragmentManager _fm = mActivity.getSupportFragmentManager();
        return _fm.getBackStackEntryCount();
    }
}
