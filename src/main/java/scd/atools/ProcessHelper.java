/*
 * Builds semicolon-separated description strings of running apps and services, choosing a data
 * source by SDK level: the ActivityManager process list, parsed toolbox ps rows, running services,
 * or usage statistics plus running tasks. Each app-list method drops excluded names, optionally
 * drops packages installed under /system depending on the filter level, looks up the app label
 * through the PackageManager, and returns the strings sorted case-insensitively. The toolbox path
 * parses rows into ProcessInfo objects and falls back to the legacy path when the command fails or
 * yields no app rows. A static begin time, shared by every instance and set through
 * setUsageStatsBeginTime, narrows the usage-stats results.
 */
package scd.atools;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Provides methods for getting information about application processes. */
public class ProcessHelper
{
	/**
	 * Matched with String.matches, so the whole user name must fit, for example "u0_a57"; names
	 * like "system" or "root" do not match.
	 */
	private static final String APP_ID_PATTERN = "u\\d+_a\\d+";
	/**
	 * Static, so a value set on one instance affects all of them; 0 means only the fixed 24-hour
	 * window applies.
	 */
	private static long usageStatsBeginTime = 0;
	
	/** Sets the time since which the usage statistics are requested. */
	public void setUsageStatsBeginTime(long beginTimeMillis)
	{
		usageStatsBeginTime = beginTimeMillis;
	}
	
	/** Returns true if the running apps are read from the usage statistics. */
	public boolean isUsageStats()
	{
		int sdkVer = Build.VERSION.SDK_INT;
		// Agrees with getRunningAppsInfo, which switches to the usage-stats source for every SDK
		// above 25.
		return (sdkVer >= 26);
	}
	
	
	/** Returns the list of processes running that have app id, with exclusions. */
	public String[] getRunningAppsInfo(Context context, String[] exclusions, int filter)
	{
		int sdkVer = Build.VERSION.SDK_INT;
		// SDK 21 and below use the process list; 22 and 23 use toolbox ps; 24 and 25 use toolbox
		// only when LibFile.ROOT is set, otherwise running services; 26 and up use usage
		// statistics.
		if (sdkVer <= 21) return getRunningAppsInfo_legacy(context, exclusions, filter);
		else if (sdkVer <= 23 || (sdkVer <= 25 && LibFile.ROOT)) return getRunningAppsInfo_toolbox(context, exclusions, filter);
		else if (sdkVer <= 25) return getRunningAppsInfo_services(context, exclusions, filter);
		else return getRunningAppsInfo_usagestats(context, exclusions, filter);
	}
	
	
	/**
	Returns the list of processes running that have app id, with exclusions, 
	read from the running app processes of the ActivityManager.
	*/
	public String[] getRunningAppsInfo_legacy(Context context, String[] exclusions, int filter)
	{
		ActivityManager actvm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = actvm.getRunningAppProcesses();
		List<String> list = new ArrayList<String>();
		List<String> exclusionsList = new ArrayList<String>();
		// Collections.addAll throws on a null array, so callers must pass an empty array rather
		// than null for no exclusions.
		Collections.addAll(exclusionsList, exclusions);
		PackageManager pm = context.getPackageManager();
		for (ActivityManager.RunningAppProcessInfo proc: procs)
		{
			// Exclusions are compared with the full process name, including any ":suffix".
			if (exclusionsList.contains(proc.processName)) continue;
			String fixedProcName;
			// A name such as "com.example.app:remote" is cut at the last colon to
			// "com.example.app" so it can be resolved as a package name.
			if (! proc.processName.contains(":")) fixedProcName = proc.processName;
			else fixedProcName = proc.processName.substring(0, proc.processName.lastIndexOf(":"));
			try
			{
				PackageInfo pkgInfo = pm.getPackageInfo(fixedProcName, PackageManager.GET_SERVICES);
				String appName = pm.getApplicationLabel(pkgInfo.applicationInfo).toString();
				boolean isSystemApp = false;
				// Filter 0 keeps everything; filter 2 and above drop every package whose source
				// path starts with /system.
				if (filter >= 1)
				{
					isSystemApp = pkgInfo.applicationInfo.sourceDir.startsWith("/system");
				}
				// With filter 1, a system package whose services array is null is kept again, so
				// only system packages that declare services are dropped.
				if (filter == 1)
				{
					if (pkgInfo.services == null || ! isSystemApp) isSystemApp = false;
				}
				if (! isSystemApp)
				{
					int[] pids = new int[1];
					pids[0] = proc.pid;
					// Asks for memory info of just this one pid, so index 0 is the only entry.
					Debug.MemoryInfo[] mem = actvm.getProcessMemoryInfo(pids);
					// getTotalPss reports kilobytes.
					int memSum = mem[0].getTotalPss();
					// Fields are label;package;pid;uid;pssKB;state, with the state word appended
					// by the switch below.
					String info = appName + ";" + fixedProcName + ";" + proc.pid + ";" + proc.uid + ";" + memSum + ";";
					// An importance value not listed here leaves the state field empty, and the
					// string ends with a semicolon.
					switch (proc.importance)
					{
						case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
						info += "foreground"; break;
						case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
						info += "visible"; break;
						case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
						info += "service"; break;
						case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
						info += "background"; break;
						case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
						info += "inactive"; break;
						case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
						info += "active"; break;
					}
					list.add(info);
				}
			}
			catch (PackageManager.NameNotFoundException ne) { /* null */ }
			catch (Exception e) { /* null */ }
		}
		String[] arr = list.toArray(new String[0]);
		// Sorting the whole string orders entries by app label first, because the label is the
		// leading field.
		Arrays.sort(arr, String.CASE_INSENSITIVE_ORDER);
		return arr;
	}

