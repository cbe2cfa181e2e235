/*
 * A plot of values along locations: its channels' addresses have a "*" pattern in the location
 * part, and x counts the locations.
 */
package CyvoTec;

public class CyvoTecLocation extends CyvoTec_2 {

    public CyvoTecLocation() {
        super(PlotType.PLOTLOCATION);
    }
}
