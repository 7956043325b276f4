/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.client;

import com.george_vi.electroenergetics.foundation.CEELang;

/** The reading a held meter shows on screen; nothing is drawn here. NaN shows as unavailable. */
public class ElectricPropertiesOverlay {
    public static final ElectricPropertiesOverlay INSTANCE = new ElectricPropertiesOverlay();
    private volatile float ammeter = Float.NaN;

    public void setAmmeter(float amperes) { ammeter = amperes; }

    public float getAmmeter() { return ammeter; }

    /** The text shown for the ammeter. */
    public String ammeterText() { return CEELang.formatAmperage(ammeter).string(); }
}
