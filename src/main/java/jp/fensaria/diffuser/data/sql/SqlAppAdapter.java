/*
 * Stores one AppInfo record (device UUID, serial, last update time, six engine on/off values, two
 * cartridge names) in a single-table SQLite database and reads it back. read and write each open
 * the database through the inner helper, run their query, insert or update, and close it again, so
 * _sqlDB is only valid between Open and Close. read maps the first row to a new AppInfo through
 * GetSQLCursorValue, and write picks insert or update by the table's row count; both leave the
 * result in _appInfo. Every column name comes from SqlAppItems by enum ordinal, and onCreate
 * builds the table from that same list. On a version change the helper migrates data through a
 * temporary table, copying only the columns the old and new schemas share.
 */
package jp.fensaria.diffuser.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.fensaria.diffuser.model.AppInfo;
import jp.fensaria.diffuser.model.DateTimeInfo;
import jp.fensaria.diffuser.model.EngineOutputInfo;
import jp.fensaria.diffuser.util.LogManager;

public class SqlAppAdapter {

	/**
	 * Prefix for every log line from this class and its helper, so the log shows which method ran.
	 */
	private final String LOG_TAG = "SqlAppAdapter :";

	//SQLite
	private final SqlAppItems _sqlAppItems = new SqlAppItems();
	/**
	 * Set by Open and used by GetAll, InsertItem, UpdateItem and DeleteAll; Close shuts the
	 * database but leaves this reference set, so it must not be used after Close.
	 */
	private SQLiteDatabase _sqlDB = null;			//データベース。
	private DataBaseHelper _dBHelper = null;		//データベースヘルパー。
	/**
	 * Last record read or written; read returns it unchanged when the database cannot be opened or
	 * the table has no rows.
	 */
	private AppInfo _appInfo = null;

	//コンストラクタ。
	public SqlAppAdapter(Context context) {
		// Only the helper is built here; no database is opened until read or write calls Open.
		LogManager.getInstance().write(LOG_TAG + "SqlAppAdapter");
		_appInfo = new AppInfo();						//アプリ情報クラス
		_dBHelper = new DataBaseHelper(context);		//データベースヘルパーの作成。
	}

	/**
	 * SQLデータベースからの読み込み。
	 * @return アプリ情報クラス
	 */
	public AppInfo read(){
		LogManager.getInstance().write(LOG_TAG + "read");
		// Needed because write can store a null argument here; with this check read never returns
		// null, even when Open fails or the table is empty.
		if(_appInfo == null){
			//アプリ情報クラス
			_appInfo = new AppInfo();
		}
		// If Open fails, the cursor step is skipped and the cached _appInfo is returned as is.
		if(Open() == true) {
			//カーソルの取得。
			Cursor dbCursor = GetAll();
			// The break makes this take only the first row; with an empty table the loop body
			// never runs and the cached value stays.
			while (dbCursor.moveToNext()) {
				_appInfo = GetSQLCursorValue(dbCursor);
				break;
			}
			//カーソルを閉じる。
			dbCursor.close();
			//データベースを閉じる。
			Close();
		}
		// Returns the freshly mapped object on success, otherwise whatever was cached before the
		// call.
		return _appInfo;
	}

	/**
	 * SQLデータベースへ書き込み。
	 * @param appInfo アプリ情報クラス
	 */
	public void write(AppInfo appInfo){
		LogManager.getInstance().write(LOG_TAG + "write");
		if(Open() == true) {
			//データストアにアプリ情報が存在しなければ、新規に書き込みます。
			//すでに存在する場合は、上書きします。
			long countCursor = DatabaseUtils.queryNumEntries(_sqlDB, _sqlAppItems.getSqlName());
			// An empty table gets an insert; any existing row is overwritten by UpdateItem, which
			// matches rows whose id column is 0.
			if(countCursor == 0) {
				InsertItem(appInfo);
			} else {
				UpdateItem(appInfo);
			}
			Close();
		}
		// The cache is replaced even when Open failed, so a later read that cannot open the
		// database returns this object.
		_appInfo = appInfo;
	}

