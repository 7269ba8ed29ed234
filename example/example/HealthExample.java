package example;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.health.repair.AbstractMetadaRepair;
import kd.bos.health.svn.HealthExaminationSVNLoginPlugin;
import kd.bos.health.svn.HealthSVNUtils;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * Plays the platform's part: creates a local SVN repository for an app, opens the SVN login dialog on
 * it, then repairs, checks in and deletes a form's metadata with that login, and prints what each step
 * left.
 */
public class HealthExample {

	/**
	 * A repair that removes one field from the form.
	 */
	public static class FieldRepair extends AbstractMetadaRepair {

		/**
		 * The id removed; saveForm adds each field id both as a form control and as an entity
		 * item, and the repair test shows both gone after repair.
		 */
		private final String fieldId;

		public FieldRepair(String fieldId) {
			this.fieldId = fieldId;
		}

		@Override
		public void repair(Map<String, Object> data) {
			// Checks out before prepareRepair loads the metadata and commits only after
			// removeItem, so the check-in carries the removal; with a path not in the repository
			// nothing is thrown and the error goes to the view stored in data under "view", as
			// aPathNotInTheRepositoryFailsTheRepairAndTheScript checks.
			checkOutFolder(data);
			AbstractMetadata[] metas = prepareRepair(data);
			removeItem(metas, fieldId);
			commit(data, metas);
		}
	}

	public static void main(String[] args) throws Exception {
		// createRepository wipes target/example/repo first, so every run starts from an empty
		// repository holding only app/metadata and app/preinsdata.
		String app = createRepository(new File("target/example/repo"));
		System.out.println("repository: " + app);
		// 为应用登记svn路径
		DB.execute(DBRoute.meta, "merge into T_META_BIZAPP (FID, FSVNPATH) values ('exampleapp', ?)",
				new Object[] { app });
		// Comes after the path is registered, because the login's svnpath is the T_META_BIZAPP
		// value for the bizappid, as goodLoginIsReturnedAndCloses checks.
		HealthExaminationSVNLoginPlugin login = openLogin("exampleapp");
		IFormView view = login.getView();
		view.getModel().setValue("username", "dev");
		view.getModel().setValue("password", "secret");
		view.getModel().setValue("annotation", "health repair");
		view.getModel().setValue("issave", Boolean.TRUE);
		// Does nothing unless the plug-in registered btnok; a blank username or a path not in the
		// repository leaves the view open with a tip instead of closing it.
		click(login, "btnok");
		// On success returnedData is a JSONObject with username, the encoded password, annotation,
		// issave, capName and svnpath; otherwise shown holds the tips and prints as a list such as
		// [用户名不能为空].
		System.out.println(view.closed ? "login returned: " + view.returnedData : "tip: " + view.shown);
		if (!view.closed) {
			return;
		}
		// 一个扩展表单（类型2）及其主表单
		SVNFileUtil.deleteAll(new File(HealthSVNUtils.metaDataLocalPath, "exampleapp"), true);
		// repairData decodes the password that the dialog returned encoded, so the repair gets the
		// typed one.
		Map<String, Object> data = repairData((JSONObject) view.returnedData, "exf1", "exampleapp");
		// Form and entity both hold field1 and field2, and the form file built from them lists the
		// form's ids and then the entity's, one per line.
		saveForm("exf1", "example_form", "field1", "field2");
		// FNUMBER example_form matches the number saved above; exf1 names exmaster as both master
		// and parent, and that master is what deleteMetadata later rebuilds.
		DB.execute(DBRoute.meta, "merge into T_META_FORMDESIGN (FID, FNUMBER, FMASTERID, FPARENTID, FTYPE) values "
				+ "('exmaster', 'example_master', null, null, '1'), ('exf1', 'example_form', 'exmaster', 'exmaster', '2')",
				new Object[0]);
		// Gives deleteMetadata a unit relation for exf1 to remove, so the count printed at the end
		// reads 0.
		DB.execute(DBRoute.meta, "merge into bos_devportal_unitrelform (id, form) values ('exrel', 'exf1')", new Object[0]);

		new FieldRepair("field2").repair(data);
		// Worked example: dropping field2 from field1, field2 in both form and entity leaves
		// field1\nfield1\n, the same text that repairChecksInTheFormWithoutTheField asserts.
		System.out.println("repaired metadata/example_form.dym:\n" + read(app, "metadata/example_form.dym"));
		// Uses the working copy that repair checked out above, since its own test calls
		// checkOutFolder first; it checks in preinsdata/delete_example_form.sql holding
		// createRemoveSql's text for the form.
		new FieldRepair("field2").removeMetadata("example_form", "exampleapp", null, data);
		System.out.println("preinsdata/delete_example_form.sql:\n" + read(app, "preinsdata/delete_example_form.sql"));
		new FieldRepair("field2").removeSVNmetadata(data);
		// read gives null once the form file is gone from HEAD, so this line prints null.
		System.out.println("after removeSVNmetadata, metadata/example_form.dym: " + read(app, "metadata/example_form.dym"));
		// No row names exf1 in FPARENTID, so the delete goes ahead; a form with such a dependant
		// throws KDException and keeps its rows, as deleteMetadataKeepsAFormWithDependants shows.
		new FieldRepair("field2").deleteMetadata("exf1");
		// group_concat lists the form ids still in T_META_FORMDESIGN; on a fresh database that
		// leaves exmaster alone.
		System.out.println("after deleteMetadata, forms left: " + DB.query(DBRoute.meta,
				"select group_concat(FID) from T_META_FORMDESIGN", new Object[0], rs -> rs.next() ? rs.getString(1) : null)
				+ "; unit relations left: " + DB.query(DBRoute.meta, "select count(*) from bos_devportal_unitrelform",
						new Object[0], rs -> rs.next() ? rs.getInt(1) : null)
				+ "; runtime metadata rebuilt: " + MetadataDao.REBUILT);
	}

