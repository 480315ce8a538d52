import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is the complete SQL Plugin class
 */
public class JDBCPlugin {

	public static String URL;
	/**
	 * Class name that connect loads before each connection attempt; a null or unknown name makes
	 * connect return -100.
	 */
	public static String driver;
	/**
	 * Text result of the latest command, read back next to ReturnIntValue. setError fills it with
	 * "EXCEPTION" text, and Do_ExternalFunction resets it to an empty string at the start of every
	 * command that passes the expiry check.
	 */
	public static String ReturnStringValue;
	/**
	 * Absolute path of the file the latest export or blob export wrote to; cleared at the start of
	 * each command.
	 */
	public static String tempString;
	public static String pathToFMP = new String("");
	public static String userPath = new String("");
	/**
	 * Set to "ttxt" and "TEXT", or to the values passed to exportBlob, after a file is written;
	 * this class only writes these two fields.
	 */
	public static String myCreatorString;
	public static String myTypeString;
	/**
	 * Command number that Do_ExternalFunction switches on. This class reads it but does not assign
	 * it, so it has to be set before Do_ExternalFunction runs.
	 */
	public static int myFunctionId;
	/**
	 * Status of the latest command. -1111 stays when the expiry check ends the call early, -999
	 * marks an unknown command number and -1000 an exception that escaped the called method.
	 */
	public static int ReturnIntValue;
	/**
	 * Registration values that setRegistrationData fills from "user|key|licenses". chkReg checks
	 * all three, and chkNet parses licenses as an integer, where 0 or -1 clears can_expire.
	 */
	public static String user;
	public static String key;
	public static String licenses;
	public static MListener m = null;
	/**
	 * While true, every command is refused at the top of Do_ExternalFunction; this class only
	 * reads it.
	 */
	public static boolean expired = false;
	/**
	 * Cleared by command -2 and by chkNet when its checks pass; set again whenever chkReg or
	 * chkNet starts myTimer.
	 */
	public static boolean can_expire = true;
	/**
	 * chkReg and chkNet create and start a new MTimer only when myTimer is null or timerStoped is
	 * true; this class only reads timerStoped.
	 */
	public static boolean timerStoped = true;
	public static MTimer myTimer = null;
	/**
	 * The single shared statement. Each query method closes the previous one before creating the
	 * next, which also closes the result set it produced.
	 */
	public static Statement st;
	/**
	 * Used only by sqlCall, which closes the previous call statement before preparing a new one.
	 */
	public static CallableStatement cs;
	/**
	 * Prepared statement of importBlob, closed before that method returns.
	 */
	public static PreparedStatement ib;
	/**
	 * The single connection, replaced by connect and closed by disconnect. Most methods treat a
	 * null or closed conn as "No connection to the database" with -101.
	 */
	public static Connection conn;
	/**
	 * Current result read by getRow, getColumn, exportRows, exportBlob and getColumnsInfo. Null
	 * means no active result, and the readers set it to null once its rows run out.
	 */
	public static ResultSet rs;
	public static ResultSetMetaData rm = null;
	/**
	 * Text of '-'-separated values set by command -7 and split into six fields by chkReg.
	 */
	public static String rxmv = new String("");
	/**
	 * Column count of rs. getRow, getColumn and exportBlob use it to know where a row ends, and
	 * the query methods reset it to 0 before running.
	 */
	public static int numCol;
	/**
	 * 1-based column cursor of getColumn; 0 means the next call first advances to the next row.
	 */
	public static int thisCol = 0;
	public static int bin_flag = 0;
	/**
	 * 1 means autocommit and 2 manual commit. sqlTransact sets it, connect applies it to each new
	 * connection, and with 2 both connect and disconnect roll back before closing.
	 */
	public static int tr_flag = 1;
	/**
	 * Longest text handed back; longer results are cut to this many characters and followed by CR
	 * and a marker.
	 */
	public static int maxSize = 63984;
	/**
	 * Column last written by exportBlob in the current row; 0 makes the next exportBlob advance a
	 * row, and the query methods reset it.
	 */
	public static int blobCnt = 0;
	/**
	 * 0 makes setError return only "EXCEPTION"; 1 adds the message text and makes cut results end
	 * with "Result too long" instead of "EXCEPTION".
	 */
	public static int reporting = 0;
	/**
	 * Column delimiter for getRow, directRow, directRows and getColumnsInfo. It may be longer than
	 * one character, which getColumnsInfo allows for when trimming.
	 */
	public static String dlm = "|";
	/**
	 * File and stream fields shared by the export and command-file methods, so their error paths
	 * can close and delete what was opened.
	 */
	public static String expFile;
	public static Properties props = System.getProperties();
	public static long stmLine;
	public static File expFileF;
	public static File inpFileF;
	public static BufferedWriter expFileOut;
	public static BufferedReader in;
	/**
	 * Built on the first sqlPopup and reused by later calls.
	 */
	public static PopupDialog popup = null;
	/**
	 * Compared with licenses by chkNet after its pause; a value above licenses makes chkNet return
	 * -1.
	 */
	public static int lcounter = 1;
	/**
	 * CR ends rows in directRows and in exported files, and alone replaces CRLF and LF in values
	 * returned by makeCol.
	 */
	public static char CR = (char) 13;
	public static char LF = (char) 10;
	public static char CB = (char) 11;
	public static String CRLF = new String(CR + "" + LF);
	/**
	 * Character 11 as a string; makeRow puts it in place of line breaks inside exported values so
	 * each row stays on one line, and makeCMD turns it back into a line break.
	 */
	public static String fmpreturn = CB + "";

	/**
	 * The method is called from the Filemaker
	 *
	 * @param	args parameters received from the Filemaker
	 */
	public static void Do_ExternalFunction(String[] args) {
		// Preset so a return through the expiry check below leaves -1111.
		ReturnIntValue = -1111;
		// A call after expiry ends m, turns reporting on so the message text is shown, and returns
		// before any command runs.
		if (expired) {
			if (m != null) {
				m.exit();
				m = null;
			}
			reporting = 1;
			setError("The plugin is not registered and can only be used for 1 hour. Please restart Filemaker Pro to use the plugin again.");
			return;
		}
		// Both results are reset so text from an earlier command does not carry into this one.
		ReturnStringValue = new String("");
		tempString = new String("");
		// Only args[0] is used; this line is outside the try, so an empty array or a null first
		// element makes Do_ExternalFunction itself throw.
		String arg = new String(args[0]);
		try {

			// The command comes from the static myFunctionId, not from args; each case stores the
			// method's status code, and the method fills ReturnStringValue.
			switch (myFunctionId) {
				case 0:  // plugin version					
					ReturnIntValue = pluginVersion();
					break;
				case 1:  // connect
					ReturnIntValue = connect(arg);
					break;
				case 2:  // execute sql command
					ReturnIntValue = doSQL(arg);
					break;
				case 3:  // execute sql query
					ReturnIntValue = execQuery(arg);
					break;
				case 4:  // get row of data, comma delimited
					ReturnIntValue = getRow();
					break;
				case 5:  // get column of data
					ReturnIntValue = getColumn();
					break;
				case 6:  // execute sql query directly returning row(s)
					ReturnIntValue = directColumn(arg);
					break;
				case 7:  // execute sql stored procedure
					ReturnIntValue = sqlCall(arg);
					break;
				case 8:  // set error reporting
					ReturnIntValue = setReporting(arg);
					break;
				case 9   :  // sql jdbc registration
					ReturnIntValue = sqlRegister(arg);
					break;
				case 10:  // set delimiters for rows and columns
					ReturnIntValue = setDelimiter(arg);
					break;
				case 11:  // get current delimiters
					ReturnIntValue = getDelimiter();
					break;
				case 12   :  // export result rows to file
					ReturnIntValue = exportRows(arg);
					break;
				case 13 :  // disconnect
					ReturnIntValue = disconnect();
					break;
				case 14  :   // delete file
					ReturnIntValue = deleteFile(arg);
					break;
				case 15  :   // exec command file
					ReturnIntValue = executeFile(arg);
					break;
				case 16   :  // export BLOB
					ReturnIntValue = exportBlob(arg);
					break;
				case 17   :  // import BLOB
					ReturnIntValue = importBlob(arg);
					break;
				case 20   :  // retrieve tables list
					ReturnIntValue = getTables(arg);
					break;
				case 21   :  // retrieve list of columns and their info for the table
					ReturnIntValue = getColumns(arg);
					break;
				case 22   :  // retrieve list of procedures in the database
					ReturnIntValue = getProcedures(arg);
					break;
				case 23   :  // execute queries from command file and export their results
					ReturnIntValue = appendRows(arg);
					break;
				case 24   :  // set transaction options
					ReturnIntValue = sqlTransact(arg);
					break;
				case 26   :  // set driver
					ReturnIntValue = setDriver(arg);
					break;
				case 27   :  // set URL
					ReturnIntValue = setURL(arg);
					break;
				case 28   :    // get columns' names and types for the result
					ReturnIntValue = getColumnsInfo();
					break;
				case 29   :    // convert selected path to file URL
					ReturnIntValue = selectUserPath(arg);
					break;
				case 30   :    // set user path 
					ReturnIntValue = setUserPath(arg);
					break;
				case 31   :    // get value for popup in Filemaker 
					ReturnIntValue = sqlPopup(arg);
					break;
				// Ends m, stops expiry, and interrupts and drops myTimer.
				case -2   :  // exit - stop expiration
					if (m != null) {
						m.exit();
						m = null;
					}
					can_expire = false;
					if (myTimer != null) {
						myTimer.interrupt();
						myTimer = null;                        
					}
					ReturnIntValue = 0;
					break;

				case -4   :  // set registration data
					ReturnIntValue = setRegistrationData(arg);
					break;

				case -5  :   // check registration
					ReturnIntValue = chkReg();
					break;

				case -6  :   // check network for registration
					ReturnIntValue = chkNet();
					break;

				case -7  :   // set registration check parameters
					rxmv = arg;
					ReturnIntValue = 0;
					break;
				// Sets both path fields from user.home and points user.dir at the home directory
				// plus "/Documents/", so relative file names resolve there.
				case -10 :  // set default paths from user home
					pathToFMP = props.get("user.home").toString();
					userPath = pathToFMP + "/Documents/";
					props.put("user.dir", userPath);
					ReturnIntValue = 0;
					break;
				default:
					ReturnIntValue = -999;
					setError("Command not implemented");
					break;
			}
		} catch (Exception e) {
			ReturnIntValue = -1000;
			ReturnStringValue = new String("EXCEPTION UNKNOWN ERROR" + CR + e);
		}
	}

