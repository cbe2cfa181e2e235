/*
 * A spectrum or array found at an address of an XY plot. It is read and drawn as a spectrum,
 * always at full length: no ranged requests, as the XY plot's x range need not be the samples'.
 */
package CyvoTec;

public class DOOCSDataContainerSpectXY extends DOOCSDataContainerSpect {

    public DOOCSDataContainerSpectXY(DOOCSChannel ch) {
        super(ch);
    }
}
