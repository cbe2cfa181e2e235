/*
 * Draws a regular polygon with at least three vertices as a Swing component for an editor that
 * configures it through case-insensitive string parameters. setDOOCSParameter and
 * getDOOCSParameter convert between the stored fields and their string forms, and
 * getDOOCSXmlStructure walks getDOOCSParameterList to write them out. paintComponent turns the
 * offset and vertex count into a start angle, then builds the vertices either on the bounding
 * ellipse or stretched to fill the bounding box. The flip and rotate operations change only the
 * offset angle and add an undo entry for each change.
 */
package DalsaBex.nangle;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSParameter;

import DalsaBex.dcutil.DCAlgUtil;

import editor.jddd;
import editor.undo.SetProperty;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.event.MouseInputListener;

/**
 * Creates a regular polygon with n vertices.
 * 
 */
public class DOOCSnAngle extends JComponent implements DOOCSComponent {
	/** Number of Angles to plot */
	public static final String PAR_N_ANGLE = "nAngle";
	
	/** Rotates position of initial point */
	public static final String PAR_OFFSET_DEGREES = "offsetDegrees";
	
	/**
	 * Parameter key for how the vertices are fitted to the bounds; setDoocsFillEnscibed accepts
	 * only the two values below.
	 */
	public static final String PAR_FILL_ENSCRIBED = "fillEnscribed";
	
	/** Polygon stretched to fill the bounding box */
	public static final String VAL_FILL_ENSCRIBED_SQUARE = "square";
	
	/** Polygon inscribed in the ellipse of the bounding box */
	public static final String VAL_FILL_ENSCRIBED_ELLIPSE = "ellipse";
	
	/** 2pi*/
	private static final double TWOPI = 2.0 * Math.PI;

	/** Saved object parameter */
	private double doocsOffsetDegrees = 0.0;

	/** Saved object parameter */
	private int doocsNAngle = 6;
	
	/** Saved object parameter */
	private String doocsFillEnscibed = VAL_FILL_ENSCRIBED_SQUARE;
	
	/** Saved object parameter */
	private java.awt.Color doocsLineColor = Color.BLACK;

	/** Saved object parameter */
	private int doocsStrokeSize = 1;

	/** Saved object parameter */
	private Color doocsFillColor = Color.WHITE;

	/** Saved object parameter */
	private boolean doocsLineTransparent = false;

	/** Saved object parameter */
	private boolean doocsFillTransparent = false;

	/** Saved object parameter */
	private String doocsToolTipText = null;

	/** Saved object parameter */
	private boolean doocsScale = true;

	/** Saved object parameter */
	private String doocsLayer = "NONE";

	/** Saved object parameter */
	private boolean doocsRunMode = false;
	

	/**
	 * Stored and returned by its accessors only; painting always uses the current size.
	 */
	private Rectangle m_initialBounds;

	public DOOCSnAngle() {
		this(6);
	}
	
	/**
	 * The setter clamps the vertex count to at least three, and the component starts at 50x50.
	 */
	public DOOCSnAngle(int nangle) {
		setDoocsNAngle(nangle);
		setPreferredSize(new Dimension(50, 50));

		setSize(new Dimension(50, 50));
	}

	// Parent class functions

	/** Not used by this component */
	public void setDnDText(String dndtext) {
	}

	/** Parameter of drag and drop tree */
	public String getDnDText() {
		return null;
	}


	/** debug */
	public String toString() {
		return getName();
	}


	

	// object specific functions

	public double getDoocsOffsetDegrees() {
		return doocsOffsetDegrees;
	}
	public int getDoocsNAngle() {
		return doocsNAngle;
	}
	
	public String getDoocsFillEnscibed() {
		return doocsFillEnscibed;
	}
	
	/**
	 * Returns true if doocsFillEnscibed is VAL_FILL_ENSCRIBED_ELLIPSE
	 */
	public boolean isEllipseEnscribed() {
		return VAL_FILL_ENSCRIBED_ELLIPSE.equals( getDoocsFillEnscibed() );
	}

	public void setDoocsOffsetDegrees(double offsetDegrees) {
		if (offsetDegrees<0.0){
			// Negative angles are raised by the smallest multiple of 360 that makes them
			// non-negative, and the recursive call then takes the modulo branch. For example, -450
			// gives ceil(1.25)=2 and -450+720=270. -360 gives exactly 0.
			setDoocsOffsetDegrees(offsetDegrees+360*Math.ceil(Math.abs(offsetDegrees/360)));
		}
		else{
		   // Double modulo keeps fractions, so 725.5 is stored as 5.5 and stored offsets stay in
		   // [0, 360).
		   this.doocsOffsetDegrees = offsetDegrees%360;
		}
	}
	
