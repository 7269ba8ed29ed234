package kd.bos.metadata.form;

/** Stand-in for the platform. */
public class ControlAp<T> {

	private final String id;

	public ControlAp(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
