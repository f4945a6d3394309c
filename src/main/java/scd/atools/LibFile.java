/*
 * Gives the app one static toolbox for file work over three routes: a long-lived shell process
 * (sh, or su when root is granted), the Storage Access Framework through persisted tree grants,
 * and an Apache Commons Net FTP session. Commands go to the shared shell through shRaw, which
 * wraps each one and reads output up to an end marker carrying the exit code; listings from every
 * route become FileItem lists ordered by sortList. Search and folder counting run on threads of
 * their own, while copy and ftpDelete run on the caller's thread; all of them report through
 * Handler messages. The shell, the FTP client, the busybox prefix and the stop flags are static
 * and shared by all callers. shOpen(true) must run before root-only paths work, and ftpConnect
 * must succeed before any FTP call.
 */
package scd.atools;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;
import androidx.documentfile.provider.DocumentFile;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Static file helpers: one persistent shell session (sh or su), folder listings, search, storage
 * volumes, SAF trees, copy and the FTP session. Paths of the FTP server start with "[FTP]".
 * Listings are sorted with folders first, then by sortMode: 0 name, 1 name descending, 2 newest,
 * 3 oldest, 4 largest, 5 smallest.
 */
public class LibFile {

	/** Failure result of shExec, rtExec and shReadFromFile: no space and no newline in it. */
	public static final String ERR = "#ERR#";
	/**
	 * Authority of the external storage documents provider; treePath, findFilePathFromUri and
	 * getRootTreeUriFromVolumeId only map Uris of this authority to file paths.
	 */
	private static final String EXT_AUTH = "com.android.externalstorage.documents";
	/**
	 * shRaw prints this text and then the exit code on a line of its own after each command, and
	 * it stops reading at the first line that starts with it.
	 */
	private static final String MARK = "@LIBFILE_END@";

	public static boolean BUSY = false;
	/**
	 * Set only by shOpen after su answered uid=0, and cleared by shClose; fGetFileType,
	 * shRemountDirFS, getFileAccessMode and shSearchFile take their root branch on it.
	 */
	public static boolean ROOT = false;
	/** Busybox prefix with its trailing space, or "" to use the device's own tools. */
	public static String bb = "";

	/**
	 * Read by copy, copyDir, copyToSAF, safCopyTree, ftpDownload and ftpUpload; no method here
	 * sets it back to false, so after a stop it stays set until the caller clears it.
	 */
	public static volatile boolean stopCopy = false;
	/**
	 * Reset by getDirInfo(path, h) and checked only by the walk that has a Handler, so the
	 * one-argument getDirInfo always runs to the end.
	 */
	public static volatile boolean stopDirInfo = false;
	public static volatile boolean stopLoading = false;
	/**
	 * Reset when shSearchFile or safSearchFile starts; the find loop checks it before each output
	 * line, and safSearch checks it before each document.
	 */
	public static volatile boolean stopSearch = false;
	/**
	 * Reset by ftpDelete and checked before each path and each folder entry in ftpDeleteTree.
	 */
	public static volatile boolean stopFtpDel = false;

	/**
	 * The one live FTP session, set only by a successful ftpConnect and nulled by ftpDisconnect
	 * and ftpReconnect; the FTP helpers wrap their calls in catch blocks, so a missing session
	 * comes back as false, null or an error text.
	 */
	public static FTPClient ftpClient = null;
	/**
	 * Connection values read by ftpConnect, and so by ftpReconnect; a port of zero or below makes
	 * ftpConnect use the client's default port.
	 */
	public static String ftpHost = "";
	public static String ftpId = "";
	public static String ftpPw = "";
	public static int ftpPort = -1;
	public static boolean ftpIsFtps = false;

	/**
	 * Volatile so shIsOpen can read it without the class lock; shIn and shOut are the streams of
	 * this process, set together in shStart and cleared together in shClose.
	 */
	private static volatile Process shProc = null;
	private static OutputStream shIn = null;
	private static Reader shOut = null;
	/**
	 * Remembered by shRemountDirFS only after a remount worked, so shRestoreDirFS can put back the
	 * earlier mode; shRemountDirFS clears mountPoint on entry, so a second call before the restore
	 * drops the record of the first remount.
	 */
	private static String mountPoint = null;
	private static String mountMode = null;

/*
============================================================
SHELL
============================================================
*/

	/**
	 * Opens the shared shell unless one is open: su when root is asked and "id" answers uid=0
	 * (ROOT is then true), sh otherwise.
	 */
	public static void shOpen(boolean root) {
		// First check without the lock for the common case; the second check inside the lock stops
		// two threads from each starting a shell.
		if (shIsOpen()) return;
		synchronized (LibFile.class) {
			if (shIsOpen()) return;
			ROOT = false;
			// Starting su can succeed as a process without granting root, so the "id" reply
			// decides; the 30-second bound makes shRaw close a shell that never answers instead of
			// blocking here.
			if (root && shStart("su")) {
				String id = shRaw("id", 30000);
				// Only a root shell prints uid=0; otherwise the su process is closed and ROOT
				// stays false, so the plain sh below starts.
				if (id != null && id.contains("uid=0")) ROOT = true;
				else shClose();
			}
			// When even sh cannot start, shProc stays null and later calls through shRaw give
			// null, which shExec turns into ERR.
			if (!ROOT) shStart("sh");
		}
	}

	/**
	 * Takes the same class lock as shOpen, shExec and shReadFromFile, so it cannot cut into a
	 * command that is being run and read.
	 */
	public static synchronized void shClose() {
		if (shProc != null) {
			try {
				// Asks the shell to end by itself before destroy; write errors are ignored because
				// the pipe may already be closed.
				shIn.write("exit\n".getBytes());
				shIn.flush();
			} catch (Exception e) {}
			shProc.destroy();
		}
		shProc = null;
		shIn = null;
		shOut = null;
		ROOT = false;
	}

	/**
	 * Copies the volatile field once so a shClose on another thread cannot null it between the
	 * check and the exitValue call.
	 */
	public static boolean shIsOpen() {
		Process p = shProc;
		if (p == null) return false;
		try {
			// exitValue throws IllegalThreadStateException while the process still runs, so a
			// returned value means the shell has ended.
			p.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}
	}

	/** Runs cmd in the shared shell (a plain sh is opened when none is): stdout without its final newlines, or ERR. */
	public static synchronized String shExec(String cmd) {
		// Opens only a plain sh; root work needs shOpen(true) first.
		if (!shIsOpen()) shOpen(false);
		// A wait of 0 reads with no time bound until the end marker arrives.
		String out = shRaw(cmd, 0);
		// trimEnd removes every trailing newline, so output "a\nb\n\n" comes back as "a\nb".
		return out == null ? ERR : trimEnd(out);
	}

	/** Runs cmd once in its own sh: stdout without its final newlines, or ERR. */
	public static String rtExec(String cmd) {
		// Uses a separate process, so it neither needs nor holds the class lock of the shared
		// shell and never runs as root.
		try {
			Process p = Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
			p.getOutputStream().close();
			// stderr is read away on a daemon thread so a full error pipe cannot stall the child
			// while stdout is read to the end.
			drain(p.getErrorStream());
			String out = new String(readAll(p.getInputStream()), "UTF-8");
			// stdout is read completely before waitFor; a non-zero exit gives ERR even when output
			// was printed.
			return p.waitFor() == 0 ? trimEnd(out) : ERR;
		} catch (Exception e) {
			return ERR;
		}
	}

	/** Whole content of the file through the shell (root when open as root), or ERR. */
	public static synchronized String shReadFromFile(String path) {
		if (!shIsOpen()) shOpen(false);
		// Unlike shExec the result is not trimmed: shRaw strips only the newline its own echo
		// adds, so the file's trailing newlines are kept.
		String out = shRaw(bb + "cat " + quote(path), 0);
		return out == null ? ERR : out;
	}

	/** Writes text through the shell, by way of a temporary file the shell copies with cat. */
	public static boolean shWriteToFile(String path, String text, boolean append) {
		File tmp = null;
		try {
			// The text goes through a file rather than into the command line, so its size and its
			// quotes play no part; the shell, possibly root, then copies it where the app may not
			// write directly.
			tmp = File.createTempFile("libfile", ".txt");
			OutputStream os = new FileOutputStream(tmp);
			os.write(text.getBytes("UTF-8"));
			os.close();
			// ">>" appends to the target while ">" truncates it first; both paths are
			// single-quoted.
			return !shExec(bb + "cat " + quote(tmp.getPath()) + (append ? " >> " : " > ") + quote(path)).equals(ERR);
		} catch (Exception e) {
			return false;
		} finally {
			// The temporary file is removed in every case, failures included.
			if (tmp != null) tmp.delete();
		}
	}

