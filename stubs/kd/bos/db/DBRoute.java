package kd.bos.db;

/** Stand-in for the platform: every route leads to the one stand-in database. */
public class DBRoute {

	public static final DBRoute meta = new DBRoute();
}
