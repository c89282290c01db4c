package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: messages (one row per message; groupid is null outside groups, unread is 1
 * for a message not read yet), groups (imsgroups: name and the members' numbers joined by ",")
 * and the app's contact numbers (appcontacts).
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    private static DatabaseHelper instance;

    private final Context context;

    /**
     * One helper for the application (a new one when the application is new).
     */
    public static synchronized DatabaseHelper getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new DatabaseHelper(context.getApplicationContext());
        return instance;
    }

    private DatabaseHelper(Context context)
    {
        super(context, "itelmobiledialer.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, messagecontent TEXT,"
                + " messagetype INTEGER, date INTEGER, groupid TEXT, unread INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE imsgroups (groupid TEXT PRIMARY KEY, name TEXT, members TEXT)");
        db.execSQL("CREATE TABLE appcontacts (number TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * The newest message of each conversation (a number, or a group), newest first, at most rows.
     */
    public Cursor getHistory(int rows)
    {
        return getReadableDatabase().rawQuery("SELECT _id, number, messagecontent, messagetype, max(date) AS date, groupid"
                + " FROM messages GROUP BY groupid, CASE WHEN groupid IS NULL THEN number END ORDER BY date DESC LIMIT ?",
                new String[]{String.valueOf(rows)});
    }

    public String getGroupName(String groupId)
    {
        return queryString("SELECT name FROM imsgroups WHERE groupid = ?", groupId);
    }

    public String[] getGroupMembers(String groupId)
    {
        String members = queryString("SELECT members FROM imsgroups WHERE groupid = ?", groupId);
        return members == null || members.isEmpty() ? new String[0] : members.split(",");
    }

    public int getUnreadMessageCount(String number)
    {
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT count(*) FROM messages WHERE number = ? AND groupid IS NULL AND unread = 1", new String[]{number});
    }

    public int getGroupUnreadMessageCount(String groupId)
    {
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT count(*) FROM messages WHERE groupid = ? AND unread = 1", new String[]{groupId});
    }

    public List<String> getAppContactNumbers()
    {
        List<String> numbers = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT number FROM appcontacts", null);
        while (cursor.moveToNext())
            numbers.add(cursor.getString(0));
        cursor.close();
        return numbers;
    }

    /**
     * Stores a message (messagetype 0 sent, 1 and 2 received) outside any group.
     */
    public void addMessage(String number, String content, int type, long date)
    {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("messagecontent", content);
        values.put("messagetype", type);
        values.put("date", date);
        getWritableDatabase().insert("messages", null, values);
    }

    /**
     * Records a number that uses the app (once).
     */
    public void addAppContact(String number)
    {
        ContentValues values = new ContentValues();
        values.put("number", number);
        getWritableDatabase().insertWithOnConflict("appcontacts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private String queryString(String sql, String arg)
    {
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{arg});
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }
}
