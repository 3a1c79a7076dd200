/*
 * Stress-tests the server with 100 simultaneous client connections. Each connection is a
 * DebugServer that stalls while reading messages. The constructor logs every connection in as
 * Administrator, sends all of them one shared async message that sets a device event mask group
 * with every ApMask bit set, and then lists each connection's state. The list model reads the conn
 * array directly, and a java.util.Timer repaints the list once per second so state changes become
 * visible.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class ManyClientsTestDialog extends TCDialog {
	/**
	 * Delays the first three non-null messages read, then blocks the reading thread forever.
	 * Trace: msgCount 0, 1, 2 each get Common.sleep(1000) and the count rises to 3; the next
	 * message sees msgCount > 2 and loops sleeping. Null reads do not count.
	 */
	static class DebugServer extends Server {
		int msgCount = 0;
		public DebugServer() { init(); }
		
		@Override
		protected Message readMessage(InputStream xStream) throws IOException {
			Message r = super.readMessage(xStream);

			if (r != null) {
				if (msgCount > 2) {
					System.out.println("hung");
					while (true) Common.sleep(1000);
				}
				else {
					System.out.println("delay");
					Common.sleep(1000); 
				}
				
				msgCount++;
			}
			return r;
		}
	}
	
	/**
	 * The fixed 100 slots set both the number of connections opened and the list's size.
	 */
	private final Server[] conn = new Server[100];

	/**
	 * This model ignores listeners and never fires change events; updated states appear only
	 * because the timer repaint makes the list call getElementAt again.
	 */
	class ConnListDataModel implements ListModel<String> {
		@Override
		public void addListDataListener(ListDataListener l) {}

		@Override
		public String getElementAt(int index) {
			StringBuffer sb = new StringBuffer();
			sb.append("[").append(index).append("]: ");
			
			Server s = conn[index];
			if (s == null) {
				sb.append("null");
			}
			else {
				sb.append(s.getConnectionState());
			}
			
			return sb.toString();
		}

		@Override
		public int getSize() {
			return conn.length;
		}

		@Override
		public void removeListDataListener(ListDataListener l) {}	
	}
	ConnListDataModel listDataModel;

	JList<String> list;
	JScrollPane scrollPane;
	Timer timer;

	public ManyClientsTestDialog(JDialog owner) {
		super(owner, "many clients test");

		setSize(800, 600);
		center();
		setLayout(null);

		for (int i = 0; i<conn.length; i++) {
			conn[i] = new DebugServer();
		}

		for (int i = 0; i<conn.length; i++) {
			// A failed login is only printed; that connection stays in the array and still
			// receives the async message below.
			ServerResult r = conn[i].connect("Administrator", "").getServerResult();
			
			if (r != ServerResult.OK) {
				System.out.println("connection #" + i + ": failed to log in. " + r);
			}
		}

		// One Message instance is built once and passed to sendAsync on every connection.
		Message xMessage = new Message();

		try {
			ApMask xApMask = new ApMask();
			xApMask.setAll();
			xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETDEVEVENTMASKGROUP);
			xApMask.write(xMessage);
		}
		catch (Message.EndOfBufferException xE) {
			Common.logException(xE);
			Common.fatalError(MainWindow.get(), "EndOfBufferException during SetDevMaskGroup req construction!");
		}

		for (int i = 0; i<conn.length; i++) {
			conn[i].sendAsync(xMessage);
		}

		listDataModel = new ConnListDataModel();
		list = new JList<String>(listDataModel);
		scrollPane = new JScrollPane(list);
		scrollPane.setBounds(20, 20, 700, 500);
		add(scrollPane);

		timer = new Timer();
		TimerTask refreshTask = new TimerTask() {
			@Override
			public void run() {
				list.repaint();
			}
		};
		// JComponent.repaint may be called from any thread, so the timer thread can trigger it;
		// the first run is after 1000 ms, then every 1000 ms.
		timer.schedule(refreshTask, 1000, 1000);
	}

	public static void execute(JDialog owner) {
		ManyClientsTestDialog x = new ManyClientsTestDialog(owner);
		x.setVisible(true);
	}

	public static void execute2() {
		// Builds the dialog, opening all the connections, without ever making it visible.
		new ManyClientsTestDialog(new JDialog());
	}
}
