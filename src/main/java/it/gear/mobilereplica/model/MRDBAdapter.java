/*
 * Keeps the app's single SQLite database and every read and write against it: issue records in the
 * Documenti table, page notes and bookmarks, users, config values, purchases, device sync entries,
 * social items and search data. createOrOpenDB(Context) must succeed first. It copies the bundled
 * database from assets when the file is missing, opens it into the shared db field, creates any
 * missing tables (some only when resource flags allow), appends missing columns, and moves rows
 * out of a Fascicoli table when one exists. The other methods read or write through that one db
 * field and turn cursor rows into model objects such as Issue, PageAttachments, PurchaseInfo,
 * DeviceStatus and SocialItem. Purchase product IDs and receipts are stored encrypted with
 * Common.encryptAES, so purchase lookups encrypt the plain ID before comparing it.
 */
package it.gear.mobilereplica.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.util.Log;

import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one open connection in db, which createOrOpenDB(Context) sets. Methods that check db for
 * null do nothing or return their default when it is unset; the others throw NullPointerException
 * if called before a successful open. The Users and Attachments tables are never created in this
 * class, so they must already exist in the opened file.
 */
public class MRDBAdapter {

	/**
	 * Used only when rows are moved out of Fascicoli. updateDocumentiTable copies with INSERT ...
	 * SELECT *, which maps columns by position, so Fascicoli must have these 21 columns in this
	 * order. The last five (Sku, LastIssueHash, OnlyShop, Signature, MetaJson) match the order in
	 * which createMissingColumns appends them. ID is the primary key, so two Fascicoli rows with
	 * the same ID make the copy fail.
	 */
	private static String DOCUMENTI_TABLE_CREATE = "CREATE TABLE Documenti (" + "Operasez varchar," + "Titolo varchar,"
			+ "NomePdf varchar NOT NULL," + "Copertina blob NOT NULL," + "HaNoteOPreferiti boolean,"
			+ "ID varchar NOT NULL PRIMARY KEY," + "DataPubblicazione date," + "Gratuito boolean,"
			+ "UltimaApertura date," + "TitoloDocumento varchar," + "UltimaPaginaAperta integer DEFAULT 0,"
			+ "Categoria varchar," + "NumeroDocumento varchar," + "AnnoDocumento varchar,"
			+ "SuffissoTitoloDocumento varchar," + "DataDownload date," + " Sku text," + " LastIssueHash text,"
			+ " OnlyShop boolean," + " Signature text," + " MetaJson text" + ")";

	/**
	 * Config has no key or unique constraint, so the same Name can appear in several rows.
	 * getBaseUrl creates this table on demand; it is not created during createOrOpenDB.
	 */
	private static String CONFIG_TABLE_CREATE = "CREATE TABLE Config (" + "Name text, " + "Value text);";

	/**
	 * ProductId holds the encrypted product ID and is UNIQUE, so a second plain insert for the
	 * same product fails. insertUpdatePurchaseInfo avoids that by updating the existing row. The
	 * date columns hold epoch milliseconds written with Date.getTime().
	 */
	private static String PURCHASES_TABLE_CREATE = "CREATE TABLE Purchases ("
			+ "id integer PRIMARY KEY, "
			+ "ProductId text UNIQUE, "
			+ "Receipt text, "
			+ "Active boolean, "
			+ "Syncd boolean, "
			+ "SubsDuration integer, "
			+ "PurchaseDate date, "
			+ "PurchaseExpireDate date" + ");";

	/**
	 * Key is the primary key; insertIntoSyncDeviceTable fills it with an MD5 of the current time
	 * in milliseconds.
	 */
	private static String SYNCDEVICE_TABLE_CREATE = "CREATE TABLE SyncDevice ("
			+ "Key text PRIMARY KEY, "
			+ "UserId text, "
			+ "Action text, "
			+ "Platform text, "
			+ "Uuid text);";

	/**
	 * Both ProductId (primary key) and Descr (UNIQUE) reject duplicates, so inserting an item
	 * whose ID or description already exists adds no row.
	 */
	private static String SOCIAL_TABLE_CREATE = "CREATE TABLE Social ("
			+ "ProductId integer PRIMARY KEY, "
			+ "Descr text UNIQUE, "
			+ "Url text, "
			+ "Html text, "
			+ "Target text, "
			+ "Width text, "
			+ "Height text, "
			+ "IconId text, "
			+ "SocialName text, "
			+ "BackgroundColor text"
			+ ");";

	/**
	 * DocId is the primary key, so the table holds at most one row per DocId.
	 */
	private static String TEXT_CUTS_TABLE_CREATE = "CREATE TABLE TextCuts ("
			+ "DocId integer PRIMARY KEY, "
			+ "DocPage integer, "
			+ "CutText text, "
			+ "CutRect text"
			+ ");";

	/**
	 * Id is assigned by AUTOINCREMENT; inserts supply only Sku and Data.
	 */
	private static String SEARCH_MANAGER_TABLE_CREATE = "CREATE TABLE SearchManager ("
			+ "Id integer PRIMARY KEY AUTOINCREMENT, "
			+ "Sku text, "
			+ "Data blob"
			+ ");";

	/**
	 * Id is assigned by AUTOINCREMENT; inserts supply only Field and Label.
	 */
	private static String SEARCH_FIELDS_TABLE_CREATE = "CREATE TABLE SearchFields ("
			+ "Id integer PRIMARY KEY AUTOINCREMENT, "
			+ "Field text, "
			+ "Label text"
			+ ");";

	/**
	 * The name of the table whose rows are moved into Documenti at open time. It is also the table
	 * that createMissingColumns updates while that table still exists.
	 */
	private static final String FASCICOLI_TABLE_OLD_NAME = "Fascicoli";
	/**
	 * Despite its name, this constant refers to the Documenti table, which every KEY_FASCICOLI_*
	 * query below reads and writes.
	 */
	private static final String FASCICOLI_TABLE_NAME = "Documenti";
	private static final String ATTACHMENTS_TABLE_NAME = "Attachments";
	private static final String USERS_TABLE_NAME = "Users";
	private static final String CONFIG_TABLE_NAME = "Config";
	private static final String PURCHASES_TABLE_NAME = "Purchases";
	private static final String SYNCDEVICE_TABLE_NAME = "SyncDevice";
	private static final String SOCIAL_TABLE_NAME = "Social";
	private static final String TEXT_CUTS_TABLE_NAME = "TextCuts";
	private static final String SEARCH_MANAGER_TABLE_NAME = "SearchManager";
	private static final String SEARCH_FIELDS_TABLE_NAME = "SearchFields";

	/**
	 * Column names of Documenti, matching DOCUMENTI_TABLE_CREATE.
	 */
	private static final String KEY_FASCICOLI_PRODUCT_TITLE = "TitoloDocumento";
	private static final String KEY_FASCICOLI_TITLE = "Titolo";
	private static final String KEY_FASCICOLI_COVER = "Copertina";
	private static final String KEY_FASCICOLI_HAS_NOTES = "HaNoteOPreferiti";
	private static final String KEY_FASCICOLI_ID = "ID";
	private static final String KEY_FASCICOLI_PDF_NAME = "NomePdf";
	private static final String KEY_FASCICOLI_CODE = "Operasez";
	private static final String KEY_FASCICOLI_DOWNLOAD_DATE = "DataDownload";
	private static final String KEY_FASCICOLI_ISSUE_YEAR = "AnnoDocumento";
	private static final String KEY_FASCICOLI_ISSUE_NUMBER = "NumeroDocumento";
	private static final String KEY_FASCICOLI_CATEGORY = "Categoria";
	/**
	 * Holds a page number (UltimaPaginaAperta, schema default 0). The date of the last opening is
	 * the separate column KEY_FASCICOLI_LAST_OPENED_DATE.
	 */
	private static final String KEY_FASCICOLI_LAST_OPENED = "UltimaPaginaAperta";
	private static final String KEY_FASCICOLI_ISSUE_TITLE_SUFFIX = "SuffissoTitoloDocumento";
	/**
	 * Declared as date but written as epoch milliseconds from Date.getTime(), and read back with
	 * getLong.
	 */
	private static final String KEY_FASCICOLI_PUBLICATION_DATE = "DataPubblicazione";
	private static final String KEY_FASCICOLI_FREE = "Gratuito";
	private static final String KEY_FASCICOLI_LAST_OPENED_DATE = "UltimaApertura";
	private static final String KEY_FASCICOLI_ONLY_SHOP = "OnlyShop";
	private static final String KEY_FASCICOLI_SKU = "Sku";
	private static final String KEY_FASCICOLI_HASH = "LastIssueHash";
	private static final String KEY_FASCICOLI_SIGNATURE = "Signature";
	private static final String KEY_FASCICOLI_METAJSON = "MetaJson";

	/**
	 * Column names of the Users table; current marks the active user with a value greater than 0.
	 */
	private static final String KEY_URL = "url";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_CURRENT = "current";

	/**
	 * Column names of the Attachments table. insertBookmark and insertNote each add their own row,
	 * so one page can have separate bookmark and note rows that the readers below merge.
	 */
	private static final String ATTACHMENTS_PAGE_NUM = "PageNum";
	private static final String ATTACHMENTS_PDF_NAME = "PdfName";
	private static final String ATTACHMENTS_PDF_TITLE = "PdfTitle";
	private static final String ATTACHMENTS_PDF_NUM_YEAR = "PdfnumYear";
	private static final String ATTACHMENTS_NOTE = "Note";
	private static final String ATTACHMENTS_IS_BOOKMARKED = "IsBookmarked";
	private static final String ATTACHMENTS_PDF_CODE = "PdfCode";
	private static final String ATTACHMENTS_DATE = "AttachmentDate";
	private static final String ATTACHMENTS_CUTS_JSON = "AttachmentCutsJson";

	/**
	 * Config is a plain name/value table; getConfigValue decrypts the value only for the BaseUrl
	 * name.
	 */
	private static final String KEY_CONFIG_NAME = "Name";
	private static final String KEY_CONFIG_VALUE = "Value";

	private static final String PURCHASES_PRODUCT_ID = "ProductId";
	private static final String PURCHASES_RECEIPT = "Receipt";
	private static final String PURCHASES_ACTIVE = "Active";
	private static final String PURCHASES_SYNCD = "Syncd";
	private static final String PURCHASES_SUBS_DUR = "SubsDuration";
	private static final String PURCHASES_DATE = "PurchaseDate";
	private static final String PURCHASES_EXPIRE_DATE = "PurchaseExpireDate";

