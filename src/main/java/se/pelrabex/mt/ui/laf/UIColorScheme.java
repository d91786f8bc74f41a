package se.pelrabex.mt.ui.laf;

import java.awt.Color;

public final class UIColorScheme {

    public static final Color PELRABEX_GREEN_LIGHT = new Color(178, 222, 170);
    public static final Color PELRABEX_ORANGE_LIGHT = new Color(252, 206, 140);
    public static final Color PELRABEX_RED = new Color(226, 92, 84);
    public static final Color PELRABEX_GRAY_LIGHT = new Color(170, 170, 170);

    private UIColorScheme() {
    }
}
