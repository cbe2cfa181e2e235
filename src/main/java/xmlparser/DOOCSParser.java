/*
 * Builds a panel from its XML. Each element whose name starts with "DOOCS" is a component, created
 * from the class of that name (or of the name it writes for itself, see componentClasses); the
 * attributes and the other child elements are its parameters, set through setDOOCSParameter.
 * inherit hands each component the full address merged from its own and the panel's.
 */
package xmlparser;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSLayeredPane;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ttf.doocs.clnt.EqAdr;

public class DOOCSParser {

	/** Element names that are not the simple name of a class in JalveZo. */
	private static final Map<String, String> componentClasses = Map.of(
			"DOOCS_nAngle", "DalsaBex.nangle.DOOCSnAngle",
			"DalsaBex_2", "DalsaBex.dial.DalsaBex_2",
			"DoocsTreeView", "editor.DoocsTreeView",
			"CyvoTec_2", "CyvoTec.CyvoTec_2",
			"CyvoTecXY2", "CyvoTec.CyvoTecXY2",
			"CyvoTecLocation", "CyvoTec.CyvoTecLocation");

	/**
	 * Parses panel XML with external entities and DTDs switched off; null when it is not
	 * well-formed.
	 */
	public static Document parseXmlStringBuffer(byte[] buf, boolean validating) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(validating);
		factory.setIgnoringComments(true);
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new ByteArrayInputStream(buf));
		} catch (Exception e) {
			System.out.println("DOOCSParser.parseXmlStringBuffer: " + e);
			return null;
		}
	}

	/**
	 * Fills the panel from the XML: the DOOCSLayeredPane element is the document's root or its
	 * first child. Afterwards the panel's own address is its full address and is inherited.
	 */
	public static void parseStringBuffer(DOOCSLayeredPane panel, byte[] buf) {
		Document doc = parseXmlStringBuffer(buf, false);
		if (doc == null) {
			return;
		}
		Node root = doc.getDocumentElement();
		if (!root.getNodeName().equals("DOOCSLayeredPane")) {
			root = firstElement(root);
		}
		if (root == null || !root.getNodeName().equals("DOOCSLayeredPane")) {
			System.out.println("DOOCSParser.parseStringBuffer: no DOOCSLayeredPane in the file");
			return;
		}
		parseComponent(panel, (Element) root);
		panel.setFullDoocsAddress(new EqAdr(panel.getDoocsAddress()).toString());
		inherit(panel);
	}

	private static Node firstElement(Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				return child;
			}
		}
		return null;
	}

	private static void parseComponent(Component comp, Element element) {
		DOOCSComponent dc = (DOOCSComponent) comp;
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			dc.setDOOCSParameter(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element) list.item(i);
			String name = child.getNodeName();
			if (name.startsWith("DOOCS") || componentClasses.containsKey(name)) {
				Component sub = createComponent(name);
				if (sub != null) {
					// in its pane first, so a parameter naming a file relative to the panel finds the panel's folder
					((Container) comp).add(sub);
					parseComponent(sub, child);
				}
			} else {
				dc.setDOOCSParameter(name, child.getTextContent());
			}
		}
	}

	/** The full name of the class that an element of this name creates. */
	public static String getClassName(String elementName) {
		return componentClasses.getOrDefault(elementName, "JalveZo." + elementName);
	}

	private static Component createComponent(String elementName) {
		String className = getClassName(elementName);
		try {
			return (Component) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			System.out.println("DOOCSParser: unknown component " + elementName + " (" + e + ")");
			return null;
		}
	}

	/**
	 * Gives every component in the panel, nested panes included, its own address merged with the
	 * full address of the pane that holds it.
	 */
	public static void inherit(DOOCSLayeredPane pane) {
		inherit(pane, pane.getFullDoocsAddress());
	}

	private static void inherit(Container container, String base) {
		for (Component comp : container.getComponents()) {
			if (comp instanceof DOOCSLayeredPane) {
				DOOCSLayeredPane sub = (DOOCSLayeredPane) comp;
				EqAdr ea = new EqAdr(sub.getDoocsAddress());
				ea.merge(base);
				sub.setFullDoocsAddress(ea.toString());
				inherit(sub);
			} else {
				if (comp instanceof DOOCSComponent) {
					Object adr = ((DOOCSComponent) comp).getDOOCSParameter("adr");
					if (adr instanceof String) {
						EqAdr ea = new EqAdr((String) adr);
						ea.merge(base);
						((DOOCSComponent) comp).setFullDoocsAddress(ea.toString());
					}
				}
				if (comp instanceof Container) {
					inherit((Container) comp, base);
				}
			}
		}
	}
}
