/*
 * Runs a side drawer that shows help guide sections for whichever page the main activity is
 * showing. The host calls setUp once the activity exists, handing over the DrawerLayout and
 * toolbar. That call creates the toggle that links the toolbar button and drawer state and posts
 * its syncState. The guide list is one ArrayList shared by reference with the inner adapter, so
 * every refresh clears and refills it in place and then calls notifyDataSetChanged. Content comes
 * from the type of the current ViewPager fragment when the user starts dragging the closed drawer,
 * or from a page index in openATGuide, which also opens the drawer. The selected row position
 * survives recreation through the saved instance state.
 */
package scd.atools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement NavigationDrawerRightCallbacks (checked in onAttach) and must
 * be an AppCompatActivity. For the guide to load on a drag it must also be an ActivityMain,
 * because getActionBar and loadATGuide cast getActivity() to these types.
 */
public class FragmentNavigationDrawerRight extends Fragment {

	// Remember the position of the selected item.
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	// A pointer to the current callbacks instance (the Activity).
	private NavigationDrawerRightCallbacks mCallbacks;

	// Helper component that ties the action bar to the navigation drawer.
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Stays null until setUp runs, so most public methods check it before use; setSlidingEnabled,
	 * onConfigurationChanged and onOptionsItemSelected use setUp's fields without a check.
	 */
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	/**
	 * The drawer's own view, looked up by id in setUp; every open, close, lock and isDrawerOpen
	 * call passes it to identify which drawer of the layout is meant.
	 */
	private View mFragmentContainerView;

	/**
	 * Defaults to 0, so the first row is checked on a fresh start; it is restored in onCreate and
	 * written back in onSaveInstanceState.
	 */
	private int mCurrentSelectedPosition = 0;
	private boolean mFromSavedInstanceState;

	/**
	 * adapter and main data
	 */
	private ATGuide_ListAdapter mListAdapter;
	/**
	 * Must be mutated in place and never reassigned, because the adapter built in onCreateView
	 * keeps this same list object.
	 */
	private ArrayList<ATGuide_ListItem> mItemList;

