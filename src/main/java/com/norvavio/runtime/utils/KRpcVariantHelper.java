/*
 * Converts between Variant values and Java objects for dispatch-style calls. argsToParams packs an
 * argument array into a four-element Variant list: the argument list, a list of name indices, the
 * argument count and the named count. dispParamsToObjectArray reads that shape against a method's
 * parameter types through variantToObject. objectArrayToDispParams writes Java values back into
 * the same Variant objects, unwrapping any Holder, so the caller sees the results in place.
 */
package com.norvavio.runtime.utils;

import com.norvavio.runtime.IKRpcObject;

import com4j.Com4jObject;
import com4j.Holder;
import com4j.IID;
import com4j.Variant;
import com4j.Wrapper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KRpcVariantHelper {
	/**
	 * variantToObject checks the parameter class against this table by exact class identity.
	 * Unsigned Variant types map to the signed box of the same width, and VT_ERROR maps to Long.
	 */
	public static Map<Variant.Type, Class<?>> VARIANT_TYPE_TO_JAVA_MAP = new HashMap<Variant.Type, Class<?>>();
	static {
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_ERROR, Long.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_BOOL, Boolean.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_R4, Float.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_R8, Double.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_BSTR, String.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_UI1, Byte.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_UI2, Short.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_UI4, Integer.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_UI8, Long.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_UINT, Integer.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_I1, Byte.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_I2, Short.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_I4, Integer.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_I8, Long.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_INT, Integer.class);
	}
	
	public static Pair<List<Variant>> constructParams() {
		List<Variant> all_params = new LinkedList<Variant>();
		List<Variant> out_params = new LinkedList<Variant>();
		
		// Builds nine empty slots. Slots 4 through 8 are the same Variant objects in both lists,
		// so a value set through either list shows up in the other.
		for(int i = 0; i < 9; ++i) {
			Variant v = new Variant(Variant.Type.VT_EMPTY, null);
			all_params.add(v);
			if(i >= 4) {
				out_params.add(v);
			}
		}
		return new Pair<List<Variant>>(all_params, out_params);
	}
	
	public static void argsToParams(Variant[] args, Variant v) {
		List<Variant> dispParams = new LinkedList<Variant>();
		List<Variant> dispParams_args  = new LinkedList<Variant>();
		List<Variant> dispParams_args_name  = new LinkedList<Variant>();
		for(int i = 0; i < args.length; ++i) {
			dispParams_args.add(args[i]);
			// Each name entry is just the argument's position, so three args give names 0, 1, 2.
			dispParams_args_name.add(new Variant(Variant.Type.VT_UI4, i));
		}
		dispParams.add(new Variant(Variant.Type.VT_ARRAY_VARIANT, dispParams_args));
		dispParams.add(new Variant(Variant.Type.VT_ARRAY_VARIANT, dispParams_args_name));
		// Both counts equal args.length, so every argument counts as named. When this shape is
		// read back, the reverse positional loop in dispParamsToObjectArray does nothing.
		dispParams.add(new Variant(Variant.Type.VT_UI4, args.length));
		dispParams.add(new Variant(Variant.Type.VT_UI4, args.length));
			
		// Changes the caller's Variant in place rather than returning a new one.
		v.setType(Variant.Type.VT_ARRAY_VARIANT);
		v.set(dispParams);
	}
	
	
	/**
	 * Pairs a by-ref Variant with a Holder<X> type and a plain Variant with a plain Class,
	 * otherwise it throws. For example, a by-ref VT_I4 with Holder<Integer> returns a Holder that
	 * wraps arg.get().
	 */
	public static Object variantToObject(Variant arg, Type t) {
		Variant.Type originType = arg.getType();
		boolean isRef = originType.isRef();
		if(isRef)
			originType = originType.removeRef();
		
		Class<?> holderClass = null;
		boolean isGeneric = false;
		Class<?> c = null;
		if(t instanceof ParameterizedType) {
			ParameterizedType p = (ParameterizedType)t;
			holderClass = (Class<?>)p.getRawType();
			isGeneric = true;
			Type[] generics = p.getActualTypeArguments();
			if(generics.length != 1) {
				throw new IllegalArgumentException("generic size must be 1!");
			}
			// The single type argument must itself be a Class, or this cast throws
			// ClassCastException.
			c = (Class<?>)generics[0];
		}else if(t instanceof Class<?>) {
			c = (Class<?>)t;
		}else {
			throw new IllegalArgumentException("unknown Type!");
		}
		if(isRef != isGeneric) {
			throw new IllegalArgumentException("ref type does not match!");
		}
		if(isRef && holderClass != Holder.class) {
			throw new IllegalArgumentException("ref type must be generic Holder!");
		}

		// Compares against the Variant type after the by-ref flag has been removed.
		if(c == VARIANT_TYPE_TO_JAVA_MAP.get(originType)) {
			// type equal continue...
			if(isRef) {
				return new Holder<Object>(arg.get());
			}else {
				return arg.get();
			}

		}else if(Com4jObject.class.isAssignableFrom(c) && originType == Variant.Type.VT_DISPATCH) {
			// return type com object
			Object result = null;
			// An IKRpcObject payload is wrapped in a typed proxy only if the @IID on c matches the
			// object's IID, ignoring case. Any other payload is returned unchanged.
			if(arg.get() instanceof IKRpcObject) {
				// new proxy
				IKRpcObject newPtr = (IKRpcObject)arg.get();
				@SuppressWarnings("unchecked")
				Class<? extends Com4jObject> realType = (Class<? extends Com4jObject>)c;
				IID retGuid = realType.getAnnotation(IID.class);
				if(retGuid == null) {
					throw new IllegalArgumentException("return type is DISPATCH but IID is null!");
				}
				if(!retGuid.value().equalsIgnoreCase(newPtr.getIID().toString())) {
					throw new IllegalArgumentException("return type iid does not match response iid!");
				}
				// create new proxy
				result = Wrapper.create(realType, newPtr);
			}else {
				result = arg.get();
			}
			
			if(isRef) {
				result = new Holder<Object>(result);
			}
			
			return result;
		}else if(Enum.class.isAssignableFrom(c) && originType == Variant.Type.VT_I4) {
			if(isRef) {
				return new Holder<Object>(arg.get());
			}else {
				return arg.get();
			}
		}else {
			// unsupport type
			// vt_unknwon
			// vt_dispatch
			// vt_hredirect ...
			throw new IllegalArgumentException("unspport type that variant can not convert to ! " + c.getName());
		}
	}
	
	@SuppressWarnings("unchecked")
	public static Object[] dispParamsToObjectArray(Variant args, Type[] types) {
		// Expects the four-element list built by argsToParams: index 0 holds the args, 1 the name
		// indices, 2 the total count and 3 the named count.
		List<Variant> dispParams = (List<Variant>)args.get();
		List<Variant> argsList = (List<Variant>)(dispParams.get(0).get());
		List<Variant> argsNameList = (List<Variant>)(dispParams.get(1).get());
		int argsCount = (Integer)dispParams.get(2).get();
		int argsNameCount = (Integer)dispParams.get(3).get();
				
		// A null argument list returns null before any check of the types.
		if(argsList == null) {
			return null;
		}
		
		// Only the list size is checked against types.length. The stored counts are not checked.
		if(argsList.size() != types.length) {
			throw new IllegalArgumentException("request argument does not match event method!");
		}
		
		List<Object> finalArgs = new ArrayList<Object>(types.length);
		// Named args come first, each one found through its name index. Then the rest are read
		// from the end of the list backwards. For example, with 3 args, 1 named and name[0]=0, the
		// result is [a0, a2, a1], and the types are used in that same order.
		for(int i = 0; i < argsNameCount; i++) {
			// name args
			Type c = types[finalArgs.size()];
			Variant arg = argsList.get((Integer)(argsNameList.get(i)).get());
			finalArgs.add(variantToObject(arg, c));
		}
		
		for(int i = argsCount - 1; i >= argsNameCount; i--) {
			// no assoc args
			Type c = types[finalArgs.size()];
			Variant arg = argsList.get(i);
			finalArgs.add(variantToObject(arg, c));
		}
		
		return finalArgs.toArray();
	}
	/**
	 * Reverses dispParamsToObjectArray with the same ordering, calling set on the existing
	 * Variants so that lists holding them, such as constructParams' out list, see the new values.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void objectArrayToDispParams(Variant args, Object[] finalArgs) {
		List<Variant> dispParams = (List<Variant>)args.get();
		List<Variant> argsList = (List<Variant>)(dispParams.get(0).get());
		List<Variant> argsNameList = (List<Variant>)(dispParams.get(1).get());
		int argsCount = (Integer)dispParams.get(2).get();
		int argsNameCount = (Integer)dispParams.get(3).get();
				
		if(argsList.size() != finalArgs.length) {
			throw new IllegalArgumentException("request argument does not match event method!");
		}
		
		for(int i = 0; i < argsNameCount; i++) {
			// name args
			Object arg = finalArgs[i];
			if(arg instanceof Holder) {
				arg = ((Holder) arg).value;
			}
			argsList.get((Integer)(argsNameList.get(i)).get()).set(arg);
		}
		
		// Continues after the named values, matching the order the reader used.
		int finalArgsNum = argsNameCount;
		for(int i = argsCount - 1; i >= argsNameCount; i--) {
			// no assoc args
			Object arg = finalArgs[finalArgsNum++];
			if(arg instanceof Holder) {
				arg = ((Holder) arg).value;
			}
			argsList.get(i).set(arg);
		}	
	}
	
}
