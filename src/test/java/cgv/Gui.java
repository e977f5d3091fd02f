package cgv;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/** Helpers for tests that drive the views in real windows (under Xvfb). */
public class Gui
{
	/** Runs the given code on the event thread and returns its result. */
	public static <T> T onEdt(final Callable<T> code) throws Exception
	{
		final Object[] result = new Object[1];
		final Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try { result[0] = code.call(); } catch (Exception e) { error[0] = e; }
		});
		if (error[0] != null) throw error[0];
		@SuppressWarnings("unchecked") T t = (T) result[0];
		return t;
	}

	/** Waits up to 30 seconds until the condition, checked on the event thread, holds. */
	public static void waitFor(String what, BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end)
		{
			if (onEdt(() -> condition.getAsBoolean())) return;
			Thread.sleep(100);
		}
		fail("Timed out waiting for: " + what);
	}

	public static JFrame waitForFrame(final String title) throws Exception
	{
		final JFrame[] found = new JFrame[1];
		waitFor("frame " + title, () -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof JFrame && f.isShowing() && title.equals(f.getTitle())) found[0] = (JFrame) f;
			return found[0] != null;
		});
		return found[0];
	}

	public static JFrame show(final Component content) throws Exception
	{
		return onEdt(() -> {
			JFrame f = new JFrame("CGV test");
			f.setSize(1024, 680);
			f.getContentPane().add(content);
			f.setVisible(true);
			return f;
		});
	}

	public static <T extends Component> List<T> findAll(Container c, Class<T> type)
	{
		List<T> result = new ArrayList<T>();
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child)) result.add(type.cast(child));
			if (child instanceof Container) result.addAll(findAll((Container) child, type));
		}
		return result;
	}

	public static <T extends Component> T find(Container c, Class<T> type)
	{
		List<T> all = findAll(c, type);
		return all.isEmpty() ? null : all.get(0);
	}

	/** Clicks with the left button at (x,y) of the component, count times, as a user does. */
	public static void click(Component c, int x, int y, int count) throws Exception
	{
		Point p = onEdt(() -> c.getLocationOnScreen());
		Robot robot = new Robot();
		// the pointer comes from beside the spot, so that the component sees it move there
		robot.mouseMove(p.x + x - 3, p.y + y - 3);
		robot.delay(100);
		robot.mouseMove(p.x + x, p.y + y);
		robot.delay(200);
		for (int i = 0; i < count; i++)
		{
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.delay(60);
		}
		robot.waitForIdle();
	}

	/** Types the given key codes, as a user does. */
	public static void type(int... keyCodes) throws Exception
	{
		Robot robot = new Robot();
		for (int k : keyCodes)
		{
			robot.keyPress(k);
			robot.keyRelease(k);
			robot.delay(50);
		}
		robot.waitForIdle();
	}
}
