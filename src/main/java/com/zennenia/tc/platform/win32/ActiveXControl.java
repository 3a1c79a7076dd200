/*
 * An AWT Canvas that hosts a native ActiveX window through JNI. activateComponent gets the
 * canvas's native handle from WinTools.getHwnd, creates the ActiveX window inside it, obtains two
 * dispatch pointers and sizes the window to the canvas; the component listener then keeps the
 * native window's size and visibility in step with the canvas. deactivateComponent releases both
 * pointers and the window. invokeFunc hands a function to native code through static fields and
 * runCallback; native code calls the static callback, which runs it with the ATL dispatch.
 * setInvocationProxy attaches or drops a COM event sink.
 */
package com.zennenia.tc.platform.win32;

import com.zennenia.tc.Common;
import com.jacob.com.Dispatch;
import com.jacob.com.DispatchEvents;
import com.jacob.com.InvocationProxy;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Calendar;

public class ActiveXControl extends Canvas implements ComponentListener {

    /**
     * Declared as an inner class, so each instance belongs to an enclosing ActiveXControl.
     */
    public class ActiveXControlException extends Exception {

        public ActiveXControlException(String text) {
            super(text);
        }
    }

    /**
     * Work to run inside the native protected section; it receives the ATL dispatch.
     */
    public static interface InvokeFunction {

        public void function(Dispatch dispatch);
    }
    private String componentName = "";
    private Dispatch dispatch;
    private Dispatch atlDispatch;
    private DispatchEvents de;
    /**
     * Native window handle; 0 means not activated, and activate/deactivate use it to reject a
     * second call of the same kind.
     */
    private int hwnd = 0;
    /**
     * Shared by all controls: invokeFunc stores the pending function and dispatch here for the
     * static callback and holds syncValue while doing so.
     */
    private static InvokeFunction callbackFunction;
    private static Dispatch callbackDispatch;
    private final static Object syncValue = new Object();

    public ActiveXControl() {
        super();

        // Kept hidden until activation succeeds; activateComponent makes it visible as its last
        // step.
        this.setVisible(false);
        this.addComponentListener(this);
        this.dispatch = new Dispatch();
        this.atlDispatch = new Dispatch();
    }

    /**
     * Create native window with specified ActiveX component
     */
    public void activateComponent(String name) throws ActiveXControlException {
        // Activation can happen only once while active; a second call throws until
        // deactivateComponent has reset hwnd to 0.
        if (hwnd == 0) {
            componentName = name;
            int parentHwnd;
            try {
                parentHwnd = WinTools.getHwnd(this);
            } catch (NativeWin32Exception xE) {
                throw new ActiveXControlException(xE.getMessage());
            }
            hwnd = createActiveX(parentHwnd, componentName);
            if (hwnd == 0) {
                throw new ActiveXControlException(Common.getStr("Platform.Win32.ActiveXControl.ZeroHWND"));
            }
            // Both dispatches come from the same native call on the new window; a 0 pointer from
            // either is reported as a failure.
            dispatch.m_pDispatch = getActiveXDispatch(hwnd);
            if (dispatch.m_pDispatch == 0) {
                throw new ActiveXControlException(Common.getStr("Platform.Win32.ActiveXControl.ZeroDispatch"));
            }
            atlDispatch.m_pDispatch = getActiveXDispatch(hwnd);
            if (atlDispatch.m_pDispatch == 0) {
                throw new ActiveXControlException(Common.getStr("Platform.Win32.ActiveXControl.ZeroDispatch"));
            }
            Rectangle rect = this.getBounds();
            // The ActiveX window is placed at 0,0 inside the canvas and given the canvas's current
            // width and height.
            moveActiveX(hwnd, 0, 0, rect.width, rect.height);
            this.setVisible(true);
        } else {
            throw new ActiveXControlException("Component already activated");
        }
    }

    public void deactivateComponent() throws ActiveXControlException {
        if (hwnd != 0) {
            // Each pointer is released only when non-zero and then set to 0, so a later release
            // never sees a stale pointer.
            if (this.dispatch.m_pDispatch != 0) {
                releaseActiveXDispatch(this.dispatch.m_pDispatch);
                this.dispatch.m_pDispatch = 0;
            }
            if (this.atlDispatch.m_pDispatch != 0) {
                releaseActiveXDispatch(this.atlDispatch.m_pDispatch);
                this.atlDispatch.m_pDispatch = 0;
            }
            releaseActiveX(hwnd);
            hwnd = 0;
        } else {
            throw new ActiveXControlException("Component already deactivated");
        }
    }

