/*
 * Serves one text-protocol client connection: each UTF-8 line read from the socket is tokenized,
 * run as a command, and answered with one CRLF-terminated line. LOGIN checks the protocol version
 * and the active user's credentials and marks the connection authorised. VIDEO_PLAY_ARCHIVE
 * requires that flag, resolves an access point's two channels and opens archive playback at a
 * given time. Replies are OK or "ERROR n: text" taken from ERRORS by index.
 */
package com.zennenia.tc.Integration.textgate;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.archivetab.ArchiveTab;
import com.zennenia.tc.users.ActiveUser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class TextGateClient implements Runnable{

    /**
     * Массив ошибок.
     */
    private static final String[] ERRORS= {
        "SYNTAX ERROR",
        "INCORRECT VERSION",
        "LOGIN OR PASSWORD DOESN'T MATCH WITH CURRENT USER'S CREDENTIALS",
        "UNSUPPORTED COMMAND",
        "ALREADY AUTHORISED",
        "NOT AUTHORISED",
        "SPECIFIED ACCESS POINT DOESN'T EXIST",
        "SPECIFIED ACCESS POINT DOESN'T BIND WITH CHANNEL (CAMERA)"
    };

    /**
     * Неизвестная ошибка.
     */
    private static final String UNKNOWN_ERROR = "UNKNOWN ERROR";

    /**
     * Версия протокола.
     */
    private static final String VERSION = "1.0";

    /**
     * Окончание строк.
     */
    private final String end = "\r\n";

    /**
     * Подтверждение выполнения.
     */
    private static final String OK = "OK";

    private Socket clientSocket;

    /**
     * Per-connection flag; once LOGIN sets it, it stays set for the life of the connection, and a
     * second LOGIN gets error 4.
     */
    private boolean isAuthorised = false;
    
    @Override
    public void run() {
        try {
            BufferedReader xBR = new BufferedReader(
                new InputStreamReader(clientSocket.getInputStream(), "UTF-8")
            );
            DataOutputStream xDOS = new DataOutputStream(clientSocket.getOutputStream());
            while(true) {
                //прочитать строку-команду
                String sLine = xBR.readLine();
                // readLine returns null when the peer closes its side, which ends the loop and
                // closes the socket in finally.
                if (sLine == null)
                    break;
                // If processCommand throws, the exception is logged and the client still receives
                // UNKNOWN ERROR, so every request line gets exactly one reply.
                String sResponse = UNKNOWN_ERROR;
                try {
                    sResponse = processCommand(sLine);
                } catch( Exception xE) {
                    Common.logException(xE);
                }
                //отправить ответ
                xDOS.write(Common.strToBytes(sResponse + end));
            }
        } catch (SocketException xSE){
            Common.logException(xSE);
        } catch (IOException xIOE) {
            Common.logException(xIOE);
            xIOE.printStackTrace();
        } finally {
            try {
                clientSocket.close();
            } catch (IOException xCE) {
                Common.logException(xCE);
            }
        }
    }

    public TextGateClient(Socket xClientSocket){
        clientSocket = xClientSocket;
    }

    public void clientServe(){
        Thread serveThread = new Thread(this);
        serveThread.start();
    }
    /**
     * Функция обработки команды.
     *
     * @param command строка-команда, полученная от клиента
     * @return строка-ответ
     */
    public String processCommand(String command){
        String[] tokens = StringToTokens(command);
        // Empty only for input made of spaces, because "   ".split(" ") drops trailing empty
        // strings; an empty line yields one empty token and falls through to error 3.
        if (tokens.length < 1) {
            return getErrorString(0);
        }

        String sCommand = tokens[0];
        if (sCommand.equals("LOGIN")) {
            // The order of checks fixes which error a client sees: arity first, then re-login,
            // version, login length, and finally credentials.
            if (tokens.length != 4){
                return getErrorString(0);
            }
            if (isAuthorised) {
                return getErrorString(4);
            }
            if (!tokens[1].equals(VERSION)){
                return getErrorString(1);
            }
            if ((tokens[2].length() < 1) || (tokens[2].length() > 100)){
                return getErrorString(0);
            }
            // Credentials are compared with those of the user currently active in this
            // application.
            if (!ActiveUser.getUser().getLogin().equals(tokens[2]) ||
                !ActiveUser.getUser().getPassword().equals(tokens[3])){
                return getErrorString(2);
            }
            isAuthorised = true;
        } else if (sCommand.equals("VIDEO_PLAY_ARCHIVE")){
            if (tokens.length != 4){
                return getErrorString(0);
            }
            if (!isAuthorised) {
                return getErrorString(5);
            }

            int iApId = 0;
            try {
                iApId = Integer.parseInt(tokens[1]);
            } catch (NumberFormatException xNFE){
                Common.logException(xNFE);
                return getErrorString(0);
            }

            if (iApId <= 0) {
                return getErrorString(0);
            }

            VideoChannel xCamA = new VideoChannel();
            VideoChannel xCamB = new VideoChannel();

            // Fills both channel objects for the access point; a false result is reported as error
            // 6.
            if (!ArchiveTab.loadChannelsFromDbByApId(iApId, xCamA, xCamB)){
                return getErrorString(6);
            }

            if (!tokens[2].equals("OUT") && !tokens[2].equals("IN")){
                return getErrorString(0);
            }

            // OUT selects the first loaded channel and IN the second.
            VideoChannel xCam = tokens[2].equals("OUT") ? xCamA : xCamB;

            // A direction whose channel has no server type chosen is reported as not bound to a
            // camera.
            if ((xCam.getServer().getServerType() == CCTVServer.CCTVServerType.NOT_CHANGED)
            || (xCam.getServer().getServerType() == CCTVServer.CCTVServerType.NOT_SELECTED))
            {
                return getErrorString(7);
            }

            Date xDate = null;
            try {
             // Only NoSuchElementException counts as a bad date; any other exception propagates to
             // run and becomes UNKNOWN ERROR.
             xDate = Common.parseDateTime(tokens[3]);
            } catch (NoSuchElementException xNSEE) {
                Common.logException(xNSEE);
                return getErrorString(0);
            }

            ArchiveTab.showCam(iApId, xDate, 0L, xCam);

        } else {
            return getErrorString(3);
        }
        return OK;
    }

    /**
     * Splits on single spaces but rejoins words enclosed in double quotes and removes the quotes.
     * Example: LOGIN 1.0 "a b" c splits into LOGIN, 1.0, "a, b", c. The word "a opens a quoted run
     * (isFullToken false), and b" is appended with a space and closes it, giving LOGIN, 1.0, a b,
     * c. A word such as "x" both opens and closes a quote, so it stays one token.
     */
    public static String[] StringToTokens(String string) {
        String[] tokens = string.split(" ");
        LinkedList<String> partTokens = new LinkedList<>();
        boolean isFullToken = true;
        for(String s : tokens) {
            if (isFullToken && !s.contains("\"")) {
                partTokens.add(s);
            } else if (isFullToken){
                isFullToken = s.endsWith("\"");
                s = s.replace("\"", "");
                partTokens.add(s);
            } else if (!s.contains("\"")) {
                partTokens.set(partTokens.size() - 1, partTokens.get(partTokens.size() - 1) + " " + s);
            } else {
                s = s.replace("\"", "");
                partTokens.set(partTokens.size() - 1, partTokens.get(partTokens.size() - 1) + " " + s);
                isFullToken = true;
            }
        }
        String[] strs = new String[partTokens.size()];
        int idx = 0;
        for(String s : partTokens) {
            strs[idx++] = s;
        }
        return strs;
    }
    /**
     *
     * В зависимости от кода ошибки формирует строку-ошибку.
     * @param iErrIdx код ошибки
     * @return строка-ошибка
     */
    private String getErrorString(int iErrIdx) {
        // Indexes past the table yield a bare UNKNOWN ERROR; index 5, for example, gives "ERROR 5:
        // NOT AUTHORISED".
        if (iErrIdx >= ERRORS.length)
            return UNKNOWN_ERROR;
        return "ERROR " + iErrIdx + ": " + ERRORS[iErrIdx];
    }
}
