/*
 * Logs the client into a server and prepares the database layer and module activation for the
 * signed-in user. The interactive path is a loop over LoginSmState in which each branch does one
 * step and picks the next state, until EXIT_SUCC or EXIT_FAILED. The steps are fetching the
 * server's public announce, optional Windows domain sign-on, server selection, update, one of
 * several credential kinds, and a database version check. The automatic path runs the same
 * connect, check and configure steps in a straight line for a given login and password. Static
 * fields carry the current announce and credentials between the loop and the helper that reruns
 * the dialog for password login.
 */
package com.zennenia.tc.login;

import com.zennenia.tc.AutoUpdate.Updater;
import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.Session;
import com.zennenia.tc.SphinxSplashScreen;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.platform.win32.WinTools;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerConnectResult;
import com.zennenia.tc.server.ServerInfo;
import com.zennenia.tc.server.ServerPublicAnnounce;
import com.zennenia.tc.server.ServerPublicAnnounce.AuthType;
import com.zennenia.tc.server.ServerResult;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.UsersList;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JFrame;

public class Login {
	/**
	 * Milliseconds that executeAuto keeps retrying the announce request while it reports
	 * FAILED_TO_CONNECT.
	 */
	public static final int AUTO_LOGIN_CONNECT_TIMEOUT = 15000;
	
	/**
	 * States of the interactive login loop; every state except the two EXIT states is handled by
	 * one branch in executeInteractive.
	 */
	enum LoginSmState {
		INIT,
		TRY_TO_LOGIN_WITH_SSPI,
		REQUEST_SERVER_ANNOUNCE,
		FAILED_TO_CONNECT,
		ASK_FOR_SERVER,
		SHOW_LOGIN_FRAME,
		ASK_FOR_SERVER_FROM_LOGIN,
		SHOW_UPDATE_FRAME,
		TRY_TO_LOGIN_WITH_PASS,
		TRY_TO_LOGIN_WITH_OAUTH,
		TRY_TO_LOGIN_WITH_CARD,
		TRY_TO_LOGIN_WITH_TEMPLATE,
		TRY_TO_LOGIN_WITH_ACTIVE_DIRECTORY_USERNAME,
		TEST_DB_CONNECTION,
		CONFIGURE_SQL,
		CONFIGURE_MODULES_MANAGER,
		READ_USER_PROFILE_FROM_DB,
		EXIT_SUCC,
		EXIT_FAILED,
	};
	
	/**
	 * Announce of the currently selected server, read by most states and by tryLoginWithPassword;
	 * it is replaced each time a new announce is requested.
	 */
	private static ServerPublicAnnounce xServerPublicAnnounce = null;
	/**
	 * Login used for the final user-profile lookup; being static, it keeps its value between calls
	 * of executeInteractive.
	 */
	private static String sLogin = null;
	private static String sPass = null;
	
