package kd.bos.dataentity.utils;

/** Stand-in for the platform. */
public class StringUtils {

	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}
}
