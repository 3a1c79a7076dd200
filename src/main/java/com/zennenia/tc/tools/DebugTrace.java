/*
 * Writes trace lines naming the calling class, method and line, either to standard output with a
 * timestamp or to Common.log, as chosen by configuration read on each call. Output needs
 * DebugTraceMode set to exactly STDOUT or LOG, plus DebugTraceAll or a DebugTrace(className) entry
 * being true; otherwise the call returns silently. The trace overloads find their caller from the
 * current stack and pass it to traceRaw.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugTrace {
	private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private final static Configuration configuration = Configuration.get();
	private enum  Mode {
		STDOUT, LOG;
		/**
		 * A missing or unknown name gives null, which turns tracing off.
		 */
		public static Mode fromName(String name) {
			for (Mode mode : Mode.values()) {
				if (mode.name().equals(name)) {
					return mode;
				}
			}
			return null;
		}
	}

	public static void traceRaw(String className, String methodName, int lineNumber, String s, Exception ex) {
		Mode mode = Mode.fromName(configuration.getValue("DebugTraceMode"));
		if (mode == null)
			return;
		if (!configuration.getValueBoolean("DebugTraceAll") && !configuration.getValueBoolean("DebugTrace(" + className + ")"))
			return;

		StringBuffer sb = new StringBuffer();
		if (mode == Mode.STDOUT) {
			sb.append(sdf.format(new Date())); sb.append(" -- ");
		}

		sb.append(className); sb.append(" -- "); sb.append(methodName).append("()"); sb.append(" -- "); sb.append("line=").append(lineNumber);
		if (s != null) { sb.append(" -- "); sb.append(s); }
		if (ex != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			sb.append(" -- "); sb.append(sw);
		}

		if (mode == Mode.STDOUT)
			System.out.println(sb);
		else
			Common.log(sb.toString());
	}

	/**
	 * A trace of the reader library, with the place it was written at.
	 */
	public static void traceRaw(com.dralevel.reader.Tracer.TraceRecord r) {
		traceRaw(r.className(), r.methodName(), r.lineNumber(), r.message(), r.exception());
	}

	public static void trace(String s, Exception ex) {
		// Checked before the stack walk so disabled tracing skips capturing the stack; traceRaw
		// checks again.
		Mode mode = Mode.fromName(configuration.getValue("DebugTraceMode"));
		if (mode == null)
			return;

		// skip the frames before and inside DebugTrace to find the caller
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		int i = 0;
		// Frames before the first DebugTrace one belong to getStackTrace itself; the second loop
		// skips every DebugTrace frame, so the nested trace overloads all land on the outside
		// caller.
		while (!trace[i].getClassName().equals(DebugTrace.class.getName())) {
			i++;
		}
		while (trace[i].getClassName().equals(DebugTrace.class.getName())) {
			i++;
		}

		traceRaw(trace[i].getClassName(), trace[i].getMethodName(), trace[i].getLineNumber(), s, ex);
	}

	public static void trace(String s) {
		trace(s, null);
	}

	public static void trace(Exception ex) {
		trace(null, ex);
	}
}
