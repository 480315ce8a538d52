import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each function called as the host calls it, against H2 in memory, with files in a temporary folder.
 */
class JDBCPluginTest {

	static final char CR = 13;
	static int databases = 0;

	@TempDir
	Path dir;

	/** Calls the plug-in as the host does and answers "ReturnIntValue ReturnStringValue". */
	static String call(int id, String arg) {
		JDBCPlugin.myFunctionId = id;
		JDBCPlugin.Do_ExternalFunction(new String[]{arg});
		return JDBCPlugin.ReturnIntValue + " " + JDBCPlugin.ReturnStringValue;
	}

	/** Reads rows with 4 until EMPTY. */
	static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (String row = call(4, ""); !row.equals("0 EMPTY"); row = call(4, "")) {
			rows.add(row);
		}
		return rows;
	}

	@BeforeEach
	void connect() {
		assertEquals("0 OK", call(26, "org.h2.Driver"));
		assertEquals("0 OK", call(27, "jdbc:h2:mem:"));
		assertEquals("0 OK", call(1, "db" + (++databases)));
		call(24, "AUTOCOMMIT_ON");
		call(8, "1");
		call(10, "|");
		assertEquals("0 OK", call(30, dir.toString()));
		call(2, "CREATE TABLE ITEMS(ID INT PRIMARY KEY, NAME VARCHAR(20), PRICE DECIMAL(8,2))");
		assertEquals("0 OK", call(2, "INSERT INTO ITEMS VALUES(1, 'apple', 1.50), (2, NULL, 2.25)"));
	}

	@Test
	void versionAndUnknownFunction() {
		assertEquals("0 SQL Plugin 2.1.4", call(0, ""));
		assertEquals("-999 EXCEPTION Command not implemented", call(42, ""));
	}

	@Test
	void connectAndDisconnect() {
		assertEquals("0 OK", call(1, "other|sa|"));
		assertEquals("0 OK", call(13, ""));
		assertEquals("-101 EXCEPTION No connection to the database", call(13, ""));
		assertEquals("-101 EXCEPTION No connection to the database", call(2, "SELECT 1"));
		call(27, "jdbc:nosuch:");
		assertTrue(call(1, "x").startsWith("-100 EXCEPTION java.sql.SQLException: No suitable driver"));
		call(26, "no.such.Driver");
		assertTrue(call(1, "x").startsWith("-100 EXCEPTION java.lang.ClassNotFoundException"));
	}

	@Test
	void statementAndRows() {
		assertEquals("-102 EXCEPTION No SQL statements received", call(2, ""));
		assertEquals("0 OK", call(2, "SELECT ID, NAME, PRICE FROM ITEMS ORDER BY ID"));
		assertEquals("0 1|apple|1.50", call(4, ""));
		assertEquals("0 2||2.25", call(4, ""));
		assertEquals("0 EMPTY", call(4, ""));
	}

	@Test
	void queryAndValues() {
		assertEquals("-102 EXCEPTION No query statements received", call(3, ""));
		assertTrue(call(3, "SELECT NOPE FROM ITEMS").startsWith("-103 EXCEPTION"));
		assertEquals("0 Columns in result: 2", call(3, "SELECT ID, NAME FROM ITEMS ORDER BY ID"));
		for (String value : new String[]{"1", "apple", "2", "", "EMPTY"}) {
			assertEquals("0 " + value, call(5, ""));
		}
	}

	@Test
	void directQuery() {
		assertEquals("0 1|apple|1.50", call(6, "SELECT * FROM ITEMS ORDER BY ID"));
		assertEquals("0 1" + CR + "2", call(6, "SELECT ID FROM ITEMS ORDER BY ID|R"));
		assertEquals("-110 EXCEPTION No query statements received", call(6, "|R"));
	}

	@Test
	void procedureAndProcedureList() {
		call(2, "CREATE ALIAS MYMAX FOR \"java.lang.Math.max(int,int)\"");
		assertEquals("0 OK", call(7, "MYMAX(3,9)"));
		assertEquals("0 9", call(4, ""));
		assertEquals("0 OK", call(22, "MYMAX"));
		assertTrue(rows().get(0).contains("|MYMAX|"));
	}

	@Test
	void errorReportingAndDelimiter() {
		assertEquals("0 OK", call(8, "0"));
		assertEquals("-102 EXCEPTION", call(2, ""));
		call(8, "on");
		assertEquals("-102 EXCEPTION No SQL statements received", call(2, ""));
		assertEquals("0 OK", call(10, ";"));
		assertEquals("0 ;", call(11, ""));
		assertEquals("0 1;apple;1.50", call(6, "SELECT * FROM ITEMS ORDER BY ID"));
	}

	@Test
	void exportRowsAndDeleteFile() throws Exception {
		assertEquals("-150 EXCEPTION No active query", call(12, "out.txt"));
		call(2, "INSERT INTO ITEMS VALUES(3, 'two' || CHAR(13) || CHAR(10) || 'lines', NULL)");
		call(3, "SELECT * FROM ITEMS ORDER BY ID");
		assertEquals("0 OK", call(12, "out.txt|1"));
		assertEquals(dir.resolve("out.txt").toString(), JDBCPlugin.tempString);
		assertEquals("TEXT ttxt", JDBCPlugin.myTypeString + " " + JDBCPlugin.myCreatorString);
		assertEquals("ID\tNAME\tPRICE\r1\tapple\t1.50\r2\t\t2.25\r3\ttwo\u000Blines\t\r",
				Files.readString(dir.resolve("out.txt")));
		assertEquals("0 OK", call(14, "out.txt"));
		assertTrue(call(14, "out.txt").startsWith("-200 EXCEPTION File not found"));
	}

	@Test
	void commandFile() throws Exception {
		Files.writeString(dir.resolve("cmd.sql"), "INSERT INTO ITEMS\nVALUES(3, 'pear', 1);\nUPDATE ITEMS SET PRICE = 9 WHERE ID = 3");
		assertEquals("0 OK", call(15, "cmd.sql"));
		assertEquals("0 pear|9.00", call(6, "SELECT NAME, PRICE FROM ITEMS WHERE ID = 3"));
		assertEquals("-130 EXCEPTION File not found nope.sql", call(15, "nope.sql"));
		Files.writeString(dir.resolve("bad.sql"), "SELECT 1;\nSELECT NOPE;\nSELECT 2;");
		assertTrue(call(15, "file://" + dir.resolve("bad.sql")).startsWith("-130 EXCEPTION Line 2: "));
	}

	@Test
	void importAndExportBlob() throws Exception {
		Files.write(dir.resolve("in.bin"), new byte[]{5, 6, 7});
		call(2, "CREATE TABLE B(ID INT, DATA BLOB, SMALL VARBINARY(4))");
		assertEquals("-600 EXCEPTION No filename specified", call(17, "INSERT INTO B VALUES(1, ?, ?)"));
		assertTrue(call(17, "INSERT INTO B VALUES(1, ?, ?)|in.bin|nope.bin").startsWith("-601 EXCEPTION java.io.FileNotFoundException"));
		assertEquals("0 OK", call(17, "INSERT INTO B VALUES(1, ?, ?)|in.bin|in.bin"));
		call(3, "SELECT DATA, SMALL FROM B");
		assertEquals("0 OK", call(16, "a.jpg|JPEG|8BIM"));
		assertEquals(dir.resolve("a.jpg").toString(), JDBCPlugin.tempString);
		assertEquals("JPEG 8BIM", JDBCPlugin.myTypeString + " " + JDBCPlugin.myCreatorString);
		assertArrayEquals(new byte[]{5, 6, 7}, Files.readAllBytes(dir.resolve("a.jpg")));
		// type and creator left off take their defaults
		assertEquals("0 OK", call(16, "b.bin|PICT"));
		assertEquals("PICT ttxt", JDBCPlugin.myTypeString + " " + JDBCPlugin.myCreatorString);
		assertArrayEquals(new byte[]{5, 6, 7}, Files.readAllBytes(dir.resolve("b.bin")));
		assertEquals("0 EMPTY", call(16, "c.bin"));
		call(3, "SELECT DATA FROM B");
		assertEquals("0 OK", call(16, "c.bin"));
		assertEquals("TEXT ttxt", JDBCPlugin.myTypeString + " " + JDBCPlugin.myCreatorString);
		assertEquals("-700 EXCEPTION No filename specified", call(16, "|"));
	}

	@Test
	void listTablesColumnsAll() {
		call(2, "CREATE VIEW V AS SELECT ID FROM ITEMS");
		assertEquals("0 OK", call(20, "view"));
		List<String> views = rows();
		assertTrue(views.stream().anyMatch(row -> row.contains("|V|")));
		assertTrue(views.stream().noneMatch(row -> row.contains("|ITEMS|")));
		assertEquals("0 OK", call(20, "ITEMS"));
		assertTrue(rows().get(0).contains("|ITEMS|"));
		// an empty argument lists every table
		assertEquals("0 OK", call(20, ""));
		List<String> all = rows();
		assertTrue(all.stream().anyMatch(row -> row.contains("|ITEMS|")));
		assertTrue(all.stream().anyMatch(row -> row.contains("|V|")));
		assertEquals("0 OK", call(21, "ITEMS"));
		assertEquals(3, rows().size());
	}

	@Test
	void queriesFromFileIntoOneExport() throws Exception {
		// the last query has another column count and no ;
		Files.writeString(dir.resolve("q.sql"), "SELECT ID FROM ITEMS ORDER BY ID;\nSELECT NAME, PRICE\nFROM ITEMS WHERE ID = 1");
		assertEquals("0 OK", call(23, "q.sql|out.txt"));
		assertEquals(dir.resolve("out.txt").toString(), JDBCPlugin.tempString);
		assertEquals("1\r2\rapple\t1.50\r", Files.readString(dir.resolve("out.txt")));
		assertEquals("-132 EXCEPTION Error opening input file " + dir + "/nope.sql", call(23, "nope.sql|out.txt"));
	}

	@Test
	void transactions() {
		assertEquals("-500 EXCEPTION Can not rollback, autocommit is on", call(24, "ROLLBACK"));
		assertEquals("-500 EXCEPTION Wrong parameter supplied", call(24, "SAVE"));
		assertEquals("0 OK", call(24, "autocommit_off"));
		call(2, "DELETE FROM ITEMS WHERE ID = 1");
		assertEquals("0 OK", call(24, "ROLLBACK"));
		call(2, "DELETE FROM ITEMS WHERE ID = 2");
		assertEquals("0 OK", call(24, "COMMIT"));
		call(24, "ROLLBACK");
		assertEquals("0 1", call(6, "SELECT ID FROM ITEMS|R"));
	}

	@Test
	void columnInfoKeepsValueCursor() {
		assertEquals("-115 EXCEPTION No result set available", call(28, ""));
		call(3, "SELECT ID, NAME, PRICE FROM ITEMS ORDER BY ID");
		assertEquals("0 ID INTEGER(32)|NAME CHARACTER VARYING(20)|PRICE DECIMAL(8,2)", call(28, ""));
		assertEquals("0 1", call(5, ""));
		assertEquals("0 apple", call(5, ""));
	}

	@Test
	void pathsAndUserFolder() throws Exception {
		assertEquals("0 file://" + dir + "/x.txt", call(29, dir + "/x.txt"));
		assertEquals("-200 EXCEPTION File not selected", call(29, ""));
		assertEquals("-200 EXCEPTION Wrong path specified: /no/such/folder", call(30, "/no/such/folder"));
		assertEquals("-200 EXCEPTION No path specified", call(30, ""));
		Path sub = Files.createDirectory(dir.resolve("sub"));
		Files.writeString(sub.resolve("f.txt"), "x");
		assertEquals("0 OK", call(30, "file://" + sub.resolve("f.txt")));
		assertEquals("0 OK", call(14, "f.txt"));
		assertEquals("0 ", call(-10, ""));
		assertEquals(System.getProperty("user.home") + "/Documents/", JDBCPlugin.userPath);
	}

	@Test
	void popupPicksRow() throws Exception {
		assertEquals("-601 EXCEPTION Query must at least have 2 columns (value,text) in result", call(31, "SELECT ID FROM ITEMS"));
		Thread host = Thread.currentThread();
		new Thread(() -> answerPopup(host, 1)).start();
		assertEquals("0 2", call(31, "SELECT ID, NAME FROM ITEMS ORDER BY ID"));
		new Thread(() -> answerPopup(host, -1)).start();
		assertEquals("0 ", call(31, "SELECT ID, NAME FROM ITEMS ORDER BY ID"));
	}

	/**
	 * Waits until the popup shows and the host thread waits in it, then picks the row and presses
	 * OK, or closes the window when row < 0.
	 */
	static void answerPopup(Thread host, int row) {
		try {
			while (JDBCPlugin.popup == null || !JDBCPlugin.popup.isShowing() || host.getState() != Thread.State.WAITING) {
				Thread.sleep(50);
			}
			PopupDialog popup = JDBCPlugin.popup;
			SwingUtilities.invokeAndWait(() -> {
				if (row < 0) {
					popup.dispatchEvent(new WindowEvent(popup, WindowEvent.WINDOW_CLOSING));
				} else {
					find(popup.getContentPane(), JList.class).setSelectedIndex(row);
					popup.getRootPane().getDefaultButton().doClick();
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
