/*
 * Runs a native adapter executable and drives it through a line-based JSON protocol on its
 * standard input and output, so that scanning and document recognition happen in a separate
 * process. get() hands out a shared instance and builds a new one whenever the last initialisation
 * did not succeed. The constructor picks the executable from the configured version, starts it and
 * sends "init". Each public operation builds a command object and passes it to sendCommand(),
 * which tags it with an increasing id and waits for the reply carrying that id. free() closes the
 * streams, ends the process and clears the success flag, so the next get() starts a fresh adapter.
 */
package com.zennenia.tc.platform.abbyyapi;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.docrecog.DocumentAbbyy;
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

public class AbbyyImpl {
    public enum Version {
        VERSION_1_5_0,
        VERSION_1_5_2;

        @Override
        public String toString() {
            // Display text is read from the resource key built from the constant name, e.g.
            // "DocRecognition.Abbyy.VERSION_1_5_2".
            return Common.getStr("DocRecognition.Abbyy." + name());
        }
    }

    public static AbbyyImpl get() {
        DebugTrace.trace("Entry point.");
        // After a failed start, free() releases whatever the old instance still holds before a
        // replacement is constructed; once initialisation has succeeded, the same instance is
        // returned on every call.
        if (!isInitSuccess) {
            free();
            instance = new AbbyyImpl();
        }
        return instance;
    }
    public boolean isInitSuccess() {
        DebugTrace.trace("Entry point.");
        return isInitSuccess;
    }

