/*
 * A Swing developer dialog that exchanges framed binary commands with a network device over TCP
 * and also runs a small TCP server that answers requests arriving from the device. The first
 * activation of the window opens a client socket on a background thread and starts a listener
 * thread; closing the window closes the streams, the socket and the server socket, then hides the
 * dialog. Each button builds a payload and hands it to interaction, which adds a start byte,
 * CRC-16 and end byte, escapes reserved bytes, writes the frame and reads one reply, logging both
 * directions in the left text area. Some commands keep parts of a reply in fields (finger
 * templates, system and IP parameters) that later commands resend, and they enable the buttons
 * that depend on that data.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Dialog shown through the static execute method, which keeps one shared instance, so every caller
 * sees the same connection state and stored replies.
 */
public class BsDlg extends TCDialog{
	/**
	 * Created lazily by execute on its first call and reused afterwards, because closing the
	 * window only hides it.
	 */
	private static BsDlg instance = null;
	/**
	 * Protocol log: interaction appends every sent frame with a "> " prefix before escaping, and
	 * every reply with a "< " prefix after unescaping.
	 */
	private JTextArea tA;
	/**
	 * Receives the hex dump of each template that interaction5 extracts, one line per template.
	 */
	private JTextArea tAFingerPrint;
	/**
	 * Target of the preview that interaction155 paints directly with the panel's Graphics.
	 */
	private JPanel imgPanel;

	private JButton b1;
	private JButton b2;
	private JButton b3;
	private JButton b4;
	private JButton b45;
	private JButton b5;
	private JButton b6;
	private JButton b7;
	private JButton b8;
	private JButton b9;
	private JButton b10;
	private JButton b11;
	private JButton b12;
	private JButton b13;
	private JButton b14;
	private JButton b145;
	private JButton b155;
	private JButton b16;

	/**
	 * The connect thread in windowActivated assigns the socket and both streams, and windowClosing
	 * closes them; interaction returns null without any I/O while either stream is still null.
	 */
	private Socket socketTcp = null;
	private OutputStream streamOut = null;
	private InputStream streamIn = null;
	
	/**
	 * Holds the most recent 384-byte template from interaction5; the three fields below keep the
	 * first, second and third templates in capture order for interaction9.
	 */
	private byte[] bytesFinger = null;
	private byte[] bytesFingerT1 = null;
	private byte[] bytesFingerT2 = null;
	private byte[] bytesFingerT3 = null;
	/**
	 * Holds 80 bytes copied from the reply to interaction12; interaction13 sends them back after
	 * changing byte 1.
	 */
	private byte[] bytesSysParams = null;
	/**
	 * Holds 26 bytes copied from the reply to interaction14; interaction145 overwrites bytes 4 and
	 * 5 with a port number and sends them back.
	 */
	private byte[] bytesIpParams = null;
	
	/**
	 * Created inside the listener thread by startServer and closed by stopServer, which ends that
	 * thread's accept loop.
	 */
	private ServerSocket serverSock = null;
	
	/**
	 * Set to true only after both streams have been obtained, and back to false in windowClosing;
	 * windowActivated skips all setup while it is true.
	 */
	private boolean isStarted = false;
	
