/*
 * Shows the laboratories nearest to the user as a scrollable list of detail rows plus a map marker
 * for one chosen laboratory. onCreate picks the display language, then either takes a laboratory
 * list passed in the launching intent or, after a 500 ms delay, starts InitTaskSoap to load one.
 * The task fetches locations over SOAP on a background thread, fills each one's details from a
 * JSON URL and flags it correct or not, then on the UI thread keeps the correct entries, sorts
 * them by distance and builds the rows. listLocationtemp and errorConection are written by the
 * background work and read afterwards in onPostExecute, so their values are only meaningful once
 * the task has finished. Tapping a row's phone text dials it, its map link moves the marker, and
 * tapping the marker's info window opens a route in Google Maps.
 */
package com.brilazo.echevarne;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brilazo.llistes.ListLaboratorios;
import com.brilazo.pack.DetailsLocation;
import com.brilazo.pack.SoapManager;
import com.brilazo.parsers.HandlerListLocationsParser;
import com.brilazo.parsers.JsonLocalizationParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Activity, despite its name, that hosts the map fragment and lists laboratories sorted by
 * straight-line distance from the position saved in preferences.
 */
public class Fragment_LaboratorioCercano2 extends
		FragmentActivity implements GoogleMap.OnInfoWindowClickListener {
	
	RelativeLayout relMapa;
	TextView titPoblacion;
	ImageView googleUpView;
	LinearLayout layoutInflate;
	View googleView;
	GoogleMap googleMap;
	ProgressDialog mProgressDialog;
	SharedPreferences prefsEchevarne;
	Context context;
	/**
	 * User position read from the "Latitud"/"Longitud" preferences; it stays 0.0 until onCreate
	 * finds a map, and it is the origin for every distance and for the Maps route.
	 */
	Double myLatitud = 0.0;
	Double myLongitud = 0.0;
	private boolean isLocated = false;
	/**
	 * listLocation holds the rows actually shown, sorted nearest first; listLocationtemp holds the
	 * unfiltered input, from the intent extras or from the SOAP load.
	 */
	List<DetailsLocation> listLocation = new ArrayList<DetailsLocation>();
	List<DetailsLocation> listLocationtemp = new ArrayList<DetailsLocation>();

	ScrollView scroll;
	private int idPulsat = -1;
	/**
	 * 0 selects the Spanish (_es) fields and 1 the Catalan (_ca) fields everywhere below.
	 */
	int idioma = 0;
	Typeface tipoBold, tipoNormal, tipoBoldNeto;
	protected InitTaskSoap soapTask;
	SoapManager soapManager = new SoapManager();
	RelativeLayout relGeneral;
	/**
	 * Set on the background thread by initSoapConection and read by onPostExecute to choose
	 * between the list and an error alert.
	 */
	private boolean errorConection = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_laboratorioscercano2);
		// Analytics failures are swallowed so the screen still opens.
		try {
			Tracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.set("&cd", "Laboratorios cercanos");
			easyTracker.send(MapBuilder.createAppView().build());
		} catch (Exception e) {
		}
		
		context = this;
		prefsEchevarne = getSharedPreferences("MisPreferenciasEchevarne", Context.MODE_PRIVATE);
		// A stored "CAS" gives 0 and "CT" gives 1; with no stored choice the device locale
		// decides, so "ca_ES" gives 1 and anything else, such as "es_ES", gives 0.
		if (prefsEchevarne.getString("Idioma", "").compareTo("CAS")==0)
			idioma = 0;
		else if (prefsEchevarne.getString("Idioma", "").compareTo("CT")==0)
			idioma = 1;
		else {
			Locale loc = Locale.getDefault();
			if (loc.toString().compareTo("ca_ES")==0)
				idioma = 1;
			else
				idioma = 0;
		}
		// A caller may pass a ready-made list under "laboratoris", which skips the network load.
		Bundle extras = getIntent().getExtras();		
		if (extras != null) {
			ListLaboratorios list = new ListLaboratorios();
			list = (ListLaboratorios) (extras.getSerializable("laboratoris"));
			if (list!=null)
				listLocationtemp = list.getLlistat();
		}		
		Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.map);
		
		SupportMapFragment supportmapfragment = (SupportMapFragment) fragment;

		// Without the map fragment nothing else is set up, and no list or alert is shown.
		if (supportmapfragment != null){			
			tipoBold =  Typeface.createFromAsset(getAssets(), "fonts/Helvetica-Bold.ttf");
			tipoNormal =  Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
			tipoBoldNeto =  Typeface.createFromAsset(getAssets(), "fonts/NETTOOTB.TTF");
			TextView textHeather = (TextView) findViewById(R.id.tituloact);
			textHeather.setTypeface(tipoBoldNeto);
			googleMap = supportmapfragment.getMap();
			googleView = supportmapfragment.getView();
			googleUpView = (ImageView) findViewById(R.id.transparent_image);
			
			googleUpView.setVisibility(View.INVISIBLE);
			if (googleMap!=null){
				scroll = (ScrollView) findViewById(R.id.scrollmap);
				
				googleMap.setOnInfoWindowClickListener(this);
				// With no saved position the defaults give 0.0,0.0, so all distances are measured
				// from that point.
				myLatitud = Double.parseDouble(prefsEchevarne.getString("Latitud", "0.0"));
				myLongitud = Double.parseDouble(prefsEchevarne.getString("Longitud", "0.0"));
				layoutInflate = (LinearLayout) findViewById(R.id.layoutinflater);
				// Preloaded path: each passed laboratory gets its distance, the list is sorted
				// ascending and the map centres on the first entry.
				if (listLocationtemp!=null && listLocationtemp.size()>0){
					for (DetailsLocation det : listLocationtemp){
						det.setDistance(getDistance(det));
						listLocation.add(det);
					}
					Collections.sort(listLocation, new CustomComparator());
					initMapAndLayouts();
					positionElementInMap(listLocation.get(0));
				}
				else{
					// From Honeycomb on, plain execute() runs tasks one at a time on a shared
					// serial executor, so the thread pool is requested explicitly there.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@SuppressLint("NewApi")
						public void run() {
							soapTask = new InitTaskSoap();							
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								soapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
							else
								soapTask.execute(context);
						}
					}, 500);
				}
			}
			else{			
				// A fragment without a map gets only this alert.
				callAlert(getString(R.string.echevarne_mapa_error));
			}
		}		
	}
	/**
	 * Runs on the task's background thread. It calls the "GetLocations" SOAP method with no
	 * parameters and parses the reply with SAX; any parse exception sets errorConection. Then it
	 * makes one sequential JSON request per location to complete its fields.
	 */
	private void initSoapConection() {
		errorConection = false;
		HashMap<String, String> params = new HashMap<String, String>();
		String response = soapManager.initConection(this, "GetLocations", "pRequest", params, 0, 10000);
		// A null or empty reply leaves errorConection false and listLocationtemp unchanged, so
		// onPostExecute then decides from whatever list is already held.
		if (response!=null && !TextUtils.isEmpty(response)){
			HandlerListLocationsParser locationsParser = null;
			try{
				SAXParserFactory spf = SAXParserFactory.newInstance();
	            SAXParser sp = spf.newSAXParser();
	            XMLReader xr = sp.getXMLReader();
	            locationsParser = new HandlerListLocationsParser();
	            xr.setContentHandler(locationsParser);
	            InputSource inputSource = new InputSource();
	            inputSource.setEncoding("UTF-8");
	            inputSource.setCharacterStream(new StringReader( response ));
	            xr.parse(inputSource);
			}catch(Exception e){
				errorConection = true;
			}
			if (!errorConection){
				// Replaces any previous contents of listLocationtemp with the parsed locations.
				listLocationtemp = locationsParser.getListLocations();
				if (listLocationtemp!=null && listLocationtemp.size()>0){
					for (DetailsLocation loc : listLocationtemp){
						JsonLocalizationParser jParser = new JsonLocalizationParser();
						// Each location's URL is fetched in turn on this same thread, so load time
						// grows with the number of locations.
						JSONObject jsonResposta= jParser.getJSONFromUrl(loc.getUrl().trim());
						 if (jsonResposta!=null){
				        	 try {
				        		JSONArray resposta = jsonResposta.getJSONArray("data");
				        		if (resposta!=null){
				        			// Only the first element of the "data" array is read.
				        			JSONObject resp = resposta.getJSONObject(0);
				        			// Unparseable numbers fall back to defaults: province -1,
				        			// intrahospitalario 0 and, below, latitude and longitude 0.0.
				        			if (!resp.isNull("1n_provincias")){
				        				String codigoProvincia = resp.getString("1n_provincias");
				        				try{		        				
				        					loc.setCodicoProvincia(Integer.parseInt(codigoProvincia));
				        				}catch(NumberFormatException e){
				        					loc.setCodicoProvincia(-1);
				        				}
				        			}
				        			if (!resp.isNull("intrahospitalario")){
				        				String intra = resp.getString("intrahospitalario");
				        				try{		        				
				        					loc.setIntrahospitalario(Integer.parseInt(intra));
				        				}catch(NumberFormatException e){
				        					loc.setIntrahospitalario(0);
				        				}
				        			}
				        			if (!resp.isNull("provincia"))
				        				loc.setProvincia(resp.getString("provincia"));
				        			if (!resp.isNull("codigopostal"))
				        				loc.setCP(resp.getString("codigopostal"));
				        			if (!resp.isNull("direccion"))
				        				loc.setDireccion(resp.getString("direccion"));
				        			if (!resp.isNull("director"))
				        				loc.setDirector(resp.getString("director"));
				        			if (!resp.isNull("fax"))
				        				loc.setFax(resp.getString("fax"));
				        			if (!resp.isNull("horariodeapertura_ca"))
				        				loc.setHorario_ca(resp.getString("horariodeapertura_ca"));
				        			if (!resp.isNull("horariodeapertura_es"))
				        				loc.setHorario_es(resp.getString("horariodeapertura_es"));
			        				if (!resp.isNull("latitud")){
			        					String latitud = resp.getString("latitud");
			        					try{		        				
			        						loc.setLatitud(Double.parseDouble(latitud));
			        					}catch(NumberFormatException e){
			        						loc.setLatitud(0.0);
			        					}
			        				}
			        				if (!resp.isNull("localidad_ca"))
			        					loc.setLocalidad_ca(resp.getString("localidad_ca"));
			        				if (!resp.isNull("localidad_es"))
			        					loc.setLocalidad_es(resp.getString("localidad_es"));
			        				if (!resp.isNull("longitud")){
			        					String longitud = resp.getString("longitud");
			        					try{		        				
			        						loc.setLongitud(Double.parseDouble(longitud));
			        					}catch(NumberFormatException e){
			        						loc.setLongitud(0.0);
			        					}
			        				}
			        				if (!resp.isNull("nombre_ca"))
			        					loc.setNombreLaboratirio_ca(resp.getString("nombre_ca"));
			        				if (!resp.isNull("nombre_es"))
			        					loc.setNombreLaboratirio_es(resp.getString("nombre_es"));
			        				if (!resp.isNull("telefono"))
			        					loc.setTelefono(resp.getString("telefono"));
			        				if (!resp.isNull("web"))
			        					loc.setWeb(resp.getString("web"));
				        			// The distance is computed only after the JSON coordinates
				        			// have been stored, so it reflects them rather than any
				        			// coordinates from the SOAP reply.
				        			loc.setDistance(getDistance(loc));
				        			// A location is marked correct only when its JSON was read
				        			// without a JSONException; a null JSON result or a
				        			// JSONException marks it incorrect, and onPostExecute drops
				        			// it.
				        			loc.setCorrecte(true);
				        		}
				        	 }catch (JSONException e) {
				        		 loc.setCorrecte(false);
			        			e.printStackTrace();
			        		}
				         }
						 else loc.setCorrecte(false);
					 }
				}
			}
		}
	}

	/**
	 * Builds two Location objects and returns Location.distanceTo, the straight-line distance in
	 * metres between the saved user position and the laboratory; identical coordinates give 0.
	 */
	private double getDistance(DetailsLocation loc) {
		Location myLocation = new Location("my point");

		myLocation.setLatitude(myLatitud);

		myLocation.setLongitude(myLongitud);
        Location locationA = new Location("point A");
        locationA.setLatitude(loc.getLatitud());
        locationA.setLongitude(loc.getLongitud());
        double distance = locationA.distanceTo(myLocation);
		return distance;
	}
	/**
	 * Inflates one detail row per correct laboratory in sorted order, skipping incorrect ones; i
	 * counts only rows actually added, so the loop stops once ten have been shown.
	 */
	private void initMapAndLayouts() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(   LAYOUT_INFLATER_SERVICE );
		int i=0;
		for (DetailsLocation loc : listLocation){
			if (!loc.isCorrecte())
				continue;
			final RelativeLayout relDetalle = (RelativeLayout) layoutInflater
					.inflate(R.layout.inflate_laboratorioscercanos, null);
			// show at most 10 valid laboratories
			if (i==10)
				break;
			TextView poblacion = (TextView) relDetalle.findViewById(R.id.textpoblacion);
			poblacion.setTypeface(tipoBold);
			if (idioma==0){
				poblacion.setText(loc.getLocalidad_es().toUpperCase(Locale.getDefault()));
			}
			else{
				poblacion.setText(loc.getLocalidad_ca().toUpperCase(Locale.getDefault()));
			}
			TextView textgeneral = (TextView) relDetalle.findViewById(R.id.textgeneral);
			textgeneral.setTypeface(tipoNormal);
			// Text is built as HTML: address, then " - postcode" and, in Spanish mode, " -
			// locality", then a line break and phone (in blue), fax and web. For example, address
			// A, postcode P, locality L and phone T give "A - P - L<br/>T <font ...>T</font>".
			String text = loc.getDireccion();
			if (!TextUtils.isEmpty(loc.getCP()))		
				text = text.concat(" - " + loc.getCP());
			if (idioma==0){
				if (!TextUtils.isEmpty(loc.getLocalidad_es()))
					text = text.concat(" - " + loc.getLocalidad_es());
				else if (!TextUtils.isEmpty(loc.getLocalidad_ca()))
					text = text.concat(" - " + loc.getLocalidad_ca());
			}
			text = text.concat("<br/>");
			if (!TextUtils.isEmpty(loc.getTelefono()))
				text = text.concat("T <font color=#1579ff>" + loc.getTelefono() + "</font>"); 
			if (!TextUtils.isEmpty(loc.getFax()))
				text = text.concat(" - F " + loc.getFax()); 
			if (!TextUtils.isEmpty(loc.getWeb()))
				text = text.concat(" - Web " + loc.getWeb());
			textgeneral.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
			// The whole text block dials the number, and only when a phone is present.
			if (!TextUtils.isEmpty(loc.getTelefono())){
				textgeneral.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						callPhone(loc.getTelefono());
					}
				});
			}
			RelativeLayout relDirector = (RelativeLayout) relDetalle.findViewById(R.id.reldirector);
			RelativeLayout relHorario = (RelativeLayout) relDetalle.findViewById(R.id.relhorari);
			RelativeLayout relVerMapa = (RelativeLayout) relDetalle.findViewById(R.id.relvermapa);
			// When the director row is hidden, the hours row is re-anchored directly below the
			// general text so no gap is left.
			if (!TextUtils.isEmpty(loc.getDirector())){
				TextView textdirector = (TextView) relDetalle.findViewById(R.id.nomdirector);
				textdirector.setTypeface(tipoNormal);
				textdirector.setText(loc.getDirector());
				relDirector.setVisibility(View.VISIBLE);
			}
			else{				
				relDirector.setVisibility(View.GONE);
				RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)relHorario.getLayoutParams();
				relParams.addRule(RelativeLayout.BELOW, textgeneral.getId());	
			}
			// Hours HTML is reshaped by removing "<p>" and turning "</p>" into "<br>", so
			// "<p>8-14</p><p>16-20</p>" becomes "8-14<br>16-20<br>".
			if (idioma==0){
				if (!TextUtils.isEmpty(loc.getHorario_es())){
					TextView texthorario = (TextView) relDetalle.findViewById(R.id.horari);
					texthorario.setTypeface(tipoNormal);
					loc.getHorario_es().trim();
					String textHorario = loc.getHorario_es().trim();
					textHorario = textHorario.replaceAll("\\<p>", "");
					texthorario.setText(Html.fromHtml(textHorario.replaceAll("\\</p>", "<br>")));
					relHorario.setVisibility(View.VISIBLE);
				}
				else{					
					// With the hours row hidden, the map link is anchored below the director row
					// if it is shown, otherwise below the general text.
					relHorario.setVisibility(View.GONE);
					RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)relVerMapa.getLayoutParams();
					if (TextUtils.isEmpty(loc.getDirector()))		
						relParams.addRule(RelativeLayout.BELOW, textgeneral.getId());		
					else
						relParams.addRule(RelativeLayout.BELOW, relDirector.getId());		
				}
			}
			else{
				if (!TextUtils.isEmpty(loc.getHorario_ca())){
					TextView texthorario = (TextView) relDetalle.findViewById(R.id.horari);
					texthorario.setTypeface(tipoNormal);
					loc.getHorario_es().trim();
					String textHorario = loc.getHorario_ca().trim();
					textHorario = textHorario.replaceAll("\\<p>", "");
					texthorario.setText(Html.fromHtml(textHorario.replaceAll("\\</p>", "<br>")));
					relHorario.setVisibility(View.VISIBLE);
				}
				else{					
					relHorario.setVisibility(View.GONE);
					RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)relVerMapa.getLayoutParams();
					if (TextUtils.isEmpty(loc.getDirector()))		
						relParams.addRule(RelativeLayout.BELOW, textgeneral.getId());		
					else
						relParams.addRule(RelativeLayout.BELOW, relDirector.getId());		
				}
			}
			TextView textVerMapa = (TextView) relDetalle.findViewById(R.id.mapatext);
			textVerMapa.setTypeface(tipoNormal);
			// The map link moves the single marker to this row's laboratory.
			textVerMapa.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					positionElementInMap(loc);
				}
			});
			layoutInflate.addView(relDetalle);
			i++;
		}
	}
	/**
	 * Clears the map first, so only one marker is ever shown. The marker title follows the
	 * language, and the icon is the hospital variant whenever intrahospitalario is non-zero. The
	 * camera then animates to zoom level 10 on it.
	 */
	private void positionElementInMap(DetailsLocation loc) {
		googleMap.clear();
		LatLng sfLatLng = new LatLng(loc.getLatitud(), loc.getLongitud());
		if (idioma==0){
			if (loc.getIntrahospitalario()==0)
				googleMap.addMarker(new MarkerOptions().position(sfLatLng)
						.title(loc.getNombreLaboratirio_es())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne)));
			else
				googleMap.addMarker(new MarkerOptions().position(sfLatLng)
						.title(loc.getNombreLaboratirio_es())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne_intrahospitalario)));
		}
		else{
			if (loc.getIntrahospitalario()==0)
				googleMap.addMarker(new MarkerOptions().position(sfLatLng)
						.title(loc.getNombreLaboratirio_ca())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne)));
			else
				googleMap.addMarker(new MarkerOptions().position(sfLatLng)
						.title(loc.getNombreLaboratirio_ca())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne_intrahospitalario)));
		}
        float cameraZoom = (float) 10.0;           

		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(sfLatLng, cameraZoom));
	}
	@Override
	public void onInfoWindowClick(Marker marker) {
		try{
			LatLng sfLatLng = marker.getPosition();
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse("http://maps.google.com/maps?&saddr="+myLatitud+","+myLongitud+"&daddr="+sfLatLng.latitude+","+sfLatLng.longitude));
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			startActivity(intent);
		}catch(Exception e){
			
		}
	}
	/**
	 * ACTION_CALL dials immediately instead of opening the dialer; any failure in starting it,
	 * such as a missing permission, is swallowed.
	 */
	private void callPhone(String telefono) {
		try{
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+telefono));
			startActivity(callIntent);
		}catch(Exception e){
			
		}
	}
	/**
	 * Shows an indeterminate progress dialog with the "wait" and "processing" strings and stores
	 * it in mProgressDialog.
	 */
	public void callProcesando(){
		mProgressDialog = ProgressDialog.show(context,
				context.getString(R.string.echevarne_esperar), 
				context.getString(R.string.echevarne_procesando), 
				true);
	}
	/**
	 * The alert cannot be dismissed with back or an outside tap; only its single accept button
	 * closes it.
	 */
	public void callAlert(String message){
		AlertDialog.Builder adb=new AlertDialog.Builder(context);
		adb.setCancelable(false);
		adb.setMessage(message);
		adb.setPositiveButton(getString(R.string.echevarne_aceptar_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.show();
	}
	/**
	 * Orders locations by ascending distance; for 1200 m against 300 m it returns 1, so the 300 m
	 * laboratory comes first.
	 */
	public class CustomComparator implements Comparator<DetailsLocation> {
	    @Override
	    public int compare(DetailsLocation o1, DetailsLocation o2) {
	        return o1.getDistance() == o2.getDistance() ? 0 : o1.getDistance() < o2.getDistance() ? -1 : 1;
	    }
	}
	

	/**
	 * onPreExecute shows the progress dialog on the UI thread, doInBackground does the whole
	 * network load, and onPostExecute builds the screen; the returned "Correcte" string is not
	 * inspected.
	 */
	protected class InitTaskSoap extends AsyncTask<Context, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressDialog.show(context, context.getString(R.string.echevarne_esperar),
					context.getString(R.string.echevarne_procesando), true);
		}
		protected String doInBackground(Context... params) {
			initSoapConection();
			return "Correcte";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is dismissed before either outcome is shown.
			mProgressDialog.dismiss();
			if (!errorConection){
				if (listLocationtemp!=null && listLocationtemp.size()>0){
					// Only entries marked correct are kept; their distances were already set in
					// initSoapConection.
					for (DetailsLocation loc : listLocationtemp){						
						if (loc.isCorrecte())
							listLocation.add(loc);
					}
					Collections.sort(listLocation, new CustomComparator());
					initMapAndLayouts();
					// Guards against every fetched location having failed, which leaves nothing to
					// centre on.
					if (!listLocation.isEmpty())
						positionElementInMap(listLocation.get(0));
				}
				else{
					// An empty result shows the same message as a connection or parse failure.
					callAlert(getString(R.string.echevarne_informes_error_informes));
				}
			}
			else
				callAlert(getString(R.string.echevarne_informes_error_informes));
		}
	};
	/**
	 * Closes the screen and reports RESULT_CANCELED to the caller.
	 */
	public void pressBack() {

		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);

		finish();
	}
	/**
	 * Back finishes with RESULT_CANCELED, the same as pressBack.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);

			finish();
		}

		return true;
	}
}
