package com.brilazo.echevarne;

/**
 * Whether MainActivity is in front. MainActivity sets it; the location service and the position
 * receiver read it.
 */
public class VisibilityManager {

	/**
	 * It is volatile so that a read on another thread sees the latest value set.
	 */
	private static volatile boolean isVisible = false;

	public static void setIsVisible(boolean visible) {
		isVisible = visible;
	}

	public static boolean getIsVisible() {
		return isVisible;
	}
}
