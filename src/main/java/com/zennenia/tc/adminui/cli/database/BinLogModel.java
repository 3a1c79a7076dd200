/*
 * Holds the binary-log settings for the bundled MySQL server and saves them as ini fragments. The
 * constructor first reads the current state from disk, then copies the four values into an
 * insertion-ordered params map. setParam validates edits and stages them in that map, and save
 * copies them back into the fields and rewrites the files. Binlog counts as enabled when the main
 * defaults file contains a line naming the binlog ini path, so enabling or disabling works by
 * adding or dropping that include line.
 */
package com.zennenia.tc.adminui.cli.database;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;
import com.zennenia.tc.tools.validation.RegexTextFieldValidator;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class BinLogModel {

    /**
     * Main defaults file: each save rewrites it with include lines only.
     */
    private final String iniFileName = ServiceCommon.getMysqlDefaultsFile();
    /**
     * This path, not the file's contents, is what readIniFiles searches the main file for to
     * decide whether binlog is enabled.
     */
    private final String binlogIniFileName = Common.getRootPath() + "/server/mysqld/bin/binlog.ini";

    private boolean binlogEnabled = false;
    /**
     * These defaults remain in effect when binlog.ini is missing or has no matching line.
     */
    private String serverId = "223344";
    private String expireLogsDays = "10";
    private String binlogFileName = "mysql-bin";

    private final IntValueTextFieldValidator serverIdValidator = new IntValueTextFieldValidator();
    private final IntValueTextFieldValidator expireLogsDaysValidator = new IntValueTextFieldValidator();
    /**
     * The pattern allows an optional leading slash, then slash-separated segments made of letters,
     * digits, dash, underscore and dot, such as "logs/mysql-bin".
     */
    private final RegexTextFieldValidator fileNameValidator = new RegexTextFieldValidator("/?[-_.A-Za-z0-9]+(/[-_.A-Za-z0-9]+)*");

    /**
     * Staging area keyed by the canonical parameter names. Its values can differ from the fields
     * until save is called, and the LinkedHashMap keeps help output in insertion order.
     */
    private HashMap<String, String> params;

    /**
     * readIniFiles must run before the map is filled, so the map is seeded from disk rather than
     * from the field defaults.
     */
    public BinLogModel(){
        readIniFiles();
        params = new LinkedHashMap<>();
        params.put("binlogEnabled", String.valueOf(binlogEnabled));
        params.put("serverId", serverId);
        params.put("expireLogsDays", expireLogsDays);
        params.put("binlogFileName", binlogFileName);
    }

    /**
     * The loaded binlogEnabled field decides the output, not the staged map, so an unsaved change
     * to binlogEnabled does not show here. Each entry ends with "\n\r", and the last two
     * characters are cut off so the result has no trailing line break.
     */
    public String getParamsForHelp(){
        StringBuilder sb = new StringBuilder();
        sb.append("\n\r");
        if (binlogEnabled) {
            for (String key : params.keySet()) {
                sb.append("\t\t\t");
                sb.append(String.format("%s: [%s]", key, params.get(key)));
                sb.append("\n\r");
            }
        }else {
            sb.append("\t\t\tbinlogEnabled: [false]\n\r");
        }
        return sb.substring(0, sb.length() - 2);
    }

    /**
     * The fields are assigned before writing because writeIniFiles reads the fields, not the map.
     * No validation happens here, so setParam is the only gate.
     */
    public void save(){
        binlogEnabled = Boolean.parseBoolean(params.get("binlogEnabled"));
        serverId = params.get("serverId");
        expireLogsDays = params.get("expireLogsDays");
        binlogFileName = params.get("binlogFileName");

        writeIniFiles();
    }

    /**
     * The key is mapped to its canonical case, so "SERVERID" replaces the "serverId" entry instead
     * of adding a new one.
     */
    public boolean setParam(String key, String value){
        if (!validate(key, value)) return false;
        params.put(searchValidKey(key), value);
        return true;
    }

    /**
     * Returns null for an unknown key. setParam never passes such a key here, because validate has
     * already rejected it.
     */
    private String searchValidKey(String key){
        for (String k : params.keySet()){
            if (key.equalsIgnoreCase(k)) return k;
        }
        return null;
    }

    /**
     * An unknown key matches no branch and leaves isValid false. For binlogEnabled only "true" or
     * "false" in any letter case passes, which Boolean.parseBoolean in save reads the same way.
     */
    public boolean validate(String key, String value){
        boolean isValid = false;
        if (key.equalsIgnoreCase("binlogEnabled")){
            isValid = value.equalsIgnoreCase("true")||value.equalsIgnoreCase("false");
        }
        if (key.equalsIgnoreCase("serverId")) isValid = serverIdValidator.validate(value);
        if (key.equalsIgnoreCase("expireLogsDays")) isValid = expireLogsDaysValidator.validate(value);
        if (key.equalsIgnoreCase("binlogFileName")) isValid = fileNameValidator.validate(value);
        return isValid;
    }

    /**
     * Uses windows-1251 when the JVM supports it, otherwise US-ASCII. The main file gets the
     * sphinx.ini include, plus the binlog include when enabled. binlog.ini is written only when
     * enabled, so disabling leaves it on disk but no longer referenced. Write failures are
     * printed, not thrown.
     */
    private void writeIniFiles(){
        Charset charset = StandardCharsets.US_ASCII;
        try {
            charset = Charset.forName("windows-1251");
        } catch (UnsupportedCharsetException e){
            // ignore
        }

        try {
            List<String> lines = new ArrayList<>();
            lines.add("!include "+  Common.getRootPath() + "/server/mysqld/bin/sphinx.ini");
            if (binlogEnabled) lines.add("!include " + binlogIniFileName);

            Files.write(Paths.get(iniFileName), lines, charset);
        } catch (IOException ex) {
            System.out.println(String.format(Common.getStr("BinlogConfigDialog.FailedToWriteFile"), iniFileName));
        }

        if (binlogEnabled) {
            try {
                List<String> lines = new ArrayList<>();
                lines.add("[Sphinx database server]");
                lines.add("server-id=" + serverId);
                lines.add("log_bin=" + binlogFileName);
                lines.add("binlog_format=ROW");
                lines.add("binlog_row_image=FULL");
                lines.add("expire_logs_days=" + expireLogsDays);

                Files.write(Paths.get(binlogIniFileName), lines, charset);
            } catch (IOException ex) {
                System.out.println(String.format(Common.getStr("BinlogConfigDialog.FailedToWriteFile"), binlogIniFileName));
            }
        }
    }

    /**
     * A missing or unreadable file is ignored, so the fields keep their current values.
     */
    private void readIniFiles(){
        Charset charset = StandardCharsets.US_ASCII;
        try {
            charset = Charset.forName("windows-1251");
        } catch (UnsupportedCharsetException e){
            // ignore
        }
        try {
            List<String> lines = Files.readAllLines(Paths.get(iniFileName), charset);
            for (String line : lines) {
                if (line.contains(binlogIniFileName)) {
                    binlogEnabled = true;
                }
            }
        } catch (IOException nfex) {
            // ignore
        }

        try {
            List<String> lines = Files.readAllLines(Paths.get(binlogIniFileName), charset);
            for (String line : lines) {
                // Each pattern must match the whole line, and a dash or an underscore is accepted
                // as separator. For example, "expire_logs_days=7" sets expireLogsDays to "7",
                // while "server-id = 5" with spaces is skipped.
                if (line.matches("server[-_]id=\\d+")) serverId = line.split("=")[1];
                else if (line.matches("expire[-_]logs[-_]days=\\d+")) expireLogsDays = line.split("=")[1];
                else if (line.matches("log[-_]bin=.+")) binlogFileName = line.split("=")[1];
            }
        } catch (IOException nfex) {
            // ignore
        }
    }
}
