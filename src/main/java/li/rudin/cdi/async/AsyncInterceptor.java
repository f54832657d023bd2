package li.rudin.cdi.async;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Future;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;

import net.sf.cglib.proxy.Enhancer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Interceptor
@Async
@Priority(100)
public class AsyncInterceptor {
	private static final Logger logger = LoggerFactory.getLogger(AsyncInterceptor.class);

	@Inject
	ThreadPool pool;

	@AroundInvoke
	public Object intercept(InvocationContext ctx) throws Exception {
		Method method = ctx.getMethod();
		logger.debug("Intercepting: {}.{}", method.getDeclaringClass().getName(), method.getName());

		// Running inline here means nested @Async calls execute synchronously and return the real
		// result rather than a proxy.
		if(pool.isAsync()) {
			// some method annotated with @Async is called from a thread that is already running in the thread pool
			logger.debug("Thread already marked as async/active");
			Object result = ctx.proceed();
			logger.debug("Got result: {}", result);
			return result;
		}

		Class<?> returnType = method.getReturnType();
		if(returnType != void.class && returnType != Void.class && (returnType.isPrimitive() || Modifier.isFinal(returnType.getModifiers()))) {
			// no proxy can stand for a primitive or a final class, so the call runs inline
			return ctx.proceed();
		}

		Future<Object> future = pool.submit(ctx);

		if(returnType != void.class && returnType != Void.class){
			// The caller gets a proxy of the declared return type at once; calling it blocks until
			// the pooled invocation finishes.
			return Enhancer.create(returnType, new ResultInterceptor<>(future));
		}
		return null;
	}
}
