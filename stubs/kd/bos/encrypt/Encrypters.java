package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Stand-in for the platform's password encoding: Base64 of the UTF-8 bytes. */
public class Encrypters {

	public static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String text) {
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
