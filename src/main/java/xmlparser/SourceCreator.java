/*
 * Generates Java source text from the editor panel's XML layout, either as a JFrame subclass or as
 * a DOOCSLayeredPane subclass. Each public generator clears the shared buffer, parses the XML into
 * the static document and records the root element. It then walks the tree three times: to declare
 * a field per element whose name starts with "DOOCS", to emit layout and parameter calls, and to
 * emit add calls with constraints. The static doc, code and rootNode are shared by all methods, so
 * concurrent or nested calls would overwrite each other, and the helpers rely on rootNode being
 * set first.
 */
package xmlparser;

import editor.EditorPanel;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import layoutmanager.ScaleConstraints;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *
 * @creates .java Source Code
 */
public class SourceCreator {

	/**
	 * Holds the DOM from the most recent successful parse; a failed parse leaves the earlier
	 * value, or null if none succeeded.
	 */
	static Document doc;

	/**
	 * Output buffer that every helper appends to; the generators empty it first so one class's
	 * text never leaks into the next.
	 */
	static StringBuffer code = new StringBuffer();

	/**
	 * The first child of the document's last child; in panel mode the helpers compare nodes
	 * against it to write "this" instead of a field name.
	 */
	static Node rootNode;

	/**
	 * Frame variant: the root element becomes an ordinary field that is wrapped in a scroll pane
	 * and used as the content pane. Run mode is switched off when the window closes or is
	 * iconified and switched back on when it is deiconified.
	 */
	public static String getSourceFrame(EditorPanel panel, String classname) {
		// start with an empty buffer for each generated class
		code.setLength(0);
		// erzeuge DOM-Document
		parseXmlStringBuffer(panel.getDOOCSXmlStructure(), false);
		// imports
		code.append("import JalveZo.*;\n");
		code.append("import CyvoTec.*;\n");
		code.append("import java.awt.Dimension;\n");
		code.append("import javax.swing.JComponent;\n");
		code.append("import javax.swing.JScrollPane;\n");
		code.append("import javax.swing.WindowConstants;\n");
		code.append("import layoutmanager.ScaleConstraints;\n");
		code.append("import layoutmanager.ScaleLayout;\n\n");
		// class
		code.append("public class ").append(classname).append(" extends javax.swing.JFrame {\n\n");
		// erzeuge obersten Layoutpane...
		rootNode = doc.getLastChild().getFirstChild();
		code.append("\tJScrollPane scrollPane;\n");
		// With isFrame true the root is declared as a field too, since the frame only contains it.
		getComponents(rootNode, true);
		// constructor
		code.append("\n\tpublic ").append(classname).append("() {\n");
		code.append("\t\tinitComponents();\n");
		code.append("\t}\n\n");
		// init-method
		code.append("\tprivate void initComponents() {\n");
		code.append("\t\tsetDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);\n");
		// Throws a NullPointerException if the root element has no name attribute, because
		// getNamedItem then returns null.
		String name = rootNode.getAttributes().getNamedItem("name").getNodeValue();
		String dim = rootNode.getAttributes().getNamedItem("bounds").getNodeValue();
		// The two substrings drop the first two comma-separated fields of bounds, e.g.
		// "10,20,300,200" gives "20,300,200" and then "300,200", the width and height passed to
		// Dimension.
		dim = dim.substring(dim.indexOf(",") + 1);
		dim = dim.substring(dim.indexOf(",") + 1);
		code.append("\t\t").append(name).append(".setPreferredSize(new Dimension(").append(dim).append("));\n");
		// add parameter
		getProperties(rootNode, true);
		code.append("\n");
		// addComponents
		addComponents(rootNode, true);
		code.append("\n");
		code.append("\t\tscrollPane = new JScrollPane(").append(name).append(");\n");
		code.append("\t\tsetContentPane(scrollPane);\n");
		code.append("\t\t").append(name).append(".setRunMode(true);\n");
		code.append("\t\tsetTitle(\"").append(classname).append("\");\n\n");
		code.append("\t\taddWindowListener(new java.awt.event.WindowAdapter() {\n");
		code.append("\t\t\tpublic void windowClosed(java.awt.event.WindowEvent evt) {\n");
		code.append("\t\t\t\t").append(name).append(".setRunMode(false);\n");
		code.append("\t\t\t}\n");
		code.append("\t\t\tpublic void windowIconified(java.awt.event.WindowEvent evt) {\n");
		code.append("\t\t\t\t").append(name).append(".setRunMode(false);\n");
		code.append("\t\t\t}\n");
		code.append("\t\t\tpublic void windowDeiconified(java.awt.event.WindowEvent evt) {\n");
		code.append("\t\t\t\t").append(name).append(".setRunMode(true);\n");
		code.append("\t\t\t}\n");
		code.append("\t\t});\n\n");
		code.append("\t\tpack();\n");
		code.append("\t}\n");
		// create & open Frame
		code.append("\n\tpublic static void main(String[] args) {\n");
		code.append("\t\tjava.awt.EventQueue.invokeLater(new Runnable() {\n");
		code.append("\t\t\tpublic void run() {\n");
		code.append("\t\t\t\tnew ").append(classname).append("().setVisible(true);\n");
		code.append("\t\t\t}\n");
		code.append("\t\t});\n");
		code.append("\t}\n");
		// end
		code.append("\n}");
		// return source
		return code.toString();
	}

