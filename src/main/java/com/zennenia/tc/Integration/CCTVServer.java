/*
 * Holds one video-surveillance server connection (address, port, credentials, eight free-form
 * string parameters, frame-grabber settings and a frame-grabber video channel) and stores it in
 * the CCTVSERVERS table. The nested enum supplies per-type behaviour: default values, a maximum
 * count, an optional extra save step, a notification to the connected server and a channel
 * manager. A new object gets the type's defaults through the setters, while a loaded one is filled
 * from a ResultSet row. Every setter raises the shared modified flag only when the value actually
 * changes. saveToSql reads that flag to decide between no work, an INSERT and an UPDATE, and some
 * types also send an async sync message after saving or deleting.
 */
package com.zennenia.tc.Integration;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.ASF950.ASF950VideoChannelsManager;
import com.zennenia.tc.Integration.Devline.DevlineVideoChannelsManager;
import com.zennenia.tc.Integration.Dssl.TrassirChannelsManager;
import com.zennenia.tc.Integration.Exacq.ExacqVideoChannelsManager;
import com.zennenia.tc.Integration.Intellect.IntellectChannelsManager;
import com.zennenia.tc.Integration.Macroscop.MacroscopVideoChannelsManager;
import com.zennenia.tc.Integration.Milestone.MilestoneVideoChannelsManager;
import com.zennenia.tc.Integration.Ntech.NtechVideoChannelsManager;
import com.zennenia.tc.Integration.Onvif.OnvifVideoChannelsManager;
import com.zennenia.tc.Integration.PanasonicInsight.AutomarshalVideoChannelsManager;
import com.zennenia.tc.Integration.PanasonicInsight.PanasonicInsightVideoChannelsManager;
import com.zennenia.tc.Integration.Vipaks.DominationChannelsManager;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.param.cctv.CCTVDominationAutoEditor;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Objects;

public class CCTVServer
{
	/**
	 * Each constant must implement setDefaultValues and getMaximumServers. It may also override
	 * customSave, notifyServer, getChannelsManager and getId, which otherwise return false, do
	 * nothing, return null and return -1.
	 */
	public enum CCTVServerType
	{
		NOT_CHANGED
		{
			@Override
			public void setDefaultValues(CCTVServer xServer) {}
			
			@Override
			public int getMaximumServers() { return 1; }
			
			@Override
			public boolean customSave(CCTVServer xServer) throws Exception
			{
				return true;
			}
		},
		NOT_SELECTED
		{
			@Override
			public void setDefaultValues(CCTVServer xServer) {}
			
			@Override
			public int getMaximumServers() { return 1; }
			
			// Only this constant overrides getId, so a new NOT_SELECTED server starts with idx 0
			// instead of the -1 that the other types give, and saveToSql will first look for a row
			// with ID 0.
			@Override
			public int getId() { return 0; }
			
			@Override
			public boolean customSave(CCTVServer xServer) throws Exception
			{
				return true;
			}
		},
		TRASSIR
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(8080);
				xServer.setIP("127.0.0.1");
				xServer.setLogin("Admin");
				xServer.setPasswd("");
				xServer.setParam1("10000");
				// A non-numeric string, so getParam2int returns 0 for it.
				xServer.setParam2("3.x");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public VideoChannelsManager getChannelsManager(CCTVServer xServer)
			{
				return TrassirChannelsManager.get(xServer);
			}
			