	/**
	 * データベースを開く。
	 * @return true：データベースを開くことが出来ました。false：データベースを開けませんでした。
	 */
	private boolean Open()
	{
		LogManager.getInstance().write(LOG_TAG + "Open");
		// Stays false when the helper is null or getWritableDatabase throws.
		boolean bRet = false;
		if(_dBHelper != null) {
			try {
				// The first call creates the database file or changes its version, which is when
				// onCreate, onUpgrade or onDowngrade run.
				_sqlDB = _dBHelper.getWritableDatabase();		//データベースの取得。
				bRet = true;
			} catch (SQLiteException eSQLiteException) {
				//データベースを開けなかった。
				LogManager.getInstance().write(eSQLiteException.toString());
			}
		}
		return bRet;
	}

	/*
	 * データベースを閉じる。
	 */
	private void Close()
	{
		LogManager.getInstance().write(LOG_TAG + "Close");
		// Closing the helper closes the database that getWritableDatabase returned.
		_dBHelper.close();		//データベース閉じる。
	}

	/**
	 * 検索結果から、アプリ情報を抜き出して返す。
	 * @param cursor カーソル
	 * @return アプリ情報クラス
	 */
	private AppInfo GetSQLCursorValue(Cursor cursor) {
		// Each column is read in its own try, so if the lookup or read throws, for example for a
		// column that is not in the table, that value keeps its default of null or 0, the error is
		// logged, and the other columns are still read.
		LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue");
		//UUID
		String uuid = null;
		try {
			uuid = cursor.getString(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.DeviceUuid)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:DeviceUuid" + e.toString());
		}
		//シリアル番号
		long serialId = 0;
		try {
			// The serial is read as a long, matching the long passed to setSerial.
			serialId = cursor.getLong(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.SerialID)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:SerialID" + e.toString());
		}
		//シリアル番号名
		String serialName = null;
		try {
			serialName = cursor.getString(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.SerialName)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:SerialName" + e.toString());
		}
		//年
		int updateYear = 0;
		try {
			updateYear = cursor.getInt(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateYear)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:UpdateYear" + e.toString());
		}
		//月
		int updateMonth = 0;
		try {
			updateMonth = cursor.getInt(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateMonth)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:UpdateMonth" + e.toString());
		}
		//日
		int updateDay = 0;
		try {
			updateDay = cursor.getInt(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateDay)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:UpdateDay" + e.toString());
		}
		//時
		int updateHour = 0;
		try {
			updateHour = cursor.getInt(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateHour)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:UpdateHour" + e.toString());
		}
		//分
		int updateMinute = 0;
		try {
			updateMinute = cursor.getInt(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateMinute)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:UpdateMinute" + e.toString());
		}
		//秒
		int updateSecond = 0;
		try {
			updateSecond = cursor.getInt(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateSecond)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:UpdateSecond" + e.toString());
		}
		//アトマイザーエンジン電力(低)ON
		int l_On = 0;
		// The log labels for the six engine-output reads say Quarter, Half and Full where the
		// columns say Low, Middle and High, so search logs by those words.
		try {
			l_On = cursor.getInt(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_LowOn)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:EngineOutput_QuarterOn" + e.toString());
		}
		//アトマイザーエンジン電力(低)OFF
		int l_Off = 0;
		try {
			l_Off = cursor.getInt(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_LowOff)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:EngineOutput_QuarterOff" + e.toString());
		}
		//アトマイザーエンジン電力(中)ON
		int m_On = 0;
		try {
			m_On = cursor.getInt(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_MiddleOn)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:EngineOutput_HalfOn" + e.toString());
		}
		//アトマイザーエンジン電力(中)OFF
		int m_Off = 0;
		try {
			m_Off = cursor.getInt(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_MiddleOff)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:EngineOutput_HalfOff" + e.toString());
		}
		//アトマイザーエンジン電力(高)ON
		int h_On = 0;
		try {
			h_On = cursor.getInt(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_HighOn)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:EngineOutput_FullOn" + e.toString());
		}
		//アトマイザーエンジン電力(高)OFF
		int h_Off = 0;
		try {
			h_Off = cursor.getInt(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_HighOff)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:EngineOutput_FullOff" + e.toString());
		}
		//カートリッジ名称1
		String cartName1 = null;
		try {
			cartName1 = cursor.getString(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.Cartridge_Name1)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:Cartridge_Name1" + e.toString());
		}
		//カートリッジ名称2
		String cartName2 = null;
		try {
			cartName2 = cursor.getString(cursor.getColumnIndex(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.Cartridge_Name2)));
		} catch (Exception e) {
			LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:Cartridge_Name2" + e.toString());
		}

