/*
 * Grades a blood-pressure reading and exposes the grade constants, reusing the Bluetooth flow it
 * extends. The static grading method is what the parent calls for every record: it places systolic
 * and diastolic values on separate scales, keeps the worse grade, then applies two overrides that
 * can replace both grade and text.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure;

import android.content.Context;

import com.branoro.mwellness.bluetoothcommunicationsdk.bloodpressure.bean.BloodPressureBean;

public class BloodPressureManager extends BloodPressureBlueToothManager {
    public static final byte BloodPressure_level_well = 0;
    public static final byte BloodPressure_level_comman = 1;
    public static final byte BloodPressure_level_h1 = 2;
    public static final byte BloodPressure_level_h2 = 3;
    public static final byte BloodPressure_level_h3 = 4;

    /**
     * HighData repeats the systolic limits 120, 140, 160 and 180 used below, LowData the diastolic
     * limits 80, 90, 100 and 110.
     */
    public static final float[] BloodPressure_HighData = {0, 120, 140, 160, 180, 200};
    public static final float[] BloodPressure_LowData = {0, 80, 90, 100, 110, 200};
    public static final float[] BloodPressure_BPMData = {0, 60, 100, 200};

    public interface IBloodPressure extends IBloodPressureBlueToothManager {
    }

    private IBloodPressure iBloodPressure;


    public BloodPressureManager(Context context, IBloodPressure _iBloodPressure) {
        super(context, _iBloodPressure);
        iBloodPressure = _iBloodPressure;
    }

    public static final byte BloodPressure_level_h4 = 2;
    public static final byte BloodPressure_level_h5 = 5;

    /**
     * Static and synchronized, so concurrent calls lock on the class; the bean's level, levelName
     * and adverCode are all rewritten.
     */
    public static final synchronized void setBloodPressureLevel(BloodPressureBean bloodPressureBean) {
        byte highLevel = BloodPressure_level_well;

        if (bloodPressureBean.high < 120) {
            highLevel = BloodPressure_level_well;
        } else if (bloodPressureBean.high >= 120 && bloodPressureBean.high < 140) {
            highLevel = BloodPressure_level_comman;
        } else if (bloodPressureBean.high >= 140 && bloodPressureBean.high < 160) {
            highLevel = BloodPressure_level_h1;
        } else if (bloodPressureBean.high >= 160 && bloodPressureBean.high < 180) {
            highLevel = BloodPressure_level_h2;
        } else if (bloodPressureBean.high >= 180) {
            highLevel = BloodPressure_level_h3;
        }
        byte lowLevel = BloodPressure_level_well;

        if (bloodPressureBean.low < 80) {
            lowLevel = BloodPressure_level_well;
        } else if (bloodPressureBean.low >= 80 && bloodPressureBean.low < 90) {
            lowLevel = BloodPressure_level_comman;
        } else if (bloodPressureBean.low >= 90 && bloodPressureBean.low < 100) {
            lowLevel = BloodPressure_level_h1;
        } else if (bloodPressureBean.low >= 100 && bloodPressureBean.low < 110) {
            lowLevel = BloodPressure_level_h2;
        } else if (bloodPressureBean.low >= 110) {
            lowLevel = BloodPressure_level_h3;
        }
        // The higher grade wins; ties keep the diastolic grade, which is the same value.
        if (highLevel > lowLevel) {
            bloodPressureBean.level = highLevel;
        } else {
            bloodPressureBean.level = lowLevel;
        }

        if (bloodPressureBean.level == BloodPressure_level_well) {
            bloodPressureBean.adverCode = 6;
            bloodPressureBean.levelName = "血压正常";
        } else if (bloodPressureBean.level == BloodPressure_level_comman) {
            bloodPressureBean.levelName = "正常高值";
            bloodPressureBean.adverCode = 7;
        } else if (bloodPressureBean.level == BloodPressure_level_h1) {
            bloodPressureBean.levelName = "1级高血压(轻度)";
            bloodPressureBean.adverCode = 8;
        } else if (bloodPressureBean.level == BloodPressure_level_h2) {
            bloodPressureBean.levelName = "2级高血压(中度)";
            bloodPressureBean.adverCode = 9;
        } else if (bloodPressureBean.level == BloodPressure_level_h3) {
            bloodPressureBean.levelName = "3级高血压(重度)";
            bloodPressureBean.adverCode = 10;
        }
        // Isolated systolic override: 150/85 first grades as level 2 with code 8, then matches
        // here and ends as level 2 with code 11; a level above 2 never matches.
        if (bloodPressureBean.level <= BloodPressure_level_h1 && bloodPressureBean.high >= 140
                && bloodPressureBean.low < 90) {
            bloodPressureBean.level = BloodPressure_level_h1;
            bloodPressureBean.levelName = "单纯收缩期高血压";
            bloodPressureBean.adverCode = 11;
        }

        // Runs last, so a systolic value under 90 forces normal with code 15 whatever the
        // diastolic value, e.g. 85/100 drops from level 3 to 0.
        if (bloodPressureBean.high < 90) {
            bloodPressureBean.level = BloodPressure_level_well;
            bloodPressureBean.levelName = "血压正常";
            bloodPressureBean.adverCode = 15;
        }

    }


}
