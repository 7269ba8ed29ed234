package kd.bos.metadata;

/** Stand-in for the platform. */
public abstract class AbstractMetadata {

	private final String id;

	protected AbstractMetadata(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
