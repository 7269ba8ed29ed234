package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.db.DB;

/** Stand-in for the platform: a transaction on the stand-in database's connection. */
public class TXHandle implements AutoCloseable {

	private boolean rollback;

	/**
	 * Each handle starts its own transaction here, so closing an inner one also ends an outer one.
	 */
	TXHandle() {
		try {
			DB.connection().setAutoCommit(false);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		try {
			if (rollback) {
				DB.connection().rollback();
			} else {
				DB.connection().commit();
			}
			DB.connection().setAutoCommit(true);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
