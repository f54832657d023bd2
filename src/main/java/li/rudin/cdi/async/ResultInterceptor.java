/*
 * Forwards each call on a cglib result proxy to the value its future yields.
 */
package li.rudin.cdi.async;

import java.lang.reflect.Method;
import java.util.concurrent.Future;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class ResultInterceptor<T> implements MethodInterceptor {
	private final Future<T> future;
	private T result;

	public ResultInterceptor(Future<T> future) {
		this.future = future;
	}

	@Override
	public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
		// Blocks at first use; later calls reuse the stored value unless it was null.
		if(result == null){
			result = future.get();
		}
		return proxy.invoke(result, args);
	}
}
