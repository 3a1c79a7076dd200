/*
 * Copies every device configuration in DEVICECONFS whose name does not start with '$' into
 * DEVICECONF_TEMPLATES as JSON. readCustomDeviceConfTemplates reads all matching rows first,
 * building a DeviceConf from each row, mapping it to a ControllerConfig and serializing that with
 * Jackson. execute then inserts one template per row with a statement chosen for the DBMS.
 */
package com.zennenia.tc.adminui.dbservice.customupdate394;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.hwtab.jsonconf.dto.ControllerConfig;
import com.zennenia.tc.hwtab.jsonconf.mapper.deviceconfmapper.DeviceConfToControllerConfigMapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class CustomUpdate394 {

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	public static void execute(SqlConnection connection) throws Exception {
		String insertQuery;
		if (SqlConnectionFactory.getDbmsType().isPostgres()) {
			// The text parameter is cast to jsonb and passed through to_json, so Postgres stores a
			// JSON value rather than plain text.
			insertQuery = "INSERT INTO DEVICECONF_TEMPLATES (NAME, DATA) VALUES (?, to_json(?::jsonb))";
		}
		else {
			insertQuery = "INSERT INTO DEVICECONF_TEMPLATES (NAME, DATA) VALUES (?, ?)";
		}
		List<DeviceConfTemplate> customTemplates = readCustomDeviceConfTemplates(connection);
		for (DeviceConfTemplate template : customTemplates) {
			connection.update(insertQuery, template.name(), template.data());
		}
	}

	private static List<DeviceConfTemplate> readCustomDeviceConfTemplates(SqlConnection connection) throws Exception {
		List<DeviceConfTemplate> templates = new ArrayList<>();
		// In LIKE, '$' is a literal, so only names starting with '$' are skipped; ORDER BY ID
		// keeps the inserts in row order.
		String query = "SELECT ID, NAME, CONFDATA, IOCOUNT, IOREC, GATESM FROM DEVICECONFS WHERE NAME NOT LIKE '$%' ORDER BY ID";
		// The result set is closed before execute begins inserting, because all rows are collected
		// into the list first.
		try (ResultSet resultSet = connection.query(query)) {
			while (resultSet.next()) {
				String name = Common.bytesToStr(resultSet.getBytes("NAME"));
				DeviceConf deviceConf = new DeviceConf(resultSet);
				ControllerConfig controllerConfig = DeviceConfToControllerConfigMapper.map(deviceConf);
				templates.add(new DeviceConfTemplate(name, OBJECT_MAPPER.writeValueAsString(controllerConfig)));
			}
		}
		return templates;
	}

	private record DeviceConfTemplate(String name, String data) {
	}
}
