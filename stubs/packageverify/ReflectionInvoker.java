// Stand-in for the outside reflection helper packageverify.ReflectionInvoker, which no registry serves.
// It invokes the method through reflection.
package packageverify;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionInvoker {

	public static Object invoke(Method method, Object target, Object[] args)
			throws IllegalAccessException, InvocationTargetException {
		return method.invoke(target, args);
	}
}
