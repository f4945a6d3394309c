/*
 * Hosts the logcat settings screen. It applies the saved theme, sets up the toolbar with a white
 * title and a white up arrow, keeps the app bar expanded and fixed in place, and puts a
 * FragmentLogcatSettings into the container. The up arrow behaves like the back key.
 */
package scd.atools;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

public class ActivityLogcatSettings extends AppCompatActivity {

	private SharedPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Load preferences and apply the selected theme
		prefs = getSharedPreferences("AT_preferences", this.MODE_PRIVATE);
		int theme = prefs.getInt("AT_theme", 0);
		if (theme == 0) setTheme(R.style.AppThemeLight);
		if (theme == 1) setTheme(R.style.AppThemeDark);
		if (theme == 2) setTheme(R.style.AppThemeLight_2);
		if (theme == 3) setTheme(R.style.AppThemeDark_2);
		if (theme == 4) setTheme(R.style.AppThemeDark_3);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logcat_settings);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		initializeToolbar(mToolbar);
		setToolbarHomeIndicator();
		expandToolbar();
		allowToolbarScroll(mToolbar, false);
		setTitle(getString(R.string.app_name));
		// Using replace rather than add leaves a single settings fragment in the container each
		// time onCreate runs.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentLogcatSettings()).commit();
	}

	public void initializeToolbar(Toolbar toolbar) {
		// The toolbar is looked up by id; on API 20 and below, where view elevation is
		// unavailable, a separate shadow view is shown instead.
		Toolbar toolbar1 = (Toolbar) findViewById(R.id.toolbar);
		toolbar1.setTitleTextColor(rColor(android.R.color.white));
		setSupportActionBar(toolbar1);
		setTitle(getString(R.string.app_name));
		if (Build.VERSION.SDK_INT <= 20) findViewById(R.id.appBarShadow).setVisibility(View.VISIBLE);
	}

	public void collapseToolbar() {
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
		// Both expand and collapse animate the change.
		appBarLayout.setExpanded(false, true);
	}

	public void expandToolbar() {
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
		appBarLayout.setExpanded(true, true);
	}

	public void allowToolbarScroll(Toolbar toolbar, boolean allowScroll) {
		AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		// With scrolling allowed, the toolbar scrolls away and comes back on any reverse scroll. A
		// value of 0 keeps it pinned.
		int flags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS;
		if (allowScroll) toolbarLayoutParams.setScrollFlags(flags);
		else toolbarLayoutParams.setScrollFlags(0);
	}

	public void setToolbarHomeIndicator() {
		Drawable upArrow = rDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		// SRC_ATOP tints the arrow's opaque pixels white and keeps their transparency.
		upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button acts as back; any other item goes to the default handling.
		boolean tes = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				tes = super.onOptionsItemSelected(item);
				break;
		}
		return tes;
	}

	private Drawable rDrawable(int rId) {
		return ContextCompat.getDrawable(this, rId);
	}

	private int rColor(int rId) {
		return ContextCompat.getColor(this, rId);
	}
}
