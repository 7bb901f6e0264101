/*
 * Defines the app's SQLite schema as constants: the database file name and, for each table, its
 * column names, a CREATE TABLE statement built from them and column arrays for queries. Three
 * tables also get an INSERT OR REPLACE statement with positional placeholders. Nothing is executed
 * here; callers run these strings. Because each statement is concatenated from the same name
 * constants, renaming one changes the SQL and the projections together, but a table already
 * created in an existing database file keeps its old columns.
 */
package com.velratix.readdekd;

import android.provider.BaseColumns;

@SuppressWarnings("WeakerAccess")
class DBTables {
    static final String DB_NAME = "ReadDekD.db3";

    public DBTables() {

    }

    /**
     * These classes are abstract only to group constants. BaseColumns adds its _ID and _COUNT
     * names, but these tables are keyed by their own "id" column.
     */
    static abstract class TableStories implements BaseColumns {
        static final String TB_NAME = "Stories";
        static final String ID = "id";
        static final String TITLE = "title";
        static final String ABSTRACT = "abstract";
        static final String USER_ID = "user_id";
        static final String USERNAME = "username";
        static final String ALIASNAME = "aliasname";
        static final String LOGO = "logo";
        static final String MC = "mc";
        static final String MC_NAME = "mc_name";
        static final String SC = "sc";
        static final String SC_NAME = "sc_name";
        static final String TYPE = "type";
        static final String IS_END = "is_end";
        static final String IS_LOCK = "is_lock";
        static final String LOCK_TYPE = "lock_type";
        static final String CHAPTER = "chapter";
        static final String READ_CHAPTER = "read_chapter";
        static final String SUBMIT_DATE = "submit_date";
        static final String UPDATED_DATETIME = "updated_datetime";
        static final String READ_DATE = "read_date";
        static final String UPDATE_COMPLETED = "update_completed";
        static final String LAST_REQUEST_UPDATE = "last_request_update";
        static final String VIEW = "view";
        static final String VIEW_ALL = "view_all";
        static final String COMMENT = "comment";
        static final String THUMB = "thumb";
        static final String IMG = "img";
        static final String DATA = "data";
        static final String BLOB = "blob";
        /**
         * id is NOT NULL UNIQUE, so there is one row per story id, and a plain second insert of
         * the same id fails under SQLite's default conflict handling. Dates and flags are INTEGER
         * columns, data is TEXT and blob holds raw bytes.
         */
        static final String CR_Q = "CREATE TABLE " + TB_NAME + " (" +
                ID + " INTEGER NOT NULL UNIQUE," +
                TITLE + " TEXT," +
                ABSTRACT + " TEXT," +
                USER_ID + " INTEGER," +
                USERNAME + " TEXT," +
                ALIASNAME + " TEXT," +
                LOGO + " INTEGER," +
                MC + " INTEGER," +
                SC + " INTEGER," +
                MC_NAME + " TEXT," +
                SC_NAME + " TEXT," +
                TYPE + " INTEGER," +
                IS_END + " INTEGER," +
                CHAPTER + " INTEGER," +
                SUBMIT_DATE + " INTEGER," +
                UPDATED_DATETIME + " INTEGER," +
                VIEW + " INTEGER," +
                VIEW_ALL + " INTEGER," +
                COMMENT + " INTEGER," +
                THUMB + " TEXT," +
                IMG + " TEXT," +
                READ_CHAPTER + " INTEGER," +
                READ_DATE + " INTEGER," +
                UPDATE_COMPLETED + " INTEGER," +
                LOCK_TYPE + " INTEGER," +
                IS_LOCK + " INTEGER," +
                LAST_REQUEST_UPDATE + " INTEGER," +
                DATA + " TEXT," +
                BLOB + " BLOB" +
                ");";

        /**
         * Projection of all 29 columns. A cursor built from it returns columns in this order, not
         * CR_Q's, where is_lock and lock_type are swapped.
         */
        static final String[] ALL_COLS = {
                ID,
                TITLE,
                ABSTRACT,
                USER_ID,
                USERNAME,
                ALIASNAME,
                LOGO,
                MC,
                SC,
                MC_NAME,
                SC_NAME,
                TYPE,
                IS_END,
                CHAPTER,
                SUBMIT_DATE,
                UPDATED_DATETIME,
                VIEW,
                VIEW_ALL,
                COMMENT,
                THUMB,
                IMG,
                READ_CHAPTER,
                READ_DATE,
                UPDATE_COMPLETED,
                IS_LOCK,
                LOCK_TYPE,
                LAST_REQUEST_UPDATE,
                DATA,
                BLOB
        };
        /**
         * Six-column projection. LIST_COLS below holds the same six and adds five more.
         */
        public static final String[] GRID_COLS = new String[]{
                ID,
                TITLE,
                CHAPTER,
                READ_CHAPTER,
                USERNAME,
                IMG,
        };
        public static final String[] LIST_COLS = new String[]{
                ID,
                TITLE,
                CHAPTER,
                READ_CHAPTER,
                USERNAME,
                IMG,
                ALIASNAME,
                TYPE,
                IS_END,
                MC_NAME,
                SC_NAME,
        };
    }

