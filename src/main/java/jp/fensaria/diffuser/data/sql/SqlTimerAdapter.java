/*
 * Stores a list of TimerInfo objects in one SQLite table, whose name and column names come from
 * SqlTimerItems. read() and write() are the public entry points. Each one opens the database
 * through the inner DataBaseHelper, works on the shared _sqlDB handle and closes it again, so the
 * private row helpers only work between an Open() and a Close(). GetSQLCursorValue and
 * MakeSQLContentValues convert rows to and from TimerInfo, and each timer's list position is
 * stored as its _ID. The helper creates the table on first open and rebuilds it, keeping the
 * columns both layouts share, when the schema version changes.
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

import jp.fensaria.diffuser.model.OutputInfo;
import jp.fensaria.diffuser.model.TimerInfo;
import jp.fensaria.diffuser.model.TimerStateInfo;
import jp.fensaria.diffuser.model.TowerInfo;
import jp.fensaria.diffuser.util.LogManager;

public class SqlTimerAdapter {

    /**
     * Prefix put in front of every log line this class writes, so its entries can be told apart in
     * the log.
     */
    private final String LOG_TAG = "SqlTimerAdapter :";

    private final SqlTimerItems _sqlTimerItems;
    /**
     * Open() sets this handle and every row helper uses it. Close() does not clear it, so a helper
     * called without a prior Open() works on a closed or null handle.
     */
    private SQLiteDatabase _sqlDB;
    private DataBaseHelper _dBHelper; //DB
    /**
     * Holds the last list read or written. read() refills and returns this same object, and
     * write() replaces it with the caller's own list rather than a copy.
     */
    private ArrayList<TimerInfo> _arrayTimerInfo;
    //コンストラクタ
    public SqlTimerAdapter(Context context){
        LogManager.getInstance().write(LOG_TAG + "SqlTimerAdapter");

        this._sqlTimerItems = new SqlTimerItems();
        this._sqlDB = null;

        _arrayTimerInfo = new ArrayList<TimerInfo>();
        // Building the helper does not open the database; that first happens in Open().
        this._dBHelper = new DataBaseHelper(context);
    }

    //Read
    public ArrayList<TimerInfo> read(){
        LogManager.getInstance().write(LOG_TAG + "read");

        if(_arrayTimerInfo == null){
            _arrayTimerInfo = new ArrayList<TimerInfo>();
        }
        else{
            _arrayTimerInfo.clear();
        }

        if(Open() == true){
            // The cursor lives on _sqlDB, so it is read to the end and closed before Close() shuts
            // the database.
            Cursor cursor = GetAll();

            while (cursor.moveToNext()) {
                TimerInfo timerInfo = GetSQLCursorValue(cursor);
                _arrayTimerInfo.add(timerInfo);
            }

            cursor.close();
            Close();
        }
        return _arrayTimerInfo;
    }

    //Write
    public void write(ArrayList<TimerInfo> arrayTimerInfo){
        LogManager.getInstance().write(LOG_TAG + "write");

        if(arrayTimerInfo != null){
            int iCnt = 0;
            TimerInfo mTimerInfo;

            Open();

            if(DatabaseUtils.queryNumEntries(this._sqlDB, this._sqlTimerItems.getSqlName()) == 0){

                for(iCnt = 0; iCnt < arrayTimerInfo.size(); iCnt++) {
                    mTimerInfo = arrayTimerInfo.get(iCnt);
                    // Ids follow list position, so after a write the keys are 0 to size-1 with no
                    // gaps, which the trailing delete relies on.
                    mTimerInfo.setId(iCnt);
                    InsertItem(mTimerInfo);
                }
            }
            else{
                // Example: the table holds ids 0 to 4 and the list has 3 timers. Ids 0, 1 and 2
                // are updated, then the delete with "_ID >= 3" removes rows 3 and 4.
                for(iCnt = 0; iCnt < arrayTimerInfo.size(); iCnt++) {
                    mTimerInfo = arrayTimerInfo.get(iCnt);
                    mTimerInfo.setId(iCnt);
                    UpdateItem(mTimerInfo);
                }
                // Rows past the end of the list are removed, so the table holds the list as written.
                this._sqlDB.delete(this._sqlTimerItems.getSqlName(), this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Id) + " >= ?",
                        new String[] { String.valueOf(arrayTimerInfo.size()) });
            }

            Close();
            _arrayTimerInfo = arrayTimerInfo;
        }
        else{
            _arrayTimerInfo = new ArrayList<TimerInfo>();
        }
    }

    /**
     * Returns false, with the exception logged, when there is no helper or getWritableDatabase
     * throws; _sqlDB then keeps its earlier value. On a successful open, SQLiteOpenHelper first
     * runs onCreate for a new database, or onUpgrade/onDowngrade when the stored version differs.
     */
    private boolean Open(){

    	LogManager.getInstance().write(LOG_TAG + "Open");

        boolean bRet = false;

        if (_dBHelper != null) {
            try{
                _sqlDB = _dBHelper.getWritableDatabase();
                bRet = true;
            }
            catch(SQLiteException eSQLiteException){
                LogManager.getInstance().write(eSQLiteException.toString());
            }
        }
        return bRet;
    }

    /**
     * Closing the helper also closes the database it handed out; the next Open() reopens it.
     */
    private void Close() {

        LogManager.getInstance().write(LOG_TAG + "Close");

        _dBHelper.close();
    }

    /**
     * Each column is read in its own try block. A column that cannot be read is logged and keeps
     * its default (0, or null for the name), while the rest of the row is still read. Integer
     * codes become enum values through getType, and the times and day value are narrowed to byte.
     */
    private TimerInfo GetSQLCursorValue(Cursor cursor){

        int id = 0;
        String name = null;

        int state = 0;
        int tower = 0;
        int output = 0;
        int cartridge = 0;

        int startHour = 0;
        int startMin = 0;
        int endHour = 0;
        int endMin = 0;

        int enableDayOfWeek = 0;

        try{
            id = cursor.getInt(cursor.getColumnIndex(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Id)));
        } catch(Exception e){
            LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:" + e.toString());
        }

        try{
            name = cursor.getString(cursor.getColumnIndex(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Name)));
        } catch(Exception e){
            LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:" + e.toString());
        }

        try{
            state = cursor.getInt(cursor.getColumnIndex(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.State)));
        } catch(Exception e){
            LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:" + e.toString());
        }

        try{
            tower = cursor.getInt(cursor.getColumnIndex(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Tower)));
        } catch(Exception e){
            LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:" + e.toString());
        }

        try{
            output = cursor.getInt(cursor.getColumnIndex(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Output)));
        } catch(Exception e){
            LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:" + e.toString());
        }

        try{
            cartridge = cursor.getInt(cursor.getColumnIndex(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Cartridge)));
        } catch(Exception e){
            LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:" + e.toString());
        }
        try{
            startHour = cursor.getInt(cursor.getColumnIndex(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Timer_StartHour)));
        } catch(Exception e){
            LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:" + e.toString());
        }

        try{
            startMin = cursor.getInt(cursor.getColumnIndex(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Timer_StartMin)));
        } catch(Exception e){
            LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:" + e.toString());
        }

        try{
            endHour = cursor.getInt(cursor.getColumnIndex(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Timer_EndHour)));
        } catch(Exception e){
            LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:" + e.toString());
        }

        try{
            endMin = cursor.getInt(cursor.getColumnIndex(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Timer_EndMin)));
        } catch(Exception e){
            LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:" + e.toString());
        }

        try{
            enableDayOfWeek = cursor.getInt(cursor.getColumnIndex(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Enable_DayOfWeek)));
        } catch(Exception e){
            LogManager.getInstance().write(LOG_TAG + "GetSQLCursorValue:" + e.toString());
        }

        TimerInfo timerInfoRet = new TimerInfo();
        timerInfoRet.setId(id);
        timerInfoRet.setName(name);
        // The stored integers map back through the same codes that MakeSQLContentValues writes
        // with getInt().
        timerInfoRet.setTimerState(TimerStateInfo.Type.getType(state));
        timerInfoRet.setTower(TowerInfo.Type.getType(tower));
        timerInfoRet.setOutput(OutputInfo.Type.getType(output));
        // The (byte) cast keeps only the low 8 bits: 23 stays 23, but 200 would become -56.
        timerInfoRet.setStartHour((byte)startHour);
        timerInfoRet.setStartMinutes((byte)startMin);

        timerInfoRet.setEndHour((byte)endHour);
        timerInfoRet.setEndMinutes((byte)endMin);

        timerInfoRet.setEnableDayOfWeek((byte)enableDayOfWeek);

        return timerInfoRet;
    }

    /**
     * Builds one row keyed by the SqlTimerItems column names. Because it includes _ID, insert and
     * update both write the timer's list index as its key.
     */
    private ContentValues MakeSQLContentValues(TimerInfo timerInfo){

        ContentValues contentValues = new ContentValues();

        contentValues.put(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Id), timerInfo.getId());
        contentValues.put(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Name), timerInfo.getName());
        contentValues.put(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.State), timerInfo.getTimerState().getInt());
        contentValues.put(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Tower), timerInfo.getTower().getInt());
        contentValues.put(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Output), timerInfo.getOutput().getInt());
        contentValues.put(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Timer_StartHour), timerInfo.getStartHour());
        contentValues.put(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Timer_StartMin), timerInfo.getStartMinutes());
        contentValues.put(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Timer_EndHour), timerInfo.getEndHour());
        contentValues.put(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Timer_EndMin),timerInfo.getEndMinutes());
        contentValues.put(this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Enable_DayOfWeek),timerInfo.getEnableDayOfWeek());

        return contentValues;
    }

    private void InsertItem(TimerInfo timerInfo){

        LogManager.getInstance().write(LOG_TAG + "InsertItem");

        ContentValues contentValues = MakeSQLContentValues(timerInfo);
        try {
            // The row id that insert returns is not used; the finally block only logs.
            this._sqlDB.insert(this._sqlTimerItems.getSqlName(), null, contentValues);
        }finally {
            LogManager.getInstance().write("insert-finally");
        }
    }

    /**
     * Rows are matched by _ID, so the where clause reads, for example, "_ID = 3". A timer with no
     * row yet, or an update that throws, is inserted.
     */
    private void UpdateItem(TimerInfo timerInfo){

        ContentValues contentValues = MakeSQLContentValues(timerInfo);

        String strWhere = this._sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Id) + " = " + String.valueOf(timerInfo.getId());
        try {
            int updateIndex = this._sqlDB.update(this._sqlTimerItems.getSqlName(), contentValues, strWhere, null);
            LogManager.getInstance().write(LOG_TAG + "UpdateItem-update:" + String.valueOf(updateIndex));
            // update returns the number of rows changed, so 0 means no row has this _ID yet. For
            // example, a list that grew from 3 to 4 timers gets id 3 inserted here.
            if (updateIndex == 0) {
                InsertItem(timerInfo);
            }
        }catch(Exception e){
            LogManager.getInstance().write("update-e:" + e.toString());

            InsertItem(timerInfo);
        }finally {
            LogManager.getInstance().write("update-finally");
        }
    }

    private void DeleteAll(){

        LogManager.getInstance().write(LOG_TAG + "DeleteAll");

        // A null where clause deletes every row of the table; a failure is only logged.
        try{
            this._sqlDB.delete(this._sqlTimerItems.getSqlName(), null, null);
        }
        catch (Exception e) {
                LogManager.getInstance().write(LOG_TAG + e.toString());
            }
    }

    private Cursor GetAll(){

        LogManager.getInstance().write(LOG_TAG + "GetAll");
        // Selects every column of every row with no ORDER BY; the caller must close the cursor.
        return _sqlDB.query(this._sqlTimerItems.getSqlName(), null,null,null, null, null, null,null);
    }

    /**
     * DB操作
     */
    private class DataBaseHelper extends SQLiteOpenHelper {
        final int DEBUG_CREATE_DATA = 0;
        final boolean DB_DELETE = false;

        /**
         * The inner class reads the outer _sqlTimerItems. The database file takes the same string
         * as the table name, and the version from getSqlVersion decides whether onUpgrade runs.
         */
        public DataBaseHelper(Context context) {
            super(context, _sqlTimerItems.getSqlName(), null, _sqlTimerItems.getSqlVersion());
            LogManager.getInstance().write(LOG_TAG + "DataBaseHelper");
        }

        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            LogManager.getInstance().write(LOG_TAG + "onCreate");

            String strSQL = "CREATE TABLE " + _sqlTimerItems.getSqlName() + "(";
            // _ID is declared INTEGER PRIMARY KEY, so a second insert with the same id fails. That
            // is why write() updates rows when the table is not empty.
            strSQL += _sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Id) + " INTEGER PRIMARY KEY,";
            strSQL += _sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Name) + " TEXT,";
            strSQL += _sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.State) + " INTEGER,";
            strSQL += _sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Tower) + " INTEGER,";
            strSQL += _sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Output) + " INTEGER,";
            strSQL += _sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Cartridge) + " INTEGER,";
            strSQL += _sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Timer_StartHour) + " INTEGER,";
            strSQL += _sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Timer_StartMin) + " INTEGER,";
            strSQL += _sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Timer_EndHour) + " INTEGER,";
            strSQL += _sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Timer_EndMin) + " INTEGER,";
            strSQL += _sqlTimerItems.getSqlColumn(SqlTimerItems.SqlTimerItem.Enable_DayOfWeek) + " INTEGER";
            strSQL += ");";

            // onUpgrade also calls this to create the table in its new layout.
            sqLiteDatabase.execSQL(strSQL);
        }

        public void dummyMakeSql(SqlTimerAdapter sqlAdapter) {

            TimerInfo mTimer;

            sqlAdapter.Open();

            for (int iCnt = 0; iCnt < 0; iCnt++) {
                mTimer = new TimerInfo();

                String name = "タイマー" + String.valueOf(iCnt + 1);

                mTimer.setId(iCnt);
                mTimer.setName(name);

                if (iCnt % 2 == 0) {
                    mTimer.setTimerState(TimerStateInfo.Type.TimerState_Type_On);
                } else {
                    mTimer.setTimerState(TimerStateInfo.Type.TimerState_Type_Off);
                }

                if (iCnt % 3 == 0) {
                    mTimer.setTower(TowerInfo.Type.Tower_Type_1);
                } else if (iCnt % 3 == 1) {
                    mTimer.setTower(TowerInfo.Type.Tower_Type_2);
                } else {
                    mTimer.setTower(TowerInfo.Type.Tower_Type_Both);
                }

                if (iCnt % 4 == 1) {
                    mTimer.setOutput(OutputInfo.Type.Output_Type_Medium);
                } else if (iCnt % 4 == 2) {
                    mTimer.setOutput(OutputInfo.Type.Output_Type_Low);
                } else {
                    mTimer.setOutput(OutputInfo.Type.Output_Type_High);
                }

                mTimer.setStartHour((byte)iCnt);
                mTimer.setStartMinutes((byte)iCnt);

                mTimer.setEndHour((byte)(23 - iCnt));
                mTimer.setEndMinutes((byte)(59 - iCnt));

                int value = 1 << iCnt;
                mTimer.setEnableDayOfWeek((byte)value);

                sqlAdapter.InsertItem(mTimer);
            }

            sqlAdapter.Close();
        }


        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

            LogManager.getInstance().write(LOG_TAG + "onUpgrade");

            if (oldVersion != newVersion) {
                String targetTable = _sqlTimerItems.getSqlName();

                // Every step runs in one transaction. If any step throws, setTransactionSuccessful
                // is skipped and endTransaction rolls back, which leaves the old table in place.
                sqLiteDatabase.beginTransaction();

                try {
                    List<String> columns = GetColumnName(sqLiteDatabase, targetTable);
                    sqLiteDatabase.execSQL("ALTER TABLE " + targetTable + " RENAME TO temp_" + targetTable);
                    // This must come after the rename, because onCreate creates the table under
                    // its original name.
                    onCreate(sqLiteDatabase);

                    List<String> newColumns = GetColumnName(sqLiteDatabase, targetTable);
                    // Example: old columns _ID,NAME,STATE and new columns _ID,NAME,TOWER leave
                    // _ID,NAME. The copy becomes "INSERT INTO tbl_timer_info (_ID,NAME) SELECT
                    // _ID,NAME from temp_tbl_timer_info", and TOWER starts as NULL.
                    columns.retainAll(newColumns);

                    String cols = Join(columns, ",");
                    sqLiteDatabase.execSQL(String.format(
                            "INSERT INTO %s (%s) SELECT %s from temp_%s",
                            targetTable, cols, cols, targetTable));

                    sqLiteDatabase.execSQL("DROP TABLE temp_" + targetTable);
                    sqLiteDatabase.setTransactionSuccessful();
                }finally {
                    sqLiteDatabase.endTransaction();
                }
            }
        }

        public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

            LogManager.getInstance().write(LOG_TAG + "onDowngrade");

            // A downgrade runs the same rebuild: columns the older layout lacks are dropped and
            // the shared ones are kept.
            onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        }

        private List<String> GetColumnName(SQLiteDatabase sqLiteDatabase, String tableName) {

            LogManager.getInstance().write(LOG_TAG + "getColumns");

            List<String> arrayColumnName = null;
            Cursor cursor = null;
            try {
                // SELECT * with LIMIT 1 still reports every column name on an empty table, so the
                // names come from the result header, not from the data.
                cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
                if (null != cursor) {
                    // Arrays.asList returns a fixed-size list, and retainAll on it would throw
                    // once a column had to be removed. Copying it into an ArrayList avoids that.
                    arrayColumnName = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
            return arrayColumnName;
        }

        /**
         * Example: ["_ID","NAME"] joined with "," gives "_ID,NAME", and an empty list gives "".
         */
        private String Join(List<String> arrayColumn, String delimiter) {

            LogManager.getInstance().write(LOG_TAG + "getColumns");

            StringBuilder appendBuffer = new StringBuilder();

            for(int cnt = 0; cnt < arrayColumn.size(); cnt++){
                if(cnt != 0){
                    appendBuffer.append(delimiter);
                }
                appendBuffer.append(arrayColumn.get(cnt));
            }
            return appendBuffer.toString();
        }
    }
}
