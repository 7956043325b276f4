/*
 * Checks that CEE's voltage and amperage formatters answer the unavailable key for NaN and for
 * either infinity, while a finite reading keeps CEE's own two-decimal format.
 */
package org.zalmeren.wwpg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.george_vi.electroenergetics.foundation.CEELang;

import org.junit.jupiter.api.Test;

/** Job T5, first part: a non-finite CEE reading shows as unavailable (through the applied mixin). */
class ReadingAvailabilityTest {
    @Test
    void nonFiniteReadingsAreUnavailable() {
        // NaN and both infinities are covered, and they are spread across both formatters.
        assertEquals("wwpg.reading.unavailable", CEELang.formatVoltage(Double.NaN).string());
        assertEquals("wwpg.reading.unavailable", CEELang.formatVoltage(Double.NEGATIVE_INFINITY).string());
        assertEquals("wwpg.reading.unavailable", CEELang.formatAmperage(Double.POSITIVE_INFINITY).string());
        // A finite reading keeps CEE's own format.
        assertEquals("12.50V", CEELang.formatVoltage(12.5).string());
    }
}