	/** A process parsed from a line of the toolbox ps output. */
	public static class ProcessInfo implements Parcelable
	{
		public final String user;
		public final int uid;
		public final int pid;
		public final int ppid;
		public final long vsize;
		public final long rss;
		public final int cpu;
		public final int priority;
		public final int niceness;
		public final int realTimePriority;
		public final int schedulingPolicy;
		public final String policy;
		public final String wchan;
		public final String pc;
		public final String state;
		public final String processName;
		public final long userTime;
		public final long systemTime;

		private ProcessInfo(String line)
		{
			// Collapses runs of spaces and tabs into one space so that split yields one token per
			// column.
			line = line.replaceAll("\\s+", " ");
			String[] data = line.split(" ");
			user = data[0];
			uid = android.os.Process.getUidForName(user);
			pid = Integer.parseInt(data[1]);
			ppid = Integer.parseInt(data[2]);
			// ps reports sizes in kilobytes; multiplying by 1024L converts to bytes in long
			// arithmetic, avoiding int overflow.
			vsize = Integer.parseInt(data[3]) * 1024L;
			rss = Integer.parseInt(data[4]) * 1024L;
			cpu = Integer.parseInt(data[5]);
			priority = Integer.parseInt(data[6]);
			niceness = Integer.parseInt(data[7]);
			realTimePriority = Integer.parseInt(data[8]);
			schedulingPolicy = Integer.parseInt(data[9]);
			// A row without the policy column has 16 tokens, one with it has 17; every later
			// column shifts by one.
			if (data.length == 16)
			{
				//output without the policy column
				policy = ""; 
                wchan = data[10];
                pc = data[11];
                state = data[12];
                processName = data[13];
                // The time token looks like "(u:12,"; splitting on ":" gives "12,", the comma is
                // removed, and 12 is multiplied by 1000.
                userTime = Integer.parseInt(data[14].split(":")[1].replace(",", "")) * 1000;
                // The last token looks like "s:3)"; the closing parenthesis is removed, giving 3
                // multiplied by 1000.
                systemTime = Integer.parseInt(data[15].split(":")[1].replace(")", "")) * 1000;
			}
			else
			{
				// Any token count other than 16 reaches this branch, and a short row throws an
				// index exception, which the caller catches.
				policy = data[10];
                wchan = data[11];
                pc = data[12];
                state = data[13];
                processName = data[14];
                userTime = Integer.parseInt(data[15].split(":")[1].replace(",", "")) * 1000;
                systemTime = Integer.parseInt(data[16].split(":")[1].replace(")", "")) * 1000;
			}
		}

