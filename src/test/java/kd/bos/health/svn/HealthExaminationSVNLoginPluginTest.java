/*
 * Drives the SVN login plug-in through HealthExample.openLogin and click against one repository
 * that all tests share. Two apps are registered: loginapp at the repository's app path and badapp
 * at a path not in it. Each test checks what the view recorded: the tips, the returned data and
 * whether it closed.
 */
package kd.bos.health.svn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Arrays;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.HealthExample;

public class HealthExaminationSVNLoginPluginTest {

	@TempDir
	static File dir;
	static String app;

	@BeforeAll
	public static void setUp() throws Exception {
		app = HealthExample.createRepository(dir);
		DB.execute(DBRoute.meta, "merge into T_META_BIZAPP (FID, FSVNPATH) values ('loginapp', ?), ('badapp', ?)",
				new Object[] { app, app + "/missing" });
	}

	/**
	 * Fills every field the dialog reads and then clicks the given button; only the app, username
	 * and button vary between tests.
	 */
	private IFormView login(String bizAppId, String username, String button) {
		HealthExaminationSVNLoginPlugin plugin = HealthExample.openLogin(bizAppId);
		plugin.getModel().setValue("username", username);
		plugin.getModel().setValue("password", "secret");
		plugin.getModel().setValue("annotation", "fix");
		plugin.getModel().setValue("issave", Boolean.TRUE);
		HealthExample.click(plugin, button);
		return plugin.getView();
	}

	@Test
	public void blankUserNameShowsItsTip() {
		IFormView view = login("loginapp", " ", "btnok");
		assertEquals(Arrays.asList("用户名不能为空"), view.shown);
		assertNull(view.returnedData);
		assertFalse(view.closed);
	}

	@Test
	public void goodLoginIsReturnedAndCloses() {
		IFormView view = login("loginapp", "dev", "btnok");
		JSONObject data = (JSONObject) view.returnedData;
		assertEquals("dev", data.get("username"));
		// The password comes back encoded, not as it was typed.
		assertEquals("c2VjcmV0", data.get("password"));
		assertEquals("fix", data.get("annotation"));
		assertEquals(Boolean.TRUE, data.get("issave"));
		assertEquals("metadata", data.get("capName"));
		// svnpath is the one stored for loginapp, not anything typed into the dialog.
		assertEquals(app, data.get("svnpath"));
		assertTrue(view.closed);
	}

	@Test
	public void pathNotInTheRepositoryShowsTheError() {
		IFormView view = login("badapp", "dev", "btnok");
		assertEquals(Arrays.asList("svn: E204900: svn路径出错"), view.shown);
		assertFalse(view.closed);
	}

	@Test
	public void cancelCloses() {
		// Cancel closes the dialog even with valid input.
		assertTrue(login("loginapp", "dev", "btncancel").closed);
	}
}
