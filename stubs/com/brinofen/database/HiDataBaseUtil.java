// Stand-in for the brinofen platform's database util over JDBC. The JDBC URL is the system property
// prt.db.url; by default an H2 file database under target/ whose schema is created on connect.
package com.brinofen.database;

import com.brinofen.exception.HiException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HiDataBaseUtil {
	public static final String DEFAULT_URL = "jdbc:h2:./target/prt;NON_KEYWORDS=KEY;AUTO_SERVER=TRUE;"
			+ "INIT=RUNSCRIPT FROM 'classpath:sql/PTSTFEIXINKEY.sql'";
	private final Connection conn;

	public HiDataBaseUtil() throws HiException {
		try {
			conn = DriverManager.getConnection(System.getProperty("prt.db.url", DEFAULT_URL));
		} catch (SQLException e) {
			throw error(e);
		}
	}

	/** Each row as a HashMap from upper-case column name to its value as text. */
	public List<HashMap> execQuery(String sql) throws HiException {
		List<HashMap> rows = new ArrayList<HashMap>();
		try (PreparedStatement st = conn.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i).toUpperCase(), rs.getString(i));
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			throw error(e);
		}
		return rows;
	}

	public int execUpdateBind(String sql, String[] values) throws HiException {
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				st.setString(i + 1, values[i]);
			}
			return st.executeUpdate();
		} catch (SQLException e) {
			throw error(e);
		}
	}

	public void commit() throws HiException {
		try {
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (SQLException e) {
			throw error(e);
		}
	}

	public void close() {
		try {
			conn.close();
		} catch (SQLException e) {
			// already closed
		}
	}

	private static HiException error(SQLException e) {
		HiException ex = new HiException("SQL", e.getMessage());
		ex.initCause(e);
		return ex;
	}
}
