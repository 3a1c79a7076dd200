/*
 * Holds one firmware entry from an update package's metadata: the hardware and firmware revisions
 * it applies to, its own revision, a description and the path of its image inside the archive.
 * fromJSONObject reads these from one JSON object, and toString prints all five values.
 */
package com.zennenia.tc.hwtab;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class MrFirmwareInfo {
  public final int[] hwRevisions;
  public final int[] fwRevisions;
  public final int revision;
  public final String description;
  public final String path;

  public MrFirmwareInfo(int[] hwRevisions, int[] fwRevisions, int revision, String description, String path) {
    this.hwRevisions = hwRevisions;
    this.fwRevisions = fwRevisions;
    this.revision = revision;
    this.description = description;
    this.path = path;
  }

  /**
   * Every key is required: a missing key or a wrong type makes org.json throw JSONException, which
   * reaches the caller, while an empty revision array gives an empty int array.
   */
  public static MrFirmwareInfo fromJSONObject(JSONObject firmwareJson) throws JSONException {
    JSONArray hwRevisionsJson = firmwareJson.getJSONArray("hwRevisions");
    int[] hwRevisions = new int[hwRevisionsJson.length()];
    for (int i=0; i<hwRevisionsJson.length(); i++) {
      hwRevisions[i] = hwRevisionsJson.getInt(i);
    }
    JSONArray fwRevisionsJson = firmwareJson.getJSONArray("fwRevisions");
    int[] fwRevisions = new int[fwRevisionsJson.length()];
    for (int i=0; i<fwRevisionsJson.length(); i++) {
      fwRevisions[i] = fwRevisionsJson.getInt(i);
    }

    int revision = firmwareJson.getInt("revision");
    String description = firmwareJson.getString("description");
    String path = firmwareJson.getString("path");
    return new MrFirmwareInfo(
        hwRevisions, fwRevisions, revision, description, path
    );
  }

  @Override
  public String toString() {
    return "MrFirmwareInfo{" +
        "hwRevisions=" + Arrays.toString(hwRevisions) +
        ", fwRevisions=" + Arrays.toString(fwRevisions) +
        ", revision=" + revision +
        ", description='" + description + '\'' +
        ", path='" + path + '\'' +
        '}';
  }
}
