/*
 * Shows a fixed list of five entries, and each entry launches a hidden activity inside the system
 * settings package. Once the host activity is created, the fragment reads the theme preference,
 * sets up the toolbar and builds a RecyclerView whose adapter shares mItemList by reference.
 * loadList then fills that list with label and description strings. A tap reaches
 * recyclerItemClickListener, which maps the row position to one of the open methods. Each open
 * method builds an explicit ACTION_MAIN intent for a named component, starts it, and shows a
 * message if the launch throws. The row order in loadList and the cases in the click switch must
 * stay in step.
 */
package scd.atools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class HiddenSettingsFragment extends Fragment
{
	private View mRootView;
	/**
	 * Backing list shared by reference with the adapter, so rows added here appear in the adapter
	 * once it is notified.
	 */
	private List<HidsItem> mItemList;
	private RecyclerView mRecyclerView;
	private HiddenSettingsRecyclerAdapter mRecyclerAdapter;
	/**
	 * Set in onActivityCreated before setHasOptionsMenu is called, so it is ready when
	 * applyMenuItemTint reads it during menu preparation.
	 */
	private SharedPreferences mPrefs;
	
	public static final String FRAGMENT_TAG = "HIDDEN_SETTINGS";
	public static final String ARG_INT = "ARG_INT";
	
	public int mArg = 0;
	private MainActivity mActivity;
	
	/**
	 * Stores the index under ARG_INT in the argument bundle, which the framework keeps when it
	 * re-creates the fragment.
	 */
	public static HiddenSettingsFragment newInstance(int index)
	{
		HiddenSettingsFragment instance = new HiddenSettingsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_INT, index);
		instance.setArguments(args);
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		/* Inflate the layout for this fragment */
		mRootView = inflater.inflate(R.layout.fragment_hidden_settings, container, false);
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The host must be a MainActivity or this cast throws; mActivity has to be set before
		// initialize, because setTitle, rString and dipToPix all read it.
		mActivity = (MainActivity)getActivity();
		// The app name set here is replaced straight away by the title that initialize sets.
		mActivity.setTitle(R.string.app_name);
		mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);
		mActivity.hideBottomBar();
		mPrefs = mActivity.getSharedPreferences("AT_V2_preferences", Context.MODE_PRIVATE);
		
		// Turns on the menu callbacks below; mPrefs is already assigned at this point, which
		// applyMenuItemTint needs.
		setHasOptionsMenu(true);
		initialize();
	}
	
	public void initialize()
	{
		setTitle(rString(R.string.hids_title));
		// Must exist before loadList runs, because loadList clears it and hands it to a new
		// adapter.
		mItemList = new ArrayList<>();
		
		// setup the recyclerview
		mRecyclerView = (RecyclerView)mRootView.findViewById(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		// Spacing is converted from dp; at density 2.0 the values become 16 and 24 pixels.
		mRecyclerView.addItemDecoration(new RecyclerViewItemDecoration(dipToPix(8), dipToPix(12)));
		RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller)mRootView.findViewById(R.id.fast_scroller);
		fastScroller.setRecyclerView(mRecyclerView);
		mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)mRootView.findViewById(R.id.swipeRefreshLayout);
		// Pull-to-refresh is switched off since loadList only builds fixed entries and there is
		// nothing to reload.
		swipeRefreshLayout.setEnabled(false);
		loadList();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rebuilds the adapter and rows so every string is read again from the resources of the
		// new configuration.
		loadList();
	}
	
	// set toolbar title
	public void setTitle(String title)
	{
		mActivity.setTitle(title);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_sysman_filesys, menu);
		MenuCompat.setGroupDividerEnabled(menu, true);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Runs each time the menu is prepared, so the tint follows the theme preference as it is
		// stored at that moment.
		applyMenuItemTint(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// Only the info/help item is handled here; any other id goes to the superclass.
			case R.id.action_infohelp:
			showInfoHelp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void applyMenuItemTint(Menu menu)
	{
		// if the dark theme is used
		if(mPrefs.getInt("AT_theme", 0) == 1)
		{
			// Any failure, such as the item being absent from the inflated menu or having no icon,
			// is swallowed and the icon keeps its default color.
			try
			{
				final int color = Color.WHITE;
				MenuItem menuItem = menu.findItem(R.id.action_infohelp);
				// mutate gives this item its own drawable state, so the white tint does not spread
				// to other users of the same icon resource.
				Drawable infohelpIcon = menuItem.getIcon().mutate();
				infohelpIcon.setTint(color);
			}
			catch(Exception ignored)
			{}
		}
	}
	
	/**
	 * Maps a row position to its launcher: 0 notification log, 1 usage stats, 2 testing settings,
	 * 3 radio info, 4 Wi-Fi info. This must match the add order in loadList; a position above 4
	 * does nothing.
	 */
	protected HiddenSettingsRecyclerAdapter.OnItemClickListener recyclerItemClickListener = new HiddenSettingsRecyclerAdapter.OnItemClickListener()
	{
		@Override
		public void onItemClick(View view, int position)
		{
			switch(position)
			{
				case 0:
				openNotificationLog(mActivity);
				break;
				case 1:
				openUsageStats(mActivity);
				break;
				case 2:
				openTestingSettings(mActivity);
				break;
				case 3:
				openRadioInfo(mActivity);
				break;
				case 4:
				openWifiInfo(mActivity);
				break;
			}
		}
	};
	
	private void loadList()
	{
		mItemList.clear();
		// Each call creates a new adapter over the cleared list, so a rebuild after a
		// configuration change starts from empty instead of adding the five rows twice.
		mRecyclerAdapter = new HiddenSettingsRecyclerAdapter(mItemList);
		mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
		mRecyclerView.setAdapter(mRecyclerAdapter);
		
		HidsItem it0 = new HidsItem(), it1 = new HidsItem(), it2 = new HidsItem(),
			it3 = new HidsItem(), it4 = new HidsItem();
		
		// rString returns null when the fragment is not attached, and the adapter then hides that
		// text view instead of showing empty text.
		it0.label = rString(R.string.hids_labl0);
		it0.descr = rString(R.string.hids_desc0);
		it1.label = rString(R.string.hids_labl1);
		it1.descr = rString(R.string.hids_desc1);
		it2.label = rString(R.string.hids_labl2);
		it2.descr = rString(R.string.hids_desc2);
		it3.label = rString(R.string.hids_labl3);
		it3.descr = rString(R.string.hids_desc3);
		it4.label = rString(R.string.hids_labl4);
		it4.descr = rString(R.string.hids_desc4);
		
		mItemList.add(it0);
		mItemList.add(it1);
		mItemList.add(it2);
		mItemList.add(it3);
		mItemList.add(it4);
		
		// The adapter was attached while the list was empty, so this notify is what makes the five
		// rows appear.
		mRecyclerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns true once the activity starts; if the component is missing or the launch is refused,
	 * startActivity throws, the message is shown and false is returned. The click listener ignores
	 * the return value.
	 */
	private boolean openNotificationLog(Context context)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// check if the android version is older than android 13 tiramisu
			// and if that is the case then add this extra category
			if(android.os.Build.VERSION.SDK_INT < 33) intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName("com.android.settings","com.android.settings.Settings$NotificationStationActivity"));
			context.startActivity(intent);
			return true;
		}
		catch(Exception ignored)
		{
			LibUtil.showMessage(context,R.string.sm_no_sfeat,0);
		}
		return false;
	}
	
	/**
	 * Tries the TestingSettings component first and, if that launch throws, the
	 * Settings$TestingSettingsActivity name; the message shows only when both attempts fail.
	 */
	private boolean openTestingSettings(Context context)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// check if the android version is older than android 13 tiramisu
			// and if that is the case then add this extra category
			if(android.os.Build.VERSION.SDK_INT < 33) intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName("com.android.settings","com.android.settings.TestingSettings"));
			context.startActivity(intent);
			return true;
		}
		catch(Exception ignored)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_MAIN);
				if(android.os.Build.VERSION.SDK_INT < 33) intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(new ComponentName("com.android.settings","com.android.settings.Settings$TestingSettingsActivity"));
				context.startActivity(intent);
				return true;
			}
			catch(Exception ignore)
			{
				LibUtil.showMessage(context,R.string.sm_no_sfeat,0);
			}
		}
		return false;
	}
	
	/**
	 * A single attempt with no fallback name, unlike openTestingSettings.
	 */
	private boolean openRadioInfo(Context context)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// check if the android version is older than android 13 tiramisu
			// and if that is the case then add this extra category
			if(android.os.Build.VERSION.SDK_INT < 33) intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName("com.android.settings","com.android.settings.RadioInfo"));
			context.startActivity(intent);
			return true;
		}
		catch(Exception ignored)
		{
			LibUtil.showMessage(context,R.string.sm_no_sfeat,0);
		}
		return false;
	}
	
	/**
	 * Same two-step pattern as openTestingSettings: wifi.WifiInfo first, then
	 * Settings$WifiInfoActivity.
	 */
	private boolean openWifiInfo(Context context)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// check if the android version is older than android 13 tiramisu
			// and if that is the case then add this extra category
			if(android.os.Build.VERSION.SDK_INT < 33) intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName("com.android.settings","com.android.settings.wifi.WifiInfo"));
			context.startActivity(intent);
			return true;
		}
		catch(Exception ignored)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_MAIN);
				if(android.os.Build.VERSION.SDK_INT < 33) intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(new ComponentName("com.android.settings","com.android.settings.Settings$WifiInfoActivity"));
				context.startActivity(intent);
				return true;
			}
			catch(Exception ignore)
			{
				LibUtil.showMessage(context,R.string.sm_no_sfeat,0);
			}
		}
		return false;
	}
	
	private boolean openUsageStats(Context context)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// check if the android version is older than android 13 tiramisu
			// and if that is the case then add this extra category
			if(android.os.Build.VERSION.SDK_INT < 33) intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName("com.android.settings","com.android.settings.UsageStatsActivity"));
			context.startActivity(intent);
			return true;
		}
		catch(Exception ignored)
		{
			LibUtil.showMessage(context,R.string.sm_no_sfeat,0);
		}
		return false;
	}
	
	/**
	 * Targets a component in the settings package whose class name lies outside
	 * com.android.settings; where that class does not exist, the launch throws and the message is
	 * shown.
	 */
	private boolean openSatelliteView(Context context)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// check if the android version is older than android 13 tiramisu
			// and if that is the case then add this extra category
			if(android.os.Build.VERSION.SDK_INT < 33) intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName("com.android.settings","com.samsung.android.settings.location.SatelliteView"));
			context.startActivity(intent);
			return true;
		}
		catch(Exception ignored)
		{
			LibUtil.showMessage(context,R.string.sm_no_sfeat,0);
		}
		return false;
	}
	
	/**
	 * Picks one of four components by mode; a mode outside 0 to 3 sets no component, so the intent
	 * is sent without an explicit target.
	 */
	private boolean openOtherActivities(Context context, int mode)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// check if the android version is older than android 13 tiramisu
		// and if that is the case then add this extra category
		if(android.os.Build.VERSION.SDK_INT < 33) intent.addCategory(Intent.CATEGORY_LAUNCHER);
		switch(mode)
		{
			case 0:
			intent.setComponent(new ComponentName("com.android.settings","com.android.settings.network.telephony.MobileNetworkActivity"));
			break;
			case 1:
			intent.setComponent(new ComponentName("com.android.settings","com.android.settings.Settings$WifiAPITestActivity"));
			break;
			case 2:
			intent.setComponent(new ComponentName("com.android.settings","com.android.settings.wifi.WifiStatusTest"));
			break;
			case 3:
			intent.setComponent(new ComponentName("com.android.settings","com.android.settings.wifi.WifiConfigInfo"));
			break;
		}
		try
		{
			context.startActivity(intent);
			return true;
		}
		catch(Exception ignored)
		{
			LibUtil.showMessage(context,R.string.sm_no_sfeat,0);
		}
		return false;
	}
	
	/**
	 * Plain holder for one row; either field may be null, which hides the matching text view.
	 */
	public static class HidsItem
	{
		public String label;
		public String descr;
	}
	
	public void showInfoHelp()
	{
		Intent help = new Intent(mActivity, InfoActivity.class);
		// Passes the value 4 under the INDEX extra to InfoActivity.
		help.putExtra("INDEX", 4);
		startActivity(help);
	}
	
	private String rString(int resId)
	{
		// Returns null instead of throwing when the fragment is detached, so callers must accept a
		// null string.
		if(!isAdded()) return null;
		return mActivity.getResources().getString(resId);
	}
	
	/**
	 * Converts dp to pixels using the display density and truncates toward zero; for example, 8 dp
	 * at density 1.33 gives 10.64, which is returned as 10.
	 */
	public int dipToPix(int dip)
	{
		return (int)TypedValue.applyDimension
		(TypedValue.COMPLEX_UNIT_DIP, dip, mActivity.getResources().getDisplayMetrics());
	}
	
}
