/*
 * Carries the state of one RPC message: its kind (method or event), its lifecycle status, an id, a
 * request time, a server stack count, and the Netty full HTTP request and response linked to it.
 * Every accessor is synchronized on the instance, so a value set on one thread is seen by a getter
 * on another. HEADER_NAME gives fixed string names through getName.
 */
package com.norvavio.runtime.utils;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

public class KRpcMessageObject {
	public static enum KRPCMESSAGETYPE {
		METHOD,
		EVENT
	};
	
	public static enum KRPCMESSAGESTATUS {
		REQUEST,
		RUNNING,
		RESPONSE
	};
	
	/**
	 * Each constant holds the literal string that getName returns, and that string is set once in
	 * the constructor.
	 */
	public static enum HEADER_NAME {
		CONTENT_LENGTH_CHAR("content-type"),
		KRPC_MSG_REQUESTTIME_NAME("requestTime"),
		KRPC_MSG_ID_NAME("messageID"),
		KRPC_SOCKET_TYPE_STRING("socketType"),
		KRPC_SERVER_STACKSIZE_NAME("rpcStackCount");
		
		private String name;
		private HEADER_NAME(String name) {
			this.name = name;
		}
		public String getName() {
			return this.name;
		}
	};
	
	private long requestTime;
	private long id;
	private KRPCMESSAGETYPE type;
	private KRPCMESSAGESTATUS status;
	private int serverStackCount;
	/**
	 * The request and response objects are stored and returned as given, by reference.
	 */
	private FullHttpRequest request;
	private FullHttpResponse response;
	
	public synchronized long getRequestTime() {
		return requestTime;
	}
	public synchronized void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}
	public synchronized long getId() {
		return id;
	}
	public synchronized void setId(long id) {
		this.id = id;
	}
	public synchronized KRPCMESSAGETYPE getType() {
		return type;
	}
	public synchronized void setType(KRPCMESSAGETYPE type) {
		this.type = type;
	}
	public synchronized KRPCMESSAGESTATUS getStatus() {
		return status;
	}
	public synchronized void setStatus(KRPCMESSAGESTATUS status) {
		this.status = status;
	}
	public synchronized int getServerStackCount() {
		return serverStackCount;
	}
	public synchronized void setServerStackCount(int serverStackCount) {
		this.serverStackCount = serverStackCount;
	}
	public synchronized FullHttpRequest getRequest() {
		return request;
	}
	public synchronized void setRequest(FullHttpRequest request) {
		this.request = request;
	}
	public synchronized FullHttpResponse getResponse() {
		return response;
	}
	public synchronized void setResponse(FullHttpResponse response) {
		this.response = response;
	}
	
	
}
