package jp.fensaria.diffuser.data.sql;

/**
 * Holds the database name, schema version and column names that SqlAppAdapter builds its SQL from.
 */
public class SqlAppItems {

	/*
	 * SQLコラム列挙型です。
	 */
	public enum SqlAppItem {
		Id,																//ID insertで0
		DeviceUuid,														//BleUUID
		SerialID,														//シリアル番号
		SerialName,														//シリアル名称
		UpdateYear,														//更新日時
		UpdateMonth,													//更新日時
		UpdateDay,														//更新日時
		UpdateHour,														//更新日時
		UpdateMinute,													//更新日時
		UpdateSecond,													//更新日時
		EngineOutput_LowOn,												//前回のアトマイザー設定(低)
		EngineOutput_LowOff,											//前回のアトマイザー設定(低)
		EngineOutput_MiddleOn,											//前回のアトマイザー設定(中)
		EngineOutput_MiddleOff,											//前回のアトマイザー設定(中)
		EngineOutput_HighOn,											//前回のアトマイザー設定(高)
		EngineOutput_HighOff,											//前回のアトマイザー設定(高)
		Cartridge_Name1,												//前回のカートリッジ名称1
		Cartridge_Name2													//前回のカートリッジ名称2
	}

	/*
	 * SQL(DB)定義用
	 */
	private static final String DB_NAME_APP_INFO = "app_info";						//データベース名。
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases, which
	 * rebuilds the table and copies the columns that the old and new schemas share. Lowering it
	 * calls onDowngrade.
	 */
	private static final int DB_NAME_APP_INFO_VER = 1;								//データベースのバージョン。

	/*
	 * データベースのカラム。
	 */
	private static final String[] COLUMN_ITEM_TABLE = {
			"_ID",																	//Id insertで0
			"DEVICE_UUID",															//BleUUID
			"SERIAL",																//シリアル番号
			"SERIAL_NAME",															//シリアル名称
			"UPDATE_YEAR",															//更新日時
			"UPDATE_MONTH",															//更新日時
			"UPDATE_DAY",															//更新日時
			"UPDATE_HOUR",															//更新日時
			"UPDATE_MIN",															//更新日時
			"UPDATE_SEC",															//更新日時
			"LOW_ON",																//アトマイザーエンジン電力
			"LOW_OFF",																//アトマイザーエンジン電力
			"MIDDLE_ON",															//アトマイザーエンジン電力
			"MIDDLE_OFF",															//アトマイザーエンジン電力
			"HIGH_ON",																//アトマイザーエンジン電力
			"HIGH_OFF",																//アトマイザーエンジン電力
			"CARTRIDGE_NAME_1",														//カートリッジ名称1
			"CARTRIDGE_NAME_2"														//カートリッジ名称2
	};

	/**
	 * SQLデータベースの名称の取得。
	 * @return データベース名
	 */
	public String getSqlName()
	{
		// This one string is used as both the database file name and the table name.
		return DB_NAME_APP_INFO;
	}

	/**
	 * SQLデータベースのバージョンを取得。
	 * @return データーベースのバージョン
	 */
	public int getSqlVersion(){
		return DB_NAME_APP_INFO_VER;
	}

	/**
	 * 入力されたSQLコラム列挙型から、インデックスを抜き出し、そのインデックスから、データベースのカラムを取り出します。
	 * @param item SQLカラム列挙型
	 * @return データーベースのカラム
	 */
	public String getSqlColumn(SqlAppItem item){
		// The enum ordinal indexes COLUMN_ITEM_TABLE directly, so SqlAppItem and the array must
		// list columns in the same order and have the same length. For example, UpdateMinute has
		// ordinal 8 and maps to "UPDATE_MIN". An enum constant without a matching array entry
		// throws ArrayIndexOutOfBoundsException.
		int iColumn = item.ordinal();
		String strColumn = COLUMN_ITEM_TABLE[iColumn];
		return strColumn;
	}
}
