/*
 * Stand-in for the start-up factory of the second control system's client: it hands out the
 * one initializer, through which the program only switches the rich-client mode.
 */
package de.desy.tine.startup;

public class TInitializerFactory {

    private static final TInitializerFactory instance = new TInitializerFactory();
    private final TInitializer initializer = new TInitializer();

    public static TInitializerFactory getInstance() {
        return instance;
    }

    public TInitializer getInitializer() {
        return initializer;
    }
}
