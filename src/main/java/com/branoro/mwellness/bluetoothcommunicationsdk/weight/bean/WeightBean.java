package com.branoro.mwellness.bluetoothcommunicationsdk.weight.bean;

/**
 * 体重bo
 */

public class WeightBean {

    //bpm
    public int bpm;

    //脉压
    public int low;

    //血压
    public int high;

    //等级
    public String levelName = "未测量";

    /**
     * Defaults to 0 until set, as levelName defaults to "未测量".
     */
    public int adverCode = 0;

    //日期
    public String date;

    //时间
    public String time;
}
