/*
 * Shows a developer dialog that posts fixed SOAP requests over HTTP and appends the replies to a
 * text area, and can run a bare socket listener on port 80 that logs incoming request bodies. Each
 * request button calls its method straight from the Swing listener, so the exchange runs on the
 * event dispatch thread that delivered the click. The three request methods send a different
 * envelope and SOAPAction, and handle the reply in slightly different ways. The single dialog
 * instance is created on first use by execute() and reused after that. The listener runs on its
 * own thread and never touches the text area.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeyEditor;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class EcosKeysDialog extends TCDialog
{
	/**
	 * Shared output log: request methods append to it by rewriting the whole text, so it grows for
	 * as long as the single dialog instance lives.
	 */
	private JTextArea textArea;
	private KeyEditor keyEditor;

	/**
	 * Kept across calls to execute(), so closing and reopening the dialog shows the same window
	 * with its log text still in place.
	 */
	static private EcosKeysDialog instance = null;
	
	public EcosKeysDialog()
	{
		super(MainWindow.get(), "Requests to Server");
		setSize(600, 700);
		setResizable(true);
		// With no layout manager, every component needs an explicit setBounds, or it gets zero
		// size and stays invisible.
		setLayout(null);
		
		JLabel xKeyLabel = new JLabel("codekey:");
		xKeyLabel.setBounds(10, 5, 100, 20);
		add(xKeyLabel);
		
		keyEditor = new KeyEditor();
		keyEditor.setLocation(110, 5);
		add(keyEditor);
		// The 8-byte code key preset in the editor, shown in the W26 display format.
		byte[] codekey = new byte[8];
		codekey[0] = 24;
		codekey[1] = 17;
		codekey[2] = 34;
		codekey[3] = 51;
		codekey[4] = 0;
		codekey[5] = 0;
		codekey[6] = 0;
		codekey[7] = 0;	
		keyEditor.set(codekey, CodeKeyDispFormat.W26);			
		
		JPanel xTextAreaPanel = new JPanel();
		xTextAreaPanel.setBounds(10, 30, 450, 100);
		add(xTextAreaPanel);
		xTextAreaPanel.setLayout(new BorderLayout());
		
		textArea = new TextAreaWithContextMenu();
		textArea.setLineWrap(true);
		
		JScrollPane xSP = new JScrollPane(textArea);
		xSP.getVerticalScrollBar().setUnitIncrement(16);
		xSP.getHorizontalScrollBar().setUnitIncrement(16);
		xTextAreaPanel.add(xSP, BorderLayout.CENTER);
		
		JButton xButton1 = new JButton("emp info");
		xButton1.setBounds(465, 30, 120, 30);
		add(xButton1);
		xButton1.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				funX();
			}
		});
		
		JButton xUsersButton = new JButton("get user(s)");
		xUsersButton.setBounds(465, 65, 120, 30);
		add(xUsersButton);
		xUsersButton.addActionListener(new ActionListener()
		{		
			@Override
			public void actionPerformed(ActionEvent e)
			{
				requestUsers();
			}
		});
		
		JButton xHistoryButton = new JButton("get history");
		xHistoryButton.setBounds(465, 100, 120, 30);
		add(xHistoryButton);
		xHistoryButton.addActionListener(new ActionListener()
		{		
			@Override
			public void actionPerformed(ActionEvent e)
			{
				requestHistory();
			}
		});
		
		JButton xSystemListButton = new JButton("get system list");
		xSystemListButton.setBounds(465, 135, 120, 30);
		add(xSystemListButton);
		xSystemListButton.addActionListener(new ActionListener()
		{		
			@Override
			public void actionPerformed(ActionEvent e)
			{
				requestSystemList();
			}
		});
		
		
		// A null layout here too, so the button inside is placed by its own bounds relative to
		// this panel.
		JPanel xNetworkPanel = new JPanel(null);
		xNetworkPanel.setBounds(0, 200, 600, 100);
		add(xNetworkPanel);
		xNetworkPanel.setBorder(new TitledBorder("Network"));
		
		JButton xHttpServerStartButton = new JButton("HTTP server start");
		xHttpServerStartButton.setBounds(10, 20, 150, 20);
		xNetworkPanel.add(xHttpServerStartButton);
		xHttpServerStartButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				onHttpServerStart();				
			}
		});
		
	}
	/**
	 * Hands the key to onCardReadImpl through SwingUtilities.invokeLater, so the handler runs on
	 * the event dispatch thread whatever thread reports the card.
	 */
	private void onCardReaded(String sKey)
	{
		class CardReadHandler implements Runnable
        {
        	private String key;
 
            public CardReadHandler(String key)
            {
               this.key = key;
            }
 
            public void run()
            {
               onCardReadImpl(key);
            }
        }

		SwingUtilities.invokeLater(new CardReadHandler(sKey));		
	}
	private void onCardReadImpl(String key)
	{
		System.out.println("Ecos dialog read card");
	}
	/**
	 * Creates the dialog lazily on the first call and only shows the existing one on later calls.
	 */
	static public void execute()
	{
		if (instance == null)
		{
			instance = new EcosKeysDialog();
		}
		
		if (instance != null)
		{
			instance.setVisible(true);
		}
	}
	void funX()
	{
		System.out.println("funX()");
	}
	/**
	 * Posts a getEcosSystemUser SOAP envelope and appends the status code, the status message and,
	 * on HTTP 200, every body line to the text area. Any failure, including connect timeout or a
	 * bad number, is caught and printed as a stack trace, and the log is left as far as it got.
	 */
	private void requestUsers()
	{
		int iContentLength = 0;
		try
		{
			URL xUrl = new URL("http://192.168.0.11:80/wsimpuser.asmx");
			System.out.println("===URL: " + xUrl + " ===");
			HttpURLConnection xHttpUrlConn = (HttpURLConnection) xUrl.openConnection();
			xHttpUrlConn.setDoOutput(true);
			String sSoapXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><ecosSoapHeader xmlns=\"http://tempuri.org/\"><sUName>soapUser</sUName><sPWord>soapPw</sPWord></ecosSoapHeader></soap:Header><soap:Body><getEcosSystemUser xmlns=\"http://tempuri.org/\"><sysAdd>01</sysAdd><userID>0</userID></getEcosSystemUser></soap:Body></soap:Envelope>";

			// The envelope is plain ASCII, so the byte count sent as Content-Length equals what
			// writeBytes sends, since writeBytes writes one byte per char.
			byte[] content = sSoapXml.getBytes();

			xHttpUrlConn.setRequestMethod("POST");
			xHttpUrlConn.addRequestProperty("Content-Length", Integer.toString(content.length));
			xHttpUrlConn.addRequestProperty("Content-Type", "text/xml; charset=utf-8");
			xHttpUrlConn.addRequestProperty("SOAPAction", "http://tempuri.org/getEcosSystemUser");
			// Only the connect phase is limited to 20 seconds. Reading the reply has no timeout
			// set here.
			xHttpUrlConn.setConnectTimeout(20000);
			
			DataOutputStream xDOS = new DataOutputStream(xHttpUrlConn.getOutputStream());
			xDOS.writeBytes(new String(content));
			xDOS.flush();
			xDOS.close();
			// The first getResponseCode call sends the request and reads the status. The later
			// calls reuse that cached result and send nothing more.
			System.out.println("Response code: " + xHttpUrlConn.getResponseCode());
			System.out.println("Response message: " + xHttpUrlConn.getResponseMessage());
			textArea.setText(textArea.getText() + "\nResponse code: " + xHttpUrlConn.getResponseCode());
			textArea.setText(textArea.getText() + "\nResponse message: " + xHttpUrlConn.getResponseMessage());
			
			// Only a 200 reply has its body read. Any other status leaves only the code and
			// message in the log.
			if (xHttpUrlConn.getResponseCode() == 200)
			{
				BufferedReader xBR = new BufferedReader(new InputStreamReader(xHttpUrlConn.getInputStream()));
				String sLine;
				while ((sLine=xBR.readLine())!=null)
				{
					System.out.println("sLine: " + sLine.length());
					System.out.println(sLine);
					textArea.setText(textArea.getText() + "\n" + sLine);
					// Takes the text after the first "Content-Length: " in the line as a number.
					// For example, "Content-Length: 512" gives 512, while trailing text after the
					// digits throws NumberFormatException and ends the method through the catch.
					// The value is only printed.
					if (sLine.contains("Content-Length: "))
					{
						iContentLength = Integer.parseInt
								(sLine.substring(sLine.indexOf("Content-Length: ")+"Content-Length: ".length()));
						System.out.println("Content Length: " + iContentLength);
					}
				}
			}
		}
		catch(Exception xE)
		{
			xE.printStackTrace();
		}
		
	}
	/**
	 * Same exchange as requestUsers, but it saves the body to "Ecos response.txt" in the working
	 * directory. Each run overwrites the file.
	 */
	private void requestHistory()
	{
		try
			{
				URL xUrl = new URL("http://192.168.0.11:80/wshistory.asmx");
				System.out.println("===URL: " + xUrl + " ===");
				String sSoapXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><ecosSoapHeader xmlns=\"http://tempuri.org/\"><sUName>soapUser</sUName><sPWord>soapPw</sPWord></ecosSoapHeader></soap:Header><soap:Body><getEcosHistory xmlns=\"http://tempuri.org/\"><sysAdd>01</sysAdd><topFields>100</topFields><field>0</field><historyID>215</historyID></getEcosHistory></soap:Body></soap:Envelope>";
				byte[] content = sSoapXml.getBytes();
				HttpURLConnection xHttpUrlConn = (HttpURLConnection) xUrl.openConnection();
				xHttpUrlConn.setDoOutput(true);
				xHttpUrlConn.setRequestMethod("POST");
				xHttpUrlConn.addRequestProperty("Content-Length", Integer.toString(content.length));
				xHttpUrlConn.addRequestProperty("Content-Type", "text/xml; charset=utf-8");
				xHttpUrlConn.addRequestProperty("SOAPAction", "http://tempuri.org/getEcosHistory");
				xHttpUrlConn.setConnectTimeout(20000);

				DataOutputStream xDOS = new DataOutputStream(xHttpUrlConn.getOutputStream());
	    		xDOS.writeBytes(new String(content));
	    		xDOS.flush();
				xDOS.close();
				System.out.println("Response code: " + xHttpUrlConn.getResponseCode());
				System.out.println("Response message: " + xHttpUrlConn.getResponseMessage());
				
				// Unlike requestUsers, the status is printed only to the console and is not added
				// to the text area.
				if (xHttpUrlConn.getResponseCode() == 200)
				{
					BufferedReader xBR = new BufferedReader(new InputStreamReader(xHttpUrlConn.getInputStream()));
					FileOutputStream xFOS = new FileOutputStream(new File("Ecos response.txt"));
					String sLine;
					while ((sLine=xBR.readLine())!=null)
					{
						System.out.println("sLine: " + sLine.length());
						System.out.println(sLine);
						textArea.setText(textArea.getText() + "\n" + sLine);
						// Lines are written without separators, so the saved file holds the body
						// as one run of text with the line breaks removed.
						xFOS.write(sLine.getBytes());
					}
					xFOS.close();
				}
				else if (xHttpUrlConn.getResponseCode() == 401)
				{
					System.out.println("401 - not authorized");
				}
			}
			catch(Exception xE)
			{
				xE.printStackTrace();
			}
	}
	
	/**
	 * Same endpoint as requestHistory, but a getEcosSystemList request with an empty body element.
	 */
	private void requestSystemList()
	{
		int iContentLength = 0;
		try
			{
				URL xUrl = new URL("http://192.168.0.11:80/wshistory.asmx");
				System.out.println("===URL: " + xUrl + " ===");
				HttpURLConnection xHttpUrlConn = (HttpURLConnection) xUrl.openConnection();
				xHttpUrlConn.setDoOutput(true);				
				String sSoapXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><ecosSoapHeader xmlns=\"http://tempuri.org/\"><sUName>soapUser</sUName><sPWord>soapPw</sPWord></ecosSoapHeader></soap:Header><soap:Body><getEcosSystemList xmlns=\"http://tempuri.org/\" /></soap:Body></soap:Envelope>";
				byte[] content = sSoapXml.getBytes();
				xHttpUrlConn.setRequestMethod("POST");
				xHttpUrlConn.addRequestProperty("Content-Length", Integer.toString(content.length));
				xHttpUrlConn.addRequestProperty("Content-Type", "text/xml; charset=utf-8");
				xHttpUrlConn.addRequestProperty("SOAPAction", "http://tempuri.org/getEcosSystemList");
				xHttpUrlConn.setConnectTimeout(20000);

				DataOutputStream xDOS = new DataOutputStream(xHttpUrlConn.getOutputStream());
	    		xDOS.writeBytes(new String(content));
	    		xDOS.flush();
				xDOS.close();
				System.out.println("Response code: " + xHttpUrlConn.getResponseCode());
				System.out.println("Response message: " + xHttpUrlConn.getResponseMessage());
				textArea.setText(textArea.getText() + "\nResponse code: " + xHttpUrlConn.getResponseCode());
				textArea.setText(textArea.getText() + "\nResponse message: " + xHttpUrlConn.getResponseMessage());
				
				// Handled as in requestUsers: on 200 each body line is appended, and any
				// "Content-Length: " value found in it is parsed and printed.
				if (xHttpUrlConn.getResponseCode() == 200)
				{
					BufferedReader xBR = new BufferedReader(new InputStreamReader(xHttpUrlConn.getInputStream()));
					
					String sLine;
					while ((sLine=xBR.readLine())!=null)
					{
						System.out.println("sLine: " + sLine.length());
						System.out.println(sLine);
						textArea.setText(textArea.getText() + "\n" + sLine);
						if (sLine.contains("Content-Length: "))
						{
							iContentLength = Integer.parseInt
									(sLine.substring(sLine.indexOf("Content-Length: ")+"Content-Length: ".length()));
							System.out.println("Content Length: " + iContentLength);
						}
					}
				}
			}
			catch(Exception xE)
			{
				xE.printStackTrace();
			}
	}
	
	/**
	 * Each click starts a new thread. A second click while one server is running fails to bind
	 * port 80, and that thread prints the exception message and ends.
	 */
	private void onHttpServerStart()
	{
		Thread xThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				httpServer();
			}
		});
		xThread.start();
	}
	/**
	 * Accepts clients one at a time, in order: it reads headers until it finds Content-Length,
	 * skips to the blank line, then reads that many chars of body and prints them. An IOException
	 * affects only the current client. Any other exception, such as a failed bind or a non-numeric
	 * Content-Length (NumberFormatException), reaches the outer catch and stops the server.
	 */
	private void httpServer()
	{
		try
		{
			ServerSocket xSS = new ServerSocket(80);
			System.out.println("awaiting for client...");
			
			while (true)
			{
				Socket client = xSS.accept();
				System.out.println("accepted");
				
				InputStreamReader xISR = new InputStreamReader(client.getInputStream());
				BufferedReader xBR = new BufferedReader(xISR);
				boolean isCL = false;
				int iContentLength = 0;
				try
				{
					// Waits for a header that starts with exactly "Content-Length: "
					// (case-sensitive). A request without one reaches end of stream, which is
					// reported as an IOException, so the server goes on to the next client.
					while (!isCL)
					{
						String sLine = xBR.readLine();
						System.out.println("line: " + sLine);
						if (sLine == null)
						{
							throw new IOException("no Content-Length header");
						}
						if (sLine.indexOf("Content-Length: ") == 0)
						{
							iContentLength = Integer.parseInt(sLine.substring("Content-Length: ".length()));
							isCL = true;
						}
					}
					// skip the remaining headers up to the empty line
					String sHeader;
					while (!"".equals(sHeader = xBR.readLine()))
					{
						if (sHeader == null)
						{
							throw new IOException("no end of headers");
						}
					}
					// Zero passes this check and gives an empty body. A negative value would skip
					// the read loop, so it is rejected here instead.
					if (iContentLength < 0)
					{
						throw new IOException("invalid Content-Length: " + iContentLength);
					}
					StringBuilder xData = new StringBuilder();
					char[] buf = new char[4096];
					int iRemaining = iContentLength;
					// Reads in chunks of at most 4096 chars. For example, a length of 10000 reads
					// 4096, 4096 and then 1808. The count is in chars, which matches bytes only
					// for single-byte text.
					while (iRemaining > 0)
					{
						int iRead = xBR.read(buf, 0, Math.min(buf.length, iRemaining));
						// The client closed the stream early, so whatever arrived so far is
						// printed as the body.
						if (iRead < 0)
						{
							break;
						}
						xData.append(buf, 0, iRead);
						iRemaining -= iRead;
					}
					String sData = xData.toString();
					System.out.println("data: " + sData);
				}
				catch(IOException xIOE)
				{
					System.out.println(xIOE.getMessage());
				}
			}
		}
		catch (Exception xE)
		{
			System.out.println(xE.getMessage());
			return;
		}
	}
}
