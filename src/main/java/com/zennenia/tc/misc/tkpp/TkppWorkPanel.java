/*
 * Drives a checkpoint screen that pairs a licence-plate read with a key read and shows the two as
 * stacked cards with coloured verdicts and message boxes. onLpr starts a new pair and onCard fills
 * in its second half. Each check runs synchronously against the SQL pool and the request server.
 * The card border colours and the current ids are shared state: onGreenButton trusts them to
 * register both passes and raise an open output. A periodic timer drops that output about three
 * seconds later through OpenCallback. The yellow button clears the pair and ignores reads until it
 * is released, and setOpenSensorState clears cards that were kept after a granted pass.
 */
package com.zennenia.tc.misc.tkpp;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

class TkppWorkPanel extends JPanel {

	/**
	 * Receives the open output state: true when a pass is granted, false from onTimer after the
	 * deadline, and the current value whenever a callback is registered.
	 */
	public interface OpenCallback {
		void setOpenOutputState(boolean state);
	}

	/**
	 * Name and position lines for the employee card; the empty defaults mean any lookup failure
	 * yields blank text rather than null.
	 */
	private static class EmpInfo {
		String name = "";
		String pos = "";
	}

	/**
	 * Pixel gap used around the cards and the message boxes in updateLayout.
	 */
	public static final int CLEARANCE = 20;
	public static final double MAX_CARD_AR = 3.0; // maximum width/height aspect ratio for card

	/**
	 * Read once when the class loads, so changing the setting needs a restart to affect logging.
	 */
	private static final boolean isLogEnabled = Configuration.get().getValueBoolean("misc.TkppWorkPanel.Debug");

	/**
	 * Access point sent in the access-policy request; isCarAccessAllowed denies every car unless
	 * it lies in 1..0xffff.
	 */
	private int ap0 = -1;
	/**
	 * Access point used for pass registration; a value below 1 makes regPass do nothing.
	 */
	private int ap1 = -1;
	private LogEventDispatcher.Direction2 dir = LogEventDispatcher.Direction2.IN;
	private BufferedImage bgImage = null;
	private boolean carOnTop = true;
	private TkppCard carCard;
	private TkppCard empCard;
	/**
	 * Messages currently shown, in display order from top to bottom; updateLayout stacks them
	 * below the cards in this order.
	 */
	private ArrayList<TkppMessage> msgs = new ArrayList<TkppMessage>();
	/**
	 * Zero or negative means no object; onGreenButton and setYellowButtonState only act on ids
	 * above 0.
	 */
	private int currentCarId;
	private int currentEmpId;
	private boolean openState = false;
	private boolean unlocked = false;
	private TkppMessage msgCarDeny;
	private TkppMessage msgCarBlackList;
	private TkppMessage msgEmpBlackList;
	private TkppMessage msgUnlocked;
	private OpenCallback openCallback = null;
	/**
	 * Last state pushed to openCallback, replayed to a newly set callback.
	 */
	private boolean outputState = false;
	private boolean outputDeactivationArmed = false;
	/**
	 * Deadline in System.nanoTime units, meaningful only while outputDeactivationArmed is true.
	 */
	private long outputDeactivationTime = 0;
	/**
	 * Set when a pass is granted while the open sensor is inactive, so the cards stay up until the
	 * sensor reports open.
	 */
	private boolean hideCardOnOpenArmed = false;
	
	public TkppWorkPanel() {
		setLayout(null);
		
		carCard = new TkppCard();
		add(carCard);
		carCard.setBorderColor(Color.RED);
		carCard.setText("car");
		
		empCard = new TkppCard();
		add(empCard);
		empCard.setBorderColor(Color.RED);
		empCard.setText("emp");
		
		carCard.setVisible(false);
		empCard.setVisible(false);

		msgCarDeny = new TkppMessage();
		msgCarDeny.setBorderColor(Color.RED);
		add(msgCarDeny);
		msgCarDeny.setVisible(false);
		
		msgCarBlackList = new TkppMessage();
		msgCarBlackList.setBorderColor(Color.BLUE);
		add(msgCarBlackList);
		msgCarBlackList.setVisible(false);

		msgEmpBlackList = new TkppMessage();
		msgEmpBlackList.setBorderColor(Color.BLUE);
		add(msgEmpBlackList);
		msgEmpBlackList.setVisible(false);
		
		msgUnlocked = new TkppMessage();
		msgUnlocked.setText(Common.getStr("misc.tkpp.tab.UnlockedMsg"));
		msgUnlocked.setBorderColor(Color.YELLOW);
		add(msgUnlocked);
		msgUnlocked.setVisible(false);

		addComponentListener(new ComponentAdapter() {
			@Override public void componentResized(ComponentEvent e) {
				updateLayout();
			}
		});

		// First run after 100 ms and then every 500 ms, so the output can drop up to about half a
		// second after its deadline.
		Common.getTimer().schedule(new TimerTask() {
			@Override public void run() {
				onTimer();
			}
		}, 100, 500);
	}

