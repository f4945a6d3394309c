package scd.atools;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Static, single-session wrapper around one logcat process run through su or sh; a polling task
 * forwards lines to a Handler and can record them to split files.
 */
public class LibLog {
	// Private variables
	private static Handler logcatHandler;
	private static FileWriter fwLogcat = null;
	private static ParcelFileDescriptor pfdLogcat = null;
	private static ScheduledExecutorService logcatReader = null;
	private static DataOutputStream outputStream = null;
	private static BufferedReader inputReader = null;
	private static BufferedReader errorReader = null;
	private static Process	logcatProcess = null;
	private static Process	extraProcess = null;
	private static String args = null;
	private static String logSubFilter = "";
	private static boolean logSubFilterCS = false; // Case Sensitive
	private static String recLogFile = null;
	private static int recTotal = 0;
	private static int recCount = 0;
	private static int recSplit = 2000; // Logcat lines to file split
	private static boolean stopReadLogcat = false;
	private static boolean stopRecLogcat = true;

	// Public methods
	/** Starts Logcat.
	 Parameters:<br>
	 - 'args': lista de argumentos do logcat separados por espaço <br>
	 - 'useSu': se 'true' iniciara o logcat em modo superuser <br>
	 - 'logcatHandler': @link Handler responsável pela exibição do logcat */
	public static void startLogcat(String args, boolean useSu, Handler logcatHandler) {
		String[] cmd;
		// The polling task is stopped before the handler is replaced.
		disconnectLogcatReader();
		LibLog.logcatHandler = logcatHandler;
		LibLog.args = args;
		// Handler and args are replaced even while a process runs, but the running logcat keeps
		// the arguments it was started with.
		if (logcatProcess != null) return;
		if (useSu) {
			// Use SuperUser
			try {
				cmd = new String[]{"su"};
				logcatProcess = Runtime.getRuntime().exec(cmd);
				outputStream = new DataOutputStream(logcatProcess.getOutputStream());
				inputReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
				errorReader = new BufferedReader(new InputStreamReader(logcatProcess.getErrorStream()));
				outputStream.writeBytes("id\n");
				outputStream.flush();
				String inStr;
				int msTimeOut = 0;
				// Waits up to about 30 s, polling every 100 ms, for su to answer the id probe.
				while (!inputReader.ready() && msTimeOut <= 30000) {
					Thread.sleep(100L);
					msTimeOut += 100;
				}
				if (inputReader.ready()) {
					inStr = inputReader.readLine();
					// Only a reply containing "uid=0" counts as root; anything else stops the su
					// process and falls back to plain sh.
					if (inStr != null && inStr.contains("uid=0")) {
						outputStream.writeBytes("logcat " + LibLog.args + "\n");
						outputStream.flush();
						return;
					}
				}
			}
			catch (Exception e) {}
			// Close the terminal after getting no root access
			stopLogcat();
		}
		//Use Sh
        try {
		    cmd = new String[]{"sh"};
		    logcatProcess = Runtime.getRuntime().exec(cmd);
		    outputStream = new DataOutputStream(logcatProcess.getOutputStream());
			inputReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
			errorReader = new BufferedReader(new InputStreamReader(logcatProcess.getErrorStream()));
			outputStream.writeBytes("logcat " + LibLog.args + "\n");
			outputStream.flush();
		}
		catch (Exception e) {}
	}
	public static boolean stopLogcat() {
		disconnectLogcatReader();
		// The result reflects only whether the recording file closed cleanly.
		boolean result = disconnectLogcatRecorder();
		// Each cleanup step is tried separately, so a null or failed stream does not skip the
		// remaining steps.
		try {outputStream.writeBytes("^C\n"); outputStream.flush();} catch (Exception e) {}
		try {outputStream.writeBytes("exit\n"); outputStream.flush();} catch (Exception e) {}
		try {outputStream.close();}catch (Exception e) {}
		try {inputReader.close();} catch(Exception e) {}
		try {errorReader.close();} catch(Exception e) {}
		try {logcatProcess.destroy();} catch(Exception e) {}
		if (extraProcess != null) try {extraProcess.destroy();} catch (Exception e) {}
		logcatProcess = null;
		extraProcess = null;
		return result;
	}
	/** Inicializa 'logcatReader' e faz a conexão da leitura do Logcat a partir do Handler 'logcatHandler' com opção de filtro. */
	public static void connectLogcatReader(final Context context) {
		stopReadLogcat = false;
		// A new executor is created on every call; it runs immediately and then 100 ms after each
		// run ends.
		logcatReader = Executors.newSingleThreadScheduledExecutor();
		logcatReader.scheduleWithFixedDelay(new Runnable() {
			String line;
			int lnCount = 0;
			int lnShown = 0;
			public void run() {
				try {
					lnCount = 0;
					lnShown = 0;
					// The filter is lowercased once per run for case-insensitive matching; each
					// line is lowercased at comparison.
					String filter = logSubFilterCS? logSubFilter: logSubFilter.toLowerCase();
					// Each run reads at most 101 lines, and only while input is ready, so readLine
					// does not block the scheduler thread; remaining lines are read on the next
					// run 100 ms later.
					while (!stopReadLogcat && lnCount <= 100 && inputReader.ready() && ((line = inputReader.readLine()) != null)) {
						lnCount++;
						// Lines of two characters or fewer are read and counted, but neither shown
						// nor recorded.
						if (line.length() > 2) {
							if ((logSubFilter.isEmpty() || ((logSubFilterCS && line.contains(filter)) || (!logSubFilterCS && line.toLowerCase().contains(filter))))) {
								lnShown++;
								// Message codes: 0 carries a line that passed the filter, 2 a line
								// that did not, 1 marks the end of a batch with at least one shown
								// line.
								Message.obtain(logcatHandler, 0, line).sendToTarget();
								synchronized (LibLog.class) {
								if (!stopRecLogcat) {
									if (fwLogcat != null) {
										recCount++;
										try {
											fwLogcat.write(line + "\n\n");
										} catch (Exception e) {
											disconnectLogcatRecorder();
											continue;
										}
									}
									// After recSplit written lines, the current file is closed and
									// the next part opened; with the default 2000, line 2001 goes
									// into the first _Part file.
									if (recCount >= recSplit) {
										recCount = 0;
										disconnectLogcatRecorder();
										connectLogcatRecorder(context,false);
									}
									// recTotal spans all parts of a session and is reset only when
									// a new session file is started.
									recTotal++;
								}
								}
							} else {
								Message.obtain(logcatHandler, 2, line).sendToTarget();
							}
						}
					}
					// No batch-end message is sent if reading was stopped during the batch.
					if (!stopReadLogcat) {
						if (lnShown > 0) Message.obtain(logcatHandler, 1).sendToTarget();
					}
				}
				catch (Exception e) {}
			}
		},0L,100L,TimeUnit.MILLISECONDS);
	}
	/** Para a leitura do Logcat. */
	public static void disconnectLogcatReader() {
		stopReadLogcat = true;
		if (isLogcatReaderConnected()) {
			try {
				logcatReader.shutdown();
				// Waits 200 ms for the running batch, then interrupts it.
				if(!logcatReader.awaitTermination(200L,TimeUnit.MILLISECONDS)) logcatReader.shutdownNow();
			}
			catch (Exception e) {}
		}
	}
	/** Retorna se está sendo feita a leitura do Logcat. */
	public static boolean isLogcatReaderConnected() {
		return (logcatReader != null && !logcatReader.isShutdown());
	}
	/** Inicializa uma sessão de gravação do Logcat com formato nome do arquivo {@code 'Log_ANO-MÊS-DIA_HORA-MINUTO-SEGUNDO.txt'}
	 separando partes de {@link #recLogFile} quando chega em {@link #recSplit} de {@link #recCount} de linhas gravadas.
	 Retorna 'true' caso a gravação esteja disponível. */
	public static boolean connectLogcatRecorder(Context context,boolean newSessionFile) {
		// legacyAPI is false only above Android P without legacy external storage; on P and below
		// it is always true.
		boolean available, legacyAPI = (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) && !Environment.isExternalStorageLegacy()? false: true;
		String logcatDir = LibFile.addSlash(LibFile.getExternalPrimaryStorageDir()) + "advtools/logcat/";
		// SAF is used only on API 29 when the app lacks legacy storage; every other combination
		// writes through File paths.
		int mode = ((Build.VERSION.SDK_INT == 29) && !legacyAPI)? 20: 10; // 10: File, 20: SAF
		if (mode == 10) { // Por File
			available = new File(logcatDir).exists();
			if (!available) available = new File(logcatDir).mkdirs();
			if (available) {
				recCount = 0;
				if (newSessionFile) {
					recTotal = 0;
					GregorianCalendar calendar = new GregorianCalendar();
					// Calendar.MONTH is zero-based, hence +1; fields under 10 get a leading zero,
					// so minute 5 becomes "05".
					String timeStamp = calendar.get(Calendar.YEAR) + "-" + (((calendar.get(Calendar.MONTH) + 1) <= 9)? "0": "") + (calendar.get(Calendar.MONTH) + 1) + "-" + ((calendar.get(Calendar.DAY_OF_MONTH) <= 9)? "0": "") + calendar.get(Calendar.DAY_OF_MONTH) + "_" + ((calendar.get(Calendar.HOUR_OF_DAY) <= 9)? "0": "") + calendar.get(Calendar.HOUR_OF_DAY) + "-" + ((calendar.get(Calendar.MINUTE) <= 9)? "0": "") + calendar.get(Calendar.MINUTE) + "-" + ((calendar.get(Calendar.SECOND) <= 9)? "0": "") + calendar.get(Calendar.SECOND);
					recLogFile = logcatDir + "Log_" + timeStamp + ".txt";
					// A name clash within the same second gets "_2" appended; this is checked only
					// once.
					if (new File(recLogFile).exists()) recLogFile = recLogFile.substring(0,recLogFile.indexOf(".txt")) + "_" + 2 + ".txt";
				} else { // Nova parte de arquivo
					String baseName;
					// Part names come from the session name: Log_X.txt becomes Log_X_Part2.txt;
					// from Log_X_Part2.txt the base stays Log_X_Part and the count moves past
					// existing files, giving Log_X_Part3.txt.
					if (recLogFile.contains("_Part")) {
						baseName = recLogFile.substring(0,recLogFile.lastIndexOf("_Part")) + "_Part";
					} else {
						baseName = recLogFile.substring(0,recLogFile.lastIndexOf(".txt")) + "_Part";
					}
					int count = 2;
					while (new File(baseName + count + ".txt").exists()) count++;
					recLogFile = baseName + count + ".txt";
				}
				try {
					fwLogcat = new FileWriter(recLogFile);
					fwLogcat.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n\n");
				} catch (Exception e) {
					available = false;
				}
			}
			// Recording turns on only if both the folder and the file could be prepared.
			stopRecLogcat = !available;
			return available;
		} else { // Por SAF
			available = LibFile.safExists(context,logcatDir);
			if (!available) available = LibFile.getDocumentFile(context,logcatDir,true) != null;
			if (available) {
				recCount = 0;
				if (newSessionFile) {
					recTotal = 0;
					GregorianCalendar calendar = new GregorianCalendar();
					String timeStamp = calendar.get(Calendar.YEAR) + "-" + (((calendar.get(Calendar.MONTH) + 1) <= 9)? "0": "") + (calendar.get(Calendar.MONTH) + 1) + "-" + ((calendar.get(Calendar.DAY_OF_MONTH) <= 9)? "0": "") + calendar.get(Calendar.DAY_OF_MONTH) + "_" +
							((calendar.get(Calendar.HOUR_OF_DAY) <= 9)? "0": "") + calendar.get(Calendar.HOUR_OF_DAY) + "-" + ((calendar.get(Calendar.MINUTE) <= 9)? "0": "") + calendar.get(Calendar.MINUTE) + "-" + ((calendar.get(Calendar.SECOND) <= 9)? "0": "") + calendar.get(Calendar.SECOND);
					recLogFile = logcatDir + "Log_" + timeStamp + ".txt";
					if (LibFile.safExists(context,recLogFile)) recLogFile = recLogFile.substring(0,recLogFile.indexOf(".txt")) + "_" + 2 + ".txt";
				} else { // Nova parte de arquivo
					String baseName;
					if (recLogFile.contains("_Part")) {
						baseName = recLogFile.substring(0,recLogFile.lastIndexOf("_Part")) + "_Part";
					} else {
						baseName = recLogFile.substring(0,recLogFile.lastIndexOf(".txt")) + "_Part";
					}
					int count = 2;
					while (LibFile.safExists(context,baseName + count + ".txt")) count++;
					recLogFile = baseName + count + ".txt";
				}
				try {
					Uri logcatFolderUri = LibFile.buildUriFromFilePath(context,logcatDir);
					ContentResolver contentResolver = context.getContentResolver();
					// SAF gives no writable path, so a document is created in the folder URI and
					// written through its descriptor; pfdLogcat stays open until
					// disconnectLogcatRecorder closes it.
					Uri logcatFileUri = DocumentsContract.createDocument(contentResolver,logcatFolderUri,"*/*",LibFile.nameOnly(recLogFile));
					pfdLogcat = contentResolver.openFileDescriptor(logcatFileUri,"rw");
					fwLogcat = new FileWriter(pfdLogcat.getFileDescriptor());
					fwLogcat.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n\n");
				} catch (Exception e) {
					available = false;
				}
			}
			stopRecLogcat = !available;
			return available;
		}
	}
	/** Termina a sessão de gravação do Logcat.
	 Parâmetros 'getRecLogcatCount()' e 'getRecLogcatFile()' estarão disponíveis. */
	public static synchronized boolean disconnectLogcatRecorder() {
		// The flag is cleared first so the reader task's recording branch is skipped from now on.
		stopRecLogcat = true;
		if (fwLogcat != null) {
			// Each step is tried on its own, so a failed footer still closes the file.
			boolean ok = true;
			try {fwLogcat.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n");} catch (Exception e) {ok = false;}
			try {fwLogcat.close();} catch (Exception e) {ok = false;}
			fwLogcat = null;
			try {if (pfdLogcat != null) pfdLogcat.close();} catch (Exception e) {ok = false;}
			return ok;
		}
		return true;
	}
	/** Retorna 'true', se existe a gravação do Logcat. */
	public static boolean isLogcatRecorderConnected() {
		return !stopRecLogcat;
	}
	/** Retorna a quantidade de linhas totais gravadas do Logcat. */
	public static int getRecLogcatCount() {
		return recTotal;
	}
	/** Retorna o caminho completo do arquivo em gravação ou gravado por último do Logcat. */
	public static String getRecLogcatFile() {
		return recLogFile;
	}
	/** Define a quantidade de linhas gravadas de Logcat para dividir arquivo de gravação {@link #recLogFile}. */
	public static void setRecLogcatSplit(int logcatRecordingSplit) {
		recSplit = logcatRecordingSplit;
	}
	/** Define a string que será usada como pré-filtro do logcat {@code 'Contém Linha'}. */
	public static void setLogcatSubstringFilter(String substring) {
		logSubFilter = substring;
	}
	/** Define se ao fazer a validação da substring do pré-filtro do logcat
	 será considerado Case Sensitive 'true' ou não 'false'. */
	public static void setLogcatCaseSensitive(boolean caseSensitive) {
		logSubFilterCS = caseSensitive;
	}
	/** Clear the system Logcat buffer. */
	public static void clearLogcatBuffer(boolean useSu) {
		String[] cmd = null;
		DataOutputStream stream = null;
		BufferedReader reader = null;
		if (extraProcess != null) try {extraProcess.destroy();} catch (Exception e) {}
		if (useSu) {
			// Use SuperUser
			try {
				cmd = new String[]{"su"};
				extraProcess = Runtime.getRuntime().exec(cmd);
				stream = new DataOutputStream(extraProcess.getOutputStream());
				reader = new BufferedReader(new InputStreamReader(extraProcess.getInputStream()));
				stream.writeBytes("id\n");
				stream.flush();
				String inStr;
				int msTimeOut = 0;
				while (!reader.ready() && msTimeOut <= 30000) {
					Thread.sleep(100L);
					msTimeOut += 100;
				}
				if (reader.ready()) {
					inStr = reader.readLine();
					if (inStr != null && inStr.contains("uid=0")) {
						stream.writeBytes("logcat -c\n");
						// the echo answers once the clear has ended
						stream.writeBytes("echo\n");
						stream.flush();
						reader.readLine();
						// The root shell stays alive in extraProcess; stopLogcat destroys it.
						return;
					}
				}
			}
			catch (Exception e) {}
			// Close the terminal after getting no root access
			try {stream.writeBytes("exit\n"); stream.flush();} catch (Exception e) {}
			try {stream.close(); reader.close();} catch (Exception e) {}
			try {extraProcess.destroy();} catch (Exception e) {}
			extraProcess = null;
		}
		// Run logcat directly
		try {
			// Fallback runs logcat -c directly without a shell and waits for it; its result is not checked.
			cmd = new String[]{"logcat","-c"};
			extraProcess = Runtime.getRuntime().exec(cmd);
			extraProcess.waitFor();
		}
		catch (Exception e) {}
    }
}
