package kd.bos.health.repair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.health.svn.HealthSVNUtils;
import kd.bos.metadata.dao.MetadataDao;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

import example.HealthExample;
import example.HealthExample.FieldRepair;

public class AbstractMetadaRepairTest {

	/**
	 * A new temporary directory for each test, so each test gets its own empty repository.
	 */
	@TempDir
	File dir;
	String app;
	Map<String, Object> data;
	FieldRepair repair = new FieldRepair("field2");

	@BeforeEach
	public void setUp() throws Exception {
		app = HealthExample.createRepository(dir);
		// Clears any working copy that another test left under the shared local path for
		// repairapp.
		SVNFileUtil.deleteAll(new File(HealthSVNUtils.metaDataLocalPath, "repairapp"), true);
		JSONObject login = new JSONObject();
		login.put("svnpath", app);
		login.put("username", "dev");
		// Encoded because repairData decodes it, matching what the login dialog returns.
		login.put("password", Encrypters.encode("secret"));
		data = HealthExample.repairData(login, "rf1", "repairapp");
		HealthExample.saveForm("rf1", "repair_form", "field1", "field2");
	}

	@Test
	public void repairChecksInTheFormWithoutTheField() throws Exception {
		repair.repair(data);
		// Removing field2 from both form and entity leaves one field1 line for each.
		assertEquals("field1\nfield1\n", HealthExample.read(app, "metadata/repair_form.dym"));
	}

	@Test
	public void removeMetadataChecksInTheDeleteScript() throws Exception {
		// removeMetadata needs the working copy, so the folder is checked out first.
		repair.checkOutFolder(data);
		repair.removeMetadata("repair_form", "repairapp", null, data);
		assertEquals(HealthSVNUtils.createRemoveSql("repair_form", "rf1"),
				HealthExample.read(app, "preinsdata/delete_repair_form.sql"));
	}

	@Test
	public void aPathNotInTheRepositoryFailsTheRepairAndTheScript() throws Exception {
		IFormView view = new IFormView();
		data.put("view", view);
		repair.checkOutFolder(data);
		// The path is broken only after checkout, so the failure comes from the steps that use
		// svnpath.
		data.put("svnpath", app + "/missing");
		repair.repair(data);
		// Errors go to the view in data rather than to an exception, and shown prints as a list.
		assertEquals("[svn: E204900: svn路径出错]", view.shown.toString());
		assertFalse(repair.removeMetadata("repair_form", "repairapp", view, data));
	}

	@Test
	public void removeSVNmetadataDeletesTheFormFiles() throws Exception {
		repair.repair(data);
		repair.removeSVNmetadata(data);
		assertNull(HealthExample.read(app, "metadata/repair_form.dym"));
	}

	private int count(String sql, String id) {
		return DB.query(DBRoute.meta, sql, new Object[] { id }, rs -> rs.next() ? rs.getInt(1) : 0);
	}

	@Test
	public void deleteMetadataDeletesTheFormAndRebuildsItsMaster() {
		DB.execute(DBRoute.meta, "merge into T_META_FORMDESIGN (FID, FMASTERID, FTYPE) values ('dm', null, '1'), "
				+ "('dx', 'dm', '2')", new Object[0]);
		DB.execute(DBRoute.meta, "merge into bos_devportal_unitrelform (id, form) values ('dxrel', 'dx')", new Object[0]);
		// dx is an extension (type 2) of master dm, so deleting dx rebuilds dm.
		repair.deleteMetadata("dx");
		assertEquals(0, count("select count(*) from bos_devportal_unitrelform where form = ?", "dx"));
		assertEquals(0, count("select count(*) from T_META_FORMDESIGN where FID = ?", "dx"));
		assertTrue(MetadataDao.REBUILT.contains("dm"));
	}

	@Test
	public void deleteMetadataKeepsAFormWithDependants() {
		DB.execute(DBRoute.meta, "merge into T_META_FORMDESIGN (FID, FPARENTID, FTYPE) values ('dp', null, '1'), "
				+ "('dc', 'dp', '1')", new Object[0]);
		DB.execute(DBRoute.meta, "merge into bos_devportal_unitrelform (id, form) values ('dprel', 'dp')", new Object[0]);
		// dc names dp as its parent, so deleting dp throws, and the checks below show that neither
		// the unit relation nor the form row was removed.
		assertThrows(KDException.class, () -> repair.deleteMetadata("dp"));
		assertEquals(1, count("select count(*) from bos_devportal_unitrelform where form = ?", "dp"));
		assertEquals(1, count("select count(*) from T_META_FORMDESIGN where FID = ?", "dp"));
	}
}
