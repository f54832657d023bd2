/*
 * Boots a Weld SE container before each test, takes the application-scoped Worker from it and
 * checks @Async behaviour through assertions. Non-void calls hand back cglib proxies before the
 * work ends. Final or primitive return types run on the caller's thread. Void calls return at
 * once. Calls nested in an async call run inline. Pool threads end with the container. A failure
 * shows up when the proxy is first used.
 */
package li.rudin.cdi.async;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import net.sf.cglib.proxy.Factory;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AsyncTest {

	@ApplicationScoped
	public static class Worker {
		@Inject
		Worker self;

		@Async
		public ArrayList<Thread> thread(CountDownLatch gate) throws InterruptedException {
			// Holding the pool thread lets the caller check the result before the work finishes;
			// the five-second timeout bounds a hang.
			gate.await(5, TimeUnit.SECONDS);
			return new ArrayList<>(Arrays.asList(Thread.currentThread()));
		}

		@Async
		public List<Thread> listThread() {
			return Arrays.asList(Thread.currentThread());
		}

		@Async
		public void run(CountDownLatch gate, BlockingQueue<Thread> ran) throws InterruptedException {
			gate.await(5, TimeUnit.SECONDS);
			ran.add(Thread.currentThread());
		}

		@Async
		public List<Object> nested() {
			return Arrays.asList(self.listThread(), Thread.currentThread());
		}

		@Async
		public String threadName() {
			return Thread.currentThread().getName();
		}

		@Async
		public int answer() {
			return 42;
		}

		@Async
		public List<Thread> fail() {
			throw new IllegalStateException("boom");
		}
	}

	private WeldContainer container;
	private Worker worker;

	@Before
	public void boot() {
		container = new Weld().initialize();
		worker = container.select(Worker.class).get();
	}

	@After
	public void shutdown() {
		if(container.isRunning()){
			container.close();
		}
	}

	@Test
	public void nonVoidReturnsProxyAtOnce() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		ArrayList<Thread> result = worker.thread(gate);
		List<Thread> list = worker.listThread();
		// cglib proxies implement Factory, so this proves a generated proxy came back at once.
		assertTrue(result instanceof Factory);
		assertTrue(list instanceof Factory);
		gate.countDown();
		assertNotSame(Thread.currentThread(), result.get(0));
		assertNotSame(Thread.currentThread(), list.get(0));
	}

	@Test
	public void finalOrPrimitiveReturnRunsInline() {
		// String is final and int is primitive, so no proxy can be made and the work runs on this
		// thread.
		assertEquals(Thread.currentThread().getName(), worker.threadName());
		assertEquals(42, worker.answer());
	}

	@Test
	public void voidReturnsAtOnceAndRunsOnPool() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		BlockingQueue<Thread> ran = new LinkedBlockingQueue<>();
		worker.run(gate, ran);
		// Still empty while the gate is shut, which shows run returned without waiting.
		assertTrue(ran.isEmpty());
		gate.countDown();
		Thread thread = ran.poll(5, TimeUnit.SECONDS);
		assertNotNull(thread);
		assertNotSame(Thread.currentThread(), thread);
	}

	@Test
	public void nestedCallRunsInline() {
		List<Object> result = worker.nested();
		Object inner = result.get(0);
		assertFalse(inner instanceof Factory);
		// The inner list holds the outer call's own thread, proving the nested call ran inline.
		assertSame(result.get(1), ((List<?>) inner).get(0));
	}

	@Test
	public void poolEndsWithContainer() throws Exception {
		Thread thread = worker.listThread().get(0);
		container.close();
		// The timeout makes a lingering pool thread fail the assertion rather than hang the test.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void failureSurfacesOnFirstCall() {
		List<Thread> result = worker.fail();
		try {
			// The first call on the proxy throws, with the original exception as its cause.
			result.size();
			fail();
		} catch(Exception e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
	}
}