	public void setBg(String fn) {
		log("setBg(). fn=[" + fn + "]");
		try {
			// Any failure, such as a missing file or an unreadable image, leaves bgImage null, and
			// paintComponent then draws only the plain background.
			bgImage = ImageIO.read(new File(fn));
		} catch (Exception e) {
			bgImage = null;
		}
		repaint();
	}

	public void setAp0(int value) {
		ap0 = value;
	}

	public void setAp1(int value) {
		ap1 = value;
	}

	public void setDir(LogEventDispatcher.Direction2 value) {
		dir = value;
	}

	public void setCarOnTop(boolean isCarOnTop) {
		log("setCarOnTop(). isCarOnTop=" + isCarOnTop);
		this.carOnTop = isCarOnTop;
		updateLayout();
	}

	public void onLpr(String number) {
		log("onLpr(). number=[" + number +"], unlocked=" + unlocked);
		// While unlocked, plate reads are ignored entirely and the cards stay hidden.
		if (unlocked) return;

		int carId = findCarByLp(number);
		// An unknown plate (id -1) is denied without contacting the server.
		boolean isAllowed = carId > 0 ? isCarAccessAllowed(carId) : false;
		boolean isBlackListed = isCarBlackListed(number);
		carCard.setPhoto(carId > 0 ? carId : -1);
		carCard.setText(getCarCardText(carId, number));
		// The border colour is also state: onGreenButton later treats GREEN as the only valid
		// verdict, and a blacklist hit wins over an allowed result.
		if (isAllowed && !isBlackListed)
			carCard.setBorderColor(Color.GREEN);
		else if (isBlackListed)
			carCard.setBorderColor(Color.BLACK);
		else
			carCard.setBorderColor(Color.RED);
		carCard.setVisible(true);
		// A new plate read starts a fresh pair: it hides the employee card and resets its id, so
		// an earlier key cannot be paired with this car.
		empCard.setVisible(false);
		// The deny message is shown only when no blacklist message replaces it.
		setMessageVisible(msgCarDeny, !isAllowed && !isBlackListed);
		setMessageVisible(msgCarBlackList, isBlackListed);
		setMessageVisible(msgEmpBlackList, false);
		currentCarId = carId;
		currentEmpId = -1;
	}

	public void onCard(byte[] key, int empId, boolean isAllowed) {
		log("onCard(). key=" + Common.keyToStr(key) + ", empId=" + empId + ", isAllowed=" + isAllowed + ", unlocked=" + unlocked);
		if (unlocked) return;
		// The access verdict comes from the caller; the car card is left untouched so this key
		// pairs with whatever car is currently shown.
		empCard.setPhoto(empId > 0 ? empId : -1);
		empCard.setText(getEmpCardText(empId, key));
		boolean isBlackListed = isEmpBlackListed(empId);
		if (isAllowed && !isBlackListed)
			empCard.setBorderColor(Color.GREEN);
		else if (isBlackListed)
			empCard.setBorderColor(Color.BLACK);
		else
			empCard.setBorderColor(Color.RED);
		empCard.setVisible(true);
		setMessageVisible(msgEmpBlackList, isBlackListed);
		currentEmpId = empId;
	}

