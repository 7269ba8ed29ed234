/*
 * Loads a form's paired form and entity metadata by id, lets callers edit them (removeItem drops
 * one field from both halves), then saves them and commits their deploy files from a local SVN
 * working copy. Every public method reads its settings from a shared data map whose keys are id,
 * svnpath, username, password, annotation, appnumber and view. prepareRepair returns the form half
 * at index 0 and the entity half at index 1, and removeItem relies on that order. Deletion runs
 * through three steps: removeMetadata commits a delete SQL script, deleteMetadata removes the
 * database rows inside one transaction, and removeSVNmetadata deletes the remote deploy files.
 */
package kd.bos.health.repair;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.health.svn.HealthSVNUtils;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * 修复元数据基类，提供公用方法
 */
public class AbstractMetadaRepair implements IRepair{

	/**
	 * These keys are looked up in the data map, and removeMetadata reuses the same strings as the
	 * entry names of its SVN connection JSON.
	 */
	private static final String SVNPATH = "svnpath";
	private static final String USERNAME = "username";
	private static final String PW = "password";
	private static final String ANNOTATION = "annotation";

	/**
	 * Ignores the data map and does nothing.
	 */
	@Override
	public void repair(Map<String, Object> data) {
		
	}

	/**
	 * 修复之前的准备,将问题对象转换成formmeta和entitymeta
	 */
	public AbstractMetadata[] prepareRepair(Map<String, Object> data) {
		// Both reads use the same "id", so the two halves belong to one piece of metadata.
		String id = (String)data.get("id");
		FormMetadata formMeta = (FormMetadata)MetadataDao.readMeta(id, MetaCategory.Form);
		EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
		return new AbstractMetadata[]{formMeta,entityMeta};
	}
	
	/**
	 * 提交修复后的元数据
	 */
	public void commit(Map<String, Object> data, AbstractMetadata[] abstractMetadatas) {
		String id = (String)data.get("id");
		String svnPath = (String)data.get(SVNPATH);
		String userName = (String)data.get(USERNAME);
		String passWord = (String)data.get(PW);
		String svnMessage = (String)data.get(ANNOTATION);
		String appNumber = (String)data.get("appnumber");
		IFormView view =(IFormView)data.get("view");
		
		// Both halves are saved through one writer built with a fixed model name, and this happens
		// before the deploy files for the id are listed and committed.
		String formModel = "BillFormModel";
		MetadataWriter writer = new MetadataWriter(formModel);
		writer.save(abstractMetadatas);
		
		List<DeployFile> list = MetadataDao.getFormDeployFile(id);
		JSONObject message = new JSONObject();
		message.put("username", userName);
		// The password goes through Encrypters.encode before it enters the connection JSON, as in
		// the other SVN methods here.
		message.put("password", Encrypters.encode(passWord));
		message.put("svnpath", svnPath);

		// Each deploy file maps to <metaDataLocalPath>/<appnumber>/metadata/<fileName>. For
		// example, appnumber "ab" and file "x.dym" give ".../ab/metadata/x.dym", and the last
		// argument of the commit is the ".../ab" folder.
		List<String> commitPath = new ArrayList<String>(10);
		for(DeployFile deployFile: list){
			commitPath.add(HealthSVNUtils.metaDataLocalPath +File.separator+appNumber+File.separator+"metadata" + File.separator + deployFile.getFileName());
		}
		JSONObject result = HealthSVNUtils.commit(svnPath, message, id, commitPath, svnMessage, HealthSVNUtils.metaDataLocalPath +File.separator+appNumber);
		// An "ERROR" entry is shown only when a view was supplied; without one, the failure is not
		// reported and nothing is returned.
		if(result.get("ERROR") != null && view != null){
			view.showMessage((String)result.get("ERROR"));
		}
	}