	/**
	 * Returns true only when the loop ends in EXIT_SUCC, meaning the server accepted the
	 * credentials, DBVER matched and the active user id was set. Every failure shown to the user
	 * either loops back to the login dialog or ends in EXIT_FAILED.
	 */
	public static boolean executeInteractive() {
		// Obtains the module manager before any login step, ahead of CONFIGURE_MODULES_MANAGER.
		ModuleManager.get();
		
		/* initialize */
		LoginSmState eState = LoginSmState.INIT;
		// Card key, fingerprint-style template and domain names gathered in earlier states;
		// READ_USER_PROFILE_FROM_DB later picks which one identifies the user.
		String sKey = null;
		byte[] template = null;
		String sSspiDomainName = null;
		String sSspiUserDN = null;
		// Each branch assigns the next state and usually continues; a branch that ends without
		// continue falls past the later checks and re-enters with its state unchanged.
		while (eState != LoginSmState.EXIT_SUCC  && eState != LoginSmState.EXIT_FAILED) {
			if (eState == LoginSmState.INIT) {
				// With two or more configured servers the user chooses first, so no announce is
				// requested for a default server.
				if (new ServerListDataHolder().getCount() > 1) {
					/* multiple servers configured - ask user to pick up server */
					eState = LoginSmState.ASK_FOR_SERVER;
					continue;
				}
				/* request server public announce */
				xServerPublicAnnounce = Server.get().requestServerPublicAnnounce();
				if (xServerPublicAnnounce.getServerConnectResult().getServerResult() != ServerResult.OK) {
					eState = LoginSmState.FAILED_TO_CONNECT;
					continue;
				}
				
				// Domain sign-on is tried only on Windows when the server uses SIMPLE auth;
				// otherwise the announce is evaluated directly.
				if (Common.getOsType() == OsType.WINDOWS && xServerPublicAnnounce.getAuthType() == AuthType.SIMPLE) {
					eState = LoginSmState.TRY_TO_LOGIN_WITH_SSPI;
					continue;
				}
				
				eState = LoginSmState.REQUEST_SERVER_ANNOUNCE;
				continue;
			}
			if (eState == LoginSmState.TRY_TO_LOGIN_WITH_SSPI) {
				if (Common.getOsType() != OsType.WINDOWS) {
					throw new IllegalStateException();
				}
				
				sSspiDomainName = WinTools.getADDomain();
				sSspiUserDN = WinTools.getADUserName();
				
				// If the Windows domain or user name cannot be read, falls back to the normal
				// announce handling with no error shown.
				if (sSspiUserDN == null || sSspiDomainName == null) {
					eState = LoginSmState.REQUEST_SERVER_ANNOUNCE;
					continue;
				}
				
				if (xServerPublicAnnounce.getServerConnectResult().getServerResult() == ServerResult.OK)
					MifareDbParams.init(xServerPublicAnnounce);
				
				// Keeps the part of the distinguished name before the first ",DC", e.g.
				// "CN=User1,OU=Staff,DC=corp,DC=local" becomes "CN=User1,OU=Staff".
				sSspiUserDN = sSspiUserDN.split(",DC")[0];
				ServerResult result = Server.get().connectSSPI(sSspiDomainName, sSspiUserDN).getServerResult();
				if ( result == ServerResult.OK) {
					eState = LoginSmState.TEST_DB_CONNECTION;
					continue;
				} 
				
				// Clearing the names stops READ_USER_PROFILE_FROM_DB from choosing the domain
				// lookup after a later login of another kind.
				sSspiDomainName = null;
				sSspiUserDN = null;
				
				eState = LoginSmState.REQUEST_SERVER_ANNOUNCE;
				continue;
			}
			// Does not request anything itself; it routes on the announce already stored by the
			// previous state.
			if (eState == LoginSmState.REQUEST_SERVER_ANNOUNCE) {
				SphinxSplashScreen.reportProgress(Common.getStr("StartupPhase.RequetingServerPublicAnnounce"));
				if (xServerPublicAnnounce.getServerConnectResult().getServerResult() == ServerResult.OK) {
					if (xServerPublicAnnounce.getAuthType() == AuthType.SIMPLE) {
						/* simple auth, continue to login dialog */
						if (Updater.isUpdateRequired(xServerPublicAnnounce.getSoftwareVersion())) {
							eState = LoginSmState.SHOW_UPDATE_FRAME;
						} else {
							if (xServerPublicAnnounce.getLoginThroughActiveDirectory()){
								eState = LoginSmState.TRY_TO_LOGIN_WITH_ACTIVE_DIRECTORY_USERNAME;
							} else {
								eState = LoginSmState.SHOW_LOGIN_FRAME;
							}
						}
						// Done for SIMPLE auth whichever next state was picked; the OAUTH branch
						// does not do it.
						MifareDbParams.init(xServerPublicAnnounce);
						continue;
					} else if (xServerPublicAnnounce.getAuthType() == AuthType.OAUTH) {
						/* OAUTH auth, continue to login dialog */
						if (Updater.isUpdateRequired(xServerPublicAnnounce.getSoftwareVersion())) {
							eState = LoginSmState.SHOW_UPDATE_FRAME;
						} else {
							eState = LoginSmState.SHOW_LOGIN_FRAME;
						}
						continue;
					}else {
						/* unknown authentication type */
						eState = LoginSmState.FAILED_TO_CONNECT;
						continue;
					}
				} else {
					/* failed to connect */
					eState = LoginSmState.FAILED_TO_CONNECT;
					continue;
				}
			}
			if (eState == LoginSmState.FAILED_TO_CONNECT) {
				/* report to user that connection failed */
				String errMsg = Common.getStr("ServerPublicAnnounceRequestFailed.Text");

				// Appends the formatted connect details only when there are some, so a bare
				// failure shows just the localized text.
				if (!xServerPublicAnnounce.getServerConnectResult().getConnectDetails().isEmpty())
					errMsg += "\n\n" + xServerPublicAnnounce.getServerConnectResult().getFormattedDetails();

				// A confirm answer means the user wants to pick another server; declining ends the
				// login.
				boolean bTryOtherServer = Common.askConfirmWithFrame(errMsg, Common.getStr("ServerPublicAnnounceRequestFailed.Title"));
				if (bTryOtherServer) {
					/* the user would like to take other server */
					eState = LoginSmState.ASK_FOR_SERVER;
					continue;
				} else {
					/* user does not want to take other server */
					eState = LoginSmState.EXIT_FAILED;
					continue;
				}
			}
			if (eState == LoginSmState.ASK_FOR_SERVER) {
				boolean bOk = SelectServerFrame.execute();
				if (bOk) {
					/* user has selected new server, try it */
					xServerPublicAnnounce = Server.get().requestServerPublicAnnounce();
					if (xServerPublicAnnounce.getServerConnectResult().getServerResult() != ServerResult.OK) {
						eState = LoginSmState.FAILED_TO_CONNECT;
						continue;
					}
					
					if (Common.getOsType() == OsType.WINDOWS && xServerPublicAnnounce.getAuthType() == AuthType.SIMPLE) {
						eState = LoginSmState.TRY_TO_LOGIN_WITH_SSPI;
						continue;
					}
					
					eState = LoginSmState.REQUEST_SERVER_ANNOUNCE;
					continue;
				} else {
					/* user has not selected CHA */
					eState = LoginSmState.EXIT_FAILED;
					continue;
				}
			}
			if (eState == LoginSmState.TRY_TO_LOGIN_WITH_ACTIVE_DIRECTORY_USERNAME) {
				SphinxSplashScreen.reportProgress(Common.getStr("StartupPhase.LogginIn"));
				String domainAD = WinTools.getADDomain();
				String usernameAD = WinTools.getADUserName();

				// Both names are required; a missing one just opens the login dialog, with only a
				// log entry.
				if (usernameAD != null && domainAD  != null) {
					ServerConnectResult connectResult = Server.get().connectAD(usernameAD, domainAD);
					ServerResult r = connectResult.getServerResult();
					if (r == ServerResult.OK) {
						eState = LoginSmState.TEST_DB_CONNECTION;
						// Credentials are taken from the server after success, so sLogin is set
						// for the profile lookup even though the user typed nothing.
						sLogin = Server.get().getLogin();
						sPass = Server.get().getPass();
						MifareDbParams.initWithDb();
						continue;
					} else if (r == ServerResult.SERVER_REPORTS_UNKNOWN_AD_USER) {
						eState = LoginSmState.SHOW_LOGIN_FRAME;
						continue;
					} else if (r == ServerResult.SERVER_REPORTS_WRONG_DBVER) {
						/* wrong database version on server */
						Common.infoWithIcon(String.format(Common.getStr("Login.wrongServerDbVer"),392));
						eState = LoginSmState.SHOW_LOGIN_FRAME;
						continue;
					} else {
						/* report unknown error */
						String sError = r.getMsgText();
						if (!connectResult.getConnectDetails().isEmpty()) {
							sError += "\n" + connectResult.getFormattedDetails();
						}
						Common.infoWithIcon(sError);
						eState = LoginSmState.SHOW_LOGIN_FRAME;
						continue;
					}
				} else {
					Common.log("usernameAD or domainAD is null.");
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				}
			}
			if (eState == LoginSmState.SHOW_LOGIN_FRAME) {
				// An undecorated visible frame is created only as the owner of the modal login
				// dialog and is hidden once the dialog returns.
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setUndecorated(true);
				frame.setIconImage(Common.createImageIcon("icon-main.gif").getImage());
				frame.setVisible( true );
				LoginDialog loginDialog = new LoginDialog(frame);
				loginDialog.execute(xServerPublicAnnounce);
				frame.setVisible(false);

				LoginDialog.Result r = loginDialog.getResult();
				if (r == LoginDialog.Result.OK && xServerPublicAnnounce.getAuthType() == AuthType.SIMPLE){
					/* user login/password */
					sLogin = loginDialog.getLogin();
					sPass = loginDialog.getPass();
					sKey = loginDialog.getKey();
					template = loginDialog.getTemplate();
					
					// Chooses the credential kind by what the dialog filled: login and password
					// first, then card key, then template.
					if (sLogin != null && sPass != null ) {
						eState = LoginSmState.TRY_TO_LOGIN_WITH_PASS;
						continue;
					} else if (sKey != null) {
						/* card */
						eState = LoginSmState.TRY_TO_LOGIN_WITH_CARD;
						continue;
					} else if (template != null){
						// If none of the three was filled, the state stays SHOW_LOGIN_FRAME and
						// the dialog is shown again.
						eState = LoginSmState.TRY_TO_LOGIN_WITH_TEMPLATE;
					}
					continue;
				} else if (r == LoginDialog.Result.OK && xServerPublicAnnounce.getAuthType() == AuthType.OAUTH) {
					eState = LoginSmState.TRY_TO_LOGIN_WITH_OAUTH;
					continue;
				} else if(r == LoginDialog.Result.LOGIN_WITH_PASS && xServerPublicAnnounce.getAuthType() == AuthType.OAUTH) {
					// OAuth server but the user chose password login; the helper reruns the dialog
					// in SIMPLE mode and returns the next state.
					eState = tryLoginWithPassword();
				    continue;
				} else if (r == LoginDialog.Result.CANCEL) {
					/* user canceled */
					eState = LoginSmState.EXIT_FAILED;
					continue;
				} else if (r == LoginDialog.Result.SERVER_CHA_REQUESTED) {
					// A dialog result matching none of these branches leaves the state unchanged,
					// so the dialog reopens on the next pass.
					eState = LoginSmState.ASK_FOR_SERVER_FROM_LOGIN;
					continue;
				}
			}
			if (eState == LoginSmState.SHOW_UPDATE_FRAME) {
				// After the update the user is sent to server selection, which requests a fresh
				// announce before any login.
				Updater.runUpdate(xServerPublicAnnounce.getSoftwareVersion());
				eState = LoginSmState.ASK_FOR_SERVER;
				continue;
			}
			if (eState == LoginSmState.ASK_FOR_SERVER_FROM_LOGIN) {
				boolean bOk = SelectServerFrame.execute();
				// Cancelling here returns to the login dialog, unlike ASK_FOR_SERVER where
				// cancelling ends the login.
				if (bOk) {
					/* user has selected new server, try it */
					xServerPublicAnnounce = Server.get().requestServerPublicAnnounce();
					// The new announce's result is not checked here; REQUEST_SERVER_ANNOUNCE turns
					// a failure into FAILED_TO_CONNECT.
					eState = LoginSmState.REQUEST_SERVER_ANNOUNCE;
					continue;
				} else {
					/* user has not selected CHA */
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				}
			}
			if (eState == LoginSmState.TRY_TO_LOGIN_WITH_PASS) {
				SphinxSplashScreen.reportProgress(Common.getStr("StartupPhase.LogginIn"));
				ServerConnectResult connectResult = Server.get().connect(sLogin, sPass);
				ServerResult r = connectResult.getServerResult();
				// Every non-OK result shows a message and returns to the login dialog so the user
				// can retry.
				if (r == ServerResult.OK) {
					eState = LoginSmState.TEST_DB_CONNECTION;
					MifareDbParams.initWithDb();
					continue;
				} else if (r == ServerResult.SERVER_REPORTS_UNKNOWN_LOGIN) {
					Common.infoWithIcon(Common.getStr("Login.noSuchLoginOnServer"));
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				} else if (r == ServerResult.SERVER_REPORTS_WRONG_PASS) {
					
					Common.infoWithIcon(Common.getStr("Login.wrongPassword"));
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				} else if (r == ServerResult.SERVER_REPORTS_WRONG_DBVER) {
					/* wrong database version on server */
					Common.infoWithIcon(String.format(Common.getStr("Login.wrongServerDbVer"),392));
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				} else {
					/* report unknown error */
					String sError = r.getMsgText();

					if (!connectResult.getConnectDetails().isEmpty())
						sError += "\n\n" + connectResult.getFormattedDetails();

					Common.infoWithIcon(sError);
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				}
			}
			if (eState == LoginSmState.TRY_TO_LOGIN_WITH_OAUTH) {
				/* display message that we are trying to login */
				SphinxSplashScreen.reportProgress(Common.getStr("StartupPhase.LoginInSUDIR"));
				
				// The splash screen is hidden while the OAuth exchange runs and shown again right
				// after it returns, whatever the result.
				SphinxSplashScreen.get().setVisible(false);
				
				ServerConnectResult connectResult = Server.get().connectOauth(xServerPublicAnnounce.getUuid());
				ServerResult r = connectResult.getServerResult();
				
				SphinxSplashScreen.get().setVisible(true);
				
				if (r == ServerResult.OK) {
					eState = LoginSmState.TEST_DB_CONNECTION;
					MifareDbParams.initWithDb();
					continue;
				} else if (r == ServerResult.SERVER_REPORTS_WRONG_DBVER) {
					/* wrong database version on server */
					Common.infoWithIcon(String.format(Common.getStr("Login.wrongServerDbVer"),392));
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				} else if (r == ServerResult.SERVER_AUTHORIZATION_TIMEOUT) {
					Common.infoWithIcon(r.getMsgText());
					// A timeout fetches a new announce, so the retry uses that announce's uuid
					// instead of the old one.
					xServerPublicAnnounce = Server.get().requestServerPublicAnnounce();
					eState = LoginSmState.REQUEST_SERVER_ANNOUNCE;
					continue;
				} else if (r == ServerResult.SERVER_REPORTS_NOT_READY) {
					Common.infoWithIcon(r.getMsgText());
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				} else if (r == ServerResult.SERVER_REPORTS_SESSION_NOT_FOUND
						|| r == ServerResult.SERVER_REPORTS_CANNOT_START_AUTHORIZATION_PROCESS
						|| r == ServerResult.SERVER_REPORTS_INVALID_SESSION_STATE_FOR_AUTH
						|| r == ServerResult.SERVER_REPORTS_UNKNOWN_SESSION_STATE) {
					Common.infoWithIcon(r.getMsgText());
					xServerPublicAnnounce = Server.get().requestServerPublicAnnounce();
					eState = LoginSmState.REQUEST_SERVER_ANNOUNCE;
					continue;
				} else {
					/* report unknown error */
					String sError = r.getMsgText();
					if (!connectResult.getConnectDetails().isEmpty())
						sError += "\n\n" + connectResult.getFormattedDetails();
					Common.infoWithIcon(sError);
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				}
			}
			if (eState == LoginSmState.TRY_TO_LOGIN_WITH_CARD) {
				/* display message that we are trying to login */
				SphinxSplashScreen.reportProgress(Common.getStr("StartupPhase.LogginIn"));
				// The card key read by the dialog is sent as the only credential.
				ServerConnectResult connectResult = Server.get().connect(sKey);
				ServerResult r = connectResult.getServerResult();
				if (r == ServerResult.OK) {
					eState = LoginSmState.TEST_DB_CONNECTION;
					continue;
				} else if (r == ServerResult.SERVER_REPORTS_UNKNOWN_CARD) {
					Common.infoWithIcon(Common.getStr("Login.unknownCard"));
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				} else if (r == ServerResult.SERVER_REPORTS_WRONG_DBVER) {
					/* wrong database version on server */
					Common.infoWithIcon(String.format(Common.getStr("Login.wrongServerDbVer"),392));
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				} else {
					/* report unknown error */
					String sError = r.getMsgText();
					if (!connectResult.getConnectDetails().isEmpty())
						sError += "\n\n" + connectResult.getFormattedDetails();
					Common.infoWithIcon(sError);
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				}
			}
			if (eState == LoginSmState.TRY_TO_LOGIN_WITH_TEMPLATE) {
				/* display message that we are trying to login */
				SphinxSplashScreen.reportProgress(Common.getStr("StartupPhase.LogginIn"));
				// On success the server-side login and password are copied into the static fields,
				// as in the Active Directory path.
				ServerConnectResult connectResult = Server.get().connect(template);
				ServerResult r = connectResult.getServerResult();
				if (r == ServerResult.OK) {
					eState = LoginSmState.TEST_DB_CONNECTION;
					sLogin = Server.get().getLogin();
					sPass = Server.get().getPass();
					MifareDbParams.initWithDb();
					continue;
				} else if (r == ServerResult.SERVER_REPORTS_UNKNOWN_TEMPLATE) {
					Common.infoWithIcon(Common.getStr("Login.unknownTemplate"));
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				} else if (r == ServerResult.SERVER_REPORTS_WRONG_DBVER) {
					/* wrong database version on server */
					Common.infoWithIcon(String.format(Common.getStr("Login.wrongServerDbVer"),392));
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				} else {
					/* report unknown error */
					String sError = r.getMsgText();
					if (!connectResult.getConnectDetails().isEmpty()) {
						sError += "\n\n" + connectResult.getFormattedDetails();
					}
					Common.infoWithIcon(sError);
					eState = LoginSmState.SHOW_LOGIN_FRAME;
					continue;
				}
			}
			// Runs after any successful server login; a DBVER other than 392 or any SQL error ends
			// the login with no retry.
			if (eState == LoginSmState.TEST_DB_CONNECTION) {
				/* login done, test database connection */
				SphinxSplashScreen.reportProgress(Common.getStr("StartupPhase.SqlInit"));
				SqlConnection xSqlConnection = null;
				try {
					xSqlConnection = createTestConnection();
					ResultSet xSqlRes = xSqlConnection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME='DBVER'");
					// The result of next() is ignored; with no DBVER row, getInt throws
					// SQLException under JDBC and the catch block ends the login.
					xSqlRes.next();
					int iDbVer = xSqlRes.getInt("PARAMVALUE");
					
					if (iDbVer == 392) {
						eState = LoginSmState.CONFIGURE_SQL;
					} else {
						Common.errorNoOwner(String.format(Common.getStr("Login.wrongServerDbVer"),392));
						eState = LoginSmState.EXIT_FAILED;
					}
				} catch (SQLException xE) {
					Common.logException(xE);
					Common.errorNoOwner(Common.getStr("Login.errorDuringDbTest"));
					eState = LoginSmState.EXIT_FAILED;
				} finally {
					// The test connection is closed on every outcome, including the error path.
					if (xSqlConnection != null) {
						xSqlConnection.close();
					}
				}
				continue;
			}
			if (eState == LoginSmState.CONFIGURE_SQL) {
				ServerInfo xServerInfo = Server.get().getServerInfo();
				
				// The SQL connection factory is set up from the database config the server
				// returned for this session.
				SqlConnectionFactory.init(xServerInfo.getDbUsersCfg());
				eState = LoginSmState.CONFIGURE_MODULES_MANAGER;
				continue;
			}
			if (eState == LoginSmState.CONFIGURE_MODULES_MANAGER) {
				ServerInfo xServerInfo = Server.get().getServerInfo();
				ModuleManager.get().setActivationStatusByServer(xServerInfo);
				eState = LoginSmState.READ_USER_PROFILE_FROM_DB;
				continue;
			}
			if (eState == LoginSmState.READ_USER_PROFILE_FROM_DB) {
				Server.get().getServerInfo();
				try {
					// User source by priority: OAuth uses the session's default-user parameter,
					// then the stored login, then the domain names, and otherwise the card key.
					if (xServerPublicAnnounce.getAuthType() == AuthType.OAUTH) {
						ActiveUser.setUserId(UsersList.getUserId(Session.getParam("LoginFrame.defaultUser")));
					} else if (sLogin != null ) {
						ActiveUser.setUserId(UsersList.getUserId(sLogin));
					} else if ( sSspiDomainName != null && sSspiUserDN != null ) {
						ActiveUser.setUserId(UsersList.getUserByAd(sSspiDomainName,sSspiUserDN));
					} else {
						ActiveUser.setUserId(UsersList.getUserByCard(sKey));
					}
					eState = LoginSmState.EXIT_SUCC;
				} catch (Exception e) {
					Common.logException(e);
					Common.infoWithIcon(Common.getStr("Login.noSuchLoginOnServer"));
					eState = LoginSmState.EXIT_FAILED;
				}
			}
		}
		return (eState == LoginSmState.EXIT_SUCC);
	}
	