	/**
	 * Always succeeds; the version text is fixed.
	 */
	public static int pluginVersion() {
		ReturnStringValue = "SQL Plugin 2.1.4";
		return 0;
	}

	/**
	 * Only stored; the value takes effect at the next connect, so it has to be set before that
	 * call.
	 */
	public static int setURL(String url) {
		URL = url;
		ReturnStringValue = "OK";
		return 0;
	}

	/**
	 * Only stored; connect loads this class at its next call.
	 */
	public static int setDriver(String driver) {
		JDBCPlugin.driver = driver;
		ReturnStringValue = "OK";
		return 0;
	}

	/**
	 * Runs a query and lets the user pick one row in a PopupDialog. Column 1 is the value handed
	 * back and column 2 the text, so the query needs at least two columns or it fails with -601.
	 */
	public static int sqlPopup(String sql_query) {

		try {
			try {
				if (st != null) {
					st.close();
				}
			} catch (java.sql.SQLException e) {
			}
			/* there is no active statement */
			try {
				// Creating the statement also checks the connection: a null conn throws here and
				// gives -100.
				st = conn.createStatement();
			} catch (Exception e) {
				setError(e.toString());
				return -100;
			}

			rs = st.executeQuery(sql_query);
			rm = rs.getMetaData();
			numCol = rm.getColumnCount();
			if (numCol < 2) {
				setError("Query must at least have 2 columns (value,text) in result");
				return -601;
			}
			// toString returns the text, so anything that renders the entries through toString
			// shows column 2, while value keeps column 1 for the reply.
			class DataObject {

				String value;
				String text;

				DataObject(String value, String text) {
					this.value = value;
					this.text = text;
				}

				public String toString() {
					return text;
				}
			}
			Vector<DataObject> popupData = new Vector<DataObject>();
			String value;
			String text;
			while (rs.next()) {
				// get the value and text
				value = rs.getString(1);
				// SQL NULLs become empty strings so every entry has both fields.
				if (value == null) {
					value = "";
				}
				text = rs.getString(2);
				if (text == null) {
					text = "";
				}
				popupData.addElement(new DataObject(value, text));
			}
			// Dialog
			if (popup == null) {
				Frame f = new Frame("PopUp");
				System.out.println("frame");
				popup = new PopupDialog(f);
				System.out.println("popup out1");
			}
			DataObject result;
			// A null choice replies with an empty string and status 0, the same as picking an
			// entry whose value is empty.
			result = (DataObject) popup.showData(popupData);
			if (result != null) {
				ReturnStringValue = new String(result.value);
			} else {
				System.out.println("popup out 2");
				ReturnStringValue = new String("");
			}
			return 0;
		} catch (java.sql.SQLException e) {
			try {
				if (conn == null || conn.isClosed()) {
					setError(e.toString());
					return -100;
				}
				setError("EMPTY");
				return -600;
			} catch (Exception e1) {
				setError("EMPTY");
				return -600;
			}
		}
	}

	/**
	 * Loads driver, closes any earlier connection, then opens URL plus the first token of
	 * "sub|user|password" and applies tr_flag to the new connection.
	 */
	public static int connect(String sql_params) {

		try {
			Class.forName(driver).newInstance();
		} catch (Exception e) {
			setError(e.toString());
			return -100;
		}
		String sub = "";
		// These locals hide the static user field, so a database login does not touch the
		// registration data.
		String user = "";
		String pass = "";
		StringTokenizer tok = new StringTokenizer(sql_params, "|");
		try {
			int sc = 1;                         // Step Count
			int tokens = tok.countTokens();  // Token Count

			// Each case falls through to the next, so the first pass reads up to three tokens in
			// order. With one to three tokens a missing one ends the loop through the caught
			// exception and leaves the rest empty: "sales|admin" gives sub "sales", user "admin",
			// pass "".
			while (tokens > 0) {
				switch (sc) {
					case 1:
						sub = tok.nextToken();
					case 2:
						user = tok.nextToken();
					case 3:
						pass = tok.nextToken();
					default:
						break;
				}
				sc++;
				tokens--;
			}	// end while
		} catch (NoSuchElementException f) {
		}

		try {
			// An open earlier connection in manual commit mode is rolled back before it is closed;
			// errors here are ignored so a broken old connection does not stop the new one.
			if (conn != null && !conn.isClosed()) {
				try {
					if (tr_flag == 2) {
						conn.rollback();
					}
				} catch (Exception e) {
				}
				conn.close();
			}
		} catch (Exception e) {
		}

		try {
			conn = DriverManager.getConnection(URL + sub, user, pass);
			// Autocommit is set for both flag values so the new connection follows the current
			// sqlTransact mode.
			if (tr_flag == 1) {
				conn.setAutoCommit(true);
			}
			if (tr_flag == 2) {
				conn.setAutoCommit(false);
			}

			ReturnStringValue = "OK";
			return 0;
		} catch (Exception e) {
			if (e.toString() == null) {
				setError("UNKNOWN EXCEPTION");
			} else {
				setError(e.toString());
			}
			return -100;
		}
	}

	/**
	 * Fails with -101 when nothing is open; otherwise rolls back in manual mode, closes conn and
	 * drops rs. Errors while closing are swallowed, so once the check passes the reply is always
	 * "OK".
	 */
	public static int disconnect() {

		try {
			if (conn == null || conn.isClosed()) {
				setError("No connection to the database");
				return -101;
			}
		} catch (Exception e) {
		}

		try {
			try {
				if (tr_flag == 2) {
					conn.rollback();
				}
			} catch (Exception e) {
			} finally {
				// finally makes the close run even when the rollback throws.
				conn.close();
				rs = null;
			}
		} catch (Exception e) {
		}
		ReturnStringValue = "OK";
		return 0;
	}

