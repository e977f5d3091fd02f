/*
 * Sets one visualization parameter on a view and restores its earlier value on undo.
 */
package cgv.interaction;

import cgv.visualcomponents.AbstractViewPanel;
import cgv.visualcomponents.VisualizationParameter;

/**
 * Changes a parameter.
 * 
 */
public class ParameterCommand extends Command {
	AbstractViewPanel view;
	VisualizationParameter parameter;
	Object newValue;
	Object oldValue;

	public ParameterCommand(AbstractViewPanel view, VisualizationParameter parameter, Object newValue) {
		this.view = view;
		this.parameter = parameter;
		this.newValue = newValue;
	}

	@Override
	public void execute() {
		// The old value is captured on every execute, so after a redo it holds the value current
		// at that moment.
		this.oldValue = view.getVisualizationParameter(this.parameter);
		view.setVisualizationParameter(this.parameter, this.newValue);
	}

	@Override
	public void undo() {
		view.setVisualizationParameter(this.parameter, this.oldValue);
	}

	@Override
	public boolean undoable() {
		return true;
	}
}