	/**
	 * Non-interactive login with fixed credentials; returns true only after connect, DBVER check,
	 * configuration and user lookup all succeed. The parameters and the local announce shadow the
	 * static fields of the same names, so those fields are not changed.
	 */
	public static boolean executeAuto(String sLogin, String sPass) {
		ModuleManager.get();
		
		long time0 = System.nanoTime();
		boolean bOk = false;
		// Only FAILED_TO_CONNECT is retried; any other non-OK announce result fails at once.
		while (!bOk) {
			/* obtain server public announce */
			ServerPublicAnnounce xServerPublicAnnounce = Server.get().requestServerPublicAnnounce();
			if (xServerPublicAnnounce.getServerConnectResult().getServerResult() == ServerResult.OK) {
				bOk = true;
				MifareDbParams.init(xServerPublicAnnounce);
			} else if (xServerPublicAnnounce.getServerConnectResult().getServerResult() == ServerResult.FAILED_TO_CONNECT){
				long now = System.nanoTime();
				// Elapsed nanoseconds divided by 1,000,000 give milliseconds, e.g. 15,000,000,000
				// ns gives 15000, which is not below the timeout, so the error is shown.
				long durationMilliseconds = (now - time0) / (1000*1000);
				if (durationMilliseconds < AUTO_LOGIN_CONNECT_TIMEOUT) {
					// Short pause between announce requests within the retry window.
					Common.sleep(50);
					continue;
				} else {
					/* report connection problem */
					String errorMsg = Common.getStr("Login.Auto.ServerPublicAnnounceRequestFailed.NoConnect");

					if (!xServerPublicAnnounce.getServerConnectResult().getConnectDetails().isEmpty())
						errorMsg += "\n\n" + xServerPublicAnnounce.getServerConnectResult().getFormattedDetails();

					Common.errorNoOwner(errorMsg);
					return false;
				}
			} else {
				/* report generic error */
				Common.errorNoOwner(Common.getStr("Login.Auto.ServerPublicAnnounceRequestFailed.Generic"));
				return false;
			}
		}
		/* now test connection */
		ServerConnectResult connectResult = Server.get().connect(sLogin, sPass);
		ServerResult r = connectResult.getServerResult();
		if (r == ServerResult.OK) {
			SqlConnection xSqlConnection = null;
			try {
				xSqlConnection = createTestConnection();
				ResultSet xSqlRes = xSqlConnection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME='DBVER'");
				xSqlRes.next();
				int iDbVer = xSqlRes.getInt("PARAMVALUE");
				// Same version rule as TEST_DB_CONNECTION: any DBVER other than 392 aborts.
				if (iDbVer != 392) {
					/* wrong database version report! */
					Common.errorNoOwner(String.format(Common.getStr("Login.wrongServerDbVer"),392));
					return false;
				}
			} catch (SQLException xE) {
				Common.logException(xE);
				Common.errorNoOwner(Common.getStr("Login.errorDuringDbTest"));
				return false;
			} finally {
				if (xSqlConnection != null)
					xSqlConnection.close();
			}
			// Same order as CONFIGURE_SQL and CONFIGURE_MODULES_MANAGER in the interactive loop,
			// run only after the database check passes.
			ServerInfo xServerInfo = Server.get().getServerInfo();
			SqlConnectionFactory.init(xServerInfo.getDbUsersCfg());
			ModuleManager.get().setActivationStatusByServer(xServerInfo);
			
			try {
				// The profile is found by the login passed in, as the automatic path has no card,
				// template or domain alternative.
				ActiveUser.setUserId(UsersList.getUserId(sLogin));
			} catch (Exception e) {
				Common.logException(e);
				Common.infoWithIcon(Common.getStr("Login.noSuchLoginOnServer"));
				return false;
			}
			/* login ok */
			return true;
		} else if (r == ServerResult.SERVER_REPORTS_UNKNOWN_LOGIN) {
			Common.errorNoOwner(Common.getStr("Login.noSuchLoginOnServer"));
			return false;
		} else if (r == ServerResult.SERVER_REPORTS_WRONG_PASS) {
			Common.errorNoOwner(Common.getStr("Login.wrongPassword"));
			return false;
		} else if (r == ServerResult.SERVER_REPORTS_WRONG_DBVER) {
			Common.errorNoOwner(String.format(Common.getStr("Login.wrongServerDbVer"),392));
			return false;
		}
		/* failed, report error */
		String sError = r.getMsgText();
		if (!connectResult.getConnectDetails().isEmpty())
			sError += "\n\n" + connectResult.getFormattedDetails();
		Common.errorNoOwner(sError);
		return false;
	}

