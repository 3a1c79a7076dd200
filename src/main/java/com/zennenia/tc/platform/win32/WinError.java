/*
 * Checked exception that carries a Windows error code and its text. setErrorCode sets both at once
 * by asking the native library to turn the code into a message. The no-argument constructor
 * captures the current last-error code, so that code comes from whatever native call last set it.
 * The guinative library is loaded only on Windows, so the native methods are usable only there.
 */
package com.zennenia.tc.platform.win32;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;

/**
 * Класс-враппер системной ошибки win api
 */
public class WinError extends Exception {
    static {
        if( Common.getOsType() == OsType.WINDOWS ) {
            System.loadLibrary("guinative");
        }
    }

    /**
     * Код ошибки
     */
    private int errorCode = 0;

    /**
     * Текстовое сообщение
     */
    private String errorText = null;
    
    public static native int getLastError();
    public static native String resolveLastError(int errorCode);

    public WinError() {
        super("WinError");
        setErrorCode(getLastError());
    }

    public WinError(int errorCode) {
        super("WinError");
        setErrorCode(errorCode);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // A null text prints literally, so the result looks like "null (5)" when resolving failed.
        sb.append(errorText == null ? "null" : errorText);
        sb.append(" (");
        sb.append(Integer.toString(errorCode));
        sb.append(")");
        return sb.toString();
    }

    /**
     * Установить код ошибки
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        // The text is resolved here on every call, which keeps the code and the text in step.
        this.errorText = resolveLastError(errorCode);
    }
    
    /**
     * Получить код ошибки
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Получить сообщение
     */
    public String getErrorText() {
        return errorText;
    }
}
