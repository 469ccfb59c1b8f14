package com.norvavio.runtime;

import com4j.Com4jObject;
import com4j.GUID;
import com4j.Variant;

/**
 * A remote object, addressed by its node name and IID and reached through its client.
 */
public interface IKRpcObject {
	void setRpcClient(IKRpcClient client);

	IKRpcClient rpcClient();

	void setRpcNodeName(String name);

	String getRpcNodeName();

	GUID getIID();

	void setIID(GUID iid);

	Variant invokeMethod(String methodName, Variant[] params);

	Com4jObject queryInterface(GUID iid);
}
