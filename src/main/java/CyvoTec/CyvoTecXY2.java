/*
 * Defines an XY plot that combines its own parameters with those of an address list and two axis
 * objects held by its superclass, and writes them out as one XML element. Reads go through
 * getDOOCSParameter, which asks the superclass, the address list, the X axis and the Y axis in
 * that order and returns the first non-null answer. Writes go through setDOOCSParameter, which
 * hands every name/value pair to all four. getDOOCSXmlStructure walks the combined list from
 * getDOOCSParameterList, looks up each value through the same read chain, and writes a child
 * element only when the value differs from a fixed literal for that name. The list, the lookup
 * order and the skip table must stay in step: a listed name that no owner answers is left out of
 * the XML.
 */
package CyvoTec;

import JalveZo.DOOCSParameter;

/**
 * Declares no fields of its own. doocsAdrList, cyvoTecAxisX and cyvoTecAxisY come from
 * CyvoTec_2 and are dereferenced without checks in every override below, so each must be
 * non-null before any of them runs, or a NullPointerException follows.
 */
public class CyvoTecXY2 extends CyvoTec_2{

    /**
     * Sets up no state beyond what the superclass constructor does.
     */
    public CyvoTecXY2() {
        // Passing PlotType.PLOTXY2 is the only place this subclass names its plot type; the XML
        // tag string below is written separately and is not derived from it.
        super(PlotType.PLOTXY2);
    } 
    
    
    /**
     * Builds one flat array in a fixed order: superclass entries, then address-list entries, then
     * X-axis entries, then Y-axis entries. getDOOCSXmlStructure iterates this array, so this order
     * is also the order of the child elements in the XML. A name offered by two sources appears
     * twice and, unless skipped, is written twice with the same looked-up value.
     */
    @Override
    public DOOCSParameter[] getDOOCSParameterList() {             
        // The superclass list comes first. It is expected to contain name and bounds, which the
        // XML writer skips because it puts them in attributes.
        DOOCSParameter parameter1[] = super.getDOOCSParameterList();
        // Each source is asked once per call. If any returns null, reading its length below throws
        // a NullPointerException, and no partial array is returned.
        DOOCSParameter parameter1a[] = doocsAdrList.getDOOCSParameterList();
        DOOCSParameter parameter2[] = cyvoTecAxisX.getDOOCSParameterList();
        DOOCSParameter parameter3[] = cyvoTecAxisY.getDOOCSParameterList();               
        // Sizes the result as the sum of the four lengths. With source lengths 5, 3, 4 and 4 it
        // holds 16 entries.
        DOOCSParameter parameters[] = new DOOCSParameter[parameter1.length+parameter1a.length+parameter2.length+parameter3.length];
        // The first block lands at index 0. Each later call starts where the earlier blocks end.
        System.arraycopy(parameter1, 0, parameters, 0, parameter1.length);
        System.arraycopy(parameter1a, 0, parameters, parameter1.length, parameter1a.length); 
        // Continuing the 5, 3, 4, 4 example: the address-list block starts at 5, the X-axis block
        // at 8 and the Y-axis block at 12. Indices 0 to 15 are filled with no gap or overlap.
        System.arraycopy(parameter2, 0, parameters, parameter1.length+parameter1a.length, parameter2.length); 
        System.arraycopy(parameter3, 0, parameters, parameter1.length+parameter1a.length+parameter2.length, parameter3.length); 
        // A new array is built on every call, so reordering it does not affect the sources. The
        // DOOCSParameter objects inside are the same references the sources returned, because
        // arraycopy copies references.
        return parameters;
    }
    
    
     /**
      * Always returns null. Nothing in this class produces error text.
      */
     @Override
     public String getErrorMessage(){
         return null;
     }

