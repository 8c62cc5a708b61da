package jec.framework.exchange.webdav;

import java.io.IOException;

import jec.httpclient.HttpConnection;
import jec.httpclient.HttpException;
import jec.httpclient.HttpState;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

/**
 * PROPPATCH that sets properties in the order they are added. Raw property markup may use the
 * prefixes D (DAV:), m (urn:schemas:httpmail:) and ex (http://schemas.microsoft.com/exchange/).
 */
public class PropPatchMethod extends XMLResponseMethodBase {

	private StringBuffer properties = new StringBuffer();

	public PropPatchMethod(String uri) {
		super(uri);
	}

	public String getName() {
		return "PROPPATCH";
	}

	/**
	 * Sets namespace + name to the value, which is XML-escaped here.
	 */
	public void addProperty(String name, String value, String prefix, String namespace) {
		// Each element declares its own prefix. Escaping & first keeps the produced entities
		// intact, e.g. "a<b&c" becomes "a&lt;b&amp;c". name, prefix and namespace go in as given,
		// and value must not be null.
		String element = prefix + ":" + name;
		properties.append("<" + element + " xmlns:" + prefix + "=\"" + namespace + "\">")
				.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</" + element + ">");
	}

	public void addProperty(String propertyXml) {
		// This is appended verbatim, so it must be well-formed XML using bound prefixes.
		properties.append(propertyXml);
	}

	public void addRawProperty(String propertyXml) {
		addProperty(propertyXml);
	}

	protected String generateRequestBody() {
		return "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\" xmlns:m=\"urn:schemas:httpmail:\""
				+ " xmlns:ex=\"http://schemas.microsoft.com/exchange/\"><D:set><D:prop>" + properties
				+ "</D:prop></D:set></D:propertyupdate>";
	}

	public void addRequestHeaders(HttpState state, HttpConnection conn) throws IOException, HttpException {
		// This always replaces any Content-Type the caller set.
		super.setRequestHeader("Content-Type", "text/xml; charset=utf-8");
		super.addRequestHeaders(state, conn);
	}
}
