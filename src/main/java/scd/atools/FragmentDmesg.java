/*
 * Shows the kernel message log as a scrolling list. initialize sets up the toolbar, list and fast
 * scroller, then printDmesg starts a worker thread that runs dmesg in a shell, trying su first
 * when root is allowed. Each output line goes to a main-thread Handler, which appends it to
 * mItemList and refreshes the adapter. Once all lines have been added, the list scrolls to the
 * last one. About 1.5 s after start, on API 16 or later, a warning appears if root is not allowed
 * and no lines have arrived yet.
 */
package scd.atools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FragmentDmesg extends Fragment {
	private List<RecyclerItem> mItemList;
	private View mRootView;
	private RecyclerView mRecyclerView;
	private RecyclerAdapterLogcat mRecyclerAdapter;
	private ActivityMain activityMain;

	public FragmentDmesg() {
	}

	public static FragmentDmesg newInstance() {
		FragmentDmesg fragment = new FragmentDmesg();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast assumes the host is ActivityMain; every toolbar and FAB call in initialize goes
		// through it.
		activityMain = ((ActivityMain) activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_list, container, false);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		initialize();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs from onActivityCreated, after onCreateView, because it looks up views in mRootView.
	 */
	public void initialize() {
		activityMain.expandToolbar();
		activityMain.hideSearchbox();
		activityMain.collapseFabMenu();
		activityMain.hideFabMenu();
		activityMain.hideFabSingle();
		activityMain.hideBottomBar();
		activityMain.allowToolbarScroll(true);

		activityMain.setTitle(getResources().getString(R.string.dmesg_title));

		mItemList = new ArrayList<RecyclerItem>();
		// The adapter is given mItemList while the list is still empty; the Handler in printDmesg
		// fills it later.
		mRecyclerAdapter = new RecyclerAdapterLogcat(activityMain, mItemList, 1);
		mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(activityMain));
		mRecyclerView.setFocusable(false);
		mRecyclerView.setAdapter(mRecyclerAdapter);

		RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) mRootView.findViewById(R.id.fast_scroller);
		fastScroller.setRecyclerView(mRecyclerView);
		mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeRefreshLayout);
		// Pull-to-refresh is turned off, so the log is loaded once per initialize call.
		swipeRefreshLayout.setEnabled(false);

		SharedPreferences prefs = activityMain.getSharedPreferences("AT_preferences", Context.MODE_PRIVATE);
		final boolean allowRoot = prefs.getBoolean("AT_root", false);
		printDmesg(allowRoot);
		// The 1500 ms delay gives the shell time to produce lines. If output is slower than that,
		// the warning still appears even though lines follow.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				boolean showRootWarning = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN);
				boolean showLogcat = mItemList.size() > 0;
				if (!allowRoot && showRootWarning && !showLogcat)
					Utils.showMessage(activityMain, R.string.dmesg_root_warning, R.string.dmesg_warning_title);
			}
		}, 1500);
	}

	public void printDmesg(final boolean allowRoot) {

		// Created on the calling thread, which is the main thread here, so list and adapter
		// changes happen there. A what of 0 carries one line in obj; a what of 1 asks for a scroll
		// to the last item.
		final Handler h = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					String line = (String) msg.obj;
					mItemList.add(new RecyclerItem(null, line, null));
					mRecyclerAdapter.notifyDataSetChanged();
				}
				if (msg.what == 1) {
					mRecyclerView.getLayoutManager().scrollToPosition(mRecyclerAdapter.getItemCount() - 1);
				}
			}
		};

		Thread t = new Thread() {
			@Override
			public void run() {
				boolean rootAccess = false;
				Process pDmesg = null;
				DataOutputStream os = null;
				BufferedReader is = null;
				boolean suAvailable = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
				// su is tried only on API 16 or later and only when the user has allowed root.
				// Root is confirmed by sending id and checking its first output line for uid=0.
				if (allowRoot && suAvailable) {
					try {
						String[] cmdToExec = new String[] { "su" };
						pDmesg = Runtime.getRuntime().exec(cmdToExec);
						os = new DataOutputStream(pDmesg.getOutputStream());
						is = new BufferedReader(new InputStreamReader(pDmesg.getInputStream()));
						int timeout = 30000;
						int tmsleep = 100;
						int elapsed = 0;
						os.writeBytes("id\n");
						os.flush();
						// Polls every 100 ms for up to 30000 ms, about 300 polls, so a su prompt
						// that is never answered ends in the plain sh fallback.
						while (!is.ready() && elapsed <= timeout) {
							Thread.sleep(tmsleep);
							elapsed += tmsleep;
						}
						if (is.ready()) {
							String line = is.readLine();
							if (line != null)
								rootAccess = line.contains("uid=0");
						}
					} catch (Exception e) {
						rootAccess = false;
					}
					// On failure the su process is closed so that a fresh sh can take its place;
					// any errors while closing are ignored.
					if (!rootAccess) {
						try {
							os.close();
							is.close();
							pDmesg.destroy();
							pDmesg = null;
						} catch (Exception e) {
						}
					}
				}
				// Without root, dmesg runs in an unprivileged sh. If even that cannot start, the
				// thread ends and the list stays empty.
				if (!rootAccess) {
					try {
						String[] cmdToExec = new String[] { "sh" };
						pDmesg = Runtime.getRuntime().exec(cmdToExec);
						os = new DataOutputStream(pDmesg.getOutputStream());
						is = new BufferedReader(new InputStreamReader(pDmesg.getInputStream()));
					} catch (Exception e) {
						return;
					}
				}
				try {
					os.writeBytes("dmesg\n");
					// Ends the shell after dmesg, so its output ends and reading finishes.
					os.writeBytes("exit\n");
					os.flush();
					int mesgCount = 0;
					// Reads every line until the shell has exited and the output is closed.
					String line;
					while ((line = is.readLine()) != null) {
						Message.obtain(h, 0, line).sendToTarget();
						mesgCount++;
					}
					// Lines are added on the main thread asynchronously, so this loop waits until
					// the adapter has caught up before asking to scroll. For example, 250 posted
					// lines means waiting for 250 items; otherwise the scroll could land short of
					// the end.
					while (mesgCount > mRecyclerAdapter.getItemCount()) {
						Thread.sleep(5);
					}
					Message.obtain(h, 1).sendToTarget();
					// The shell has already exited; the streams are closed and the process is destroyed.
					os.close();
					is.close();
					pDmesg.destroy();
				} catch (Exception e) {
				}
			}
		};
		t.start();
	}
}
