/*
 * Draws a fading overlay on a scrollbar that marks selected nodes and the visible range. Each
 * entry of the shared node list maps to one scrollbar unit, so entry i covers the band from i/max
 * to (i+1)/max of the height. Two Swing timers step a shared alpha. Fade-in starts on construction
 * and on mouse exit, and fade-out starts on mouse enter; each handler stops the other timer first,
 * so only one changes alpha at a time.
 */
package cgv.util;

import cgv.datastructures.Node;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JScrollBar;
import javax.swing.Timer;

public class JScrollBarEx extends JScrollBar implements MouseListener{

	private int	alpha				= 0;
	private final List<Node>	nodeList;
	
	private final Timer	fadeInTimer		= new Timer( 10, new ActionListener(){
		
		@Override
		public void actionPerformed( ActionEvent e )
		{
			// Steps of 7 reach 255 after 37 ticks of 10 ms, with the last step clamped; the timer
			// stops only once alpha is exactly 255.
			if(alpha< 255 ) alpha+= 7;
			if(alpha> 255 ) alpha= 255;

			repaint();
			
			if( alpha== 255 ){
				fadeInTimer.stop();
			}
		}
	});
	private final Timer	fadeOutTimer	= new Timer( 10, new ActionListener(){
		
		@Override
		public void actionPerformed( ActionEvent e )
		{
			if(alpha> 0 ) alpha-= 10;
			if(alpha< 0 ) alpha= 0;

			repaint();
			
			if( alpha== 0 ) fadeOutTimer.stop();
		}
	});
	
	/// selected nodes will be highlighted on scrollbar
	
	public JScrollBarEx(int orientation,List<Node> nodes)
	{
		super( orientation );
		
		this.nodeList= nodes;

		fadeInTimer.start();
		
		this.addMouseListener( this );
	}
	
	/**
	 * Paints the selected nodes and the visible range over this scrollbar
	 */
	@Override
	public void paint( Graphics g )
	{
		super.paint( g );
		
		Graphics2D g2= (Graphics2D)g;
				
		g2.setColor( new Color(255,255,255,alpha) );
		g2.fillRect( 1, 1, getWidth()-2, getHeight()-2 );
		
		g2.setColor( new Color( 50, 50, 255, alpha) );
		for(int i=0; i<nodeList.size(); i++)
		{
			Node n= nodeList.get( i );
			if(n.isSelected()){
				// Example: height 200 and maximum 100 put index 10 at rows 20 to 22.
				int y1= (int)((float)i*getHeight()/getMaximum());
				int y2=(int)((float)(i+1)*getHeight()/getMaximum());
				g2.fillRect( 1, y1, this.getWidth()-2, y2-y1 );
			}
		}
		
		// Alpha is capped at 128 so the selected-node bands stay visible beneath the range band.
		g2.setColor( new Color( 150, 150, 255, Math.min( alpha, 128 ) ) );
		int y1= (int)((float)this.getValue()*getHeight()/getMaximum());
		int y2=(int)((float)(this.getValue()+this.getVisibleAmount())*getHeight()/getMaximum());
		g2.fillRect( 1, y1, this.getWidth()-2, y2-y1 );
		
		g2.setColor( new Color( 55, 55, 55, alpha ) );
		g2.drawRect( 0, 0, this.getWidth()-1, this.getHeight()-1 );
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		fadeInTimer.stop();
		fadeOutTimer.start();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		fadeOutTimer.stop();
		fadeInTimer.start();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
	}
}
