package cgv.visualcomponents;

import cgv.datastructures.Element;
import cgv.datastructures.GraphEvent;
import cgv.datastructures.Node;
import cgv.threading.SwingWorkerEx;
import cgv.threading.SwingWorkerScheduler;
import cgv.util.Icons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * With the SearchViewPanel the user is able to search for nodes by matching
 * their part of their label.
 * This is realized by a wild card search given a textfield which serves as the
 * pattern.
 * Multiple matches are displayed in a JList beneath.
 */
public class SearchViewPanel extends AbstractViewPanel{

	private final JTextField searchPattern;
	private final JButton clearBtn;
	private final JButton cancelBtn;
	private final JList resultList;
	/**
	 * Counts searches started but not yet finished. The cancel button shows the busy icon while
	 * this is above zero.
	 */
	private int runningSearches = 0;

	/**
	 * Stays empty until onClusteredGraphSet fills it, so the search that the constructor starts
	 * lists nothing. The background search iterates it directly.
	 */
	List<Node> nodeList = Collections.emptyList();

	/**
	 * Only the most recent search worker is kept. Starting a new one cancels the previous one.
	 */
	private SwingWorkerEx<Void, Void> searchWorker = null;

	/**
	 * Creates a new SearchViewPanel.
	 */
	public SearchViewPanel() {
		searchPattern = new JTextField();
		clearBtn = new JButton();
		cancelBtn = new JButton();
		resultList = new JList();
		initializePanel();
	}

