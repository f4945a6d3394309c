/*
 * Lists mounted filesystems on a RecyclerView card list, in one of two modes chosen by the
 * FS_ARG_MODE argument. In the default mode a worker thread reads mount info through LibFile's
 * shell, measures each mount with StatFs and builds a SysItem per mount. In mounts mode it runs
 * the mount command and sends one item per output line. Items go to a main-looper handler, which
 * appends them to mItemList, the same list the adapter shows, and refreshes the view. The static
 * LibFile.BUSY flag keeps two loads from running at once.
 */
package scd.atools;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import scd.atools.SysmanFilesysRecyclerAdapter.OnItemClickListener;
import scd.atools.SysmanFragment.SysItem;

public class SysmanFilesysFragment extends Fragment {
		
	private MainActivity mActivity;
	private SharedPreferences mPrefs;
	private View mRootView; // fragment rootview
	private RecyclerView mRecyclerView;
	private SysmanFilesysRecyclerAdapter mRecyclerAdapter;
	private List<SysItem> mItemList;
	
	/**
	 * Read from the arguments in initialize; it chooses both the loading branch in loadList and
	 * the adapter mode.
	 */
	private int fsMode;

	/**
	 * A tap on a card's mount button only shows the pro hint through LibUtil.showProHints.
	 */
	protected OnItemClickListener recyclerItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(View v, int position) {
			LibUtil.showProHints(mActivity, 1);
		}
	};
	
	public static final int FS_MODE_DEFAULT = 0;
	public static final int FS_MODE_MOUNTS = 1;

	public static final String FRAGMENT_TAG = "FILESYS";
	public static final String FS_ARG_MODE = "SM_ARG_MODE";

	/**
	 * Stores the mode in the arguments so that it is kept when the system recreates the fragment.
	 */
	public static SysmanFilesysFragment 
	newInstance(int val) {
		SysmanFilesysFragment fragment = new SysmanFilesysFragment();
		Bundle args = new Bundle();
		args.putInt(FS_ARG_MODE, val);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater,
		ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_sysman, container, false);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (MainActivity) getActivity();
		mActivity.setTitle(R.string.app_name);
		ActionBar ab = mActivity.getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeAsUpIndicator(R.mipmap.ic_menu);
		mActivity.hideBottomBar();

		mPrefs = mActivity.getSharedPreferences("AT_V2_preferences", 0);
		setHasOptionsMenu(true);
	
		initialize();
	}

	public void initialize() {
		Bundle args = getArguments();
		// No arguments falls back to the default mode.
		fsMode = args == null ? FS_MODE_DEFAULT : args.getInt(FS_ARG_MODE);

		String ttl = null;
		switch (fsMode) {
			case FS_MODE_DEFAULT:
				ttl = rString(R.string.fsys_title);
				break;
			case FS_MODE_MOUNTS:
				ttl = rString(R.string.fsys_title);
				break;
		}
		setTitle(ttl);
		mItemList = new ArrayList<>();
		mRecyclerView = mRootView.findViewById(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		mRecyclerView.addItemDecoration(new RecyclerViewItemDecoration(dipToPix(4), dipToPix(8)));

		RecyclerViewFastScroller fastScroller = mRootView.findViewById(R.id.fast_scroller);
		fastScroller.setRecyclerView(mRecyclerView);
		mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

		SwipeRefreshLayout swipeRefreshLayout = mRootView.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setEnabled(false);

		// Opens the shell, as root if the saved preference asks for it, before loadList needs it
		// for its commands.
		LibFile.shOpen(mPrefs.getBoolean("AT_root", false));
		loadList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void setTitle(String ttl) {
		mActivity.setTitle(ttl);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		inflater.inflate(R.menu.menu_sysman_filesys, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		applyMenuItemTint(menu);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_infohelp) {
			showInfoHelp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void applyMenuItemTint(Menu menu) {
		int theme = mPrefs.getInt("AT_theme", 0);
		// Only theme value 1 gets a white icon; mutate keeps the tint from reaching other users of
		// the same drawable, and the catch skips a missing item or icon.
		if (theme != 1) return;
		try {
			Drawable md = menu.findItem(R.id.action_infohelp).getIcon().mutate();
			md.setTint(Color.WHITE);
		} catch(Exception e) {}
	}

	private void loadList() {
		// While another load is running this returns at once, leaving the current list as it is;
		// the worker thread clears the flag when it ends.
		if (LibFile.BUSY) return;
		LibFile.BUSY = true;
		mItemList.clear();
		final int adapterMode = fsMode == FS_MODE_MOUNTS
			? SysmanFilesysRecyclerAdapter.MODE_MOUNTS 
			: SysmanFilesysRecyclerAdapter.MODE_DEFAULT;
		mRecyclerAdapter = new SysmanFilesysRecyclerAdapter(mItemList, adapterMode);
		mRecyclerAdapter.setOnItemClickListener(recyclerItemClickListener);
		mRecyclerView.setAdapter(mRecyclerAdapter);

		isAdded();

		// View changes must happen on the main thread, so the worker thread passes each item to
		// this handler instead of touching the list itself.
		final LoadListHandler h = new LoadListHandler(this);
		new Thread() {
			@Override
			public void run() {
				if (fsMode == FS_MODE_DEFAULT) {
					String[][] fsInfo = LibFile.shGetFilesystemInfo(false);
					if (fsInfo != null) {
						ArrayList<SysItem> dRes = new ArrayList<>();
						for (String dSt[] : fsInfo) {
							try {
								StatFs tStat = new StatFs(dSt[1]);
								long bs = tStat.getBlockSize();
								// Sizes are in whole megabytes: a block size of 4096 with 262144
								// blocks gives 1024 MB, and 65536 free blocks give 256 MB, so pp =
								// 100 - 25600 / 1024 = 75 percent used.
								int t = (int) (bs * tStat.getBlockCount() / 1048576);
								int f = (int) (bs * tStat.getAvailableBlocks() / 1048576);
								// A total below 1 MB gives pp = -1, which marks the size as
								// unknown.
								int pp = t <= 0 ? -1 : 100 - ((f * 100) / t);
								SysItem cItem = new SysItem();
								cItem.text = dSt[1]; // mountpoint
								cItem.textSecondary = dSt[0]; // blockname
								// The tertiary text holds four lines: access mode, filesystem
								// type, total and free; changeMode splits it back on these line
								// breaks.
								cItem.textTertiary = 
									dSt[3].toUpperCase(Locale.getDefault()) + "\n" +
									dSt[2] + "\n" +
									(pp < 0 ? "n/a\nn/a" : t + " MB\n" + f + " MB");
								cItem.isRW = dSt[3].equalsIgnoreCase("RW");
								cItem.piePerc = pp;
								// Mounts with unknown size are held back and sent after all the
								// others, so measured mounts come first in the list.
								if (pp < 0) {
									dRes.add(cItem);
								} else {
									Message.obtain(h, 0, cItem).sendToTarget();
								}
							} catch (Exception e) {}
						}
						if (dRes.size() > 0) {
							for (SysItem cItem : dRes) {
								Message.obtain(h, 0, cItem).sendToTarget();
							}
						}
					}
				}
				
				if (fsMode == FS_MODE_MOUNTS) {
					String mnt = LibFile.shExec(LibFile.bb + "mount");
					for (String nMnt : mnt.split("\n")) {
						SysItem cItem = new SysItem();
						cItem.textSecondary = nMnt;
						Message.obtain(h, 0, cItem).sendToTarget();
					}
				}
				// BUSY is cleared before the final message so that a new load can start once this
				// one has sent its items.
				LibFile.BUSY = false;
				String mTitle = rString(R.string.done);
				Message.obtain(h, 1, mTitle).sendToTarget();
			}
		}.start();	
	}

	/**
	 * Static class holding an explicit fragment reference; each message checks isAdded because it
	 * may arrive after the fragment has left its activity.
	 */
	private static class LoadListHandler extends Handler {
		private final SysmanFilesysFragment f;

		LoadListHandler(SysmanFilesysFragment f) {
			super(Looper.getMainLooper());
			this.f = f;
		}

		@Override
		public void handleMessage(Message msg) {
			// what 0 carries one SysItem to append; what 1 signals the end of the load.
			if (msg.what == 0) {
				/* incremental list items adding */
				if (!f.isAdded()) return;
				SysItem cItem = (SysItem) msg.obj;
				f.mItemList.add(cItem);
				f.mRecyclerAdapter.notifyDataSetChanged();
			}
			
			if (msg.what == 1) {
				if (!f.isAdded()) return;
				f.mRecyclerAdapter.notifyDataSetChanged();
				/* recover the original title name */
				switch(f.fsMode) {
					case FS_MODE_DEFAULT:
						f.setTitle(f.rString(R.string.fsys_title));
						break;
					case FS_MODE_MOUNTS:
						f.setTitle(f.rString(R.string.fsys_title));
						break;
				}
				// The text carried by the end message is shown in a dialog unless it equals the
				// done string.
				String ttl = (String) msg.obj;
				if (!ttl.equals(f.rString(R.string.done)))
					LibUtil.showMessage(f.mActivity, ttl, f.rString(R.string.fsys_title));
			}
		}
	}

	/**
	 * Builds a remount confirmation for one entry, toggling it between read-only and read-write.
	 */
	private void changeMode(final SysItem entry) {
		final String mountpoint = entry.text;
		final String blockname = entry.textSecondary;
		final String[] fields = entry.textTertiary.split("\n");
		final String imagetype = fields[1];
		// The target mode is the opposite of the current one: an RW entry is remounted as ro.
		final String accesstype = entry.isRW ? "ro" : "rw";

		CustomDialog dialog = new CustomDialog(mActivity, 0);
		dialog.setIcon(R.drawable.ic_outline_alert_mod);
		dialog.setTitle(mActivity.getResources().getString(R.string.fsys_title));
		dialog.setMessage("Remount as " + accesstype.toUpperCase(Locale.getDefault()) + ":"
			+ "\n\n" + mountpoint);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, rString(R.string.confirm),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// For an RW ext4 entry the command reads, for example, "mount -o ro,remount -t
					// ext4 <blockname> <mountpoint>".
					final String cmd = "mount -o " + accesstype + ",remount " 
						+ "-t " + imagetype 
						+ " " + blockname + " " + mountpoint;
					String res = LibFile.shExec(cmd);
					/* try busybox util, if no success */
					if (res.equals(LibFile.ERR)) {
						res = LibFile.shExec(LibFile.bb + cmd);
					}
					// If both attempts fail the entry keeps its old mode and the list is not
					// refreshed.
					if (res.equals(LibFile.ERR)) return;
					// Rebuilds the four lines with the new mode first, keeping type, total and
					// free from the split fields.
					entry.textTertiary = accesstype.toUpperCase(Locale.getDefault()) + "\n"
						+ imagetype + "\n"
						+ fields[2] + "\n"
						+ fields[3];
					entry.isRW = entry.isRW ? false : true;
					mRecyclerAdapter.notifyDataSetChanged();
				}
			});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, rString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
		dialog.setCancelable(false);
		dialog.show();
	}

	public void showInfoHelp() {
		Intent infoIntent = new Intent(mActivity, InfoActivity.class);
		infoIntent.putExtra("INDEX", 3);
		startActivity(infoIntent);
	}

	private String rString(int resId) {
		// Returns null once the fragment is detached, since its resources can no longer be reached
		// through the activity.
		if (!isAdded()) return null;
		return mActivity.getResources().getString(resId);
	}

	/**
	 * Converts dp to pixels with the display density: at density 2.0, 4 dp gives 8 pixels.
	 */
	public int dipToPix(int x) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x, getResources().getDisplayMetrics());
	}
}
