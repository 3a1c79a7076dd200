/*
 * Drives an external document-recognition adapter executable over its standard streams, sending
 * one JSON command per line and reading JSON lines back. get builds a fresh shared instance
 * whenever the last initialization did not succeed. The constructor picks the adapter version from
 * configuration, starts the process, optionally turns on tracing, and sends an init command whose
 * status becomes isInitSuccess. Each public operation builds a command, passes it to sendCommand
 * and reads status plus a result field, falling back to false, 0 or an empty string. An I/O
 * failure, timeout or dead process leads to the static free, which closes the streams, destroys
 * the process and clears isInitSuccess, so the next get starts over.
 */
package com.zennenia.tc.platform.contentaiapi;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.docrecog.DocumentContentAI;
import com.zennenia.tc.tools.DebugTrace;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public class ContentAIImpl {

    /**
     * toString returns a resource string keyed by the constant name, so getVersion matches
     * configuration against name(), not toString.
     */
    public enum Version {
        VERSION_1_5_5;

        public String toString() {
            return Common.getStr("DocRecognition.ContentAI." + name());
        }
    }

    private Process passportReader;
    private BufferedReader reader;
    private Writer writer;
    /**
     * Incremented and written into each command as its id; a reply is accepted only when its id
     * equals the latest value.
     */
    private int commandId = 0;

    private static ContentAIImpl instance;
    /**
     * Static and shared across instances; set from the constructor's init call and cleared by
     * free.
     */
    private static boolean isInitSuccess = false;
    private Version initVersion;

    public static ContentAIImpl get() {
        DebugTrace.trace("Entry point.");
        // A failed earlier start is torn down first, so the old process is destroyed before a new
        // one starts. After a successful init the existing instance is reused without any liveness
        // check.
        if (!isInitSuccess) {
            free();
            instance = new ContentAIImpl();
        }
        return instance;
    }

    public boolean isInitSuccess() {
        DebugTrace.trace("Entry point.");
        return isInitSuccess;
    }

    private ContentAIImpl() {
        DebugTrace.trace("Entry point.");
        // Assigned before startup so that free, called from the catch below or from sendCommand,
        // acts on this object.
        instance = this;
        try {
            initVersion = getVersion();
            if (initVersion == Version.VERSION_1_5_5) {
                ProcessBuilder builder
                        = new ProcessBuilder("gui/content-ai/sdk155/ContentAIAdapter.exe");
                // Adapter stderr is appended to a log file under the user's home directory, while
                // stdout and stdin carry the protocol.
                File contentAILogfile = new File(Common.getUserHomePath() + "/.sphinxclient/content-ai-adapter.log");
                builder.redirectError(ProcessBuilder.Redirect.appendTo(contentAILogfile));
                passportReader = builder.start();
            } else {
                // Any Version constant other than VERSION_1_5_5 ends here. IllegalStateException
                // is not in the catch list, so it propagates out of the constructor and get, and
                // no shutdown hook is registered.
                throw new IllegalStateException("Unknown Content AI version");
            }
            reader = new BufferedReader(new InputStreamReader(passportReader.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(passportReader.getOutputStream(), StandardCharsets.UTF_8);

            // Enable tracing for diagnostics
            if (Configuration.get().getValue("ContentAISdkTrace") != null) {
                // The trace command is sent before init, and its reply is awaited like that of any
                // other command.
                sendCommand(new JSONObject().put("command", "trace"));
            }

            isInitSuccess = init();
        } catch (IOException | JSONException e) {
            Common.logException(e);
            free();
        }

        // Registered even after a failed start. Each construction adds another hook, and every
        // hook calls the static free on whatever instance is current at shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(ContentAIImpl::free, "Close-content-ai"));
    }

    public static Version getVersion() {
        DebugTrace.trace("Entry point.");
        // Without a configured version the default one is used
        String cfgVersion = Configuration.get().getValue("ContentAIVersion");
        if (cfgVersion != null) {
            // The configured value must equal a constant name exactly; an unknown value falls
            // through to the default just like a missing one.
            for (Version v : Version.values()) {
                if (v.name().equals(cfgVersion)) {
                    return v;
                }
            }
        }
        return Version.VERSION_1_5_5;
    }

    private boolean init() {
        DebugTrace.trace("Entry point.");
        try {
            JSONObject command = new JSONObject();
            command.put("command", "init");
            if (initVersion == Version.VERSION_1_5_5) {
                String customerProjectId = Configuration.get().getValue("ContentAICustomerProjectId");
                String licensePassword = Configuration.get().getValue("ContentAILicensePassword");
                String licenseFileRoot = Configuration.get().getValue("ContentAILicenseFileRoot");
                // The password is masked in the trace, which shows only whether it is null.
                DebugTrace.trace("customerProjectId: " + customerProjectId + ", licensePassword: " + (licensePassword == null ? null : "***") + ", licensePath: " + licenseFileRoot);
                // Empty or missing settings are left out of the command rather than sent as blank
                // strings.
                if (customerProjectId != null && !customerProjectId.isEmpty()) {
                    command.put("customerProjectId", customerProjectId);
                }
                if (licensePassword != null && !licensePassword.isEmpty()) {
                    command.put("licensePassword", licensePassword);
                }
                if (licenseFileRoot != null && !licenseFileRoot.isEmpty()) {
                    command.put("licensePath", licenseFileRoot);
                }
            }

            // When sendCommand fails it returns an empty object. getBoolean on that object throws
            // JSONException, so init reports false, and every public method below falls back the
            // same way.
            return sendCommand(command).getBoolean("status");
        } catch (JSONException e) {
            Common.logException(e);
            return false;
        }
    }

    private JSONObject sendCommand(JSONObject command) {
        DebugTrace.trace("Entry point. command: " + (command == null ? "is null" : command.toString()));
        if (command == null) {
            throw new IllegalArgumentException("Command is null");
        }

        // Defaults to 120000 ms (two minutes). A non-numeric ContentAICommandDelay is logged and
        // the default kept. The holder is effectively final, so the lambda below can read it.
        AtomicLong delay = new AtomicLong(120000);
        if (Configuration.get().getValue("ContentAICommandDelay") != null) {
            try {
                delay.set(Long.parseLong(Configuration.get().getValue("ContentAICommandDelay")));
            } catch (NumberFormatException e) {
                Common.logException(e);
            }
        }

        CompletableFuture<JSONObject> completableFuture
                = CompletableFuture.supplyAsync(() -> {
                    try {
                        // The id is assigned on the worker thread, and the reply check below
                        // compares against commandId as it stands after this increment.
                        command.put("id", ++commandId);
                        writer.write(command.toString() + "\n");
                        writer.flush();
                        StringBuilder result = new StringBuilder();
                        long time = System.currentTimeMillis();
                        // time is taken just after the write, so with the default delay the loop
                        // gives up 120000 ms after sending.
                        while (time > System.currentTimeMillis() - delay.get()) {
                            // A dead adapter tears everything down and ends the wait early; the
                            // method then logs a timeout and returns an empty object.
                            if (!passportReader.isAlive()) {
                                free();
                                break;
                            }
                            while (reader.ready() && (time > System.currentTimeMillis() - delay.get())) {
                                result.append(reader.readLine());
                                // Lines that do not start with { are adapter trace output, logged
                                // and discarded. A JSON reply split across several lines keeps
                                // accumulating until a } appears.
                                if (result.indexOf("{") != 0) {
                                    DebugTrace.trace("trace result: " + result.toString());
                                    result.setLength(0);
                                }
                                if (result.lastIndexOf("}") != -1) {
                                    DebugTrace.trace("received result: " + result.toString());
                                    JSONObject obj = new JSONObject(result.toString());
                                    // A reply with a different id or no id, such as a late answer
                                    // to an earlier timed-out command, is logged and dropped, and
                                    // reading continues.
                                    if (obj.has("id") && obj.getInt("id") == commandId) {
                                        JSONObject res = new JSONObject(result.toString());
                                        if (!res.getBoolean("status")) {
                                            Common.log(res.toString());
                                        }
                                        return res;
                                    } else {
                                        Common.log("sendCommand() invalid result, command:"
                                                + command.toString() + ", result: " + result.toString());
                                        result.setLength(0);
                                    }
                                }
                            }
                            // Polls every 100 ms while no complete line is ready.
                            Thread.sleep(100);
                        }
                        Common.log("sendCommand() timed out, command:" + command.toString() + ", result: " + result.toString());
                    } catch (JSONException | IOException | InterruptedException e) {
                        Common.logException(e);
                        free();
                    }
                    return new JSONObject();
                });

        try {
            // The outer wait uses the same delay as the inner loop. On an outer timeout the worker
            // is not cancelled; free closes its streams, and its next read then fails into its own
            // catch.
            return completableFuture.get(delay.get(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Common.logException(e);
            free();
            return new JSONObject();
        }
    }

    /**
     * Static, so the shutdown hook and error paths can call it without an instance; it acts on the
     * current instance field. A repeated call finds null streams and only clears the flag again.
     */
    private static void free() {
        DebugTrace.trace("Entry point.");
        if (instance != null) {
            try {
                if (instance.writer != null) {
                    instance.writer.close();
                }
            } catch (IOException e) {
                Common.logException(e);
            }
            try {
                if (instance.reader != null) {
                    instance.reader.close();
                }
            } catch (IOException e) {
                Common.logException(e);
            }
            // destroy asks the process to end and does not wait for it to exit.
            if (instance.passportReader != null && instance.passportReader.isAlive()) {
                instance.passportReader.destroy();
            }

            instance.writer = null;
            instance.reader = null;
            instance.passportReader = null;

            isInitSuccess = false;
        }
    }

    public long scannersCount() {
        DebugTrace.trace("Entry point.");
        try {
            JSONObject result = sendCommand(new JSONObject().put("command", "getscount"));

            // A negative count from the adapter is clamped to 0, the same value returned on
            // failure.
            long count = result.getBoolean("status") ? result.getLong("scannersCount") : 0;
            return count > 0 ? count : 0;
        } catch (JSONException e) {
            Common.logException(e);
            return 0;
        }
    }

    public String getScannerName(long scannerIndex) {
        DebugTrace.trace("Entry point. scannerIndex: " + scannerIndex);
        try {
            JSONObject command = new JSONObject();
            command.put("command", "getsname");
            // The index is sent as given, with no range check here.
            command.put("index", scannerIndex);
            JSONObject result = sendCommand(command);

            return result.getBoolean("status") ? result.getString("scannerName") : "";
        } catch (JSONException e) {
            Common.logException(e);
            return "";
        }
    }

    public boolean recognize(String filePath, String docTypeId) {
        DebugTrace.trace("Entry point. filePath: " + filePath + ", docTypeId: " + docTypeId);
        try {
            JSONObject command = new JSONObject();
            command.put("command", "recognize");
            command.put("filePath", filePath);
            command.put("docTypeId", docTypeId);

            // Only the status comes back; field values are fetched by separate commands.
            return sendCommand(command).getBoolean("status");
        } catch (JSONException e) {
            Common.logException(e);
            return false;
        }
    }

    public boolean scanAndRecognize(String docTypeId) {
        DebugTrace.trace("Entry point. docTypeId: " + docTypeId);
        try {
            JSONObject command = new JSONObject();
            command.put("command", "scanrecognize");
            command.put("docTypeId", docTypeId);

            return sendCommand(command).getBoolean("status");
        } catch (JSONException e) {
            Common.logException(e);
            return false;
        }
    }

    public String getField(String fieldName) {
        DebugTrace.trace("Entry point. fieldName: " + fieldName);
        try {
            JSONObject command = new JSONObject();
            command.put("command", "getf");
            command.put("fieldName", fieldName);
            JSONObject result = sendCommand(command);

            return result.getBoolean("status") ? result.getString("field") : "";
        } catch (JSONException e) {
            Common.logException(e);
            return "";
        }
    }

    public boolean getFieldRect(String fieldName, DocumentContentAI.ContentAIFieldRect rect) {
        DebugTrace.trace("Entry point. fieldName: " + fieldName);
        try {
            JSONObject command = new JSONObject();
            command.put("command", "getfr");
            command.put("fieldName", fieldName);
            JSONObject result = sendCommand(command);

            if (!result.getBoolean("status")) {
                return false;
            }

            // The rect is filled only on success; on failure it keeps its previous values. Each
            // long is cast to int, so a value outside int range wraps.
            rect.left = (int) result.getLong("left");
            rect.top = (int) result.getLong("top");
            rect.width = (int) result.getLong("width");
            rect.height = (int) result.getLong("height");

            return true;
        } catch (JSONException e) {
            Common.logException(e);
            return false;
        }
    }

    public long getFieldQuality(String fieldName) {
        DebugTrace.trace("Entry point. fieldName: " + fieldName);
        try {
            JSONObject command = new JSONObject();
            command.put("command", "getfq");
            command.put("fieldName", fieldName);
            JSONObject result = sendCommand(command);

            // 0 stands for both a failed command and a reported quality of 0.
            return result.getBoolean("status") ? result.getLong("fieldQuality") : 0;
        } catch (JSONException e) {
            Common.logException(e);
            return 0;
        }
    }

    public String getScannerSettingsXml() {
        DebugTrace.trace("Entry point.");
        try {
            JSONObject result = sendCommand(new JSONObject().put("command", "getsettings"));
            return result.getBoolean("status") ? result.getString("settings") : "";
        } catch (JSONException e) {
            Common.logException(e);
            return "";
        }
    }

    public boolean setCurrentScanner(long scannerIndex) {
        DebugTrace.trace("Entry point. scannerIndex: " + scannerIndex);
        try {
            JSONObject command = new JSONObject();
            command.put("command", "sets");
            command.put("index", scannerIndex);

            return sendCommand(command).getBoolean("status");
        } catch (JSONException e) {
            Common.logException(e);
            return false;
        }
    }

    public boolean setScannerSettings(String xmlSettings) {
        // The full XML is written to the debug trace.
        DebugTrace.trace("Entry point. xmlSettings: " + xmlSettings);
        try {
            JSONObject command = new JSONObject();
            command.put("command", "setssettings");
            command.put("settings", xmlSettings);

            return sendCommand(command).getBoolean("status");
        } catch (JSONException e) {
            Common.logException(e);
            return false;
        }
    }

    public String scan() {
        DebugTrace.trace("Entry point.");
        try {
            JSONObject result = sendCommand(new JSONObject().put("command", "scan"));
            // An empty string signals failure, as in getField and getScannerName.
            return result.getBoolean("status") ? result.getString("filePath") : "";
        } catch (JSONException e) {
            Common.logException(e);
            return "";
        }
    }
}
