/*
 * Collects SVN credentials in a dialog, checks them against the SVN path of the business app whose
 * id the caller passes as the "bizappid" custom parameter, and on success returns them to the
 * parent view. The ok button runs login, which rejects a blank user name or password with a tip,
 * encodes the password and asks HealthSVNUtils.getClientManager to connect. If that returns null,
 * the reason it wrote under "error" is shown and the dialog stays open. Otherwise the JSON it
 * built gains the annotation, save flag, capName and svnpath, goes to the parent, and the view
 * closes.
 */
package kd.bos.health.svn;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * SVN登录插件
 */
public class HealthExaminationSVNLoginPlugin extends AbstractFormPlugin {

	public static final String VERSION = "0.1";

	/**
	 * click only fires for controls whose keys are registered here, so a new button must also be
	 * added to this list.
	 */
	@Override
	public void registerListener(EventObject e) {
		/**
		 * 1、注册表单控件监听事件
		 */
		this.addClickListeners(new String[] { "btnok", "btncancel" });
	}

	public void afterCreateNewData(EventObject e) {
		String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");

	}

	/**
	 * 根据不同的操作给以加载不同的内容
	 */
	@Override
	public void click(EventObject evt) {
		// Keys are lower-cased with a fixed locale so the match against "btnok" holds on any
		// server locale.
		String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
		// 判断确定按钮
		if ("btnok".equals(key)) {
			// 登录
			login();

		} else if ("btncancel".equals(key)) {
			this.getView().close();
		}
	}

	/**
	 * SVN登录
	 */
	private void login() {

		IDataModel model = this.getModel();
		String username = (String) model.getValue("username");
		String password = (String) model.getValue("password");
		String annotation = (String) model.getValue("annotation");
		// The cast unboxes the value, so the issave field needs to hold a Boolean when ok is
		// pressed.
		boolean issave = (Boolean) model.getValue("issave");
		if (StringUtils.isBlank(username)) {
			this.getView().showTipNotification(ResManager.loadKDString("用户名不能为空", "HealthExaminationSVNLoginPlugin_0",
					"bos-healthexamination", new Object[0]));
			return;
		}
		if (StringUtils.isBlank(password)) {
			this.getView().showTipNotification(ResManager.loadKDString("用户密码不能为空", "HealthExaminationSVNLoginPlugin_1",
					"bos-healthexamination", new Object[0]));
			return;
		}
		// The password is stored encoded because getClientManager decodes the "password" entry
		// before use; the parent also receives this encoded form.
		password = Encrypters.encode(password);
		String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
		String capName = (String) this.getView().getFormShowParameter().getCustomParam("capName");
		String svnPath = BizAppServiceHelp.getSVNPathByAppId(bizAppId);
		JSONObject svnMsg = new JSONObject();
		svnMsg.put("username", username);
		svnMsg.put("password", password);
		JSONObject checkMsg = new JSONObject();
		// A null manager means the path or credential check failed, and checkMsg holds the reason
		// under "error".
		if (HealthSVNUtils.getClientManager(svnPath, svnMsg, checkMsg) == null) {
			this.getView().showTipNotification(checkMsg.getString("error"));
			return;
		}
		// 登录成功，返回登录信息并关闭
		svnMsg.put("annotation", annotation);
		// These extra entries are added only after a successful check, so the parent gets them
		// only with credentials that connected.
		svnMsg.put("issave", issave);
		svnMsg.put("capName", capName);
		svnMsg.put("svnpath", svnPath);
		this.getView().returnDataToParent(svnMsg);
		this.getView().close();
	}

}
