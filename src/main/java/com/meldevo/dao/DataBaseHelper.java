/*
 * SQLite helper that holds one ORMLite helper per process for the users and messages tables. Each
 * table's Dao is created on first request and then cached. A version change drops both tables and
 * creates them again. clearTables empties both tables while keeping their structure.
 */
package com.meldevo.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.meldevo.model.Messages;
import com.meldevo.model.Users;
import com.meldevo.tool.Logd;

import java.sql.SQLException;

// 数据库帮助类: tables users and messages
public class DataBaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "DataBaseHelper";
	private static final String DATABASE_NAME = "meldevo_voice.db";
	private static final int DATABASE_VERSION = 1;

	private static DataBaseHelper instance;

	private Dao<Users, Integer> userDao;
	private Dao<Messages, Integer> messagesDao;

	public DataBaseHelper(Context context) {
		// The database file name and schema version are fixed here. Raising the version makes
		// onUpgrade drop and recreate both tables.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * One helper per process, on the application context, shared by the Dao classes.
	 */
	public static synchronized DataBaseHelper getHelper(Context context) {
		if (instance == null) {
			Context app = context.getApplicationContext();
			// The application context is kept when available, so the helper does not hold on to an
			// Activity passed in by the first caller.
			instance = new DataBaseHelper(app != null ? app : context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// createTableIfNotExists leaves existing tables and their data untouched.
			TableUtils.createTableIfNotExists(connectionSource, Users.class);
			TableUtils.createTableIfNotExists(connectionSource, Messages.class);
		} catch (SQLException e) {
			Logd.e(TAG, "创建表失败: " + e);
			// Rethrown, so the database does not open with missing tables.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The tables only cache IM data, so an upgrade starts them again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, Users.class, true);
			TableUtils.dropTable(connectionSource, Messages.class, true);
		} catch (SQLException e) {
			Logd.e(TAG, "删除表失败: " + e);
		}
		// Recreation runs even if dropping failed; any table that still exists is kept by
		// createTableIfNotExists.
		onCreate(database, connectionSource);
	}

	public synchronized Dao<Users, Integer> getUserDao() throws SQLException {
		if (userDao == null) {
			// ORMLite builds the Dao once; later calls return the cached object.
			userDao = getDao(Users.class);
		}
		return userDao;
	}

	public synchronized Dao<Messages, Integer> getMessagesDao() throws SQLException {
		if (messagesDao == null) {
			messagesDao = getDao(Messages.class);
		}
		return messagesDao;
	}

	/**
	 * 清空用户表和消息表
	 */
	public static void clearTables(ConnectionSource connectionSource) {
		// If clearing users throws, messages is left as it was, because the exception skips the
		// second call.
		try {
			TableUtils.clearTable(connectionSource, Users.class);
			TableUtils.clearTable(connectionSource, Messages.class);
		} catch (SQLException e) {
			Logd.e(TAG, "清空表失败: " + e);
		}
	}
}
