package com.zennenia.tc.misc.t13night;

import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.reports.onec.Onec;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The 1C time sheet of the night report ends at midnight that starts the last included day: a
 * period ending at 1 March 00:00 gives 29 February 00:00. Needs a display (xvfb-run), MariaDB and
 * the stand-in server (scripts/ci-services.sh).
 */
class MiscT13NightReporterTest {

    @Test
    void theOnecPeriodEndsAtMidnightOfTheLastDay() throws Exception {
        ClientLogin.withTheMainWindow();
        Date[] period = new Date[2];
        // This proxy implements Onec. It records the two dates passed to beginReport and returns
        // null from every call, so no 1C output is written.
        Onec onec = (Onec) Proxy.newProxyInstance(Onec.class.getClassLoader(), new Class<?>[] {Onec.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("beginReport")) {
                        period[0] = (Date) args[0];
                        period[1] = (Date) args[1];
                    }
                    return null;
                });
        Exception[] failure = new Exception[1];
        // The reporter is created, run and disposed on the event thread. Any exception is carried
        // out in failure[0] and rethrown on the test thread so the test fails with it.
        SwingUtilities.invokeAndWait(() -> {
            MiscT13NightReporter reporter = new MiscT13NightReporter();
            try {
                set(MiscT13NightReporter.class, reporter, "onec", onec);
                // Months are 0-based: the period runs from 1 February to 1 March 2024. Since 2024
                // is a leap year, the expected end is 29 February.
                reporter.setPeriod(new GregorianCalendar(2024, 1, 1).getTime(), new GregorianCalendar(2024, 2, 1).getTime());
                reporter.repBegin();
            } catch (Exception e) {
                failure[0] = e;
            } finally {
                reporter.dispose();
            }
        });
        if (failure[0] != null)
            throw failure[0];
        assertEquals(new GregorianCalendar(2024, 1, 29).getTime(), period[1]);
    }

    /**
     * Sets a field declared on owner whatever its access modifier; getDeclaredField does not look
     * at superclasses.
     */
    private static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
