/*
 * A single process-wide SQLiteOpenHelper for "sqliteUser.db" at schema version 1. It holds one
 * table, omamoriHistory, where each row records a created charm. getOmamoriHistory returns up to
 * 100 rows, newest first, as maps with camelCase keys. insertOmamoriHistory adds one row inside a
 * transaction.
 */
package net.obdefen.myojiCrest;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqliteUserData extends SQLiteOpenHelper
{
    private static SqliteUserData instance;
    AssetManager assetManager;

    private SqliteUserData(Context context, AssetManager assetManager)
    {
        // Version 1 with an empty onUpgrade, so a version change would alter nothing.
        super(context, "sqliteUser.db", null, 1);
        this.assetManager = assetManager;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // IF NOT EXISTS keeps this harmless if the table is already there. HISTORYID is assigned
        // by SQLite.
        String sql = "CREATE TABLE IF NOT EXISTS "
                + "omamoriHistory ("
                + "HISTORYID INTEGER NOT NULL UNIQUE PRIMARY KEY AUTOINCREMENT, "
                + "NAMAE TEXT, "                                //入力名前
                + "OMAMORIID INTEGER, "                         //選択お守りID
                + "PRODUCTID TEXT, "                            //商品ID
                + "IMAGENAME TEXT, "                            //作成画像ファイル名
                + "CREATEDDATE INTEGER "
                + "); ";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * DB接続のインスタンスを返す。
     */
    public synchronized static SqliteUserData getInstance(Context context, AssetManager assetManager)
    {
        // synchronized, so concurrent callers cannot create two helpers. The context and asset
        // manager from the first call are kept, and later arguments are ignored.
        if (instance == null)
        {
            instance = new SqliteUserData(context,assetManager);
        }
        return instance;
    }

    /**
     * 作成したお守りの一覧を取得する
     * @return 見つかったお守りの一覧
     */
    public List getOmamoriHistory()
    {

        List historyList = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();

        //お守り履歴を取得
        String sql = "SELECT HISTORYID,NAMAE,OMAMORIID,PRODUCTID,IMAGENAME,CREATEDDATE "
                + "FROM omamoriHistory order by CREATEDDATE DESC LIMIT 100";
        Cursor cursor = db.rawQuery(sql, new String[]
                {
                });

        // An empty table gives an empty list rather than null.
        while (cursor.moveToNext())
        {
            Map historyData = new HashMap();
            historyData.put("historyId",cursor.getInt(0));
            historyData.put("namae",cursor.getString(1));
            historyData.put("omamoriId",cursor.getInt(2));
            historyData.put("productId",cursor.getString(3));
            historyData.put("imageName",cursor.getString(4));
            // Stored as a Long of seconds. The history fragment multiplies it by 1000 for display.
            historyData.put("createdDate",cursor.getLong(5));

            historyList.add(historyData);
        }

        // This closes the cursor and the shared helper's database. The next getReadableDatabase
        // or getWritableDatabase call opens it again.
        cursor.close();
        // This closes the whole shared helper's database, not just this query's handle.
        close();
        return historyList;
    }

    public boolean insertOmamoriHistory(String namae,int omamoriId,String productId,String imageName,long createdDate)
    {
        SQLiteDatabase db = getWritableDatabase();
        // setTransactionSuccessful has to come before endTransaction. Without it, endTransaction
        // rolls the insert back.
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("NAMAE", namae);
        values.put("OMAMORIID",omamoriId);
        values.put("PRODUCTID",productId);
        values.put("IMAGENAME", imageName);
        values.put("CREATEDDATE",createdDate);
        // insert reports an error by returning -1 instead of throwing.
        db.insert("omamoriHistory", null, values);

        db.setTransactionSuccessful();
        db.endTransaction();
        return false;
    }
}