	/** With root, remounts the filesystem holding dir with mode ("rw"/"ro") when it differs; shRestoreDirFS undoes it. */
	public static void shRemountDirFS(String dir, String mode) {
		// Cleared first so that an early return below leaves shRestoreDirFS with nothing to undo.
		mountPoint = null;
		if (!ROOT || dir == null) return;
		String[][] fs = shGetFilesystemInfo(false);
		if (fs == null) return;
		String best = null, cur = null;
		String d = addSlash(dir);
		for (String[] row : fs) {
			// Picks the longest mount point that prefixes dir, with slashes added so "/sys" cannot
			// match "/system/app"; for "/system/app" both "/" and "/system" match and "/system"
			// wins. With ">=" a later /proc/mounts row for the same point replaces an earlier one.
			if (d.startsWith(addSlash(row[1])) && (best == null || row[1].length() >= best.length())) {
				best = row[1];
				cur = row[3];
			}
		}
		// Already in the wanted mode, or not found: nothing is remounted and the restore stays a
		// no-op.
		if (best == null || mode.equals(cur)) return;
		if (!shExec(bb + "mount -o remount," + mode + " " + quote(best)).equals(ERR)) {
			mountPoint = best;
			mountMode = cur;
		}
	}

	public static void shRestoreDirFS() {
		// Needs ROOT still set; after shClose the remount is skipped, but the record is dropped
		// either way.
		if (mountPoint != null && ROOT) shExec(bb + "mount -o remount," + mountMode + " " + quote(mountPoint));
		mountPoint = null;
	}

	/** Rows {device, mount point, type, "rw"|"ro"} of the mounted filesystems (only /dev devices when devOnly), or null. */
	public static String[][] shGetFilesystemInfo(boolean devOnly) {
		// Each /proc/mounts line holds device, mount point, type and options, then two numbers.
		String out = shExec(bb + "cat /proc/mounts");
		if (out.equals(ERR)) return null;
		ArrayList<String[]> rows = new ArrayList<>();
		for (String line : out.split("\n")) {
			String[] f = line.trim().split("\\s+");
			// Lines with fewer than four fields are skipped, and with devOnly so are devices
			// outside /dev.
			if (f.length < 4 || (devOnly && !f[0].startsWith("/dev/"))) continue;
			// Commas around the option list make "rw" match only as a whole option: "rw,relatime"
			// becomes ",rw,relatime," and gives "rw"; any list without it counts as "ro".
			String mode = ("," + f[3] + ",").contains(",rw,") ? "rw" : "ro";
			// /proc/mounts writes a space in a path as \040; only that escape is undone.
			rows.add(new String[] {f[0], f[1].replace("\\040", " "), f[2], mode});
		}
		// No matching rows give an empty array, not null.
		return rows.toArray(new String[0][]);
	}

	/** Sets bb to the busybox in the app's files folder, or "" when there is none. */
	public static void shUseBusyboxFile(Context context) {
		File f = new File(context.getFilesDir(), "busybox");
		// The trailing space lets bb be glued in front of a command: bb + "ls" becomes the busybox
		// path, a space, then "ls".
		bb = f.isFile() && f.canExecute() ? f.getAbsolutePath() + " " : "";
	}

	/**
	 * Lists dir through the shell's "ls -lA" (an FTP folder through the FTP session). pattern is a
	 * name glob (null for all); handler, when given, gets each item as message 0 while parsing.
	 * Returns an empty list when the folder cannot be listed.
	 */
	public static List<FileItem> shGetFileListDetailed(Context context, String dir, String pattern, Handler handler, int sortMode) {
		// The FTP route ignores pattern and handler and turns a failed listing into an empty list.
		if (isFtp(dir)) {
			List<FileItem> l = ftpGetFileList(dir, sortMode);
			return l == null ? new ArrayList<FileItem>() : l;
		}
		String out;
		// Without busybox the long-iso date form is tried first; if that ls rejects the option, a
		// plain "ls -lA" with its month-name dates is used, and parseLsLine reads both.
		if (bb.isEmpty()) {
			// The trailing slash makes ls list the contents of a linked folder rather than the
			// link itself.
			out = shExec("ls -lA --time-style=long-iso " + quote(addSlash(dir)));
			if (out.equals(ERR)) out = shExec("ls -lA " + quote(addSlash(dir)));
		} else out = shExec(bb + "ls -lA " + quote(addSlash(dir)));
		List<FileItem> list = new ArrayList<>();
		if (out.equals(ERR)) return list;
		// caseSense 1 gives a case-insensitive glob through namePattern; null and "*" mean no
		// filtering.
		Pattern p = pattern == null || pattern.equals("*") ? null : namePattern(pattern, 1, false);
		for (String line : out.split("\n")) {
			// Lines that are no entry, such as the "total" line, come back null and are skipped.
			FileItem item = parseLsLine(dir, line);
			if (item == null || (p != null && !p.matcher(item.name).matches())) continue;
			list.add(item);
			// Items are sent while parsing, so the handler sees them in ls order, before the sort
			// below.
			if (handler != null) Message.obtain(handler, 0, item).sendToTarget();
		}
		sortList(list, sortMode);
		return list;
	}

	/** One "ls -l" line into a FileItem (toybox/long-iso "yyyy-MM-dd HH:mm" or "Mon d HH:mm|yyyy" dates), null for other lines. */
	static FileItem parseLsLine(String dir, String line) {
		// One-element array used as a cursor that token moves forward through the line.
		int[] pos = {0};
		String perm = token(line, pos);
		// The first token must look like a mode string of at least ten characters starting with a
		// type letter; a line like "total 24" fails here.
		if (perm == null || perm.length() < 10 || "dlcbps-".indexOf(perm.charAt(0)) < 0) return null;
		token(line, pos); // links
		String uid = token(line, pos);
		String gid = token(line, pos);
		String size = token(line, pos);
		// Device files show "major, minor" in the size column; the token ending with a comma is
		// the major number, and the next token, the minor number, is what gets parsed as size.
		if (size != null && size.endsWith(",")) size = token(line, pos); // device: major, minor
		String date = token(line, pos);
		if (date == null) return null;
		String time = token(line, pos);
		// Without a year-month-day date, ls gave month, day and then a time or a year: the first
		// two join as the date text and the third becomes the time.
		if (!date.matches("\\d{4}-\\d\\d-\\d\\d")) {
			String yt = token(line, pos);
			date = date + " " + time;
			time = yt;
		}
		// The name starts one character after the cursor, skipping the single space before it; a
		// line that ends right after the time yields no name and is dropped.
		if (time == null || pos[0] + 1 > line.length()) return null;
		// The rest of the line is taken whole, so spaces inside names are kept.
		String name = line.substring(pos[0] + 1);
		FileItem item = new FileItem();
		char t = perm.charAt(0);
		// Types other than folders and links (character and block devices, pipes, sockets) are all
		// shown as "-".
		item.type = t == 'd' ? "d" : (t == 'l' ? "l" : "-");
		if (t == 'l') {
			int a = name.indexOf(" -> ");
			if (a >= 0) {
				// For links, ls prints "name -> target"; the target goes to link and only the name
				// part is kept.
				item.link = name.substring(a + 4);
				name = name.substring(0, a);
			}
		}
		if (name.equals(".") || name.equals("..")) return null;
		item.name = name;
		item.path = addSlash(dir) + name;
		item.perm = perm;
		item.uid = uid;
		item.gid = gid;
		try {
			// A size that does not parse leaves the FileItem's default value.
			item.size = Long.parseLong(size);
		} catch (Exception e) {}
		// The date stays as text; itemTime parses it only when sorting by time.
		item.timeStr = date + " " + time;
		// 10 marks an item reached through java.io or the shell, the same code getFileAccessMode
		// uses, against 20 for SAF items.
		item.mode = 10;
		return item;
	}

	/**
	 * Skips spaces, returns the next run of non-space characters and leaves the cursor on the
	 * space after it; null when only spaces remain.
	 */
	private static String token(String s, int[] pos) {
		int i = pos[0];
		while (i < s.length() && s.charAt(i) == ' ') i++;
		if (i >= s.length()) return null;
		int j = s.indexOf(' ', i);
		if (j < 0) j = s.length();
		pos[0] = j;
		return s.substring(i, j);
	}

