/*
 * Background location service with no binding. On create, it enables the
 * ActualizadorPosicionEchevarne receiver, picks a location provider, broadcasts the last known fix
 * and then requests updates every 30 seconds, sending each one only within this app's package. On
 * destroy, it removes the updates and disables the receiver again. Fixes are only broadcast while
 * VisibilityManager reports the app visible; an update that arrives while it is not visible stops
 * the service, as does any exception during setup.
 */
package com.brilazo.gpsechevarne;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.brilazo.echevarne.VisibilityManager;

public class Localizador extends Service {
	  private static final String ACTION = "com.brilazo.gpsechevarne.localizador";
	  private LocationListener locListener;
	  private LocationManager locManager;
	  private String best;
	  Location loc = null;

	  @Override
	  public IBinder onBind(Intent intent) {
	    return null;
	  }

	  public void onCreate() {
	    super.onCreate();

	    // activando Receiver
	    ComponentName component = new ComponentName(this, ActualizadorPosicionEchevarne.class);

	    // Only an explicitly DISABLED state is switched on; the default state declared for the
	    // receiver is left as it is.
	    int status = getPackageManager().getComponentEnabledSetting(component);
	    if (status != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
	      if (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
	        getPackageManager().setComponentEnabledSetting(component,
	            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
	            PackageManager.DONT_KILL_APP);
	      }
	    }

	    locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	    if (locManager != null) {
	      comenzarLocalizacion();
	    } else {
	      // Without a LocationManager there is nothing to track, so the service ends at once.
	      stopSelf();
	    }
	  }

	  public void onDestroy() {
	    super.onDestroy();

	    // locListener stays null when no provider was found or setup threw an exception, hence the
	    // check.
	    if (locManager != null && locListener != null) {
	      locManager.removeUpdates(locListener);
	    }

	    // desactivando Receiver
	    ComponentName component = new ComponentName(this, ActualizadorPosicionEchevarne.class);

	    int status = getPackageManager().getComponentEnabledSetting(component);
	    // Disabling the receiver means position broadcasts are no longer delivered once the
	    // service has ended.
	    if (status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
	      getPackageManager().setComponentEnabledSetting(component,
	          PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
	          PackageManager.DONT_KILL_APP);
	    }
	  }
	  
	  private void comenzarLocalizacion() {
	    try {
	      // Provider fallback order: first a low-power coarse provider, even if disabled; if it is
	      // missing or disabled, the best enabled fine provider; if that still fails, any fine
	      // provider. For example, a disabled coarse provider leads to calcBestProvider with
	      // enabledOnly set to true.
	      getProveidorWifi();
	      if (best == null || TextUtils.isEmpty(best)) {
	          calcBestProvider();
	      } else {
	        if (!locManager.isProviderEnabled(best)) {
	            calcBestProvider();
	        }
	      }
	      // The last fallback passes false, so best may still name a disabled provider.
	      if (best == null || TextUtils.isEmpty(best)) {
	          getProveidorGPS();
	      } else {
	        if (!locManager.isProviderEnabled(best)) {
	            getProveidorGPS();
	        }
	      }

	      // ---El parametro milisegundos determina la frecuencia de las actualizaciones
	      if (best != null && !TextUtils.isEmpty(best)) {
	    	  
	    	  // The last known fix is broadcast at once, so the receiver gets a position before
	    	  // the first 30-second update.
	    	  loc = locManager.getLastKnownLocation(best);
	    	  
	    	  if (loc != null && VisibilityManager.getIsVisible() ) {
	    		  Double latitud  = loc.getLatitude();
	    		  Double longitud = loc.getLongitude();
	    		  Float accuracy = loc.getAccuracy();

	    		  Intent intent = new Intent(ACTION);
	    		  // setPackage limits delivery to receivers inside this app.
	    		  intent.setPackage(getPackageName());
	    		  intent.putExtra("latitud", latitud);
	    		  intent.putExtra("longitud", longitud);
	    		  intent.putExtra("ac", accuracy);
	    		  sendBroadcast(intent);
	    	  }

	        locListener = new LocationListener() {

	          // ---llamado cuando la ubicacion cambia---
	          public void onLocationChanged(Location location) {
	        	  
	              // An update arriving while the app is not visible stops the service, and
	              // onDestroy then removes this listener.
	              if ( VisibilityManager.getIsVisible() ) {
	            	  
	            	  loc = location;
	            	  
	            	  Double latitud  = location.getLatitude();
	            	  Double longitud = location.getLongitude();
	            	  Float accuracy = location.getAccuracy();

	            	  Intent intent = new Intent(ACTION);
	            	  intent.setPackage(getPackageName());
	            	  intent.putExtra("latitud", latitud);
	            	  intent.putExtra("longitud", longitud);
	            	  intent.putExtra("ac", accuracy);
	            	  sendBroadcast(intent);

	              } else {
	                stopSelf();
	              }
	          }
	          
	          public void onProviderDisabled(String provider) {
	          }

	          public void onProviderEnabled(String provider) {
	          }

	          public void onStatusChanged(String provider, int status, Bundle extras) {
	            Log.i("", "Provider Status: " + status);
	          }
	        };

	        // ---updates de la ubicacion cada 30 segundos---
	        locManager.requestLocationUpdates(best, 30000, 0, locListener);
	      }

	    } catch (IllegalArgumentException e) {
	      stopSelf();
	    } catch (Exception e) {
	      stopSelf();
	    }
	  }


	  private void calcBestProvider() {
	    Criteria criteria = new Criteria();
	    criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    criteria.setAltitudeRequired(false);
	    criteria.setBearingRequired(false);
	    criteria.setCostAllowed(true);
	    // true restricts the choice to enabled providers; a null result is handled by the next
	    // fallback.
	    best = locManager.getBestProvider(criteria, true);
	  }

	  private void getProveidorWifi() {
	    Criteria crit = new Criteria();
	    crit.setPowerRequirement(Criteria.POWER_LOW);
	    crit.setAccuracy(Criteria.ACCURACY_COARSE);
	    // false lets a disabled provider be chosen, which is why comenzarLocalizacion checks
	    // isProviderEnabled afterwards.
	    best = locManager.getBestProvider(crit, false);
	  }

	  private void getProveidorGPS() {
	    Criteria crit = new Criteria();
	    crit.setAccuracy(Criteria.ACCURACY_FINE);
	    best = locManager.getBestProvider(crit, false);
	  }

	}