    private AbbyyImpl() {
        DebugTrace.trace("Entry point.");
        // The static reference is set first so that free(), called from the catch block below or
        // from sendCommand(), can reach this object's streams and process while construction is
        // still under way.
        instance = this;

        try {
            initVersion = getVersion();
            ProcessBuilder builder;
            if (initVersion == Version.VERSION_1_5_2) {
                builder = new ProcessBuilder("gui/abbyy/sdk152/AbbyyAdapter.exe");

            } else if (initVersion == Version.VERSION_1_5_0) {
                builder = new ProcessBuilder("gui/abbyy/sdk150/AbbyyAdapter.exe");
            } else {
                throw new IllegalStateException("Unknown abbyy version");
            }

            File abbyyLogfile = new File(Common.getUserHomePath() + "/.sphinxclient/abbyy-adapter.log");
            // The adapter's error stream is appended to a log file under the user's home
            // directory, and so is kept across runs; only standard output is read as protocol
            // data.
            builder.redirectError(ProcessBuilder.Redirect.appendTo(abbyyLogfile));
            passportReader = builder.start();

            reader = new BufferedReader(new InputStreamReader(passportReader.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(passportReader.getOutputStream(), StandardCharsets.UTF_8);

            // Any value for the AbbyySdkTrace key, even an empty one, makes the adapter switch
            // tracing on before "init" is sent.
            if (Configuration.get().getValue("AbbyySdkTrace") != null) {
                sendCommand(new JSONObject().put("command", "trace"));
            }

            isInitSuccess = init();
        } catch (IOException | JSONException e) {
            Common.logException(e);
            free();
        }
        // Each constructed instance registers its own shutdown hook, so the adapter process is
        // also ended when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(AbbyyImpl::free, "Close-abbyy"));
    }

    public static Version getVersion() {
        DebugTrace.trace("Entry point.");
        // The configured value must equal a constant name exactly, e.g. "VERSION_1_5_0"; a missing
        // or unmatched value falls back to VERSION_1_5_2.
        final String cfgVersion = Configuration.get().getValue("AbbyyVersion");
        if (cfgVersion != null) {
            for (Version v : Version.values()) {
                if (v.name().equals(cfgVersion)) {
                    return v;
                }
            }
        }
        return Version.VERSION_1_5_2;
    }

    private boolean init() {
        DebugTrace.trace("Entry point.");
        try {
            final JSONObject command = new JSONObject();
            command.put("command", "init");
            // License parameters are sent only to the 1.5.2 adapter, and any setting that is null
            // or empty is left out of the command.
            if (initVersion == Version.VERSION_1_5_2) {
                final String customerProjectId = Configuration.get().getValue("AbbyyCustomerProjectId");
                final String licensePassword = Configuration.get().getValue("AbbyyLicensePassword");
                final String licenseFileRoot = Configuration.get().getValue("AbbyyLicenseFileRoot");

                // The password is masked in the trace, and only whether it is null shows.
                DebugTrace.trace("customerProjectId: " + customerProjectId + ", licensePassword: "
                        + (licensePassword == null ? "null" : "****")
                        + ", licensePath: " + licenseFileRoot);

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
            // A timed-out or failed exchange returns an empty object, so getBoolean("status")
            // throws JSONException and the method reports false.
            return sendCommand(command).getBoolean("status");
        } catch (JSONException e) {
            Common.logException(e);
            return false;
        }
    }

    private JSONObject sendCommand(JSONObject command) {
        DebugTrace.trace("Entry point. command: " +
                (command == null ? "is null" : command.toString()));
        if (command == null) {
            throw new IllegalArgumentException("Command is null");
        }
        // The wait defaults to 120000 ms. An AbbyyCommandDelay value that is not a number is
        // logged and the default is kept. The same limit bounds both the reading loop and the wait
        // on the future.
        AtomicLong delay = new AtomicLong(120000);
        if (Configuration.get().getValue("AbbyyCommandDelay") != null) {
            try {
                delay.set(Long.parseLong(Configuration.get().getValue("AbbyyCommandDelay")));
            } catch (NumberFormatException e) {
                Common.logException(e);
            }
        }
        CompletableFuture<JSONObject> completableFuture = CompletableFuture.supplyAsync(()->{
            try {
                // The id is incremented before it is sent, so the first command carries id 1, and
                // the reply must echo it.
                command.put("id", ++commandId);
                writer.write(command.toString() + "\n");
                writer.flush();
                StringBuilder result = new StringBuilder();
                long time = System.currentTimeMillis();
                // The loop polls until the delay has run out since the command was written,
                // checking every 100 ms that the adapter process is still alive.
                while (time > System.currentTimeMillis() - delay.get()) {
                    if (!passportReader.isAlive()) {
                        // A dead adapter is released at once, and the caller gets an empty object
                        // without waiting out the full delay.
                        AbbyyImpl.free();
                        break;
                    }
                    while (reader.ready() && time > System.currentTimeMillis() - delay.get()) {
                        // Lines are appended until a '}' appears, so a reply split over lines such
                        // as "{\"id\":3," and "\"status\":true}" is joined before it is parsed.
                        result.append(reader.readLine());
                        // Lines not starting with '{' are adapter trace output, not a response
                        if (result.indexOf("{") != 0) {
                            DebugTrace.trace("trace result: " + result.toString());
                            result.setLength(0);
                        }
                        if (result.lastIndexOf("}") != -1) {
                            DebugTrace.trace("received result: " + result.toString());
                            JSONObject obj = new JSONObject(result.toString());
                            // A reply with another id, such as a late answer with id 4 arriving
                            // while id 5 is awaited, is logged and thrown away, and reading goes
                            // on.
                            if (!obj.has("id") || obj.getInt("id") != commandId) {
                                Common.log("sendCommand() invalid result, command:" + command.toString()
                                        + ", result: " + result.toString());
                                result.setLength(0);
                                continue;
                            }
                            JSONObject res = new JSONObject(result.toString());
                            // A reply whose status is false is logged but still returned, so
                            // callers can tell a failed command apart from a lost one.
                            if (!res.getBoolean("status")) {
                                Common.log(res.toString());
                            }
                            return res;
                        }
                    }
                    Thread.sleep(100);
                }
                // On timeout the process is left running and only the partial text is logged; the
                // empty object returned below makes the caller's status check fail.
                Common.log("sendCommand() timed out, command:" + command.toString() + ", result: " + result.toString());
            } catch (JSONException | IOException | InterruptedException e) {
                Common.logException(e);
                // A malformed reply or a broken stream tears down the adapter, so the next get()
                // starts a new one.
                free();
            }
            return new JSONObject();
        });
        try {
            // The outer wait uses the same delay, and exceeding it here also frees the adapter.
            return completableFuture.get(delay.get(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Common.logException(e);
            free();
            return new JSONObject();
        }
    }

    /**
     * Does nothing before any instance exists. Afterwards it leaves the static reference in place,
     * but nulls its streams and process and clears the success flag. Close errors are logged and
     * do not stop the rest of the cleanup.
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

            // destroy() is only asked of a process that is still alive, so calling free() more
            // than once is harmless.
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
            // A failed exchange gives 0, and so does a negative count from the adapter.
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
            final JSONObject command = new JSONObject();
            command.put("command", "getsname");
            command.put("index", scannerIndex);
            final JSONObject result =  sendCommand(command);
            // Failure of any kind yields an empty string rather than null, and the same holds for
            // the other string getters below.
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
            return sendCommand(command).getBoolean("status");
        } catch (JSONException e) {
            Common.logException(e);
            return false;
        }
    }

    /**
     * The adapter runs the scan and the recognition in one command, and only the status is
     * returned to the caller.
     */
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
            final JSONObject command = new JSONObject();
            command.put("command", "getf");
            command.put("fieldName", fieldName);
            final JSONObject result =  sendCommand(command);
            return result.getBoolean("status") ? result.getString("field") : "";
        } catch (JSONException e) {
            Common.logException(e);
            return "";
        }
    }

    public boolean getFieldRect(String fieldName, DocumentAbbyy.AbbyyFieldRect rect) {
        DebugTrace.trace("Entry point. fieldName: " + fieldName);

        try {
            final JSONObject command = new JSONObject();
            command.put("command", "getfr");
            command.put("fieldName", fieldName);
            final JSONObject result =  sendCommand(command);
            // The caller's rect is left untouched on a false status, but if a later key is missing
            // the fields read before it have already been written.
            if (!result.getBoolean("status")) {
                return false;
            }
            rect.left = (int) result.getLong("left");
            rect.top = (int) result.getLong("top");
            rect.width = (int) result.getLong("width");
            rect.height = (int) result.getLong("height");
        } catch (JSONException e) {
            Common.logException(e);
            return false;
        }
        return true;
    }

    public long getFieldQuality(String fieldName) {
        DebugTrace.trace("Entry point. fieldName: " + fieldName);

        try {
            final JSONObject command = new JSONObject();
            command.put("command", "getfq");
            command.put("fieldName", fieldName);
            final JSONObject result =  sendCommand(command);
            // Failure gives a quality of 0, which cannot be told apart from a real 0 reported by
            // the adapter.
            return result.getBoolean("status") ? result.getLong("fieldQuality") : 0;
        } catch (JSONException e) {
            Common.logException(e);
            return 0;
        }
    }
    public String getScannerSettingsXml() {
        DebugTrace.trace("Entry point.");

        try {
            final JSONObject result =  sendCommand(new JSONObject().put("command", "getsettings"));
            // The settings come back as the adapter's XML text, and setScannerSettings() sends the
            // same kind of text back.
            return result.getBoolean("status") ? result.getString("settings") : "";
        } catch (JSONException e) {
            Common.logException(e);
            return "";
        }
    }

    /**
     * The index is passed through unchecked, so the adapter decides whether it is in range.
     */
    public boolean setCurrentScanner(long scannerIndex) {
        DebugTrace.trace("Entry point. scannerIndex: " + scannerIndex);

        try {
            final JSONObject command = new JSONObject();
            command.put("command", "sets");
            command.put("index", scannerIndex);
            return sendCommand(command).getBoolean("status");
        } catch (JSONException e) {
            Common.logException(e);
            return false;
        }
    }

    public boolean setScannerSettings(String xmlSettings) {
        DebugTrace.trace("Entry point. xmlSettings: " + xmlSettings);

        try {
            final JSONObject command = new JSONObject();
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
            final JSONObject result =  sendCommand(new JSONObject().put("command", "scan"));
            // On success the adapter reports the path of the file it wrote, and an empty string
            // means the scan failed.
            return result.getBoolean("status") ? result.getString("filePath") : "";
        } catch (JSONException e) {
            Common.logException(e);
            return "";
        }
    }

    /**
     * Shared across all calls; it is replaced only by get() after a failed initialisation.
     */
    private static AbbyyImpl instance = null;
    /**
     * Set only by the constructor's init() result and cleared by free(); get() rebuilds the
     * instance whenever it is false.
     */
    private static boolean isInitSuccess = false;
    private BufferedReader reader = null;
    private Writer writer = null;
    private Process passportReader = null;
    private Version initVersion;
    /**
     * Counts commands per instance, so a new adapter starts again from id 1.
     */
    private int commandId = 0;
}
