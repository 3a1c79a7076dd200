/*
 * Holds the fields of one log event and builds two cached display strings from them. The
 * monitoring string combines the event text, the prefixed alkoValue, the resolved person name and
 * the direction. The archive string holds only the text and the alkoValue. Setters of fields that
 * feed a cached string reset that cache to null, so the next getter call rebuilds it; setters of
 * fields that neither string reads leave the caches alone.
 */
package com.zennenia.tc.logdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;

import java.util.Date;

@SuppressWarnings({"squid:S00100","squid:S1444"})
public class LogItem {
    // Both statics are read once when the class loads, so later changes to the configuration or
    // resources are not picked up.
    private static boolean misc_DoNotCallShortFio = Configuration.get().getValueBoolean("Monitoring.DoNotCallShortFio");
    private static String alkoPrefix = Common.getStr("logdb.formatter.alkoPrefix") + " ";

    private Date date = null;
    public void setDate(Date x) { date = x; }
    public Date getDate() { return date; }

    private long frameTs = 0;
    public void setFrameTs(long x) { frameTs = x; }
    public long getFrameTs() { return frameTs; }

    private int ap = 0;
    public void setAp(int x) { ap = x; }
    public int getAp() { return ap; }

    private int line = 0;
    public void setLine(int x) { line = x; }
    public int getLine() { return line; }

    private int emp = 0;
    // Only the monitoring string uses emp and dir, so their setters clear just monEventStr.
    public void setEmp(int x) { emp = x; monEventStr = null; }
    public int getEmp() { return emp; }

    private byte[] key = null;
    public void setKey(byte[] x) { key = x; }
    public byte[] getKey() { return key; }

    private LogEventDispatcher.Direction2 dir = LogEventDispatcher.Direction2.N;
    public void setDir(LogEventDispatcher.Direction2 x) { dir = x; monEventStr = null; }
    public LogEventDispatcher.Direction2 getDir() { return dir; }

    private String text = "";
    public void setText(String x) { text = x; monEventStr = null; archiveEventStr = null; }
    public String getText() { return text; }

    private boolean att = false;
    public void setAtt(boolean x) { att = x; }
    public boolean getAtt() { return att; }

    private String alkoValue = "";
    public void setAlkoValue(String x) { alkoValue = x; monEventStr = null; archiveEventStr = null; }
    public String getAlkoValue() { return alkoValue; }

    private String hint = null;
    public void setHint(String x) { hint = x; }
    public String getHint() { return hint; }
    // Returns null for a null or empty hint. Otherwise it wraps the hint for HTML display and
    // turns newlines into line breaks, so "a\nb" becomes "<html>a<br>b</html>".
    public String getHintHtml() { if(hint == null) return null; if(hint.length() <1) return null; return "<html>"+hint.replace("\n", "<br>")+"</html>"; }

    private String monEventStr = null;
    // The person name is looked up only when the string is built, so a later rename in the
    // repository does not show until emp, dir, text or alkoValue is set again. Each part ends with
    // a separator, which leaves trailing whitespace. With empty text, an empty alkoValue, emp 0
    // and dir N, the result is a single space.
    public String getMonEventStr() {
        if(monEventStr != null) {
            return monEventStr;
        }

        StringBuilder sb = new StringBuilder();

        if(text != null) {
            sb.append(text);
            sb.append(" ");
        }

        if(alkoValue != null)
        if(alkoValue.length() > 0) {
            sb.append(alkoPrefix);
            sb.append(alkoValue);
            sb.append(". ");
        }

        // название объекта контроля
        if(emp > 0) {
            sb.append(Common.getStr("MonitoringTabV2.DevEvent3.Object"));
            sb.append(": ");

            // ищем имя в базе..

            String strName = resolveEmpId(emp);
            sb.append(strName);

            sb.append(". ");
        }

        // направление проверки
        if(dir != null) {
            if(dir != LogEventDispatcher.Direction2.N) {
                sb.append(Common.getStr("MonitoringTabV2.DevEvent3.Dir"));
                sb.append(": ");

                sb.append(dir.toReportStr());

                sb.append(". ");
            }
        }

        monEventStr = sb.toString();
        return monEventStr;
    }

    private String archiveEventStr = null;
    public String getArchiveEventStr() {
        if(archiveEventStr != null) {
            return archiveEventStr;
        }

        StringBuilder sb = new StringBuilder();

        if(text != null) {
            sb.append(text);
            sb.append(" ");
        }

        if(alkoValue != null)
            if(alkoValue.length() > 0) {
                sb.append(alkoPrefix);
                sb.append(alkoValue);
                sb.append(". ");
            }

        archiveEventStr = sb.toString();
        return archiveEventStr;
    }

    // Returns "??? (ID=n)" when there is no record or the record has no name. It returns the full
    // name when the DoNotCallShortFio setting is on or the person is a guest or one of the two
    // AUTO types. Otherwise it returns the name shortened by Common.shortFIO.
    private String resolveEmpId(int iEmpId) {
        PersonalRepo personalRepo = RepositoryProvider.getInstance().getRepository(PersonalRepo.class);
        PersonalDataItem personalDataItem = personalRepo.get(iEmpId);
        if(personalDataItem == null) {
            return "??? (ID=" + iEmpId + ")";
        }
        if(personalDataItem.name != null) {
            if (misc_DoNotCallShortFio || personalDataItem.getEmpType() == PersonalDataItem.EmpType.GUEST ||
                    personalDataItem.getEmpType() == PersonalDataItem.EmpType.AUTO_PERSONAL ||
                    personalDataItem.getEmpType() == PersonalDataItem.EmpType.AUTO_OFFICIAL) {
                return personalDataItem.name;
            }
            return Common.shortFIO(personalDataItem.name);
        } else {
            return "??? (ID=" + iEmpId + ")";
        }
    }

}
