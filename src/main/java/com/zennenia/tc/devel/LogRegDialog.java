package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.tools.SpnxDateChooser;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.text.MaskFormatter;

/**
 * Log register dialog.
 *
 */
public class LogRegDialog extends TCDialog {
	JPanel xTop;
	JDateChooser xDateField;
	JFormattedTextField xTimeField;
	JSpinner xAp;
	JButton xPersonal;
	JRadioButton xIn;
	JRadioButton xOut;
	JRadioButton xNa;
	JButton xInsert;
	JPanel yBottom;
	JDateChooser yDate1Field;
	JFormattedTextField yTime1Field;
	JDateChooser yDate2Field;
	JFormattedTextField yTime2Field;
	JButton yPersonals;
	JButton yDelete;
	int iEmp = -1;
	Set<Integer> xEmps = new HashSet<Integer>();

	private LogRegDialog(JDialog xOwner) {
		super(xOwner, "LogRegDialog");
		setSize(570, 440);
		center();
		setResizable(true);
		setLayout(new BorderLayout());
		
		xTop = new JPanel();
		xTop.setBorder(new TitledBorder("Add log: "));
		xTop.setPreferredSize(new Dimension(600, 250));
		xTop.setLayout(null);
		add(xTop, BorderLayout.NORTH);
		
		JLabel x1 = new JLabel("Date: ");
		x1.setBounds(20, 20, 100, 20);
		xTop.add(x1);
		xDateField = SpnxDateChooser.create();
		xDateField.setBounds(130, 20, 150, 25);
		xDateField.setDate(new Date());
		xTop.add(xDateField);
		
        MaskFormatter xTimeFormatter = null;
        try {
            xTimeFormatter = new MaskFormatter("##:##:##");
            xTimeFormatter.setPlaceholderCharacter('0');
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + xE);
        }				

        xTimeField = new JFormattedTextField(xTimeFormatter);
        xTimeField.setBounds(290, 20, 60, 20);
		xTop.add(xTimeField);
		
		JLabel x2 = new JLabel("Access point: ");
		x2.setBounds(20, 50, 100, 20);
		xTop.add(x2);
		xAp = new JSpinner();
		xAp.setBounds(130, 50, 50, 20);
		// Access point range is 0 to 100, and it starts at 1.
		SpinnerModel spinner = new SpinnerNumberModel(1, 0, 100, 1);
		xAp.setModel(spinner);
		xTop.add(xAp);
		
