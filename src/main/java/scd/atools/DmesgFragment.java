/*
 * Shows the kernel log in a list by running dmesg in a shell on a background thread and passing
 * each output line to a main-thread handler that appends it to the adapter's list. When the
 * AT_root preference is set, it first opens a su shell and keeps it only if an id check reports
 * uid=0; otherwise it falls back to a plain sh shell. An end marker echoed after dmesg tells the
 * reader where the output stops. A delayed check 1.5 s after start warns the user when root was
 * not allowed and no lines arrived.
 */
package scd.atools;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DmesgFragment extends Fragment {
	
	// Fragment Objects
	public static final String FRAGMENT_TAG = "DMESG";
	// Argument variables
	public static final String AM_ARG_MODE = "AM_ARG_MODE";
	
	private MainActivity mActivity;
	private SharedPreferences atPrefs;
	
	private View mRootView;
	private RecyclerView mRecyclerView;
	private LogcatRecyclerAdapter mRecyclerAdapter;
	private List<LogcatFragment.LogItem> mItemList;
	
	// new instance
	public static DmesgFragment newInstance(int mode) {
		// Stores the mode in the fragment arguments under AM_ARG_MODE so it survives recreation of
		// the fragment.
		DmesgFragment atf = new DmesgFragment();
		Bundle arg = new Bundle();
		arg.putInt(AM_ARG_MODE, mode);
		atf.setArguments(arg);
		return atf;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_logcat, container, false);
		// mActivity is set here and is used by onActivityCreated and initialize, so those must run
		// after this method.
		mActivity = (MainActivity) getActivity();
		
		// initialize later replaces this title with the dmesg title.
		mActivity.setTitle(R.string.fm_title);
		mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mActivity.getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);
		
		mActivity.hideBottomBar();
		
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// atPrefs must be loaded before initialize, because initialize reads AT_root from it.
		atPrefs = mActivity.getSharedPreferences("AT_V2_preferences", 0);
		
		setHasOptionsMenu(true);
		initialize();
	}
	
	// Init Function
	public void initialize() {
		mActivity.setTitle(getResources().getString(R.string.dmesg_title));
		
		// Init Recycler View
		mItemList = new ArrayList<LogcatFragment.LogItem>();
		// The adapter shares mItemList, so lines that the handler adds to the list appear in the
		// view after notifyDataSetChanged.
		mRecyclerAdapter = new LogcatRecyclerAdapter(mActivity, mItemList, 1);
		mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		mRecyclerView.setFocusable(false);
		mRecyclerView.setAdapter(mRecyclerAdapter);
		
		RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) mRootView.findViewById(R.id.fast_scroller);
		fastScroller.setRecyclerView(mRecyclerView);
		mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
		
		SwipeRefreshLayout mSwipeLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeRefreshLayout);
		// Pull-to-refresh is turned off, so the log is read once per call to initialize.
		mSwipeLayout.setEnabled(false);
		
		// Get root permission
		boolean allowRoot = atPrefs.getBoolean("AT_root", false);
		
		// Print dmesg
		printDmesg(allowRoot);
		
		// Runs on the main thread after 1500 ms, by which time the reader has usually delivered
		// the first lines.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// True once at least one dmesg line has reached the list.
				boolean isDone = mItemList.size() > 0 ? true : false;
				if (!allowRoot && !isDone) {
					LibUtil.showMessage(mActivity, R.string.dmesg_root_warning, R.string.warning_note);
				}
			}
		}, 1500);
	}
	
	// Print Dmesg Function
	public void printDmesg(final boolean allowRoot) {
		// Created on the calling thread but bound to the main looper, so list and adapter changes
		// happen on the UI thread.
		final Handler phandler = new PrintDmesgHandler(this);
		
		new Thread() {
            public void run() {
            	Process psh = null;
				DataOutputStream osh = null;
				BufferedReader reader = null;
				
            	// Stays false unless a su shell answers the id command with a line containing
            	// uid=0.
            	boolean isRoot = false;
            	if (allowRoot) {
	            	// Check for RootAccess
					try {
						String[] shcmd = {"su"};
						psh = Runtime.getRuntime().exec(shcmd);
						osh = new DataOutputStream(psh.getOutputStream());
						reader = new BufferedReader(new InputStreamReader(psh.getInputStream()));
						osh.writeBytes("id\n");
						osh.flush();
						
						int cnt = 0;
						// Polls in 100 ms steps while cnt is at most 30000, so it waits about 30 s
						// at most for su to answer (for example, while a root prompt is shown).
						while (!reader.ready() && cnt <= 30000) {
							Thread.sleep(100);
							cnt += 100;
						}
						
						if (reader.ready()) {
							String ret = reader.readLine();
							// Only the first line of the id output is checked.
							if (ret != null) isRoot = ret.contains("uid=0");
						}
					} catch (Exception e) {
						isRoot = false;
					}
					
					// A failed or refused su shell is closed before a plain sh shell replaces it
					// below.
					if (!isRoot) {
						try {
							osh.close();
							reader.close();
							psh.destroy();
						} catch (Exception e) {}
					}
            	}
				
				try {
					if (!isRoot) {
						String[] shcmd = {"sh"};
						psh = Runtime.getRuntime().exec(shcmd);
						osh = new DataOutputStream(psh.getOutputStream());
						reader = new BufferedReader(new InputStreamReader(psh.getInputStream()));
					}
					
		    		// The shell stays open after dmesg, so readLine would block instead of
		    		// returning null; the echoed marker shows where the output ends.
		    		final String endMark = "__DMESG_END__";
		    		osh.writeBytes("dmesg\n");
		    		osh.writeBytes("echo " + endMark + "\n");
		    		osh.flush();

		    		// Waits for the first output of dmesg or the end mark echoed after it.
		    		while (!reader.ready()) {
		    			Thread.sleep(5);
		    		}
		    		
		    		int cnt = 0;
		    		String ret;
		    		// Reads lines until the end mark echoed after dmesg arrives or the stream ends.
		    		while ((ret = reader.readLine()) != null && !ret.equals(endMark)) {
		    		    // Each line is sent as message what 0 with the line as obj.
		    		    Message.obtain(phandler, 0, ret).sendToTarget();
		    		    
		    		    cnt++;
		    		}
		    		
		    		while (cnt > mRecyclerAdapter.getItemCount()) Thread.sleep(5);
	    		    // Sent only after the wait above sees the adapter count reach cnt, so the
	    		    // scroll targets the last appended line.
	    		    Message.obtain(phandler, 1).sendToTarget();
		    		
		    		// Ends the shell before its streams are closed and the process is destroyed.
		    		osh.writeBytes("exit\n");
		    		osh.flush();
		    		osh.close();
		    		reader.close();
		    		psh.destroy();
				} catch (Exception e) {}
            }
        }.start();
	}
	
    // Handler Class
    private static class PrintDmesgHandler extends Handler {
    	/**
    	 * Holds a direct reference to the fragment and uses its list, adapter and recycler view.
    	 */
    	private final DmesgFragment fragment;
    	
    	PrintDmesgHandler(DmesgFragment fragment) {
    		super(Looper.getMainLooper());
    	    this.fragment = fragment;
    	}
    	
    	@Override
        public void handleMessage(Message msg) {
    		// what 0 adds one LogItem with the line as its text and refreshes the whole adapter.
    		if (msg.what == 0) {
	            // Progress Update
				String ret = (String) msg.obj;
				LogcatFragment.LogItem item = new LogcatFragment.LogItem();
				item.text = ret;
				fragment.mItemList.add(item);
				fragment.mRecyclerAdapter.notifyDataSetChanged();
    		}
    		
    		// what 1 scrolls to the last item, so the newest kernel messages are visible.
    		if (msg.what == 1) {
    			// Scroll to last position
    			fragment.mRecyclerView.getLayoutManager().scrollToPosition(fragment.mRecyclerAdapter.getItemCount() - 1);
    		}
    	}
    }
	
	//======================================================================
	
	// OnCreateOptionsMenu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_dmesg, menu);
		MenuCompat.setGroupDividerEnabled(menu, true);
	}
	
	// OnPrepareOptionsMenu
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		applyMenuItemTint(menu);
	}
	
	// onOptionsItemSelected
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Menu Info
		if (item.getItemId() == R.id.action_infohelp) {
			showInfoHelp();
			return true;
		}
        return super.onOptionsItemSelected(item);
    }
	
	// apply Menu Item Icon Tint color
	public void applyMenuItemTint(Menu menu) {
		Drawable icon;
		// Only theme 1 gets a white icon tint; other themes keep the menu's own icon colors.
		int theme = atPrefs.getInt("AT_theme", 0);
		
		if (theme == 1) {
			try {
	    		// Info
		        icon = menu.findItem(R.id.action_infohelp).getIcon().mutate();
		        icon.setTint(Color.WHITE);
			} catch (Exception e) {}
		}
	}
	
	// Info Help
	public void showInfoHelp() {
		Intent iinfo = new Intent(mActivity, InfoActivity.class);
		iinfo.putExtra("INDEX", 4);
		startActivity(iinfo);
	}
}