	public void onGreenButton() {
		log("onGreenButton(), unlocked=" + unlocked);
		if (unlocked) return;
		// A side counts only if its card is shown, its border is GREEN and its id is positive; an
		// unknown plate or key therefore never opens.
		boolean carValid = (carCard.isVisible() && Color.GREEN.equals(carCard.getBorderColor()) && currentCarId > 0);
		boolean empValid = (empCard.isVisible() && Color.GREEN.equals(empCard.getBorderColor()) && currentEmpId > 0);
		if (carValid && empValid) {
			regPass(currentCarId);
			regPass(currentEmpId);
			outputState = true;
			// 3e9 nanoseconds is three seconds; onTimer clears the output once this deadline has
			// passed.
			outputDeactivationTime = System.nanoTime() + (long)3e9;
			outputDeactivationArmed = true;
			if (openCallback != null) openCallback.setOpenOutputState(true);
			// If the open sensor is already active, the pair is cleared at once; otherwise the
			// clearing waits for setOpenSensorState.
			if (openState) {
				carCard.setVisible(false);
				empCard.setVisible(false);
				currentCarId = -1;
				currentEmpId = -1;
				setMessageVisible(msgCarDeny, false);
				setMessageVisible(msgCarBlackList, false);
				setMessageVisible(msgEmpBlackList, false);
			} else hideCardOnOpenArmed = true;
		}
	}

	public void setYellowButtonState(boolean isPressed) {
		log("setYellowButtonState(). isPressed=" + isPressed);
		// A press with both cards shown registers passes for whichever ids are positive,
		// regardless of their border colours.
		if (isPressed && carCard.isVisible() && empCard.isVisible()) {
			if (currentCarId > 0) regPass(currentCarId);
			if (currentEmpId > 0) regPass(currentEmpId);
		}
		if (isPressed) {
			carCard.setVisible(false);
			empCard.setVisible(false);
			currentCarId = -1;
			currentEmpId = -1;
			setMessageVisible(msgCarDeny, false);
			setMessageVisible(msgCarBlackList, false);
			setMessageVisible(msgEmpBlackList, false);
		}
		// Releasing the button only re-enables reads; the cleared cards are not restored.
		unlocked = isPressed;
		setMessageVisible(msgUnlocked, isPressed);
	}

	public void setOpenSensorState(boolean isActive) {
		log("setOpenSensorState(). isActive=" + isActive);
		openState = isActive;
		// hide cards that were left visible after a granted pass once the open sensor fires
		if (hideCardOnOpenArmed && openState) {
			hideCardOnOpenArmed = false;
			carCard.setVisible(false);
			empCard.setVisible(false);
			setMessageVisible(msgCarDeny, false);
			setMessageVisible(msgCarBlackList, false);
			setMessageVisible(msgEmpBlackList, false);
			currentCarId = -1;
			currentEmpId = -1;
		}
	}

	public void setOpenCallback(OpenCallback callback) {
		log("setOpenCallback(). callback=" + callback);
		openCallback = callback;
		// Pushes the current output state so the new callback starts in step with the panel.
		if (openCallback != null)
			openCallback.setOpenOutputState(outputState);
	}

	public void setMsgCarDeny(String message) {
		log("setMsgCarDeny(). message=[" + message +"]");
		msgCarDeny.setText(message);
	}

	public void setMsgCarBlackList(String message) {
		log("setMsgCarBlackList(). message=[" + message +"]");
		msgCarBlackList.setText(message);
	}

	public void setMsgEmpBlackList(String message) {
		log("setMsgEmpBlackList(). message=[" + message +"]");
		msgEmpBlackList.setText(message);
	}

	private void log(String s) {
		if (!isLogEnabled) return;
		// Each log line is prefixed with the direction so that entries from different panels can
		// be told apart.
		s = dir + " " + s;
		Common.log(s);
		System.out.println(s);
	}

	@Override protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (bgImage == null) return;
		
		int atWidth = bgImage.getWidth();
		int atHeight = bgImage.getHeight();
		if (atWidth < 1 || atHeight < 1) return;
		int clWidth = getWidth();
		int clHeight = getHeight();
		if (clWidth < 1 || clHeight < 1) return;

