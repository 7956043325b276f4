/* Stand-in for Create: Electroenergetics, which cannot be had here: only what WWPG calls, written from its callers. */
package com.george_vi.electroenergetics.foundation;

import java.util.Locale;

import net.createmod.catnip.lang.LangBuilder;

/** CEE's texts: readings with two decimals and their unit. */
public final class CEELang {
    private static final String ID = "electroenergetics";

    private CEELang() {}

    public static LangBuilder formatVoltage(double volts) { return reading(volts, "V"); }

    public static LangBuilder formatAmperage(double amperes) { return reading(amperes, "A"); }

    private static LangBuilder reading(double value, String unit) {
        return new LangBuilder(ID).text(String.format(Locale.ROOT, "%.2f%s", value, unit));
    }
}
