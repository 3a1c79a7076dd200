package com.zennenia.tc.users;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.personal.EmpTools;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Vector;

// Список операторов ТС
public class UsersList
{
	// Структура запись из списка активных пользователей
	public static class Item
	{
		// Идентификатор в таблице PERSONAl
		public int id;
		// Имя (логин) пользователя
		public String login;

		// Получить идентификатор
		public int getId()
		{
			return id;
		}

		// Получить логин
		public String getLogin()
		{
			return login;
		}

		// Отображение пункта в выпадающем списке
		@Override
		public String toString()
		{
			return login;
		}
	}

	// Кеш списка пользователей
	private Vector<Item> data = new Vector<Item>();

	// Обновить кеш списка пользователей
	public void updateFromDb()
	{
		// Очищаем вектор пользователей
		data.clear();

		// Получаем подключение к БД
		SqlConnection xCommonConnection = null;
		// On a database error the cache stays cleared or partly filled after the fatal error is
		// reported.
		try
		{
			// Создаем подключение
			xCommonConnection = SqlConnectionFactory.createSqlConnection();

			// Выбираем всех включенных пользователей
			ResultSet sqlRes = xCommonConnection.query("SELECT ID,USER_LOGIN FROM PERSONAL WHERE USER_ENABLED=1");

			// Приводим рекордсет к векторному списку
			while (sqlRes.next())
			{
				Item item = new Item();
				item.id = sqlRes.getInt("ID");
				// Logins are stored as bytes in the database; getUserId converts them back with
				// strToBytes when it queries by login.
				item.login = Common.bytesToStr(sqlRes.getBytes("USER_LOGIN"));
				data.add(item);
			}
		}
		catch (Exception xE)
		{
			// Заносим исключение в лог
			Common.logException(xE);
			// Вызываем фатальню ошибку
			Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
		}
		finally
		{
			// Закрываем подключение к БД
			if (xCommonConnection != null)
			{
				// Closing in finally releases the connection on every path, including early
				// returns and errors.
				xCommonConnection.close();
				xCommonConnection = null;
			}
		}
	}

	// Получить все данные
	public Vector<Item> getData()
	{
		// Returns the live cache vector, which updateFromDb clears and refills in place.
		return data;
	}

	// Получить количество пользователей
	public int getCount()
	{
		return data.size();
	}

	// Получить пользователя по индексу
	public Item getItem(int index)
	{
		return data.get(index);
	}

	// Получить множество (HashSet) с иденстификаторами пользователей
	public HashSet<Integer> getIdSet()
	{
		HashSet<Integer> r = new HashSet<Integer>();
		for (Item item : data)
			r.add(item.getId());
		return r;
	}

	// Получить логин пользователя по его идентификатору
	public static String getUserLogin(int userId)
	{
		// Получаем подключение к БД
		SqlConnection xCommonConnection = null;
		// Only enabled users are found. Returns null both when the user is missing and after a
		// database error.
		try
		{
			// Создаем подключение
			xCommonConnection = SqlConnectionFactory.createSqlConnection();

			// Выполняем запрос данных пользователя по его ID
			ResultSet sqlRes = xCommonConnection.query("SELECT USER_LOGIN FROM PERSONAL WHERE USER_ENABLED=1 AND ID=" + userId);

			// Если пользователь не найден
			if (!sqlRes.next())
				return null;

			// Возвращаем логин пользователя
			return Common.bytesToStr(sqlRes.getBytes("USER_LOGIN"));

		}
		catch (Exception xE)
		{
			// Заносим исключение в лог
			Common.logException(xE);
			// Вызываем фатальню ошибку
			Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
			// Ошибка
			return null;
		}
		finally
		{
			// Закрываем подключение к БД
			if (xCommonConnection != null)
			{
				xCommonConnection.close();
				xCommonConnection = null;
			}
		}
	}

	// Получить логин пользователя по его идентификатору из кеша
	public String getCachedUserLogin(int userId)
	{
		// Linear scan of the cache in which the first match wins. Returns null when the id is not
		// cached, without querying the database.
		for (Item item : data)
		{
			if (item.getId() != userId)
				continue;
			return item.getLogin();
		}
		return null;
	}

	// Получить идентификатор пользователя по его логину
	public static int getUserId(String login)
	{
		// Получаем подключение к БД
		SqlConnection xCommonConnection = null;
		// Returns -1 both when no enabled user has this login and after a database error.
		try
		{
			// Создаем подключение
			xCommonConnection = SqlConnectionFactory.createSqlConnection();

			// Выполняем запрос данных пользователя по его логину
			ResultSet sqlRes = xCommonConnection.query("SELECT ID FROM PERSONAL WHERE USER_ENABLED=1 AND USER_LOGIN=?", new Object[]{Common.strToBytes(login)});

			// Если пользователь не найден
			if (!sqlRes.next())
				return -1;

			// Возвращаем идентификатор пользователя пользователя
			return sqlRes.getInt("ID");

		}
		catch (Exception xE)
		{
			// Заносим исключение в лог
			Common.logException(xE);
			// Вызываем фатальню ошибку
			Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
			// Ошибка
			return -1;
		}
		finally
		{
			// Закрываем подключение к БД
			if (xCommonConnection != null)
			{
				xCommonConnection.close();
				xCommonConnection = null;
			}
		}
	}

	/**
	 * Получить номер пользователя по номеру карты
	 * @param sKey - Номер карты
	 */
	public static int getUserByCard(String sKey)
	{
		int empId = EmpTools.getEmpIdByKey(sKey);
		// An employee id of 0 from getEmpIdByKey means no employee was found, and it is mapped to
		// -1.
		return empId == 0 ? -1 : getUserId(empId);
	}
	
	
	/**
	 * Получить идентификатор пользователя по идентификатору сотрудника
	 * @param empId - ID сотрудника
	 */
	public static int getUserId(int empId)
	{
		SqlConnection xSqlConnection = null;
		try
		{
			// Коннектимся к базе
			xSqlConnection = SqlConnectionFactory.createSqlConnection();
			
			// The employee id is matched directly against PERSONAL.ID, so this returns the same id
			// if that user is enabled, and -1 otherwise.
			ResultSet xElementSet = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE USER_ENABLED=1 AND ID=" + empId);

			// Если нет то -1
			if(!xElementSet.next())
				return -1;
			return xElementSet.getInt("ID");
		}
		catch (Exception xE1)
		{
			Common.logException(xE1);
			Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));
		}
		finally
		{
			// Закрываем подключение к БД
			if (xSqlConnection != null)
			{
				xSqlConnection.close();
				xSqlConnection = null;
			}
		}
		// Ошибка
		return -1;
	}
}
