package com.evrivo.developmentkit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Credentials database facade for the SDK.
 * <p>
 * Stores and loads vCards in an encrypted SQLCipher database.
 */
final class DataStore
        extends SQLiteOpenHelper
{
    private static DataStore instance;        // static instance of this data store class

    private Context context = null;        // pointer to the context

    //
    // calculated field names for database columns that are internal to the SDK
    //
    static final String ID_COLUMN = buildIdColumn();            // incrementing row number
    /**
     * All column names are computed at class load from Util.alphabet() and Util.decodeIndex(). Any
     * change to these builders or to Util renames the columns, and existing databases would then
     * not match the queries. The same holds for onUpgrade, whose hasColumn checks go by these
     * names.
     */
    static final String CONF_NAME_COLUMN = buildConfNameColumn();      // configuration name
    static final String SITE_CODE_COLUMN = buildSiteCodeColumn();    // site code present in each data row
    static final String NAME_COLUMN = buildNameColumn();           // text name of the vCard
    static final String OPTIONS_COLUMN = buildOptionsColumn();      // string detailing a vCard's various options
    static final String DATA_COLUMN = buildDataColumn();
    static final String FIRST_DATA_COLUMN = buildFirstDataColumn();
    static final String SECOND_DATA_COLUMN = buildSecondDataColumn();
    static final String INDEX_COLUMN = buildIndexColumn();
    static final String TYPE_COLUMN = buildTypeColumn();          // credential type
    static final String STATUS_COLUMN = buildStatusColumn();
    static final String UUID_COLUMN = buildUuidColumn();
    static final String ORIGINATING_SERVER_COLUMN = buildOriginatingServerColumn();
    static final String IS_TRANSFERABLE_COLUMN = buildIsTransferableColumn();
    static final String STATE_COLUMN = buildStateColumn();
    static final String EXTRA_COLUMN = buildExtraColumn();

    private static final String DATABASE_NAME = PrefNames.DATABASE_NAME;     // filename of the SQLCipher DB holding vCards
    // Database table name
    private static final String TABLE_NAME = PrefNames.TABLE_NAME;

    // name of the file holding the key
    private final String keyFileName = buildKeyFileName();
    // boolean that flags when the vCard table has changed in order to prompt a reloading of the binary key file
    boolean vcardsChanged = false;
    // hex data received from another device
    private String pendingData;
    // key access lock
    private Lock lock = new ReentrantLock();
    // shared db instance
    private SQLiteDatabase database = null;

    // instance variables for key file syncing
    private boolean syncing = false;
    /**
     * Posted from onUpgrade so the key file is rebuilt after the schema changes.
     */
    private Runnable syncRunnable = new Runnable()
    {
        @Override public void run()
        {
            syncKeyFile();
        }
    };

    /**
     * A null cache means "reload on next read"; every write path sets it back to null.
     */
    private List<Vcard> vcardCache = null;
    /**
     * Handler() binds to the looper of the thread that builds the instance; on a thread without a
     * looper, construction throws.
     */
    private Handler handler = new Handler();

    /**
     * Initializes a data storage instance.
     *
     * @param context pointer to the context
     */
    private DataStore(Context context)
    {
        // Version 29; raising it runs onUpgrade on existing databases.
        super(context, DATABASE_NAME, null, 29);
        this.context = context;
    }

    /**
     * @return concatenated vCard attributes from all vCards
     */
    private String concatVcardData()
    {
        StringBuilder buffer = new StringBuilder("");
        // Passing false keeps the KeyDeriver cache alive during the query; it is cleared
        // unconditionally right after.
        List<Vcard> vcards = queryVcards(false);

        if(vcards != null && vcards.size() > 0)
            for(Vcard vcard : vcards)
                buffer.append(vcard.serialize());

        KeyDeriver.scrubCachedKey();

        return buffer.toString();
    }

    /**
     * Helper method to get an open writable db connection.
     *
     * @return open  db instance
     */
    private SQLiteDatabase getWritableDb()
    {
        // Reopened lazily with the derived key. If opening fails, an error is reported and the
        // previous reference is returned, which is null if the database was never opened.
        if(database == null || !database.isOpen())
        {
            String key = getDatabaseKey(false);

            try{ database = getWritableDatabase(key); }
            catch(Exception e){ Util.reportError(context, "Could not open database"); }
        }

        return database;
    }

    /**
     * Provides simple status of vCard database.
     *
     * @return true if the database already has at least 1 active vCard
     */
    private boolean hasVcards()
    {
        List<Vcard> vcards = getActiveVcards();
        return vcards != null && vcards.size() > 0;
    }

    /**
     * Checks a database table for the existence of a given column.
     *
     * @param db database to check
     * @param column column name
     * @return true if the database contains the specified column, false if it does not
     */
    private boolean hasColumn(SQLiteDatabase db, final String column)
    {
        Cursor cursor = null;
        int columnIndex;
        boolean hasColumn = false;

        try
        {
            // LIMIT 0 returns only the column header. Any error counts as "no column", which makes
            // onUpgrade try the ALTER.
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " LIMIT 0", null);
            columnIndex = cursor.getColumnIndex(column);

            if(columnIndex != -1)
                hasColumn = true;
        }
        catch(Exception e){ return false; }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return hasColumn;
    }

    /**
     * Gets a singleton instance.
     *
     * @param context context holding the creating activity
     * @return the shared data store
     */
    protected static synchronized DataStore getInstance(Context context)
    {
        if(instance == null)
        {
            // The SQLCipher native libraries must be loaded before the first helper is built. The
            // application context is used so no activity is held by the singleton.
            SQLiteDatabase.loadLibs(context.getApplicationContext());

            instance = new DataStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Updates the <code>Vcard</code> entry matching the confName of the passed in <code>vCard</code>'s  confName.
     * @param vCard <code>vCard</code> containing the confName identifying the vCard's entry and the new values.
     * @return the number of rows updated, or <code>-1</code> if the database could not be opened.
     */
    private long updateVcard(Vcard vCard)
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return -1;

        vcardCache = null;

        long updatedId = -1;
        ContentValues values = new ContentValues();

        // Prepare the values to update
        values.put(CONF_NAME_COLUMN, vCard.getConfName());
        values.put(NAME_COLUMN, vCard.getName());
        values.put(OPTIONS_COLUMN, vCard.getOptions());
        values.put(SITE_CODE_COLUMN, vCard.getSiteCode());
        values.put(TYPE_COLUMN, vCard.getType());

        try { updatedId = db.update(TABLE_NAME, values, CONF_NAME_COLUMN + " = ?", new String[]{ vCard.getConfName() }); }
        finally
        {
            // set vCard data flag to true
            vcardsChanged = true;
            closeDatabaseIfUnused(db);
        }

        return updatedId;
    }

    /**
     * Returns the first active vCard.
     *
     * @return Vcard containing the first active vCard, or <code>null</code> if no active Vcard exists
     */
    private Vcard firstActiveVcard()
    {
        List<Vcard> active;

        if(vcardCache == null)
            vcardCache = queryVcards(true);

        if(vcardCache != null && vcardCache.size() > 0)
            active = new ArrayList<Vcard>();
        else
            active = null;

        if(vcardCache != null)
        {
            for(Vcard vcard : vcardCache)
            {
                // Types 0 and 3 are never active.
                if(vcard.getType() != 0 && vcard.getType() != 3)// skip types 0 and 3
                    active.add(vcard);
            }
        }

        if(active != null && active.size() > 0)
            return active.get(0);
        else
            return null;
    }

    /**
     * Returns all active vCards.
     *
     * @return <code>List</code> of vCards that are active
     */
    private List<Vcard> getActiveVcards()
    {
        List<Vcard> active;

        if(vcardCache == null)
            vcardCache = queryVcards(true);

        if(vcardCache != null && vcardCache.size() > 0)
            active = new ArrayList<Vcard>();
        else
            active = null;

        if(vcardCache != null)
        {
            for(Vcard vcard : vcardCache)
            {
                if(vcard.getType() != 0 && vcard.getType() != 3)// skip types 0 and 3
                    active.add(vcard);
            }
        }

        // This is null when the cache is empty, but an empty list when every cached card is type 0
        // or 3.
        return active;
    }

    /**
     * Checks if a UUID is either type 1 or type 2.  If it is, then the UUID cannot be deleted/overwritten.
     *
     * @param uuid the UUID to be checked
     * @return true or false depending on if the vCard reflecting the UUID is type 1 or 2
     */
    private boolean isUuidRestricted(String uuid)
    {
        // A failure to open counts as restricted, so callers do not delete. No matching row counts
        // as unrestricted, and only the first match is checked.
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return true;

        String[] columns = {TYPE_COLUMN};
        Cursor cursor = db.query(TABLE_NAME, columns, UUID_COLUMN + " =?", new String[]{ uuid }, null, null, null);

        try
        {
            if(!cursor.moveToFirst())
                return false;
            else
            {
                int type = cursor.getInt(cursor.getColumnIndex(TYPE_COLUMN));

                return type == 1 || type == 2;
            }
        }
        finally
        {
            cursor.close();
            closeDatabaseIfUnused(db);
        }
    }

    /**
     * Converts the pending data to a byte array.
     */
    private byte[] getKeyBytes() {
        return Util.hexToBytes(pendingData);
    }

    /**
     * Helper method to get an open db connection.
     *
     * @return open  db instance
     */
    private SQLiteDatabase getReadableDb()
    {
        if(database == null || !database.isOpen())
        {
            String key = getDatabaseKey(false);
            try{ database = getReadableDatabase(key); }
            catch(Exception e){ Util.reportError(context, "Could not open database"); }
        }

        return database;
    }

    /**
     * Database key getter.  The key is used to encrypt and decrypt the database itself.
     *
     * @param useDbKey flag passed on to the key deriver
     * @return the database key
     */
    String getDatabaseKey(boolean useDbKey)
    {
        // fetch the database key
        KeyDeriver dbKey = new KeyDeriver(context);
        byte[] buffer = dbKey.getKey(useDbKey);
        // The key is cloned before clearBuffer(), so it survives the deriver wiping its own
        // buffer.
        buffer = buffer.clone();
        dbKey.clearBuffer();
        String key = Util.bytesToHex(buffer, false);

        return key;
    }

    /**
     * Check if the received bytes match the pending data in their first 14 bytes
     *
     * @param bytes bytes received
     * @return true if they match, false if they don't
     */
    boolean matchesKeyPrefix(byte[] bytes)
    {
        byte[] keyread = Util.subArray(bytes, 0, 14); // first 14 bytes are key name
        // False when there is no pending data. Only the first 14 bytes of the input are compared.
        return !((pendingData == null) || (!Util.bytesEqual(keyread, getKeyBytes())));
    }

    /**
     * Check if the received conf name exists in the database
     *
     * @param bytes  the retrieved message
     * @return true if the received conf name is already present, false if it is not
     */
    boolean containsConfName(byte[] bytes)
    {
        return hasConfName(Util.bytesToHex(bytes,false));
    }

    /**
     * Store the bytes sent by the other phone
     *
     * @param bytes  the bytes of the other phone
     */
    void storePendingBytes(byte[] bytes)
    {
        // Null or empty input stores "", so hasPendingData reports false.
        if(bytes == null || bytes.length == 0)
            setPendingData("");
        else
            setPendingData(Util.bytesToHex(bytes,false));
    }

    boolean hasConfName(String confName)
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return false;

        Cursor cursor;
        String[] columns = { "COUNT(*)" };
        String selection = CONF_NAME_COLUMN + " = ?";
        String[] selectionArgs = { confName };

        cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        int count;
        boolean result = false;

        try
        {
            if(cursor.moveToFirst())
            {
                count = cursor.getInt(0);

                if(count > 0)
                    result = true;
            }
        }
        finally
        {
            cursor.close();
            closeDatabaseIfUnused(db);
        }

        return result;
    }

    /**
     * Returns true if there is another phone that wants to share information with you, false if there is not
     * @return true if we have a pending share request, false if there isn't
     */
    boolean hasPendingData()
    {
        return pendingData != null && pendingData.length() > 0;
    }

    /**
     * Stores the hex string that is read from the other device that wants to share information
     * This is in a non secured form! Do NOT store this long term.
     * <p>
     * It just simply stores in in an internal variable.
     * @param str hex string
     */
    void setPendingData(String str)
    {
        // Null is stored as "", so pendingData is never null once set.
        pendingData = str == null ? "" : str;
    }

    /**
     * This sets the UUID of any type2 vcard that is currently in the register.
     * If there isn't any, it does nothing
     * @param uuid UUID of the other device's vcard
     */
    void updateUuidOfPending(String uuid)
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return;

        // Prepare the values to update
        ContentValues values = new ContentValues();
        values.put(UUID_COLUMN, uuid);

        try
        {
            String[] whereArgs = { String.valueOf(2) };
            // Every type 2 row gets the same UUID.
            db.update(TABLE_NAME, values, TYPE_COLUMN + " = ?", whereArgs);
        }
        finally
        {
            closeDatabaseIfUnused(db);
            vcardsChanged = true;
            vcardCache = null;
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db)
    {
        StringBuilder sbCreate = new StringBuilder();

        String sqlCreate = sbCreate
               .append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(CONF_NAME_COLUMN).append(" TEXT NOT NULL, ")
                .append(NAME_COLUMN).append(" TEXT NOT NULL, ")
                .append(DATA_COLUMN).append(" TEXT NOT NULL, ")
                .append(SITE_CODE_COLUMN).append(" TEXT NOT NULL, ")
                .append(FIRST_DATA_COLUMN).append(" TEXT NOT NULL, ")
                .append(SECOND_DATA_COLUMN).append(" TEXT NOT NULL, ")
                .append(INDEX_COLUMN).append(" INTEGER  DEFAULT 0, ")
                .append(TYPE_COLUMN).append(" INTEGER  DEFAULT 0, ")
                .append(OPTIONS_COLUMN).append(" TEXT NOT NULL, ")
                .append(STATUS_COLUMN).append(" INTEGER  DEFAULT 1, ")
                .append(UUID_COLUMN).append(" TEXT, ")
                .append(ORIGINATING_SERVER_COLUMN).append(" TEXT, ")
                .append(IS_TRANSFERABLE_COLUMN).append(" INTEGER DEFAULT 0, ")
                .append(STATE_COLUMN).append(" INTEGER DEFAULT 1, ")
                .append(EXTRA_COLUMN).append(" TEXT );")
                .toString();

        // These columns must match those that onUpgrade adds, with the same defaults.
        db.compileStatement(sqlCreate).execute();
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
        // Enables foreign keys
        if(!db.isReadOnly())
            db.execSQL("PRAGMA foreign_keys=ON;");
    }

    /**
     * Adds any missing columns to an existing database and schedules a key file sync.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Each column is added only if absent, so this is safe to run from any old version. The
        // defaults match onCreate, and a key file sync is scheduled 100 ms later.
        vcardsChanged = true;

        // adding a status field for each card, default value of active => 0x01
        String columnName = STATUS_COLUMN;
        boolean needsColumn = !hasColumn(db, columnName);

        if(needsColumn)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + columnName + " INTEGER DEFAULT 1;");

        // adding a uuid field for each card.  Default value will be null
        columnName = UUID_COLUMN;
        needsColumn = !hasColumn(db, columnName);

        if(needsColumn)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + columnName + " TEXT;");

        // adding an originating server field for each card.  Default value will be null
        columnName = ORIGINATING_SERVER_COLUMN;
        needsColumn = !hasColumn(db, columnName);

        if(needsColumn)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + columnName + " TEXT;");

        // adding a transferable field for each card, default value 0
        columnName = IS_TRANSFERABLE_COLUMN;
        needsColumn = !hasColumn(db, columnName);

        if(needsColumn)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + columnName + " INTEGER DEFAULT 0;");

        // adding a state field for each card, default value 0x01
        columnName = STATE_COLUMN;
        needsColumn = !hasColumn(db, columnName);

        if(needsColumn)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + columnName + " INTEGER DEFAULT 1;");

        // adding an extra text field for each card.  Default value will be null
        columnName = EXTRA_COLUMN;
        needsColumn = !hasColumn(db, columnName);

        if(needsColumn)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + columnName + " TEXT;");

        if(handler != null)
            handler.postDelayed(syncRunnable, 100);
    }

    private static String buildSiteCodeColumn(){
        char[] alphabet = Util.alphabet();
        StringBuilder builder = new StringBuilder(100);
        int[] array = new int[100];
        // Every computed index must fall inside Util.alphabet(), or class initialisation fails.
        // Each builder takes the first 8 entries of its array (10 in buildStateColumn), and the
        // rest of the 100-slot array is unused.
        array[0] = Util.decodeIndex(60) *  2 + 2;
        array[1] = Util.decodeIndex(115) *  16 + 1;
        array[2] = Util.decodeIndex(94) *  8 + 2;
        array[3] = Util.decodeIndex(42) *  10;
        array[4] = Util.decodeIndex(16) *  4 + 1;
        array[5] = Util.decodeIndex(14) *  7 + -1;
        array[6] = Util.decodeIndex(15) *  3;
        array[7] = Util.decodeIndex(100) *  7 + 1;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    private static String buildStateColumn(){
        int[] array = new int[100];
        StringBuilder builder = new StringBuilder(100);
        char[] alphabet = Util.alphabet();
        array[0] = Util.decodeIndex(42) *  4 + 2;
        array[1] = Util.decodeIndex(42) *  4 + 2;
        array[2] = Util.decodeIndex(42) *  4 + 2;
        array[3] = Util.decodeIndex(26) *  8 + -1;
        array[4] = Util.decodeIndex(18) *  9;
        array[5] = Util.decodeIndex(26) *  8 + -1;
        array[6] = Util.decodeIndex(15) *  14 + 2;
        array[7] = Util.decodeIndex(17) *  12;
        array[8] = Util.decodeIndex(72) *  10 + 2;
        array[9] = Util.decodeIndex(26) *  8 + -1;
        for (int i = 0; i < 10; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    private static String buildStatusColumn(){
        int[] array = new int[100];
        char[] alphabet = Util.alphabet();
        StringBuilder builder = new StringBuilder(100);
        array[0] = Util.decodeIndex(52) +  1;
        array[1] = Util.decodeIndex(15) *  14 + 2;
        array[2] = Util.decodeIndex(94) *  8 + 2;
        array[3] = Util.decodeIndex(72) *  16 + 2;
        array[4] = Util.decodeIndex(120) *  2 + 1;
        array[5] = Util.decodeIndex(18) *  9;
        array[6] = Util.decodeIndex(94) *  9 + 1;
        array[7] = Util.decodeIndex(15) *  3;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    private static String buildIsTransferableColumn(){
        StringBuilder builder = new StringBuilder(100);
        char[] alphabet = Util.alphabet();
        int[] array = new int[100];
        array[0] = Util.decodeIndex(100) *  7 + 1;
        array[1] = Util.decodeIndex(18) *  9;
        array[2] = Util.decodeIndex(115) *  16 + 1;
        array[3] = Util.decodeIndex(26) *  8 + -1;
        array[4] = Util.decodeIndex(18) *  9;
        array[5] = Util.decodeIndex(135) *  15 + 1;
        array[6] = Util.decodeIndex(140) *  7 + 2;
        array[7] = Util.decodeIndex(99) *  6 + 2;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    private static String buildTypeColumn(){
        int[] array = new int[100];
        char[] alphabet = Util.alphabet();
        StringBuilder builder = new StringBuilder(100);
        array[0] = Util.decodeIndex(60) *  2 + 2;
        array[1] = Util.decodeIndex(13) *  5;
        array[2] = Util.decodeIndex(54) *  6 + 0;
        array[3] = Util.decodeIndex(54) *  6 + 0;
        array[4] = Util.decodeIndex(15) *  14 + 2;
        array[5] = Util.decodeIndex(135) *  15 + 1;
        array[6] = Util.decodeIndex(55) *  16 + 0;
        array[7] = Util.decodeIndex(54) *  6 + 0;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    private static String buildUuidColumn(){
        char[] alphabet = Util.alphabet();
        int[] array = new int[100];
        StringBuilder builder = new StringBuilder(100);
        array[0] = Util.decodeIndex(102) *  11;
        array[1] = Util.decodeIndex(26) *  4 + 3;
        array[2] = Util.decodeIndex(36) *  12 + 1;
        array[3] = Util.decodeIndex(33) + -3;
        array[4] = Util.decodeIndex(115) *  16 + 1;
        array[5] = Util.decodeIndex(54) *  5 + 3;
        array[6] = Util.decodeIndex(30) + -1;
        array[7] = Util.decodeIndex(80) *  4;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    /**
     * Writes the received key into a file on the cell phone
     * @param keyStr hex string containing the key
     * @throws IOException if the key file cannot be written
     */
    private void writeKeyFile(String keyStr) throws IOException
    {
        // item for output file
        File outputFile = new File(context.getFilesDir(), keyFileName);
        FileOutputStream fos = null;
        byte[] data;

        try
        {
            fos = new FileOutputStream(new File(outputFile.getPath()));
            data = Util.hexToBytes(keyStr);
            // Writes one byte per two hex characters, e.g. a 64-character key gives 32 bytes,
            // matching the 32-byte buffer in readKeyFile. I/O errors reach the caller.
            fos.write(data, 0, keyStr.length()/2); // string is double the length of the bytes
        }
        finally
        {
            if (fos != null)
            {
                try { fos.close(); }
                catch(IOException e){}
            }
        }
    }

    private static String buildConfNameColumn(){
        char[] alphabet = Util.alphabet();
        int[] array = new int[100];
        StringBuilder builder = new StringBuilder(100);
        array[0] = Util.decodeIndex(13) *  5;
        array[1] = Util.decodeIndex(13) *  5;
        array[2] = Util.decodeIndex(56) *  8;
        array[3] = Util.decodeIndex(35) *  14 + 3;
        array[4] = Util.decodeIndex(80) *  4;
        array[5] = Util.decodeIndex(72) *  10 + -1;
        array[6] = Util.decodeIndex(94) *  8 + 2;
        array[7] = Util.decodeIndex(60) *  2 + 2;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    /**
     * name of the vCard data column
     */
    private static String buildDataColumn(){
        char[] alphabet = Util.alphabet();
        int[] array = new int[100];
        StringBuilder builder = new StringBuilder(100);
        array[0] = Util.decodeIndex(87) *  12 + -1;
        array[1] = Util.decodeIndex(26) *  4 + 3;
        array[2] = Util.decodeIndex(47) + 3;
        array[3] = Util.decodeIndex(50) *  3 + 1;
        array[4] = Util.decodeIndex(42) *  4 + 2;
        array[5] = Util.decodeIndex(70) *  15 + 0;
        array[6] = Util.decodeIndex(10) *  2 + 3;
        array[7] = Util.decodeIndex(56) *  8;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    private static String buildExtraColumn(){
        char[] alphabet = Util.alphabet();
        int[] array = new int[100];
        StringBuilder builder = new StringBuilder(100);
        array[0] = Util.decodeIndex(42) *  4 + 2;
        array[1] = Util.decodeIndex(26) *  8 + -1;
        array[2] = Util.decodeIndex(18) *  9;
        array[3] = Util.decodeIndex(26) *  8 + -1;
        array[4] = Util.decodeIndex(15) *  14 + 2;
        array[5] = Util.decodeIndex(17) *  12;
        array[6] = Util.decodeIndex(72) *  10 + 2;
        array[7] = Util.decodeIndex(26) *  8 + -1;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    private static String buildIdColumn(){
        StringBuilder builder = new StringBuilder(100);
        char[] alphabet = Util.alphabet();
        int[] array = new int[100];
        array[0] = Util.decodeIndex(80) *  4;
        array[1] = Util.decodeIndex(72) *  10 + -1;
        array[2] = Util.decodeIndex(26) *  8 + -1;
        array[3] = Util.decodeIndex(100) *  7 + 1;
        array[4] = Util.decodeIndex(36) + -2;
        array[5] = Util.decodeIndex(51) *  15 + 3;
        array[6] = Util.decodeIndex(16) *  4 + 1;
        array[7] = Util.decodeIndex(18) *  9;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    private static String buildIndexColumn(){
        StringBuilder builder = new StringBuilder(100);
        int[] array = new int[100];
        char[] alphabet = Util.alphabet();
        array[0] = Util.decodeIndex(10) *  2 + 3;
        array[1] = Util.decodeIndex(56) *  8;
        array[2] = Util.decodeIndex(51) *  15 + 3;
        array[3] = Util.decodeIndex(115) *  16 + 1;
        array[4] = Util.decodeIndex(113) +  0;
        array[5] = Util.decodeIndex(27) *  6 + 1;
        array[6] = Util.decodeIndex(26) *  4 + 3;
        array[7] = Util.decodeIndex(150) *  5 + 2;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    private static String buildFirstDataColumn(){
        int[] array = new int[100];
        StringBuilder builder = new StringBuilder(100);
        char[] alphabet = Util.alphabet();
        array[0] = Util.decodeIndex(27) *  6 + 1;
        array[1] = Util.decodeIndex(100) *  7 + 1;
        array[2] = Util.decodeIndex(13) *  5;
        array[3] = Util.decodeIndex(16) *  3 + 2;
        array[4] = Util.decodeIndex(55) *  16 + 0;
        array[5] = Util.decodeIndex(47) + 3;
        array[6] = Util.decodeIndex(45) *  5 + 1;
        array[7] = Util.decodeIndex(140) *  7 + 2;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    private static String buildSecondDataColumn(){
        int[] array = new int[100];
        StringBuilder builder = new StringBuilder(100);
        char[] alphabet = Util.alphabet();
        array[0] = Util.decodeIndex(72) *  10 + 2;
        array[1] = Util.decodeIndex(16) *  3 + 2;
        array[2] = Util.decodeIndex(36) + -2;
        array[3] = Util.decodeIndex(55) *  16 + 0;
        array[4] = Util.decodeIndex(18) *  9;
        array[5] = Util.decodeIndex(42) *  4 + 2;
        array[6] = Util.decodeIndex(72) *  10 + -1;
        array[7] = Util.decodeIndex(16) *  4 + 1;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    private static String buildNameColumn(){
        StringBuilder builder = new StringBuilder(100);
        int[] array = new int[100];
        char[] alphabet = Util.alphabet();
        array[0] = Util.decodeIndex(150) *  5 + 2;
        array[1] = Util.decodeIndex(17) *  12;
        array[2] = Util.decodeIndex(100) *  7;
        array[3] = Util.decodeIndex(102) *  11;
        array[4] = Util.decodeIndex(60) *  2 + 2;
        array[5] = Util.decodeIndex(26) *  8 + -1;
        array[6] = Util.decodeIndex(30) + -1;
        array[7] = Util.decodeIndex(42) *  4 + 2;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    private static String buildOptionsColumn(){
        char[] alphabet = Util.alphabet();
        int[] array = new int[100];
        StringBuilder builder = new StringBuilder(100);
        array[0] = Util.decodeIndex(52) +  1;
        array[1] = Util.decodeIndex(10) *  2 + 3;
        array[2] = Util.decodeIndex(135) *  15 + 1;
        array[3] = Util.decodeIndex(24) *  10 + -2;
        array[4] = Util.decodeIndex(10) *  2 + 3;
        array[5] = Util.decodeIndex(15) *  14 + 2;
        array[6] = Util.decodeIndex(16) *  3 + 2;
        array[7] = Util.decodeIndex(18) *  9;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    private static String buildOriginatingServerColumn(){
        char[] alphabet = Util.alphabet();
        StringBuilder builder = new StringBuilder(100);
        int[] array = new int[100];
        array[0] = Util.decodeIndex(42) *  10;
        array[1] = Util.decodeIndex(27) *  6 + 1;
        array[2] = Util.decodeIndex(50) *  3 + 1;
        array[3] = Util.decodeIndex(94) *  8 + 2;
        array[4] = Util.decodeIndex(54) *  5 + 3;
        array[5] = Util.decodeIndex(60) *  8 + 1;
        array[6] = Util.decodeIndex(60) *  8 + 1;
        array[7] = Util.decodeIndex(117) + -4;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    /**
     * Gets a list of all active vCards that match a specific site code.
     *
     * @param siteCode site code of the vCards to load
     * @return list of all vCards whose <code>siteCode</code> matches the desired, active  code, or
     * null if there are no active vCards
     */
    List<Vcard> getVcardsBySite(String siteCode)
    {
        List<Vcard> filtered = null;

        if(vcardCache == null)
            vcardCache = queryVcards(true);

        if(vcardCache != null)
        {
            filtered = new ArrayList<Vcard>();

            for(Vcard vcard : vcardCache)
            {
                // skip vCards of other sites
                if(!vcard.getSiteCode().equals(siteCode))
                    continue;
                // skip vCards that require a screen unlock while the screen is not unlocked
                if(vcard.isScreenUnlockRequiredToAuth() &&
                        (!Util.isScreenOn(context) || Util.isScreenLocked(context)))
                    continue;

                filtered.add(vcard);
            }
        }

        return filtered == null ? null : new ArrayList<Vcard>(filtered);
    }

    /**
     * Updates the first active vCard with a visitor vCard, or inserts one if there is no active vCard.
     *
     * @param record vCard record
     */
    void importOrUpdateVcard(byte[] record)
    {
        if(record == null)
            return;

        Vcard visitor;

        // Only the record's length is checked; its content is never read. The visitor is built
        // from the context alone.
        if(record.length >= 16 && record.length % 16 == 0)
        {
            if(firstActiveVcard() != null)
            {
                visitor = Vcard.createVisitor(context);
                // updateVcard matches by the visitor's own conf name, not by the active card found
                // above.
                updateVcard(visitor);
            }
            else
            {
                visitor = Vcard.createVisitor(context);
                insertVcard(visitor);
            }
        }
    }

    /**
     * Writes the key file (updates it to the current state of vCards).
     */
    void syncKeyFile()
    {
        // The lock serialises key-file writers. The syncing flag lets needsResync bail out while a
        // sync is in progress.
        lock.lock();
        try
        {
            syncing = true;

            String concatData = readKeyData();
            // With no key data, vcardsChanged stays as it was, so needsResync will try again
            // later.
            if(concatData == null || concatData.length() == 0)
            {
                syncing = false;
                return;
            }

            // The file is written first, then the preference copy. vcardsChanged is cleared only
            // after both, so needsResync compares against both stores.
            writeKeyFile(concatData);

            PreferenceStore.setAddress(null, concatData);

            vcardsChanged = false;

            TaptapService service = TaptapService.getInstance();

            if(service != null)
                service.securityCheckStart();

            syncing = false;
        }
        catch(IOException e)
        {
            // vcardsChanged stays set, so a later check syncs again.
            syncing = false;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * We need to be able to update individual pieces of a vCard.
     * @param vCard <code>vCard</code> to be updated.
     */
    private void updateVcardFields(Vcard vCard)
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return;

        // select the vCard entries based on a possible conf name value
        ContentValues values = new ContentValues();

        // Slot 0 writes the first data column, slot 1 the second, and slot 2 both. Any other value
        // leaves the row untouched.
        switch(vCard.slot)
        {
            case 0:
                values.put(FIRST_DATA_COLUMN, vCard.decryptPrimaryValue());
                break;
            case 1:
                values.put(SECOND_DATA_COLUMN, vCard.decryptSecondaryValue());
                break;
            case 2:
                values.put(FIRST_DATA_COLUMN, vCard.decryptPrimaryValue());
                values.put(SECOND_DATA_COLUMN, vCard.decryptSecondaryValue());
                break;
            default:
                // unknown slot, do nothing
                return;
        }

        db.update(TABLE_NAME, values, CONF_NAME_COLUMN + " = ?", new String[]{vCard.getConfName()});
        closeDatabaseIfUnused(db);
        vcardCache = null;
    }

    /**
     * Reads the key file.
     *
     * @return contents of the key file, or an empty string if it could not be read
     */
    private String readKeyFile()
    {
        // At most 32 bytes are read, and the read count is not checked. A shorter file leaves
        // trailing zero bytes, so the result is always 64 hex characters unless opening fails.
        byte[] keyFile = new byte[32];
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(context.getFilesDir().getPath() + "/" + keyFileName);
            // read bytes from the stream into an array
            fis.read(keyFile, 0, keyFile.length);
        }
        catch(Exception e)
        {
            return "";
        }
        finally
        {
            if(fis != null)
            {
                try { fis.close(); }
                catch(IOException e){}
            }
        }

        return Util.bytesToHex(keyFile, false);
    }

    /**
     * Update a vCard in the database with the complete vCard.
     *
     * @param vcard <code>vCard</code> to be updated
     */
    private void updateFullVcard(Vcard vcard)
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return;

        // Prepare the values to update
        ContentValues values = new ContentValues();

        values.put(CONF_NAME_COLUMN, vcard.getConfName());
        values.put(NAME_COLUMN, vcard.getName());
        values.put(DATA_COLUMN, vcard.getData());
        values.put(OPTIONS_COLUMN, vcard.getOptions());
        values.put(SITE_CODE_COLUMN, vcard.getSiteCode());
        values.put(TYPE_COLUMN, vcard.getType());

        try{ db.update(TABLE_NAME, values, CONF_NAME_COLUMN + " = ?", new String[]{vcard.getConfName()}); }
        finally
        {
            // set vCard data flag to true
            vcardsChanged = true;
            closeDatabaseIfUnused(db);
            vcardCache = null;
        }
    }

    /**
     * Import a vCard record holding only a conf name and a name.
     *
     * @param record vCard record
     */
    void importNamedVcard(byte[] record)
    {
        if(record == null)
            return;

        if(record.length >= 32 && record.length % 16 == 0)
        {
            Vcard vcard = new Vcard();

            // Bytes 14-15 and anything after byte 29 are ignored.
            vcard.setConfName(Util.bytesToHex(Util.subArray(record, 0, 14), false));
            vcard.setName(Util.bytesToHex(Util.subArray(record, 16, 14), false));

            insertVcard(vcard);
        }
    }

    boolean hasCsnPlusVcard()
    {
        List<Vcard> vcards = getActiveVcards();
        // Only the first active card is checked.
        return vcards != null && vcards.size() > 0 && vcards.get(0).isCSNplus();
    }

    boolean isStatusActive(String confName)
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return false;

        String[] columns = { STATUS_COLUMN };
        Cursor cursor = db.query(TABLE_NAME, columns, CONF_NAME_COLUMN + " =?", new String[]{ confName }, null, null, null);
        try
        {
            if(!cursor.moveToFirst())
                return false;
            else
            {
                int type = cursor.getInt(cursor.getColumnIndex(STATUS_COLUMN));

                // Status 1 means active; a missing row counts as inactive.
                return type == 1;
            }
        }
        finally
        {
            cursor.close();
            closeDatabaseIfUnused(db);
        }
    }

    private boolean isConfNameRestricted(String confName)
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return true;

        String[] columns = { TYPE_COLUMN };
        Cursor cursor = db.query(TABLE_NAME, columns, CONF_NAME_COLUMN + " =?", new String[]{ confName }, null, null, null);

        try
        {
            if(!cursor.moveToFirst())
                return false;
            else
            {
                int type = cursor.getInt(cursor.getColumnIndex(TYPE_COLUMN));

                return type == 1 || type == 2;
            }
        }
        finally
        {
            cursor.close();
            closeDatabaseIfUnused(db);
        }
    }

    /**
     * Import a full vCard export record.
     * Accepts one vCard export record.
     *
     * @param record vCard record
     */
    void importVcardRecord(byte[] record)
    {
        if(record == null)
            return;

        Vcard vcard;

        // The record must be a whole number of 16-byte blocks, with at least three of them.
        if(record.length >= 48 && record.length % 16 == 0)
        {
            vcard = new Vcard(false);

            // Record layout: bytes 0-13 hold the conf name, 14-15 the site code, 16-29 the name,
            // 30 and 31 the two option bytes, and 32 onward the data. For example, a 48-byte
            // record gives 16 data bytes, which is 32 hex characters.
            vcard.setConfName(Util.bytesToHex(Util.subArray(record, 0, 14), false));
            vcard.setSiteCode(Util.bytesToHex(Util.subArray(record, 14, 2), false));
            vcard.setName(Util.bytesToHex(Util.subArray(record, 16, 14), false));
            vcard.setOptions(Util.bytesToHex(Util.subArray(record, 30, 1), false) +
                    Util.bytesToHex(Util.subArray(record, 31, 1), false));
            vcard.setData(Util.bytesToHex(Util.subArray(record, 32, record.length - 32), false));

            // it exists in the db, only update the fields
            if(hasConfName(vcard.getConfName()))
                updateFullVcard(vcard);
            else
                insertVcard(vcard);
        }
    }

    /**
     * Checks a confname to check if the card associated is of type 0x03.
     *
     * @param confName <code>vCard</code> conf name to check
     * @return true if the card associated to the conf name is type 0x03 or false if it is not
     */
    boolean isTypeThree(String confName)
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return false;

        String[] columns = { TYPE_COLUMN };
        Cursor cursor = db.query(TABLE_NAME, columns, CONF_NAME_COLUMN + " = ?", new String[]{ confName }, null, null, null);
        boolean result = false;

        try
        {
            if(cursor.moveToFirst())
            {
                int type = cursor.getInt(cursor.getColumnIndex(TYPE_COLUMN));
                if(type == 3)
                    result = true;
            }
        }
        finally
        {
            cursor.close();
            closeDatabaseIfUnused(db);
        }

        return result;
    }

    /**
     * Updates the data slots of an existing vCard from a record.
     *
     * @param record vCard record
     */
    void applyVcardUpdate(byte[] record)
    {
        if(record == null)
            return;

        Vcard vcard;

        if(record.length >= 32 && record.length % 16 == 0)
        {
            vcard = new Vcard();

            // Byte 14 selects the slot and bytes 16-31 hold its value. Anything after byte 31 is
            // ignored.
            vcard.setConfNameFromBytes(Util.subArray(record, 0, 14));
            vcard.setSlotValue(Util.subArray(record, 14, 1)[0], Util.bytesToHex(Util.subArray(record, 16, 16), false));

            // Only existing conf names are updated; an unknown one is dropped rather than
            // inserted.
            if(!hasConfName(vcard.getConfName()))
                return;

            updateVcardFields(vcard);
        }
    }

    /**
     * Removes a vCard matching the given conf name by scrambling before destroying it.
     * @param confName <code>vCard</code> conf name to be removed.
     * @return true if a row was deleted
     */
    private boolean removeByConfName(String confName)
    {
        // Unlike removeAndSync, this path makes no type check, so rows of type 1 and 2 are removed
        // too.
        return scrambleAndDeleteRow(null, true, confName);
    }

    /**
     * @return hex key derived from the concatenated vCard data, or an empty string
     */
    private String readKeyData()
    {
        ArcBlue ab = ArcBlue.peekInstance();
        // Without an ArcBlue instance no key is derived, and callers treat "" as "nothing to
        // sync".
        if(ab == null)
            return "";

        String cipherKey = BlockCipher.secret;

        String adContent = concatVcardData();
        if(adContent.length() == 0)
        {
            // cipherKey is wiped on every return path after it has been fetched.
            Util.wipe(cipherKey);

            return "";
        }

        // The digest must give at least 32 bytes, and only its first 32 are used. The result is 64
        // hex characters, the same length readKeyFile produces.
        byte[] dHash = BlockCipher.digest(cipherKey, adContent);
        if(dHash == null || dHash.length < 32)
        {
            Util.wipe(cipherKey);
            return "";
        }

        byte[] keyBytes = Util.subArray(dHash, 0, 32);
        Util.wipe(cipherKey);

        return Util.bytesToHex(keyBytes, false);
    }

    boolean insertVcards(List<Vcard> vcards)
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null || !db.isOpen())
            return false;

        try
        {
            ContentValues values;

            for(Vcard vcard : vcards)
            {
                values = new ContentValues();

                values.put(CONF_NAME_COLUMN, vcard.getConfName());
                values.put(NAME_COLUMN, vcard.getName());
                values.put(DATA_COLUMN, vcard.getData());
                values.put(OPTIONS_COLUMN, vcard.getOptions());
                values.put(SITE_CODE_COLUMN, vcard.getSiteCode());
                values.put(UUID_COLUMN, vcard.getUUID());
                values.put(ORIGINATING_SERVER_COLUMN, vcard.getOriginatingServer());
                values.put(TYPE_COLUMN, vcard.getType());
                values.put(IS_TRANSFERABLE_COLUMN, vcard.getIsTransferable());
                values.put(EXTRA_COLUMN, vcard.getVisitorInfo());

                // The data slots depend on type: type 1 uses the primary and secondary values,
                // types 2 and 3 the slot values, and type 3 also sets status. Other types get
                // BlockCipher.emptyValue. Rows without an explicit status get 1 and are loaded by
                // queryVcards.
                if(vcard.getType() == 1)
                {
                    values.put(FIRST_DATA_COLUMN, vcard.getPrimaryValue(false));
                    values.put(SECOND_DATA_COLUMN, vcard.getSecondaryValue(false));
                }
                else if(vcard.getType() == 2)
                {
                    values.put(FIRST_DATA_COLUMN, vcard.decryptPrimaryValue());
                    values.put(SECOND_DATA_COLUMN, vcard.decryptSecondaryValue());
                }
                else if(vcard.getType() == 3)
                {
                    values.put(FIRST_DATA_COLUMN, vcard.decryptPrimaryValue());
                    values.put(SECOND_DATA_COLUMN, vcard.decryptSecondaryValue());
                    values.put(STATUS_COLUMN, vcard.getStatus());
                }
                else
                {
                    // Fill both data slots with the empty value
                    values.put(FIRST_DATA_COLUMN, BlockCipher.emptyValue);
                    values.put(SECOND_DATA_COLUMN, BlockCipher.emptyValue);
                }

                // There is no transaction, so a failed insert stops the loop and earlier rows
                // stay. STATE_COLUMN is not written here, so its default of 1 applies.
                db.insertOrThrow(TABLE_NAME, null, values);
            }
        }
        catch(Exception e)
        {
            return false;
        }
        finally
        {
             closeDatabaseIfUnused(db);
            vcardsChanged = true;
            vcardCache = null;
        }

        return true;
    }

    /**
     * @return byte[] containing each conf name of all vcards
     */
    byte[] packConfNames()
    {
        byte[] bytes;

        if(vcardCache == null)
            vcardCache = queryVcards(true);

        if(vcardCache == null || vcardCache.size() == 0)
            bytes = new byte[32];
        else
        {
            // Layout: a 16-byte header with the count in byte 1, then one 16-byte slot per conf
            // name from offset 16. For example, 2 cards give 16 + 2*16 = 48 bytes. The count is
            // cast to a byte, so above 127 it reads as negative. Each conf name must decode to at
            // most 16 bytes.
            bytes = new byte[(16) + (vcardCache.size()*16)];
            bytes[1] = (byte)vcardCache.size(); // number of conf names

            for(int idx = 0; idx < vcardCache.size(); idx++)
            {
                byte[] configName = Util.hexToBytes(vcardCache.get(idx).getConfName());
                System.arraycopy(configName, 0, bytes, (16) + (idx*16), configName.length);
            }
        }

        return bytes;
    }

    /**
     * Fetches the distinct originating servers.
     *
     * @return list of originating servers
     */
    List<String> getOriginatingServers()
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return null;

        String[] columns = { ORIGINATING_SERVER_COLUMN };
        List<String> originatingServers;

        Cursor cursor = db.query(true, TABLE_NAME, columns, null, null, null, null, null, null);

        try
        {
            if(cursor.moveToFirst())
            {
                originatingServers = new ArrayList<String>();
                String serverName;
                do
                {
                    // The query is distinct. Null servers are skipped, so the result can be an
                    // empty list; it is null only when there are no rows.
                    serverName = cursor.getString(cursor.getColumnIndex(ORIGINATING_SERVER_COLUMN));
                    if(serverName != null)
                        originatingServers.add(serverName);
                }
                while(cursor.moveToNext());
            }
            else
                originatingServers = null;
        }
        finally
        {
            cursor.close();
            closeDatabaseIfUnused(db);
        }

        return originatingServers;
    }

    /**
     * keyfile filename accessor
     */
    private static String buildKeyFileName(){
        char[] alphabet = Util.alphabet();
        int[] array = new int[100];
        StringBuilder builder = new StringBuilder(100);
        array[0] = Util.decodeIndex(60) *  2 + 2;
        array[1] = Util.decodeIndex(150) *  5 + 2;
        array[2] = Util.decodeIndex(135) *  15 + 1;
        array[3] = Util.decodeIndex(15) *  14 + 2;
        array[4] = Util.decodeIndex(27) *  6 + 1;
        array[5] = Util.decodeIndex(48) *  12 + -2;
        array[6] = Util.decodeIndex(15) *  3;
        array[7] = Util.decodeIndex(120) *  2 + 1;
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet[array[i]]);
        }
        return builder.toString();
    }

    boolean seedDefaultVcard(Context context)
    {
        // The preference flag stops the default card from being seeded again. It is set only after
        // a successful insert.
        if(PreferenceStore.isDefaultVcardSeeded(context))
            return false;

        if(hasVcards())
            return false;

        if(insertVcard(Vcard.createDefault(context, false)) < 0)
            return false;
        else
        {
            PreferenceStore.setDefaultVcardSeeded(context, true);
            return true;
        }
    }

    /**
     * Moves a CSN credential, if present, from wherever it is, to the end of the list
     * @param sortedCards order of credentials
     * @return list of vCards with CSN at the end
     */
    private List<Vcard> moveCsnLast(List<Vcard> sortedCards)
    {
        if(sortedCards != null && sortedCards.size() > 1)
            for(Vcard vcard : sortedCards)
            {
                if(vcard.isCSN() || vcard.isCSNplus())
                {
                    // CSN found, move to last spot
                    sortedCards.remove(vcard);
                    sortedCards.add(vcard);
                    break;
                }
            }

        return sortedCards;
    }

    /**
     * Add a new vCard to the database.
     *
     * @param vcard vCard to be inserted
     */
    long insertVcard(Vcard vcard)
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null || !db.isOpen())
            return -1;

        ContentValues values = new ContentValues();

        values.put(CONF_NAME_COLUMN, vcard.getConfName());
        values.put(NAME_COLUMN, vcard.getName());
        values.put(DATA_COLUMN, vcard.getData());
        values.put(OPTIONS_COLUMN, vcard.getOptions());
        values.put(SITE_CODE_COLUMN, vcard.getSiteCode());
        values.put(UUID_COLUMN, vcard.getUUID());
        values.put(ORIGINATING_SERVER_COLUMN, vcard.getOriginatingServer());
        values.put(TYPE_COLUMN, vcard.getType());
        values.put(IS_TRANSFERABLE_COLUMN, vcard.getIsTransferable());
        values.put(STATE_COLUMN, vcard.getState());
        values.put(EXTRA_COLUMN, vcard.getVisitorInfo());

        if(vcard.getType() == 1)
        {
            values.put(FIRST_DATA_COLUMN, vcard.getPrimaryValue(false));
            values.put(SECOND_DATA_COLUMN, vcard.getSecondaryValue(false));
        }
        else if(vcard.getType() == 2)
        {
            values.put(FIRST_DATA_COLUMN, vcard.decryptPrimaryValue());
            values.put(SECOND_DATA_COLUMN, vcard.decryptSecondaryValue());
        }
        else if(vcard.getType() == 3)
        {
            values.put(FIRST_DATA_COLUMN, vcard.decryptPrimaryValue());
            values.put(SECOND_DATA_COLUMN, vcard.decryptSecondaryValue());
            values.put(STATUS_COLUMN, vcard.getStatus());
        }
        else
        {
            // Fill both data slots with the empty value
            values.put(FIRST_DATA_COLUMN, BlockCipher.emptyValue);
            values.put(SECOND_DATA_COLUMN, BlockCipher.emptyValue);
        }

        // Exceptions from insertOrThrow reach the caller, but the cache and change flag are still
        // updated.
        try{ return db.insertOrThrow(TABLE_NAME, null, values); }
        finally
        {
            vcardsChanged = true;
            vcardCache = null;

            closeDatabaseIfUnused(db);
        }
    }

    /**
     * Overwrites the type, data, options and UUID of all type 1 and type 2 vCards with those of the given vCard.
     * A default vCard is inserted first if there is no active vCard.
     *
     * @param visitor Visitor holding the new data
     * @return true is the replacement was successful
     */
    boolean replaceTypedVcards(Vcard visitor)
    {
        // A null visitor counts as success with nothing changed.
        if(visitor == null)
            return true;

        // A default card is inserted when there are no active (type other than 0 or 3) cards.
        if(!hasVcards())
            insertVcard(Vcard.createDefault(context, false));

        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return false;

        try
        {
            ContentValues values = new ContentValues();

            values.put(TYPE_COLUMN, visitor.getType());
            values.put(DATA_COLUMN, visitor.getData());
            values.put(OPTIONS_COLUMN, visitor.getOptions());
            values.put(UUID_COLUMN, visitor.getUUID());

            // Every type 1 and type 2 row gets the same type, data, options and UUID from the
            // visitor.
            db.update(TABLE_NAME, values, TYPE_COLUMN + " = ? OR " + TYPE_COLUMN + " = ? ", new String[]{ String.valueOf(2), String.valueOf(1)});
        }
        catch(Exception e)
        {
            // the queries failed
            return false;
        }
        finally
        {
            closeDatabaseIfUnused(db);
            vcardsChanged = true;
            vcardCache = null;
        }

        return true;
    }

    /**
     * @return true if the vcards need to be resynced to the keyfile
     */
    boolean needsResync()
    {
        // Each branch that starts a sync returns false, so a caller never syncs a second time for
        // the same check.
        if(syncing)
            return false;

        if(vcardsChanged)
        {
            syncKeyFile();
            return false;
        }

        // instance of our service
        ArcBlue ab = ArcBlue.peekInstance();
        if(ab == null || ab.appContext == null)
            return false;

        String keyData = readKeyData();
        if(keyData == null || keyData.length() == 0)
            return false;

        String pref = PreferenceStore.getAddress(ab.appContext);
        if(pref == null || pref.length() == 0)
        {
            syncKeyFile();
            return false;
        }

        String fileKey = readKeyFile();
        if(fileKey == null || fileKey.length() == 0)
        {
            syncKeyFile();
            return false;
        }

        // True only when the freshly derived key differs from either stored copy.
        return !keyData.equals(fileKey) || !keyData.equals(pref);
    }

    /**
     * Removes the vCard named in the request.
     *
     * @param request request whose first 14 bytes are the conf name
     * @return 16 byte reply, first byte 0 if a vCard was deleted, 32 if not
     */
    byte[] buildDeleteReply(byte[] request)
    {
        // The reply has 16 bytes. Byte 0 is 0 if a row was deleted and 32 otherwise.
        String confName = Util.bytesToHex(Util.subArray(request, 0, 14), false);
        byte[] reply = new byte[16];

        if(removeByConfName(confName))
            reply[0] = 0;
        else
            reply[0] = 32;

        return reply;
    }

    /**
     * @param confName conf name to look for
     * @return the last cached vCard with the given conf name, or null
     */
    Vcard getVcardByConfName(String confName)
    {
        if(vcardCache == null)
            vcardCache = queryVcards(true);

        if(vcardCache == null)
            return null;

        Vcard found = null;

        // There is no break, so with duplicate conf names the last cached match is returned.
        for(Vcard vcard : vcardCache)
        {
            if(vcard.getConfName().equals(confName))
                found = vcard;
        }

        return found;
    }

    /**
     * @return copies of all cached vCards, or null if there are none
     */
    List<Vcard> getVcardCopies()
    {
        if(vcardCache == null)
            vcardCache = queryVcards(true);

        if(vcardCache == null || vcardCache.size() == 0)
            return null;

        List<Vcard> copies = new ArrayList<Vcard>();

        for(Vcard vcard : vcardCache)
            copies.add(new Vcard(vcard, false));

        return copies;
    }

    /**
     * Loads all vCards whose status is active.
     *
     * @param releaseKey true to release the derived key afterwards when ArcBlue is not ready
     * @return list of vCards, or null if there are none or the database could not be opened
     */
    private List<Vcard> queryVcards(boolean releaseKey)
    {
        // The returned key is discarded; the call is made only for its effect on KeyDeriver.
        // KeyDeriver's cache is cleared again on the failure path and, when releaseKey is set, at
        // the end.
        getDatabaseKey(true);

        SQLiteDatabase db = getReadableDb();
        net.sqlcipher.Cursor cursor = null;
        List<Vcard> vcards = null;

        if(db == null)
        {
            KeyDeriver.scrubCachedKey();
            return null;
        }

        try
        {
            // Only rows with status 1 are loaded. There is no ORDER BY, so list order is whatever
            // SQLite returns, and that order feeds concatVcardData and the key derived from it.
            cursor = db.query(TABLE_NAME, null, STATUS_COLUMN + " =?", new String[]{ "1" }, null, null, null);

            if(cursor.moveToFirst())
            {
                vcards = new ArrayList<Vcard>();

                do
                {
                    Vcard vcard = new Vcard();

                    vcard.setId(cursor.getString(cursor.getColumnIndex(ID_COLUMN)));
                    vcard.setConfName(cursor.getString(cursor.getColumnIndex(CONF_NAME_COLUMN)));
                    vcard.setName(cursor.getString(cursor.getColumnIndex(NAME_COLUMN)));
                    vcard.setOptions(cursor.getString(cursor.getColumnIndex(OPTIONS_COLUMN)));
                    vcard.setData(cursor.getString(cursor.getColumnIndex(DATA_COLUMN)));
                    vcard.setSiteCode(cursor.getString(cursor.getColumnIndex(SITE_CODE_COLUMN)));
                    vcard.setIndex(cursor.getInt(cursor.getColumnIndex(INDEX_COLUMN)));
                    vcard.setSlotValue(0, cursor.getString(cursor.getColumnIndex(FIRST_DATA_COLUMN)));
                    vcard.setSlotValue(1, cursor.getString(cursor.getColumnIndex(SECOND_DATA_COLUMN)));
                    vcard.setUuid(cursor.getString(cursor.getColumnIndex(UUID_COLUMN)));
                    vcard.setOriginatingServer(cursor.getString(cursor.getColumnIndex(ORIGINATING_SERVER_COLUMN)));
                    vcard.setType(cursor.getInt(cursor.getColumnIndex(TYPE_COLUMN)));
                    vcard.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS_COLUMN)));
                    vcard.setIsTransferable(cursor.getInt(cursor.getColumnIndex(IS_TRANSFERABLE_COLUMN)));
                    vcard.setState(cursor.getInt(cursor.getColumnIndex(STATE_COLUMN)));
                    vcard.setVisitorInfo(cursor.getString(cursor.getColumnIndex(EXTRA_COLUMN)));

                    vcards.add(vcard);
                }
                while(cursor.moveToNext());
            }
        }
        catch(Exception e){}
        finally
        {
            if(cursor != null)
                cursor.close();
            closeDatabaseIfUnused(db);
        }

        // The key cache is released only when an ArcBlue instance exists and discovery is not
        // ready; with no instance the cache is kept.
        if(releaseKey && ArcBlue.peekInstance() != null && !ArcBlue.peekInstance().isDiscoveryReady())
            KeyDeriver.scrubCachedKey();

        return vcards;
    }

    /**
     * @return data bytes of the first CSN or CSN+ vCard, or an empty string if there is none
     */
    String getCsnDataBytes()
    {
        List<Vcard> vcards = copyVcards(false);

        if(vcards != null && vcards.size() > 0)
            for(Vcard vcard : vcards)
            {
                if(vcard.isCSN() || vcard.isCSNplus())
                    return vcard.getDataBytesOnly();
            }

        return "";
    }

    /**
     * @param reload true to reload the vCards from the database
     * @return copies of all vCards, or null if there are none
     */
    List<Vcard> copyVcards(boolean reload)
    {
        // true drops the cache so the next read goes to the database.
        if(reload)
            vcardCache = null;

        if(vcardCache == null)
            vcardCache = queryVcards(true);

        if(vcardCache == null || vcardCache.size() == 0)
            return null;

        List<Vcard> copies = new ArrayList<Vcard>();

        for(Vcard vcard : vcardCache)
            copies.add(new Vcard(vcard, false));

        return copies;
    }

    boolean updateState(String confName, int state)
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return false;

        ContentValues values = new ContentValues();
        values.put(STATE_COLUMN, state);

        try
        {
            db.update(TABLE_NAME, values, CONF_NAME_COLUMN + " = ?", new String[]{ confName });
        }
        catch(Exception e)
        {
            return false;
        }
        finally
        {
            vcardsChanged = true;
            closeDatabaseIfUnused(db);
            vcardCache = null;
        }

        return true;
    }

    /**
     * Overwrites the row with the given UUID with random values and then deletes it, unless its type is 1 or 2.
     */
    private boolean scrambleAndDeleteByUuid(SQLiteDatabase db, boolean doClose, String uuid)
    {
        // The restriction check runs before any write. It reports true when the database cannot be
        // opened, so in that case nothing is deleted.
        boolean restricted = isUuidRestricted(uuid);
        boolean result = false;

        if(restricted)
            return false;

        if(db == null || !db.isOpen())
            db = getWritableDb();

        if(db == null)
            return false;

        // The same overwrite-then-delete pattern as scrambleAndDeleteRow, keyed by UUID. The
        // delete uses the random UUID written by the update, so it relies on Vcard.random()
        // holding a UUID_COLUMN value.
        ContentValues values = Vcard.random();
        String where = UUID_COLUMN + " = ?";

        db.update(TABLE_NAME, values, where, new String[]{ uuid });

        if(db.delete(TABLE_NAME, where, new String[]{ values.get(UUID_COLUMN).toString() }) > 0)
            result = true;

        if(doClose)
            closeDatabaseIfUnused(db);

        vcardCache = null;
        return result;
    }

    boolean setStatusActive(String confName)
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return false;

        ContentValues values = new ContentValues();
        values.put(STATUS_COLUMN, 1);

        try
        {
            db.update(TABLE_NAME, values, CONF_NAME_COLUMN + " = ?", new String[]{confName});
        }
        catch(Exception e)
        {
            return false;
        }
        finally
        {
            vcardsChanged = true;
            closeDatabaseIfUnused(db);
            vcardCache = null;
        }

        return true;
    }

    /**
     * Builds the reply carrying the vCard named in the request.
     *
     * @param request request whose first 14 bytes are the conf name
     * @return reply with site code, name, options and data, or a 16 byte reply starting with 32 if there is no such vCard
     */
    byte[] buildVcardReply(byte[] request)
    {
        Vcard vcard = getVcardByConfName(Util.bytesToHex(Util.subArray(request, 0, 14), false));
        byte[] reply;

        if(vcard != null)
        {
            byte[] data = Util.padToBlock(Util.hexToBytes(vcard.getData()));
            // The reply is 32 header bytes followed by the padded data. For example, 16 padded
            // data bytes give a 48-byte reply. Site code must decode to at least 2 bytes, name to
            // at least 14, and options to at least 1.
            reply = new byte[data.length / 16 * 16 + 32];

            byte[] siteCode = Util.hexToBytes(vcard.getSiteCode());
            byte[] name = Util.hexToBytes(vcard.getName());
            byte[] options = Util.hexToBytes(vcard.getOptions());

            reply[0] = 0;
            reply[1] = siteCode[0];
            reply[2] = siteCode[1];
            System.arraycopy(name, 0, reply, 16, 14);
            reply[30] = options[0];
            reply[31] = 0;
            System.arraycopy(data, 0, reply, 32, data.length);
        }
        else
        {
            // Not found: 16 bytes, with 32 in byte 0 as in buildDeleteReply.
            reply = new byte[16];
            reply[0] = 32;
        }

        return reply;
    }

    /**
     * Removes a vCard matching the given conf name, unless its type is 1 or 2, and updates the key file.
     *
     * @param confName conf name of the vCard to be removed.
     */
    void removeAndSync(String confName)
    {
        if(isConfNameRestricted(confName))
            return;

        // a resync is needed
        vcardsChanged = true;
        scrambleAndDeleteRow(null, true, confName);
        syncKeyFile();
    }

    boolean setStatusActiveAll(List<Vcard> vcards)
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return false;

        ContentValues values = new ContentValues();
        values.put(STATUS_COLUMN, 1);

        try
        {
            // A failure stops the loop, and rows updated before it stay active.
            for(Vcard vcard : vcards)
                db.update(TABLE_NAME, values, CONF_NAME_COLUMN + " = ?", new String[]{ vcard.getConfName() });
        }
        catch(Exception e)
        {
            return false;
        }
        finally
        {
            closeDatabaseIfUnused(db);
            vcardsChanged = true;
            vcardCache = null;
        }

        return true;
    }

    /**
     * @return the first CSN vCard
     */
    Vcard getFirstCsnVcard()
    {
        List<Vcard> vcards = copyVcards(false);

        if(vcards != null && vcards.size() > 0)
            for(Vcard vcard : vcards)
            {
                if(vcard.isCSN() || vcard.isCSNplus())
                    return vcard;
            }

        return null;
    }

    /**
     * Deletes all type 0x03 cards with a matching originating server.
     *
     * @param server Server to be deleted
     * @return true of the operation was successful
     */
    boolean deleteType3ByServer(String server)
    {
        boolean result = false;
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return false;

        // A plain delete with no scrambling. Only type 3 rows of the given server are removed.
        int rowsAffected = db.delete(TABLE_NAME, TYPE_COLUMN + " = ? AND " + ORIGINATING_SERVER_COLUMN + " = ?",
                new String[]{ String.valueOf(3), server });

        if(rowsAffected > 0)
            result = true;

        closeDatabaseIfUnused(db);
        vcardCache = null;

        return result;
    }

    /**
     * Removes the vCard with the given UUID, unless its type is 1 or 2, and updates the key file.
     *
     * @param uuid UUID of the vCard to be removed
     */
    void removeByUuidAndSync(String uuid)
    {
        vcardsChanged = true;
        scrambleAndDeleteByUuid(null, true, uuid);
        syncKeyFile();
    }

    /**
     * Finds matching active sdk vcards by a site code.
     *
     * @param reader used to find a match
     * @param multiple true if multi credential requests are supported
     * @return <code>List</code> of available vCards matching the passed in <code>reader</code>'s siteCode
     */
    List<Vcard> findMatchingVcards(CredentialReader reader, boolean multiple)
    {
        List<Vcard> matching = null;

        if(vcardCache == null)
            vcardCache = queryVcards(true);

        // filter by site code
        if(vcardCache != null)
        {
            matching = new ArrayList<Vcard>();
            for(Vcard vcard : vcardCache)
            {
                // With multiple set, cards of the reader's site are taken except plain CSN,
                // subject to the unlock rule. Without it, any card of the site is taken. A reader
                // with CSN enabled also takes CSN+ cards (multiple) or CSN and CSN+ cards (single)
                // from any site.
                if(vcard.getSiteCode().equals(reader.getSiteCode()) && multiple && !vcard.isCSN() &&
                        (!vcard.isScreenUnlockRequiredToAuth() || Util.isScreenOn(context) && !Util.isScreenLocked(context)))
                    matching.add(vcard);

                else if(vcard.getSiteCode().equals(reader.getSiteCode()) && (multiple == false) &&
                        (!vcard.isScreenUnlockRequiredToAuth() || (Util.isScreenOn(context) == true && Util.isScreenLocked(context) == false)))
                    matching.add(vcard);

                else if((reader.isCsnEnabled() == true) && multiple && vcard.isCSNplus())
                    matching.add(vcard);

                else if((reader.isCsnEnabled() == true) && (multiple == false) && (vcard.isCSN() || vcard.isCSNplus()) )
                    matching.add(vcard);

            }
        }

        // move any CSN to the end of the list
        List<Vcard> sortedCards = moveCsnLast(matching);

        // make a copy of the list
        return sortedCards != null ? new ArrayList<Vcard>(sortedCards) : null;
    }

    /**
     * Removes the vCard with the default conf name and resyncs the key file.
     */
    void resetVcards()
    {
        // a resync is needed
        vcardsChanged = true;

        // The default card is removed with no type check, then the key file is rebuilt.
        scrambleAndDeleteRow(null, true, Vcard.defaultConfName);
        syncKeyFile();
    }

    /**
     * Overwrites the row with the given conf name with random values and then deletes it.
     */
    private boolean scrambleAndDeleteRow(SQLiteDatabase db, boolean doClose, String confName)
    {
        boolean result = false;

        if(db == null || !db.isOpen())
            db = getWritableDb();

        if(db == null)
            return false;

        // Each row is overwritten with the random values from Vcard.random() before it is deleted,
        // so its stored content is replaced first. The delete then targets the new random conf
        // name, not the old one. This relies on Vcard.random() putting a value under
        // CONF_NAME_COLUMN. If no row had the given conf name, the update changes nothing, the
        // delete finds nothing and the result is false.
        ContentValues values = Vcard.random();
        String where = CONF_NAME_COLUMN + " = ?";

        db.update(TABLE_NAME, values, where, new String[]{ confName });

        where = CONF_NAME_COLUMN + " = ?";
        int count = db.delete(TABLE_NAME, where, new String[]{ values.get(CONF_NAME_COLUMN).toString() });

        if(count > 0)
            result = true;

        if(doClose)
             closeDatabaseIfUnused(db);

        vcardCache = null;
        return result;
    }

    /**
     * Updates the transferable flag of the vCards with the given UUIDs
     *
     * @param uuids     an uuid list
     * @param transfers a boolean array matching the transferable value to uuid at index
     */
    protected void updateTransferableFlags(List<String> uuids, boolean[] transfers)
    {
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return;

        try
        {
            ContentValues values;

            // transfers must be at least as long as uuids. A failure stops the loop, and earlier
            // updates stay.
            for(int i = 0; i < uuids.size(); i++)
            {
                values = new ContentValues();
                values.put(IS_TRANSFERABLE_COLUMN, transfers[i] ? 1 : 0);

                db.update(TABLE_NAME, values, UUID_COLUMN + " = ?", new String[]{ uuids.get(i) });
            }
        }
        catch(Exception e)
        {
            // the queries failed so don't update anything
        }
        finally
        {
            closeDatabaseIfUnused(db);
            vcardsChanged = true;
            vcardCache = null;
        }
    }

    /**
     * Queries type 1, 2 and 3 vCards and provides pairs of <uuid, originating_server> for the mobile sharing protocol to use
     *
     * @param oldProtocol checks if the sharing is new or old protocol
     * @return list of pairs <uuid, originating_server>
     */
    List<List<String>> getPendingPairs(boolean oldProtocol)
    {
        // only types 1, 2 and 3
        SQLiteDatabase db = getWritableDb();

        if(db == null)
            return null;

        String[] columns = new String[]{ OPTIONS_COLUMN, UUID_COLUMN, ORIGINATING_SERVER_COLUMN };
        Cursor cursor = db.query(TABLE_NAME, columns, TYPE_COLUMN + " =? OR " + TYPE_COLUMN + " =? OR " + TYPE_COLUMN + " =?", new String[]{ "1","2","3" }, null, null, null);

        // need to pass around an array of pairs
        List<List<String>> crazy = new ArrayList<List<String>>();
        List<String> pair = new ArrayList<String>();

        try
        {
            if(cursor.moveToFirst())
            {
                // One Vcard is reused for every row; only options, UUID and server are set on it.
                Vcard curVcard = new Vcard(true);
                do
                {
                    curVcard.setOptions(cursor.getString(cursor.getColumnIndex(OPTIONS_COLUMN)));
                    curVcard.setUuid(cursor.getString(cursor.getColumnIndex(UUID_COLUMN)));
                    curVcard.setOriginatingServer(cursor.getString(cursor.getColumnIndex(ORIGINATING_SERVER_COLUMN)));

                    // different validation for each protocol version
                    if( (!oldProtocol && (curVcard.getUUID() == null || curVcard.getOriginatingServer() == null)) ||
                            (oldProtocol && (curVcard.getUUID() == null || !curVcard.isTransferable() ) ) )
                    {
                        // In a do-while, continue jumps to the condition, so moveToNext() still
                        // runs and skipped rows do not stall the loop.
                        continue;
                    }

                    pair.add(curVcard.getUUID());
                    pair.add(curVcard.getOriginatingServer());
                    // The pair is copied before clear(), so each entry keeps its own values.
                    crazy.add(new ArrayList<String>(pair));
                    pair.clear();
                }
                while(cursor.moveToNext());
            }
        }
        catch(Exception e){}
        finally
        {
            cursor.close();
            closeDatabaseIfUnused(db);
        }

        return crazy;
    }

    /**
     * Closes db if it isn't used.
     * @param db pointer to SQLite database
     */
    void closeDatabaseIfUnused(SQLiteDatabase db)
    {
        // The connection is closed only while an ArcBlue instance exists and discovery is not
        // ready; otherwise it stays open for reuse. A passed-in db is closed but the shared field
        // keeps its reference, so the next getWritableDb/getReadableDb sees !isOpen() and reopens
        // it.
        if(ArcBlue.instance != null && !ArcBlue.instance.isDiscoveryReady())
        {
            if(db != null)
                db.close();
            else if(this.database != null)
            {
                this.database.close();
                this.database = null;
            }
        }
    }
}
