package kd.bos.dataentity.resource;

/** Stand-in for the platform: the text as given. */
public class ResManager {

	public static String loadKDString(String text, String key, String module, Object... args) {
		return text;
	}
}