	private static final String SYNCDEVICE_KEY = "Key";
	private static final String SYNCDEVICE_USER_ID = "UserId";
	private static final String SYNCDEVICE_ACTION = "Action";
	private static final String SYNCDEVICE_PLATFORM = "Platform";
	private static final String SYNCDEVICE_UUID = "Uuid";

	private static final String SOCIAL_ID = "ProductId";
	private static final String SOCIAL_DESCR = "Descr";
	private static final String SOCIAL_URL = "Url";
	private static final String SOCIAL_HTML = "Html";
	private static final String SOCIAL_TARGET = "Target";
	private static final String SOCIAL_WIDTH = "Width";
	private static final String SOCIAL_HEIGHT = "Height";
	private static final String SOCIAL_ICON_ID = "IconId";
	private static final String SOCIAL_NAME = "SocialName";
	private static final String SOCIAL_BACKGROUND_COLOR = "BackgroundColor";

	private static final String TEXT_CUTS_DOC_ID = "DocId";
	private static final String TEXT_CUTS_DOC_PAGE = "DocPage";
	private static final String TEXT_CUTS_CUT_TEXT = "CutText";
	private static final String TEXT_CUTS_CUT_RECT = "CutRect";

	private static final String SEARCH_MANAGER_ID = "Id";
	private static final String SEARCH_MANAGER_SKU = "Sku";
	private static final String SEARCH_MANAGER_DATA = "Data";

	private static final String SEARCH_FIELDS_ID = "Id";
	private static final String SEARCH_FIELDS_FIELD = "Field";
	private static final String SEARCH_FIELDS_LABEL = "Label";

	/**
	 * The one connection shared by all methods. It is reassigned on every successful
	 * createOrOpenDB(Context) call and released by close().
	 */
	private SQLiteDatabase db;

