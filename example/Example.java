import com.norvavio.runtime.IKRpcObject;
import com.norvavio.runtime.WpsApiObject;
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

/**
 * Drives WPS, here the office stand-in stubs/office.py: adds two documents, follows the
 * application's events, cancels one close and quits.
 */
public class Example {

	@IID("{00020970-0000-0000-C000-000000000046}")
	public interface Application extends Com4jObject {
		String name();
		Documents documents();
		Document activeDocument();
		void quit();
	}

	@IID("{0002096C-0000-0000-C000-000000000046}")
	public interface Documents extends Com4jObject {
		int count();
		Document add(String name);
	}

	@IID("{0002096B-0000-0000-C000-000000000046}")
	public interface Document extends Com4jObject {
		String name();
		void close();
	}

	@IID("{00020A01-0000-0000-C000-000000000046}")
	public interface ApplicationEvents {
		@DISPID(9)
		void documentNew(Document doc);
		@DISPID(6)
		void documentBeforeClose(Document doc, Holder<Boolean> cancel);
	}

	public static void main(String[] args) throws Exception {
		// The stand-in takes its name from the file it is started as.
		Path wps = Files.createTempDirectory("office").resolve("WPS");
		// A link rather than a copy, so the script runs from its place under stubs while its file
		// name reads WPS.
		Files.createSymbolicLink(wps, Paths.get("stubs", "office.py").toAbsolutePath());
		// KRpcClientImpl.getApplication launches whatever path this entry holds.
		WpsArgs.ARGS_MAP.get(WpsArgs.App.WPS).setPath(wps.toString());

		IKRpcObject obj = WpsApiObject.createInstance("{000209FF-0000-0000-C000-000000000046}", 0,
				0x0002097000000000L, 0xC000000000000046L);
		// Wrapper.create also records Application and the interfaces reachable from it, Documents
		// and Document, so dispatch values returned later come back as those types.
		Application app = Wrapper.create(Application.class, obj);
		System.out.println("started " + app.name());

		EventCookie events = new EventProxy<ApplicationEvents>(ApplicationEvents.class, obj, new ApplicationEvents() {
			@Override
			public void documentNew(Document doc) {
				System.out.println("event DocumentNew: " + doc.name());
			}

			@Override
			public void documentBeforeClose(Document doc, Holder<Boolean> cancel) {
				// The value set here is sent back to the office in the event's reply; notes.docx
				// gets false, so its close goes through.
				cancel.value = doc.name().equals("report.docx");
				System.out.println("event DocumentBeforeClose: " + doc.name() + (cancel.value ? ", cancelled" : ""));
			}
		});

		Documents documents = app.documents();
		Document report = documents.add("report.docx");
		Document notes = documents.add("notes.docx");
		System.out.println("documents: " + report.name() + ", " + notes.name() + "; count " + documents.count());
		System.out.println("active: " + app.activeDocument().name());

		report.close();
		notes.close();
		System.out.println("after closing both: count " + documents.count());

		// The IID is read from Document's own annotation, so the requested interface always
		// matches the cast.
		Document same = (Document) report.getObject().queryInterface(new GUID(Document.class.getAnnotation(IID.class).value()));
		System.out.println("queryInterface(Document) gives " + same.name());

		events.close();
		app.quit();
		Files.delete(wps);
		// The directory can only be deleted once the link inside it is gone.
		Files.delete(wps.getParent());
		System.out.println("quit");
	}
}
