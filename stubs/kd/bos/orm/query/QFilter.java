package kd.bos.orm.query;

/** Stand-in for the platform: a property compared with a value. */
public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	/** The filter as SQL, its value left as a parameter. */
	public String toSql() {
		return property + " " + cp + " ?";
	}

	public Object getValue() {
		return value;
	}
}
