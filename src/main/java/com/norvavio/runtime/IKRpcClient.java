package com.norvavio.runtime;

import com4j.GUID;
import com4j.Variant;

/**
 * Connection to the office application: calls members of its objects and subscribes to their
 * events.
 */
public interface IKRpcClient {
	Variant invokeMethod(IKRpcObject obj, String methodName, Variant[] params);

	void registerEvent(IKRpcObject obj, GUID eventIid, int dispid);

	void unRegisterEvent(IKRpcObject obj, GUID eventIid, int dispid);
}
