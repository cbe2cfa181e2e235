/*
 * Runs a jddd panel without a window for an HTML5 page: it loads and parses a panel file, paints
 * the panel or its popups into images, and turns the page's clicks, drags, moves and text input
 * into synthetic Swing events. The constructor reads the start arguments and calls
 * prepareImageCreation, and createImage renders the result. click, dragStart, drag, dragStop and
 * mouseMove find the component under a point with getClickedComponent or getScrollPane, then
 * dispatch events on it. They answer with semicolon-separated command strings, often with a popup
 * as base64 PNG. Fields such as popupMenu, textField, table and locationChooser remember what one
 * call opened, so that later popup clicks, textfieldChanged and the chooser methods can act on it.
 */
package runtime;

import JalveZo.AutoComplete;
import JalveZo.DOOCSButton;
import JalveZo.DOOCSCameraImage;
import JalveZo.DOOCSCheckBox;
import JalveZo.DOOCSComboBox;
import JalveZo.DOOCSIfCase;
import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSLine;
import JalveZo.DOOCSLocationChooser;
import JalveZo.DOOCSOval;
import JalveZo.DOOCSParameter;
import JalveZo.DOOCSPropertiesTable;
import JalveZo.DOOCSRadioButtons;
import JalveZo.DOOCSRect;
import JalveZo.DOOCSStatusRegister;
import JalveZo.DOOCSSwitch;
import JalveZo.DOOCSSwitchCase;
import JalveZo.DOOCSTab;
import JalveZo.DOOCSTabbedPane;
import JalveZo.DOOCSTable;
import JalveZo.DOOCSTextField;
import JalveZo.DOOCSToggleButton;
import JalveZo.DOOCSTriangle;
import JalveZo.DOOCSValue;

import CyvoTec.CyvoTec_2;

import DalsaBex.dial.DalsaBex_2;

import GarroLix.JSVNFileInfo;

import de.desy.tine.startup.TInitializerFactory;

import editor.DoocsCache;
import editor.DoocsTreeView;
import editor.StartParameters;
import editor.jddd;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.metal.MetalScrollButton;
import javax.swing.text.DefaultCaret;
import javax.swing.tree.TreePath;
import javax.xml.bind.DatatypeConverter;

import ttf.doocs.clnt.ENS_DB;
import ttf.doocs.clnt.EqAdr;

import xmlparser.DOOCSParser;

/**
 * All interaction state lives in instance fields, so every call on one instance reads and
 * overwrites the state left by the calls before it; only createImage(Component) is synchronized.
 */
public class jddd_HTML5 {
    
	public static final int		doocsUpdateTime		= 60;
	/**
	 * Stays null until prepareImageCreation succeeds; click, drags and mouseMove resolve non-popup
	 * coordinates against it.
	 */
	public DOOCSLayeredPane 	panel;
    /**
     * Set by the -file argument; when it is non-null the constructor builds the panel at once.
     */
    public String				filePath = null;
	/**
	 * Copied from the panel size after parsing and before run mode is switched on.
	 */
	public int      panelWidth, panelHeight;
	/**
	 * Only appears in the "Can't open" message; the shown code never changes it from the empty
	 * default.
	 */
	public String	repositoryPath = "";	// path inside the repository
	
	/**
	 * The popup whose image was sent last; calls with target "popup" take their coordinates
	 * relative to this component.
	 */
	private JPopupMenu 			popupMenu = null;
	/**
	 * The DOOCSButton under the pointer during mouseMove, kept so that a mouse-exited event can be
	 * sent to it when the pointer leaves.
	 */
	private Component			button = null;
	/**
	 * Layered pane whose context popup was opened by a right click; a later popup click on a
	 * submenu or item reads or clears its popup through it, and textfieldChanged resets it.
	 */
	private DOOCSLayeredPane	lp = null;
	/**
	 * Text field whose text and bounds were last sent to the page; textfieldChanged writes the
	 * edited text back into it and then clears it.
	 */
	private DOOCSTextField		textField = null;
	/**
	 * Combo box whose list popup is open; a popup click on the list copies the list selection into
	 * it and clears it.
	 */
	private DOOCSComboBox		comboBox = null;
	/**
	 * Plot whose context popup was opened; it stays set, so later popup clicks keep asking it for
	 * its visible popup.
	 */
	private CyvoTec_2			plot = null;
	/**
	 * DOOCSTable whose cell or popup was last used; textfieldChanged writes into its model at the
	 * selected cell and then clears it.
	 */
	private DOOCSTable			table = null;
	/**
	 * Properties table whose value cell is being edited; while it is set, textfieldChanged takes
	 * the table path instead of the plain text-field path.
	 */
	private DOOCSPropertiesTable propTable = null;
	/**
	 * Camera image whose popup was opened; popup clicks use it to refresh or clear its popup.
	 */
	private DOOCSCameraImage	cameraImage = null;
	/**
	 * AutoComplete of a location chooser whose list is open; the chooser* methods and popup list
	 * clicks act on it until a selection is confirmed.
	 */
	private AutoComplete		locationChooser = null;
	/**
	 * Last cursor name reported to the page; mouseMove only returns a cursor command when this
	 * value changes.
	 */
	private String				cursor = "default";
	/**
	 * Component chosen by dragStart; drag uses it to keep plot drags on the plot where they began,
	 * and dragStop uses it to clear a plot rubberband.
	 */
	private Component			dragStartComp = null;
	/**
	 * Set when a drag starts on scroll-pane content; the first drag call then sends the press to
	 * the scroll bar before any drag event.
	 */
	private boolean				dragScrollPaneInit = false;
	
	/**
	 * Sets up the UI and client environment, reads the arguments, and parses the panel if -file
	 * was given.
	 */
	public jddd_HTML5(String[] args) {
		jddd.setLookAndFeel();

		jddd.setUncaughtExceptionHandler();
		
		// The TINE initializer is set to non-rich-client mode before any panel is parsed, so that
		// parsing already runs in that mode.
		TInitializerFactory.getInstance().getInitializer().setRichClient(false);

		String baseAddress = null, params = null, helpFile=null;

		// set ENSHOST from the start parameters
	    StartParameters startParams = StartParameters.getInstance();
	    // An ENS host from the start parameters is only applied when it is longer than three
	    // characters, e.g. "abc" is ignored; it is passed on as the ENSHOST system property.
	    String enshost = startParams.getEnsHost();

	    if(enshost != null && enshost.length() > 3) {
	    	System.out.println("set enshost from start parameter: "+enshost);
	    	System.setProperty("ENSHOST", enshost);
	    }

		// Each recognised flag, matched case-insensitively, takes the following argument as its
		// value and moves i past it. Unknown arguments are ignored, and a later repeat of a flag
		// wins.
		for(int i = 0; i < args.length; i++) {
			if(args[i] != null) {
				if(args[i].equalsIgnoreCase("-file")) {
					filePath = args[++i];
				}
				if(args[i].equalsIgnoreCase("-http")) {
					helpFile = args[++i];
				}
				if(args[i].equalsIgnoreCase("-address")) {
					baseAddress = args[++i];
				}
				if(args[i].equalsIgnoreCase("-params")) {
					params = args[++i];
				}
			}
		}
		
		// Computed before prepareImageCreation, because that method reads the flag to decide
		// whether to log the opened path.
		jddd.isAtDesy = DOOCSParameter.isAtDesy();

		// Without -file no panel is built: panel stays null and createImage() returns null.
		if(filePath != null) 
			prepareImageCreation(filePath, baseAddress, params);
	}
	

