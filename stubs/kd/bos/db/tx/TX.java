package kd.bos.db.tx;

/** Stand-in for the platform. */
public class TX {

	public static TXHandle required(String name) {
		return new TXHandle();
	}
}