			@Override
			public void notifyServer()
			{
				// Each notifyServer in this enum returns quietly while the server link is down, so
				// the parameter-check request is dropped rather than queued.
				if (!Server.get().isConnected()) return;
				
				try
				{
					Message xMessage = new Message();
					xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKTRASSIRPARAMS);
					Server.get().sendAsync(xMessage);
				}
				catch (Exception xE) { Common.logException(xE); }
			}
		},
		DOMINATION_OLD
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(7000);
				xServer.setIP("127.0.0.1");
				xServer.setLogin("root");
				xServer.setPasswd("masterkey");
				xServer.setParam1("8765");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
		},
		DOMINATION
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(7004);
				xServer.setIP("127.0.0.1");
				xServer.setLogin("root");
				xServer.setPasswd("masterkey");
				xServer.setParam1("7210");
			}
			
			@Override
			public VideoChannelsManager getChannelsManager(CCTVServer xServer)
			{
				return DominationChannelsManager.get(xServer);
			}
			
			@Override
			public int getMaximumServers() { return -1; }
		},
		DOMINATION_AUTO
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(12200);
				xServer.setIP("127.0.0.1");
				xServer.setPasswd("");
				xServer.setLogin("");
				// Param1 holds the enum constant's name, here "HTTP_REST", not a port number as in
				// the other Domination types.
				xServer.setParam1(CCTVDominationAutoEditor.Protocol.HTTP_REST.name());
			}
			
			@Override
			public VideoChannelsManager getChannelsManager(CCTVServer xServer)
			{
				return DominationChannelsManager.get(xServer);
			}
			
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public void notifyServer()
			{
				if (!Server.get().isConnected()) return;
				
				try
				{
					Message xMessage = new Message();
					xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKDOMAVTOPARAMS);
					Server.get().sendAsync(xMessage);
				}
				catch (Exception xE) { System.out.println("Error. Exception: " + xE.toString()); }
			}
		},
		INTELLECT
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setIP("127.0.0.1");
				xServer.setParam2("8085");
				xServer.setParam3("10000");
				xServer.setParam4("40000");
				xServer.setParam5("1");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public void notifyServer()
			{
				if (!Server.get().isConnected()) return;
				
				// The request is sent only when the global setting OLD_INTELLECT_LPR is above 0,
				// so with 0 or less nothing is sent even while connected.
				if (Globals.get().getInt("OLD_INTELLECT_LPR") > 0)
				{
					try
					{
						Message xMessage = new Message();
						xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKINTELLECTPARAMS);
						Server.get().sendAsync(xMessage);
					}
					catch (Exception xE) { Common.logException("Couldn't send message to server exception: ", xE); }
				}
			}
			
			@Override
			public VideoChannelsManager getChannelsManager(CCTVServer xServer)
			{
				return IntellectChannelsManager.get(xServer);
			}
		},
		EWCLID
		{
			// Registry key under HKEY_LOCAL_MACHINE where host, login and password are read on
			// defaulting and written on save.
			private static final String REGISTRY_PATH = "SOFTWARE\\ACS Sphinx\\spnxevent";
			private static final String REGISTRY_PARAM_HOST = "ServerHost";
			private static final String REGISTRY_PARAM_LOGIN = "ServerLogin";
			private static final String REGISTRY_PARAM_PASSWORD = "ServerPassword";
			// Per-constant state shared by setDefaultValues and readRegParam. Every read that
			// falls back to a built-in value sets it, and it is only meaningful right after
			// setDefaultValues resets it.
			boolean paramNotExist;

			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				// Reset before the three reads so that a fallback seen in an earlier call does not
				// carry over.
				paramNotExist = false;
				xServer.setIP(readRegParam(REGISTRY_PARAM_HOST));
				xServer.setLogin(readRegParam(REGISTRY_PARAM_LOGIN));
				xServer.setPasswd(readRegParam(REGISTRY_PARAM_PASSWORD));
				// If any of the three values had to fall back, the server is marked modified so
				// that a later save writes the defaults back to the registry.
				if (paramNotExist)
				{
					xServer.modified = true;
				}
			}
			
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public boolean customSave(CCTVServer xServer) throws Exception
			{
				// Registry writes happen only on Windows and only when the server has changed, and
				// the writes stop at the first one that reports failure.
				if (Common.getOsType() == OsType.WINDOWS && xServer.modified)
				{
					boolean b = writeRegParam(REGISTRY_PARAM_HOST, xServer.getIP());
					if (!b) return false;
					b = writeRegParam(REGISTRY_PARAM_LOGIN, xServer.getLogin());
					if (!b) return false;
					b = writeRegParam(REGISTRY_PARAM_PASSWORD, xServer.getPasswd());
					if (!b) return false;
				}
				return false;
			}
			
			private boolean writeRegParam(String xParamName, String xParamValue) throws Exception
			{
				try
				{
					// The key is created when absent, and each value is stored as REG_SZ. An
					// exception is logged and not rethrown, and the method returns true in both
					// cases.
					RegistryKey xRegistryKey = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, REGISTRY_PATH);
					if (!xRegistryKey.exists()) xRegistryKey.create();
					RegistryValue xRegistryValue = new RegistryValue(xParamName, ValueType.REG_SZ, xParamValue);
					xRegistryKey.setValue(xRegistryValue);
				}
				catch (Exception e) { Common.logException(e); }
				return true;
			}
			
			private String readRegParam(String xParamName)
			{
				String xParamValue = null;
				// On other systems the registry is not touched, so the value stays null and the
				// built-in fallback below is used.
				if (Common.getOsType() == OsType.WINDOWS)
					try
					{
						RegistryKey xRegistryKey = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, REGISTRY_PATH);
						if (xRegistryKey.exists())
						{
							RegistryValue xRegistryValue = xRegistryKey.getValue(xParamName);
							// Only a REG_SZ value is taken, and any other type leaves the value
							// null so that it falls back.
							if (xRegistryValue.getType() == ValueType.REG_SZ)
								xParamValue = xRegistryValue.getData().toString();
						}
					}
					catch (Exception e)
					{
						// Any registry error is handled the same as a missing value.
						xParamValue = null;
					}
				
				if (xParamValue == null)
				{
					paramNotExist = true;
					if (REGISTRY_PARAM_HOST.equals(xParamName)) xParamValue = "127.0.0.1";
					else if (REGISTRY_PARAM_LOGIN.equals(xParamName)) xParamValue = "Administrator";
					else if (REGISTRY_PARAM_PASSWORD.equals(xParamName)) xParamValue = "";
					else xParamValue = "";
				}
				
				return xParamValue;
			}
		},
		MACROSCOP
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(8080);
				xServer.setParam1("8000");
				xServer.setIP("127.0.0.1");
				xServer.setLogin("root");
				xServer.setPasswd("");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public VideoChannelsManager getChannelsManager(CCTVServer xServer)
			{
				return MacroscopVideoChannelsManager.get(xServer);
			}
			
			@Override
			public void notifyServer()
			{
				if (!Server.get().isConnected()) return;
				
				try
				{
					Message xMessage = new Message();
					xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKMACROSCOPPARAMS);
					Server.get().sendAsync(xMessage);
				}
				catch (Exception xE) { Common.logException("Couldn't send message to server exception: ", xE); }
			}
		},
		NTECH
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(8080);
				xServer.setIP("127.0.0.1");
				xServer.setLogin("admin");
				xServer.setPasswd("");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public VideoChannelsManager getChannelsManager(CCTVServer xServer)
			{
				return NtechVideoChannelsManager.get(xServer);
			}
			
			@Override
			public void notifyServer()
			{
				if (!Server.get().isConnected()) return;
				
				try
				{
					Message xMessage = new Message();
					xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKNTECHPARAMS);
					Server.get().sendAsync(xMessage);
				}
				catch (Exception xE) { Common.logException("Couldn't send message to server exception: ", xE); }
			}
		},
		VIDEONET
		{
			private static final String VIDEONET_HOST_DEFAULT_NAME = "VIDEONET";
			
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				// Param1 carries a default host name rather than an address, and no IP or port is
				// set for this type.
				xServer.setParam1(VIDEONET_HOST_DEFAULT_NAME);
			}
			
			@Override
			public int getMaximumServers() { return -1; }
		},
		MILESTONE
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(80);
				xServer.setParam1("Enterprise");
				xServer.setIP("127.0.0.1");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public VideoChannelsManager getChannelsManager(CCTVServer xServer)
			{
				return MilestoneVideoChannelsManager.get(xServer);
			}
		},
		DEVLINE
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(9786);
				xServer.setIP("127.0.0.1");
				xServer.setLogin("admin");
				xServer.setPasswd("");
				xServer.setParam1("9780");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public VideoChannelsManager getChannelsManager(CCTVServer xServer)
			{
				return DevlineVideoChannelsManager.get(xServer);
			}
		},
		ONVIF
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(8080);
				xServer.setIP("127.0.0.1");
				xServer.setLogin("");
				xServer.setPasswd("");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public VideoChannelsManager getChannelsManager(CCTVServer xServer)
			{
				return OnvifVideoChannelsManager.get(xServer);
			}
		},
		/**
		 * Defaults are empty, so IP, port and credentials stay as the constructor left them: blank
		 * strings and port 0.
		 */
		IPCAMERA
		{
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public void setDefaultValues(CCTVServer xServer) {}
		},
		EXTERNAL
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(8080);
				xServer.setIP("127.0.0.1");
				xServer.setParam1("/");
				xServer.setParam2("OFF");    //PROXY
				xServer.setParam3("0");    //endTimeIfNotOk
				
				xServer.setLogin("");
				xServer.setPasswd("");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
		},
		AXXON_NEXT
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(80);
				xServer.setIP("127.0.0.1");
				xServer.setParam1("/");
				xServer.setLogin("root");
				xServer.setPasswd("root");
				
				xServer.setParam2("HTTP");  //profile
				xServer.setParam3("554");  //paramsPort
			}
			
			@Override
			public int getMaximumServers() { return -1; }
		},
		NOMEROK
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(7700);
				xServer.setIP("127.0.0.1");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public void notifyServer()
			{
				if (!Server.get().isConnected()) return;
				
				try
				{
					Message xMessage = new Message();
					xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKNOMEROKPARAMS);
					Server.get().sendAsync(xMessage);
				}
				catch (Exception xE) { Common.logException("Couldn't send message to server exception: ", xE); }
			}
		},
		EXACQ
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setIP("127.0.0.1");
				xServer.setPort(22609);
				xServer.setLogin("admin");
				xServer.setPasswd("admin256");
				xServer.setParam1("127.0.0.1");
				xServer.setParam2("80");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public VideoChannelsManager getChannelsManager(CCTVServer xServer)
			{
				return ExacqVideoChannelsManager.get(xServer);
			}
		},
		PANASONIC
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(80);
				xServer.setIP("127.0.0.1");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
		},
		ISS
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setIP("127.0.0.1");
				xServer.setPort(81);
				xServer.setParam1("8080");
				xServer.setParam2("8888");
				xServer.setParam3("554");
				xServer.setParam4("0");
				xServer.setParam5("21093");
				xServer.setParam6("1");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public void notifyServer()
			{
				if (!Server.get().isConnected()) return;
				
				try
				{
					Message xMessage = new Message();
					xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKISSPARAMS);
					Server.get().sendAsync(xMessage);
				}
				catch (Exception xE) { Common.logException("Couldn't send message to server exception: ", xE); }
			}
		},
		PANASONIC_INSIGHT
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(9000);
				xServer.setIP("127.0.0.1");
				xServer.setLogin("administrator");
				xServer.setPasswd("");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public VideoChannelsManager getChannelsManager(CCTVServer xServer)
			{
				return PanasonicInsightVideoChannelsManager.get(xServer);
			}
		},
		ASF950
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(80);
				xServer.setIP("127.0.0.1");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
			
			@Override
			public VideoChannelsManager getChannelsManager(CCTVServer xServer)
			{
				return ASF950VideoChannelsManager.get(xServer);
			}
		},
		AUTOMARSHAL
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(5050);
				xServer.setIP("127.0.0.1");
				xServer.setLogin("");
				xServer.setPasswd("");
			}
			
			// The only constant returning 0. The others return 1 or -1.
			@Override
			public int getMaximumServers() { return 0; }
			
			@Override
			public VideoChannelsManager getChannelsManager(CCTVServer xServer)
			{
				return AutomarshalVideoChannelsManager.get(xServer);
			}
			
			@Override
			public void notifyServer()
			{
				if (!Server.get().isConnected()) return;
				
				try
				{
					Message xMessage = new Message();
					xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKAUTOMARSHALPARAMS);
					Server.get().sendAsync(xMessage);
				}
				catch (Exception xE) { Common.logException("Couldn't send message to server exception: ", xE); }
			}
		},
		REVISOR
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setIP("127.0.0.1");
				xServer.setPort(11012);
				xServer.setLogin("");
				xServer.setPasswd("");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
		},
		HIK_THERMAL
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setIP("127.0.0.1");
				xServer.setPort(8000);
				xServer.setParam1("8001"); //temperatureArea
				xServer.setParam2("8002"); //surfaceCorrection
				xServer.setLogin("admin");
				xServer.setPasswd("admin");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
		},
		HIK_CENTRAL
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setIP("127.0.0.1");
				xServer.setPort(10890);  //Port
				xServer.setParam5("");   //temperatureArea
				xServer.setParam6("");   //surfaceCorrection
				xServer.setParam7("127.0.0.1"); //host
				xServer.setParam1("/");  //uriStream
				xServer.setParam2("OFF");//hikSSL; off==unsecured, on==secured
				xServer.setParam3("7");  //uriRetries
				xServer.setParam4("5");  //uriDelay (seconds)
				xServer.setLogin("");
				xServer.setPasswd("");
			}
			
			@Override
			public int getMaximumServers() { return 1; }
		},
		BEWARD
		{
			@Override
			public void setDefaultValues(CCTVServer xServer)
			{
				xServer.setPort(80);
				xServer.setParam1("554");
				xServer.setLogin("admin");
				xServer.setPasswd("admin");
				xServer.setParam2("NONE"); //None, 2N, DEXSET, ATS, BUS
				xServer.setParam3("127.0.0.1");
				xServer.setParam4("10892");
			}
			
			@Override
			public int getMaximumServers() { return -1; }
		};
		
		@Override
		public String toString()
		{
			// The display name is looked up by the key "CCTVServerType.Name." plus the constant
			// name, for example "CCTVServerType.Name.TRASSIR".
			return Common.getStr("CCTVServerType.Name." + name());
		}
		
		/**
		 * Called from the new-server constructor after every string field is set to an empty
		 * string, so the setters it uses can compare against non-null values.
		 */
		public abstract void setDefaultValues(CCTVServer xServer);
		
		public abstract int getMaximumServers();
		
		/**
		 * Extra persistence step beyond the SQL row. Only NOT_CHANGED and NOT_SELECTED return
		 * true, EWCLID writes the registry, and every other type returns false.
		 */
		public boolean customSave(CCTVServer xServer) throws Exception
		{
			return false;
		}
		
		/**
		 * Overridden by the types whose changes are announced to the connected server, each with
		 * its own async header.
		 */
		public void notifyServer()
		{
		}
		
		/**
		 * Types without an override have no channel manager, and callers get null.
		 */
		public VideoChannelsManager getChannelsManager(CCTVServer xServer) { return null; }
		
		/**
		 * Its result becomes the initial idx of a new server, where -1 is the value saveToSql
		 * treats as not yet stored.
		 */
		public int getId()
		{
			return -1;
		}
	}
	
	/**
	 * Dirty flag raised by every setter on a real change and by the new-server constructor.
	 * saveToSql does nothing while it is false, and a row loaded from SQL starts with it false.
	 */
	private boolean modified = false;
	/**
	 * Database ID of the row. It is -1 for an unsaved server and is replaced by the generated key
	 * after an INSERT.
	 */
	private int idx;
	private String name;
	private CCTVServerType type;
	private String ip;
	private int port;
	private String login;
	private String passwd;
	private String param1;
	private String param2;
	private String param3;
	private String param4;
	private String param5;
	private String param6;
	private String param7;
	private String param8;
	private boolean fgVideo;
	private boolean fgPhoto;
	private boolean fgSetGuestPhoto;
	private String url;
	private int fgMaxFrameWidth;
	private int fgMaxFrameHeight;
	private int fgMaxFps;
	private int fgPreSeconds;
	private int fgPostSeconds;
	private VideoChannel fgOnvifVideoChannel;
	
	/**
	 * Creates an unsaved server. The fields are blanked first so that the setters called by
	 * setDefaultValues can compare safely, then the type's defaults are applied.
	 */
	public CCTVServer(String xName, CCTVServerType xType)
	{
		idx = xType.getId();
		name = xName;
		type = xType;
		ip = "";
		login = "";
		passwd = "";
		param1 = "";
		param2 = "";
		param3 = "";
		param4 = "";
		param5 = "";
		param6 = "";
		param7 = "";
		param8 = "";
		
		fgVideo = false;
		fgPhoto = false;
		url = "";
		fgMaxFrameWidth = 0;
		fgMaxFrameHeight = 0;
		fgMaxFps = 0;
		fgPreSeconds = 0;
		fgPostSeconds = 0;
		
		// The frame-grabber channel takes the same initial id as the server, and saveToSql updates
		// it after the row gets its real ID.
		fgOnvifVideoChannel = new VideoChannel();
		fgOnvifVideoChannel.setServerId(idx);
		fgOnvifVideoChannel.setParam1("");
		fgOnvifVideoChannel.setParam2("");
		fgOnvifVideoChannel.setParam3("");
		
		xType.setDefaultValues(this);
		// Forced to true even when the defaults changed nothing, as for IPCAMERA, so a new server
		// is always written on its first save.
		modified = true;
	}
	
	/**
	 * Loads a stored row, with text columns read as bytes and converted by Common.bytesToStr. The
	 * modified flag stays false, so saving without edits is a no-op.
	 */
	public CCTVServer(ResultSet xData) throws SQLException
	{
		idx = xData.getInt("ID");
		name = Common.bytesToStr(xData.getBytes("NAME"));
		// valueOf throws IllegalArgumentException when the TYPE column holds a name that is not an
		// enum constant.
		type = CCTVServerType.valueOf(xData.getString("TYPE"));
		ip = xData.getString("IP");
		port = xData.getInt("PORT");
		login = Common.bytesToStr(xData.getBytes("LOGIN"));
		passwd = Common.bytesToStr(xData.getBytes("PASSWD"));
		param1 = Common.bytesToStr(xData.getBytes("PARAM1"));
		param2 = Common.bytesToStr(xData.getBytes("PARAM2"));
		param3 = Common.bytesToStr(xData.getBytes("PARAM3"));
		param4 = Common.bytesToStr(xData.getBytes("PARAM4"));
		param5 = Common.bytesToStr(xData.getBytes("PARAM5"));
		param6 = Common.bytesToStr(xData.getBytes("PARAM6"));
		param7 = Common.bytesToStr(xData.getBytes("PARAM7"));
		param8 = Common.bytesToStr(xData.getBytes("PARAM8"));
		
		fgVideo = xData.getBoolean("FG_VIDEO");
		fgPhoto = xData.getBoolean("FG_PHOTO");
		fgSetGuestPhoto = xData.getBoolean("FG_SET_GUEST_PHOTO");
		url = Common.bytesToStr(xData.getBytes("URL"));
		fgMaxFrameWidth = xData.getInt("FG_MAXFRAMEWIDTH");
		fgMaxFrameHeight = xData.getInt("FG_MAXFRAMEHEIGHT");
		fgMaxFps = xData.getInt("FG_MAXFPS");
		fgPreSeconds = xData.getInt("FG_PRESECONDS");
		fgPostSeconds = xData.getInt("FG_POSTSECONDS");
		
		// The FG_ONVIF_TOKEN, FG_ONVIF_NAME and FG_ONVIF_TYPE columns are rebuilt into a channel
		// bound to this server's ID.
		fgOnvifVideoChannel = new VideoChannel();
		fgOnvifVideoChannel.setServerId(idx);
		fgOnvifVideoChannel.setParam1(Common.bytesToStr(xData.getBytes("FG_ONVIF_TOKEN")));
		fgOnvifVideoChannel.setParam2(Common.bytesToStr(xData.getBytes("FG_ONVIF_NAME")));
		fgOnvifVideoChannel.setParam3(Common.bytesToStr(xData.getBytes("FG_ONVIF_TYPE")));
	}
	
	public int getId()
	{
		return idx;
	}
	
	public String getName()
	{
		return name;
	}
	
	public CCTVServerType getServerType()
	{
		return type;
	}
	
	public String getIP()
	{
		return ip;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public String getLogin()
	{
		return login;
	}
	
	public String getPasswd()
	{
		return passwd;
	}
	
	/**
	 * Login and password as the user part of a stream URL, "login:password", each percent-encoded
	 * so that a reserved character such as '@' or ':' in them does not split the URL.
	 */
	public String getUrlUserInfo()
	{
		// URLEncoder turns a space into '+', which would be read literally in the user part of a
		// URL, so it is replaced by %20. For example, login "a b" and password "p@ss" become
		// "a%20b:p%40ss".
		return URLEncoder.encode(login, StandardCharsets.UTF_8).replace("+", "%20") + ":"
			+ URLEncoder.encode(passwd, StandardCharsets.UTF_8).replace("+", "%20");
	}
	
	public String getParam1()
	{
		return param1;
	}
	
	public String getParam2()
	{
		return param2;
	}
	
	/**
	 * Parses param2 as an int and returns 0 on any failure, such as null, empty or "3.x".
	 */
	public int getParam2int()
	{
		try
		{
			return Integer.parseInt(param2);
		}
		catch (Exception xE) { return 0; }
	}
	
	public String getParam3()
	{
		return param3;
	}
	
	public String getParam4()
	{
		return param4;
	}
	
	public String getParam5()
	{
		return param5;
	}
	
	public String getParam6()
	{
		return param6;
	}
	
	public String getParam7()
	{
		return param7;
	}
	
	public String getParam8()
	{
		return param8;
	}
	
	public boolean isFgVideo()
	{
		return fgVideo;
	}
	
	public boolean isFgPhoto()
	{
		return fgPhoto;
	}
	
	public boolean isFgSetGuestPhoto()
	{
		return fgSetGuestPhoto;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public int getFgMaxFrameWidth()
	{
		return fgMaxFrameWidth;
	}
	
	public int getFgMaxFrameHeight()
	{
		return fgMaxFrameHeight;
	}
	
	public int getFgMaxFps()
	{
		return fgMaxFps;
	}
	
	public int getFgPreSeconds()
	{
		return fgPreSeconds;
	}
	
	public int getFgPostSeconds()
	{
		return fgPostSeconds;
	}
	
	public VideoChannel getFgOnvifChannel()
	{
		return fgOnvifVideoChannel;
	}
	
	/**
	 * The setters all follow one pattern: they store the value and set modified only when it
	 * differs. Except for setUrl, they call equals on the current field, which therefore must not
	 * be null.
	 */
	public void setName(String xName)
	{
		if (!name.equals(xName))
		{
			name = xName;
			modified = true;
		}
	}
	
	public void setServerType(CCTVServerType xType)
	{
		if (type != xType)
		{
			type = xType;
			modified = true;
		}
	}
	
	public void setIP(String xValue)
	{
		if (!ip.equals(xValue))
		{
			ip = xValue;
			modified = true;
		}
	}
	
	public void setPort(int xValue)
	{
		if (port != xValue)
		{
			port = xValue;
			modified = true;
		}
	}
	
	public void setLogin(String xValue)
	{
		if (!login.equals(xValue))
		{
			login = xValue;
			modified = true;
		}
	}
	
	public void setPasswd(String xValue)
	{
		if (!passwd.equals(xValue))
		{
			passwd = xValue;
			modified = true;
		}
	}
	
	public void setParam1(String xValue)
	{
		if (!param1.equals(xValue))
		{
			param1 = xValue;
			modified = true;
		}
	}
	
	public void setParam2(String xValue)
	{
		if (!param2.equals(xValue))
		{
			param2 = xValue;
			modified = true;
		}
	}
	
	public void setParam3(String xValue)
	{
		if (!param3.equals(xValue))
		{
			param3 = xValue;
			modified = true;
		}
	}
	
	public void setParam4(String xValue)
	{
		if (!param4.equals(xValue))
		{
			param4 = xValue;
			modified = true;
		}
	}
	
	public void setParam5(String xValue)
	{
		if (!param5.equals(xValue))
		{
			param5 = xValue;
			modified = true;
		}
	}
	
	public void setParam6(String xValue)
	{
		if (!param6.equals(xValue))
		{
			param6 = xValue;
			modified = true;
		}
	}
	
	public void setParam7(String xValue)
	{
		if (!param7.equals(xValue))
		{
			param7 = xValue;
			modified = true;
		}
	}
	
	public void setParam8(String xValue)
	{
		if (!param8.equals(xValue))
		{
			param8 = xValue;
			modified = true;
		}
	}
	
	public void setFgVideo(boolean xVideo)
	{
		if (fgVideo != xVideo)
		{
			fgVideo = xVideo;
			modified = true;
		}
	}
	
	public void setFgPhoto(boolean xPhoto)
	{
		if (fgPhoto != xPhoto)
		{
			fgPhoto = xPhoto;
			modified = true;
		}
	}
	
	public void setFgSetGuestPhoto(boolean xSetGuestPhoto)
	{
		if (fgSetGuestPhoto != xSetGuestPhoto)
		{
			fgSetGuestPhoto = xSetGuestPhoto;
			modified = true;
		}
	}
	
	public void setUrl(String xValue)
	{
		// Objects.equals accepts null on either side, so a null URL can be stored and compared.
		if (!Objects.equals(url, xValue))
		{
			url = xValue;
			modified = true;
		}
	}
	
	public void setFgMaxFrameWidth(int xValue)
	{
		if (fgMaxFrameWidth != xValue)
		{
			fgMaxFrameWidth = xValue;
			modified = true;
		}
	}
	
	public void setFgMaxFrameHeight(int xValue)
	{
		if (fgMaxFrameHeight != xValue)
		{
			fgMaxFrameHeight = xValue;
			modified = true;
		}
	}
	
	public void setFgMaxFps(int xValue)
	{
		if (fgMaxFps != xValue)
		{
			fgMaxFps = xValue;
			modified = true;
		}
	}
	
	public void setFgPreSeconds(int xValue)
	{
		if (fgPreSeconds != xValue)
		{
			fgPreSeconds = xValue;
			modified = true;
		}
	}
	
	public void setFgPostSeconds(int xValue)
	{
		if (fgPostSeconds != xValue)
		{
			fgPostSeconds = xValue;
			modified = true;
		}
	}
	
	public void setFgOnvifChannel(VideoChannel xChannel)
	{
		// The comparison goes through the argument's equals, and on a difference the given object
		// itself is kept as the channel.
		if (!xChannel.equals(fgOnvifVideoChannel))
		{
			fgOnvifVideoChannel = xChannel;
			modified = true;
		}
	}
	
	/**
	 * Returns false without touching the database when nothing changed. Otherwise it inserts or
	 * updates the row and returns true.
	 */
	public boolean saveToSql(SqlConnection xSqlConnection) throws SQLException
	{
		if (!modified) return false;
		
		// A positive stored id whose row has been deleted elsewhere falls back to -1, so the
		// server is inserted again instead of updating nothing.
		if (idx != -1)
		{
			String query = "SELECT ID FROM CCTVSERVERS WHERE ID = ?";
			ResultSet result = xSqlConnection.query(query, idx);
			if (!result.next())
				idx = -1;
		}
		
		if (idx == -1) //new
		{
			// The type, port, flags and numbers are placed directly into the SQL text, with
			// booleans as 1 or 0, while the strings are bound. SS_FRAME_DATE is set to the current
			// date only on insert.
			String query = "INSERT INTO CCTVSERVERS (NAME, TYPE, IP, PORT, LOGIN, PASSWD, PARAM1, PARAM2, PARAM3, PARAM4, PARAM5, PARAM6, PARAM7, PARAM8, FG_VIDEO, FG_PHOTO, FG_SET_GUEST_PHOTO, URL, FG_MAXFRAMEWIDTH, FG_MAXFRAMEHEIGHT, FG_MAXFPS, FG_PRESECONDS, FG_POSTSECONDS, FG_ONVIF_TOKEN, FG_ONVIF_NAME, FG_ONVIF_TYPE, SS_FRAME_DATE) VALUES (?, '" + type.name() + "', ?, " + port + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + (fgVideo ? 1 : 0) + ", " + (fgPhoto ? 1 : 0) + ", " + (fgSetGuestPhoto ? 1 : 0) + ", ?, " + fgMaxFrameWidth + ", " + fgMaxFrameHeight + ", " + fgMaxFps + ", " + fgPreSeconds + ", " + fgPostSeconds + ", ?, ?, ?, '" + Common.formatDate(new Date()) + "')";
			xSqlConnection.update(query, name, ip, login, passwd, param1, param2, param3, param4, param5, param6, param7, param8, url, fgOnvifVideoChannel.getParam1(), fgOnvifVideoChannel.getParam2(), fgOnvifVideoChannel.getParam3());
			// The generated key becomes the new id and is copied into the frame-grabber channel,
			// keeping the two ids in step.
			idx = xSqlConnection.queryLastAutoId("CCTVSERVERS");
			fgOnvifVideoChannel.setServerId(idx);
		}
		else
		{
			String query = "UPDATE CCTVSERVERS SET NAME = ?, TYPE = '" + type.name() + "', IP = ?, PORT = " + port + ", LOGIN = ?, PASSWD = ?, PARAM1 = ?, PARAM2 = ?, PARAM3 = ?, PARAM4 = ?, PARAM5 = ?, PARAM6 = ?, PARAM7 = ?, PARAM8 = ?, URL = ?, FG_VIDEO = '" + (fgVideo ? 1 : 0) + "', FG_PHOTO = '" + (fgPhoto ? 1 : 0) + "', FG_SET_GUEST_PHOTO = '" + (fgSetGuestPhoto ? 1 : 0) + "', FG_MAXFRAMEWIDTH = '" + fgMaxFrameWidth + "', FG_MAXFRAMEHEIGHT = '" + fgMaxFrameHeight + "', FG_MAXFPS = '" + fgMaxFps + "', FG_PRESECONDS = '" + fgPreSeconds + "', FG_POSTSECONDS = '" + fgPostSeconds + "', FG_ONVIF_TOKEN = ?, FG_ONVIF_NAME = ?, FG_ONVIF_TYPE = ? WHERE ID = ?";
			xSqlConnection.update(query, name, ip, login, passwd, param1, param2, param3, param4, param5, param6, param7, param8, url, fgOnvifVideoChannel.getParam1(), fgOnvifVideoChannel.getParam2(), fgOnvifVideoChannel.getParam3(), idx);
		}
		
		//send signal to server
		if (type == CCTVServerType.ONVIF || type == CCTVServerType.IPCAMERA || type == CCTVServerType.HIK_THERMAL || type == CCTVServerType.HIK_CENTRAL)
		{
			
			// For ONVIF, IPCAMERA, HIK_THERMAL and HIK_CENTRAL, a frame-grabber sync request is
			// sent after every save. Only a buffer-overflow exception from building the message is
			// caught here.
			try
			{
				Message message = new Message();
				message.putAsyncHeader(ServerProtocol.GATE_ASYNC_FRAMESGRABBERSYNC); //BODY_FLAG_IP_CAMERA_SERVER
				Server.get().sendAsync(message);
			}
			catch (Message.EndOfBufferException ex)
			{
				Common.logException(ex);
			}
		}
		
		return true;
	}
	
	public boolean removeFromSql(SqlConnection xSqlConnection) throws SQLException
	{
		// A server that was never saved has no row, so nothing is deleted and false is returned.
		if (idx == -1) return false;
		String query = "DELETE FROM CCTVSERVERS WHERE ID = " + idx;
		xSqlConnection.update(query);
		
		// The same four types trigger the same frame-grabber sync after a delete as after a save.
		if (type == CCTVServerType.ONVIF || type == CCTVServerType.IPCAMERA || type == CCTVServerType.HIK_THERMAL || type == CCTVServerType.HIK_CENTRAL)
		{
			//send signal to server
			try
			{
				Message message = new Message();
				message.putAsyncHeader(ServerProtocol.GATE_ASYNC_FRAMESGRABBERSYNC); //BODY_FLAG_IP_CAMERA_SERVER
				Server.get().sendAsync(message);
			}
			catch (Message.EndOfBufferException ex)
			{
				Common.logException(ex);
			}
		}
		
		return true;
	}
	
	@Override
	public String toString()
	{
		// An empty name shows only the localized type name. Otherwise the result is "name (type
		// name)".
		if (name.isEmpty()) return type.toString();
		else return name + " (" + type + ")";
	}
	
	@Override
	public int hashCode()
	{
		// The database ID is the hash, so every unsaved server of any type hashes to -1, and the
		// hash changes once an INSERT assigns a real ID.
		return idx;
	}
	
	@Override
	public boolean equals(Object xCCTVServer)
	{
		if (!(xCCTVServer instanceof CCTVServer)) return false;
		// Two unsaved servers, both with -1, are equal when name and type match. Otherwise ids and
		// types must match, so servers with ids 5 and 5 but different types are not equal.
		if (hashCode() == -1 && xCCTVServer.hashCode() == -1) return name.equals(((CCTVServer) xCCTVServer).name) && type.equals(((CCTVServer) xCCTVServer).type);
		else return hashCode() == xCCTVServer.hashCode() && type.equals(((CCTVServer) xCCTVServer).type);
	}
	
	public boolean equalsParameters(CCTVServer xServer)
	{
		// Compares connection settings, not identity. Param2 counts only when the other server is
		// ISS, so two TRASSIR servers with param2 "3.x" and "4.x" still match.
		return type == xServer.type && ip.equals(xServer.ip) && port == xServer.port && login.equals(xServer.login) && passwd.equals(xServer.passwd) && param1.equals(xServer.param1) && (!xServer.getServerType().equals(CCTVServerType.ISS) || param2.equals(xServer.param2));
	}
}