	public void setDoocsNAngle(int nangle){
		// Counts below three, including zero and negatives, become 3.
		this.doocsNAngle=Math.max(3,nangle);
	}
	
	public void setDoocsFillEnscibed( String fillEnscribed ) {
		//Only "square" and "ellipse" supported
		if( VAL_FILL_ENSCRIBED_SQUARE.equals(fillEnscribed) || VAL_FILL_ENSCRIBED_ELLIPSE.equals(fillEnscribed) ) {
			this.doocsFillEnscibed = fillEnscribed;
		}
		else {
			System.out.println("DOOCS_nAngle.setDoocsFillEnscibed: wrong parameter " + fillEnscribed);
		}
	}
	
	public void setDoocsLineColor(Color lineColor) {
		doocsLineColor = lineColor;
	}

	public Color getDoocsLineColor() {
		return doocsLineColor;
	}

	public void setDoocsLineTransparent(Boolean lineTransparent) {
		doocsLineTransparent = lineTransparent;
	}

	public Boolean getDoocsLineTransparent() {
		return doocsLineTransparent;
	}



	public void setDoocsStrokeSize(int strokeSize) {
		doocsStrokeSize = strokeSize;
	}

	public int getDoocsStrokeSize() {
		return doocsStrokeSize;
	}

	public void setDoocsFillColor(Color fillColor) {
		doocsFillColor = fillColor;
	}

	public Color getDoocsFillColor() {
		return doocsFillColor;
	}

	public void setDoocsFillTransparent(Boolean fillTransparent) {
		doocsFillTransparent = fillTransparent;
	}

	public Boolean getDoocsFillTransparent() {
		return doocsFillTransparent;
	}


	public void setDoocsScale(boolean scale) {
		this.doocsScale = scale;
	}

	public boolean getDoocsScale() {
		return this.doocsScale;
	}


	public void setDoocsLayer(String layer) {
		this.doocsLayer = layer;
	}

	public String getDoocsLayer() {
		return this.doocsLayer;
	}



	// runMode

	public void setRunMode(boolean bRun) {
		this.doocsRunMode = bRun;
	}

	public boolean isRunMode() {
		return this.doocsRunMode;
	}

	public void setInitialBounds(Rectangle bounds) {
		this.m_initialBounds = bounds;
	}

	public Rectangle getInitialBounds() {
		return this.m_initialBounds;
	}







	// COMPONENT specific

	public void setFullDoocsAddress(String address) {
	}

	public String getFullDoocsAddress() {
		return null;
	}

	public void setDoocsToolTipText(String ttt) {
		doocsToolTipText = ttt;
	}

	public String getDoocsToolTipText() {
		return doocsToolTipText;
	}


