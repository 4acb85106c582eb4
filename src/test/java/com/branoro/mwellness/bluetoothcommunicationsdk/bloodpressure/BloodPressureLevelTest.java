/*
 * Checks that setBloodPressureLevel fills level, levelName and adverCode from high and low alone,
 * taking the higher of the systolic and diastolic bands: 115/95 reaches level 2 by its diastolic,
 * 185/75 level 4 by its systolic.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure;

import static org.junit.Assert.assertEquals;

import com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure.bean.BloodPressureBean;

import org.junit.Test;

public class BloodPressureLevelTest {

    private static void assertLevel(int high, int low, int level, String levelName, int adverCode) {
        BloodPressureBean bean = new BloodPressureBean();
        bean.high = high;
        bean.low = low;
        BloodPressureManager.setBloodPressureLevel(bean);
        assertEquals(high + "/" + low, level + " " + levelName + " " + adverCode,
                bean.level + " " + bean.levelName + " " + bean.adverCode);
    }

    @Test
    public void theHigherOfTheSystolicAndDiastolicBandsGivesTheLevel() {
        assertLevel(119, 79, 0, "血压正常", 6);
        assertLevel(120, 80, 1, "正常高值", 7);
        assertLevel(115, 95, 2, "1级高血压(轻度)", 8);
        assertLevel(145, 90, 2, "1级高血压(轻度)", 8);
        assertLevel(165, 100, 3, "2级高血压(中度)", 9);
        assertLevel(185, 75, 4, "3级高血压(重度)", 10);
        assertLevel(130, 110, 4, "3级高血压(重度)", 10);
    }

    @Test
    public void isolatedSystolicUpToLevelTwoThenLowSystolicOverridesAll() {
        // 150/85 keeps level 2 but gets adverCode 11 and its own name; at 165/85 the plain level 3
        // wins, and a systolic of 85 gives level 0 with code 15 even over a diastolic of 105.
        assertLevel(150, 85, 2, "单纯收缩期高血压", 11);
        assertLevel(130, 85, 1, "正常高值", 7);
        assertLevel(165, 85, 3, "2级高血压(中度)", 9);
        assertLevel(85, 105, 0, "血压正常", 15);
    }
}
