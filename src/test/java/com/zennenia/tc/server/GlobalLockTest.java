package com.zennenia.tc.server;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.login.ClientLogin;

import java.awt.Component;
import java.awt.FocusTraversalPolicy;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.LayoutFocusTraversalPolicy;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The wait dialog of a lock that was busy at the first try. Needs a display (skipped without
 * one), MariaDB and the stand-in server (scripts/ci-services.sh); the tries are answered here,
 * the server's locks are not taken.
 */
class GlobalLockTest {

    @Test
    void aRetryThatGetsTheLockBeforeTheWaitDialogShowsStillClosesIt() throws Exception {
        ClientLogin.withTheMainWindow();
        AtomicInteger tries = new AtomicInteger();
        AtomicReference<Thread> retry = new AtomicReference<>();
        CountDownLatch retried = new CountDownLatch(1);
        GlobalLock lock = new GlobalLock(GlobalLock.GLOCKS_RESOURCEID_DEVMEMORY_MAX, MainWindow.get()) {
            @Override
            public boolean lockTry() {
                // busy at the first try; the wait dialog's first retry gets it
                if (tries.getAndIncrement() == 0)
                    return false;
                retry.set(Thread.currentThread());
                retried.countDown();
                return true;
            }
        };
        // the dialog's showing asks the focus policy first: there, let the retry end before it shows
        KeyboardFocusManager focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        FocusTraversalPolicy before = focus.getDefaultFocusTraversalPolicy();
        focus.setDefaultFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
            @Override
            public Component getInitialComponent(Window window) {
                try {
                    if (window.getClass().getEnclosingClass() == GlobalLock.class && retried.await(2, TimeUnit.SECONDS))
                        retry.get().join(2000);
                } catch (InterruptedException ignored) {
                }
                return super.getInitialComponent(window);
            }
        });
        AtomicBoolean locked = new AtomicBoolean();
        Thread operation = new Thread(() -> locked.set(lock.lock()));
        try {
            operation.start();
            operation.join(10000);
            assertFalse(operation.isAlive(), "lock() still waits in the wait dialog");
            assertTrue(locked.get());
        } finally {
            focus.setDefaultFocusTraversalPolicy(before);
            for (Window w : Window.getWindows())
                if (w.getClass().getEnclosingClass() == GlobalLock.class)
                    w.dispose();
            operation.join(5000);
            lock.unlock();
        }
    }
}
