/*
 * Connectivity check run from main: it reports on the console whether the driver class loads and
 * whether a connection opens, then closes that connection at once.
 */
package com.evdelix.se.ui;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Loads the Derby network client driver and opens a connection to the stats database.
 */
public class JavaDBTester {

	public void test (){
		 String driver = "org.apache.derby.jdbc.ClientDriver";
		 String dbName = "orderlystats"; 
		 // The host comes from the derby.host system property, falling back to a fixed default,
		 // and create=true makes Derby create the database on first connect.
		 String connectionURL = "jdbc:derby://" + System.getProperty("derby.host", "192.168.0.5") + ":1527/" + dbName + ";create=true";
		 		     
		 Connection conn = null;
		 String printLine = "  __________________________________________________";
		 
		 String createString =
		         "CREATE TABLE WISH_LIST " +
		         " (WISH_ID INT NOT NULL " +
		            "GENERATED ALWAYS AS IDENTITY " +
		            "   CONSTRAINT WISH_PK PRIMARY KEY," +
		         "  ENTRY_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
		         "  WISH_ITEM VARCHAR(32) NOT NULL) ";
		 
		 // A missing driver class is only reported, so execution still goes on to the connection
		 // attempt.
		 try {
		         Class.forName(driver);
		         System.out.println(driver + " loaded. ");
		     } catch (ClassNotFoundException e) {
		    	 System.err.print("ClassNotFoundException: ");
		    	 System.err.println(e.getMessage());
		    	 System.out.println("\n    >>> Please check your CLASSPATH variable   <<<\n");
		     }
		     
		     // connect
		     
		     try {
		         // Null user and password are passed, so no credentials are supplied.
		         conn = DriverManager.getConnection(connectionURL,null,null);
		         System.out.println("Connected to database " + dbName);
		     } catch (SQLException e) {
				e.printStackTrace();
			} finally {
				// conn stays null when getConnection throws, which is why the close is guarded.
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		JavaDBTester tester = new JavaDBTester();
		tester.test();

	}

}
