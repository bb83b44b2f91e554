package com.elvato.diysoundboard;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the stack trace of a crash to the file that Landing.checkForPreviousCrash offers to send
 * on the next start, then hands the crash on to the handler that was installed before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler mPreviousHandler;

	public CrashReporter() {
		mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		writeTrace(e);
		if (mPreviousHandler != null) {
			mPreviousHandler.uncaughtException(thread, e);
		}
	}

	/**
	 * Records a caught exception in the same file, so it is reported like a crash.
	 */
	public static void makeReport(Exception e) {
		writeTrace(e);
	}

	private static void writeTrace(Throwable e) {
		File trace = new File(Environment.getExternalStorageDirectory() + "/.elvato/diysoundboard.stack.trace");
		trace.getParentFile().mkdirs();
		try {
			PrintWriter out = new PrintWriter(new FileWriter(trace));
			e.printStackTrace(out);
			out.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
