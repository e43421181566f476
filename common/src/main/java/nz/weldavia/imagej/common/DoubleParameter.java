/*
 * Numeric setting stored in ImageJ Prefs under its name and edited as a dialog numeric field.
 */
package nz.weldavia.imagej.common;

import ij.Prefs;
import ij.gui.GenericDialog;

public class DoubleParameter extends AbstractParameter {
	public double value;
	/**
	 * Number of decimal places the dialog uses to display value.
	 */
	int precision;

	public DoubleParameter(String name, String description, double defaultValue, int precision) {
		this.name  = name;
		this.description = description;
		this.value = defaultValue;
		this.precision = precision;
	}

	public void loadParameter() {
		// A missing key leaves the current value unchanged.
		value = Prefs.get(name, value);
	}

	public void saveParameter() {
		Prefs.set(name, value);
	}

	public void populateDialog(GenericDialog dialog) {
		dialog.addNumericField(getDialogText(), value, precision);
	}

	public void retrieveFromDialog(GenericDialog dialog) {
		value = dialog.getNextNumber();
	}

}
