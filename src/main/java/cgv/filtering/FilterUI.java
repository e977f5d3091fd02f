/*
 * Keeps a JTree in step with a live filter tree and uses a shared set of controls to edit
 * whichever filter is selected there. rebuildTree makes new tree nodes from filterRoot after every
 * add or remove, and selecting a node runs showSelected, which fills the controls. Changes made in
 * the controls run editSelected, which writes them into the selected filter. The updating flag
 * separates these two directions, so filling the controls never writes back. Attribute names come
 * from the AttributeManager when the panel is built, and later ones arrive through
 * afterAttributeEvent.
 */
package cgv.filtering;

import cgv.datastructures.AttributeEvent;
import cgv.datastructures.AttributeListener;
import cgv.datastructures.AttributeManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Panel that edits the filter tree under a root filter. Threshold, range and label filters on the
 * attributes that the attribute manager holds are added under and/or groups, "not" wraps the
 * selected filter, and the selected filter's values can be changed. Every change goes into the
 * filters themselves, whose change events let the views follow.
 */
public class FilterUI extends JPanel implements AttributeListener {
	private final Filter filterRoot;
	private final AttributeManager attrManager;

	/**
	 * The empty placeholder root is replaced by rebuildTree at the end of the constructor.
	 */
	private final DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode());
	private final JTree tree = new JTree(treeModel);
	private final JComboBox kind = new JComboBox(new String[] {"threshold", "range", "label", "and", "or", "not"});
	private final JComboBox attribute = new JComboBox();
	private final JComboBox predicate = new JComboBox(ThresholdFilter.Predicate.values());
	/**
	 * The spinners have no bounds and a step of 1.0, and they hold Double values, which the code
	 * reads as Number.
	 */
	private final JSpinner value = new JSpinner(new SpinnerNumberModel(0.0, null, null, 1.0));
	private final JSpinner low = new JSpinner(new SpinnerNumberModel(0.0, null, null, 1.0));
	private final JSpinner high = new JSpinner(new SpinnerNumberModel(0.0, null, null, 1.0));
	private final JTextField pattern = new JTextField(10);
	private final JButton addBtn = new JButton("Add");
	private final JButton removeBtn = new JButton("Remove");

	/** set while the controls are filled from a filter, so that they do not write back */
	private boolean updating = false;

	public FilterUI(Filter filterRoot, AttributeManager attrManager) {
		this.filterRoot = filterRoot;
		this.attrManager = attrManager;
		// Only attributes known at this point are listed here; afterAttributeEvent appends later
		// ones.
		for (String a : attrManager) {
			attribute.addItem(a);
		}
		attrManager.addAttributeListener(this);

		tree.setRootVisible(true);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				showSelected();
			}
		});
		attribute.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// showRange sets updating itself, so its three spinner changes do not each run
				// editSelected; the single editSelected call after it writes the new values once.
				if (!updating) {
					showRange();
					editSelected();
				}
			}
		});
		// One listener serves all three spinners, and each change rewrites every value of the
		// selected filter's kind.
		ChangeListener edit = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				editSelected();
			}
		};
		value.addChangeListener(edit);
		low.addChangeListener(edit);
		high.addChangeListener(edit);
		predicate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editSelected();
			}
		});
		// Every keystroke reaches editSelected, which only accepts text that compiles.
		pattern.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { editSelected(); }
			public void removeUpdate(DocumentEvent e) { editSelected(); }
			public void changedUpdate(DocumentEvent e) { editSelected(); }
		});
		addBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addFilter();
			}
		});
		removeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeSelected();
			}
		});

		JPanel controls = new JPanel(new GridLayout(0, 2));
		controls.add(new JLabel("Filter"));
		controls.add(kind);
		controls.add(new JLabel("Attribute"));
		controls.add(attribute);
		controls.add(new JLabel("Predicate"));
		controls.add(predicate);
		controls.add(new JLabel("Threshold"));
		controls.add(value);
		controls.add(new JLabel("Low"));
		controls.add(low);
		controls.add(new JLabel("High"));
		controls.add(high);
		controls.add(new JLabel("Label pattern"));
		controls.add(pattern);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(addBtn);
		buttons.add(removeBtn);
		JPanel south = new JPanel(new BorderLayout());
		south.add(controls, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		add(new JScrollPane(tree), BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);

		// The spinners start at the range of the first attribute, so a first threshold or range
		// filter gets sensible bounds.
		showRange();
		rebuildTree(filterRoot);
	}

	/** New attributes are offered, and changed ranges shown. */
	public void afterAttributeEvent(AttributeEvent event) {
		if (event.isAttributeAddedEvent()) {
			attribute.addItem(event.getAttribute());
		} else if (event.isRangeChangedEvent() && event.getAttribute().equals(attribute.getSelectedItem()) && selectedFilter() == null) {
			showRange();
		}
	}

	/** Adds a filter of the chosen kind under the selected group, or the root; "not" wraps the selected filter. */
	private void addFilter() {
		Filter selected = selectedFilter();
		String k = (String) kind.getSelectedItem();
		// "not" replaces the selected filter in its group with a wrapped copy at the same index,
		// so the order of the group stays the same. The root has no group, so it cannot be
		// wrapped.
		if ("not".equals(k)) {
			CompositeFilter parent = parentOf(selected);
			if (parent == null) {
				return;
			}
			int index = parent.getFilters().indexOf(selected);
			parent.removeFilter(selected);
			Filter not = FilterFactory.notOf(selected);
			parent.addFilter(not, index);
			rebuildTree(not);
			return;
		}
		// A selected and/or group takes the new filter. A selected leaf or not passes it on to its
		// own group. With nothing selected, selectedFilter gives the root.
		CompositeFilter parent = selected instanceof CompositeFilter && !(selected instanceof NotFilter) ? (CompositeFilter) selected : parentOf(selected);
		// A NotFilter never takes another filter, whether it is selected or found as the group.
		if (parent == null || parent instanceof NotFilter) {
			return;
		}
		String attr = (String) attribute.getSelectedItem();
		Filter filter;
		if ("threshold".equals(k)) {
			filter = FilterFactory.newThresholdFilter(attr, (ThresholdFilter.Predicate) predicate.getSelectedItem(), (Number) value.getValue());
		} else if ("range".equals(k)) {
			filter = FilterFactory.newRangeFilter(attr, (Number) low.getValue(), (Number) high.getValue());
		} else if ("label".equals(k)) {
			// A label pattern that does not compile adds nothing.
			if (!compiles(pattern.getText())) {
				return;
			}
			filter = FilterFactory.newLabelFilter(pattern.getText());
		} else if ("and".equals(k)) {
			filter = FilterFactory.newAndFilter();
		} else {
			filter = FilterFactory.newOrFilter();
		}
		// This check runs after the filter is built, so an attribute filter made while the combo
		// box is empty is dropped before it is added.
		if (filter instanceof AttributeFilter && attr == null) {
			return;
		}
		parent.addFilter(filter);
		rebuildTree(filter);
	}

	/** Removes the selected filter from its group; a "not" goes with its only filter. */
	private void removeSelected() {
		Filter selected = selectedFilter();
		CompositeFilter parent = parentOf(selected);
		// A filter inside a NotFilter is removed together with its NotFilter. Selecting the root
		// gives a null parent, so nothing is removed.
		if (parent instanceof NotFilter) {
			selected = parent;
			parent = parentOf(parent);
		}
		if (parent == null) {
			return;
		}
		parent.removeFilter(selected);
		// After removal the group that held the filter becomes the selection.
		rebuildTree(parent);
	}

	/** Writes the controls into the selected filter. */
	private void editSelected() {
		if (updating) {
			return;
		}
		Filter selected = selectedFilter();
		// Each kind reads only its own controls; and/or/not return at once without a repaint.
		if (selected instanceof ThresholdFilter) {
			((ThresholdFilter) selected).setPredicate((ThresholdFilter.Predicate) predicate.getSelectedItem());
			((ThresholdFilter) selected).setThreshold((Number) value.getValue());
		} else if (selected instanceof RangeFilter) {
			((RangeFilter) selected).setLow((Number) low.getValue());
			((RangeFilter) selected).setHigh((Number) high.getValue());
		} else if (selected instanceof LabelFilter) {
			// while the typed pattern does not compile, such as a half-typed "(", the filter keeps its last one
			if (compiles(pattern.getText())) {
				((LabelFilter) selected).setPattern(pattern.getText());
			}
		} else {
			return;
		}
		// A repaint is enough, because each tree node's toString describes the live filter.
		tree.repaint();
	}

	/** Fills the controls from the selected filter. */
	private void showSelected() {
		Filter selected = selectedFilter();
		// Without this flag, setting the predicate would run editSelected and write the previous
		// filter's threshold, still in the spinner, into the newly selected filter before value is
		// set.
		updating = true;
		if (selected instanceof AttributeFilter) {
			// The attribute combo box's listener is silenced here, so showRange does not overwrite
			// the filter's own values.
			attribute.setSelectedItem(((AttributeFilter) selected).getAttribute());
		}
		if (selected instanceof ThresholdFilter) {
			kind.setSelectedItem("threshold");
			predicate.setSelectedItem(((ThresholdFilter) selected).getPredicate());
			value.setValue(((ThresholdFilter) selected).getThreshold().doubleValue());
		} else if (selected instanceof RangeFilter) {
			kind.setSelectedItem("range");
			low.setValue(((RangeFilter) selected).getLow().doubleValue());
			high.setValue(((RangeFilter) selected).getHigh().doubleValue());
		} else if (selected instanceof LabelFilter) {
			kind.setSelectedItem("label");
			pattern.setText(((LabelFilter) selected).getPattern());
		}
		updating = false;
	}

	/** Sets the value controls to the range of the chosen attribute. */
	private void showRange() {
		String attr = (String) attribute.getSelectedItem();
		if (attr == null || attrManager.getMinimum(attr) == null || attrManager.getMaximum(attr) == null) {
			return;
		}
		// The flag is restored rather than cleared, so a call made while the controls are being
		// filled does not end that guard early.
		boolean wasUpdating = updating;
		updating = true;
		value.setValue(attrManager.getMinimum(attr).doubleValue());
		low.setValue(attrManager.getMinimum(attr).doubleValue());
		high.setValue(attrManager.getMaximum(attr).doubleValue());
		updating = wasUpdating;
	}

	/** Whether the pattern compiles in the form that LabelFilter matches it. */
	private static boolean compiles(String labelPattern) {
		try {
			// The wrapped form can accept text that fails on its own. For example, "x)|(y" becomes
			// "(?i).*(x)|(y).*", whose parentheses balance.
			Pattern.compile("(?i).*(" + labelPattern + ").*");
			return true;
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

	private Filter selectedFilter() {
		TreePath path = tree.getSelectionPath();
		// No selection stands for the root.
		return path == null ? filterRoot : (Filter) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
	}

	/** The group that holds the filter, or null for the root. */
	private CompositeFilter parentOf(Filter filter) {
		return parentOf(filterRoot, filter);
	}

	/**
	 * This is a depth-first search by identity. It returns null when the filter is the root, is
	 * not in the tree, or group holds no children.
	 */
	private static CompositeFilter parentOf(Filter group, Filter filter) {
		if (!(group instanceof CompositeFilter)) {
			return null;
		}
		for (Filter f : ((CompositeFilter) group).getFilters()) {
			if (f == filter) {
				return (CompositeFilter) group;
			}
			CompositeFilter found = parentOf(f, filter);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Shows the filter tree again, with the given filter selected. */
	private void rebuildTree(Filter select) {
		// The whole node tree is built again from the filters, so earlier expansion is lost and
		// every row is expanded again.
		DefaultMutableTreeNode root = node(filterRoot);
		treeModel.setRoot(root);
		// getRowCount grows as rows open, so the loop also reaches and expands nested rows.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		for (Enumeration<?> e = root.breadthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			// Nodes are matched by identity, and setting the selection runs showSelected for that
			// filter.
			if (n.getUserObject() == select) {
				tree.setSelectionPath(new TreePath(n.getPath()));
			}
		}
	}

	private static DefaultMutableTreeNode node(Filter filter) {
		DefaultMutableTreeNode n = new DefaultMutableTreeNode(filter) {
			// The label is computed at each render, so edits show without rebuilding.
			@Override public String toString() {
				return describe((Filter) getUserObject());
			}
		};
		if (filter instanceof CompositeFilter) {
			for (Filter f : ((CompositeFilter) filter).getFilters()) {
				n.add(node(f));
			}
		}
		return n;
	}

	/** A line that tells what the filter lets pass. */
	private static String describe(Filter f) {
		if (f instanceof ThresholdFilter) {
			ThresholdFilter t = (ThresholdFilter) f;
			// The predicate appears through its toString.
			return t.getAttribute() + " " + t.getPredicate() + " " + t.getThreshold();
		} else if (f instanceof RangeFilter) {
			RangeFilter r = (RangeFilter) f;
			return r.getAttribute() + " in " + r.getLow() + " .. " + r.getHigh();
		} else if (f instanceof LabelFilter) {
			return "label ~ " + ((LabelFilter) f).getPattern();
		}
		// Any composite that is neither and nor or is labelled "not".
		return f instanceof AndFilter ? "and" : f instanceof OrFilter ? "or" : "not";
	}
}
