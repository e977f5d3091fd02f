package cgv.filtering;

import cgv.datastructures.AttributeManager;

import javax.swing.JPanel;

/**
 * Panel that edits the filter tree under a root filter.
 */
public class FilterUI extends JPanel {
	public FilterUI(Filter filterRoot, AttributeManager attrManager) {
	}
}
