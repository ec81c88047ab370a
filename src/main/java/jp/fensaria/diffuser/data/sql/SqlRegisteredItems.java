/*
 * Maps each SqlRegisteredItem constant to its SQL column name by ordinal and supplies the table
 * name and schema version that the adapter and its SQLiteOpenHelper use.
 */
package jp.fensaria.diffuser.data.sql;

public class SqlRegisteredItems {

    //登録情報のSQL
    private static final String DB_NAME_INFO = "tbl_registered_info";
    /**
     * Passed to SQLiteOpenHelper as the schema version; changing it makes the next open run the
     * copy-based migration.
     */
    private static final int DB_NAME_INFO_VER = 1;

    ///<summary>
    /// コラムとして使う enumの定義
    ///</summary>
    public enum SqlRegisteredItem
    {
        Id,             //整理番号
        Name,           //表示名
        SerialID,       //シリアルID
        UpdateYear,     //更新時刻
        UpdateMonth,
        UpdateDay,
        UpdateHour,
        UpdateMinute,
        UpdateSecond,
    }

    /**
     * Needs one name per enum constant in the same order, because getSqlColumn indexes it by
     * ordinal.
     */
    private static final String[] COLUMN_ITEM_TABLE = {
            "_ID",          //整理番号
            "NAME",         //表示名
            "SERIALID",     //シリアルID
            "UPDATE_YEAR",  //更新時刻
            "UPDATE_MONTH",
            "UPDATE_DAY",
            "UPDATE_HOUR",
            "UPDATE_MIN",
            "UPDATE_SEC",
    };

    ///<summary>
    /// テーブル名取得
    ///<summary>
    public String getSqlName(){
        return DB_NAME_INFO;
    }

    ///<summary>
    /// バージョン取得
    ///<summary>
    public int getSqlVersion(){
        return DB_NAME_INFO_VER;
    }

    ///<summary>
    /// Enumから文字列への変換
    ///<summary>
    public String getSqlColumn(SqlRegisteredItem item){
        // Example: UpdateMinute has ordinal 7, which gives "UPDATE_MIN".
        int iColumn = item.ordinal();
        String strColumn = COLUMN_ITEM_TABLE[iColumn];
        return strColumn;
    }
}
