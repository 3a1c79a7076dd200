/*
 * Holds one controller device configuration: a table of 16-bit parameters, a gate value, a port
 * map of logic-line-to-port entries and two alarm-line settings. A configuration is built from
 * style defaults, copied from another one, read from a DEVICECONFS row or read from a binary file
 * record, and it is written back to the same two stores. Both stores pack parameters as big-endian
 * pairs in 128 bytes and the port map as two bytes per entry in 86 bytes. On save, alarm lines are
 * merged into params 55, 57 and 58 of a copy, and port entries that DeviceOsdpPort recognises are
 * dropped. A static list of saved configurations, refreshed from the database, is used for name
 * checks and for spotting an equal configuration that is already saved.
 */
package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hwtab.confedit.dto.AlarmLineDeviceConf;
import com.zennenia.tc.hwtab.confedit.osdpinput.DeviceOsdpPort;
import com.zennenia.tc.hwtab.confedit.paramtypes.ParamPanel;
import com.zennenia.tc.hwtab.confedit.paramtypes.PortReaderParamPanel;
import com.zennenia.tc.hwtab.confedit.portmap.LogicLine;
import com.zennenia.tc.hwtab.confedit.portmap.Port;
import com.zennenia.tc.hwtab.confedit.portmap.PortMapEntry;
import com.zennenia.tc.unit1.fw.ControllerInfo;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.UnitMemory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import lombok.Getter;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DeviceConf
{
    /**
     * Indices skipped by equals; 55, 57 and 58 hold the alarm-line data, which equals compares
     * through alarmLine1 and alarmLine2 instead.
     */
    private static final Set<Integer> IGNORED_PARAMS = Set.of(
        55,
        56,
        57,
        58,
        59
    ); //todo: move somewhere else
    /**
     * Signature written first in a file header; readHeaderFromStream compares it byte by byte and
     * rejects any mismatch.
     */
    private static final byte[]           sign             = Common.strToBytes("UNITCONF");
    private static final byte             version          = 2;
    /**
     * Fixed field sizes of one file record: the name buffer read limit, 128 parameter bytes (64
     * values of two bytes), a 2-byte entry count, 86 port-map bytes (room for 43 two-byte entries)
     * and a 4-byte gate value.
     */
    private static final int              maxNameLen       = 256;
    private static final int              paramValuesMaxSize = 128;
    private static final int              ioCountDataMaxSize = 2;
    private static final int              iorecDataMaxSize   = 86;
    private static final int              gatesmDataMaxSize  = 4;
    public static final String           customName                                                                 = Common
        .getStr("DeviceConfEditor.Custom");
    /**
     * Runs a database query while the class is initialised, so SqlPool has to be usable before
     * DeviceConf is first touched.
     */
    private static Vector<DeviceConf> savedDeviceConfs         = getSavedDeviceConfs();

    /**
     * Each value set through setParam lies in 0..65535; length is 64 for universal controllers,
     * the defaults table length otherwise, or half the byte count when loaded.
     */
    private int[]                    paramValues                                                                = null;
    private int                      gateSm                                                                     = 1;
    private ArrayList<PortMapEntry>  portMap                                                                    = new ArrayList<>();
    @Getter
    private @NonNull AlarmLineDeviceConf alarmLine1;
    @Getter
    private @NonNull AlarmLineDeviceConf alarmLine2;
    private String                   name;
    /**
     * True only for database rows whose NAME begins with '$'; saveConfigToSql refuses to rename
     * such a configuration.
     */
    private boolean                  standart;
    /**
     * Database ID, or -1 for defaults, copies and deleted rows; toString and isHaveName branch on
     * it.
     */
    private int                      id;
    /**
     * Per-panel values kept beside the configuration; equals, file output and database output
     * never use them.
     */
    private HashMap<PortReaderParamPanel, Integer> tempData;
    private DevVar.ConfigurationStyle           style;
    private boolean                  isOsdpEnabled                                                              = false;

    public void setAlarmLine1(AlarmLineDeviceConf alarmLine1) {
        this.alarmLine1 = Objects.requireNonNull(alarmLine1);
    }

    public void setAlarmLine2(AlarmLineDeviceConf alarmLine2) {
        this.alarmLine2 = Objects.requireNonNull(alarmLine2);
    }

    /**
     * The text goes only into errorText, not to the Exception constructor, so callers read it
     * through getErrorText.
     */
    public static class DeviceConfException extends Exception
    {
        private String errorText;

        public DeviceConfException(String text)
        {
            errorText = text;
        }

        public String getErrorText()
        {
            return errorText;
        }
    }

    /**
     * style must be assigned before setDefaults, because setDefaults picks the defaults table and
     * the array size from style.getType().
     */
    public DeviceConf(DevVar.ConfigurationStyle style)
    {
        this.style = style;
        setDefaults();
        Objects.requireNonNull(alarmLine1);
        Objects.requireNonNull(alarmLine2);
    }

    /**
     * Copies through getParam, so stored values that getParam replaces (0xffff in the default
     * ranges, 0x1f1f at 36, 37, 61, 62) land in the copy already replaced. Port entries are copied
     * one by one, alarm lines and style are shared, and name stays null; ref.tempData must be
     * non-null.
     */
    public DeviceConf(DeviceConf ref)
    {
        paramValues = new int[ref.paramValues.length];
        for (int i = 0; i < ref.paramValues.length; i++)
            setParam(i, ref.getParam(i));
        gateSm = ref.gateSm;
        alarmLine1 = ref.getAlarmLine1();
        alarmLine2 = ref.getAlarmLine2();
        for (PortMapEntry entry : ref.portMap)
            portMap.add(new PortMapEntry(entry));
        id = -1;
        style = ref.style;
        tempData = (HashMap<PortReaderParamPanel, Integer>) ref.tempData.clone();
        isOsdpEnabled = ref.isOsdpEnabled;
    }

    /**
     * Reads ID, CONFDATA, IOREC, IOCOUNT, GATESM and NAME. A name starting with '$' marks a
     * standard configuration; its prefix is cut and the rest is looked up with Common.getStr, e.g.
     * "$E2$uconf.x" and "$uconf.x" both look up "uconf.x". An empty NAME makes charAt(0) throw
     * StringIndexOutOfBoundsException.
     */
    public DeviceConf(ResultSet data) throws SQLException
    {
        id = data.getInt("ID");
        setParamValuesFromBytes(data.getBytes("CONFDATA"));
        setPortMapFromBytes(data.getBytes("IOREC"), data.getInt("IOCOUNT"));
        gateSm = data.getInt("GATESM");
        name = Common.bytesToStr(data.getBytes("NAME"));
        if (name.charAt(0) == '$')
        {
            if (name.startsWith("$E2$") || name.startsWith("$E4$")) name = Common.getStr(name.substring(4));
            else if(name.startsWith("$E510$") || name.startsWith("$E310$") || name.startsWith("$E210$")) name = Common.getStr(name.substring(6));
            else name = Common.getStr(name.substring(1));
            standart = true;
        }
        else
        {
            standart = false;
        }
        style = new DevVar.ConfigurationStyle(DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER, 4, 4);//todo: now it is default, not database value
        tempData = new HashMap<PortReaderParamPanel, Integer>();
        // Must run after setParamValuesFromBytes, since both alarm lines are decoded from params
        // 55, 57 and 58.
        alarmLine1 = getAlarmLine1FromParamValues();
        alarmLine2 = getAlarmLine2FromParamValues();
    }

    /**
     * Reads one record in the order saveConfigToStream writes it; call only after
     * readHeaderFromStream has consumed the header. id is not assigned here and keeps the int
     * default 0, so toString returns the read name and isHaveName reports true.
     */
    public DeviceConf(FileInputStream stream) throws IOException, DeviceConfException
    {
        name = Common.bytesToStr(readBytesFromStream(stream, maxNameLen, true));
        setParamValuesFromBytes(readBytesFromStream(stream, paramValuesMaxSize, false));
        byte[] data = readBytesFromStream(stream, ioCountDataMaxSize, false);
        // The entry count is two bytes, high byte first: bytes 0x00, 0x05 give 5 entries read from
        // the 86-byte block.
        setPortMapFromBytes(readBytesFromStream(stream, iorecDataMaxSize, false), (data[0] << 8) + data[1]);
        data = readBytesFromStream(stream, gatesmDataMaxSize, false);
        // Four bytes, high byte first, each masked to 0..255 before shifting; bytes 0, 0, 0, 1
        // give gateSm 1.
        gateSm = ((data[0] & 0xff) << 24) + ((data[1] & 0xff) << 16) + ((data[2] & 0xff) << 8) + (data[3] & 0xff);
        standart = false;
        style = new DevVar.ConfigurationStyle(DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER, 4, 4);//todo: now it is default, not data value
        tempData = new HashMap<PortReaderParamPanel, Integer>();
        alarmLine1 = getAlarmLine1FromParamValues();
        alarmLine2 = getAlarmLine2FromParamValues();
    }

    /**
     * Overwrites this object from ref in place, as the copy constructor does: the port map is
     * cleared and refilled with copies, id becomes -1, and alarm lines and style are shared. name,
     * standart and isOsdpEnabled are left unchanged.
     */
    public void fill(DeviceConf ref)
    {
        paramValues = new int[ref.paramValues.length];
        for (int i = 0; i < ref.paramValues.length; i++)
            setParam(i, ref.getParam(i));
        gateSm = ref.gateSm;
        portMap.clear();
        for (PortMapEntry entry : ref.portMap)
            portMap.add(new PortMapEntry(entry));
        id = -1;
        style = ref.style;
        tempData = (HashMap<PortReaderParamPanel, Integer>) ref.tempData.clone();
        alarmLine1 = ref.alarmLine1;
        alarmLine2 = ref.alarmLine2;
    }

    /**
     * Reads exactly size bytes one at a time and throws on end of stream. With isStrZero it stops
     * at the first zero byte and returns only the bytes before it, so "ab" followed by 0 consumes
     * 3 bytes and returns 2. If no zero turns up, all size bytes are returned.
     */
    private static byte[] readBytesFromStream(FileInputStream stream, int size, boolean isStrZero) throws IOException, DeviceConfException
    {
        byte[] data = new byte[size];
        int x;
        for (int i = 0; i < size; i++)
        {
            x = stream.read();
            if (x == -1) throw new DeviceConfException("Incorrect file");
            data[i] = (byte) x;
            if (isStrZero && data[i] == (byte) 0)
            {
                byte[] tmp = new byte[i];
                for (int j = 0; j < i; j++)
                    tmp[j] = data[j];
                data = tmp;
                break;
            }
        }
        return data;
    }

    /**
     * For universal controllers all 64 slots start at 0xffff and the leading ones are overwritten
     * from CONFPARAMDEFAULTSU; a default outside 0..65535 is dropped by setParam and that slot
     * keeps 0xffff. name, style, standart and isOsdpEnabled are not touched.
     */
    public void setDefaults()
    {
        int[] defaults;
        if(style.getType() == DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER) {
            defaults = UnitMemory.CONFPARAMDEFAULTSU;
            paramValues = new int[64];
            Arrays.fill(paramValues, 0xffff);
        } else {
            defaults = UnitMemory.CONFPARAMDEFAULTS;
            paramValues = new int[defaults.length];
        }
        for (int i = 0; i < defaults.length; i++) {
            setParam(i, defaults[i]);
        }
        gateSm = 1;
        alarmLine1 = AlarmLineDeviceConf.getDefault();
        alarmLine2 = AlarmLineDeviceConf.getDefault();
        id = -1;
        portMap.clear();
        tempData = new HashMap<PortReaderParamPanel, Integer>();
    }

    /**
     * Returns 32768 for a null table or an index past its end. A stored 0xffff is replaced by the
     * table default: for universal controllers at index 0 or 30 up to the U table length,
     * otherwise at 30..33 or from 36 on. E.g. universal param 40 stored as 0xffff yields
     * CONFPARAMDEFAULTSU[40], while param 10 stays 0xffff.
     */
    public int getParam(int iParamNumber)
    {
        if (paramValues == null || paramValues.length <= iParamNumber) return 32768;
        //todo: replace with switch and check style
        if (paramValues[iParamNumber] == 0xffff) {
            if(style.getType() == DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER) {
                if ((iParamNumber >= 30 && iParamNumber < UnitMemory.CONFPARAMDEFAULTSU.length) || iParamNumber == 0) {
                    return UnitMemory.CONFPARAMDEFAULTSU[iParamNumber];
                }
            } else if ((iParamNumber >= 30 && iParamNumber <= 33) || (iParamNumber >= 36 && iParamNumber < UnitMemory.CONFPARAMDEFAULTSU.length)) {
                return UnitMemory.CONFPARAMDEFAULTS[iParamNumber];
            }
        }
        if(paramValues[iParamNumber] == 0x1f1f) {
            //todo: magic const to UnitMemory + comment to paramnumbers
            if((iParamNumber >= 36 && iParamNumber <= 37)
             || (iParamNumber >= 61 && iParamNumber <= 62)) {
                return 0x0000;
            }
        }
        return paramValues[iParamNumber];
    }


    /**
     * Goes through getParam, so defaults are applied; for an index past the table end the 32768
     * result has only bit 15 set.
     */
    public boolean getBitFromParam(int paramNumber, int bitNumber) {
        return (getParam(paramNumber) >>> bitNumber & 1) == 1;
    }

    /**
     * E.g. value 0xABCD, startBit 4, length 8: the mask is 0xFF and (0xABCD >>> 4) & 0xFF gives
     * 0xBC.
     */
    public int getBitsFromParam(int paramNumber, int startBit, int length) {
        int paramValue = getParam(paramNumber);
        int mask = (1 << length) - 1;
        return (paramValue >>> startBit) & mask;
    }

    /**
     * Silently does nothing for an index past the table end or a value outside 0..65535, so
     * callers get no sign that the write was dropped.
     */
    public void setParam(int iParamNumber, int iParamValue)
    {
        if (paramValues == null || paramValues.length <= iParamNumber) return;
        if (iParamValue < 0 || iParamValue > 65535) return;
        paramValues[iParamNumber] = iParamValue;
    }

    //todo: create universal facilities for interaction with packed bit parameters which are used outside of confedit
    public void setBitInParam(int paramNumber, int bitNumber, boolean value) {
        int paramValue = getParam(paramNumber);
        if(value) {
            paramValue |= 1 << bitNumber;
        } else {
            paramValue &= ~(1 << bitNumber);
        }
        setParam(paramNumber, paramValue);
    }

    /**
     * Bits of value beyond length are cut off by the mask: for 0x1234 with startBit 4, length 4
     * and value 0xF, the mask is 0xF0 and the result is 0x12F4.
     */
    public void setBitsInParam(int paramNumber, int startBit, int length, int value) {
        int paramValue = getParam(paramNumber);
        int mask = ((1 << length) - 1) << startBit;
        paramValue = (paramValue & ~mask) | ((value << startBit) & mask);
        setParam(paramNumber, paramValue);
    }

    /**
     * Stores a copy of the given array; its length and values are kept as given, without the range
     * check of setParam.
     */
    public void setParams(int[] iParams)
    {
        paramValues = iParams.clone();
    }

    /**
     * Returns a copy of the stored values without the default substitution that getParam applies.
     */
    public int[] getParams()
    {
        return paramValues.clone();
    }

    public void setGateSm(int iValue)
    {
        gateSm = iValue;
    }

    public int getGateSm()
    {
        return gateSm;
    }

    /**
     * Keeps the caller's list itself, so later changes on either side are shared.
     */
    public void setPortMap(ArrayList<PortMapEntry> portmap)
    {
        this.portMap = portmap;
    }

    public ArrayList<PortMapEntry> getPortMap()
    {
        return portMap;
    }

    /**
     * Returns the first entry whose access point and source line both match, or null when none
     * does.
     */
    public PortMapEntry getPortMapEntry(int ap, int lineNumber)
    {
        for (PortMapEntry entry : portMap)
            if (entry.getSourceAp() == ap && entry.getSourceLine().getLine() == lineNumber) return entry;
        return null;
    }

    /**
     * Retargets the first matching entry, or appends a new one, so this method never adds a second
     * entry for the same line and access point.
     */
    public void setPortMapEntry(int line, int ap, Port port)
    {
        for (PortMapEntry entry : portMap)
            if (entry.getSourceAp() == ap && entry.getSourceLine().getLine() == line)
            {
                entry.setTargetPort(port);
                return;
            }
        portMap.add(new PortMapEntry(new LogicLine(line), ap, port));
    }

    /**
     * Removes every matching entry, including duplicates added through setPortMap or the byte
     * loader.
     */
    public void removePortMapEntry(int line, int ap) {
        portMap.removeIf(entry -> entry.getSourceAp() == ap && entry.getSourceLine().getLine() == line);
    }

    /**
     * Parameters are compared through getParam, so a stored 0xffff equals its default. The port
     * map is compared regardless of order, with duplicates counted: [A, B] equals [B, A], but [A,
     * A] does not equal [A, B]. name, id, style, tempData and isOsdpEnabled take no part.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof DeviceConf)) return false;
        DeviceConf conf = (DeviceConf)obj;
        if(paramValues != null && conf.paramValues != null) {
            if(paramValues.length != conf.paramValues.length) return false;
            for(int i = 0; i < paramValues.length; ++i) {
                if(IGNORED_PARAMS.contains(i)) continue;
                if(getParam(i)!=conf.getParam(i)) return false;
            }
        } else {
            if (paramValues != null || conf.paramValues != null) return false;
        }
        if (gateSm != conf.gateSm) return false;
        if (portMap != null && conf.portMap != null)
        {
            if (portMap.size()!=conf.portMap.size()) return false;
            Vector<PortMapEntry> confPortMapCopy = new Vector<PortMapEntry>();
            for (PortMapEntry confEntry : conf.portMap)
            {
                confPortMapCopy.add(confEntry);
            }
            for (PortMapEntry entry : portMap)
            {
                int i;
                // Linear search for the first entry in the working copy that equals the current
                // one.
                for (i = 0; i<confPortMapCopy.size() && !entry.equals(confPortMapCopy.get(i)); i++);
                if (i == confPortMapCopy.size()) return false;
                // Removing the match stops one entry of conf from pairing with two entries of this
                // map.
                confPortMapCopy.remove(i);
            }
        } else
        {
            if (portMap != null || conf.portMap != null) return false;
        }
        if(!alarmLine1.equals(conf.alarmLine1)) return false;
        return alarmLine2.equals(conf.alarmLine2);
    }

    @Override
    public String toString()
    {
        // A configuration with no database row shows the reserved custom label instead of its
        // name.
        if (id == -1) return customName;
        else return name;
    }

    public boolean isHaveName()
    {
        if (id == -1) return false;
        return true;
    }

    /**
     * Writes one record that the stream constructor reads back. The name is cut to 255 bytes so
     * that, together with the zero terminator, the reader finds the end within its 256-byte limit.
     */
    public void saveConfigToStream(FileOutputStream stream) throws IOException
    {
        byte[] data = Common.strToBytes(name);
        if (data.length >= maxNameLen)
        {
            byte[] tmp = new byte[maxNameLen - 1];
            for (int i = 0; i < maxNameLen - 1; i++)
                tmp[i] = data[i];
            data = tmp;
        }
        // Computed once so that the written count and the written entries come from the same
        // filtered list.
        final ArrayList<PortMapEntry> portMapWithoutOsdp = getPortMapWithoutOsdp();
        stream.write(data);
        stream.write((byte) 0);
        stream.write(getBytesFromParamValuesWithAlarmData());
        data = new byte[ioCountDataMaxSize];
        data[0] = (byte) ((portMapWithoutOsdp.size() >> 8) & 0xff);
        data[1] = (byte) ((portMapWithoutOsdp.size()) & 0xff);
        stream.write(data);
        stream.write(getBytesFromPortMap(portMapWithoutOsdp));
        data = new byte[gatesmDataMaxSize];
        data[0] = (byte) ((gateSm >> 24) & 0xff);
        data[1] = (byte) ((gateSm >> 16) & 0xff);
        data[2] = (byte) ((gateSm >> 8) & 0xff);
        data[3] = (byte) ((gateSm) & 0xff);
        stream.write(data);
    }

    /**
     * Writes the signature, the version byte, three zero bytes and the record count as four bytes,
     * high byte first; it must precede the records written by saveConfigToStream.
     */
    public static void writeHeaderToStream(FileOutputStream stream, int count) throws IOException
    {
        stream.write(sign);
        stream.write(version);
        stream.write((byte) 0);
        stream.write((byte) 0);
        stream.write((byte) 0);
        stream.write((byte) ((count >> 24) & 0xff));
        stream.write((byte) ((count >> 16) & 0xff));
        stream.write((byte) ((count >> 8) & 0xff));
        stream.write((byte) ((count >> 0) & 0xff));
    }

    /**
     * Mirrors writeHeaderToStream: the three padding bytes are read and ignored, and a count below
     * 1 is rejected.
     */
    public static int readHeaderFromStream(FileInputStream stream) throws IOException, DeviceConfException
    {
        byte[] data = readBytesFromStream(stream, sign.length, false);
        for (int i = 0; i < sign.length; i++)
            if (data[i] != sign[i]) throw new DeviceConfException("Incorrect file");
        data = readBytesFromStream(stream, 1, false);
        if (data[0] != version)
            throw new DeviceConfException("Incorrect file version");
        readBytesFromStream(stream, 3, false);
        data = readBytesFromStream(stream, 4, false);
        int count = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        if (count < 1) throw new DeviceConfException("Incorrect file");
        return count;
    }

    /**
     * Returns an empty string when the name is acceptable, otherwise the first failed check.
     * Standard configurations in the list carry their looked-up names, so those names count as
     * taken too.
     */
    public String checkName(String configName)
    {
        if (configName.length() == 0) return "Name is empty";
        if (configName.length() > maxNameLen) return "Name is too long";
        if (configName.charAt(0) == '$') return "Name cant start with $";
        for (DeviceConf conf : savedDeviceConfs)
            if (conf.name.equals(configName)) return "Name allready exist";
        if (configName.equals(customName)) return "Name reserved";
        return "";
    }

    public boolean isStandart()
    {
        return standart;
    }

    /**
     * If a saved configuration equal to this one exists, only that row's NAME is updated and
     * nothing is inserted. Otherwise a new row is inserted, this object takes the name and new ID,
     * and it is appended to savedDeviceConfs.
     */
    public void saveConfigToSql(String configName) throws DeviceConfException
    {
        String checkResult = checkName(configName);
        if (checkResult.length() != 0) throw new DeviceConfException(checkResult);
        for (DeviceConf conf : savedDeviceConfs)
            if (equals(conf))
            { //an equal configuration is already saved, so it only gets renamed
                if (conf.standart) throw new DeviceConfException("Cant rename standart configuration");
                // The in-memory name changes before the UPDATE runs, so it stays changed if the
                // database call fails.
                conf.name = configName;
                SqlConnection xSqlConnection = SqlPool.alloc();
                try
                {
                    final String query = "UPDATE DEVICECONFS SET NAME = ? WHERE ID = " + conf.id;
                    xSqlConnection.update(query, configName);
                }
                catch (SQLException xE)
                {
                    Common.logException(xE);
                    Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                    return;
                }
                finally
                {
                    SqlPool.release(xSqlConnection);
                }
                return;
            }
        SqlConnection xSqlConnection = SqlPool.alloc();
        try
        {
            final ArrayList<PortMapEntry> portMapWithoutOsdp = getPortMapWithoutOsdp();
            final String query = "INSERT INTO DEVICECONFS (NAME, CONFDATA, IOCOUNT, IOREC, GATESM) VALUES ( ?, ?, "
                    + portMapWithoutOsdp.size() + ", ?, "+gateSm+")";
            xSqlConnection.update(query, configName, getBytesFromParamValuesWithAlarmData(), getBytesFromPortMap(portMapWithoutOsdp));
            name = configName;
            // Storing the new ID lets removeConfigFromSql delete this row later and makes toString
            // return the name.
            id = xSqlConnection.queryLastAutoId("DEVICECONFS");
        }
        catch (SQLException xE)
        {
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
        finally
        {
            SqlPool.release(xSqlConnection);
        }
        savedDeviceConfs.add(this);
    }

    /**
     * Does nothing for configurations without a row; after a successful delete id becomes -1. The
     * object stays in savedDeviceConfs.
     */
    public void removeConfigFromSql()
    {
        if (id == -1) return;
        SqlConnection xSqlConnection = SqlPool.alloc();
        try
        {
            final String query = "DELETE FROM DEVICECONFS WHERE ID = " + id;
            xSqlConnection.update(query);
            id = -1;
        }
        catch (SQLException xE)
        {
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
        finally
        {
            SqlPool.release(xSqlConnection);
        }
    }

    /**
     * Each pair of bytes forms one value, high byte first: 0x12, 0x34 give 0x1234. A trailing odd
     * byte is ignored and 128 bytes give 64 values.
     */
    private void setParamValuesFromBytes(byte[] data)
    {
        paramValues = new int[data.length / 2];
        for (int i = 0; i < (data.length / 2); i++)
            setParam(i, ((data[i * 2] << 8) & 0xff00) | (data[i * 2 + 1] & 0xff));
    }

    private void setPortMapFromBytes(byte[] data, int count)
    {
        int x1, x2;
        int ap, ll, port;
        boolean invert = false;
        for (int i = 0; i < count; i++)
        {
            x1 = data[i * 2] & 0xff;
            x2 = data[i * 2 + 1] & 0xff;
            ap = (x1 >> 6) & 3;
            ll = x1 & 0x3f;
            if ((x2 & 0x40) != 0) ll |= 0x40;
            port = x2 & 0x3f;
            // Port 62 is read as 126; on write 126 & 0x3f gives 62 again, so the two directions
            // match.
            if(port == 62) port = 126;
            invert = (x2 & 0x80) != 0;
            portMap.add(new PortMapEntry(ll, ap, port, invert));
        }
    }

    /**
     * Values are written through getParam, so substituted defaults are stored explicitly, and
     * slots past the table stay zero.
     */
    private byte[] getBytesFromParamValues()
    {
        byte[] data = new byte[paramValuesMaxSize];//it is bad - size must be unknown
        for (int i = 0; i < paramValues.length; i++)
        {
            data[i * 2] = (byte) ((getParam(i) >> 8) & 0xff);
            data[i * 2 + 1] = (byte) (getParam(i) & 0xff);
        }
        return data;
    }

    private byte[] getBytesFromPortMap(final ArrayList<PortMapEntry> sourcePortMap)
    {
        byte[] data = new byte[iorecDataMaxSize];
        int x1, x2;//they used in controller and max 6 bits used in variables
        for (int i = 0; i < sourcePortMap.size(); i++)
        {
            x1 = 0;
            x2 = 0;
            x1 |= (sourcePortMap.get(i).getSourceAp() & 3) << 6;
            x1 |= sourcePortMap.get(i).getSourceLine().getLine() & 0x3f;
            if (sourcePortMap.get(i).getTargetPort().getInversion() == true) x2 |= 0x80;
            if ((sourcePortMap.get(i).getSourceLine().getLine() & 0x40) != 0) x2 |= 0x40;
            x2 |= sourcePortMap.get(i).getTargetPort().getPort() & 0x3f;
            data[i * 2] = (byte) (x1 & 0xff);
            data[i * 2 + 1] = (byte) (x2 & 0xff);
        }
        return data;
    }

    /**
     * Keeps each entry whose target port DeviceOsdpPort.fromPortNumber does not recognise; the
     * result is a new list holding the same entry objects.
     */
    private ArrayList<PortMapEntry> getPortMapWithoutOsdp() {
        final ArrayList<PortMapEntry> result = new ArrayList<>();
        for (PortMapEntry entry : portMap) {
            if (DeviceOsdpPort.fromPortNumber(entry.getTargetPort().getPort()) == null) {
                result.add(entry);
            }
        }
        return result;
    }

    public void clearTempData()
    {
        tempData.clear();
    }

    public void addTempData(PortReaderParamPanel panel, int value)
    {
        tempData.put(panel, value);
    }

    /**
     * Returns 0 for a panel with no stored value, so a stored 0 and a missing entry look the same.
     */
    public int getTempData(PortReaderParamPanel panel)
    {
        Integer result = tempData.get(panel);
        return (result == null ? 0 : result);
    }

    public void setStyle(DevVar.ConfigurationStyle style) {
        this.style = style;
    }

    public DevVar.ConfigurationStyle getStyle() {
        return style;
    }

    /**
     * Reloads with no branch filter, so only names starting with "$uconf." plus all custom names
     * are loaded.
     */
    public static Vector<DeviceConf> getSavedDeviceConfs()
    {
        return getSavedDeviceConfs(null);
    }

    //$ вначале имени резерв для разбиения на ветки уконтроллеров
    public static Vector<DeviceConf> getSavedDeviceConfs(final boolean[] bBranchAvail)
    {
        savedDeviceConfs = new Vector<DeviceConf>();
        SqlConnection xSqlConnection = SqlPool.alloc();
        try
        {
            ResultSet r;
            DeviceConf newConf;
            String filter = "";
            if (bBranchAvail != null)
            {
                if (isBranchAvail(bBranchAvail, ControllerInfo.e2Branches))
                {
                    filter = "$E2";
                }
                else if (isBranchAvail(bBranchAvail, ControllerInfo.e310Branches))
                {
                    filter = "$E310";
                }
                else if (isBranchAvail(bBranchAvail, ControllerInfo.e210Branches))
                {
                    filter = "$E210";
                }
                else if (isBranchAvail(bBranchAvail, ControllerInfo.e4Branches))
                {
                    filter = "$E4";
                }
                else if (isBranchAvail(bBranchAvail, ControllerInfo.e510Branches))
                {
                    filter = "$E510";
                }
            }

            String query = "SELECT ID, NAME, CONFDATA, IOCOUNT, IOREC, GATESM FROM DEVICECONFS WHERE NAME LIKE '" + filter
                + "$uconf.%' ORDER BY ID";
            r = xSqlConnection.query(query);
            while (r.next())
            {
                newConf = new DeviceConf(r);
                savedDeviceConfs.add(newConf);
            }
            query = "SELECT ID, NAME, CONFDATA, IOCOUNT, IOREC, GATESM FROM DEVICECONFS WHERE NAME NOT LIKE '$%' ORDER BY ID";
            r = xSqlConnection.query(query);
            while (r.next())
            {
                newConf = new DeviceConf(r);
                savedDeviceConfs.add(newConf);
            }
        }
        catch (SQLException xE)
        {
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }
        finally
        {
            SqlPool.release(xSqlConnection);
        }
        return savedDeviceConfs;
    }
    public void setOsdpEnabled(boolean isOsdpEnabled) {
        this.isOsdpEnabled = isOsdpEnabled;
    }

    public boolean isOsdpEnabled() {
        return isOsdpEnabled;
    }

    /**
     * Null both when no entry exists for the line and when the mapped port is not one
     * DeviceOsdpPort recognises.
     */
    public @Nullable DeviceOsdpPort getBoundOsdpPort(@NonNull LogicLine logicLine, int ap) {
        final PortMapEntry entry = getPortMapEntry(ap, logicLine.getLine());
        return entry == null ? null : DeviceOsdpPort.fromPortNumber(entry.getTargetPort().getPort());
    }

    /**
     * Goes through setPortMapEntry, so an existing entry for this line and access point is
     * retargeted instead of duplicated.
     */
    public void bindOsdpPort(@NonNull DeviceOsdpPort osdpPort, boolean inversion, @NonNull LogicLine logicLine, int ap) {
        setPortMapEntry(logicLine.getLine(), ap, new Port(DeviceOsdpPort.toPortNumber(osdpPort), inversion));
    }

    public boolean hasBoundOsdpPorts() {
        for (PortMapEntry entry : portMap) {
            if (DeviceOsdpPort.fromPortNumber(entry.getTargetPort().getPort()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any branch number in any given set is flagged in bBranchAvail; each branch number
     * must be a valid index into that array.
     */
    @SafeVarargs
    static boolean isBranchAvail(final boolean[] bBranchAvail, final Set<Integer> ... branchSets)
    {
        if (bBranchAvail == null || branchSets == null || branchSets.length <= 0)
            return false;
        for (Set<Integer> set : branchSets)
        {
            for (Integer branch : set)
            {
                if (bBranchAvail[branch.intValue()])
                {
                    return true;
                }
            }
        }
        return false;
    }

    public int getId() {
        return id;
    }

    /**
     * The low nibble of param 55 selects the access point; the delay from param 57 is used only
     * when getAP gives a real access point, otherwise it is 0.
     */
    private AlarmLineDeviceConf getAlarmLine1FromParamValues() {
        final int apFilter = getParam(55) & 0x0f;
        final int ap = ParamPanel.AccessPointsFilter.getAP(apFilter);
        final int delay = ap != -1 ? (getParam(57) & 0xffff) : 0;
        return new AlarmLineDeviceConf(ap, delay);
    }

    private AlarmLineDeviceConf getAlarmLine2FromParamValues() {
        final int apFilter = (getParam(55) >> 4) & 0x0f;
        final int ap = ParamPanel.AccessPointsFilter.getAP(apFilter);
        final int delay = ap != -1 ? (getParam(58) & 0xffff) : 0;
        return new AlarmLineDeviceConf(ap, delay);
    }

    /**
     * Works on a copy so this object's table is unchanged. Param 55 is rebuilt from both filters,
     * and 57 or 58 is overwritten only for a line with an access point; otherwise the stored value
     * is written as it is.
     */
    private byte[] getBytesFromParamValuesWithAlarmData() {
        final DeviceConf copy = new DeviceConf(this);
        final int apFilter1 = ParamPanel.AccessPointsFilter.getAPFilter(alarmLine1.accessPoint());
        final int apFilter2 = ParamPanel.AccessPointsFilter.getAPFilter(alarmLine2.accessPoint());
        final int param55 = apFilter1 | (apFilter2 << 4);
        copy.setParam(55, param55);
        if (alarmLine1.accessPoint() != -1) {
            final int param57 = alarmLine1.delay();
            copy.setParam(57, param57);
        }
        if (alarmLine2.accessPoint() != -1) {
            final int param58 = alarmLine2.delay();
            copy.setParam(58, param58);
        }
        return copy.getBytesFromParamValues();
    }
}
