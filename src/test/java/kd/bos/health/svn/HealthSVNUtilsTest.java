package kd.bos.health.svn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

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
		DB.execute(DBRoute.meta, "merge into T_META_FORMDESIGN (FID, FNUMBER, FBIZAPPID) values ('svnf1', 'svn_form', 'svnapp')",
				new Object[0]);
		svnPath = HealthSVNUtils.getSVNUrl("svn_form");
		localPath = new File(dir, "wc").getPath();
		svnMsg.put("username", "dev");
		svnMsg.put("password", Encrypters.encode("secret"));
		FormMetadata form = new FormMetadata("svnf1", "svn_form");
		form.getItems().add(new ControlAp<Object>("field1"));
		EntityMetadata entity = new EntityMetadata("svnf1");
		entity.getItems().add(new EntityItem<Object>("field1"));
		new MetadataWriter("BillFormModel").save(new AbstractMetadata[] { form, entity });
	}

	private JSONObject checkIn() {
		List<String> files = Collections.singletonList(HealthSVNUtils.getMetaXmlPath("svn_form.dym", localPath));
		return HealthSVNUtils.commit(svnPath, svnMsg, "svnf1", files, "check in", localPath);
	}

	private String read(String path) throws Exception {
		SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(svnPath));
		if (repository.checkPath(path, -1) != SVNNodeKind.FILE) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		repository.getFile(path, -1, null, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void commitChecksTheFormFileInThenFindsNoChange() throws Exception {
		JSONObject first = checkIn();
		assertFalse(first.containsKey("ERROR") || first.containsKey("CONFLICT"), first.toString());
		assertEquals("field1\nfield1\n", read("metadata/svn_form.dym"));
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
		assertNull(read("metadata/svn_form.dym"));
		String fail = (String) HealthSVNUtils.deleteMeta(svnPath, "dev", "secret", urls, "delete").get("fail");
		assertTrue(fail.startsWith("svn上未删除，原因：svn: E160013"), fail);
	}

	@Test
	public void saveFileWritesTheDeleteScript() throws Exception {
		String sql = HealthSVNUtils.createRemoveSql("svn_form", "svnf1");
		HealthSVNUtils.saveFile(sql, "delete_svn_form", dir.getPath());
		assertEquals(sql, new String(Files.readAllBytes(new File(dir, "delete_svn_form.sql").toPath()),
				StandardCharsets.UTF_8));
	}
}
