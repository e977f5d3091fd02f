/*
 * Checks the shared scheduler's two ways of running tasks. Tasks given to enqueueTask run one at a
 * time in order, and cancelTask cancels the one at the head. Tasks given to executeTask start at
 * once. Each Task writes its start and end to a synchronized log and waits on a latch, so the test
 * decides when each one may end.
 */
package cgv.threading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SwingWorkerSchedulerTest
{
	/** A task that logs its start and end, and waits for the gate before it ends. */
	private static class Task extends SwingWorkerEx<Void, Void>
	{
		final String name;
		final List<String> log;
		final CountDownLatch gate;

		Task(String name, List<String> log, CountDownLatch gate)
		{
			this.name = name;
			this.log = log;
			this.gate = gate;
		}

		@Override
		protected Void doInBackground() throws Exception
		{
			log.add(name + " start");
			// A latch made with count zero lets a task run straight through; the 10 second bound
			// ends a task that is never released.
			gate.await(10, TimeUnit.SECONDS);
			log.add(name + " end");
			return null;
		}
	}

	@Test
	public void queuedTasksRunOneAfterAnotherAndTheHeadCanBeCancelled() throws Exception
	{
		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch gate = new CountDownLatch(1);
		Task first = new Task("first", log, gate), second = new Task("second", log, new CountDownLatch(0));
		SwingWorkerScheduler.getInstance().enqueueTask(first);
		SwingWorkerScheduler.getInstance().enqueueTask(second);
		while (log.isEmpty()) Thread.sleep(10);
		assertEquals(List.of("first start"), log);

		// The gate is opened after the cancel so first's thread can return. second then runs to
		// its end, and its two entries are the last two in the log.
		SwingWorkerScheduler.getInstance().cancelTask();
		assertTrue(first.isCancelled());
		gate.countDown();
		second.get(10, TimeUnit.SECONDS);
		assertEquals("second start", log.get(log.size() - 2));
		assertEquals("second end", log.get(log.size() - 1));
	}

	@Test
	public void executedTasksRunAtOnce() throws Exception
	{
		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch gate = new CountDownLatch(1);
		Task blocking = new Task("blocking", log, gate), free = new Task("free", log, new CountDownLatch(0));
		SwingWorkerScheduler.getInstance().executeTask(blocking);
		SwingWorkerScheduler.getInstance().executeTask(free);
		free.get(10, TimeUnit.SECONDS);
		// free finishes while blocking still waits on its gate, so the two ran side by side rather
		// than in a queue.
		assertTrue(log.contains("free end") && !log.contains("blocking end"));
		gate.countDown();
		blocking.get(10, TimeUnit.SECONDS);
	}
}
