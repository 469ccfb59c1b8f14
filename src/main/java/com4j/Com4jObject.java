package com4j;

import com.norvavio.runtime.IKRpcObject;

/**
 * Base of every typed interface binding: its proxy calls the remote object it wraps.
 */
public interface Com4jObject {
	IKRpcObject getObject();
}