	/**
	 * Returns this adapter on success, or null when the database is locked by the calling thread
	 * or when any step throws. Callers should therefore test the result before using the other
	 * methods.
	 */
	public MRDBAdapter createOrOpenDB(Context context) {
		MRDBAdapter result = MRDBAdapter.this;
		try {
			// The file name here differs in case from the asset name read in copyDB; only this
			// path is opened.
			String dbFullPath = Common.getDBFolderPath(context) + "DigitalReplica.db";

			File file = new File(dbFullPath);
			// The copy happens only when the file is absent. copyDB deletes a partial file on
			// failure, so openDatabase below then throws and the method returns null.
			if (!file.exists()) {
				copyDB(context, dbFullPath);
			}

			// When the current connection is locked by this thread, for example inside a
			// transaction, it is left untouched and null is returned. Otherwise db is replaced by
			// a new connection.
			if (db != null && db.isDbLockedByCurrentThread()) {
				result = null;
			} else {
				db = SQLiteDatabase.openDatabase(dbFullPath, null, SQLiteDatabase.OPEN_READWRITE);

				// Purchases must exist before createMissingColumns, which queries it; a missing
				// table would make that query throw and the whole open return null.
				createPurchasesTable(context);
				// Runs before the move below, so Fascicoli gains the five appended columns first
				// and lines up position by position with Documenti for INSERT ... SELECT *.
				createMissingColumns(context);
				// These tables are created only when the matching boolean resource is true. The
				// insert and query methods for them fail if called while their flag is false.
				if (context.getResources().getBoolean(R.bool.users_sync)) {
					createSyncDeviceTable(context);
				}
				if (context.getResources().getBoolean(R.bool.show_twitter)) {
					createSocialTable(context);
				}
				if (context.getResources().getBoolean(R.bool.enable_search)) {
					createSearchManagerTable(context);
					createSearchFieldsTable(context);
				}
				// TextCuts is created on every open, with no resource flag.
				createTextCutsTable(context);

				// Create, copy, then drop: Fascicoli is dropped only after its rows are in
				// Documenti. The three steps are one transaction, so a stop halfway leaves
				// Fascicoli alone, to be moved again at the next open.
				if (existsFascicoli()) {
					// copy from Fascicoli to Documenti table
					db.beginTransaction();
					// If the rows cannot be copied, for example because two rows share an ID, the
					// exception skips setTransactionSuccessful. endTransaction then rolls back all
					// three steps and the outer catch returns null.
					try {
						createDocumentiTable();
						updateDocumentiTable();
						deleteDocumentiTable();
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including copy, open, schema or move errors, ends here. db may already
			// hold the new connection even though null is returned.
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Utilizzato per creare una nuova connessione al database. Si usa quando ho
	 * bisogno di una nuova connessione che sia indipendente da quella creata
	 * dal createOrOpenDB.
	 */
	public SQLiteDatabase createOrOpenDB(String dbFullPath) {
		SQLiteDatabase result = null;
		try {
			result = SQLiteDatabase.openDatabase(dbFullPath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Closes the shared connection. It throws NullPointerException if createOrOpenDB(Context)
	 * never opened one.
	 */
	public void close() {
		db.close();
	}

	/**
	 * Copies the bundled asset database to dbFullPath in 1024-byte chunks. mkdir creates only the
	 * last folder level. On any failure the streams are closed, the partial copy is deleted, a
	 * dialog is shown and the method returns, and openDatabase in the caller then fails.
	 */
	private void copyDB(Context context, String dbFullPath) {
		InputStream myInput = null;
		OutputStream myOutput = null;
		try {
			// the database folder is created if missing
			File dir = new File(Common.getDBFolderPath(context));
			if (!dir.exists()) {
				dir.mkdir();
			}

			// Reads the bundled database from the APK assets; this name is lowercase, unlike the
			// target file name.
			myInput = context.getAssets().open("digitalreplica.db");

			myOutput = new FileOutputStream(dbFullPath);

			/*
			 * Transfer bytes from the inputfile to the outputfile
			 */
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, so the loop stops there; each pass writes only the
			// bytes actually read.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			/*
			 * Close the streams
			 */
			myInput.close();
			myOutput.close();
		} catch (Exception ex) {
			try {
				if (myInput != null) myInput.close();
				if (myOutput != null) myOutput.close();
			} catch (IOException e) {
			}
			// Deleting the file makes the next createOrOpenDB(Context) call attempt the copy
			// again, because it copies only when the file is missing.
			new File(dbFullPath).delete();
			MobileReplicaDialog mrd = new MobileReplicaDialog(context,
					context.getString(R.string.unhandled_exception_message));
			mrd.show();
		}
	}

	/**
	 * Brings existing tables up to the column set this class reads, using ALTER TABLE ADD COLUMN,
	 * which appends each column at the end. Each probe query uses LIMIT 0,1 only to obtain column
	 * names; those names are available even when the table is empty. If Purchases or Attachments
	 * is missing, the rawQuery throws and createOrOpenDB returns null.
	 */
	private void createMissingColumns(Context context) {
		if (db != null) {
			Cursor cursor;
			String tableName = FASCICOLI_TABLE_NAME;
			// While Fascicoli still exists it is the table patched, so that the positional copy
			// into Documenti finds the same columns in the same order.
			if (existsFascicoli()) {
				cursor = db.rawQuery("SELECT * FROM " + FASCICOLI_TABLE_OLD_NAME + " LIMIT 0,1", null);
				tableName = FASCICOLI_TABLE_OLD_NAME;
			} else {
				cursor = db.rawQuery("SELECT * FROM " + FASCICOLI_TABLE_NAME + " LIMIT 0,1", null);
			}
			if (cursor != null) {
				// These five checks run in the same order as the last five columns of
				// DOCUMENTI_TABLE_CREATE. Changing the order would misalign the INSERT ... SELECT
				// * copy for a Fascicoli table that lacks several of them.
				if (cursor.getColumnIndex(KEY_FASCICOLI_SKU) == -1) {
					db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
							+ KEY_FASCICOLI_SKU + " text");
				}
				if (cursor.getColumnIndex(KEY_FASCICOLI_HASH) == -1) {
					db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
							+ KEY_FASCICOLI_HASH + " text");
				}
				if (cursor.getColumnIndex(KEY_FASCICOLI_ONLY_SHOP) == -1) {
					db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
							+ KEY_FASCICOLI_ONLY_SHOP + " boolean");
				}
				if (cursor.getColumnIndex(KEY_FASCICOLI_SIGNATURE) == -1) {
					db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
							+ KEY_FASCICOLI_SIGNATURE + " text");
				}
				if (cursor.getColumnIndex(KEY_FASCICOLI_METAJSON) == -1) {
					db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
							+ KEY_FASCICOLI_METAJSON + " text");
				}
				cursor.close();
			}

			// Adds the purchase date, expiry and duration columns that insertUpdatePurchaseInfo
			// writes and the getSubscription* methods read.
			Cursor cursor2 = db.rawQuery("SELECT * FROM " + PURCHASES_TABLE_NAME + " LIMIT 0,1", null);
			if (cursor2 != null) {
				if (cursor2.getColumnIndex(PURCHASES_DATE) == -1) {
					db.execSQL("ALTER TABLE " + PURCHASES_TABLE_NAME + " ADD COLUMN " + PURCHASES_DATE + " date");
				}
				if (cursor2.getColumnIndex(PURCHASES_EXPIRE_DATE) == -1) {
					db.execSQL("ALTER TABLE " + PURCHASES_TABLE_NAME + " ADD COLUMN " + PURCHASES_EXPIRE_DATE
							+ " date");
				}
				if (cursor2.getColumnIndex(PURCHASES_SUBS_DUR) == -1) {
					db.execSQL("ALTER TABLE " + PURCHASES_TABLE_NAME + " ADD COLUMN " + PURCHASES_SUBS_DUR
							+ " integer");
				}
				cursor2.close();
			}

			// Adds AttachmentCutsJson to Attachments. No method in this class reads or writes it.
			Cursor cursor3 = db.rawQuery("SELECT * FROM " + ATTACHMENTS_TABLE_NAME + " LIMIT 0,1", null);
			if (cursor3 != null) {
				if (cursor3.getColumnIndex(ATTACHMENTS_CUTS_JSON) == -1) {
					db.execSQL("ALTER TABLE " + ATTACHMENTS_TABLE_NAME + " ADD COLUMN " + ATTACHMENTS_CUTS_JSON
							+ " text");
				}
				cursor3.close();
			}
		}
	}

	/**
	 * 
	 * @param issue
	 *            : the object to insert to the table
	 */
	public void insertIntoFascicoli(Issue issue) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FASCICOLI_CODE, issue.getProdCode());
		initialValues.put(KEY_FASCICOLI_TITLE, issue.getIssueTitle());
		initialValues.put(KEY_FASCICOLI_PDF_NAME, issue.getPdfFileName());
		initialValues.put(KEY_FASCICOLI_COVER, issue.getCover());
		initialValues.put(KEY_FASCICOLI_ID, issue.getId());
		// The publication date is stored as epoch milliseconds; the readers below rebuild it with
		// new Date(getLong(...)).
		initialValues.put(KEY_FASCICOLI_PUBLICATION_DATE, issue.getIssueDate().getTime());
		initialValues.put(KEY_FASCICOLI_FREE, false);
		initialValues.put(KEY_FASCICOLI_PRODUCT_TITLE, issue.getProdTitle());
		initialValues.put(KEY_FASCICOLI_CATEGORY, issue.getCategory());
		initialValues.put(KEY_FASCICOLI_ISSUE_NUMBER, issue.getIssueNumber());
		initialValues.put(KEY_FASCICOLI_ISSUE_YEAR, issue.getIssueYear());
		initialValues.put(KEY_FASCICOLI_ISSUE_TITLE_SUFFIX, issue.getIssueTitleSuffix());
		initialValues.putNull(KEY_FASCICOLI_LAST_OPENED_DATE);
		initialValues.put(KEY_FASCICOLI_DOWNLOAD_DATE, System.currentTimeMillis());
		initialValues.put(KEY_FASCICOLI_SKU, issue.getSku());
		initialValues.put(KEY_FASCICOLI_HASH, issue.getLastIssueHash());
		initialValues.put(KEY_FASCICOLI_ONLY_SHOP, issue.isOnlyShop());
		initialValues.put(KEY_FASCICOLI_SIGNATURE, issue.getSignature());

		// SQLiteDatabase.insert reports constraint failures, such as a duplicate ID or a null
		// NomePdf or Copertina, by returning -1 rather than throwing. Such a row is therefore
		// silently not added.
		try {
			db.insert(FASCICOLI_TABLE_NAME, null, initialValues);
		} catch (Exception ex) {

		}
	}

	/**
	 * Returns every issue whose Operasez equals code, newest publication date first, or null when
	 * none match. The cover blob is loaded for each row. The code is quoted by checkApostrophe
	 * before being placed in the filter.
	 */
	public Issue[] getFascicoliForCode(String code) {
		Issue[] result = null;
		Cursor cursor = db.query(FASCICOLI_TABLE_NAME, new String[] { KEY_FASCICOLI_CODE, KEY_FASCICOLI_TITLE,
				KEY_FASCICOLI_PDF_NAME, KEY_FASCICOLI_COVER, KEY_FASCICOLI_HAS_NOTES, KEY_FASCICOLI_ID,
				KEY_FASCICOLI_CATEGORY, KEY_FASCICOLI_PRODUCT_TITLE, KEY_FASCICOLI_PUBLICATION_DATE,
				KEY_FASCICOLI_ISSUE_NUMBER, KEY_FASCICOLI_ISSUE_YEAR, KEY_FASCICOLI_ISSUE_TITLE_SUFFIX,
				KEY_FASCICOLI_LAST_OPENED_DATE, KEY_FASCICOLI_SKU,
				KEY_FASCICOLI_HASH, KEY_FASCICOLI_ONLY_SHOP,
				KEY_FASCICOLI_SIGNATURE }, KEY_FASCICOLI_CODE + " = " + checkApostrophe(code),
				null, null, null, KEY_FASCICOLI_PUBLICATION_DATE + " DESC");
		if (cursor.moveToFirst()) {
			result = new Issue[cursor.getCount()];
			// The loop runs getCount times and advances the cursor once per pass, starting from
			// the row that moveToFirst selected.
			for (int i = 0; i < cursor.getCount(); i++) {
				result[i] = new Issue();
				result[i].setProdCode(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_CODE)));
				result[i].setIssueTitle(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_TITLE)));
				result[i].setPdfFileName(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_PDF_NAME)));
				result[i].setCover(cursor.getBlob(cursor.getColumnIndex(KEY_FASCICOLI_COVER)));
				// Booleans are stored as integers, so any value above 0 reads as true, and 0 or
				// null reads as false.
				result[i].setHasNoteOrFav(cursor.getInt(cursor.getColumnIndex(KEY_FASCICOLI_HAS_NOTES)) > 0);
				result[i].setId(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ID)));
				result[i].setProdTitle(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_PRODUCT_TITLE)));
				result[i].setCategory(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_CATEGORY)));
				result[i]
						.setIssueDate(new Date(cursor.getLong(cursor.getColumnIndex(KEY_FASCICOLI_PUBLICATION_DATE))));
				result[i].setIssueNumber(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ISSUE_NUMBER)));
				result[i].setIssueYear(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ISSUE_YEAR)));
				result[i].setIssueTitleSuffix(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ISSUE_TITLE_SUFFIX)));
				// A never-opened issue has a null UltimaApertura, which reads as 0 here and
				// becomes the 1970 epoch Date rather than null.
				result[i].setLastOpenedDate(new Date(cursor.getLong(cursor.getColumnIndex(KEY_FASCICOLI_LAST_OPENED_DATE))));
				result[i].setSku(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_SKU)));
				result[i].setLastIssueHash(cursor.getString(cursor
						.getColumnIndex(KEY_FASCICOLI_HASH)));
				result[i].setOnlyShop(cursor.getInt(cursor.getColumnIndex(KEY_FASCICOLI_ONLY_SHOP)) > 0);
				result[i].setSignature(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_SIGNATURE)));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Chooses which row to update by the old file name. When oldPdfName starts with "IR", the row
	 * is the one whose NomePdf is oldPdfName plus ".pdf", and its ID is replaced with the new one.
	 * For example, "IR123" matches "IR123.pdf". Otherwise the row is found by the new issue's own
	 * file name, and the product title is rewritten instead of the ID. In both cases Operasez,
	 * category, number, year, suffix, OnlyShop and Signature are overwritten.
	 */
	public void updateFascicolo(String oldPdfName, Issue newIssue) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FASCICOLI_CODE, newIssue.getProdCode());
		initialValues.put(KEY_FASCICOLI_CATEGORY, newIssue.getCategory());
		initialValues.put(KEY_FASCICOLI_ISSUE_NUMBER, newIssue.getIssueNumber());
		initialValues.put(KEY_FASCICOLI_ISSUE_YEAR, newIssue.getIssueYear());
		initialValues.put(KEY_FASCICOLI_ISSUE_TITLE_SUFFIX, newIssue.getIssueTitleSuffix());
		// With no new publication date, the stored one is kept rather than cleared.
		if (newIssue.getIssueDate() != null) {
			initialValues.put(KEY_FASCICOLI_PUBLICATION_DATE, newIssue.getIssueDate().getTime());
		}
		initialValues.put(KEY_FASCICOLI_ONLY_SHOP, newIssue.isOnlyShop());
		initialValues.put(KEY_FASCICOLI_SIGNATURE, newIssue.getSignature());
		if (oldPdfName.startsWith("IR")) {
			initialValues.put(KEY_FASCICOLI_ID, newIssue.getId());
			db.update(FASCICOLI_TABLE_NAME, initialValues, KEY_FASCICOLI_PDF_NAME + " = "
					+ checkApostrophe(oldPdfName + ".pdf"), null);
		} else {
			initialValues.put(KEY_FASCICOLI_PRODUCT_TITLE, newIssue.getProdTitle());
			db.update(FASCICOLI_TABLE_NAME, initialValues, KEY_FASCICOLI_PDF_NAME + " = "
					+ checkApostrophe(newIssue.getPdfFileName()), null);
		}
	}

	/**
	 * Removes the Documenti row whose ID equals the pdfName argument.
	 */
	public void deleteFromFascicoli(String pdfName, String code) {
		db.delete(FASCICOLI_TABLE_NAME, KEY_FASCICOLI_ID + " = " + checkApostrophe(pdfName), null);
	}

	/**
	 * Sets HaNoteOPreferiti for the issue with this ID. The readers turn it back into a boolean
	 * with a "> 0" test.
	 */
	public void updateHasNoteFlag(boolean hasNote, String productID) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_FASCICOLI_HAS_NOTES, hasNote);
		db.update(FASCICOLI_TABLE_NAME, cv, KEY_FASCICOLI_ID + " = " + checkApostrophe(productID), null);
	}

	/**
	 * Stores the time as epoch milliseconds, replacing the null that insertIntoFascicoli wrote. A
	 * null cal throws NullPointerException.
	 */
	public void updateLastOpenedDate(String productID, Date cal) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_FASCICOLI_LAST_OPENED_DATE, cal.getTime());
		db.update(FASCICOLI_TABLE_NAME, cv, KEY_FASCICOLI_ID + " = " + checkApostrophe(productID), null);
	}

	/**
	 * Renames the product title on every issue that shares the Operasez code, not just one row.
	 */
	public void updateFascicoliProductTitle(String newTitle, String code) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_FASCICOLI_PRODUCT_TITLE, newTitle);
		db.update(FASCICOLI_TABLE_NAME, cv, KEY_FASCICOLI_CODE + " = " + checkApostrophe(code), null);
	}

	/**
	 * Returns the Sku of the issue with this ID, or null when no row matches. It uses a bind
	 * argument instead of checkApostrophe.
	 */
	public String getSku(String issueId) {
		String result = null;
		Cursor cursor = db.query(FASCICOLI_TABLE_NAME,
				new String[] { KEY_FASCICOLI_SKU }, KEY_FASCICOLI_ID + " = ?",
				new String[] { issueId }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_SKU));
			}
		}
		return result;
	}

	/**
	 * Replaces both the stored hash and the cover of the issue with this ID in one update.
	 */
	public void updateIssueVersion(String productID, String hash, byte[] cover) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_FASCICOLI_HASH, hash);
		cv.put(KEY_FASCICOLI_COVER, cover);
		db.update(FASCICOLI_TABLE_NAME, cv, KEY_FASCICOLI_ID + " = ?", new String[] { productID });
	}

	/**
	 * Returns the cover blob of the issue with this ID, or null when no row matches.
	 */
	public byte[] getIssueCover(String issueId) {
		byte[] result = null;
		Cursor cursor = db.query(FASCICOLI_TABLE_NAME,
				new String[] { KEY_FASCICOLI_COVER },
				KEY_FASCICOLI_ID + " = " + checkApostrophe(issueId), null, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getBlob(cursor.getColumnIndex(KEY_FASCICOLI_COVER));
		}
		cursor.close();
		return result;
	}

	/**
	 * Looks up by exact NomePdf value and returns an Issue with only number, year, suffix, Sku,
	 * hash, OnlyShop and Signature set. It returns null when no row has that file name.
	 */
	public Issue getFascicoloInfo(String pdfFileName) {
		Issue result = null;

		Cursor cursor = db.query(FASCICOLI_TABLE_NAME, new String[] {
				KEY_FASCICOLI_ISSUE_NUMBER, KEY_FASCICOLI_ISSUE_YEAR,
				KEY_FASCICOLI_ISSUE_TITLE_SUFFIX, KEY_FASCICOLI_SKU,
				KEY_FASCICOLI_HASH,
				KEY_FASCICOLI_ONLY_SHOP, KEY_FASCICOLI_SIGNATURE }, KEY_FASCICOLI_PDF_NAME + " = " + checkApostrophe(pdfFileName), null,
				null, null, null);
		if (cursor.moveToFirst()) {
			result = new Issue();
			result.setIssueNumber(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ISSUE_NUMBER)));
			result.setIssueYear(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ISSUE_YEAR)));
			result.setIssueTitleSuffix(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ISSUE_TITLE_SUFFIX)));
			result.setSku(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_SKU)));
			result.setLastIssueHash(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_HASH)));
			result.setOnlyShop(cursor.getInt(cursor.getColumnIndex(KEY_FASCICOLI_ONLY_SHOP)) > 0);
			result.setSignature(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_SIGNATURE)));
		}
		return result;
	}

	/**
	 * Returns file name, code and ID of rows whose Gratuito is 0, or null when there are none.
	 * Rows with a null Gratuito do not match, because NULL = 0 is not true in SQL.
	 */
	public Issue[] getPaidFascicoliNames() {
		Issue[] result = null;
		Cursor cursor = db.query(FASCICOLI_TABLE_NAME, new String[] { KEY_FASCICOLI_PDF_NAME, KEY_FASCICOLI_CODE,
				KEY_FASCICOLI_ID }, KEY_FASCICOLI_FREE + " = 0", null, null, null, null);
		if (cursor.moveToFirst()) {
			result = new Issue[cursor.getCount()];
			for (int i = 0; i < cursor.getCount(); i++) {
				result[i] = new Issue();
				result[i].setPdfFileName(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_PDF_NAME)));
				result[i].setId(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ID)));
				result[i].setProdCode(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_CODE)));
				cursor.moveToNext();
			}
		}
		return result;
	}

	/**
	 * Returns every Documenti row in the order SQLite yields them, or null for an empty table. The
	 * cover blob is not loaded, which keeps this listing light.
	 */
	public Issue[] getAllFascicoliNames() {
		Issue[] result = null;
		Cursor cursor = db.query(FASCICOLI_TABLE_NAME, new String[] { KEY_FASCICOLI_PDF_NAME, KEY_FASCICOLI_TITLE,
				KEY_FASCICOLI_PRODUCT_TITLE, KEY_FASCICOLI_CODE, KEY_FASCICOLI_DOWNLOAD_DATE,
				KEY_FASCICOLI_ISSUE_YEAR, KEY_FASCICOLI_ISSUE_NUMBER, KEY_FASCICOLI_CATEGORY, KEY_FASCICOLI_ID,
				KEY_FASCICOLI_LAST_OPENED, KEY_FASCICOLI_HAS_NOTES, KEY_FASCICOLI_ISSUE_TITLE_SUFFIX,
				KEY_FASCICOLI_PUBLICATION_DATE, KEY_FASCICOLI_LAST_OPENED_DATE, KEY_FASCICOLI_FREE,
				KEY_FASCICOLI_ONLY_SHOP, KEY_FASCICOLI_SIGNATURE }, null, null,
				null, null, null);
		if (cursor.moveToFirst()) {
			result = new Issue[cursor.getCount()];
			for (int i = 0; i < cursor.getCount(); i++) {
				result[i] = new Issue();
				result[i].setPdfFileName(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_PDF_NAME)));
				result[i].setIssueTitle(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_TITLE)));
				result[i].setProdTitle(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_PRODUCT_TITLE)));
				result[i].setProdCode(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_CODE)));
				result[i].setDownloadDate(new Date(cursor.getLong(cursor.getColumnIndex(KEY_FASCICOLI_DOWNLOAD_DATE))));
				result[i].setIssueYear(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ISSUE_YEAR)));
				result[i].setIssueNumber(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ISSUE_NUMBER)));
				result[i].setCategory(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_CATEGORY)));
				result[i].setLastOpenedPage(cursor.getInt(cursor.getColumnIndex(KEY_FASCICOLI_LAST_OPENED)));
				result[i].setHasNoteOrFav(cursor.getInt(cursor.getColumnIndex(KEY_FASCICOLI_HAS_NOTES)) > 0);
				result[i].setIssueTitleSuffix(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ISSUE_TITLE_SUFFIX)));
				result[i].setIssueDate(new Date(cursor.getLong(cursor.getColumnIndex(KEY_FASCICOLI_PUBLICATION_DATE))));
				result[i].setLastOpenedDate(new Date(cursor.getLong(cursor.getColumnIndex(KEY_FASCICOLI_LAST_OPENED_DATE))));
				result[i].setFree(cursor.getInt(cursor.getColumnIndex(KEY_FASCICOLI_FREE)) > 0);
				result[i].setId(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ID)));
				result[i].setOnlyShop(cursor.getInt(cursor.getColumnIndex(KEY_FASCICOLI_ONLY_SHOP)) > 0);
				result[i].setSignature(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_SIGNATURE)));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Builds the top shelf with one entry per product code, newest publication first. In the
	 * query, lastOpened is the number of the code's rows with a null UltimaApertura, and
	 * BooksCount is the number of its rows. For example, a code with three issues, one of them
	 * opened, gives BooksCount 3 and lastOpened 2. The remaining columns of each entry come from
	 * the row that SQLite picks for non-aggregated columns in a GROUP BY. The method returns null
	 * when Documenti is empty.
	 */
	public Issue[] getScaffaleLevel1(int libraryLevelCount) {
		Issue[] result = null;
		Cursor cursor = db
				.rawQuery(
						"SELECT *, max(DataDownload) as last_download_timestamp, COUNT(*) - COUNT(UltimaApertura) as lastOpened, COUNT(Operasez) as BooksCount "
								+ "FROM (SELECT * FROM Documenti "
								+ "ORDER BY DataPubblicazione, Operasez DESC) "
								+ "GROUP BY Operasez " + "ORDER BY DataPubblicazione DESC", null);
		if (cursor.moveToFirst()) {
			// When the library has exactly one product code that holds more than one issue and
			// libraryLevelCount is 1, the shelf level is skipped and that code's issues are
			// returned directly.
			if (cursor.getCount() == 1 && cursor.getInt(cursor.getColumnIndex("BooksCount")) > 1
					&& libraryLevelCount == 1) {
				String prodCode = cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_CODE));
				// The grouped cursor is closed before getFascicoliForCode opens its own query.
				cursor.close();
				result = getFascicoliForCode(prodCode);
			} else {
				Vector<Issue> prodotti = new Vector<Issue>();
				for (int i = 0; i < cursor.getCount(); i++) {
					Issue scaffaleRiviste = new Issue();
					scaffaleRiviste.setProdCode(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_CODE)));
					scaffaleRiviste.setProdTitle(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_PRODUCT_TITLE)));
					scaffaleRiviste.setCover(cursor.getBlob(cursor.getColumnIndex(KEY_FASCICOLI_COVER)));
					scaffaleRiviste.setCategory(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_CATEGORY)));
					scaffaleRiviste.setIssueDate(new Date(cursor
							.getLong(cursor.getColumnIndex(KEY_FASCICOLI_PUBLICATION_DATE))));
					scaffaleRiviste.setCountNotOpened(cursor.getInt(cursor.getColumnIndex("lastOpened")));
					// An entry counts as a single book when its code has exactly one row; codes
					// with more rows are shown as groups.
					scaffaleRiviste.setBook(cursor.getInt(cursor.getColumnIndex("BooksCount")) == 1);
					scaffaleRiviste.setIssueTitle(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_TITLE)));
					scaffaleRiviste.setPdfFileName(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_PDF_NAME)));
					scaffaleRiviste.setHasNoteOrFav(cursor.getInt(cursor.getColumnIndex(KEY_FASCICOLI_HAS_NOTES)) > 0);
					scaffaleRiviste.setId(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ID)));
					scaffaleRiviste.setIssueNumber(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ISSUE_NUMBER)));
					scaffaleRiviste.setIssueYear(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ISSUE_YEAR)));
					scaffaleRiviste
							.setIssueTitleSuffix(cursor.getString(cursor
									.getColumnIndex(KEY_FASCICOLI_ISSUE_TITLE_SUFFIX)));
					scaffaleRiviste.setLastOpenedDate(new Date(cursor
							.getLong(cursor.getColumnIndex(KEY_FASCICOLI_LAST_OPENED_DATE))));
					scaffaleRiviste.setSku(cursor.getString(cursor
							.getColumnIndex(KEY_FASCICOLI_SKU)));
					scaffaleRiviste.setLastIssueHash(cursor.getString(cursor
							.getColumnIndex(KEY_FASCICOLI_HASH)));
					scaffaleRiviste.setOnlyShop(cursor
							.getInt(cursor.getColumnIndex(KEY_FASCICOLI_ONLY_SHOP)) > 0);
					scaffaleRiviste.setSignature(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_SIGNATURE)));
					prodotti.add(scaffaleRiviste);
					cursor.moveToNext();
				}
				cursor.close();
				result = prodotti.toArray(new Issue[prodotti.size()]);
			}
		}
		return result;
	}

	/**
	 * Writes the page into UltimaPaginaAperta for the issue with this ID; getLastOpenedPage reads
	 * it back.
	 */
	public void saveLastOpenedPage(String productID, int pageNumber) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_FASCICOLI_LAST_OPENED, pageNumber);
		db.update(FASCICOLI_TABLE_NAME, cv, KEY_FASCICOLI_ID + " = " + checkApostrophe(productID), null);
	}

	/**
	 * Questo è il metodo che restituisce l'ultima pagina aperta del fascicolo.
	 */
	public int getLastOpenedPage(String productID) {
		int result = -1;
		Cursor cursor = db.query(FASCICOLI_TABLE_NAME, new String[] { KEY_FASCICOLI_LAST_OPENED }, KEY_FASCICOLI_ID
				+ " = " + checkApostrophe(productID), null, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(cursor.getColumnIndex(KEY_FASCICOLI_LAST_OPENED));
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns the issue with this ID without its cover, or null when none matches. The loop
	 * overwrites the same Issue for each row, but ID is the primary key, so at most one row is
	 * read.
	 */
	public Issue getIssueInfo(String productId) {
		Issue result = null;
		Cursor cursor = db.query(
				FASCICOLI_TABLE_NAME,
				new String[] { KEY_FASCICOLI_PDF_NAME, KEY_FASCICOLI_TITLE, KEY_FASCICOLI_PRODUCT_TITLE,
						KEY_FASCICOLI_CODE, KEY_FASCICOLI_HASH,
						KEY_FASCICOLI_ISSUE_YEAR, KEY_FASCICOLI_ISSUE_NUMBER, KEY_FASCICOLI_ID,
						KEY_FASCICOLI_ISSUE_TITLE_SUFFIX, KEY_FASCICOLI_SKU,
						KEY_FASCICOLI_ONLY_SHOP, KEY_FASCICOLI_SIGNATURE },
				KEY_FASCICOLI_ID + " = " + checkApostrophe(productId), null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			result = new Issue();
			for (int i = 0; i < cursor.getCount(); i++) {
				result.setPdfFileName(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_PDF_NAME)));
				result.setIssueTitle(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_TITLE)));
				result.setProdTitle(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_PRODUCT_TITLE)));
				result.setProdCode(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_CODE)));
				result.setIssueYear(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ISSUE_YEAR)));
				result.setIssueNumber(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ISSUE_NUMBER)));
				result.setIssueTitleSuffix(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ISSUE_TITLE_SUFFIX)));
				result.setId(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_ID)));
				result.setLastIssueHash(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_HASH)));
				result.setSku(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_SKU)));
				result.setOnlyShop(cursor.getInt(cursor.getColumnIndex(KEY_FASCICOLI_ONLY_SHOP)) > 0);
				result.setSignature(cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_SIGNATURE)));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Returns "" when no issue has this ID, and null when the issue exists but its Signature
	 * column is null.
	 */
	public String getIssueSignature(String productId) {
		String result = "";
		Cursor cursor = db.query(
				FASCICOLI_TABLE_NAME,
				new String[] {KEY_FASCICOLI_SIGNATURE },
				KEY_FASCICOLI_ID + " = " + checkApostrophe(productId), null, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_SIGNATURE));
		}
		return result;
	}

	/**
	 * Returns "" when no issue has this ID, and null when the issue exists but has no stored hash.
	 */
	public String getLastIssueHash(String productId) {
		String result = "";
		Cursor cursor = db.query(
				FASCICOLI_TABLE_NAME,
				new String[] {KEY_FASCICOLI_HASH },
				KEY_FASCICOLI_ID + " = " + checkApostrophe(productId), null, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex(KEY_FASCICOLI_HASH));
		}
		return result;
	}

	/**
	 * Returns true when sqlite_master lists a table named Fascicoli. It returns false when no
	 * connection is open.
	 */
	public boolean existsFascicoli() {
		boolean result = false;
		if (db != null) {
			Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
					+ FASCICOLI_TABLE_OLD_NAME + "'", null);
			if (cursor != null && cursor.getCount() != 0) {
				cursor.close();
				result = true;
			} else {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * First of the three moving steps that createOrOpenDB runs inside one transaction. It creates
	 * Documenti with the layout defined above.
	 */
	private void createDocumentiTable() {
		if (db != null) {
			db.execSQL(DOCUMENTI_TABLE_CREATE);
		}
	}

	private void updateDocumentiTable() {
		if (db != null) {
			// Copies by position, which is why Fascicoli must have the same column order as
			// DOCUMENTI_TABLE_CREATE.
			db.execSQL("INSERT INTO " + FASCICOLI_TABLE_NAME + " SELECT * FROM " + FASCICOLI_TABLE_OLD_NAME);
		}
	}

	/**
	 * Drops Fascicoli last, so the rows are removed only after the copy has succeeded.
	 */
	private void deleteDocumentiTable() {
		if (db != null) {
			db.execSQL("DROP TABLE IF EXISTS " + FASCICOLI_TABLE_OLD_NAME);
		}
	}

	/**
	 * Adds a user row; current is stored as 1 or 0. Nothing here clears the flag on other rows, so
	 * several users can be current at once.
	 */
	public void insertIntoUsers(String username, String password, String url, boolean current) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USERNAME, username);
		initialValues.put(KEY_PASSWORD, password);
		initialValues.put(KEY_URL, url);
		initialValues.put(KEY_CURRENT, current);
		db.insert(USERS_TABLE_NAME, null, initialValues);
	}

	/**
	 * Returns the first user flagged current, or null when none is.
	 */
	public User getCurrentUser() {
		User result = null;
		Cursor cursor = db.query(USERS_TABLE_NAME, new String[] { KEY_USERNAME, KEY_PASSWORD, KEY_URL }, KEY_CURRENT
				+ " > 0", null, null, null, null);
		if (cursor.moveToFirst()) {
			result = new User();
			result.setUsername(cursor.getString(cursor.getColumnIndex(KEY_USERNAME)));
			result.setPassword(cursor.getString(cursor.getColumnIndex(KEY_PASSWORD)));
			result.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URL)));
		}
		return result;
	}

	public void updateCurrentUser(String username, String password) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_USERNAME, username);
		cv.put(KEY_PASSWORD, password);
		// Renames the username and password on every row flagged current.
		db.update(USERS_TABLE_NAME, cv, KEY_CURRENT + " > 0", null);
	}

	/**
	 * Looks for a non-current user with this username, ignoring the password argument, and returns
	 * its url. It returns null when there is no match.
	 */
	public String checkUser(String username, String password) {
		String result = null;
		Cursor cursor = db.query(USERS_TABLE_NAME, new String[] { KEY_URL }, KEY_USERNAME + " = "
				+ checkApostrophe(username) + " AND " + KEY_CURRENT + " = 0", null, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex(KEY_URL));
		}
		return result;
	}

	/**
	 * Removes every user row flagged current.
	 */
	public void deleteCurrentUser() {
		db.delete(USERS_TABLE_NAME, KEY_CURRENT + " > 0", null);
	}

	/**
	 * True when any attachment row, note or bookmark, exists for this page of this PDF.
	 */
	public boolean doesPagesExists(int page, String pdfName) {
		Cursor result = db.query(ATTACHMENTS_TABLE_NAME, new String[] { ATTACHMENTS_PAGE_NUM }, ATTACHMENTS_PAGE_NUM
				+ " = " + page + " AND " + ATTACHMENTS_PDF_NAME + " = " + checkApostrophe(pdfName), null, null, null,
				null);
		boolean exists = result.moveToFirst();
		result.close();
		return exists;
	}

	/**
	 * Always inserts a new bookmark row with the current time; it does not check for an existing
	 * one. doesBookmarkExists answers that question.
	 */
	public void insertBookmark(int page, String pdfName, String pdfTitle, String pdfNumYear, String PdfCode) {
		ContentValues cv = new ContentValues();
		cv.put(ATTACHMENTS_IS_BOOKMARKED, true);
		cv.put(ATTACHMENTS_DATE, System.currentTimeMillis());
		cv.put(ATTACHMENTS_PAGE_NUM, page);
		cv.put(ATTACHMENTS_PDF_NAME, pdfName);
		cv.put(ATTACHMENTS_PDF_TITLE, pdfTitle);
		cv.put(ATTACHMENTS_PDF_NUM_YEAR, pdfNumYear);
		cv.put(ATTACHMENTS_PDF_CODE, PdfCode);
		db.insert(ATTACHMENTS_TABLE_NAME, null, cv);
	}

	/**
	 * True when at least one bookmark row, not a note row, exists for this page of this PDF.
	 */
	public boolean doesBookmarkExists(int page, String pdfName) {
		Cursor result = db.query(ATTACHMENTS_TABLE_NAME, new String[] { ATTACHMENTS_PAGE_NUM }, ATTACHMENTS_PAGE_NUM
				+ " = " + page + " AND " + ATTACHMENTS_PDF_NAME + " = " + checkApostrophe(pdfName) + " AND "
				+ ATTACHMENTS_IS_BOOKMARKED + " > 0", null, null, null, null);
		return result.moveToFirst();
	}

	/**
	 * Counts bookmark rows for the PDF and returns 0 when there are none. A page bookmarked twice
	 * counts twice.
	 */
	public int getBookmarksCount(String pdfName) {
		int result = 0;
		Cursor cursor = db.query(ATTACHMENTS_TABLE_NAME, new String[] { ATTACHMENTS_PAGE_NUM }, ATTACHMENTS_PDF_NAME
				+ " = " + checkApostrophe(pdfName) + " AND " + ATTACHMENTS_IS_BOOKMARKED + " > 0", null, null, null,
				null);
		if (cursor.moveToFirst()) {
			result = cursor.getCount();
		}
		return result;
	}

	/**
	 * Returns only page numbers, one entry per bookmark row, or null when the PDF has no
	 * bookmarks.
	 */
	public PageAttachments[] getAllBookmarks(String pdfName) {
		PageAttachments[] result = null;
		Cursor cursor = db.query(ATTACHMENTS_TABLE_NAME, new String[] { ATTACHMENTS_PAGE_NUM }, ATTACHMENTS_PDF_NAME
				+ " = " + checkApostrophe(pdfName) + " AND " + ATTACHMENTS_IS_BOOKMARKED + " > 0", null, null, null,
				null);
		if (cursor.moveToFirst()) {
			result = new PageAttachments[cursor.getCount()];
			for (int i = 0; i < cursor.getCount(); i++) {
				result[i] = new PageAttachments();
				result[i].setPageNum(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_PAGE_NUM)));
				cursor.moveToNext();
			}
		}
		return result;
	}

	/**
	 * Deletes every bookmark row for the page. Rows whose IsBookmarked is not greater than 0, such
	 * as note rows, are kept.
	 */
	public void deleteBookmark(int pageNum, String pdfName) {
		db.delete(ATTACHMENTS_TABLE_NAME, ATTACHMENTS_PAGE_NUM + " = " + pageNum + " AND " + ATTACHMENTS_PDF_NAME
				+ " = " + checkApostrophe(pdfName) + " AND " + ATTACHMENTS_IS_BOOKMARKED + " > 0", null);
	}

	/**
	 * Adds the note as its own row, separate from any bookmark row on the same page, and
	 * timestamps it with the current time.
	 */
	public void insertNote(int pageNum, String note, String pdfName, String pdfTitle, String pdfNumYear, String pdfCode) {
		ContentValues cv = new ContentValues();
		cv.put(ATTACHMENTS_NOTE, note);
		cv.put(ATTACHMENTS_DATE, System.currentTimeMillis());
		cv.put(ATTACHMENTS_PAGE_NUM, pageNum);
		cv.put(ATTACHMENTS_PDF_NAME, pdfName);
		cv.put(ATTACHMENTS_PDF_TITLE, pdfTitle);
		cv.put(ATTACHMENTS_PDF_NUM_YEAR, pdfNumYear);
		cv.put(ATTACHMENTS_PDF_CODE, pdfCode);
		db.insert(ATTACHMENTS_TABLE_NAME, null, cv);
	}

	/**
	 * Rewrites every note row of the page and refreshes its timestamp. When the page has no note
	 * row yet, nothing changes and nothing is inserted.
	 */
	public void updateNote(int pageNumber, String newNote, String pdfName) {
		ContentValues cv = new ContentValues();
		cv.put(ATTACHMENTS_NOTE, newNote);
		cv.put(ATTACHMENTS_DATE, System.currentTimeMillis());
		db.update(ATTACHMENTS_TABLE_NAME, cv, ATTACHMENTS_PAGE_NUM + " = " + pageNumber + " AND "
				+ ATTACHMENTS_PDF_NAME + " = " + checkApostrophe(pdfName) + " AND " + ATTACHMENTS_NOTE
				+ " IS NOT NULL", null);
	}

	/**
	 * Counts note rows for the PDF and returns 0 when there are none.
	 */
	public int countExistingNotes(String pdfName) {
		int result = 0;
		Cursor cursor = db.query(ATTACHMENTS_TABLE_NAME, new String[] { ATTACHMENTS_NOTE }, ATTACHMENTS_PDF_NAME
				+ " = " + checkApostrophe(pdfName) + " AND " + ATTACHMENTS_NOTE + " IS NOT NULL", null, null, null,
				null);
		if (cursor.moveToFirst()) {
			result = cursor.getCount();
		}
		return result;
	}

	/**
	 * Returns the first note found for the page, or "" when it has none.
	 */
	public String getPageNote(String pdfName, int pageNum) {
		String result = "";
		Cursor cursor = db.query(ATTACHMENTS_TABLE_NAME, new String[] { ATTACHMENTS_NOTE }, ATTACHMENTS_PAGE_NUM + " = "
				+ pageNum + " AND " + ATTACHMENTS_PDF_NAME + " = " + checkApostrophe(pdfName) + " AND "
				+ ATTACHMENTS_NOTE + " IS NOT NULL", null, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex(ATTACHMENTS_NOTE));
		}
		return result;
	}

	/**
	 * Deletes the page's note rows and leaves its bookmark rows in place.
	 */
	public void deleteNote(String pdfName, int pageNumber) {
		db.delete(ATTACHMENTS_TABLE_NAME, ATTACHMENTS_PAGE_NUM + " = " + pageNumber + " AND " + ATTACHMENTS_PDF_NAME
				+ " = " + checkApostrophe(pdfName) + " AND " + ATTACHMENTS_NOTE + " IS NOT NULL", null);
	}

	/**
	 * Merges the separate note and bookmark rows into one PageAttachments per page, ordered by
	 * page number. For example, page 5 with a bookmark row and a note row gives one entry that has
	 * the note and is bookmarked. It returns null when the PDF has no rows.
	 */
	public Vector<PageAttachments> getNotesAndBookmarks(String pdfName) {
		Vector<PageAttachments> result = null;
		Cursor cursor = db.query(ATTACHMENTS_TABLE_NAME, new String[] { ATTACHMENTS_PAGE_NUM,
				ATTACHMENTS_IS_BOOKMARKED, ATTACHMENTS_NOTE }, ATTACHMENTS_PDF_NAME + " = "
				+ checkApostrophe(pdfName), null, null, null, ATTACHMENTS_PAGE_NUM);
		if (cursor.moveToFirst()) {
			result = new Vector<PageAttachments>();
			for (int i = 0; i < cursor.getCount(); i++) {
				int pageNum = cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_PAGE_NUM));
				boolean exists = false;
				// The list is searched linearly for an entry with the same page. A later row only
				// adds a non-empty note or sets bookmarked to true; it never clears what an
				// earlier row set.
				for (int j = 0; j < result.size(); j++) {
					if (result.get(j).getPageNum() == pageNum) {
						String note = cursor.getString(cursor.getColumnIndex(ATTACHMENTS_NOTE));
						if (note != null && !note.equals("")) {
							result.get(j).setNote(note);
						}
						if (cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0) {
							result.get(j).setBookmarked(true);
						}
						exists = true;
					}
				}
				if (!exists) {
					PageAttachments pageAtt = new PageAttachments();
					pageAtt.setPageNum(pageNum);
					pageAtt.setNote(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_NOTE)));
					pageAtt.setBookmarked(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0);
					result.add(pageAtt);
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns one entry per PDF and page across all PDFs, sorted by PDF name and then by date
	 * descending, or null when there are none. group_concat joins the page's values and skips
	 * nulls. A bookmark row plus a note row therefore give IsBookmarked "1" and the note text.
	 * Several notes on one page are joined with commas into one string. The date shown is the one
	 * SQLite picks for the group.
	 */
	public PageAttachments[] getAllNotesAndBookmarks() {
		PageAttachments[] result = null;
		Cursor cursor = db.query(ATTACHMENTS_TABLE_NAME, new String[] { ATTACHMENTS_PDF_NAME, ATTACHMENTS_PDF_TITLE,
				ATTACHMENTS_PDF_NUM_YEAR, ATTACHMENTS_PAGE_NUM, ATTACHMENTS_PDF_CODE,
				"group_concat(" + ATTACHMENTS_IS_BOOKMARKED + ") AS " + ATTACHMENTS_IS_BOOKMARKED,
				"group_concat(" + ATTACHMENTS_NOTE + ") AS " + ATTACHMENTS_NOTE, ATTACHMENTS_DATE }, null, null,
				ATTACHMENTS_PDF_NAME + ", " + ATTACHMENTS_PAGE_NUM, null, ATTACHMENTS_PDF_NAME
						+ " ASC, " + ATTACHMENTS_DATE + " DESC");
		if (cursor.moveToFirst()) {
			result = new PageAttachments[cursor.getCount()];
			for (int i = 0; i < cursor.getCount(); i++) {
				result[i] = new PageAttachments();
				result[i].setPageNum(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_PAGE_NUM)));
				result[i].setNote(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_NOTE)));
				result[i].setBookmarked(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0);
				result[i].setPdfName(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_PDF_NAME)));
				result[i].setPdfTitle(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_PDF_TITLE)));
				result[i].setPdfNumYear(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_PDF_NUM_YEAR)));
				result[i].setPdfCode(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_PDF_CODE)));
				result[i].setModificationDate(cursor.getLong(cursor.getColumnIndex(ATTACHMENTS_DATE)));
				cursor.moveToNext();
			}
		}
		return result;
	}

	/**
	 * Removes every note and bookmark row of the PDF, for example when its issue is deleted.
	 */
	public void deleteFromAttachments(String pdfName) {
		db.delete(ATTACHMENTS_TABLE_NAME, ATTACHMENTS_PDF_NAME + " = " + checkApostrophe(pdfName), null);
	}

	/**
	 * Returns the decrypted BaseUrl config value when the Config table exists. When it does not,
	 * the table is created and null is returned. Any exception also yields null.
	 */
	public String getBaseUrl()
	{
		String url = null;
		try {
			Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
					+ CONFIG_TABLE_NAME + "'", null);
			if (cursor != null && cursor.getCount() != 0) {
				url = this.getConfigValue("BaseUrl");
			} else {
				db.execSQL(CONFIG_TABLE_CREATE);
			}
			if (cursor != null) {
				cursor.close();
			}
		}catch(Exception ex)
		{
			
		}
		return url;
	}
	
	/**
	 * Removes every Config row whose Value, not Name, equals the argument. Errors are ignored.
	 */
	public void deleteBaseUrl(String trialPeriodExpDate)
	{
		try
		{
			if (db != null) {
				db.delete(CONFIG_TABLE_NAME,
						KEY_CONFIG_VALUE + " = " + checkApostrophe(trialPeriodExpDate), null);
			}
		}catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Returns the value of the first Config row with this name, or null when there is none, when
	 * no connection is open, or when an error occurs. No ORDER BY is used, so with duplicate names
	 * the row chosen is not fixed. Only the BaseUrl value is decrypted; other names are returned
	 * as stored.
	 */
	public String getConfigValue(String key) {
		String value = null;
		try {
			if (db != null) {
				Cursor cursor = db.query(CONFIG_TABLE_NAME, new String[] { KEY_CONFIG_VALUE }, KEY_CONFIG_NAME
						+ " = " + checkApostrophe(key), null, null, null, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						value = cursor.getString(cursor.getColumnIndex(KEY_CONFIG_VALUE));
						// isNotEmpty skips decryption for both null and "" values. The value is
						// trimmed before its bytes are passed to Common.decryptAES.
						if (StringUtils.isNotEmpty(value) && key.equals("BaseUrl")) {
							byte[] inStrEnc = value.trim().getBytes();
							value = Common.decryptAES(inStrEnc);
						}
					}
					cursor.close();
				}
			}
		} catch (Exception ex) {

		}
		return value;
	}
	
	/**
	 * Always inserts a new row and never replaces an existing name, so repeated calls leave
	 * duplicates for getConfigValue to choose from. Errors are ignored.
	 */
	public void insertConfigValue(String configName, String configValue)
	{
		try {
			if (db != null) {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_CONFIG_NAME, configName);
				if (configValue == null)
				{
					initialValues.putNull(KEY_CONFIG_VALUE);
				}
				else
				{					
					initialValues.put(KEY_CONFIG_VALUE, configValue);
				}				
				db.insert(CONFIG_TABLE_NAME, null, initialValues);
			}
		} catch (Exception ex) {

		}
	}
	
	/**
	 * Creates Purchases only when sqlite_master does not already list it. The other create*Table
	 * methods below follow the same check.
	 */
	private void createPurchasesTable(Context context) {
		if (db != null) {
			Cursor c = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
					+ PURCHASES_TABLE_NAME + "'", null);
			if (c == null || c.getCount() == 0) {
				db.execSQL(PURCHASES_TABLE_CREATE);
			}
			c.close();
		}
	}

	/**
	 * Adds or refreshes one purchase. The product ID and receipt are stored encrypted, empty
	 * values are stored as given, and a value whose encryption returns null is left out. An
	 * existing row gets new values and Active true but keeps its Syncd flag. A new row also gets
	 * Syncd false. Null dates throw inside the try, and the exception is dropped. Matching rows by
	 * encrypted ID works only when Common.encryptAES gives the same text for the same input.
	 */
	public void insertUpdatePurchaseInfo(String productId, String purchaseReceipt, Date purchaseDate, Date purchaseExpireDate,
			int subscriptionDuration) {
		try {
			if (db != null) {
				String encProdId = "";
				ContentValues initialValues = new ContentValues();
				if (StringUtils.isEmpty(productId)) {
					initialValues.put(PURCHASES_PRODUCT_ID, productId);
				} else {
					encProdId = Common.encryptAES(productId.getBytes());
					if (encProdId != null) {
						initialValues.put(PURCHASES_PRODUCT_ID, encProdId);
					}
				}
				// The orderId check runs on the plain receipt before it is encrypted.
				purchaseReceipt = testAddOrderId(purchaseReceipt);
				if (StringUtils.isEmpty(purchaseReceipt)) {
					initialValues.put(PURCHASES_RECEIPT, purchaseReceipt);
				} else {
					String encReceipt = Common.encryptAES(purchaseReceipt.getBytes());
					if (encReceipt != null) {
						initialValues.put(PURCHASES_RECEIPT, encReceipt);
					}
				}
				initialValues.put(PURCHASES_SUBS_DUR, subscriptionDuration);
				initialValues.put(PURCHASES_DATE, purchaseDate.getTime());
				initialValues.put(PURCHASES_EXPIRE_DATE, purchaseExpireDate.getTime());
				initialValues.put(PURCHASES_ACTIVE, true);

				// isProductInserted encrypts the plain ID again itself, so the plain productId is
				// passed here. The update then matches on encProdId, which stays "" when productId
				// is empty.
				if (this.isProductInserted(productId)) {
					db.update(PURCHASES_TABLE_NAME, initialValues, PURCHASES_PRODUCT_ID + " = ?",
							new String[] { encProdId });
				} else {
					initialValues.put(PURCHASES_SYNCD, false);
					db.insert(PURCHASES_TABLE_NAME, null, initialValues);
				}
			}
		} catch (Exception e) {

		}
	}

	// adds a placeholder orderId to the receipt JSON when it has none
	private String testAddOrderId(String mPurchases) {
		JSONObject json =  getJsonFromString(mPurchases);
		if (json == null) {
			return mPurchases;
		}
		if (json.isNull("orderId")){
			try {
			json.put("orderId", "123456789");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json.toString();

	}
	/**
	 * Returns null instead of throwing on any failure, including malformed or null text, because
	 * every Throwable is caught.
	 */
	private JSONObject getJsonFromString(String jsonString) {
		JSONObject json = null;
        try {
			json = new JSONObject(jsonString);
			Log.d("My App", "JSON parsed");
		} catch (Throwable t) {
			Log.e("My App", "Could not parse malformed JSON");
		}
        return json;
	}

    /**
     * Returns the stored duration for the product, or 0 when there is no row, no connection, or an
     * error such as a null productId.
     */
    public int getSubscriptionDuration(String productId) {
		int result = 0;
		try {
			if (db != null) {
				Cursor cursor = db.query(PURCHASES_TABLE_NAME, new String[] { PURCHASES_SUBS_DUR }, PURCHASES_PRODUCT_ID
						+ " = ?", new String[] { Common.encryptAES(productId.getBytes()) }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						result = cursor.getInt(cursor.getColumnIndex(PURCHASES_SUBS_DUR));
					}
					cursor.close();
				}
			}
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Returns the purchase date for the product, or null when there is no row or an error occurs.
	 */
	public Date getSubscriptionPurchaseDate(String productId) {
		Date result = null;
		try {
			if (db != null) {
				Cursor cursor = db.query(PURCHASES_TABLE_NAME, new String[] { PURCHASES_DATE }, PURCHASES_PRODUCT_ID
						+ " = ?", new String[] { Common.encryptAES(productId.getBytes()) }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						result = new Date(cursor.getLong(cursor.getColumnIndex(PURCHASES_DATE)));
					}
					cursor.close();
				}
			}
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Returns the expiry date for the product, or null when there is no row or an error occurs.
	 */
	public Date getSubscriptionExpireDate(String productId) {
		Date result = null;
		try {
			if (db != null) {
				Cursor cursor = db.query(PURCHASES_TABLE_NAME, new String[] { PURCHASES_EXPIRE_DATE },
						PURCHASES_PRODUCT_ID + " = ?", new String[] { Common.encryptAES(productId.getBytes()) }, null,
						null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						result = new Date(cursor.getLong(cursor.getColumnIndex(PURCHASES_EXPIRE_DATE)));
					}
					cursor.close();
				}
			}
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Sets Syncd on the matching purchase so queryPurchaseInfo(true) leaves it out. An empty ID is
	 * matched as is, without encryption, mirroring how insertUpdatePurchaseInfo stores it.
	 */
	public void FlagRecordAsSyncronized(String productId) {
		try {
			if (db != null) {
				ContentValues cv = new ContentValues();
				cv.put(PURCHASES_SYNCD, true);
				if (StringUtils.isNotEmpty(productId)) {
					productId = Common.encryptAES(productId.getBytes());
				}
				db.update(PURCHASES_TABLE_NAME, cv, PURCHASES_PRODUCT_ID + " = ?", new String[] { productId });
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Marks every purchase inactive. Calling this, then insertUpdatePurchaseInfo for each
	 * still-valid product (which sets Active back to true), then removeInactivePurchases leaves
	 * only those products.
	 */
	public void disactivatePurchaseInfo() {
		try {
			if (db != null) {
				ContentValues cv = new ContentValues();
				cv.put(PURCHASES_ACTIVE, false);
				db.update(PURCHASES_TABLE_NAME, cv, null, null);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Deletes every purchase whose Active is 0.
	 */
	public void removeInactivePurchases() {
		try {
			if (db != null) {
				db.delete(PURCHASES_TABLE_NAME, PURCHASES_ACTIVE + " = 0", null);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * True when a purchase row exists for the product. The ID is encrypted first unless empty,
	 * matching how insertUpdatePurchaseInfo stores it.
	 */
	public boolean isProductInserted(String productId) {
		boolean result = false;
		try {
			if (db != null) {
				if (StringUtils.isNotEmpty(productId)) {
					productId = Common.encryptAES(productId.getBytes());
				}
				Cursor cursor = db.query(PURCHASES_TABLE_NAME, new String[] { PURCHASES_PRODUCT_ID }, PURCHASES_PRODUCT_ID
						+ " = ?", new String[] { productId }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						result = true;
					}
					cursor.close();
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns all purchases with their IDs and receipts decrypted, or null when the table is empty
	 * or no connection is open. If a row fails to decode, for example a null receipt, the
	 * exception ends the loop and the list gathered so far is returned. SubsDuration is not read
	 * here.
	 */
	public List<PurchaseInfo> queryPurchaseInfo(boolean onlyNotSyncd) {
		List<PurchaseInfo> result = null;
		try {
			if (db != null) {
				Cursor cursor = db.query(PURCHASES_TABLE_NAME, new String[] { PURCHASES_PRODUCT_ID, PURCHASES_RECEIPT,
						PURCHASES_ACTIVE, PURCHASES_SYNCD, PURCHASES_DATE, PURCHASES_EXPIRE_DATE }, null, null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						result = new ArrayList<PurchaseInfo>();
						for (int i = 0; i < cursor.getCount(); i++) {
							PurchaseInfo item = new PurchaseInfo();

							String enProductId = Common.decryptAES(cursor.getString(cursor
									.getColumnIndex(PURCHASES_PRODUCT_ID)).trim().getBytes());
							item.setProductId(enProductId);

							String enReceipt = Common.decryptAES(cursor.getString(cursor.getColumnIndex(PURCHASES_RECEIPT))
									.trim().getBytes());
							item.setPurchaseReceipt(enReceipt);

							item.setActive(cursor.getInt(cursor.getColumnIndex(PURCHASES_ACTIVE)) > 0);
							item.setSyncd(cursor.getInt(cursor.getColumnIndex(PURCHASES_SYNCD)) > 0);

							item.setPurchaseDate(new Date(cursor.getLong(cursor.getColumnIndex(PURCHASES_DATE))));
							item.setPurchaseExpireDate(new Date(cursor.getLong(cursor.getColumnIndex(PURCHASES_EXPIRE_DATE))));

							// Equivalent to adding every row when onlyNotSyncd is false, and only
							// rows with Syncd false when it is true.
							if ((onlyNotSyncd && !item.isSyncd()) || !onlyNotSyncd) {
								result.add(item);
							}
							cursor.moveToNext();
						}
					}
					cursor.close();
				}
			}
		} catch (Exception e) {

		}
		return result;
	}

	private void createSyncDeviceTable(Context context) {
		if (db != null) {
			Cursor c = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
					+ SYNCDEVICE_TABLE_NAME + "'", null);
			if (c == null || c.getCount() == 0) {
				db.execSQL(SYNCDEVICE_TABLE_CREATE);
			}
			c.close();
		}
	}

	/**
	 * Adds a sync entry for this device, with a fixed "android" platform and the device's
	 * ANDROID_ID as Uuid. The key is the MD5 of the current time in milliseconds, so two calls in
	 * the same millisecond produce the same primary key. The second insert then adds nothing,
	 * since insert returns -1.
	 */
	public void insertIntoSyncDeviceTable(Context context, String action, String userId) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(SYNCDEVICE_KEY, Common.md5(String.valueOf(System.currentTimeMillis())));
		initialValues.put(SYNCDEVICE_ACTION, action);
		initialValues.put(SYNCDEVICE_PLATFORM, "android");
		initialValues.put(SYNCDEVICE_USER_ID, userId);
		initialValues.put(SYNCDEVICE_UUID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		db.insert(SYNCDEVICE_TABLE_NAME, null, initialValues);
	}

	/**
	 * Returns every sync entry, or null when there are none.
	 */
	public DeviceStatus[] getSyncDevice() {
		DeviceStatus[] result = null;
		Cursor cursor = db.query(SYNCDEVICE_TABLE_NAME, new String[] { SYNCDEVICE_KEY, SYNCDEVICE_ACTION,
				SYNCDEVICE_PLATFORM, SYNCDEVICE_USER_ID, SYNCDEVICE_UUID }, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = new DeviceStatus[cursor.getCount()];
				for (int i = 0; i < cursor.getCount(); i++) {
					result[i] = new DeviceStatus();
					result[i].setAction(cursor.getString(cursor.getColumnIndex(SYNCDEVICE_ACTION)));
					result[i].setKey(cursor.getString(cursor.getColumnIndex(SYNCDEVICE_KEY)));
					result[i].setPlatform(cursor.getString(cursor.getColumnIndex(SYNCDEVICE_PLATFORM)));
					result[i].setUserId(cursor.getString(cursor.getColumnIndex(SYNCDEVICE_USER_ID)));
					result[i].setUuid(cursor.getString(cursor.getColumnIndex(SYNCDEVICE_UUID)));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Deletes the sync entry with this key, for example once it has been sent.
	 */
	public void deleteFromSyncDeviceTable(String key) {
		db.delete(SYNCDEVICE_TABLE_NAME, SYNCDEVICE_KEY + " = " + checkApostrophe(key), null);
	}

	private void createSocialTable(Context context) {
		if (db != null) {
			Cursor c = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + SOCIAL_TABLE_NAME
					+ "'", null);
			if (c == null || c.getCount() == 0) {
				db.execSQL(SOCIAL_TABLE_CREATE);
			}
			c.close();
		}
	}

	/**
	 * Inserts the item, then records SocialTableExist=true in the app's shared preferences. The
	 * flag is written even when insert returned -1 for a duplicate ID or description. commit
	 * writes the preference synchronously.
	 */
	public void insertIntoSocialTable(SocialItem item, Context context) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(SOCIAL_ID, item.getId());
			initialValues.put(SOCIAL_DESCR, item.getDescr());
			initialValues.put(SOCIAL_URL, item.getUrl());
			initialValues.put(SOCIAL_HTML, item.getHtml());
			initialValues.put(SOCIAL_TARGET, item.getTarget());
			initialValues.put(SOCIAL_WIDTH, item.getWidth());
			initialValues.put(SOCIAL_HEIGHT, item.getHeight());
			initialValues.put(SOCIAL_ICON_ID, item.getIconId());
			initialValues.put(SOCIAL_NAME, item.getSocialName());
			initialValues.put(SOCIAL_BACKGROUND_COLOR, item.getBackgroundColor());
			db.insert(SOCIAL_TABLE_NAME, null, initialValues);

			SharedPreferences settings = context.getSharedPreferences(context
					.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("SocialTableExist", true);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the social items whose ProductId equals id, or null when none match. ProductId is
	 * the primary key, so the array has at most one entry.
	 */
	public SocialItem[] getSocial(String id) {
		SocialItem[] result = null;
		Cursor cursor = db.query(SOCIAL_TABLE_NAME, new String[] { SOCIAL_ID, SOCIAL_DESCR, SOCIAL_URL, SOCIAL_HTML,
				SOCIAL_TARGET, SOCIAL_WIDTH, SOCIAL_HEIGHT, SOCIAL_ICON_ID, SOCIAL_NAME, SOCIAL_BACKGROUND_COLOR },
				SOCIAL_ID + " = ?", new String[] { id }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = new SocialItem[cursor.getCount()];
				for (int i = 0; i < cursor.getCount(); i++) {
					result[i] = new SocialItem();
					result[i].setBackgroundColor(cursor.getString(cursor.getColumnIndex(SOCIAL_BACKGROUND_COLOR)));
					result[i].setDescr(cursor.getString(cursor.getColumnIndex(SOCIAL_DESCR)));
					result[i].setHeight(cursor.getString(cursor.getColumnIndex(SOCIAL_HEIGHT)));
					result[i].setHtml(cursor.getString(cursor.getColumnIndex(SOCIAL_HTML)));
					result[i].setIconId(cursor.getString(cursor.getColumnIndex(SOCIAL_ICON_ID)));
					result[i].setId(cursor.getString(cursor.getColumnIndex(SOCIAL_ID)));
					result[i].setSocialName(cursor.getString(cursor.getColumnIndex(SOCIAL_NAME)));
					result[i].setTarget(cursor.getString(cursor.getColumnIndex(SOCIAL_TARGET)));
					result[i].setUrl(cursor.getString(cursor.getColumnIndex(SOCIAL_URL)));
					result[i].setWidth(cursor.getString(cursor.getColumnIndex(SOCIAL_WIDTH)));
					cursor.moveToNext();
				}
			}
		}
		return result;
	}

	/**
	 * Returns every social item, or null when the table is empty.
	 */
	public SocialItem[] getSocial() {
		SocialItem[] result = null;
		Cursor cursor = db.query(SOCIAL_TABLE_NAME, new String[] { SOCIAL_ID, SOCIAL_DESCR, SOCIAL_URL, SOCIAL_HTML,
				SOCIAL_TARGET, SOCIAL_WIDTH, SOCIAL_HEIGHT, SOCIAL_ICON_ID, SOCIAL_NAME, SOCIAL_BACKGROUND_COLOR },
				null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = new SocialItem[cursor.getCount()];
				for (int i = 0; i < cursor.getCount(); i++) {
					result[i] = new SocialItem();
					result[i].setBackgroundColor(cursor.getString(cursor.getColumnIndex(SOCIAL_BACKGROUND_COLOR)));
					result[i].setDescr(cursor.getString(cursor.getColumnIndex(SOCIAL_DESCR)));
					result[i].setHeight(cursor.getString(cursor.getColumnIndex(SOCIAL_HEIGHT)));
					result[i].setHtml(cursor.getString(cursor.getColumnIndex(SOCIAL_HTML)));
					result[i].setIconId(cursor.getString(cursor.getColumnIndex(SOCIAL_ICON_ID)));
					result[i].setId(cursor.getString(cursor.getColumnIndex(SOCIAL_ID)));
					result[i].setSocialName(cursor.getString(cursor.getColumnIndex(SOCIAL_NAME)));
					result[i].setTarget(cursor.getString(cursor.getColumnIndex(SOCIAL_TARGET)));
					result[i].setUrl(cursor.getString(cursor.getColumnIndex(SOCIAL_URL)));
					result[i].setWidth(cursor.getString(cursor.getColumnIndex(SOCIAL_WIDTH)));
					cursor.moveToNext();
				}
			}
		}
		return result;
	}

	/**
	 * Deletes the social item with this ProductId.
	 */
	public void deleteFromSocialTable(String id) {
		db.delete(SOCIAL_TABLE_NAME, SOCIAL_ID + " = " + checkApostrophe(id), null);
	}

	private void createTextCutsTable(Context context) {
		if (db != null) {
			Cursor c = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
					+ TEXT_CUTS_TABLE_NAME + "'", null);
			if (c == null || c.getCount() == 0) {
				db.execSQL(TEXT_CUTS_TABLE_CREATE);
			}
			c.close();
		}
	}

	private void createSearchManagerTable(Context context) {
		if (db != null) {
			Cursor c = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
					+ SEARCH_MANAGER_TABLE_NAME + "'", null);
			if (c == null || c.getCount() == 0) {
				db.execSQL(SEARCH_MANAGER_TABLE_CREATE);
			}
			c.close();
		}
	}

	/**
	 * Adds one row per call without removing older rows for the same Sku;
	 * deleteFromSearchManagerTable clears the whole table.
	 */
	public void insertIntoSearchManagerTable(String code, String data) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(SEARCH_MANAGER_SKU, code);
		initialValues.put(SEARCH_MANAGER_DATA, data);
		db.insert(SEARCH_MANAGER_TABLE_NAME, null, initialValues);
	}

	/**
	 * Empties SearchManager entirely; no filter is applied.
	 */
	public void deleteFromSearchManagerTable() {
		db.delete(SEARCH_MANAGER_TABLE_NAME, null, null);
	}

	private void createSearchFieldsTable(Context context) {
		if (db != null) {
			Cursor c = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
					+ SEARCH_FIELDS_TABLE_NAME + "'", null);
			if (c == null || c.getCount() == 0) {
				db.execSQL(SEARCH_FIELDS_TABLE_CREATE);
			}
			c.close();
		}
	}

	/**
	 * Adds one field and label pair; deleteFromSearchFieldsTable clears them all.
	 */
	public void insertIntoSearchFieldsTable(String field, String label) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(SEARCH_FIELDS_FIELD, field);
		initialValues.put(SEARCH_FIELDS_LABEL, label);
		db.insert(SEARCH_FIELDS_TABLE_NAME, null, initialValues);
	}

	public void deleteFromSearchFieldsTable() {
		db.delete(SEARCH_FIELDS_TABLE_NAME, null, null);
	}

	// returns the value quoted and escaped as an SQL string literal
	private String checkApostrophe(String source) {
		// For example, O'Neil becomes 'O''Neil', which is why the callers append the result
		// directly after " = " without adding quotes.
		source = DatabaseUtils.sqlEscapeString(source);
		return source;
	}

}
