package com.norvavio.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvavio.runtime.utils.WpsArgs;

import com4j.Com4jObject;
import com4j.DISPID;
import com4j.EventCookie;
import com4j.EventProxy;
import com4j.GUID;
import com4j.Holder;
import com4j.IID;
import com4j.Wrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the office stand-in, stubs/office.py, started by the real client. */
class KRpcClientImplTest {

	static final String WPS_CLSID = "{000209FF-0000-0000-C000-000000000046}";
	static final String DOCUMENT_IID = "{0002096B-0000-0000-C000-000000000046}";

	@IID("{00020970-0000-0000-C000-000000000046}")
	interface Application extends Com4jObject {
		String name();
		Documents documents();
		Document activeDocument();
		void activeDocument(Document doc);
		void visible(boolean visible);
		void quit();
	}

	@IID("{0002096C-0000-0000-C000-000000000046}")
	interface Documents extends Com4jObject {
		int count();
		Document add(String name);
		Document item(int index);
	}

	@IID(DOCUMENT_IID)
	interface Document extends Com4jObject {
		String name();
		void close();
	}

	@IID("{00020A01-0000-0000-C000-000000000046}")
	interface ApplicationEvents {
		@DISPID(9)
		void documentNew(Document doc);
		@DISPID(6)
		void documentBeforeClose(Document doc, Holder<Boolean> cancel);
	}

	private final List<Application> started = new ArrayList<Application>();

	/** Points each application at the stand-in, under the application's own name. */
	@BeforeAll
	static void pointAtStandIn() throws Exception {
		// Links are deleted and recreated on every run, because createSymbolicLink fails when the
		// link already exists.
		Path dir = Files.createDirectories(Paths.get("target", "office"));
		for (WpsArgs.App app : WpsArgs.App.values()) {
			Path link = dir.resolve(app.name());
			Files.deleteIfExists(link);
			Files.createSymbolicLink(link, Paths.get("stubs", "office.py").toAbsolutePath());
			WpsArgs.ARGS_MAP.get(app).setPath(link.toString());
		}
	}

	@AfterEach
	void quit() {
		// JUnit makes a new instance per test, so started holds only the applications of the test
		// that just ran.
		for (Application app : started) {
			app.quit();
		}
	}

	private Application start(String clsid) {
		Application app = Wrapper.create(Application.class,
				WpsApiObject.createInstance(clsid, 0, 0x0002097000000000L, 0xC000000000000046L));
		started.add(app);
		return app;
	}

	@Test
	void createInstanceStartsTheApplicationOfTheClsid() {
		assertEquals("WPS", start(WPS_CLSID).name());
		assertEquals("WPP", start("{91493441-5A91-11CF-8700-00AA0060263B}").name());
		assertEquals("ET", start("{00024500-0000-0000-C000-000000000046}").name());
		// An unknown CLSID gives null and is not recorded in started.
		assertNull(WpsApiObject.createInstance("{00000000-0000-0000-0000-000000000001}", 0, 0, 0));
	}

	@Test
	void typedCallsCarryScalarsAndDispatchValues() {
		Application app = start(WPS_CLSID);
		Documents documents = app.documents();
		Document a = documents.add("a.docx");
		documents.add("b.docx");
		assertEquals(2, documents.count());
		// Items are numbered from 1: item 1 is the first document added.
		assertEquals("a.docx", documents.item(1).name());
		assertEquals("b.docx", app.activeDocument().name());
		// The setter overload sends the document as a VT_DISPATCH argument, through
		// Wrapper.toVariant.
		app.activeDocument(a);
		assertEquals("a.docx", app.activeDocument().name());
	}

	@Test
	void queryInterfaceAndFaults() {
		Application app = start(WPS_CLSID);
		Document doc = app.documents().add("a.docx");
		// Asking for the document's own IID gives an object that can be cast to Document.
		Com4jObject same = doc.getObject().queryInterface(new GUID(DOCUMENT_IID));
		assertEquals("a.docx", ((Document) same).name());

		IllegalStateException noInterface = assertThrows(IllegalStateException.class,
				() -> doc.getObject().queryInterface(new GUID("{00020970-0000-0000-C000-000000000046}")));
		assertTrue(noInterface.getMessage().contains("code = -2147467262"), noInterface.getMessage());
		IllegalStateException noMember = assertThrows(IllegalStateException.class, () -> app.visible(true));
		assertTrue(noMember.getMessage().contains("code = -2147352573"), noMember.getMessage());
	}

	@Test
	void eventsCarryArgumentsAndByRefCancelUntilClosed() {
		Application app = start(WPS_CLSID);
		List<String> seen = new ArrayList<String>();
		// Subscribing on the application's remote object; events raised after this reach both
		// handlers.
		EventCookie cookie = new EventProxy<ApplicationEvents>(ApplicationEvents.class, app.getObject(), new ApplicationEvents() {
			@Override
			public void documentNew(Document doc) {
				seen.add("new " + doc.name());
			}

			@Override
			public void documentBeforeClose(Document doc, Holder<Boolean> cancel) {
				seen.add("close " + doc.name());
				cancel.value = doc.name().equals("keep");
			}
		});
		Documents documents = app.documents();
		Document keep = documents.add("keep");
		// The close of drop is not cancelled, so drop is removed and count ends at 1.
		documents.add("drop").close();
		keep.close();
		assertEquals(1, documents.count());
		assertEquals("keep", documents.item(1).name());

		cookie.close();
		// With the subscription closed no handler runs: late is added, making 2 documents, and
		// keep's close is no longer cancelled, leaving 1.
		documents.add("late");
		keep.close();
		assertEquals(1, documents.count());
		// Neither new late nor a second close keep appears, which shows that no event arrived
		// after cookie.close.
		assertEquals(Arrays.asList("new keep", "new drop", "close drop", "close keep"), seen);
	}
}
