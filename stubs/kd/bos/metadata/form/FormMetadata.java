package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

/** Stand-in for the platform: a form's number and its controls. */
public class FormMetadata extends AbstractMetadata {

	private final String number;
	private final List<ControlAp<?>> items = new ArrayList<>();

	public FormMetadata(String id, String number) {
		super(id);
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public List<ControlAp<?>> getItems() {
		return items;
	}

	public ControlAp<?> getItem(String id) {
		for (ControlAp<?> item : items) {
			if (item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}
}