		// Scales the image to fit inside the panel with its aspect ratio kept and centres it. For
		// example, an 800x400 image (ratio 2) in a 600x600 panel (ratio 1) is drawn at 600x300
		// with a top offset of 150.
		double atAr = (double)atWidth / atHeight;
		double clAr = (double)clWidth / clHeight;
		if (atAr >= clAr) {
			int dstImageHeight = (int)(clWidth / atAr + 0.5);
			g.drawImage(bgImage, 0, (clHeight - dstImageHeight) / 2, clWidth, dstImageHeight, null);
		} else {
			int dstImageWidth = (int)(clHeight * atAr + 0.5);
			g.drawImage(bgImage, (clWidth - dstImageWidth) / 2, 0, dstImageWidth, clHeight, null);
		}
	};
	
	/**
	 * Keeps msgs in step with the visibility of the message boxes. Showing a box appends it to the
	 * bottom of the stack and ignores a box already listed, while hiding a box removes every entry
	 * for it and re-lays out the panel.
	 */
	private void setMessageVisible(TkppMessage message, boolean visible) {
		log("setMessageVisible(). message=..., visible=" + visible);
		if (visible) {
			for (int i = msgs.size() - 1; i >= 0; -- i)
				if (msgs.get(i) == message)
					return;
			msgs.add(message);
			updateLayout();
		} else {
			for (int i = msgs.size() - 1; i >= 0; -- i)
				if (msgs.get(i) == message) {
					msgs.remove(i);
					updateLayout();
				}
		}
		message.setVisible(visible);
	}
	
	private void updateLayout() {
		int width = getWidth(); 
		int height = getHeight();

		int msgCount = msgs.size();
		int minMsgAreaHeight = 160;
		// Each box is 120 pixels tall with a gap above each and one below the last, and the area
		// is never less than 160. For example, 0 messages give 160, 1 gives 160 and 2 give 240 +
		// 60 = 300.
		int msgAreaHeight = msgCount * 120;
		if (msgCount > 0) msgAreaHeight += CLEARANCE * (msgCount + 1);
		if (msgAreaHeight < minMsgAreaHeight) msgAreaHeight = minMsgAreaHeight;

		// Two equal cards share what is left. For example, a height of 800 with two messages gives
		// (800 - 300) / 2 - 20 = 230; a result below 1 skips the layout.
		int cardHeight = (height - msgAreaHeight) / 2 - CLEARANCE;
		int cardWidth = width;
		if (cardHeight < 1 || cardWidth < 1) return;
		double cardAr = (double)cardWidth / cardHeight;
		// Cards are capped at three times as wide as tall. For example, a width of 1000 with a
		// height of 230 has a ratio of about 4.35, so the width becomes 690.
		if (cardAr > MAX_CARD_AR) {
			cardAr = MAX_CARD_AR;
			cardWidth = (int)(cardAr * cardHeight + 0.5);
		}

		TkppCard topCard, bottomCard;
		if (carOnTop) {
			topCard = carCard;
			bottomCard = empCard;
		} else {
			topCard = empCard;
			bottomCard = carCard;
		}

		// Both cards are centred horizontally, and carOnTop decides which one takes the upper
		// slot.
		topCard.setBounds(width/2 - cardWidth/2, CLEARANCE, cardWidth, cardHeight);
		bottomCard.setBounds(width/2 - cardWidth/2, CLEARANCE * 2 + cardHeight, cardWidth, cardHeight);
		int msgWidth = width - 3 * CLEARANCE;
		int msgHeight = 120;
		// Messages start below both cards and their three gaps.
		int y = CLEARANCE * 3 + cardHeight * 2;
		for (TkppMessage m: msgs) {
			m.setBounds(CLEARANCE, y, msgWidth, msgHeight);
			y += msgHeight + CLEARANCE;
		}
	}
	
	/**
	 * A car is a PERSONAL row under one of the two transport parents whose name equals the plate.
	 * The method returns the first match's ID, or -1 when no row matches or any exception occurs,
	 * and the connection is returned to the pool in every case.
	 */
	private int findCarByLp(String lp) {
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query(
					String.format(
							"SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND PARENT_ID IN (%d,%d) AND NAME=?",
							Globals.get().getInt("ID_OFFICIAL_TRANSPORT"),
							Globals.get().getInt("ID_PERSONAL_TRANSPORT")
							),
							lp
							);
			if (xSqlRes.next()) {
				int id = xSqlRes.getInt("ID");
				log("findCarByLp(). lp=[" + lp + "] -> id=" + id);
				return id;
			}
			log("findCarByLp(). lp=[" + lp + "] -> not found");
			return -1;
		}
		catch(Exception xE)
		{
			log("findCarByLp(). lp=[" + lp + "] -> exception: " + xE.toString());
			return -1;
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
	
	private boolean isCarAccessAllowed(int carId) {
		log("isCarAccessAllowed(). carId=" + carId);
		// Without a usable ap0, every car is denied before any request is built.
		if (ap0 < 1 || ap0 > 0xffff) {
			log("isCarAccessAllowed(). carId=" + carId + " -> false since ap0 is not set");
			return false;
		}
		try {
			// The fields are written in a fixed order that the server reads positionally, so
			// reordering them changes the meaning of the request.
			Message request = new Message();
			request.putRequestHeader(ServerProtocol.GATE_ACCESSPOLICY_REQUEST);
			request.putInt(1);
			request.putInt(1);
			request.putDatetime(new Date());
			request.putInt(carId);
			request.putBin(new byte[8]); // empty login
			request.putStr(""); // empty password
			request.putInt(dir.getCode());
			request.putInt(ap0); // attraction point #0
			request.putInt(0x100); // window number
			// A null reply is treated as a timeout and denies access; the call blocks the thread
			// that delivered the plate read until the reply arrives or the wait ends.
			Message reply = ServerRequestor.request(request, 15000);
			if (reply == null) {
				log("isCarAccessAllowed(). carId=" + carId + " -> reply server timed out");
				return false;
			}
			// The leading int, string and int are read off as the reply header; only type 1 goes
			// on to the result code.
			int type = reply.extractInt();
			reply.extractStr();
			reply.extractInt();
			if (type != 1) {
				log("isCarAccessAllowed(). carId=" + carId + " -> unexpected reply type=" + type);
				return false;
			}
			int resultCode = reply.extractInt();
			// Only the result code 0xff counts as allowed; every other code denies.
			boolean isAllowed = resultCode == 0xff;
			log("isCarAccessAllowed(). carId=" + carId + " -> resultCode=" + resultCode + ", isAllowed=" + isAllowed);
			return isAllowed;
		} catch (Exception e) {
			log("isCarAccessAllowed(). carId=" + carId + " -> exception: " + e.toString());
			return false;
		}
	}

	/**
	 * Counts rows with this plate in any BLACK_LIST application; a query error or a missing row is
	 * logged and treated as not blacklisted.
	 */
	private boolean isCarBlackListed(String lp) {
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query("SELECT COUNT(*) AS R FROM GSTAPPL_CAR WHERE APPL_ID IN (SELECT ID FROM GSTAPPL WHERE TYPE='BLACK_LIST') AND LPNUMBER=?", lp);
			xSqlRes.next();
			boolean r = xSqlRes.getInt("R") > 0;
			log("isCarBlackListed(). lp=[" + lp + "] -> " + r);
			return r;
		}
		catch(Exception xE)
		{
			log("isCarBlackListed(). lp=[" + lp + "] -> exception: " + xE.toString());
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		return false;
	}

	/**
	 * Resolves the name shown for a key. It starts from the PERSONAL row, and for a member of the
	 * guests group it looks up a binding active now (created on or before now, with no end or
	 * ending at or after now). A binding's name replaces the person's and clears the position; a
	 * binding whose type is not NORMAL and that has an EMP_ID of 1 or more uses that employee's
	 * name and position instead.
	 */
	private EmpInfo getEmpInfo(int empId) {
		EmpInfo r = new EmpInfo();
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query(
				String.format("SELECT PARENT_ID,NAME,POS FROM PERSONAL WHERE ID=%d", empId)
			);
			// If no PERSONAL row exists, reading the columns throws, and the method falls through
			// to return a blank EmpInfo.
			xSqlRes.next();
			int parentId = xSqlRes.getInt("PARENT_ID");
			r.name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
			r.pos = Common.bytesToStr(xSqlRes.getBytes("POS"));
			if (parentId != Globals.get().getInt("ID_GUESTS")) return r;
			String now = Common.formatDatetime(new Date());
			xSqlRes = xSqlConnection.query(
				String.format(
					"SELECT TYPE,EMP_ID,NAME FROM GUESTBINDINGS WHERE CARD_ID=%d AND DATECRE<='%s' AND (DATEFIN IS NULL OR '%s'<=DATEFIN)",
					empId, now, now
					)
			);
			if (!xSqlRes.next()) return r;
			String type = xSqlRes.getString("TYPE");
			r.name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
			r.pos = "";
			if ("NORMAL".equals(type)) return r;
			int realEmpId = xSqlRes.getInt("EMP_ID");
			if (realEmpId < 1) return r;
			xSqlRes = xSqlConnection.query(String.format("SELECT NAME,POS FROM PERSONAL WHERE ID=%d", realEmpId));
			if (!xSqlRes.next()) return r;
			r.name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
			r.pos = Common.bytesToStr(xSqlRes.getBytes("POS"));
			return r;
		}
		catch(Exception xE)
		{
			log("getEmpName(). empId=" + empId + " -> exception: " + xE.toString());
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		// Reached only after an exception, so any partly filled result is discarded in favour of
		// blank text.
		return new EmpInfo();
	}
	
	/**
	 * The blacklist is matched by the resolved display name, so for a guest it is the binding's
	 * name that is checked rather than the card holder's.
	 */
	private boolean isEmpBlackListed(int empId) {
		if (empId < 1) {
			log("isEmpBlackListed(). empId=" + empId + " -> false");
			return false;
		}
		String empName = getEmpInfo(empId).name;
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query(
				"SELECT COUNT(*) AS R FROM GSTAPPL_PEOPLE WHERE APPL_ID IN (SELECT ID FROM GSTAPPL WHERE TYPE='BLACK_LIST') AND NAME=?", empName
			);
			xSqlRes.next();
			boolean r = xSqlRes.getInt("R") > 0;
			log("isEmpBlackListed(). empId=" + empId + " => empName=[" + empName + "], result=" + r);
			return r;
		}
		catch(Exception xE)
		{
			log("isEmpBlackListed(). empId=" + empId + " -> exception: " + xE.toString());
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		return false;
	}

	private String getCarCardText(int carId, String lp) {
		if (carId > 0) {
			SqlConnection xSqlConnection = null;
			try
			{
				xSqlConnection = SqlPool.alloc();
				ResultSet xSqlRes = xSqlConnection.query(String.format("SELECT POS FROM PERSONAL WHERE ID=%d", carId));
				xSqlRes.next();
				String model = Common.bytesToStr(xSqlRes.getBytes("POS"));
				return Common.getStr("misc.tkpp.tab.CarCard.KnownText", lp, model);
			}
			catch(Exception xE)
			{
				// The error text is returned as the card text, so a database failure shows up on
				// the car card itself.
				return "Error: " + xE.toString();
			}
			finally
			{
				SqlPool.release(xSqlConnection);
				xSqlConnection = null;
			}
		} else return Common.getStr("misc.tkpp.tab.CarCard.UnknownText", lp);
	}
	
	private String getEmpCardText(int empId, byte[] key) {
		if (empId > 0) {
			EmpInfo empInfo = getEmpInfo(empId);
			return Common.getStr("misc.tkpp.tab.EmpCard.KnownText", empInfo.name, empInfo.pos);	
		} else {
			// An unknown key is shown in the display format detected from the key bytes
			// themselves.
			String keyStr = CodeKeyDispFormat.detect(key).keyToString(key);
			return Common.getStr("misc.tkpp.tab.EmpCard.UnknownText", keyStr);
		}
	}
	
	/**
	 * Sends the registration asynchronously with no reply awaited; failures are only logged, and
	 * nothing is sent while ap1 is below 1.
	 */
	private void regPass(int objId) {
		log("regPass(). objId=" + objId);
		if (ap1 < 1) return;
		try {
			Message request = new Message();
			request.putAsyncHeader(ServerProtocol.GATE_ASYNC_REGPASS);
			request.putInt(objId);
			request.putInt(0);
			request.putBin(new byte[8]); // empty login
			request.putInt(ap1); // attraction point #1
			request.putInt(dir.getCode());
			request.putInt(4);
			request.putInt(-1);
			request.putDatetime(new Date());
			Server.get().sendAsync(request);
		} catch (Exception e) {
			log("regPass() exception: " + e.toString());
		}
	}
	
	/**
	 * Runs on every timer tick and lowers the output once the armed deadline has passed, disarming
	 * itself so the callback gets a single false.
	 */
	private void onTimer() {
		if (outputDeactivationArmed && outputDeactivationTime <= System.nanoTime()) {
			outputState = false;
			outputDeactivationArmed = false;
			if (openCallback != null) openCallback.setOpenOutputState(false);
		}
	}
	
}
