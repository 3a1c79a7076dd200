package com.dralevel.reader;

import java.util.function.Consumer;

/**
 * Debug trace of the reader library. Each call is handed, with the class, method and line of its
 * caller, to the handler the application installs; without a handler traces are dropped.
 */
public final class Tracer
{
	/**
	 * One trace: where it was written, its text (may be null) and its exception (may be null).
	 */
	public record TraceRecord(String className, String methodName, int lineNumber, String message, Exception exception)
	{
	}

	public static volatile Consumer<TraceRecord> handler = null;

	private static final StackWalker WALKER = StackWalker.getInstance();

	private Tracer()
	{
	}

	public static void trace(String message)
	{
		trace(message, null);
	}

	public static void trace(Exception exception)
	{
		trace(null, exception);
	}

	public static void trace(String message, Exception exception)
	{
		// Read once so a handler cleared by another thread is not called as null. With no handler
		// set, the stack is never walked.
		Consumer<TraceRecord> h = handler;
		if (h == null)
		{
			return;
		}
		// The first frame outside Tracer is the caller. The one-argument overloads are Tracer
		// frames too, so all three report the same caller.
		StackWalker.StackFrame caller = WALKER.walk(frames -> frames
				.filter(f -> !f.getClassName().equals(Tracer.class.getName()))
				.findFirst()
				.orElse(null));
		if (caller == null)
		{
			h.accept(new TraceRecord("", "", 0, message, exception));
		}
		else
		{
			h.accept(new TraceRecord(caller.getClassName(), caller.getMethodName(), caller.getLineNumber(), message, exception));
		}
	}
}
