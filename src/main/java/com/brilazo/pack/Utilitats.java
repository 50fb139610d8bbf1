package com.brilazo.pack;

import java.io.File;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

/**
 * Helpers shared by the activity and the background loader: network check, enabling or disabling
 * a whole view tree, and emptying the cache folder.
 */
public class Utilitats {

	/**
	 * True when the device has a connected network.
	 */
	public boolean getConnexio(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no network at all. A network that is only
		// connecting counts as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Enables or disables every view inside the group, at any depth.
	 */
	public void disableEnableControls(boolean enable, ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			// Each child is set before its own children. The group passed in is itself left
			// unchanged.
			child.setEnabled(enable);
			if (child instanceof ViewGroup) {
				disableEnableControls(enable, (ViewGroup) child);
			}
		}
	}

	/**
	 * Deletes everything inside the app's cache folder, such as the image loader's files.
	 */
	public void trimCache(Context context) {
		File dir = context.getCacheDir();
		// The cache folder itself stays, and only its contents are removed.
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			for (File child : children) {
				deleteDir(child);
			}
		}
	}

	private void deleteDir(File file) {
		// A folder is emptied first, because a folder is deleted only once it has no children.
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteDir(child);
			}
		}
		// A failed delete is ignored, and the file simply stays.
		file.delete();
	}
}
