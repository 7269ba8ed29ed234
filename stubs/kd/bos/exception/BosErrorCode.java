package kd.bos.exception;

/** Stand-in for the platform. */
public class BosErrorCode {

	public static final String deleteFailed = "deleteFailed";
}