	/**
	 * The data of a repair, from the login that the dialog returned (its password is encoded).
	 */
	public static Map<String, Object> repairData(JSONObject login, String formId, String appNumber) {
		// The wrong-path test adds a "view" entry for errors to this map; main's data has none.
		Map<String, Object> data = new HashMap<>();
		data.put("id", formId);
		data.put("appnumber", appNumber);
		data.put("svnpath", login.getString("svnpath"));
		data.put("username", login.getString("username"));
		data.put("password", Encrypters.decode(login.getString("password")));
		data.put("annotation", login.getString("annotation"));
		return data;
	}

	/**
	 * Saves a form and its entity, each with the given fields.
	 */
	public static void saveForm(String formId, String number, String... fieldIds) {
		// Form and entity share formId; the writer keeps them apart by category, and the form file
		// is built from both.
		FormMetadata form = new FormMetadata(formId, number);
		EntityMetadata entity = new EntityMetadata(formId);
		for (String fieldId : fieldIds) {
			form.getItems().add(new ControlAp<Object>(fieldId));
			entity.getItems().add(new EntityItem<Object>(fieldId));
		}
		new MetadataWriter("BillFormModel").save(new AbstractMetadata[] { form, entity });
	}

	/**
	 * A file of the repository at HEAD, path relative to svnPath; null when there is none.
	 */
	public static String read(String svnPath, String path) throws SVNException {
		SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(svnPath));
		// Revision -1 asks SVNKit for HEAD; a missing path or a directory gives null instead of an
		// exception.
		if (repository.checkPath(path, -1) != SVNNodeKind.FILE) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		repository.getFile(path, -1, null, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * A fresh file:// repository in dir holding app/metadata and app/preinsdata; returns the URL of app.
	 */
	public static String createRepository(File dir) throws SVNException {
		HealthSVNUtils.setupLibrary();
		// Removing the directory first lets createLocalRepository start clean when the code runs
		// again.
		SVNFileUtil.deleteAll(dir, true);
		SVNURL root = SVNRepositoryFactory.createLocalRepository(dir, true, true);
		SVNURL app = root.appendPath("app", false);
		// One commit with the message init makes app and both folders, and makeParents true is
		// what creates app itself.
		SVNClientManager.newInstance().getCommitClient().doMkDir(
				new SVNURL[] { app.appendPath("metadata", false), app.appendPath("preinsdata", false) }, "init", null,
				true);
		return app.toString();
	}

	/**
	 * Opens the SVN login dialog from the app's form, as the host does.
	 */
	public static HealthExaminationSVNLoginPlugin openLogin(String bizAppId) {
		IFormView view = new IFormView();
		// capName comes back unchanged in the returned login, as the plug-in test checks for
		// metadata.
		view.getFormShowParameter().setCustomParam("bizappid", bizAppId);
		view.getFormShowParameter().setCustomParam("capName", "metadata");
		HealthExaminationSVNLoginPlugin plugin = new HealthExaminationSVNLoginPlugin();
		// The view is set before the hooks run, because getModel reads through it.
		plugin.setView(view);
		plugin.registerListener(new EventObject(view));
		plugin.afterCreateNewData(new EventObject(view));
		return plugin;
	}

	/**
	 * A click on a button whose listener the plug-in registered.
	 */
	public static void click(HealthExaminationSVNLoginPlugin plugin, String key) {
		// A key that the plug-in did not register is ignored, as a click on an unwired button
		// would be.
		if (plugin.clickListeners.contains(key)) {
			plugin.click(new EventObject(new Control(key)));
		}
	}
}