		JLabel x3 = new JLabel("Object: ");
		x3.setBounds(20, 80, 100, 20);
		xTop.add(x3);
		xPersonal = new JButton("Choose object");
		xPersonal.setBounds(130, 80, 150, 25);
		xPersonal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPersonalClick();
			}
		});		
		xTop.add(xPersonal);
		
		JLabel x4 = new JLabel("Direction:  ");
		x4.setBounds(20, 110, 100, 20);
		xTop.add(x4);
		xIn = new JRadioButton("In");
		xIn.setBounds(30, 130, 100, 20);
		xTop.add(xIn);
		xOut = new JRadioButton("Out");
		xOut.setBounds(30, 150, 100, 20);
		xTop.add(xOut);
		xNa = new JRadioButton("Unknown");
		xNa.setBounds(30, 170, 100, 20);
		xTop.add(xNa);
		
        ButtonGroup xButGroup1 = new ButtonGroup();
        xButGroup1.add(xIn);
        xButGroup1.add(xOut);
        xButGroup1.add(xNa);
        // Out is preselected, so one direction is always set.
        xOut.setSelected(true);
        
		xInsert = new JButton("INSERT!");
		xInsert.setBounds(400, 200, 150, 40);
		xInsert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onInsertClick();
			}
		});		
		xTop.add(xInsert);

		yBottom = new JPanel();
		yBottom.setBorder(new TitledBorder("Delete logs: "));
		yBottom.setPreferredSize(new Dimension(570, 150));
		yBottom.setLayout(null);
		add(yBottom, BorderLayout.SOUTH);

		JLabel y1 = new JLabel("From: ");
		y1.setBounds(20, 20, 100, 20);
		yBottom.add(y1);
		yDate1Field = SpnxDateChooser.create();
		yDate1Field.setBounds(130, 20, 150, 25);
		yDate1Field.setDate(new Date());
		yBottom.add(yDate1Field);
		// The three time fields share one MaskFormatter instance.
		yTime1Field = new JFormattedTextField(xTimeFormatter);
		yTime1Field.setBounds(290, 20, 60, 20);
		yBottom.add(yTime1Field);

		JLabel y2 = new JLabel("To: ");
		y2.setBounds(20, 50, 100, 20);
		yBottom.add(y2);
		yDate2Field = SpnxDateChooser.create();
		yDate2Field.setBounds(130, 50, 150, 25);
		yDate2Field.setDate(new Date());
		yBottom.add(yDate2Field);
		yTime2Field = new JFormattedTextField(xTimeFormatter);
		yTime2Field.setBounds(290, 50, 60, 20);
		yBottom.add(yTime2Field);
		
		JLabel y3 = new JLabel("Objects: ");
		y3.setBounds(20, 80, 100, 20);
		yBottom.add(y3);
		yPersonals = new JButton("Choose objects");
		yPersonals.setBounds(130, 80, 150, 25);
		yPersonals.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPersonal2Click();
			}
		});				
		yBottom.add(yPersonals);
		
		yDelete = new JButton("DELETE!");
		yDelete.setBounds(400, 100, 150, 40);
		yDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDeleteClick();
			}
		});		
		yBottom.add(yDelete);
	}

	public static void execute(JDialog xOwner) {
		LogRegDialog dialog = new LogRegDialog(xOwner);
		dialog.setVisible(true);
	}

	/**
	 * Inserts one LOGS row for the chosen object at the entered date and time, with a binary
	 * LOGDATA record built from the access point, direction and object id. Every error, including
	 * a bad time or no chosen object, is shown to the user and nothing is written.
	 */
	private void onInsertClick() {
      SqlConnection xSqlConnection = null;
		try {
			Date date = xDateField.getDate();
			String time = xTimeField.getText();
			int t[] = new int[3];
			// Splits the masked text "hh:mm:ss" on ':' into three ints. With the '0' placeholder,
			// an untouched field reads as 00:00:00.
			Scanner sAddrScanner = new Scanner(time).useDelimiter("\\:");
			try {        			   
			   for (int i = 0; i < 3; i++) {
			      t[i] = sAddrScanner.nextInt();
			   }
			   // Only the upper bounds are checked. The mask allows digits only, so the parts
			   // cannot be negative, but "99:00:00" is rejected here.
			   if (t[0] > 23 || t[1] > 59 || t[2] > 59) {
			      throw new Exception("Incorrect 'INSERT' time.");
			   }
			} catch (Exception xE) {
	            throw xE;
			}
			
			Calendar xCal = Common.createCalendar();
			xCal.setTime(date);
			// The calendar supplies only the date part; the hour, minute and second come from the
			// time field. MONTH is zero-based, hence the +1.
			int y1 = xCal.get(Calendar.YEAR);
			int m1 = xCal.get(Calendar.MONTH) + 1;
			int d1 = xCal.get(Calendar.DAY_OF_MONTH);
			int h1 = t[0];
			int i1 = t[1];
			int s1 = t[2];
			
			// iEmp stays -1 until an object has been picked, so this blocks an insert with no
			// object.
			if (iEmp < 0) {
				throw new Exception("Incorrect object id.");
			}
			
			int ap = (Integer) xAp.getValue();
			// Direction codes: In=2, Out=1, Unknown=3. 3 is also the default if no button is
			// selected.
			int dir = 3;
			if (xIn.isSelected()) {
			   dir = 2;
			} else if (xOut.isSelected()) {
			   dir = 1;
			} else if (xNa.isSelected()) {
				dir = 3;
			}
						
         xSqlConnection = SqlConnectionFactory.createSqlConnection("TC-DB-LOG");
         
			// Only the LOGDATA bytes go in as a bound parameter; the timestamp, iEmp and ap are
			// formatted into the SQL text. LOGTIME is written as 'yyyy-MM-dd HH:mm:ss', for
			// example '2024-03-07 08:05:09'.
			String query = String.format("INSERT INTO LOGS (LOGTIME,AREA,LOGDATA,EMPHINT,DEVHINT) VALUES ('%04d-%02d-%02d %02d:%02d:%02d',0,?,%d,%d)", 
			   y1,m1,d1,h1,i1,s1,iEmp,ap);            
         // LOGDATA is 18 bytes. Bytes 2-3 hold ap big-endian, byte 4 the direction code, bytes 6-9
         // iEmp big-endian, and bytes 10-17 stay zero. For example ap=5 gives b[2]=0x00 and
         // b[3]=0x05.
         byte b[] = new byte[18]; 
         b[0] = (byte)0xfe;
         b[1] = (byte)6;
         b[2] = (byte)(ap >> 8 & 0xff);
         b[3] = (byte)(ap      & 0xff);
         b[4] = (byte)dir;
         b[5] = (byte)3;
         b[6] = (byte)(iEmp >> 24 & 0xff);
         b[7] = (byte)(iEmp >> 16 & 0xff);
         b[8] = (byte)(iEmp >> 8 & 0xff);
         b[9] = (byte)(iEmp & 0xff);      
         b[10] = 0;
         b[11] = 0;
         b[12] = 0;
         b[13] = 0;        
         b[14] = 0;
         b[15] = 0;
         b[16] = 0;
         b[17] = 0;
         xSqlConnection.update(query, new Object[] { b });
		} catch (Exception xE) {
			Common.info(getOwner(), "Error: " + xE.getMessage());
         return;
		} finally {
         // The connection is closed on every path, including after an error, because the catch
         // block returns before the finally block runs.
         if (xSqlConnection != null) {
            xSqlConnection.close();
            xSqlConnection = null;
         }
		}
	}	
		
	/**
	 * Deletes the logs of every chosen object whose LOGTIME lies in the inclusive range From to
	 * To. This requires at least one chosen object and From not later than To.
	 */
	public void onDeleteClick() {
      SqlConnection xSqlConnection = null;
		try {
			if (xEmps.size() == 0) {
				throw new Exception("Incorrect objects id's.");
			}

			Date date1 = yDate1Field.getDate();
			String time1 = yTime1Field.getText();
			int t[] = new int[3];
			Scanner sScanner1 = new Scanner(time1).useDelimiter("\\:");
			try {        			   
			   for (int i = 0; i < 3; i++) {
			      t[i] = sScanner1.nextInt();
			   }
			   if (t[0] > 23 || t[1] > 59 || t[2] > 59) {
			      throw new Exception("Incorrect 'FROM' time.");
			   }
			} catch (Exception xE) {
	            throw xE;
			}
			
			Calendar xCal = Common.createCalendar();
			xCal.setTime(date1);
			xCal.set(Calendar.HOUR_OF_DAY, t[0]);
			xCal.set(Calendar.MINUTE, t[1]);
			xCal.set(Calendar.SECOND, t[2]);
			int y1 = xCal.get(Calendar.YEAR);
			int m1 = xCal.get(Calendar.MONTH) + 1;
			int d1 = xCal.get(Calendar.DAY_OF_MONTH);
			int h1 = t[0];
			int i1 = t[1];
			int s1 = t[2];

			Date date2 = yDate2Field.getDate();
			String time2 = yTime2Field.getText();		
			int t2[] = new int[3];
			Scanner sScanner2 = new Scanner(time2).useDelimiter("\\:");
			try {        			   
			   for (int i = 0; i < 3; i++) {
			      t2[i] = sScanner2.nextInt();
			   }
			   if (t2[0] > 23 || t2[1] > 59 || t2[2] > 59) {
			      throw new Exception("Incorrect 'TO' time.");
			   }
			} catch (Exception xE) {
	            throw xE;
			}

			Calendar xCal2 = Common.createCalendar();
			xCal2.setTime(date2);
			xCal2.set(Calendar.HOUR_OF_DAY, t2[0]);
			xCal2.set(Calendar.MINUTE, t2[1]);
			xCal2.set(Calendar.SECOND, t2[2]);
			int y2 = xCal2.get(Calendar.YEAR);
			int m2 = xCal2.get(Calendar.MONTH) + 1;
			int d2 = xCal2.get(Calendar.DAY_OF_MONTH);
			int h2 = t2[0];
			int i2 = t2[1];
			int s2 = t2[2];

			// This compares the calendars, which carry the entered times, so the same date with
			// From 10:00:00 and To 09:00:00 is rejected.
			if (xCal.getTime().after(xCal2.getTime())) {
				throw new Exception("Incorrect 'TO' date.");
			}
			
			String sIdToIn = "";
			// Builds the comma-separated id list for IN (...). For example, ids {4, 17} give
			// "4,17"; the order follows HashSet iteration.
			for (Iterator it = xEmps.iterator(); it.hasNext(); ) {
				if (sIdToIn.length() > 0) {
					sIdToIn += ",";
				}
				sIdToIn += (Integer)it.next();
			}

         xSqlConnection = SqlConnectionFactory.createSqlConnection("TC-DB-LOG");

			// Both bounds use >= and <=, so rows stamped exactly at From or To are deleted too.
			String query = String.format("DELETE FROM LOGS WHERE EMPHINT IN (%s) AND LOGTIME>='%04d-%02d-%02d %02d:%02d:%02d' AND LOGTIME<='%04d-%02d-%02d %02d:%02d:%02d'", 
				sIdToIn,y1,m1,d1,h1,i1,s1,y2,m2,d2,h2,i2,s2);            
         xSqlConnection.update(query);
		} catch (Exception xE) {
			Common.info(getOwner(), "Error: " + xE.getMessage());
         return;
		} finally {
         if (xSqlConnection != null) {
            xSqlConnection.close();
            xSqlConnection = null;
         }
		}
	}

	/**
	 * Picks a single object for insert. Parent entries are removed first, and then an arbitrary
	 * remaining id is taken. If the user cancels, or nothing is left, iEmp keeps its previous
	 * value.
	 */
	private void onPersonalClick() {
		PersonalChooserFrame2 chooser = new PersonalChooserFrame2(MainWindow.get());
		Set<Integer> xSet = new HashSet<Integer>();
		chooser.execute();
		if (!chooser.isOkResult()) {
			return;
		}
		xSet.addAll(chooser.getSet());
		EmpSetTools.removeAllParents(xSet);
		if (xSet.iterator().hasNext())
		   iEmp = xSet.iterator().next();
	}
	
	/**
	 * Replaces the delete selection with the chosen ids minus their parents. If the user cancels,
	 * the previous selection is kept.
	 */
	private void onPersonal2Click() {
		PersonalChooserFrame2 chooser = new PersonalChooserFrame2(MainWindow.get());
		chooser.execute();
		if (!chooser.isOkResult()) {
			return;
		}
		Set<Integer> xSet = new HashSet<Integer>();
		xSet.addAll(chooser.getSet());
		xEmps = EmpSetTools.removeAllParents(xSet);
	}
}
