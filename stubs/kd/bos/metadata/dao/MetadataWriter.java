package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.FormMetadata;

/** Stand-in for the platform: keeps the metadata in memory, by id and category. */
public class MetadataWriter {

	public MetadataWriter(String model) {
	}

	public void save(AbstractMetadata[] metas) {
		for (AbstractMetadata meta : metas) {
			MetaCategory category = meta instanceof FormMetadata ? MetaCategory.Form : MetaCategory.Entity;
			MetadataDao.KEPT.put(category + meta.getId(), meta);
		}
	}
}