	/**
	 * Searches dir (and its subfolders) for names matching pattern (a part of the name, a glob
	 * with * or ?, or a regex) on a thread of its own. caseSense 2 matches case. Messages: 0 a
	 * match's path, 1 the folder being scanned, 2 the end with the match count as text.
	 */
	public static void shSearchFile(Context context, final String dir, String pattern, int caseSense, final boolean subDirs, boolean regex, final Handler h) {
		// Reset before the thread starts, so a stop left from an earlier search cannot end this
		// one.
		stopSearch = false;
		// Compiled on the caller's thread, so an invalid regex throws to the caller before any
		// thread or process starts.
		final Pattern p = namePattern(pattern, caseSense, regex);
		new Thread() {
			public void run() {
				int count = 0;
				Process proc = null;
				try {
					// -mindepth 1 leaves out dir itself and -maxdepth 1 keeps to its direct
					// children; find's errors are discarded.
					String cmd = bb + "find " + quote(remSlash(dir)) + " -mindepth 1" + (subDirs ? "" : " -maxdepth 1") + " 2>/dev/null";
					// With root, su reads the command on stdin, and "exec" replaces its shell with
					// find, so the output is find's alone; a separate process keeps this long run
					// off the shared shell and its lock.
					if (ROOT) {
						proc = Runtime.getRuntime().exec("su");
						proc.getOutputStream().write(("exec " + cmd + "\n").getBytes("UTF-8"));
					} else proc = Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
					// Closing stdin ends su's input after the one command, and lets sh -c see end
					// of input.
					proc.getOutputStream().close();
					drain(proc.getErrorStream());
					BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-8"));
					String line, folder = "";
					long shown = 0;
					while (!stopSearch && (line = r.readLine()) != null) {
						String parent = remSlash(pathOnly(line));
						// The scanned-folder message is sent only when the folder changes and at
						// least 100 ms have passed since the last one, so the handler is not
						// flooded.
						if (!parent.equals(folder) && System.currentTimeMillis() - shown > 100) {
							folder = parent;
							shown = System.currentTimeMillis();
							Message.obtain(h, 1, folder).sendToTarget();
						}
						// Only the last path element is matched, not the whole path.
						if (p.matcher(nameOnly(line)).matches()) {
							count++;
							Message.obtain(h, 0, line).sendToTarget();
						}
					}
				} catch (Exception e) {
				} finally {
					// destroy also ends a find still running when stopSearch left the loop early.
					if (proc != null) proc.destroy();
				}
				// Message 2 is sent in every case, after errors too, with the matches counted so
				// far.
				Message.obtain(h, 2, String.valueOf(count)).sendToTarget();
			}
		}.start();
	}

	/**
	 * Same message codes and stop flag as shSearchFile, but walks the documents of the granted
	 * tree holding dir through safSearch; without a grant or a document it only sends message 2
	 * with count 0.
	 */
	public static void safSearchFile(final Context context, final String dir, String pattern, int caseSense, final boolean subDirs, boolean regex, final Handler h) {
		stopSearch = false;
		final Pattern p = namePattern(pattern, caseSense, regex);
		new Thread() {
			public void run() {
				int count = 0;
				try {
					DocumentFile d = findDocumentFile(context, findTreeUriFromFilePath(context, dir), dir);
					if (d != null) count = safSearch(d, remSlash(dir), p, subDirs, h);
				} catch (Exception e) {}
				Message.obtain(h, 2, String.valueOf(count)).sendToTarget();
			}
		}.start();
	}

	/**
	 * Depth-first walk that sends message 1 for each folder entered, with no time throttle, and
	 * returns the matches found in this folder and below; matching folders are reported and still
	 * searched.
	 */
	private static int safSearch(DocumentFile d, String path, Pattern p, boolean subDirs, Handler h) {
		int count = 0;
		Message.obtain(h, 1, path).sendToTarget();
		for (DocumentFile f : d.listFiles()) {
			if (stopSearch) break;
			// Paths are rebuilt from document names, so they read like file paths, not Uris.
			String fp = addSlash(path) + f.getName();
			if (p.matcher(f.getName()).matches()) {
				count++;
				Message.obtain(h, 0, fp).sendToTarget();
			}
			if (subDirs && f.isDirectory()) count += safSearch(f, fp, p, true, h);
		}
		return count;
	}

	/**
	 * Turns the user's text into a regex that must match the whole name: regex as given; a glob
	 * such as "a*.txt" becomes \Qa\E.*\Q.txt\E; plain text "ab" becomes .*\Qab\E.*, matching any
	 * name that contains it.
	 */
	private static Pattern namePattern(String pattern, int caseSense, boolean regex) {
		String re;
		if (regex) re = pattern;
		else if (pattern.contains("*") || pattern.contains("?")) {
			StringBuilder sb = new StringBuilder();
			// Lookbehind and lookahead split around each * and ? without consuming them, so
			// "a*.txt" splits into "a", "*", ".txt".
			for (String part : pattern.split("((?<=[*?])|(?=[*?]))")) {
				sb.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
			}
			re = sb.toString();
		} else re = ".*" + Pattern.quote(pattern) + ".*";
		// Only caseSense 2 keeps case; every other value ignores case, Unicode letters included.
		// DOTALL lets "*" also span newline characters in names.
		return Pattern.compile(re, caseSense == 2 ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	private static boolean shStart(String cmd) {
		try {
			// exec(String) splits cmd on spaces, so "su" and "sh" start with no arguments and read
			// commands from stdin.
			shProc = Runtime.getRuntime().exec(cmd);
			shIn = shProc.getOutputStream();
			shOut = new BufferedReader(new InputStreamReader(shProc.getInputStream(), "UTF-8"));
			// stderr is drained so a full error pipe cannot block the shell; shRaw discards stderr
			// anyway.
			drain(shProc.getErrorStream());
			return true;
		} catch (Exception e) {
			// On failure shProc stays null, so shIsOpen reports no shell.
			shProc = null;
			return false;
		}
	}

	/** Exact stdout of cmd in the open shell, or null on a non-zero exit or a dead shell. waitMs > 0 bounds the wait for the first output. */
	private static String shRaw(String cmd, long waitMs) {
		// Returns null when no shell has been started.
		if (shProc == null) return null;
		try {
			// Braces group the command so both redirections cover all of it; stdin from /dev/null
			// keeps it from consuming later commands from the shared pipe. The exit code is saved,
			// then echo adds a newline so the marker starts a line even when output lacks one:
			// "echo hi" yields "hi\n", "\n", then the marker and 0.
			shIn.write(("{ " + cmd + "\n} </dev/null 2>/dev/null; LIBFILE_RC=$?; echo; echo " + MARK + "$LIBFILE_RC\n").getBytes("UTF-8"));
			shIn.flush();
			// Only a positive wait polls every 50 ms for the first character; a shell silent until
			// the deadline is closed and null returned.
			if (waitMs > 0) {
				long end = System.currentTimeMillis() + waitMs;
				while (!shOut.ready() && shIsOpen() && System.currentTimeMillis() < end) Thread.sleep(50);
				if (!shOut.ready()) {
					shClose();
					return null;
				}
			}
			StringBuilder sb = new StringBuilder();
			int lineStart = 0;
			int c;
			while ((c = shOut.read()) != -1) {
				sb.append((char) c);
				if (c != '\n') continue;
				// The marker counts only at the start of a line, after a newline has been read.
				if (sb.indexOf(MARK, lineStart) == lineStart) {
					String rc = sb.substring(lineStart + MARK.length(), sb.length() - 1).trim();
					// Everything before the marker line, minus the newline the added echo wrote:
					// for "hi\n\n" plus the marker, lineStart is 4 and the result is "hi\n". A
					// non-zero code discards the output and gives null.
					return rc.equals("0") ? sb.substring(0, Math.max(0, lineStart - 1)) : null;
				}
				lineStart = sb.length();
			}
		} catch (Exception e) {}
		// End of stream or an exception means the shell is gone: it is closed, ROOT is cleared and
		// the next shExec opens a plain sh.
		shClose();
		return null;
	}

	private static void drain(final InputStream is) {
		Thread t = new Thread() {
			public void run() {
				try {
					byte[] b = new byte[1024];
					while (is.read(b) >= 0) {}
				} catch (Exception e) {}
			}
		};
		// Daemon thread, so it never keeps the VM alive; it reads and discards until end of
		// stream.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Reads to the end of the stream and closes it, so callers pass ownership of the stream.
	 */
	private static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = is.read(b)) >= 0) bos.write(b, 0, n);
		is.close();
		return bos.toByteArray();
	}

	private static String trimEnd(String s) {
		int e = s.length();
		while (e > 0 && (s.charAt(e - 1) == '\n' || s.charAt(e - 1) == '\r')) e--;
		return s.substring(0, e);
	}

