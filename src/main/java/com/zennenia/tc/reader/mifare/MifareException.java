/*
 * Exception that can wrap an earlier MifareException and carries several message lines. getMessage
 * prints its own lines, then each wrapped exception's lines, indented four more spaces per level.
 * getStackTrace puts the wrapped trace ahead of this one's and drops repeated frames.
 */
package com.zennenia.tc.reader.mifare;

import java.util.LinkedList;
import java.util.List;

public class MifareException extends Exception {
	
	/**
	 * The wrapped exception; null when this one stands alone, which ends both the message walk and
	 * the trace merge.
	 */
	private MifareException exception;
	
	private String[] messages;
	
	public MifareException(MifareException exception, String... messages) {
		this.exception = exception;
		this.messages = messages;
	}
	
	public MifareException(String... messages) {
		this(null, messages);
	}
	
	@Override
	public StackTraceElement[] getStackTrace() {
		if (exception == null) {
			return super.getStackTrace();
		}
		
		List<StackTraceElement> stackTrace = new LinkedList<StackTraceElement>();
		
		StackTraceElement[] stackTraceElements = exception.getStackTrace();
		for (StackTraceElement stackTraceElement : stackTraceElements) {
			stackTrace.add(stackTraceElement);
		}
		stackTraceElements = super.getStackTrace();
		for (StackTraceElement stackTraceElement : stackTraceElements) {
			stackTrace.add(stackTraceElement);
		}
		
		// Walking from the end and inserting at the front keeps the last copy of each frame in its
		// original order, so [a,b,c,x,b,c] becomes [a,x,b,c] and frames shared with the wrapped
		// trace fold into this exception's own.
		List<StackTraceElement> stackTrace2 = new LinkedList<StackTraceElement>();
		for (int i = stackTrace.size() - 1; i >= 0; i--) {
			StackTraceElement e = stackTrace.get(i);
			if (!stackTrace2.contains(e)) {
				stackTrace2.add(0, e);
			}
		}
		
		stackTrace.clear();
		stackTrace.addAll(stackTrace2);
		
		stackTraceElements = new StackTraceElement[stackTrace.size()];
		for (int i = 0; i < stackTraceElements.length; i++) {
			stackTraceElements[i] = stackTrace.get(i);
		}
		
		return stackTraceElements;
	}
	
	@Override
	public String getMessage() {
		StringBuffer message = new StringBuffer();
        
        for (String s : messages) {
        	message.append(s).append("\n");
        }
        
        // The first wrapped level is indented four spaces, the next eight, and so on, so the depth
        // of the chain is visible in the text.
        String space = "    ";
        MifareException e = exception;
        while(e != null)
        {
        	for (String s : e.messages) {
	        	message.append(space).append(s).append("\n");
	        }
            e = e.exception;
            space += "    ";
        }
        
        return message.toString();
	}

}
