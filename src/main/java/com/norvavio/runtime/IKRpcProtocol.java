package com.norvavio.runtime;

import com4j.Variant;

import java.util.List;

/**
 * Turns Variant lists into the bodies of requests and responses, and bodies back into Variants.
 */
public interface IKRpcProtocol {
	String makeRequestContext(String methodName, List<Variant> params);

	String makeResponseContext(String methodName, List<Variant> params);

	void parseContext(String xml, List<Variant> out_params);
}
