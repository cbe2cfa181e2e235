/*
 * The runtime: opens a panel file in a window and runs it. Flags: -file <panel> (".xml" is added
 * to a name without a dot), -address <base address merged into the panel's>, -params
 * "name=value;name=value" (the panel parameters for "$name" placeholders). Closing the window
 * stops run mode and ends the program.
 */
package runtime;

import GarroLix.JSVNFileInfo;

import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSParameter;

import editor.StartParameters;
import editor.jddd;

import xmlparser.DOOCSParser;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import ttf.doocs.clnt.EqAdr;

public class jddd_run {

	public static void main(String[] args) {
		jddd.setLookAndFeel();
		jddd.setUncaughtExceptionHandler();
		String enshost = StartParameters.getInstance().getEnsHost();
		if (enshost != null && enshost.length() > 3) {
			System.setProperty("ENSHOST", enshost);
		}
		String filePath = null, baseAddress = null, params = null;
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equalsIgnoreCase("-file")) {
				filePath = args[++i];
			} else if (args[i].equalsIgnoreCase("-address")) {
				baseAddress = args[++i];
			} else if (args[i].equalsIgnoreCase("-params")) {
				params = args[++i];
			}
		}
		if (filePath == null) {
			System.out.println("usage: jddd_run -file <panel.xml> [-address <base address>] [-params <name=value;...>]");
			System.exit(1);
		}
		jddd.isAtDesy = DOOCSParameter.isAtDesy();
		if (!filePath.endsWith(".xml") && !filePath.contains(".")) {
			filePath += ".xml";
		}
		JSVNFileInfo fInfo = DOOCSParameter.getDoocsFilePath(filePath, null);
		if (fInfo == null) {
			System.out.println("Can't open: " + filePath);
			System.exit(1);
		}
		final DOOCSLayeredPane panel = createPanel(fInfo, baseAddress, params);
		SwingUtilities.invokeLater(() -> showPanel(panel, filePath(fInfo), JFrame.EXIT_ON_CLOSE));
	}

	/**
	 * Parses the file into a new panel in the order the runtime needs: the base address first,
	 * the panel's own address merged with it after parsing, then inherited; then the parameters.
	 */
	public static DOOCSLayeredPane createPanel(JSVNFileInfo fInfo, String baseAddress, String params) {
		DOOCSLayeredPane panel = new DOOCSLayeredPane();
		panel.setEditMode(false);
		if (baseAddress != null) {
			panel.setDoocsAddress(baseAddress);
		}
		panel.setDoocsXmlFilePath(fInfo.filepath);
		DOOCSParser.parseStringBuffer(panel, fInfo.buf);
		if (baseAddress != null) {
			EqAdr ba = new EqAdr(panel.getDoocsAddress());
			ba.merge(baseAddress);
			panel.setFullDoocsAddress(ba.toString());
			DOOCSParser.inherit(panel);
		}
		setParams(panel, params);
		return panel;
	}

	private static String filePath(JSVNFileInfo fInfo) {
		return fInfo.filepath.substring(fInfo.filepath.lastIndexOf('/') + 1);
	}

	/** Shows the panel in a window titled with the file and the address, and runs it. */
	private static JFrame showPanel(final DOOCSLayeredPane panel, String title, int closeOperation) {
		final JFrame frame = new JFrame(title + "   " + panel.getFullDoocsAddress());
		frame.setDefaultCloseOperation(closeOperation == JFrame.EXIT_ON_CLOSE ? WindowConstants.DO_NOTHING_ON_CLOSE : closeOperation);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// the panel shown now: a "Replace Window" may have put another in its place
				DOOCSLayeredPane shown = (DOOCSLayeredPane) ((JScrollPane) frame.getContentPane()).getViewport().getView();
				shown.setRunMode(false);
				shown.dispose();
				frame.dispose();
				if (closeOperation == JFrame.EXIT_ON_CLOSE) {
					System.exit(0);
				}
			}
		});
		frame.setContentPane(new JScrollPane(panel));
		frame.pack();
		frame.setVisible(true);
		panel.setRunMode(true);
		return frame;
	}

	/** Sets the panel parameters from "name=value;name=value"; null or blank sets none. */
	public static void setParams(DOOCSLayeredPane panel, String params) {
		if (params == null) {
			return;
		}
		for (String param : params.split(";")) {
			int eq = param.indexOf('=');
			if (eq > 0) {
				panel.getParams().put(param.substring(0, eq).trim(), param.substring(eq + 1).trim());
			}
		}
	}

	/**
	 * Opens a panel in a new window of the running program; source "jar" takes the panel shipped
	 * in the jar, any other source looks it up like a panel file.
	 */
	public static void startPanel(String xml, String adr, String source) {
		JSVNFileInfo fInfo = null;
		if ("jar".equals(source)) {
			try {
				fInfo = DOOCSParameter.getJarFile(xml);
			} catch (IOException e) {
				System.out.println("jddd_run.startPanel: " + e);
			}
		} else {
			fInfo = DOOCSParameter.getDoocsFilePath(xml, null);
		}
		if (fInfo == null) {
			System.out.println("Can't open: " + xml);
			return;
		}
		final DOOCSLayeredPane panel = createPanel(fInfo, adr, null);
		final String title = filePath(fInfo);
		SwingUtilities.invokeLater(() -> showPanel(panel, title, JFrame.DISPOSE_ON_CLOSE));
	}

	/**
	 * Opens a panel file for a component of a running panel (a path relative to that panel's file
	 * is found too): in a new window, or, with into set, in that window in place of its panel, which
	 * is stopped. Returns the window, or null when the file does not open.
	 */
	public static JFrame openPanel(String xml, String adr, String params, java.awt.Component from, JFrame into) {
		if (xml != null && !xml.endsWith(".xml") && !xml.contains(".")) {
			xml += ".xml";
		}
		JSVNFileInfo fInfo = DOOCSParameter.getDoocsFilePath(xml, from);
		if (fInfo == null) {
			System.out.println("Can't open: " + xml);
			return null;
		}
		final DOOCSLayeredPane panel = createPanel(fInfo, adr, params);
		if (into == null) {
			return showPanel(panel, filePath(fInfo), JFrame.DISPOSE_ON_CLOSE);
		}
		if (into.getContentPane() instanceof JScrollPane) {
			java.awt.Component old = ((JScrollPane) into.getContentPane()).getViewport().getView();
			if (old instanceof DOOCSLayeredPane) {
				((DOOCSLayeredPane) old).setRunMode(false);
				((DOOCSLayeredPane) old).dispose();
			}
		}
		into.setTitle(filePath(fInfo) + "   " + panel.getFullDoocsAddress());
		into.setContentPane(new JScrollPane(panel));
		into.pack();
		panel.setRunMode(true);
		return into;
	}
}
