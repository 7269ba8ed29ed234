package kd.bos.servicehelper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;

/** Stand-in for the platform: deletes rows of the entity's table. */
public class BusinessDataServiceHelper {

	public static void delete(MainEntityType type, Object[] ids) {
		for (Object id : ids) {
			DB.execute(DBRoute.meta, "delete from " + type.getName() + " where id = ?", new Object[] { id });
		}
	}
}
