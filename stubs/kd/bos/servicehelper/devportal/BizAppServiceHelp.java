package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in for the platform: reads the stand-in database. */
public class BizAppServiceHelp {

	public static String getAppIdByFormNum(String formNumber) {
		return queryString("select FBIZAPPID from T_META_FORMDESIGN where FNUMBER = ?", formNumber);
	}

	public static String getSVNPathByAppId(String appId) {
		return queryString("select FSVNPATH from T_META_BIZAPP where FID = ?", appId);
	}

	private static String queryString(String sql, String param) {
		return DB.query(DBRoute.meta, sql, new Object[] { param }, rs -> rs.next() ? rs.getString(1) : null);
	}
}
