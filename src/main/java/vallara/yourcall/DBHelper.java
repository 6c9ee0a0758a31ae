/*
 * Stores a softphone account and a call history in a local SQLite database. It keeps two tables:
 * user_info holds account fields and a balance, all as text, and call_log holds one row per record
 * with a name, a phone, a duration, a time and a count. Callers write rows through the insert
 * methods, change account fields by sip_user, and read history either as display strings or as
 * ids. A list position can be turned back into a row id through getAll_Call_id and then into text
 * through get_call_phone or get_del_call_data. Every method opens its own database handle from the
 * helper, so calls can come in any order.
 */
package vallara.yourcall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "YourCall.db";

    /**
     * These column constants must match the literal column names in the onCreate SQL, so renaming
     * one means editing both places.
     */
    public static final String USER_TABLE_NAME = "user_info";
    public static final String USER_COLUMN_ID = "id";
    public static final String USER_COLUMN_USERNAME = "username";
    public static final String USER_COLUMN_PASSWORD = "password";
    public static final String USER_COLUMN_SIPU = "sip_user";
    public static final String USER_COLUMN_CALLER_ID = "caller_id";
    public static final String USER_COLUMN_BALANCE = "balance";

    public static final String CONTACTS_TABLE_NAME = "call_log";
    public static final String CONTACTS_COLUMN_ID = "id";
    public static final String CONTACTS_COLUMN_NAME = "name";
    public static final String CONTACTS_COLUMN_PHONE = "phone";
    public static final String CONTACTS_COLUMN_CALL_DUR = "call_dur";
    public static final String CONTACTS_COLUMN_TIME = "time";
    public static final String CONTACTS_COLUMN_COUNT = "count";
    private HashMap hp;

    public DBHelper(Context context) {
        // The schema version is fixed at 1, so onUpgrade runs only if this number is raised.
        super(context, DATABASE_NAME, null, 1);
    }

    // САЗДАЕМ ТАБЛИЦЫ
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table call_log (id integer primary key, name text,phone text,call_dur text, time text,count integer)");

        db.execSQL("create table  user_info (id integer primary key, username text,password text,sip_user text,caller_id text,balance text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops both tables and rebuilds them empty, so any stored account and call
        // history is lost.
        db.execSQL("DROP TABLE IF EXISTS call_log");
        db.execSQL("DROP TABLE IF EXISTS user_info");
        onCreate(db);
    }

    // ЗАПИСЬ РЕЗУЛТАТА ЗВОНКА В ТАБЛИЦУ
    public boolean insert_Call_log(String name, String phone, String call_dur, String time, int count) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACTS_COLUMN_NAME, name);
        contentValues.put(CONTACTS_COLUMN_PHONE, phone);
        contentValues.put(CONTACTS_COLUMN_CALL_DUR, call_dur);
        contentValues.put(CONTACTS_COLUMN_TIME, time);
        contentValues.put(CONTACTS_COLUMN_COUNT, count);
        db.insert(CONTACTS_TABLE_NAME, null, contentValues);
        // This returns true in every case, whatever db.insert returned, so callers cannot tell
        // from it whether a row was added.
        return true;
    }

    // ЗАПИСЬ ДАННЫХ АККАУНТА В БД
    public boolean insert_user_info(String username, String password, String sip_user, String caller_id, String balance) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(USER_COLUMN_USERNAME, username);
        contentValues.put(USER_COLUMN_PASSWORD, password);
        contentValues.put(USER_COLUMN_SIPU, sip_user);
        contentValues.put(USER_COLUMN_CALLER_ID, caller_id);
        contentValues.put(USER_COLUMN_BALANCE, balance);
        db.insert(USER_TABLE_NAME, null, contentValues);
        return true;
    }

    // ПОЛУЧАЕМ КОЛЛ-ВО ЗВОНКОВ ПО НОМЕРУ (ЕСЛИ УЖЕ ЕСТЬ В БД)
    public int get_call_count(String phone) {
        int call_count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        // Only the first matching row is read when several share a phone. The count is stored as
        // an integer but read back as a string and parsed.
        Cursor resultSet = db.rawQuery("Select count from call_log where phone=?", new String[]{String.valueOf(phone)});
        if (resultSet.getCount() != 0) {
            resultSet.moveToFirst();
            call_count = Integer.parseInt(resultSet.getString(0));
        }
        resultSet.close();
        return call_count;
    }

    // ПОЛУЧАЕМ ID ЗВОНКА
    public int get_call_id(String phone) {
        int call_id = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        // This gives the id of the first row with this phone, or 0 when none matches.
        Cursor resultSet = db.rawQuery("Select id from call_log where phone=?", new String[]{String.valueOf(phone)});
        if (resultSet.getCount() != 0) {
            resultSet.moveToFirst();
            call_id = Integer.parseInt(resultSet.getString(0));
        }
        resultSet.close();
        return call_id;
    }

    // ПОЛУЧАЕМ НОМЕР ЗВОНКА ПО ID
    public String get_call_phone(int call_id) {
        String phone = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor resultSet = db.rawQuery("Select phone from call_log where id=?", new String[]{String.valueOf(call_id)});
        // Returns "" when the id has no row.
        if (resultSet.getCount() != 0) {
            resultSet.moveToFirst();
            phone = resultSet.getString(0);
        }
        resultSet.close();
        return phone;
    }

    // ПОЛУЧАЕМ ИНФУ О ЗВОНКЕ ПО ID С БД
    public String get_del_call_data(int call_id) {
        String cname, cphn;
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is joined straight into the SQL, and two cursors fetch the two columns
        // separately. A row with this id is expected to exist, because getString is called without
        // checking getCount.
        Cursor nameResult = db.rawQuery("Select name from call_log where id=" + call_id, null);
        Cursor phoneResult = db.rawQuery("Select phone from call_log where id=" + call_id, null);
        nameResult.moveToFirst();
        cname = nameResult.getString(0);
        phoneResult.moveToFirst();
        cphn = phoneResult.getString(0);
        nameResult.close();
        phoneResult.close();
        // For name "Ann" and phone "123" the result is "Ann (+123)".
        return cname + " (+" + cphn + ")";
    }

    // ВЫБОРКА ДАННЫХ С БД ТАБЛИЦЫ USER_INFO
    public Cursor get_user_info_Data() {
        SQLiteDatabase db = this.getReadableDatabase();
        // The cursor is returned open, so the caller must close it.
        Cursor res = db.rawQuery("select * from " + USER_TABLE_NAME, null);
        return res;
    }

    public long getUserCount() {
        long result = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            SQLiteStatement stm = db.compileStatement("select count(*) from " + USER_TABLE_NAME);
            // The count comes from a compiled single-value query. If compiling or running it
            // throws SQLException, the exception is swallowed and 0 is returned.
            result = stm.simpleQueryForLong();
            stm.close();
        } catch (SQLException e) {
        }
        return result;
    }

    // ОЧИСТИТЬ ТАБЛИЦУ user_info
    public void drop_user_info() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Every account row is deleted, but the table itself stays.
        db.execSQL("DELETE FROM " + USER_TABLE_NAME);
        return;
    }

    // ОБНОВИТЬ CALLER ID
    public void update_callerid(String caller_id, String sip_user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(USER_COLUMN_CALLER_ID, caller_id);
        // Every row whose sip_user matches gets the new caller id, and no row changes when none
        // matches. The other two update methods follow the same rule.
        db.update(USER_TABLE_NAME, contentValues, "sip_user = ? ", new String[]{sip_user});
        return;
    }

    // ОБНОВИТЬ ПАРОЛЬ
    public void update_password(String password, String sip_user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(USER_COLUMN_PASSWORD, password);
        db.update(USER_TABLE_NAME, contentValues, "sip_user = ? ", new String[]{sip_user});
        return;
    }

    // ОБНОВИТЬ БАЛАНС
    public void update_balance(String balance, String sip_user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(USER_COLUMN_BALANCE, balance);
        db.update(USER_TABLE_NAME, contentValues, "sip_user = ? ", new String[]{sip_user});
    }

    // ОЧИСТИТЬ БД ИСТОРИИ ЗВОНКОВ
    public void drop_call_log() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Every history row is deleted, but the table itself stays.
        db.execSQL("DELETE FROM " + CONTACTS_TABLE_NAME);
    }

    // УДАЛИТЬ ИСТОРИЮ ЗВОНКОВ ПО ID
    public Integer delete_call_log(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // This returns how many rows were deleted, which is 0 when the id is absent.
        return db.delete("call_log", "id = ? ", new String[]{Integer.toString(id)});
    }

    // PРИСВОЕНИЕ ВСЕГО СПИСКА
    public ArrayList<String> getAll_Call_Log() {
        ArrayList<String> array_list = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        String check_cc;
        String cc;

        Cursor res = db.rawQuery("select * from " + CONTACTS_TABLE_NAME, null);
        res.moveToFirst();

        while (res.isAfterLast() == false) {
            check_cc = res.getString(res.getColumnIndex(CONTACTS_COLUMN_NAME));
            cc = res.getString(res.getColumnIndex(CONTACTS_COLUMN_NAME));
            res.getString(res.getColumnIndex(CONTACTS_COLUMN_ID));

            // Only rows named exactly "Unknown" get the phone appended, so an unnamed number shows
            // as "Unknown (+123)".
            if (check_cc.equals("Unknown")) {
                cc = res.getString(res.getColumnIndex(CONTACTS_COLUMN_NAME)) + " (+" + res.getString(res.getColumnIndex(CONTACTS_COLUMN_PHONE)) + ")";
            }

            // With name "Ann", count 3, time T and duration D, the entry reads "Ann (3)", a
            // newline, then "Time: T Dur: D". Entries follow the cursor's row order.
            array_list.add(cc + " (" + res.getString(res.getColumnIndex(CONTACTS_COLUMN_COUNT)) +
                    ")\nTime: " + res.getString(res.getColumnIndex(CONTACTS_COLUMN_TIME)) +
                    " Dur: " + res.getString(res.getColumnIndex(CONTACTS_COLUMN_CALL_DUR)));
            res.moveToNext();
        }
        res.close();
        return array_list;
    }

    // СПИСОК ID ЗВОНКОВ (КАЖДЫЙ ID ДОБАВЛЯЕТСЯ ДВАЖДЫ)
    public ArrayList<String> getAll_Call_id() {
        ArrayList<String> array_list = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();

        String id;

        Cursor res = db.rawQuery("select * from " + CONTACTS_TABLE_NAME, null);
        res.moveToFirst();

        int i = 0;
        while (res.isAfterLast() == false) {

            id = res.getString(res.getColumnIndex(CONTACTS_COLUMN_ID));
            array_list.add(id);
            // The same id is appended at the end and also inserted at index i. For ids a and b
            // this gives [a], then [a,a], then [a,a,b], then [a,b,a,b], so the list is all ids in
            // row order followed by them again. Index k below the row count lines up with entry k
            // of getAll_Call_Log.
            array_list.add(i, id);
            i++;
            res.moveToNext();
        }
        res.close();
        return array_list;
    }
}