	/**
	 * Runs a query and keeps its result in rs for getRow, getColumn, exportRows and exportBlob,
	 * replying "Columns in result: N". The cursors are reset first so reading starts at column 1
	 * of the first row.
	 */
	public static int execQuery(String sql_query) {

		try {
			blobCnt = 0;
			numCol = 0;
			thisCol = 0;
			rs = null;
			// Closing the old statement also closes the result set it produced.
			try {
				if (st != null) {
					st.close();
				}
			} catch (java.sql.SQLException e) {
			}
			/* there is no active statement */
			try {
				// Fails with -101 when conn is null or the driver refuses a statement.
				st = conn.createStatement();
			} catch (Exception e) {
				setError("No connection to the database");
				return -101;
			}

			if (sql_query.length() == 0) {
				setError("No query statements received");
				return -102;
			}
			// Each CR becomes CRLF; because CRLF contains CR, stringReplace makes a single pass
			// here.
			sql_query = stringReplace(sql_query, "" + CR, CRLF);

			try {
				rs = st.executeQuery(sql_query);
			} catch (java.lang.NullPointerException e) {
				ReturnStringValue = "Columns in result: 0";
				return 0;
			}
			try {
				// rs is null here only if executeQuery returned null; the statement's getResultSet
				// is then tried.
				if (rs == null) {
					rs = st.getResultSet();
				}
			} catch (Exception e) {
				ReturnStringValue = "Columns in result: 0";
				rs = null;
				numCol = 0;
				return 0;
			}
			// If no columns - no query
			if (rs == null) {
				ReturnStringValue = "Columns in result: 0";
				numCol = 0;
				return 0;
			}
			try {
				rm = rs.getMetaData();
				numCol = rm.getColumnCount();
			} catch (Exception e) {
				numCol = 0;
				rs = null;
				setError(e.toString());
				return -103;
			}
			ReturnStringValue = "Columns in result: " + numCol;
			return 0;
		} catch (Exception e) {

			numCol = 0;
			setError(e.toString());
			return -103;
		}
	}

	/**
	 * Runs any statement with execute. If it produced a result set that becomes rs with its column
	 * count, and if getResultSet returns null rs becomes null; the reply is "OK" in both cases, so
	 * the caller tells them apart only by reading rows.
	 */
	public static int doSQL(String sql_operator) {

		try {
			blobCnt = 0;
			/* set internal data */
			numCol = 0;
			thisCol = 0;
            /* close if necessary */
            try {
				if (st != null) {
					st.close();
				}
			} catch (java.sql.SQLException e) {
			}

			try {
				st = conn.createStatement();
			} catch (Exception e) {
				setError("No connection to the database");
				return -101;
			}

			if (sql_operator.length() == 0) {
				setError("No SQL statements received");
				return -102;
			}
			// Each CR becomes CRLF in a single pass, as in execQuery.
			sql_operator = stringReplace(sql_operator, "" + CR, CRLF);
            
			try {
				st.execute(sql_operator);
			} catch (java.lang.NullPointerException e) {
				ReturnStringValue = "OK";
				return 0;
			}
			try {
				rs = st.getResultSet();
			} catch (Exception e) {
				ReturnStringValue = "OK";
				return 0;
			}
			// No result set
			if (rs == null) {
				ReturnStringValue = "OK";
				return 0;
			}
			// Result returned
			try {
				rm = rs.getMetaData();
				numCol = rm.getColumnCount();
			} catch (Exception e) {
				numCol = 0;
				setError(e.toString());
				return -104;
			}
			ReturnStringValue = "OK";
			return 0;
		} catch (Exception e) {
			numCol = 0;
			setError(e.toString());
			return -104;
		}
	}

	/**
	 * Wraps the argument in the JDBC call escape, so "proc(1,'x')" runs as "{call proc(1,'x')}".
	 * It uses its own statement cs and leaves st alone; a returned result set becomes rs, and a
	 * failure reading its metadata still replies "OK" with numCol 0.
	 */
	public static int sqlCall(String arg) {

		try {
			blobCnt = 0;
			/* set internal data */
			numCol = 0;
			thisCol = 0;
			/* close if necessary */
			try {
				if (cs != null) {
					cs.close();
				}
			} catch (java.sql.SQLException e) {
			}
			try {
				cs = conn.prepareCall("{call " + arg + "}");
			} catch (Exception e) {
				setError("No connection to the database");
				return -101;
			}
			/* execute */
			try {
				cs.execute();
			} catch (java.lang.NullPointerException e) {
				ReturnStringValue = "OK";
				return 0;
			}
			/* get result */
			try {
				rs = cs.getResultSet();
			} catch (Exception e) {
				ReturnStringValue = "OK";
				return 0;
			}
			// No result set
			if (rs == null) {
				ReturnStringValue = "OK";
				return 0;
			}
			// Result returned
			try {
				rm = rs.getMetaData();
				numCol = rm.getColumnCount();
			} catch (Exception e) {
				numCol = 0;
			}
			ReturnStringValue = "OK";
			return 0;
		} catch (java.sql.SQLException e) {
			numCol = 0;
			setError(e.toString());
			return -104;
		}
	}

	/**
	 * Returns one value per call from rs, walking across the current row and then on to the next.
	 * With numCol 3 the first call moves to a row and returns column 1, the next two return
	 * columns 2 and 3 while thisCol goes 2, 3, 0, and the fourth call moves to the following row.
	 */
	public static int getColumn() {

		// The row moves only when thisCol is 0, which execQuery and the wrap at the end of a row
		// set.
		if (thisCol == 0) {
			thisCol = 1;
			try {
				// When rows run out rs becomes null, so later calls fail into the catch below and
				// also reply EMPTY.
				if (rs.next() == false) {
					ReturnStringValue = "EMPTY";
					rs = null;
					return 0;
				}
			} // not connected anymore
			catch (Exception e) {
				try {
					if (conn == null || conn.isClosed()) {
						setError("No connection to the database");
						return -101;
					}
				} catch (Exception e1) {
				}
				ReturnStringValue = "EMPTY";
				rs = null;
				return 0;
			}
		}                               //  end if
		try {
			String s = rs.getString(thisCol);
			// SQL NULL becomes an empty string.
			if (rs.wasNull()) {
				s = "";
			}
			if (s == null) {
				ReturnStringValue = "";
				if (thisCol >= numCol) {
					thisCol = 0;
				} else {
					thisCol++;
				}
				return 0;
			} else {
				// Line breaks inside the value become single CR characters.
				s = makeCol(s);
				// A value longer than maxSize is cut and marked, and the cursor still advances.
				if (s.length() > maxSize) {
					if (reporting == 1) {
						ReturnStringValue = s.substring(0, maxSize) + CR + "Result too long";
					} else {
						ReturnStringValue = s.substring(0, maxSize) + CR + "EXCEPTION";
					}
				} else {
					ReturnStringValue = s;
				}
				// After the last column thisCol goes back to 0 so the next call advances the row.
				if (thisCol >= numCol) {
					thisCol = 0;
				} else {
					thisCol++;
				}
				return 0;
			}
		} catch (Exception e) {
			try {
				if (conn == null || conn.isClosed()) {
					setError("No connection to the database");
					return -101;
				}
			} catch (Exception e1) {
			}
			ReturnStringValue = "EMPTY";
			rs = null;
			return 0;
		}
	}

	/**
	 * Advances rs one row and returns its columns joined by dlm, with no delimiter after the last
	 * column. A row ("7", "a\r\nb") with dlm "|" gives "7|a\rb"; when rows run out the reply is
	 * EMPTY and rs becomes null.
	 */
	public static int getRow() {

		StringBuffer ls = new StringBuffer();
		try {
			if (rs == null) {
				ReturnStringValue = "EMPTY";
				return 0;
			}
			if (rs.next() == false) {                     // no more rows
				ReturnStringValue = "EMPTY";
				ls = new StringBuffer();
				rs = null;
				return 0;
			}
			int i;
			// The loop stops before the last column so that column can be added without a trailing
			// delimiter; i is left at numCol for it.
			for (i = 1; i < numCol; i++) {
				String s = rs.getString(i);
				if (rs.wasNull()) {
					s = "";
				}
				if (s == null) {
					ls.append(dlm);
				} else {
					ls.append(makeCol(s));
					ls.append(dlm);
				}
			}
			String s = rs.getString(i);
			if (rs.wasNull()) {
				s = "";
			}
			if (s == null) {
			} else {
				ls.append(makeCol(s));
			}
			// The cut text keeps its first maxSize characters and then CR plus "Result too long"
			// or "EXCEPTION", depending on reporting.
			if (ls.length() > maxSize) {
				if (reporting == 1) {
					ReturnStringValue = ls.toString().substring(0, maxSize) + CR + "Result too long";
				} else {
					ReturnStringValue = ls.toString().substring(0, maxSize) + CR + "EXCEPTION";
				}
			} else {
				ReturnStringValue = ls.toString();
			}
			return 0;
		} catch (Exception e) {
			try {
				if (conn == null || conn.isClosed()) {
					setError("No connection to the database");
					return -101;
				}
			} catch (Exception e1) {
			}
			setError(e.toString());
			return -105;
		}

	}