	private static String quote(String s) {
		// Single quotes stop all shell expansion; each inner quote becomes '\'' (close, escaped
		// quote, reopen), so it's turns into 'it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

/*
============================================================
FILES (shell / java.io)
============================================================
*/

	/** "d", "-" or "l" (a link itself); "-" for a path that does not exist. */
	public static String fGetFileType(String path) {
		File f = new File(path);
		try {
			// Resolves the parent but not the last element: for a file x in a linked folder, the
			// parent is made canonical and x appended, so only a link at x itself makes the
			// canonical path differ from this plain path and returns "l".
			File parent = f.getAbsoluteFile().getParentFile();
			if (parent != null) {
				File plain = new File(parent.getCanonicalFile(), f.getName());
				if (!plain.getCanonicalPath().equals(plain.getPath())) return "l";
			}
			// isDirectory follows links, which is why the link test above comes first.
			if (f.isDirectory()) return "d";
			if (f.exists()) return "-";
		} catch (Exception e) {}
		// java.io threw, so the path cannot be inspected; without root it is reported as "-".
		if (!ROOT) return "-";
		// -L is tested before -d, so a link to a folder reports "l"; any other output, ERR
		// included, gives "-".
		String t = shExec("if [ -L " + quote(path) + " ]; then echo l; elif [ -d " + quote(path) + " ]; then echo d; else echo -; fi");
		return t.equals("l") || t.equals("d") ? t : "-";
	}

	/** The path a link leads to (the path itself when it is no link). */
	public static String getFileLink(String path) {
		try {
			// getCanonicalPath resolves links in every element of the path; readlink -f runs only
			// when that throws.
			return new File(path).getCanonicalPath();
		} catch (Exception e) {
			String out = shExec(bb + "readlink -f " + quote(path));
			return out.equals(ERR) ? path : out;
		}
	}

	/** perms as "rwxr-x---" (an FTP path by SITE CHMOD). */
	public static boolean setFilePerm(String path, String perms) {
		// The numeric form feeds both routes; for FTP only the last three digits are sent, so
		// "4755" goes out as "755".
		String num = numericPermissionString(perms);
		if (isFtp(path)) {
			try {
				return ftpClient.sendSiteCommand("CHMOD " + num.substring(num.length() - 3) + " " + ftpPath(path));
			} catch (Exception e) {
				return false;
			}
		}
		return !shExec(bb + "chmod " + num + " " + quote(path)).equals(ERR);
	}

	public static boolean setFileOwner(String path, String owner, String group) {
		if (isFtp(path)) return false;
		// Owner and group go as one quoted "owner:group" argument; FTP paths are not supported and
		// give false.
		return !shExec(bb + "chown " + quote(owner + ":" + group) + " " + quote(path)).equals(ERR);
	}

	/** "rwxr-x---" (or with a leading type letter, s/S/t/T bits) into "750" / "4755". */
	public static String numericPermissionString(String perms) {
		// Keeping the last nine characters drops a leading type letter: "drwxr-x---" becomes
		// "rwxr-x---".
		if (perms.length() > 9) perms = perms.substring(perms.length() - 9);
		int special = 0;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			int v = 0;
			String g = perms.substring(i * 3, i * 3 + 3);
			if (g.charAt(0) == 'r') v += 4;
			if (g.charAt(1) == 'w') v += 2;
			char x = g.charAt(2);
			// s and t in the execute slot also mean x is set, while S and T mean the special bit
			// without x.
			if (x == 'x' || x == 's' || x == 't') v += 1;
			// 4>>i weights the special bits 4 (owner, setuid), 2 (group, setgid) and 1 (others,
			// sticky): "rwsr-xr-x" gives special 4 and digits 7, 5, 5, so "4755".
			if (x == 's' || x == 'S' || x == 't' || x == 'T') special += 4 >> i;
			sb.append(v);
		}
		return special > 0 ? special + sb.toString() : sb.toString();
	}

	/** {folders, files} under path (a file gives {0, 1}). */
	public static int[] getDirInfo(String path) {
		// c holds folders, files and bytes; without a Handler there is no progress and no stop
		// check. A file, or a path that does not exist, counts as one file, giving {0, 1}.
		long[] c = new long[3];
		dirWalk(new File(path), c, null);
		return new int[] {(int) c[0], (int) c[1]};
	}

	/** Counts folders, files and bytes under path on a thread: message 0 running (arg1 folders, arg2 files, obj Long bytes), 1 final, 2 not available. Stops on stopDirInfo. */
	public static void getDirInfo(final String path, final Handler h) {
		stopDirInfo = false;
		new Thread() {
			public void run() {
				File f = new File(path);
				// FTP paths, non-folders and folders java.io cannot list get message 2 and no
				// walk.
				if (isFtp(path) || !f.isDirectory() || f.listFiles() == null) {
					Message.obtain(h, 2).sendToTarget();
					return;
				}
				// c[3] holds the time of the last progress message; starting at 0 makes the first
				// item send one at once.
				long[] c = new long[4];
				dirWalk(f, c, h);
				// The final totals are sent after a stop as well, with the counts reached so far.
				Message.obtain(h, 1, (int) c[0], (int) c[1], c[2]).sendToTarget();
			}
		}.start();
	}

	private static void dirWalk(File f, long[] c, Handler h) {
		// listFiles gives null for files and for folders java.io cannot read; either way the path
		// is counted as one file with its length.
		File[] list = f.isDirectory() ? f.listFiles() : null;
		if (list == null) {
			c[1]++;
			c[2] += f.length();
			return;
		}
		for (File s : list) {
			if (h != null && stopDirInfo) return;
			// isDirectory follows links, so the fGetFileType check counts a link to a folder as a
			// file instead of walking into it, which keeps link loops from recursing.
			if (s.isDirectory() && fGetFileType(s.getPath()).equals("d")) {
				c[0]++;
				dirWalk(s, c, h);
			} else {
				c[1]++;
				c[2] += s.length();
			}
			// Progress goes out at most once every 200 ms.
			if (h != null && System.currentTimeMillis() - c[3] > 200) {
				c[3] = System.currentTimeMillis();
				Message.obtain(h, 0, (int) c[0], (int) c[1], c[2]).sendToTarget();
			}
		}
	}

	/**
	 * Copies srcs (folders end with "/") into destDir on the calling thread: shell cp between
	 * folders (a folder file by file), upload/download when one side is FTP. Messages: 0 the item
	 * (obj) with arg1 its number of arg2, 1 done, 3 an error text. Stops before the next item or
	 * folder file on stopCopy.
	 */
	public static void copy(Context context, String[] srcs, String destDir, Handler h) {
		// A slash is ensured so names can be appended directly.
		destDir = addSlash(destDir);
		File tmp = null;
		for (int i = 0; i < srcs.length; i++) {
			if (stopCopy) break;
			String src = srcs[i];
			// A trailing "/" is what marks a source as a folder, and it is removed before the path
			// is used.
			boolean isDir = src.endsWith("/");
			String name = nameOnly(src);
			Message.obtain(h, 0, i + 1, srcs.length, (isDir ? "[DIR]  " : "[File]  ") + nameOnly(src, 20)).sendToTarget();
			String err = null;
			try {
				// FTP to FTP goes through one local temporary folder, made once for the whole
				// batch and removed at the end.
				if (isFtp(src) && isFtp(destDir)) {
					if (tmp == null) tmp = makeTempDir();
					err = ftpDownload(src, new File(tmp, name), isDir);
					if (err == null) err = ftpUpload(new File(tmp, name), ftpPath(destDir) + name);
				} else if (isFtp(src)) {
					err = ftpDownload(src, new File(destDir + name), isDir);
				} else if (isFtp(destDir)) {
					err = ftpUpload(new File(remSlash(src)), ftpPath(destDir) + name);
				} else if (isDir) {
					// Folders go through copyDir so the handler gets per-file progress and
					// stopCopy is checked between files.
					err = copyDir(remSlash(src), destDir + name, h);
				} else if (shExec(bb + "cp -R " + quote(remSlash(src)) + " " + quote(destDir)).equals(ERR)) {
					err = "Copy failed: " + name;
				}
			} catch (Exception e) {
				err = e.toString();
			}
			// The first error ends the whole batch: the temporary folder is removed and message 3
			// is sent instead of message 1.
			if (err != null) {
				deleteTree(tmp);
				Message.obtain(h, 3, err).sendToTarget();
				return;
			}
		}
		// Message 1 is also sent when stopCopy ended the loop early.
		deleteTree(tmp);
		Message.obtain(h, 1).sendToTarget();
	}

	/** Copies the folder src to dest one file at a time, checking stopCopy before each: message 0 names the file, arg1 its number of arg2. */
	private static String copyDir(String src, String dest, Handler h) {
		// Two find runs list the folders, src itself included, and every other entry.
		String dirs = shExec(bb + "find " + quote(src) + " -type d");
		String files = shExec(bb + "find " + quote(src) + " ! -type d");
		if (dirs.equals(ERR) || files.equals(ERR)) return "Copy failed: " + nameOnly(src);
		for (String d : dirs.split("\n")) {
			// Each folder is recreated at the same relative place: src "/a/b" and folder "/a/b/c"
			// give dest + "/c"; src itself gives dest.
			if (!d.isEmpty() && shExec(bb + "mkdir -p " + quote(dest + d.substring(src.length()))).equals(ERR)) return "Copy failed: " + nameOnly(d);
		}
		// Splitting an empty string gives one empty element, so empty find output is turned into
		// no files.
		String[] list = files.isEmpty() ? new String[0] : files.split("\n");
		for (int j = 0; j < list.length && !stopCopy; j++) {
			// Message 0 restarts its numbering per file of this folder, with arg2 the folder's
			// file count.
			Message.obtain(h, 0, j + 1, list.length, "[File]  " + nameOnly(list[j], 20)).sendToTarget();
			if (shExec(bb + "cp -R " + quote(list[j]) + " " + quote(dest + list[j].substring(src.length()))).equals(ERR)) return "Copy failed: " + nameOnly(list[j]);
		}
		return null;
	}

