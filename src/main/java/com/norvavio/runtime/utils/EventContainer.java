/*
 * Keeps one process-wide registry of event proxies, keyed first by a node string and then by an
 * event interface GUID, and sends incoming events to them. advise adds a proxy once per node and
 * GUID, unAdvise drops it, hasListener asks whether any listed proxy handles a dispatch id, and
 * invoke passes an event to every proxy in the list. Every method is static synchronized, so all
 * reads and writes of the shared map happen under the one class lock.
 */
package com.norvavio.runtime.utils;

import com4j.EventProxy;
import com4j.GUID;
import com4j.Variant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventContainer {

	/**
	 * Holds a list of proxies in the order they were added, per node and GUID. advise and
	 * hasListener create missing levels on demand, and nothing here ever removes a node or GUID
	 * entry, even when its list becomes empty.
	 */
	private static Map<String,
			 Map<GUID, // guid
			     List<EventProxy> // handler
			 > // multicastdelegate
	> eventMapper = new HashMap<String, Map<GUID,List<EventProxy>>>();

	public static synchronized void unAdvise(String node, GUID eventIid, EventProxy obj) {
		if(eventMapper.containsKey(node) == false || eventMapper.get(node) == null)
			return;
		if(eventMapper.get(node).containsKey(eventIid) == false || eventMapper.get(node).get(eventIid) == null)
			return;
		List<EventProxy> eventList = eventMapper.get(node).get(eventIid);
		Iterator<EventProxy> it = eventList.iterator();
		while(it.hasNext()) {
			EventProxy x = it.next();
			// Proxies are matched by reference, not equals, and every matching occurrence is
			// removed.
			if(x == obj) {
				it.remove();
			}
		}
	}
	
	/**
	 * Has a side effect: it creates empty node and GUID entries. A later invoke on the same pair
	 * therefore finds an empty list and fails with IllegalStateException instead of the not-found
	 * RuntimeException.
	 */
	public static synchronized boolean hasListener(String node, GUID eventIid, int dispId) {
		if(eventMapper.containsKey(node) == false || eventMapper.get(node) == null)
			eventMapper.put(node, new HashMap<GUID,List<EventProxy>>());
		if(eventMapper.get(node).containsKey(eventIid) == false || eventMapper.get(node).get(eventIid) == null)
			eventMapper.get(node).put(eventIid, new LinkedList<EventProxy>());

		List<EventProxy> eventList = eventMapper.get(node).get(eventIid);
		Iterator<EventProxy> it = eventList.iterator();
		while(it.hasNext()) {
			EventProxy x = it.next();
			if(x.hasMethod(dispId))
				return true;
		}
		return false;
	}
	
	public static synchronized void advise(String node, GUID eventIid, EventProxy obj) {
		if(eventMapper.containsKey(node) == false || eventMapper.get(node) == null)
			eventMapper.put(node, new HashMap<GUID,List<EventProxy>>());
		if(eventMapper.get(node).containsKey(eventIid) == false || eventMapper.get(node).get(eventIid) == null)
			eventMapper.get(node).put(eventIid, new LinkedList<EventProxy>());

		List<EventProxy> eventList = eventMapper.get(node).get(eventIid);
		Iterator<EventProxy> it = eventList.iterator();
		while(it.hasNext()) {
			EventProxy x = it.next();
			// A proxy that is already listed by reference is not added again, so repeated advise
			// calls leave one entry.
			if(x == obj) {
				return;
			}
		}
		eventList.add(obj);

	}

	public static synchronized void invoke(String node, GUID eventIid, int dispid, Variant args) {
		if(eventMapper.containsKey(node) == false || eventMapper.get(node) == null) {
			throw new RuntimeException("could not find eventproxy!");
		}

		if(eventMapper.get(node).containsKey(eventIid) == false || eventMapper.get(node).get(eventIid) == null) {
			throw new RuntimeException("could not find eventproxy!");
		}
		List<EventProxy> eventList = eventMapper.get(node).get(eventIid);

		Iterator<EventProxy> it = eventList.iterator();
		boolean invoked = false;
		while(it.hasNext()) {
			EventProxy proxy = it.next();
			// The non-short-circuit |= makes sure every proxy gets the event, even after an
			// earlier one has returned true.
			invoked |= proxy.invoke(dispid, args);
		}

		// Also reached when the list exists but is empty.
		if(invoked == false) {
			throw new IllegalStateException("could not found any EventProxy for GUID =" + eventIid.toString() + ", dispid = " + dispid);
		}
		return;
	}
}
