/*
 * Static SVNKit helpers for the health-examination module: connecting with a user and password,
 * turning a local folder into an up-to-date working copy, writing form metadata files into it,
 * committing listed files and deleting repository URLs. They also include small file-writing and
 * SQL-text helpers. In commit(svnPath, ...) the order is getClientManager, then checkRootFolder,
 * then expFormMetadata, then the file commit. Credentials travel in a JSON with "username" and an
 * Encrypters-encoded "password". Most SVN failures are written into JSON objects rather than
 * thrown, while file-writing failures are thrown as KDBizException.
 */
package kd.bos.health.svn;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class HealthSVNUtils {

	/**
	 * 用户目录
	 */
	public static final String USER_HOME = System.getProperty("user.home");

	/**
	 * 本地保存路径，用户目录/healthvalidate文件夹下
	 */
	public static final String metaDataLocalPath = USER_HOME + File.separator + "healthvalidate";

	/**
	 * Internal key for check failures; commit(svnPath, ...) stops when it finds a value under it,
	 * then copies that value into the caller's message as "ERROR".
	 */
	private static final String ERROR = "error";

	private static final Log LOG = LogFactory.getLog(HealthSVNUtils.class);

	/**
	 * 提交
	 */
	public static JSONObject commit(SVNClientManager clientManager, File[] files, JSONObject commitSVNMsg,
			String svnMessage) {
		try {

			// Files are scheduled for addition first so new files enter the commit; force lets
			// paths that are already versioned pass without an error.
			clientManager.getWCClient().doAdd(files, true, false, false, SVNDepth.INFINITY, false, true, true);
			SVNCommitInfo info = clientManager.getCommitClient().doCommit(files, true, svnMessage, null, null, false,
					false, SVNDepth.INFINITY);
			// SVNCommitInfo.NULL means nothing was committed; that case is reported under
			// "CONFLICT", and a commit failure is reported under "ERROR", both in the caller's own
			// JSON.
			if (info.equals(SVNCommitInfo.NULL)) {
				commitSVNMsg.put("CONFLICT", ResManager.loadKDString("元数据无变化,不需要提交！", "HealthSVNUtils_0",
						"bos-healthexamination", new Object[0]));
			}

		} catch (SVNException e) {
			String errMessage = e.getMessage();
			commitSVNMsg.put("ERROR",
					String.format(
							ResManager.loadKDString("签入失败，错误原因：%s", "HealthSVNUtils_10", "bos-healthexamination",
									new Object[0]),
							errMessage));
		}
		return commitSVNMsg;
	}

	/**
	 * Turns filePath into a working copy of svnPath at HEAD and discards local edits through the
	 * revert. Only problems the recovery path cannot handle, or a folder that is still not a
	 * working copy, are recorded under "error".
	 */
	public static void checkRootFolder(String filePath, String svnPath, SVNClientManager clientManager,
			JSONObject checkoutMsg) {
		// 是否svn路径
		File checkOutFile = new File(filePath);
		try {
			boolean flag = SVNWCUtil.isWorkingCopyRoot(checkOutFile);
			// 得到最新代码
			if (!flag) {
				checkedOut(checkOutFile, svnPath, clientManager, checkoutMsg);
				// If the checkout failed, checkedOut's message under "error" is overwritten here
				// by the "not an svn folder" message, because put replaces the earlier value.
				flag = SVNWCUtil.isWorkingCopyRoot(checkOutFile);
				if (!flag)
					checkoutMsg.put(ERROR,
							String.format(ResManager.loadKDString("目录不是svn管理目录，请检查:%s", "HealthSVNUtils_2",
									"bos-healthexamination", new Object[0]),
									checkOutFile));
			}
			// 获取并更新到本地最新的版本
			clientManager.getWCClient().doCleanup(checkOutFile); // 清理
			// The revert drops any local changes before the update to HEAD, so files written into
			// the folder before this call are lost; commit(svnPath, ...) therefore exports
			// metadata afterwards.
			clientManager.getWCClient().doRevert(new File[] { checkOutFile }, SVNDepth.INFINITY, null);
			clientManager.getUpdateClient().doUpdate(checkOutFile, SVNRevision.HEAD, SVNDepth.INFINITY, false, true);
		} catch (SVNException e) {
			// Recovery runs cleanup, update, revert and resolve without recursion; if it succeeds,
			// nothing is recorded and the caller goes on as if no error happened.
			try {
				clientManager.getWCClient().doCleanup(checkOutFile); // 清理
				clientManager.getUpdateClient().doUpdate(checkOutFile, SVNRevision.HEAD, false);
				clientManager.getWCClient().doRevert(checkOutFile, false);
				clientManager.getWCClient().doResolve(checkOutFile, false);
			} catch (SVNException e1) {
				checkoutMsg.put(ERROR,
						String.format(ResManager.loadKDString(
								"更新本地文件svn路径：%s出错！解决办法：1、请到本地该路径下，执行svn的revert、update、cleanup后再试；2、删除该文件夹后再试。",
								"HealthSVNUtils_3", "bos-healthexamination", new Object[0]), checkOutFile));
			}
		}
	}

	/**
	 * Checks out svnPath at HEAD with full depth, including externals; a failure is only recorded
	 * under "error" for checkRootFolder to see.
	 */
	private static void checkedOut(File checkOutFile, String svnPath, SVNClientManager clientManager,
			JSONObject checkoutMsg) {
		try {
			SVNUpdateClient updateClient = clientManager.getUpdateClient();
			updateClient.setIgnoreExternals(false);
			SVNURL url = SVNURL.parseURIEncoded(svnPath);
			updateClient.doCheckout(url, checkOutFile, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		} catch (SVNException e) {
			checkoutMsg.put(ERROR, e.getMessage());
		}
	}

	/**
	 * Registers the http/https, svn and file protocol factories that SVNRepositoryFactory.create
	 * needs to resolve a URL; getClientManager calls it on every connection.
	 */
	public static void setupLibrary() {
		/*
		 * http:// and https://
		 */
		DAVRepositoryFactory.setup();
		/*
		 * svn://, svn+xxx:// (svn+ssh://, svn+http://, etc.)
		 */
		SVNRepositoryFactoryImpl.setup();
		/*
		 * file:///
		 */
		FSRepositoryFactory.setup();
	}

	/**
	 * Returns a client manager that uses the same authentication as the successful probe, or null
	 * with the reason under "error" in checkOutMsg.
	 */
	public static SVNClientManager getClientManager(String svnPath, JSONObject svnMsg, JSONObject checkOutMsg) {
		// Create a repository.
		setupLibrary();
		ISVNAuthenticationManager authManager;
		try {
			// A missing "username" or "password" entry throws NullPointerException, which the
			// generic catch turns into the connection-error message.
			String userName = svnMsg.get("username").toString();
			String password = svnMsg.get("password").toString();
			password = Encrypters.decode(password);
			SVNURL url = SVNURL.parseURIEncoded(svnPath);
			// Create an SVNRepository with an authentication driver.
			SVNRepository repository = SVNRepositoryFactory.create(url);
			authManager = new BasicAuthenticationManager(
					new SVNAuthentication[] { new SVNPasswordAuthentication(userName, password, false, url, false) });
			// 创建的时候传入 进去
			repository.setAuthenticationManager(authManager);
			// The empty path means the URL itself, and -1 asks for the latest revision; this call
			// makes a real request, so bad credentials or a bad host fail here.
			SVNNodeKind nodeKind = repository.checkPath("", -1);
			// 判断
			if (nodeKind == SVNNodeKind.NONE) {
				// A path missing in the repository is turned into an SVNException so it takes the
				// same catch as other SVN errors and keeps this message.
				SVNErrorMessage err = SVNErrorMessage.create(SVNErrorCode.UNKNOWN,
						ResManager.loadKDString("svn路径出错", "HealthSVNUtils_4", "bos-healthexamination",
								new Object[0]));
				throw new SVNException(err);
			}
		} catch (SVNException e) {
			String errMessage = e.getMessage();
			checkOutMsg.put(ERROR, errMessage);
			return null;
		} catch (Exception e) {
			checkOutMsg.put(ERROR,
					ResManager.loadKDString("svn连接出错,请检查svn用户名、密码、路径是否正确！", "HealthSVNUtils_5",
							"bos-healthexamination", new Object[0]));
			return null;
		}
		// Read-only options let the client read the runtime configuration without writing it.
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
		// 连接信息
		SVNClientManager clientManager = SVNClientManager.newInstance(options, authManager);
		return clientManager;
	}

	/**
	 * 根据标识获取svn链接
	 */
	public static String getSVNUrl(String formNumber) {
		// 根据表单标识获取应用标识
		String bizAppId = BizAppServiceHelp.getAppIdByFormNum(formNumber);
		// 根据应用标识获取授权域svn路径
		String svnPath = BizAppServiceHelp.getSVNPathByAppId(bizAppId);
		// A blank path is returned unchanged, just like a non-blank one.
		if (StringUtils.isBlank(svnPath)) {
			return svnPath;
		}
		return svnPath;
	}

	/**
	 * 将列表中的文件下载到本地后提交SVN
	 *
	 * @param svnPath
	 *            svn地址
	 * @param message
	 *            svn信息
	 * @param formId
	 *            formid
	 * @param commitPath
	 *            改动后的列表
	 * @param svnMessage
	 *            备注
	 * @param localPath
	 *            本地路径
	 */
	public static JSONObject commit(String svnPath, JSONObject message, String formId, List<String> commitPath,
			String svnMessage, String localPath) {
		// The local folder and any missing parents are created so the checkout has a target.
		File filePath = new File(localPath);
		if (!filePath.exists())
			filePath.mkdirs();
		// 将svn信息校验
		JSONObject checkMsg = new JSONObject();
		SVNClientManager manager = getClientManager(svnPath, message, checkMsg);
		// With a null manager, checkMsg already holds the reason, so the check below returns
		// before any export or commit.
		if (manager != null)
			// 拉取整个路径
			checkRootFolder(localPath, svnPath, manager, checkMsg);
		// 校验或拉取失败时不导出、不提交，返回错误原因
		if (checkMsg.get(ERROR) != null) {
			message.put("ERROR", checkMsg.get(ERROR));
			return message;
		}
		// 保存文件
		expFormMetadata(formId, localPath);

		// Each commitPath entry is a local file path, committed with the manager validated above.
		return commit(commitPath, message, manager, svnMessage);
	}

	/**
	 * 导出表单元数据
	 *
	 * @param formId
	 *            formid
	 * @param exportPath
	 *            导出相对路径
	 */
	public static JSONObject expFormMetadata(String formId, String exportPath) {
		// The returned object is never filled; failures surface as KDBizException instead.
		JSONObject checkInMsg = new JSONObject();
		try {
			// The first deploy file is written as the main form file and the rest as language
			// files; the language files are written first and the main file last.
			List<DeployFile> list = MetadataDao.getFormDeployFile(formId);
			if (list != null && list.size() > 0) {
				// 表单元数据：xxxx.dym
				String dymMeta = list.get(0).getFileContent();
				String dymFileName = list.get(0).getFileName();
				for (int i = 1; i < list.size(); i++) {
					String dymLangMeta = list.get(i).getFileContent();
					String dymLangFileName = list.get(i).getFileName();
					saveDymLangFile(dymLangMeta, dymLangFileName, exportPath);
				}
				saveDymLangFile(dymMeta, dymFileName, exportPath);
			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		return checkInMsg;
	}

	/**
	 * Writes one metadata file under exportPath/metadata and replaces any existing file of that
	 * name.
	 */
	private static void saveDymLangFile(String dymLangMeta, String dymLangFileName, String exportPath) {
		String fullPath = getMetaXmlPath(dymLangFileName, exportPath);
		// The folder is the text before the file name, e.g. "/w/metadata/a.dym" split on "a.dym"
		// gives "/w/metadata/". The name is used as a regular expression, so a dot matches any
		// character.
		String[] abovePath = fullPath.split(dymLangFileName);
		// 文件上级目录不存在，则创建
		File fileAbovePath = new File(abovePath[0]);
		if (!fileAbovePath.exists())
			fileAbovePath.mkdirs();
		// 文件已存在则删除
		File file = new File(fullPath);
		if (file.exists()) {
			boolean flag = file.delete();
			if (!flag) {
				LOG.info(ResManager.loadKDString("文件删除失败", "HealthSVNUtils_6", "bos-healthexamination", new Object[0]));
			}
		}
		try (FileOutputStream outputStream = new FileOutputStream(file);
				OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8")) {
			// Opening the stream has already created the file, so this call returns false and only
			// logs; the write still goes ahead.
			boolean flag = file.createNewFile();
			if (!flag) {
				LOG.info(
						ResManager.loadKDString("文件创建失败", "HealthSVNUtils_7", "bos-healthexamination", new Object[0]));
			}
			writer.write(dymLangMeta);
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	// 目录全路径拼装
	public static String getMetaXmlPath(String filename, String exportPath) {
		// A forward slash is always used, e.g. ("a.dym", "/w") gives "/w/metadata/a.dym".
		String fullPath = String.format("%s/metadata/%s", exportPath, filename);
		return fullPath;
	}

	// 不能将SVN路径直接赋值，需要将路径下的每个文件进行赋值
	public static JSONObject commit(List<String> fileList, JSONObject commitSVNMsg, SVNClientManager manager,
			String svnMessage) {
		// 10 is only the initial capacity; the list grows to fit fileList.
		List<File> files = new ArrayList<>(10);
		for (String url : fileList) {
			File file = new File(url);
			files.add(file);
		}
		File[] filetocommit = files.toArray(new File[0]);
		return commit(manager, filetocommit, commitSVNMsg, svnMessage);
	}

	public static void saveFile(String content, String fileName, String filePath) {
		// ".sql" is appended, e.g. ("x", "/w") gives "/w/x.sql"; FileWriter then replaces any
		// existing content using the platform's default charset.
		String path = filePath + File.separator + fileName + ".sql";
		File file = new File(path);
		if (!file.exists())
			try {
				boolean flag = file.createNewFile();
				if (!flag) {
					LOG.info(
							ResManager.loadKDString("文件创建失败", "HealthSVNUtils_7", "bos-healthexamination", new Object[0]));
				}
			} catch (IOException e) {
				throw new KDBizException(e.getMessage());
			}
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(content);
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * @param svnPath
	 *            svn地址
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @param formUrls
	 *            待删除的svn路径
	 * @param annotaion
	 *            提交信息
	 */
	public static JSONObject deleteMeta(String svnPath, String username, String password, List<String> formUrls,
			String annotaion) {

		JSONObject svnMsg = new JSONObject();
		svnMsg.put("username", username);
		// The password is encoded because getClientManager decodes it.
		svnMsg.put("password", Encrypters.encode(password));

		// Any URL that fails to parse throws KDBizException before a connection is tried.
		SVNURL[] urls = new SVNURL[formUrls.size()];
		for (int i = 0; i < formUrls.size(); i++) {
			String deleteUrl = formUrls.get(i);
			try {
				urls[i] = SVNURL.parseURIEncoded(deleteUrl);
			} catch (SVNException e) {
				throw new KDBizException(e.getMessage());
			}
		}
		// 将svn信息校验
		SVNClientManager manager = getClientManager(svnPath, svnMsg, new JSONObject());

		// The connection error text is dropped with its throwaway JSON; a null manager makes
		// deleteSVN return its "fail" message.
		return deleteSVN(manager, urls, annotaion);

	}

	/**
	 * Deletes the URLs directly in the repository with one commit message. The result holds
	 * "result":"success", or "fail" with a reason.
	 */
	public static JSONObject deleteSVN(SVNClientManager clientManager, SVNURL[] deleteUrls, String deleteMessage) {

		JSONObject result = new JSONObject();

		if (clientManager == null) {
			result.put("fail", ResManager.loadKDString(
					"svn上未删除，原因：调用kd.bos.health.svn.HealthSVNUtils.deleteSVN()方法时，clientManager参数为空。",
					"HealthSVNUtils_8", "bos-healthexamination", new Object[0]));
			return result;
		}

		try {
			SVNCommitClient commitClient = clientManager.getCommitClient();
			commitClient.doDelete(deleteUrls, deleteMessage);
			result.put("result", "success");
		} catch (SVNException e) {
			result.put("fail",
					String.format(
							ResManager.loadKDString("svn上未删除，原因：%s", "HealthSVNUtils_9", "bos-healthexamination",
									new Object[0]),
							e.getMessage()));
		}

		return result;
	}

	public static String createRemoveSql(final String number, final String id) {
		final StringBuilder sql = new StringBuilder();
		// Each statement ends with ";\n" except the last; the id is placed between single quotes
		// as given.
		sql.append("DELETE FROM T_META_FORMDESIGN WHERE FID = '" + id + "';\n");
		sql.append("DELETE FROM T_META_FORMDESIGN_L WHERE FID = '" + id + "';\n");
		sql.append("DELETE FROM T_META_ENTITYDESIGN WHERE FID = '" + id + "';\n");
		sql.append("DELETE FROM T_META_ENTITYDESIGN_L WHERE FID = '" + id + "';\n");
		sql.append("DELETE FROM T_META_FORM WHERE FID = '" + id + "';\n");
		sql.append("DELETE FROM T_META_ENTITY WHERE FID = '" + id + "';\n");
		sql.append("DELETE FROM T_META_ENTITYINFO WHERE FMAINENTITYID = '" + id + "'; \n");
		sql.append("DELETE FROM T_META_MAINENTITYINFO WHERE FDENTITYID = '" + id + "';\n");
		sql.append("DELETE FROM t_meta_bizunitrelform WHERE FID = '" + id + "';");
		return sql.toString();
	}
}
