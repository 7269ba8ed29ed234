package kd.bos.servicehelper;

import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform: SQL on the table named after the entity. */
public class QueryServiceHelper {

	public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
		StringBuilder sql = new StringBuilder("select " + fields + " from " + entityName + " where 1 = 1");
		Object[] params = new Object[filters.length];
		for (int i = 0; i < filters.length; i++) {
			sql.append(" and ").append(filters[i].toSql());
			params[i] = filters[i].getValue();
		}
		return DB.query(DBRoute.meta, sql.toString(), params, rs -> {
			if (!rs.next()) {
				return null;
			}
			Map<String, Object> values = new HashMap<>();
			ResultSetMetaData columns = rs.getMetaData();
			for (int i = 1; i <= columns.getColumnCount(); i++) {
				values.put(columns.getColumnLabel(i).toLowerCase(), rs.getObject(i));
			}
			return new DynamicObject(values);
		});
	}

	public static boolean exists(String entityName, Object id) {
		return DB.query(DBRoute.meta, "select 1 from " + entityName + " where id = ?", new Object[] { id },
				rs -> rs.next());
	}
}