    /**
     * prepare running a panel from a file.
     * 
     * @param filePath		-> the xml file to display
     * @param baseAddress	-> optional base address merged into the panel address
     * @param params		-> the panel parameters
     */
 	public void prepareImageCreation(String filePath, String baseAddress, String params) {
		// make sure we have the extension .xml
		if(!filePath.endsWith(".xml") && !filePath.contains("."))
			filePath += ".xml";

		// clear the doocs cache
		DoocsCache.getInstance().clear();

		// determine the file path
		JSVNFileInfo fInfo = DOOCSParameter.getDoocsFilePath(filePath, null);

		// catch some serious errors ...
		if(fInfo == null) {
			// Reached when no file is found for the name, which by now has ".xml" appended only if
			// it contained no dot at all, e.g. "main" becomes "main.xml" and "a.b" stays as is. On
			// return the panel field keeps its earlier value.
			System.out.println("Can't open: "+filePath+"; in Repository: "+repositoryPath);
			return;
		}
		// The opened path is logged only when isAtDesy is false.
		if(!jddd.isAtDesy)
			System.out.println("Open file: "+fInfo.filepath);

		// create a new DOOCSLayeredPane (jddd main panel)
		panel = new DOOCSLayeredPane();
		// Edit mode is switched off before parsing, so the components are created for running
		// rather than editing.
		panel.setEditMode(false);
		// The base address is set both before parsing and merged again afterwards, so the parsed
		// panel address and the base address are combined.
		if(baseAddress != null)
			panel.setDoocsAddress(baseAddress);

		// set the xml file path and parse its content into the panel
		panel.setDoocsXmlFilePath(fInfo.filepath);
		// Fills the empty pane with the components described in the file contents held in
		// fInfo.buf.
		DOOCSParser.parseStringBuffer(panel, fInfo.buf);
		if(baseAddress != null) {
			// The address read from the file is merged with the base address, stored as the
			// panel's full address, and only then passed on to the children by inherit. Without
			// this order the children would inherit the unmerged address.
			EqAdr ba = new EqAdr(panel.getDoocsAddress());
			ba.merge(baseAddress);
			panel.setFullDoocsAddress(ba.toString());
			DOOCSParser.inherit(panel);
		}
		// The size is taken from the parsed panel before parameters are applied and before run
		// mode starts.
		panelWidth = panel.getSize().width;
		panelHeight = panel.getSize().height;
		
		// set the panel parameters
		jddd_run.setParams(panel, params);
		
		// switch the panel to run mode
		panel.setRunMode(true);
	}
	
 	/**
     * Create an image out of a jddd panel.
 	 * @return				- the created BufferedImage
     */
 	public BufferedImage createImage() {

 		// Renders the current panel, or returns null when no panel has been loaded.
 		if(panel != null)
 			return createImage(panel);
 		
 		return null;
 	}

	/**
     * Create an image out of a Component.
     * @param  component	- the Component
     * @return				- the created BufferedImage
     */
    public synchronized BufferedImage createImage(
            Component component)
    {
        // A component that is not displayable has no window to lay it out. If it has zero size it
        // gets its preferred size, and then the whole tree is laid out by hand before painting.
        Dimension d = component.getSize ();
        if( !component.isDisplayable() ) {
        	if( d.width == 0 || d.height == 0 ) {
        		d = component.getPreferredSize();
            	component.setSize( d );
            }
            layoutComponent( component );
        }
        
        // A zero width or height gives null instead of an image, since a BufferedImage cannot have
        // a zero dimension.
        if( d.width != 0 && d.height != 0 )
        {
            // TYPE_INT_RGB has no alpha channel, so a non-opaque component gets its background
            // filled first; otherwise its unpainted areas would come out black.
            final BufferedImage image = new BufferedImage(
                d.width, d.height, BufferedImage.TYPE_INT_RGB );
            final Graphics2D g2d = image.createGraphics();
            if (!component.isOpaque ())
            {
                g2d.setColor (component.getBackground ());
                g2d.fillRect (0, 0, d.width, d.height);
            }
            try
            {
                // An ArrayIndexOutOfBoundsException while painting is ignored, and the partly
                // painted image is still returned.
                component.paint( g2d );
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
            }
            // The graphics context is released before the image is returned; the image keeps
            // everything painted so far.
            g2d.dispose ();
            return image;
        }
        return null;
    }

    /**
     * Lays out the parent before recursing, so each child already has the bounds its parent gave
     * it when it lays out its own children. The whole walk runs under the AWT tree lock.
     */
    static void layoutComponent(final Component c){
        synchronized(c.getTreeLock()){
            c.doLayout();
            if( c instanceof Container ) {
                for( final Component child : ((Container) c).getComponents()) {
                    layoutComponent( child );
                }
            }
        }
    }
    /**
     * add a user/password to ENS DB.
     * 
     * @param user
     * @param pass
     * @return the result of the ENS DB call
     */
	public String addUser(String user, String pass) {
		// Creates a new ENS_DB per call and returns whatever addAuth reports; the isAtDesy flag is
		// passed through unchanged.
		ENS_DB ens = new ENS_DB();
		return ens.addAuth(user, pass, jddd.isAtDesy);
	}
		
	
	/**
	 * Main click dispatcher. button 0 means left and button 2 means right, as the synthetic
	 * BUTTON1 and BUTTON3 events show; isIOS makes any plot tap open its popup. x and y are
	 * relative to popupMenu when target is "popup", otherwise to panel. Returns a command string
	 * for the page, or null when nothing needs to happen there.
	 */
	public String click(int x, int y, int button, String target, boolean isIOS) {
		
		// In this branch the popup must already be open; popupMenu is the component the
		// coordinates belong to.
		if(target.equalsIgnoreCase("popup")) {
		
			compAndPos cp = getClickedComponent(popupMenu, x, y);
			System.out.println("Clicked Component: "+cp.comp.getClass()+" "+cp.comp.getName()+" at "+cp.x+","+cp.y);
			
			// A left click on a submenu sends a MOUSE_CLICKED (500) event with the popup-trigger
			// flag set, which opens the submenu. The submenu is then rendered in place of the
			// current popup.
			if(cp.comp instanceof JMenu && button == 0) {
				System.out.println("JMenu text: "+((JMenu)cp.comp).getText());
				cp.comp.dispatchEvent(new MouseEvent(cp.comp, 500, System.currentTimeMillis(), 0, cp.x, cp.y, 1, true, MouseEvent.BUTTON1)); // open sub popup menu

				// get the new popup and return it
				BufferedImage popImage;
				// The visible popup is asked for again from each remembered owner. Later
				// assignments win, so when several owners are set the order is camera image, then
				// table, then plot, then layered pane.
				popupMenu = null;
				if(lp != null)		popupMenu = lp.getVisiblePopup();
				if(plot != null)	popupMenu = plot.getVisiblePopup();
				if(table != null)	popupMenu = table.getVisiblePopup();
				if(cameraImage != null) popupMenu = cameraImage.getVisiblePopup();
				if(popupMenu == null)  {
					System.out.println("CyvoTec.getVisiblePopup returned null !!!");
					return null;
				} else {			
					popImage = createImage(popupMenu);
				}
				if(popImage == null)
					return null;
				String encodedImage = null;
				// send the image to the html5 page as png and base64 encoded string
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
					ImageIO.write(popImage, "png", baos);

					encodedImage = DatatypeConverter.printBase64Binary(baos.toByteArray());

				} catch (IOException ex) {
					System.out.println(ex);
				}
				// Reply format: "Open sub popup;<base64 png>;<width>;<height>".
				return "Open sub popup;"+encodedImage+";"+popupMenu.getWidth()+";"+popupMenu.getHeight();

			}
			// The owners' popup references are cleared before the item's action runs through
			// doClick. A JMenu never gets here, because the check above returns first.
			if(cp.comp instanceof JMenuItem && button == 0) {
				System.out.println("JMenuItem text: "+((JMenuItem)cp.comp).getText());
				if(lp != null)		lp.popup = null;
				if(plot != null)	plot.activePopup = null;
				if(table != null)	table.popup = null;
				if(cameraImage != null) cameraImage.popup = null;
				// fire a click event
				((JMenuItem)cp.comp).doClick();
				
				// For this item the reply opens a new window on rpc_test_editor.xml and passes a
				// file named jdddPlot in the JVM temp directory.
				if(((JMenuItem)cp.comp).getText().equalsIgnoreCase ("Show as text...")) {
					// get the filepath
					String tmpFile = System.getProperty("java.io.tmpdir")+System.getProperty("file.separator")+"jdddPlot";
					// send a message to open a dialog
					return "Button New Window;rpc_test_editor.xml;file:"+tmpFile;
				}
			}
			// click on a combobox item ?
			if(cp.comp instanceof JList && button == 0) {
				// A JMenuItem that is not "Show as text..." also falls through to these checks and
				// reaches the final null.
				System.out.println("Jlist selected at: "+((JList<?>)cp.comp).getComponentAt(x,y));
				// The list's selection, kept up to date by mouseMove as the pointer moves over it,
				// is copied into the combo box that opened the list, and the combo box is
				// forgotten.
				if(comboBox != null) {
					comboBox.setSelectedIndex(((JList<?>)cp.comp).getSelectedIndex());
					comboBox = null;
				}
				// The chooser takes the list's selected index, and its parent DOOCSLocationChooser
				// gets a comboBoxChanged action; the reply then carries the panel's current full
				// address.
				if(locationChooser != null) { // confirm LocationChooser item selection
					locationChooser.setSelectedIndex(((JList<?>)cp.comp).getSelectedIndex());
					((DOOCSLocationChooser)locationChooser.getParent()).actionPerformed(new ActionEvent(locationChooser, 0, "comboBoxChanged", 16));
					locationChooser = null;
					return "New Title;"+panel.getFullDoocsAddress();
				}
			}
			// A left click on a popup scroll bar is passed on as a MOUSE_PRESSED (501) event; the
			// matching release comes from dragStop.
			if(cp.comp instanceof JScrollBar && button == 0) {
				cp.comp.dispatchEvent(new MouseEvent(cp.comp, 501, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON1));
			}

			// Any other popup click changes nothing that the page needs to redraw.
			return null;
		
		}
		
