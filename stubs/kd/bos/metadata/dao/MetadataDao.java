package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

/** Stand-in for the platform: reads what MetadataWriter kept. */
public class MetadataDao {

	static final Map<String, AbstractMetadata> KEPT = new HashMap<>();

	/** The ids that rebuildRuntimeMetaById was given, for the example and tests. */
	public static final List<String> REBUILT = new ArrayList<>();

	public static AbstractMetadata readMeta(String id, MetaCategory category) {
		return KEPT.get(category + id);
	}

	/** The form file &lt;number&gt;.dym, listing the ids of the form's and the entity's items. */
	public static List<DeployFile> getFormDeployFile(String formId) {
		// In this stub the .dym is just item ids, one per line, not the platform's metadata XML.
		FormMetadata form = (FormMetadata) readMeta(formId, MetaCategory.Form);
		if (form == null) {
			return Collections.emptyList();
		}
		StringBuilder content = new StringBuilder();
		for (ControlAp<?> item : form.getItems()) {
			content.append(item.getId()).append('\n');
		}
		EntityMetadata entity = (EntityMetadata) readMeta(formId, MetaCategory.Entity);
		for (EntityItem<?> item : entity == null ? new ArrayList<EntityItem<?>>() : entity.getItems()) {
			content.append(item.getId()).append('\n');
		}
		return Collections.singletonList(new DeployFile(form.getNumber() + ".dym", content.toString()));
	}

	public static Map<String, Object> delFormMetadata(String formId) {
		Map<String, Object> result = new HashMap<>();
		boolean dependants = DB.query(DBRoute.meta, "select 1 from T_META_FORMDESIGN where FPARENTID = ? and FID <> ?",
				new Object[] { formId, formId }, rs -> rs.next());
		if (!dependants) {
			DB.execute(DBRoute.meta, "delete from T_META_FORMDESIGN where FID = ?", new Object[] { formId });
			KEPT.remove(MetaCategory.Form + formId);
			KEPT.remove(MetaCategory.Entity + formId);
		}
		result.put("success", !dependants);
		return result;
	}

	public static void rebuildRuntimeMetaById(String id) {
		// Only records the id; nothing is rebuilt in this stub.
		REBUILT.add(id);
	}
}
