/*
 * Animates a view from a source viewport to a destination along a hyperbolic zoom-and-pan path.
 * start() fixes the path, using the provider's current viewport when no source was given. Each
 * getIntermidiateViewPort call then advances a path parameter t by elapsed wall-clock time and
 * returns the rectangle at t. Once t reaches its end value, holdsRunningCondition reports false so
 * the animation can end.
 */
package cgv.util;

import cgv.visualcomponents.AbstractViewPanel;

import java.awt.geom.Rectangle2D;

public class ViewPortAnimation extends Animation {

	// fields for animating the dynamic zooming
	double 		cx,cy,	// current center of focus
				dxu,dyu;	// current traveling direction of focus
	double		cx0,cy0,	// start center of focus
				cx1,cy1;	// target center of focus
	float		rho2;	// zoom factor
	double		t0,t1,t;
	double		w0,w1,w;
	double		u0,u1;
	float		aspect;
	long		oldTime;
	double		dt,dtFac,dtOld=0;
	float		speedZoom	= 1.f;
	float		moveUp		= 1.5f;
	float		param		= 1.0f;

	private boolean arrivedAtDestination = false;
	
	Rectangle2D.Double src;
	Rectangle2D.Double dst;
	
	ViewPortProvider vpp;
	
	public ViewPortAnimation(AbstractViewPanel panel, Rectangle2D sourceViewPort, Rectangle2D destViewPort)
	{
		super(panel);
		src= new Rectangle2D.Double();
		src.setFrame( sourceViewPort );
		dst= new Rectangle2D.Double();
		dst.setFrame( destViewPort );		
	}
	
	public ViewPortAnimation(AbstractViewPanel panel, ViewPortProvider provider,  Rectangle2D newViewPort)
	{
		super(panel);
		src=null;
		// The provider is queried in start(), not here, so the path begins from the viewport
		// current at that moment.
		vpp= provider;
		dst= new Rectangle2D.Double();
		dst.setFrame( newViewPort );
	}
	
	public Rectangle2D getSource(){
		return src;
	}
	
	public Rectangle2D getDestination(){
		return dst;
	}
	
	private void setupZoomAnimation(Rectangle2D sourceViewPort, Rectangle2D destViewPort) 
	{
		setupZoomAnimation( sourceViewPort.getX(), sourceViewPort.getY(), sourceViewPort.getWidth(), sourceViewPort.getHeight(), destViewPort.getX(),
				destViewPort.getY(), destViewPort.getWidth(), destViewPort.getHeight() );
	}
	
	private void setupZoomAnimation(double sourceX, double sourceY, double sourceWidth, double sourceHeight, double destX, double  destY, double  destWidth, double  destHeight)
	{
		// Output rectangles take this aspect, so their height is width/aspect; for example,
		// 800/600 with width 400 gives height 300. A 0x0 component gives NaN and falls back to 1.
		aspect = (float)animatedComponent.getWidth()/animatedComponent.getHeight();
		if (Float.isNaN( aspect )) aspect = 1;
		
		cx0 = sourceX+sourceWidth/2;
		cy0 = sourceY+sourceHeight/2;
		cx1 = destX+destWidth/2;
		cy1 = destY+destHeight/2;

		// local window width
		w0 = sourceWidth;
		w1 = destWidth;

		// local pan start, end
		u0 = 0;
		
		dxu = cx1 - cx0;
		dyu = cy1 - cy0;
		u1 = Math.sqrt(dxu*dxu+dyu*dyu);
		
		// if no movement then move a little bit
		if (u1 < 1E-4) {
			cx0 += w0*1e-3f;
			cy0 += sourceHeight*1e-3f;
			dxu = cx1 - cx0;
			dyu = cy1 - cy0;
			u1 = Math.sqrt(dxu*dxu+dyu*dyu);
		}

		// normalize movement direction
		dxu /= u1;
		dyu /= u1;
		
		rho2 = moveUp*moveUp;

		final float rho = (float)Math.sqrt(rho2);
		
		final double b0 = 
			(w1*w1-w0*w0+rho2*rho2*Math.pow(u1-u0, 2.0))/(2.0*w0*rho2*(u1-u0));
		final double b1 = 
			(w1*w1-w0*w0-rho2*rho2*Math.pow(u1-u0, 2.0))/(2.0*w1*rho2*(u1-u0));

		double f0 = Math.sqrt(b0*b0+1)-b0;
		double f1 = Math.sqrt(b1*b1+1)-b1;

		// Clamping to a small positive value keeps the logarithms below defined.
		if (f0 <= 0) f0 = 1E-4f;

		if (f1 <= 0) f1 = 1E-4f;
		
		t0 = Math.log(f0)/rho;
		t1 = Math.log(f1)/rho;
		
		// -1 marks that no frame has been timed yet, so the first call advances t by zero and the
		// animation starts exactly at t0.
		oldTime = -1;
		
		t = t0;
	}
	
	public Rectangle2D getIntermidiateViewPort(){

		long curTime = System.currentTimeMillis();
		
		if (oldTime==-1) oldTime = curTime;
		dtFac = param;
		// With param at 1 this is just the elapsed seconds; smaller values blend in the previous
		// step.
		dt = dtFac * (curTime - oldTime)/1000.0 + (1.0-dtFac)*dtOld; 
		t = Math.min(t1, t + speedZoom * dt);
		
		if(t==t1){
			arrivedAtDestination = true;
		}else{
			arrivedAtDestination = false;
		}
		
		dtOld = dt;
		oldTime = curTime;
		
		return getViewPort(t);
	}
	
	@Override
	public void start() {
		setupZoomAnimation( src==null ? vpp.getViewPort() : src, dst );
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public boolean holdsRunningCondition() {
		return !arrivedAtDestination;
	}

	private Rectangle2D getIntermidiateViewPort(float animFactor)
	{
		return getViewPort(t0+animFactor*(t1-t0));
	}
	
	private Rectangle2D getViewPort(double tValue)
	{
		double rho = Math.sqrt(rho2);

		// At tValue = t0 the two terms cancel, giving u = u0 = 0 (the start center) and w = w0; u
		// then grows along the unit direction (dxu, dyu) as t advances.
		final double u = 
			w0*Math.cosh(rho*t0)*Math.tanh(rho*tValue)/rho2-
			w0*Math.sinh(rho*t0)/rho2+u0;

		cx = cx0+u*dxu;
		cy = cy0+u*dyu;
		
		w = w0*Math.cosh(rho*t0)/Math.cosh(rho*tValue);		
		
		Rectangle2D.Float r= new Rectangle2D.Float();
		r.setFrame( cx-w/2, cy-w/aspect/2, w, w/aspect );
		return r;
	}
	
}
