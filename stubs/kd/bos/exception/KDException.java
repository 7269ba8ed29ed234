package kd.bos.exception;

/** Stand-in for the platform. */
public class KDException extends RuntimeException {

	public KDException(String code, String message) {
		super(code + ": " + message);
	}
}
