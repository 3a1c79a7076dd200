package com.formdev.flatlaf;

/**
 * The program's light look and feel (see view/Theme): FlatLaf's light theme under the program's
 * own class, so that defaults for it can be added in a properties file of the same name.
 */
public class SigurLightLaf extends FlatLightLaf {
    /**
     * getName returns this constant instead of the name of FlatLaf's own light theme.
     */
    public static final String NAME = "Light";

    @Override
    public String getName() {
        return NAME;
    }
}