	public void checkOutFolder(Map<String, Object> data) {
		String svnPath = (String)data.get(SVNPATH);
		String userName = (String)data.get(USERNAME);
		String passWord = (String)data.get(PW);
		
		String appNumber = (String)data.get("appnumber");
		
		JSONObject message = new JSONObject();
		message.put("username", userName);
		message.put("password", Encrypters.encode(passWord));
		message.put("svnpath", svnPath);
		
		// When the client manager is null, the folder step is skipped without any error.
		SVNClientManager manager = HealthSVNUtils.getClientManager(svnPath, message, new JSONObject());
		if(manager != null)
			HealthSVNUtils.checkRootFolder(HealthSVNUtils.metaDataLocalPath +File.separator+appNumber, svnPath, manager, new JSONObject());
	}

	/**
	 * The array must be ordered as prepareRepair returns it: index 0 is cast to FormMetadata and
	 * index 1 to EntityMetadata.
	 */
	public void removeItem(AbstractMetadata[] abstractMetadatas,String fieldId){
		//删除Property
		FormMetadata formMetadata  = (FormMetadata)abstractMetadatas[0];
		List<ControlAp<?>> formLists = formMetadata.getItems();
		formLists.remove(formMetadata.getItem(fieldId));
		
		//删除EntityItem
		EntityMetadata entityMetadata = (EntityMetadata)abstractMetadatas[1];
		List<EntityItem<?>> entityLists = entityMetadata.getItems();
		EntityItem<?> item = null;
		// The loop does not stop at the first match, so if several entity items share the id, only
		// the last one found is removed.
		for(EntityItem<?> entityItem:entityLists ){
			if(entityItem.getId().equals(fieldId)){
				item = entityItem;
			}
		}
		if(item != null)
			entityLists.remove(item);
	}
	
