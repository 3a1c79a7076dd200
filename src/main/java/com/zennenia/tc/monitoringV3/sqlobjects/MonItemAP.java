package com.zennenia.tc.monitoringV3.sqlobjects;

import com.zennenia.tc.db.SqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Класс для "подчиненной" таблицы Элемента фрейма и точки доступа.
 */
public class MonItemAP {

	/**
	 * Only the access point id is kept; the owning item id is passed to saveToSql on each call.
	 */
	private int AP;

	/**
	 * Создание экземпляра класса с заполнением объекта для точки доступа.
	 * @param accessPoint Идентификатор точки доступа.
	 */
	public MonItemAP (int accessPoint) {
		AP = accessPoint;
	}

	/**
	 * Создание экземпляра класса с предзаполнением из данных SQL.
	 * @param data данные из SQL.
	 * @throws SQLException
	 */
	public MonItemAP (ResultSet data) throws SQLException {
		AP = data.getInt ("AP_ID");
	}

	/**
	 * Получение идентификатора точки доступа
	 * @return Идентификатор точки доступа.
	 */
	public int getAP () {
		return AP;
	}

	/**
	 * Сохранение экземпляра в БД.
	 * @param xSqlConnection соединение с МС SQl.
	 * @param monItemId Идентификатор Элемента фрейма.
	 * @throws SQLException
	 */
	public void saveToSql (SqlConnection xSqlConnection, int monItemId) throws SQLException {
		// Формируем запрос.
		String query = "INSERT INTO MONITEMAPS (MONITEM_ID, AP_ID)"
				+ " VALUES(" + monItemId + ", " + AP + ")";

		// Записываем в Sql.
		xSqlConnection.update (query);
	}

	/**
	 * Ничего не удаляет: записи удаляются по идентификатору Элемента фрейма.
	 * @param xSqlConnection соединение с БД.
	 * @throws SQLException
	 */
	public void removeFromSql (SqlConnection xSqlConnection) throws SQLException {
	}

	/**
	 * Удаление из БД точки доступа, привязанные к конкретному Элементу фрейма.
	 * @param itemId Идентификатор Элемента фрейма.
	 * @param xSqlConnection соединение с БД.
	 * @throws SQLException
	 */
	public static
			void removeItemAPByItemIdFromSql (int itemId,
					SqlConnection xSqlConnection) throws SQLException {

		// Формируем запрос
		String query = "DELETE FROM MONITEMAPS WHERE MONITEM_ID = " + itemId;

		// Записываем в БД
		xSqlConnection.update (query);
	}
}
