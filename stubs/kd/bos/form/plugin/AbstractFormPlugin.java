package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/** Stand-in for the platform's form plug-in base; the host hands in the view. */
public abstract class AbstractFormPlugin {

	private IFormView view;
	public final List<String> clickListeners = new ArrayList<>();

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	/**
	 * Only records the keys here; no control calls click.
	 */
	public void addClickListeners(String... keys) {
		clickListeners.addAll(Arrays.asList(keys));
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void click(EventObject evt) {
	}
}
