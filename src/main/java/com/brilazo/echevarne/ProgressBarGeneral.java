package com.brilazo.echevarne;

import android.util.Log;

/**
 * Static counter shared across the whole process; it is never lowered below zero, so extra
 * decrements are ignored.
 */
public class ProgressBarGeneral {
	
	/**
	 * How many background loads are showing the shared progress bar.
	 */
	static int visible = 0;
	
	public static void incrementVisible(){
		visible++;
		Log.v("ProgressBarGeneral","incrementVisible visible= "+visible);
	}
	
	public static int decrementVisible(){
		if(visible>0){
			visible--;
		}
		Log.v("ProgressBarGeneral","decrementVisible visible= "+visible);
		return visible;
	}
}