	/** As copy, into the SAF tree of destDir (sources are plain or FTP paths). */
	public static void copyToSAF(Context context, String[] srcs, String destDir, Handler h) {
		// The destination folder document is found or created through its grant; without one only
		// message 3 is sent.
		DocumentFile dd = getDocumentFile(context, remSlash(destDir), true);
		if (dd == null) {
			Message.obtain(h, 3, "No access: " + destDir).sendToTarget();
			return;
		}
		File tmp = null;
		for (int i = 0; i < srcs.length; i++) {
			if (stopCopy) break;
			String src = srcs[i];
			boolean isDir = src.endsWith("/");
			Message.obtain(h, 0, i + 1, srcs.length, (isDir ? "[DIR]  " : "[File]  ") + nameOnly(src, 20)).sendToTarget();
			String err = null;
			try {
				// Plain sources are read in place; FTP sources are first downloaded into the
				// shared temporary folder and copied from there.
				File f = new File(remSlash(src));
				if (isFtp(src)) {
					if (tmp == null) tmp = makeTempDir();
					f = new File(tmp, nameOnly(src));
					err = ftpDownload(src, f, isDir);
				}
				if (err == null && !safCopyTree(context, f, dd)) err = "Copy failed: " + f.getName();
			} catch (Exception e) {
				err = e.toString();
			}
			if (err != null) {
				deleteTree(tmp);
				Message.obtain(h, 3, err).sendToTarget();
				return;
			}
		}
		deleteTree(tmp);
		Message.obtain(h, 1).sendToTarget();
	}

	private static boolean safCopyTree(Context context, File f, DocumentFile dir) throws Exception {
		// A same-named entry in the target is merged into when it is a folder and deleted and
		// recreated when it is a file.
		DocumentFile d = dir.findFile(f.getName());
		if (f.isDirectory()) {
			if (d == null) d = dir.createDirectory(f.getName());
			if (d == null) return false;
			File[] list = f.listFiles();
			if (list != null) for (File s : list) {
				if (stopCopy) break;
				if (!safCopyTree(context, s, d)) return false;
			}
			return true;
		}
		if (d != null) d.delete();
		d = dir.createFile("application/octet-stream", f.getName());
		if (d == null) return false;
		// The input is opened first and closed again if the output cannot be opened; copyStream
		// then closes both.
		InputStream in = new FileInputStream(f);
		OutputStream out;
		try {
			out = context.getContentResolver().openOutputStream(d.getUri(), "w");
		} catch (Exception e) {
			in.close();
			throw e;
		}
		copyStream(in, out);
		return true;
	}

	/**
	 * Both streams are closed even when reading or writing fails, so callers hand over ownership.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws Exception {
		try {
			byte[] b = new byte[65536];
			int n;
			while ((n = in.read(b)) >= 0) out.write(b, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}

	private static File makeTempDir() throws Exception {
		// createTempFile reserves a unique name; the file is deleted and a folder of that name is
		// made in its place.
		File t = File.createTempFile("libfile", "");
		t.delete();
		t.mkdirs();
		return t;
	}

	private static void deleteTree(File f) {
		// Accepts null, so callers can pass a temporary folder that was never made.
		if (f == null) return;
		File[] list = f.listFiles();
		// Depth-first, since a folder can only be deleted once empty; listFiles gives null for
		// files.
		if (list != null) for (File s : list) deleteTree(s);
		f.delete();
	}

/*
============================================================
PATHS AND MISC
============================================================
*/

	public static boolean isFtp(String path) {
		// The prefix is five characters long, which is what ftpPath strips.
		return path != null && path.startsWith("[FTP]");
	}

	/** Last element of path; a trailing "/" is ignored. */
	public static String nameOnly(String path) {
		String p = remSlash(path);
		// "/" stays "/", "/a/b/" gives "b", and a path with no slash comes back whole.
		return p.equals("/") ? p : p.substring(p.lastIndexOf('/') + 1);
	}

	/** nameOnly cut to maxLen characters, ending with "..." when cut. */
	public static String nameOnly(String path, int maxLen) {
		String n = nameOnly(path);
		// With maxLen 20 a 25-character name keeps its first 17 characters plus "...", 20 in all.
		return n.length() <= maxLen ? n : n.substring(0, Math.max(0, maxLen - 3)) + "...";
	}

	/** Parent folder with a trailing "/": "/a/b/c.txt" and "/a/b/c/" give "/a/b/". */
	public static String pathOnly(String path) {
		String p = remSlash(path);
		// "/a" gives "/", and a path with no slash gives "".
		return p.substring(0, p.lastIndexOf('/') + 1);
	}

	public static String addSlash(String path) {
		return path.endsWith("/") ? path : path + "/";
	}

	public static String remSlash(String path) {
		String p = path;
		while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
		return p;
	}

	public static String readableSize(long size) {
		return readableSize(size, false);
	}

	/** 1536 gives "1.5 KiB"; with si 1500 gives "1.5 kB". */
	public static String readableSize(long size, boolean si) {
		int unit = si ? 1000 : 1024;
		if (size < unit) return size + " B";
		// The unit index comes from the logarithm: 1536 gives log base 1024 of about 1.06, so exp
		// 1 and prefix "Ki"; 1536/1024 prints as 1.5.
		int exp = (int) (Math.log(size) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		// String.format uses the default locale, so the decimal separator can be a comma.
		return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
	}

	/** MIME type by the name's extension, or def. */
	public static String getMimeType(String path, String def) {
		String name = nameOnly(path);
		int dot = name.lastIndexOf('.');
		if (dot < 0) return def;
		// The extension is lowercased; MimeTypeMap is asked first, then URLConnection's table,
		// then the apk type is added by hand.
		String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (mime == null) mime = URLConnection.guessContentTypeFromName(name.toLowerCase(Locale.ROOT));
		if (mime == null && ext.equals("apk")) mime = "application/vnd.android.package-archive";
		return mime == null ? def : mime;
	}

	/** The picture scaled to at most maxPx (cut to a centred square when square), turned upright by its EXIF when fixOrientation; null on failure. */
	public static Bitmap getThumbnail(Context context, String path, int maxPx, boolean square, boolean fixOrientation) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first decode reads only the size, no pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			if (o.outWidth <= 0 || o.outHeight <= 0) return null;
			int s = 1;
			while (Math.min(o.outWidth, o.outHeight) / (s * 2) >= maxPx) s *= 2;
			o = new BitmapFactory.Options();
			o.inSampleSize = s;
			Bitmap b = BitmapFactory.decodeFile(path, o);
			if (b == null) return null;
			int w = b.getWidth(), hh = b.getHeight();
			int x = 0, y = 0;
			if (square) {
				// Centred square: a 500x375 picture is cut to 375x375 starting at x 62.
				int m = Math.min(w, hh);
				x = (w - m) / 2;
				y = (hh - m) / 2;
				w = hh = m;
			}
			// The scale never exceeds 1, so small pictures are not enlarged: 375 with maxPx 200
			// scales by about 0.53.
			float scale = Math.min(1f, (float) maxPx / Math.max(w, hh));
			Matrix mx = new Matrix();
			mx.postScale(scale, scale);
			// Rotation is applied after the scale; EXIF values other than the three rotations,
			// such as mirroring, are left as they are.
			if (fixOrientation) {
				int or = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				if (or == ExifInterface.ORIENTATION_ROTATE_90) mx.postRotate(90);
				if (or == ExifInterface.ORIENTATION_ROTATE_180) mx.postRotate(180);
				if (or == ExifInterface.ORIENTATION_ROTATE_270) mx.postRotate(270);
			}
			return Bitmap.createBitmap(b, x, y, w, hh, mx, true);
		} catch (Throwable e) {
			return null;
		}
	}

	private static void sortList(List<FileItem> list, final int sortMode) {
		Collections.sort(list, new Comparator<FileItem>() {
			public int compare(FileItem a, FileItem b) {
				boolean da = "d".equals(a.type), db = "d".equals(b.type);
				// Folders come before everything else in every mode, before the mode's own order
				// is used.
				if (da != db) return da ? -1 : 1;
				int r;
				// Comparing b to a puts newer items first for mode 2; the odd modes 1, 3 and 5
				// negate the result below. Modes outside 0 to 5 sort by name ascending.
				if (sortMode == 2 || sortMode == 3) r = Long.compare(itemTime(b), itemTime(a));
				else if (sortMode == 4 || sortMode == 5) r = Long.compare(b.size, a.size);
				else r = a.name.compareToIgnoreCase(b.name);
				return (sortMode == 1 || sortMode == 3 || sortMode == 5) ? -r : r;
			}
		});
	}

	/**
	 * A set time wins; otherwise timeStr is parsed as year-month-day and hour-minute, then as ls's
	 * month-name form.
	 */
	private static long itemTime(FileItem i) {
		if (i.time > 0 || i.timeStr == null) return i.time;
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(i.timeStr).getTime();
		} catch (Exception e) {
			return lsShortTime(i.timeStr);
		}
	}

	private static long lsShortTime(String s) {
		try {
			// A trailing four-digit year means an older entry with no time of day.
			if (s.matches(".* \\d{4}")) return new SimpleDateFormat("MMM d yyyy", Locale.US).parse(s).getTime();
			Calendar now = Calendar.getInstance();
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat("MMM d HH:mm", Locale.US).parse(s));
			c.set(Calendar.YEAR, now.get(Calendar.YEAR));
			// The time form has no year: the current year is assumed and one year taken off when
			// that lands in the future, so entries from late in the previous year stay in the
			// past.
			if (c.after(now)) c.add(Calendar.YEAR, -1);
			return c.getTimeInMillis();
		} catch (Exception e) {
			// Unparsable text gives 0, so such items sort as the oldest.
			return 0;
		}
	}

