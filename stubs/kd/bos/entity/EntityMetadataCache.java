package kd.bos.entity;

/** Stand-in for the platform. */
public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String name) {
		return new MainEntityType(name);
	}
}
