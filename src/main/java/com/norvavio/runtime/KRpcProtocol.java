/*
 * Converts lists of COM Variant values to and from an XML text format for remote method calls.
 * makeRequestContext and makeResponseContext build a document holding a methodName and a params
 * element with one VARIANT element per value; responses also get a result of 0. generateParamValue
 * writes each value under a child element named "vt" plus its numeric type code. parseContext
 * reads a reply, throws on a fault or a nonzero result, and fills the caller's pre-sized Variant
 * list in place through parseParamsElement and parseVariantElement. Interface values travel as a
 * node path plus an interface id and are rebuilt as WpsApiObject proxies bound to the client given
 * at construction.
 */
package com.norvavio.runtime;

import com.norvavio.runtime.utils.IIDMapper;

import com4j.Com4jObject;
import com4j.EnumDictionary;
import com4j.GUID;
import com4j.Variant;
import com4j.Wrapper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class KRpcProtocol implements IKRpcProtocol {

	/**
	 * Client handed to every proxy object built from an interface value, so calls made on returned
	 * objects go through this client as well.
	 */
	private IKRpcClient client;

	public KRpcProtocol(IKRpcClient client) {
		this.client = client;
	}

	private static final Logger logger = LoggerFactory.getLogger(KRpcProtocol.class);

	/**
	 * Matches the child elements of params to out_params by position, so the caller must supply
	 * exactly as many Variants as the reply holds; for example, a reply with two VARIANT children
	 * and a list of one throws before any value is written.
	 */
	private void parseParamsElement(Element ele_params, List<Variant> out_params) {
		List<Element> params = ele_params.elements();
		if (params.size() != out_params.size()) {
			throw new IllegalStateException("return params size does not match required!");
		}

		for (int i = 0; i < params.size(); i++) {
			parseVariantElement(params.get(i), out_params.get(i));
		}

	}

	@SuppressWarnings({ "unchecked" })
	private void parseVariantElement(Element ele, Variant objs) {

		// Elements not named VARIANT (in any letter case) and VARIANT elements with no child leave
		// the target Variant untouched.
		if (!ele.getName().toUpperCase().equals("VARIANT")) {
			return;
		}

		List<Element> varianteles = ele.elements();
		if (varianteles.size() <= 0) {
			return;
		}
		Element vtele = varianteles.get(0);

		String vtname = vtele.getName();
		// The child's name is "vt" followed by the decimal type code, so "vt3" gives 3;
		// substring(2) drops the prefix, and a non-numeric remainder throws NumberFormatException.
		int intvt = Integer.parseInt(vtname.substring(2));
		Variant.Type originType = EnumDictionary.get(Variant.Type.class).constant(intvt);

		// Branching uses the base type with the by-reference flag removed, while setType still
		// receives the original type, so a by-reference value stays by-reference in the output
		// Variant.
		Variant.Type type = originType;
		if (originType.isRef()) {
			type = type.removeRef();
		}

		// Numeric and boolean branches parse this trimmed text, but VT_BSTR below uses the
		// untrimmed text so that leading and trailing spaces in strings survive.
		String nodeValue = vtele.getTextTrim();

		if (type == Variant.Type.VT_ERROR) {
			objs.setType(originType);
			objs.set(Long.parseLong(nodeValue));
		} else if (type == Variant.Type.VT_BOOL) {
			objs.setType(originType);
			// Only the exact text "1" yields true; "0", "true" or empty text all give false.
			objs.set("1".equals(nodeValue));
		} else if (type == Variant.Type.VT_UI1) {
			objs.setType(originType);
			objs.set(Integer.parseInt(nodeValue));
		} else if (type == Variant.Type.VT_UI2) {
			objs.setType(originType);
			objs.set(Integer.parseInt(nodeValue));
		} else if (type == Variant.Type.VT_UI4) {
			objs.setType(originType);
			objs.set(Integer.parseInt(nodeValue));
		} else if (type == Variant.Type.VT_UI8) {
			objs.setType(originType);
			objs.set(Long.parseLong(nodeValue));
		} else if (type == Variant.Type.VT_UINT) {
			objs.setType(originType);
			objs.set(Integer.parseInt(nodeValue));
		} else if (type == Variant.Type.VT_I1) {
			objs.setType(originType);
			objs.set(Integer.parseInt(nodeValue));
		} else if (type == Variant.Type.VT_I2) {
			objs.setType(originType);
			objs.set(Integer.parseInt(nodeValue));
		} else if (type == Variant.Type.VT_I4) {
			objs.setType(originType);
			objs.set(Integer.parseInt(nodeValue));
		} else if (type == Variant.Type.VT_I8) {
			objs.setType(originType);
			objs.set(Long.parseLong(nodeValue));
		} else if (type == Variant.Type.VT_INT) {
			objs.setType(originType);
			objs.set(Integer.parseInt(nodeValue));
		} else if (type == Variant.Type.VT_R4) {
			objs.setType(originType);
			objs.set(Float.parseFloat(nodeValue));
		} else if (type == Variant.Type.VT_R8) {
			objs.setType(originType);
			objs.set(Double.parseDouble(nodeValue));
		} else if (type == Variant.Type.VT_BSTR) {
			objs.setType(originType);
			objs.set(vtele.getText());
		} else if (type == Variant.Type.VT_UNKNOWN || type == Variant.Type.VT_DISPATCH) {
			// An interface value must start with '/' and have the form path|iid; for example,
			// "/a/b|<iid>" splits into "/a/b" and the id, and text with no '|' or with more than
			// one throws.
			if (!nodeValue.startsWith("/")) {
				throw new IllegalArgumentException("bad dispatch return value!");
			}

			// expected form: "<node path>|<iid>"
			String splitNodeValue[] = nodeValue.split("\\|");
			if (splitNodeValue.length != 2) {
				throw new IllegalArgumentException("response return type is illegal dispatch!");
			}

			String path = splitNodeValue[0];
			String guid = splitNodeValue[1];

			GUID iid = new GUID(guid);
			IKRpcObject newobj = new WpsApiObject();
			newobj.setRpcClient(client);
			newobj.setIID(iid);
			newobj.setRpcNodeName(path);

			objs.setType(originType);

			// The interface id picks the Java class for the returned value, and Wrapper.create
			// builds an object of that class around newobj.
			Class<?> returnType = IIDMapper.get(guid);
			if (returnType == null) {
				throw new IllegalStateException("could not find Class which iid = " + guid);
			}
			if (!Com4jObject.class.isAssignableFrom(returnType)) {
				throw new IllegalStateException("return dispatch but class does not extends Com4jObject");
			}
			objs.set(Wrapper.create(returnType, newobj));
		} else if (type == Variant.Type.VT_ARRAY_VARIANT) {

			// An empty target gets a new list; a target that is already an array keeps its list
			// object, which is cleared and refilled below.
			if (objs.getType() == Variant.Type.VT_EMPTY) {
				objs.setType(originType);
				objs.set(new LinkedList<Variant>());
			}

			// A target already set to any other type is rejected rather than overwritten.
			if (objs.getType().removeRef() != type) {
				throw new IllegalStateException("type is not match VT_ARRAY_VARIANT");
			}

			LinkedList<Variant> vars = (LinkedList<Variant>) objs.get();
			vars.clear();
			List<Element> eles = vtele.elements();
			// Each child VARIANT is decoded recursively into a fresh Variant, so arrays can be
			// nested to any depth.
			for (int i = 0; i < eles.size(); i++) {
				vars.add(new Variant());
				parseVariantElement(eles.get(i), vars.get(i));
			}
		} else if (type == Variant.Type.VT_EMPTY) {
			objs.setType(originType);
		} else {
			throw new IllegalArgumentException("unimplement type! report bug!");
		}

	}

	@SuppressWarnings({ "unchecked" })
	private void generateParamValue(Element ele_params, List<Variant> params) {
		// Writes one VARIANT element per value in list order, with a child named "vt" plus the
		// type's COM code, including any by-reference flag, so parseVariantElement reads back the
		// same type.
		for (int i = 0; i < params.size(); i++) {
			Element ele_variant = ele_params.addElement("VARIANT");
			Variant.Type type = params.get(i).getType();
			
			Element ele = ele_variant.addElement("vt" + String.valueOf(type.comEnumValue()));
			boolean isRef = type.isRef();
			if (isRef) {
				type = type.removeRef();
			}

			// Empty values get a type element with no text.
			if (null == params.get(i) || params.get(i).getType() == Variant.Type.VT_EMPTY) {
				// empty values are written without text
			} else if (type == Variant.Type.VT_UI4) {
				int val = (int) params.get(i).get();
				ele.setText(String.valueOf(val));
			} else if (type == Variant.Type.VT_UI2) {
				int val = (int) params.get(i).get();
				ele.setText(String.valueOf(val));
			} else if (type == Variant.Type.VT_UI8) {
				long val = (long) params.get(i).get();
				ele.setText(String.valueOf(val));
			} else if (type == Variant.Type.VT_I4) {
				int val = (int) params.get(i).get();
				ele.setText(String.valueOf(val));
			} else if (type == Variant.Type.VT_I8) {
				long val = (long) params.get(i).get();
				ele.setText(String.valueOf(val));
			} else if (type == Variant.Type.VT_BSTR) {

				String val = (String) params.get(i).get();
				ele.setText(val);
			} else if (type == Variant.Type.VT_BOOL) {
				boolean val = (boolean) params.get(i).get();
				// Booleans are sent as 1 or 0, matching the "1" test in parseVariantElement.
				ele.setText(String.valueOf(val ? 1 : 0));
			} else if (type == Variant.Type.VT_R8) {
				double val = (double) params.get(i).get();
				ele.setText(String.valueOf(val));
			} else if (type == Variant.Type.VT_R4) {
				float val = (float) params.get(i).get();
				ele.setText(String.valueOf(val));
			} else if (type == Variant.Type.VT_DISPATCH) {
				Com4jObject obj = (Com4jObject) params.get(i).get();
				// Object parameters are sent as node path, '|', and the lowercase interface id,
				// which is the form parseVariantElement expects on return.
				ele.setText(obj.getObject().getRpcNodeName() + "|" + obj.getObject().getIID().toString().toLowerCase());
			} else if (type == Variant.Type.VT_ARRAY_VARIANT) {
				List<Variant> val = (List<Variant>) params.get(i).get();
				// Array members nest their own VARIANT elements inside the type element,
				// recursively.
				generateParamValue(ele, val);
			} else {
				// Types not listed above are accepted only when the Variant is marked missing, and
				// its value is then written as an int.
				if (params.get(i).isMissing()) {
					int val = (int) params.get(i).get();
					ele.setText(String.valueOf(val));
				} else {
					throw new IllegalArgumentException("unknown variant param type! " + params.get(i).getType());
				}
			}

		}
	}

	private String makeContext(String methodName, List<Variant> params, boolean isResponse) {
		Document document = DocumentHelper.createDocument();

		// Responses carry a result of 0, which parseContext treats as success.
		Element root = document.addElement(isResponse ? "response" : "request");
		root.addElement("methodName").setText(methodName);
		if (isResponse) {
			root.addElement("result").setText("0");
		}

		Element ele_params = root.addElement("params");
		generateParamValue(ele_params, params);

		StringWriter out = new StringWriter();
		try {
			// Pretty printing adds indentation between elements; element text is written untrimmed,
			// so string values keep their spaces.
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setTrimText(false);
			new XMLWriter(out, format).write(document);
		} catch (IOException e) {
			throw new IllegalStateException("xml generate error!");
		}
		return out.toString();
	}

	@Override
	public String makeRequestContext(String methodName, List<Variant> params) {
		return makeContext(methodName, params, false);
	}

	@Override
	public String makeResponseContext(String methodName, List<Variant> params) {
		return makeContext(methodName, params, true);
	}

	@SuppressWarnings("unused")
	private void loopEle(List<Element> eles) {
		for (int i = 0; i < eles.size(); i++) {
			logger.debug(eles.get(i).getName() + " | " + eles.get(i).getTextTrim());
			List<Element> neweles = eles.get(i).elements();
			if (neweles.size() == 0) {
				continue;
			}
			loopEle(neweles);
		}
	}

	@SuppressWarnings({ "unused" })
	@Override
	public void parseContext(String xml, List<Variant> out_params) {
		// 匹配 XML 不允许的字符，并替换成空格
		xml = xml.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\x{D7FF}\\x{E000}-\\x{FFFD}\\x{10000}-\\x{10FFFF}]", " ");
		Document document = null;

		try {
			// External general and parameter entities and external DTD loading are switched off
			// before reading, and any parse failure becomes an IllegalStateException.
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = reader.read(new StringReader(xml));
		} catch (DocumentException | SAXException e) {
			throw new IllegalStateException("xml parse error!");
		}

		Element root = document.getRootElement();
		// The first fault element is expected to hold value/struct with member elements: the first
		// member gives an int code and the second a string message, and both go into the exception
		// text.
		List<Element> faults = root.elements("fault");

		if (faults.size() > 0) {
			Element fault = faults.get(0);
			Element faultstruct = fault.element("value").element("struct");
			List<Element> eles = faultstruct.elements("member");
			String faultCode = eles.get(0).element("value").element("int").getTextTrim();
			String faultString = eles.get(1).element("value").element("string").getTextTrim();
			throw new IllegalStateException("invoke method failed! code = " + faultCode + ", error = " + faultString);
		}

		// A reply without a result element counts as success; any value other than 0 throws, and
		// non-numeric text throws NumberFormatException.
		List<Element> results = root.elements("result");
		if (results.size() > 0) {
			Element result = results.get(0);
			int resultInt = Integer.parseInt(result.getTextTrim());
			if (0 != resultInt) {
				throw new IllegalStateException("server error!  response result ! = 0 !");
			}
		}

		// Only the first params element is read; without one, out_params is left unchanged.
		List<Element> params = root.elements("params");
		if (params.size() > 0) {
			Element param = params.get(0);
			parseParamsElement(param, out_params);
		}

	}
}