    static abstract class TableData implements BaseColumns {
        static final String TB_NAME = "Chapters";
        static final String ID = "id";
        static final String USERNAME = "username";
        static final String CHAPTER = "chapter";
        static final String SECTION = "section";
        static final String TEXT = "text";
        static final String DATA = "data";
        /**
         * chapter is stored as TEXT here, unlike the INTEGER chapter column in Stories, and
         * section is INTEGER.
         */
        static final String CR_Q = "CREATE TABLE " + TB_NAME + " (" +
                ID + " INTEGER," +
                USERNAME + " TEXT," +
                CHAPTER + " TEXT," +
                SECTION + " INTEGER," +
                TEXT + " TEXT," +
                DATA + " TEXT" +
                ");";
        /**
         * The six placeholders bind in the column order written here, which is also ALL_COLS
         * order, so values can be bound by walking that array.
         */
        static final String INSERT_Q = "INSERT OR REPLACE INTO " + TB_NAME +
                " ( " + ID + ", " + USERNAME + ", " + CHAPTER + ", " + SECTION + ", " + TEXT + ", " + DATA + " ) " +
                "VALUES ( ?, ?, ?, ?, ?, ? )";

        public static final String[] ALL_COLS = {
                ID,
                USERNAME,
                CHAPTER,
                SECTION,
                TEXT,
                DATA
        };
    }
    /**
     * Same shape as TableData plus is_lock and a blob column, kept in a separate table.
     */
    static abstract class TableDataZ implements BaseColumns {
        static final String TB_NAME = "ChaptersZ";
        static final String ID = "id";
        static final String USERNAME = "username";
        static final String CHAPTER = "chapter";
        static final String SECTION = "section";
        static final String TEXT = "text";
        static final String DATA = "data";
        static final String IS_LOCK = "is_lock";
        static final String BLOB = "blob";
        static final String CR_Q = "CREATE TABLE " + TB_NAME + " (" +
                ID + " INTEGER," +
                USERNAME + " TEXT," +
                CHAPTER + " TEXT," +
                SECTION + " INTEGER," +
                TEXT + " TEXT," +
                DATA + " TEXT," +
                IS_LOCK + " INTEGER," +
                BLOB + " BLOB" +
                ");";
        /**
         * Eight placeholders, in the same order as ALL_COLS below.
         */
        static final String INSERT_Q = "INSERT OR REPLACE INTO " + TB_NAME +
                " ( " + ID + ", " + USERNAME + ", " + CHAPTER + ", " + SECTION + ", " + TEXT + ", " + DATA + ", " + IS_LOCK + ", " + BLOB + " ) " +
                "VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )";

        public static final String[] ALL_COLS = {
                ID,
                USERNAME,
                CHAPTER,
                SECTION,
                TEXT,
                DATA,
                IS_LOCK,
                BLOB
        };
    }

    static abstract class TableCatBook implements BaseColumns {
        static final String TB_NAME = "catBooks";
        static final String ID = "id";
        static final String JS = "js";
        /**
         * id is NOT NULL UNIQUE and js is NOT NULL, so each row needs both and ids cannot repeat.
         * No insert statement is defined for this table.
         */
        static final String CR_Q = "CREATE TABLE " + TB_NAME + " (" +
                ID + " INTEGER NOT NULL UNIQUE," +
                JS + " TEXT NOT NULL" +
                ");";

        public static final String[] ALL_COLS = {
                ID,
                JS
        };
    }

    abstract static class TableCategories implements BaseColumns {
        static final String TB_NAME = "Categories";
        static final String ID = "id";
        static final String NAME = "name";
        /**
         * id is TEXT here, unlike the integer ids in the other tables, and it is UNIQUE.
         */
        static final String CR_Q = "CREATE TABLE " + TB_NAME + " (" +
                ID + " TEXT UNIQUE," +
                NAME + " TEXT" +
                ");";
        /**
         * Because id is UNIQUE, inserting an existing id replaces that row, so a category's name
         * is updated rather than duplicated.
         */
        static final String INSERT_Q = "INSERT OR REPLACE INTO " + TB_NAME +
                " ( " + ID + ", " + NAME + " ) " +
                "VALUES ( ?, ? )";

        static final String[] ALL_COLS = {
                ID,
                NAME
        };
    }

    abstract static class TableDownloadQ implements BaseColumns {
        static final String TB_NAME = "DownloadQ";
        static final String SYNOPSIS = "synopsis";
        static final String TYPE = "type";
        static final String STORY_ID = "story_id";
        static final String STATUS = "status";
        static final String STATUS_DATE = "status_date";
        static final String BOOK = "book";
        static final String MAX = "max";
        static final String VAL = "val";
        static final String DATA = "data";
        /**
         * This order differs from CR_Q, with data before max and val, and cursors from this
         * projection return columns in this order.
         */
        public static final String[] ALL_COLS = {
                SYNOPSIS, TYPE, STORY_ID, STATUS, STATUS_DATE, BOOK, DATA, MAX, VAL
        };
        /**
         * story_id is NOT NULL UNIQUE, so the queue holds at most one row per story.
         */
        static final String CR_Q = "CREATE TABLE " + TB_NAME + " (" +
                SYNOPSIS + " TEXT," +
                TYPE + " TEXT," +
                STORY_ID + " INTEGER NOT NULL UNIQUE," +
                STATUS + " TEXT," +
                STATUS_DATE + " INTEGER," +
                BOOK + " TEXT," +
                MAX + " INTEGER," +
                VAL + " INTEGER," +
                DATA + " TEXT" +
                ");";
    }

}
