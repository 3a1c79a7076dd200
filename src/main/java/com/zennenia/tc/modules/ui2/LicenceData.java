/*
 * Holds the licence state reported by the server and turns it into a licence request package.
 * blockingRequest sends one query, and extract fills the public fields from the reply in a fixed
 * order. createReq zips those fields, plus caller-supplied key=value fields, into an in-memory
 * archive, and save writes that archive to disk. The static helpers parse licence text made of
 * key=value lines, and is tests bits of status against the STATUS_ constants.
 */
package com.zennenia.tc.modules.ui2;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerInfo;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.vccommon.LicenceFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class LicenceData {
    /**
     * Each constant is a single bit combined into status; status 5, for example, means
     * HASP_CONNECTED and FILE_EXISTS, so is(4) is true and is(2) is false.
     */
    public static final int STATUS_HASP_CONNECTED = 1;
    public static final int STATUS_HASP_USED = 2;
    public static final int STATUS_FILE_EXISTS = 4;
    public static final int STATUS_FILE_IS_BOUND_TO_HASP = 8;
    public static final int STATUS_FILE_IS_BOUND_TO_SYSID = 16;
    public static final int STATUS_FILE_IS_BOUND_TO_THISPC = 32;
    public static final int STATUS_FILE_USED = 64;
    public static final int STATUS_FREE_USED = 128;
    public static final int STATUS_SWDEMO_USED = 256;
    public static final int STATUS_HASP_OBSOLETE = 512;
    public static final int STATUS_FILE_OBSOLETE = 1024;
    public static final int STATUS_FILE_UNBOUND_DONE = 2048;
    public static final int STATUS_FILE_EXPIRED = 4096;
    public static final int STATUS_PACKAGE_USED = 8192;
    public static final int STATUS_PACKAGE_INVALID = 16384;
    
    public int status;
    public String haspData;
    public String fileData;
    public String freeData;
    public String effectiveData;
    public String normalizedData;
    public byte[] sysId;
    public String rawSysId;
    public byte[] installationProof;
    public String licenceTxt;

    public LicenceData() {
    }
    
    /**
     * Reads a length-prefixed byte block; a buffer that ends too early throws EndOfBufferException
     * to the caller.
     */
    private byte[] extractArr(Message m) throws Message.EndOfBufferException {
        int len = m.extractInt();
        return m.extractBin(len);
    }

    private String extractStr(Message m) throws Message.EndOfBufferException {
        return Common.bytesToStr(extractArr(m));
    }
    
    /**
     * Like extractArr, but the block is passed through ServerInfo.dcLicData before it is returned.
     */
    private byte[] extractEnc(Message m) throws Message.EndOfBufferException {
        int len = m.extractInt();
        byte b[] = m.extractBin(len);
        return ServerInfo.dcLicData(b);
    }
    
    private String extractEncStr(Message m) throws Message.EndOfBufferException {
        return Common.bytesToStr(extractEnc(m));
    }
    
    /**
     * Any exception, including a reply too short for extract, is printed and turned into false.
     */
    public boolean blockingRequest() {
        try {
            Message request = new Message();
            request.putRequestHeader(260);
            request.putInt(1);
            
            Message reply = ServerRequestor.request(request, 3000);
            // extract assigns fields one at a time, so a reply that ends early leaves the earlier
            // fields updated and the later ones unchanged.
            extract(reply);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The reads follow a fixed order: status, five strings, sysId, rawSysId, installationProof and
     * licenceTxt. Reordering them would misread every later field.
     */
    public void extract(Message reply) throws Message.EndOfBufferException {
        status = reply.extractInt();
        haspData = extractStr(reply);
        fileData = extractStr(reply);
        freeData = extractStr(reply);
        effectiveData = extractStr(reply);
        normalizedData = extractStr(reply);
        sysId = extractArr(reply);
        rawSysId = extractEncStr(reply);
        installationProof = extractArr(reply);
        licenceTxt = extractStr(reply);
    }

    /**
     * Builds a zip in memory with one entry per text field. rsi.bin holds rawSysId passed through
     * ServerInfo.ecLicData, and misc.txt holds status, hex sysId and hex installationProof plus
     * the custom fields. Any exception drops the partial archive and returns null, which callers
     * treat as failure.
     */
    public byte[] createReq(Map<String, String> customFields) {
        ByteArrayOutputStream byteArrayOs = null;
        try {
            byteArrayOs = new ByteArrayOutputStream();
            ZipOutputStream out = new ZipOutputStream(byteArrayOs);

            ZipEntry e = new ZipEntry("fileData.txt");
            out.putNextEntry(e);
            byte b[] = Common.strToBytes(fileData);
            out.write(b, 0, b.length);
            out.closeEntry();

            e = new ZipEntry("haspData.txt");
            out.putNextEntry(e);
            b = Common.strToBytes(haspData);
            out.write(b, 0, b.length);
            out.closeEntry();
            
            e = new ZipEntry("freeData.txt");
            out.putNextEntry(e);
            b = Common.strToBytes(freeData);
            out.write(b, 0, b.length);
            out.closeEntry();
            
            e = new ZipEntry("normalizedData.txt");
            out.putNextEntry(e);
            b = Common.strToBytes(normalizedData);
            out.write(b, 0, b.length);
            out.closeEntry();
            
            e = new ZipEntry("effectiveData.txt");
            out.putNextEntry(e);
            b = Common.strToBytes(effectiveData);
            out.write(b, 0, b.length);
            out.closeEntry();
            
            e = new ZipEntry("rsi.bin");
            out.putNextEntry(e);
            b = ServerInfo.ecLicData(Common.strToBytes(rawSysId));
            out.write(b, 0, b.length);
            out.closeEntry();

            StringBuilder sb = new StringBuilder();
            sb.append("status=").append(status).append("\n");
            sb.append("si=").append(Common.binToHex(sysId)).append("\n");
            sb.append("ip=").append(Common.binToHex(installationProof)).append("\n");
            // Custom fields become key=value lines in the map's iteration order; a null map adds
            // nothing.
            if(customFields != null) {
                for(String key : customFields.keySet()) {
                    String value = customFields.get(key);
                    sb.append(key).append("=").append(value).append("\n");
                }
            }
            e = new ZipEntry("misc.txt");
            out.putNextEntry(e);
            b = Common.strToBytes(sb.toString());
            out.write(b, 0, b.length);
            out.closeEntry();

            e = new ZipEntry("licence.cfg");
            out.putNextEntry(e);
            b = Common.strToBytes(licenceTxt);
            out.write(b, 0, b.length);
            out.closeEntry();
            
            // Closing the zip stream writes its closing directory, so the buffer is read only
            // afterwards.
            out.close();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }

        if(byteArrayOs == null)
            return null;
        else
            return byteArrayOs.toByteArray();
    }
    
    /**
     * Writes the licence request (createReq) to the file; false if it could not be built or
     * written.
     */
    public boolean save(File file, Map<String, String> customFields) {
        byte[] data = createReq(customFields);
        if (data == null)
            return false;
        try {
            // With no open options, Files.write creates the file or replaces the contents of an
            // existing one.
            Files.write(file.toPath(), data);
            return true;
        } catch (IOException e) {
            Common.logException(e);
            return false;
        }
    }

    // **********************************  STATIC STUFF  *****************************************
    
    private static HashMap<String, String> parseLicence(String data) {
        HashMap<String, String> r = new HashMap<>();
        String sa[] = data.split("\n");
        for(String s : sa) {
            String pair[] = s.split("=");
            if(pair.length != 2) continue;
            r.put(pair[0], pair[1]);
        }
        return r;
    }
    
    /**
     * A missing, empty or 0 LicenceNumber yields the localized placeholder text instead of a
     * number.
     */
    static String getHumanReadableLicenceNumber(String data) {
        HashMap<String, String> map = parseLicence(data);
        String number = map.get("LicenceNumber");
        if(number == null || number.length() <= 0 || "0".equals(number)) {
            return Common.getStr("common.noInBrackets");
        }
        else {
            return number;
        }
    }
    
    static String getParam(String data, String param) {
        HashMap<String, String> map = parseLicence(data);
        return map.get(param);
    }
    
    /**
     * Formatting is left to LicenceFormatter, which is built from the parsed key=value map.
     */
    static String getHumanReadableLicence(String data) {
        HashMap<String, String> map = parseLicence(data);
        LicenceFormatter licenceFormatter = new LicenceFormatter(map);
        return licenceFormatter.getFormattedLicence();
    }
    
    /**
     * True when any bit of flag is set in status, so a mask such as 3 matches if either of its
     * bits is present.
     */
    public boolean is(int flag) {
        return (status & flag) != 0;
    }
}
