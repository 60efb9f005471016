/*
 * Tests CheckDBConnection against an in-memory H2 database. Each probe gets a fresh temp root
 * holding conf/database_params.conf and points sd.root.dir at it. A handler on the
 * "CheckDBConnection" logger copies every record into a shared list, which probe() clears, so
 * assertions see only what the latest probe logged. One test runs the probe on a daemon thread and
 * locks the database to slow one pass. The other runs it inline with bad settings and expects a
 * SEVERE record, then the end line.
 */
package com.calvodex.servicedesk.perf.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

public class CheckDBConnectionTest {

	// printf 'secret' | openssl enc -aes-256-cbc -pbkdf2 -a -pass pass:probe-passphrase
	static final String SECRET = "U2ZgzWZgN2/vAFti3H78FS456HA5VWl0O0f1LsIuPot=";
	/**
	 * Encrypted the same way as SECRET, but used only where the probe must log a data access
	 * failure.
	 */
	static final String WRONG = "U2FsdGVkX1/hmZnSiSOeETAWPkCuYd7r+ZByritD4Kk=";
	static final String URL = "jdbc:h2:mem:probe";
	/**
	 * Copy-on-write because the probe thread appends while the test thread streams over the list.
	 */
	static final List<LogRecord> records = new CopyOnWriteArrayList<>();
	static Connection db;

	@BeforeClass
	public static void setUp() throws Exception {
		// held open so that the in-memory database lives
		db = DriverManager.getConnection(URL, "sa", "secret");
		Logger.getLogger("CheckDBConnection").addHandler(new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}
			public void flush() {
			}
			public void close() {
			}
		});
	}

	// driver null: no settings file at all
	static CheckDBConnection probe(String driver, String password) throws Exception {
		records.clear();
		Path root = Files.createTempDirectory("root");
		if (driver != null) {
			Files.createDirectory(root.resolve("conf"));
			Files.write(root.resolve("conf/database_params.conf"),
					List.of("username=sa", "password=" + password, "drivername=" + driver, "url=" + URL));
		}
		// With driver null the root has no conf folder, which must give "Failed to load
		// properties".
		System.setProperty("sd.root.dir", root.toString());
		return new CheckDBConnection();
	}

	static boolean logged(Level level, String start) {
		return records.stream().anyMatch(r -> r.getLevel() == level && r.getMessage().startsWith(start));
	}

	static void await(Level level, String start) throws InterruptedException {
		// Polls every 100 ms, at most 100 times, so a message has about 10 seconds to appear.
		for (int i = 0; i < 100 && !logged(level, start); i++) {
			Thread.sleep(100);
		}
		assertTrue(start, logged(level, start));
	}

	@Test
	public void probesAndWarnsWhenSlow() throws Exception {
		Thread thread = new Thread(probe("org.h2.Driver", SECRET));
		thread.setDaemon(true);
		thread.start();
		await(Level.INFO, "Check DB Connection Starts");
		Thread.sleep(500);
		// only the start line: the first probe logged no SEVERE and no WARNING
		assertEquals(1, records.size());
		// exclusive mode holds up the next probe, 3 seconds on
		db.createStatement().execute("SET EXCLUSIVE 1");
		// Keeps exclusive mode on past the next probe, due 3 seconds later, so that probe blocks
		// until the lock is released.
		Thread.sleep(3500);
		db.createStatement().execute("SET EXCLUSIVE 0");
		await(Level.WARNING, "Execution duration indicates slow connection/latency.");
		// The slow pass must only warn; a live thread shows the probe keeps looping afterwards.
		assertTrue(!logged(Level.SEVERE, "") && thread.isAlive());
	}

	@Test
	public void logsSevereAndEndsOnBadSettings() throws Exception {
		assertFailsWith("org.example.NoDriver", SECRET, "Either the Driver {0} class is not found");
		assertFailsWith("org.h2.Driver", WRONG, "Data Access Exception foreseen.");
		assertFailsWith(null, null, "Failed to load properties");
	}

	static void assertFailsWith(String driver, String password, String severe) throws Exception {
		// Runs on the test thread, so each bad setting must end the loop, which the "Ends" line
		// confirms.
		probe(driver, password).run();
		assertTrue(severe, logged(Level.SEVERE, severe));
		assertTrue(logged(Level.INFO, "Check DB Connection Ends"));
	}
}