	/**
	 * Runs a query and returns its data in one call: a trailing "|R" or "|r" returns every row,
	 * anything else only the first. "SELECT a FROM t|R" runs "SELECT a FROM t" through directRows,
	 * and an argument that is only "|R" is refused with -110.
	 */
	public static int directColumn(String p) {

		if (p.length() == 0) {
			setError("No query statements received");
			return -110;
		}

		if (p.endsWith("|R") || p.endsWith("|r")) {
			String sql = p.substring(0, p.length() - 2);
			if (sql.length() == 0) {
				setError("No query statements received");
				return -110;
			}
			return directRows(sql);
		} else {
			return directRow(p);
		}
	}

	/**
	 * Executes p and returns its first row in getRow's format. rs stays on that row, so a later
	 * getRow continues from the second row.
	 */
	public static int directRow(String p) {
		String s;
		StringBuffer ls = new StringBuffer();
		try {
			try {
				if (st != null) {
					st.close();
				}
			} catch (java.sql.SQLException e) {
			}
			/* there is no active statement */
			try {
				st = conn.createStatement();
			} catch (Exception e) {
				setError("No connection to the database");
				return -101;
			}
			// Executed as given, without the CR to CRLF change that execQuery and doSQL make.
			st.execute(p);
			try {
				rs = st.getResultSet();
				// A statement that returns no result set, such as an update, replies EMPTY with
				// status 0.
				if (rs == null) {
					ReturnStringValue = "EMPTY";
					return 0;
				} else {
					rm = rs.getMetaData();
					numCol = rm.getColumnCount();
				}
			} catch (Exception e) {
				ReturnStringValue = "EMPTY";
				return 0;
			}
			if (rs.next() == false) {
				ReturnStringValue = "EMPTY";
				ls = new StringBuffer();
				rs = null;
				return 0;
			}
			int i;
			for (i = 1; i < numCol; i++) {
				s = rs.getString(i);
				if (rs.wasNull()) {
					s = "";
				}
				if (s == null) {
					ls.append(dlm);
				} else {
					ls.append(makeCol(s));
					ls.append(dlm);
				}
			}
			s = rs.getString(i);
			if (rs.wasNull()) {
				s = "";
			}
			if (s == null) {
			} else {
				ls.append(makeCol(s));
			}
			if (ls.length() > maxSize) {
				if (reporting == 1) {
					ReturnStringValue = ls.toString().substring(0, maxSize) + CR + "Result too long";
				} else {
					ReturnStringValue = ls.toString().substring(0, maxSize) + CR + "EXCEPTION";
				}
			} else {
				ReturnStringValue = ls.toString();
			}
			return 0;

		} catch (java.sql.SQLException e) {
			setError(e.toString());
			numCol = 0;
			return -120;
		}

	}

	/**
	 * Like directRow but returns all rows, each ending in CR, with the last CR removed at the end;
	 * two rows give "1|a\r2|b".
	 */
	public static int directRows(String p) {
		String s;
		StringBuffer ls = new StringBuffer();
		try {
			try {
				if (st != null) {
					st.close();
				}
			} catch (java.sql.SQLException e) {
			}
			/* there is no active statement */
			try {
				st = conn.createStatement();
			} catch (Exception e) {
				setError("No connection to the database");
				return -101;
			}
			st.execute(p);
			try {
				rs = st.getResultSet();
				if (rs == null) {
					ReturnStringValue = "EMPTY";
					return 0;
				} else {
					rm = rs.getMetaData();
					numCol = rm.getColumnCount();
				}
			} catch (Exception e) {
				ReturnStringValue = "EMPTY";
				return 0;
			}
			while (rs.next()) {
				int i;
				for (i = 1; i < numCol; i++) {
					s = rs.getString(i);
					if (rs.wasNull()) {
						s = "";
					}
					if (s == null) {
						ls.append(dlm);
					} else {
						ls.append(makeCol(s));
						ls.append(dlm);
					}
				}
				s = rs.getString(i);
				if (rs.wasNull()) {
					s = "";
				}
				if (s == null) {
					ls.append(CR);
				} else {
					ls.append(makeCol(s));
					ls.append(CR);
				}
				// Once the text passes maxSize it is cut and returned at once, leaving the
				// remaining rows unread in rs.
				if (ls.length() > maxSize) {
					if (reporting == 1) {
						ReturnStringValue = ls.toString().substring(0, maxSize) + CR + "Result too long";
					} else {
						ReturnStringValue = ls.toString().substring(0, maxSize) + CR + "EXCEPTION";
					}
					return 0;
				}
			}
			try {
				// Drops the final CR; with no rows ls is empty, substring(0, -1) throws, and the
				// reply becomes EMPTY with rs null.
				ReturnStringValue = ls.toString().substring(0, ls.length() - 1);
			} catch (Exception e) {
				ReturnStringValue = "EMPTY";
				rs = null;
				return 0;
			}
			return 0;
		} catch (java.sql.SQLException e) {
			setError(e.toString());
			return -120;
		}

	}

	/**
	 * An empty argument passes % as name pattern and no type filter, so it lists every table. A
	 * standard table type name, in any case, lists all tables of that type; anything else is used
	 * as a table name pattern with no type filter.
	 */
	public static int getTables(String p) {
		try {
			try {
				if (st != null) {
					st.close();
				}
			} catch (java.sql.SQLException e) {
			}
			/* there is no active statement */
			try {
				// The new statement is not used by the metadata call; creating it checks the
				// connection and gives -101 when there is none.
				st = conn.createStatement();
			} catch (Exception e) {
				setError("No connection to the database");
				return -101;
			}
			DatabaseMetaData dmd = conn.getMetaData();
			String param[] = new String[1];
			param[0] = p;
			if (param[0] == null || param[0].length() == 0) {
				// The metadata result becomes rs with its column count, so getRow and getColumn
				// read the table list like any query result.
				rs = dmd.getTables(null, null, "%", null);
				rm = rs.getMetaData();
				numCol = rm.getColumnCount();
				ReturnStringValue = "OK";
				return 0;
			}
			// Comparing the upper-cased argument makes the match case-insensitive, and the type is
			// passed upper-cased, so "view" lists views.
			if (param[0].toUpperCase().compareTo("SYSTEM TABLE") == 0 || param[0].toUpperCase().compareTo("TABLE") == 0 || param[0].toUpperCase().compareTo("VIEW") == 0 || param[0].toUpperCase().compareTo("ALIAS") == 0 || param[0].toUpperCase().compareTo("SYNONYM") == 0 || param[0].toUpperCase().compareTo("GLOBAL TEMPORARY") == 0 || param[0].toUpperCase().compareTo("LOCAL TEMPORARY") == 0) {
				param[0] = param[0].toUpperCase();
				rs = dmd.getTables(null, null, "%", param);
			} else {
				rs = dmd.getTables(null, null, param[0], null);
			}
			rm = rs.getMetaData();
			numCol = rm.getColumnCount();
			ReturnStringValue = "OK";
			return 0;
		} catch (Exception e) {
			setError(e.toString());
			return -110;
		}
	}

	/**
	 * Lists every column of the tables whose names match p as a pattern, in any catalog and
	 * schema, into rs for row reading; the statement is created only as a connection check.
	 */
	public static int getColumns(String p) {

		try {
			try {
				if (st != null) {
					st.close();
				}
			} catch (java.sql.SQLException e) {
			}
			/* there is no active statement */
			try {
				st = conn.createStatement();
			} catch (Exception e) {
				setError("No connection to the database");
				return -101;
			}
			DatabaseMetaData dmd = conn.getMetaData();
			rs = dmd.getColumns(null, null, p, "%");
			rm = rs.getMetaData();
			numCol = rm.getColumnCount();
			ReturnStringValue = "OK";
			return 0;
		} catch (Exception e) {
			setError(e.toString());
			return -110;
		}

	}

