package com.velratix.readdekd;

import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * All instances share the static state below. The constructor stores its context in the static
 * ctx, which the date converters, the moveDbFile dialog and the removeStoryFromDb message read, so
 * an instance must be built before those run.
 */
class DBOpt extends SQLiteOpenHelper {
    /**
     * Zone id that niyayDateToISO and tunwalaiDateToISO pass to TimeZone.getTimeZone; callers can
     * also hand it to StringToDate as its tz argument.
     */
    static final String thTZ = "UTC+07";
    /**
     * Schema version given to SQLiteOpenHelper. Raising it makes onUpgrade run, and onUpgrade's
     * final check compares against this value, so each new version needs a matching case in its
     * switch.
     */
    private static final int DB_VERSION = 5;
    private static Locale lTh = new Locale("th_TH");
    /**
     * Shared static parsers used by StringToDate and IntToDateString. The zone set on a shared
     * object stays until the next call changes it, so each use sets the zone first. The quoted 'Z'
     * is a literal, so the zone comes from setTimeZone and never from the text.
     */
    private static SimpleDateFormat iso8601ZSFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", lTh),
            iso8601ZFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", lTh),
            iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", lTh),
            iso8601FormatNiyay = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", lTh),
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", lTh);
    /**
     * Overwritten by every constructor call, so the last DBOpt built supplies the context for
     * resources, dialogs and restartActivity, which casts it to MainActivity.
     */
    private static Context ctx;
    /**
     * Derived from MainActivity's folders by replacing every "files" in the path with "databases".
     * These initialisers run when the class loads, so MainActivity.ROOT_DIR, EXT_DIR and getPref
     * must already be set by then.
     */
    static String dbDefaultPath = MainActivity.ROOT_DIR.replace("files", "databases");
    static String dbExtPath = MainActivity.EXT_DIR.replace("files", "databases");
    /**
     * Folder and full file name of the database, fixed at class load from the db_path preference
     * with dbDefaultPath as the default. moveDbFile rewrites both after a successful move, and the
     * constructor hands dbName to SQLiteOpenHelper.
     */
    private static String dbPath = MainActivity.getPref.getString("db_path", DBOpt.dbDefaultPath),
            dbName = DBOpt.dbPath + "/ReadDekD.db3";
    /**
     * Only one compression migration task runs at a time. mgTk is the current or last task, and
     * migrationQ holds the "user::id" keys waiting behind it, taken from the front.
     */
    private static migrateDataToDataZ mgTk = null;
    private static ArrayList<String> migrationQ = new ArrayList<>();

    /**
     * Nothing is opened here; SQLiteOpenHelper opens or creates dbName on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    DBOpt(Context context) {
        super(context, dbName, null, DB_VERSION);
        ctx = context;

        // A file named ReadDekD with no extension in the default folder is renamed to dbName, and
        // the activity restarts, which needs ctx to be a MainActivity. When that file is absent,
        // the folder in use is saved to the db_path preference.
        if (new File(dbDefaultPath + "/ReadDekD").exists()) {
            if (new File(dbDefaultPath + "/ReadDekD").renameTo(new File(dbName))) {
                ((MainActivity) ctx).restartActivity();
            } else MainActivity.msg("Error: change file name failed!");
        } else {
            MainActivity.setPref.putString("db_path", dbPath).commit();
        }

        // Requests write-ahead logging before the first open; onConfigure also enables it on each
        // connection.
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Moves the database file to path when path differs from the folder in use; a null path is
     * treated as empty. The moveDbFile task ends by updating dbPath and dbName on success and
     * restarting the activity either way, so nothing after this call should rely on the old
     * database.
     */
    void ChangeDBPath(String path) {
        if (path == null) path = "";
        if (!dbPath.equals(path)) {
            MainActivity.DB.close();
            // The source is dbName itself when the current folder is the default one or empty;
            // otherwise it is whatever getDatabasePath resolves for dbName.
            String s = (dbPath.equals(dbDefaultPath) || (dbPath.length() <= 0)) ? dbName : ctx.getDatabasePath(dbName).getAbsolutePath();
            moveDbFile mvDb = new moveDbFile(s, path, "ReadDekD.db3");
            mvDb.run();
        }
    }

    /**
     * Each table is created only if missing, which lets onUpgrade call this after dropping Stories
     * without touching the others. Categories.id, Stories.id, catBooks.id and DownloadQ.story_id
     * are UNIQUE, so REPLACE inserts on those tables replace rows. Chapters and ChaptersZ have no
     * key, so their writers delete old rows before inserting.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Categories (" + "id TEXT UNIQUE," + "name TEXT" + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS Stories (" + "id INTEGER NOT NULL UNIQUE," + "title TEXT," + "abstract TEXT," + "user_id INTEGER," + "username TEXT," + "aliasname TEXT," + "logo INTEGER," + "mc INTEGER," + "sc INTEGER," + "mc_name TEXT," + "sc_name TEXT," + "type INTEGER," + "is_end INTEGER," + "chapter INTEGER," + "submit_date INTEGER," + "updated_datetime INTEGER," + "view INTEGER," + "view_all INTEGER," + "comment INTEGER," + "thumb TEXT," + "img TEXT," + "read_chapter INTEGER," + "read_date INTEGER," + "update_completed INTEGER," + "lock_type INTEGER," + "is_lock INTEGER," + "last_request_update INTEGER," + "data TEXT," + "blob BLOB" + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS Chapters (" + "id INTEGER," + "username TEXT," + "chapter TEXT," + "section INTEGER," + "text TEXT," + "data TEXT" + ");");
        // In ChaptersZ, section 0 rows are chapter headers: text holds the name, data the date,
        // is_lock the lock flag, and blob a deflated JSON object of flags. Higher sections hold
        // deflated chapter text in blob.
        db.execSQL("CREATE TABLE IF NOT EXISTS ChaptersZ (" + "id INTEGER," + "username TEXT," + "chapter TEXT," + "section INTEGER," + "text TEXT," + "data TEXT," + "is_lock INTEGER," + "blob BLOB" + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS catBooks (" + "id INTEGER NOT NULL UNIQUE," + "js TEXT NOT NULL" + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS DownloadQ (" + "synopsis TEXT," + "type TEXT," + "story_id INTEGER NOT NULL UNIQUE," + "status TEXT," + "status_date INTEGER," + "book TEXT," + "max INTEGER," + "val INTEGER," + "data TEXT" + ");");
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.enableWriteAheadLogging();
        db.setLocale(Locale.US);
        db.setMaxSqlCacheSize(100);
        db.setLockingEnabled(false);

        db.execSQL("PRAGMA read_uncommitted = true;");
        db.execSQL("PRAGMA synchronous=NORMAL;");
    }

    /**
     * Also called from updateStoryLockByUserId and updateStoryLockTypeByUserId with a lower
     * oldVersion, to add columns on a database that is already open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases have no break, so an oldVersion of 1 runs all four steps. Each step that
        // succeeds sets oldVersion to a fixed value, so oldVersion reaches DB_VERSION whenever
        // case 4 succeeds, whatever the earlier steps did. ALTER TABLE ADD COLUMN rejects a column
        // name that already exists, so such a step counts as failed.
        switch (oldVersion) {
            case 1: // upgrade from version 1 to 2
                try {
                    db.execSQL("ALTER TABLE " + "Stories" + " ADD COLUMN " + "data" + " TEXT");
                    db.execSQL("ALTER TABLE " + "Stories" + " ADD COLUMN " + "blob" + " BLOB");
                    oldVersion = 2;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 2: // upgrade from version 2 to 3
                try {
                    db.execSQL("ALTER TABLE " + "Stories" + " ADD COLUMN " + "lock_type" + " INTEGER");
                    oldVersion = 3;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 3:
                try {
                    db.execSQL("ALTER TABLE " + "Stories" + " ADD COLUMN " + "last_request_update" + " INTEGER");
                    oldVersion = 4;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 4:
                try {
                    db.execSQL("ALTER TABLE " + "Stories" + " ADD COLUMN " + "is_lock" + " INTEGER");
                    db.execSQL("ALTER TABLE " + "ChaptersZ" + " ADD COLUMN " + "is_lock" + " INTEGER");
                    oldVersion = 5;
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        // Any step above that threw leaves oldVersion short of DB_VERSION, so only then is the
        // Stories table dropped and onCreate run again, which creates only the tables that are
        // missing.
        if (oldVersion != DB_VERSION) {
            db.execSQL("DROP TABLE IF EXISTS " + "Stories");
            onCreate(db);
        }
    }

    /**
     * Starts a migration task when none exists or the last one has finished. Otherwise the story's
     * "user::id" key is queued once, with duplicates skipped, and the running task's onPostExecute
     * starts it later.
     */
    private void doMigrateDataToDataZ(long sId, String user) {
        if ((mgTk == null) || (mgTk.getStatus() == AsyncTask.Status.FINISHED)) {
            mgTk = new migrateDataToDataZ(this, sId, user);
            mgTk.run();
        } else if (migrationQ.indexOf(user + "::" + sId) < 0)
            migrationQ.add(user + "::" + sId);
    }

    /**
     * Repacks old per-section content into ChaptersZ sections. Section 0 is kept as it is, and
     * sections 1, 2 and so on are joined with carriage returns into chunks below maxSize
     * characters. Reading stops at the first missing section number, so sections after a gap are
     * left out, and input without a section 1 yields at most the copied section 0. A section
     * contributes "IMG=" plus its data when data is set, and its text otherwise.
     */
    static Bundle convertDataToDataZ(long id, String user, String ch, Bundle sects) {
        // maxSize counts characters of the joined text, not bytes: 1024 * 1600 = 1,638,400.
        int maxSize = 1024 * 1600; // 1600KB
        int sect = 1,
                no = 1;
        StringBuilder chunk = new StringBuilder();
        String txt,
                data,
                nChunk = "";
        Bundle nSects = new Bundle(),
                s,
                sect0 = sects.getBundle("0");
        if (sect0 != null) nSects.putBundle("0", sect0);
        s = sects.getBundle(String.valueOf(sect));
        while (s != null) {
            txt = s.getString("text");
            data = s.getString("data");
            if (txt != null) nChunk = txt;
            if (data != null) nChunk = "IMG=" + data;
            ++sect;
            s = sects.getBundle(String.valueOf(sect));
            // A piece is appended only while the joined length stays below maxSize and another
            // section follows. Otherwise the current chunk is emitted as output section no, and
            // the piece starts the next chunk. Trace with three short sections p1, p2 and p3: p1
            // and p2 are appended, and p3 finds no section 4. So output section 1 is "p1\rp2\r",
            // and p3 starts section 2, which the flush after the loop emits.
            if ((chunk.length() + nChunk.length() < maxSize) && (s != null)) {
                chunk.append(nChunk).append("\r");
            } else {
                nSects.putBundle(String.valueOf(no), createDataZSection(id, user, ch, no, chunk.toString()));
                chunk = new StringBuilder((nChunk.length() > 0) ? nChunk + "\r" : "");
                ++no;
            }
        }
        // Flushes the final chunk, which holds the last input section's piece when that piece is
        // not empty.
        if (chunk.length() > 0) {
            nSects.putBundle(String.valueOf(no), createDataZSection(id, user, ch, no, chunk.toString()));
        }
        return nSects;
    }

