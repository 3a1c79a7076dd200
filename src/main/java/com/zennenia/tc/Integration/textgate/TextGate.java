/*
 * Runs a TCP text-command gate on a background thread when the TextGate.Enabled setting is 1 or
 * more. startGate opens a server socket on the configured port. It then hands each accepted
 * connection to its own TextGateClient thread. stopGate closes that socket, which ends the accept
 * loop.
 */
package com.zennenia.tc.Integration.textgate;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class TextGate
{
	private ServerSocket serverSock;
	/**
	 * Created eagerly, and the private constructor leaves get() as the only way to reach it.
	 */
	private static TextGate instance = new TextGate();

	private TextGate()
	{
	}

	public static TextGate get()
	{
		return instance;
	}

	public void startGate()
	{
		if (Configuration.get().getValueInt("TextGate.Enabled") < 1)
			return;
		Thread xForClientListenerThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// A port setting of 0 falls back to 3313.
					serverSock = new ServerSocket(Configuration.get().getValueInt("TextGate.Port") == 0 ? 3313 : Configuration.get().getValueInt("TextGate.Port"));
					while (true)
					{
						// Each client is served on its own thread, so the loop returns at once to
						// wait for the next connection.
						acceptClient(serverSock.accept());
					}
				}
				catch (SocketException xSE)
				{
					// thrown when stopGate closes the socket
				}
				catch (Exception xIOE)
				{
					Common.logException(xIOE);
					xIOE.printStackTrace();
				}
			}
		});
	
        xForClientListenerThread.start();
	}

	public void stopGate()
	{
		try
		{
			if (serverSock != null)
				serverSock.close();
		}
		catch (Exception e)
		{
			Common.logException(e);
			e.printStackTrace();
		}
	}

	private void acceptClient(Socket clientSocket)
	{
		TextGateClient textGateClient = new TextGateClient(clientSocket);
		textGateClient.clientServe();
	}
}
