package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the platform: a form's field values. */
public class IDataModel {

	private final Map<String, Object> values = new HashMap<>();

	public Object getValue(String name) {
		return values.get(name);
	}

	public void setValue(String name, Object value) {
		values.put(name, value);
	}
}
