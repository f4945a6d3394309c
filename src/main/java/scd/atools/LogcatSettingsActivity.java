/*
 * Hosts LogcatSettingsFragment in a screen with a toolbar. The theme is chosen from the app
 * preferences before the content view is inflated. An insets listener makes the layout
 * edge-to-edge: it sizes the app bar to the status bar plus the toolbar and pads the content for
 * navigation bars, display cutouts and the keyboard. The toolbar stays expanded, with a white
 * title and a white back arrow that acts as Back.
 */
package scd.atools;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

public class LogcatSettingsActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// An AT_theme value of 1 or more selects dark; 0 or a missing key selects light. setTheme
		// must run before super.onCreate and setContentView so the inflated views use it.
		boolean isDarkTheme = getSharedPreferences("AT_V2_preferences", MODE_PRIVATE).getInt("AT_theme", 0) >= 1;
		setTheme(isDarkTheme ? R.style.AppThemeDark : R.style.AppTheme);
		TextConfig.applyFontStyle(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logcat_settings);
		// Must follow setContentView, because it looks up views by id in the inflated layout.
		handleEdgeToEdge();
		
		View mRootView = findViewById(R.id.coordinator);
		mRootView.setBackgroundResource(isDarkTheme ? R.drawable.background_dark : R.drawable.background);
		
		Toolbar mToolbar = findViewById(R.id.toolbar);
		initializeToolbar(mToolbar);
		setToolbarHomeIndicator();
		expandToolbar();
		allowToolbarScroll(mToolbar, false);
		
		setTitle(getString(R.string.app_name));
		
		// The fragment later sets the title to the preferences title, which replaces the app name
		// set just above.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, new LogcatSettingsFragment()).commit();
	}
	
	/**
	 * Called on every insets pass, so the app bar and padding follow rotation and the keyboard
	 * opening or closing.
	 */
	private void handleEdgeToEdge() {
		// enable edge to edge
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		// handle insets
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.coordinator), (v, onApplyInsetsListener) -> {
			// get navigation bars
			Insets systemBarsInsets = onApplyInsetsListener.getInsets(WindowInsetsCompat.Type.navigationBars());
			// get display cutout
			Insets systemBarsInsets2 = onApplyInsetsListener.getInsets(WindowInsetsCompat.Type.displayCutout());
			// get ime insets
			Insets imeInsets = onApplyInsetsListener.getInsets(WindowInsetsCompat.Type.ime());
			
			// handle toolbar height
			int statusBarHeight = LibUtil.getStatusBarHeight(this);
			// The app bar's height is the status bar height plus the toolbar height; for example,
			// 63 and 147 give 210.
			findViewById(R.id.appBarLayout).setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight + LibUtil.getToolbarHeight(this)));
			View toolbarView = findViewById(R.id.toolbar);
			AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbarView.getLayoutParams();
			// The top margin pushes the toolbar below the status bar, which the app bar now
			// extends behind.
			toolbarParams.topMargin = statusBarHeight;
			toolbarView.setLayoutParams(toolbarParams);
			
			// handle orientation
			View view = findViewById(R.id.root_layer);
			// When the navigation bar sits at the side, the cutout is added to the root's side
			// padding and the inner layer is left unpadded and transparent. Otherwise, the cutout
			// padding goes to the inner layer over an opaque black background. The bottom padding
			// is the larger of the navigation bar and keyboard insets, so 48 and 800 give 800.
			if (systemBarsInsets.left > 0 || systemBarsInsets.right > 0) {
				v.setPadding(systemBarsInsets.left + systemBarsInsets2.left, 0, systemBarsInsets.right + systemBarsInsets2.right, Math.max(systemBarsInsets.bottom, imeInsets.bottom));
				view.setPadding(0, 0, 0, 0);
				view.setBackgroundColor(0);
			} else {
				v.setPadding(systemBarsInsets.left, 0, systemBarsInsets.right, Math.max(systemBarsInsets.bottom, imeInsets.bottom));
				view.setPadding(systemBarsInsets2.left, 0, systemBarsInsets2.right, 0);
				view.setBackgroundColor(0xFF000000);
			}
			// The insets are returned unconsumed, so child views still receive them.
			return onApplyInsetsListener;
		});
	}
	
	public void initializeToolbar(Toolbar toolBar) {
		// Sets a white title, which must contrast with the toolbar background.
		toolBar.setTitleTextColor(rColor(android.R.color.white));
		setSupportActionBar(toolBar);
		setTitle(getString(R.string.app_name));
	}
	
	/**
	 * Animates the app bar to its collapsed state.
	 */
	public void collapseToolbar() {
		AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
		appBarLayout.setExpanded(false, true);
	}
	
	public void expandToolbar() {
		AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
		appBarLayout.setExpanded(true, true);
	}
	
	/**
	 * Enabling sets scroll plus enter-always, so the toolbar hides on scroll and returns on any
	 * upward scroll; disabling clears all flags so it stays fixed.
	 */
	public void allowToolbarScroll(Toolbar toolbar, boolean enable) {
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
		if (enable) {
			params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
		} else {
			params.setScrollFlags(0);
		}
	}
	
	public void setToolbarHomeIndicator() {
		Drawable backup = rDrawable(R.drawable.ic_back_arrow_alpha);
		// SRC_ATOP tints the arrow's opaque pixels white while keeping its alpha.
		backup.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(backup);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow reports the home id, so it behaves the same as the system Back
        // action.
        if (id == android.R.id.home) {
			onBackPressed();
			return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	private Drawable rDrawable(int resId) {
		return ContextCompat.getDrawable(this, resId);
	}
	
	private int rColor(int resId) {
		return ContextCompat.getColor(this, resId);
	}
	
}