	/**
	 * With a null layout, every component must receive explicit bounds, which is why each one
	 * below is placed with setBounds.
	 */
	public BsDlg(){
		super(MainWindow.get(),"Communication with BioSmart");
		setSize(1050,800);
		setResizable(true);
		setLayout(null);
		setLocation(500,150);

		// Ties the connection lifetime to the window: activation connects, closing disconnects.
		addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowActivated(WindowEvent e) {
				if (isStarted){ 
					return;
				}
				// Connecting runs off the event thread because creating the Socket blocks until
				// the connection succeeds or fails; any failure is only printed, and the streams
				// stay null.
				Thread xThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							System.out.println("sock");
							
							socketTcp = new Socket("192.168.0.98", 20002);
							System.out.println("sock ok");
		            		
		            		streamOut = socketTcp.getOutputStream();
			            	System.out.println("stream out ok");
		            		
		            		streamIn = socketTcp.getInputStream();
		            		System.out.println("stream in ok");
		            		isStarted = true;
						} 
		            	catch (UnknownHostException xUHE) {
							xUHE.printStackTrace();
		            	}
		            	catch (IOException xIOE) {
		            		xIOE.printStackTrace();
		            	}
					}
				});
				xThread.start();
				// Runs right after the connect thread is started, so the listener is started
				// without waiting for the outgoing connection to succeed.
				startServer();
		
			}
			@Override
			public void windowClosing(WindowEvent e) {
				// Input stream, output stream and socket are closed in that order, and each null
				// check covers a connection that was never completed.
				super.windowClosing(e);
				try {
					if (streamIn != null){
						streamIn.close();
					}
					if (streamOut != null){
						streamOut.close();
					}
					if (socketTcp != null){
						socketTcp.close();
					}
					System.out.println("close");
					isStarted = false;
				}
				catch (IOException xIOE) {
					xIOE.printStackTrace();
				}
				// Hiding rather than disposing keeps the instance usable, so a later execute call
				// shows the same dialog and a new activation reconnects.
				stopServer();
				setVisible(false);

			}
		});
		tA = new TextAreaWithContextMenu();
		tA.setSize(tA.getPreferredSize());
		// Enlarges the log font by a factor of 1.3; for example, a 12-point font becomes 15.6
		// points.
		tA.setFont(tA.getFont().deriveFont((float)(tA.getFont().getSize()*1.3)));
		
		JPanel xContainer = new JPanel();
		xContainer.setBounds(10, 10, 500, 350);
		xContainer.setLayout(new BorderLayout());
		add(xContainer);
		
		JScrollPane xScroll = new JScrollPane(tA);
		xContainer.add(xScroll,BorderLayout.CENTER);
		
		tAFingerPrint = new TextAreaWithContextMenu();
		add(tAFingerPrint); tAFingerPrint.setWrapStyleWord(true);
		JPanel xContainer2 = new JPanel(); xContainer2.setBounds(520, 10, 500, 350);
		xContainer2.setLayout(new BorderLayout());
		add(xContainer2);
		JScrollPane xScroll2 = new JScrollPane(tAFingerPrint);
		xContainer2.add(xScroll2,BorderLayout.CENTER);
		xContainer2.setBorder(new TitledBorder("Finger Print"));
		
		imgPanel = new JPanel(new BorderLayout()); imgPanel.setBounds(530, 460, 240, 290);
		add(imgPanel);
		imgPanel.setBorder(new LineBorder(Color.BLACK));

		
		b1 = new JButton("(1) read log (state)");
		add(b1); b1.setBounds(10, 370, 120, 20);
		// Each button font is divided by 1.1 so that the label fits the fixed 120 by 20 bounds;
		// this repeats for every button below.
		b1.setFont(b1.getFont().deriveFont((float)(b1.getFont().getSize()/1.1)));
		b1.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction1();
			}
		});

		b2 = new JButton("(2) open out rele");
		add(b2); b2.setBounds(140, 370, 120, 20);
		b2.setFont(b2.getFont().deriveFont((float)(b2.getFont().getSize()/1.1)));
		b2.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction2();
			}
		});
		
		b3 = new JButton("(3) fingers count");
		add(b3); b3.setBounds(270, 370, 120, 20);
		b3.setFont(b3.getFont().deriveFont((float)(b3.getFont().getSize()/1.1)));
		b3.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction3();
			}
		});
		
		b4 = new JButton("(4) find S/N");
		add(b4); b4.setBounds(400, 370, 120, 20);
		b4.setFont(b4.getFont().deriveFont((float)(b4.getFont().getSize()/1.1)));
		b4.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction4();
			}
		});
		b45 = new JButton("(45) search S/N");
		add(b45); b45.setBounds(400, 430, 120, 20);
		b45.setFont(b45.getFont().deriveFont((float)(b45.getFont().getSize()/1.1)));
		b45.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction45();
			}
		});
		b14 = new JButton("(14-4-5) get IP set");
		add(b14); b14.setBounds(10, 460, 120, 20);
		b14.setFont(b14.getFont().deriveFont((float)(b14.getFont().getSize()/1.1)));
		b14.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction14();
			}
		});
		b145 = new JButton("(14-4-5) set IP set");
		add(b145); b145.setBounds(140, 460, 120, 20);
		b145.setFont(b145.getFont().deriveFont((float)(b145.getFont().getSize()/1.1)));
		b145.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction145();
			}
		});
		// Stays disabled until interaction14 has stored a complete set of IP parameters, which
		// interaction145 needs.
		b145.setEnabled(false);
		b155 = new JButton("(15-5) show img");
		add(b155); b155.setBounds(400, 460, 120, 20);
		b155.setFont(b155.getFont().deriveFont((float)(b155.getFont().getSize()/1.1)));
		b155.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction155();
			}
		});
		b16 = new JButton("(16) get t c");
		add(b16); b16.setBounds(400, 490, 120, 20);
		b16.setFont(b16.getFont().deriveFont((float)(b16.getFont().getSize()/1.1)));
		b16.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Passes a fixed three-byte key, which interaction16 writes into the payload in
				// reverse order.
				interaction16(new byte[]{0x30,0x20,0x10});
			}
		});
		
		b10 = new JButton("(9) add emp");
		add(b10); b10.setBounds(400, 400, 120, 20);
		b10.setFont(b10.getFont().deriveFont((float)(b10.getFont().getSize()/1.1)));
		b10.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction105(new byte[]{0x30,0x20,0x10});
			}
		});
		
		
		b5 = new JButton("(5) roll out finger");
		add(b5); b5.setBounds(10, 400, 120, 20);
		b5.setFont(b5.getFont().deriveFont((float)(b5.getFont().getSize()/1.1)));
		b5.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction5();
			}
		});

		b6 = new JButton("(6) add finger to emp");
		add(b6); b6.setBounds(140, 400, 120, 20);
		b6.setFont(b6.getFont().deriveFont((float)(b6.getFont().getSize()/1.1)));
		b6.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction6();
			}
		});
		b7 = new JButton("PS 1");
		add(b7); b7.setBounds(270, 400, 120, 20);
		b7.setFont(b7.getFont().deriveFont((float)(b7.getFont().getSize()/1.1)));
		b7.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction7();
			}
		});

		b8 = new JButton("(7) init-reset");
		add(b8); b8.setBounds(520, 400, 120, 20);
		b8.setFont(b8.getFont().deriveFont((float)(b8.getFont().getSize()/1.1)));
		b8.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction8();
			}
		});

		b9 = new JButton("(8) mass write");
		add(b9); b9.setBounds(650, 400, 120, 20);
		b9.setFont(b9.getFont().deriveFont((float)(b9.getFont().getSize()/1.1)));
		b9.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction9();
			}
		});
		// Stays disabled until interaction5 has captured the third template, because interaction9
		// needs all three.
		b9.setEnabled(false);
		
		b10 = new JButton("(9) add emp");
		add(b10); b10.setBounds(400, 400, 120, 20);
		b10.setFont(b10.getFont().deriveFont((float)(b10.getFont().getSize()/1.1)));
		b10.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction105(new byte[]{0x30,0x20,0x10});
			}
		});
		b11 = new JButton("(9) get S/N");
		add(b11); b11.setBounds(780, 400, 120, 20);
		b11.setFont(b11.getFont().deriveFont((float)(b11.getFont().getSize()/1.1)));
		b11.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction11();
			}
		});
		
		b12 = new JButton("(10) get sys p");
		add(b12); b12.setBounds(10, 430, 120, 20);
		b12.setFont(b12.getFont().deriveFont((float)(b12.getFont().getSize()/1.1)));
		b12.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// interaction12 runs synchronously on the event thread, so by the next line
				// bytesSysParams shows whether a reply was stored, and b13 is enabled accordingly.
				interaction12();
				if (b13 != null){
					b13.setEnabled((bytesSysParams != null));
				}
			}
		});
		b13 = new JButton("(11) set sys p");
		add(b13); b13.setBounds(140, 430, 120, 20);
		b13.setFont(b13.getFont().deriveFont((float)(b13.getFont().getSize()/1.1)));
		b13.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				interaction13();
			}
		});
		// Disabled until interaction12 has filled bytesSysParams, which interaction13 changes and
		// resends.
		b13.setEnabled(false);

		
	}
	/**
	 * Creates the dialog on the first call and then shows and focuses the single shared instance.
	 */
	public static void execute(){
		if (instance == null){
			instance = new BsDlg();
		}
		if (instance != null){
			instance.setVisible(true);
			instance.requestFocus();
		}
	}
	/**
	 * Reflected CRC-16 with polynomial 0xA001, initial value 0xFFFF and no final XOR, which are
	 * the CRC-16/MODBUS parameters; for the ASCII bytes "123456789" the result is 0x4B37. Each
	 * byte is XORed into the low eight bits, followed by eight right shifts that XOR in 0xA001
	 * whenever the bit shifted out is 1. Only the first len bytes are used, and the result always
	 * stays within 0 to 0xFFFF.
	 */
	private int crc16Calc(byte[] dataBlock,int len){
		int crc = 0xffff;	
		for(int index=0,i; len-->0; ) {
			crc ^= dataBlock[index++] & 0x00FF;
			for(i = 8; i > 0; i--) 
				if((crc & 0x0001) != 0) {
					crc >>= 1;
					crc ^= 0xa001;
				}
				else
					crc >>= 1;
		}
		return crc;
	}
	// frame: 0x81, payload, CRC-16 (low byte first), 0x82
	private byte[] interaction(byte[] bytesContent,boolean isWithoutReply){
		// The CRC covers only the unescaped payload and excludes the start and end markers, so a
		// receiver must unescape the frame before checking it.
		int uiCrc16 = crc16Calc(bytesContent, bytesContent.length);
		int iBytesCount = 0; 
		// Adds four bytes for the start byte, two CRC bytes and the end byte; for example, a
		// 5-byte payload becomes a 9-byte frame with the CRC at indices 6 and 7 and 0x82 at index
		// 8.
		byte[] bytes = new byte[bytesContent.length +4 ];
		System.arraycopy(bytesContent, 0, bytes, 1, bytesContent.length);
		bytes[0] = (byte)0x81;
		bytes[bytesContent.length +4-3] = (byte)(uiCrc16);
		bytes[bytesContent.length +4-2] = (byte)(uiCrc16>>8);
		bytes[bytesContent.length +4-1] = (byte)0x82;
		
		// The frame is built before this check, but nothing is sent or logged while the streams
		// are missing, and callers receive null.
		if (streamOut == null || streamIn == null){
			return null;
		}
		try {
			tA.append("> "+Common.binToHex(bytes, 0, bytes.length,true)+"\n");
			System.out.println("X1: "+ Common.binToHex(bytes, 0, bytes.length,true));
			// Escaping has to follow the CRC step: the CRC bytes can themselves equal a marker
			// value, and the receiver checks the CRC against unescaped data.
			bytes = insertEscs(bytes);
			System.out.println("X2: "+ Common.binToHex(bytes, 0, bytes.length,true));
			
			streamOut.write(bytes, 0, bytes.length);
			// Only interaction145 asks for no reply; it returns right after the write and does not
			// read.
			if (isWithoutReply){
				return null;
			}
            
        	// A single read of at most 1000 bytes is taken as the whole reply, whatever that read
        	// happens to return.
        	bytes = new byte[1000];
            iBytesCount = streamIn.read(bytes, 0, bytes.length);
            System.out.println("readed: "+ iBytesCount);
            byte[] bytesResponse = new byte[iBytesCount];
            System.arraycopy(bytes, 0, bytesResponse, 0, iBytesCount);
            // After unescaping, the reply still starts with 0x81 and ends with the two CRC bytes
            // and 0x82, so callers skip index 0 and the last three bytes to reach the body.
            bytesResponse = cutEscs(bytesResponse);
            tA.append("< "+Common.binToHex(bytesResponse, 0, bytesResponse.length,true)+"\n");
            return bytesResponse;
		} 
		catch (IOException xIOE) {
			xIOE.printStackTrace();
		}
		return null;
	}	
	/**
	 * Overload for commands that expect a reply.
	 */
	private byte[] interaction(byte[] bytesContent){
		return interaction(bytesContent,false);
	}
	/**
	 * Reverses insertEscs: every 0x83 is dropped and the byte after it is copied literally, so 83
	 * 81 becomes 81. The output is never longer than the input, and the start and end markers pass
	 * through unchanged.
	 */
	private byte[] cutEscs(byte[] bytes){
		if (bytes == null){
			return null;
		}
		byte[] buffer = new byte[bytes.length];
		int iPos = 0;
		for(int i=0;i<bytes.length;i++){
			if (bytes[i] != (byte)0x83){ 
				buffer[iPos++] = bytes[i];
				continue;
			}
			System.out.println("ESC");
			buffer[iPos++] = bytes[i+1];
			i++;
		}
		
		byte[] result = new byte[iPos];
		System.arraycopy(buffer, 0, result, 0, iPos);
		return result;
	}
	/**
	 * The first and last bytes are the frame markers and are copied as they are, while any inner
	 * 0x81, 0x82 or 0x83 gets a 0x83 in front of it; for example, 81 01 83 02 82 becomes 81 01 83
	 * 83 02 82. The buffer is twice the input size, which covers the case where every inner byte
	 * needs escaping.
	 */
	private byte[]  insertEscs(byte[] bytes){
		if (bytes == null){
			return null;
		}
		byte[] buffer = new byte[bytes.length*2];
		int iPos = 0;
		buffer[iPos++] = bytes[0];
		for(int i=1;i<bytes.length-1 ;i++){
			if (bytes[i] != (byte)0x83 && bytes[i] != (byte)0x81 && bytes[i] != (byte)0x82 ){ 
				buffer[iPos++] = bytes[i];
				continue;
			}
			System.out.println("ESC");
			buffer[iPos++] = (byte)0x83;
			buffer[iPos++] = bytes[i];
		}
		buffer[iPos++] = bytes[bytes.length-1];
		
		byte[] result = new byte[iPos];
		System.arraycopy(buffer, 0, result, 0, iPos);
		return result;
	}
	/**
	 * Sends a fixed five-byte payload; the reply appears only in the log.
	 */
	private void interaction1(){
		byte[] bytes = new byte[5];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x60);
		bytes[1] = 0x19;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = 0x34; 
		
		interaction(bytes);
	}
	/**
	 * Same payload as interaction1 except for the final byte; the reply is only logged.
	 */
	private void interaction2(){
		byte[] bytes = new byte[5];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x60);
		bytes[1] = 0x19;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0x90; 
		
		interaction(bytes);
	}
	/**
	 * Prints the reply body and recomputes its CRC so the value can be compared with the two CRC
	 * bytes of the received frame.
	 */
	private void interaction3(){
		byte[] bytes = new byte[9];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x60);
		bytes[1] = 0x19;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0xA3; 
		bytes[5] = 0x0D;
		bytes[6] = 0x00;
		bytes[7] = 0x00;
		bytes[8] = 0x00;
		
		byte[] bytesResponse = interaction(bytes);
		if (bytesResponse == null){
			return;
		}
		// The body runs from index 1 and leaves out the three trailing bytes; for example, a
		// 20-byte reply gives a 16-byte body taken from indices 1 to 16.
		byte[] temp = new byte[bytesResponse.length-4];
		System.arraycopy(bytesResponse, 1, temp, 0, bytesResponse.length-4);
		System.out.println(Common.binToHex(temp, 0, temp.length, true));
		
		int crc16 = crc16Calc(temp, temp.length);
		System.out.println(String.format("crc-16: %02x %02x", (byte)crc16,(byte)(crc16>>8)));
		
	}
	/**
	 * Takes 15 bytes at offset 12 of the reply as text in the platform default charset, so the
	 * reply must be at least 27 bytes long or the copy throws.
	 */
	private void interaction4(){
		byte[] bytes = new byte[5];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x00);
		bytes[1] = 0x00;
		bytes[2] = (byte)(0x00); 
		bytes[3] = 0x00; 
		bytes[4] = 0x07; 
		
		byte[] bytesResponse = interaction(bytes);
		if (bytesResponse == null){
			System.out.println("Error");
			return;
		}
		System.out.println("response: "+Common.bytesToHexString(bytesResponse));
		
		byte[] bytesDeviceName = new byte[15];
		System.arraycopy(bytesResponse, 12, bytesDeviceName, 0, 15);
		tA.append(new String(bytesDeviceName)+"\n");
	
	}
	/**
	 * Takes 19 bytes at offset 10 as text, which requires a reply of at least 29 bytes.
	 */
	private void interaction45(){
		byte[] bytes = new byte[5];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x00);
		bytes[1] = 0x00;
		bytes[2] = (byte)(0x00); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0xc3; 
		
		byte[] bytesResponse = interaction(bytes);
		if (bytesResponse == null){
			System.out.println("Error");
			return;
		}
		System.out.println("response: "+Common.bytesToHexString(bytesResponse)+", length: "+bytesResponse.length);
		
		byte[] bytesDeviceName = new byte[19];
		System.arraycopy(bytesResponse, 10, bytesDeviceName, 0, 19);
		tA.append(new String(bytesDeviceName)+"\n");
	
	}
	/**
	 * Stores the 26 bytes at offset 6 only when the reply holds at least 32 bytes, and then
	 * enables the button that writes them back.
	 */
	private void interaction14(){
		byte[] bytes = new byte[5];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x00);
		bytes[1] = 0x00;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0xc1; 
		
		byte[] bytesResponse = interaction(bytes);
		if (bytesResponse == null){
			System.out.println("Error");
			return;
		}
		System.out.println("response get IP set: "+Common.bytesToHexString(bytesResponse));
		
		if (bytesResponse.length < 26+6){
			return;
		}
		bytesIpParams = new byte[26];
		System.arraycopy(bytesResponse, 6, bytesIpParams, 0, 26);
		tA.append("IP settings: " + Common.binToHex(bytesIpParams,0,bytesIpParams.length,true)+"\n");
		b145.setEnabled(true);
	}
	/**
	 * Builds a 32-byte payload: five command bytes, the 26 stored parameter bytes, and a trailing
	 * zero.
	 */
	private void interaction145(){
		byte[] bytes = new byte[32];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x00);
		bytes[1] = 0x00;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0xc0; 
		int iPort = 20002;
		if (bytesIpParams == null || bytesIpParams.length != 26){
			return;
		}

		// Writes the port into parameter bytes 4 and 5 with the low byte first, so 20002 (0x4E22)
		// gives 0x22 then 0x4E; this changes the stored array itself.
		bytesIpParams[4] = (byte)iPort; 
		bytesIpParams[5] = (byte)(iPort>>8); 
		for(int i=0;i<26;i++){
			bytes[5+i] = bytesIpParams[i]; 
		}
		
		// Sent without reading a reply.
		interaction(bytes, true);
	}
	/**
	 * Reads an image file in a single read of up to 102400 bytes, previews it, and uploads it in
	 * 400-byte chunks, followed by a final payload after the last chunk.
	 */
	private void interaction155(){
		byte[] imgBytesTmp = new byte[102400],imgBytes = new byte[102400];
		int iImgSize = 0;
		try {
			ImageInputStream xIIS = ImageIO.createImageInputStream(new File("D:\\m_temp\\newimg.JPG"));
			iImgSize = xIIS.read(imgBytesTmp);
			tA.append("image size: " + iImgSize+"\n");
			
			BufferedImage xBufImg = ImageIO.read(new ByteArrayInputStream(imgBytesTmp,0,iImgSize));
			// Paints once using the panel's current Graphics, and the panel keeps no reference to
			// the image.
			imgPanel.getGraphics().drawImage(xBufImg, 0, 0, null);
		} 
		catch (IOException xIOE) {
			xIOE.printStackTrace();
		}
		// Adds a four-byte little-endian length in front of the image data, so the uploaded blob
		// is four bytes longer than the file.
		imgBytes[0] = (byte)iImgSize;
		imgBytes[1] = (byte)(iImgSize >> 8);
		imgBytes[2] = (byte)(iImgSize >> 16);
		imgBytes[3] = (byte)(iImgSize >> 24);
		System.arraycopy(imgBytesTmp, 0, imgBytes,4,iImgSize);
		iImgSize+= 4;
		int iImgPartSize = 0;
		// Example: a 1000-byte file gives 1004 bytes, sent as chunks at offsets 0, 400 and 800
		// with sizes 400, 400 and 204; each chunk carries its size and offset as two bytes with
		// the low byte first.
		for(int i=0; i<iImgSize; i+=400){
			iImgPartSize = (iImgSize-i >= 400 ? 400 : iImgSize-i );
			byte[] bytes = new byte[10+iImgPartSize];
			java.util.Arrays.fill(bytes,(byte) 0);
			bytes[0] = (byte)(0x6B);
			bytes[1] = 0x1A;
			bytes[2] = (byte)(0x01); 
			bytes[3] = 0x00; 
			bytes[4] = (byte)0x92; 
			bytes[5] = 0x00; 
			bytes[6] = (byte)iImgPartSize; 
			bytes[7] = (byte)(iImgPartSize>>8);
			bytes[8] = (byte)(i);
			bytes[9] = (byte)(i>>8);
			for(int j=0;j<iImgPartSize;j++){
				bytes[10+j] = imgBytes[i+j];
			}
			byte[] bytesResponse = interaction(bytes);
		}
		
		// After all chunks have been sent, a separate payload goes out with the same byte at index
		// 4 as the chunks and zeros everywhere else.
		byte[] bytes = new byte[10];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x00);
		bytes[1] = 0x00;
		bytes[2] = (byte)(0x00); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0x92; 
		bytes[5] = 0x00; 
		bytes[6] = 0x00; 
		bytes[7] = 0x00;
		bytes[8] = 0x00;
		bytes[9] = 0x00;
		
		byte[] bytesResponse = interaction(bytes);
	}
	/**
	 * Requests a template, prints the recomputed CRC of the reply body, and keeps 384 bytes
	 * starting at offset 9.
	 */
	private void interaction5(){
		byte[] bytes = new byte[5];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x00);
		bytes[1] = 0x00;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0xA5; 

		byte[] bytesResponse = interaction(bytes);
		if (bytesResponse == null){
			System.out.println("Error");
			return;
		}
		
		byte[] temp = new byte[bytesResponse.length-4];
		System.arraycopy(bytesResponse, 1, temp, 0, bytesResponse.length-4);
		System.out.println(Common.binToHex(temp, 0, temp.length, true));
		
		int crc16 = crc16Calc(temp, temp.length);
		System.out.println(String.format("crc-16: %02x %02x", (byte)crc16,(byte)(crc16>>8)));
		
		// Replies shorter than 384 bytes are logged but not stored.
		if (bytesResponse.length < 384){
			return;
		}
		bytesFinger = new byte[384];
		System.arraycopy(bytesResponse, 9, bytesFinger, 0, 384);
		tAFingerPrint.append(Common.binToHex(bytesFinger, 0, bytesFinger.length, true)+"\n");
		// The first three captures fill T1, T2 and T3 in order and share their array with
		// bytesFinger; from the fourth capture on, only bytesFinger changes.
		if (bytesFingerT1 == null){
			bytesFingerT1 = bytesFinger;
		}
		else if (bytesFingerT2 == null){
			bytesFingerT2 = bytesFinger;
		}
		else if (bytesFingerT3 == null){
			bytesFingerT3 = bytesFinger;
			// After the third template all slots are full, which enables the mass write in
			// interaction9.
			b9.setEnabled(true);
			System.out.println("\nT1: "+Common.binToHex(bytesFingerT1, 0, bytesFingerT1.length, true)+"\n");
			System.out.println("\nT2: "+Common.binToHex(bytesFingerT2, 0, bytesFingerT2.length, true)+"\n");
			System.out.println("\nT3: "+Common.binToHex(bytesFingerT3, 0, bytesFingerT3.length, true)+"\n");
		}
	}
	/**
	 * Sends the latest template after nine bytes: five command bytes, then the four fixed bytes
	 * set below.
	 */
	private void interaction6(){
		if (bytesFinger == null){
			return;
		}
		byte[] bytes = new byte[9+bytesFinger.length];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x60);
		bytes[1] = 0x19;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0xA0; 

		//emp 
		bytes[5] = (byte)(0x2A);
		bytes[6] = (byte)(0x3B);
		bytes[7] = (byte)(0x4C);
		bytes[8] = (byte)(0x00);
	
		System.arraycopy(bytesFinger,0,bytes,9,bytesFinger.length);
		
		byte[] bytesResponse = interaction(bytes);
	}
	/**
	 * Continues only when the licence flag is set and the global BS_FP_ENABLED value is non-zero.
	 */
	private void interaction7(){
		if (!ModuleManager.get().getBool(LicenceField.MODULE_BIOSMART) ||
			Globals.get().getInt("BS_FP_ENABLED") == 0 ){
			return;
		}
		byte[] bytes = null;
		if (bytes == null){
			return;
		}
		System.out.println("size: " + bytes.length);
		System.out.println(Common.binToHex(bytes, 0, bytes.length,true));
	}
	/**
	 * Sends a fixed five-byte payload and does not use the reply.
	 */
	private void interaction8(){

		byte[] bytes = new byte[5];
		bytes[0] = (byte)(0x60);
		bytes[1] = 0x19;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0x08; 
		
		byte[] bytesResponse = interaction(bytes);
	}
	/**
	 * For each of the ten listed values, sends T1, T2 and T3 three times, which adds up to 10 × 3
	 * × 3 = 90 frames, each waiting for a reply.
	 */
	private void interaction9(){
		if (bytesFingerT1 == null || bytesFingerT2 == null || bytesFingerT3 == null){
			return;
		}
		// The size follows bytesFinger, which has the same 384-byte length as the three templates
		// because they share its arrays.
		byte[] bytes = new byte[9+bytesFinger.length];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x60);
		bytes[1] = 0x19;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0xA0; 
		
		byte[] empIDs = new byte[10];
		empIDs[0] = 7;
		empIDs[1] = 8;
		empIDs[2] = 19;
		empIDs[3] = 10;
		empIDs[4] = 11;
		empIDs[5] = 12;
		empIDs[6] = 13;
		empIDs[7] = 15;
		empIDs[8] = 17;
		empIDs[9] = 18;
		
		
		//emp 
		for(int iEmp=0 ; iEmp < empIDs.length ; iEmp ++){
			
			for(int i=0;i<3;i++){
				// Index 5 carries the current list value, and indices 6 to 8 are zero.
				bytes[5] = empIDs[iEmp];
				bytes[6] = (byte)(0);
				bytes[7] = (byte)(0x00);
				bytes[8] = (byte)(0x00);
			
				System.arraycopy(bytesFingerT1,0,bytes,9,bytesFingerT1.length);
				byte[] bytesResponse = interaction(bytes);
				
				bytes[5] = empIDs[iEmp];
				bytes[6] = (byte)(0);
				bytes[7] = (byte)(0x00);
				bytes[8] = (byte)(0x00);
			
				System.arraycopy(bytesFingerT2,0,bytes,9,bytesFingerT2.length);
				bytesResponse = interaction(bytes);
				
				bytes[5] = empIDs[iEmp];
				bytes[6] = (byte)(0);
				bytes[7] = (byte)(0x00);
				bytes[8] = (byte)(0x00);
			
				System.arraycopy(bytesFingerT3,0,bytes,9,bytesFingerT3.length);
				bytesResponse = interaction(bytes);
			}
		
		}
		
	}
	/**
	 * Builds a 37-byte payload with three fixed bytes at 5 to 7 and ASCII text starting at offset
	 * 13; for ASCII text, getBytes has the same length as the String, so the copy fits.
	 */
	private void interaction10(){

		byte[] bytes = new byte[37];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x60);
		bytes[1] = 0x19;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0x20; 
		bytes[5] = 0x36;
		bytes[6] = 0x3F;
		bytes[7] = 0x7F;
		
		bytes[9] = 0; 
		bytes[10] = 0;
		
		System.arraycopy("Sphinx devel".getBytes(), 0, bytes, 13, "Sphinx devel".length());
		
		byte[] bytesResponse = interaction(bytes);
	}
	/**
	 * Builds a 69-byte payload; the three key bytes go in reverse order to indices 5 to 7 and
	 * again to 9 to 11, so {0x30,0x20,0x10} becomes 10 20 30, and codekey needs at least three
	 * bytes.
	 */
	private void interaction105(byte[] codekey){

		byte[] bytes = new byte[69];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x60);
		bytes[1] = 0x19;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0x20; 
		bytes[5] = codekey[2];
		bytes[6] = codekey[1];
		bytes[7] = codekey[0];
		bytes[8] = 0;
		bytes[9] = codekey[2];
		bytes[10] = codekey[1];
		bytes[11] = codekey[0];
		bytes[12] = 0;
		bytes[13] = 0;
		bytes[14] = 0;
		bytes[15] = 0;
		bytes[16] = 0;
		bytes[17] = 0;
		bytes[18] = 0x00;
		bytes[19] = 0x00;
		bytes[20] = 0x00;
		bytes[21] = 0x00;
		bytes[22] = 0x00;
		bytes[23] = 5;
		bytes[24] = 0x00;
		bytes[25] = 0;
		bytes[26] = 0;
		bytes[ 29 ] = 0;
		bytes[ 30 ] = 0;
		bytes[ 31 ] = 0;
		bytes[ 32 ] = 0 ;
		String sTmp;
		// Two ASCII text fields begin at offsets 33 and 51, which leaves 18 bytes for the first
		// field.
		sTmp = "Sp last dev";
		System.arraycopy(sTmp.getBytes(), 0, bytes, 33, sTmp.length());
		sTmp = "Sp first dev";
		System.arraycopy(sTmp.getBytes(), 0, bytes, 51, sTmp.length());
		
		byte[] bytesResponse = interaction(bytes);
	}
	/**
	 * Uses the same command bytes as interaction3, with the key reversed into indices 5 to 7 and a
	 * zero at index 8.
	 */
	private void interaction16(byte[] codekey){

		byte[] bytes = new byte[9];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x60);
		bytes[1] = 0x19;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0xA3; 
		bytes[5] = codekey[2];
		bytes[6] = codekey[1];
		bytes[7] = codekey[0];
		bytes[8] = 0;
		
		byte[] bytesResponse = interaction(bytes);
	}
	/**
	 * Sends a fixed five-byte payload; the reply is only logged.
	 */
	private void interaction11(){
		byte[] bytes = new byte[5];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x00);
		bytes[1] = 0x00;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0x03; 

		byte[] bytesResponse = interaction(bytes);
	}
	/**
	 * Copies 80 bytes from offset 7, so the reply must hold at least 87 bytes; otherwise the copy
	 * throws before bytesSysParams is set.
	 */
	private void interaction12(){
		byte[] bytes = new byte[5];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x00);
		bytes[1] = 0x00;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0xd0; 

		byte[] bytesResponse = interaction(bytes);
		if (bytesResponse == null){
			return;
		}
		bytesSysParams = new byte[80];
		System.arraycopy(bytesResponse,7,bytesSysParams,0,80);
	}
	/**
	 * The 85-byte payload is five command bytes followed by the 80 stored parameter bytes; b13 is
	 * enabled only after bytesSysParams is set, which guarantees the stored array exists.
	 */
	private void interaction13(){
		byte[] bytes = new byte[85];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x00);
		bytes[1] = 0x00;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0xd1; 
		int i=0;
		// Sets byte 1 of the stored array itself to 1, so the change remains for later sends.
		bytesSysParams[1] = 1; 
		for(byte b : bytesSysParams){
			bytes[5+i] = b;
			i++;
		}
		byte[] bytesResponse = interaction(bytes);
	}
	/**
	 * The listener thread accepts one client at a time on a fixed port and polls it through
	 * processClient until the client or the server socket closes. Closing the server socket makes
	 * accept throw a SocketException, which ends the thread without logging.
	 */
	private void startServer(){
		
		Thread forClientListenerThread = new Thread(new Runnable() {
						
			@Override
			public void run() {
				try {
					System.out.println("creating server");
					serverSock = new ServerSocket(20005);
					while (!serverSock.isClosed()) {
					Socket xClientSocket = serverSock.accept();
					// The short read timeout lets processClient return regularly, so the loop can
					// check again whether either socket has closed.
					xClientSocket.setSoTimeout(100);
		            
					do {
						
						processClient(xClientSocket);
						
					} while(!serverSock.isClosed() && !xClientSocket.isClosed());
		            xClientSocket.close();
					}
				} 
				catch (SocketException xSE) { //socket closed, do nothing
				}
				catch (Exception xIOE) {
					Common.logException(xIOE);
					xIOE.printStackTrace();
				} 
			}
		});
		forClientListenerThread.start();
		
	}
	/**
	 * Closing the socket unblocks accept in the listener thread, which then exits through its
	 * SocketException handler.
	 */
	public void stopServer(){
		try {
            if (serverSock != null){
            	serverSock.close();
            }
        } 
		catch (Exception xIOE) {
			Common.logException(xIOE);
            xIOE.printStackTrace();
        } 
    }
	/**
	 * Performs one read per call: a timeout returns and the loop polls again, while end of stream
	 * closes the socket and ends the client loop.
	 */
	private void processClient(Socket clientSocket){
        byte[] bytes = new byte[1000];
		try {
	        int iReaded;
	        try {
	            iReaded = clientSocket.getInputStream().read(bytes);
	        }
	        catch (SocketTimeoutException xSTE) {
	            return;
	        }
	        if (iReaded < 0){
	            clientSocket.close();
	            return;
	        }
	        
	        System.out.println("readed: " + Common.binToHex(bytes,0,iReaded,true));
	        // Frame index 5 is payload byte 4, because index 0 holds the start byte; no answer is
	        // sent when it is 0xC5, the same code that getAnswerIdentityResult places there.
	        if (bytes[5] == (byte)0xc5){
	        	return;
	        }
			
			// Writes two frames one after the other: first a status frame, then a result frame.
			clientSocket.getOutputStream().write(getAnswerTemplValid());
			
			clientSocket.getOutputStream().write(getAnswerIdentityResult());
		} 
		catch (IOException xIOE) {
			xIOE.printStackTrace();
		} 
		
	}
	/**
	 * Framed the same way as in interaction, with start byte, CRC low byte, CRC high byte and end
	 * byte, but without escaping; six payload bytes give a 10-byte frame.
	 */
	private byte[] getAnswerTemplValid(){
		byte[] bytes = new byte[6];
		
		bytes[0] = (byte)(0x00);
		bytes[1] = 0x00;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0xc4; 
		bytes[5] = (byte)0x00; 
		
		int crc16 = crc16Calc(bytes, bytes.length);
		
		byte[] bytesAll = new byte[bytes.length + 4];
		java.util.Arrays.fill(bytesAll,(byte) 0);
		bytesAll[0] = (byte)(0x81);
		
		int i=0;
		for(byte b : bytes){
			bytesAll[1+i] = b;
			i++;
		}
		
		// CRC low byte at index length+1 and high byte at length+2, matching the order that
		// interaction uses.
		bytesAll[bytes.length+1] = (byte)crc16;
		bytesAll[bytes.length+2] = (byte)(crc16>>8);
		bytesAll[bytes.length+3] = (byte)(0x82);
		
		System.out.println("templ valid answer: "+Common.binToHex(bytesAll, 0, bytesAll.length, true));
		return bytesAll;
	}
	/**
	 * Identical to getAnswerTemplValid except that the status byte at index 5 is 1.
	 */
	private byte[] getAnswerTemplNotValid(){
		byte[] bytes = new byte[6];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x00);
		bytes[1] = 0x00;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00; 
		bytes[4] = (byte)0xc4; 
		bytes[5] = (byte)0x01; 
		
		int crc16 = crc16Calc(bytes, bytes.length);
		
		byte[] bytesAll = new byte[bytes.length + 4];
		java.util.Arrays.fill(bytesAll,(byte) 0);
		bytesAll[0] = (byte)(0x81);
		
		int i=0;
		for(byte b : bytes){
			bytesAll[1+i] = b;
			i++;
		}
		
		bytesAll[bytes.length+1] = (byte)crc16;
		bytesAll[bytes.length+2] = (byte)(crc16>>8);
		bytesAll[bytes.length+3] = (byte)(0x82);
		return bytesAll;
	}
	/**
	 * Builds a 38-byte payload with code 0xC5 at index 4 and fixed values in bytes 5 to 15, the
	 * rest being zeros; framing makes it 42 bytes.
	 */
	private byte[] getAnswerIdentityResult(){
		byte[] bytes = new byte[34+4];
		java.util.Arrays.fill(bytes,(byte) 0);
		bytes[0] = (byte)(0x00);
		bytes[1] = 0x00;
		bytes[2] = (byte)(0x80); 
		bytes[3] = 0x00;
		
		bytes[4] = (byte)(0xC5);
		bytes[5] = (byte)(0x00);
		bytes[6] = (byte)(0x33);
		bytes[7] = (byte)(0x22);
		bytes[8] = (byte)(0x11);
		bytes[9] = (byte)(0x00);
		bytes[10] = (byte)(0x00);
		bytes[11] = (byte)(0x00);
		bytes[12] = (byte)(0x00);
		bytes[13] = (byte)(0x00);
		bytes[14] = (byte)(0x4E);
		bytes[15] = (byte)(0x61);
		
		int crc16 = crc16Calc(bytes, bytes.length);
		
		byte[] bytesAll = new byte[bytes.length + 4];
		java.util.Arrays.fill(bytesAll,(byte) 0);
		bytesAll[0] = (byte)(0x81);
		
		int i=0;
		for(byte b : bytes){
			bytesAll[1+i] = b;
			i++;
		}
		
		bytesAll[bytes.length+1] = (byte)crc16;
		bytesAll[bytes.length+2] = (byte)(crc16>>8);
		bytesAll[bytes.length+3] = (byte)(0x82);
		
		System.out.println("identify ok answer: "+Common.binToHex(bytesAll, 0, bytesAll.length, true));
		return bytesAll;
	}

}