	/**
	 * Lists the procedures whose names match p as a pattern into rs for row reading; the statement
	 * is created only as a connection check.
	 */
	public static int getProcedures(String p) {

		try {
			try {
				if (st != null) {
					st.close();
				}
			} catch (java.sql.SQLException e) {
			}
			/* there is no active statement */
			try {
				st = conn.createStatement();
			} catch (Exception e) {
				setError("No connection to the database");
				return -101;
			}
			DatabaseMetaData dmd = conn.getMetaData();
			rs = dmd.getProcedures(null, null, p);
			rm = rs.getMetaData();
			numCol = rm.getColumnCount();
			ReturnStringValue = "OK";
			return 0;
		} catch (Exception e) {
			setError(e.toString());
			return -110;
		}
	}

	/**
	 * Describes the columns of rs as "name typename(size)" joined by dlm, such as "ID
	 * INTEGER(10)|PRICE NUMERIC(8,2)". Numeric types give the precision, with the scale added
	 * after a comma when it is not 0; character and binary types give the display size; other
	 * types give empty parentheses. Only rm is read, so the row position is not touched.
	 */
	public static int getColumnsInfo() {

		int scale;

		StringBuffer ls = new StringBuffer();
		try {
			if (rs == null) {
				setError("No result set available");
				return -115;
			}
			if (numCol == 0) {
				setError("No columns in result set available");
				return -115;
			}
			// A local counter, so the getColumn cursor stays where it was.
			int thisCol = 1;
			while (thisCol <= numCol) {
				ls.append(rm.getColumnName(thisCol));
				ls.append(" ");
				ls.append(rm.getColumnTypeName(thisCol));
				ls.append("(");
				switch (rm.getColumnType(thisCol)) {
					case Types.INTEGER:
						ls.append(rm.getPrecision(thisCol));
						break;
					case Types.SMALLINT:
						ls.append(rm.getPrecision(thisCol));
						break;
					case Types.FLOAT:
						ls.append(rm.getPrecision(thisCol));
						if ((scale = rm.getScale(thisCol)) != 0) {
							ls.append(",");
							ls.append(scale);
						}
						break;
					case Types.REAL:
						ls.append(rm.getPrecision(thisCol));
						if ((scale = rm.getScale(thisCol)) != 0) {
							ls.append(",");
							ls.append(scale);
						}
						break;
					case Types.DOUBLE:
						ls.append(rm.getPrecision(thisCol));
						if ((scale = rm.getScale(thisCol)) != 0) {
							ls.append(",");
							ls.append(scale);
						}
						break;
					case Types.NUMERIC:
						ls.append(rm.getPrecision(thisCol));
						if ((scale = rm.getScale(thisCol)) != 0) {
							ls.append(",");
							ls.append(scale);
						}
						break;
					case Types.DECIMAL:
						ls.append(rm.getPrecision(thisCol));
						if ((scale = rm.getScale(thisCol)) != 0) {
							ls.append(",");
							ls.append(scale);
						}
						break;
					case Types.CHAR:
						ls.append(rm.getColumnDisplaySize(thisCol));
						break;
					case Types.VARCHAR:
						ls.append(rm.getColumnDisplaySize(thisCol));
						break;
					case Types.LONGVARCHAR:
						ls.append(rm.getColumnDisplaySize(thisCol));
						break;
					case Types.TINYINT:
						ls.append(rm.getPrecision(thisCol));
						break;
					case Types.BIGINT:
						ls.append(rm.getPrecision(thisCol));
						break;
					case Types.BINARY:
						ls.append(rm.getColumnDisplaySize(thisCol));
						break;
					default:
						break;
				}
				ls.append(")");
				ls.append(dlm);
				thisCol++;
			}          
			if (ls.length() > maxSize) {
				if (reporting == 1) {
					ReturnStringValue = ls.toString().substring(0, maxSize) + CR + "Result too long";
				} else {
					ReturnStringValue = ls.toString().substring(0, maxSize) + CR + "EXCEPTION";
				}
			} else {
				// The trailing delimiter is removed by dlm's length, so a longer delimiter is
				// trimmed whole; the cut branch above keeps the text as cut.
				ReturnStringValue = ls.toString().substring(0, ls.length() - dlm.length());
			}
			return 0;
		} catch (Exception e) {
			try {
				if (conn == null || conn.isClosed()) {
					setError("No connection to the database");
					return -101;
				}
			} catch (Exception e1) {
			}
			setError(e.toString());
			return -122;
		}

	}

	/**
	 * Prepares a command-file statement: character 11 becomes CR, then each CR becomes CRLF, so
	 * "a", character 11, "b" ends as "a\r\nb".
	 */
	public static String makeCMD(String s) {
		String str = stringReplace(s, fmpreturn, "" + CR);
		return stringReplace(str, "" + CR, CRLF);
	}

	/**
	 * Formats the current row of rs for export: columns separated by tabs and the row ended by CR,
	 * with CRLF, CR or LF inside a value replaced by fmpreturn. The caller has to have moved rs
	 * onto a row and set numCol.
	 */
	public static String makeRow() throws java.sql.SQLException {
		StringBuffer ls = new StringBuffer();
		int i;
		for (i = 1; i < numCol; i++) {
			String s = rs.getString(i);
			if (rs.wasNull()) {
				s = "";
			}
			if (s == null) {
				ls.append("\t");
			} else {
				// CRLF is replaced before the single characters so it becomes one fmpreturn, not
				// two.
				s = stringReplace(s, CRLF, fmpreturn);
				s = stringReplace(s, "" + CR, fmpreturn);
				s = stringReplace(s, "" + LF, fmpreturn);
				ls.append(s);
				ls.append("\t");
			}
		}
		String s = rs.getString(i);
		if (rs.wasNull()) {
			s = "";
		}
		if (s == null) {
			ls.append(CR);
		} else {
			s = stringReplace(s, CRLF, fmpreturn);
			s = stringReplace(s, "" + CR, fmpreturn);
			s = stringReplace(s, "" + LF, fmpreturn);
			ls.append(s);
			ls.append(CR);
		}
		return ls.toString();
	}

	public static int exportRows(String p) {
		/* 		columns names  were sent? */
		boolean withNames = false;              // if false no columns - names sent

		//  query active ?
		if (rs == null) {
			setError("No active query");
			return -150;
		}
		try {
			if (p.length() == 0) {
				p = new String("SQLPluginExport");
			} else {
				// Only a '|' after at least one character turns on the header; the text after it
				// is dropped.
				if (p.indexOf("|") > 0) {
					p = p.substring(0, p.indexOf("|"));
					withNames = true;
				}
				if (p.length() == 0) {
					p = new String("SQLPluginExport");
				}
			}
			if (p.startsWith("file://")) {
				String s = p.substring(7, p.length());
				p = new String(s);
			} else {
				p = new String(userPath + p);
			}
			expFileF = new File(p);
			if (expFileF.exists()) {
				expFileF.delete();
			}
			// The absolute path goes back to the caller in tempString.
			tempString = expFileF.getAbsolutePath();
		} catch (Exception e) {
			setError(e.toString());
			return -150;
		}

		try {
			try {
				expFileOut = new BufferedWriter(new FileWriter(expFileF));
			} catch (Exception e) {
				setError("Error creating export file " + expFileF);
				return -150;
			}
			String s;
			if (withNames) {
				s = "";
				for (int i = 1; i <= numCol; i++) {
					s = s + rm.getColumnName(i) + "\t";
				}
				// Drops the tab after the last name before ending the header with CR.
				s = s.substring(0, s.length() - 1);
				s = s + "" + CR;
				expFileOut.write(s);
			}
			// Rows already read through getRow or getColumn are not written; the export continues
			// from the current position.
			while (rs.next()) {
				s = makeRow();
				expFileOut.write(s);
			}
			expFileOut.flush();
			expFileOut.close();
			ReturnStringValue = "OK";
			rs = null;
			myCreatorString = "ttxt";
			myTypeString = "TEXT";
			return 0;
		} catch (java.io.IOException e) {
			try {
				expFileOut.close();
			} catch (Exception e1) {
			}
			expFileF.delete();
			try {
				if (conn == null || conn.isClosed()) {
					setError("No connection to the database");
					return -101;
				}
				setError(e.toString());
				return -155;
			} catch (Exception e1) {
				setError(e1.toString());
				return -155;
			}
		} catch (Exception e) {
			try {
				expFileOut.close();
			} catch (Exception e1) {
			}
			expFileF.delete();
			try {
				if (conn == null || conn.isClosed()) {
					setError("No connection to the database");
					return -101;
				}
				setError(e.toString());
				return -155;
			} catch (Exception e1) {
				setError(e1.toString());
				return -155;
			}
		}
	}

