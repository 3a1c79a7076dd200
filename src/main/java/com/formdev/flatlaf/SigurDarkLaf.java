package com.formdev.flatlaf;

/**
 * The program's dark look and feel (see view/Theme): FlatLaf's dark theme under the program's own
 * class, so that defaults for it can be added in a properties file of the same name.
 */
public class SigurDarkLaf extends FlatDarkLaf {
    /**
     * getName returns this constant instead of the name of FlatLaf's own dark theme.
     */
    public static final String NAME = "Dark";

    @Override
    public String getName() {
        return NAME;
    }
}
