// Stand-in for Media3's StandaloneDatabaseProvider: the app's private SQLite database in which the
// media cache keeps its index.
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class CacheDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "exoplayer_internal.db";

    public CacheDatabase(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Unlike Media3's StandaloneDatabaseProvider, which creates and upgrades no table itself,
        // this stub makes its cache table and drops it on upgrade.
        db.execSQL("CREATE TABLE IF NOT EXISTS cache_entries (cache_dir TEXT NOT NULL, cache_key TEXT NOT NULL, "
                + "file_name TEXT NOT NULL, length INTEGER NOT NULL, last_touch INTEGER NOT NULL, "
                + "PRIMARY KEY (cache_dir, cache_key))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS cache_entries");
        onCreate(db);
    }
}
