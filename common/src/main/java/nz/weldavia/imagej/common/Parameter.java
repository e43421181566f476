/*
 * Contract for settings stored in preferences and edited through a GenericDialog.
 */
package nz.weldavia.imagej.common;

import ij.gui.GenericDialog;

public interface Parameter {
	public void saveParameter();
	public void loadParameter();
	public void populateDialog(GenericDialog dialog);
	public void retrieveFromDialog(GenericDialog dialog);
}
