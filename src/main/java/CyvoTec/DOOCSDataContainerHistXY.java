/*
 * A scalar address (or a file of time/value lines) on an XY plot: shown as its history, read
 * from ".HIST" when the address has one, else gathered from its values as they come.
 */
package CyvoTec;

public class DOOCSDataContainerHistXY extends DOOCSDataContainerHist {

    public DOOCSDataContainerHistXY(DOOCSChannel ch) {
        super(ch);
    }
}
