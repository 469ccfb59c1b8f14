/*
 * Talks to one office process over HTTP on loopback, in both directions. The constructor binds a
 * server socket for the office's event POSTs and prepares a client bootstrap; getApplication
 * launches the process, passing that socket's port, and reads the office's port and root node path
 * from its first output line. After that, invokeMethod, registerEvent and unRegisterEvent all go
 * through call, which POSTs to the object's node path on a fresh connection and blocks until
 * onResponse, on a netty thread, finds the message in pending by its id and closes the connection.
 * Incoming events go from onRequest to the handler pool, where answerEvent parses them, dispatches
 * them through EventContainer and replies with the out variants or a fault.
 */
package com.norvavio.runtime;

import com.norvavio.runtime.utils.EventContainer;
import com.norvavio.runtime.utils.KRpcMessageObject;
import com.norvavio.runtime.utils.KRpcMessageObject.HEADER_NAME;
import com.norvavio.runtime.utils.KRpcMessageObject.KRPCMESSAGESTATUS;
import com.norvavio.runtime.utils.KRpcMessageObject.KRPCMESSAGETYPE;
import com.norvavio.runtime.utils.KRpcVariantHelper;
import com.norvavio.runtime.utils.Pair;
import com.norvavio.runtime.utils.WpsArgs;

import com4j.GUID;
import com4j.Variant;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpMessage;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of one office application over HTTP on loopback. Each call goes to the office on a
 * connection of its own, POSTed to the target object's node path; the office's events come back
 * as POSTs to the port this client listens on.
 */
public class KRpcClientImpl implements IKRpcClient {

	/**
	 * Shared by every client in the JVM; 0 lets netty pick its default thread count, and the
	 * threads are daemons so they do not keep the JVM alive.
	 */
	private static final EventLoopGroup group = new NioEventLoopGroup(0, new DefaultThreadFactory("krpc", true));
	/** Event handlers run here, off netty's threads, because they may call the office in turn. */
	private static final ExecutorService handlers = Executors.newCachedThreadPool(new DefaultThreadFactory("krpc-event", true));
	/**
	 * Static, so ids are unique across all clients; incrementAndGet makes the first id 1, which
	 * means an id of 0 never matches a pending call.
	 */
	private static final AtomicLong messageIds = new AtomicLong();
	/**
	 * The aggregator's limit on one whole request or response body, 64 MiB.
	 */
	private static final int MAX_CONTENT = 64 * 1024 * 1024;
	/** DISP_E_EXCEPTION, the fault code of a failed event */
	private static final int DISP_E_EXCEPTION = 0x80020009;
	private static final Logger logger = LoggerFactory.getLogger(KRpcClientImpl.class);

	private final KRpcProtocol protocol = new KRpcProtocol(this);
	/**
	 * Calls awaiting their reply, keyed by message id; call adds and removes entries, onResponse
	 * only reads them.
	 */
	private final Map<Long, KRpcMessageObject> pending = new ConcurrentHashMap<Long, KRpcMessageObject>();
	private final Bootstrap bootstrap;
	private final int port;
	/**
	 * Written by getApplication and read by callers on any thread; every call goes to this port,
	 * so a later getApplication on the same client redirects all objects to the newest office.
	 */
	private volatile int officePort;

	/** Listens for the office's requests on port, or on a free port when it is 0. */
	public KRpcClientImpl(int port) {
		// Binding to port 0 lets the system choose a free port; syncUninterruptibly blocks until
		// the bind finishes and throws if it fails.
		Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(pipeline(HttpServerCodec::new, FullHttpRequest.class, this::onRequest))
				.bind(InetAddress.getLoopbackAddress(), port).syncUninterruptibly().channel();
		// Read back after binding so the 0 case yields the real port, which getApplication hands
		// to the office as -krpcport.
		this.port = ((InetSocketAddress) server.localAddress()).getPort();
		this.bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
				.handler(pipeline(HttpClientCodec::new, FullHttpResponse.class, this::onResponse));
	}

