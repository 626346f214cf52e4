package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.BroadWorksException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Base of the BroadWorks service objects: each writes itself as the XML document of its XSI
 * service and reads itself back from one. Holds the small XML helpers they share.
 */
public abstract class XsiObject {
	/** The namespace of every XSI document. */
	public static final String XSI_NAMESPACE = "http://schema.broadsoft.com/xsi";

	/** The XSI document of this object. */
	public abstract String toXml();

	/** Parses aXml and returns its root element, which must be named aRootName. */
	protected static Element parseRoot(String aXml, String aRootName) throws BroadWorksException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(
					new ByteArrayInputStream(aXml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new BroadWorksException("The XSI answer is not readable XML: " + e.getMessage());
		}
		Element root = doc.getDocumentElement();
		if (!aRootName.equals(localName(root))) {
			throw new BroadWorksException("The XSI answer is " + localName(root) + ", not " + aRootName + ".");
		}
		return root;
	}

	/** The direct children of aParent named aName. */
	protected static List<Element> children(Element aParent, String aName) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = aParent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && aName.equals(localName(node))) {
				result.add((Element) node);
			}
		}
		return result;
	}

	/** The text of the first child of aParent named aName, or null when there is none. */
	protected static String childText(Element aParent, String aName) {
		List<Element> found = children(aParent, aName);
		return found.isEmpty() ? null : found.get(0).getTextContent().trim();
	}

	/** The boolean of the first child named aName; false when there is none. */
	protected static boolean childBool(Element aParent, String aName) {
		return Boolean.parseBoolean(childText(aParent, aName));
	}

	/** The XML declaration and the opening tag of a root element in the XSI namespace. */
	protected static StringBuilder openRoot(String aRootName) {
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append('<').append(aRootName)
				.append(" xmlns=\"").append(XSI_NAMESPACE).append("\">");
	}

	/** Appends an element holding aValue; nothing when aValue is null. */
	protected static StringBuilder element(StringBuilder aXml, String aName, Object aValue) {
		if (aValue != null) {
			aXml.append('<').append(aName).append('>').append(escape(String.valueOf(aValue)))
					.append("</").append(aName).append('>');
		}
		return aXml;
	}

	private static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String localName(Node aNode) {
		return aNode.getLocalName() != null ? aNode.getLocalName() : aNode.getNodeName();
	}
}