	public boolean removeMetadata(String number, String appNumber, IFormView view, Map<String, Object> data){
		String fileName = "delete_" +number;
		String id = (String)data.get("id");
		String svnPath = (String)data.get(SVNPATH);
		String userName = (String)data.get(USERNAME);
		String passWord = (String)data.get(PW);
		String annotaion = (String)data.get(ANNOTATION);
		
		//SVN连接信息
		JSONObject svnMsg = new JSONObject();
		svnMsg.put(USERNAME, userName);
		svnMsg.put(PW, Encrypters.encode(passWord));
		svnMsg.put(SVNPATH, svnPath);
		
		List<String> fileList = new ArrayList<>();
		String localPath = HealthSVNUtils.metaDataLocalPath + File.separator + appNumber
				+ File.separator + "preinsdata";
		// Only the single file preinsdata/delete_<number>.sql is committed; false when the login or
		// the commit fails.
		fileList.add(localPath+File.separator+fileName+".sql");
		// The script is built by createRemoveSql(number, id) and saved before the login is
		// attempted, so it is written locally even when the login or the commit fails.
		HealthSVNUtils.saveFile(HealthSVNUtils.createRemoveSql(number, id), fileName, localPath);
		SVNClientManager manager = HealthSVNUtils.getClientManager(svnPath, svnMsg, new JSONObject());
		return manager != null && HealthSVNUtils.commit(fileList, svnMsg, manager, annotaion).get("ERROR") == null;
	}
	
	
	/**
	 * Returns the map from delFormMetadata, or an empty map if that call is never reached. A note
	 * may be added to it under "rebuildruntimemeta".
	 */
	public Map<String,Object> deleteMetadata(String formId){
		Map<String,Object> result = new HashMap<>(16); 
		// Read before the delete below, which removes the form's own row.
		List<Map<String,Object>> formList = findParentAndType(formId);
		// The delete of the unit relation and the form metadata share one transaction; any
		// exception in the first block marks it for rollback and is thrown on to the caller.
		try (TXHandle tx = TX.required("mdl_BizPageListPlugin_deletePage")){
			try{
				// Only one unit relation row is read for the form, and its id becomes the single
				// primary key deleted.
				QFilter[] filters = { new QFilter("form", "=", formId) };
				DynamicObject dyc = QueryServiceHelper.queryOne(
						"bos_devportal_unitrelform", "id", filters);
				String pkId = dyc.getString("id");
				String[] pkIds = { pkId };
				MainEntityType met = EntityMetadataCache
						.getDataEntityType("bos_devportal_unitrelform");
				BusinessDataServiceHelper.delete(met, pkIds);
				result = MetadataDao.delFormMetadata(formId);
				// When the result is null or has no "success" flag, the delete is accepted as it
				// is.
				if(result != null && result.get("success") != null){
					// A false "success" flag means the metadata has dependencies; the thrown
					// exception is caught below, marks rollback and is thrown on.
					if(!(boolean)result.get("success")){
						throw new KDException(BosErrorCode.deleteFailed, ResManager.loadKDString("元数据有依赖，删除失败！", "AbstractMetadaRepair_0", "bos-healthexamination", new Object[0]));
					}
				}
			}catch(Exception e){
				tx.markRollback();
				throw e;
			}
			
			// Failures in this block do not mark the transaction for rollback. An empty formList
			// makes get(0) throw, and that exception lands in the catch below like any other.
			try {
				Map<String,Object> form = formList.get(0);
				String devType = (String)form.get("devType");
				String masterId = (String)form.get("masterId");
				// Only forms of type "2" whose master form still exists in bos_formmeta get the
				// master's runtime metadata rebuilt.
				if("2".equals(devType) && QueryServiceHelper.exists("bos_formmeta", masterId)){
					MetadataDao.rebuildRuntimeMetaById(masterId);
				}
			}catch(Exception e){
				// A null result cannot carry the note, so the failure is raised as an exception
				// instead.
				if(result == null){
					throw new KDException(BosErrorCode.deleteFailed, ResManager.loadKDString("删除页面元数据返回为空", "AbstractMetadaRepair_1", "bos-healthexamination", new Object[0]));
				}
				result.put("rebuildruntimemeta", ResManager.loadKDString("清理运行期元数据缓存存在异常！", "AbstractMetadaRepair_2", "bos-healthexamination", new Object[0]));
			}
			
		}
		return result;
	}
	
	
	/**
	 * Deletes the remote copies at svnPath/metadata/<fileName> for each deploy file of the id. The
	 * password is handed to deleteMeta as read, without Encrypters.encode.
	 */
	public void removeSVNmetadata(Map<String, Object> data){
		String id = (String)data.get("id");
		String svnPath = (String)data.get(SVNPATH);
		String userName = (String)data.get(USERNAME);
		String passWord = (String)data.get(PW);
		String annotaion = (String)data.get(ANNOTATION);
		
		List<DeployFile> deployFileList = MetadataDao.getFormDeployFile(id);
		List<String> urls = new ArrayList<String>(10);
		for(DeployFile deployFile: deployFileList){
			String fileName = deployFile.getFileName();
			urls.add(svnPath +"/metadata/" + fileName);
		}
		HealthSVNUtils.deleteMeta(svnPath, userName, passWord, urls, annotaion);
	}
	
	/**
	 * 删除页面元数据时查询parentId、masterId、类型和编码
	 */
	private List<Map<String,Object>> findParentAndType(String formId) {
		// Each row becomes a map with the keys parentId, masterId, devType and formNumber, but
		// deleteMetadata reads only devType and masterId from the first row.
		String sql ="select FNUMBER,FMASTERID,FPARENTID,FTYPE from T_META_FORMDESIGN where FID = ?";
		List<Map<String,Object>> formList = DB.query(DBRoute.meta, sql,
				new Object[] { formId }, new ResultSetHandler<List<Map<String,Object>>>() {
							@Override
							public List<Map<String,Object>> handle(ResultSet rs) throws Exception {
								List<Map<String,Object>> list = new ArrayList<>(10);
								while (rs.next()) {
									Map<String, Object> map = new HashMap<>();
									map.put("parentId",rs.getString("FPARENTID"));
									map.put("masterId", rs.getString("FMASTERID"));
									map.put("devType", rs.getString("FTYPE"));
									map.put("formNumber", rs.getString("FNUMBER"));
									list.add(map);
								}
								return list;
							}
				});
		return formList;
	}

}