	/**
	 * Opens a connection with the database config from the current server session, so it is only
	 * usable after a successful server login.
	 */
	private static SqlConnection createTestConnection() throws SQLException {
		ServerInfo info = Server.get().getServerInfo();
		return SqlConnection.createConnection(info.getDbUsersCfg(), "TC-DB-MAIN", false);
	}
	
	/**
	 * Reruns the login dialog in password mode for an OAuth server and returns the next state for
	 * the loop. OK with both fields yields TRY_TO_LOGIN_WITH_PASS, OK with a missing field yields
	 * SHOW_LOGIN_FRAME, and any other result, cancel included, yields EXIT_FAILED.
	 */
	private static LoginSmState tryLoginWithPassword() {
		// Changing the shared announce to SIMPLE also makes READ_USER_PROFILE_FROM_DB look the
		// user up by sLogin instead of the OAuth default user.
		xServerPublicAnnounce.setAuthType(AuthType.SIMPLE);
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setUndecorated(true);
		frame.setIconImage(Common.createImageIcon("icon-main.gif").getImage());
		frame.setVisible( true );
		LoginDialog loginDialog = new LoginDialog(frame);
		loginDialog.execute(xServerPublicAnnounce);
		frame.setVisible(false);
		LoginSmState state=LoginSmState.SHOW_LOGIN_FRAME;
		LoginDialog.Result r = loginDialog.getResult();
		if ( r == LoginDialog.Result.OK){
			sLogin = loginDialog.getLogin();
			sPass = loginDialog.getPass();
			if ( sLogin != null && sPass != null )
				state = LoginSmState.TRY_TO_LOGIN_WITH_PASS;
		}else{
			state = LoginSmState.EXIT_FAILED;
		}
		// The owner frame is disposed here once the dialog is done.
		frame.dispose();
		return state;
	}
	
}
