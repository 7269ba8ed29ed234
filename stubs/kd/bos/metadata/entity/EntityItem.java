package kd.bos.metadata.entity;

/** Stand-in for the platform. */
public class EntityItem<T> {

	private final String id;

	public EntityItem(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
