package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-in for the platform's database: one H2 connection (URL from the system property
 * stubs.db.url, in memory by default), its tables made by schema.sql.
 */
public class DB {

	private static Connection connection;

	public static synchronized Connection connection() {
		try {
			if (connection == null) {
				connection = DriverManager.getConnection(System.getProperty("stubs.db.url",
						"jdbc:h2:mem:stubs;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'"));
			}
			return connection;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The route is ignored in this stub: every call runs on one shared H2 connection, whereas the
	 * platform picks the database by route.
	 */
	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (PreparedStatement statement = prepare(sql, params)) {
			return handler.handle(statement.executeQuery());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static int execute(DBRoute route, String sql, Object[] params) {
		try (PreparedStatement statement = prepare(sql, params)) {
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement statement = connection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}
}