	/**
	 * Used to save doocs parameter
	 */
	public DOOCSParameter[] getDOOCSParameterList() {
		// The array order sets the order of child elements in getDOOCSXmlStructure. "name" and
		// "bounds" are written there as attributes instead.
		DOOCSParameter[] parameters = {
			new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
			new DOOCSParameter(PAR_N_ANGLE, jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL),
			new DOOCSParameter(PAR_FILL_ENSCRIBED, jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
			new DOOCSParameter(PAR_OFFSET_DEGREES, jddd.ParameterTypes.DOUBLE, jddd.Levels.NORMAL),
			new DOOCSParameter("lineColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
			new DOOCSParameter("lineTransparent", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
			new DOOCSParameter("strokeSize", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL),
			new DOOCSParameter("fillColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
			new DOOCSParameter("fillTransparent", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
			new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
			new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT),
			new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE),
			new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE),
		};
		return parameters;
	}

	/**
	 * Returns the allowed values of a choice parameter
	 */
	public String[] getDOOCSPropertyAllowedValues(String parameter) {
		// The parameter must be non-null. Only the fill mode is a choice parameter, so every other
		// name returns null.
		if(parameter.equalsIgnoreCase(PAR_FILL_ENSCRIBED)) {
			return new String[] { VAL_FILL_ENSCRIBED_SQUARE, VAL_FILL_ENSCRIBED_ELLIPSE };
		}
		return null;
	}


	/**
	 * Used to store all doocs parameter in a string buffer
	 */
	public StringBuffer getDOOCSXmlStructure() {
		// Name and bounds become attributes of the root element, and all other listed parameters
		// become child elements in list order. A null value leaves an empty element.
		// getDOOCSParameter is called twice per element, so an unknown name would print its
		// message twice.
		StringBuffer xmlStructure = new StringBuffer("<DOOCS_nAngle ");
		xmlStructure.append("name=\"" + DOOCSParameter.correct(getName()) + "\" ");
		xmlStructure.append("bounds=\"" + DOOCSParameter.getDoocsBounds(getBounds()) + "\">");
		DOOCSParameter[] param = getDOOCSParameterList();
		for(int i=0; i < param.length; i++) {
			if(!param[i].parameter.equalsIgnoreCase("name") && !param[i].parameter.equalsIgnoreCase("bounds")) {
				xmlStructure.append("<" + param[i].parameter + ">");
				if(getDOOCSParameter(param[i].parameter) != null) {
					xmlStructure.append(DOOCSParameter.correct(getDOOCSParameter(param[i].parameter).toString()));
				}
				xmlStructure.append("</" + param[i].parameter + ">");
			}
		}
		xmlStructure.append("</DOOCS_nAngle>\n");

		return xmlStructure;
	}


	public void setDOOCSParameter(String parameter, String data) {
		// Dispatch is case-insensitive. "size" and "runMode" are accepted here although
		// getDOOCSParameterList does not list them. An unknown name is printed and ignored, but
		// the repaint below still runs.
		if( parameter.equalsIgnoreCase("name") )
			setName(data);
		else if( parameter.equalsIgnoreCase(PAR_N_ANGLE) )
			setDoocsNAngle(Integer.parseInt(data));
		else if( parameter.equalsIgnoreCase(PAR_OFFSET_DEGREES) )
			setDoocsOffsetDegrees( DCAlgUtil.toDouble(data) );
		else if( parameter.equalsIgnoreCase(PAR_FILL_ENSCRIBED) ) {
			setDoocsFillEnscibed(data);
		}
		else if( parameter.equalsIgnoreCase("lineColor") )
			setDoocsLineColor(DOOCSParameter.convertToColor(data));
		else if( parameter.equalsIgnoreCase("lineTransparent") )
			setDoocsLineTransparent(Boolean.parseBoolean(data));
		else if( parameter.equalsIgnoreCase("strokeSize") ) {
			// A null or empty value restores the default width of 1. Other text is parsed as a
			// float and rounded, so "2.6" becomes 3.
			if(data == null || data.length() <= 0) {
				setDoocsStrokeSize(1);
			}
			else
				setDoocsStrokeSize(Math.round(Float.parseFloat(data)));
		}
		else if( parameter.equalsIgnoreCase("fillColor") )
			setDoocsFillColor(DOOCSParameter.convertToColor(data));
		else if( parameter.equalsIgnoreCase("fillTransparent") )
			setDoocsFillTransparent(Boolean.parseBoolean(data));
		else if( parameter.equalsIgnoreCase("toolTipText") )
			setDoocsToolTipText(data);
		else if( parameter.equalsIgnoreCase("layer") )
			setDoocsLayer(data);
		else if( parameter.equalsIgnoreCase("scale") )
			setDoocsScale(Boolean.parseBoolean(data));
		else if( parameter.equalsIgnoreCase("bounds") ) {
			setBounds(DOOCSParameter.convertToBounds(data));
		}
		else if( parameter.equalsIgnoreCase("size") )
			this.setSize(DOOCSParameter.convertToSize(data));
		else if( parameter.equalsIgnoreCase("runMode") )
			setRunMode(Boolean.parseBoolean(data));
		else System.out.println("DOOCS_nAngle.setDOOCSParameter: wrong parameter " + parameter);


		repaint();
	}

	/**
	 * Numeric polygon settings come back as strings, while the flags and stroke size come back
	 * boxed. "adr" returns null without the error message that other unknown names print.
	 */
	public Object getDOOCSParameter(String parameter) {
		if( parameter.equalsIgnoreCase("name") )
			return getName();
		if( parameter.equalsIgnoreCase(PAR_N_ANGLE) )
			return "" + getDoocsNAngle();
		if( parameter.equalsIgnoreCase(PAR_OFFSET_DEGREES) )
			return "" + getDoocsOffsetDegrees();
		if( parameter.equalsIgnoreCase(PAR_FILL_ENSCRIBED) ) {
			return getDoocsFillEnscibed();
		}
		if( parameter.equalsIgnoreCase("lineColor") )
			return DOOCSParameter.getDoocsColor(getDoocsLineColor());
		if( parameter.equalsIgnoreCase("lineTransparent") )
			return getDoocsLineTransparent();
		if( parameter.equalsIgnoreCase("strokeSize") )
			return getDoocsStrokeSize();
		if( parameter.equalsIgnoreCase("fillColor") )
			return DOOCSParameter.getDoocsColor(getDoocsFillColor());
		if( parameter.equalsIgnoreCase("fillTransparent") )
			return getDoocsFillTransparent();
		if( parameter.equalsIgnoreCase("toolTipText") )
			return getDoocsToolTipText();
		if( parameter.equalsIgnoreCase("layer") )
			return getDoocsLayer();
		if( parameter.equalsIgnoreCase("scale") )
			return getDoocsScale();
		if( parameter.equalsIgnoreCase("bounds") )
			return DOOCSParameter.getDoocsBounds(getBounds());
		if( parameter.equalsIgnoreCase("size") )
			return DOOCSParameter.getDoocsSize(getSize());
		if( parameter.equalsIgnoreCase("runMode") )
			return isRunMode();
		if( parameter.equalsIgnoreCase("adr") )
			return null;

		System.out.println("DOOCS_nAngle.getDOOCSParameter: wrong parameter " + parameter);
		return null;
	}


	/**
	 * The same listener receives both button events and motion events.
	 */
	public void addDOOCSMouseListener(MouseInputListener ml) {
		addMouseListener(ml);
		addMouseMotionListener(ml);
	}


	/**
	 * Paints the polygon
	 * @param g the <code>Graphics</code> object to paint with
	 */ 
	public void paintComponent(Graphics g) {
		// The start angle depends on the offset and on n, so it is recomputed on every paint.
		final double phi0 = calcPhi0();

		final boolean ellipseEnscribed = isEllipseEnscribed();
		
		Polygon poli = ellipseEnscribed ? createPolygonEllipseEnscribed( phi0 ) : createPolygonRectangleEnscribed( phi0 );

		Graphics2D g2d = (Graphics2D)g;
		g2d.setColor( doocsFillColor );
		
		// The fill is painted before the outline so the outline stays visible on top of it.
		if (!doocsFillTransparent) { g2d.fillPolygon(poli); }
		
		Stroke myStroke = new BasicStroke((float)doocsStrokeSize);
		g2d.setStroke(myStroke);
		g2d.setColor( doocsLineColor );
		if (!doocsLineTransparent) { g2d.drawPolygon(poli); }

		//indicate the center of rotation and the initial point of enumeration
		if ( ellipseEnscribed && !isRunMode() ) {
			g2d.setColor( Color.LIGHT_GRAY );
			g2d.setStroke( createDashedStroke(1) );
			g2d.draw( new Ellipse2D.Float(1,1,getWidth()-2,getHeight()-2) );
			double wHalf = (getWidth()-  2) * 0.5;
			double hHalf = (getHeight()- 2) * 0.5;
			//notify initial point
			g2d.drawLine((int) wHalf, (int) hHalf, (int) ( wHalf*(1+Math.cos(-phi0)) ), (int) (hHalf*(1+Math.sin(-phi0)) ) );
		}
	}


	public double calcPhi0() {
		// Example: with n=6 and offset 0, the n-specific term is 180/6-90 = -60 degrees, so phi0
		// is -π/3 radians.
		return Math.toRadians( getDoocsOffsetDegrees() + calcNSpecificRotOffset( getDoocsNAngle() ) );
	}


	/**
	 * @param width arbitrary width
	 * @return one dashed stroke
	 */
	private BasicStroke createDashedStroke(float width) {
		// Dashes are 3 units drawn, then 5 units skipped.
		final float[] dash1 = { 3.0f, 5.0f };
		final BasicStroke stroke2 = new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);

		return stroke2;
	}


	/**
	 * Places the vertices on the ellipse inscribed in the bounding box.
	 * @param phi0 rotation offset angle up to the first initial point
	 * @return polygon inscribed in the ellipse of the bounding box
	 */
	public Polygon createPolygonEllipseEnscribed( double phi0 ) {
		// A one-pixel margin is kept on every side. The radii are half of the inner box, and the
		// center is shifted by that margin.
		final int boundingWidth = getWidth() - 2;
		final int boundingHeight = getHeight() - 2;
		final double widthH = boundingWidth / 2.;
		final double heightH = boundingHeight / 2.;
		final double xc = boundingWidth/2.  + 1;
		final double yc = boundingHeight/2. + 1;

		final int npoints = getDoocsNAngle();
		int[] xpoints = new int[npoints];
		int[] ypoints = new int[npoints];

		for ( int i = 0; i < npoints; i++ ) {
			// On screen the y axis points down, so increasing tau moves clockwise. A larger phi0
			// turns the whole polygon counterclockwise.
			double tau = TWOPI * i/npoints - phi0;
			// The cast truncates toward zero. Example: on a 50x50 component with n=4 and offset 0,
			// tau0 is 45 degrees and x = 25 + 24·0.7071 ≈ 41.97, which becomes 41; y also becomes
			// 41.
			xpoints[i] = ( int ) ( xc + widthH * Math.cos(tau) );
			ypoints[i] =  ( int ) ( yc + heightH * Math.sin(tau) );

		}
		return new Polygon( xpoints, ypoints, npoints );
	}


	/**
	 * Computes the vertices on a large circle and maps their extent
	 * linearly onto the bounding box, so the polygon fills it.
	 * 
	 * @param phi0 angle in rad
	 * @return polygon with three or more vertices
	 */
	public Polygon createPolygonRectangleEnscribed( double phi0 ) {
		final int npoints = getDoocsNAngle();
		int[] xpoints = new int[npoints];
		int[] ypoints = new int[npoints];
		// A radius of 1e9 keeps the integer vertices precise before rescaling, and it still fits
		// in an int because its magnitude is below Integer.MAX_VALUE.
		final int radius = 1000000000;
		
		for ( int i = 0; i < npoints; i++ ) {
			double tau = TWOPI * i/npoints - phi0;
			xpoints[i] = ( int ) ( radius * Math.cos(tau) );
			ypoints[i] = ( int ) ( radius * Math.sin(tau) );
		}
		
		//create 2 range maps and pipeline to transform
		DCAlgUtil.createLinearRangeMap( DCAlgUtil.minInts(xpoints), DCAlgUtil.maxInts(xpoints),
				1, getWidth()-2 ).applyToAll(xpoints);
		DCAlgUtil.createLinearRangeMap( DCAlgUtil.minInts(ypoints), DCAlgUtil.maxInts(ypoints),
				1, getHeight()-2 ).applyToAll(ypoints);
		
		return new Polygon( xpoints, ypoints, npoints );
	}
	
	/**
	 * Calculates a specific rotational offset for the initial point.
	 * 
	 * @return offset in degree
	 */
	public double calcNSpecificRotOffset( int n ) {
		// The first and last vertices end up symmetric about straight down, so the bottom edge is
		// horizontal. Example: n=3 gives -30, placing vertices at 30, 150 and 270 degrees, which
		// puts the apex at the top. n=4 gives -45, which makes an axis-aligned square.
		return 180./n - 90.;
	}
	
	
	/*
	 *   I N T E R F A C E S
	 */

	public ArrayList<SetProperty> flipVertical(ArrayList<SetProperty> property) {
		// The setter normalizes the mirrored offset, so 30 becomes 150.
		return setOffsetDegrees(property, 180-getDoocsOffsetDegrees() );
	}

	public ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> property) {
		// Negating and normalizing turns 30 into 330, and leaves 0 at 0.
		return setOffsetDegrees(property, -getDoocsOffsetDegrees() );
	}

