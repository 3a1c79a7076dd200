/*
 * Holds one controller configuration: a table of 16-bit parameter values, a gate value, a list of
 * port-map entries and two alarm-line settings. An instance is built from the defaults for a
 * style, by copying another, from a DEVICECONFS database row or from a binary file record, and is
 * written back as file records or as rows. A static list of saved configurations is loaded from
 * the database when the class initialises and is rebuilt by getSavedDeviceConfs; checkName and
 * saveConfigToSql read and extend that list. The alarm lines live as objects in memory but are
 * unpacked from parameters 55, 57 and 58 on load and packed back into them whenever parameters are
 * serialized. A file is written as writeHeaderToStream followed by count saveConfigToStream
 * records, and is read back with readHeaderFromStream followed by count calls to the stream
 * constructor.
 */
package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hwtab.confedit.dto.AlarmLineDeviceConf;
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
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import lombok.Getter;

import org.jspecify.annotations.NonNull;

public class DeviceConf {
	/**
	 * equals skips these indices; 55, 57 and 58 carry alarm-line data, which equals compares
	 * through the alarm-line objects instead.
	 */
	private static final Set<Integer> IGNORED_PARAMS = Set.of(55, 56, 57, 58, 59);
	private static final byte[] sign = Common.strToBytes("UNITCONF");
	/**
	 * Written after the signature in the header; readHeaderFromStream rejects any other value.
	 */
	private static final byte version = 2;
	/**
	 * A record's name field is read up to this many bytes, stopping at a zero byte; checkName
	 * applies the same limit to the name's character count.
	 */
	private static final int maxNameLen = 256;
	/**
	 * The parameter block in a record is always 128 bytes, which holds 64 big-endian 16-bit
	 * values, zero-padded.
	 */
	private static final int paramValuesMaxSize = 128;
	private static final int ioCountDataMaxSize = 2;
	/**
	 * The port-map block is 86 bytes, or 43 two-byte entries.
	 */
	private static final int iorecDataMaxSize = 86;
	private static final int gatesmDataMaxSize = 4;
	public static final String customName = Common.getStr("DeviceConfEditor.Custom");
	/**
	 * Replaced on every getSavedDeviceConfs call; checkName searches it for duplicate names and
	 * saveConfigToSql matches against it and appends to it.
	 */
	private static Vector<DeviceConf> savedDeviceConfs;

	static {
		// Runs at class initialisation, so the SQL pool must be usable by then; a database error
		// goes through the fatal-error path.
		getSavedDeviceConfs();
	}

	/**
	 * setParam keeps each stored value in 0..65535.
	 */
	private int[] paramValues = null;
	private int gateSm = 1;
	private ArrayList<PortMapEntry> portMap = new ArrayList<>();

	/**
	 * Stored in the low nibble of parameter 55, with its delay in parameter 57.
	 */
	@NonNull
	@Getter
	private AlarmLineDeviceConf alarmLine1;

	/**
	 * Stored in the high nibble of parameter 55, with its delay in parameter 58.
	 */
	@NonNull
	@Getter
	private AlarmLineDeviceConf alarmLine2;

	public void setAlarmLine1(AlarmLineDeviceConf alarmLine1) {
		this.alarmLine1 = Objects.requireNonNull(alarmLine1);
	}

	public void setAlarmLine2(AlarmLineDeviceConf alarmLine2) {
		this.alarmLine2 = Objects.requireNonNull(alarmLine2);
	}

	private String name;
	/**
	 * True for rows whose stored name starts with '$'; saveConfigToSql refuses to rename these.
	 */
	private boolean standart;
	/**
	 * Database row ID, or -1 for a configuration that is not stored; toString and isHaveName
	 * depend on it.
	 */
	private int id;

	// для хранения параметров, упрапляющих параметрами регистра портов
	private HashMap<PortReaderParamPanel, Integer> tempData;

	/**
	 * Selects the default table used by getParam and setDefaults; rows and files always get a
	 * universal controller with 4, 4.
	 */
	private DevVar.ConfigurationStyle style;
	private boolean isOsdpEnabled = false;

	// constructor with default values for the given style
	public DeviceConf(DevVar.ConfigurationStyle style) {
		this.style = style;
		// setDefaults reads style, so style must be assigned first.
		setDefaults();
		Objects.requireNonNull(alarmLine1);
		Objects.requireNonNull(alarmLine2);
	}

