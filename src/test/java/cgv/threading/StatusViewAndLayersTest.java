/*
 * Checks two parts of the threading package on the event dispatch thread and the real screen. The
 * first test shows a StatusView bound to the shared SwingWorkerScheduler, and checks that it shows
 * a queued task's message and progress and that its button cancels the task. The second test uses
 * an AsyncLayer whose renderer blocks on a latch until released. Screen captures then check for a
 * grey processing message, then the red image at half alpha, and that the layer renders again
 * after a resize and after a new graph. RedLayer's latch and counter are static and shared by
 * every renderer, so the test swaps the latch before a resize and releases it in finally.
 */
package cgv.threading;

import cgv.Gui;
import cgv.datastructures.ClusteredGraph;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StatusViewAndLayersTest
{
	@Test
	public void theStatusViewShowsTheQueuedTaskAndItsButtonCancelsIt() throws Exception
	{
		final StatusView status = Gui.onEdt(() -> new StatusView(SwingWorkerScheduler.getInstance()));
		JFrame frame = Gui.show(status);
		final CountDownLatch release = new CountDownLatch(1);
		SwingWorkerEx<Void, Void> task = new SwingWorkerEx<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				setMessage("Computing layout");
				setProgressEx(40);
				// The task holds the scheduler's head until the finally block opens the latch, so
				// the status view stays on it while it is checked. The 20 second bound ends the
				// worker even if nobody releases it.
				release.await(20, TimeUnit.SECONDS);
				return null;
			}
		};
		try
		{
			SwingWorkerScheduler.getInstance().enqueueTask(task);
			Gui.waitFor("the progress shown", () -> "Computing layout".equals(status.progressBar.getString()) && status.progressBar.getValue() == 40);
			final JButton cancel = Gui.find(status, JButton.class);
			assertTrue(cancel.isEnabled());
			Gui.onEdt(() -> { cancel.doClick(); return null; });
			// doClick has run the button's listeners on the EDT and returned, so the cancel is
			// expected to be in effect already.
			assertTrue(task.isCancelled());
			Gui.waitFor("idle again", () -> "Idle".equals(status.progressBar.getString()) && !cancel.isEnabled());
		}
		finally
		{
			// Opening the latch in finally lets the background thread end even after a failed
			// assertion, so it does not keep holding the shared scheduler.
			release.countDown();
			frame.dispose();
		}
	}

	/** A caller's layer: its renderer fills the image red, once it is let go. */
	static class RedLayer extends AsyncLayer
	{
		/**
		 * Counts renderer starts across all instances and both renders of a test; the test
		 * compares it with earlier readings, never with a fixed number.
		 */
		static final AtomicInteger renderers = new AtomicInteger();
		/**
		 * Volatile because the test swaps in a fresh latch while renderer threads read the field;
		 * a renderer that starts after the swap waits on the new latch.
		 */
		static volatile CountDownLatch go = new CountDownLatch(1);

		RedLayer()
		{
			// 0.5f is the alpha that the second test sees in the blend of red over white.
			super(0.5f);
		}

		@Override
		public AsyncRendererFactory getRendererFactory()
		{
			return new AsyncRendererFactory() {
				public AsyncRenderer newInstance(ClusteredGraph cg, int width, int height) {
					return new AsyncRenderer(RedLayer.this, cg, width, height) {
						@Override
						protected Void doInBackground() throws Exception {
							renderers.incrementAndGet();
							go.await(20, TimeUnit.SECONDS);
							// The back buffer is filled only after the latch opens, so until then
							// the layer has no finished image to draw.
							Graphics2D g = getBackBuffer().createGraphics();
							g.setColor(Color.RED);
							g.fillRect(0, 0, getWidth(), getHeight());
							g.dispose();
							return null;
						}
					};
				}
			};
		}
	}

	private static BufferedImage shot(JPanel panel) throws Exception
	{
		// Only the bounds are read on the EDT; the capture itself runs on the test thread and
		// takes whatever is on screen at that place.
		return new Robot().createScreenCapture(Gui.onEdt(() -> new Rectangle(panel.getLocationOnScreen(), panel.getSize())));
	}

	/** Shoots the panel until more than min pixels have the colour, 5 seconds at most, and returns the last shot. */
	private static BufferedImage shotWith(JPanel panel, int r, int g, int b, int min) throws Exception
	{
		BufferedImage image = shot(panel);
		// Up to 50 retries 100 ms apart, about five seconds; the loop stops once the count is
		// strictly above min.
		for (int i = 0; i < 50 && pixels(image, r, g, b) <= min; i++, image = shot(panel)) Thread.sleep(100);
		return image;
	}

	private static int pixels(BufferedImage image, int r, int g, int b)
	{
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
			{
				Color c = new Color(image.getRGB(x, y));
				// A summed channel difference under 40 counts as a match, so blended or
				// antialiased pixels count too: (250,130,125) against (255,128,128) differs by
				// 5+2+3=10.
				if (Math.abs(c.getRed() - r) + Math.abs(c.getGreen() - g) + Math.abs(c.getBlue() - b) < 40) n++;
			}
		return n;
	}

	@Test
	public void anAsyncLayerShowsProcessingThenItsImageWithItsAlpha() throws Exception
	{
		final RedLayer layer = new RedLayer();
		final JPanel panel = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				layer.drawLayer((Graphics2D) g);
			}
		};
		panel.setBackground(Color.WHITE);
		JFrame frame = Gui.show(panel);
		try
		{
			Gui.onEdt(() -> {
				layer.registerComponent(panel);
				layer.setClusteredGraph(ClusteredGraph.createRandomGraph());
				return null;
			});
			Gui.waitFor("rendering", () -> RedLayer.renderers.get() > 0);
			Gui.onEdt(() -> { panel.repaint(); return null; });
			// Mid grey is expected for the message blended at the layer's alpha over white. No
			// pink may show yet, because the renderer is still held at the latch.
			BufferedImage processing = shotWith(panel, 128, 128, 128, 20);
			assertTrue("the message, at the layer's alpha", pixels(processing, 128, 128, 128) > 20);
			assertEquals(0, pixels(processing, 255, 128, 128));

			RedLayer.go.countDown();
			// Red at alpha 0.5 over white gives about (255,128,128); the wait ends once more than
			// half of the panel's pixels have that colour.
			BufferedImage done = shotWith(panel, 255, 128, 128, Gui.onEdt(() -> panel.getWidth() * panel.getHeight() / 2));
			// red at half alpha over white
			assertTrue(pixels(done, 255, 128, 128) > done.getWidth() * done.getHeight() / 2);
			assertEquals(0, pixels(done, 128, 128, 128));

			// a new size renders again
			int before = RedLayer.renderers.get();
			// A fresh latch before the resize holds the next renderer, so the processing message
			// can be seen again.
			RedLayer.go = new CountDownLatch(1);
			Gui.onEdt(() -> { frame.setSize(700, 500); return null; });
			Gui.waitFor("rendered again", () -> RedLayer.renderers.get() > before);
			assertTrue("the message after the resize", pixels(shotWith(panel, 128, 128, 128, 20), 128, 128, 128) > 20);
			assertEquals(Gui.onEdt(() -> panel.getWidth()).intValue(), layer.getSize().width);
			RedLayer.go.countDown();
			Gui.onEdt(() -> { layer.setClusteredGraph(ClusteredGraph.createRandomGraph()); return null; });
			// Two starts since before: one for the resize and one for the new graph, which runs at
			// once because the latch is already open.
			Gui.waitFor("rendered for the new graph", () -> RedLayer.renderers.get() > before + 1);
		}
		finally
		{
			RedLayer.go.countDown();
			frame.dispose();
		}
	}
}