		public String getPackageName()
		{
			// Returns null for non-app users; otherwise the part before the first colon, for
			// example "com.example.app:remote" gives "com.example.app".
			if (! user.matches(APP_ID_PATTERN)) return null;
			else if (processName.contains(":")) return processName.split(":")[0];
			else return processName;
		}
        
        public PackageInfo getPackageInfo(Context context, int flags) throws PackageManager.NameNotFoundException
        {
            String packageName = getPackageName();
            // Non-app processes are reported as NameNotFoundException, so callers handle a single
            // checked exception for both cases.
            if (packageName == null) throw new PackageManager.NameNotFoundException(processName + " is not an application process");
            final PackageManager pm = context.getPackageManager();
            return pm.getPackageInfo(packageName, flags);
        }
        
        public ApplicationInfo getApplicationInfo(Context context, int flags) throws PackageManager.NameNotFoundException
        {
            String packageName = getPackageName();
            if (packageName == null) throw new PackageManager.NameNotFoundException(processName + " is not an application process");
            final PackageManager pm = context.getPackageManager();
			return pm.getApplicationInfo(packageName, flags);
        }
		
		/**
		 * No file descriptors are written, so no content flags are reported.
		 */
		@Override
		public int describeContents()
		{
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			// The write order must match the Parcel constructor read for read, or fields come back
			// shifted.
			dest.writeString(user);
			dest.writeInt(uid);
			dest.writeInt(pid);
			dest.writeInt(ppid);
			dest.writeLong(vsize);
			dest.writeLong(rss);
			dest.writeInt(cpu);
			dest.writeInt(priority);
			dest.writeInt(niceness);
			dest.writeInt(realTimePriority);
			dest.writeInt(schedulingPolicy);
			dest.writeString(policy);
			dest.writeString(wchan);
			dest.writeString(pc);
			dest.writeString(state);
			dest.writeString(processName);
			dest.writeLong(userTime);
			dest.writeLong(systemTime);
		}

		private ProcessInfo(Parcel in)
		{
			user = in.readString();
			uid = in.readInt();
			pid = in.readInt();
			ppid = in.readInt();
			vsize = in.readLong();
			rss = in.readLong();
			cpu = in.readInt();
			priority = in.readInt();
			niceness = in.readInt();
			realTimePriority = in.readInt();
			schedulingPolicy = in.readInt();
			policy = in.readString();
			wchan = in.readString();
			pc = in.readString();
			state = in.readString();
			processName = in.readString();
			userTime = in.readLong();
			systemTime = in.readLong();
		}

		/**
		 * Required by Parcelable for rebuilding instances from a Parcel.
		 */
		public static final Parcelable.Creator<ProcessInfo> CREATOR = new Parcelable.Creator<ProcessInfo>()
		{
			@Override
			public ProcessInfo createFromParcel(Parcel in)
			{
				return new ProcessInfo(in);
			}

			@Override
			public ProcessInfo[] newArray(int size)
			{
				return new ProcessInfo[size];
			}
		};
	}
	