	public FragmentNavigationDrawerRight() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restored here, before onCreateView, so that the setItemChecked call there marks the
			// saved row.
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout's root is itself the ListView; the cast fails if the layout is given
		// another root type.
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer_right, container, false);

		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		// The list starts empty; it only gets content when the closed drawer is dragged or when
		// openATGuide runs.
		mItemList = new ArrayList<ATGuide_ListItem>();
		mListAdapter = new ATGuide_ListAdapter(getActivity(), mItemList);
		mDrawerListView.setAdapter(mListAdapter);
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return mDrawerListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this the fragment gets no onCreateOptionsMenu or onOptionsItemSelected calls,
		// and the toggle would never see the home button press.
		setHasOptionsMenu(true);
	}

	/**
	 * Must be called after the fragment is attached, since it uses getActivity(). fragmentId is
	 * the id of the drawer view in the activity layout. The drag reload installed below uses
	 * mItemList and mListAdapter, so onCreateView must also have run before the user drags the
	 * drawer.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// The shadow is drawn for the drawer on the END edge (right in left-to-right layouts).
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.END);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

			@Override
			public void onDrawerStateChanged(int newState) {
				// reload the guide for the current page when the user starts dragging the closed drawer
				if (isAdded() && newState == DrawerLayout.STATE_DRAGGING && !isDrawerOpen()) {
					mItemList.clear();
					mItemList.addAll(loadATGuide());
					mListAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!isAdded()) {
					return;
				}
				// Rebuilding the options menu lets its prepare step see the new open or closed
				// state.
				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

		};

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		// setDrawerListener holds a single listener, so this replaces any listener set earlier on
		// the layout.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast at attach time with a clearer message, rather than at the first
			// selectItem.
			mCallbacks = (NavigationDrawerRightCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the reference makes selectItem skip the host callback while the fragment is
		// detached.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// mDrawerToggle exists only after setUp, so this callback assumes setUp has already run.
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mDrawerLayout != null) {
			isDrawerOpen();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home/up button press and opens or closes the drawer; any other
		// item falls through to the default handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public int getCurrentSelectedPosition() {
		return mCurrentSelectedPosition;
	}

	/**
	 * Order: store the position, check the row, close the drawer, then tell the host. Each step is
	 * skipped if its view or callback isn't there yet, so it can be called before setUp or after
	 * detach.
	 */
	public void selectItem(int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerRightItemSelected(position);
		}
	}

	/**
	 * Like selectItem but with no drawer close and no host callback, so the host can reflect a
	 * selection made elsewhere without a feedback loop.
	 */
	public void setChecked(int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
	}

	public boolean isDrawerOpen() {
		// Returns false before setUp instead of throwing.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void setDrawerOpen(boolean open) {
		if (mDrawerLayout != null) {
			if (open) {
				mDrawerLayout.openDrawer(mFragmentContainerView);
			} else {
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			}
		}
	}

	public void setSlidingEnabled(boolean enabled) {
		// Only LOCK_MODE_UNLOCKED counts as enabled. Enabling a drawer locked open or closed
		// unlocks it; disabling an unlocked drawer locks it closed. Disabling a drawer that is
		// already locked open changes nothing.
		boolean currentState = mDrawerLayout.getDrawerLockMode(mFragmentContainerView) == DrawerLayout.LOCK_MODE_UNLOCKED;
		if (currentState != enabled) {
			mDrawerLayout.setDrawerLockMode((enabled) ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
					mFragmentContainerView);
		}
	}

	private ActionBar getActionBar() {
		// Throws ClassCastException if the host is not an AppCompatActivity.
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	private String rString(int resId) {
		// Returns null when the fragment is not added, so an item built then has a null label and
		// null text; the adapter then takes the span branch, which is also null.
		return isAdded() ? getActivity().getResources().getString(resId) : null;
	}

	/**
	 * load guide for current Fragment -> generate list and return
	 */
	public ArrayList<ATGuide_ListItem> loadATGuide() {
		// Picks the guide by the runtime type of the page now shown in the ViewPager. Most page
		// groups get four sections (overview, description, controls, more info). The screen, light
		// filter and dim filter pages get three, with no controls section. Settings gets only more
		// info, and any other page yields an empty list, which leaves the drawer blank.
		ArrayList<ATGuide_ListItem> currentList = new ArrayList<ATGuide_ListItem>();
		Fragment curFragment = ((ActivityMain) getActivity()).getCurrentFragmentInViewPager();
		if (curFragment instanceof FragmentFileman) {
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_fm_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_fm_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_fm_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_fm_03)));
		} else if (curFragment instanceof FragmentTaskman) {
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_tm_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_tm_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_tm_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_tm_03)));
		} else if (curFragment instanceof FragmentAppman) {
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_am_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_am_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_am_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_am_03)));
		} else if (curFragment instanceof FragmentSysman || curFragment instanceof FragmentFilesys) {
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_sm_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_sm_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_sm_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_sm_03)));
		} else if (curFragment instanceof FragmentLogcat || curFragment instanceof FragmentDmesg) {
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_st_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_st_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_st_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_st_03)));
		} else if (curFragment instanceof FragmentSensorman) {
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_sa_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_sa_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_sa_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_sa_03)));
		} else if (curFragment instanceof FragmentGpsman) {
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_gs_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_gs_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_gs_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_gs_03)));
		} else if (curFragment instanceof FragmentCpuman) {
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_cm_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_cm_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_cm_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_cm_03)));
		} else if (curFragment instanceof FragmentScreenInfo || curFragment instanceof FragmentLightFilter
				|| curFragment instanceof FragmentDimFilter) {
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_di_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_di_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_di_03)));
		} else if (curFragment instanceof FragmentSettings) {
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_se_03)));
		}
		return currentList;
	}

	/**
	 * Same content as loadATGuide, but chosen by index: 0 through 7 give the four-section guides,
	 * 8 the three-section display guide, 9 the settings entry. Any other index empties the list
	 * and still opens the drawer. Example: index 8 gives overview, description and more info. The
	 * shared list is refilled in place, so onCreateView must have run; the drawer opens only after
	 * setUp.
	 */
	public void openATGuide(int fragementIndex) {
		ArrayList<ATGuide_ListItem> currentList = new ArrayList<ATGuide_ListItem>();
		switch (fragementIndex) {
		case 0:
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_fm_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_fm_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_fm_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_fm_03)));
			break;
		case 1:
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_tm_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_tm_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_tm_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_tm_03)));
			break;
		case 2:
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_am_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_am_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_am_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_am_03)));
			break;
		case 3:
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_sm_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_sm_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_sm_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_sm_03)));
			break;
		case 4:
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_st_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_st_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_st_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_st_03)));
			break;
		case 5:
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_sa_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_sa_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_sa_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_sa_03)));
			break;
		case 6:
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_gs_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_gs_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_gs_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_gs_03)));
			break;
		case 7:
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_cm_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_cm_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_controls), rString(R.string.guide_cm_02)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_cm_03)));
			break;
		case 8:
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_overview), rString(R.string.guide_di_00)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_descript), rString(R.string.guide_di_01)));
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_di_03)));
			break;
		case 9:
			currentList.add(new ATGuide_ListItem(rString(R.string.guide_moreinfo), rString(R.string.guide_se_03)));
			break;
		}
		mItemList.clear();
		mItemList.addAll(currentList);
		mListAdapter.notifyDataSetChanged();
		setDrawerOpen(true);
	}

	/**
	 * Callbacks interface that all activities using this fragment must
	 * implement.
	 */
	public interface NavigationDrawerRightCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerRightItemSelected(int position);
	}

	/**
	 * class ATGuide_ListItem
	 */
	public class ATGuide_ListItem {
		/**
		 * Header line shown in the row.
		 */
		private String label;
		/**
		 * Body content. The constructors fill exactly one of text and span; the adapter shows text
		 * when it is non-null and span otherwise.
		 */
		private String text;
		private Spannable span;
		/**
		 * Written by the adapter each time the row is bound, so it holds the last displayed
		 * position and stays 0 until then.
		 */
		private int position;

		/**
		 * Plain text body, leaving span null.
		 */
		public ATGuide_ListItem(String text1, String text2) {
			this.label = text1;
			this.text = text2;
		}

		/**
		 * Rich body whose clickable spans work because the adapter sets a link movement method for
		 * this case.
		 */
		public ATGuide_ListItem(String text1, Spannable spanText) {
			this.label = text1;
			this.span = spanText;
		}

		public String getText1() {
			return this.label;
		}

		public void setText1(String text1) {
			this.label = text1;
		}

		public String getText2String() {
			return this.text;
		}

		public void setText2(String text2) {
			this.text = text2;
		}

		public Spannable getText2Span() {
			return this.span;
		}

		public void setText2(Spannable spanText) {
			this.span = spanText;
		}

		public int getPosition() {
			return this.position;
		}

		public void setPosition(int pos) {
			this.position = pos;
		}
	}

	/**
	 * class ATGuide_ListAdapter
	 */
	public class ATGuide_ListAdapter extends BaseAdapter {
		private int mTheme = 0;
		/**
		 * Opaque ARGB color painted behind each section header.
		 */
		int colorCategory = 0xff5C6BC0;

		private List<ATGuide_ListItem> mItemList;
		private Context mContext;

		/**
		 * Keeps the caller's list by reference rather than copying it; that is how the fragment's
		 * in-place refills show up after notifyDataSetChanged. The theme is read from the
		 * "AT_preferences" store in mode 0 (private), defaulting to 0.
		 */
		public ATGuide_ListAdapter(Context context, List<ATGuide_ListItem> listItems) {
			mContext = context;
			mItemList = listItems;
			// get current theme
			mTheme = context.getSharedPreferences("AT_preferences", 0).getInt("AT_theme", 0);
		}

		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int pos) {
			return mItemList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Row ids are just positions, so they change when the list is refilled.
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {

			// Row layout holds a header TextView and a CustomTextView body; all styling is
			// reapplied on every bind because a recycled view may carry an earlier row's state.
			ATGuide_ListItem entry = mItemList.get(position);

			// the view must be defined
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with a null parent, so the root's layout parameters from the XML are
				// not applied.
				convertView = inflater.inflate(R.layout.info_item_small, null);
			}
			// Clears any background left on a reused row view.
			convertView.setBackgroundColor(Color.TRANSPARENT);

			// first text line is set to label
			TextView tvText1 = (TextView) convertView.findViewById(R.id.listrow_label);
			tvText1.setGravity(Gravity.CENTER);
			tvText1.setTextAppearance(mContext, android.R.style.TextAppearance_Large);
			tvText1.setBackgroundColor(colorCategory);
			tvText1.setTextColor(Color.WHITE);
			tvText1.setText(entry.getText1());

			// text view for string/span content
			CustomTextView tvText2 = (CustomTextView) convertView.findViewById(R.id.listrow_content);
			tvText2.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
			if (entry.getText2String() != null) {
				tvText2.setText(entry.getText2String());
			} else {
				// Needed for clicks on link spans in the Spannable body to do anything; the plain
				// string branch does not set it.
				tvText2.setMovementMethod(LinkMovementMethod.getInstance());
				tvText2.setText(entry.getText2Span());
			}

			// Stores the bound position on the item; this is the only place it gets written.
			entry.setPosition(position);

			return convertView;
		}
	}
}
