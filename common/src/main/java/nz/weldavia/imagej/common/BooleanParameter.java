/*
 * True/false setting stored in ImageJ Prefs under its name and edited as a dialog checkbox.
 */
package nz.weldavia.imagej.common;

import ij.Prefs;
import ij.gui.GenericDialog;

public class BooleanParameter extends AbstractParameter {
	public boolean value;

	public BooleanParameter(String name, String description, boolean defaultValue) {
		this.name  = name;
		this.description = description;
		this.value = defaultValue;
	}

	public void loadParameter() {
		// The current value is the fallback, so a missing key keeps the constructor default.
		value = Prefs.get(name, value);
	}

	public void saveParameter() {
		Prefs.set(name, value);
	}

	public void populateDialog(GenericDialog dialog) {
		dialog.addCheckbox(getDialogText(), value);
	}

	public void retrieveFromDialog(GenericDialog dialog) {
		value = dialog.getNextBoolean();
	}

}
