package cgv.visualcomponents;

import cgv.datastructures.ClusteredGraph;
import cgv.datastructures.Element;
import cgv.datastructures.GraphListener;
import cgv.datastructures.Node;
import cgv.interaction.History;
import cgv.interaction.ParameterCommand;
import cgv.util.Animation;
import cgv.util.CGVViewSettingsDialog;
import cgv.util.Constants;
import cgv.util.Icons;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * <p>
 * This is the base class of all view panels.
 * </p>
 * <p>
 * All subclasses must realize the following:
 * <ul>
 * <li>implement method <code>initializePanel()</code></li>
 * <li>implement method <code>onClusteredGraphSet()</code> that is called after a graph was assigned to the panel</li>
 * <li>implement method <code>getSettingsPanel()</code> and return an AbstractViewSettingsPanel for this view</li>
 * <li>implement method <code>getToolBar()</code></li>
 * <li>implement method <code>createViewNodeContext()</code> to return a new viewnode context for nodes in this view</li>
 * <li>implement method <code>getElementAt(Point p)</code> that returns the node or edge drawn at the given position</li>
 * <li>implement method <code>focusViewOnNodes(Collection<Node> nodes)</code> that moves the view onto the positions of the given nodes</li>
 * </ul>
 * </p>
 * <p>
 * This class implements settings management:
 * <ul>
 * <li>provides a flag isShowSettings() / setShowSettings(boolean showSettings)</li>
 * <li>shows a settings icon in the upper right corner of the panel</li>
 * <li>toggles the settings dialog if the settings icon was clicked or 'p' key was typed</li>
 * </ul>
 * </p>
 * <p>
 * This class setups mouse and keyboard handling:
 * <ul>
 * <li>implements MouseListener, MouseMotionListener, MouseWheelListener, and KeyListener interfaces that offer methods that can be overriden by
 * subclasses to react on mouse and key events</li>
 * <li>makes a difference of single and double click events for you</li>
 * </ul>
 * <p>
 * This class provides:
 * <ul>
 * <li>an animation queue that uses a timer to repaint the view periodically</li>
 * <li>a method for compatibility of this view with a graph that checks for and adds viewnodecontexts to all nodes of the graph</li>
 * <li>method for determining everything that is needed for layout computation: edge weight sum per compact node, compact nodes connectivity</li>
 * </ul>
 * </p>
 * <p>
 * All this methods are provided to ease the implementation of new view panels, everything beyond implementation of the given abstract methods is
 * optional
 * 
 */
