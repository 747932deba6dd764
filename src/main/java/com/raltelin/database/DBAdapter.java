package com.raltelin.database;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltelin.R;

/**
 * 地区数据库(shop_region), 随应用以R.raw.jiayoushopping提供, 只读
 */
public class DBAdapter {

	private static final String DB_NAME = "jiayoushopping.db";

	private Context context;
	private SQLiteDatabase db;

	public DBAdapter(Context context) {
		this.context = context;
	}

	/**
	 * 第一次打开时把raw资源复制到数据库目录
	 */
	public void open() {
		File file = context.getDatabasePath(DB_NAME);
		if (!file.exists()) {
			try {
				copyDatabase(file);
			} catch (IOException e) {
				file.delete();
				throw new RuntimeException(e);
			}
		}
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY
				| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	private void copyDatabase(File file) throws IOException {
		file.getParentFile().mkdirs();
		InputStream in = context.getResources().openRawResource(R.raw.jiayoushopping);
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	public void close() {
		if (db != null) {
			db.close();
		}
	}

	public Cursor select(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor select(String sql, String[] args) {
		return db.rawQuery(sql, args);
	}

}
