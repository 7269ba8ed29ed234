/*
 * Tests HealthSVNUtils directly against a fresh repository for each test. setUp registers app
 * svnapp, ties form svn_form to it so getSVNUrl can find the path, and saves the form with field1.
 * checkIn commits the form's .dym file from a separate working copy. The tests read the repository
 * back, delete through it and write a delete script.
 */
package kd.bos.health.svn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.HealthExample;

public class HealthSVNUtilsTest {

	@TempDir
	File dir;
	String svnPath;
	String localPath;
	JSONObject svnMsg = new JSONObject();

	@BeforeEach
	public void setUp() throws Exception {
		String app = HealthExample.createRepository(new File(dir, "repo"));
		DB.execute(DBRoute.meta, "merge into T_META_BIZAPP (FID, FSVNPATH) values ('svnapp', ?)", new Object[] { app });
		// FBIZAPPID links svn_form to svnapp, and getSVNUrl resolves the form number to that app's
		// path through this row.
		DB.execute(DBRoute.meta, "merge into T_META_FORMDESIGN (FID, FNUMBER, FBIZAPPID) values ('svnf1', 'svn_form', 'svnapp')",
				new Object[0]);
		svnPath = HealthSVNUtils.getSVNUrl("svn_form");
		// The working copy sits apart from the repository directory, under the same temporary
		// folder.
		localPath = new File(dir, "wc").getPath();
		svnMsg.put("username", "dev");
		// commit takes the password encoded, while deleteMeta below takes it plain.
		svnMsg.put("password", Encrypters.encode("secret"));
		HealthExample.saveForm("svnf1", "svn_form", "field1");
	}

	private JSONObject checkIn() {
		List<String> files = Collections.singletonList(HealthSVNUtils.getMetaXmlPath("svn_form.dym", localPath));
		return HealthSVNUtils.commit(svnPath, svnMsg, "svnf1", files, "check in", localPath);
	}

	@Test
	public void commitChecksTheFormFileInThenFindsNoChange() throws Exception {
		JSONObject first = checkIn();
		assertFalse(first.containsKey("ERROR") || first.containsKey("CONFLICT"), first.toString());
		// One form control and one entity item, each field1, give two lines.
		assertEquals("field1\nfield1\n", HealthExample.read(svnPath, "metadata/svn_form.dym"));
		// Committing again with nothing changed reports CONFLICT instead of succeeding.
		assertTrue(checkIn().containsKey("CONFLICT"));
	}

	@Test
	public void pathNotInTheRepositoryFailsTheLogin() {
		JSONObject checkMsg = new JSONObject();
		assertNull(HealthSVNUtils.getClientManager(svnPath + "/missing", svnMsg, checkMsg));
		assertEquals("svn: E204900: svn路径出错", checkMsg.get("error"));
	}

	@Test
	public void deleteMetaRemovesTheFileOrTellsWhyNot() throws Exception {
		checkIn();
		List<String> urls = Collections.singletonList(svnPath + "/metadata/svn_form.dym");
		assertEquals("success", HealthSVNUtils.deleteMeta(svnPath, "dev", "secret", urls, "delete").get("result"));
		assertNull(HealthExample.read(svnPath, "metadata/svn_form.dym"));
		String fail = (String) HealthSVNUtils.deleteMeta(svnPath, "dev", "secret", urls, "delete").get("fail");
		// A second delete of the same URL fails, and the message keeps the SVN error code after
		// its fixed prefix.
		assertTrue(fail.startsWith("svn上未删除，原因：svn: E160013"), fail);
	}

	@Test
	public void saveFileWritesTheDeleteScript() throws Exception {
		String sql = HealthSVNUtils.createRemoveSql("svn_form", "svnf1");
		// The name is given without an extension, and saveFile adds .sql.
		HealthSVNUtils.saveFile(sql, "delete_svn_form", dir.getPath());
		assertEquals(sql, new String(Files.readAllBytes(new File(dir, "delete_svn_form.sql").toPath()),
				StandardCharsets.UTF_8));
	}
}
