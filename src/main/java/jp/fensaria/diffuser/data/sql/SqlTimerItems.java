/*
 * Supplies the timer table's name, schema version and column names. getSqlColumn looks a column up
 * by the SqlTimerItem ordinal.
 */
package jp.fensaria.diffuser.data.sql;

public class SqlTimerItems {
    private static final String DB_NAME_INFO = "tbl_timer_info";
    /**
     * Passed to SQLiteOpenHelper as the database version; changing it triggers the table rebuild
     * on next open.
     */
    private static final int DB_NAME_INFO_VER = 1;

    private static final String[] COLUMN_ITEM_TABLE = {
            "_ID",
            "NAME",
            "STATE",
            "TOWER",
            "OUTPUT",
            "CARTRIDGE",
            "TIMER_START_HOUR",
            "TIMER_START_MIN",
            "TIMER_END_HOUR",
            "TIMER_END_MIN",
            "ENABLE_DAYOFWEEK"};

    public String getSqlName(){
        return DB_NAME_INFO;
    }
    public int getSqlVersion(){
        return DB_NAME_INFO_VER;
    }

    /**
     * The enum constants and the array entries must stay in the same order. Example:
     * Timer_StartMin has ordinal 7, which gives "TIMER_START_MIN".
     */
    public String getSqlColumn(SqlTimerItem item){
        int iColumn = item.ordinal();
        String strColumn = COLUMN_ITEM_TABLE[iColumn];
        return strColumn;
    }

    public enum SqlTimerItem{

        Id,
        Name,
        State,
        Tower,
        Output,
        Cartridge,
        Timer_StartHour,
        Timer_StartMin,
        Timer_EndHour,
        Timer_EndMin,
        Enable_DayOfWeek
    }
}
