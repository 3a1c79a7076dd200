package com.zennenia.tc.reports.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.HwConf;
import com.zennenia.tc.hw.HwItemType;
import com.zennenia.tc.server.ApMask;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Podaci o uredjajima ucitani iz tabele <code>DEVICES</code>.
 */
public class DeviceOverviewData {

  /**
   * Read once when the class loads, from the text resource for "none".
   */
  private static final String noStr=Common.getStr("common.noInBrackets");


  /**
   * Podaci o uredjaju u overview data.
   */
  public static class InfoRecord {
    public int devId;
    public String name;
    public HwItemType type;
    public HwConf hwConf;
    public boolean controlsPerimeter;
    public int zoneA;
    public int zoneB;
  }

  /**
   * Podaci o uredjajima po ID-u uredjaja.
   */
  Map<Integer, InfoRecord> data = new HashMap<Integer, InfoRecord>();

  /**
   * Ucitava podatke o svim uredjajima iz baze. Pri gresci prikazuje poruku
   * i ostavlja podatke delimicno popunjene.
   */
  public DeviceOverviewData() {
    SqlConnection con = SqlPool.alloc();
    try {
      // Reads every row; a duplicate ID overwrites the earlier record.
      try (ResultSet rs = con.query("SELECT ID,NAME,TYPE,HWCONF,CONTROLSPERIMETER,ZONEA,ZONEB FROM DEVICES")) {
        if (rs != null) {
          while (rs.next()) {
            InfoRecord r = new InfoRecord();
            r.devId = rs.getInt("ID");
            r.name = Common.bytesToStr(rs.getBytes("NAME"));
            // An unknown TYPE string makes valueOf throw IllegalArgumentException, which is not
            // caught here.
            r.type = HwItemType.valueOf(Common.bytesToStr(rs.getBytes("TYPE")));
            r.hwConf = HwConf.getBySqlStr(rs.getString("HWCONF"));
            r.controlsPerimeter = rs.getBoolean("CONTROLSPERIMETER");
            r.zoneA = rs.getInt("ZONEA");
            r.zoneB = rs.getInt("ZONEB");

            this.data.put(r.devId, r);
          }
        }
        else {
          Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
          // Thrown only so the catch below shows the error again and stops loading.
          throw new SQLException();
        }
      }
      catch(SQLException ex) { Common.error(MainWindow.get(),
       Common.getStr("Common.errorAccessingDb")+": "+ex); return; }

    }
    finally {  SqlPool.release(con); con = null;  }

  }

  /**
   * Saznaje overview data za uredjaj.
   *
   * @param id device id
   * @return InfoRecord za uredjaj ili null ako ga nema.
   */
  public InfoRecord getDeviceInfo(int id) {
    return this.data.get(id);
  }

  /**
   * Vrati <code>ApMask</code> sa uredjajima koji kontrolisu perimetar.
   *
   * @return <code>ApMask</code> objekat sa svim perimetarskim uredjajima.
   */
  public ApMask getPerimiterApMask() {
    ApMask ap = new ApMask();
    // Copies the keys before iterating, so the loop works on a fixed snapshot of the map.
    Integer[] keys = this.data.keySet().toArray(new Integer[0]);
    for (Integer x : keys) {
      InfoRecord r = this.data.get(x);
      if (r.controlsPerimeter) {
        // Perimeter devices are marked in the mask by device ID.
        ap.set(r.devId);
      }
    }
    return ap;
  }

  /**
   * Daje ime uredjaja.
   *
   * @param id ID uredjaja
   * @return ime uredjaja, "???" ako je nepoznat, ili oznaka "nema" za id &lt;= 0 i grupe
   */
  public String getApName(int id) {
    // common.noInBrackets
    if (id<=0) return noStr;

    InfoRecord r = this.data.get(id);
    if (r == null) return "???";
    // Groups get the "none" label instead of their name.
    if (r.type == HwItemType.GROUP) return noStr;
    return r.name;
  }

  /**
   * Formatiranje imena uredjaja za izvestaj u obliku &quot;%s (%d)&quot;.
   * @param id ID uredjaja
   * @return formatirano ime uredjaja za izvestaj
   */
  public String getReportApName(int id)
  {
    // An unknown device id 7 gives "??? (7)".
    return String.format("%s (%d)", getApName(id), id);
  }
}
