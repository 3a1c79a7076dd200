/*
 * Downloads a client update from the server, stages it in a per-user folder, and hands the install
 * to an external updater executable. The static entry points decide whether the installed client
 * is older than the server (isUpdateRequired, compareVersions) and then start an update session
 * (runUpdate). An Updater thread fetches the server file list, marks which entries differ, and
 * downloads them plus the updater's Reg.txt. It then copies the bundled JRE and the updater
 * program beside them and writes Instructions.txt, which the updater executes. Progress and errors
 * go to registered listeners.
 */
package com.zennenia.tc.AutoUpdate;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Main;
import com.zennenia.tc.OsType;
import com.zennenia.tc.platform.win32.RegistryTool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerResult;
import com.zennenia.tc.tools.ServerBinData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Each instance performs one update run to versionToUpdate; state collected by run (server
 * metafiles, cached registry flag, current step name) is reused by the later steps of the same
 * run.
 */
public class Updater extends Thread {

    private String                 versionToUpdate;
    /**
     * Set by every fireUpdateOperationChanged call so that fireErrorOccurred can name the step
     * that failed.
     */
    private String                 currentOperationName;
    private final int              dataChunkSize        = 1047552;
    private ArrayList<Metafile>    serverMetafiles      = new ArrayList<Metafile>();
    private ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();
    /**
     * Null until isServerInstalled first succeeds; afterwards holds its answer for the rest of the
     * run.
     */
    private Boolean                isServerInstalledCache  = null;

    public void addUpdateProgressListener(UpdateListener listener) {
        this.listeners.add(listener);
    }

