/*
 * A small dialog with one large "Force" button, plus two routines that fill the database with
 * generated bulk data. One inserts groups of Ethernet devices; the other inserts departments of
 * employees along with their key codes, rule, device, account and zone bindings. Each routine
 * borrows one pooled connection for all its statements and returns it in a finally block. On
 * failure, each logs the exception, prints the stack trace and shows a database-access message.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.pay.PayTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;

public class DevTest extends TCDialog {

    /**
     * The constructor is private, so instances come only from execute; the layout is null, so the
     * button is placed by absolute bounds.
     */
    private DevTest(JDialog xOwner) {
        super(xOwner, "DevTest");
        setSize(210, 220);
        center();
        setResizable(false);
        setLayout(null);

        JButton xButton = new JButton("Force");
        xButton.setBounds(10, 10, 180, 180);
        xButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onXClick();
            }
        });
        add(xButton);
    }

    public static void execute(JDialog xOwner) {
        DevTest dialog = new DevTest(xOwner);
        dialog.setVisible(true);
    }

    private void onXClick() {
    }

    /**
     * Creates a group row every tenth ID and up to nine devices after it, stopping below max. With
     * an empty table, id=1 and max=1024: group 1 gets devices 2..10 and group 11 gets 12..20,
     * through group 1021, which gets 1022 and 1023.
     */
    private void crashTest() {

        SqlConnection xConnection = null;

        try {
            xConnection = SqlPool.alloc();
            // Each group gets this order index and the index then goes up by one, so consecutive
            // groups take consecutive order slots.
            int orderIdx = Database.getHwDataHolder().getMinFreeLastOrderIdx(Database.getHwDataHolder().getRoot());
            int ipPart1 = 4;
            int ipPart2 = 1;
            int ipPart3 = 1;
            int ipPart4 = 1;
            int parent_id = 0;

            String sName = "";
            int id = 1;
            int count = 0;

            // The first new ID is one past the highest existing ID, or 1 when the query finds no
            // rows.
            ResultSet xRes = xConnection.query("SELECT ID FROM DEVICES ORDER BY ID DESC LIMIT 1");

            if ((xRes != null) && xRes.next()) {
                id = xRes.getInt("ID") + 1;
            }

            xRes = xConnection.query("SELECT COUNT(*) AS R FROM DEVICES WHERE TYPE='DEVICE'");

            if (xRes != null) {
                if (xRes.next()) {
                    count = xRes.getInt("R");
                }

                // The cap keeps max at zero or above; with 1024 or more devices, max is 0 and the
                // loop never runs.
                if (count > 1024) {
                    count = 1024;
                }
            }

            int max = 1024 - count;

            for (int i = id; i <= max; i += 10) {

                parent_id = 0;
                sName = String.valueOf(i);
                // NAME gets the bare number i, not a quoted string.
                String sQuery = "INSERT INTO DEVICES (ID,AREA,NAME,PARENT_ID,TYPE,ORDER_IDX) VALUES ("
                        + i
                        + ",0,"
                        + sName
                        + ","
                        + parent_id
                        + ",'GROUP',"
                        + orderIdx
                        + ")";
                xConnection.update(sQuery);

                // Devices made in the inner loop point to this group as their parent.
                parent_id = i;
                // The bus address (LINKPARAM2) restarts at 1 in every group and reaches at most 9.
                int iBusAddr = 1;

                // The inner loop stops at the next group's ID or at max, whichever comes first.
                for (int j = i + 1; (j < i + 10) && (j < max); j++) {

                    sName = String.valueOf(j);
                    String sQuery2 = "INSERT INTO DEVICES (ID,AREA,NAME,LINKTYPE,LINKPARAM1,LINKPARAM2,PARENT_ID,TYPE,ORDER_IDX) VALUES ("
                            + j
                            + ",0,"
                            + sName
                            + ",'ETH','"
                            + ipPart1
                            + "."
                            + ipPart2
                            + "."
                            + ipPart3
                            + "."
                            + ipPart4
                            + "',"
                            + iBusAddr
                            + ","
                            + parent_id
                            + ",'DEVICE',"
                            + j
                            + ")";
                    xConnection.update(sQuery2);
                    iBusAddr++;
                }

                orderIdx++;

                if (ipPart1 < 255) {
                    ipPart1++;
                } else {
                    if (ipPart2 < 255) {
                        ipPart2++;
                    } else {
                        if (ipPart3 < 255) {
                            ipPart3++;
                        } else {
                            if (ipPart4 < 255) {
                                ipPart4++;
                            }
                        }
                    }
                }
            }

        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
            Common.info(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            // The connection is returned even when an insert fails partway, so rows inserted
            // before the failure stay in place.
            SqlPool.release(xConnection);
            xConnection = null;
        }

        System.out.println("ACME!!!!!");
    }

    /**
     * Inserts 500 departments with 100 employees each (50,000 employees), stamping every row with
     * one timestamp taken at the start.
     */
    private void crashTest1() {
        SqlConnection xConnection = null;
        try {
            xConnection = SqlPool.alloc();
            String sDatetime = Common.formatDatetime(new Date());
            for (int i = 1; i <= 500; i++) {

                System.out.println(i);
                xConnection.update("INSERT INTO PERSONAL (PARENT_ID,NAME,CREATEDTIME,TYPE,STATUS) VALUES (0,'"
                        + i + "','" + sDatetime + "','DEP','AVAILABLE')");
                // The department's generated ID becomes the parent of its 100 employees.
                int p_id = xConnection.queryLastAutoId("PERSONAL");

                for (int j = 1; j <= 100; j++) {

                    // The running number j + (i-1)*100 goes from 1 to 50000; for i=2 and j=5 it is
                    // 105, which is "69" in hex and pads to "000069".
                    String hex = String.format("%x", j + (i - 1) * 100);
                    int l = hex.length();

                    // left-pad the hex code to six digits
                    if (l > 0 && l < 6) {
                        // The largest value, 50000, is "c350" in hex, so every code is padded to
                        // exactly six digits.
                        String padded = "";
                        for (int k = 0; k < 6 - l; k++)
                            padded += "0";
                        padded += hex;
                        hex = padded;
                    }

                    // CODEKEY is the only bound parameter; AD_USER_DN is built as cn=<employee
                    // number>,ou=<department number>, with domain ID 1.
                    String sQuery = "INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,CREATEDTIME,CODEKEY,AD_USER_DN,AD_DOMAIN_ID,STATUS) VALUES ( "
                            + p_id
                            + ",'EMP','"
                            + j
                            + "','"
                            + sDatetime
                            + "', ?,'cn="
                            + j
                            + ",ou="
                            + i
                            + "',1,'AVAILABLE')";

                    // The key string is a fixed "18" prefix, the six hex digits and eight zeros,
                    // 16 characters in all, converted by Common.strToKey.
                    xConnection.update(sQuery, new Object[] { Common.strToKey("18" + hex + "00000000") });

                    int iEmpId = xConnection.queryLastAutoId("PERSONAL");
                    // The default rule is read again for each employee, and -1 means no rule
                    // binding is made.
                    int iDefaultRule = Globals.get().getInt("ID_DEFAULT_RULE");

                    if (iDefaultRule != -1) {
                        sQuery = "INSERT INTO RULEBINDINGS (PERSONAL_ID,RULE_ID) VALUES (" + iEmpId + ","
                                + iDefaultRule + ")";

                        xConnection.update(sQuery);
                    }

                    // Device IDs are queried again for every employee; if the query fails, the
                    // error is logged and that employee simply gets no device bindings.
                    Vector<Integer> xAllDevices = new Vector<>();
                    try {
                        ResultSet xAllDevicesSql = xConnection.query("SELECT ID FROM DEVICES");
                        if (xAllDevicesSql != null) {
                            while (xAllDevicesSql.next()) {
                                xAllDevices.add(xAllDevicesSql.getInt("ID"));
                            }
                        }

                    } catch (Exception xE) {
                        Common.logException(xE);
                    }

                    for (Integer xDev : xAllDevices) {
                        sQuery = "INSERT INTO DEVBINDINGS (EMP_ID,DEV_ID) VALUES (" + iEmpId + "," + xDev.intValue() + ")";

                        xConnection.update(sQuery);
                    }

                    // Each employee also gets default pay accounts and membership in zone 1.
                    PayTools.createDefaultAccsForNewEmp(iEmpId);
                    xConnection.update("INSERT INTO ADOBJZONES (ZONEID, OBJID) VALUES (1," + iEmpId + ")");
                }
            }

        } catch (Exception xE) {
            Common.logException(xE);
            xE.printStackTrace();
            Common.info(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(xConnection);
            xConnection = null;
        }
        System.out.println("ACME!!!!!");
    }
}
