package com4j;

import com.norvavio.runtime.IKRpcObject;
import com.norvavio.runtime.utils.IIDMapper;
import com.norvavio.runtime.utils.KRpcVariantHelper;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

/**
 * Proxy behind a typed interface binding. getObject() gives the remote object; every other
 * interface method is called on it by its method name, and the result is converted to the
 * method's return type.
 */
public final class Wrapper implements InvocationHandler {

	private final IKRpcObject obj;

	private Wrapper(IKRpcObject obj) {
		this.obj = obj;
	}

	/**
	 * Also records c, and the interfaces reachable from it, in IIDMapper, so that dispatch values
	 * of those interfaces can be typed when they come back.
	 */
	public static <T> T create(Class<T> c, IKRpcObject obj) {
		IIDMapper.register(c);
		return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c }, new Wrapper(obj)));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		if (method.getDeclaringClass() == Com4jObject.class) {
			return obj;
		}
		Variant[] params = new Variant[args == null ? 0 : args.length];
		for (int i = 0; i < params.length; i++) {
			params[i] = toVariant(args[i]);
		}
		Variant result = obj.invokeMethod(method.getName(), params);

		Class<?> returnType = method.getReturnType();
		if (returnType == void.class) {
			return null;
		}
		Type t = returnType.isPrimitive() ? MethodType.methodType(returnType).wrap().returnType()
				: method.getGenericReturnType();
		return KRpcVariantHelper.variantToObject(result, t);
	}

	private static Variant toVariant(Object arg) {
		if (arg == null) {
			return new Variant();
		} else if (arg instanceof Variant) {
			return (Variant) arg;
		} else if (arg instanceof String) {
			return new Variant(Variant.Type.VT_BSTR, arg);
		} else if (arg instanceof Integer) {
			return new Variant(Variant.Type.VT_I4, arg);
		} else if (arg instanceof Long) {
			return new Variant(Variant.Type.VT_I8, arg);
		} else if (arg instanceof Boolean) {
			return new Variant(Variant.Type.VT_BOOL, arg);
		} else if (arg instanceof Double) {
			return new Variant(Variant.Type.VT_R8, arg);
		} else if (arg instanceof Float) {
			return new Variant(Variant.Type.VT_R4, arg);
		} else if (arg instanceof Com4jObject) {
			return new Variant(Variant.Type.VT_DISPATCH, arg);
		}
		throw new IllegalArgumentException("unsupported argument type: " + arg.getClass().getName());
	}
}
