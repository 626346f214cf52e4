package com.lanvino.common.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;

/**
 * The application's log: each entry goes to android.util.Log and is appended to the log file in
 * the app's files folder. The simplified client log is a second file that holds only what is
 * written to it on purpose. A closed file is opened again by the next write.
 */
public class Log {
	public static final String LOG_DIR = "logs";
	public static final String LOG_FILE = "app.log";
	public static final String SIMPLIFIED_LOG_FILE = "simplified.log";

	private static final LogFile sLogFile = new LogFile(LOG_FILE);
	private static final LogFile sSimplifiedFile = new LogFile(SIMPLIFIED_LOG_FILE);

	public static void d(String aTag, String aMsg) {
		android.util.Log.d(aTag, aMsg);
		sLogFile.append("D", aTag, aMsg, null);
	}

	public static void i(String aTag, String aMsg) {
		android.util.Log.i(aTag, aMsg);
		sLogFile.append("I", aTag, aMsg, null);
	}

	public static void w(String aTag, String aMsg) {
		android.util.Log.w(aTag, aMsg);
		sLogFile.append("W", aTag, aMsg, null);
	}

	public static void e(String aTag, String aMsg) {
		android.util.Log.e(aTag, aMsg);
		sLogFile.append("E", aTag, aMsg, null);
	}

	public static void e(String aTag, String aMsg, Throwable aThrowable) {
		android.util.Log.e(aTag, aMsg, aThrowable);
		sLogFile.append("E", aTag, aMsg, aThrowable);
	}

	/** Writes an entry to the simplified client log (and to the log file). */
	public static void simplified(String aTag, String aMsg) {
		i(aTag, aMsg);
		sSimplifiedFile.append("I", aTag, aMsg, null);
	}

	public static void closeFile() {
		sLogFile.close();
	}

	public static void closeSimplifiedFile() {
		sSimplifiedFile.close();
	}

	/** The folder of the log files, null before the application context is known. */
	public static File getLogDir() {
		Context ctx = Utils.getContext();
		return ctx == null ? null : new File(ctx.getFilesDir(), LOG_DIR);
	}

	public static File getLogFile() {
		File dir = getLogDir();
		return dir == null ? null : new File(dir, LOG_FILE);
	}

	public static File getSimplifiedLogFile() {
		File dir = getLogDir();
		return dir == null ? null : new File(dir, SIMPLIFIED_LOG_FILE);
	}

	/** One log file, kept open for appending between writes. */
	private static class LogFile {
		private final String mName;
		private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		private File mFile;
		private Writer mWriter;

		LogFile(String aName) {
			mName = aName;
		}

		synchronized void append(String aLevel, String aTag, String aMsg, Throwable aThrowable) {
			File dir = getLogDir();
			if (dir == null) {
				return;
			}
			File file = new File(dir, mName);
			try {
				// A new application context (a new files folder) opens its own file.
				if (mWriter == null || !file.equals(mFile)) {
					close();
					dir.mkdirs();
					mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
					mFile = file;
				}
				mWriter.write(mDateFormat.format(new Date()) + " " + aLevel + "/" + aTag + ": " + aMsg + "\n");
				if (aThrowable != null) {
					mWriter.write(android.util.Log.getStackTraceString(aThrowable));
				}
				mWriter.flush();
			} catch (IOException e) {
				android.util.Log.w("Log", "cannot write " + file + ": " + e);
				close();
			}
		}

		synchronized void close() {
			if (mWriter != null) {
				try {
					mWriter.close();
				} catch (IOException e) {
					android.util.Log.w("Log", "cannot close " + mFile + ": " + e);
				}
				mWriter = null;
				mFile = null;
			}
		}
	}
}
