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
 * The app's log: to android.util.Log and appended to a file; the simplified client log holds only what
 * is written to it on purpose. A closed file opens again on the next write.
 */
public class Log {
	private static final LogFile sLogFile = new LogFile("app.log");
	private static final LogFile sSimplifiedFile = new LogFile("simplified.log");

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

	/** Also to the log file. */
	static void simplified(String aTag, String aMsg) {
		i(aTag, aMsg);
		sSimplifiedFile.append("I", aTag, aMsg, null);
	}

	public static void closeFile() {
		sLogFile.close();
	}

	public static void closeSimplifiedFile() {
		sSimplifiedFile.close();
	}

	static File getLogFile() {
		return sLogFile.file();
	}

	static File getSimplifiedLogFile() {
		return sSimplifiedFile.file();
	}

	/** One log file in the logs folder, kept open for appending between writes. */
	private static class LogFile {
		private final String mName;
		private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		private File mFile;
		private Writer mWriter;

		LogFile(String aName) {
			mName = aName;
		}

		/** Null before the application context is known. */
		File file() {
			Context ctx = Utils.getContext();
			return ctx == null ? null : new File(new File(ctx.getFilesDir(), "logs"), mName);
		}

		synchronized void append(String aLevel, String aTag, String aMsg, Throwable aThrowable) {
			File file = file();
			if (file == null) {
				return;
			}
			try {
				// A new application context (a new files folder) opens its own file.
				if (!file.equals(mFile)) {
					close();
					file.getParentFile().mkdirs();
					mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
					mFile = file;
				}
				mWriter.write(mDateFormat.format(new Date()) + " " + aLevel + "/" + aTag + ": " + aMsg + "\n"
						+ (aThrowable == null ? "" : android.util.Log.getStackTraceString(aThrowable)));
				mWriter.flush();
			} catch (IOException e) {
				android.util.Log.w("Log", "cannot write " + file + ": " + e);
				close();
			}
		}

		synchronized void close() {
			try {
				if (mWriter != null) {
					mWriter.close();
				}
			} catch (IOException e) {
				android.util.Log.w("Log", "cannot close " + mFile + ": " + e);
			}
			mWriter = null;
			mFile = null;
		}
	}
}