/*
============================================================
STORAGE
============================================================
*/

	/** Primary external storage folder without a trailing "/". */
	public static String getExternalPrimaryStorageDir() {
		return remSlash(Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	/** The SD card root, or the primary storage folder when there is none. */
	public static String getExternalSecondaryStorageDir(Context context) {
		ArrayList<String> l = getExternalStorageDirectories(context);
		// Index 1 is the first volume after the primary one.
		return l.size() > 1 ? l.get(1) : l.get(0);
	}

	/** Primary storage first, then the roots of the other mounted volumes. */
	public static ArrayList<String> getExternalStorageDirectories(Context context) {
		ArrayList<String> list = new ArrayList<>();
		list.add(getExternalPrimaryStorageDir());
		File[] dirs = context.getExternalFilesDirs(null);
		// Entry 0 of getExternalFilesDirs is the primary volume and is skipped; null entries stand
		// for volumes not available and are skipped too.
		for (int i = 1; dirs != null && i < dirs.length; i++) {
			if (dirs[i] == null) continue;
			String p = dirs[i].getAbsolutePath();
			int a = p.indexOf("/Android/data/");
			// The volume root is the part before "/Android/data/"; a path without it is taken
			// whole.
			String root = a > 0 ? p.substring(0, a) : p;
			if (!list.contains(root)) list.add(root);
		}
		return list;
	}

	/** Root (no trailing "/") of the storage volume holding path, or null. */
	public static String getStorageRootDir(Context context, String path) {
		if (path == null) return null;
		ArrayList<String> roots = getExternalStorageDirectories(context);
		// From API 24 the StorageManager volumes are added as well; duplicates in the list do no
		// harm to the search below.
		if (Build.VERSION.SDK_INT >= 24) {
			try {
				StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
				for (StorageVolume v : sm.getStorageVolumes()) {
					String p = getVolumePath(v);
					if (p != null) roots.add(remSlash(p));
				}
			} catch (Exception e) {}
		}
		String best = null;
		for (String r : roots) {
			// "/" is skipped, otherwise every path would match it.
			if (r.equals("/")) continue;
			// The longest root that equals path or is followed by "/" wins, so
			// "/storage/ABCD-1234x" does not match "/storage/ABCD-1234".
			if ((path.equals(r) || path.startsWith(r + "/")) && (best == null || r.length() > best.length())) best = r;
		}
		return best;
	}

	/** {read, write} access of the volume at rootDir: 10 java.io/shell, 20 SAF. */
	public static int[] getFileAccessMode(String rootDir) {
		int[] mode = {10, 10};
		// With root, for the primary volume, or for a null root, both directions use java.io and
		// the shell.
		if (rootDir == null || ROOT || rootDir.equals(getExternalPrimaryStorageDir())) return mode;
		File f = new File(rootDir);
		// Otherwise java.io's own check decides each direction: a readable but read-only card root
		// gives {10, 20}.
		if (!f.canRead()) mode[0] = 20;
		if (!f.canWrite()) mode[1] = 20;
		return mode;
	}

	/**
	 * True when path can be used now. Otherwise asks through ActivityPerm (storage, all-files
	 * access or a SAF tree), with path as the extra data, and returns false.
	 */
	public static boolean checkStoragePermissions(Context context, String path, int requestCode) {
		String root = getStorageRootDir(context, path);
		// Paths outside every known volume need no storage permission here.
		if (root == null) return true;
		// From API 30 all-files access is checked per volume; below it, the write storage
		// permission is checked.
		if (Build.VERSION.SDK_INT >= 30) {
			if (!Environment.isExternalStorageManager(new File(root))) {
				ActivityPerm.requestManageStoragePermission(context, requestCode, path);
				return false;
			}
		} else if (!ActivityPerm.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ActivityPerm.requestStoragePermissions(context, requestCode, path);
			return false;
		}
		// SAF is needed when the volume is not writable, or from API 30 inside its Android/data
		// folder; appending "/" also matches the Android/data folder itself.
		boolean saf = getFileAccessMode(root)[1] == 20 || (Build.VERSION.SDK_INT >= 30
				&& (path + "/").startsWith(root + "/Android/data/"));
		// A persisted tree grant that covers the path satisfies the SAF case.
		if (saf && findTreeUriFromFilePath(context, path) == null) {
			ActivityPerm.requestSAFPermission(context, requestCode, path);
			return false;
		}
		return true;
	}

	/** Path of a volume (hidden getPath below API 30). */
	public static String getVolumePath(StorageVolume volume) {
		try {
			if (Build.VERSION.SDK_INT >= 30) {
				File d = volume.getDirectory();
				return d == null ? null : d.getAbsolutePath();
			}
			// Below API 30 getPath is called by reflection; any failure gives null.
			return (String) StorageVolume.class.getMethod("getPath").invoke(volume);
		} catch (Exception e) {
			return null;
		}
	}

	/** Tree Uri of a volume's root: id null (primary), a UUID, or "name:". */
	public static Uri getRootTreeUriFromVolumeId(String id) {
		// A trailing ":" is dropped before one is added back, so "ABCD-1234" and "ABCD-1234:" both
		// give the tree of document id "ABCD-1234:".
		String vol = id == null ? "primary" : (id.endsWith(":") ? id.substring(0, id.length() - 1) : id);
		return DocumentsContract.buildTreeDocumentUri(EXT_AUTH, vol + ":");
	}

	/** {mount path, name} of a USB drive mounted under /mnt/media_rw that no volume lists, or null. */
	public static String[] getUsbVolumeInfo(Context context) {
		// Uses rtExec, not the shared shell, so it runs without root and without the shell lock.
		String mounts = rtExec("cat /proc/mounts");
		if (mounts.equals(ERR)) return null;
		ArrayList<String> known = getExternalStorageDirectories(context);
		for (String line : mounts.split("\n")) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 2 || !f[1].startsWith("/mnt/media_rw/")) continue;
			String name = nameOnly(f[1]);
			boolean listed = false;
			// A mount counts as known when any storage root ends in the same folder name.
			for (String k : known) if (nameOnly(k).equals(name)) listed = true;
			if (listed) continue;
			// The /storage/ name is preferred when that folder exists; the first unknown mount is
			// returned.
			String path = new File("/storage/" + name).isDirectory() ? "/storage/" + name : f[1];
			return new String[] {path, "USB " + name};
		}
		return null;
	}