		//アプリ情報クラスに代入。
		AppInfo appInfo = new AppInfo();
		// A new AppInfo is filled rather than _appInfo, and the time and engine fields are set
		// through the objects that getUpdateTime and getEngineOutputInfo return.
		appInfo.setUuid(uuid);															//UUID
		appInfo.setSerial(serialId);													//シリアル番号
		appInfo.setName(serialName);													//シリアル名称
		appInfo.getUpdateTime().setYear(updateYear);									//更新時刻(年)
		appInfo.getUpdateTime().setMonth(updateMonth);									//更新時刻(月)
		appInfo.getUpdateTime().setDay(updateDay);										//更新時刻(日)
		appInfo.getUpdateTime().setHour(updateHour);									//更新時刻(時)
		appInfo.getUpdateTime().setMinute(updateMinute);								//更新時刻(分)
		appInfo.getUpdateTime().setSecond(updateSecond);								//更新時刻(秒)
		appInfo.getEngineOutputInfo().setLowOn(l_On);									//(低)電力値ON
		appInfo.getEngineOutputInfo().setLowOff(l_Off);									//(低)電力値OFF
		appInfo.getEngineOutputInfo().setMiddleOn(m_On);								//(中)電力値ON
		appInfo.getEngineOutputInfo().setMiddleOff(m_Off);								//(中)電力値OFF
		appInfo.getEngineOutputInfo().setHighOn(h_On);									//(高)電力値ON
		appInfo.getEngineOutputInfo().setHighOff(h_Off);								//(高)電力値OFF
		appInfo.setNameCartridge1(cartName1);											//カートリッジ名称1
		appInfo.setNameCartridge2(cartName2);											//カートリッジ名称2