		// Outside the popup, the click is resolved against the panel; panel must already be
		// loaded.
		compAndPos cp = getClickedComponent(panel, x, y);
		System.out.println("Clicked Component: "+cp.comp.getClass()+" "+cp.comp.getName()+" at "+cp.x+","+cp.y);
		
		// Window-related button functions are answered as commands for the page and get no event.
		// Other functions are clicked below.
		if(cp.comp instanceof DOOCSButton && button == 0) {
			if(((DOOCSButton)cp.comp).getDoocsFunction().equalsIgnoreCase("Shell Command")) {
				return "Button Shell Command";
			} else if(((DOOCSButton)cp.comp).getDoocsFunction().equalsIgnoreCase("Replace Window")) {
				// Run mode is stopped, the frame is disposed and the components are removed before
				// the reply, so the page must load the file named in the reply.
				panel.setRunMode(false);
				DOOCSParameter.disposeFrame(panel);
				panel.removeAll();
				// In the file name, "$" placeholders are replaced using the button's full address.
				// The base address prefers the indirect address and falls back to the plain new
				// full address.
				String bfilePath = ((DOOCSButton)cp.comp).getDoocsXmlFile();
				bfilePath = DOOCSParameter.replaceDollar(((DOOCSButton)cp.comp).getFullDoocsAddress(), bfilePath, (DOOCSButton)cp.comp);
				String baseAddress = ((DOOCSButton)cp.comp).getNewIndirectAdr(true);
				// fall back to non-indirect address
				if(baseAddress == null) baseAddress = ((DOOCSButton)cp.comp).getNewFullDoocsAddress();
				String params = ((DOOCSButton)cp.comp).getDoocsParameters();
				// Parameters are only "$"-expanded, against the parent layered pane's address,
				// when they are longer than three characters; shorter strings are sent unchanged.
				if(params != null && params.length() > 3) {
					params = DOOCSParameter.replaceDollar(DOOCSParameter.getParentLayeredPane((DOOCSButton)cp.comp).getFullDoocsAddress(), 
									params, (DOOCSButton)cp.comp);
				}
				return "Button Replace Window;"+bfilePath+";"+baseAddress+";"+params;

			} else if(((DOOCSButton)cp.comp).getDoocsFunction().equalsIgnoreCase("New Window")) {
					
				String bfilePath = ((DOOCSButton)cp.comp).getDoocsXmlFile();
				bfilePath = DOOCSParameter.replaceDollar(((DOOCSButton)cp.comp).getFullDoocsAddress(), bfilePath, (DOOCSButton)cp.comp);
				String baseAddress = ((DOOCSButton)cp.comp).getNewIndirectAdr(true);
				// fall back to non-indirect address
				if(baseAddress == null) baseAddress = ((DOOCSButton)cp.comp).getNewFullDoocsAddress();
				
				String params = ((DOOCSButton)cp.comp).getDoocsParameters();
				if(params != null && params.length() > 3) {
					params = DOOCSParameter.replaceDollar(DOOCSParameter.getParentLayeredPane((DOOCSButton)cp.comp).getFullDoocsAddress(), 
									params, (DOOCSButton)cp.comp);
					// A trailing ";" is removed so it does not add an empty field to the
					// semicolon-separated reply, e.g. "a=1;" becomes "a=1".
					if(params.endsWith(";"))
						params = params.substring(0, params.length()-1);
				}
				return "Button New Window;"+bfilePath+";"+baseAddress+";"+params;

			} else if(((DOOCSButton)cp.comp).getDoocsFunction().equalsIgnoreCase("Override Window")) {

				// Override Window builds the same reply as New Window, including the "Button New
				// Window" prefix, but keeps any trailing semicolon in the parameters.
				String bfilePath = ((DOOCSButton)cp.comp).getDoocsXmlFile();
				bfilePath = DOOCSParameter.replaceDollar(((DOOCSButton)cp.comp).getFullDoocsAddress(), bfilePath, (DOOCSButton)cp.comp);
				String baseAddress = ((DOOCSButton)cp.comp).getNewIndirectAdr(true);
				// fall back to non-indirect address
				if(baseAddress == null) baseAddress = ((DOOCSButton)cp.comp).getNewFullDoocsAddress();
				
				String params = ((DOOCSButton)cp.comp).getDoocsParameters();
				if(params != null && params.length() > 3) {
					params = DOOCSParameter.replaceDollar(DOOCSParameter.getParentLayeredPane((DOOCSButton)cp.comp).getFullDoocsAddress(), 
									params, (DOOCSButton)cp.comp);
				}
				return "Button New Window;"+bfilePath+";"+baseAddress+";"+params;
				
			} else if(((DOOCSButton)cp.comp).getDoocsFunction().equalsIgnoreCase("Close Window")) {
				// Same teardown as Replace Window, but no file follows in the reply.
				panel.setRunMode(false);
				DOOCSParameter.disposeFrame(panel);
				panel.removeAll();
				return "Button Close Window";
			} else if(((DOOCSButton)cp.comp).getDoocsFunction().equalsIgnoreCase("Help")) {
				// "$" placeholders in the help URL are replaced using the button's address before
				// it is sent to the page.
				String helpURL = ((DOOCSButton)cp.comp).getDoocsHelpURL();
				helpURL = DOOCSParameter.replaceDollar(((DOOCSButton)cp.comp).getFullDoocsAddress(), helpURL, (DOOCSButton)cp.comp);
				return "Button Help;"+helpURL;
			}
			// All other functions run through the button's own handler, triggered by a
			// MOUSE_CLICKED (500) event at the local point.
			cp.comp.dispatchEvent(new MouseEvent(cp.comp, 500, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON1)); // click the button
	
			// "Data to Device" and "Print Panel" get their reply after the click has run; for any
			// other function execution continues with the type checks below.
			if(((DOOCSButton)cp.comp).getDoocsFunction().equalsIgnoreCase("Data to Device"))
				return "PIN";
			if(((DOOCSButton)cp.comp).getDoocsFunction().equalsIgnoreCase("Print Panel")) {
				String printer = ((DOOCSButton)cp.comp).getDoocsPrinter();
				// The reply depends only on whether the printer name contains "log"; a null
				// printer gives no reply here.
				if(printer != null && printer.contains("log"))
					return "Printed to "+printer;
				if(printer != null)
					return "Not Printed to "+printer;
		
			}

		}
		// A right click on a layered pane sends a BUTTON3 MOUSE_PRESSED (501) event so the pane
		// opens its context popup. That popup is remembered in lp and popupMenu and sent as "Open
		// popup;<png>;<w>;<h>".
		if(cp.comp instanceof DOOCSLayeredPane && button == 2) {
			lp = (DOOCSLayeredPane)cp.comp;
			cp.comp.dispatchEvent(new MouseEvent(cp.comp, 501, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON3));

			// get the popup and return it
			BufferedImage popImage;
			String encodedImage = null;

			popupMenu = lp.getVisiblePopup();
			if(popupMenu == null) {
				System.out.println("DOOCSLayeredPane.getVisiblePopup returned null !!!");
				return null;
			}			
			popImage = createImage(popupMenu);
			
			// send the image to the html5 page as png and base64 encoded string

			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				ImageIO.write(popImage, "png", baos);

				encodedImage = DatatypeConverter.printBase64Binary(baos.toByteArray());

			} catch (IOException ex) {
				System.out.println(ex);
			}
			