/*
============================================================
SAF
============================================================
*/

	/** A persisted tree grant covering path, or null. */
	public static Uri findTreeUriFromFilePath(Context context, String path) {
		if (path == null) return null;
		Uri best = null;
		int bestLen = -1;
		for (UriPermission up : context.getContentResolver().getPersistedUriPermissions()) {
			// Grants of other authorities, or whose id cannot be read, give no path and are
			// skipped.
			String base = treePath(context, up.getUri(), null);
			if (base == null) continue;
			// The grant with the longest base wins, with slashes added on both sides: grants for
			// the volume root and for its Download folder both cover a file in Download, and the
			// Download grant is chosen.
			if ((addSlash(path).startsWith(addSlash(base))) && base.length() > bestLen) {
				best = up.getUri();
				bestLen = base.length();
			}
		}
		return best;
	}

	public static boolean safExists(Context context, String path) {
		try {
			// No grant gives a null tree, which findDocumentFile turns into null and so false.
			DocumentFile d = findDocumentFile(context, findTreeUriFromFilePath(context, path), path);
			return d != null && d.exists();
		} catch (Exception e) {
			return false;
		}
	}

	/** The document of path, made (with its parents) when missing: a folder when isDir. */
	public static DocumentFile getDocumentFile(Context context, String path, boolean isDir) {
		Uri tree = findTreeUriFromFilePath(context, path);
		// The volume root of the path is passed down so the tree's base path is computed against
		// it rather than guessed from the volume id.
		return tree == null ? null : getDocumentFile(context, tree, getStorageRootDir(context, path), path, isDir);
	}

	public static DocumentFile getDocumentFile(Context context, Uri treeUri, String rootDir, String path, boolean isDir) {
		return walk(context, treeUri, rootDir, path, true, isDir);
	}

	/** The existing document of path inside treeUri, or null. */
	public static DocumentFile findDocumentFile(Context context, Uri treeUri, String path) {
		return walk(context, treeUri, null, path, false, false);
	}

	/**
	 * Maps path to the tree's base file path and walks the rest one name at a time; with create,
	 * missing parts are made as it goes.
	 */
	private static DocumentFile walk(Context context, Uri treeUri, String rootDir, String path, boolean create, boolean isDir) {
		if (treeUri == null || path == null) return null;
		try {
			String base = treePath(context, treeUri, rootDir);
			String p = remSlash(path);
			// The path must be the base itself or lie below it.
			if (base == null || !addSlash(p).startsWith(addSlash(base))) return null;
			DocumentFile d = DocumentFile.fromTreeUri(context, treeUri);
			// Names after the base: base "/storage/X" and path "/storage/X/a/b" give "a" and "b";
			// the base itself gives none and returns the tree's root document.
			String[] segs = p.length() > base.length() ? p.substring(base.length() + 1).split("/") : new String[0];
			for (int i = 0; i < segs.length && d != null; i++) {
				// Empty names from doubled slashes are skipped.
				if (segs[i].isEmpty()) continue;
				DocumentFile next = d.findFile(segs[i]);
				// Only the last name becomes a file, and only when isDir is false; every other
				// missing name becomes a folder.
				if (next == null && create) next = (i == segs.length - 1 && !isDir) ? d.createFile("application/octet-stream", segs[i]) : d.createDirectory(segs[i]);
				d = next;
			}
			// Null when a name is missing and create is off, or when making it failed.
			return d;
		} catch (Exception e) {
			return null;
		}
	}

	/** A document Uri (inside its granted tree) for dirPath, or null without a grant. */
	public static Uri buildUriFromFilePath(Context context, String dirPath) {
		Uri tree = findTreeUriFromFilePath(context, dirPath);
		if (tree == null) return null;
		String treeId = DocumentsContract.getTreeDocumentId(tree);
		String base = treePath(context, tree, null);
		// The part of dirPath below the tree's base, "" for the base itself.
		String rel = remSlash(dirPath).length() > base.length() ? remSlash(dirPath).substring(base.length() + 1) : "";
		// A volume-root tree id ends with ":" and takes rel directly: "primary:" and "Music" give
		// "primary:Music"; "primary:Music" and "Rock" give "primary:Music/Rock".
		String id = rel.isEmpty() ? treeId : treeId + (treeId.endsWith(":") ? "" : "/") + rel;
		return DocumentsContract.buildDocumentUriUsingTree(tree, id);
	}

	/** File path of a file:, external storage document/tree or _data-carrying Uri; throws when none is found. */
	public static String findFilePathFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) return uri.getPath();
		if (EXT_AUTH.equals(uri.getAuthority())) {
			List<String> seg = uri.getPathSegments();
			// Uris with both tree and document parts carry the document id as segment 3; a plain
			// document or tree Uri carries it as segment 1.
			String id = seg.size() >= 4 ? seg.get(3) : seg.get(1);
			// An id such as "primary:Download/a.txt" becomes the primary storage folder plus
			// "/Download/a.txt".
			return remSlash(volumeRoot(context, id.substring(0, id.indexOf(':'))) + "/" + id.substring(id.indexOf(':') + 1));
		}
		// Any other provider is asked for the _data column; the cursor is closed in every case.
		Cursor c = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
		try {
			if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
		} finally {
			if (c != null) c.close();
		}
		throw new IllegalArgumentException("No file path for " + uri);
	}

	private static String treePath(Context context, Uri treeUri, String rootDir) {
		if (!EXT_AUTH.equals(treeUri.getAuthority())) return null;
		String id;
		try {
			id = DocumentsContract.getTreeDocumentId(treeUri);
		} catch (Exception e) {
			return null;
		}
		int c = id.indexOf(':');
		if (c < 0) return null;
		// A given rootDir overrides the lookup of the volume by its id.
		String root = rootDir != null ? remSlash(rootDir) : volumeRoot(context, id.substring(0, c));
		String rel = remSlash(id.substring(c + 1));
		// A volume-root grant has an empty relative part and maps to the root itself:
		// "primary:Download" maps to the primary storage folder plus "/Download".
		return rel.isEmpty() || rel.equals("/") ? root : root + "/" + rel;
	}

	private static String volumeRoot(Context context, String vol) {
		if (vol.equals("primary")) return getExternalPrimaryStorageDir();
		// The volume id is compared with the last element of each known root; with no match,
		// /storage/ plus the id is assumed.
		for (String r : getExternalStorageDirectories(context)) if (nameOnly(r).equals(vol)) return r;
		return "/storage/" + vol;
	}

	public static String safReadTextFromFile(Context context, Uri uri) {
		try {
			// Bytes are decoded with the platform's default charset; any failure gives null.
			return new String(readAll(context.getContentResolver().openInputStream(uri)));
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean safWriteTextToFile(Context context, String text, Uri dst) {
		try {
			// Mode "w" writes the document from the start; the text is encoded with the default
			// charset.
			OutputStream os = context.getContentResolver().openOutputStream(dst, "w");
			os.write(text.getBytes());
			os.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean safCopyFile(Context context, Uri src, Uri dst) {
		try {
			ContentResolver cr = context.getContentResolver();
			InputStream in = cr.openInputStream(src);
			OutputStream out;
			try {
				// If the output cannot be opened, the input is closed before the exception ends in
				// false.
				out = cr.openOutputStream(dst, "w");
			} catch (Exception e) {
				if (in != null) in.close();
				throw e;
			}
			copyStream(in, out);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String safGetMimeType(Context context, Uri uri, String def) {
		String t = null;
		try {
			t = context.getContentResolver().getType(uri);
		} catch (Exception e) {}
		// Without a provider type the extension of the last Uri segment decides; a null segment
		// becomes the text "null", which has no dot and so gives def.
		return t != null ? t : getMimeType(String.valueOf(uri.getLastPathSegment()), def);
	}

	/** "d" or "-". */
	public static String safGetFileType(Context context, String path) {
		DocumentFile d = findDocumentFile(context, findTreeUriFromFilePath(context, path), path);
		// A missing document or no grant also gives "-".
		return d != null && d.isDirectory() ? "d" : "-";
	}

	/** The documents of dir through its SAF tree; empty without access. */
	public static List<FileItem> safGetFileList(Context context, String dir, int sortMode) {
		List<FileItem> list = new ArrayList<>();
		Uri tree = findTreeUriFromFilePath(context, dir);
		DocumentFile d = findDocumentFile(context, tree, dir);
		// No grant, no document, or a file instead of a folder gives an empty list.
		if (d == null || !d.isDirectory()) return list;
		for (DocumentFile f : d.listFiles()) {
			FileItem item = new FileItem();
			item.name = f.getName();
			// Documents the provider returns without a name are left out.
			if (item.name == null) continue;
			item.path = addSlash(dir) + item.name;
			item.type = f.isDirectory() ? "d" : "-";
			item.time = f.lastModified();
			item.size = f.length();
			item.uri = f.getUri();
			item.treeUri = tree;
			try {
				item.documentId = DocumentsContract.getDocumentId(item.uri);
			} catch (Exception e) {}
			item.read = f.canRead();
			item.write = f.canWrite();
			// 20 marks an item reached through SAF, against 10 for the shell listing.
			item.mode = 20;
			list.add(item);
		}
		sortList(list, sortMode);
		return list;
	}

	public static boolean deleteDocumentFile(Context context, String path) {
		DocumentFile d = findDocumentFile(context, findTreeUriFromFilePath(context, path), path);
		return d != null && d.delete();
	}

	public static boolean renameDocumentFile(Context context, String path, String name) {
		// name is the new name only, not a path.
		DocumentFile d = findDocumentFile(context, findTreeUriFromFilePath(context, path), path);
		return d != null && d.renameTo(name);
	}

/*
============================================================
FTP
============================================================
*/

	/** Connects and logs in with ftpHost/ftpPort/ftpId/ftpPw (FTPS when ftpIsFtps): "" or an error text. Not on the main thread. */
	public static String ftpConnect(Context context) {
		// FTPSClient(false) uses explicit TLS, negotiated on the normal control connection.
		FTPClient c = ftpIsFtps ? new FTPSClient(false) : new FTPClient();
		try {
			c.setConnectTimeout(15000);
			c.setDefaultTimeout(30000);
			c.setControlEncoding("UTF-8");
			// A port of zero or below uses the client's default port.
			c.connect(ftpHost, ftpPort > 0 ? ftpPort : c.getDefaultPort());
			// A connect that returns can still carry a refusal in the greeting, so the reply code
			// is checked.
			if (!FTPReply.isPositiveCompletion(c.getReplyCode())) throw new Exception(c.getReplyString());
			// An empty or null id logs in as "anonymous".
			String id = ftpId == null || ftpId.isEmpty() ? "anonymous" : ftpId;
			if (!c.login(id, ftpPw == null ? "" : ftpPw)) throw new Exception(c.getReplyString());
			if (ftpIsFtps) {
				((FTPSClient) c).execPBSZ(0);
				((FTPSClient) c).execPROT("P");
			}
			// In passive mode the client opens the data connections to the server.
			c.enterLocalPassiveMode();
			// Binary type transfers files byte for byte.
			c.setFileType(FTP.BINARY_FILE_TYPE);
			// The session is published only after every step succeeded; a failure leaves the
			// previous ftpClient as it was.
			ftpClient = c;
			return "";
		} catch (Exception e) {
			try {
				c.disconnect();
			} catch (Exception x) {}
			String m = e.getMessage();
			// An exception with an empty message reports its toString instead.
			return (m == null || m.trim().isEmpty() ? e.toString() : m).trim();
		}
	}

	/** Drops the session at once; the logout runs on a thread of its own. */
	public static void ftpDisconnect() {
		final FTPClient c = ftpClient;
		// The field is cleared first, so callers see no session while logout and disconnect run on
		// the other thread.
		ftpClient = null;
		if (c == null) return;
		new Thread() {
			public void run() {
				try {
					c.logout();
				} catch (Exception e) {}
				try {
					c.disconnect();
				} catch (Exception e) {}
			}
		}.start();
	}

	/** Makes sure the session is alive, connecting again with the stored values: "" or an error text. Not on the main thread. */
	public static String ftpReconnect() {
		FTPClient c = ftpClient;
		try {
			// A NOOP probes the session; a false reply or an exception leads to a fresh
			// connection.
			if (c != null && c.sendNoOp()) return "";
		} catch (Exception e) {}
		if (c != null) {
			try {
				c.disconnect();
			} catch (Exception e) {}
		}
		ftpClient = null;
		// ftpConnect reads no Context, so null is passed.
		return ftpConnect(null);
	}

	/** Listing of an "[FTP]/..." folder, or null when it fails. */
	public static List<FileItem> ftpGetFileList(String dir, int sortMode) {
		List<FileItem> list = new ArrayList<>();
		try {
			FTPFile[] files = ftpClient.listFiles(ftpPath(dir));
			// An empty result alone cannot tell a failed listing from an empty folder; the reply
			// code does.
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) return null;
			for (FTPFile f : files) {
				// Null entries and the "." and ".." entries are skipped.
				if (f == null || f.getName().equals(".") || f.getName().equals("..")) continue;
				FileItem item = new FileItem();
				// Names are cut to their last element before paths are built from them.
				item.name = nameOnly(f.getName());
				item.path = addSlash(dir) + item.name;
				item.type = f.isDirectory() ? "d" : (f.isSymbolicLink() ? "l" : "-");
				item.link = f.getLink();
				item.perm = ftpPerm(f);
				item.uid = f.getUser();
				item.gid = f.getGroup();
				item.size = f.getSize();
				// Without a timestamp the time keeps its default value.
				if (f.getTimestamp() != null) item.time = f.getTimestamp().getTimeInMillis();
				list.add(item);
			}
		} catch (Exception e) {
			return null;
		}
		sortList(list, sortMode);
		return list;
	}

	/** The entry of an "[FTP]/..." path, or null when missing. */
	public static FTPFile ftpGetFile(String path) {
		try {
			String name = nameOnly(path);
			// Lists the parent folder and matches the name, so each lookup costs one listing.
			for (FTPFile f : ftpClient.listFiles(ftpPath(pathOnly(path)))) {
				if (f != null && nameOnly(f.getName()).equals(name)) return f;
			}
		} catch (Exception e) {}
		return null;
	}

	public static boolean ftpNewFolder(String path) {
		try {
			return ftpClient.makeDirectory(ftpPath(path));
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean ftpRenameFile(String from, String to) {
		try {
			return ftpClient.rename(ftpPath(from), ftpPath(to));
		} catch (Exception e) {
			return false;
		}
	}

	/** Deletes "[FTP]/..." paths (folders end with "/") with their content: messages 0 the item, then 1 done or 3 an error text. Stops on stopFtpDel. */
	public static void ftpDelete(String[] paths, Handler h) {
		stopFtpDel = false;
		String err = null;
		for (String p : paths) {
			if (stopFtpDel) break;
			// h may be null; message 0 then goes nowhere and no final message is sent.
			if (h != null) Message.obtain(h, 0, (p.endsWith("/") ? "[DIR]  " : "[File]  ") + nameOnly(p, 20)).sendToTarget();
			try {
				// The server's last reply text is appended to the error.
				if (!ftpDeleteTree(ftpPath(p), p.endsWith("/"))) err = "Delete failed: " + nameOnly(p) + "\n" + ftpClient.getReplyString();
			} catch (Exception e) {
				err = e.toString();
			}
			if (err != null) break;
		}
		// Message 1 is also sent when stopFtpDel ended the loop.
		if (h != null) Message.obtain(h, err == null ? 1 : 3, err).sendToTarget();
	}

	/**
	 * Depth-first: a folder's entries are removed before the folder itself.
	 */
	private static boolean ftpDeleteTree(String remote, boolean isDir) throws Exception {
		if (!isDir) return ftpClient.deleteFile(remote);
		for (FTPFile f : ftpClient.listFiles(remote)) {
			// A stop returns success, leaving the folder and its remaining entries in place
			// without an error.
			if (stopFtpDel) return true;
			if (f == null || f.getName().equals(".") || f.getName().equals("..")) continue;
			if (!ftpDeleteTree(addSlash(remote) + nameOnly(f.getName()), f.isDirectory())) return false;
		}
		return ftpClient.removeDirectory(remSlash(remote));
	}

	private static String ftpDownload(String src, File dst, boolean isDir) throws Exception {
		// The remote path without the "[FTP]" prefix and without a trailing slash.
		String remote = remSlash(ftpPath(src));
		if (!isDir) {
			OutputStream os = new FileOutputStream(dst);
			boolean ok;
			try {
				ok = ftpClient.retrieveFile(remote, os);
			} finally {
				os.close();
			}
			// On failure the reply text of the server is added to the message.
			return ok ? null : "Download failed: " + dst.getName() + "\n" + ftpClient.getReplyString();
		}
		// An existing local folder is written into; otherwise it is created.
		if (!dst.isDirectory() && !dst.mkdirs()) return "Download failed: " + dst.getName();
		for (FTPFile f : ftpClient.listFiles(remote)) {
			if (stopCopy) break;
			if (f == null || f.getName().equals(".") || f.getName().equals("..")) continue;
			String n = nameOnly(f.getName());
			// Child paths get the "[FTP]" prefix again because the recursive call strips it
			// through ftpPath.
			String err = ftpDownload("[FTP]" + remote + "/" + n, new File(dst, n), f.isDirectory());
			if (err != null) return err;
		}
		return null;
	}

	private static String ftpUpload(File src, String remote) throws Exception {
		if (src.isDirectory()) {
			// The result of makeDirectory is not checked, so an existing remote folder is written
			// into.
			ftpClient.makeDirectory(remote);
			File[] list = src.listFiles();
			if (list != null) for (File s : list) {
				if (stopCopy) break;
				String err = ftpUpload(s, remote + "/" + s.getName());
				if (err != null) return err;
			}
			return null;
		}
		InputStream is = new FileInputStream(src);
		try {
			// A refused store gives the server's reply text; the local stream is closed in every
			// case.
			return ftpClient.storeFile(remote, is) ? null : "Upload failed: " + src.getName() + "\n" + ftpClient.getReplyString();
		} finally {
			is.close();
		}
	}

	private static String ftpPath(String path) {
		String p = isFtp(path) ? path.substring(5) : path;
		// "[FTP]" alone, the server root, becomes "/".
		return p.isEmpty() ? "/" : p;
	}

	private static String ftpPerm(FTPFile f) {
		// Builds the same ten-character form that parseLsLine keeps, so numericPermissionString
		// reads FTP permissions too.
		StringBuilder sb = new StringBuilder(f.isDirectory() ? "d" : (f.isSymbolicLink() ? "l" : "-"));
		int[] acc = {FTPFile.USER_ACCESS, FTPFile.GROUP_ACCESS, FTPFile.WORLD_ACCESS};
		for (int a : acc) {
			sb.append(f.hasPermission(a, FTPFile.READ_PERMISSION) ? 'r' : '-');
			sb.append(f.hasPermission(a, FTPFile.WRITE_PERMISSION) ? 'w' : '-');
			sb.append(f.hasPermission(a, FTPFile.EXECUTE_PERMISSION) ? 'x' : '-');
		}
		return sb.toString();
	}
}
