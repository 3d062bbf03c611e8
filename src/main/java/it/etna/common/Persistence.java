/*
 * Runs units of work against a DataSource inside one JDBC transaction. execute borrows a single
 * connection, turns autocommit off, runs each action in order, commits, and returns the last
 * action's result. On the first exception it rolls back, skips the remaining actions and rethrows
 * the exception wrapped in a RuntimeException; the connection is closed in every case. The action
 * factories wrap a Groovy closure, a statement that yields its first generated key, or a query
 * whose rows are copied into maps, and exec, sqlExec and sqlDetachedQuery run a single such
 * action.
 */
package it.etna.common;

import groovy.lang.Closure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class Persistence {
	
	private static Logger logger = Logger.getLogger(Persistence.class);
	
	private DataSource ds;
	
	public Persistence(DataSource ds) {
		super();
		
		this.ds = ds;
		
	}
	
	public DataSource getDataSource() {
		
		return this.ds;
		
	}

	public void setDataSource(DataSource dataSource) {
		
		this.ds = dataSource;
		
	}
	
	public Connection openConnection() throws SQLException {
		
		return this.ds.getConnection();
		
	}
	
	public void closeConnection(Connection connection) throws SQLException {
		
		connection.close();
		
	}
	
	public Object execute(PersistenceAction... actions) {
		
		Exception ex = null;
		Object result = null;
		Connection conn = null;
		try {
			
			conn = this.openConnection();
			// With autocommit off, every action shares one transaction, so the commit below makes
			// all of them visible together.
			conn.setAutoCommit(false);
			
			for (PersistenceAction p : actions) {
				
				// Each action's return value replaces the previous one; for execute(a, b) the
				// caller gets b's result.
				result = p.execute(conn);
				
			}
			
			conn.commit();
			
		}
		catch (Exception e) {
			// The loop sits inside the try, so the first failing action stops the later ones.
			ex = e;
			// Al primo errore, effettuo il roll-back e non vado oltre.
			if (conn != null) {
				try {
					
					conn.rollback();
					
				}
				catch (Exception e2) {
					
					// A rollback failure is only logged, and the original exception is kept as the
					// cause.
					logger.error("Error during rollback of JDBC persistence operation", e2);
					
				}
			}
		}
		finally {
			if (conn != null) {
				try {
					
					this.closeConnection(conn);
					
				}
				catch (Exception e) {
					
					// An exception while closing is also reported; it takes the place of any
					// earlier one as the cause.
					ex = e;
					
				}
			}
		}
		
		if (ex != null) {
			
			throw new RuntimeException("Exception in JDBC persistence operation", ex);
			
		}
		
		return result;
		
	}
	
	public Object exec(Closure closure) {

		return this.execute(this.actionClosure(closure));
		
	}

	public Object sqlExec(final String sqlQuery, final Object... params) { 
		
		return this.execute(this.actionSqlExec(sqlQuery, params));
		
	}

	public PersistenceAction actionSqlExec(final String sqlQuery, final Object... params) { 
		
		return new PersistenceAction() {

			@Override
			public Object execute(Connection connection) throws Exception {
				
				Object result = null;
				// RETURN_GENERATED_KEYS lets an insert report the key the database assigned.
				PreparedStatement stmt = connection.prepareStatement(sqlQuery, Statement.RETURN_GENERATED_KEYS);
				try {
					int i = 1;
					if (params != null) {
						// Parameters bind to placeholders in order, starting at 1; a null array
						// binds nothing.
						for (Object p : params) {
							stmt.setObject(i, p);
							i++;
						}
					}
					stmt.execute();
					ResultSet rKey = stmt.getGeneratedKeys();
					if (rKey.next()) {
						// Returns the first column of the first generated key row as a string, or
						// null when no key was generated, as with an update.
						result = rKey.getString(1);
					}
					rKey.close();
				}
				finally {
					stmt.close();
				}
				return result;
			}
			
		};
		
	}

	public List<Map<String, Object>> sqlDetachedQuery(final String sqlQuery, final Object... params) { 
		
		return (List<Map<String, Object>>) this.execute(this.actionSqlDetachedQuery(sqlQuery, params));
		
	}

	public PersistenceAction actionSqlDetachedQuery(final String sqlQuery, final Object... params) { 
		
		return new PersistenceAction() {

			@Override
			public Object execute(Connection connection) throws Exception {
				
				// Rows are copied into maps, so the result stays usable after the connection is
				// closed.
				Vector<HashMap<String, Object>> rows = new Vector<HashMap<String, Object>>();
				PreparedStatement stmt = connection.prepareStatement(sqlQuery);
				try {
					int i = 1;
					if (params != null) {
						for (Object p : params) {
							stmt.setObject(i, p);
							i++;
						}
					}
					ResultSet rs = stmt.executeQuery();
					ResultSetMetaData rmd = rs.getMetaData();
					int colNum = rmd.getColumnCount();
					while (rs.next()) {
						HashMap<String, Object> detachedRow = new HashMap<String, Object>();
						for (int j = 0; j < colNum; j++) {
							// Column names become the map keys, so duplicate names in the result
							// collapse into a single entry.
							String sName = rmd.getColumnName(j + 1);
							detachedRow.put(sName, rs.getObject(sName));
						}
						rows.addElement(detachedRow);
					}
					rs.close();
				}
				finally {
					stmt.close();
				}
				return rows;
			}
			
		};
		
	}

	public PersistenceAction actionClosure(final Closure closure) {

		return new PersistenceAction() {

			@Override
			public Object execute(Connection connection) throws Exception {
				
				// The closure receives the transaction's connection, and its return value becomes
				// the action result.
				return closure.call(connection);
				
			}
			
		};
		
	}

}
