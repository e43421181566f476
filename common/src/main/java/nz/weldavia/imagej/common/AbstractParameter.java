/*
 * Base class and static helpers for settings kept in ImageJ Prefs under their name:
 * showOptionsDialog builds one GenericDialog from a parameter list, reads the edited values back,
 * then saves them.
 */
package nz.weldavia.imagej.common;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.util.List;

public abstract class AbstractParameter implements Parameter {
	String name;
	String description;
	
	/**
	 * Label shown beside the parameter's dialog field.
	 */
	String getDialogText() {
		return name + " : " + description;
	}
	
	public static void loadParameters(List<Parameter> parameters) {
		for (Parameter parameter : parameters)
			parameter.loadParameter();
	}

	public static void saveParameters(List<Parameter> parameters) {
		for (Parameter parameter : parameters)
			parameter.saveParameter();
	}

	public static void showOptionsDialog(List<Parameter> parameters, String dialogTitle) {
		GenericDialog dialog = new GenericDialog(dialogTitle);
		for (Parameter parameter : parameters)
			parameter.populateDialog(dialog);

		dialog.showDialog();
		// On cancel, the parameters keep their values and nothing is saved.
		if (dialog.wasCanceled())
			return;
		
		// Values must be read in the same order the fields were added, because GenericDialog's
		// getNext calls consume fields in sequence.
		for (Parameter parameter : parameters)
			parameter.retrieveFromDialog(dialog);
		
		AbstractParameter.saveParameters(parameters);
		Prefs.savePreferences();
	}

}
