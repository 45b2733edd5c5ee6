/*
 * Manages the app's SQLite database through ORMLite: it creates the four entity tables, migrates
 * older schemas step by step, hands out cached DAOs, and writes and reads a gzipped text backup.
 * Upgrades run as one fall-through chain keyed on the old version. That chain copies some values
 * from shared preferences into inverter columns, recreates any tables it dropped, and then asks
 * the application object to reload its inverters. A backup holds a version line and then, for each
 * table, a comment line and one INSERT per row. Restore empties the tables inside one transaction,
 * checks the version, then turns each INSERT back into a parameterised insert. Schema version 34
 * appears in the constructor, the backup writer and the restore check, so the three must agree.
 */
package au.com.daldarex.solar.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.entities.EventEntity;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;

import com.workplacesystems.utilsj.UtilsjException;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Each of the four DAO getters caches its DAO in a field until close clears it, so callers share
 * one DAO per entity while the helper stays open.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	public static final String DATABASE_BACKUP_MIME_TYPE = "application/ows.oxleysolar.dbbkup";
	public static final String DATABASE_BACKUP_DEFAULT_NAME = "oxley_solar_db.bak";

	/**
	 * Table names a restored INSERT may target; any other name in a backup record is rejected
	 * before SQL is built.
	 */
	private static final List<String> BACKUP_TABLES = Arrays.asList("inverter", "output", "status", "event");
	/**
	 * Must match the text writeTableToBkup emits, since insertBackupRecord checks that each record
	 * starts with it and reads the table name up to the next backtick.
	 */
	private static final String BACKUP_INSERT_PREFIX = "INSERT INTO `";
	/**
	 * Separates the column list from the values in a backup record; insertBackupRecord searches
	 * for it after the table name.
	 */
	private static final String BACKUP_VALUES_MARKER = ") VALUES (";

	/**
	 * Filled lazily by the matching getter and reset to null by close, so the next getter call
	 * fetches a DAO again.
	 */
	private Dao<InverterEntity, Integer> inverterDao;
	private Dao<StatusEntity, Integer> statusDao;
	private Dao<OutputEntity, Integer> outputDao;
	private Dao<EventEntity, Integer> eventDao;
	/**
	 * Used by onUpgrade to read the default shared preferences and to reach the application
	 * object.
	 */
	private final Context context;

	public DatabaseHelper(Context context) {
		// 34 is the schema version; when the stored database has a lower number, onUpgrade runs
		// with that number as oldVersion. The raw config resource supplies ORMLite's table
		// configuration.
		super(context, "oxleysolar.db", null, 34, R.raw.ormlite_config);
		this.context = context;
	}

	/**
	 * Runs only for a new database; a failure is logged and rethrown unchecked, so opening the
	 * database fails.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, InverterEntity.class);
			TableUtils.createTable(connectionSource, StatusEntity.class);
			TableUtils.createTable(connectionSource, OutputEntity.class);
			TableUtils.createTable(connectionSource, EventEntity.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Every case falls through, so an old version runs its own step and every later one. For
	 * example, oldVersion 20 adds the key columns, then runs cases 21 to 33, and ends at default.
	 * Versions 34 and above match no numbered case and change nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			this.getOutputEntityDao();
			// The status DAO is kept for the raw ALTERs on the status table; the other getters are
			// called only to fill their cached fields.
			Dao<StatusEntity, Integer> statusEntityDao = this.getStatusEntityDao();
			this.getEventEntityDao();

			Dao<InverterEntity, Integer> inverterEntityEntityDao = this.getInverterEntityDao();

			// Set when a step drops a table, so later steps skip ALTERs on that table and the code
			// after the switch recreates it from its entity class.
			boolean statusDropped = false;
			boolean outputDropped = false;
			boolean eventDropped = false;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			// each step falls through to all later steps
			switch (oldVersion) {
			case 1: 
			case 2:
			case 3:
				// Only this ALTER is wrapped, so its errors are ignored; a failure in any other
				// statement ends the chain and reaches the outer catch.
				try {
					inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `net_id` BYTE DEFAULT 0;");
				} catch (SQLException s) {
					// ignore errors adding the column
				}
			case 4:
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `earliest_day_date` DATETIME;");
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `earliest_month_date` DATETIME;");
			case 5:
				inverterEntityEntityDao.executeRaw("UPDATE `inverter` SET `earliest_day_date` = NULL;");
				inverterEntityEntityDao.executeRaw("UPDATE `inverter` SET `earliest_month_date` = NULL;");
			case 6:
				// Copies the stored password to the inverter row whose address equals the
				// 'inverter.address' preference; if either preference is missing, no row is
				// updated.
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `password` CHAR(4) DEFAULT NULL;");
				// migrate settings preferences
				String pass = prefs.getString("inverter.address", null);
				String invPass = prefs.getString("inverter.password", null);
				if (pass != null && invPass != null) {
					inverterEntityEntityDao.executeRaw("UPDATE `inverter` SET `password` = ? WHERE `address` = ?;", invPass, pass);
				}
			case 7:
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `description` VARCHAR(255) DEFAULT NULL;");
			case 8:
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `root_inverter_id` INTEGER DEFAULT NULL;");
			case 9:
					// The column starts at 0 for every row and is set to 1 for all rows only when
					// the 'pvoutput.enabled' preference is true.
					inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `auto_upload` BOOLEAN DEFAULT 0;");
					if (prefs.getBoolean("pvoutput.enabled", false)) { // migrate value
						inverterEntityEntityDao.executeRaw("UPDATE `inverter` SET `auto_upload` = 1;");
					}
			case 10:
					 inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `status_interval` INTEGER DEFAULT 5;");
			case 11:
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `multi_support` BOOLEAN DEFAULT 0;");
			case 12:
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `auto_location` BOOLEAN DEFAULT 1;");
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `latitude` NUMERIC DEFAULT 0;");
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `longitude` NUMERIC DEFAULT 0;");
				
				// migrate location
				boolean autoLocation = prefs.getBoolean("auto_location", true);
				String lat = prefs.getString("latitude", "0");
				String lon = prefs.getString("longitude", "0");
				// When auto location is off, the preference coordinates go to every inverter row;
				// a null or blank preference becomes "0", so a latitude of "  " is stored as "0".
				if (!autoLocation) {
					inverterEntityEntityDao.executeRaw("UPDATE `inverter` SET `auto_location` = 0" +
																		", `latitude` = ?" + 
																		", `longitude` = ?" +
																		";",
																		(lat == null || lat.trim().equals("") ? "0" : lat),
																		(lon == null || lon.trim().equals("") ? "0" : lon));
				}
				
			case 13:
			case 14:
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `v5_inverter_temp` BOOLEAN DEFAULT 0;");
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `donation_fields` BOOLEAN DEFAULT 0;");
				
				// custom system fields
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `v7_mapping` VARCHAR(20) DEFAULT 'DC_PWR_1';");
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `v8_mapping` VARCHAR(20) DEFAULT 'DC_VLT_1';");
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `v9_mapping` VARCHAR(20) DEFAULT 'DC_PWR_2';");
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `v10_mapping` VARCHAR(20) DEFAULT 'DC_VLT_2';");
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `v11_mapping` VARCHAR(20) DEFAULT 'TOTAL_DC_PWR';");
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `v12_mapping` VARCHAR(20) DEFAULT 'INV_TEMP';");
				// migrate settings
				boolean uploadInvTemp = prefs.getBoolean("pvoutput.upload_inv_temp", false);
				boolean uploadDonateFields = prefs.getBoolean("pvoutput.upload_donate_fields", false);
				String v7Mapping = prefs.getString("pvoutput.upload_v7", "DC_PWR_1");
				String v8Mapping = prefs.getString("pvoutput.upload_v8", "DC_VLT_1");
				String v9Mapping = prefs.getString("pvoutput.upload_v9", "DC_PWR_2");
				String v10Mapping = prefs.getString("pvoutput.upload_v10", "DC_VLT_2");
				String v11Mapping = prefs.getString("pvoutput.upload_v11", "TOTAL_DC_PWR");
				String v12Mapping = prefs.getString("pvoutput.upload_v12", "INV_TEMP");
				// The two booleans are spliced in as literal 1 or 0, while the six mapping strings
				// are bound as parameters, each defaulting to its column default when the
				// preference is unset.
				inverterEntityEntityDao.executeRaw("UPDATE `inverter` SET `v5_inverter_temp` = " + (uploadInvTemp ? "1" : "0") +
						", `donation_fields` = " + (uploadDonateFields ? "1" : "0") +
						", `v7_mapping` = ?" +
						", `v8_mapping` = ?" +
						", `v9_mapping` = ?" +
						", `v10_mapping` = ?" +
						", `v11_mapping` = ?" +
						", `v12_mapping` = ?;",
						v7Mapping, v8Mapping, v9Mapping, v10Mapping, v11Mapping, v12Mapping);
			case 15:
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `upload_v1` BOOLEAN DEFAULT 1;");
			case 16:
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `inverter_name` VARCHAR(255) DEFAULT NULL;");
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `pvo_name` VARCHAR(255) DEFAULT NULL;");
			case 17:
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `use_inverter_time` BOOLEAN DEFAULT 1;");
			case 18:
				// custom system fields
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `v6_mapping` VARCHAR(20) DEFAULT 'AC_VLT_1';");
			case 19:
				// Dropping status discards its rows; with the flag set, cases 22 and 31 skip their
				// status ALTERs because the table is rebuilt from StatusEntity after the switch.
				TableUtils.dropTable(connectionSource, StatusEntity.class, true);
				statusDropped = true;
			case 20:
				// new key fields
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `use_master_key` BOOLEAN DEFAULT 1;");
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `pvo_system_key` VARCHAR(50) DEFAULT NULL;");
			case 21:
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `donation_mode` BOOLEAN DEFAULT 0;");
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `donation_mode_timestamp` VARCHAR(50) DEFAULT NULL;");
			case 22:
				if (!statusDropped) {
					statusEntityDao.executeRaw("ALTER TABLE `status` ADD COLUMN `uploaded` BOOLEAN DEFAULT 0;");
				}
			case 23:
				// move address to bt_address
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `bt_address` VARCHAR(50) DEFAULT NULL;");
				// Copies each row's address into bt_address and then clears address, so the old
				// column remains but holds NULL.
				inverterEntityEntityDao.executeRaw("UPDATE `inverter` SET `bt_address` = `address`;");
				inverterEntityEntityDao.executeRaw("UPDATE `inverter` SET `address` = NULL;");
			case 24:
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `earliest_event_date` DATETIME;");
				// Any old version of 24 or below loses its event rows here; the table is rebuilt
				// after the switch.
				TableUtils.dropTable(connectionSource, EventEntity.class, true);
				eventDropped = true;
			case 25:
					 inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `sync_inverter_time` BOOLEAN DEFAULT 1;");
			case 26:
					 inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `location_provider` VARCHAR(50) DEFAULT NULL;");
					 inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `location_accuracy` NUMERIC DEFAULT 0;");
			case 27:
					 inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `pvo_type` VARCHAR(255) DEFAULT NULL;");
			case 28:
			case 29:
					 inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `last_batch_upload` DATETIME DEFAULT NULL;");
			case 30:
				     inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `installer_password` CHAR(4) DEFAULT NULL;");
			case 31:
				    if (!statusDropped) {
				        statusEntityDao.executeRaw("ALTER TABLE `status` ADD COLUMN `pvo_updated_date` DATETIME DEFAULT NULL;");
					}
				inverterEntityEntityDao.executeRaw("UPDATE `inverter` SET `pvo_earliest_date` = NULL;");
			case 32:
				// add order field, migrate to have order==id
				inverterEntityEntityDao.executeRaw("ALTER TABLE `inverter` ADD COLUMN `order` INTEGER DEFAULT NULL;");
				// Gives existing rows an order equal to their id, e.g. ids 1, 2, 5 get order 1, 2,
				// 5.
				inverterEntityEntityDao.executeRaw("UPDATE `inverter` SET `order` = `id`;");
			case 33:
				// Every old version from 1 to 33 reaches this case, so each of those upgrades
				// drops the output table and loses its rows.
				TableUtils.dropTable(connectionSource, OutputEntity.class, true);
				outputDropped = true;
			default:
				break;
			}
			
			// recreate dropped tables
			if (statusDropped) {
				// Recreation happens after all steps have run, so each dropped table is built once
				// from its entity class.
				TableUtils.createTable(connectionSource, StatusEntity.class);
			}
			if (outputDropped) {
				TableUtils.createTable(connectionSource, OutputEntity.class);
			}
			if (eventDropped) {
				TableUtils.createTable(connectionSource, EventEntity.class);
			}
			
			// reload inverters
			OSApplication app = (OSApplication) context.getApplicationContext();
			// The application context is cast to OSApplication, so the upgrade depends on that
			// application class; its inverter lists are reloaded after the schema change.
			app.loadAutoUploadInverters();
			app.reloadInverters();
		} catch (Exception e) {
			// Any failure in the steps, the recreation or the reload is rethrown unchecked as
			// UtilsjException, which stops the upgrade.
			throw new UtilsjException(e);
		}
	}

	/**
	 * Returns the cached DAO, fetching it from ORMLite on first use or after close.
	 */
	public Dao<InverterEntity, Integer> getInverterEntityDao() throws SQLException {
		if( inverterDao == null ){
			inverterDao = getDao(InverterEntity.class);
		}
		return inverterDao;
	}

	public Dao<StatusEntity, Integer> getStatusEntityDao() throws SQLException {
		if (statusDao == null) {
			statusDao = getDao(StatusEntity.class);
		}
		return statusDao;
	}
	
	public Dao<OutputEntity, Integer> getOutputEntityDao() throws SQLException {
		if (outputDao == null) {
			outputDao = getDao(OutputEntity.class);
		}
		return outputDao;
	}
	
	public Dao<EventEntity, Integer> getEventEntityDao() throws SQLException {
		if (eventDao == null) {
			eventDao = getDao(EventEntity.class);
		}
		return eventDao;
	}

	@Override
	public void close() {
		// Clearing the fields after closing makes each getter fetch a new DAO on its next call.
		super.close();
		inverterDao = null;
		statusDao = null;
		outputDao = null;
		eventDao = null;
	}
	
	/**
	 * Returns 0 on success or a string resource id for the error message. The try block closes the
	 * writer chain, which finishes the gzip data and closes the caller's stream. The output reads
	 * "-- VER: 34", then "-- inverter" and its INSERT lines, then the output, status and event
	 * tables.
	 */
	public int backupDatabase(OutputStream outputStream) {
		int result = 0; // success
		// open stream
		try (BufferedWriter bWriter = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(outputStream), "UTF-8"))) {
			// write version
			bWriter.append("-- VER: ").append(String.valueOf(34));
			bWriter.newLine();
			bWriter.flush();
			// write all tables
			writeTableToBkup(bWriter, this, "inverter");				
			writeTableToBkup(bWriter, this, "output");
			writeTableToBkup(bWriter, this, "status");
			writeTableToBkup(bWriter, this, "event");
		} catch (SQLException e) {
			new UtilsjException(e);
			result = R.string.preferences_error_creating_file;
		} catch (IOException e) {
			new UtilsjException(e);
			result = R.string.preferences_error_creating_file;
		}

		return result;
	}

	/**
	 * Writes a "-- table" comment line and then one INSERT per row, naming every column. Each
	 * non-null value is written as quoted text from getString, so a number becomes a string like
	 * '12'. Nulls are written as a bare NULL.
	 */
	private void writeTableToBkup (
		final BufferedWriter _bWriter, final DatabaseHelper _dbHelper, final String _tableName
	) throws IOException, SQLException {
		_bWriter.append("-- ").append(_tableName);
		_bWriter.newLine();
		String query = "SELECT * FROM `" + _tableName + "`";
		Cursor cursor = _dbHelper.getReadableDatabase().rawQuery(query, null);
		String columns = "";
		String[] colNames = cursor.getColumnNames();
		for (int i=0; i<colNames.length; i++) {
			columns += "`" +colNames[i] + "`";
			if (i<colNames.length-1) {
				columns += ", ";
			}
		}
		while (cursor.moveToNext()) {
			String[] vals = new String[cursor.getColumnCount()];
			for (int i=0; i<cursor.getColumnCount(); i++) {
				// Line breaks inside values are written as they are, so a quoted value may span
				// lines, and readBackupRecord ends a record only outside quotes; a value O'Brien
				// is written as 'O''Brien'.
				if (cursor.isNull(i)) {
					vals[i] = "NULL";
				} else {
					// escape quotes so the value stays a valid SQL literal
					vals[i] = "'" +cursor.getString(i).replace("'", "''") + "'";
				}
			}
			String values = "";
			for (int i=0; i<vals.length; i++) {
				values += vals[i];
				if (i<vals.length-1) {
					values += ", ";
				}
			}
			// The text around the table name and before the values must match BACKUP_INSERT_PREFIX
			// and BACKUP_VALUES_MARKER exactly, or insertBackupRecord rejects the record.
			_bWriter.write("INSERT INTO `" + _tableName + "` (" + columns + ") VALUES (" +values + ")");
			_bWriter.newLine();
		}
		cursor.close();
		_bWriter.flush();
	}

	/**
	 * Returns 0 on success or a string resource id. The wrong-version message is returned when the
	 * first line is missing, lacks the "-- VER: " prefix or names another version. The
	 * restore-error message is returned for SQL or I/O failures.
	 */
	public int restoreDatabase(InputStream inputStream) {
		int result = R.string.preferences_backup_wrong_version;
		// open stream
		try (BufferedReader bReader = new BufferedReader(
				new InputStreamReader(new GZIPInputStream(inputStream), "UTF-8"))) {
			// create writable version of database
			final SQLiteDatabase db = this.getWritableDatabase();
			// All deletes and inserts share one transaction; any return or exception before
			// setTransactionSuccessful rolls them back, so a rejected backup leaves the existing
			// data in place.
			db.beginTransaction();
			try {
				// delete all existing data
				db.execSQL("DELETE FROM `status`");
				db.execSQL("DELETE FROM `output`");
				db.execSQL("DELETE FROM `event`");
				// The inverter table is emptied last, after the three other tables.
				db.execSQL("DELETE FROM `inverter`");
				Log.i("DatabaseHelper", "Deleted all data");

				String versionStr = bReader.readLine();
				if (versionStr == null || !versionStr.startsWith("-- VER: ")) {
					Log.i("DatabaseHelper", "Backup doesn't have database version on first line.");
					return result;
				}
				// The number starts after the eight-character prefix "-- VER: ", so "-- VER: 34"
				// gives 34.
				int version = Integer.valueOf(versionStr.substring(8));
				if (version != 34) {
					Log.i("DatabaseHelper", "Backup for wrong database version. Is " + version + ", should be 34");
					return result;
				}

				Log.i("DatabaseHelper", "Backup for database version " + version); 

				// restore all tables
				updateTableFromBackup(bReader, db);

				// Reached only after every record was inserted; a bad record throws past this
				// line, so the transaction rolls back.
				db.setTransactionSuccessful();
				result = 0; // success
			} finally {
				db.endTransaction();
			}
		} catch (SQLException e) {
			new UtilsjException(e);
			result = R.string.preferences_error_restoring_db;
		} catch (IOException e) {
			new UtilsjException(e);
			result = R.string.preferences_error_restoring_db;
		}

		return result;
	}

	/**
	 * Reads records until the end of the stream and skips those starting with "--", the table
	 * comment lines. It inserts the rest, and the map caches each table's column names across
	 * records.
	 */
	private void updateTableFromBackup(BufferedReader bReader, SQLiteDatabase db) throws IOException, SQLException {
		String read;
		int recordsAdded = 0;
		Map<String, Set<String>> tableColumns = new HashMap<>();

		// read all strings
		while ((read = readBackupRecord(bReader)) != null) {
			// check for comment
			if (!read.startsWith("--")) {
				// otherwise update record
				insertBackupRecord(db, read, tableColumns);
				recordsAdded++;
			}
		}
		Log.i("DatabaseHelper", "Added " + recordsAdded + " records");
	}

	/**
	 * Reads one record, ending at a line break outside single quotes, so quoted values may span
	 * lines. Returns null at the end of the stream.
	 */
	private String readBackupRecord(BufferedReader bReader) throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean inQuote = false;
		int c;
		while ((c = bReader.read()) != -1) {
			// A doubled quote toggles the flag twice, so in 'it''s' the pair leaves inQuote
			// unchanged and the whole value is read as one record.
			if (c == '\'') {
				inQuote = !inQuote;
			} else if (!inQuote && c == '\n') {
				return sb.toString();
			} else if (!inQuote && c == '\r') {
				// Carriage returns outside quotes are dropped, so CRLF line endings still parse;
				// inside quotes they are kept as part of the value.
				continue;
			}
			sb.append((char) c);
		}
		// Text after the last line break is returned as a final record; an empty remainder signals
		// the end of the stream.
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * Rebuilds a backup INSERT as a parameterised statement. The table must be listed in
	 * BACKUP_TABLES, every column must exist in the current table, and the value count must match
	 * the column count. Otherwise a SQLException aborts the restore.
	 */
	private void insertBackupRecord(SQLiteDatabase db, String line, Map<String, Set<String>> tableColumns) throws SQLException {
		if (!line.startsWith(BACKUP_INSERT_PREFIX)) {
			throw new SQLException("Unexpected backup line");
		}
		// For "INSERT INTO `event` (`id`) VALUES ('1')" the search starts after the prefix and
		// finds the backtick that closes "event".
		int tableEnd = line.indexOf('`', BACKUP_INSERT_PREFIX.length());
		if (tableEnd < 0) {
			throw new SQLException("Unexpected backup line");
		}
		String table = line.substring(BACKUP_INSERT_PREFIX.length(), tableEnd);
		// The table name must be followed directly by "` (", which is why the column list is taken
		// from tableEnd + 3.
		if (!BACKUP_TABLES.contains(table) || !line.startsWith("` (", tableEnd)) {
			throw new SQLException("Unexpected backup line");
		}
		int valuesMarker = line.indexOf(BACKUP_VALUES_MARKER, tableEnd);
		if (valuesMarker < 0) {
			throw new SQLException("Unexpected backup line");
		}
		// Column names are read once per table from an empty SELECT and reused for that table's
		// later records.
		Set<String> known = tableColumns.get(table);
		if (known == null) {
			Cursor cursor = db.rawQuery("SELECT * FROM `" + table + "` LIMIT 0", null);
			try {
				known = new HashSet<>(Arrays.asList(cursor.getColumnNames()));
			} finally {
				cursor.close();
			}
			tableColumns.put(table, known);
		}
		// Each comma-separated part, once trimmed, must be a backticked name the table has, e.g.
		// "`id`" passes while "id" or "`nope`" throws.
		String[] colParts = line.substring(tableEnd + 3, valuesMarker).split(",");
		StringBuilder columns = new StringBuilder();
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < colParts.length; i++) {
			String part = colParts[i].trim();
			if (part.length() < 2 || !part.startsWith("`") || !part.endsWith("`")
					|| !known.contains(part.substring(1, part.length() - 1))) {
				throw new SQLException("Unexpected backup column");
			}
			if (i > 0) {
				columns.append(", ");
				placeholders.append(", ");
			}
			columns.append(part);
			placeholders.append('?');
		}
		List<Object> values = parseBackupValues(line, valuesMarker + BACKUP_VALUES_MARKER.length());
		if (values.size() != colParts.length) {
			throw new SQLException("Unexpected backup values");
		}
		// Only whitelisted table names and known column names reach the SQL text; each value, a
		// string or null, goes in as a bind argument, and SQLite's column affinity decides its
		// stored type.
		db.execSQL("INSERT INTO `" + table + "` (" + columns + ") VALUES (" + placeholders + ")", values.toArray());
	}

	/**
	 * Parses a list of bare NULL and single-quoted strings, turning '' inside quotes into one
	 * quote. The list must end with a closing parenthesis that is the last character. For "'a',
	 * NULL)" it returns ["a", null]; any other token, or text after the ")", throws.
	 */
	private List<Object> parseBackupValues(String line, int pos) throws SQLException {
		List<Object> values = new ArrayList<>();
		int len = line.length();
		int i = pos;
		while (true) {
			while (i < len && line.charAt(i) == ' ') {
				i++;
			}
			// A bare NULL becomes a Java null, unlike the quoted 'NULL', which stays the text
			// NULL.
			if (line.startsWith("NULL", i)) {
				values.add(null);
				i += 4;
			} else if (i < len && line.charAt(i) == '\'') {
				StringBuilder sb = new StringBuilder();
				i++;
				while (true) {
					// An unclosed quote at the end of the record is rejected.
					if (i >= len) {
						throw new SQLException("Unexpected backup values");
					}
					char c = line.charAt(i);
					if (c == '\'') {
						// A doubled quote is an escaped quote within the value; a single quote
						// ends the value.
						if (i + 1 < len && line.charAt(i + 1) == '\'') {
							sb.append('\'');
							i += 2;
						} else {
							i++;
							break;
						}
					} else {
						sb.append(c);
						i++;
					}
				}
				values.add(sb.toString());
			} else {
				throw new SQLException("Unexpected backup values");
			}
			while (i < len && line.charAt(i) == ' ') {
				i++;
			}
			// A comma starts the next value; anything else except a final ")" throws, e.g. "'a'
			// 'b')".
			if (i < len && line.charAt(i) == ',') {
				i++;
			} else if (i == len - 1 && line.charAt(i) == ')') {
				return values;
			} else {
				throw new SQLException("Unexpected backup values");
			}
		}
	}
}
