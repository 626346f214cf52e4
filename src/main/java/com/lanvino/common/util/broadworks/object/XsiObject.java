package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.BroadWorksException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/** Base of the BroadWorks service objects, which read and write their XSI XML. */
public abstract class XsiObject {
	/** The XSI document of this object. */
	public abstract String toXml();

	/** Parses aXml and returns its root element, which must be named aRootName. */
	public static Element parseRoot(String aXml, String aRootName) throws BroadWorksException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(aXml))).getDocumentElement();
		} catch (Exception e) {
			throw new BroadWorksException("The XSI answer is not readable XML: " + e.getMessage());
		}
		if (!aRootName.equals(root.getLocalName())) {
			throw new BroadWorksException("The XSI answer is " + root.getLocalName() + ", not " + aRootName + ".");
		}
		return root;
	}

	/** The text of the first element named aName below aParent, or null when there is none. */
	static String childText(Element aParent, String aName) {
		Node node = aParent.getElementsByTagNameNS("*", aName).item(0);
		return node == null ? null : node.getTextContent().trim();
	}

	static boolean childBool(Element aParent, String aName) {
		return Boolean.parseBoolean(childText(aParent, aName));
	}

	/** The XSI document with root aRootName (in the XSI namespace) around aFields. */
	static String document(String aRootName, String... aFields) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + aRootName + " xmlns=\"http://schema.broadsoft.com/xsi\">"
				+ String.join("", aFields) + "</" + aRootName + ">";
	}

	/** An element holding aValue; "" when aValue is null. */
	static String element(String aName, Object aValue) {
		return aValue == null ? "" : "<" + aName + ">" + String.valueOf(aValue).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;") + "</" + aName + ">";
	}
}
