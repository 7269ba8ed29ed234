package example;

import java.io.File;

import kd.bos.health.svn.HealthSVNUtils;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * Plays the platform's part: creates a local SVN repository for an app and runs the module on it.
 */
public class HealthExample {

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
}
