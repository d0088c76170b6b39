/*
 * Keeps one writable and one separate read-only connection to the same SQLite file, each with its
 * own lock and reference count. Callers pair acquire(writable) with release(writable): acquire
 * opens the matching handle on demand and counts one use, and release closes it once the count
 * reaches zero. Reading first opens the writable side so the schema exists, then opens the file
 * read-only and checks its version. Since close() does nothing, handles are closed only through
 * release.
 */
package cn.jiguang.cache2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public abstract class DatabaseHelper extends SQLiteOpenHelper {

    private static final String[] strings;
    static {
        // encoded string table, decoded with a five-step rotating XOR key
        String[] encoded = new String[] {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 14;
                        break;
                    case 1:
                        key = 115;
                        break;
                    case 2:
                        key = 105;
                        break;
                    case 3:
                        key = 43;
                        break;
                    default:
                        key = 42;
                        break;
                }
                chars[pos] = (char) (key ^ chars[pos]);
                pos++;
            } while (pos < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

	private final Context context;
	private final String name;
	private final SQLiteDatabase.CursorFactory cursorFactory;
	private final int version;
	/**
	 * Number of acquire calls not yet released for each handle; each count is reset to 0 whenever
	 * its handle is reopened.
	 */
	private volatile int readRefCount = 0;
	private volatile int writeRefCount = 0;
	
	private volatile SQLiteDatabase writableDb;
	private volatile SQLiteDatabase readableDb;
	
	private final Object writeLock = new Object();
	private final Object readLock = new Object();
	
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
		this.name = name;
		this.version = version;
		this.cursorFactory = factory;
	}
	
	// Opens the database and increases its reference count.
	public final boolean acquire(boolean writable) {
		// Any exception while opening is swallowed and reported as false; the count rises only
		// after the open succeeds, so a failed acquire must not be followed by a release.
		try {
			if (writable) {
				synchronized (writeLock) {
					// getWritableDatabase locks writeLock again, which is allowed because Java
					// monitors are reentrant.
					getWritableDatabase();
					writeRefCount++;
				}
			}
			else {
				synchronized (readLock) {
					getReadableDatabase();
					readRefCount++;
				}
			}
			return true;
		} catch (Exception e) {}
		return false;
	}
	
	// Decreases the reference count and closes the database once it is no longer used.
	public final void release(boolean writable) {
		if (writable) {
			synchronized (writeLock) {
				// The decrement runs only while the handle is open; a null or closed handle is
				// just reset. Example: two acquire(true) calls give 2, the first release leaves 1
				// and the handle open, the second reaches 0 and closes it.
				if (writableDb == null || !writableDb.isOpen() || --writeRefCount <= 0) {
					writeRefCount = 0;
					if (writableDb != null) {
						writableDb.close();
					}
					writableDb = null;
				}
			}
		}
		else {
			synchronized (readLock) {
				if (readableDb == null || !readableDb.isOpen() || --readRefCount <= 0) {
					readRefCount = 0;
					if (readableDb != null) {
						readableDb.close();
					}
					readableDb = null;
				}
			}
		}
	}
	
    @Override
    @Deprecated
    public void close() {
        // no-op; databases are closed through release()
    }

	@Override
	public SQLiteDatabase getReadableDatabase() {
		if (readableDb == null || !readableDb.isOpen()) {
			synchronized (readLock) {
				if (readableDb == null || !readableDb.isOpen()) {
					try {
						// Opening the writable side first lets SQLiteOpenHelper run its create or
						// upgrade callbacks, which a read-only connection cannot do; a failure
						// there is ignored so the read-only open is still tried.
						getWritableDatabase();
					} catch (SQLiteException e) {}
					
					final String path = context.getDatabasePath(name).getPath();
					readableDb = SQLiteDatabase.openDatabase(path, cursorFactory, SQLiteDatabase.OPEN_READONLY);
					
					// A version mismatch throws SQLiteException naming both versions and the path;
					// acquire(false) turns it into false.
					if (readableDb.getVersion() != version) {
						throw new SQLiteException(strings[2] + readableDb.getVersion() + strings[0] + version + strings[1] + path);
					}
					
					readRefCount = 0;
					// onOpen also runs on this read-only connection, so a subclass's onOpen must
					// not write.
					onOpen(readableDb);
				}
			}
		}
		return readableDb;
	}

    @Override
    public SQLiteDatabase getWritableDatabase() {
        if (writableDb == null || !writableDb.isOpen()) {
            synchronized (writeLock) {
                if (writableDb == null || !writableDb.isOpen()) {
                	writeRefCount = 0;
                    writableDb = super.getWritableDatabase();
                    // Write-ahead logging, on API 11 and up, lets the read-only connection read
                    // while writes are in progress.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    	writableDb.enableWriteAheadLogging();
                    }
                }
            }
        }
        return writableDb;
    }
	
}
