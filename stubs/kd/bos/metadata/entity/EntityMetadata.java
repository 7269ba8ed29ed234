package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

/** Stand-in for the platform: an entity's items. */
public class EntityMetadata extends AbstractMetadata {

	private final List<EntityItem<?>> items = new ArrayList<>();

	public EntityMetadata(String id) {
		super(id);
	}

	public List<EntityItem<?>> getItems() {
		return items;
	}
}
