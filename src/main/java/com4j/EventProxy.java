/*
 * Routes remote event callbacks to methods of a Java listener object. On construction it maps each
 * method declared on the listener's class to a dispatch id, then registers those ids with the RPC
 * client and adds itself to EventContainer under the node name and event interface GUID. invoke
 * finds the method by id, converts the variant parameters, calls it and writes the arguments back.
 * close removes the proxy and unregisters ids that no other listener still uses.
 */
package com4j;

import com.norvavio.runtime.IKRpcClient;
import com.norvavio.runtime.IKRpcObject;
import com.norvavio.runtime.utils.EventContainer;
import com.norvavio.runtime.utils.KRpcVariantHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public final class EventProxy<T> implements EventCookie {

	private IKRpcObject ptr;
	private T obj;
	private Class<T> c;
	GUID eventIID;
	IKRpcClient rpcClient;

	private Map<Integer, Method> methodMap = new HashMap<Integer, Method>();
	Logger logger = Logger.getLogger(EventProxy.class.getName());
	
	public EventProxy(Class<T> c, IKRpcObject pComUnknow,
			T obj) {
		// The event interface must carry an IID annotation, otherwise getAnnotation returns null
		// and construction fails with a NullPointerException.
		eventIID = new GUID(c.getAnnotation(IID.class).value());
		this.ptr = pComUnknow;
		this.obj = obj;
		this.c = c;
		this.rpcClient = pComUnknow.rpcClient();		
		// initMap must run first, because registerEvent only registers the ids already in
		// methodMap.
		this.initMap();
		registerEvent();
	}
	
	public boolean hasMethod(int dispid){
		return methodMap.containsKey(dispid);
	}


	/***
	 * move private class methods to method map
	 */
	private void initMap() {
		// Only methods declared directly on the listener class are mapped, not inherited ones, and
		// two methods with the same dispatch id leave only the later one in the map.
		for (Method m : obj.getClass().getDeclaredMethods()) {
			DISPID dispid = m.getAnnotation(DISPID.class);
			if (dispid == null) {
				try {
					// fall back to the DISPID declared on the event interface
					dispid = c.getDeclaredMethod(m.getName(), m.getParameterTypes())
							.getAnnotation(DISPID.class);
				} catch (NoSuchMethodException e) {
					throw new RuntimeException("no such method: "+m.getName());
				}
				if (dispid == null) {
					throw new IllegalAnnotationException(
							"can not find DISPID of method: " + m.getName());
				}
			}
			m.setAccessible(true); // private cannot invoke
			methodMap.put(dispid.value(), m);
		}
	}

	private void registerEvent() {
		Iterator<Map.Entry<Integer, Method>> iter = methodMap.entrySet()
				.iterator();
		Map.Entry<Integer, Method> entry = null;
		while (iter.hasNext()) {
			entry = iter.next();
			// An id that already has a listener is not registered again with the remote side.
			if (EventContainer.hasListener(ptr.getRpcNodeName(),
					eventIID, entry.getKey())) {
				logger.info("event has been registered!");
				continue;
			}
			rpcClient.registerEvent(ptr,eventIID, entry.getKey());
		}
		EventContainer.advise(ptr.getRpcNodeName(), eventIID, this);
	}

	private void unRegisterEvent() {
		Iterator<Map.Entry<Integer, Method>> iter = methodMap.entrySet()
				.iterator();
		Map.Entry<Integer, Method> entry = null;
		while (iter.hasNext()) {
			entry = iter.next();
			// close calls unAdvise before this, so a listener found here belongs to another proxy.
			if (EventContainer.hasListener(ptr.getRpcNodeName(),
					eventIID, entry.getKey())) {
				logger.info("event has other listeners! later to unregister!");
				continue;
			}
			rpcClient.unRegisterEvent(ptr, eventIID, entry.getKey());
		}
	}
	
	public boolean invoke(int dispid,  Variant  dispParams){
		Method method = methodMap.get(dispid);
		if (method == null) {
			logger.info("cound not found method which dispid = " + dispid);
			return false;
		} 
		Type[] ts = method.getGenericParameterTypes();
		Object[] args = KRpcVariantHelper.dispParamsToObjectArray(dispParams, ts);
		try {
			// Exceptions thrown by the handler are only printed, so invoke still returns true.
			method.invoke(obj, args);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// The argument array is written back into dispParams after the call.
		KRpcVariantHelper.objectArrayToDispParams(dispParams, args);
		return true;
	}

	@Override
	public void close() {
		EventContainer.unAdvise(ptr.getRpcNodeName(),
				eventIID, this);
		unRegisterEvent();
	}

}
