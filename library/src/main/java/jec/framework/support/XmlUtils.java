package jec.framework.support;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for the server's replies. Parsing is not namespace aware, so nodes are found by
 * their qualified names as the server writes them ("t:Items", "a:href").
 */
public class XmlUtils {

	/**
	 * Parses UTF-8 XML text and returns its root element.
	 */
	public static Element parseXml(String xml) {
		// A parse failure of any kind, including malformed text, surfaces as
		// IllegalArgumentException with the cause kept.
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")))
					.getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("can't parse xml: " + e.getMessage(), e);
		}
	}

	/**
	 * The first node below the given one, in document order, with that qualified name; null if
	 * there is none.
	 */
	public static Node findNode(Node node, String name) {
		// Depth first: a match deep inside an earlier child wins over a later sibling. The given
		// node itself is never compared.
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (name.equals(child.getNodeName())) {
				return child;
			}
			Node found = findNode(child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The node's markup, without XML declaration.
	 */
	public static String toXmlString(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Without this the output would begin with an XML declaration.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalArgumentException("can't serialize xml: " + e.getMessage(), e);
		}
	}

	/**
	 * The texts of a t:Categories element's children, joined with ",".
	 */
	public static String toCategoriesString(Node categories) {
		StringBuffer result = new StringBuffer();
		NodeList children = categories.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// The comma goes before every child but the first. Whitespace text nodes between
			// elements are children too and add entries.
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(children.item(i).getTextContent());
		}
		return result.toString();
	}

	/**
	 * Returns the joined text of all descendants, not only the direct text.
	 */
	public static String getTextContent(Node node) {
		return node.getTextContent();
	}
}
