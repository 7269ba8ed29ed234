package example;

import java.io.File;
import java.util.EventObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.health.svn.HealthExaminationSVNLoginPlugin;
import kd.bos.health.svn.HealthSVNUtils;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * Plays the platform's part: creates a local SVN repository for an app, opens the SVN login dialog on
 * it and prints what came back.
 */
public class HealthExample {

	public static void main(String[] args) throws Exception {
		String app = createRepository(new File("target/example/repo"));
		System.out.println("repository: " + app);
		// 为应用登记svn路径
		DB.execute(DBRoute.meta, "merge into T_META_BIZAPP (FID, FSVNPATH) values ('exampleapp', ?)",
				new Object[] { app });
		HealthExaminationSVNLoginPlugin login = openLogin("exampleapp");
		IFormView view = login.getView();
		view.getModel().setValue("username", "dev");
		view.getModel().setValue("password", "secret");
		view.getModel().setValue("annotation", "health repair");
		view.getModel().setValue("issave", Boolean.TRUE);
		click(login, "btnok");
		System.out.println(view.closed ? "login returned: " + view.returnedData : "tip: " + view.shown);
	}

	/**
	 * A fresh file:// repository in dir holding app/metadata and app/preinsdata; returns the URL of app.
	 */
	public static String createRepository(File dir) throws SVNException {
		HealthSVNUtils.setupLibrary();
		SVNFileUtil.deleteAll(dir, true);
		SVNURL root = SVNRepositoryFactory.createLocalRepository(dir, true, true);
		SVNURL app = root.appendPath("app", false);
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
		view.getFormShowParameter().setCustomParam("bizappid", bizAppId);
		view.getFormShowParameter().setCustomParam("capName", "metadata");
		HealthExaminationSVNLoginPlugin plugin = new HealthExaminationSVNLoginPlugin();
		plugin.setView(view);
		plugin.registerListener(new EventObject(view));
		plugin.afterCreateNewData(new EventObject(view));
		return plugin;
	}

	/**
	 * A click on a button whose listener the plug-in registered.
	 */
	public static void click(HealthExaminationSVNLoginPlugin plugin, String key) {
		if (plugin.clickListeners.contains(key)) {
			plugin.click(new EventObject(new Control(key)));
		}
	}
}