	/**
	 * Initializes the panel itself.
	 * The buttons are initialized and all sub panels provided for search, results and options
	 */
	@Override
	protected void initializePanel() {
		clearBtn.setIcon(Icons.Icon.BROOM.get());
		clearBtn.setPreferredSize(new Dimension(20, 20));
		clearBtn.setMaximumSize(new Dimension(20, 20));
		clearBtn.setToolTipText("Clear search");
		clearBtn.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing the text fires the document listener, which reruns the search and lists
				// all nodes again.
				searchPattern.setText(null);
				resultList.clearSelection();
			}
		});

		cancelBtn.setIcon(Icons.Icon.TICK.get());
		cancelBtn.setPreferredSize(new Dimension(20, 20));
		cancelBtn.setMaximumSize(new Dimension(20, 20));
		cancelBtn.setToolTipText("0 Matches found");
		cancelBtn.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if(searchWorker!=null){
					// Cancels only the latest search. done() then discards its results and keeps
					// the previous list.
					searchWorker.cancel(true);
				}
			}
		});

		// add listener to update result list on search pattern change
		searchPattern.setToolTipText("Search node label");
		// Every edit, including each keystroke, starts a new search.
		searchPattern.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				setupList();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				setupList();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				setupList();
			}
		});

		// setup result list
		resultList.setFont(new Font("Arial", Font.PLAIN, 10));
		resultList.setVisibleRowCount(7);
		resultList.setToolTipText("Select from nodes");
		resultList.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// always let only one node active
				if(resultList.getSelectedValues().length>0){
					// Only the first selected node is made active, deep-expanded and focused.
					// Further selected nodes are ignored here.
					getClusteredGraph().setActiveElement(this, (Node)resultList.getSelectedValues()[0]);
					getClusteredGraph().createDeepExpandCommand(this, (Node)resultList.getSelectedValues()[0]);
					getClusteredGraph().focusNode(this,(Node) resultList.getSelectedValues()[0]);
                                        
				}
				else{
					// An empty selection clears the active element.
					getClusteredGraph().setActiveElement(this, null);
				}
			}
		});

		// search pattern gets its button at the right
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(searchPattern);
		p.add(clearBtn);
		p.add(cancelBtn);

		// scroll pane for the result list
		JScrollPane sp = new JScrollPane(resultList);

		setFocusable(true);
		// setup panel layout
		setLayout(new BorderLayout());
		setAlignmentX(Component.LEFT_ALIGNMENT);
		add(p, BorderLayout.NORTH);
		add(sp, BorderLayout.CENTER);
		setupList();
	}

	@Override
	protected void onClusteredGraphSet() {
		// Snapshot of the graph's nodes. Graph events are ignored by this view, so the list is
		// refreshed only when a graph is set.
		nodeList = getClusteredGraph().getAllNodes();
		setupList();
	}

	@Override
	protected AbstractViewSettingsPanel getSettingsPanel() {
		return null;
	}

	@Override
	protected JToolBar getToolBar() {
		return null;
	}

	@Override
	protected Element getElementAt(Point p) {
		return null;
	}

	@Override
	protected void focusViewOnNodes(Collection<Node> nodes) {
	}

	@Override
	protected DefaultViewNodeContext createViewNodeContext() {
		return null;
	}

	@Override
	public void beforeGraphEvent(GraphEvent e) {}

	@Override
	public void afterGraphEvent(GraphEvent e) {
	}

	/**
	 * Is called, if the search pattern changes
	 * and setups the list of matches for the new search pattern.
	 */
	private void setupList() {
		// The previous worker is cancelled before it is replaced, so an older, slower search
		// cannot overwrite newer results.
		if(searchWorker!=null)
			searchWorker.cancel(true);
		// Switches the button to the busy state only on the change from zero running searches to
		// one.
		if(runningSearches==0){
			cancelBtn.setToolTipText("Searching...");
			cancelBtn.setIcon(Icons.Icon.CROSS.get());
		}
		runningSearches++;
		searchWorker = new SwingWorkerEx<Void, Void>(){

			// Filled in the background and read in done() only once the work has finished.
			final List<Node> matches = new ArrayList<Node>();

			@Override
			protected Void doInBackground() throws Exception {
				// An empty pattern lists every node.
				if(searchPattern.getText().length()>0){
					String pattern = searchPattern.getText();
					// Text that is no valid expression, such as a half-typed bracket, is searched
					// for as it stands.
					try { Pattern.compile("(?i).*(" + pattern + ").*"); }
					catch (PatternSyntaxException ex) { pattern = Pattern.quote(pattern); }
					for(Node n : nodeList){
						// Case-insensitive substring match. The pattern is read as a regular
						// expression, so "a.c" matches the label "xABCx".
						if(n.getLabel().matches("(?i).*(" + pattern + ").*"))
							matches.add(n);
					}
				}
				else{
					matches.addAll(nodeList);
				}

				// Matches are shown in label order.
				Collections.sort(matches, Node.compareByLabel);

				return null;
			}

			@Override
			protected void done() {
				try {
					// A cancelled or failed search leaves the previous list untouched.
					if(!isCancelled()){
						get();
						// set new list
						resultList.setListData(matches.toArray());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// release from running search counting
					runningSearches--;
					// The count is released in finally, so cancelled or failing searches still
					// reach zero and restore the tick icon.
					if(runningSearches==0){
						// Reports the size of the list currently shown, which can come from an
						// earlier search if the last one was cancelled.
						cancelBtn.setToolTipText(resultList.getModel().getSize() + " matches found");
						cancelBtn.setIcon(Icons.Icon.TICK.get());
					}
				}
			}
		};
		SwingWorkerScheduler.getInstance().executeTask(searchWorker);
	}

	/**
	 * Returns the selected Nodes from the result list
	 * Accesses the result list selection and retrieves reference to the contained nodes
	 * @return the selected nodes, or all listed nodes if a search pattern is set and nothing is selected
	 */
	public Object[] getSelectedNodes(){
		// With no pattern, this returns only the selection, which may be empty. With a pattern and
		// no selection, it returns every listed match.
		if(searchPattern.getText().length()==0)
			return resultList.getSelectedValues();
		else if (resultList.isSelectionEmpty()){
			int size = resultList.getModel().getSize();
			Object[] o = new Object[size];
			for(int i = 0; i < size;i++){
				o[i] = resultList.getModel().getElementAt(i);
			}
			return o;
		}
		else
			return resultList.getSelectedValues();
	}
}
