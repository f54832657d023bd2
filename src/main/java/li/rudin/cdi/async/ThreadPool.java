/*
 * Runs intercepted invocations on an application-wide cached thread pool and flags the worker
 * thread during each run, so isAsync tells a caller it is already inside such a call.
 */
package li.rudin.cdi.async;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ThreadPool {
	private ExecutorService pool = Executors.newCachedThreadPool();

	@PreDestroy
	void shutdown() {
		pool.shutdown();
	}

	/**
	 * False by default, so threads outside the pool read false.
	 */
	private final static ThreadLocal<Boolean> asyncMarker = new ThreadLocal<Boolean>(){
		@Override
		protected Boolean initialValue() {
			return false;
		}
	};

	public Future<Object> submit(InvocationContext ctx) throws Exception {
		return pool.submit(new AsyncCallable(ctx));
	}

	public boolean isAsync(){
		return asyncMarker.get();
	}

	private static class AsyncCallable implements Callable<Object>{
		private static final Logger logger = LoggerFactory.getLogger(AsyncCallable.class);
		private final InvocationContext ctx;

		public AsyncCallable(InvocationContext ctx) {
			this.ctx = ctx;
		}

		@Override
		public Object call() throws Exception {
			// Cleared in finally so a reused pool thread is not left flagged, whether proceed
			// returns or throws.
			asyncMarker.set(true);
			try {
				Object result = ctx.proceed();
				logger.debug("Got result: {}", result);
				return result;
			} finally {
				asyncMarker.set(false);
			}
		}
	}
}