	// create conf from existing
	public DeviceConf(DeviceConf conf) {
		// Values are read through getParam, so a stored 65535 default marker in the source is
		// copied as the resolved default. For example, a universal controller's parameter 30
		// holding 65535 becomes CONFPARAMDEFAULTSU[30] in the copy.
		paramValues = new int[conf.paramValues.length];
		for (int i = 0; i < conf.paramValues.length; i++)
			setParam(i, conf.getParam(i));
		gateSm = conf.gateSm;
		// The alarm-line objects are shared with the source by reference.
		alarmLine1 = conf.getAlarmLine1();
		alarmLine2 = conf.getAlarmLine2();
		for (var entry : conf.portMap)
			portMap.add(new PortMapEntry(entry));
		// The copy counts as unsaved: name stays null, toString gives customName, and isHaveName
		// is false.
		id = -1;
		style = conf.style;
		// тут клонирование не нужно (там только компоненты PortReaderParamPanel,
		// которые актуальны, даже при сохранении)
		tempData = (HashMap<PortReaderParamPanel, Integer>) conf.tempData.clone();
		isOsdpEnabled = conf.isOsdpEnabled;
	}

	// constructor from ResultSet
	public DeviceConf(ResultSet data) throws SQLException {
		id = data.getInt("ID");
		setParamValuesFromBytes(data.getBytes("CONFDATA"));
		setPortMapFromBytes(data.getBytes("IOREC"), data.getInt("IOCOUNT"));
		gateSm = data.getInt("GATESM");
		name = Common.bytesToStr(data.getBytes("NAME"));
		// A leading '$' marks a standard row. The prefix is stripped and the rest is used as a key
		// for Common.getStr: "$E310$uconf.x" drops 6 characters, "$E2$uconf.x" drops 4, and
		// "$uconf.x" drops 1, so each one looks up "uconf.x".
		if (name.charAt(0) == '$') {
			if (name.startsWith("$E2$") || name.startsWith("$E4$"))
				name = Common.getStr(name.substring(4));
			else if (name.startsWith("$E510$") || name.startsWith("$E310$") || name.startsWith("$E210$"))
				name = Common.getStr(name.substring(6));
			else
				name = Common.getStr(name.substring(1));
			standart = true;
		} else
			standart = false;
		style = new DevVar.ConfigurationStyle(DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER, 4, 4);
		tempData = new HashMap<>();
		// The alarm lines are derived from parameters 55, 57 and 58, so this must come after
		// setParamValuesFromBytes.
		alarmLine1 = getAlarmLine1FromParamValues();
		alarmLine2 = getAlarmLine2FromParamValues();
	}

	// constructor from file stream
	public DeviceConf(FileInputStream stream) throws IOException, DeviceConfException {
		byte[] data;

		// Record layout, in the order saveConfigToStream writes it: a zero-terminated name, 128
		// parameter bytes, a 2-byte entry count, 86 port-map bytes and a 4-byte gate value.
		name = Common.bytesToStr(readBytesFromStream(stream, maxNameLen, true));
		setParamValuesFromBytes(readBytesFromStream(stream, paramValuesMaxSize, false));
		data = readBytesFromStream(stream, ioCountDataMaxSize, false);
		// Bytes are signed, so a port-map count byte of 0x80 or above makes this sum negative or
		// too small.
		setPortMapFromBytes(readBytesFromStream(stream, iorecDataMaxSize, false), (data[0] << 8) + data[1]);
		data = readBytesFromStream(stream, gatesmDataMaxSize, false);
		// Masking each byte stops sign extension; bytes 00 00 01 02 give 258.
		gateSm = ((data[0] & 0xFF) << 24) + ((data[1] & 0xFF) << 16) + ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
		standart = false;
		style = new DevVar.ConfigurationStyle(DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER, 4, 4);
		tempData = new HashMap<>();
		alarmLine1 = getAlarmLine1FromParamValues();
		alarmLine2 = getAlarmLine2FromParamValues();
	}

	// заполнить параметры на основе другой конфигурации
	public void fill(DeviceConf conf) {
		paramValues = new int[conf.paramValues.length];
		for (int i = 0; i < conf.paramValues.length; i++)
			setParam(i, conf.getParam(i));
		gateSm = conf.gateSm;
		// Cleared first so that the copied entries replace the old ones rather than add to them.
		portMap.clear();
		for (var entry : conf.portMap)
			portMap.add(new PortMapEntry(entry));
		id = -1;
		style = conf.style;
		// типы портов тоже обновить
		tempData = (HashMap<PortReaderParamPanel, Integer>) conf.tempData.clone();

		alarmLine1 = conf.alarmLine1;
		alarmLine2 = conf.alarmLine2;
	}