		return appInfo;

	}

	/**
	 * コンテントバリューへ値設定。
	 * @param appInfo アプリ情報クラス
	 * @return コンテントバリュー
	 */
	private ContentValues MakeSQLContentValues(AppInfo appInfo){
		//コンテントバリュークラスの作成。
		ContentValues values = new ContentValues();

		//UUID
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.DeviceUuid), appInfo.getUuid());
		//シリアル番号
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.SerialID), appInfo.getSerial());
		//シリアル名称
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.SerialName), appInfo.getName());
		// The six time parts are taken from this one object, in the same order as the table
		// columns.
		DateTimeInfo dt = appInfo.getUpdateTime();
		//更新時刻(年)
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateYear), dt.getYear());
		//更新時刻(月)
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateMonth), dt.getMonth());
		//更新時刻(日)
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateDay), dt.getDay());
		//更新時刻(時)
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateHour), dt.getHour());
		//更新時刻(分)
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateMinute), dt.getMinute());
		//更新時刻(秒)
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateSecond), dt.getSecond());

		// The six engine values come from this object: one on and one off value for each of low,
		// middle and high.
		EngineOutputInfo engineOutputInfo = appInfo.getEngineOutputInfo();
		//(低)電力値ON
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_LowOn), engineOutputInfo.getLowOn());
		//(低)電力値OFF
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_LowOff), engineOutputInfo.getLowOff());
		//(中)電力値ON
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_MiddleOn), engineOutputInfo.getMiddleOn());
		//(中)電力値OFF
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_MiddleOff), engineOutputInfo.getMiddleOff());
		//(高)電力値ON
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_HighOn), engineOutputInfo.getHighOn());
		//(高)電力値OFF
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_HighOff), engineOutputInfo.getHighOff());
		//カートリッジ名1
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.Cartridge_Name1), appInfo.getNameCartridge1());
		//カートリッジ名2
		values.put(_sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.Cartridge_Name2), appInfo.getNameCartridge2());

		// The Id column is never put, so an inserted row takes the column default 0, which is the
		// value UpdateItem's where clause matches.
		return values;
	}

	/**
	 * アプリ情報の挿入。
	 * @param appInfo アプリ情報クラス
	 */
	private void InsertItem(AppInfo appInfo){
		// Caller must have opened _sqlDB; both write and UpdateItem's fallback call this while it
		// is open.
		LogManager.getInstance().write(LOG_TAG + "InsertItem");
		//アプリ情報設定
		ContentValues values = MakeSQLContentValues(appInfo);
		// SQLiteDatabase.insert reports failure by returning -1 rather than throwing; the return
		// value is not read here, and the finally block only logs.
		try {
			//データの挿入。
			_sqlDB.insert(_sqlAppItems.getSqlName(), null, values);
		} finally {
			LogManager.getInstance().write("insert-finally");
		}
	}

	/**
	 * アプリ情報の更新。
	 * @param appInfo アプリ情報クラス
	 */
	private void UpdateItem(AppInfo appInfo){
		LogManager.getInstance().write(LOG_TAG + "UpdateItem");
		//アプリ情報設定
		ContentValues values = MakeSQLContentValues(appInfo);
		//条件設定。
		String strWhere = _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.Id) + "=" + String.valueOf(0);
		// If update throws, the catch logs it and inserts the record instead, using the same open
		// database.
		try {
			//データの更新。
			_sqlDB.update(_sqlAppItems.getSqlName(), values, strWhere, null);
		} catch (Exception e) {
			//更新失敗
			LogManager.getInstance().write("update-e:" + e.toString());
			//アプリ情報の挿入
			InsertItem(appInfo);
		}finally {
			// Logs the same text as InsertItem's finally block, so the two cannot be told apart in
			// the log.
			LogManager.getInstance().write("insert-finally");
		}
	}

	/*
	 * 全てのデータを削除します。
	 */
	private void DeleteAll()
	{
		// Called only from the helper's dummyMakeSql, which opens the database first.
		LogManager.getInstance().write(LOG_TAG + "DeleteAll");
		// A null where clause deletes every row; an exception, such as the table not existing, is
		// logged instead of thrown.
		try {
			//データの削除。
			_sqlDB.delete(_sqlAppItems.getSqlName(),null, null);
		}
		catch(Exception e){
			//データベースが構築されていない。
			LogManager.getInstance().write(LOG_TAG + e.toString());
		}
	}

	/**
	 * 検索結果を返す
	 * @return カーソル
	 */
	private Cursor GetAll(){
		LogManager.getInstance().write(LOG_TAG + "GetAll");
		// With every argument null this selects all columns and rows with no filter or order; the
		// caller must close the cursor, as read does.
		return _sqlDB.query(_sqlAppItems.getSqlName(), null, null, null, null, null, null, null);
	}

	/**
	 * データベースヘルパークラス。
	 */
	private class DataBaseHelper extends SQLiteOpenHelper {

		/*
		 * データベース初期化のフラグ。
		 */
		final boolean DB_DELETE = false;		//データベースの内容を削除しますか？ [true:する false:しない]
		/**
		 * These two constants are read only by dummyMakeSql, where they choose which deletes run.
		 */
		final boolean DB_CREATE = false;		//データベースを作成しますか？ [true:する false:しない]

		/**
		 * コンストラクタ。
		 * @param context コンテキスト
		 */
		public DataBaseHelper(Context context) {
			// The database file and its one table share the name from getSqlName; when
			// getSqlVersion differs from the stored version, the next getWritableDatabase runs
			// onUpgrade or onDowngrade.
			super(context, _sqlAppItems.getSqlName(), null, _sqlAppItems.getSqlVersion());
			LogManager.getInstance().write(LOG_TAG + "DataBaseHelper");
		}

		/**
		 * データベース初回ロード時の呼び出し。
		 * @param db データーベース
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs when the database has no schema yet, and is also called from onUpgrade to
			// rebuild the table under the current column list.
			LogManager.getInstance().write(LOG_TAG + "onCreate");
			//テーブル作成。
			String strSQL = "CREATE TABLE " + _sqlAppItems.getSqlName() + "(";
			//Id
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.Id) + " INTEGER DEFAULT 0,";
			//UUID
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.DeviceUuid) + " TEXT,";
			//シリアル番号
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.SerialID) + " INTEGER,";
			//シリアル番号名
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.SerialName) + " TEXT,";
			//年
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateYear) + " INTEGER,";
			//月
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateMonth) + " INTEGER,";
			//日
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateDay) + " INTEGER,";
			//時
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateHour) + " INTEGER,";
			//分
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateMinute) + " INTEGER,";
			//秒
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.UpdateSecond) + " INTEGER,";
			//アトマイザーエンジン電力(低)ON
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_LowOn) + " INTEGER,";
			//アトマイザーエンジン電力(低)OFF
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_LowOff) + " INTEGER,";
			//アトマイザーエンジン電力(中)ON
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_MiddleOn) + " INTEGER,";
			//アトマイザーエンジン電力(中)OFF
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_MiddleOff) + " INTEGER,";
			//アトマイザーエンジン電力(高)ON
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_HighOn) + " INTEGER,";
			//アトマイザーエンジン電力(高)OFF
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.EngineOutput_HighOff) + " INTEGER,";
			//カートリッジ名称1
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.Cartridge_Name1) + " TEXT,";
			//カートリッジ名称2
			strSQL += _sqlAppItems.getSqlColumn(SqlAppItems.SqlAppItem.Cartridge_Name2) + " TEXT" ;
			// Closes the column list, giving "CREATE TABLE app_info(_ID INTEGER DEFAULT
			// 0,DEVICE_UUID TEXT,...,CARTRIDGE_NAME_2 TEXT);" in enum order.
			strSQL += ");";

			//テーブルの作成。
			db.execSQL(strSQL);

		}

		/**
		 * DBが古い時に呼び出される。
		 * @param db SQLiteDatabase
		 * @param oldVersion 変更前のバージョン
		 * @param newVersion 変更後のバージョン
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Migrates by renaming the old table, creating the new one, copying shared columns and
			// dropping the old copy.
			LogManager.getInstance().write(LOG_TAG + "onUpgrade");
			//バージョンが互いに一致しない場合
			if (oldVersion != newVersion) {
				//テーブル名の取得。
				String strTable = _sqlAppItems.getSqlName();
				// トランザクションを開始
				db.beginTransaction();
				// All four steps share one transaction: if any throws, setTransactionSuccessful is
				// never reached and endTransaction rolls back, rename included.
				try {
					// 旧テーブルのカラム名を取得
					List<String> arrayColumnName = GetColumnName(db, strTable);
					//テンポラリ・テーブル(temp_)テーブルへリネーム
					String strSQL = "ALTER TABLE " + strTable + " RENAME TO temp_" + strTable;
					// Renaming frees the table name so onCreate can create the new table under it.
					db.execSQL(strSQL);
					//新DBスキーマでテーブル作成
					onCreate(db);
					// 新テーブルのカラム名を取得
					List<String> arrayColumn = GetColumnName(db, strTable);
					//旧と新のカラムの共通部分を取得
					arrayColumnName.retainAll(arrayColumn);
					//,で連結
					String strCommonName = Join(arrayColumnName, ",");
					//移行先のDBへ戻す。
					strSQL = String.format("INSERT INTO %s (%s) SELECT %s from temp_%s"
							, strTable
							, strCommonName
							, strCommonName
							, strTable);
					// Example: old columns [_ID, DEVICE_UUID, X] and new [_ID, DEVICE_UUID, Y]
					// give "INSERT INTO app_info (_ID,DEVICE_UUID) SELECT _ID,DEVICE_UUID from
					// temp_app_info", so Y gets its default or null and X is dropped.
					db.execSQL(strSQL);
					//テンポラリテーブルの削除
					strSQL = "DROP TABLE temp_" + strTable;
					// Removes the renamed old table once its shared columns have been copied.
					db.execSQL(strSQL);
					//アップグレードが成功したことを通知
					db.setTransactionSuccessful();
				} finally {
					//トランザクション終了
					db.endTransaction();
				}
			}
		}

		/*
		 * データベースのダウングレード。
		 * @see android.database.sqlite.SQLiteOpenHelper#onDowngrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Sends downgrades through the same migration; without this override
			// SQLiteOpenHelper's default onDowngrade throws instead of opening.
			LogManager.getInstance().write(LOG_TAG + "onDowngrade");
			//アップグレードと同じ処理をします。
			onUpgrade(db, oldVersion, newVersion);
		}

		/**
		 * テーブルのカラム名一覧を取得する。
		 * @param db SQLiteDatabase
		 * @param tableName テーブル名
		 * @return カラムリスト
		 */
		private List<String> GetColumnName(SQLiteDatabase db, String tableName) {
			LogManager.getInstance().write(LOG_TAG + "getColumns");
			// Returns null only if rawQuery yields no cursor; column names come from the cursor's
			// metadata, so an empty table still lists them.
			List<String> arrayColumnName = null;
			Cursor crs = null;
			try {
				//カーソルの取得。
				crs = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
				if (crs != null) {
					//カラムの取得。
					arrayColumnName = new ArrayList<String>(Arrays.asList(crs.getColumnNames()));
				}
			} finally {
				//カーソルを閉じる。
				if (crs != null) {
					// Closing in finally releases the cursor even when reading the column names
					// throws.
					crs.close();
				}
			}
			//カラムリストを返す。
			return arrayColumnName;
		}

		/**
		 * リストの要素を区切り文字で連結する。
		 * @param arrayColumn カラム配列
		 * @param delimiter 区切り文字
		 * @return 連結した文字列
		 */
		private String Join(List<String> arrayColumn, String delimiter) {
			// Shares the "getColumns" log label with GetColumnName.
			LogManager.getInstance().write(LOG_TAG + "getColumns");
			StringBuilder appendBuffer = new StringBuilder();
			// Puts the delimiter before every element but the first, so ["_ID","SERIAL"] with ","
			// gives "_ID,SERIAL" and an empty list gives an empty string.
			for (int cnt = 0; cnt < arrayColumn.size(); cnt++) {
				if (cnt != 0) {
					appendBuffer.append(delimiter);
				}
				appendBuffer.append(arrayColumn.get(cnt));
			}
			return appendBuffer.toString();
		}

		/**
		 * データベースを開き、全データを削除して閉じる。
		 * @param sqlAdapter アプリ情報アダプター
		 */
		public void dummyMakeSql(SqlAppAdapter sqlAdapter){
			//データベースをオープン
			sqlAdapter.Open();

			// Calls the outer adapter's private Open, DeleteAll and Close, which the inner class
			// can reach; with both flags false only the second branch runs, so the table is
			// emptied once.
			if(DB_DELETE == true){
				//テーブルが構築されていれば、内部を破棄します。
				sqlAdapter.DeleteAll();
			}

			if(DB_CREATE == false){
				//テーブル内のデータを削除します。
				sqlAdapter.DeleteAll();
			}
			//データベースを閉じる。
			sqlAdapter.Close();
		}

	}
}