    /**
     * Builds a section bundle in the shape insertTableDataZ reads. With no name/text or date/data
     * keys, those columns get its empty defaults, and the chunk goes into blob, which
     * insertTableDataZ deflates.
     */
    private static Bundle createDataZSection(long id, String user, String ch, int sect, String blob) {
        Bundle bData = new Bundle();
        bData.putLong("id", id);
        bData.putString("username", user);
        bData.putString("chapter", ch);
        bData.putInt("section", sect);
        bData.putString("blob", blob);
        return bData;
    }

    /**
     * Deflates the text's default-charset bytes at best compression. Null or empty text returns
     * null, which callers store as a NULL blob. The buffer shrinks to the input length for short
     * input: 100 bytes of text use a 100-byte buffer, and anything over 8192 bytes uses 8192. The
     * loop drains the deflater until it reports finished.
     */
    private static byte[] compress(String text) throws IOException {
        byte[] output = null;
        int BUFFER_SIZE = 8192;
        if (text != null && text.length() > 0) {
            byte[] data = text.getBytes();
            if (data.length <= BUFFER_SIZE) BUFFER_SIZE = data.length;
            Deflater df = new Deflater(Deflater.BEST_COMPRESSION);
            df.setInput(data);
            df.finish();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[BUFFER_SIZE];

            while (!df.finished()) {
                int byteCount = df.deflate(buf);
                os.write(buf, 0, byteCount);
            }
            df.end();

            output = os.toByteArray();
        }
        return output;
    }

    /**
     * Reverses compress; null or empty input returns null. The buffer follows the input length up
     * to 8192 bytes, and the loop runs until the inflater finishes. A DataFormatException ends the
     * loop, and whatever was inflated so far is decoded with the default charset and returned.
     */
    static String decompress(byte[] compressed) throws IOException {
        String output = null;
        final int maxBuf = 8192;
        if (compressed != null && compressed.length > 0) {
            int bufSize = (compressed.length <= maxBuf) ? compressed.length : maxBuf;
            Inflater inf = new Inflater();
            inf.setInput(compressed, 0, compressed.length);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[bufSize];
            try {
                while (!inf.finished()) {
                    int cnt = inf.inflate(buf);
                    os.write(buf, 0, cnt);
                }
            } catch (DataFormatException e) {
                e.printStackTrace();
            }
            inf.end();
            os.close();

            output = os.toString();
        }
        return output;
    }