    public void removeUpdateProgressListener(UpdateListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Listeners are called on the thread executing run, in the order they were added.
     */
    public void fireUpdateOperationChanged(String operationName) {
        this.currentOperationName = operationName;
        for (UpdateListener l : this.listeners)
            l.updateOperationChanged(this.currentOperationName);
    }

    /**
     * The user-facing text combines the step name last announced through
     * fireUpdateOperationChanged with the exception's info, so it is null if an error occurs
     * before any step was announced.
     */
    public void fireErrorOccurred(UpdateException ex) {
        String info = Common.getStr("AutoUpdate.Error", this.currentOperationName, ex.getInfo());
        Common.logException(ex);
        for (UpdateListener l : this.listeners)
            l.updateErrorOccurred(info);
    }

    public void fireUpdateEnded() {
        for (UpdateListener l : this.listeners)
            l.updateEnded();
    }

    /**
     * The version string is written into the registry instructions as both the display version and
     * part of the display name.
     */
    public Updater(String versionToUpdate) {
        this.versionToUpdate = versionToUpdate;
    }

    /**
     * Проверяет, установлен ли сервер (по значению ServerInstalled в реестре).
     * Результат сохраняется для переиспользования.
     */
    public boolean isServerInstalled() throws UpdateException {
        // run calls this once per metafile, so the cache keeps the registry from being read again
        // for each entry.
        if (this.isServerInstalledCache != null)
            return this.isServerInstalledCache;
        boolean serverInstalled = false;

        try {
            // With the debug switch set, the registry is not read and the server is reported as
            // not installed; only the exact value "1" counts as installed.
            if (!Configuration.get().getValueBoolean(
                    "AutoUpdateDebug.SuppressRegistryReads")) {
                String s = RegistryTool.get().readRegistryValueAsString("ServerInstalled");
                serverInstalled = "1".equals(s);
            }
        } catch (RegistryTool.RegistryException ex) {
            throw new UpdateException(ex, ex.getInfo());
        }

        // The cache is set only on success; a registry failure throws first, so the next call
        // reads the registry again.
        this.isServerInstalledCache = new Boolean(serverInstalled);
        return this.isServerInstalledCache;
    }

    @Override
    public void run() {
        try {
            // Создать список серверных файлов с метаинформацией
            this.fireUpdateOperationChanged(Common
                    .getStr("AutoUpdate.State.GetMetafiles"));
            // Every later step depends on serverMetafiles being filled here; a failure ends the
            // run through the catch below.
            this.getMetafilesFromServer();

            // Проанализировать файлы
            this.fireUpdateOperationChanged(Common
                    .getStr("AutoUpdate.State.Analysis"));

            // analyze receives the server-installed flag and decides each file's NeedUpdate value,
            // which the download loop and createInstructions then read.
            for (Metafile f : this.serverMetafiles)
                f.analyze(this.isServerInstalled());

            // Downloads are written under <update dir>\files, mirroring the installation's
            // relative layout.
            UpdateFileTool.createDir(this.getUpdateDir() + File.separator
                    + "files");

            // Скачать на клиент Reg.txt и файлы, требующие обновления
            for (Metafile f : this.serverMetafiles) {
                // Reg.txt is always downloaded, even when unchanged, because createInstructions
                // reads it from the files folder and would fail if it were missing.
                if (!f.getName().equals("gui\\spnx-update\\Reg.txt") && !f.getNeedUpdate())
                    continue;

                this.fireUpdateOperationChanged(Common.getStr(
                        "AutoUpdate.State.GetFile", f.getName()));
                this.getFileFromServer(f);
            }

            this.fireUpdateOperationChanged(Common
                    .getStr("AutoUpdate.State.CopyJreAndLibs"));
            // The JRE copy must follow the downloads, since server-supplied files under gui\jre in
            // the files folder override the client's copies.
            this.copyJre();
            // Copies the updater program to the root of the update folder, where runUpdater
            // expects spnx-update.exe.
            this.copyUpdater();

            // Сгенерировать файл инструкций
            this.writeInstructionsToFile(this.createInstructions());

            this.fireUpdateOperationChanged(Common
                    .getStr("AutoUpdate.State.ReadyToUpdate"));
            // The two-second pause leaves the "ready" message on screen before the updater is
            // launched.
            Common.sleep(2000L);

            // Запустить spnx-update.exe
            if (Configuration.get().getValueBoolean(
                    "AutoUpdateDebug.DoNotRunUpdater")) {
                // Debug path: everything is staged and the instructions are written, but nothing
                // is executed; listeners still get updateEnded.
                Common
                        .infoNoOwner("spnx-update is not going to be executed due to AutoUpdateDebug.DoNotRunUpdater");
                this.fireUpdateEnded();
                return;
            }

            // The updater is only started here; updateEnded fires right after the process is
            // launched, without waiting for it to finish.
            this.runUpdater();
            this.fireUpdateEnded();

        } catch (UpdateException ex) {
            this.fireErrorOccurred(ex);
        }
    }

    /**
     * Downloads the server's file list into memory and parses it into Metafile entries appended to
     * serverMetafiles.
     */
    private void getMetafilesFromServer() throws UpdateException {
        Message buffer = null;
        try {
            ServerBinData x = new ServerBinData();
            x.setSource(ServerProtocol.BinDataType.FILELIST, "");
            x.setDestinationToBuffer();
            x.download();
            byte[] b = x.getBuffer();
            // The Message buffer is allocated five bytes larger than the downloaded payload before
            // putBin copies the bytes in.
            buffer = new Message(b.length + 4 + 1);
            buffer.putBin(b);
        } catch (Exception e) {
            throw new UpdateException(Common.getStr(
                    "AutoUpdate.Error.Server.FailedToDownloadFilelist", e
                            .toString()));
        }

        try {
            // Parse failures become a generic read-message error; the cause of the exception is
            // not kept.
            serverMetafiles.addAll(Metafile.deserialize(buffer));
        } catch (Exception e) {
            throw new UpdateException(Common
                    .getStr("AutoUpdate.Error.Server.ReadMessage"));
        }
    }

    /**
     * Прочитать список префиксов из списка файлов
     */
    private ArrayList<Prefix> getPrefixes() throws UpdateException {
        // Reads the installed files.txt; each usable line is a type field and a path prefix
        // separated by one tab.
        ArrayList<Prefix> prefixes = new ArrayList<Prefix>();
        String fileName = this.getInstallationDir() + File.separator + "gui"
                + File.separator + "spnx-update" + File.separator + "files.txt";
        // A missing or unreadable files.txt ends the run through the UpdateException from the
        // reader.
        UpdateFileTool.BufferedReaderEx reader = new UpdateFileTool.BufferedReaderEx(fileName, "UTF-8");
        while(true) {
            String line = reader.readLine();
            if (line == null) break;
            // Отрезать комментарий
            line = line.trim();
            // Text after the first '#' is dropped, so a line holding only a comment becomes empty
            // and is skipped by the field count check.
            int commentPos = line.indexOf("#");
            if (commentPos != -1)
                line = line.substring(0, commentPos);
            // Проверка количества
            String[] strings = line.split("\t");
            // Lines that do not split into exactly two tab-separated fields are skipped, as are
            // lines whose first field matches neither prefix type.
            if (strings.length != 2) continue;
            // Какой тип
            if (strings[0].startsWith(Prefix.PrefixType.SERVER_PREFIX.getPrefixTypeString()))
                prefixes.add(new Prefix(Prefix.PrefixType.SERVER_PREFIX, strings[1]));
            else if (strings[0].startsWith(Prefix.PrefixType.LOCAL_PREFIX.getPrefixTypeString()))
                prefixes.add(new Prefix(Prefix.PrefixType.LOCAL_PREFIX, strings[1]));
        }
        reader.close();
        return prefixes;
    }

    /**
     * Downloads one server entry into the files folder, keeping the entry's relative name as its
     * path there.
     */
    private void getFileFromServer(Metafile file) throws UpdateException {
        String filesDirName = this.getUpdateDir() + File.separator + "files";

        // The server-supplied name is resolved canonically and must stay inside the files folder,
        // so a name such as "..\x" is refused.
        File fileToUpdate = this.resolveInsideDir(filesDirName, file.getName());

        // Размер -1 означает каталог
        if (file.getSize() == -1) {
            // Directory entries are only created locally; nothing is downloaded for them.
            UpdateFileTool.createDir(fileToUpdate.getPath());
            return;
        }

        // Parent folders are created first because the download writes straight to the target
        // path.
        UpdateFileTool.createDir(fileToUpdate.getParent());

        try {
            ServerBinData x = new ServerBinData();
            x.setSource(ServerProtocol.BinDataType.FILE, file.getName());
            // Any failure, including a server-side error during download, becomes a
            // FailedToDownloadFile error that carries the exception text.
            x.setDestinationToFile(fileToUpdate.getCanonicalPath());
            x.download();
        } catch (Exception e) {
            throw new UpdateException(Common.getStr(
                    "AutoUpdate.Error.Server.FailedToDownloadFile", e
                            .toString()));
        }
    }

    /**
     * Возвращает файл name внутри каталога baseDirName
     */
    private File resolveInsideDir(String baseDirName, String name) throws UpdateException {
        // Canonical forms remove "." and ".." segments, so the prefix check below compares real
        // locations.
        File base;
        File target;
        try {
            base = new File(baseDirName).getCanonicalFile();
            target = new File(base, name).getCanonicalFile();
        } catch (IOException e) {
            throw new UpdateException(e, Common.getStr(
                    "AutoUpdate.Error.FileTool.File.RelativePath", name, baseDirName));
        }
        // The separator is appended so that a sibling like "files2" does not pass as inside
        // "files", and a name that resolves to the base folder itself is rejected.
        if (!target.getPath().startsWith(base.getPath() + File.separator))
            throw new UpdateException(Common.getStr(
                    "AutoUpdate.Error.FileTool.File.RelativePath", name, baseDirName));
        return target;
    }

    /**
     * Возвращает локаль сервера в двухбуквенном обозначении
     */
    private String getServerLocale() throws UpdateException {
        // Reads the server's gui\locale.ini into memory and takes its "language" property.
        byte[] buffer = null;
        try {
            ServerBinData x = new ServerBinData();
            // A download failure aborts the update, whereas a file that does not parse as
            // properties simply falls through to the default below.
            x.setSource(ServerProtocol.BinDataType.FILE, "gui"
                    + File.separator + "locale.ini");
            x.setDestinationToBuffer();
            x.download();
            buffer = x.getBuffer();
        } catch (Exception e) {
            throw new UpdateException(Common.getStr(
                "AutoUpdate.Error.Server.FailedToDownloadFile", e.toString()));
        }

        Properties xLocaleProperties = new Properties();
        try{
            ByteArrayInputStream is = new ByteArrayInputStream(buffer);
            xLocaleProperties.load(is);
            is.close();
        } catch (IOException e) {
        }
        // If the key is absent the result is "ru"; a present but empty value is returned as "",
        // which createInstructions replaces with the client language.
        String sLanguage = (String) xLocaleProperties.get("language");
        if (sLanguage == null)
            sLanguage = "ru";

        return sLanguage;
    }

    /**
     * Recursively collects absolute paths of every file and directory under dirName, parents
     * before their contents; nested limits the depth.
     */
    private void getAbsoluteFileNames(String dirName, ArrayList<String> fileNames,
            int nested) throws UpdateException {
        // Starting from 32, reaching zero means the tree is more than 32 levels deep, which is
        // reported as file system corruption.
        if (nested == 0)
            throw new UpdateException(Common
                    .getStr("AutoUpdate.Error.FileSystemCorrupted"));
        File dir = new File(dirName);
        // A missing folder (or a plain file) contributes nothing, so callers get an empty list
        // rather than an error.
        if (!dir.isDirectory())
            return;
        File[] files = dir.listFiles();
        for (File file : files) {
            String fileName = file.getAbsolutePath();
            // Any single file larger than 2147483648 bytes (2 GiB) stops the whole scan with an
            // error.
            if (file.isFile() && file.length() > 2147483648L)
                throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.Large", fileName));
            fileNames.add(fileName);
            if (file.isDirectory())
                this.getAbsoluteFileNames(file.getAbsolutePath(), fileNames, nested - 1);
        }
    }

    /**
     * Создать список инструкций для spnx-update: Option, строки из UnReg.txt,
     * Delete, File, строки из Reg.txt и WriteRegStr.
     * 
     * @throws UpdateException
     */
    private ArrayList<String> createInstructions() throws UpdateException {
        // The instruction order matters to the updater: options, UnReg.txt lines, Delete, File,
        // Reg.txt lines, then registry writes.
        ArrayList<String> instructions = new ArrayList<String>();

        // Добавить локаль сервера
        String serverLocale = this.getServerLocale();
        // Example: locale.ini with "language=" yields "", so the client's language is used
        // instead.
        if (serverLocale == null || serverLocale.length() < 1)
            serverLocale = Common.getLanguage(); // Если не определили локаль
                                                 // сервера, возьмём локаль
                                                 // клиента.
        instructions.add("Option\tlocale\t" + serverLocale);

        // Прочитать файл UnReg.txt и закинуть его содержимое в list.
        instructions.add("Option\ttargetRoot\t" + this.getInstallationDir());
        // UnReg.txt comes from the currently installed updater folder, so its lines reflect the
        // old version.
        UpdateFileTool.BufferedReaderEx reader = new UpdateFileTool.BufferedReaderEx(this.getInstallationDir() + File.separator
                + "gui" + File.separator + "spnx-update" + File.separator
                + "UnReg.txt", "UTF-8");
        while (true) {
            String line = reader.readLine();
            if (line == null) break;
            instructions.add(line);
        }
        reader.close();

        // Исключить файлы с локальными префиксами
        ArrayList<String> fileNames= new ArrayList<String>();
        // Collects every installed file and folder, then turns the paths into paths relative to
        // the installation folder, such as "gui\jre\bin".
        this.getAbsoluteFileNames(this.getInstallationDir(), fileNames, 32);
        // Relies on getInstallationDir using backslashes so the absolute paths from the scan start
        // with it exactly.
        this.getRelativePaths(fileNames, this.getInstallationDir());
        ArrayList<String> localFileNames = new ArrayList<String>();
        // Only LOCAL_PREFIX entries affect deletion here; paths under them are kept on the client.
        ArrayList<Prefix> prefixes = this.getPrefixes();
        // Matching is a plain string prefix test, so a prefix "gui\a" also protects "gui\abc".
        for (String s: fileNames)
            for (Prefix p: prefixes)
                if (s.startsWith(p.getName()) && p.getType() == Prefix.PrefixType.LOCAL_PREFIX)
                    localFileNames.add(s);
        // removeAll drops every occurrence, so a path matching several local prefixes is handled
        // correctly.
        fileNames.removeAll(localFileNames);

        // Исключить файлы, которые есть на сервере
        ArrayList<String> serverFileNames = new ArrayList<String>();
        // Server entries with flag bit 1 set are counted only when the server is installed;
        // otherwise the client copies of those files are scheduled for deletion.
        for (Metafile f: this.serverMetafiles)
            // Файлы сервера учитываются, только если сервер установлен.
            if ((f.getFlags() & 1) != 1 || this.isServerInstalled())
                serverFileNames.add(f.getName());
        // Whatever remains exists locally, is not protected by a local prefix, and is absent from
        // the server list; each becomes a Delete instruction.
        fileNames.removeAll(serverFileNames);

        // Остальные файлы удалить
        for (String fileName : fileNames)
            instructions.add("Delete\t" + fileName);

        // теперь обработать файлы с флагом NeedUpdate
        for (Metafile f : this.serverMetafiles)
            if (f.getNeedUpdate())
                instructions.add("File\t" + f.getName());

        // Прочитать файл Reg.txt из папки files, закинуть содержимое в list..
        reader = new UpdateFileTool.BufferedReaderEx(this.getUpdateDir() + File.separator + "files"
                + File.separator + "gui" + File.separator + "spnx-update"
                + File.separator + "Reg.txt", "UTF-8");
        while (true) {
            String line = reader.readLine();
            if (line == null)
                break;
            instructions.add(line);
        }
        reader.close();

        // Записать в реестр новые версию и заголовок
        String updatedDisplayName = Common.getOEMString("SystemNameEn") + " "
                + this.versionToUpdate;
        // The registry values are written through the updater, after all file operations, so the
        // displayed name and version change only when the instructions reach their end.
        instructions
                .add("WriteRegStr\tHKEY_LOCAL_MACHINE\tSoftware\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\ACS Sphinx"
                        + "\tDisplayName\tREG_SZ\t" + updatedDisplayName);
        instructions
                .add("WriteRegStr\tHKEY_LOCAL_MACHINE\tSoftware\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\ACS Sphinx"
                        + "\tDisplayVersion\tREG_SZ\t" + this.versionToUpdate);

        return instructions;
    }

    /**
     * Копировать файл
     */
    private void copyFileToFile(File inputFile, File outputFile) throws UpdateException {
        // Directories are recreated rather than copied, which lets callers pass the mixed file and
        // folder lists from getAbsoluteFileNames.
        if (inputFile.isDirectory()) {
            UpdateFileTool.createDir(outputFile);
            return;
        }

        UpdateFileTool.FileChannelEx inputChannel = new UpdateFileTool.FileChannelEx(
                new UpdateFileTool.FileInputStreamEx(inputFile));
        // The parent folder and an empty target file are created before the output stream opens;
        // false means the stream overwrites rather than appends.
        UpdateFileTool.createDir(outputFile.getParent());
        UpdateFileTool.createFile(outputFile);
        UpdateFileTool.FileChannelEx outputChannel = new UpdateFileTool.FileChannelEx(
                new UpdateFileTool.FileOutputStreamEx(outputFile, false));
        // Channels are closed only after a successful transfer; an exception from transferFrom
        // propagates to run.
        outputChannel.transferFrom(inputChannel);
        inputChannel.close();
        outputChannel.close();
    }

    /**
     * Скопирует jre из папки клиента в папку обновления, затем скопирует туда
     * jre с сервера.
     */
    private void copyJre() throws UpdateException {
        // Builds <update dir>\jre from the client's JRE, overlaid with any JRE files the server
        // just delivered.
        ArrayList<String> clientJreFiles = new ArrayList<String>();
        String clientJreDir = this.getInstallationDir() + File.separator
                + "gui" + File.separator + "jre";
        String updateFilesJreDir = this.getUpdateDir() + File.separator
                + "files" + File.separator + "gui" + File.separator + "jre";
        // Получить список абсолютных путей к файлам внутри папки \\gui\\jre\\
        this.getAbsoluteFileNames(clientJreDir, clientJreFiles, 32);
        this.getRelativePaths(clientJreFiles, clientJreDir);

        ArrayList<String> updateJreFiles = new ArrayList<String>();
        this.getAbsoluteFileNames(updateFilesJreDir, updateJreFiles, 32);
        this.getRelativePaths(updateJreFiles, updateFilesJreDir);

        // Both lists are relative to their own roots, so removeAll leaves only client files the
        // server did not supply.
        clientJreFiles.removeAll(updateJreFiles);

        String updateJreDirStr = this.getUpdateDir() + File.separator + "jre";
        File updaterJreDir = new File(updateJreDirStr);
        // The target folder is created even when both lists are empty.
        UpdateFileTool.createDir(updaterJreDir);
        // Теперь в clientJreFiles хранятся файлы, которые нужно скопировать
        for (String fn : clientJreFiles) {
            File inputFile = new File(clientJreDir + File.separator + fn);
            File outputFile = new File(updateJreDirStr + File.separator + fn);
            copyFileToFile(inputFile, outputFile);
        }

        // Заменить файлами, полученными с сервера.
        for (String fn : updateJreFiles) {
            // Server files are copied last, so for any path present in both sources the server
            // version is what ends up in the staged JRE.
            File inputFile = new File(updateFilesJreDir + File.separator + fn);
            File outputFile = new File(updateJreDirStr + File.separator + fn);
            copyFileToFile(inputFile, outputFile);
        }
    }

    /**
     * Скопировать spnx-update
     */
    private void copyUpdater() throws UpdateException {
        // Same merge as copyJre, but the result goes straight into the update folder root, next to
        // Instructions.txt.
        ArrayList<String> clientUpdaterFiles = new ArrayList<String>();
        String clientUpdaterDir = this.getInstallationDir() + File.separator
                + "gui" + File.separator + "spnx-update";
        String updateFilesUpdaterDir = this.getUpdateDir() + File.separator
                + "files" + File.separator + "gui" + File.separator
                + "spnx-update";
        // Получить список абсолютных путей к файлам внутри папки \\gui\\spnx-update\\
        this.getAbsoluteFileNames(clientUpdaterDir, clientUpdaterFiles, 32);
        this.getRelativePaths(clientUpdaterFiles, clientUpdaterDir);

        ArrayList<String> updateUpdaterFiles = new ArrayList<String>();
        this.getAbsoluteFileNames(updateFilesUpdaterDir, updateUpdaterFiles, 32);
        this.getRelativePaths(updateUpdaterFiles, updateFilesUpdaterDir);

        // Leaves only updater files the server did not replace; the server's versions are copied
        // afterwards and win.
        clientUpdaterFiles.removeAll(updateUpdaterFiles);


        // Теперь в clientUpdaterFiles хранятся файлы, которые нужно скопировать
        for (String fn: clientUpdaterFiles) {
            File inputFile = new File(clientUpdaterDir + File.separator + fn);
            // Example: "spnx-update.exe" from gui\spnx-update lands as <update
            // dir>\spnx-update.exe, the path runUpdater executes.
            File outputFile = new File(this.getUpdateDir() + File.separator + fn);
            copyFileToFile(inputFile, outputFile);
        }

        // Заменить файлами, полученными с сервера.
        for (String fn: updateUpdaterFiles) {
            File inputFile = new File(updateFilesUpdaterDir + File.separator + fn);
            File outputFile = new File(this.getUpdateDir() + File.separator + fn);
            copyFileToFile(inputFile, outputFile);
        }
    }

    /**
     * Удалить все файлы из папки .sphinxclient/spnx-update
     */
    public static boolean clearUpdateDir() {
        // Must point to the same folder as getUpdateDir; it is static so runUpdate can call it
        // before any Updater exists.
        File updateDir = new File(Common.getUserHomePath() + File.separator
                + ".sphinxclient" + File.separator + "spnx-update");
        // A missing folder counts as already clear; a plain file at that path returns false
        // without being removed.
        if (!updateDir.exists())
            return true;
        if (!updateDir.isDirectory())
            return false;

        // The folder itself is deleted too, so callers must recreate it before staging new files.
        if (!deleteFile(updateDir))
            return false;

        return true;
    }

    /**
     * Удалить файл или рекурсивно удалить папку
     */
    private static boolean deleteFile(File file) {

        // if file doesn't exist, then return
        if (!file.exists())
            return true;

        // if it's a directory, then delete all files and folders
        // in this directory
        if (file.isDirectory()) {
            // Children are removed first because File.delete fails on a non-empty directory.
            for (File f : file.listFiles())
                deleteFile(f);
        }

        // The result reflects only this entry's own delete, which also fails if any child could
        // not be removed.
        if (!file.delete())
            return false;

        return true;
    }

    /**
     * Запустить spnx-update.exe
     */
    private void runUpdater() throws UpdateException {
        try {
            // The executable path is passed as a single array element, so a home folder with
            // spaces does not need quoting.
            Runtime.getRuntime().exec(new String[] { this.getUpdateDir() + File.separator + "spnx-update.exe" });
        } catch (IOException ex) {
            throw new UpdateException(ex, Common.getStr("AutoUpdate.Error.Updater.Exec"));
        }
    }

    private void writeInstructionsToFile(ArrayList<String> instructions) throws UpdateException {
        // The file is created fresh and written in UTF-8, one instruction per line, in list order.
        File instructionsFile = new File(this.getUpdateDir() + File.separator + "Instructions.txt");
        UpdateFileTool.createFile(instructionsFile);
        UpdateFileTool.BufferedWriterEx writer = new UpdateFileTool.BufferedWriterEx(instructionsFile, "UTF-8", false);
        for (String instruction : instructions) {
            writer.write(instruction);
            writer.newLine();
        }
        writer.close();
    }

    /**
     * Полное название папки для обновления
     */
    private String getUpdateDir() {
        // Per-user staging folder under the home directory; the files, jre and instruction outputs
        // all live below it.
        return Common.getUserHomePath() + File.separator + ".sphinxclient" + File.separator + "spnx-update";
    }

    public static String getInstallationDir() {
        // The debug setting, when non-empty, replaces the detected installation root entirely.
        String r = Configuration.get().getValue("AutoUpdateDebug.RootPath");
        if (r == null || r.length() < 1) {
            r = Common.getRootPath();
            // replaceAll takes a regex and a replacement string, so "\\\\" inserts a single
            // backslash; example "C:/Prog/App" becomes "C:\Prog\App".
            r = r.replaceAll("/", "\\\\");
        }
        return r;
    }

    /**
     * Сравнение версий
     */
    public static int compareVersions(String versionFromGuiJar, String versionFromServer) {
        // Преобразовать строку версии к массиву версий (последний компонент, номер билда, не учитывается)
        String[] strings = versionFromGuiJar.split("\\.");
        // Only numeric components are accepted; a non-numeric part throws NumberFormatException
        // out of this method.
        ArrayList<Integer> guiVersion = new ArrayList<Integer>();
        for (int i = 0; i < strings.length - 1; i++)
            guiVersion.add(Integer.parseInt(strings[i]));
        // Аналогично с версией сервера
        strings = versionFromServer.split("\\.");
        ArrayList<Integer> serverVersion = new ArrayList<Integer>();
        for (int i = 0; i < strings.length - 1; i++)
            serverVersion.add(Integer.parseInt(strings[i]));
        // Если массивы не равны по длине, добавим в начало нули, пока не станут равны
        while (serverVersion.size() < guiVersion.size())
            serverVersion.add(0, new Integer(0));
        while (guiVersion.size() < serverVersion.size())
            guiVersion.add(0, new Integer(0));
        // Сравниваем массивы поэлементно
        for (int i = 0; i < guiVersion.size(); i++)
            if (!guiVersion.get(i).equals(serverVersion.get(i)))
                return (guiVersion.get(i) - serverVersion.get(i));
        // Версии одинаковые
        return 0;
    }

    /**
     * Rewrites each path in place, removing relativeTo and the separator after it; example
     * "C:\App\gui\x.dll" relative to "C:\App" becomes "gui\x.dll".
     */
    private void getRelativePaths(ArrayList<String> paths, String relativeTo) throws UpdateException {
        for (int i = 0; i < paths.size(); i++) {
            String s = paths.get(i);

            // нужно, чтобы входящий путь начинался с relativeTo
            int pos = s.indexOf(relativeTo);
            // indexOf must be exactly 0, meaning the path starts with relativeTo; otherwise the
            // update stops with an error.
            if (pos != 0)
                throw new UpdateException(Common.getStr("AutoUpdate.Error.FileTool.File.RelativePath", s, relativeTo));
            // The +1 skips the separator that follows relativeTo, which assumes relativeTo has no
            // trailing separator.
            paths.set(i, s.substring(relativeTo.length() + 1));
        }
    }

    /*
     * Проверяет, нужно ли обновление клиента до серверной версии.
     */
    public static boolean isUpdateRequired(String serverVersion) {
        // Пустую строку серверной версии считаем отсутствующей.
        if (serverVersion != null && serverVersion.length() < 1)
            serverVersion = null;

        // Если стоит запрет на обновление клиента, возьмём, что обновление не
        // нужно.
        if (Configuration.get().getValueBoolean(
                "AutoUpdateDebug.DisableAutoUpdate"))
            return false;

        // Обновление только для Windows, поэтому не апдейтиться под
        // линуксом и прочими ОС.
        if (Common.getOsType() != OsType.WINDOWS)
            return false;

        // Checks run in order: empty version becomes null, the disable switch, the OS check, the
        // server-version override, the client version, then the comparison.
        String softwareVersionFromServer = null;

        // Версия из конфига (для отладки) имеет приоритет над версией с сервера.
        String softwareVersionFromServerDebug = Configuration.get().getValue("AutoUpdateDebug.ForceServerVersion");
        if (softwareVersionFromServerDebug != null && softwareVersionFromServerDebug.length() > 0)
            softwareVersionFromServer = softwareVersionFromServerDebug;
        else
            softwareVersionFromServer = serverVersion;
        // Если версии нет, то не апдейтим клиент.
        if (softwareVersionFromServer == null)
            return false;

        // 1) Получаем версию клиента
        String softwareVersionFromGuiJar = Configuration.get().getValue("AutoUpdateDebug.ForceClientVersion");
        // Forcing a client version also skips the registry consistency check below.
        if (softwareVersionFromGuiJar == null) {
            softwareVersionFromGuiJar = Main.getVersionStr();
            // 1а) Сверяем версию из jar'a с версией из реестра и падаем, если они не совпадают.
            if (!Configuration.get().getValueBoolean("AutoUpdateDebug.SuppressRegistryReads")) {
                // A registry read failure is logged and reported as fatal; the comparison below
                // then sees a null registry value.
                String softwareVersionFromRegistry = null;
                try {
                    softwareVersionFromRegistry = RegistryTool.get().readRegistryValueAsString("DisplayVersion");
                } catch (RegistryTool.RegistryException ex) {
                    Common.logException(ex);
                    Common.fatalErrorNoOwner(ex.getInfo());
                }
                // The jar version must match the registry DisplayVersion exactly as a string,
                // including its build number.
                if (!softwareVersionFromGuiJar.equals(softwareVersionFromRegistry))
                    Common.fatalErrorNoOwner(Common.getStr("AutoUpdate.Error.DifferentSoftwareVersions",
                            softwareVersionFromGuiJar, softwareVersionFromRegistry));
            }
        }

        // 2) Сравниваем с серверной версией.
        if (compareVersions(softwareVersionFromGuiJar, softwareVersionFromServer) < 0)
            return true; // если меньше - нужно

        // Equal versions, or a client newer than the server, need no update; only the build number
        // differing also counts as equal.
        return false; // обновление не требуется.
    }

    /**
     * Производит обновление до версии serverVersion
     *
     * @param serverVersion
     */
    public static void runUpdate(String serverVersion) {
        // Перед началом обновления нужно очистить папку обновления
        Updater.clearUpdateDir();

        // Подключаемся, создаём интерфейс окна и запускаем его.
        ServerResult r = Server.get().connectUpdate();
        // The update folder is cleared before connecting, so a failed connection still leaves it
        // empty.
        if (r == ServerResult.OK) {
            String softwareVersionFromServer = null;
            // Applies the same server-version override as isUpdateRequired, so the version shown
            // and written matches the one that was checked.
            String softwareVersionFromServerDebug = Configuration.get().getValue("AutoUpdateDebug.ForceServerVersion");
            if (softwareVersionFromServerDebug != null && softwareVersionFromServerDebug.length() > 0)
                softwareVersionFromServer = softwareVersionFromServerDebug;
            else
                softwareVersionFromServer = serverVersion;
            // execute drives the update window for the whole session; only after it returns is the
            // connection closed.
            UpdateFrame updateFrame = new UpdateFrame(softwareVersionFromServer);
            updateFrame.execute();
            // The process exits with status 0 after disconnecting, leaving the launched updater to
            // replace the files.
            Server.get().disconnectUpdate();
            Common.exit(0);
        } else
            Common.errorNoOwner(r.getMsgText());
    }

}
