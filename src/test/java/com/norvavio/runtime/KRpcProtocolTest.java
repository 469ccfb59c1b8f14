/*
 * Tests that KRpcProtocol turns variant lists into XML request and response text and parses such
 * text back into caller-supplied lists of empty Variants. The first test sends a mixed argument
 * list through makeRequestContext and parseContext and compares each result slot with
 * assertVariant. The second parses hand-written by-reference dispatch and integer arguments, then
 * converts them through KRpcVariantHelper against Handler's generic parameter types. The third
 * checks that a fault, a non-zero result and a parameter-count mismatch each raise
 * IllegalStateException.
 */
package com.norvavio.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvavio.runtime.utils.IIDMapper;
import com.norvavio.runtime.utils.KRpcVariantHelper;

import com4j.Com4jObject;
import com4j.GUID;
import com4j.Holder;
import com4j.IID;
import com4j.Variant;
import com4j.Wrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

class KRpcProtocolTest {

	@IID("{6B29FC40-CA47-1067-B31D-00DD010662DA}")
	interface Node extends Com4jObject {
	}

	enum Kind {
		FIRST, SECOND
	}

	interface Handler {
		void on(Holder<Node> node, Holder<Kind> kind);
	}

	/**
	 * One instance with a null constructor argument serves every test, which only call the
	 * text-building and parsing methods.
	 */
	private final KRpcProtocol protocol = new KRpcProtocol(null);

	/**
	 * The LinkedList copy gives a growable list instead of the fixed-size view from Arrays.asList.
	 */
	private static List<Variant> list(Variant... variants) {
		return new LinkedList<Variant>(Arrays.asList(variants));
	}

	/**
	 * parseContext fills an existing list instead of returning one, so each test sizes the list to
	 * the parameter count it expects.
	 */
	private static List<Variant> fresh(int size) {
		List<Variant> out = new ArrayList<Variant>();
		for (int i = 0; i < size; i++) {
			out.add(new Variant());
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private static void assertVariant(Variant expected, Variant actual) {
		assertEquals(expected.getType(), actual.getType());
		if (expected.get() instanceof List) {
			List<Variant> e = (List<Variant>) expected.get();
			List<Variant> a = (List<Variant>) actual.get();
			assertEquals(e.size(), a.size());
			for (int i = 0; i < e.size(); i++) {
				assertVariant(e.get(i), a.get(i));
			}
		} else if (expected.get() instanceof Com4jObject) {
			IKRpcObject e = ((Com4jObject) expected.get()).getObject();
			// The parsed dispatch value must come back as a Node proxy.
			IKRpcObject a = assertInstanceOf(Node.class, actual.get()).getObject();
			assertEquals(e.getRpcNodeName(), a.getRpcNodeName());
			assertEquals(e.getIID(), a.getIID());
		} else {
			assertEquals(expected.get(), actual.get());
		}
	}

	@Test
	void requestParsesBackIntoTheSameVariants() {
		WpsApiObject target = new WpsApiObject();
		target.setRpcNodeName("/7/Node");
		target.setIID(new GUID("{6B29FC40-CA47-1067-B31D-00DD010662DA}"));
		// The padded, doubled spaces check that text is kept exactly, the array nests two levels
		// deep, and the empty Variant last covers a value with no data.
		List<Variant> sent = list(new Variant(Variant.Type.VT_BSTR, " two  words "), new Variant(Variant.Type.VT_I4, -7),
				new Variant(Variant.Type.VT_I8, 1L << 40), new Variant(Variant.Type.VT_R8, 2.5),
				new Variant(Variant.Type.VT_BOOL, true), new Variant(Variant.Type.VT_BYREF_I4, 3),
				new Variant(Variant.Type.VT_ARRAY_VARIANT, list(new Variant(Variant.Type.VT_UI4, 1),
						new Variant(Variant.Type.VT_ARRAY_VARIANT, list(new Variant(Variant.Type.VT_BSTR, "inner"))))),
				new Variant(Variant.Type.VT_BYREF_ARRAY_VARIANT, list(new Variant(Variant.Type.VT_I4, 5))),
				new Variant(Variant.Type.VT_DISPATCH, Wrapper.create(Node.class, target)), new Variant());

		String xml = protocol.makeRequestContext("Invoke", sent);
		// 16387 is VT_BYREF (0x4000) plus VT_I4 (3), so a by-reference integer is tagged with its
		// combined type.
		assertTrue(xml.contains("<vt16387>3</vt16387>"), xml);
		List<Variant> received = fresh(sent.size());
		protocol.parseContext(xml, received);
		for (int i = 0; i < sent.size(); i++) {
			assertVariant(sent.get(i), received.get(i));
		}
	}

	@Test
	void byRefDispatchAndEnumArgumentsBecomeHolders() throws Exception {
		// Registering Node lets the lowercase IID in the text resolve to Node, as the later
		// instance check requires.
		IIDMapper.register(Node.class);
		// 16393 is VT_BYREF plus VT_DISPATCH (9), and the dispatch value is written as node name,
		// a bar, then the IID.
		String xml = "<request><methodName>Invoke</methodName><params>"
				+ "<VARIANT><vt16393>/7/Node|{6b29fc40-ca47-1067-b31d-00dd010662da}</vt16393></VARIANT>"
				+ "<VARIANT><vt16387>1</vt16387></VARIANT></params></request>";
		List<Variant> received = fresh(2);
		protocol.parseContext(xml, received);
		// The generic types Holder<Node> and Holder<Kind> tell variantToObject which element type
		// to build inside each Holder.
		Type[] types = Handler.class.getMethod("on", Holder.class, Holder.class).getGenericParameterTypes();
		Holder<?> node = (Holder<?>) KRpcVariantHelper.variantToObject(received.get(0), types[0]);
		assertEquals("/7/Node", assertInstanceOf(Node.class, node.value).getObject().getRpcNodeName());
		// The enum-typed Holder still holds the integer 1 here, not a Kind constant.
		assertEquals(1, ((Holder<?>) KRpcVariantHelper.variantToObject(received.get(1), types[1])).value);
	}

	@Test
	void faultsBadResultsAndParamCountsThrow() {
		String fault = "<response><fault><value><struct>"
				+ "<member><name>faultCode</name><value><int>-2147352573</int></value></member>"
				+ "<member><name>faultString</name><value><string>unknown member</string></value></member>"
				+ "</struct></value></fault></response>";
		// The fault struct's faultCode and faultString end up in the exception message.
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> protocol.parseContext(fault, fresh(5)));
		assertTrue(e.getMessage().contains("code = -2147352573, error = unknown member"), e.getMessage());

		String failed = "<response><methodName>Invoke</methodName><result>1</result><params/></response>";
		// A non-zero result fails even with an empty parameter list.
		assertThrows(IllegalStateException.class, () -> protocol.parseContext(failed, fresh(5)));

		String twoParams = protocol.makeResponseContext("Invoke", fresh(2));
		assertThrows(IllegalStateException.class, () -> protocol.parseContext(twoParams, fresh(5)));
	}
}
