/*
 * Presents WeightBlueToothManager under a scale-level name that takes an IWeightManager listener;
 * neither type adds behaviour.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.weight;

import android.content.Context;

/**
 * 体脂秤管理类
 */

public class WeightManager extends WeightBlueToothManager {

    public WeightManager(Context context, IWeightManager _iWeightManager) {
        super(context, _iWeightManager);
    }

    public interface IWeightManager extends WeightBlueToothManager.IWeightBlueToothManager {

    }
}
