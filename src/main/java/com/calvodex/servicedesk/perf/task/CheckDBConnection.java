/*
 * Checks database reachability and latency from a settings file. The constructor reads driver, URL
 * and credentials from conf/database_params.conf under the service desk root directory, and
 * decrypts the password. run() opens one JDBC connection and then loops without end, sending a
 * trivial select roughly every three seconds. It logs a warning whenever a probe reaches the
 * latency threshold. main starts this work on its own thread.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckDBConnection implements Runnable {

	/**
	 * Probes whose wall-clock time, covering statement creation, execution and closing, reaches
	 * this many milliseconds are logged as warnings.
	 */
	final static int CONNECTION_THRESHOLD = 100;
	/**
	 * Probes per pass of the inner loop; since the outer loop never ends, this only sets the range
	 * of i, from 19 down to 0.
	 */
	final static int CONNECTION_ATTEMPT_COUNT = 20;
	private Logger logger = Logger.getLogger("CheckDBConnection");
	private String username;
	private String password;
	private String driver;
	private String connectionURL;

	/**
	 * A failure to load the file is logged, and the four settings are then left null.
	 */
	public CheckDBConnection() {

		Properties dbProps = new Properties();
		String rootDir = SDDataManager.getInstance().getRootDir();
		String dbParamConfFilePath = rootDir + File.separator + "conf" + File.separator + "database_params.conf";
		FileInputStream fileIS = null;
		try {
			fileIS = new FileInputStream(new File(dbParamConfFilePath));
			dbProps.load(fileIS);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to load properties  ", e);
		} finally {
			if (fileIS != null) {
				try {
					fileIS.close();
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Failed to close file stream ", e);
				}
			}
		}
		this.username = dbProps.getProperty("username");
		this.password = dbProps.getProperty("password");
		try {
			// Must run before the decrypt call below so that CryptoUtil uses the AES-256
			// implementation for the stored password.
			CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
		} catch (Exception e1) {
			logger.log(Level.SEVERE, "Failed to set cryptoUtil encrypt instance ", e1);
		}
		this.password = CryptoUtil.decrypt(password);
		this.driver = dbProps.getProperty("drivername");
		this.connectionURL = dbProps.getProperty("url");
	}

	@Override
	public void run() {
		long t1 = 0L, t2 = 0L;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			// Loads the driver class by name so DriverManager can find it; a missing class goes to
			// the ClassNotFoundException handler.
			Class.forName(this.driver);
			conn = DriverManager.getConnection(this.connectionURL, this.username, this.password);
			logger.log(Level.INFO,
					"Check DB Connection Starts. Latency Threshold configured:  {0} ms. (WARNING will be logged in case of latency.)",
					CONNECTION_THRESHOLD);
			while (true) {
				// Run a trivial probe query and warn when it takes longer than the threshold
				for (int i = CONNECTION_ATTEMPT_COUNT; i-- > 0;) {
					t1 = System.currentTimeMillis();
					try {
						stmt = conn.createStatement();
						rs = stmt.executeQuery("select " + i);
					} catch (Exception e) {
						e.printStackTrace();
						logger.log(Level.SEVERE,
								"Failure while executing test query in database. Exception thrown "
										+ "while creating and executing the statement.");
					} finally {
						if (rs != null) {
							try {
								rs.close();
							} catch (Exception e) {
								logger.log(Level.SEVERE, e.getMessage(), e);
							}
						}
						if (stmt != null) {
							try {
								stmt.close();
							} catch (Exception e) {
								logger.log(Level.SEVERE, e.getMessage(), e);
							}
						}
					}

					// For example, t1=1000 and t2=1120 give 120 ms, which is at least 100, so a
					// warning is logged.
					t2 = System.currentTimeMillis();
					if ((t2 - t1) >= CONNECTION_THRESHOLD) {
						logger.log(Level.WARNING,
								"Execution duration indicates slow connection/latency. "
										+ "Took {0} milliseconds to recover. Kindly recheck your network connection with DB server.",
								(t2 - t1));
					}
					try {
						// Sleeping after t2 keeps the pause out of the measured latency; an
						// interruption is logged and probing continues.
						Thread.sleep(3000);
					} catch (Exception e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
					}
				}

			}

		} catch (ClassNotFoundException e1) {
			logger.log(Level.SEVERE,
					"Either the Driver {0} class is not found, or the URL is incorrect. Please check the driver name and URL in your DB param configuration file. ",
					this.driver);
			logger.log(Level.SEVERE, e1.getMessage(), e1);
		} catch (SQLException e2) {
			logger.log(Level.SEVERE, "Data Access Exception foreseen. Could not get connection with DB. ", e2);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
		// Reached only after an exception ends setup or the loop, since the loop has no break.
		logger.log(Level.INFO, "Check DB Connection Ends");
	}

	public static void main(String[] args) {
		CheckDBConnection cdc = new CheckDBConnection();
		Thread t1 = new Thread(cdc);
		t1.start();
	}
}
