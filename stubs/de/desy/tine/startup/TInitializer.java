/*
 * Stand-in for the second control system client's initializer: it only keeps the rich-client
 * flag.
 */
package de.desy.tine.startup;

public class TInitializer {

    private boolean richClient = true;

    public void setRichClient(boolean richClient) {
        this.richClient = richClient;
    }
}