public abstract class AbstractViewPanel extends JPanel implements MouseListener, MouseMotionListener,
		MouseWheelListener, KeyListener, GraphListener
{

	// every view panel can display a settings button and panel, if requested
	public static final VisualizationParameter PARAM_SHOW_SETTINGS	= new VisualizationParameter(
																				"ShowSettings", boolean.class );

	/**
	 * Guards animationQueue. Every access to the queue, including the repaint timer tick, holds
	 * this lock.
	 */
	public final Object SynchroLock = new Object();

	// timer and client for distinguishing single-clicks from double-clicks
	private final Timer	clickTimer;
	private final ClickInvoker clickInvoker;
	private boolean wasDoubleClick = false;

	/**
	 * Starts as an empty graph rather than null. Icon painting and the lock hit test call into it
	 * directly, so it must be non-null while icons are enabled.
	 */
	private ClusteredGraph	clusteredGraph	= ClusteredGraph.emptyClusteredGraph();

	// the settings dialog
	private CGVViewSettingsDialog	settingsDialog	= null;

	private boolean	showSettings = false;

	// the bounds of the settings and lock icons in the upper right corner of the panel
	private boolean iconsEnabled	= true;
	private final Rectangle	settingsIconBounds = new Rectangle();
	private final Rectangle lockIconBounds = new Rectangle();
	private final Insets iconInsets	= new Insets( 2, 2, 2, 2 );

	// animation queue and timer
	private final LinkedList<Animation>	animationQueue	= new LinkedList<Animation>();

	/**
	 * Every 10 ms the timer starts the head animation if needed and repaints while it runs. Once
	 * the animation has finished, it stops it and drops it. Only one animation runs at a time. The
	 * timer stops itself on an empty queue, and enqueueAnimation restarts it.
	 */
	private final Timer					repaintTimer	= new Timer(10,new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e)
		{
            synchronized(SynchroLock){
                Animation a = animationQueue.peek();

                if (a==null) {
                    repaintTimer.stop();
                } else {
                    if( !a.hasStarted() )
                        a.start();
                    if (a.isRunning())
                        repaint();
                    else {
                        a.stop();
                        animationQueue.poll();
                    }
                }
            }
		}
	});

	/* METHODS: abstract (that have to be overridden by subclasses!) */

	protected abstract void initializePanel();

	protected abstract void onClusteredGraphSet();

	protected abstract AbstractViewSettingsPanel getSettingsPanel();

	protected abstract JToolBar getToolBar();

	protected abstract Element getElementAt(Point p);

	protected abstract void focusViewOnNodes(Collection<Node> nodes);

	protected abstract DefaultViewNodeContext createViewNodeContext();
	
	public AbstractViewPanel()
	{
		// set up click timer and click invoker for separating single-click
		// from double-click events, we want to distinguish both
		clickTimer = new Timer(Constants.DOUBLE_CLICK_DELAY,null);
		clickInvoker = new ClickInvoker(clickTimer);
		clickTimer.addActionListener(clickInvoker);

		// the settings dialog was added
		if( hasSettings() )
		{
			settingsDialog = new CGVViewSettingsDialog();
			settingsDialog.setSettingsPanel( getSettingsPanel() );
		}

		addKeyListener( this );
	}

	/**
	 * Updates settings icon bounds after the bounds of this view panel have changed, this may happen on resize the window frame for example.
	 */
	@Override
	public void setBounds(int x, int y, int w, int h) 
	{
		super.setBounds( x, y, w, h );
		// Icon positions depend on the panel width, so they are recomputed on every resize.
		if(iconsEnabled) updateIconBounds();
	}

	/* METHODS: with default implementation that should be overridden if necessary */

	/**
	 * Notifies this view panel that a clustered graph was made available.
	 * @param cg the clustered graph made available
	 */
	public void setClusteredGraph(ClusteredGraph cg)
	{
		// The old graph is detached first so it stops notifying this panel.
		if( clusteredGraph != null ) clusteredGraph.removeGraphListener( this );
		clusteredGraph = cg;
		if( clusteredGraph != null )
		{
			// Contexts are attached before the listener is registered and before
			// onClusteredGraphSet runs, so subclass code finds a context on every node.
			makeClusteredGraphCompatibleWithView( cg );
			clusteredGraph.addGraphListener( this );
		}
		onClusteredGraphSet();
	}

	/**
	 * Returns the clusteredgraph displayed by this view panel.
	 * @return the clusteredgraph displayed by this panel.
	 */
	public ClusteredGraph getClusteredGraph()
	{
		return clusteredGraph;
	}

	/**
	 * Adds view node contexts for new nodes in graph to this view
	 * @param cg the graph
	 */
	public void makeClusteredGraphCompatibleWithView(ClusteredGraph cg)
	{
		DefaultViewNodeContext vnc;

		// do nothing if this view creates no viewnode contexts
		vnc = createViewNodeContext();
		// This first context only probes whether the view uses contexts at all. The root always
		// gets a fresh context, while other nodes get one only if they have none.
		if( vnc == null ) return;

		// attach a new viewnode context to the absolute root node
		cg.getRoot().attachViewNodeContext(this,createViewNodeContext());

		// create viewnode contexts for all nodes of the graph
		// that have no one set
		for( Node n : cg.getAllNodes() )
			if( n.getViewNodeContext(this) == null )
			{
				vnc = createViewNodeContext();
				n.attachViewNodeContext( this, vnc );
			}
	}

	
	
	/**
	 * Determines the connectivity of the given node set and stores it in the view node contexts of the nodes
	 * @param nodeList some node list
	 */
	public void determineConnectivityAndWeightsForAntichain( Collection<Node> nodeList )
	{
		float edgeWeight;

		//	Initializing
		for( Node n : nodeList )
		{
			// Clearing first keeps repeated calls from accumulating weights.
			n.getViewNodeContext(this).antichainConnectedNodes.clear();
			n.getViewNodeContext(this).antichainEdgeWeightSum = 0;
		}

		HashSet<Node> notVisitedNodes = new HashSet<Node>(nodeList);
		HashSet<Node> fromNodes = new HashSet<Node>(nodeList);

		for( Node from : fromNodes )
		{
			// Each node leaves notVisitedNodes before its neighbours are examined, so each
			// unordered pair is counted once. Every node in nodeList must already have a context
			// for this panel.
			notVisitedNodes.remove(from);

			//	Determine nodes (actually its edges) connected to the node in question
			HashSet<Node> connectedNodes = new HashSet<Node>(from.getConnectedNodes());
			HashSet<Node> toNodes = new HashSet<Node>(connectedNodes);

			//all nodes to which the current node has not been treated
			toNodes.retainAll(notVisitedNodes);

			//Adding - edge weight is superimposed with the antichain weight sum
			for( Node to : toNodes )
			{
				if( fromNodes.contains(to) )
				{
					edgeWeight = from.getEdgeTo(to).getWeight();

					DefaultViewNodeContext vnc;

					vnc = from.getViewNodeContext(this);
					// Both endpoints get the absolute weight. For example, an edge of weight -2
					// between a and b adds 2 to each sum.
					vnc.antichainEdgeWeightSum += Math.abs(edgeWeight);
					vnc.antichainConnectedNodes.add(to);

					vnc = to.getViewNodeContext(this);
					vnc.antichainEdgeWeightSum += Math.abs(edgeWeight);
					vnc.antichainConnectedNodes.add(from);
				}
			}
		}
	}

	/* METHODS: principal that rarely need to be overriden! */

	/**
	 * Passes single-click and double-click events.
	 *
	 * For distinguishing a single-click from a double-click event we
	 * make use of a timer that waits e.g. 300ms for an additional click.
	 */
	@Override
	public final void mouseClicked(MouseEvent e)
	{
		// pass the event to settings icon click handlers if necessary
		if(SwingUtilities.isLeftMouseButton( e ) && iconsEnabled )
		{
			// handle the settings icon
			if( hitSettingsIcon(e.getPoint()))
			{
				setShowSettings(!isShowSettings());
				return;
			}

			// handle the lock icon
			else if( hitLockIcon(e.getPoint()) )
			{
				getClusteredGraph().unlockActiveElement( this );
				return;
			}
		}

		// determine click counts and pass event
		int clicks = e.getClickCount();
		// The first click stores its event and arms the timer. Later clicks within 300 ms only set
		// the flag, so the timer fires once. It then reports a double click carrying the first
		// click's event. Three or more clicks also count as a double click.
		if(clicks == 1 )
		{
			wasDoubleClick = false;

			clickInvoker.setEvent(e);
			clickTimer.start();
		}
		else
		{
			wasDoubleClick = true;
		}
	}

	public void mouseSingleClicked(MouseEvent e)
	{}

	public void mouseDoubleClicked(MouseEvent e)
	{}

	@Override
	public void mousePressed(MouseEvent e)
	{}

	@Override
	public void mouseReleased(MouseEvent e)
	{}

	@Override
	public final void mouseEntered(MouseEvent e)
	{
        // Taking focus on mouse entry lets the 'p' key work without clicking the panel first.
        requestFocusInWindow();
	}

	@Override
	public final void mouseExited(MouseEvent e)
	{}

	@Override
	public void mouseDragged(MouseEvent e)
	{}

	@Override
	public void mouseMoved(MouseEvent e)
	{}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{}

	@Override
	public void keyTyped(KeyEvent e)
	{
		// check for 'p' keyboard command to toggle preferences dialog
		if( e.getKeyChar() == 'p' ) setShowSettings( !isShowSettings() );
	}

	@Override
	public void keyPressed(KeyEvent e)
	{}

	@Override
	public void keyReleased(KeyEvent e)
	{}

	/* METHODS: for painting an optional settings icon and lock info icon when necessary */

	/**
	 * Enables the icons like settings icon and node lock icon.
	 */
	public void enableIcons()
	{
		// enable icons and compute new icon positions
		iconsEnabled = true;
		updateIconBounds();
	}

	/**
	 * Disables the icons like settings icon and node lock icon.
	 */
	public void disableIcons()
	{
		// disables icons for painting and clicking
		iconsEnabled = false;
	}

	private boolean hitLockIcon(Point p)
	{
		// The lock icon is clickable only while a graph is set and its active element is locked.
		return getClusteredGraph() != null && getClusteredGraph().isActiveElementLocked()
			&& lockIconBounds.contains(p);
	}

	private boolean hitSettingsIcon(Point p)
	{
		return hasSettings() && settingsIconBounds.contains(p);
	}

	/**
	 * Paints the icon for view specific settings and the lock icon if necessary.
	 */
	public void paintIcons(Graphics g)
	{
		if(iconsEnabled)
		{
			if(hasSettings()) Icons.Icon.SETTINGS.get().paintIcon(this,g,settingsIconBounds.x,settingsIconBounds.y);
			if( getClusteredGraph() != null && getClusteredGraph().isActiveElementLocked() ) Icons.Icon.LOCK.get().paintIcon(this,g,lockIconBounds.x,lockIconBounds.y);
		}
	}

	/**
	 * Sets insets between icon bounds and panel border.
	 * @param top top inset.
	 * @param left left inset.
	 * @param bottom bottom inset.
	 * @param right right inset.
	 */
	protected void setIconInsets(int top, int left, int bottom, int right)
	{
		iconInsets.set(top,left,bottom,right);
		if(iconsEnabled) updateIconBounds();
	}

	/**
	 * Returns insets between icon bounds and panel border.
	 */
	protected Insets getIconInsets()
	{
		return iconInsets;
	}

	private void updateIconBounds()
	{
		// With settings, the lock icon sits below the settings icon, separated by the bottom
		// inset. Without settings, it takes the top slot. The settings bounds then get a negative
		// size, so contains() never matches.
		if( hasSettings() )
		{
			settingsIconBounds.setBounds(getWidth()-iconInsets.right -
					Icons.Icon.SETTINGS.get().getIconWidth(),iconInsets.top,Icons.Icon.SETTINGS.get().getIconWidth(),Icons.Icon.SETTINGS.get().getIconHeight());
			lockIconBounds.setBounds(getWidth()-iconInsets.right -
					Icons.Icon.LOCK.get().getIconWidth(),settingsIconBounds.y+settingsIconBounds.height+iconInsets.bottom,Icons.Icon.LOCK.get().getIconWidth(),Icons.Icon.LOCK.get().getIconHeight());
		}
		else
		{
			settingsIconBounds.setBounds(0,0,-1,-1);
			lockIconBounds.setBounds(getWidth()-iconInsets.right -
					Icons.Icon.LOCK.get().getIconWidth(),iconInsets.top,Icons.Icon.LOCK.get().getIconWidth(),Icons.Icon.LOCK.get().getIconHeight());
		}
	}

	/* PARAMETERS: for reflection based parameter setting */

	/**
	 * Sets a visualization parameter p to a new value and calls the apropriate
	 * method for setting it.
	 *
	 * Warning: The new value is set without any checking! Using command pattern:
	 * see createAndInvokeParameterCommand in order to issue parameter changes and
	 * store them in the undo/redo list.
	 *
	 * @param p the visualization parameter to be set
	 * @param newValue the new value that this parameter should have - MUST fit the
	 * parameter types value constraints
	 */
	public void setVisualizationParameter(VisualizationParameter p, Object newValue)
	{
		// compose method name for setter
		String methodName = "set" + p.getName();

		// Failures are only logged. The caller gets no signal and the parameter keeps its old
		// value.
		try
		{
			// get method via reflection
			Method m = getClass().getMethod(methodName,p.getType());

			// invoke method
			m.invoke(this,newValue);
		}
		catch(SecurityException e)
		{
			Logger.getLogger("cgv").severe("Parameter '"+p.getName()+
					"' could not be set because security denies access to method "+getClass().getName()+"."+methodName+"("+p.getType()+")");
		}
		catch(NoSuchMethodException e)
		{
			Logger.getLogger("cgv").severe("Parameter '"+p.getName()+
					"' could not be set because '"+this.getClass().getName()+"' does not implement the method "+methodName+"("+p.getType()+")");
		}
		catch( Exception e )
		{
			Logger.getLogger("cgv").log(Level.SEVERE, "Invokation of method "+getClass().getName()+"."+methodName+"("+p.getType()+")"
					+" caused an exception: "+e.getMessage(), e);
		}
	}

	/**
	 * Returns the current value of a visualization parameter by calling the apropriate
	 * method via reflection.
	 *
	 * @param p the visualization parameter the value of which is to be returned
	 */
	public Object getVisualizationParameter(VisualizationParameter p)
	{
		// compose method name for getter
		String methodName = (p.getType()==boolean.class?"is":"get")+p.getName();

		try
		{
			// get method via reflection
			Method m = getClass().getMethod(methodName);

			// invoke method and return result
			return m.invoke(this);
		}
		catch(SecurityException e)
		{
			Logger.getLogger("cgv").severe("Parameter '"+p.getName()+
					"' could not be read because security denies access to method "+p.getType()+" "+getClass().getName()+"."+methodName+"()");
		}
		catch(NoSuchMethodException e)
		{
			Logger.getLogger("cgv").severe("Parameter '"+p.getName()+
					"' could not be read because '"+this.getClass().getName()+"' does not implement the method "+p.getType()+" "+methodName+"()");
		}
		catch( Exception e )
		{
			Logger.getLogger("cgv").log(Level.SEVERE, "Invokation of method "+p.getType()+" "+getClass().getName()+"."+methodName+"()"
					+" caused an exception: "+e.getMessage(), e);
		}

		// got to this place if an exception was raised so return null
		return null;
	}

	/**
	 * Creates a parameter command and issues it to the history. This method should
	 * be used if an action from buttons, menus or similar components changes some parameters.
	 * @param p the parameter to be changed.
	 * @param newValue the new value of the parameter.
	 */
	public void createAndInvokeParameterCommand(VisualizationParameter p, Object newValue)
	{
		// check if parameter value is valid
		if( !p.isValidValue(newValue) ) return;

		// do nothing if there was no change
		if( Objects.equals(getVisualizationParameter(p), newValue) ) return;

		// create parameter command
		ParameterCommand pc = new ParameterCommand(this,p,newValue);

		// issue command to history
		History.getInstance().issueCommand(pc);
	}

	/**
	 * Registers a PropertyChangeListener for a view parameter that will be
	 * notified whenever the value of that parameter was changed.
	 * @param p the parameter that the listener wants to be notified for
	 * @param l a property change listener
	 */
	public void addPropertyChangeListener(VisualizationParameter p,PropertyChangeListener l)
	{
		addPropertyChangeListener(p.getName(),l);
	}

	/**
	 * Notifies all property change listeners that a propertie was changed. This method should be used
	 * in the corresponding setter for the property.
	 * @param p the parameter the value of which was changed.
	 * @param oldValue the previous value.
	 * @param newValue the new value.
	 */
	protected void firePropertyChange(VisualizationParameter p, Object oldValue, Object newValue)
	{
		firePropertyChange(p.getName(), oldValue, newValue);
	}

	/* VIEW SETTINGS: displaying optional settings dialog when requested */

	private boolean hasSettings()
	{
		return getSettingsPanel() != null;
	}

	/**
	 * View settings may be displayed in a settings dialog.
	 * @param showSettings
	 */
	public void setShowSettings(boolean showSettings)
	{
		this.showSettings = showSettings;
		if(settingsDialog != null)
			settingsDialog.setVisible(isShowSettings());

		// A null old value makes PropertyChangeSupport always fire, even when the flag did not
		// change.
		firePropertyChange(PARAM_SHOW_SETTINGS.getName(), null, showSettings);
	}

	/**
	 * View settings may be displayed in a settings dialog.
	 * @return show implicit settings dialog?
	 */
	public boolean isShowSettings()
	{
		return showSettings;
	}

	/* METHODS: for animation support */

	/**
	 * Adds an animation to the animation queue of this view panel. The animation will be played after all
	 * animations in the queue before ran out.
	 * @param a the animation to play.
	 */
	protected void enqueueAnimation(Animation a)
	{
		synchronized (SynchroLock) {
			// The timer is started only when the queue was empty. Otherwise it is already running
			// or about to process the head.
			if( animationQueue.isEmpty() )
			{
				animationQueue.offer(a);
				repaintTimer.start();
			}
			else animationQueue.offer(a);
		}
	}

	/**
	 * Returns the current animation playing (the head of the animation queue).
	 * @return the current animation playing.
	 */
	protected Animation currentAnimation()
	{
        synchronized (SynchroLock) {
            return animationQueue.peek();
        }
	}

	/**
	 * Cancels all animations currently in the animation queue.
	 */
	public void cancelAnimations()
	{
        synchronized (SynchroLock) {
            //cancel all remaining animations and stops repainting
            repaintTimer.stop();

            // Unstarted animations are started before cancel, so each animation sees start,
            // cancel, stop in that order.
            Animation a;
            while (null != (a = animationQueue.poll())) {
                if (!a.hasStarted()) a.start();

                a.cancel();
                a.stop();
            }
        }
	}

	/**
	 * Cancels all animations of specific type currently in the animation queue.
	 */
	protected void cancelAnimations(Class<?> animationClass)
	{
        synchronized (SynchroLock) {
            //cancel all remaining animations of the given type
            Animation a;
            int i = 0;
            while (i<animationQueue.size()) {
                a = animationQueue.get(i);
                // This is an exact class match, so subclasses of animationClass are kept.
                if (a.getClass() == animationClass) {
                    if (!a.hasStarted()) a.start();

                    a.cancel();
                    a.stop();

                    // remove(i) shifts later entries down, so index i already points at the next
                    // animation.
                    animationQueue.remove(i);

                    //	Do not increment
                    continue;
                }

                ++i;
            }
        }
	}


	/* NESTED CLASSES: */

	/**
	 * Helper class that will be called after the timer expires.
	 */
	final class ClickInvoker implements ActionListener
	{
		private MouseEvent event;
		private final Timer timer;

		public ClickInvoker(Timer timer)
		{
			this.timer = timer;
		}

		public void setEvent(MouseEvent e)
		{
			this.event = e;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Stopping on the first fire makes the timer act once per armed click.
			timer.stop();
			if(wasDoubleClick)
				mouseDoubleClicked(event);
			else
				mouseSingleClicked(event);
		}
	}
}