	/**
	 * Builds one pipeline shape for both sides: the HTTP codec, an aggregator that joins the parts
	 * into one full message, and a handler that passes messages of type M to read.
	 */
	private static <M> ChannelInitializer<SocketChannel> pipeline(Supplier<ChannelHandler> codec, Class<M> type,
			BiConsumer<ChannelHandlerContext, M> read) {
		return new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				// SimpleChannelInboundHandler releases the message once channelRead0 returns, so
				// any read callback that keeps the message must retain it first.
				ch.pipeline().addLast(codec.get(), new HttpObjectAggregator(MAX_CONTENT), new SimpleChannelInboundHandler<M>(type) {
					@Override
					protected void channelRead0(ChannelHandlerContext ctx, M msg) {
						read.accept(ctx, msg);
					}
				});
			}
		};
	}

	/**
	 * Starts the application with its WpsArgs and the port of this client. The office answers on
	 * its standard output with one line, "<its port> <node path of the application>".
	 */
	public WpsApiObject getApplication(WpsArgs.App app) {
		WpsArgs args = WpsArgs.ARGS_MAP.get(app);
		List<String> command = new ArrayList<String>();
		command.add(args.getPath());
		// The common arguments are one string, split on single spaces into separate arguments.
		command.addAll(Arrays.asList(args.getCommonArgs().split(" ")));
		command.addAll(Arrays.asList("-winid", String.valueOf(args.getWinid()), "-width", String.valueOf(args.getWidth()),
				"-height", String.valueOf(args.getHeight()), "-krpcport", String.valueOf(port)));
		if (args.isCrypted()) {
			command.add("-crypted");
		}
		String handshake;
		try {
			Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// Destroys the office process when the JVM shuts down.
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			// Blocks until the office prints its first line; null means its output ended first,
			// which is caught below.
			handshake = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
		} catch (IOException e) {
			throw new IllegalStateException("could not start " + args.getPath(), e);
		}
		if (handshake == null) {
			throw new IllegalStateException(args.getPath() + " exited before the handshake");
		}
		// For example, "5123 /app" gives officePort 5123 and node path /app; a line without a
		// space throws ArrayIndexOutOfBoundsException here.
		String[] parts = handshake.trim().split(" ");
		officePort = Integer.parseInt(parts[0]);
		WpsApiObject obj = new WpsApiObject();
		obj.setRpcClient(this);
		obj.setRpcNodeName(parts[1]);
		return obj;
	}

	@Override
	public Variant invokeMethod(IKRpcObject obj, String methodName, Variant[] params) {
		// Invoke carries the member name first and the IID of the object's interface second; the
		// result is the second out variant.
		List<Variant> out = call(obj, "Invoke", new Variant(Variant.Type.VT_BSTR, methodName),
				new Variant(Variant.Type.VT_BSTR, obj.getIID().toString()), params);
		return out.get(1);
	}

	@Override
	public void registerEvent(IKRpcObject obj, GUID eventIid, int dispid) {
		// Dispatch ID first, event IID second and no arguments; answerEvent reads an incoming
		// event in the same layout, with the dispatch ID at index 0 and the IID at index 1.
		call(obj, "RegisterEvent", new Variant(Variant.Type.VT_I4, dispid), new Variant(Variant.Type.VT_BSTR, eventIid.toString()), null);
	}

	@Override
	public void unRegisterEvent(IKRpcObject obj, GUID eventIid, int dispid) {
		call(obj, "UnRegisterEvent", new Variant(Variant.Type.VT_I4, dispid), new Variant(Variant.Type.VT_BSTR, eventIid.toString()), null);
	}

	/**
	 * Sends the nine request variants (first, second, and args as DISPPARAMS at index 4) and
	 * returns the five out variants the reply filled.
	 */
	private List<Variant> call(IKRpcObject obj, String methodName, Variant first, Variant second, Variant[] args) {
		Pair<List<Variant>> params = KRpcVariantHelper.constructParams();
		params.getFirst().set(0, first);
		params.getFirst().set(1, second);
		if (args != null) {
			KRpcVariantHelper.argsToParams(args, params.getFirst().get(4));
		}
		// Stack count 0 for an outgoing call; the office's own count is only read from incoming
		// events.
		KRpcMessageObject msg = newMessage(KRPCMESSAGETYPE.METHOD, messageIds.incrementAndGet(), System.currentTimeMillis(), 0);
		FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, obj.getRpcNodeName(),
				Unpooled.copiedBuffer(protocol.makeRequestContext(methodName, params.getFirst()), StandardCharsets.UTF_8));
		setHeaders(request, msg);
		msg.setRequest(request);
		// Registered before connecting so that a reply arriving at any point finds its message.
		pending.put(msg.getId(), msg);
		try {
			// A connection per call; if the connect fails the exception propagates and the finally
			// below still removes the message.
			Channel ch = bootstrap.connect(InetAddress.getLoopbackAddress(), officePort).syncUninterruptibly().channel();
			msg.setStatus(KRPCMESSAGESTATUS.RUNNING);
			ch.writeAndFlush(request);
			// onResponse closes the connection once the reply is in
			ch.closeFuture().syncUninterruptibly();
		} finally {
			// Removed whether or not a reply came, so pending never keeps a finished call.
			pending.remove(msg.getId());
		}
		FullHttpResponse response = msg.getResponse();
		// A closed connection without a reply carrying this message's id leaves the response null.
		if (response == null) {
			throw new IllegalStateException("no reply to " + methodName + " on " + obj.getRpcNodeName());
		}
		try {
			// A fault in the reply surfaces as an exception from here; the test expects an
			// IllegalStateException whose message carries the code.
			protocol.parseContext(response.content().toString(StandardCharsets.UTF_8), params.getSecond());
		} finally {
			// Balances the retain in onResponse.
			response.release();
		}
		return params.getSecond();
	}

	private void onResponse(ChannelHandlerContext ctx, FullHttpResponse response) {
		// A reply without the id header reads as 0, matches nothing, and is still closed below.
		KRpcMessageObject msg = pending.get(Long.parseLong(response.headers().get(HEADER_NAME.KRPC_MSG_ID_NAME.getName(), "0")));
		if (msg != null) {
			// Retained because the handler releases the message when this method returns, while
			// call reads it later.
			msg.setResponse(response.retain());
			msg.setStatus(KRPCMESSAGESTATUS.RESPONSE);
		}
		// Closing wakes the caller blocked on the channel's close future.
		ctx.close();
	}

	private void onRequest(ChannelHandlerContext ctx, FullHttpRequest request) {
		HttpHeaders h = request.headers();
		// Id, request time and stack count come from the office's headers and are echoed back by
		// setHeaders in the reply.
		KRpcMessageObject msg = newMessage(KRPCMESSAGETYPE.EVENT, Long.parseLong(h.get(HEADER_NAME.KRPC_MSG_ID_NAME.getName(), "0")),
				Long.parseLong(h.get(HEADER_NAME.KRPC_MSG_REQUESTTIME_NAME.getName(), "0")),
				h.getInt(HEADER_NAME.KRPC_SERVER_STACKSIZE_NAME.getName(), 0));
		msg.setRequest(request.retain());
		// The reply is written on the handler thread and the connection is closed once the write
		// completes.
		handlers.execute(() -> ctx.writeAndFlush(answerEvent(msg)).addListener(ChannelFutureListener.CLOSE));
	}

	/**
	 * Runs the event handlers for an event the office sent, and answers with the five out
	 * variants, so that by-ref values a handler set go back; a failure is answered as a fault.
	 */
	private FullHttpResponse answerEvent(KRpcMessageObject msg) {
		msg.setStatus(KRPCMESSAGESTATUS.RUNNING);
		FullHttpRequest request = msg.getRequest();
		String body;
		try {
			Pair<List<Variant>> params = KRpcVariantHelper.constructParams();
			List<Variant> all = params.getFirst();
			protocol.parseContext(request.content().toString(StandardCharsets.UTF_8), all);
			// The request path names the object that raised the event; index 0 holds the dispatch
			// ID, index 1 the event IID and index 4 the arguments.
			EventContainer.invoke(request.uri(), new GUID((String) all.get(1).get()), (Integer) all.get(0).get(), all.get(4));
			body = protocol.makeResponseContext("Invoke", params.getSecond());
		} catch (RuntimeException e) {
			logger.error("event on " + request.uri() + " failed", e);
			body = fault(e);
		} finally {
			request.release();
		}
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
				Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
		setHeaders(response, msg);
		msg.setResponse(response);
		msg.setStatus(KRPCMESSAGESTATUS.RESPONSE);
		return response;
	}

	/** The fault form KRpcProtocol.parseContext reads: a code, then a message. */
	private static String fault(Exception e) {
		// Builds response, fault, value, struct, then one member each for the code and the
		// message; a null message is written as the text "null".
		Element struct = DocumentHelper.createDocument().addElement("response").addElement("fault").addElement("value")
				.addElement("struct");
		// String.valueOf writes the signed decimal, so the code appears as -2147352567.
		String[][] members = { { "faultCode", "int", String.valueOf(DISP_E_EXCEPTION) },
				{ "faultString", "string", String.valueOf(e.getMessage()) } };
		for (String[] m : members) {
			Element member = struct.addElement("member");
			member.addElement("name").setText(m[0]);
			member.addElement("value").addElement(m[1]).setText(m[2]);
		}
		return struct.getDocument().asXML();
	}

	/**
	 * Messages start in REQUEST and move to RUNNING and then RESPONSE as they are handled.
	 */
	private static KRpcMessageObject newMessage(KRPCMESSAGETYPE type, long id, long requestTime, int stackCount) {
		KRpcMessageObject msg = new KRpcMessageObject();
		msg.setType(type);
		msg.setId(id);
		msg.setRequestTime(requestTime);
		msg.setServerStackCount(stackCount);
		msg.setStatus(KRPCMESSAGESTATUS.REQUEST);
		return msg;
	}

	/**
	 * Serves requests and responses alike; the body must already be in place because the content
	 * length is taken from it.
	 */
	private static void setHeaders(FullHttpMessage message, KRpcMessageObject msg) {
		HttpHeaders h = message.headers();
		h.set(HEADER_NAME.CONTENT_LENGTH_CHAR.getName(), "text/xml; charset=utf-8");
		h.set(HEADER_NAME.KRPC_MSG_REQUESTTIME_NAME.getName(), msg.getRequestTime());
		h.set(HEADER_NAME.KRPC_MSG_ID_NAME.getName(), msg.getId());
		h.set(HEADER_NAME.KRPC_SOCKET_TYPE_STRING.getName(), msg.getType().name());
		h.set(HEADER_NAME.KRPC_SERVER_STACKSIZE_NAME.getName(), msg.getServerStackCount());
		// Counts the UTF-8 bytes of the body, not its characters.
		HttpUtil.setContentLength(message, message.content().readableBytes());
	}
}
