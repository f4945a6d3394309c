/*
 * Compresses files and folders into zip archives and extracts whole archives or selected entries,
 * writing either through plain java.io files or through Storage Access Framework DocumentFile
 * objects, and reports each step to an Android Handler. Every public method first sets the shared
 * static stopZip to false and then polls it in its loops, so another thread can cancel a running
 * job by setting it true. Messages use what 0 for progress, 1 for completion and 2 for failure,
 * with arg1 and arg2 holding position and total where the method tracks them. Items inside an
 * archive are addressed as "archive.zip/inner/path" and split at a ".zip/" or ".apk/" marker, and
 * every extraction target passes checkInside before it is written.
 */
package scd.atools;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHelper {
	
	/**
	 * Static, so one flag serves every instance and every running job. Each public method resets
	 * it to false on entry, so a cancel set before a call starts is lost. volatile makes a write
	 * from another thread visible to the worker loops that poll it.
	 */
	public static volatile boolean stopZip;

	/**
	 * Canonical paths resolve "." and ".." segments, so both sides are compared in resolved form.
	 * The target must equal the base or start with base plus a separator, and the added separator
	 * stops "/sd/out" from accepting "/sd/outside/f". Example: base "/sd/a" and path
	 * "/sd/a/../b/f" resolve to "/sd/a" and "/sd/b/f", so an IOException is thrown and the
	 * caller's catch reports failure.
	 */
	private static void checkInside(String base, String path) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!target.equals(basePath) && !target.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target directory: " + path);
		}
	}

	/**
	 * Called only from catch blocks: it ignores null and swallows close errors, so cleanup of a
	 * half-finished job cannot throw past the failure message that follows.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Extracts every entry into a new folder named after the archive inside directory, and returns
	 * false without writing if that folder already exists. If stopZip is set mid-run the loop ends
	 * early, yet Done is still sent and true returned, so the result alone does not separate a
	 * cancel from completion.
	 */
	public boolean unzip(String filePath, String directory, Handler handler) {
		stopZip=false;
		int position = 0;
		int total = 0;
		// filePath is expected to end in a four-character extension such as ".zip"; those four
		// characters are cut before LibFile.nameOnly is applied, so "/sd/dl/photos.zip" gives a
		// folder name taken from "/sd/dl/photos".
		String unzipPath = LibFile.addSlash(directory)+LibFile.nameOnly(filePath.substring(0, filePath.length()-4));
		File unzipFile = new File(unzipPath);
		
		if (!unzipFile.exists()) {
			ZipInputStream zipstream = null;
			BufferedOutputStream outputfile = null;
			try{
				unzipFile.mkdirs();
				Message.obtain(handler, 0, position, total, "Preparing...").sendToTarget();
				// The ZipFile is opened only to count entries for the progress total and is closed
				// at once; the extraction itself streams through ZipInputStream.
				ZipFile zFile = new ZipFile(filePath);
				total = zFile.size();
				zFile.close();
				zipstream = new ZipInputStream(new BufferedInputStream(new FileInputStream(filePath)));
				// getNextEntry moves to the next entry in file order, and read then returns -1 at
				// the end of that entry, so the inner copy loop stops after one entry's data.
				for (ZipEntry entry = zipstream.getNextEntry(); entry != null; entry = zipstream.getNextEntry()) {
					if (stopZip) {
						break;
					}
					// Progress is sent before position is incremented, so arg1 is the number of
					// entries started before this one: 0 for the first, total-1 for the last.
					Message.obtain(handler, 0, position, total, LibFile.nameOnly(entry.getName(),23)).sendToTarget();
					position++;
					byte data[] = new byte[4096];
					File destinationfile = new File(unzipFile.getAbsolutePath() + File.separator + entry.getName());
					// Checked before any folder is made or file opened, so an entry such as "../x"
					// aborts the job before anything is written outside unzipFile; files from
					// earlier entries remain.
					checkInside(unzipFile.getAbsolutePath(), destinationfile.getPath());
					if (!(destinationfile.getParentFile().exists()))
						destinationfile.getParentFile().mkdirs();
					if (entry.isDirectory())
						destinationfile.mkdirs();
					else {
						String compressedname = entry.getName();
						// Entries whose names end in "." produce no file, although their parent
						// folders were already created above.
						if (!compressedname.endsWith(".")) {
							outputfile = new BufferedOutputStream(new FileOutputStream(unzipFile.getPath() + "/" + compressedname), 4096);
							int readcounter;
							while ((readcounter = zipstream.read(data, 0, data.length)) != -1)
								outputfile.write(data, 0, readcounter);
							outputfile.flush();
							outputfile.close();
						}
					}
				}
				zipstream.close();
				Message.obtain(handler, 1, position, total, "Done").sendToTarget();
				return true;
			}
			catch (Exception e) {
				// Any exception, including the IOException from checkInside, lands here; the
				// created folder and the files already written stay in place.
				closeQuietly(outputfile);
				closeQuietly(zipstream);
				Message.obtain(handler, 2, position, total, "Could not unzip here").sendToTarget();
				return false;
			}
		}
		else {
			String exists = "File or folder already exists:\n\n";						
			exists += unzipFile.isDirectory()?"[DIR] ":"[File] ";
			exists += unzipFile.getName();
			// This form of obtain sets only what and obj, so arg1 and arg2 are 0 in this failure
			// message.
			Message.obtain(handler, 2, exists).sendToTarget();
			return false;
		}
	}
	
	/**
	 * Lists the direct children of a folder inside an archive. p is a virtual path such as
	 * "/sd/a.zip/dir/"; each child is returned once as a full virtual path, in the order the
	 * archive lists its entries. Any exception yields an empty array.
	 */
	public String[] browseZip(String p) {
		List<String> contents = new ArrayList<String>();
		int rootLevels;
		String archName;
		// Lower-casing lets ".ZIP/" match too. If the text before the marker names a directory on
		// disk (type "d"), the match is dropped, so an ordinary folder called "x.zip" is not
		// opened as an archive.
		int posA = p.toLowerCase(Locale.getDefault()).lastIndexOf(".zip/");
		if (posA > 0) {
			String archPath = p.substring(0, posA + 4);
			if (LibFile.fGetFileType(archPath).equals("d"))
				posA = -1;
		}
		int posB = p.toLowerCase(Locale.getDefault()).lastIndexOf(".apk/");
		if (posB > 0) {
			String archPath = p.substring(0, posB + 4);
			if (LibFile.fGetFileType(archPath).equals("d"))
				posB = -1;
		}
		// When only ".apk/" matched it is used, and when both matched the one that occurs earlier
		// in p wins: for "/sd/b.apk/a.zip/c" posB is smaller, so the split follows "b.apk". p must
		// contain at least one marker.
		if ((posA < 0 && posB > 0) || (posA > 0 && posB > 0 && posA > posB)) {
			posA = posB;
		}		
		// pos is the index just after the three-letter extension. For "/sd/a.zip/dir/", posA is 5
		// and pos is 9, so zipPath is "/sd/a.zip" and p becomes "dir/", the prefix that entry
		// names are matched against.
		int pos = posA+4;
		String zipPath = p.substring(0, pos);
		p = p.substring(pos+1);
		
		try{

			ZipFile zipFile = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
			while (zipEntries.hasMoreElements()) {
				ZipEntry zipEntry = zipEntries.nextElement();
				archName = zipEntry.getName();
				// Keeps only entries under p and drops the entry for the folder p itself, so a
				// folder does not list itself.
				if (!archName.startsWith(p))
					continue;
				if (LibFile.addSlash(archName).equals(p))
					continue;
				archName = archName.substring(p.length());
				// rootLevels is the index just past the first slash of the remaining name, or 0
				// when there is none. Remainder "sub/deep/f.txt" gives 4 and is cut to "sub/", so
				// deeper entries collapse into their first-level folder; remainder "f.txt" is kept
				// whole.
				rootLevels = archName.indexOf("/")+1;
				if (rootLevels > 0) {
					archName = LibFile.addSlash(archName.substring(0, rootLevels));
				}
				archName = LibFile.addSlash(zipPath) + p + archName;
				// Many entries can collapse to the same first-level folder, so duplicates are
				// filtered with a linear contains check.
				if(!contents.contains(archName)) {
					contents.add(archName);
				}
			}
			zipFile.close();

		}
		catch (Exception e) {
			return new String[0];
		}

		return contents.toArray(new String[0]);

	}
	
	/**
	 * Extracts the selected virtual paths, files or folders, into dstPath, keeping each item's
	 * structure below its own parent. Each item is split and its archive opened on its own, so
	 * items may come from different archives. The first failure sends an error and returns false
	 * with earlier items left extracted; a cancel skips the rest and still reports Done.
	 */
	public boolean extractFromZip(String[] zipItems, String dstPath, Handler handler) {
		stopZip=false;
		int rootLevels;
		String archName;
		int posA;
		int posB;
		dstPath = LibFile.addSlash(dstPath);
		for (String p : zipItems) {
			if (stopZip) {
				break;
			}
			// Removing the trailing slash lets a selected folder match both its own entry and its
			// children through the equals and p+"/" tests below.
			p = LibFile.remSlash(p);
			posA = p.toLowerCase(Locale.getDefault()).lastIndexOf(".zip/");
			if (posA > 0) {
				String archPath = p.substring(0, posA + 4);
				if (LibFile.fGetFileType(archPath).equals("d"))
					posA = -1;
			}
			posB = p.toLowerCase(Locale.getDefault()).lastIndexOf(".apk/");
			if (posB > 0) {
				String archPath = p.substring(0, posB + 4);
				if (LibFile.fGetFileType(archPath).equals("d"))
					posB = -1;
			}
			if ((posA < 0 && posB > 0) || (posA > 0 && posB > 0 && posA > posB)) {
				posA = posB;
			}
			int pos = posA+4;
			String zipPath = p.substring(0, pos);
			p = p.substring(pos+1);
			ZipFile zipFile = null;
			BufferedInputStream zin = null;
			BufferedOutputStream bos = null;
			try{

				zipFile = new ZipFile(zipPath);
				Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
				while ((zipEntries.hasMoreElements())&&(!stopZip)) {
					ZipEntry zipEntry = zipEntries.nextElement();
					archName = zipEntry.getName();
					// Requiring p+"/" for descendants keeps a selection "dir" from matching a
					// sibling such as "dir2/x".
					if (!archName.equals(p) && !archName.startsWith(p + "/"))
						continue;
					// Progress here carries only the name; arg1 and arg2 stay 0 because this
					// method keeps no count.
					Message.obtain(handler, 0, LibFile.nameOnly(archName,23)).sendToTarget();
					// Cuts the selected item's parent path, by the length of LibFile.pathOnly(p), from
					// the entry name before it is placed under dstPath.
					if (p.contains("/"))
						archName = archName.substring(LibFile.pathOnly(p).length());						
					// Checked after the parent cut, on the same string that is later opened, so a
					// ".." in an entry name aborts this item.
					checkInside(dstPath, dstPath + archName);
					// Creates each folder level of the entry name under dstPath. A name ending in
					// "/" is a folder entry, so every part is a folder; otherwise the last part is
					// the file name and is skipped. Example: "a/b/c.txt" splits into three parts,
					// teDirs is 2, and dst/a/ and dst/a/b/ are made.
					boolean sub = archName.contains("/");
					if (sub) {
						String[] archDirs = archName.split("/");
						String destinationPath = dstPath;
						boolean lastSub = archName.endsWith("/");
						int teDirs = (lastSub)?archDirs.length:archDirs.length-1;
						 for (rootLevels = 0; rootLevels < teDirs; rootLevels++) {
							destinationPath += archDirs[rootLevels] + "/";							
							File f;
							f = new File(destinationPath);
							if (!(f.isDirectory() && f.exists())) {
								f.mkdirs();
							}
						}
					}
					// Folder entries were created above, so dstFile.isDirectory() is true for them
					// and no stream is opened; only file entries not ending in "." are copied.
					if (!archName.endsWith(".")) {
						File dstFile = new File(dstPath+archName);
						if (!dstFile.isDirectory()) {	
							// ZipFile.getInputStream reads just this entry, which is why matching
							// entries can be picked in any order here, unlike the sequential
							// reader in unzip.
							zin = new BufferedInputStream(zipFile.getInputStream(zipEntry));
							bos = new BufferedOutputStream(new FileOutputStream(dstFile));
							byte[] buffer = new byte[4096];
							int count;
							while ((count = zin.read(buffer, 0, buffer.length)) != -1) {
								bos.write(buffer, 0, count);
							}
							bos.flush();
							bos.close();
							zin.close();
						}
					}	
				}
				zipFile.close();

			}
			catch (Exception e) {
				closeQuietly(bos);
				closeQuietly(zin);
				closeQuietly(zipFile);
				Message.obtain(handler, 2, "Could not extract here").sendToTarget();
				return false;
			}
		}
		Message.obtain(handler, 1, "Done").sendToTarget();
		return true;
	}
	
	/**
	 * Builds a new archive at zipFile and refuses an existing path. A top-level file is stored
	 * under its bare name; a folder's contents are stored relative to the folder's parent, so the
	 * folder name becomes the first level inside the archive.
	 */
	public boolean zip(String[] _files, String zipFile, Handler handler) {
		stopZip=false;
		int position = 0;
		int total = 0;
		int BUFFER_SIZE = 4096;
		File zipfile = new File(zipFile);
		if (!zipfile.exists()) {
			Message.obtain(handler, 0, position, total, "Preparing...").sendToTarget();
			// This first pass only sets the progress total, adding the two counts
			// LibFile.getDirInfo returns for each input.
			for (String s : _files) {
				if (stopZip) {
					break;
				}
				int[] counts = LibFile.getDirInfo(s);
				total = total + counts[0] + counts[1];
			}
			BufferedInputStream origin = null;
			ZipOutputStream out = null;
			try {
				out = new ZipOutputStream(new BufferedOutputStream((new FileOutputStream(zipFile))));
				byte data[] = new byte[BUFFER_SIZE];
				for (String _file : _files) {
					if (stopZip) {
						break;
					}
					File refFile = new File(_file);
					if (refFile.isFile()) {
						Message.obtain(handler, 0, position, total, LibFile.nameOnly(refFile.getPath(),23)).sendToTarget();
						FileInputStream fi = new FileInputStream(refFile);
						origin = new BufferedInputStream(fi, BUFFER_SIZE);
						// Two inputs with the same file name give the same entry name;
						// ZipOutputStream rejects the second with a ZipException, which ends the
						// job in the catch below.
						ZipEntry entry = new ZipEntry(refFile.getName());
						out.putNextEntry(entry);
						int count;
						while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
							out.write(data, 0, count);
						}
						origin.close();
						position++;
					}
					if (refFile.isDirectory()) {
						// pathSplit is the length of the parent path string, and
						// substring(pathSplit) strips it from each path below: if pathOnly returns
						// "/sd/" for "/sd/docs", the file "/sd/docs/a.txt" becomes the entry
						// "docs/a.txt".
						int pathSplit = LibFile.pathOnly(refFile.getPath()).length();
						// Used as a queue: pop takes from the end while add(0, f) inserts
						// subfolders at the front, so folders are processed breadth-first in
						// discovery order.
						Stack<File> dirlist = new Stack<File>();
						dirlist.clear();
						dirlist.push(refFile);
						File tmpf;
						FileInputStream fi;
						ZipEntry entry;
						int count;
						while (!dirlist.isEmpty()) {
							tmpf = dirlist.pop();
							File filesList[] = tmpf.listFiles();
							// A folder with no children gets its own entry ending in a separator
							// so it survives in the archive; non-empty folders get no entry of
							// their own. listFiles returns null for an unreadable folder, and the
							// length check then throws into the catch.
							if (filesList.length==0) {
								entry = new ZipEntry(tmpf.getPath().substring(pathSplit)+File.separator);
								out.putNextEntry(entry);
							}
							else {
								for (File f : filesList) {
									// This break leaves only the current folder's loop; queued
									// folders are still popped with their file loops stopping at
									// once, and the outer loop then ends the job.
									if (stopZip) {
										break;
									}
									if (f.isFile()) {
										Message.obtain(handler, 0, position, total, LibFile.nameOnly(f.getPath(),23)).sendToTarget();
										fi = new FileInputStream(f);
										origin = new BufferedInputStream(fi, BUFFER_SIZE);
										entry = new ZipEntry(f.getPath().substring(pathSplit));
										out.putNextEntry(entry);
										while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
											out.write(data, 0, count);
										}
										origin.close();
										position++;
									}
									else {
										dirlist.add(0, f);
									}
								}
							}
						}
					}
				}
				// Closing the ZipOutputStream writes the central directory that readers need. This
				// is also reached on cancel, so a cancelled job leaves a partial archive and
				// reports Done.
				out.flush();
				out.close();
				Message.obtain(handler, 1, position, total, "Done").sendToTarget();
				return true;
			}
			catch (Exception e) {
				// The partly written archive stays on disk after a failure.
				closeQuietly(origin);
				closeQuietly(out);
				Message.obtain(handler, 2, position, total, "Could not zip here").sendToTarget();
				return false;
			}
		}
		else {
			String exists = "File or folder already exists:\n\n";						
			exists += zipfile.isDirectory()?"[DIR] ":"[File] ";
			exists += zipfile.getName();
			Message.obtain(handler, 2, exists).sendToTarget();
			return false;
		}
	}

	/**
	 * Same job as unzip, but output goes through DocumentFile objects under the tree Uri found for
	 * directory, while the archive is still read by plain file path. A null from findDocumentFile
	 * counts as the folder not existing.
	 */
	public boolean unzipSAF(Context context, String filePath, String directory, Handler handler) {
		stopZip=false;
		int position = 0;
		int total = 0;
		directory = LibFile.addSlash(directory);
		Uri rootUry = LibFile.findTreeUriFromFilePath(context, directory);
		String rootPath = LibFile.getStorageRootDir(context, directory);
		String directorySAF = LibFile.addSlash(directory)+LibFile.nameOnly(filePath.substring(0, filePath.length()-4));
		DocumentFile unzipFile = LibFile.findDocumentFile(context, rootUry, directorySAF);
		if (unzipFile == null || !unzipFile.exists()) {
			ZipInputStream zipstream = null;
			OutputStream outputStream = null;
			try {
				unzipFile = LibFile.getDocumentFile(context, rootUry, rootPath, directorySAF, true);
				// latestDir remembers the parent folder of the previous entry. When the next entry
				// shares it, the cached DocumentFile unzipFile creates the child directly;
				// otherwise the full path is resolved through LibFile.getDocumentFile and the
				// cache is cleared.
				String latestDir = directorySAF;
				Message.obtain(handler, 0, position, total, "Preparing...").sendToTarget();
				ZipFile zFile = new ZipFile(filePath);
				total = zFile.size();
				zFile.close();
				zipstream = new ZipInputStream(new BufferedInputStream(new FileInputStream(filePath)));
				ZipEntry zipEntry;
				byte data[] = new byte[4096];
				while ((zipEntry = zipstream.getNextEntry()) != null) {
					if (stopZip) {
						break;
					}
					Message.obtain(handler, 0, position, total, LibFile.nameOnly(zipEntry.getName(),23)).sendToTarget();
					position++;
					String zipEntryName = zipEntry.getName();
					String destPathFull = directorySAF + File.separator + zipEntryName;
					checkInside(directorySAF, destPathFull);
					String destPathDiv = LibFile.pathOnly(destPathFull);
					if (destPathDiv.equals(latestDir)) {
						// Re-resolves the parent when the cache was cleared by a folder change or
						// when the folder is not yet visible through java.io.File.
						if (unzipFile == null || !new File(destPathDiv).exists()) {
							unzipFile = LibFile.getDocumentFile(context, rootUry, rootPath, destPathDiv, true);
						}
						if (zipEntry.isDirectory()) {
							if (!new File(destPathFull).exists()) {
								unzipFile.createDirectory(LibFile.nameOnly(destPathFull));
							}
						}
						else {
							if (!zipEntryName.endsWith(".")) {
								String zipEntryNameO = LibFile.nameOnly(destPathFull);
								DocumentFile unzipFileF = unzipFile.createFile("", zipEntryNameO);
								Uri outUri = unzipFileF.getUri();
								outputStream = new BufferedOutputStream(context.getContentResolver().openOutputStream(outUri));
								int readcounter;
								while ((readcounter = zipstream.read(data, 0, data.length)) != -1) {
									outputStream.write(data, 0, readcounter);
								}
								outputStream.flush();
								outputStream.close();
							}
						}
					}
					else {
						// Clearing the cache means the next entry in this same folder, which now
						// matches latestDir, resolves the parent again in the branch above.
						unzipFile = null;
						if (zipEntry.isDirectory()) {
							if (!new File(destPathFull).exists()) {
								LibFile.getDocumentFile(context, rootUry, rootPath, destPathFull, true);
							}
						}
						else {
							if (!zipEntryName.endsWith(".")) {
								DocumentFile unzipFileF = LibFile.getDocumentFile(context, rootUry, rootPath, destPathFull, false);
								Uri outUri = unzipFileF.getUri();
								outputStream = new BufferedOutputStream(context.getContentResolver().openOutputStream(outUri));
								int readcounter;
								while ((readcounter = zipstream.read(data, 0, data.length)) != -1) {
									outputStream.write(data, 0, readcounter);
								}
								outputStream.flush();
								outputStream.close();
							}
						}
					}
					latestDir = destPathDiv;
				}
				zipstream.close();
				Message.obtain(handler, 1, position, total, "Done").sendToTarget();
				return true;
			}
			catch (Exception e) {
				closeQuietly(outputStream);
				closeQuietly(zipstream);
				Message.obtain(handler, 2, position, total, "Could not unzip here").sendToTarget();
				return false;
			}
		}
		else {
			String exists = "File or folder already exists:\n\n";						
			exists += unzipFile.isDirectory()?"[DIR] ":"[File] ";
			exists += unzipFile.getName();
			Message.obtain(handler, 2, exists).sendToTarget();
			return false;
		}
	}

	/**
	 * Mirrors extractFromZip with DocumentFile output and the same latestDir caching as unzipSAF.
	 * It builds no intermediate folders itself; nested paths are passed whole to
	 * LibFile.getDocumentFile. latestDir starts empty, so the first matched entry of an item takes
	 * the full-path branch.
	 */
	public boolean extractFromZipSAF(Context context, String[] zipItems, String directory, Handler handler) {
		stopZip=false;
		String archName;
		int posA;
		int posB;
		directory = LibFile.addSlash(directory);
		Uri rootUry = LibFile.findTreeUriFromFilePath(context, directory);
		String rootPath = LibFile.getStorageRootDir(context, directory);
		for (String p : zipItems) {
			if (stopZip) {
				break;
			}
			p = LibFile.remSlash(p);
			posA = p.toLowerCase(Locale.getDefault()).lastIndexOf(".zip/");
			if (posA > 0) {
				String archPath = p.substring(0, posA + 4);
				if (LibFile.fGetFileType(archPath).equals("d"))
					posA = -1;
			}
			posB = p.toLowerCase(Locale.getDefault()).lastIndexOf(".apk/");
			if (posB > 0) {
				String archPath = p.substring(0, posB + 4);
				if (LibFile.fGetFileType(archPath).equals("d"))
					posB = -1;
			}
			if ((posA < 0 && posB > 0) || (posA > 0 && posB > 0 && posA > posB)) {
				posA = posB;
			}
			int pos = posA+4;
			String zipPath = p.substring(0, pos);
			p = p.substring(pos+1);
			ZipFile zipFile = null;
			BufferedInputStream zin = null;
			OutputStream bos = null;
			try{
				DocumentFile extractTo = null;
				String latestDir = "";
				zipFile = new ZipFile(zipPath);
				Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
				while ((zipEntries.hasMoreElements())&&(!stopZip)) {
					ZipEntry zipEntry = zipEntries.nextElement();
					archName = zipEntry.getName();
					if (!archName.equals(p) && !archName.startsWith(p + "/"))
						continue;
					Message.obtain(handler, 0, LibFile.nameOnly(archName,23)).sendToTarget();
					// Same parent cut as in extractFromZip, so the selected item lands directly
					// under directory.
					if (p.contains("/"))
						archName = archName.substring(LibFile.pathOnly(p).length());

					String destPathFull = directory + archName;
					checkInside(directory, destPathFull);
					String destPathDiv = LibFile.pathOnly(destPathFull);
					if (destPathDiv.equals(latestDir)) {
						if (extractTo == null || !new File(destPathDiv).exists()) {
							extractTo = LibFile.getDocumentFile(context, rootUry, rootPath, destPathDiv, true);
						}
						if (zipEntry.isDirectory()) {
							if (!new File(destPathFull).exists()) {
								extractTo.createDirectory(LibFile.nameOnly(destPathFull));
							}
						}
						else {
							if (!archName.endsWith(".")) {
								String archNameO = LibFile.nameOnly(destPathFull);
								DocumentFile extractToF = extractTo.createFile("", archNameO);
								Uri outUri = extractToF.getUri();
								zin = new BufferedInputStream(zipFile.getInputStream(zipEntry));
								bos = new BufferedOutputStream(context.getContentResolver().openOutputStream(outUri));
								byte[] buffer = new byte[4096];
								int count;
								while ((count = zin.read(buffer, 0, buffer.length)) != -1) {
									bos.write(buffer, 0, count);
								}
								bos.flush();
								bos.close();
								zin.close();
							}
						}
					}
					else {
						extractTo = null;
						if (zipEntry.isDirectory()) {
							if (!new File(destPathFull).exists()) {
								LibFile.getDocumentFile(context, rootUry, rootPath, destPathFull, true);
							}
						}
						else {
							if (!archName.endsWith(".")) {
								DocumentFile extractToF = LibFile.getDocumentFile(context, rootUry, rootPath, destPathFull, false);
								Uri outUri = extractToF.getUri();
								zin = new BufferedInputStream(zipFile.getInputStream(zipEntry));
								bos = new BufferedOutputStream(context.getContentResolver().openOutputStream(outUri));
								byte[] buffer = new byte[4096];
								int count;
								while ((count = zin.read(buffer, 0, buffer.length)) != -1) {
									bos.write(buffer, 0, count);
								}
								bos.flush();
								bos.close();
								zin.close();
							}
						}
					}
					latestDir = destPathDiv;
				}
				zipFile.close();

			}
			catch (Exception e) {
				closeQuietly(bos);
				closeQuietly(zin);
				closeQuietly(zipFile);
				Message.obtain(handler, 2, "Could not extract here").sendToTarget();
				return false;
			}
		}
		Message.obtain(handler, 1, "Done").sendToTarget();
		return true;
	}

	/**
	 * Same archive layout and progress as zip, but the archive is created through
	 * LibFile.getDocumentFile and written via the ContentResolver; the existence check still uses
	 * java.io.File on zipFile.
	 */
	public boolean zipSAF(Context context, String[] _files, String zipFile, Handler handler) {
		stopZip=false;
		int position = 0;
		int total = 0;
		File zipfile = new File(zipFile);
		if (!zipfile.exists()) {
			Message.obtain(handler, 0, position, total, "Preparing...").sendToTarget();
			for (String s : _files) {
				if (stopZip) {
					break;
				}
				int[] counts = LibFile.getDirInfo(s);
				total = total + counts[0] + counts[1];
			}
			BufferedInputStream origin = null;
			ZipOutputStream out = null;
			try {
				Uri rootUry = LibFile.findTreeUriFromFilePath(context, zipFile);
				String rootPath = LibFile.getStorageRootDir(context, zipFile);
				DocumentFile zipDocumentFile = LibFile.getDocumentFile(context, rootUry, rootPath, zipFile, false);
				Uri inUri = zipDocumentFile.getUri();
				out = new ZipOutputStream(new BufferedOutputStream(context.getContentResolver().openOutputStream(inUri)));
				byte data[] = new byte[4096];
				for (String _file : _files) {
					if (stopZip) {
						break;
					}
					File refFile = new File(_file);
					if (refFile.isFile()) {
						Message.obtain(handler, 0, position, total, LibFile.nameOnly(refFile.getPath(),23)).sendToTarget();
						FileInputStream fi = new FileInputStream(refFile);
						origin = new BufferedInputStream(fi, 4096);
						ZipEntry entry = new ZipEntry(refFile.getName());
						out.putNextEntry(entry);
						int count;
						while ((count = origin.read(data, 0, 4096)) != -1) {
							out.write(data, 0, count);
						}
						origin.close();
						position++;
					}
					if (refFile.isDirectory()) {
						int pathSplit = LibFile.pathOnly(refFile.getPath()).length();
						Stack<File> dirlist = new Stack<>();
						dirlist.clear();
						dirlist.push(refFile);
						File tmpf;
						FileInputStream fi;
						ZipEntry entry;
						int count;
						while (!dirlist.isEmpty()) {
							tmpf = dirlist.pop();
							File filesList[] = tmpf.listFiles();
							if (filesList.length==0) {
								entry = new ZipEntry(tmpf.getPath().substring(pathSplit)+File.separator);
								out.putNextEntry(entry);
							}
							else {
								for (File f : filesList) {
									if (stopZip) {
										break;
									}
									if (f.isFile()) {
										Message.obtain(handler, 0, position, total, LibFile.nameOnly(f.getPath(),23)).sendToTarget();
										fi = new FileInputStream(f);
										origin = new BufferedInputStream(fi, 4096);
										entry = new ZipEntry(f.getPath().substring(pathSplit));
										out.putNextEntry(entry);
										while ((count = origin.read(data, 0, 4096)) != -1) {
											out.write(data, 0, count);
										}
										origin.close();
										position++;
									}
									else {
										dirlist.add(0, f);
									}
								}
							}
						}
					}
				}
				out.flush();
				out.close();
				Message.obtain(handler, 1, position, total, "Done").sendToTarget();
				return true;
			}
			catch (Exception e) {
				closeQuietly(origin);
				closeQuietly(out);
				Message.obtain(handler, 2, position, total, "Could not zip here").sendToTarget();
				return false;
			}
		}
		else {
			String exists = "File or folder already exists:\n\n";						
			exists += zipfile.isDirectory()?"[DIR] ":"[File] ";
			exists += zipfile.getName();
			Message.obtain(handler, 2, exists).sendToTarget();
			return false;
		}
	}

}
