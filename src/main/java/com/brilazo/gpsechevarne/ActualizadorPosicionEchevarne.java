/*
 * Receives the position broadcasts sent by Localizador and, only while VisibilityManager reports
 * the app visible, stores the latitude, longitude and accuracy as strings in the private
 * preferences file "MisPreferenciasEchevarne". Each new broadcast overwrites the previous values.
 */
package com.brilazo.gpsechevarne;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brilazo.echevarne.VisibilityManager;

public class ActualizadorPosicionEchevarne extends BroadcastReceiver {

	  SharedPreferences prefs;
	  
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    
	    if ("com.brilazo.gpsechevarne.localizador".equals(action)) {
	      
	      if ( VisibilityManager.getIsVisible() ) {
	    	  
	    	  // A missing extra defaults to 0, so it would be stored as "0.0".
	    	  Double latitud  = intent.getDoubleExtra("latitud", 0);
	    	  Double longitud = intent.getDoubleExtra("longitud", 0);
	    	  Float accuracy = intent.getFloatExtra("ac", 0);

	    	  prefs = context.getSharedPreferences("MisPreferenciasEchevarne", Context.MODE_PRIVATE);
	    	  // Recuperamos el editor de las preferencias
	          SharedPreferences.Editor editor = prefs.edit();
	            
	          // Almacenamos el String
	          editor.putString("Latitud", "" + latitud);
	          editor.putString("Longitud", "" + longitud);
	          editor.putString("Accuracy", "" + accuracy);
	          // commit writes synchronously, so the values are on disk before onReceive returns.
	          editor.commit();

	      }
	    }
	  }

	}