    /**
     * Serialises a Bundle by marshalling it through a Parcel and Base64-encoding the bytes with
     * DEFAULT flags; String64ToBundel reverses it. Any failure is logged and returns null, and the
     * finally block recycles the parcel on both paths.
     */
    static String BundleToString64(Bundle in) {
        String s = null;
        Parcel parcel = Parcel.obtain();
        try {
            in.writeToParcel(parcel, 0);
            s = Base64.encodeToString(parcel.marshall(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        return s;
    }

    /**
     * Null input returns null. Decode or unmarshal errors reach the caller, since there is only a
     * finally block. setDataPosition(0) rewinds after unmarshall so that readBundle starts at the
     * first byte, and this class's class loader resolves any Parcelable values.
     */
    Bundle String64ToBundel(String in) {
        Bundle rtn = null;
        if (in != null) {
            Parcel parcel = Parcel.obtain();
            try {
                byte[] data = Base64.decode(in, Base64.DEFAULT);
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                rtn = parcel.readBundle(this.getClass().getClassLoader());
            } finally {
                parcel.recycle();
            }
        }
        return rtn;
    }

    /**
     * Converts text like day/month-name/year hour:minute into "yyyy-MM-dd HH:mm:ss" in the thTZ
     * zone. The month name is looked up in R.array.thai_month, its index plus one becomes the
     * month, and 543 is taken off the year, the same shift StringToDate marks as CE. Example:
     * "5/N/2560 14:30", with N the third array entry, builds "2017-3-5 14:30:00", which parses and
     * is formatted as "2017-03-05 14:30:00".
     */
    String niyayDateToISO(String txt) {
        Pattern fm = Pattern.compile("(\\d+)/(\\S+)/(\\d+)\\s+(\\d+):(\\d+)?");
        Matcher m;
        Date d = null;
        int mn;
        String isoFmt = txt,
                months[] = ctx.getResources().getStringArray(R.array.thai_month);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", lTh);
        iso.setTimeZone(TimeZone.getTimeZone(thTZ));
        m = fm.matcher(txt);
        // If the built string fails to parse, d stays null and that unformatted string is
        // returned. Text the pattern misses goes to StringToDate, which falls back to the current
        // time, so that branch always produces formatted output.
        if (m.find()) {
            for (mn = 0; mn < months.length; mn++) {
                if (m.group(2).equals(months[mn])) break;
            }
            isoFmt = (Integer.parseInt(m.group(3)) - 543) + "-" + (mn + 1) + "-" + m.group(1) + " " + m.group(4) + ":" + m.group(5) + ":00";
            try {
                d = iso.parse(isoFmt);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else d = StringToDate(txt, thTZ);
        if (d != null) isoFmt = iso.format(d);
        return isoFmt;
    }

    /**
     * Same conversion as niyayDateToISO for space-separated text (day, month name, year, then
     * hour:minute), with both minute groups required. Text the pattern misses is logged and passed
     * to StringToDate.
     */
    String tunwalaiDateToISO(String txt) {
        Pattern fm = Pattern.compile("(\\d+)\\s+(\\S+)\\s+(\\d+)\\s+(\\d+):(\\d+)");
        Matcher m;
        Date d = null;
        int mn;
        String isoFmt = txt,
                months[] = ctx.getResources().getStringArray(R.array.thai_month);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", lTh);
        iso.setTimeZone(TimeZone.getTimeZone(thTZ));
        m = fm.matcher(txt);
        if (m.find()) {
            for (mn = 0; mn < months.length; mn++) {
                if (m.group(2).equals(months[mn])) break;
            }
            isoFmt = (Integer.parseInt(m.group(3)) - 543) + "-" + (mn + 1) + "-" + m.group(1) + " " + m.group(4) + ":" + m.group(5) + ":00";
            try {
                d = iso.parse(isoFmt);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            //         08    มิ.ย.     57    22    :    10
            d = StringToDate(txt, thTZ);
            Log.d("tunwalaiDateToISO", "not match :" + isoFmt);
        }
        if (d != null) isoFmt = iso.format(d);
        return isoFmt;
    }

    /**
     * Gives a Calendar in the default zone and locale, set to the given instant; a null date
     * throws from setTime.
     */
    static Calendar DateToCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Turns date text into a Date in the zone id tz. Text with a month name is first rewritten to
     * "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:00", and then five shared formats are tried in turn.
     */
    Date StringToDate(String txt, String tz) {
        Date d = null;
        // fm1 wants "day month year / hour:minute" and is tried first, because fm2 would also
        // match the start of that text and lose the time.
        Pattern fm1 = Pattern.compile("(\\d+)\\s+(\\S+)\\s+(\\d+)\\s+/\\s+(\\d+):(\\d+)"),
                fm2 = Pattern.compile("(\\d+)\\s+(\\S+)\\s+(\\d+)");
        Matcher m1, m2;
        MatchResult mr = null;
        m1 = fm1.matcher(txt);
        m2 = fm2.matcher(txt);
        if (m1.find()) mr = m1.toMatchResult();
        else if (m2.find()) mr = m2.toMatchResult();
        if (mr != null) {
            ArrayList<String> months = new ArrayList<>(Arrays.asList(ctx.getResources().getStringArray(R.array.thai_month)));
            int mIdx, year;
            try {
                mIdx = months.indexOf(mr.group(2));
                if (mIdx >= 0) {
                    year = Integer.parseInt(mr.group(3));
                    // A two-digit year is read as 25xx: 60 becomes 2560, then 2017 after the 543
                    // shift. Example: "5 N 60 / 14:30", with N the third month entry, becomes
                    // "2017-03-05 14:30:00".
                    if (year < 100) year = year + 2500;
                    year = year - 543; // CE year
                    txt = String.format(lTh, "%4d-%02d-%02d", year, (mIdx + 1), Integer.parseInt(mr.group(1)));
                }
                // groupCount is 5 for an fm1 result and 3 for fm2, so only fm1 matches add the
                // time part.
                if (mr.groupCount() > 3) {
                    txt += String.format(lTh, " %02d:%02d:%02d", Integer.parseInt(mr.group(4)), Integer.parseInt(mr.group(5)), 0);
                }
            } catch (Exception e) {
                Log.d("StringToDate", e.getMessage());
                e.printStackTrace();
            }
        }
        // The formats run from most specific to date-only. parse(String) accepts a matching
        // prefix, so dateFormat must stay last, or it would read full timestamps and drop their
        // time.
        try {
            iso8601ZSFormat.setTimeZone(TimeZone.getTimeZone(tz));
            d = iso8601ZSFormat.parse(txt);
        } catch (Exception e) {
            try {
                iso8601ZFormat.setTimeZone(TimeZone.getTimeZone(tz));
                d = iso8601ZFormat.parse(txt);
            } catch (Exception e1) {
                try {
                    iso8601Format.setTimeZone(TimeZone.getTimeZone(tz));
                    d = iso8601Format.parse(txt);
                } catch (Exception e2) {
                    try {
                        iso8601FormatNiyay.setTimeZone(TimeZone.getTimeZone(tz));
                        d = iso8601FormatNiyay.parse(txt);
                    } catch (Exception e3) {
                        try {
                            dateFormat.setTimeZone(TimeZone.getTimeZone(tz));
                            d = dateFormat.parse(txt);
                        } catch (Exception e4) {
                            Log.d("Str2Date", txt);
                            e3.printStackTrace();
                        }
                    }
                }
            }
        }
        // Text that no format accepts yields the current time, so the result is never null.
        if (d == null) {
            d = new Date();
        }
        return d;
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in zone tz through the shared
     * iso8601Format, whose zone stays set to tz afterwards.
     */
    static String IntToDateString(long d, String tz) {
        iso8601Format.setTimeZone(TimeZone.getTimeZone(tz));
        return iso8601Format.format(new Date(d));
    }

    /**
     * Plain insert. A duplicate id breaks the UNIQUE rule, and SQLiteDatabase.insert logs that and
     * returns -1 rather than throwing, so the existing row stays.
     */
    public void InsertCategories(String id, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("name", name);
        db.beginTransactionNonExclusive();
        try {
            db.insert("Categories", null, cv);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Counts rows by running a full SELECT and reading the cursor's count.
     */
    int getCategoryCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor CR = db.rawQuery(String.format("SELECT * FROM %s;", "Categories"), null);
        int cnt = CR.getCount();
        CR.close();
        return cnt;
    }

    /**
     * A null cols selects DBTables.TableCategories.ALL_COLS. The caller owns the returned cursor
     * and must close it.
     */
    private Cursor getCategories(String[] cols) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query("Categories", (cols == null) ? DBTables.TableCategories.ALL_COLS : cols, null, null, null, null, null);
    }

    /**
     * Returns column 1 (name in the onCreate layout) of each matching row. A negative w returns
     * every row; otherwise only ids that start with w and a colon match, so w = 3 builds LIKE
     * '3:%'. w is an int, so only digits enter the SQL text.
     */
    String[] getCategoryForWeb(int w) {
        ArrayList<String> list = new ArrayList<>();
        String q = "SELECT * FROM Categories" + ((w < 0) ? ";" : (" WHERE id LIKE '" + w + ":%';"));
        Cursor CR = this.getReadableDatabase().rawQuery(q, null);
        if (CR.moveToFirst()) {
            do {
                list.add(CR.getString(1));
            } while (CR.moveToNext());
        }
        CR.close();
        String[] out = new String[list.size()];
        return list.toArray(out);
    }

    /**
     * id is used as a LIKE pattern, so % and _ in it act as wildcards and ASCII case is ignored.
     * The first match's second ALL_COLS column is returned, or an empty string when nothing
     * matches.
     */
    String getCategoryNameById(String id) {
        String v = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor CR = db.query("Categories", DBTables.TableCategories.ALL_COLS, "id LIKE ?", new String[]{id}, null, null, null);
        if (CR.moveToFirst()) v = CR.getString(1);
        CR.close();
        return v;
    }

    /**
     * Same lookup in the other direction: name is the LIKE pattern, and the first match's first
     * ALL_COLS column is returned.
     */
    String getCategoryIdByName(String name) {
        String v = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor CR = db.query("Categories", DBTables.TableCategories.ALL_COLS, "name LIKE ?", new String[]{name}, null, null, null);
        if (CR.moveToFirst()) v = CR.getString(0);
        CR.close();
        return v;
    }

    /**
     * Collects column idx of every row, counted in ALL_COLS order; an idx outside that range makes
     * getString throw.
     */
    public String[] getCategoryColValues(int idx) {
        ArrayList<String> vals = new ArrayList<>();
        Cursor CR = getCategories(null);
        if (CR.moveToFirst()) {
            do {
                vals.add(CR.getString(idx));
            } while (CR.moveToNext());
        }
        CR.close();
        return vals.toArray(new String[vals.size()]);
    }

    /**
     * Deletes every category whose id has no colon, keeping only ids of the "w:..." form that
     * getCategoryForWeb filters on.
     */
    void removeOldCategoryFormat() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Categories", String.format("%s NOT LIKE '%%:%%'", "id"), null);
    }

    /**
     * Empties catBooks in one transaction before a new list is added through addCatBook.
     */
    public void newCatBooks() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            db.delete("catBooks", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the whole JSON under its numeric id, and an existing id is replaced; bk must have an
     * id. Returns true when the insert did not return -1, and false when it threw.
     */
    public boolean addCatBook(JsonObject bk) {
        boolean rtn = false;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", bk.get("id").getAsLong());
        cv.put("js", bk.toString());
        db.beginTransactionNonExclusive();
        try {
            rtn = db.insertWithOnConflict("catBooks", null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rtn;
    }

    public int countCatBooks() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor CR = db.rawQuery(String.format("SELECT * FROM %s;", "catBooks"), null);
        int cnt = CR.getCount();
        CR.close();
        return cnt;
    }

    /**
     * Parses each stored js back into a JsonObject in rowid order. An error, such as a row that is
     * not a JSON object, ends reading, is logged, and the entries read so far are returned.
     */
    public ArrayList<JsonObject> getCatBooks() {
        ArrayList<JsonObject> JS = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor CR = db.rawQuery(String.format("SELECT %s FROM %s ORDER BY rowid ASC;", "js", "catBooks"), null);
            if (CR.moveToFirst()) {
                do {
                    JS.add(new JsonParser().parse(CR.getString(0)).getAsJsonObject());
                } while (CR.moveToNext());
            }
            CR.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return JS;
    }

    /**
     * Sets key to val in a JSON object text and returns the new text. Null json starts from an
     * empty object, and text that parses to a non-object is replaced by an object holding only the
     * new key. Malformed text makes the parser throw.
     */
    String setBlobFlag(String json, String key, String val) {
        String s = (json == null) ? "{}" : json;
        JsonObject obj = new JsonObject();
        JsonElement jel = new JsonParser().parse(s);
        if (jel != null && jel.isJsonObject()) obj = jel.getAsJsonObject();
        obj.addProperty(key, val);
        return obj.toString();
    }

    /**
     * Reads key from a JSON object text as a string. Null json, a non-object, a missing key or a
     * JSON null value all give defaultVal.
     */
    String getBlobFlag(String json, String key, String defaultVal) {
        String val = defaultVal,
                s = (json == null) ? "{}" : json;
        JsonObject obj = new JsonObject();
        JsonElement jel = new JsonParser().parse(s);
        if (jel != null && jel.isJsonObject()) obj = jel.getAsJsonObject();
        JsonElement jFg = obj.get(key);
        if ((jFg != null) && (!jFg.isJsonNull())) val = jFg.getAsString();
        return val;
    }

    /**
     * Returns attr as a string, or def when obj is null or JSON null, or attr is missing or JSON
     * null. An object value makes getAsString throw.
     */
    static String JsDefault(JsonObject obj, String attr, String def) {
        return ((obj != null) && (!obj.isJsonNull()) && (obj.get(attr) != null) && (!obj.get(attr).isJsonNull())) ? obj.get(attr).getAsString() : def;
    }

    /**
     * Long form of the same rule: a string value is parsed, so "12" gives 12, while non-numeric
     * text throws NumberFormatException.
     */
    static long JsDefault(JsonObject obj, String attr, long def) {
        return ((obj != null) && (!obj.isJsonNull()) && (obj.get(attr) != null) && (!obj.get(attr).isJsonNull())) ? obj.get(attr).getAsLong() : def;
    }

    /**
     * Maps a story JSON object to Stories columns. id, title, username, mc_name and sc are read
     * with get() directly, so they must be present; other fields fall back to JsDefault values.
     * img, lock_type, data and blob are put only when present, so updateStory keeps the stored
     * values when they are missing. last_request_update is set to now on every call.
     */
    private ContentValues compostStoryContentValues(JsonObject bk, boolean allReadData) {
        ContentValues cv = new ContentValues();
        cv.put("id", bk.get("id").getAsLong());
        cv.put("title", bk.get("title").getAsString());
        cv.put("abstract", JsDefault(bk, "abstract", ""));
        cv.put("user_id", JsDefault(bk, "user_id", 0L));
        cv.put("username", bk.get("username").getAsString());
        cv.put("aliasname", JsDefault(bk, "aliasname", ""));
        cv.put("logo", JsDefault(bk, "logo", 0L));
        cv.put("mc", JsDefault(bk, "mc", 0L));
        cv.put("mc_name", JsDefault(bk, "mc_name", ""));
        // sc and sc_name are skipped only when mc_name equals this literal and sc is 0. In every
        // other case both are written, so sc_name must be present too.
        if (!bk.get("mc_name").getAsString().equals("Hongsamut") || (bk.get("sc").getAsInt() != 0)) {
            cv.put("sc", bk.get("sc").getAsInt());
            cv.put("sc_name", bk.get("sc_name").getAsString());
        }
        cv.put("type", JsDefault(bk, "type", 2L));
        cv.put("is_end", JsDefault(bk, "is_end", 0L));
        cv.put("chapter", JsDefault(bk, "chapter", 0L));
        cv.put("submit_date", JsDefault(bk, "submit_date", 0L));
        cv.put("updated_datetime", JsDefault(bk, "updated_datetime", 0L));
        cv.put("view", JsDefault(bk, "view", 0L));
        cv.put("view_all", JsDefault(bk, "view_all", 0L));
        cv.put("comment", JsDefault(bk, "comment", 0L));
        cv.put("thumb", JsDefault(bk, "thumb", ""));
        cv.put("last_request_update", Calendar.getInstance().getTimeInMillis());

        if ((bk.get("img") != null) && (!bk.get("img").isJsonNull()))
            cv.put("img", bk.get("img").getAsString());

        // With allReadData, a missing or null read_chapter, read_date or update_completed is set
        // to 0 on the caller's bk itself and then written. Without it, those columns are left out,
        // which keeps the reading state when updateStory rewrites a row.
        if (allReadData) {
            if ((bk.get("read_chapter") == null) || (bk.get("read_chapter").isJsonNull()))
                bk.addProperty("read_chapter", 0);
            cv.put("read_chapter", bk.get("read_chapter").getAsInt());

            if ((bk.get("read_date") == null) || (bk.get("read_date").isJsonNull()))
                bk.addProperty("read_date", 0);
            cv.put("read_date", bk.get("read_date").getAsLong());

            if ((bk.get("update_completed") == null) || (bk.get("update_completed").isJsonNull()))
                bk.addProperty("update_completed", 0);
            cv.put("update_completed", bk.get("update_completed").getAsInt());
        }

        if ((bk.get("lock_type") != null) && (!bk.get("lock_type").isJsonNull()))
            cv.put("lock_type", bk.get("lock_type").getAsInt());

        if ((bk.get("data") != null) && (!bk.get("data").isJsonNull()))
            cv.put("data", bk.get("data").getAsString());

        // The blob text is deflated; empty text becomes a NULL column, and a compress exception
        // leaves the column out.
        if ((bk.get("blob") != null) && (!bk.get("blob").isJsonNull())) {
            try {
                cv.put("blob", compress(bk.get("blob").getAsString()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return cv;
    }

    /**
     * Inserts a story and ignores the insert when its id already exists. With force, an existing
     * row is replaced in full, read state included. The return value reflects only the first
     * insert, so it is false for an existing id even when force replaced the row.
     */
    boolean addStory(JsonObject bk, boolean force) {
        long r = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = compostStoryContentValues(bk, true);
        db.beginTransactionNonExclusive();
        try {
            r = db.insertWithOnConflict("Stories", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            if (r == -1 && force) db.insertWithOnConflict("Stories", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return !(r == -1);
    }

    /**
     * Sets update_completed to 1 or 0 for the row matching both username and id. Returns the
     * number of rows changed, which is 0 when none match or the update throws.
     */
    public int updateStoryUpdateCompletedById(String user, long id, boolean cmp) {
        int rtn = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("update_completed", (cmp) ? 1 : 0);
        db.beginTransactionNonExclusive();
        try {
            rtn = db.update("Stories", cv, "username=? and id = ?", new String[]{user, String.valueOf(id)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rtn;
    }

    /**
     * Stores the chapter read and a read_date equal to now minus the device zone's current offset.
     * On a device seven hours ahead of UTC, for example, that is 25,200,000 ms less than now.
     */
    void updateStoryReadChapterById(String user, long id, int readCh) {
        Date now = new Date();
        long offset = TimeZone.getDefault().getOffset(now.getTime());
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("read_date", now.getTime() - offset);
        cv.put("read_chapter", readCh);
        db.beginTransactionNonExclusive();
        try {
            db.update("Stories", cv, "username=? and id=?", new String[]{user, String.valueOf(id)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only img changes, for the row matching bk's username and id, both of which must be present.
     */
    void updateStoryImage(JsonObject bk, String imgStr) {
        String user = bk.get("username").getAsString();
        long id = bk.get("id").getAsLong();
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("img", imgStr);
        db.beginTransactionNonExclusive();
        try {
            db.update("Stories", cv, "username=? and id=?", new String[]{user, String.valueOf(id)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Derives the lock state with isStoryLockedV5 and stores it; a null bk does nothing.
     */
    void updateStoryLock(JsonObject bk) {
        if (bk != null) updateStoryLock(bk, isStoryLockedV5(bk));
    }

    /**
     * Returns the number of Stories rows changed, or 0 for a null bk.
     */
    @SuppressWarnings("UnusedReturnValue")
    int updateStoryLock(JsonObject bk, boolean isLock) {
        int rtn = 0;
        if (bk != null) {
            rtn = updateStoryLockByUserId(bk.get("username").getAsString(), bk.get("id").getAsLong(), isLock);
        }
        return rtn;
    }

    /**
     * Writes is_lock, which ContentValues stores as 1 or 0, and then lock_type. lock_type is 2
     * when locked, 1 when not locked but some ChaptersZ header of the story has is_lock 1, and 0
     * otherwise.
     */
    private int updateStoryLockByUserId(String user, long id, boolean isLock) {
        int rtn = 0;
        boolean needUpdateDB = false;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("is_lock", isLock);
        db.beginTransactionNonExclusive();
        try {
            rtn = db.update("Stories", cv,
                    "username=? and id=?",
                    new String[]{user, String.valueOf(id)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Only a message containing "no such column" triggers the repair below. String.valueOf
            // turns a null message into "null", so the check itself cannot throw.
            needUpdateDB = String.valueOf(e.getMessage()).contains("no such column");
        } finally {
            db.endTransaction();
        }
        if (needUpdateDB) {
            // Only when the is_lock column is missing is the version 4 to 5 step replayed to add
            // the is_lock columns, and then the update is retried. Any other failure leaves the
            // update undone.
            onUpgrade(db, DB_VERSION - 1, DB_VERSION);
            // The retry runs once the columns exist. It also writes lock_type, so on this path
            // lock_type is written twice.
            rtn = updateStoryLockByUserId(user, id, isLock);
        }


        // Set lock type.
        int lockType = 0;
        if (isLock) lockType = 2; // full lock
        else if (isStoryPartialLockedV5(user, id)) lockType = 1;
        updateStoryLockTypeByUserId(user, id, lockType);
        return rtn;
    }

    /**
     * Sets lock_type (0, 1 or 2, as chosen in updateStoryLockByUserId) for the row matching
     * username and id. Returns the number of rows changed.
     */
    int updateStoryLockTypeByUserId(String user, long id, int lockType) {
        int rtn = 0;
        boolean needUpdateDB = false;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("lock_type", lockType);

        db.beginTransactionNonExclusive();
        try {
            rtn = db.update("Stories", cv,
                    "username=? and id=?",
                    new String[]{user, String.valueOf(id)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            needUpdateDB = String.valueOf(e.getMessage()).contains("no such column");
        } finally {
            db.endTransaction();
        }
        if (needUpdateDB) {
            // Only when the lock_type column is missing is the upgrade replayed from version 2 to
            // add lock_type and later columns, and then the update is retried. Any other failure
            // leaves the update undone.
            onUpgrade(db, 2, DB_VERSION);
            rtn = updateStoryLockTypeByUserId(user, id, lockType);
        }
        return rtn;
    }

    /**
     * Returns the story's lock_type, or -1 when the story is missing or its lock_type is NULL.
     * getStories hands every column over as a string, which getAsInt parses.
     */
    public int getStoryLockTypeByUserId(String user, long id) {
        int rtn = -1;
        JsonObject bk = getStoryByUserId(user, id);
        if ((bk != null) && (bk.get("lock_type") != null) && (!bk.get("lock_type").isJsonNull())) {
            rtn = bk.get("lock_type").getAsInt();
        }
        return rtn;
    }

    /**
     * Sets the chapter count and updated_datetime together for one story and returns the number of
     * rows changed.
     */
    public int updateStoryMaxChapterByUserId(String user, long id, int maxCh, long updated_datetime) {
        int rtn = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("chapter", maxCh);
        cv.put("updated_datetime", updated_datetime);
        db.beginTransactionNonExclusive();
        try {
            rtn = db.update("Stories", cv, "username=? and id=?", new String[]{user, String.valueOf(id)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rtn;
    }

    /**
     * Rewrites the matching row from bk without the read columns; compostStoryContentValues lists
     * what bk must hold. No row is added when the story is absent.
     */
    void updateStory(JsonObject bk) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = compostStoryContentValues(bk, false);
        db.beginTransactionNonExclusive();
        try {
            db.update("Stories", cv, "username=? and id=?", new String[]{bk.get("username").getAsString(), String.valueOf(bk.get("id").getAsLong())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Deletion runs in a removeStoryFromDb task started through run(). That task reports the
     * result and closes its dialog when done.
     */
    void removeStory(JsonObject bk) {
        removeStories(bk.get("id").getAsLong(), bk.get("username").getAsString());
    }

    private void removeStories(long id, String user) {
        removeStoryFromDb tk = new removeStoryFromDb(id, user);
        tk.run();
    }

    /**
     * Deletes the story's Chapters, ChaptersZ and Stories rows in one transaction, so a failure
     * partway rolls all three back. The username is quoted by sqlEscapeString before it enters the
     * WHERE text. Returns true only when a Stories row was deleted.
     */
    @SuppressWarnings("UnusedReturnValue")
    private boolean _removeStories(long id, String user) {
        boolean rtn = false;
        String s = DatabaseUtils.sqlEscapeString(user);
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            db.delete("Chapters", "id=" + id + " AND username=" + s + " ", null);
            db.delete("ChaptersZ", "id=" + id + " AND username=" + s + " ", null);
            rtn = db.delete("Stories", "id=" + id + " AND username=" + s + " ", null) > 0;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rtn;
    }

    /**
     * Counts catBooks rows, not Stories rows, with a full SELECT.
     */
    public int countStories() {
        Cursor CR = this.getReadableDatabase().rawQuery("SELECT * FROM catBooks;", null);
        int cnt = CR.getCount();
        CR.close();
        return cnt;
    }

    /**
     * A null cols selects DBTables.TableStories.ALL_COLS, and the caller must close the returned
     * cursor.
     */
    public Cursor getStories(String[] cols) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query("Stories", (cols == null) ? DBTables.TableStories.ALL_COLS : cols, null, null, null, null, null);
    }

    /**
     * opt is appended as raw SQL after "FROM Stories ", for example "where username = ? and id =
     * ?", and args bind its placeholders in order.
     */
    ArrayList<JsonObject> getStories(String opt, String[] args) {
        return getStories(null, opt, args);
    }

    /**
     * Builds one JsonObject per row, with each column as a string property. A NULL column becomes
     * JSON null, and blob is inflated back into text. A non-empty itms names the columns to
     * select, joined with commas. Any error is logged, and the rows read so far are returned.
     */
    ArrayList<JsonObject> getStories(List<String> itms, String opt, String[] args) {
        ArrayList<JsonObject> bks = new ArrayList<>();
        String col = "*";
        if (itms != null && itms.size() > 0) col = TextUtils.join(",", itms);
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor CR = db.rawQuery("SELECT " + col + " FROM Stories " + opt, args);
            if (CR.moveToFirst()) {
                do {
                    JsonObject JS = new JsonObject();
                    for (String c : CR.getColumnNames()) {
                        String data = null;
                        if (c.equals("blob")) {
                            try {
                                data = decompress(CR.getBlob(CR.getColumnIndex(c)));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else data = CR.getString(CR.getColumnIndex(c));
                        JS.addProperty(c, data);
                    }
                    bks.add(JS);
                } while (CR.moveToNext());
            }
            CR.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bks;
    }

    /**
     * Returns the first story matching username and id, or null when there is none.
     */
    JsonObject getStoryByUserId(String user, long id) {
        ArrayList<JsonObject> stories = getStories(
                "where username = ? and id = ?",
                new String[]{user, String.valueOf(id)});
        return (stories.size() > 0) ? stories.get(0) : null;
    }

    /**
     * Deletes the ChaptersZ rows of stories no longer in Stories, then empties the whole Chapters
     * table. Both sides build the key as username::id. If reading Stories fails, stList stays
     * empty and every story found in ChaptersZ is queued for deletion.
     */
    void cleanupDataTable() {
        String key;
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> stList = new ArrayList<>(),
                rmList = new ArrayList<>();
        Cursor CR;
        int colUser, colId;

        try {
            CR = db.rawQuery("SELECT DISTINCT id,username FROM Stories;", null);
            colUser = CR.getColumnIndex("username");
            colId = CR.getColumnIndex("id");
            if (CR.moveToFirst()) {
                do {
                    stList.add(CR.getString(colUser) + "::" + CR.getString(colId));
                } while (CR.moveToNext());
            }
            CR.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            CR = db.rawQuery("SELECT DISTINCT id,username FROM ChaptersZ;", null);
            colUser = CR.getColumnIndex("username");
            colId = CR.getColumnIndex("id");
            if (CR.moveToFirst()) {
                do {
                    key = CR.getString(colUser) + "::" + CR.getString(colId);
                    if (stList.indexOf(key) < 0) rmList.add(key);
                } while (CR.moveToNext());
            }
            CR.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            for (String s : rmList) {
                // The split limit of 2 cuts at the first "::", giving the username first and the
                // id text second, the order in which the key was built.
                String[] cmp = s.split("::", 2);
                key = "username=" + DatabaseUtils.sqlEscapeString(cmp[0]) + " AND id=" + cmp[1] + ";";
                db.delete("ChaptersZ", key, null);
                // yieldIfContendedSafely can commit the deletes so far and begin a new transaction
                // when another thread is waiting, so a later failure does not undo them.
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        // Runs after this transaction, in its own, and clears Chapters for every story.
        removeAllData();
    }

    /**
     * Deletes every Chapters row and returns true when any row was deleted.
     */
    private boolean removeAllData() {
        boolean rtn = false;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            rtn = db.delete("Chapters", "", null) > 0;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rtn;
    }

    /**
     * Deletes all Chapters section rows of one chapter. The username is quoted with
     * sqlEscapeString, and the numbers go in as written. Returns true when a row was deleted.
     */
    boolean removeChapter(String user, long sId, int ch) {
        boolean rtn = false;
        String s = DatabaseUtils.sqlEscapeString(user);
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            rtn = db.delete("Chapters",
                    "username=" + s + " AND id=" + sId + " AND chapter=" + ch, null) > 0;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rtn;
    }

    /**
     * Same as removeChapter, limited to one section. setChapterSection calls it before inserting,
     * because Chapters has no key for REPLACE to act on.
     */
    private boolean removeChapterSection(String user, long sId, int ch, int sect) {
        boolean rtn = false;
        String s = DatabaseUtils.sqlEscapeString(user);
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            rtn = db.delete("Chapters",
                    "username=" + s + " AND id=" + sId + " AND chapter=" + ch + " AND section=" + sect + ";",
                    null) > 0;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rtn;
    }

    /**
     * Sets last_request_update to v for the matching story. The id is read with getAsInt here, so
     * it must fit in an int.
     */
    void setLastRequestUpdate(JsonObject bk, long v) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("last_request_update", v);
        db.beginTransactionNonExclusive();
        try {
            db.update("Stories", cv, "username=? and id = ?", new String[]{bk.get("username").getAsString(), String.valueOf(bk.get("id").getAsInt())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces one Chapters section. removeChapterSection deletes the old row in its own
     * transaction, then the new row is inserted; without that delete the insert would add a
     * duplicate. Returns the new rowid, -1 on an insert error, or 0 if an exception was thrown.
     */
    private long setChapterSection(String username, long sId, int ch, int sect, String txt, String data) {
        long rtn = 0;
        removeChapterSection(username, sId, ch, sect);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", sId);
        cv.put("username", username);
        cv.put("chapter", ch);
        cv.put("section", sect);
        cv.put("text", txt);
        cv.put("data", data);
        db.beginTransactionNonExclusive();
        try {
            rtn = db.insertWithOnConflict("Chapters", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rtn;
    }

    /**
     * The bundle must hold id, chapter and section as ints; getInt returns 0 for a missing key or
     * a value of another type.
     */
    public long setChapterSection(Bundle b) {
        return setChapterSection(b.getString("username"),
                b.getInt("id"),
                b.getInt("chapter"),
                b.getInt("section"),
                b.getString("text"),
                b.getString("data"));
    }

    /**
     * Rewrites one chapter in Chapters from a bundle of section bundles, in one transaction. The
     * chapter's rows are deleted by id and chapter only, not by username, and each section is then
     * inserted through one compiled statement. Null text or data is bound as NULL, and
     * clearBindings resets the statement between rows.
     */
    public void setChapterSections(JsonObject bk, int ch, Bundle sects) {
        long sId = bk.get("id").getAsLong();
        String username = bk.get("username").getAsString();
        int sect;
        String txt, data;

        String query = "INSERT OR REPLACE INTO Chapters ( id, username, chapter, section, text, data ) VALUES ( ?, ?, ?, ?, ?, ? )";
        SQLiteStatement st;

        SQLiteDatabase db = getWritableDatabase();
        st = db.compileStatement(query);

        db.beginTransactionNonExclusive();
        try {
            db.delete("Chapters", "id=" + sId + " AND chapter=" + ch + ";", null);
            for (String k : sects.keySet()) {
                Bundle b = sects.getBundle(k);
                if (b != null) {
                    sect = b.getInt("section");
                    txt = b.getString("text");
                    data = b.getString("data");
                    st.bindLong(1, sId);
                    st.bindString(2, username);
                    st.bindLong(3, ch);
                    st.bindLong(4, sect);
                    if (txt == null) st.bindNull(5);
                    else st.bindString(5, txt);
                    if (data == null) st.bindNull(6);
                    else st.bindString(6, data);

                    st.execute();
                    st.clearBindings();
                }
                // As in cleanupDataTable, yielding can commit the rows so far and begin a new
                // transaction when another thread waits.
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the chapter's sections in section order, matched on story id and chapter only. A row
     * whose columns cannot be read is skipped.
     */
    public ArrayList<Bundle> getChapter(long sId, int ch) {
        ArrayList<Bundle> data = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor CR = db.rawQuery(String.format("SELECT * FROM %s where %s = ? and %s = ?  order by %s ASC;", "Chapters", "id", "chapter", "section"), new String[]{String.valueOf(sId), String.valueOf(ch)});
        if (CR.moveToFirst()) {
            do {
                Bundle b = new Bundle();
                try {
                    b.putInt("id", CR.getInt(CR.getColumnIndex("id")));
                    b.putInt("chapter", CR.getInt(CR.getColumnIndex("chapter")));
                    b.putInt("section", CR.getInt(CR.getColumnIndex("section")));
                    b.putString("text", CR.getString(CR.getColumnIndex("text")));
                    b.putString("data", CR.getString(CR.getColumnIndex("data")));
                    data.add(b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (CR.moveToNext());
        }
        CR.close();
        return data;
    }

    /**
     * Reads the chapter's section-0 header row, with text as name and data as date. When several
     * header rows exist, the last one read wins; no row gives an empty bundle.
     */
    private Bundle getChapterHeader(String username, long sId, int ch) {
        Bundle data = new Bundle();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor CR = db.rawQuery(String.format("SELECT * FROM %s where %s=? and %s=? and %s=? and %s=?  order by %s ASC;", "Chapters", "id", "username", "chapter", "section", "chapter"), new String[]{String.valueOf(sId), username, String.valueOf(ch), "0"});
        if (CR.moveToFirst()) {
            do {
                try {
                    data.putLong("id", CR.getInt(CR.getColumnIndex("id")));
                    data.putString("name", CR.getString(CR.getColumnIndex("text")));
                    data.putString("date", CR.getString(CR.getColumnIndex("data")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (CR.moveToNext());
        }
        CR.close();
        return data;
    }

    /**
     * Returns every Chapters header of one story, keyed by chapter text, each bundle holding id,
     * name and date.
     */
    private Bundle getChaptersHeader(String username, long sId) {
        Bundle data = new Bundle();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor CR = db.rawQuery(String.format("SELECT * FROM %s where %s=? and %s=? and %s=?  order by %s ASC;", "Chapters", "id", "username", "section", "chapter"), new String[]{String.valueOf(sId), username, "0"});
        if (CR.moveToFirst()) {
            do {
                Bundle b = new Bundle();
                try {
                    String ch = CR.getString(CR.getColumnIndex("chapter"));
                    b.putLong("id", CR.getInt(CR.getColumnIndex("id")));
                    b.putString("name", CR.getString(CR.getColumnIndex("text")));
                    b.putString("date", CR.getString(CR.getColumnIndex("data")));
                    data.putBundle(ch, b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (CR.moveToNext());
        }
        CR.close();
        return data;
    }

    /**
     * Lists the section-0 header rows of all stories in rowid order, with username and chapter, so
     * callers can tell the rows apart.
     */
    public ArrayList<Bundle> getAllChapterHeaders() {
        ArrayList<Bundle> data = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor CR = db.rawQuery(String.format("SELECT * FROM %s where %s = ?  order by rowid ASC;", "Chapters", "section"), new String[]{"0"});
        if (CR.moveToFirst()) {
            do {
                Bundle b = new Bundle();
                try {
                    b.putLong("id", CR.getInt(CR.getColumnIndex("id")));
                    b.putString("username", CR.getString(CR.getColumnIndex("username")));
                    b.putString("chapter", CR.getString(CR.getColumnIndex("chapter")));
                    b.putString("name", CR.getString(CR.getColumnIndex("text")));
                    b.putString("date", CR.getString(CR.getColumnIndex("data")));
                    data.add(b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (CR.moveToNext());
        }
        CR.close();
        return data;
    }

    /**
     * Builds header bundles for a story from Chapters, matched on id only and keyed by the chapter
     * number as text. Each bundle's url joins R.string.webDekDWriter, the username, the story id
     * and the chapter.
     */
    private Bundle getChapterDetails(Context ctx, JsonObject bk) {
        Bundle chs = new Bundle();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor CR = db.rawQuery(String.format("SELECT * FROM %s where %s = ? and %s = ?  order by %s ASC;", "Chapters", "id", "section", "chapter"), new String[]{bk.get("id").getAsString(), "0"});
        if (CR.moveToFirst()) {
            do {
                String ch = String.valueOf(CR.getInt(CR.getColumnIndex("chapter")));
                Bundle b = new Bundle();
                b.putInt("section", CR.getInt(CR.getColumnIndex("section")));
                b.putString("name", CR.getString(CR.getColumnIndex("text")));
                b.putString("date", CR.getString(CR.getColumnIndex("data")));
                b.putString("url", ctx.getString(R.string.webDekDWriter) + bk.get("username").getAsString() + "/story/viewlongc.php?id=" + bk.get("id").getAsString() + "&chapter=" + ch);
                chs.putBundle(ch, b);
            } while (CR.moveToNext());
        }
        CR.close();
        return chs;
    }

    Bundle getChapterContent(JsonObject bk, int chapter) {
        return getChapterContent(bk.get("id").getAsLong(), bk.get("username").getAsString(), String.valueOf(chapter));
    }

    /**
     * Returns the chapter's Chapters rows keyed by section number text, with "0" for the header
     * and "1" onwards for content. convertDataToDataZ expects this shape.
     */
    private Bundle getChapterContent(long sId, String user, String ch) {
        Bundle data = new Bundle();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor CR = db.rawQuery(String.format("SELECT * FROM %s where %s = ? and %s = ? and %s = ?  order by %s ASC;", "Chapters", "id", "username", "chapter", "section"), new String[]{String.valueOf(sId), user, ch});
        if (CR.moveToFirst()) {
            do {
                try {
                    int sect = CR.getInt(CR.getColumnIndex("section"));
                    Bundle b = new Bundle();
                    b.putInt("section", sect);
                    b.putString("text", CR.getString(CR.getColumnIndex("text")));
                    b.putString("data", CR.getString(CR.getColumnIndex("data")));
                    data.putBundle(String.valueOf(sect), b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (CR.moveToNext());
        }
        CR.close();
        return data;
    }

    /**
     * Deletes every ChaptersZ row and returns true when any row was deleted.
     */
    public boolean removeAllDataZ() {
        boolean rtn = false;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            rtn = db.delete("ChaptersZ", "", null) > 0;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rtn;
    }

    /**
     * Deletes the chapter from both Chapters and ChaptersZ. When the ChaptersZ delete throws, a
     * ChaptersZ table is created and the transaction marked successful so the create is kept. If
     * that table already exists, the create throws too and is only logged.
     */
    void removeChapterZ(String user, long sId, int ch) {
        removeChapter(user, sId, ch);
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            if (db.delete("ChaptersZ", "username=" + DatabaseUtils.sqlEscapeString(user) + " AND id=" + sId + " AND chapter=" + ch, null) > 0) ;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                db.execSQL("CREATE TABLE ChaptersZ (" + "id INTEGER," + "username TEXT," + "chapter TEXT," + "section INTEGER," + "text TEXT," + "data TEXT," + "is_lock INTEGER,blob BLOB" + ");");
                db.setTransactionSuccessful();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes one ChaptersZ section row in its own transaction; setChapterSectionZ relies on this
     * to avoid duplicates.
     */
    private void removeChapterSectionZ(String user, long sId, int ch, int sect) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            if (db.delete("ChaptersZ",
                    "username=" + DatabaseUtils.sqlEscapeString(user) + " AND id=" + sId + " AND chapter=" + ch + " AND section=" + sect + ";", null)
                    > 0) ;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Caps the list at 10000 headers.
     */
    public ArrayList<Bundle> getAllChapterHeadersZ() {
        final int MAX_ITEM = 10000;
        return getAllChapterHeadersZ(MAX_ITEM);
    }

    /**
     * limit is an int, so only a number is added to the SQL text. Rows come in rowid order, each
     * holding id, username, chapter, name and date.
     */
    ArrayList<Bundle> getAllChapterHeadersZ(int limit) {
        ArrayList<Bundle> data = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor CR = db.rawQuery("SELECT * FROM ChaptersZ where section=?  order by rowid ASC limit " + limit, new String[]{"0"});
        if (CR.moveToFirst()) {
            do {
                Bundle b = new Bundle();
                try {
                    b.putLong("id", CR.getInt(CR.getColumnIndex("id")));
                    b.putString("username", CR.getString(CR.getColumnIndex("username")));
                    b.putString("chapter", CR.getString(CR.getColumnIndex("chapter")));
                    b.putString("name", CR.getString(CR.getColumnIndex("text")));
                    b.putString("date", CR.getString(CR.getColumnIndex("data")));
                    data.add(b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (CR.moveToNext());
        }
        CR.close();
        return data;
    }


    /**
     * Replaces one ChaptersZ section: the old row is deleted first, then the new one is inserted
     * with its blob deflated. Null or empty blob text is stored as NULL, and a compress failure
     * leaves blob out. Returns the rowid, or -1 on failure.
     */
    public long setChapterSectionZ(String username, long sId, int ch, int sect, String txt, String data, String blob) {
        long rtn = -1;
        removeChapterSectionZ(username, sId, ch, sect);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", sId);
        cv.put("username", username);
        cv.put("chapter", ch);
        cv.put("section", sect);
        cv.put("text", txt);
        cv.put("data", data);
        try {
            cv.put("blob", compress(blob));
        } catch (IOException e) {
            e.printStackTrace();
        }

        db.beginTransactionNonExclusive();
        try {
            rtn = db.insertWithOnConflict("ChaptersZ", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rtn;
    }

    /**
     * Passes bk's id and username on to the form below.
     */
    void setChapterSectionsZ(JsonObject bk, String ch, Bundle sects) {
        setChapterSectionsZ(bk.get("id").getAsLong(), bk.get("username").getAsString(), ch, sects);
    }

    /**
     * Replaces all ChaptersZ rows of one chapter for this username, then writes each section
     * bundle through insertTableDataZ, in one transaction. ch must be integer text, because
     * insertTableDataZ parses it. A NumberFormatException ends the loop before
     * setTransactionSuccessful, so the uncommitted work rolls back. An empty sects only clears the
     * chapter, which getChapterContentZ uses.
     */
    void setChapterSectionsZ(long sId, String username, String ch, Bundle sects) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransactionNonExclusive();
        try {
            db.delete("ChaptersZ", "username=" + DatabaseUtils.sqlEscapeString(username) + " AND id=" + sId + " AND chapter=" + ch, null);
            for (String k : sects.keySet()) {
                Bundle b = sects.getBundle(k);
                if (b != null) {
                    int sect = b.getInt("section");
                    insertTableDataZ(db, sId, username, ch, sect, b);
                    db.yieldIfContendedSafely();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * For each chapter key in chs, replaces only that chapter's section-0 header row and leaves
     * its content sections alone.
     */
    void setChapterHeadersZ(String username, long sId, Bundle chs) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            for (String ch : chs.keySet()) {
                Bundle b = chs.getBundle(ch);
                if (b != null) {
                    db.delete("ChaptersZ", "username=" + DatabaseUtils.sqlEscapeString(username) + " AND id=" + sId + " AND chapter=" + ch + " AND section=0;", null);
                    insertTableDataZ(db, sId, username, ch, 0, b);
                    db.yieldIfContendedSafely();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    // Bundle String values "date" and "name"
    Bundle getChapterHeaderZ(String username, long sId, int ch, boolean bwCompat) {
        // Returns one chapter header from ChaptersZ: id, name, date, is_lock, blob (the inflated
        // JSON text) and url. With bwCompat, the Chapters header is read first and ChaptersZ
        // values overwrite it. A lock key in the blob is moved into is_lock and removed from the
        // blob text. When several header rows exist or the lock key was moved, they are replaced
        // by one row built from this bundle, so later reads find a single header.
        Bundle data;
        boolean needUpdateHeader = false;
        int count = 0;
        if (bwCompat) data = getChapterHeader(username, sId, ch);
        else data = new Bundle();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor CR = db.rawQuery(String.format("SELECT * FROM %s where %s=? and %s=? and %s=? and %s=? ",
                "ChaptersZ",
                "id",
                "username",
                "chapter",
                "section"
        ), new String[]{String.valueOf(sId), username, String.valueOf(ch), "0"});
        try {
            if (CR.moveToFirst()) {
                do {
                    count += 1;
                    try {
                        JsonObject fg;
                        JsonElement jel;
                        data.putLong("id", CR.getInt(CR.getColumnIndex("id")));
                        data.putString("name", CR.getString(CR.getColumnIndex("text")));
                        data.putString("date", CR.getString(CR.getColumnIndex("data")));
                        data.putString("blob", decompress(CR.getBlob(CR.getColumnIndex("blob"))));
                        data.putInt("is_lock", CR.getInt(CR.getColumnIndex("is_lock")));
                        // Blob text that parses as JSON null, which includes a NULL blob, is
                        // treated as an empty object.
                        jel = new JsonParser().parse(data.getString("blob", ""));
                        if (jel.isJsonNull()) {
                            fg = new JsonObject();
                        } else fg = jel.getAsJsonObject();
                        if (fg.get("lock") != null) {
                            data.putInt("is_lock", fg.get("lock").getAsBoolean() ? 1 : 0);
                            fg.remove("lock");
                            needUpdateHeader = true;
                            data.putString("blob", fg.toString());
                        }
                        data.putString("url", (fg.get("url") == null || fg.get("url").isJsonNull()) ? null : fg.get("url").getAsString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (CR.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CR.close();
        // count > 1 means duplicate header rows, and the last one read is the one written back.
        // insertTableDataZ maps name and date back to text and data and merges url into the blob.
        if (count > 1 || needUpdateHeader) {
            db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                db.delete("ChaptersZ", "username=" + DatabaseUtils.sqlEscapeString(username) + " AND id=" + sId + " AND chapter=" + ch + " AND section=0;", null);
                insertTableDataZ(db, sId, username, ch, 0, data);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        return data;
    }

    /**
     * Reads the storyLock key from the blob of chapter 0's header, and a missing key means not
     * locked. Reading the header can rewrite it, as getChapterHeaderZ does.
     */
    boolean isStoryLockedZ(JsonObject bk) {
        boolean isLock = false;
        JsonElement jel;
        JsonObject fg;
        Bundle hd;
        hd = getChapterHeaderZ(bk.get("username").getAsString(), bk.get("id").getAsLong(), 0, false);
        if (hd != null) {
            jel = new JsonParser().parse(hd.getString("blob", ""));
            if (jel.isJsonNull()) fg = new JsonObject();
            else fg = jel.getAsJsonObject();
            isLock = ((fg.get("storyLock") != null) && (fg.get("storyLock").getAsBoolean()));
            hd.putString("blob", fg.toString());
        }
        return isLock;
    }

    /**
     * Uses the is_lock value in bk, as getStories returns it, where "1" means locked. When bk has
     * no is_lock, or it is JSON null, it falls back to the storyLock key read by isStoryLockedZ.
     */
    boolean isStoryLockedV5(JsonObject bk) {
        boolean isLock = false;
        if (bk != null) {
            if ((bk.get("is_lock") == null) || (bk.get("is_lock").isJsonNull())) {
                JsonObject fg;
                JsonElement jel;
                Bundle hd;
                isLock = isStoryLockedZ(bk);
                hd = getChapterHeaderZ(bk.get("username").getAsString(), bk.get("id").getAsLong(), 0, false);
                jel = new JsonParser().parse(hd.getString("blob", ""));
                if (jel.isJsonNull()) fg = new JsonObject();
                else fg = jel.getAsJsonObject();
                fg.remove("storyLock");
                hd.putString("blob", fg.toString());
            } else isLock = (bk.get("is_lock").getAsInt() == 1);
        }
        return isLock;
    }

    /**
     * Takes the id and username from bk and returns false for a null bk.
     */
    @SuppressWarnings("UnusedReturnValue")
    boolean isStoryPartialLockedV5(JsonObject bk) {
        boolean isLock = false;
        if (bk != null) {
            long sId = bk.get("id").getAsLong();
            String username = bk.get("username").getAsString();
            isLock = isStoryPartialLockedV5(username, sId);
        }
        return isLock;
    }

    /**
     * True when any ChaptersZ header row (section 0) of the story has is_lock = 1, chapter 0
     * included; a null username gives false. The query stops at one row because only existence
     * matters.
     */
    boolean isStoryPartialLockedV5(String username, long sId) {
        boolean isLock = false;
        if (username != null) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor CR = db.rawQuery(String.format("SELECT * FROM %s where %s=? and %s=? and %s=? and %s=1  order by rowid limit 1;",
                    "ChaptersZ",
                    "id",
                    "username",
                    "section",
                    "is_lock"
            ), new String[]{String.valueOf(sId), username, "0"});
            isLock = CR.getCount() > 0;
            CR.close();
        }
        return isLock;
    }

    /**
     * Returns the scrollPos key from the chapter header's blob, or 0 when the key is missing.
     */
    int getChapterScrollPos(JsonObject bk, int ch) {
        JsonElement jel;
        JsonObject fg;
        Bundle hd;
        int pos = 0;
        hd = getChapterHeaderZ(bk.get("username").getAsString(), bk.get("id").getAsLong(), ch, false);
        if (hd != null) {
            jel = new JsonParser().parse(hd.getString("blob", ""));
            if (jel.isJsonNull()) fg = new JsonObject();
            else fg = jel.getAsJsonObject();
            if (fg.get("scrollPos") == null) pos = 0;
            else pos = fg.get("scrollPos").getAsInt();
            hd.putString("blob", fg.toString());
        }
        return pos;
    }

    /**
     * Passes bk's id and username on to the form below.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean setChapterScrollPos(JsonObject bk, int ch, int pos) {
        long sId = bk.get("id").getAsLong();
        String user = bk.get("username").getAsString();
        return setChapterScrollPos(user, sId, ch, pos);
    }

    /**
     * Writes the position into the header blob only when it differs from the stored one, replacing
     * the section-0 row in one transaction, and returns true only then. A chapter with no header
     * row reads as position 0, so a non-zero position creates a header row with empty name and
     * date and a blob holding scrollPos.
     */
    boolean setChapterScrollPos(String user, long sId, int ch, int pos) {
        boolean rtn = false;
        JsonElement jel;
        JsonObject fg;
        Bundle hd;
        int oPos;
        hd = getChapterHeaderZ(user, sId, ch, false);
        if (hd != null) {
            jel = new JsonParser().parse(hd.getString("blob", ""));
            if (jel.isJsonNull()) fg = new JsonObject();
            else fg = jel.getAsJsonObject();
            if (fg.get("scrollPos") == null) oPos = 0;
            else oPos = fg.get("scrollPos").getAsInt();
            if (oPos != pos) {
                fg.addProperty("scrollPos", pos);
                hd.putString("blob", fg.toString());
                SQLiteDatabase db = this.getWritableDatabase();
                db.beginTransactionNonExclusive();
                try {
                    db.delete("ChaptersZ", "username=" + DatabaseUtils.sqlEscapeString(user) + " AND id=" + sId + " AND chapter=" + ch + " AND section=0;", null);
                    insertTableDataZ(db, sId, user, ch, 0, hd);
                    db.setTransactionSuccessful();
                    rtn = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }

        }
        return rtn;
    }

    /**
     * ch must be integer text; otherwise Integer.parseInt throws NumberFormatException.
     */
    static void insertTableDataZ(SQLiteDatabase db, long sId, String user, String ch, int sect, Bundle b) {
        insertTableDataZ(db, sId, user, Integer.parseInt(ch), sect, b);
    }

    /**
     * Writes one ChaptersZ row from a bundle with INSERT OR REPLACE; ChaptersZ has no unique key,
     * so callers delete the old row first. Header bundles use name and date, content bundles use
     * text and data; the first present key wins, and the default is empty text. A url in the
     * bundle is merged into the blob JSON and any lock key dropped. The blob is deflated, and a
     * null blob or a compress failure stores NULL. A null bundle writes nothing.
     */
    static void insertTableDataZ(SQLiteDatabase db, long sId, String user, int ch, int sect, Bundle b) {
        if (b != null) {
            String query, txt, data, blob;
            int isLock;
            SQLiteStatement st;
            JsonObject obj;
            JsonElement jel;
            query = "INSERT OR REPLACE INTO ChaptersZ ( id, username, chapter, section, text, data, is_lock, blob ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )";
            st = db.compileStatement(query);
            txt = b.getString("name", b.getString("text", ""));
            data = b.getString("date", b.getString("data", ""));
            blob = b.getString("blob");

            if (b.getString("url") != null) {
                jel = new JsonParser().parse(blob);
                if (jel.isJsonNull()) obj = new JsonObject();
                else obj = jel.getAsJsonObject();
                obj.addProperty("url", b.getString("url"));
                obj.remove("lock");
                blob = obj.toString();
            }

            // is_lock defaults to 0 when the bundle has none, so content sections are stored
            // unlocked.
            isLock = b.getInt("is_lock", 0);
            st.bindLong(1, sId);
            st.bindString(2, user);
            // The chapter is bound as text, matching the TEXT column and the string arguments the
            // readers bind.
            st.bindString(3, String.valueOf(ch));
            st.bindLong(4, sect);
            if (txt == null) st.bindNull(5);
            else st.bindString(5, txt);
            if (data == null) st.bindNull(6);
            else st.bindString(6, data);
            st.bindLong(7, isLock);
            if (blob == null) st.bindNull(8);
            else {
                try {
                    byte[] bb = DBOpt.compress(blob);
                    if (bb == null) st.bindNull(8);
                    else st.bindBlob(8, bb);
                } catch (IOException e) {
                    st.bindNull(8);
                    e.printStackTrace();
                }
            }
            st.execute();
            st.clearBindings();
            st.close();
        }
    }

    /**
     * Reads is_lock of the chapter header after getChapterHeaderZ has folded any lock key from the
     * blob into it. A chapter without a header is unlocked.
     */
    boolean isChapterLockedV5(JsonObject bk, int ch) {
        boolean isLock = false;
        Bundle hd;
        hd = getChapterHeaderZ(bk.get("username").getAsString(), bk.get("id").getAsLong(), ch, false);
        if (hd != null) {
            isLock = (hd.getInt("is_lock", 0) == 1);
        }
        return isLock;
    }

    /**
     * Looks for a lock key in the header blob that getChapterHeaderZ returns; that method moves
     * such a key into is_lock and removes it from the blob before returning.
     */
    boolean isChapterLockedZ(JsonObject bk, int ch) {
        boolean isLock = false;
        JsonElement jel;
        JsonObject fg;
        Bundle hd;
        hd = getChapterHeaderZ(bk.get("username").getAsString(), bk.get("id").getAsLong(), ch, false);
        if (hd != null) {
            jel = new JsonParser().parse(hd.getString("blob", ""));
            if (jel.isJsonNull()) fg = new JsonObject();
            else fg = jel.getAsJsonObject();
            isLock = ((fg.get("lock") != null) && (fg.get("lock").getAsBoolean()));
            hd.putString("blob", fg.toString());
        }
        return isLock;
    }

    /**
     * Collects every header of a story from ChaptersZ, keyed by chapter text, with name, date,
     * inflated blob, is_lock and url. With bwCompat, Chapters headers are read first, and a
     * ChaptersZ header replaces the one with the same key. A lock key is moved into is_lock only
     * in the returned bundle; unlike getChapterHeaderZ, nothing is written back. A row that fails
     * to read is skipped.
     */
    Bundle getChaptersHeaderZ(String username, long sId, boolean bwCompat) {
        Bundle data;

        if (bwCompat) data = getChaptersHeader(username, sId);
        else data = new Bundle();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor CR = db.rawQuery(String.format("SELECT * FROM %s where %s=? and %s=? and %s=?  order by %s ASC;", "ChaptersZ", "id", "username", "section", "chapter"), new String[]{String.valueOf(sId), username, "0"});
            if (CR.moveToFirst()) {
                do {
                    Bundle b = new Bundle();
                    try {
                        JsonObject fg;
                        JsonElement jel;
                        String ch = CR.getString(CR.getColumnIndex("chapter"));
                        b.putLong("id", CR.getInt(CR.getColumnIndex("id")));
                        b.putString("name", CR.getString(CR.getColumnIndex("text")));
                        b.putString("date", CR.getString(CR.getColumnIndex("data")));
                        b.putString("blob", decompress(CR.getBlob(CR.getColumnIndex("blob"))));
                        b.putInt("is_lock", CR.getInt(CR.getColumnIndex("is_lock")));
                        jel = new JsonParser().parse(b.getString("blob", ""));
                        if (jel.isJsonNull()) fg = new JsonObject();
                        else fg = jel.getAsJsonObject();
                        if (fg.get("lock") != null) {
                            b.putInt("is_lock", fg.get("lock").getAsBoolean() ? 1 : 0);
                            fg.remove("lock");
                            b.putString("blob", fg.toString());
                        }
                        b.putString("url", (fg.get("url") == null || fg.get("url").isJsonNull()) ? null : fg.get("url").getAsString());
                        data.putBundle(ch, b);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (CR.moveToNext());
            }
            CR.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Like getChaptersHeaderZ, but keyed by the chapter read as an integer, so "007" and "7" share
     * the key "7", and each bundle includes section. ctx is used only for the bwCompat part. Here
     * url comes from the blob rather than from a built link.
     */
    Bundle getChapterDetailsZ(Context ctx, JsonObject bk, boolean bwCompat) {
        Bundle chs;
        if (bwCompat) chs = getChapterDetails(ctx, bk);
        else chs = new Bundle();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor CR = db.rawQuery(String.format("SELECT * FROM %s where %s=? and %s=? and %s=?  order by %s ASC;", "ChaptersZ", "id", "username", "section", "chapter"), new String[]{bk.get("id").getAsString(), bk.get("username").getAsString(), "0"});
        if (CR.moveToFirst()) {
            do {
                String ch = String.valueOf(CR.getInt(CR.getColumnIndex("chapter")));
                Bundle b = new Bundle();

                b.putInt("section", CR.getInt(CR.getColumnIndex("section")));
                b.putString("name", CR.getString(CR.getColumnIndex("text")));
                b.putString("date", CR.getString(CR.getColumnIndex("data")));
                b.putInt("is_lock", CR.getInt(CR.getColumnIndex("is_lock")));
                try {
                    b.putString("blob", DBOpt.decompress(CR.getBlob(CR.getColumnIndex("blob"))));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                JsonElement jel = new JsonParser().parse(b.getString("blob", ""));
                JsonObject fg;
                if (jel.isJsonNull()) fg = new JsonObject();
                else fg = jel.getAsJsonObject();

                b.putString("url", (fg.get("url") == null || fg.get("url").isJsonNull()) ? null : fg.get("url").getAsString());

                if (fg.get("lock") != null) {
                    b.putInt("is_lock", fg.get("lock").getAsBoolean() ? 1 : 0);
                    fg.remove("lock");
                    b.putString("blob", fg.toString());
                }

                chs.putBundle(ch, b);
            } while (CR.moveToNext());
        }
        CR.close();
        return chs;
    }

    Bundle getChapterContentZ(JsonObject bk, String ch) {
        return getChapterContentZ(bk.get("id").getAsLong(), bk.get("username").getAsString(), ch);
    }

    /**
     * Returns the chapter's ChaptersZ sections keyed by section number text, each with text, data
     * and inflated blob. When none exist, the chapter's Chapters rows are converted by
     * convertDataToDataZ, written to ChaptersZ and removed from Chapters. ch must be integer text
     * for that step.
     */
    private Bundle getChapterContentZ(long sId, String user, String ch) {
        Bundle data = new Bundle();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor CR = db.rawQuery(String.format("SELECT * FROM %s where %s=? and %s=? and %s=?  order by %s ASC;", "ChaptersZ", "id", "username", "chapter", "section"), new String[]{String.valueOf(sId), user, ch});
            if (CR.moveToFirst()) {
                do {
                    int sect = CR.getInt(CR.getColumnIndex("section"));
                    Bundle b = new Bundle();
                    b.putInt("section", sect);
                    b.putString("text", CR.getString(CR.getColumnIndex("text")));
                    b.putString("data", CR.getString(CR.getColumnIndex("data")));
                    try {
                        b.putString("blob", decompress(CR.getBlob(CR.getColumnIndex("blob"))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    data.putBundle(String.valueOf(sect), b);
                } while (CR.moveToNext());
            }
            CR.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A read failure clears the chapter's compressed rows (an empty set replaces them) and
            // keeps its older Chapters rows, from which the fallback below rebuilds it.
            setChapterSectionsZ(sId, user, ch, new Bundle());
        }
        // If both tables are empty for this chapter, an empty bundle is returned and nothing is
        // written.
        if (data.size() == 0) {
            data = convertDataToDataZ(sId, user, ch, getChapterContent(sId, user, ch));
            if (data.size() > 0) {
                setChapterSectionsZ(sId, user, ch, data);
                removeChapter(user, sId, Integer.parseInt(ch));
            }
        }
        return data;
    }

    /**
     * Counts queued downloads with a full SELECT.
     */
    public int downloadQueueSize() {
        Cursor CR = this.getReadableDatabase().rawQuery("SELECT * FROM DownloadQ;", null);
        int cnt = CR.getCount();
        CR.close();
        return cnt;
    }

    /**
     * Returns the entry with the smallest rowid, or null when the queue is empty.
     */
    public Bundle getFirstDownloadQueue() {
        Bundle b = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor CR = db.rawQuery(String.format("SELECT * FROM %s order by rowid limit 1;", "DownloadQ"), null);
        if (CR.moveToFirst()) {
            b = bundleDownloadQ(CR);
        }
        CR.close();
        return b;
    }

    /**
     * Copies the current cursor row into a bundle. story_id is read with getInt, and max and val
     * are ints.
     */
    private Bundle bundleDownloadQ(Cursor CR) {
        Bundle b = new Bundle();
        b.putString("synopsis", CR.getString(CR.getColumnIndex("synopsis")));
        b.putInt("story_id", CR.getInt(CR.getColumnIndex("story_id")));
        b.putString("type", CR.getString(CR.getColumnIndex("type")));
        b.putString("status", CR.getString(CR.getColumnIndex("status")));
        b.putLong("status_date", CR.getLong(CR.getColumnIndex("status_date")));
        b.putString("book", CR.getString(CR.getColumnIndex("book")));
        b.putString("data", CR.getString(CR.getColumnIndex("data")));
        b.putInt("max", CR.getInt(CR.getColumnIndex("max")));
        b.putInt("val", CR.getInt(CR.getColumnIndex("val")));
        return b;
    }

    /**
     * story_id is UNIQUE, so at most one row matches; null when none does.
     */
    Bundle getDownloadQueueById(long id) {
        Bundle b = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor CR = db.rawQuery(String.format("SELECT * FROM %s where %s = ? order by rowid;", "DownloadQ", "story_id"), new String[]{String.valueOf(id)});
        if (CR.moveToFirst()) {
            b = bundleDownloadQ(CR);
        }
        CR.close();
        return b;
    }

    /**
     * Returns every entry with the given status in rowid order, or an empty list when there is
     * none.
     */
    ArrayList<Bundle> getDownloadQueueByStatus(String st) {
        ArrayList<Bundle> bs = new ArrayList<>();
        Bundle b;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor CR = db.rawQuery(String.format("SELECT * FROM %s where %s = ? order by rowid;", "DownloadQ", "status"), new String[]{st});
        if (CR.moveToFirst()) {
            do {
                b = bundleDownloadQ(CR);
                if (b != null) {
                    bs.add(b);
                }
            } while (CR.moveToNext());
        }
        CR.close();
        return bs;
    }

    /**
     * Returns every entry in rowid order, or an empty list when the queue is empty.
     */
    public ArrayList<Bundle> getDownloadQueueAll() {
        ArrayList<Bundle> bs = new ArrayList<>();
        Bundle b;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor CR = db.rawQuery(String.format("SELECT * FROM %s order by rowid;", "DownloadQ"), null);
        if (CR.moveToFirst()) {
            do {
                b = bundleDownloadQ(CR);
                if (b != null) {
                    bs.add(b);
                }
            } while (CR.moveToNext());
        }
        CR.close();
        return bs;
    }

    /**
     * Queues a story. DownloadQ.story_id is UNIQUE and REPLACE is used, so queuing the same story
     * again replaces its entry. status_date is set to now, and the whole book JSON is stored.
     * Returns the rowid, -1 on an insert error, or 0 if an exception was thrown.
     */
    public long addDownloadQ(String syn, String type, String status, JsonObject bk, String data, int max, int val) {
        long rtn = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("story_id", bk.get("id").getAsLong());
        cv.put("synopsis", syn);
        cv.put("type", type);
        cv.put("status", status);
        cv.put("status_date", (new Date()).getTime());
        cv.put("book", bk.toString());
        cv.put("data", data);
        cv.put("max", max);
        cv.put("val", val);
        db.beginTransactionNonExclusive();
        try {
            rtn = db.insertWithOnConflict("DownloadQ", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rtn;
    }

    /**
     * Deletes every entry and returns true when any row was deleted.
     */
    boolean removeAllDownloadQ() {
        boolean rtn = false;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            rtn = db.delete("DownloadQ", "", null) > 0;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rtn;
    }

    /**
     * Deletes one story's entry; sId is a long, so it enters the SQL text as digits. Returns true
     * when a row was deleted.
     */
    public boolean removeDownloadQById(long sId) {
        boolean rtn = false;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            rtn = db.delete("DownloadQ", "story_id=" + sId + ";", null) > 0;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rtn;
    }

    /**
     * Updates status, max, val and status_date (set to now) for one story, and synopsis only when
     * syn is non-null. Returns the number of rows changed, which is 0 when the story is not
     * queued.
     */
    int updateDownloadQStatusById(long sId, String status, String syn, int max, int val) {
        int rtn = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("status_date", (new Date()).getTime());
        cv.put("max", max);
        cv.put("val", val);
        if (syn != null) cv.put("synopsis", syn);
        db.beginTransactionNonExclusive();
        try {
            rtn = db.update("DownloadQ", cv, "story_id = ?", new String[]{String.valueOf(sId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rtn;
    }

    /**
     * Deletes a story while a non-cancelable spinner is shown. onPreExecute builds the dialog,
     * doInBackground runs _removeStories, and onPostExecute shows the result, calls
     * MainActivity.ctnFt.retrieveContentItems(false) and closes the dialog.
     */
    private class removeStoryFromDb extends myAsyncTask {
        boolean rtn;
        long id;
        private ProgressDialog mProg;
        private String user;

        removeStoryFromDb(long sId, String username) {
            id = sId;
            user = username;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built on MainActivity.ctx, while its text comes from this class's
            // static ctx.
            mProg = new ProgressDialog(MainActivity.ctx);
            mProg.setMessage(ctx.getString(R.string.removing_story));
            mProg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProg.setIndeterminate(false);
            mProg.setCancelable(false);
            mProg.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            rtn = DBOpt.this._removeStories(id, user);
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mProg.dismiss();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (rtn) MainActivity.msg("Removed story successfully!");
            else MainActivity.msg("Failed to remove story!");
            try {
                MainActivity.ctnFt.retrieveContentItems(false);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
            mProg.dismiss();
        }
    }

    /**
     * Writes one chapter's sections into ChaptersZ while a horizontal progress dialog counts
     * section keys. The delete matches story id and chapter only, and each section then goes
     * through insertTableDataZ in one transaction. On finish it shows a toast and sets
     * MainActivity.wrDb to null.
     */
    static class writeChapterSectionsToDb extends myAsyncTask {
        /**
         * A ThreadLocal returns the context only on the thread that ran the constructor. The
         * object must be built on the thread that runs onPreExecute and onPostExecute, or
         * ctx.get() returns null there.
         */
        final ThreadLocal<Context> ctx = new ThreadLocal<>();
        JsonObject bk;
        ProgressDialog mProg;
        int ch, sn;
        String name;
        Bundle sects;

        writeChapterSectionsToDb(Context ctxt, JsonObject book, int chapter, String chTitle, Bundle s) {
            ctx.set(ctxt);
            bk = book;
            ch = chapter;
            name = chTitle;
            sn = 0;
            sects = s;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProg = new ProgressDialog(ctx.get());
            // A negative ch labels the dialog with the story title instead of a chapter number and
            // name.
            mProg.setMessage(ctx.get().getString(R.string.writing) + ((ch < 0) ? bk.get("title").getAsString() : (ctx.get().getString(R.string.CH) + ch + " " + name)));
            mProg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProg.setMax(sects.size());
            mProg.setProgress(sn);
            mProg.setIndeterminate(false);
            mProg.setCancelable(false);
            mProg.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            int sect;
            long sId = bk.get("id").getAsLong();
            String username = bk.get("username").getAsString();

            SQLiteDatabase db = MainActivity.DB.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                db.delete("ChaptersZ", "id=" + sId + " AND chapter=" + ch + ";", null);
                for (String k : sects.keySet()) {
                    Bundle b = sects.getBundle(k);
                    if (b != null) {
                        sect = b.getInt("section");
                        insertTableDataZ(db, sId, username, ch, sect, b);
                        db.yieldIfContendedSafely();
                    }
                    // sn counts every key, null bundles included, so the bar reaches the
                    // sects.size() set as max in onPreExecute.
                    sn += 1;
                    publishProgress();
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            // One more update after the transaction, so the dialog shows the final count.
            publishProgress();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            mProg.setProgress(sn);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mProg.dismiss();
        }

        @Override
        protected void onPostExecute(Void result) {
            mProg.dismiss();
            Toast.makeText(ctx.get(), "Save CH-" + ch + " to DB!", Toast.LENGTH_SHORT).show();
            MainActivity.wrDb = null;
        }
    }

    /**
     * Moves the database file to a new folder. A rename is tried first; when it fails, for example
     * across storage volumes, the file is copied with progress and the source deleted.
     * onPostExecute records the new folder on success and restores the db_path preference on
     * failure. In both cases it deletes the source's -journal file and restarts the activity.
     */
    private static class moveDbFile extends myAsyncTask {
        boolean rtn = true;
        private ProgressDialog mD;
        private InputStream in = null;
        private OutputStream out = null;
        private int max = 0;
        private int val = 0;
        private String inputFilePath;
        private String outputPath;
        private String outputFile;

        moveDbFile(String inFilePath, String outPath, String outFile) {
            inputFilePath = inFilePath;
            // An output path of "!" is taken as an empty path.
            outputPath = outPath.equals("!") ? "" : outPath;
            outputFile = outFile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mD = new ProgressDialog(ctx);
            mD.setTitle(ctx.getString(R.string.moving_db));
            mD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mD.setIndeterminate(false);
            mD.setCancelable(false);
            mD.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                File dir = new File(outputPath);
                // Creates the target folder when it is missing; if that fails, the rename or copy
                // below reports the error.
                if (!dir.exists()) if (dir.mkdirs()) Log.d("Dir", "Create Path : " + outputPath);
                // renameTo returns false when it cannot rename, for example across filesystems,
                // and then the copy runs instead.
                if (!(new File(inputFilePath)).renameTo(new File(outputPath + "/" + outputFile))) {
                    in = new FileInputStream(inputFilePath);
                    out = new FileOutputStream(outputPath + "/" + outputFile);

                    byte[] buffer = new byte[10240];
                    int read;
                    // max is the stream's available() count at the start, which for a local file
                    // is the bytes left to read. Writing stops once val reaches it.
                    max = in.available();
                    val = 0;
                    while ((read = in.read(buffer)) != -1) {
                        if (val < max) {
                            out.write(buffer, 0, read);
                            val += read;
                            publishProgress();
                        } else break;
                    }
                    in.close();
                    in = null;
                    out.flush();
                    out.close();
                    out = null;
                    // delete the original file
                    if (new File(inputFilePath).delete()) Log.d("File", "Deleted : " + inputFilePath);
                } else publishProgress();
            } catch (Exception e) {
                Log.e("File", e.getMessage());
                rtn = false;
                // A copy that threw partway leaves its streams open; they are closed here.
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Copies the byte counts into the dialog. After a successful rename this runs only
            // once, with both counts at 0.
            mD.setMax(max);
            mD.setProgress(val);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (rtn) { // ok
                // On success, dbPath and dbName point at the new folder before the restart.
                dbPath = outputPath;
                dbName = dbPath + "/ReadDekD.db3";
            } else {
                // On failure, the db_path preference is set back to the folder still in use.
                MainActivity.setPref.putString("db_path", dbPath).commit();
                Toast.makeText(ctx, "Failed to move DB location!", Toast.LENGTH_LONG).show();
            }
            mD.dismiss();

            try {
                // The source's journal file is deleted whether or not the move worked.
                File f = new File(inputFilePath + "-journal");
                if (f.delete()) Log.d("File", "Deleted " + inputFilePath + "-journal");
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((MainActivity) ctx).restartActivity();
        }
    }

    /**
     * Moves one story's chapters from Chapters to ChaptersZ while a notification shows progress.
     * Each chapter with a header in Chapters has its sections converted by convertDataToDataZ,
     * written by setChapterSectionsZ and then deleted from Chapters. At the end, the next key in
     * migrationQ is handed to doMigrateDataToDataZ, so queued stories are processed one after
     * another.
     */
    private static class migrateDataToDataZ extends myAsyncTask {
        private DBOpt DB;
        private Notification.Builder nf;
        private long id;
        private JsonObject bk;
        private String user,
                ch;
        private int max = 0,
                val = 0;
        private Bundle hd;

        migrateDataToDataZ(DBOpt DB, long sId, String username) {
            this.DB = DB;
            id = sId;
            // The story is loaded here, and onPreExecute reads its title, so the story must
            // already exist in Stories.
            bk = this.DB.getStoryByUserId(username, id);
            user = username;
        }

        @Override
        protected void onPreExecute() {
            nf = DownloadStoryService.notifyProgressCreate(bk.get("title").getAsString(), "Compressing ...", bk);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Chapter keys come from a Bundle, so chapters are processed in no set order. Each
            // chapter's ChaptersZ write comes before its Chapters rows are deleted.
            Bundle chs = DB.getChaptersHeader(user, id);
            max = chs.size();
            String chnum;
            int cnt = 0;
            publishProgress();
            for (String key : chs.keySet()) {
                chnum = key;
                ch = key;
                hd = chs.getBundle(chnum);
                // The int form of the key is only for removeChapter; the string form feeds the
                // queries, and the ch field feeds the notification text.
                int ch = Integer.parseInt(chnum);
                Bundle sects = DB.getChapterContent(id, user, chnum);
                Bundle nSects = convertDataToDataZ(id, user, chnum, sects);
                DB.setChapterSectionsZ(id, user, chnum, nSects);
                DB.removeChapter(user, id, ch);
                cnt += 1;
                val = cnt;
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (nf != null) {
                // The first update comes before any chapter header is read.
                DownloadStoryService.notifyProgressSet(nf, id, max, val, false, "Compressing CH" + ch + "-" + ((hd == null) ? "" : hd.getString("name")));
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (nf != null)
                DownloadStoryService.notifyProgressSet(nf, id, max, max, false, "Compression Completed!");
            if (migrationQ.size() > 0) {
                // Keys were stored as user::id, so the first part is the username and the second
                // the id, parsed back as an int.
                String[] cmp = migrationQ.remove(0).split("::", 2);
                DB.doMigrateDataToDataZ(Integer.parseInt(cmp[1]), cmp[0]);
            }

        }
    }
}