	/**
	 * The old and new values are recorded after the setter normalizes them, so the undo entry
	 * holds the stored value. The caller's list is extended and returned.
	 */
	private ArrayList<SetProperty> setOffsetDegrees(ArrayList<SetProperty> property, double newOffsetDegrees) {
		double oldOffsetDegrees = getDoocsOffsetDegrees();
		setDoocsOffsetDegrees(newOffsetDegrees);
		property.add(new SetProperty(this, PAR_OFFSET_DEGREES, Double.toString(oldOffsetDegrees), Double.toString(getDoocsOffsetDegrees())));
		return property;
	}

	public ArrayList<SetProperty> rotateLeft(ArrayList<SetProperty> property) {
		// A larger offset turns the polygon counterclockwise on screen, so this rotates it 90
		// degrees to the left.
		return setOffsetDegrees(property, 90+getDoocsOffsetDegrees() );
	}

	public ArrayList<SetProperty> rotateRight(ArrayList<SetProperty> property) {
		// Normalization wraps the result into [0, 360), so offset 0 becomes 270.
		return setOffsetDegrees(property, -90+getDoocsOffsetDegrees() );
	}
	

	public String getErrorMessage() {
		return null;
	}
	
	//empty by now
	public void reconnect() {}
	public void dispose() {}
}
