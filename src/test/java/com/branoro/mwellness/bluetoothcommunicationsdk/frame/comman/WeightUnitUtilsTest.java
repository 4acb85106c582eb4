/*
 * Checks WeightUnitUtils for the codes in WeightUnitCode: 0 keeps kilograms, 1 doubles the value
 * and 2 multiplies it by about 2.205.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.comman;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class WeightUnitUtilsTest {

    private WeightUnitUtils unit(int code) {
        WeightUnitUtils utils = new WeightUnitUtils();
        utils.WeightUnitCode = code;
        return utils;
    }

    @Test
    public void kilogramsShowInTheCurrentUnit() {
        assertEquals("60.0", unit(0).changeCurrentValueKG("60"));
        assertEquals("120.0", unit(1).changeCurrentValueKG("60"));
        assertEquals("132.3", unit(2).changeCurrentValueKG("60"));
        assertEquals(132.3, unit(2).changeCurrentValueG(60000), 0);
        assertEquals(120.0, unit(1).changeCurrentValueG(60000), 0);
        Locale locale = Locale.getDefault();
        // The German default locale writes decimal commas; the result still equals 132.3, so the
        // conversion does not depend on the locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(132.3, unit(2).changeCurrentValueG(60000), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void gramsAndOtherUnitsConvert() {
        assertEquals(65.0, unit(0).getWeightValue(65000), 1e-9);
        assertEquals(130.0, unit(1).getWeightValue(65000), 1e-9);
        // 65000 g gives 65 kg, 130 in code 1 and 143.299 in code 2, which is 65 × 2.2046;
        // getKiloValue turns both back into 65.
        assertEquals(143.299, unit(2).getWeightValue(65000), 1e-9);
        assertEquals(65.0, unit(1).getKiloValue(130), 1e-9);
        assertEquals(65.0, unit(2).getKiloValue(143.299), 1e-9);
        // changeCurrentValue turns a value in the given code into the current unit: 60 in code 2
        // is 27.2 kg, and 60 in code 1, that is 30 kg, is 66.1 in code 2.
        assertEquals("60.0", unit(0).changeCurrentValue(1, "120"));
        assertEquals("27.2", unit(0).changeCurrentValue(2, "60"));
        assertEquals("66.1", unit(2).changeCurrentValue(1, "60"));
    }
}
