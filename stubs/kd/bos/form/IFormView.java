package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Stand-in for the platform's form view: holds the show parameter and the model, and records the
 * tips and messages shown, the data returned to the parent and whether it was closed.
 */
public class IFormView {

	private final FormShowParameter formShowParameter = new FormShowParameter();
	private final IDataModel model = new IDataModel();
	public final List<String> shown = new ArrayList<>();
	public Object returnedData;
	public boolean closed;

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public IDataModel getModel() {
		return model;
	}

	public void showTipNotification(String tip) {
		shown.add(tip);
	}

	public void showMessage(String message) {
		shown.add(message);
	}

	public void returnDataToParent(Object data) {
		returnedData = data;
	}

	public void close() {
		closed = true;
	}
}