	/** 
	Returns the list of processes running that have app id, with exclusions, 
	read from the toolbox ps output.
	*/
	public String[] getRunningAppsInfo_toolbox(Context context, String[] exclusions, int filter)
	{
		// The column flags produce the layout the ProcessInfo parser expects.
		String cmdOutput = LibFile.shExec("toolbox ps -p -P -x -c");
		// A failed command returns the LibFile.ERR marker, and the method falls back to the
		// ActivityManager list.
		if (cmdOutput.equals(LibFile.ERR)) return getRunningAppsInfo_legacy(context, exclusions, filter);
		
		List<ProcessInfo> procs = new ArrayList<ProcessInfo>();
		// Rows whose parent is this app's own process, and the toolbox process itself, come from
		// running the command and are dropped.
		int oppid = android.os.Process.myPid();
		String rows[] = cmdOutput.split("\n");
		for (String row: rows)
		{
			try
			{
				// The header row fails integer parsing and is discarded by the catch, as is any
				// malformed row.
				ProcessInfo proc = new ProcessInfo(row);
				if (proc.user != null && proc.user.matches(APP_ID_PATTERN) && proc.ppid != oppid && (! "toolbox".equals(proc.processName))) procs.add(proc);
			}
			catch (Exception e) { /* null */ }
		}
		// No app rows at all also falls back to the legacy list.
		if (procs.isEmpty()) return getRunningAppsInfo_legacy(context, exclusions, filter);
		
		List<String> list = new ArrayList<String>();
		List<String> exclusionsList = new ArrayList<String>();
		Collections.addAll(exclusionsList, exclusions);
		PackageManager pm = context.getPackageManager();
		ActivityManager actvm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ProcessInfo proc: procs)
		{
			if (proc.processName == null || exclusionsList.contains(proc.processName)) continue;
			String fixedProcName;
			if (! proc.processName.contains(":")) fixedProcName = proc.processName;
			else fixedProcName = proc.processName.substring(0, proc.processName.lastIndexOf(":"));
			try
			{
				PackageInfo pkgInfo = pm.getPackageInfo(fixedProcName, PackageManager.GET_SERVICES);
				String appName = pm.getApplicationLabel(pkgInfo.applicationInfo).toString();
				boolean isSystemApp = false;
				if (filter >= 1)
				{
					// Unlike the legacy path, the prefix includes the trailing slash.
					isSystemApp = pkgInfo.applicationInfo.sourceDir.startsWith("/system/");
				}
				if (filter == 1)
				{
					if (pkgInfo.services == null || ! isSystemApp) isSystemApp = false;
				}
				if (! isSystemApp)
				{
					int[] pids = new int[1];
					pids[0] = proc.pid;
					Debug.MemoryInfo[] mem = actvm.getProcessMemoryInfo(pids);
					int memSum = mem[0].getTotalPss();
					// The last field is the ps policy column, an empty string when the row had no
					// policy column.
					String info = appName + ";" + fixedProcName + ";" + proc.pid + ";" + proc.uid + ";" + memSum + ";" + proc.policy;
					list.add(info);
				}
			}
			catch (PackageManager.NameNotFoundException ne) { /* null */ }
			catch (Exception e) { /* null */ }
		}
		String[] arr = list.toArray(new String[0]);
		Arrays.sort(arr, String.CASE_INSENSITIVE_ORDER);
		return arr;
	}
	
	/**
	Returns the list of processes running that have app id, with exclusions, 
	read from the running services of the ActivityManager.
	*/
	public String[] getRunningAppsInfo_services(Context context, String[] exclusions, int filter)
	{
		ActivityManager actvm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most 1000 running services.
		List<ActivityManager.RunningServiceInfo> procs = actvm.getRunningServices(1000);
		List<String> list = new ArrayList<String>();
		List<String> exclusionsList = new ArrayList<String>();
		Collections.addAll(exclusionsList, exclusions);
		PackageManager pm = context.getPackageManager();
		for (ActivityManager.RunningServiceInfo proc: procs)
		{
			if (exclusionsList.contains(proc.process)) continue;
			String fixedProcName;
			if (! proc.process.contains(":")) fixedProcName = proc.process;
			else fixedProcName = proc.process.substring(0, proc.process.lastIndexOf(":"));
			try
			{
				PackageInfo pkgInfo = pm.getPackageInfo(fixedProcName, PackageManager.GET_SERVICES);
				String appName = pm.getApplicationLabel(pkgInfo.applicationInfo).toString();
				boolean isSystemApp = false;
				if (filter >= 1)
				{
					isSystemApp = pkgInfo.applicationInfo.sourceDir.startsWith("/system");
				}
				if (filter == 1)
				{
					if (pkgInfo.services == null || ! isSystemApp) isSystemApp = false;
				}
				if (! isSystemApp)
				{
					int[] pids = new int[1];
					pids[0] = proc.pid;
					Debug.MemoryInfo[] mem = actvm.getProcessMemoryInfo(pids);
					int memSum = mem[0].getTotalPss();
					String info = appName + ";" + fixedProcName + ";" + proc.pid + ";" + proc.uid + ";" + memSum + ";"
							+ (proc.foreground ? "foreground" : "background");
					list.add(info);
				}
			}
			catch (PackageManager.NameNotFoundException ne) { /* null */ }
			catch (Exception e) { /* null */ }
			// Added whether or not the lookup succeeded, so a process hosting several services is
			// reported once.
			exclusionsList.add(proc.process);
		}
		String[] arr = list.toArray(new String[0]);
		Arrays.sort(arr, String.CASE_INSENSITIVE_ORDER);
		return arr;
	}
	
	/**
	Returns the list of apps recently used or running, with exclusions, 
	read from the usage statistics and the running tasks.
	*/
	public String[] getRunningAppsInfo_usagestats(Context context, String[] exclusions, int filter)
	{
		List<String> list = new ArrayList<String>();
		List<String> exclusionsList = new ArrayList<String>();
		Collections.addAll(exclusionsList, exclusions);
		final PackageManager pm = context.getPackageManager();
		UsageStatsManager usagm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		
		//UsageStatsManager
		long now = System.currentTimeMillis();
		// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int.
		final long usageStatsPastTime = now - 1000 * 60 * 60 * 24;
		final List<UsageStats> usageStats = usagm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, usageStatsPastTime, now);
		if (usageStats != null)
		{
			// Wall-clock time at boot: the current time minus the time elapsed since boot.
			final long deviceUpTime = now - SystemClock.elapsedRealtime();
			// Uses the later of the configured begin time and one day ago, so
			// setUsageStatsBeginTime can only narrow the window.
			final long statsBeginTime = (usageStatsBeginTime > usageStatsPastTime) ? usageStatsBeginTime : usageStatsPastTime;
			for (UsageStats item: usageStats)
			{
				if (item.getLastTimeStamp() < statsBeginTime) continue;
				// Skips packages last used before the device booted.
				if (item.getLastTimeStamp() - deviceUpTime <= 0) continue;
				String itemPkgName = item.getPackageName();
				if (exclusionsList.contains(itemPkgName)) continue;
				// Packages the system reports as inactive are left out.
				if (usagm.isAppInactive(itemPkgName)) continue;
				try
				{
					PackageInfo pkgInfo = pm.getPackageInfo(itemPkgName, PackageManager.GET_SERVICES);
					String appName = pm.getApplicationLabel(pkgInfo.applicationInfo).toString();
					boolean isSystemApp = false;
					if (filter >= 1)
					{
						isSystemApp = pkgInfo.applicationInfo.sourceDir.startsWith("/system/");
					}
					if (filter == 1)
					{
						if (pkgInfo.services == null || ! isSystemApp) isSystemApp = false;
					}
					if (! isSystemApp)
					{
						int size = 0;
						try
						{
							File f = new File(pkgInfo.applicationInfo.publicSourceDir);
							// Usage stats give no process, so the memory field instead holds the
							// APK size in kilobytes; it stays 0 if the file cannot be read.
							size = (int)(f.length() / 1024);
						}
						catch (Exception e2) { /* null */ }
						try
						{
							// Pid and state are "n/a", since no process is known for a usage-stats
							// entry.
							String info = appName + ";" + itemPkgName + ";" + "n/a" + ";" + pkgInfo.applicationInfo.uid + ";" + size + ";" + "n/a";
							list.add(info);
						}
						catch (Exception e) { /* null */ }
					}
				}
				catch (PackageManager.NameNotFoundException ne) { /* null */ }
				catch (Exception e) { /* null */ }
				// Marks the package as handled so later stats entries and the running-task pass
				// below skip it.
				exclusionsList.add(itemPkgName);
			}
		}
		
		//ActivityManager
		ActivityManager actvm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Second pass: apps with a running task that were not already listed from the usage
		// statistics.
		List<ActivityManager.RunningTaskInfo> tasks = actvm.getRunningTasks(1000);
		for (ActivityManager.RunningTaskInfo task: tasks)
		{
			String itemPkgName = null;
			if (task.topActivity != null) itemPkgName = task.topActivity.getPackageName();
			if (itemPkgName == null) continue;
			if (exclusionsList.contains(itemPkgName)) continue;
			try
			{
				PackageInfo pkgInfo = pm.getPackageInfo(itemPkgName, PackageManager.GET_SERVICES);
				String appName = pm.getApplicationLabel(pkgInfo.applicationInfo).toString();
				boolean isSystemApp = false;
				if (filter >= 1)
				{
					isSystemApp = pkgInfo.applicationInfo.sourceDir.startsWith("/system");
				}
				if (filter == 1)
				{
					if (pkgInfo.services == null || ! isSystemApp) isSystemApp = false;
				}
				if (! isSystemApp)
				{
					int size = 0;
					try
					{
						File f = new File(pkgInfo.applicationInfo.publicSourceDir);
						size = (int)(f.length() / 1024);
					}
					catch (Exception e2) { /* null */ }
					try
					{
						String info = appName + ";" + itemPkgName + ";" + "n/a" + ";" + pkgInfo.applicationInfo.uid + ";" + size + ";" + "n/a";
						list.add(info);
					}
					catch (Exception e) { /* null */ }
				}
			}
			catch (Exception e) { /* null */ }
			// Prevents a package with several tasks from being listed more than once.
			exclusionsList.add(itemPkgName);
		}
		
		String[] arr = list.toArray(new String[0]);
		Arrays.sort(arr, String.CASE_INSENSITIVE_ORDER);
		return arr;
	}
	
	
	/** Returns the list of services running. */
	public String[] getRunningServicesInfo(Context context)
	{
		int sdkVer = Build.VERSION.SDK_INT; 
		// SDK 25 and below read running services directly; later versions derive them from usage
		// statistics.
		if (sdkVer <= 25) return getRunningServicesInfo_services(context);
		else return getRunningServicesInfo_usagestats(context);
	}
	
	/** Returns the list of services running, read from the ActivityManager. */
	public String[] getRunningServicesInfo_services(Context context)
	{
		ActivityManager actvm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> procs = actvm.getRunningServices(1000);
		List<String> list = new ArrayList<String>();
		final PackageManager pm = context.getPackageManager();
		for (ActivityManager.RunningServiceInfo proc: procs)
		{
			// Services with no live process report pid 0 and are skipped.
			if (proc.pid <= 0) continue;
			try
			{
				// lastActivityTime is on the uptimeMillis clock, so both sides of the subtraction
				// use the same base.
				final long now = SystemClock.uptimeMillis();
				final long howlong = (now - proc.lastActivityTime) / 1000;
				String uptime = "";
				// Example: 93,784 s gives "1d ", then 26 - 24 = 2 gives "2h ", 184 / 60 = 3 gives
				// "3m ", and 4 gives "4s".
				if (howlong / 86400 > 0) { uptime += (howlong / 86400 + "d "); }
				uptime += (((howlong / 3600) - (howlong / 86400) * 24) + "h ");
				uptime += (((howlong % 3600) / 60) + "m ");
				uptime += ((howlong % 60) + "s");
				String pkgName = proc.service.getPackageName();
				String procName = proc.process;
				String svcName = proc.service.getClassName();
				// Keeps only the simple class name after the last dot.
				svcName = svcName.substring(svcName.lastIndexOf(".") + 1);
				try
				{
					PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
					// If the package can't be resolved, the process name stays in the label field.
					procName = pm.getApplicationLabel(pkgInfo.applicationInfo).toString();
				}
				catch (Exception e2) 
				{ 
					/* null */
				}
				// Fields are label;package;service;uptime;clientCount;pid.
				String info = procName + ";" + pkgName + ";" + svcName + ";"  + uptime + ";" + proc.clientCount + ";" + proc.pid;
				list.add(info);
			}
			catch (Exception e) { /* null */ }
		}
		String[] arr = list.toArray(new String[0]);
		Arrays.sort(arr, String.CASE_INSENSITIVE_ORDER);
		return arr;
	}
	
	/** Returns the list of services of recently used apps, read from the usage statistics. */
	public String[] getRunningServicesInfo_usagestats(Context context)
	{
		UsageStatsManager usagm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		//UsageStatsManager
		long now = System.currentTimeMillis();
		final long usageStatsPastTime = now - 1000 * 60 * 60 * 24;
		final List<UsageStats> usageStats = usagm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, usageStatsPastTime, now);
		// With no statistics available, the method falls back to the ActivityManager services
		// list.
		if (usageStats == null) return getRunningServicesInfo_services(context);
		
		List<String> list = new ArrayList<String>();
		// Starts empty; it only collects packages already reported so each one appears once.
		List<String> exclusionsList = new ArrayList<String>();
		PackageManager pm = context.getPackageManager();
		long deviceUpTime = now - SystemClock.elapsedRealtime();
		for (UsageStats item: usageStats)
		{
			// Entries last used before boot are skipped, which also keeps howlong positive.
			if (item.getLastTimeUsed() - deviceUpTime <= 0) continue;
			// Seconds from boot until the package was last used, formatted below the same way as
			// in the services method.
			final long howlong = (item.getLastTimeUsed() - deviceUpTime) / 1000;
			String uptime = "";
			if (howlong / 86400 > 0) { uptime += (howlong / 86400 + "d "); }
			uptime += (((howlong / 3600) - (howlong / 86400) * 24) + "h ");
			uptime += (((howlong % 3600) / 60) + "m ");
			uptime += ((howlong % 60) + "s");
			String itemPkgName = item.getPackageName();
			if (exclusionsList.contains(itemPkgName)) continue;
			if (usagm.isAppInactive(itemPkgName)) continue;
			try
			{
				PackageInfo pkgInfo = pm.getPackageInfo(itemPkgName, PackageManager.GET_SERVICES);
				String appName = pm.getApplicationLabel(pkgInfo.applicationInfo).toString();
				// A null services array throws here and the catch skips the package without adding
				// it to exclusions.
				if (pkgInfo.services.length > 0)
				{
					// Only the first declared service is named; the count field holds how many
					// services the package declares.
					String svcName = pkgInfo.services[0].name;
					svcName = svcName.substring(svcName.lastIndexOf(".") + 1);
					String info = appName + ";" + itemPkgName + ";" + svcName + ";" + uptime + ";" + pkgInfo.services.length + ";" + "n/a";
					list.add(info);
				}
				exclusionsList.add(itemPkgName);
			}
			catch (Exception e) { /* null */ }
		}
 		String[] arr = list.toArray(new String[0]);
		Arrays.sort(arr, String.CASE_INSENSITIVE_ORDER);
		return arr;
	}
	
}