	/**
	 * Runs a file of SQL statements one after another on a new statement. Lines are joined with CR
	 * until one ends with ';', which ends a statement, and text left at the end without ';' runs
	 * as a last statement. The path is resolved like other file names after a trailing "|1" is
	 * removed.
	 */
	public static int executeFile(String p) {

		String command;
		String s;
		StringBuffer ls = new StringBuffer();
		try {
			stmLine = 0;
			if (p.startsWith("file://")) {
				p = p.substring(7, p.length());
				s = new String(p);
			} else {
				s = new String(userPath + p);
			}
			if (s.endsWith("|1")) {
				s = s.substring(0, s.length() - 2);
			}
			inpFileF = new java.io.File(s);
			in = new java.io.BufferedReader(new java.io.FileReader(inpFileF));
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
			}
			/* there is no active statement */
			try {
				st = conn.createStatement();
			} catch (Exception e) {
				setError("No connection to the database");
				in.close();
				return -101;
			}
			// stmLine counts lines read, so an error names the line on which the failing statement
			// ended, and 0 means the failure came before any line was read.
			while ((command = in.readLine()) != null) {
				stmLine++;
				ls.append(command);
				if (command.endsWith(";")) {
					s = ls.toString().substring(0, ls.length() - 1);
					// makeCMD turns character 11 into CR and every CR into CRLF before execution;
					// the statements' results are not read.
					st.execute(makeCMD(s));
					ls = new StringBuffer();
				} else {
					ls.append(CR);
				}
			}
			if (ls.length() > 0) {
				if (ls.toString().endsWith(";")) {
					s = ls.toString().substring(0, ls.length() - 1);
					st.execute(makeCMD(s));
				} else {
					s = ls.toString();
					st.execute(makeCMD(s));
				}
			}
			in.close();
			blobCnt = 0;
			ReturnStringValue = "OK";
			return 0;
		} catch (Exception e) {
			try {
				in.close();
			} catch (Exception e1) {
			}
			try {
				// A lost connection is reported ahead of file and line errors.
				if (conn == null || conn.isClosed()) {
					setError("No connection to the database");
					return -101;
				}
			} catch (Exception e1) {
			}
			if (stmLine == 0) {
				setError("File not found " + p);
			} else {
				setError("Line " + stmLine + ": " + e.toString());
			}
			return -130;
		}
	}

	public static int appendRows(String p) {
		String f;
		int sc;
		int tc;
		String s;
		String command;
		StringBuffer ls = new StringBuffer();
		f = new String("");

		StringTokenizer tok = new StringTokenizer(p, "|");
		try {
			sc = 1;                         
			tc = tok.countTokens();  

			// Same fall-through reading as connect: with two tokens the first pass fills f and
			// expFile.
			while (tc > 0) {
				switch (sc) {
					case 1:
						f = tok.nextToken();
					case 2:
						expFile = tok.nextToken();
					default:
						break;
				}
				sc++;
				tc--;
			}	// end while
		} catch (NoSuchElementException e) {
		}
		try {
			if (f.startsWith("file://")) {
				f = f.substring(7, f.length());
			} else {
				f = userPath + f;
			}
			if (expFile.startsWith("file://")) {
				expFile = expFile.substring(7, expFile.length());
			} else {
				expFile = userPath + expFile;
			}
			stmLine = 0;
			try {
				in = new java.io.BufferedReader(new java.io.FileReader(new java.io.File(f)));
			} catch (Exception e) {
				setError("Error opening input file " + f);
				return -132;
			}
			expFileF = new File(expFile);
			try {
				// FileWriter starts the export file empty, so each run replaces what an earlier
				// run wrote.
				expFileOut = new BufferedWriter(new FileWriter(expFileF));
			} catch (Exception e) {
				setError("Error creating export file " + expFileF);
				in.close();
				return -131;
			}
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
			}
			// Without a connection the just-created export file is removed before returning -101.
			try {
				st = conn.createStatement();
			} catch (Exception e) {
				expFileOut.flush();
				expFileOut.close();
				in.close();
				if (expFileF.exists()) {
					expFileF.delete();
				}
				setError("No connection to the database");
				return -101;
			}
			while ((command = in.readLine()) != null) {
				stmLine++;
				ls.append(command);
				if (command.endsWith(";")) {
					s = ls.toString().substring(0, ls.length() - 1);
					// rs, rm and numCol are replaced for each query, so between queries they
					// describe the latest one; rs is set to null after the run.
					rs = st.executeQuery(makeCMD(s));
					ls = new StringBuffer();
					rm = rs.getMetaData();
					numCol = rm.getColumnCount();
					while (rs.next()) {
						s = makeRow();
						expFileOut.write(s);
					}
				} else {
					ls.append(CR);
				}
			}
			if (ls.length() > 0) {
				if (ls.toString().endsWith(";")) {
					s = ls.toString().substring(0, ls.length() - 1);
					rs = st.executeQuery(makeCMD(s));
				} else {
					s = ls.toString();
					rs = st.executeQuery(makeCMD(s));
				}
				rm = rs.getMetaData();
				numCol = rm.getColumnCount();
				while (rs.next()) {
					s = makeRow();
					expFileOut.write(s);
				}
			}
			expFileOut.flush();
			expFileOut.close();
			in.close();
			blobCnt = 0;
			ReturnStringValue = "OK";
			tempString = expFileF.getAbsolutePath();
			rs = null;
			myCreatorString = "ttxt";
			myTypeString = "TEXT";
			return 0;
		} catch (Exception e) {
			try {
				in.close();
				expFileOut.close();
			} catch (Exception e1) {
			}
			try {
				if (conn == null || conn.isClosed()) {
					setError("No connection to the database");
					return -101;
				}
			} catch (Exception e1) {
			}
			// With no line read yet the message is the generic "File I/O error"; the export file
			// is deleted on any failure.
			if (stmLine == 0) {
				setError("File I/O error");
			} else {
				setError("Line " + stmLine + ": " + e.toString());
			}
			expFileF.delete();
			return -132;
		}
	}

	/**
	 * Runs one prepared statement whose parameters come from files: "INSERT INTO t VALUES (?,
	 * ?)|a.jpg|b.jpg" binds a.jpg to parameter 1 and b.jpg to parameter 2, each as a binary stream
	 * whose length is the file's available() count. The arrays hold the SQL and at most 499 file
	 * names.
	 */
	public static int importBlob(String p) {

		InputStream[] is = new InputStream[500];
		File filename;
		int i = 0;
		String[] parts = new String[500];
		StringTokenizer tok = new StringTokenizer(p, "|");
		try {
			while (tok.hasMoreTokens()) {
				parts[i] = tok.nextToken();
				i++;
			}
		} catch (NoSuchElementException e) {
			i--;
		}
		// i is the token count here; fewer than 2 means the SQL came without a file name.
		if (i < 2) {
			setError("No filename specified");
			return -600;
		}

		try {
			ib = conn.prepareStatement(parts[0]);
			int n = 1;
			try {
				// Parameter n and stream slot n follow the token position, so slot 0 stays unused.
				while (n < i) {
					if (parts[n].startsWith("file://")) {
						parts[n] = parts[n].substring(7, parts[n].length());
						filename = new File(parts[n]);
					} else {
						filename = new File(userPath + parts[n]);
					}
					is[n] = new FileInputStream(filename);
					ib.setBinaryStream(n, is[n], is[n].available());
					n++;
				}
			} catch (Exception e) {
				try {
					if (ib != null) {
						ib.close();
					}
				} catch (Exception e1) {
				}
				// Closes the streams opened before the one that failed.
				for (int i1 = 1; i1 < i; i1++) {
					// streams after a failed one were never opened
					if (is[i1] != null) {
						is[i1].close();
					}
				}
				setError(e.toString());
				return -601;
			}

			// The streams stay open until execute and clearParameters have run.
			ib.execute();

			ib.clearParameters();
			ib.close();
			for (int i1 = 1; i1 < i; i1++) {
				is[i1].close();
			}
			ReturnStringValue = "OK";
			return 0;
		} catch (Exception e) {
			try {
				for (int i1 = 1; i1 < i; i1++) {
					is[i1].close();
				}
			} catch (Exception e1) {
			}
			try {
				if (conn == null || conn.isClosed()) {
					setError("No connection to the database");
					return -101;
				}
			} catch (Exception e1) {
			}
			try {
				if (ib != null) {
					ib.close();
				}
			} catch (Exception e1) {
			}
			setError(e.toString());
			return -602;
		}
	}

	/**
	 * Writes one binary column of rs to a file per call, walking across a row and then on to the
	 * next, as getColumn does for text. The argument is "file|type|creator"; missing parts default
	 * to "TEXT" and "ttxt" and end up in myTypeString and myCreatorString.
	 */
	public static int exportBlob(String p) {
		int len;
		String[] parts = new String[500];
		// parts starts at index 1, so i ends one above the token count: 1 means no tokens, 2 only
		// a file name, 3 a file name and type.
		int i = 1;

		if (p == null) {
			setError("No filename specified");
			return -700;
		}

		if (p.length() == 0) {
			setError("No filename specified");
			return -700;
		}

		StringTokenizer tok = new StringTokenizer(p, "|");
		try {
			while (tok.hasMoreTokens()) {
				parts[i] = tok.nextToken();
				i++;
			}
		} catch (Exception e) {
			i--;
		}
		if (i == 1) {
			setError("No filename specified");
			return -700;
		}
		if (i == 2) {
			parts[2] = "TEXT";
			parts[3] = "ttxt";
		}
		if (i == 3) {
			parts[3] = "ttxt";
		}
		File filename;
		if (parts[1].startsWith("file://")) {
			parts[1] = parts[1].substring(7, parts[1].length());
			filename = new File(parts[1]);
		} else {
			filename = new File(userPath + parts[1]);
		}
		tempString = filename.getAbsolutePath();

		// The target is deleted even when no row is left, so an EMPTY reply leaves no file behind.
		if (filename.exists()) {
			filename.delete();
		}
		OutputStream os = null;
		try {
			// With numCol 2 the first call advances to a row and writes column 1, the next writes
			// column 2, and the third sees blobCnt 2, advances and writes column 1 of the next
			// row.
			if (blobCnt == 0 || blobCnt >= numCol) {
				if (rs.next() == false) {
					ReturnStringValue = "EMPTY";
					rs = null;
					blobCnt = 0;
					return 0;
				}
				blobCnt = 0;
			}
			blobCnt++;
			os = new FileOutputStream(filename);
			InputStream is = rs.getBinaryStream(blobCnt);
			byte[] b = new byte[10240];
			// Copied in 10240-byte chunks until the stream ends.
			while ((len = is.read(b)) != -1) {
				os.write(b, 0, len);
			}
			is.close();
			os.flush();
			os.close();

			ReturnStringValue = "OK";
			myCreatorString = parts[3];
			myTypeString = parts[2];
			return 0;
		} catch (Exception e) {
			try {
				os.close();
			} catch (Exception e1) {
			}
			filename.delete();
			try {
				if (conn == null || conn.isClosed()) {
					setError("No connection to the database");
					return -101;
				}
			} catch (Exception e1) {
			}
			setError(e.toString());
			return -7001;
		}
	}

	/**
	 * Accepts AUTOCOMMIT_ON, AUTOCOMMIT_OFF, COMMIT or ROLLBACK in any case. The two mode settings
	 * change the live connection and tr_flag, which connect applies again later; ROLLBACK is
	 * refused with -500 unless tr_flag is 2, and any other text gives -500.
	 */
	public static int sqlTransact(String p) {
		try {
			if (p.toUpperCase().compareTo("AUTOCOMMIT_ON") == 0) {
				conn.setAutoCommit(true);
				tr_flag = 1;
				ReturnStringValue = "OK";
				return 0;
			}
			if (p.toUpperCase().compareTo("AUTOCOMMIT_OFF") == 0) {
				conn.setAutoCommit(false);
				tr_flag = 2;
				ReturnStringValue = "OK";
				return 0;
			}
			if (p.toUpperCase().compareTo("COMMIT") == 0) {
				conn.commit();
				ReturnStringValue = "OK";
				return 0;
			}
			if (p.toUpperCase().compareTo("ROLLBACK") == 0) {
				if (tr_flag == 2) {
					conn.rollback();
					ReturnStringValue = "OK";
					return 0;
				} else {
					setError("Can not rollback, autocommit is on");
					return -500;
				}
			}
			setError("Wrong parameter supplied");
			return -500;
		} catch (Exception e) {
			try {
				if (conn == null || conn.isClosed()) {
					setError("No connection to the database");
					return -101;
				}
			} catch (Exception e1) {
			}
			setError(e.toString());
			return -500;
		}
	}

	public static int getDelimiter() {
		try {
			ReturnStringValue = new String(dlm);
			return 0;
		} catch (Exception e) {
			setError(e.toString());
			return -111;
		}

	}

	/**
	 * Any text, including an empty string, becomes the delimiter used by the next row reads.
	 */
	public static int setDelimiter(String p) {
		try {
			dlm = p;
			ReturnStringValue = "OK";
			return 0;
		} catch (Exception e) {
			setError(e.toString());
			return -111;
		}

	}

	public static int selectUserPath(String p) {
		try {
			File dir;
			String s;
			if (p.length() > 0) {
				URL u = new URL("file://localhost" + p);
				s = u.getFile();
				dir = new File(s);
				s = dir.getAbsolutePath();
				ReturnStringValue = new String("file://" + s);
				return 0;
			} else {
				setError("File not selected");
				return -200;
			}
		} catch (Exception e) {
			setError(e.toString());
			return -200;
		}
	}

	public static int setUserPath(String p) {
		try {
			File dir;
			String s = new String(p);
			if (s.length() > 0) {
				if (s.startsWith("file://")) {
					URL u = new URL(s);
					s = u.getFile();
					File dirtest = new File(s);
					if (!dirtest.exists()) {
						URL u1;
						// Try the path under /Volumes/
						u1 = new URL("file:///Volumes/" + p.substring(7, p.length()));
						s = u1.getFile();
					}
				}
				dir = new File(s);
				if (!dir.exists()) {
					setError("Wrong path specified: " + p);
					return -200;
				}              
				// A path to a file selects its parent directory.
				if (!dir.isDirectory()) {
					s = dir.getParent();
				}
				if (!s.endsWith("/")) {
					s = s + "/";
				}
				// userPath and both system properties get the same directory, ending in "/".
				props.put("user.dir", s);
				props.put("user.home", s);
				userPath = new String(s);
				ReturnStringValue = new String("OK");
				System.out.println(new Date() + " SQL Plugin message: setUserPath " + userPath);             
				return 0;
			} else {
				setError("No path specified");
				return -200;
			}
		} catch (Exception e) {
			setError(e.toString());
			return -200;
		}
	}

	/**
	 * Resolves the name like the export methods and deletes the file; a missing file gives -200.
	 */
	public static int deleteFile(String p) {
		try {
			if (p.startsWith("file://")) {
				p = p.substring(7, p.length());
				p = new String(p);
			} else {
				p = new String(userPath + p);
			}

			expFileF = new File(p);
			if (expFileF.exists()) {
				expFileF.delete();
			} else {
				setError("File not found " + expFileF);
				return -200;
			}
			ReturnStringValue = "OK";
			return 0;
		} catch (Exception e) {
			setError(e.toString());
			return -200;
		}
	}

	/**
	 * Removes the default export file that exportRows writes for an empty argument; failures are
	 * ignored.
	 */
	public static void delExp() {
		/* delete temp export file */
		File ff = new File(userPath + "SQLPluginExport");
		try {
			if (ff.exists()) {
				ff.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only the exact text "0" turns reporting off; anything else turns it on.
	 */
	public static int setReporting(String p) {
		if (p.compareTo("0") == 0) {
			reporting = 0;
		} else {
			reporting = 1;
		}
		ReturnStringValue = "OK";
		return 0;
	}

	/**
	 * Tries new registration data and keeps it only if chkReg accepts it. On 1 the old user, key
	 * and licenses are restored and the reply is "NOT REGISTERED"; on 0 or 2 the result of chkNet
	 * is returned.
	 */
	public static int sqlRegister(String md) {
		String saveUser = JDBCPlugin.user;
		String saveKey = JDBCPlugin.key;
		String saveLicenses = JDBCPlugin.licenses;
		// The fields are overwritten first because chkReg reads them, which is why the old values
		// are saved above.
		setRegistrationData(md);
		switch (chkReg()) {
			case 1:
				JDBCPlugin.user = saveUser;
				JDBCPlugin.key = saveKey;
				JDBCPlugin.licenses = saveLicenses;
				setError("NOT REGISTERED");
				return 1;
			case 0:
				ReturnStringValue = "OK";
				return chkNet();
			case 2:
				ReturnStringValue = "OK";
				return chkNet();
			default:
				return 0;
		}
	}

	/**
	 * Fills user, key and licenses from "user|key|licenses" with the same fall-through reading as
	 * connect; fields whose token is missing keep their earlier values, and the result is always
	 * 0.
	 */
	public static int setRegistrationData(String arg) {
		int sc = 1;
		int tokens;
		// This local tokenizer hides the static Statement st inside the method.
		StringTokenizer st = new StringTokenizer(arg, "|");
		try {

			sc = 1;
			tokens = st.countTokens();

			while (tokens > 0) {
				switch (sc) {
					case 1:
						user = st.nextToken();
					case 2:
						key = st.nextToken();
					case 3:
						licenses = st.nextToken();

					default:
						break;
				}
				sc++;
				tokens--;
			}	// end while
		} catch (NoSuchElementException f) {
		}
		return 0;
	}

	/**
	 * Checks the registration fields against the six '-'-separated values in rxmv and the three
	 * parts of key by computing two sums, rx and je, that both have to equal nm. Returns 0 for a
	 * match, 2 for a match under the placeholder user, and 1 for a mismatch or any exception.
	 */
	public static int chkReg() {
		int w = 0, l = 0, k = 0, r = 0, br = 0, rx = 0, nm = 0, je = 0, g = 0, n1 = 0, n2 = 0, change = 0;
		String r1 = new String(""), r2 = new String(""), r3 = new String(""), r4 = new String("");
		StringTokenizer st = new StringTokenizer(rxmv, "-");

		try {
			int sc = 1;                
			int tokens = st.countTokens();  

			while (tokens > 0) {
				switch (sc) {
					case 1:
						// Same fall-through reading as connect, here filling w, l, r1, nm, k and r
						// in order.
						w = Integer.parseInt(st.nextToken());
					case 2:
						l = Integer.parseInt(st.nextToken());
					case 3:
						r1 = st.nextToken();
					case 4:
						nm = Integer.parseInt(st.nextToken());
					case 5:
						k = Integer.parseInt(st.nextToken());
					case 6:
						r = Integer.parseInt(st.nextToken());
					default:
						break;
				}
				sc++;
				tokens--;
			}	// end while
		} catch (NoSuchElementException f) {
		}
		st = new StringTokenizer(key, "-");
		try {
			int sc = 1;                
			int tokens = st.countTokens();  

			while (tokens > 0) {
				switch (sc) {
					case 1:
						r2 = st.nextToken();
					case 2:
						r3 = st.nextToken();
					case 3:
						r4 = st.nextToken();
					default:
						break;
				}
				sc++;
				tokens--;
			}	// end while
		} catch (NoSuchElementException f) {
		}
		br = w;
		// g1 is built before r1 is overwritten below, so it uses the third rxmv value.
		String g1 = user + licenses + r1;
		try {
			n1 = Integer.parseInt(r3);
			n2 = Integer.parseInt(r4);
			g = n1 - Math.abs((Integer.parseInt(r2) - n2));
			r1 = String.valueOf(g);
			rx = g - l;
			// Each byte of g1 is weighted by a multiplier that runs from w up to r and then starts
			// again at w, and the products are subtracted from rx.
			byte[] b = g1.getBytes();
			for (int i = 0; i < g1.length(); i++) {
				if (br > r) {
					br = w;
				}
				rx = rx - b[i] * br;
				br++;
			}
			je = n2 - l;
			int x;
			int y = w;
			int z;
			String rrr1 = r2 + "-" + r1;
			String sis;
			// Digits of r2, '-' and the computed g are each multiplied by the same cycling
			// multiplier, squared, multiplied by k and subtracted from je; characters that are not
			// digits are skipped but still move the multiplier.
			for (int is = 0; is < rrr1.length(); is++) {
				if (y > r) {
					y = w;
				}
				try {
					sis = rrr1.substring(is, is + 1);
					x = Integer.parseInt(sis);
					z = x * y;
					change = z * z;
					je = je - change * k;
				} catch (Exception ez) {
				}
				y++;
			}
			// A match for the placeholder user starts the timer and sets can_expire; a match for
			// any other user leaves the timer alone; a mismatch starts the timer, while an
			// exception returns 1 without it.
			if (rx == nm && je == nm) {
				if (user.equals("***NOT REGISTERED***")) {
					if (myTimer == null || timerStoped) {
						myTimer = new MTimer();
						myTimer.start();
					}
					can_expire 	= true;
					return 2;
				} else {
					return 0;
				}
			} else {
				if (myTimer == null || timerStoped) {
					myTimer = new MTimer();
					myTimer.start();
				}
				can_expire 	= true;
				return 1;
			}
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Ends any earlier m, then returns 2 for the placeholder user and 0 with expiry off when
	 * licenses is 0 or -1. Otherwise it starts a new m, pauses two seconds, and compares lcounter
	 * with licenses.
	 */
	public static int chkNet() {
		if (m != null) {
			m.exit();
			m = null;
		}
		if (user.equals("***NOT REGISTERED***")) {
			return 2; 
		}
		if (Integer.parseInt(licenses) == 0 || Integer.parseInt(licenses) == -1) {
			can_expire = false;
			return 0;
		}
		// A NumberFormatException while starting m is ignored, and the pause and count check still
		// run.
		try {
			m = new MListener("228.1.2.3", 1234);
			m.start();
		} catch (NumberFormatException e) {
		}
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
		}
		// More counted than licensed turns expiry on, starts the timer if needed and returns -1;
		// otherwise expiry is turned off and the result is 0.
		if (lcounter > Integer.parseInt(licenses)) {
			can_expire = true;
			if (myTimer == null || timerStoped) {
				myTimer = new MTimer();
				myTimer.start();
			}
			return -1;
		}
		can_expire = false;
		return 0;
	}

	/**
	 * Sets the <code>ReturnStringValue</code> to the message from parameter. if
	 * the report is off then the ErrorString set to EXCEPTION
	 */
	public static void setError(String error) {
		// Null or empty messages become "UNKNOWN ERROR"; the full message always goes to standard
		// output, even when reporting hides it from the caller.
		if (error == null) {
			error = new String("UNKNOWN ERROR");
		} else if (error.length() == 0) {
			error = new String("UNKNOWN ERROR");
		}
		if (reporting == 0) {
			ReturnStringValue = new String("EXCEPTION");
		} else {
			ReturnStringValue = new String("EXCEPTION " + error);
		}
		System.out.println(new Date() + " SQL Plugin message: " + error);
	}

	/**
	 * Replaces every occurrence of from and repeats on the result until none is left, unless to
	 * contains from, in which case one pass is made so the recursion cannot go on forever. With
	 * from CRLF and to CR, "\r\r\n\n" becomes "\r\r\n" and then "\r\r". A null source gives null
	 * and an empty from gives source unchanged.
	 */
	public static String stringReplace(String source, String from, String to) {
		if (source == null) {
			return null;
		}
		if (from.length() == 0) {
			return source;
		}
		int pos = source.indexOf(from);
		if (pos != -1) {
			StringBuffer b = new StringBuffer();
			int lastpos = 0;
			while (pos != -1) {
				b.append(source.substring(lastpos, pos));
				b.append(to);
				lastpos = pos + from.length();
				pos = source.indexOf(from, lastpos);
			}
			b.append(source.substring(lastpos, source.length()));
			if (to.indexOf(from) == -1) {
				String s = b.toString();
				return stringReplace(s, from, to);
			} else {
				return b.toString();
			}
		} else {
			return source;
		}
	}

	/**
	 * Normalizes line breaks in a returned value: CRLF and lone LF both become CR, so "a\r\nb\nc"
	 * becomes "a\rb\rc".
	 */
	public static String makeCol(String s) {
		String str = stringReplace(s, CRLF, "" + CR);
		return stringReplace(str, "" + LF, "" + CR);
	}
}
