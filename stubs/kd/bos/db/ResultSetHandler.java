package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in for the platform. */
public interface ResultSetHandler<T> {

	T handle(ResultSet rs) throws Exception;
}
