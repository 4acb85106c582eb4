/*
 * Converts weights between grams, kilograms, jin and pounds according to the public WeightUnitCode
 * field of a lazily created singleton. Code 0 means kilograms, 1 means jin, and any other value
 * takes the third branch (pounds). Gram readings go through getWeightValue or changeCurrentValueG,
 * changeCurrentValueKG scales a kilogram string for display, and getKiloValue turns a displayed
 * value back into kilograms.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk.frame.comman;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class WeightUnitUtils {
	
	public static WeightUnitUtils instance;
	public int WeightUnitCode = 0;
	public static WeightUnitUtils getInstance(){
		if (instance==null) {
			instance = new WeightUnitUtils();
		}
		return instance;
	}
	public String getWeightUnitValue(int WeightUnitCode){
		if (WeightUnitCode==0) {
			return "公斤";
		}else if (WeightUnitCode==1) {
			return "斤";
		}else{
			return "磅";
		}
		
	}
	
	public String getWeightUnitValue(){
		if (WeightUnitCode==0) {
			return "公斤";
		}else if (WeightUnitCode==1) {
			return "斤";
		}else{
			return "磅";
		}
		
	}
	
	public double getWeightValue(double weightValue){
		if (WeightUnitCode==0) {
			return gram2kilo(weightValue);
		}else if (WeightUnitCode==1) {
			return gram2jin(weightValue);
		}else{
			return gram2pound(weightValue);
		}
	}
	
	/**
	 * 克转公斤
	 * @param value
	 * @return
	 */
	public double gram2kilo(double value){
		return value*0.001;
	}
	/**
	 * 克转斤
	 * @param value
	 * @return
	 */
	public double gram2jin(double value){
		// 1 jin is 500 g, so grams are multiplied by 0.002; e.g. 60000 g gives 120.
		return value*0.002;
	}
	
	/**
	 * 克转磅
	 * @param value
	 * @return
	 */
	public double gram2pound(double value){
		return value*0.0022046;
	}
	
	/**
	 * 转公斤
	 * @param weightVal
	 * @return
	 */
	public double getKiloValue(double weightVal){
		if (WeightUnitCode==0) {
			return weightVal;
		}else if (WeightUnitCode==1) {
			// Reverses the display factors; e.g. 120 jin gives 60 kg, and 132.276 lb gives 60 kg.
			return weightVal/2;
		}else{
			return weightVal/2.2046;
		}
	}
	
	/**
	 * Always prints at least one integer digit and exactly one decimal, rounds half-even by
	 * default, and uses the default locale's decimal separator.
	 */
	DecimalFormat df = new DecimalFormat("##0.0");
	/**
	 * 当前显示以什么单位显示
	 * 
	 * 0是公斤，1是斤 ，2是磅
	 * 
	 * @param currentValue
	 * @return
	 */
	public String changeCurrentValueKG(String currentValue) {
		double se = 0;
		if (WeightUnitCode == 0) {
			se = Double.valueOf(currentValue);
		} else if (WeightUnitCode == 1) {
			// The input is kilograms and must parse as a double, or NumberFormatException is
			// thrown; e.g. "60" becomes "120.0" in jin, or "132.3" in pounds (60 × 2.2046 =
			// 132.276).
			se = Double.valueOf(currentValue) * 2;
		} else {
			se = Double.valueOf(currentValue) * 2.2046;
		}
		// 把数据转成一个字符串
		return df.format(se);
	}
	public double changeCurrentValueG(double currentValue) {
		double se = 0;
		if (WeightUnitCode == 0) {
			se = currentValue / 1000;
		} else if (WeightUnitCode == 1) {
			se = currentValue / 1000 * 2;
		} else {
			se = currentValue / 1000 * 2.2046;
		}
		// 保留一位小数
		return Double.parseDouble(new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(se));
	}

	public double changeKG2G(double currentValue) {
		return currentValue * 1000;
	}
	/**
	 * 斤转公斤
	 * @param currentValue
	 * @return
	 */
	public double changeJIN2KG(double currentValue) {
		return currentValue / 2;
	}
	/**
	 * 磅转公斤
	 * @param currentValue
	 * @return
	 */
	public double changeBL2KG(double currentValue) {
		return currentValue * 0.4536;
	}

	/**
	 * Converts a value given in oldValueCode's unit into the current unit; e.g. old code 2 with
	 * "100" and current code 0 gives 45.36, which is formatted as "45.4".
	 */
	public String changeCurrentValue(int oldValueCode, String currentValue) {
		double se = 0;
		if (oldValueCode == 0) {
			if (WeightUnitCode == 0) {
				se = Double.valueOf(currentValue);
			} else if (WeightUnitCode == 1) {
				se = Double.valueOf(currentValue) * 2;
			} else {
				se = Double.valueOf(currentValue) * 2.205;
			}
		} else if (oldValueCode == 1) {
			if (WeightUnitCode == 0) {
				se = Double.valueOf(currentValue) * 0.5;
			} else if (WeightUnitCode == 1) {
				se = Double.valueOf(currentValue);
			} else {
				se = Double.valueOf(currentValue) * 1.1023;
			}
		} else {
			if (WeightUnitCode == 0) {
				se = Double.valueOf(currentValue) * 0.4536;
			} else if (WeightUnitCode == 1) {
				se = Double.valueOf(currentValue) * 0.9072;
			} else {
				se = Double.valueOf(currentValue);
			}
		}
		// 把数据转成一个字符串
		return df.format(se);
	}
}
