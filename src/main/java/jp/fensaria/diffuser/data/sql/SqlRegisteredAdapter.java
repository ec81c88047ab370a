/*
 * Persists a list of RegisteredInfo records to one SQLite table and reads them back, taking the
 * table name, column names and schema version from SqlRegisteredItems. read() and write() each
 * open a writable database through the inner SQLiteOpenHelper. They run their queries through
 * private helpers that share the _sqlDB field, then close the helper, so those helpers depend on
 * Open() having run first. write() keeps stored ids dense: it renumbers the list's admin items
 * from 0, deletes surplus rows by id, then updates or inserts the rest. The helper creates the
 * table on first open and, when the stored version differs, rebuilds it and copies across the
 * columns the old and new tables share.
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

import jp.fensaria.diffuser.model.DateTimeInfo;
import jp.fensaria.diffuser.model.RegisteredInfo;
import jp.fensaria.diffuser.util.LogManager;

public class SqlRegisteredAdapter
{
    private final String LOG_TAG = "SqlRegisteredAdapter :";

    /**
     * Supplies the table name, the column name for each SqlRegisteredItem and the schema version;
     * the inner helper's constructor and onCreate also read it, and field initialisers guarantee
     * it exists before the constructor creates _dBHelper.
     */
    private final SqlRegisteredItems _sqlRegisteredItems = new SqlRegisteredItems();
    /**
     * Assigned by Open() and used by every SQL helper; it keeps its value after Close(), but
     * closing the helper closes this connection, so it is only usable between an Open() and the
     * next Close().
     */
    private SQLiteDatabase _sqlDB = null;
    private DataBaseHelper _dBHelper = null;
    /**
     * List last returned by read() or passed to write(); read() refills this same instance, so a
     * list obtained from an earlier read() changes on the next read(), and after write() this is
     * the caller's own list object.
     */
    private ArrayList<RegisteredInfo> _arrayRegisteredInfo = null;

    ///<summary>
    /// コンストラクタ
    ///</summary>
    public SqlRegisteredAdapter(Context context)
    {
        LogManager.getInstance().write("SqlRegisteredAdapter :SqlRegisteredAdapter");
        _arrayRegisteredInfo = new ArrayList<RegisteredInfo>();
        // Creating the helper does not open the database; the file and table are created on the
        // first Open().
        _dBHelper = new DataBaseHelper(context);
    }

    ///<summary>
    /// SQLから登録アイテムの情報を全て読み込む
    ///</summary>
    public ArrayList<RegisteredInfo> read()
    {
        // Rebuilds the cached list from every row in the table; if the database cannot be opened,
        // the list comes back empty rather than null.
        LogManager.getInstance().write("SqlRegisteredAdapter :read");
        if (_arrayRegisteredInfo == null) {
            _arrayRegisteredInfo = new ArrayList<RegisteredInfo>();
        } else {
            _arrayRegisteredInfo.clear();
        }
        if(this.Open()) {
            Cursor cursor = GetAll();
            while( cursor.moveToNext() ){
                RegisteredInfo registeredInfo = GetSQLCursorValue(cursor);
                // Every row read back is flagged admin, so passing this list straight to write()
                // stores all of them again.
                registeredInfo.setIsAdmin(true);
                _arrayRegisteredInfo.add(registeredInfo);
            }
            // The cursor is released before Close() shuts the connection it reads from.
            cursor.close();
            this.Close();
        }
        return _arrayRegisteredInfo;
    }

    ///<summary>
    /// SQLへ登録アイテムの情報を全て書き込む
    ///</summary>
    public void write(ArrayList<RegisteredInfo> arrayRegisteredInfo)
    {
        // Replaces the table contents with the admin items of the given list, giving them ids 0,
        // 1, 2 and so on in list order so that each id is also a row position. Example: 3 admin
        // items over 5 stored rows get ids 0 to 2, rows 3 and 4 are deleted and rows 0 to 2
        // updated; 6 admin items over 4 rows update 0 to 3 and insert 4 and 5. Non-admin items are
        // neither renumbered nor written.
        LogManager.getInstance().write("SqlRegisteredAdapter :write");
        this.Open();
        int cnt = 0;
        for(RegisteredInfo value : arrayRegisteredInfo) {
            if( value.isAdmin() == true ) {
                // Renumbering happens before any SQL, so the id compared with recordCount below is
                // the new position, not the id the item was read with.
                value.setId(cnt);
                cnt++;
            }
        }
        /*指定件数よりも多いレコードは全て削除*/
        long recordCount = DatabaseUtils.queryNumEntries(_sqlDB, _sqlRegisteredItems.getSqlName());
        if( cnt < recordCount) {
            for (int i = cnt; i < recordCount; i++) {
                // Rows are deleted by id value, which removes exactly the surplus rows as long as
                // stored ids are 0 to recordCount-1, the layout this method's renumbering
                // produces.
                DeleteItem(i);
            }
        }

        // One try covers the whole loop, so an exception from one item stops the remaining items
        // from being written, yet the database is still closed below.
        try {
            for(RegisteredInfo value : arrayRegisteredInfo) {
                if( value.isAdmin() == false ) {
                    continue;
                }
                /*データベースへ書き込み*/
                if (value.getId() < recordCount) {
                    UpdateItem(value);
                } else {
                    InsertItem(value);
                }
                cnt++;
            }
        }catch (Exception e){
            LogManager.getInstance().write("SqlRegisteredAdapter :write-" + e.toString());
        }
        this.Close();
        // Keeps the caller's list object itself, non-admin items included.
        _arrayRegisteredInfo = arrayRegisteredInfo;
    }

    ///<summary>
    /// DB_Open
    ///</summary>
    private boolean Open()
    {
        // Returns false only when getWritableDatabase throws SQLiteException; that call creates
        // the table through onCreate on first use and runs onUpgrade or onDowngrade when the
        // stored version differs.
        LogManager.getInstance().write("SqlRegisteredAdapter :Open");
        boolean bRet = false;
        if( _dBHelper != null ){
            try {
                _sqlDB = _dBHelper.getWritableDatabase();
                bRet = true;
            }catch(SQLiteException eSQLiteException){
                LogManager.getInstance().write(eSQLiteException.toString());
            }
        }
        return bRet;
    }

    ///<summary>
    /// DB_Close
    ///</summary>
    private void Close()
    {
        // Closing the helper closes the database Open() obtained; _sqlDB is not cleared.
        LogManager.getInstance().write("SqlRegisteredAdapter :Close");
        // クローズ
        _dBHelper.close();
    }

    ///<summary>
    /// SQLから登録アイテムの情報取得
    ///</summary>
    private RegisteredInfo GetSQLCursorValue(Cursor cursor)
    {
        LogManager.getInstance().write("SqlRegisteredAdapter :GetSQLCursorValue");

        // Each column is read in its own try block, so a column that cannot be read leaves only
        // its own value at the default (0, or null for the name), while the failure is logged and
        // the other columns are still read.
        int id = 0;
        try {
            id = cursor.getInt(cursor.getColumnIndex(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.Id)));
        }catch(Exception e){
            LogManager.getInstance().write("SqlRegisteredAdapter :GetSQLCursorValue:" + e.toString());
        }

        String name = null;
        try {
            name = cursor.getString(cursor.getColumnIndex(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.Name)));
        }catch(Exception e){
            LogManager.getInstance().write("SqlRegisteredAdapter :GetSQLCursorValue:" + "Name" + e.toString());
        }

        long serial = 0;
        try {
            serial = cursor.getLong(cursor.getColumnIndex(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.SerialID)));
        }catch(Exception e){
            LogManager.getInstance().write("SqlRegisteredAdapter :GetSQLCursorValue:" + e.toString());
        }
        int year = 0;
        try{
            year = cursor.getInt(cursor.getColumnIndex(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateYear)));
        }catch(Exception e){
            LogManager.getInstance().write("SqlRegisteredAdapter :GetSQLCursorValue:" + e.toString());
        }
        int month = 0;
        try{
            month = cursor.getInt(cursor.getColumnIndex(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateMonth)));
        }catch(Exception e){
            LogManager.getInstance().write("SqlRegisteredAdapter :GetSQLCursorValue:" + e.toString());
        }
        int day = 0;
        try{
            day = cursor.getInt(cursor.getColumnIndex(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateDay)));
        }catch(Exception e){
            LogManager.getInstance().write("SqlRegisteredAdapter :GetSQLCursorValue:" + e.toString());
        }
        int hour = 0;
        try{
            hour = cursor.getInt(cursor.getColumnIndex(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateHour)));
        }catch(Exception e){
            LogManager.getInstance().write("SqlRegisteredAdapter :GetSQLCursorValue:" + e.toString());
        }
        int minute = 0;
        try{
            minute = cursor.getInt(cursor.getColumnIndex(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateMinute)));
        }catch(Exception e){
            LogManager.getInstance().write("SqlRegisteredAdapter :GetSQLCursorValue:" + e.toString());
        }
        int sec = 0;
        try{
            sec = cursor.getInt(cursor.getColumnIndex(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateSecond)));
        }catch(Exception e){
            LogManager.getInstance().write("SqlRegisteredAdapter :GetSQLCursorValue:" + e.toString());
        }
        // initial(true) runs before the setters, so the values read from the cursor are the ones
        // that stand.
        RegisteredInfo registeredInfoRet = new RegisteredInfo();
        registeredInfoRet.initial(true);
        registeredInfoRet.setId(id);
        registeredInfoRet.setName(name);
        registeredInfoRet.setSerial(serial);
        DateTimeInfo dateTimeInfo = new DateTimeInfo();
        dateTimeInfo.setYear(year);
        dateTimeInfo.setMonth(month);
        dateTimeInfo.setDay(day);
        dateTimeInfo.setHour(hour);
        dateTimeInfo.setMinute(minute);
        dateTimeInfo.setSecond(sec);
        registeredInfoRet.setUpdateInfo(dateTimeInfo);
        return  registeredInfoRet;
    }

    ///<summary>
    /// SQLへ書き込むデータの作成
    ///</summary>
    private ContentValues MakeSQLContentValues(RegisteredInfo registeredInfo)
    {
        // The Id column is included, so inserts store the renumbered id explicitly as the INTEGER
        // PRIMARY KEY instead of letting SQLite assign one; getUpdateInfo() must return a non-null
        // DateTimeInfo.
        ContentValues contentValues = new ContentValues();

        contentValues.put(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.Id), registeredInfo.getId());
        contentValues.put(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.Name), registeredInfo.getName());
        contentValues.put(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.SerialID), registeredInfo.getSerial());

        DateTimeInfo dateTimeInfo = registeredInfo.getUpdateInfo();
        contentValues.put(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateYear), dateTimeInfo.getYear());
        contentValues.put(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateMonth), dateTimeInfo.getMonth());
        contentValues.put(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateDay), dateTimeInfo.getDay());
        contentValues.put(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateHour), dateTimeInfo.getHour());
        contentValues.put(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateMinute), dateTimeInfo.getMinute());
        contentValues.put(_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateSecond), dateTimeInfo.getSecond());

        return contentValues;
    }

    ///<summary>
    /// SQLへの書き込み（挿入）
    ///</summary>
    private void InsertItem(RegisteredInfo registeredInfo)
    {
        // Errors are logged here and not rethrown, so write() goes on with the next item.
        LogManager.getInstance().write("SqlRegisteredAdapter :AddItem");
        ContentValues contentValues = MakeSQLContentValues(registeredInfo);
        // インサート
        try {
            _sqlDB.insert(_sqlRegisteredItems.getSqlName(), null, contentValues);
        }catch(Exception e){
            LogManager.getInstance().write("SqlRegisteredAdapter :insert-e:" + e.toString());
        }
    }

    ///<summary>
    /// SQL更新
    ///</summary>
    private void UpdateItem(RegisteredInfo registeredInfo)
    {
        // Matches the row by its Id value; the int id is concatenated into the where clause rather
        // than bound as an argument.
        ContentValues contentValues = MakeSQLContentValues(registeredInfo);
        // インデックスの設定
        String whereClause =_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.Id) + " = " +
                String.valueOf(registeredInfo.getId());
        // 更新処理の実処理
        try {
            // update() returns the number of matched rows, which is only logged; a count of 0 does
            // not lead to an insert, only an exception does.
            int updateIndex = _sqlDB.update(_sqlRegisteredItems.getSqlName(), contentValues, whereClause, null);
            LogManager.getInstance().write("SqlRegisteredAdapter :UpdateItem-update:" + String.valueOf(updateIndex));
        }catch(Exception e){
            LogManager.getInstance().write("SqlRegisteredAdapter :update-e:" + e.toString());
            // Falls back to inserting the record when the update throws.
            InsertItem(registeredInfo);
        }finally {
           LogManager.getInstance().write("SqlRegisteredAdapter :insert-finally");
        }
    }

    ///<summary>
    /// SQL削除
    ///</summary>
    private void DeleteItem(int deleteIndex)
    {
        // Removes the row whose Id equals deleteIndex; if no row matches, nothing is deleted and
        // nothing is reported.
        LogManager.getInstance().write("SqlRegisteredAdapter :DeleteItem");
        // インデックスの設定
        String whereClause =_sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.Id) + " = " + String.valueOf(deleteIndex);
        // 削除処理の実処理
        try {
            _sqlDB.delete(_sqlRegisteredItems.getSqlName(), whereClause, null);
        }catch(Exception e){
            LogManager.getInstance().write("SqlRegisteredAdapter :delete-e:" + e.toString());
        }
    }

    ///<summary>
    /// SQL全削除
    ///</summary>
    private void DeleteAll()
    {
        // Passing a null where clause deletes every row; in this code only dummyMakeSql calls it.
        LogManager.getInstance().write("SqlRegisteredAdapter :DeleteAll");
        try {
            _sqlDB.delete(_sqlRegisteredItems.getSqlName(), null, null);
        }catch(Exception e){
            LogManager.getInstance().write("SqlRegisteredAdapter :" + e.toString());
        }
    }

    ///<summary>
    /// SQLの全情報取得
    ///</summary>
    private Cursor GetAll()
    {
        // No sort order is requested, so rows arrive in whatever order SQLite returns them; each
        // record keeps its stored id rather than its position.
        LogManager.getInstance().write("SqlRegisteredAdapter :GetAll");
        return _sqlDB.query(_sqlRegisteredItems.getSqlName(),
                null,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Inner non-static class, so it can use the outer _sqlRegisteredItems and the adapter's
     * private methods; the database file is named after the table and versioned by
     * getSqlVersion().
     */
    private class DataBaseHelper extends SQLiteOpenHelper {

        /* デバッグ用記録板数 */
        final int DEBUG_CREATE_DATA = 10;
        final boolean DB_DELETE = false;

        ///<summary>
        /// コンストラクタ
        ///</summary>
        public DataBaseHelper(Context context){
            super(context, _sqlRegisteredItems.getSqlName(), null, _sqlRegisteredItems.getSqlVersion());
            LogManager.getInstance().write("SqlRegisteredAdapter :DataBaseHelper");
        }

        ///<summary>
        /// SQL新規作成時コールバック
        ///</summary>
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // The schema is built from SqlRegisteredItems' column names, with Id as INTEGER
            // PRIMARY KEY, so a second row with the same id is rejected, and SERIALID declared NOT
            // NULL; onUpgrade reuses this to make the new table.
            LogManager.getInstance().write("SqlRegisteredAdapter :onCreate");
            String SQL_CREATE = "CREATE TABLE ";
            String strSQL;
            strSQL = SQL_CREATE + _sqlRegisteredItems.getSqlName() + " (";
            strSQL += _sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.Id) + " INTEGER PRIMARY KEY,";
            strSQL += _sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.Name) + " TEXT,";
            strSQL += _sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.SerialID) + " INTEGER NOT NULL,";
            strSQL += _sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateYear) + " INTEGER,";
            strSQL += _sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateMonth) + " INTEGER,";
            strSQL += _sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateDay) + " INTEGER,";
            strSQL += _sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateHour) + " INTEGER,";
            strSQL += _sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateMinute) + " INTEGER,";
            strSQL += _sqlRegisteredItems.getSqlColumn(SqlRegisteredItems.SqlRegisteredItem.UpdateSecond) + " INTEGER";
            strSQL += ");";
            sqLiteDatabase.execSQL(strSQL);
        }

        ///<summary>
        /// SQLアップグレード時コールバック
        ///</summary>
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Migrates by rebuilding: the old table is renamed to temp_ plus its name, onCreate
            // makes the new one, the columns both share are copied across and the temp table is
            // dropped. Columns only the old table had are lost. Everything runs in one
            // transaction, so an exception rolls all of it back and propagates to the caller of
            // getWritableDatabase.
            LogManager.getInstance().write("SqlRegisteredAdapter :onUpgrade");
            if (oldVersion != newVersion) {
                List<String> tmpColumns = null;
                List<String> columns = null;
                final String tmpTableName = _sqlRegisteredItems.getSqlName();
                //トランザクション開始
                sqLiteDatabase.beginTransaction();
                try {
                    //テーブルのカラム名を取得
                    columns = GetColumnName(sqLiteDatabase, tmpTableName);
                    //テーブル名を変更
                    sqLiteDatabase.execSQL("ALTER TABLE " + tmpTableName + " RENAME TO temp_" + tmpTableName);
                    //テーブル作成
                    onCreate(sqLiteDatabase);
                    // Read after onCreate, so these are the new table's columns; retainAll then
                    // keeps, in old-table order, only the names present in both.
                    tmpColumns = GetColumnName(sqLiteDatabase, tmpTableName);
                    //カラム名の配列の重複している値を残す（積）
                    columns.retainAll(tmpColumns);
                    // Example: old columns [_ID, NAME, OLD] and new [_ID, NAME, SERIALID] give
                    // "_ID,NAME", used as both the insert and select lists so values line up by
                    // name.
                    final String cols = Join(columns, ",");
                    sqLiteDatabase.execSQL(String.format(
                            "INSERT INTO %s (%s) SELECT %s from temp_%s",
                            tmpTableName, cols, cols, tmpTableName));

                    sqLiteDatabase.execSQL("DROP TABLE temp_" + tmpTableName);
                    // Without this mark, endTransaction below rolls back the rename and copy.
                    sqLiteDatabase.setTransactionSuccessful();
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
        }

        ///<summary>
        /// SQLダウングレード時コールバック
        ///</summary>
        @Override
        public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            LogManager.getInstance().write("SqlRegisteredAdapter :onDowngrade");
            // A downgrade takes the same rebuild-and-copy path, which only acts when the versions
            // differ.
            onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        }

        ///<summary>
        /// カラム名取得
        ///</summary>
        private List<String> GetColumnName(SQLiteDatabase sqLiteDatabase, String tableName){
            LogManager.getInstance().write("SqlRegisteredAdapter :getColumns");
            List<String> arrayColumnName = null;
            Cursor cursor = null;
            try {
                // LIMIT 1 is enough because the cursor carries the table's column names even when
                // the table has no rows.
                cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
                if (cursor != null)
                    arrayColumnName = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return arrayColumnName;
        }

        ///<summary>
        /// カラム文字列の作成
        ///</summary>
        private String Join(List<String> arrayColumn, String delimiter){
            // The delimiter goes only between items, so [_ID, NAME] with "," gives "_ID,NAME", and
            // an empty list gives an empty string.
            LogManager.getInstance().write("SqlRegisteredAdapter :getColumns");
            StringBuilder appendBuffer = new StringBuilder();
            for (int i = 0; i < arrayColumn.size(); i++) {
                if (i != 0) {
                    appendBuffer.append(delimiter);
                }
                appendBuffer.append(arrayColumn.get(i));
            }
            return appendBuffer.toString();
        }

        ///<summary>
        /// デバッグ用SQL作成
        ///</summary>
        public void dummyMakeSql(SqlRegisteredAdapter sqlAdapter)
        {
            // Debug helper that empties the table and inserts DEBUG_CREATE_DATA records with ids 0
            // to 9, names "0000" to "0009" and serials 100 to 109, all sharing one fixed update
            // time; it opens and closes through the outer adapter's own methods.
            sqlAdapter.Open();
            sqlAdapter.DeleteAll();
            for(int iCnt = 0; iCnt < DEBUG_CREATE_DATA; iCnt++) {
                RegisteredInfo value = new RegisteredInfo();
                value.setId(iCnt);
                String name = "000" + String.valueOf(iCnt);
                value.setName(name);
                value.setId(iCnt);
                value.setSerial(iCnt + 100);
                value.getUpdateInfo().setYear(2016);
                value.getUpdateInfo().setMonth(12);
                value.getUpdateInfo().setDay(31);
                value.getUpdateInfo().setHour(23);
                value.getUpdateInfo().setMinute(59);
                value.getUpdateInfo().setSecond(59);
                sqlAdapter.InsertItem(value);
            }
            sqlAdapter.Close();
        }
    }
}