			return "Open popup;"+encodedImage+";"+popupMenu.getWidth()+";"+popupMenu.getHeight();
	
		}
		// A left click on a value only opens a history window when plotting is enabled. String
		// data uses HistInfo.xml with ".HIST" appended to the address, e.g. "A/B/C/D" becomes
		// "A/B/C/D.HIST"; numeric data uses Plot_hist.xml.
		if(cp.comp instanceof DOOCSValue && button == 0) {
			DOOCSValue val = (DOOCSValue)cp.comp;
			if(val.getDoocsEnablePlot()) {
				if(val.dataIsString())
					return "Button New Window;HistInfo.xml;"+val.getFullDoocsAddress()+".HIST";
				else
					return "Button New Window;Plot_hist.xml;"+val.getFullDoocsAddress();
			}
			return null;
		}
		// A right click on a value dispatches nothing and always returns null.
		if(cp.comp instanceof DOOCSValue && button == 2) {
			DOOCSValue val = (DOOCSValue)cp.comp;
			if(val.getDoocsEnableValueDialog()) {
			}
			return null;
		}
		
		// When a status register is both plot-enabled and editable, the plot wins; the click event
		// is only sent when plotting is off and editing is on.
		if(cp.comp instanceof DOOCSStatusRegister && button == 0) {
			DOOCSStatusRegister sr = (DOOCSStatusRegister)cp.comp;
			
			if(sr.getDoocsEnablePlot())
                return "Button New Window;ShowStatusRegisterHist.xml;"+sr.getFullDoocsAddress();
            else
            if(sr.getDoocsEditable()) {
                cp.comp.dispatchEvent(new MouseEvent(cp.comp, 500, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON1));
	            return "PIN";
            }
			return null;
		}
		// The field is remembered for textfieldChanged. The reply carries its text and its
		// "x;y;width;height" in panel coordinates, so the page can overlay an editor.
		if(cp.comp instanceof DOOCSTextField && button == 0) {
            // get the text and the position and return it
			textField = (DOOCSTextField)cp.comp;
			table = null;
			propTable = null;
			return "TextField;"+textField.getText()+";"+getComponentBounds(textField);					
		}
		// The box is toggled directly and its action method is called with a synthetic event; no
		// mouse event is dispatched.
		if(cp.comp instanceof DOOCSCheckBox && button == 0) {
			DOOCSCheckBox box = (DOOCSCheckBox)cp.comp;
			if(box.isSelected ())
				box.setSelected (false);
			else
				box.setSelected (true);
									
			box.actionPerformed(new ActionEvent(cp.comp, 0, "mouseClicked"));
			if(((DOOCSCheckBox)cp.comp).getDoocsFunction().equalsIgnoreCase("Device Data"))
				return "PIN";			
			return null;
		} if(cp.comp instanceof DOOCSComboBox && button == 0) {
			// The combo box is remembered for the later list click. With no user name set, a
			// "Device Data" box replies PIN before the list opens.
			comboBox = (DOOCSComboBox)cp.comp;
			
			if(panel.getUsername() == null && comboBox.getDoocsFunction().equalsIgnoreCase("Device Data"))
				return "PIN";
		
			// A MOUSE_CLICKED event with BUTTON3 and the popup-trigger flag opens the list. The
			// reply is "ComboBox open menu;<png>;x;y", where y is the combo box's bottom edge.
			cp.comp.dispatchEvent(new MouseEvent(cp.comp, 500, System.currentTimeMillis(), 0, cp.x, cp.y, 1, true, MouseEvent.BUTTON3));
			// send the image to the html5 page as png and base64 encoded string
			String encodedImage = null;
			BufferedImage popImage;
			popupMenu = comboBox.getPopupMenu();
			if(popupMenu == null) {
				System.out.println("DOOCSComboBox.getPopupMenu() returned null !!!");
				return null;
			}
			popImage = createImage(popupMenu);
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				ImageIO.write(popImage, "png", baos);

				encodedImage = DatatypeConverter.printBase64Binary(baos.toByteArray());

			} catch (IOException ex) {
				System.out.println(ex);
			}
			return "ComboBox open menu;"+encodedImage+";"+getComponentPosition(comboBox);
		}
		// Radio buttons need a user name. The parent is cast to DOOCSRadioButtons, whose action
		// method applies the choice.
		if(cp.comp instanceof JRadioButton && button == 0) {
			if(panel.getUsername() == null)
				return "PIN";
			
			// select the radio button and fire a action event
			JRadioButton rb = (JRadioButton)cp.comp;
			rb.setSelected (true);										
			((DOOCSRadioButtons)rb.getParent()).actionPerformed(new ActionEvent(rb, 0, "mouseClicked"));
			return null;
		}
		if(cp.comp instanceof DoocsTreeView && button == 0) {
			// select the tree element at the coordinates
			DoocsTreeView tview = ((DoocsTreeView)cp.comp);
			// The tree path closest to the point is selected even if the point lies past the last
			// row.
			TreePath path = tview.getClosestPathForLocation (cp.x, cp.y);
			tview.setSelectionPath (path);
			return null;
		}
		// Same as the combo box case, but the chooser is remembered for the chooser* methods, and
		// the reply also ends with its bounds: "ComboBox open menu;<png>;x;y;x;y;w;h".
		if(cp.comp instanceof AutoComplete && button == 0) {
			locationChooser = ((AutoComplete)cp.comp);
			cp.comp.dispatchEvent(new MouseEvent(cp.comp, 500, System.currentTimeMillis(), 0, cp.x, cp.y, 1, true, MouseEvent.BUTTON3)); // open/update popup menu
			
			// send the image to the html5 page as png and base64 encoded string
			String encodedImage = null;
			BufferedImage popImage;
			popupMenu = ((AutoComplete)cp.comp).getPopupMenu();
			if(popupMenu == null) {
				System.out.println("LocationChooser.getPopupMenu() returned null !!!");
				return null;
			}
			
			popImage = createImage(popupMenu);
			
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				ImageIO.write(popImage, "png", baos);

				encodedImage = DatatypeConverter.printBase64Binary(baos.toByteArray());
			} catch (IOException ex) {
				System.out.println(ex);
			}
			return "ComboBox open menu;"+encodedImage+";"+getComponentPosition(locationChooser)+";"+getComponentBounds(locationChooser);	
		}
		if(cp.comp instanceof DOOCSPropertiesTable && button == 0) {
			propTable = (DOOCSPropertiesTable)cp.comp;
			table = null;
			JTable ptable = propTable.propertiesTable;
			// The hit point is relative to the visible area, so the scroll offsets turn it into
			// table coordinates; e.g. y=30 with a vertical scroll of 100 hits the row at y=130.
			int scrolly = propTable.getVerticalScrollBar().getValue();
			int scrollx = propTable.getHorizontalScrollBar().getValue();
			int row = ptable.rowAtPoint(new Point(cp.x+scrollx, cp.y+scrolly));
			int col = ptable.columnAtPoint(new Point(cp.x+scrollx, cp.y+scrolly));
			if(row < 0)
				return null;
			
			ptable.setRowSelectionInterval(row, row);
			ptable.setColumnSelectionInterval(col, col);
			// Only column 1 opens an editor, and only with a user name set; other columns just get
			// selected.
			if(col == 1) {
				if(panel.getUsername() == null)
					return "PIN";
			
				// get the TextField and the cell Rectangle
				textField = (DOOCSTextField)propTable.myCellEditor.getTableCellEditorComponent(ptable, null, true, row, col);
				
				// Row and column are looked up again without the scroll offsets. The rectangle of
				// that cell, shifted by the offsets of the component and its ancestors up to the
				// first JViewport, gives the position sent to the page.
				row = ptable.rowAtPoint(new Point(cp.x, cp.y));
				col = ptable.columnAtPoint(new Point(cp.x, cp.y));
				
				Rectangle rect = ptable.getCellRect(row, col, true);
				int cx = cp.comp.getX()+rect.x;
				int cy = cp.comp.getY()+rect.y;
				while(cp.comp.getParent() != null) {
					if(cp.comp.getParent() instanceof JViewport) 
						break;
					cp.comp = (JComponent)cp.comp.getParent();
					cx += cp.comp.getX();
					cy += cp.comp.getY();
				}
				// Waits in 100 ms steps until the text is non-null and at least one second has
				// passed, so the reply always takes about a second or more. An interrupt gives
				// null.
				long timestamp = System.currentTimeMillis();
				try {
					while(textField.getText()==null || System.currentTimeMillis() - timestamp < 1000)
						Thread.sleep(100);
					return "TextField;"+textField.getText()+";"+cx+";"+cy+";"+rect.width+";"+rect.height;	
				} catch (InterruptedException e) {
					return null;
				}					
			}
			return null;
		}
		// A table inside a DOOCSTable sits two levels below it, which the getParent().getParent()
		// check relies on. A right click sends a click with the BUTTON3 down mask and the popup
		// trigger, and the table's popup is returned.
		if(cp.comp instanceof JTable && cp.comp.getParent().getParent() instanceof DOOCSTable && button == 2) {
			table = ((DOOCSTable)cp.comp.getParent().getParent());
			// right mouse button held down
			cp.comp.dispatchEvent(new MouseEvent(cp.comp, 500, System.currentTimeMillis(), MouseEvent.BUTTON3_DOWN_MASK, cp.x, cp.y, 1, true, MouseEvent.BUTTON3));
			
			// send the image to the html5 page as png and base64 encoded string
			String encodedImage = null;
			BufferedImage popImage;
			popupMenu = table.getVisiblePopup();
			if(popupMenu == null) {
				System.out.println("DOOCSTable.getVisiblePopup returned null !!!");
				return null;
			}
			
			// get the picture of the visible popup
			popImage = createImage(popupMenu);
			
			// send the image to the html5 page as png and base64 encoded string

			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				ImageIO.write(popImage, "png", baos);

				encodedImage = DatatypeConverter.printBase64Binary(baos.toByteArray());

			} catch (IOException ex) {
				System.out.println(ex);
			}
			
			return "Open popup;"+encodedImage+";"+popupMenu.getWidth()+";"+popupMenu.getHeight();
		}
		// A left click selects the cell and returns its value and the screen rectangle for an
		// editor; textfieldChanged later writes into the same selected cell.
		if(cp.comp instanceof JTable && cp.comp.getParent().getParent() instanceof DOOCSTable && button == 0) {
			// open the default editor
			if(panel.getUsername() == null)
				return "PIN";
			
			table = ((DOOCSTable)cp.comp.getParent().getParent());
			textField = null;
			int row = table.propertiesTable.rowAtPoint(new Point(cp.x, cp.y));
			int col = table.propertiesTable.columnAtPoint(new Point(cp.x, cp.y));
			table.propertiesTable.setRowSelectionInterval(row, row);
			table.propertiesTable.setColumnSelectionInterval(col, col);
			
			// The cell rectangle is relative to the table body, so the DOOCSTable's panel position
			// and the header sizes are added. E.g. a table at 100,50 with a 40-wide row header, a
			// 20-high column header and a cell at 0,32 gives 140;102.
			String tb = getComponentBounds(table);
			Rectangle rect = table.propertiesTable.getCellRect(row, col, true);
			String[] tbs=tb.split(";");
			int rowHeaderWidth = 0;
			if(table.getRowHeader() != null)
				rowHeaderWidth = table.getRowHeader().getWidth();
			int colHeaderHeight = 0;
			if(table.getColumnHeader() != null)
				colHeaderHeight = table.getColumnHeader().getHeight();
			int cellx = Integer.parseInt(tbs[0])+rect.x+rowHeaderWidth-table.getViewport().getViewPosition().x;
			int celly = Integer.parseInt(tbs[1])+rect.y+colHeaderHeight-table.getViewport().getViewPosition().y;
			return "TextField;"+table.propertiesTable.getValueAt(row, col)+";"+cellx+";"+celly+";"+rect.width+";"+rect.height;
		}
		// Same press-only handling as for popup scroll bars; dragStop sends the release.
		if(cp.comp instanceof JScrollBar && button == 0) {
			cp.comp.dispatchEvent(new MouseEvent(cp.comp, 501, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON1));
			return null;
		}

		// A MOUSE_RELEASED (502) event with the popup trigger opens the plot's menu on a right
		// click, or on any tap when isIOS is set.
		if(cp.comp instanceof CyvoTec_2 && (button == 2 || isIOS)) {
			plot = (CyvoTec_2)cp.comp;
			// get the popupmenu (MOUSE_RELEASED)
			cp.comp.dispatchEvent(new MouseEvent(cp.comp, 502, System.currentTimeMillis(), 0, cp.x, cp.y, 1, true, MouseEvent.BUTTON3));
			
			// get the popup and create an image
			BufferedImage popImage;
			String encodedImage = null;
			popupMenu = plot.getVisiblePopup();
			if(popupMenu == null) {
				System.out.println("CyvoTec.getVisiblePopup returned null !!!");
				return null;
			} else {			
				popImage = createImage(popupMenu);
		
				// send the image to the html5 page as png and base64 encoded string
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
					ImageIO.write(popImage, "png", baos);

					encodedImage = DatatypeConverter.printBase64Binary(baos.toByteArray());

				} catch (IOException ex) {
					System.out.println(ex);
				}
				return "Open popup;"+encodedImage+";"+popupMenu.getWidth()+";"+popupMenu.getHeight();
			}
		}
		// The release completes a rubberband zoom built by the press from dragStart and the drag
		// events from drag.
		if(cp.comp instanceof CyvoTec_2 && button == 0) {
			// release mouse dragged event for zooming 
			cp.comp.dispatchEvent(new MouseEvent(cp.comp, 502, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON1));
			return null;
		}
		
		// The first right click opens the camera popup through a MOUSE_PRESSED event. If a popup
		// is already visible, a BUTTON1 release is sent instead, the popup reference is cleared,
		// and null is returned without a new image.
		if(cp.comp instanceof DOOCSCameraImage && button == 2) {
			cameraImage = (DOOCSCameraImage)cp.comp;
		
			popupMenu = cameraImage.getVisiblePopup();
			// other wise get a new popup
			if(popupMenu == null) {
				// get the popupmenu (MOUSE_PRESSED)
				cp.comp.dispatchEvent(new MouseEvent(cp.comp, 501, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON3));
				// and the new instance
				popupMenu = cameraImage.getVisiblePopup();	
				// get the popup and create an image
				BufferedImage popImage;
				String encodedImage = null;
				if(popupMenu == null) {
					System.out.println("DOOCSCameraImage.getVisiblePopup returned null !!!");
					return null;
				} else {			
					popImage = createImage(popupMenu);
					
					// send the image to the html5 page as png and base64 encoded string
					try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
						ImageIO.write(popImage, "png", baos);
	
						encodedImage = DatatypeConverter.printBase64Binary(baos.toByteArray());
	
					} catch (IOException ex) {
						System.out.println(ex);
					}
					return "Open popup;"+encodedImage+";"+popupMenu.getWidth()+";"+popupMenu.getHeight();
				}	
			}

			cp.comp.dispatchEvent(new MouseEvent(cp.comp, 502, System.currentTimeMillis(), 0, cp.x, cp.y, 1, true, MouseEvent.BUTTON1));
			cameraImage.popup = null;
			return null;
		}
		// A left click on the camera image sends a release with click count 2 and then falls
		// through to the remaining checks.
		if(cp.comp instanceof DOOCSCameraImage && button == 0) {
			cp.comp.dispatchEvent(new MouseEvent(cp.comp, 502, System.currentTimeMillis(), 0, cp.x, cp.y, 2, false, MouseEvent.BUTTON1));
		}

		// A press on a tabbed pane lets its UI select the tab under the point.
		if(cp.comp instanceof DOOCSTabbedPane && button == 0) {
			cp.comp.dispatchEvent(new MouseEvent(cp.comp, 501, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON1));
			return null;
		}
		if(cp.comp instanceof JFormattedTextField && button == 0) {
			JFormattedTextField ft = (JFormattedTextField)cp.comp;
			// The caret is moved to the text position under the point before the click event
			// arrives, and the selection is made visible.
			ft.setCaretPosition(ft.viewToModel2D(new Point(cp.x, cp.y)));
			((DefaultCaret)ft.getCaret()).setSelectionVisible(true);  // that makes it visible

			cp.comp.dispatchEvent(new MouseEvent(cp.comp, 500, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, 1));
			return null;
		}

		// With no user name, a tick dial replies PIN before any event. A left click on any of
		// these types gets a MOUSE_CLICKED event.
		if(cp.comp instanceof BasicArrowButton || cp.comp instanceof BasicComboPopup ||
		   cp.comp instanceof DOOCSToggleButton || cp.comp instanceof JTextArea || cp.comp instanceof JSlider || 
		   cp.comp instanceof DalsaBex_2) {	
			if(cp.comp instanceof DalsaBex_2 && panel.getUsername() == null)
				return "PIN";

			if(button == 0)
				cp.comp.dispatchEvent(new MouseEvent(cp.comp, 500, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON1));
			// MetalScrollButton extends BasicArrowButton, so scroll arrows land here and get a
			// press and a release; every other type in this group replies PIN.
			if(cp.comp instanceof MetalScrollButton) {
				cp.comp.dispatchEvent(new MouseEvent(cp.comp, 501, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON1));
				cp.comp.dispatchEvent(new MouseEvent(cp.comp, 502, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON1));
			} else {
				return "PIN";
			}
	
		} 
		return null;
	}

	/**
	 * Double clicks are accepted but always return null.
	 */
	public String doubleClick(int x, int y, String target) {
		
		return null;
	}

	/**
	 * Depth-first hit test that returns the deepest component containing the point, with x and y
	 * made relative to it. E.g. a child at (10,20) and a click at (15,25) recurses with (5,5).
	 * When no child contains the point, comp itself is returned with the point unchanged.
	 */
	private compAndPos getClickedComponent(JComponent comp, int x, int y) {
		
		// Plots are treated as leaves, so their own children never receive the click.
		if(comp instanceof CyvoTec_2)
			return new compAndPos(comp, x, y);
		
		if(comp instanceof DOOCSPropertiesTable) {
			// Only the properties table's component at index 1, used here as its scroll bar, is
			// tested separately; every other point belongs to the table as a whole.
			JScrollBar bar = (JScrollBar)((DOOCSPropertiesTable)comp).getComponent(1);
			Rectangle b = bar.getBounds();
			if(x >= b.x && x <= (b.x + b.width) && y >= b.y && y <= (b.y + b.height)) {
				return getClickedComponent(bar, x-b.x, y-b.y);
			} else {
				return new compAndPos(comp, x, y);
			}
		}
		
		for(int i=0; i < comp.getComponentCount(); i++) {
			Component subcomp = comp.getComponent(i);
			// Shape components are skipped so clicks reach whatever lies beneath them.
			if(subcomp instanceof DOOCSRect || subcomp instanceof DOOCSOval || subcomp instanceof DOOCSTriangle || subcomp instanceof DOOCSLine )
				continue;

			// A tab is only searched when its child index matches the pane's selected index, which
			// assumes the tabs are children in tab order.
			if(subcomp instanceof DOOCSTab) {
				// only add components of the selected tab
				if(((DOOCSTabbedPane)subcomp.getParent()).getSelectedIndex() != i)
					continue;
			}

			Rectangle b = subcomp.getBounds();
			
            // Both edges are inclusive, so a point on a border shared by two children goes to the
            // one that comes first in child order.
            if(x >= b.x && x <= (b.x + b.width) && y >= b.y && y <= (b.y + b.height)) {
            	// Components without children, combo boxes and AutoComplete are returned whole, so
            	// clicks on their inner buttons or editors reach the outer component.
            	if(((JComponent)subcomp).getComponentCount() == 0 || subcomp instanceof DOOCSComboBox || subcomp instanceof AutoComplete)
            		return new compAndPos(subcomp, x-b.x, y-b.y);
            	else if(!(subcomp instanceof DOOCSSwitch)){
            		compAndPos cp = getClickedComponent((JComponent)subcomp, x-b.x, y-b.y);
            		return cp;
            	} else {
            		// For a switch, only the case at (0,0) is searched. If nothing inside that
            		// case is hit, the search goes on with the switch's siblings.
            		compAndPos cp = getClickedComponent((JComponent)((DOOCSSwitch)subcomp).getComponentAt(0, 0), x-b.x, y-b.y);
            		if(cp.comp instanceof DOOCSSwitchCase || cp.comp instanceof DOOCSIfCase)
            			continue;
            		else
            			return cp;
            	}
            }
		}
		return new compAndPos(comp, x, y);
	}
	
	/**
	 * Like getClickedComponent, but it looks for the JScrollPane under the point. Null means the
	 * point landed on a leaf first. A non-null result can be a component that is not a scroll
	 * pane, which is why callers check instanceof.
	 */
	private compAndPos getScrollPane(JComponent comp, int x, int y) {
		
		if(comp instanceof JScrollPane)
			return new compAndPos(comp, x, y);
		
		for(int i=0; i < comp.getComponentCount(); i++) {
			Component subcomp = comp.getComponent(i);
			if(subcomp instanceof DOOCSRect || subcomp instanceof DOOCSOval || subcomp instanceof DOOCSTriangle)
				continue;

			if(subcomp instanceof DOOCSTab) {
				// only add components of the selected tab
				if(((DOOCSTabbedPane)subcomp.getParent()).getSelectedIndex() != i)
					continue;
			}
			
			Rectangle b = subcomp.getBounds();
			
            if(x >= b.x && x <= (b.x + b.width) && y >= b.y && y <= (b.y + b.height)) {
           		if(((JComponent)subcomp).getComponentCount() == 0)
           			return null;
           		if(subcomp instanceof JScrollPane)
           			return new compAndPos(subcomp, x-b.x, y-b.y);
           		else
           			return getScrollPane((JComponent)subcomp, x-b.x, y-b.y);	
            }
		}
		return new compAndPos(comp, x, y);
	}

	/**
	 * Sums the component's offset and those of its ancestors, stopping below the first JViewport,
	 * and returns "x;y;width;height". E.g. (5,10) inside a pane at (100,200) under a root at (0,0)
	 * gives "105;210;w;h".
	 */
	private String getComponentBounds(JComponent comp) {
		int x,y;
		
		String size = comp.getWidth()+";"+comp.getHeight();
		x = comp.getX();
		y = comp.getY();
		while(comp.getParent() != null) {
			if(comp.getParent() instanceof JViewport) 
				break;
			comp = (JComponent)comp.getParent();
			x += comp.getX();
			y += comp.getY();
		}			
		return x+";"+y+";"+size;
	}
	
	/**
	 * Same offset sum as getComponentBounds, but returns only "x;y". For combo boxes and
	 * AutoComplete the height is added so the point sits under the component, where its list
	 * appears.
	 */
	private String getComponentPosition(JComponent comp) {
		int x,y;
		
		x = comp.getX();
		y = comp.getY();
		if(comp instanceof DOOCSComboBox || comp instanceof AutoComplete)
			y += comp.getHeight();
		while(comp.getParent() != null) {
			if(comp.getParent() instanceof JViewport) 
				break;
			comp = (JComponent)comp.getParent();
			x += comp.getX();
			y += comp.getY();
		}			
		return x+";"+y;
	}

	
	/**
	 * When the drag starts on scroll-pane content rather than on its scroll bar, the drag is
	 * redirected to the vertical scroll bar at the fixed x of 5, and the press is deferred to the
	 * first drag.
	 */
	public Component dragStart(int x, int y, String target) {
		compAndPos cp;
		
		if(target.equalsIgnoreCase("popup"))
			cp = getScrollPane(popupMenu, x, y);
		else
			cp = getScrollPane(panel, x, y);
		
		if(cp != null && cp.comp instanceof JScrollPane) {

			// The y value stays in the scroll pane's coordinates; only x is replaced.
			if(!(cp.comp.getComponentAt(cp.x, cp.y) instanceof JScrollBar)) {
				// scroll pane vertical
				cp.comp = ((JScrollPane)cp.comp).getVerticalScrollBar();
				cp.x = 5;
				
				dragStartComp = cp.comp;
				dragScrollPaneInit = true;
				return cp.comp;
			}
		}
		if(target.equalsIgnoreCase("popup"))
			cp = getClickedComponent(popupMenu, x, y);
		else
			cp = getClickedComponent(panel, x, y);
		System.out.println("Start Drag Component: "+cp.comp.getClass()+" "+cp.comp.getName()+" at "+cp.x+","+cp.y);

		// Lists, combo boxes, trees, tables and buttons get no press, so a drag over them cannot
		// trigger their press actions. All other components get a MOUSE_PRESSED event.
		if(!((cp.comp instanceof JList) || (cp.comp instanceof JComboBox) || (cp.comp instanceof JTree) || (cp.comp instanceof JTable) || (cp.comp instanceof JButton)))
			cp.comp.dispatchEvent(new MouseEvent(cp.comp, 501, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON1));
		dragStartComp = cp.comp; 
		return cp.comp;
	}

	/**
	 * Sends MOUSE_DRAGGED (506) events for each pointer move between dragStart and dragStop.
	 */
	public void drag(int x, int y, String target) {
		compAndPos cp;

		if(target.equalsIgnoreCase("popup"))
			cp = getScrollPane(popupMenu, x, y);
		else
			cp = getScrollPane(panel, x, y);

		if(cp != null && cp.comp instanceof JScrollPane) {
			
			if(!(cp.comp.getComponentAt(cp.x, cp.y) instanceof JScrollBar)) {
			// scroll pane vertical
				cp.comp = ((JScrollPane)cp.comp).getVerticalScrollBar();
				cp.x = 5;
				// On the first move of a scroll-pane drag the deferred press is sent. Every drag
				// on the bar uses y+1, so it moves one pixel away from the press point.
				if(dragScrollPaneInit) {
					cp.comp.dispatchEvent(new MouseEvent(cp.comp, 501, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON1));
					dragScrollPaneInit = false;
				}
				cp.comp.dispatchEvent(new MouseEvent(cp.comp, 506, System.currentTimeMillis(), 0, cp.x, cp.y+1, 1, false, MouseEvent.BUTTON1));
				return;
			}
		}
		if(target.equalsIgnoreCase("popup"))
			cp = getClickedComponent(popupMenu, x, y);
		else
			cp = getClickedComponent(panel, x, y);

		// Tables never get drag events. A plot only gets them when it is the one the drag started
		// on, so a zoom rubberband stays on its own plot.
		if(!(cp.comp instanceof JTable)) {
			if(cp.comp instanceof CyvoTec_2 && cp.comp != dragStartComp)
				return;
			cp.comp.dispatchEvent(new MouseEvent(cp.comp, 506, System.currentTimeMillis(), 0, cp.x, cp.y, 1, false, MouseEvent.BUTTON1));
		}
	}

	/**
	 * Ends a drag: x1,y1 is the start point and x2,y2 the end point, in the same coordinate space
	 * as target.
	 */
	public String dragStop(int x1, int y1, int x2, int y2, String target) {

		compAndPos cp1;		
		if(target.equalsIgnoreCase("popup"))
			cp1 = getClickedComponent(popupMenu, x1, y1);
		else
			cp1 = getClickedComponent(panel, x1, y1);

		// When the drag began on the properties table's scroll bar, the start is moved to that
		// bar, so the comparison with the end point below matches the bar.
		if(cp1.comp instanceof DOOCSPropertiesTable && cp1.comp.getComponentAt(cp1.x, cp1.y) instanceof JScrollBar) {
			cp1.comp = cp1.comp.getComponentAt(cp1.x, cp1.y);
			cp1.x = 5;
		}

		compAndPos cp2;
		if(target.equalsIgnoreCase("popup"))
			cp2 = getScrollPane(popupMenu, x2, y2);
		else
			cp2 = getScrollPane(panel, x2, y2);

		// A drag that ends on scroll-pane content sends the release to the vertical scroll bar at
		// x 5, ending a redirected scroll.
		if(cp2 != null && cp2.comp instanceof JScrollPane) {
			
			if(!(cp2.comp.getComponentAt(cp2.x, cp2.y) instanceof JScrollBar)) {
			// scroll pane vertical
			System.out.println("Drag on ScrollPane "+cp2.x+","+cp2.y);
				cp2.comp = ((JScrollPane)cp2.comp).getVerticalScrollBar();
				cp2.x = 5;
				cp2.comp.dispatchEvent(new MouseEvent(cp2.comp, 502, System.currentTimeMillis(), 0, cp2.x, cp2.y, 1, false, MouseEvent.BUTTON1));
				return null;
			}
		}
		if(target.equalsIgnoreCase("popup"))
			cp2 = getClickedComponent(popupMenu, x2, y2);
		else
			cp2 = getClickedComponent(panel, x2, y2);
			
		// The release is only sent when start and end hit the same component. Lists, combo boxes,
		// trees and check boxes never get it, since they got no press in dragStart or drag.
		if(cp1.comp == cp2.comp) {
			if(cp1.comp instanceof JList || cp1.comp instanceof JComboBox || cp1.comp instanceof JTree || cp1.comp instanceof DOOCSCheckBox)
				return null;
			System.out.println("Drag from/to "+cp1.x+","+cp1.y+","+cp2.x+","+cp2.y+" at "+cp1.comp.getClass());
			cp2.comp.dispatchEvent(new MouseEvent(cp2.comp, 502, System.currentTimeMillis(), 0, cp2.x, cp2.y, 1, false, MouseEvent.BUTTON1));
	
			// Slider drags reply PIN after the release has set the new value.
			if(cp2.comp instanceof JSlider)
				return "PIN";

			// Scrolling a popup list changes its picture, so the popup is rendered again and sent
			// as "ComboBox update menu;<png>".
			if(cp2.comp instanceof JScrollBar && target.equalsIgnoreCase("popup")) {
				BufferedImage popImage = createImage(popupMenu);
				String encodedImage = null;
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
					ImageIO.write(popImage, "png", baos);
	
					encodedImage = DatatypeConverter.printBase64Binary(baos.toByteArray());
	
				} catch (IOException ex) {
					System.out.println(ex);
				}
				return "ComboBox update menu;"+encodedImage;
			}
		}
		// Any rubberband left on the plot where the drag began is cleared, whatever the end point
		// hit.
		if(dragStartComp instanceof CyvoTec_2) {
			((CyvoTec_2)dragStartComp).clearRubberband();
		}
		return null;
	}

	/**
	 * Mutable result of the hit tests; callers may replace comp and x, as the scroll-bar
	 * redirections do.
	 */
	public class compAndPos {
		public Component comp;
		public int x, y;
		
		public compAndPos(Component comp, int x, int y) {
			this.comp = comp;
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Applies text edited on the page to whatever click remembered. A plain text field gets its
	 * text and a "sendText" action. A DOOCSTable gets the text in its model at the selected cell.
	 * A properties table gets a model update plus an action on its editor field whose command is
	 * the user name.
	 */
	public void textfieldChanged(String text) {
		if(propTable == null && textField != null) {
			textField.setText(text);
			textField.actionPerformed(new ActionEvent(textField, 0, "sendText"));
		}
		// set the text to a DOOCSTable or a DOOCSPropertiesTable
		if(table != null) {
			int row = table.propertiesTable.getSelectedRow();
			int col = table.propertiesTable.getSelectedColumn();
			// update the TableModel
			table.myModel.setValueAt(text, row, col);
		}
		
		if(propTable != null && textField != null) {
			int row = propTable.propertiesTable.getSelectedRow();
			int col = propTable.propertiesTable.getSelectedColumn();
			// update the TableModel
			propTable.myModel.setValueAt(text, row, col);
			// correct displayed text
			textField.setText(text);
			textField.actionPerformed(new ActionEvent(textField, 0, panel.getUsername()));
		}
		
		// The editing state is cleared after every call, so each edit is applied once; comboBox
		// and locationChooser are left untouched.
		lp = null;
		textField = null;
		table = null;
		propTable = null;
	}

	/**
	 * Confirms text typed into the chooser: it becomes the selected item, the parent
	 * DOOCSLocationChooser gets a comboBoxChanged action, and the chooser is forgotten.
	 */
	public void chooserTextfieldChanged(String text) {
		if(locationChooser != null) { // confirm LocationChooser item selection
			locationChooser.setSelectedItem(text);
			((DOOCSLocationChooser)locationChooser.getParent()).actionPerformed(new ActionEvent(locationChooser, 0, "comboBoxChanged", 16));
			locationChooser = null;
		}
	}

	/**
	 * The chooser's complete() output is appended to the reply with no separator added here, after
	 * the popup image, the position and the bounds.
	 */
	public String chooserTextfieldKeypressed(String text) {
		if(locationChooser != null) {
			String suggestion = locationChooser.complete(text);
			// get the popup and create an image
			BufferedImage popImage;
			String encodedImage = null;
			popupMenu = locationChooser.getPopupMenu();
			if(popupMenu == null) {
				System.out.println("LocationChooser.getPopupMenu() returned null !!!");
				return null;
			}
			
			popImage = createImage(popupMenu);

			
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				ImageIO.write(popImage, "png", baos);

				encodedImage = DatatypeConverter.printBase64Binary(baos.toByteArray());

			} catch (IOException ex) {
				System.out.println(ex);
			}
			return "ComboBox open menu;"+encodedImage+";"+getComponentPosition(locationChooser)+";"+getComponentBounds(locationChooser)+suggestion;
		}
		return null;
	}

	/**
	 * The index moves by minus val, so val 1 selects the previous entry, e.g. index 3 becomes 2.
	 * The suggestion is ";<item>;0;<item length>", e.g. ";ABC.D;0;5".
	 */
	public String chooserTextfieldKeyupdown(int val) {
		if(locationChooser != null) {
			locationChooser.setSelectedIndex(Math.max(0, locationChooser.getSelectedIndex()-val));
			String suggestion = ";"+locationChooser.getSelectedItem().toString()+";0;"+locationChooser.getSelectedItem().toString().length();
			
			// get the popup and create an image
			BufferedImage popImage;
			String encodedImage = null;
			popupMenu = locationChooser.getPopupMenu();
			if(popupMenu == null) {
				System.out.println("LocationChooser.getPopupMenu() returned null !!!");
				return null;
			}
			
			popImage = createImage(popupMenu);

			
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				ImageIO.write(popImage, "png", baos);

				encodedImage = DatatypeConverter.printBase64Binary(baos.toByteArray());

			} catch (IOException ex) {
				System.out.println(ex);
			}
			return "ComboBox open menu;"+encodedImage+";"+getComponentPosition(locationChooser)+";"+getComponentBounds(locationChooser)+suggestion;
		}
		return null;
	}

	public String mouseMove(int x, int y, String target) {
		// Target "anker" means hover over the panel; this only tracks buttons and cursor changes
		// and then returns null at the popup check below.
		if(target.equalsIgnoreCase("anker")) {
			compAndPos cp = getClickedComponent(panel, x, y);
			
			// presently we are on a DOOCSButton
			if(cp.comp instanceof DOOCSButton) {
				// Entering a new button sends it MOUSE_ENTERED (504) and sends the previous one
				// MOUSE_EXITED (505). The cursor switches to lightning only for the listed
				// functions and only when it is currently default.
				if(button == null || button != cp.comp) {
					cp.comp.dispatchEvent(new MouseEvent(cp.comp, 504, System.currentTimeMillis(), 0, cp.x, cp.y, 1, true, MouseEvent.BUTTON1));
					if(button != null)
						button.dispatchEvent(new MouseEvent(button, 505, System.currentTimeMillis(), 0, cp.x, cp.y, 1, true, MouseEvent.BUTTON1));
					button = cp.comp;
					// lightning cursor for these button functions
					String doocsFunction = ((DOOCSButton)button).getDoocsFunction();
					if(doocsFunction.equalsIgnoreCase("Data to Device") ||
					   doocsFunction.equalsIgnoreCase("Component Value to Device") ||
					   doocsFunction.equalsIgnoreCase("Property to File") ||
					   doocsFunction.equalsIgnoreCase("Restore Values") ||
					   doocsFunction.equalsIgnoreCase("Shell Command")) {
						if(cursor.equalsIgnoreCase("default")) {
							cursor = "lightning";
							return "cursor lightning";
						}
					}
				}
			} else {
				// fire a mouse exited event if required
				if(button != null) {
					button.dispatchEvent(new MouseEvent(button, 505, System.currentTimeMillis(), 0, cp.x, cp.y, 1, true, MouseEvent.BUTTON1));
					button = null;
				}
				// set lightning cursor if over special components
				if(cp.comp instanceof DOOCSToggleButton || 
					(cp.comp instanceof BasicArrowButton && !(cp.comp instanceof MetalScrollButton)) || cp.comp instanceof JSlider) {
					if(cursor.equalsIgnoreCase("default")) {
						cursor = "lightning";
						return "cursor lightning";
					}
				} else if(cp.comp instanceof DOOCSCheckBox) {
					DOOCSCheckBox box = (DOOCSCheckBox)cp.comp;
					if(box.getDoocsFunction().equalsIgnoreCase("Device Data")) {
						if(cursor.equalsIgnoreCase("default")) {
							cursor = "lightning";
							return "cursor lightning";
						}
					}
				} else  if(cp.comp instanceof DOOCSStatusRegister) {
					DOOCSStatusRegister sr = (DOOCSStatusRegister)cp.comp;
					if(sr.getDoocsEditable()) {
						if(cursor.equalsIgnoreCase("default")) {
							cursor = "lightning";
							return "cursor lightning";
						}						
					} else if(sr.getDoocsEnablePlot()) {
						if(cursor.equalsIgnoreCase("default")) {
							cursor = "hist";
							return "cursor hist";
						}
					}
				} else {
					// The cursor is reset to default only when the pointer is over none of the
					// listed component kinds. Moving between buttons keeps whatever cursor is
					// current.
					if(!cursor.equalsIgnoreCase("default")) {
						cursor = "default";
						return "cursor default";
					}
				}
					
			}
		}
		
 		// Menu highlighting only happens for popup coordinates and while a popup is open.
 		if(!target.equalsIgnoreCase("popup"))
			return null;
		if(popupMenu == null)
			return null;

		Component subcomp = null;
		// Finds the armed item; subcomp stays null when none is armed.
		for(int i = 0; i < popupMenu.getComponentCount(); i++) {
			if(popupMenu.getComponent(i) instanceof JMenuItem && ((JMenuItem)popupMenu.getComponent(i)).isArmed()) {
				subcomp = popupMenu.getComponent(i);
				break;
			}
		}	
		
		compAndPos cp = getClickedComponent(popupMenu, x, y);
		if(cp.comp instanceof JMenuItem) {
			// Hovering the already armed item returns null, so no image is rendered again.
			// Otherwise the old item is disarmed, the new one armed, and the popup is sent again.
			if(subcomp == cp.comp)
				return null;
			
			if(subcomp != null)
				((JMenuItem)subcomp).setArmed(false);
			((JMenuItem)cp.comp).setArmed(true);

			// send the image to the html5 page as png and base64 encoded string
			BufferedImage popImage = createImage(popupMenu);
			String encodedImage = null;
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				ImageIO.write(popImage, "png", baos);

				encodedImage = DatatypeConverter.printBase64Binary(baos.toByteArray());

			} catch (IOException ex) {
				System.out.println(ex);
			}
			return "ComboBox update menu;"+encodedImage;
			
		} 
		if(cp.comp instanceof JList) {
			int oldindex = ((JList<?>)cp.comp).getSelectedIndex();
			int index = 0;
			// Finds the cell containing the point. If none does, index stays 0; an unchanged
			// selection returns null without a new image.
			for(int i = 0; i < ((JList<?>)cp.comp).getModel().getSize(); i++) {
				if(((JList<?>)cp.comp).getCellBounds(i,i).contains(new Point(cp.x, cp.y))) {
					index = i;
					break;
				}
			}
			if(index == oldindex)
				return null;
			((JList<?>)cp.comp).setSelectedIndex(index);
			
			// After the selection moves, the popup is rendered again so the page shows the new
			// highlight; a later popup click copies this selection to the combo box or chooser.
			BufferedImage popImage = createImage(popupMenu);
			String encodedImage = null;
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				ImageIO.write(popImage, "png", baos);

				encodedImage = DatatypeConverter.printBase64Binary(baos.toByteArray());

			} catch (IOException ex) {
				System.out.println(ex);
			}
			return "ComboBox update menu;"+encodedImage;
		}
	
		return null;
	}
}
