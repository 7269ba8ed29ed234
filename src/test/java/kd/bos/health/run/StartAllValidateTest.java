/*
 * Runs StartAllValidate.main against a local HTTP server and checks the lines it logs to
 * System.err, then checks that a blank argument is rejected by its position.
 */
package kd.bos.health.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import standin.PlatformServer;

public class StartAllValidateTest {

	@Test
	public void logsTheValidationOfTheAppGiven() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = PlatformServer.start(0);
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			StartAllValidate.main(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/", "u1",
					"tenant7", "account9", "myapp" });
		} finally {
			System.setErr(err);
			server.stop(0);
		}
		String out = new String(log.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(out.contains("app myapp: health validation passed"), out);
		assertTrue(out.contains("tenant tenant7, account account9: app myapp checked"), out);
	}

	@Test
	public void emptyArgumentIsNamedByItsPlace() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> StartAllValidate.main(new String[] { "http://127.0.0.1:1/", "u1", " ", "account9", "myapp" }));
		// The blank value is the third argument, the tenant's place, and the message counts from
		// 1.
		assertEquals("第3个参数值为空", e.getMessage());
	}
}
