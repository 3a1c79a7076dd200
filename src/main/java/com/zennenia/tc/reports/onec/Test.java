/*
 * Manual check that runs one full report through the factory: two messages, one employee with nine
 * days of hours and one hours-type code, then a pause for input before the process exits.
 */
package com.zennenia.tc.reports.onec;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.SystemExitCode;

import java.util.Date;
import java.util.Vector;

public class Test {

    private static void mainImpl(String[] argv) throws Exception {
        // The calls that follow keep the order the report state machine requires.
        Onec instance = OnecFactory.createInstance();

        instance.message("hello");
        instance.message("привет");

        Date date1 = java.sql.Date.valueOf("2009-06-01");
        Date date2 = java.sql.Date.valueOf("2009-06-30");

        instance.beginReport(date1, date2);

            instance.beginEmp("0000000010", "Ivanov");

                double hoursTotal = 0;
                int daysTotal = 0;

                Vector<String> codes = new Vector<>();
                codes.add(Common.getStr("report.t13.HoursType.Onec.YA"));

                for(int i = 1; i < 10; ++i) {
                    // Day i gets i/10 hours, 0.1 for day 1 up to 0.9 for day 9, so the totals come
                    // to about 4.5 hours and 9 days; Onec8Zup3 ignores both totals.
                    double hours = (double)i/10;

                    instance.setHours(i, hours);
                    instance.setHoursType(i, codes);

                    hoursTotal += hours;

                    ++daysTotal;

                }

                instance.setTotalHours(hoursTotal);
                instance.setTotalDays(daysTotal);

            instance.endEmp();

        instance.endReport();

        System.out.println("doing nothing...");
        // Blocks until a key is pressed, keeping the process alive after the report.
        System.in.read();
    }

    public static void main(String[] argv) {
        try {
            mainImpl(argv);
        } catch(Exception exc) {
            exc.printStackTrace();
        }

        // Exits with the default code whether or not the run threw.
        System.exit(SystemExitCode.DEFAULT.getExitCode());
    }
}