	/**
	 * Reads one byte at a time and throws if the stream ends before size bytes. With
	 * nullTerminated, it stops at the first zero and returns only the bytes before it; for
	 * example, "AB" followed by 0 consumes 3 bytes and returns 2. If no zero appears, all size
	 * bytes are returned.
	 */
	private static byte[] readBytesFromStream(FileInputStream stream, int size, boolean nullTerminated)
			throws IOException, DeviceConfException {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			int b = stream.read();
			if (b == -1)
				throw new DeviceConfException("Incorrect file");
			data[i] = (byte) b;
			if (nullTerminated && data[i] == 0) {
				// terminating byte is found
				byte[] termData = new byte[i];
				for (int j = 0; j < i; j++)
					termData[j] = data[j];
				data = termData;
				break;
			}
		}
		return data;
	}

	/**
	 * Resets the parameters from the table for the current style, and resets the gate, alarm
	 * lines, id, port map and temp data. name, standart and isOsdpEnabled are left unchanged.
	 */
	public void setDefaults() {
		int[] defaultValues;
		if (style.getType() == DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER)
			defaultValues = UnitMemory.CONFPARAMDEFAULTSU;
		else
			defaultValues = UnitMemory.CONFPARAMDEFAULTS;
		paramValues = new int[defaultValues.length];
		for (int i = 0; i < defaultValues.length; i++)
			setParam(i, defaultValues[i]);
		gateSm = 1;
		alarmLine1 = AlarmLineDeviceConf.getDefault();
		alarmLine2 = AlarmLineDeviceConf.getDefault();
		id = -1;
		portMap.clear();
		tempData = new HashMap<>();
	}

	/**
	 * An index outside the table returns 32768. A stored 65535 stands for "use the default" at
	 * index 0 and from 30 up for universal controllers, or at 30–33 and from 36 up otherwise; at
	 * other indices it is returned as is. A stored 7967 at indices 36, 37, 61 or 62 reads as 0.
	 */
	public int getParam(int iParamNumber) {
		if (paramValues == null || paramValues.length <= iParamNumber)
			return 32768;
		if (paramValues[iParamNumber] == 65535) {
			if (style.getType() == DevVar.ConfigurationStyle.ControllerType.UNIVERSAL_CONTROLLER) {
				if ((iParamNumber >= 30 && iParamNumber < UnitMemory.CONFPARAMDEFAULTSU.length) || iParamNumber == 0)
					return UnitMemory.CONFPARAMDEFAULTSU[iParamNumber];
			} else {
				if ((iParamNumber >= 30 && iParamNumber <= 33) || (iParamNumber >= 36 && iParamNumber < UnitMemory.CONFPARAMDEFAULTSU.length))
					return UnitMemory.CONFPARAMDEFAULTS[iParamNumber];
			}
		}
		if (paramValues[iParamNumber] == 7967 && ((iParamNumber >= 36 && iParamNumber <= 37) || (iParamNumber >= 61 && iParamNumber <= 62)))
			return 0;
		return paramValues[iParamNumber];
	}

	public boolean getBitFromParam(int paramNumber, int bitNumber) {
		// For a value of 0x0005, bit 2 reads true.
		return ((getParam(paramNumber) >>> bitNumber) & 1) == 1;
	}
	public int getBitsFromParam(int paramNumber, int startBit, int length) {
		// For 0x1234 with startBit 4 and length 8: 0x123 & 0xFF = 0x23.
		var paramValue = getParam(paramNumber);
		var mask = (1 << length) - 1;
		return (paramValue >>> startBit) & mask;
	}

	/**
	 * Out-of-range indices and values outside 0..65535 are dropped silently, with no error to the
	 * caller.
	 */
	public void setParam(int iParamNumber, int iParamValue) {
		if ((paramValues == null) || (paramValues.length <= iParamNumber))
			return;

		if ((iParamValue < 0) || (iParamValue > 65535))
			return;

		paramValues[iParamNumber] = iParamValue;
	}
	public void setBitInParam(int paramNumber, int bitNumber, boolean value){
		// Reads through getParam, so a default marker is resolved before the bit changes. For
		// example, 0x0001 with bit 3 set gives 0x0009; a result above 65535 is dropped by
		// setParam.
		var paramValue = getParam(paramNumber);
		if (value) {
			paramValue |= (1 << bitNumber);
		} else
			paramValue &= ~(1 << bitNumber);
		setParam(paramNumber, paramValue);

	}
	public void setBitsInParam(int paramNumber, int startBit, int length, int value){
		var paramValue = getParam(paramNumber);
		// For 0x1234 with startBit 4, length 8 and value 0xAB: the mask is 0x0FF0 and the result
		// is 0x1AB4. Bits of value beyond length are cut off by the mask.
		var mask = ((1 << length) - 1) << startBit;
		paramValue = paramValue &~mask | ((value << startBit) & mask);
		setParam(paramNumber, paramValue);
	}

	public void setParams(int[] iParams) {
		// Unlike setParam, this stores values without a range check.
		paramValues = iParams.clone();
	}

	public int[] getParams() {
		// Returns the raw stored values, including 65535 markers, rather than getParam's resolved
		// ones.
		return paramValues.clone();
	}

	public void setGateSm(int iValue) {
		gateSm = iValue;
	}

	public int getGateSm() {
		return gateSm;
	}

	public void setPortMap(ArrayList<PortMapEntry> portmap) {
		// Keeps the given list itself, so later edits through either reference change this
		// configuration.
		portMap = portmap;
	}

	public ArrayList<PortMapEntry> getPortMap() {
		return portMap;
	}

	public PortMapEntry getPortMapEntry(int ap, int lineNumber) {
		for (var entry : portMap)
			if (entry.getSourceAp() == ap && entry.getSourceLine().getLine() == lineNumber)
				return entry;
		return null;
	}

	/**
	 * Retargets the first entry that matches in place, or appends a new one. This keeps one entry
	 * per line and access point when entries are added only here.
	 */
	public void setPortMapEntry(int line, int ap, Port port) {
		for (var entry : portMap)
			if (entry.getSourceAp() == ap && entry.getSourceLine().getLine() == line) {
				entry.setTargetPort(port);
				return;
			}
		portMap.add(new PortMapEntry(new LogicLine(line), ap, port));
	}

	public void removePortMapEntry(int line, int ap) {
		portMap.removeIf(entry -> entry.getSourceAp() == ap && entry.getSourceLine().getLine() == line);
	}

	/**
	 * Parameters are compared through getParam, so a stored marker equals its resolved default.
	 * The port maps are compared as multisets: [A,A,B] against [A,B,B] fails because the second A
	 * finds no unmatched A. id, name, style, tempData and isOsdpEnabled are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DeviceConf conf))
			return false;
		if (paramValues != null && conf.paramValues != null) {
			if (paramValues.length != conf.paramValues.length)
				return false;
			for (int i = 0; i < paramValues.length; i++) {
				if (IGNORED_PARAMS.contains(i))
					continue;
				if (getParam(i) != conf.getParam(i))
					return false;
			}
		} else if (paramValues != null || conf.paramValues != null)
			return false;

		if (gateSm != conf.gateSm)
			return false;

		if (portMap != null && conf.portMap != null) {
			if (portMap.size() != conf.portMap.size())
				return false;
			// A working copy, so matched entries can be removed without touching conf.portMap.
			Vector<PortMapEntry> confPortMapCopy = new Vector<>();
			for (var confEntry : conf.portMap)
				confPortMapCopy.add(confEntry);
			for (var entry : portMap) {
				int i;
				for (i = 0; i < confPortMapCopy.size(); i++)
					if (entry.equals(confPortMapCopy.get(i)))
						break;
				if (i == confPortMapCopy.size())
					return false;
				confPortMapCopy.remove(i);
			}
		} else if (portMap != null || conf.portMap != null)
			return false;
		if(!alarmLine1.equals(conf.alarmLine1))
			return false;
		if(!alarmLine2.equals(conf.alarmLine2))
			return false;

		return true;
	}

	@Override
	public String toString() {
		if (id == -1)
			return customName;
		return name;
	}

	public boolean isHaveName() {
		return id != -1;
	}

	/**
	 * Writes one record in the layout the stream constructor reads, with the alarm-line data
	 * merged into the parameters. The count is big-endian and the port map is zero-padded to 86
	 * bytes.
	 */
	public void saveConfigToStream(FileOutputStream stream) throws IOException {
		byte[] data = Common.strToBytes(name);
		if (data.length > maxNameLen) {
			byte[] nameData = new byte[maxNameLen];
			for (int i = 0; i < maxNameLen - 1; i++)
				nameData[i] = data[i];
			nameData[maxNameLen - 1] = 0;
		}
		// The truncated copy built above is not used; the name is cut to maxNameLen - 1 bytes here,
		// so the terminator always falls within the bytes the reader takes.
		stream.write(data, 0, Math.min(data.length, maxNameLen - 1)); // имя усекается до maxNameLen - 1 байт
		// This zero byte ends the name field for readBytesFromStream.
		stream.write(0);
		stream.write(getBytesFromParamValuesWithAlarmData());

		data = new byte[2];
		data[0] = (byte) ((portMap.size() >> 8) & 0xFF);
		data[1] = (byte) (portMap.size() & 0xFF);
		stream.write(data);
		stream.write(getBytesFromPortMap());

		data = new byte[4];
		data[0] = (byte) ((gateSm >> 24) & 0xFF);
		data[1] = (byte) ((gateSm >> 16) & 0xFF);
		data[2] = (byte) ((gateSm >> 8) & 0xFF);
		data[3] = (byte) (gateSm & 0xFF);
		stream.write(data);
	}

	/**
	 * Writes the signature, the version, three zero bytes and count as 4 big-endian bytes; a count
	 * of 3 is written as 00 00 00 03.
	 */
	public static void writeHeaderToStream(FileOutputStream stream, int count) throws IOException {
		stream.write(sign);
		stream.write(version);
		stream.write(0);
		stream.write(0);
		stream.write(0);
		stream.write((count >> 24) & 0xFF);
		stream.write((count >> 16) & 0xFF);
		stream.write((count >> 8) & 0xFF);
		stream.write((count >> 0) & 0xFF);
	}

	/**
	 * The three reserved bytes are skipped without being checked. A count with the top bit set
	 * comes out negative and, like 0, is rejected.
	 */
	public static int readHeaderFromStream(FileInputStream stream) throws IOException, DeviceConfException {
		byte[] data = readBytesFromStream(stream, sign.length, false);
		for (int i = 0; i < sign.length; i++)
			if (data[i] != sign[i])
				throw new DeviceConfException("Incorrect file");
		data = readBytesFromStream(stream, 1, false);
		if (data[0] != version)
			throw new DeviceConfException("Incorrect file version");

		readBytesFromStream(stream, 3, false);
		data = readBytesFromStream(stream, 4, false);
		int count = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		if (count < 1)
			throw new DeviceConfException("Incorrect file");
		return count;
	}

	/**
	 * Returns "" when the name is acceptable, or otherwise the reason. For standard rows, the
	 * duplicate check compares against their localized names, and the comparison is
	 * case-sensitive.
	 */
	public String checkName(String configName) {
		if (configName.length() == 0)
			return "Name is empty";
		if (configName.length() > maxNameLen)
			return "Name is too long";
		if (configName.charAt(0) == '$')
			return "Name cant start with $";
		for (DeviceConf conf : savedDeviceConfs) {
			if (conf.name.equals(configName))
				return "Name allready exist";
		}
		if (configName.equals(customName))
			return "Name reserved";
		return "";
	}

	public boolean isStandart() {
		return standart;
	}

	public void saveConfigToSql(String configName) throws DeviceConfException {
		String checkResult = checkName(configName);
		if (checkResult.length() != 0)
			throw new DeviceConfException(checkResult);

		// If an equal configuration is already saved, only that row's name is updated, and this
		// instance keeps id -1. Otherwise a new row is inserted, given its auto ID, and this
		// instance is appended to the list.
		for (DeviceConf conf : savedDeviceConfs)
			if (equals(conf)) {
				if (conf.standart)
					throw new DeviceConfException("Cant rename standart configuration");

				conf.name = configName;

				// The pooled connection is released in finally on every path.
				SqlConnection xSqlConnection = SqlPool.alloc();
				try {
					String query = "UPDATE DEVICECONFS SET NAME = ? WHERE ID = " + conf.id;
					xSqlConnection.update(query, configName);
				} catch (SQLException xE) {
					Common.logException(xE);
					Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
				} finally {
					SqlPool.release(xSqlConnection);
				}
				return;
			}

		SqlConnection xSqlConnection = SqlPool.alloc();
		try {
			// The name and the two byte blocks are bound parameters, while IOCOUNT and GATESM are
			// written into the SQL text.
			String query = "INSERT INTO DEVICECONFS (NAME, CONFDATA, IOCOUNT, IOREC, GATESM) VALUES ( ?, ?, " +
					portMap.size() + ", ?, " + gateSm + ")";
			xSqlConnection.update(query, configName, getBytesFromParamValuesWithAlarmData(), getBytesFromPortMap());

			name = configName;
			id = xSqlConnection.queryLastAutoId("DEVICECONFS");
		} catch (SQLException xE) {
			Common.logException(xE);
			Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(xSqlConnection);
		}
		savedDeviceConfs.add(this);
	}

	/**
	 * Does nothing for an unsaved configuration, and leaves savedDeviceConfs unchanged.
	 */
	public void removeConfigFromSql() {
		if (id == -1)
			return;

		SqlConnection xSqlConnection = SqlPool.alloc();
		try {
			String query = "DELETE FROM DEVICECONFS WHERE ID = " + id;
			xSqlConnection.update(query);
			id = -1;
		} catch (SQLException xE) {
			Common.logException(xE);
			Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}

	private void setParamValuesFromBytes(byte[] data) {
		// Each pair of bytes is one big-endian value, so 0x01 0x2C gives 300; an odd trailing byte
		// is ignored.
		paramValues = new int[data.length / 2];
		for (int i = 0; i < data.length / 2; i++)
			setParam(i, ((data[i * 2] << 8) & 0xFF00) | (data[i * 2 + 1] & 0xFF));
	}

	private void setPortMapFromBytes(byte[] data, int count) {
		for (int i = 0; i < count; i++) {
			int x1 = (data[i * 2] & 0xFF);
			int x2 = (data[i * 2 + 1] & 0xFF);
			int ap = (x1 >> 6) & 0x03;
			int ll = (x1 & 0x3F);
			if ((x2 & 0x40) != 0)
				ll |= 0x40;
			int port = (x2 & 0x3F);
			if (port == 0x3E)
				port = 0x7E;
			boolean invert = (x2 & 0x80) != 0;
			portMap.add(new PortMapEntry(ll, ap, port, invert));
		}
	}

	private byte[] getBytesFromParamValues() {
		// The result is always 128 bytes. It reads through getParam, so markers are written as
		// resolved defaults and 7967 at the indices getParam names is written as 0.
		byte[] paramValuesData = new byte[paramValuesMaxSize];
		for (int i = 0; i < paramValues.length; i++) {
			paramValuesData[i * 2] = (byte) ((getParam(i) >> 8) & 0xFF);
			paramValuesData[i * 2 + 1] = (byte) (getParam(i) & 0xFF);
		}
		return paramValuesData;
	}

	private byte[] getBytesFromPortMap() {
		// This is the inverse of setPortMapFromBytes. Only the port's low six bits are kept, so
		// 0x7E is written as 0x3E and read back as 0x7E.
		byte[] portMapData = new byte[iorecDataMaxSize];
		for (int i = 0; i < portMap.size(); i++) {
			int x1 = 0, x2 = 0;
			x1 |= (portMap.get(i).getSourceAp() & 0x03) << 6;
			x1 |= (portMap.get(i).getSourceLine().getLine() & 0x3F);
			if (portMap.get(i).getTargetPort().getInversion())
				x2 |= 0x80;
			if ((portMap.get(i).getSourceLine().getLine() & 0x40) != 0)
				x2 |= 0x40;
			x2 |= (portMap.get(i).getTargetPort().getPort() & 0x3F);
			portMapData[i * 2] = (byte) x1;
			portMapData[i * 2 + 1] = (byte) x2;
		}
		return portMapData;
	}

	public void clearTempData() {
		tempData.clear();
	}

	public void addTempData(PortReaderParamPanel panel, int value) {
		tempData.put(panel, value);
	}

	public int getTempData(PortReaderParamPanel panel) {
		var result = tempData.get(panel);
		// A panel with no entry reads as 0.
		return result == null ? 0 : result;
	}

	public void setStyle(DevVar.ConfigurationStyle style) {
		this.style = style;
	}

	public DevVar.ConfigurationStyle getStyle() {
		return style;
	}

	public static Vector<DeviceConf> getSavedDeviceConfs() {
		return getSavedDeviceConfs(null);
	}

	/**
	 * Rebuilds the shared list, standard rows first and then rows whose name does not start with
	 * '$', each group ordered by ID. The prefix comes from the first branch family checked (E2,
	 * E310, E210, E4, E510) with any available branch. With null or no match, only names starting
	 * with "$uconf." are selected.
	 */
	public static Vector<DeviceConf> getSavedDeviceConfs(boolean[] bBranchAvail) {
		savedDeviceConfs = new Vector<>();

		SqlConnection xSqlConnection = SqlPool.alloc();
		try {
			String filter = "";
			if (bBranchAvail != null)
				if (isBranchAvail(bBranchAvail, ControllerInfo.e2Branches))
					filter = "$E2";
				else if (isBranchAvail(bBranchAvail, ControllerInfo.e310Branches))
					filter = "$E310";
				else if (isBranchAvail(bBranchAvail, ControllerInfo.e210Branches))
					filter = "$E210";
				else if (isBranchAvail(bBranchAvail, ControllerInfo.e4Branches))
					filter = "$E4";
				else if (isBranchAvail(bBranchAvail, ControllerInfo.e510Branches))
					filter = "$E510";

			String query = "SELECT ID, NAME, CONFDATA, IOCOUNT, IOREC, GATESM FROM DEVICECONFS WHERE NAME LIKE '"
					+ filter + "$uconf.%' ORDER BY ID";
			ResultSet result = xSqlConnection.query(query);
			while (result.next()) {
				DeviceConf newConf = new DeviceConf(result);
				savedDeviceConfs.add(newConf);
			}

			query = "SELECT ID, NAME, CONFDATA, IOCOUNT, IOREC, GATESM" +
					" FROM DEVICECONFS WHERE NAME NOT LIKE '$%' ORDER BY ID";
			result = xSqlConnection.query(query);
			while (result.next()) {
				DeviceConf newConf = new DeviceConf(result);
				savedDeviceConfs.add(newConf);
			}
		} catch (SQLException xE) {
			Common.logException(xE);
			Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		} finally {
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

	@SafeVarargs
	static boolean isBranchAvail(boolean[] branchAvail, Set<Integer>... branchSets) {
		if (branchAvail == null || branchSets == null || branchSets.length <= 0)
			return false;
		for (Set<Integer> branchSet : branchSets)
			for (Integer branch : branchSet)
				if (branchAvail[branch])
					return true;
		return false;
	}

	public int getId() {
		return id;
	}

	private AlarmLineDeviceConf getAlarmLine1FromParamValues(){
		// The low nibble of parameter 55 is mapped to an access point; the delay from parameter 57
		// is used only when there is one (not -1), and is 0 otherwise.
		var apFilter = getParam(55) & 0x0F;
		var ap = ParamPanel.AccessPointsFilter.getAP(apFilter);
		var delay = ap != -1 ? (getParam(57) & 0xFFFF) :0;
		return new AlarmLineDeviceConf(ap, delay);
	}

	private AlarmLineDeviceConf getAlarmLine2FromParamValues(){
		var apFilter = (getParam(55) >> 4)  & 0x0F;
		var ap = ParamPanel.AccessPointsFilter.getAP(apFilter);
		var delay = ap != -1 ? (getParam(58) & 0xFFFF) :0;
		return new AlarmLineDeviceConf(ap, delay);
	}

	private byte[] getBytesFromParamValuesWithAlarmData(){
		// Works on a copy, so this instance's table keeps its values. When a line has no access
		// point, the copy keeps the old contents of parameter 57 or 58.
		var copy = new DeviceConf(this);

		var apFilter1 =ParamPanel.AccessPointsFilter.getAPFilter(alarmLine1.accessPoint());
		var apFilter2 =ParamPanel.AccessPointsFilter.getAPFilter(alarmLine2.accessPoint());

		var param55 =  apFilter1 | (apFilter2<<4);
		copy.setParam(55, param55);

		if(alarmLine1.accessPoint() != -1){
			var param57 = alarmLine1.delay();
			copy.setParam(57, param57);
		}

		if(alarmLine2.accessPoint() != -1){
			var param58 = alarmLine2.delay();
			copy.setParam(58, param58);
		}

		return copy.getBytesFromParamValues();
	}

	public static class DeviceConfException extends Exception {
		private String errorText;

		/**
		 * Only errorText is set; the superclass message stays null, so callers read getErrorText.
		 */
		public DeviceConfException(String text) {
			errorText = text;
		}

		public String getErrorText() {
			return errorText;
		}
	}
}
