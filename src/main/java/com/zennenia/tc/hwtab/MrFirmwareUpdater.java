/*
 * Lets the user pick a firmware ZIP package for a reader and sends the matching image to the
 * server in three request stages. chooseAndSendMrFirmware opens the archive, stores the reader's
 * vendor code, model number, firmware version and address in a static instance, then starts the
 * dialog. progressProcess reads meta.json, refuses newer package formats and checks an RSA
 * signature over the metadata and images. It then picks the image whose revisions match the reader
 * and sends a new request, the data in packets and an end request. Each send blocks in sendRequest
 * until onReplyReceived or onReplyTimedout wakes it, and a NOT_OK reply or a timeout stops the
 * later stages.
 */
package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hwtab.confedit.dto.ReaderInfo;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class MrFirmwareUpdater extends ProgressDialog implements ServerReplyListener {
  /**
   * Last dialog created by chooseAndSendMrFirmware; each call replaces it.
   */
  private static MrFirmwareUpdater instance;
  private static final int PACKET_SIZE = 8000;
  /**
   * Milliseconds given to the server call, also used as the wait deadline in sendRequest.
   */
  private static final int MESSAGE_TIMEOUT = 5000;
  private int deviceId;
  private int portNumber;
  String vendorCode = null;
  String modelNumber = null;
  short firmwareVersion = 0;
  private byte[] firmWare;
  private ZipFile zipFile;
  /**
   * Set by onReplyReceived; sendRequest clears it before waiting and stops waiting once it is set.
   */
  private boolean haveResponse;

  /**
   * Stage codes written right after the header of request 400.
   */
  private static class RequestType {
    static int NEW_REQUEST = 0;
    static int DATA_TRANSFER = 1;
    static int END_REQUEST = 2;
  }

  /**
   * Codes read as the first int of a server reply.
   */
  private static class ReplyCode {
    static int OK = 0;
    static int NOT_OK = 1;
  }

  /**
   * Error codes sent after NOT_OK, looked up by ordinal; toString gives the localized text for the
   * log.
   */
  enum ErrorCode {
    UNKNOWN,
    REQUEST_NOT_FOUND,
    UNKNOWN_REQUEST;

    @Override
    public String toString() {
      return Common.getStr("FirmwareSender.ErrorCode." + name());
    }
  }

  public static synchronized void chooseAndSendMrFirmware(
      ReaderInfo info, int deviceId, int port
  ) {
    // Cancelling the chooser ends without any dialog; a reader without a vendor code is refused
    // with IllegalStateException, but only after a file was picked.
    JFileChooser fileChooser = new JFileChooser();
    if (fileChooser.showOpenDialog(MainWindow.get()) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    File firmWares = fileChooser.getSelectedFile();
    if (info.vendorCode() == null) {
      throw new IllegalStateException("OsdpDevice is incorrect");
    }
    try {
      // If the file cannot be opened as a ZIP, an error is shown and nothing is sent.
      instance = new MrFirmwareUpdater(MainWindow.get(), Common.getStr("ProgressDialog.Log.Title"));
      instance.zipFile = new ZipFile(firmWares);
    } catch (IOException e) {
      Common.error(MainWindow.get(), Common.getStr("MrFirmwareUpdater.isNotZip"));
      return;
    }
    instance.vendorCode = info.vendorCode();
    // A reader with no reported firmware version is matched as version 0.
    instance.firmwareVersion = info.firmwareVersion() != null ? info.firmwareVersion().shortValue() : 0;
    instance.modelNumber = info.modelNumber();
    instance.deviceId = deviceId;
    instance.portNumber = port;
    // Every field that progressProcess and the send methods read is set before start.
    instance.start();
  }

  private MrFirmwareUpdater(JFrame ownerFrame, String title) {
    super(ownerFrame, title);
    setCancelable(false, Common.getStr("MrFirmwareUpdater.closeError"));
    setTextFieldVisible(true);
  }

  @Override
  public void onReplyReceived(Message message) {
    // Any reply, even one with an unknown code, sets haveResponse; OK and NOT_OK also wake the
    // waiting sender at once, while other codes let it finish its current wait and then leave the
    // loop.
    haveResponse = true;
    try {
      int replyCode = message.extractInt();
      if (replyCode == ReplyCode.OK) {
        synchronized (this) {
          notify();
        }
        return;
      }
      if (replyCode == ReplyCode.NOT_OK) {
        // The int after NOT_OK is an ErrorCode ordinal; the error is logged and termination
        // requested so progressProcess skips the remaining stages.
        ErrorCode errorCode = ErrorCode.values()[message.extractInt()];
        addLogLine(errorCode.toString());
        requestTermination();
        synchronized (this) {
          notify();
        }
      }
    } catch (Message.EndOfBufferException exception) {
      Common.logException(exception);
    }
  }

  @Override
  public void onReplyTimedout() {
    // A timeout counts as a failure: it is logged, ends the transfer and wakes the waiting sender.
    addLogLine(Common.getStr("Common.TimedOut"));
    requestTermination();
    synchronized (this) {
      notify();
    }
  }

  @Override
  protected void progressProcess() {
    try {
      // Получение метаданных из ZIP-файла
      setProgressValue(0d);
      clearLog();
      // No request goes out until the signature and the image checks pass; exceptions raised here
      // end in the catch below, which logs a corrupt-file line and requests termination.
      byte[] meta = getDataFromZipFile("meta.json");
      Map<Integer, MrFirmwareInfo> indexMap = getIndexMap(new JSONObject(new String(meta)));
      if (!checkSignature(meta, indexMap)) {
        Common.error(MainWindow.get(), Common.getStr("MrFirmwareUpdater.fileIsCorrupt"));
        return;
      }
      String fwName = getFwFileName(indexMap);
      firmWare = getDataFromZipFile(fwName);
      // An empty image is refused before any request goes out.
      if (firmWare.length == 0) {
        Common.error(MainWindow.get(), Common.getStr("MrFirmwareUpdater.fileIsCorrupt"));
        return;
      }
      setVisibility(true);
      sendNewRequest(); // Этап 1
      addLogLine(Common.getStr("MrFirmwareUpdater.step1"));
      // The step line is logged even when the stage failed; this check then stops the transfer
      // before the next stage.
      if (toBeTerminated()) {
        return;
      }
      sendData(); // Этап 2
      addLogLine(Common.getStr("MrFirmwareUpdater.step2"));
      if (toBeTerminated()) {
        return;
      }
      sendEndRequest(); // Этап 3
      addLogLine(Common.getStr("MrFirmwareUpdater.step3"));
      setProgressValue(100d);
    } catch (Exception e) {
      Common.logException(e);
      addLogLine(Common.getStr("MrFirmwareUpdater.fileIsCorrupt"));
      requestTermination();
    }
  }

  /**
   * The signature in sign.bin covers meta.json followed by the images in index order 0, 1, 2 and
   * so on, stopping at the first missing index; with indexes 0, 1 and 3 only 0 and 1 are hashed.
   * Any failure, including a missing entry, returns false.
   */
  private boolean checkSignature(byte[] meta, Map<Integer, MrFirmwareInfo> indexMap) {
    try {
      String hexPublicKey = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100a8397ff1fc03e573b25909ffd22b2f8092e1f3b873c79a714d6244ef1b0edc9310af77a6946d1d0296b456d916fc4e21eb1e25fe7b06fc257654ada773a325dbf2159f4955a84068a4ca4e0f517049a9953cb9973067f9d5ba47e1481164dfa79e6eef3bd185cee8e396646d4aa2ab430700c09e328f5e8292020723bdc24f083657e2c7f62b2714f98bd3259e8918044cd77a6cd043cf5023b5dda3b5fc03a18d913bf53565838841e879f91010259cb436c2d22c3948563eea111b530f837372fa0898ffef501a206c4532283cefc57816d45156d27bb2ba7e20769578d85539f31ad06f9744f7b6a206055454024d3c35779c53728d7a669d34f8af7fb0e10203010001";
      X509EncodedKeySpec spec = new X509EncodedKeySpec(Common.hexStringToBytes(hexPublicKey));
      PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
      Signature publicSignature = Signature.getInstance("SHA256withRSA");
      publicSignature.initVerify(publicKey);
      publicSignature.update(meta);
      int i = 0;
      while (indexMap.containsKey(i)) {
        publicSignature.update(getDataFromZipFile(indexMap.get(i++).path));
      }
      return publicSignature.verify(getDataFromZipFile("sign.bin"));
    } catch (Exception e) {
      Common.logException(e);
      return false;
    }
  }

  private String getFwFileName(Map<Integer, MrFirmwareInfo> indexMap) throws Exception {
    String result;
    // Only vendor code "000000" with a model number is handled: the model number, parsed as an
    // int, must be in hwRevisions and the reader's firmware version in fwRevisions. The first
    // match in the map's iteration order wins. No match, a non-numeric model number or any other
    // vendor throws, and progressProcess reports that as a corrupt file.
    if("000000".equals(vendorCode) && modelNumber != null) {
      List<MrFirmwareInfo> supportedMrFirmware = indexMap.values().stream()
          .filter(v -> Arrays.stream(v.hwRevisions).anyMatch(hwRevisions -> hwRevisions == Integer.parseInt(modelNumber)) &&
              Arrays.stream(v.fwRevisions).anyMatch(firmwareRevision -> firmwareRevision == firmwareVersion))
          .collect(Collectors.toList());
      if (supportedMrFirmware.isEmpty()) {
        addLogLine(Common.getStr("MrFirmwareUpdater.versionError"));
        throw new Exception("FILE DO NOT CONTAINS FW");
      }
      result = supportedMrFirmware.get(0).path;
    } else {
      throw new Exception("");
    }
    return result;
  }

  private Map<Integer, MrFirmwareInfo> getIndexMap(JSONObject metaFile) throws JSONException {
    Map<Integer, MrFirmwareInfo> result = new HashMap<>();
    // Packages whose serverVersion is above the MR_FIRMWARE_SERVER_VERSION global are refused with
    // an error dialog; with a duplicate index, the entry read last is kept.
    int serverVersion = metaFile.getInt("serverVersion");
    if (serverVersion > Globals.get().getInt("MR_FIRMWARE_SERVER_VERSION")) {
      Common.error(MainWindow.get(),Common.getStr("MrFirmwareUpdater.versionError"));
      throw new JSONException("ERROR VERSION");
    }
    JSONArray firmwaresJson = metaFile.getJSONArray("firmwares");
    for (int i = 0; i < firmwaresJson.length(); i++) {
      JSONObject firmwareJson = firmwaresJson.getJSONObject(i);
      int index = firmwareJson.getInt("index");
      MrFirmwareInfo mrFirmwareInfo = MrFirmwareInfo.fromJSONObject(firmwareJson);
      result.put(index, mrFirmwareInfo);
    }
    return result;
  }

  private byte[] getDataFromZipFile(String fileName) throws IOException {
    ZipEntry entry = zipFile.getEntry(fileName);
    // The whole entry is read into memory using its declared size; a missing entry makes getEntry
    // return null, so the call throws and the callers' catch blocks handle it.
    byte[] bytes = new byte[(int) entry.getSize()];
    DataInputStream dataInputStream = new DataInputStream(zipFile.getInputStream(entry));
    dataInputStream.readFully(bytes);
    return bytes;
  }

  /**
   * Этап 1. Создание запроса на обновление ПО считывателя MR-Rx
   */
  private void sendNewRequest() throws Message.EndOfBufferException, InterruptedException {
    Message request = new Message();
    request.putRequestHeader(400);
    request.putInt(RequestType.NEW_REQUEST);
    request.putInt(deviceId);
    request.putInt(portNumber);
    // The total image size is sent up front; data packets carry only their length and bytes, not
    // the device or port.
    request.putInt(firmWare.length);
    sendRequest(request);
  }

  /**
   * Этап 2. Отправка данных.
   */
  private void sendData() throws Message.EndOfBufferException, InterruptedException {
    // Packets are at most PACKET_SIZE bytes and the last one takes the rest, so a 20000-byte image
    // goes out as 8000, 8000 and 4000 bytes; each packet waits for its reply, and the loop stops
    // early on termination.
    for (int i = 0; i < firmWare.length && !toBeTerminated(); i += PACKET_SIZE) {
      Message request = new Message();
      request.putRequestHeader(400);
      request.putInt(RequestType.DATA_TRANSFER);
      int len = i + PACKET_SIZE < firmWare.length ? PACKET_SIZE : firmWare.length - i;
      request.putInt(len);
      request.putBin(Arrays.copyOfRange(firmWare, i, i + len));
      sendRequest(request);
    }
  }

  /**
   * Этап 3. Подтверждение готовности загрузки ПО.
   */
  private void sendEndRequest() throws Message.EndOfBufferException, InterruptedException {
    Message request = new Message();
    request.putRequestHeader(400);
    request.putInt(RequestType.END_REQUEST);
    request.putInt(deviceId);
    request.putInt(portNumber);
    sendRequest(request);
  }

  /**
   * Sends one request and then waits on this dialog until a reply, a timeout or
   * termination.
   */
  private void sendRequest(Message request) throws InterruptedException {
    Server.get().sendRequest(request, MESSAGE_TIMEOUT, this);
    long lastMessageTime = System.currentTimeMillis();
    for (haveResponse = false;
        System.currentTimeMillis() < lastMessageTime + MESSAGE_TIMEOUT && !haveResponse && !toBeTerminated();
    ) {
      // Each pass waits only for the time left until the deadline, so early wake-ups cannot
      // stretch the total past MESSAGE_TIMEOUT.
      long waitTime = (lastMessageTime + MESSAGE_TIMEOUT) - System.currentTimeMillis();
      if (waitTime <= 0) {
        break;
      }
      synchronized (this) {
        wait(waitTime);
      }
    }
  }
}