	/**
	 * Panel variant: the generated class is itself the root pane, so the root gets no field and
	 * all calls aimed at it are written against "this".
	 */
	public static String getSourcePanel(EditorPanel panel, String classname) {
		// start with an empty buffer for each generated class
		code.setLength(0);
		// erzeuge DOM-Document
		parseXmlStringBuffer(panel.getDOOCSXmlStructure(), false);
		// imports
		code.append("import JalveZo.*;\n");
		code.append("import CyvoTec.*;\n");
		code.append("import java.awt.Dimension;\n");
		code.append("import javax.swing.JComponent;\n");
		code.append("import javax.swing.JScrollPane;\n");
		code.append("import javax.swing.WindowConstants;\n");
		code.append("import layoutmanager.ScaleConstraints;\n");
		code.append("import layoutmanager.ScaleLayout;\n\n");
		// class
		code.append("public class ").append(classname).append(" extends DOOCSLayeredPane {\n\n");
		// erzeuge obersten Layoutpane...
		rootNode = doc.getLastChild().getFirstChild();
		// isFrame false makes getComponents skip the root's declaration, because the class being
		// generated stands in for it.
		getComponents(rootNode, false);
		// constructor
		code.append("\n\tpublic ").append(classname).append("() {\n");
		code.append("\t\tinitComponents();\n");
		code.append("\t}\n\n");
		// init-method
		code.append("\tprivate void initComponents() {\n");
		String dim = rootNode.getAttributes().getNamedItem("bounds").getNodeValue();
		dim = dim.substring(dim.indexOf(",") + 1);
		dim = dim.substring(dim.indexOf(",") + 1);
		// Same width-and-height extraction as in the frame variant, applied to the class itself.
		code.append("\t\tthis.setPreferredSize(new Dimension(").append(dim).append("));\n");
		// add parameter
		getProperties(rootNode, false);
		code.append("\n");
		// addComponents
		addComponents(rootNode, false);
		code.append("\n");
		code.append("\t\tthis.setRunMode(true);\n");
		code.append("\t}\n");
		// end
		code.append("\n}");
		// return source
		return code.toString();
	}

	/**
	 * Replaces doc with the parsed buffer. On any exception the message is only printed and doc is
	 * left unchanged, so callers keep working on the previous tree. The string is turned into
	 * bytes with the platform default charset.
	 */
	public static void parseXmlStringBuffer(StringBuffer xmlBuffer, boolean validating) {
		// constructor of document builder factory
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(validating);
		factory.setIgnoringComments(true);
		factory.setExpandEntityReferences(true);
		factory.setXIncludeAware(false);
		// parsing the document
		try (ByteArrayInputStream bis = new ByteArrayInputStream(xmlBuffer.toString().getBytes())) {
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The builder is created only after the features are set, so it uses them. setFeature
			// can throw ParserConfigurationException, which is why these calls sit inside the try.
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(bis);
		} catch (SAXException e) {
			System.out.println("SAXException" + e);
		} catch (ParserConfigurationException e) {
			System.out.println("ParserConfigurationException" + e);
		} catch (IOException e) {
			System.out.println("IOException" + e);
		}
	}

	/**
	 * Pre-order walk that declares a field for each DOOCS element before its descendants. Only
	 * DOOCS-named nodes are visited, so text nodes and parameter elements end the recursion.
	 */
	public static void getComponents(Node node, boolean isFrame) {
		if (node.getNodeName().startsWith("DOOCS")) {
			// the class the parser creates for the element, e.g. DalsaBex.nangle.DOOCSnAngle for DOOCS_nAngle
			String comp = DOOCSParser.getClassName(node.getNodeName());
			String name = node.getAttributes().getNamedItem("name").getNodeValue();
			if (isFrame) {
				code.append("\t").append(comp).append(" ").append(name).append(" = ").append("new ").append(comp).append("();\n");
			} else {
				// In panel mode the root is skipped, but its children are still declared by the
				// recursion below.
				if (node != rootNode) {
					code.append("\t").append(comp).append(" ").append(name).append(" = ").append("new ").append(comp).append("();\n");
				}
			}
			if (node.hasChildNodes()) {
				NodeList list = node.getChildNodes();
				for (int i = 0; i < list.getLength(); i++) {
					getComponents(list.item(i), isFrame);
				}
			}
		}
	}

