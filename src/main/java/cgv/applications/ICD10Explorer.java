/*
 * Starts the ICD-10 browser either as an applet, through init, or as a desktop window, through
 * main. Both routes call contentInit on the Swing event thread, which fills the container with an
 * ACMViews panel. ACMViews loads a classification graph from a URL and shows it in three views
 * that share that one ClusteredGraph. A hierarchy tree and a search panel are stacked on the left,
 * and a relations graph is on the right. ICD10Views builds the same layout from an input stream
 * instead of a URL. The applet lifecycle methods other than init only log.
 */
package cgv.applications;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Node;
import cgv.io.Reader;
import cgv.visualcomponents.AbstractViewSettingsPanel;
import cgv.visualcomponents.GraphViewPanel;
import cgv.visualcomponents.SearchViewPanel;
import cgv.visualcomponents.TreeViewPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class ICD10Explorer extends JApplet
{

	@Override
	public void init()
	{
		Logger.getLogger("cgv").info("ICD-10 Explorer will be initialized");

		// Swing components must be built on the event dispatch thread, so the content setup is
		// wrapped in a task that can run there.
		Runnable doInit = new Runnable()
		{
			public void run()
			{
				contentInit(getContentPane());
			}
		};

		// If init is already called on the event thread, invokeAndWait would throw an Error, so
		// the task runs directly. Otherwise invokeAndWait blocks init until the panels exist.
		if (SwingUtilities.isEventDispatchThread())
			doInit.run();
		else
			try
			{
				SwingUtilities.invokeAndWait(doInit);
			}
			catch (Exception e)
			{
				// Any failure or interruption during setup is only logged, and the applet then
				// stays without content.
				Logger.getLogger("cgv").log(Level.SEVERE, "ICD-10 Explorer could not be initialized!", e);
			}
	}

	@Override
	public void start()
	{
		Logger.getLogger("cgv").info("ICD-10 Explorer will be started");
	}

	@Override
	public void stop()
	{
		Logger.getLogger("cgv").info("ICD-10 Explorer will be stopped");
	}

	@Override
	public void destroy()
	{
		Logger.getLogger("cgv").info("ICD-10 Explorer will be destroyed");
	}

	public static void main(String[] args)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				JFrame f = new JFrame("ICD-10 Explorer (powered by CGV)");
				f.setSize(1024, 680);
				contentInit(f.getContentPane());
				// Closing the window ends the whole JVM, not just the frame.
				f.addWindowListener(new WindowAdapter() {
					@Override public void windowClosing(WindowEvent event)
					{ System.exit(0); }
				});
				f.setVisible(true);
			}
		});
	}

	/**
	 * The applet and the standalone window share this method, so both show identical content. It
	 * replaces the container's layout with a BorderLayout and puts the views in its center.
	 */
	private static void contentInit(Container container)
	{
		try
		{
			// If switching the look and feel fails, the failure is ignored and the current look
			// and feel stays in use.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		}
		catch (Exception e) {}

		container.setLayout(new BorderLayout());

		ACMViews views = new ACMViews();
		container.add(views, BorderLayout.CENTER);
	}

	/**
	 * Loads the graph once and lays out the three views around it. The horizontal split holds the
	 * vertical split of tree and search on the left and the graph view on the right.
	 */
	public static class ACMViews extends JPanel
	{
		public ACMViews()
		{
			URL fileURL = null;
			try {
				// The system property cgv.icd10.url overrides the built-in source address.
				fileURL = new URL(System.getProperty("cgv.icd10.url", "http://www.cgv-data.example/software/data/icd10cm_tabular_2011.xml"));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			// A malformed URL leaves fileURL null, which yields an empty graph instead of a read
			// attempt, so the panel still builds.
			final ClusteredGraph cg = (fileURL != null) ? Reader.readICD10(fileURL) : ClusteredGraph.emptyClusteredGraph();


			final Font titleFont = new Font("Arial", Font.BOLD, 12);

			JSplitPane sp2;

			// In a vertical split the left component is shown on top and the right one below, so
			// the tree sits above the search panel. The divider starts 400 pixels down.
			sp2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			sp2.setDividerLocation(400);

			TreeViewPanel tvp = new TreeViewPanel() {
				@Override public AbstractViewSettingsPanel getSettingsPanel()
				{ return null; }
			};
			tvp.disableIcons();
			tvp.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			// The tree, search and graph views all receive this same ClusteredGraph instance, so
			// they work on one shared set of nodes and edges.
			tvp.setClusteredGraph(cg);
			tvp.setRowHeight(12);
			tvp.setShowToolTips(false);

			JPanel p = new JPanel();
			p.setBorder(BorderFactory.createTitledBorder(null, "Classification Hierarchy", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, titleFont));
			p.setLayout(new BorderLayout());
			p.add(tvp, BorderLayout.CENTER);

			sp2.setLeftComponent(p);

			SearchViewPanel svp = new SearchViewPanel();
			svp.setClusteredGraph(cg);

			p = new JPanel();
			p.setBorder(BorderFactory.createTitledBorder(null, "Search", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, titleFont));
			p.setLayout(new BorderLayout());
			p.add(svp, BorderLayout.CENTER);

			sp2.setRightComponent(p);

			JSplitPane sp1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			sp1.setDividerLocation(250);

			sp1.setLeftComponent(sp2);

			GraphViewPanel gvp = new GraphViewPanel() {
				@Override public AbstractViewSettingsPanel getSettingsPanel()
				{ return null; }
			};
			gvp.disableIcons();
			gvp.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			gvp.setClusteredGraph(cg);
			gvp.setEdgeRoutingMode(GraphViewPanel.EdgeRoutingMode.Straight);
			gvp.setShowOverview(false);
			gvp.setLabelFontSize(12);
			// Nodes in the relations view are colored by their Node.N_LOCAL_DEGREE attribute
			// value.
			gvp.setNodeColorAttribute(Node.N_LOCAL_DEGREE);
			gvp.setSelectedEdgesOnly(false);

			p = new JPanel();
			p.setBorder(BorderFactory.createTitledBorder(null, "Relations", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, titleFont));
			p.setLayout(new BorderLayout());
			p.add(gvp, BorderLayout.CENTER);

			sp1.setRightComponent(p);

			setLayout(new BorderLayout());
			add(sp1, BorderLayout.CENTER);
		}
	}

	/**
	 * Uses the same layout and view settings as ACMViews, but reads the graph from the given
	 * stream, so the caller chooses the data source and must supply a readable stream.
	 */
	public static class ICD10Views extends JPanel
	{
		public ICD10Views(InputStream is)
		{
			ClassLoader classLoader = ICD10Explorer.class.getClassLoader();

			final ClusteredGraph cg = Reader.readICD10(is);

			final Font titleFont = new Font("Arial", Font.BOLD, 12);

			JSplitPane sp2;

			sp2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			sp2.setDividerLocation(400);

			TreeViewPanel tvp = new TreeViewPanel() {
				@Override public AbstractViewSettingsPanel getSettingsPanel()
				{ return null; }
			};
			tvp.disableIcons();
			tvp.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			tvp.setClusteredGraph(cg);
			tvp.setRowHeight(12);
			tvp.setShowToolTips(false);

			JPanel p = new JPanel();
			p.setBorder(BorderFactory.createTitledBorder(null, "Classification Hierarchy", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, titleFont));
			p.setLayout(new BorderLayout());
			p.add(tvp, BorderLayout.CENTER);

			sp2.setLeftComponent(p);

			SearchViewPanel svp = new SearchViewPanel();
			svp.setClusteredGraph(cg);

			p = new JPanel();
			p.setBorder(BorderFactory.createTitledBorder(null, "Search", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, titleFont));
			p.setLayout(new BorderLayout());
			p.add(svp, BorderLayout.CENTER);

			sp2.setRightComponent(p);

			JSplitPane sp1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			sp1.setDividerLocation(250);

			sp1.setLeftComponent(sp2);

			GraphViewPanel gvp = new GraphViewPanel() {
				@Override public AbstractViewSettingsPanel getSettingsPanel()
				{ return null; }
			};
			gvp.disableIcons();
			gvp.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			gvp.setClusteredGraph(cg);
			gvp.setEdgeRoutingMode(GraphViewPanel.EdgeRoutingMode.Straight);
			gvp.setShowOverview(false);
			gvp.setLabelFontSize(12);
			gvp.setNodeColorAttribute(Node.N_LOCAL_DEGREE);
			gvp.setSelectedEdgesOnly(false);

			p = new JPanel();
			p.setBorder(BorderFactory.createTitledBorder(null, "Relations", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, titleFont));
			p.setLayout(new BorderLayout());
			p.add(gvp, BorderLayout.CENTER);

			sp1.setRightComponent(p);

			setLayout(new BorderLayout());
			add(sp1, BorderLayout.CENTER);
		}
	}
}