    /**
     * Writes the plot as a CyvoTecXY2 element. Name and bounds go in as attributes of the
     * opening tag. Every other listed parameter becomes a child element holding its text, unless
     * that text equals the literal tied to its name in the chain of tests below. An element absent
     * from the output therefore means either no owner answered for that name or its value matched
     * the literal. A new StringBuffer is returned on each call.
     */
    @Override
    public StringBuffer getDOOCSXmlStructure() {
        
        // The opening tag is left open here so the two attributes can be appended before it is
        // closed.
        StringBuffer xmlStructure = new StringBuffer("<CyvoTecXY2 ");
        // The name goes through DOOCSParameter.correct, the same helper used for child values
        // further down.
        xmlStructure.append("name=\"").append(DOOCSParameter.correct(getName())).append("\" ");
        // Bounds come from getBounds, converted by DOOCSParameter.getDoocsBounds. The opening tag
        // is closed and ends with a newline here. The child elements that follow are appended with
        // no separator between them.
        xmlStructure.append("bounds=\"").append(DOOCSParameter.getDoocsBounds(getBounds())).append("\">\n");       
        // Calls the overridable list method, so a subclass that extends the list also extends what
        // is written.
        DOOCSParameter param[] = this.getDOOCSParameterList();
        // Visits entries in list order. An empty list yields just the opening and closing tags.
        for (int i = 0; i < param.length; i++) {
            // Skips name and bounds, because they are already attributes; without this test they
            // would appear a second time as child elements. The match ignores case, so an entry
            // listed as Name is skipped too.
            if ((!param[i].parameter.equalsIgnoreCase("name")) &&
                    (!param[i].parameter.equalsIgnoreCase("bounds"))){
                // The value comes from this class's lookup chain, not from the list entry itself.
                // A name served by both the superclass and an axis therefore yields the
                // superclass's value.
                Object paramValue=this.getDOOCSParameter(param[i].parameter);
                // A null value means no owner answered for this name. Such parameters produce no
                // element at all, not an empty one.
                if(paramValue!=null){
                    // Each nested test from here drops one parameter when its value's toString
                    // equals a fixed literal, ignoring case. The tests are joined by AND, so their
                    // order never matters: a parameter reaches the append only if none of them
                    // matches. To skip another name/value pair, one more level can be added
                    // anywhere in the chain. This first test uses startsWith, so every name
                    // beginning with adr is dropped when its text is empty. startsWith is
                    // case-sensitive, unlike equalsIgnoreCase, so a name beginning Adr is not
                    // caught.
                    if(!(param[i].parameter.startsWith("adr") && (paramValue.toString().equalsIgnoreCase("")))){
                        // lineStyle, lineWidth and lineMark are prefix tests, so each applies one
                        // literal to every name that begins with that word. lineWidth is compared
                        // with the text 2: an Integer 2 is dropped, but a Double 2.0, which prints
                        // as 2.0, is written.
                        if(!(param[i].parameter.startsWith("lineStyle") && (paramValue.toString().equalsIgnoreCase("Line")))){
                            if(!(param[i].parameter.startsWith("lineWidth") && (paramValue.toString().equalsIgnoreCase("2")))){
                                // Any name starting with lineMark is dropped when its text is None
                                // in any letter case, for example NONE.
                                if(!(param[i].parameter.startsWith("lineMark") && (paramValue.toString().equalsIgnoreCase("None")))){
                                    // Only lineColor0 is matched by exact name. Any other
                                    // lineColor name is written whatever its value, even when it
                                    // equals this string.
                                    if(!(param[i].parameter.equalsIgnoreCase("lineColor0") && (paramValue.toString().equalsIgnoreCase("51,0,102")))){
                                        // interpretation and visible are prefix tests like the
                                        // line settings. A visible entry is dropped when true, so
                                        // only entries set to something other than true are
                                        // recorded.
                                        if(!(param[i].parameter.startsWith("interpretation") && (paramValue.toString().equalsIgnoreCase("Standard")))){
                                            if(!(param[i].parameter.startsWith("visible") && (paramValue.toString().equalsIgnoreCase("true")))){
                                                // From sysMask onward, nearly every test compares
                                                // the whole name ignoring case, so each touches
                                                // exactly one parameter. sysMask is dropped only
                                                // when empty.
                                                if(!(param[i].parameter.equalsIgnoreCase("sysMask") && (paramValue.toString().equalsIgnoreCase("")))){
                                                    // updateTime is dropped when its text is 1.0, which
                                                    // is what Double.toString and Float.toString give
                                                    // for one. An Integer 1 prints as 1 and would be
                                                    // written.
                                                    if(!(param[i].parameter.equalsIgnoreCase("updateTime") && (paramValue.toString().equalsIgnoreCase("1.0")))){
                                                        // An empty titleText is dropped. Any non-empty title
                                                        // is written.
                                                        if(!(param[i].parameter.equalsIgnoreCase("titleText") && (paramValue.toString().equalsIgnoreCase("")))){
                                                            // Colour and font values must match the literal
                                                            // character for character, apart from letter case. A
                                                            // value written with a space after a comma is
                                                            // therefore treated as different and is written.
                                                            if(!(param[i].parameter.equalsIgnoreCase("titleColor") && (paramValue.toString().equalsIgnoreCase("51,51,51")))){
                                                                if(!(param[i].parameter.equalsIgnoreCase("titleFont") && (paramValue.toString().equalsIgnoreCase("Arial,1,14")))){
                                                                    // legendFont has its own literal, separate from
                                                                    // titleFont, so the two are checked independently.
                                                                    if(!(param[i].parameter.equalsIgnoreCase("legendFont") && (paramValue.toString().equalsIgnoreCase("Arial,0,10")))){
                                                                        // bgColor, scaleColor and clearColor follow the same
                                                                        // exact-text rule, each with its own literal.
                                                                        if(!(param[i].parameter.equalsIgnoreCase("bgColor") && (paramValue.toString().equalsIgnoreCase("220,220,220")))){
                                                                            if(!(param[i].parameter.equalsIgnoreCase("scaleColor") && (paramValue.toString().equalsIgnoreCase("51,51,51")))){
                                                                                if(!(param[i].parameter.equalsIgnoreCase("clearColor") && (paramValue.toString().equalsIgnoreCase("255,255,255")))){
                                                                                    // Boolean flags are compared with the text of a
                                                                                    // boolean. Because the comparison ignores case, a
                                                                                    // stored String TRUE is treated the same as a
                                                                                    // Boolean true.
                                                                                    if(!(param[i].parameter.equalsIgnoreCase("showTitle") && (paramValue.toString().equalsIgnoreCase("true")))){
                                                                                        if(!(param[i].parameter.equalsIgnoreCase("showLegend") && (paramValue.toString().equalsIgnoreCase("true")))){
                                                                                            // showToolTips is dropped when false, unlike
                                                                                            // showTitle and showLegend, which are dropped when
                                                                                            // true.
                                                                                            if(!(param[i].parameter.equalsIgnoreCase("showToolTips") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                // doubleClickPanel and doubleClickAction are tested
                                                                                                // separately, so one can be written without the
                                                                                                // other.
                                                                                                if(!(param[i].parameter.equalsIgnoreCase("doubleClickPanel") && (paramValue.toString().equalsIgnoreCase("")))){
                                                                                                    if(!(param[i].parameter.equalsIgnoreCase("doubleClickAction") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                        // component and property are prefix tests. Any name
                                                                                                        // beginning with them is dropped only when its text
                                                                                                        // is empty; any non-empty value is written.
                                                                                                        if(!(param[i].parameter.startsWith("component") && (paramValue.toString().equalsIgnoreCase("")))){
                                                                                                            if(!(param[i].parameter.startsWith("property") && (paramValue.toString().equalsIgnoreCase("")))){
                                                                                                                // overridePanel is dropped only when false.
                                                                                                                if(!(param[i].parameter.equalsIgnoreCase("overridePanel") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                    // xResolution is dropped only at -1. Any other
                                                                                                                    // value, including 0, is written.
                                                                                                                    if(!(param[i].parameter.equalsIgnoreCase("xResolution") && (paramValue.toString().equalsIgnoreCase("-1")))){
                                                                                                                        // Per-axis settings from here come in x and y pairs,
                                                                                                                        // each tested on its own. An axis that differs in
                                                                                                                        // one setting writes only that axis's element.
                                                                                                                        if(!(param[i].parameter.equalsIgnoreCase("xScaleFromServer") && (paramValue.toString().equalsIgnoreCase("true")))){
                                                                                                                            if(!(param[i].parameter.equalsIgnoreCase("yScaleFromServer") && (paramValue.toString().equalsIgnoreCase("true")))){
                                                                                                                                // Log and integer flags are dropped when false; the
                                                                                                                                // scale-from-server flags just above are dropped
                                                                                                                                // when true.
                                                                                                                                if(!(param[i].parameter.equalsIgnoreCase("xIsLog") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                    if(!(param[i].parameter.equalsIgnoreCase("yIsLog") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                        if(!(param[i].parameter.equalsIgnoreCase("xIsInt") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                            if(!(param[i].parameter.equalsIgnoreCase("yIsInt") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                                // Grid flags are dropped when false. Auto-scale and
                                                                                                                                                // show-text flags below are dropped when true.
                                                                                                                                                if(!(param[i].parameter.equalsIgnoreCase("xHasGrid") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                                    if(!(param[i].parameter.equalsIgnoreCase("yHasGrid") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                                        if(!(param[i].parameter.equalsIgnoreCase("xAutoScale") && (paramValue.toString().equalsIgnoreCase("true")))){
                                                                                                                                                            if(!(param[i].parameter.equalsIgnoreCase("yAutoScale") && (paramValue.toString().equalsIgnoreCase("true")))){
                                                                                                                                                                if(!(param[i].parameter.equalsIgnoreCase("xShowText") && (paramValue.toString().equalsIgnoreCase("true")))){
                                                                                                                                                                    if(!(param[i].parameter.equalsIgnoreCase("yShowText") && (paramValue.toString().equalsIgnoreCase("true")))){
                                                                                                                                                                        // xShowMinMaxOnly and yShowMinMaxOnly are dropped
                                                                                                                                                                        // only when false.
                                                                                                                                                                        if(!(param[i].parameter.equalsIgnoreCase("xShowMinMaxOnly") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                                                            if(!(param[i].parameter.equalsIgnoreCase("yShowMinMaxOnly") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                                                                // Stroke size and tick length are compared with
                                                                                                                                                                                // whole-number text, so only values that print
                                                                                                                                                                                // without a decimal part are dropped. A Double 5.0
                                                                                                                                                                                // for xTickLength prints as 5.0 and is written.
                                                                                                                                                                                if(!(param[i].parameter.equalsIgnoreCase("xStrokeSize") && (paramValue.toString().equalsIgnoreCase("1")))){
                                                                                                                                                                                    if(!(param[i].parameter.equalsIgnoreCase("yStrokeSize") && (paramValue.toString().equalsIgnoreCase("1")))){
                                                                                                                                                                                        if(!(param[i].parameter.equalsIgnoreCase("xTickLength") && (paramValue.toString().equalsIgnoreCase("5")))){
                                                                                                                                                                                            if(!(param[i].parameter.equalsIgnoreCase("yTickLength") && (paramValue.toString().equalsIgnoreCase("5")))){
                                                                                                                                                                                                // Range values are compared with decimal text. If
                                                                                                                                                                                                // xMax holds a Double of 1000, toString gives 1000.0
                                                                                                                                                                                                // and it is dropped; an Integer 1000 prints as 1000
                                                                                                                                                                                                // and is written.
                                                                                                                                                                                                if(!(param[i].parameter.equalsIgnoreCase("xMin") && (paramValue.toString().equalsIgnoreCase("0.0")))){
                                                                                                                                                                                                    if(!(param[i].parameter.equalsIgnoreCase("xMax") && (paramValue.toString().equalsIgnoreCase("1000.0")))){
                                                                                                                                                                                                        if(!(param[i].parameter.equalsIgnoreCase("yMin") && (paramValue.toString().equalsIgnoreCase("0.0")))){
                                                                                                                                                                                                            if(!(param[i].parameter.equalsIgnoreCase("yMax") && (paramValue.toString().equalsIgnoreCase("1000.0")))){
                                                                                                                                                                                                                // The DefaultMin and DefaultMax names are compared
                                                                                                                                                                                                                // with the same literals as Min and Max, yet each is
                                                                                                                                                                                                                // checked on its own.
                                                                                                                                                                                                                if(!(param[i].parameter.equalsIgnoreCase("xDefaultMin") && (paramValue.toString().equalsIgnoreCase("0.0")))){
                                                                                                                                                                                                                    if(!(param[i].parameter.equalsIgnoreCase("xDefaultMax") && (paramValue.toString().equalsIgnoreCase("1000.0")))){
                                                                                                                                                                                                                        if(!(param[i].parameter.equalsIgnoreCase("yDefaultMin") && (paramValue.toString().equalsIgnoreCase("0.0")))){
                                                                                                                                                                                                                            if(!(param[i].parameter.equalsIgnoreCase("yDefaultMax") && (paramValue.toString().equalsIgnoreCase("1000.0")))){
                                                                                                                                                                                                                                // The limit literals follow Double.toString
                                                                                                                                                                                                                                // formatting. Minus one million is below ten million
                                                                                                                                                                                                                                // in size, so it prints in plain form as -1000000.0.
                                                                                                                                                                                                                                // Ten billion is at or above ten million, so it
                                                                                                                                                                                                                                // prints as 1.0E10. A Double holding either value
                                                                                                                                                                                                                                // therefore matches its literal.
                                                                                                                                                                                                                                if(!(param[i].parameter.equalsIgnoreCase("xLimitMin") && (paramValue.toString().equalsIgnoreCase("-1000000.0")))){
                                                                                                                                                                                                                                    if(!(param[i].parameter.equalsIgnoreCase("xLimitMax") && (paramValue.toString().equalsIgnoreCase("1.0E10")))){
                                                                                                                                                                                                                                        if(!(param[i].parameter.equalsIgnoreCase("yLimitMin") && (paramValue.toString().equalsIgnoreCase("-1000000.0")))){
                                                                                                                                                                                                                                            if(!(param[i].parameter.equalsIgnoreCase("yLimitMax") && (paramValue.toString().equalsIgnoreCase("1.0E10")))){
                                                                                                                                                                                                                                                // Axis text font and colour use the same literal
                                                                                                                                                                                                                                                // forms as the title strings, one test per axis.
                                                                                                                                                                                                                                                if(!(param[i].parameter.equalsIgnoreCase("xTextFont") && (paramValue.toString().equalsIgnoreCase("Arial,1,12")))){
                                                                                                                                                                                                                                                    if(!(param[i].parameter.equalsIgnoreCase("xTextColor") && (paramValue.toString().equalsIgnoreCase("51,51,51")))){
                                                                                                                                                                                                                                                        if(!(param[i].parameter.equalsIgnoreCase("yTextFont") && (paramValue.toString().equalsIgnoreCase("Arial,1,12")))){
                                                                                                                                                                                                                                                            if(!(param[i].parameter.equalsIgnoreCase("yTextColor") && (paramValue.toString().equalsIgnoreCase("51,51,51")))){
                                                                                                                                                                                                                                                                // xSpaceLeft is dropped only when its text is 0.
                                                                                                                                                                                                                                                                if(!(param[i].parameter.equalsIgnoreCase("xSpaceLeft") && (paramValue.toString().equalsIgnoreCase("0")))){
                                                                                                                                                                                                                                                                    // These switches are each dropped at their listed
                                                                                                                                                                                                                                                                    // literal, which is false for border, omitXscale,
                                                                                                                                                                                                                                                                    // omitYscale, sparklineMode, yNormalized and
                                                                                                                                                                                                                                                                    // overwriteMode.
                                                                                                                                                                                                                                                                    if(!(param[i].parameter.equalsIgnoreCase("border") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                                                                                                                                                        if(!(param[i].parameter.equalsIgnoreCase("omitXscale") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                                                                                                                                                            if(!(param[i].parameter.equalsIgnoreCase("omitYscale") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                                                                                                                                                                if(!(param[i].parameter.equalsIgnoreCase("sparklineMode") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                                                                                                                                                                    if(!(param[i].parameter.equalsIgnoreCase("yNormalized") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                                                                                                                                                                        if(!(param[i].parameter.equalsIgnoreCase("overwriteMode") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                                                                                                                                                                            // persistenceMode and showStatusColor break the
                                                                                                                                                                                                                                                                                            // pattern around them: they are dropped when true,
                                                                                                                                                                                                                                                                                            // not when false.
                                                                                                                                                                                                                                                                                            if(!(param[i].parameter.equalsIgnoreCase("persistenceMode") && (paramValue.toString().equalsIgnoreCase("true")))){
                                                                                                                                                                                                                                                                                                if(!(param[i].parameter.equalsIgnoreCase("showDataTip") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                                                                                                                                                                                    if(!(param[i].parameter.equalsIgnoreCase("showStatusColor") && (paramValue.toString().equalsIgnoreCase("true")))){
                                                                                                                                                                                                                                                                                                        // locationInM is dropped when false.
                                                                                                                                                                                                                                                                                                        if(!(param[i].parameter.equalsIgnoreCase("locationInM") && (paramValue.toString().equalsIgnoreCase("false")))){
                                                                                                                                                                                                                                                                                                            // mathFunction is dropped when its text is Off in
                                                                                                                                                                                                                                                                                                            // any letter case.
                                                                                                                                                                                                                                                                                                            if(!(param[i].parameter.equalsIgnoreCase("mathFunction") && (paramValue.toString().equalsIgnoreCase("Off")))){
                                                                                                                                                                                                                                                                                                                // The three bgRangeColor names each have their own
                                                                                                                                                                                                                                                                                                                // literal, tested by exact name.
                                                                                                                                                                                                                                                                                                                if(!(param[i].parameter.equalsIgnoreCase("bgRangeColor1") && (paramValue.toString().equalsIgnoreCase("200,225,255")))){
                                                                                                                                                                                                                                                                                                                    if(!(param[i].parameter.equalsIgnoreCase("bgRangeColor2") && (paramValue.toString().equalsIgnoreCase("255,225,200")))){
                                                                                                                                                                                                                                                                                                                        if(!(param[i].parameter.equalsIgnoreCase("bgRangeColor3") && (paramValue.toString().equalsIgnoreCase("225,255,200")))){
                                                                                                                                                                                                                                                                                                                            // scale is an exact-name test, so names that merely
                                                                                                                                                                                                                                                                                                                            // begin with scale, such as scaleColor, are handled
                                                                                                                                                                                                                                                                                                                            // only by their own tests.
                                                                                                                                                                                                                                                                                                                            if(!(param[i].parameter.equalsIgnoreCase("scale") && (paramValue.toString().equalsIgnoreCase("true")))){                                                                                                                                                                                                                                                                                                                                
                                                                                                                                                                                                                                                                                                                                // layer is dropped when its text is NONE, ignoring
                                                                                                                                                                                                                                                                                                                                // case, so none and None are dropped as well. This
                                                                                                                                                                                                                                                                                                                                // is the last filter.
                                                                                                                                                                                                                                                                                                                                if(!(param[i].parameter.equalsIgnoreCase("layer") && (paramValue.toString().equalsIgnoreCase("NONE")))){ 
                                                                                                                                                                                                                                                                                                                                    // Reached only when every test above passed. The
                                                                                                                                                                                                                                                                                                                                    // element name is the parameter name exactly as
                                                                                                                                                                                                                                                                                                                                    // listed and is written unchanged.
                                                                                                                                                                                                                                                                                                                                    xmlStructure.append("<").append(param[i].parameter).append(">");
                                                                                                                                                                                                                                                                                                                                    // Only the value text passes through
                                                                                                                                                                                                                                                                                                                                    // DOOCSParameter.correct. For xMax with value text
                                                                                                                                                                                                                                                                                                                                    // 500.0, the output gains an xMax element wrapping
                                                                                                                                                                                                                                                                                                                                    // the corrected text.
                                                                                                                                                                                                                                                                                                                                    xmlStructure.append(DOOCSParameter.correct(paramValue.toString()));  
                                                                                                                                                                                                                                                                                                                                    // No newline follows the closing tag, so all child
                                                                                                                                                                                                                                                                                                                                    // elements end up on one line after the opening tag.
                                                                                                                                                                                                                                                                                                                                    xmlStructure.append("</").append(param[i].parameter).append(">");
                                                                                                                                                                                                                                                                                                                                }            
                                                                                                                                                                                                                                                                                                                            }                                                                        
                                                                                                                                                                                                                                                                                                                        }                                                                    
                                                                                                                                                                                                                                                                                                                    }                                                                
                                                                                                                                                                                                                                                                                                                }                                                            
                                                                                                                                                                                                                                                                                                            }                                                        
                                                                                                                                                                                                                                                                                                        }                                                    
                                                                                                                                                                                                                                                                                                    }                                                
                                                                                                                                                                                                                                                                                                }                                            
                                                                                                                                                                                                                                                                                            }                                        
                                                                                                                                                                                                                                                                                        }                                    
                                                                                                                                                                                                                                                                                    }                                
                                                                                                                                                                                                                                                                                }                            
                                                                                                                                                                                                                                                                            }                        
                                                                                                                                                                                                                                                                        }                    
                                                                                                                                                                                                                                                                    }                
                                                                                                                                                                                                                                                                }            
                                                                                                                                                                                                                                                            }        
                                                                                                                                                                                                                                                        }    
                                                                                                                                                                                                                                                    }
                                                                                                                                                                                                                                                }
                                                                                                                                                                                                                                            }
                                                                                                                                                                                                                                        }
                                                                                                                                                                                                                                    }
                                                                                                                                                                                                                                }
                                                                                                                                                                                                                            }
                                                                                                                                                                                                                        }
                                                                                                                                                                                                                    }
                                                                                                                                                                                                                }
                                                                                                                                                                                                            }
                                                                                                                                                                                                        }
                                                                                                                                                                                                    }
                                                                                                                                                                                                }
                                                                                                                                                                                            }
                                                                                                                                                                                        }
                                                                                                                                                                                    }
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }                   
                }
            }
        }            
        // Closes the root element with a trailing newline, so each call produces one complete
        // element.
        xmlStructure.append("</CyvoTecXY2>\n");
        // Returns the buffer it built; nothing in this object keeps a reference to it.
        return xmlStructure;
    }
    
    /**
     * Broadcasts each pair to every owner with no check of which one accepts the name, so every
     * update reaches all four. Whether each one stores or ignores the pair is decided by its own
     * code.
     */
    @Override
    public void setDOOCSParameter(String parameter, String value) {   
        // The superclass sees the pair first. The axes and the address list are updated after it,
        // in a different order from the one getDOOCSParameter reads them.
        super.setDOOCSParameter(parameter,value);
        // Both axes receive the same name and value. When two owners accept the same name, reads
        // return the copy found first by getDOOCSParameter.
        cyvoTecAxisX.setDOOCSParameter(parameter, value);
        cyvoTecAxisY.setDOOCSParameter(parameter, value);
        // The address list is updated last, after both axes.
        doocsAdrList.setDOOCSParameter(parameter, value);
        // Passes the unchanged position and size back through setBounds after every update,
        // including one whose name matched nothing. Any work setBounds does in this class
        // hierarchy therefore runs again after each parameter change.
        setBounds(this.getX(), this.getY(), this.getWidth(),this.getHeight());
    }
    
    
   /**
    * Returns the first non-null answer from the superclass, then the address list, then the X
    * axis, then the Y axis. A name known to several owners resolves to the earliest one. A null
    * from an earlier owner cannot be told apart from an unknown name, so the search moves on to
    * the next owner.
    */
   @Override
   public Object getDOOCSParameter(String parameter) {
        // The superclass wins any clash, which also decides the value written for that name in the
        // XML.
        Object ret = super.getDOOCSParameter(parameter);
        if(ret != null){
            return ret;
        }
        // The address list is asked before either axis.
        ret = doocsAdrList.getDOOCSParameter(parameter);
        if(ret != null){
            return ret;
        }
        // The X axis is asked before the Y axis, so a name both axes answer yields the X value.
        ret = cyvoTecAxisX.getDOOCSParameter(parameter);
        if(ret != null){
            return ret;
        }
        // The Y axis is the last owner asked.
        ret = cyvoTecAxisY.getDOOCSParameter(parameter);
        if(ret != null){
            return ret;

        }
        // null means no owner answered. getDOOCSXmlStructure treats that as nothing to write.
        return null;
    }    
}