	/**
	 * For each DOOCS child this emits parent.add(child, constraints) and then recurses into that
	 * child. The bounds string is pasted in unchanged, e.g. "10,20,300,200" becomes new
	 * ScaleConstraints(10,20,300,200).
	 */
	public static void addComponents(Node node, boolean isFrame) {
		if (node.getNodeName().startsWith("DOOCS")) {
			String name = node.getAttributes().getNamedItem("name").getNodeValue();
			NodeList list = node.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i).getNodeName().startsWith("DOOCS")) {
					String subname = list.item(i).getAttributes().getNamedItem("name").getNodeValue();
					String constraints = "new ScaleConstraints(" + list.item(i).getAttributes().getNamedItem("bounds").getNodeValue() + ")";
					if (isFrame) {
						code.append("\t\t").append(name).append(".add((JComponent)").append(subname).append(", ").append(constraints).append(");\n");
					} else {
						if (node != rootNode) {
							code.append("\t\t").append(name).append(".add((JComponent)").append(subname).append(", ").append(constraints).append(");\n");
						} else {
							// Children of the root in panel mode are added to the generated class
							// itself.
							code.append("\t\tthis.add((JComponent)").append(subname).append(", ").append(constraints).append(");\n");
						}
					}
					addComponents(list.item(i), isFrame);
				}
			}
		}
	}

	/**
	 * Container element types get a ScaleLayout sized from the last two bounds fields. Non-DOOCS
	 * children are treated as parameter elements, with the element name as the key and its first
	 * child's text as the value. Both are written between quotes; quotes and backslashes in the
	 * value are escaped, the key is written unescaped.
	 */
	public static void getProperties(Node node, boolean isFrame) {
		if (node.getNodeName().startsWith("DOOCS")) {
			String name = node.getAttributes().getNamedItem("name").getNodeValue();
			if (node.getNodeName().equalsIgnoreCase("DOOCSLayeredPane")
					|| node.getNodeName().equalsIgnoreCase("DOOCSGroup")
					|| node.getNodeName().equalsIgnoreCase("DOOCSIfCase")
					|| node.getNodeName().equalsIgnoreCase("DOOCSSwitchCase")
					|| node.getNodeName().equalsIgnoreCase("DOOCSIfOSCase")
					|| node.getNodeName().equalsIgnoreCase("DOOCSIfGroupCase")) {
				String dim = node.getAttributes().getNamedItem("bounds").getNodeValue();
				dim = dim.substring(dim.indexOf(",") + 1);
				dim = dim.substring(dim.indexOf(",") + 1);
				if (isFrame) {
					code.append("\t\t").append(name).append(".setLayout(new ScaleLayout(new Dimension(").append(dim).append(")));\n");
				} else {
					if (node != rootNode) {
						code.append("\t\t").append(name).append(".setLayout(new ScaleLayout(new Dimension(").append(dim).append(")));\n");
					} else {
						code.append("\t\tthis.setLayout(new ScaleLayout(new Dimension(").append(dim).append(")));\n");
					}
				}
			}
			NodeList list = node.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				if (!list.item(i).getNodeName().startsWith("DOOCS")) {
					String parameter = list.item(i).getNodeName();
					// An empty parameter element has no first child and is skipped, not emitted as
					// an empty string.
					if (list.item(i).getFirstChild() != null) {
						String value = list.item(i).getFirstChild().getNodeValue();
						if (value != null) {
							value = value.replace("\\", "\\\\").replace("\"", "\\\"");
						}
						if (isFrame) {
							code.append("\t\t").append(name).append(".setDOOCSParameter(\"").append(parameter).append("\", \"").append(value).append("\");\n");
						} else {
							if (node != rootNode) {
								code.append("\t\t").append(name).append(".setDOOCSParameter(\"").append(parameter).append("\", \"").append(value).append("\");\n");
							} else {
								code.append("\t\tthis.setDOOCSParameter(\"").append(parameter).append("\", \"").append(value).append("\");\n");
							}
						}
					}
				} else {
					// Nested DOOCS elements are handled in document order, mixed with the
					// parameters of the current node.
					getProperties(list.item(i), isFrame);
				}
			}
		}
	}

	/**
	 * Parses "x,y,width,height" by locating three commas, e.g. "5,10,100,40" gives x=5, y=10,
	 * width=100, height=40. If there are fewer than three commas, indexOf returns -1 and one of
	 * the substring calls throws.
	 */
	public static ScaleConstraints getConstraints(String constr) {
		int komma1 = constr.indexOf(",");
		int komma2 = constr.indexOf(",", komma1 + 1);
		int komma3 = constr.indexOf(",", komma2 + 1);
		int x,y,width,height;
		x = IntegerParser.parseInt(constr.substring(0, komma1));
		y = IntegerParser.parseInt(constr.substring(komma1 + 1, komma2));
		width = IntegerParser.parseInt(constr.substring(komma2 + 1, komma3));
		height = IntegerParser.parseInt(constr.substring(komma3 + 1));
		ScaleConstraints newConstraints = new ScaleConstraints(x, y, width, height);
		return newConstraints;
	}
}
