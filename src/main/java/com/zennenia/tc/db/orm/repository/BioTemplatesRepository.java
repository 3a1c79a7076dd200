/*
 * Loads every biometric template row stored for one employee through the inherited executeQuery,
 * building one BioTemplate from each row's id, employee id, type text and raw template bytes.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BioTemplatesRepository extends Repository {

	@Override
	public Class<?> getType() {
		return BioTemplatesRepository.class;
	}

	public List<BioTemplate> getBioTemplatesForEmp(int empId) throws SQLException {
		String query = "SELECT * FROM bio_templates WHERE EMP_ID = ?";
		// The result set is closed by try-with-resources after the loop. An employee with no rows
		// gets an empty list.
		try (ResultSet resultSet = executeQuery(connection -> connection.query(query, empId))) {
			List<BioTemplate> resultList = new ArrayList<>();
			while (resultSet.next()) {
				int id = resultSet.getInt("id");
				int empIdRs = resultSet.getInt("emp_id");
				String type = resultSet.getString("type");
				byte[] template = resultSet.getBytes("template");
				resultList.add(new BioTemplate(id, empIdRs, type , template));
			}
			return resultList;
		}
	}

}