    public boolean isActivated() {
        return (hwnd != 0);
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        // Mirrors the canvas's AWT visibility onto the native window; componentShown does the same
        // with true.
        showWindow(hwnd, false);
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // Resizes are forwarded only while a native window exists.
        if (this.isActivated()) {
            Rectangle rect = this.getBounds();
            moveActiveX(hwnd, 0, 0, rect.width, rect.height);
        }
    }

    @Override
    public void componentShown(ComponentEvent e) {
        showWindow(hwnd, true);
    }

    /**
     * Returns the dispatch matching the calling thread: the ATL one when
     * called on the ATL thread, the regular one otherwise.
     */
    public Dispatch getDispatch() {
        // The thread check is made natively on every call, so the result depends on which thread
        // calls it.
        if (!isAtlThread()) {
            return this.dispatch;
        } else {
            return this.atlDispatch;
        }
    }

    /**
     * Returns the ATL dispatch regardless of the calling thread.
     */
    public Dispatch getRealDispatch() {
        return this.atlDispatch;
    }

    @Override
    protected void finalize() {
        // Releases the native resources if the control is collected while still active; a failure
        // here is ignored.
        if (this.isActivated()) {
            try {
                this.deactivateComponent();
            } catch (ActiveXControlException e) {
            }
        }
    }

    /**
     * Empty paint and update stop AWT from drawing or, in Canvas.update, clearing the area the
     * native window covers.
     */
    @Override
    public void paint(Graphics g) {
    }

    @Override
    public void update(Graphics g) {
    }

    public void setInvocationProxy(InvocationProxy proxy) {
        // A null proxy removes the current event sink, if any, and nothing else.
        if (proxy == null) {
            if (de != null) {
                de.safeRelease();
                de = null;
            }
            return;
        }
        Dispatch realDispatch = new Dispatch();
        // A separate pointer is fetched for the event sink and released as soon as DispatchEvents
        // has been built from it.
        realDispatch.m_pDispatch = getRealActiveXDispatch(hwnd);
        de = new DispatchEvents(realDispatch, proxy);
        releaseActiveXDispatch(realDispatch.m_pDispatch);
        realDispatch.m_pDispatch = 0;
    }

    /**
     * Invoke specified function in protected section
     */
    public void invokeFunc(InvokeFunction function) {
        // The lock serializes callers because callbackFunction and callbackDispatch are static;
        // runCallback is expected to reach callback while the lock is still held.
        synchronized (syncValue) {
            callbackFunction = function;
            callbackDispatch = atlDispatch;
            runCallback(hwnd);
        }
    }

    /**
     * Calls from native
     */
    public static void callback() {
        // Runs the function stored by invokeFunc with the dispatch stored alongside it.
        callbackFunction.function(callbackDispatch);
    }

    /**
     * Releases the given dispatch pointer and zeroes it so the same Dispatch is not released
     * twice.
     */
    public static void releaseActiveXInterface(Dispatch dispatch) {
        releaseActiveXDispatch(dispatch.m_pDispatch);
        dispatch.m_pDispatch = 0;
    }

    /**
     * Create native window hosting the ActiveX component
     */
    private static native int createActiveX(int parentHwnd, String componentName);

    private native boolean isAtlThread();

    private native int getActiveXDispatch(int hwnd);

    private native int getRealActiveXDispatch(int hwnd);

    /**
     * Move ActiveX window relative to its native parent component
     */
    private static native void moveActiveX(int hwnd, int left, int top, int width, int height);

    private static native void releaseActiveXDispatch(int dispatch);

    /**
     * Destructor
     */
    private static native void releaseActiveX(int hwnd);

    public static native void UninitializeActiveX();

    private static native void showWindow(int hwnd, boolean bShow);

    public static native int dominationConnect(int hwnd, String ip, int port, int keyCode, boolean bIsEventHashKey, Calendar calendar);

    private static native void runCallback(int hwnd);
}
