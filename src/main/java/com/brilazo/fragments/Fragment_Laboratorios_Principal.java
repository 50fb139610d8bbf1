/*
 * Lists laboratories grouped by province in two sections, split by postal code length, and opens
 * the laboratories of a province when its row is tapped. On creation it reuses the list cached on
 * the activity; if that list is empty it waits 500 ms and starts InitTaskSoap, which calls the
 * SOAP "GetLocations" service, parses the XML reply into locations, then fetches each location's
 * JSON from its URL to fill its fields, and stores the result back on the activity. onPostExecute
 * rebuilds the province lists, sorts them and inflates the rows through omplirLayouts. The
 * cancelTask flag is set by onPause and cleared by onResume, and it is read by the background work
 * and the UI callbacks so that a paused screen stops fetching. isManualCalling separates a
 * pull-to-refresh, shown by the swipe indicator, from the automatic load, shown by the processing
 * dialog.
 */
package com.brilazo.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brilazo.customrefreshlayout.CustomSwipeRefreshLayout;
import com.brilazo.echevarne.MainActivity;
import com.brilazo.echevarne.ProgressBarGeneral;
import com.brilazo.echevarne.R;
import com.brilazo.pack.DetailsLocation;
import com.brilazo.pack.SoapManager;
import com.brilazo.parsers.HandlerListLocationsParser;
import com.brilazo.parsers.JsonLocalizationParser;

import java.io.StringReader;
import java.text.Collator;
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

public class Fragment_Laboratorios_Principal extends Fragment {
	
	MainActivity activity;
	
	View view;
	RelativeLayout relGeneral;
	LinearLayout layoutEspana;
	LinearLayout layoutPortugal;
	
	SoapManager soapManager = new SoapManager();
	protected InitTaskSoap soapTask;
	private boolean errorConection = false;	
	
	/**
	 * Holds only the locations whose isCorrecte() is true; loadLaboratoriosToView filters this
	 * list by province code.
	 */
	List<DetailsLocation> listLocation = new ArrayList<DetailsLocation>();
	/**
	 * Raw location list, taken from the activity cache in onCreateView or replaced by the parser
	 * on the background thread; entries may be flagged as not correct.
	 */
	List<DetailsLocation> listLocationtemp = new ArrayList<DetailsLocation>();
	
	/**
	 * Each map holds "Provincia", the upper-cased name, and "Codigo", the province code as a
	 * string; containsEspanaKey and containsPortugalKey keep one entry per code.
	 */
	List<HashMap<String,String>> listProvinciasEspana= new ArrayList<HashMap<String,String>>();
	List<HashMap<String,String>> listProvinciasPortugal= new ArrayList<HashMap<String,String>>();
	
	CustomSwipeRefreshLayout swipeView;
	private boolean isManualCalling = false;
	private boolean cancelTask = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.fragment_laboratorios_principal, container, false);
		this.activity = ((MainActivity)getActivity());
		activity.setNumFragment(8);
		
		// Exceptions from analytics tracking are swallowed so they cannot stop the view from being
		// built.
		try{
			Tracker easyTracker = EasyTracker.getInstance(activity);
			easyTracker.set("&cd", "Lista provincias");
			easyTracker.send(MapBuilder.createAppView().build());
		}catch (Exception  e) {}
		
		TextView titEspana = (TextView) view.findViewById(R.id.titespana);
		titEspana.setTypeface(this.activity.getTipoBoldNeto());
		
		TextView titPortugal = (TextView) view.findViewById(R.id.titportugal);
		titPortugal.setTypeface(this.activity.getTipoBoldNeto());
		
		
		relGeneral = (RelativeLayout) view.findViewById(R.id.relgeneral);
		layoutEspana = (LinearLayout)view.findViewById(R.id.layoutinflaterespana);
		layoutPortugal = (LinearLayout)view.findViewById(R.id.layoutinflateportugar);
		
		// A non-empty cached list fills the screen at once with no network call; otherwise the
		// delayed automatic load below runs.
		this.listLocationtemp = this.activity.getLabCercanos();

		swipeView = (CustomSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeView.setRefreshMode(2);		
		swipeView.enableTopProgressBar(true);
		swipeView.enableTopRefreshingHead(false);
		swipeView.setmReturnToOriginalTimeout(200);
		swipeView.setmRefreshCompleteTimeout(100);
		swipeView.setProgressBarColor(0xFF025489,0xFFDBDBDB,0xFF025489,0xFFDBDBDB);
		// Pull-to-refresh starts a manual load; it passes no Context, which makes no difference
		// because doInBackground never reads its params.
		swipeView.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() {
			@SuppressLint("NewApi")
			@Override
			public void onRefresh() {
				isManualCalling = true;
				soapTask = new InitTaskSoap();
				// From Honeycomb on, execute() uses a serial executor, so the thread pool is
				// chosen to keep this task from queuing behind other AsyncTasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					soapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					soapTask.execute();
				}
			}
		});
		
		// Example: a location with CP "08001" (five characters) and province code 8 goes to the
		// Spain list, while CP "1000-001" goes to Portugal; a second laboratory with code 8 adds
		// no new row.
		if(listLocationtemp!=null && listLocationtemp.size()>0){
			
			for(DetailsLocation loc: listLocationtemp){
				if(loc.isCorrecte()){
					listLocation.add(loc);
					// Five-digit postal codes are listed under Spain, the rest under Portugal
					String cp = loc.getCP();
					if(cp.length()==5){
						if(!containsEspanaKey(""+loc.getCodicoProvincia())){
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("Provincia", loc.getProvincia().toUpperCase(Locale.getDefault()));
							params.put("Codigo", ""+loc.getCodicoProvincia());
			                listProvinciasEspana.add(params);
						}
					}else{
						if(!containsPortugalKey(""+loc.getCodicoProvincia())){
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("Provincia", loc.getProvincia().toUpperCase(Locale.getDefault()));
							params.put("Codigo", ""+loc.getCodicoProvincia());
			                listProvinciasPortugal.add(params);
						}
					}
				}
			}
			
			// Sorting uses the province names, so the row order is alphabetical rather than by
			// code.
			Collections.sort(listProvinciasEspana, new CustomComparator());
			Collections.sort(listProvinciasPortugal, new CustomComparator());
			omplirLayouts();
		}else{
			// The Handler is created on the main thread, so the delayed Runnable also runs there
			// and may start an AsyncTask.
			Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		       @SuppressLint("NewApi")
		       @Override
		       public void run() {
		    	    // Left within these 500 ms: the screen is paused and loads nothing.
		    	    if(cancelTask) return;
		    	    isManualCalling = false;
					soapTask = new InitTaskSoap();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
							soapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity);
						}else{
							soapTask.execute(activity);
						}
		         }
		    }, 500);
		}
		return view;
	}
	
	 /**
	  * Compares provinces by their "Provincia" text with a locale Collator at SECONDARY strength,
	  * so accented letters sort next to their plain forms instead of after "Z" as they would with
	  * String.compareTo; a new Collator is built on each comparison.
	  */
	 public class CustomComparator implements Comparator<HashMap<String, String>> {
	        @Override
	        public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
	        	Collator collator = Collator.getInstance(Locale.getDefault());
	        	collator.setStrength(Collator.SECONDARY);
	        	return collator.compare(o1.get("Provincia"), o2.get("Provincia"));
	        }
	    }

	 /**
	  * Linear scan comparing the stored "Codigo" strings exactly; for example "8" matches "8" but
	  * not "08", so codes must be formatted the same way, which holds because both sides come from
	  * ""+int.
	  */
	 private boolean containsEspanaKey(String key){
		 boolean trobat = false;
		 for (HashMap<String, String> map : listProvinciasEspana)
		    {
		        if(map.get("Codigo").compareTo(key)==0)
		        {
		            trobat = true;
		            break;
		        }
		    }
		 return trobat;	 
	 }
	 
	 /**
	  * Same exact string match as containsEspanaKey, run over the Portugal list.
	  */
	 private boolean containsPortugalKey(String key){
		 boolean trobat = false;
		 for (HashMap<String, String> map : listProvinciasPortugal)
		    {
		        if(map.get("Codigo").compareTo(key)==0)
		        {
		            trobat = true;
		            break;
		        }
		    }
		 return trobat;
	 }
	
	/**
	 * onPreExecute runs on the UI thread and opens the dialog only for the automatic load;
	 * doInBackground runs initSoapConection unless cancelled; the outcome is passed through the
	 * errorConection and listLocationtemp fields rather than through the result string.
	 */
	protected class InitTaskSoap extends AsyncTask<Context, Integer, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!isManualCalling){
				activity.callProcesando();
			}
			try{
				// ProgressBarGeneral keeps a shared counter and the bar is hidden only when a
				// decrement returns 0, so each increment here must be matched by one decrement, in
				// either onCancelled or onPostExecute.
				ProgressBarGeneral.incrementVisible();
				activity.setProgressBarVisible(true);
			}catch(Exception e){}
		}
		@Override
		protected String doInBackground(Context... params) {
			Log.v("Laboratirios","doInBackground");
			if(!cancelTask){
				initSoapConection();
			}
			// The returned string is never inspected by onPostExecute.
			return "Correcte";
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected void onCancelled() {
			// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so this
			// method has to undo the dialog and the progress counter itself.
			cancelTask = true;
			// The processing dialog opened in onPreExecute for the automatic load.
			if(!isManualCalling){
				activity.closeProcesando();
			}
			try{
				Log.v("ProgressBarGeneral", "decrementVisible finish");
				int progress = ProgressBarGeneral.decrementVisible();
				if(progress==0){
					activity.setProgressBarVisible(false);
				}
			}catch(Exception e){Log.v("ProgressBarGeneral", "decrementVisible finish Exception");}
			
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(String result) {
			Log.v("Laboratirios","onPostExecute");
			super.onPostExecute(result);
			// When the flag is set by a pause without the task being cancelled, the rebuild and
			// the alerts are skipped, but the swipe indicator and the progress counter below are
			// still released.
			if(!cancelTask){
				if(!errorConection){
					if(listLocationtemp!=null && listLocationtemp.size()>0){
						// The lists are cleared first so that a refresh replaces the rows instead
						// of appending duplicates.
						listLocation.clear();
						listProvinciasEspana.clear();
						listProvinciasPortugal.clear();
						Log.v("Laboratirios","listLocationtemp.size()= "+listLocationtemp.size());
						for(DetailsLocation loc: listLocationtemp){
							if(loc.isCorrecte()){
								listLocation.add(loc);
								String cp = loc.getCP();
								if(cp.length()==5){
									if(!containsEspanaKey(""+loc.getCodicoProvincia())){
										HashMap<String, String> params = new HashMap<String, String>();
										params.put("Provincia", loc.getProvincia().toUpperCase(Locale.getDefault()));
										params.put("Codigo", ""+loc.getCodicoProvincia());
						                listProvinciasEspana.add(params);
									}
								}else{
									if(!containsPortugalKey(""+loc.getCodicoProvincia())){
										HashMap<String, String> params = new HashMap<String, String>();
										params.put("Provincia", loc.getProvincia().toUpperCase(Locale.getDefault()));
										params.put("Codigo", ""+loc.getCodicoProvincia());
						                listProvinciasPortugal.add(params);
									}
								}
							}
						}
						Collections.sort(listProvinciasEspana, new CustomComparator());
						Collections.sort(listProvinciasPortugal, new CustomComparator());
						omplirLayouts();
						// Closes whichever indicator this load opened; the block after the if-else
						// repeats this so that both alert paths also close it.
						if(!isManualCalling){
							 activity.closeProcesando();
						}else{
							 if(swipeView.isRefreshing()){
								 swipeView.onRefreshingComplete();
							 }
						}
						
					}else{
						 // Shown when the service returned no locations, including a null or empty
						 // SOAP reply, which leaves the list unchanged.
						 activity.callAlert(activity.getString(R.string.echevarne_laboratorios_sinrespuesta));
					}
				}else{
					 // Shown when building or running the SAX parser threw.
					 activity.callAlert(activity.getString(R.string.echevarne_laboratorios_sinrespuesta));
				}
				if(!isManualCalling){
					 activity.closeProcesando();
				}else{
					 if(swipeView.isRefreshing()){
						 swipeView.onRefreshingComplete();
					 }
				}
			}
			// Runs even when cancelTask is set, so a pause during a refresh still stops the swipe
			// animation.
			if(swipeView.isRefreshing()){
				 swipeView.onRefreshingComplete();
			 }
			try{
				int progress = ProgressBarGeneral.decrementVisible();
				if(progress==0){
					activity.setProgressBarVisible(false);
				}
			}catch(Exception e){}
		}
	};
	
	/**
	 * Clears both containers and inflates one row per province; each row captures its numeric
	 * code, and a code that fails to parse becomes -1, which loadLaboratoriosToView ignores.
	 * relGeneral is made visible only after the first fill.
	 */
	private void omplirLayouts(){
		
		layoutEspana.removeAllViewsInLayout();
		layoutPortugal.removeAllViewsInLayout();
		
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(listProvinciasEspana!=null && listProvinciasEspana.size()>0){
			for (HashMap<String, String> provincia : listProvinciasEspana) {
				final String nom = provincia.get("Provincia");
				int codigoProvinciaTemp = -1;
				try {
					codigoProvinciaTemp = Integer.parseInt(provincia.get("Codigo"));
				} catch (NumberFormatException e) {}
				final int codiProv = codigoProvinciaTemp;
				RelativeLayout relDetalle = (RelativeLayout) vi.inflate(R.layout.inflate_listlaboratoris, null);
				RelativeLayout relVerMapa = (RelativeLayout) relDetalle.findViewById(R.id.relvermapa);
				TextView textprovincia = (TextView) relDetalle.findViewById(R.id.text);
				textprovincia.setTypeface(activity.getTipoNormal());
				textprovincia.setText(nom);
				relVerMapa.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadLaboratoriosToView(codiProv);
					}
				});
				layoutEspana.addView(relDetalle);
			}
		}
		if(listProvinciasPortugal!=null && listProvinciasPortugal.size()>0){
			for (HashMap<String, String> provincia : listProvinciasPortugal) {
				final String nom = provincia.get("Provincia");
				int codigoProvinciaTemp = -1;
				try {
					codigoProvinciaTemp = Integer.parseInt(provincia.get("Codigo"));
				} catch (NumberFormatException e) {}
				final int codiProv = codigoProvinciaTemp;
				RelativeLayout relDetalle = (RelativeLayout) vi.inflate(R.layout.inflate_listlaboratoris, null);
				RelativeLayout relVerMapa = (RelativeLayout) relDetalle.findViewById(R.id.relvermapa);
				TextView textprovincia = (TextView) relDetalle.findViewById(R.id.text);
				textprovincia.setTypeface(activity.getTipoNormal());
				textprovincia.setText(nom);
				relVerMapa.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadLaboratoriosToView(codiProv);
					}
				});
				layoutPortugal.addView(relDetalle);
			}
		}
		// Applies even when both lists are empty, in which case only the two titles are shown.
		relGeneral.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs on the background thread. It calls GetLocations with no parameters, parses the XML into
	 * locations, then makes one HTTP request per location to fill its fields. It returns
	 * errorConection, which doInBackground discards.
	 */
	private boolean initSoapConection(){
		errorConection = false;
		HashMap<String, String> params = new HashMap<String, String>();
		
		String response = soapManager.initConection(activity, "GetLocations", "pRequest", params, 0, 20000);
		Log.v("Laboratirios","Laboratirios Response= "+response);
		// A null or empty reply leaves errorConection false and listLocationtemp as it was.
		if(response!=null && !TextUtils.isEmpty(response)){
			
			HandlerListLocationsParser locationsParser = null;
			try { 
				
	            SAXParserFactory spf = SAXParserFactory.newInstance();
	            SAXParser sp = spf.newSAXParser();
	            XMLReader xr = sp.getXMLReader();
	            locationsParser = new HandlerListLocationsParser();
	            xr.setContentHandler(locationsParser);
	            
	            InputSource inputSource = new InputSource();
				inputSource.setEncoding("UTF-8");
				inputSource.setCharacterStream(new StringReader(response));
				
	            xr.parse(inputSource);
	            
	        } catch (Exception e) {
	        	errorConection = true;
	        }
			// Checked after parsing and before the slow per-location requests, so a pause skips
			// them entirely.
			if(cancelTask) return false;
			if(!errorConection){
				// This field is reassigned on the background thread and read later on the UI
				// thread by onPostExecute.
				listLocationtemp = locationsParser.getListLocations();
				if(listLocationtemp!=null && listLocationtemp.size()>0){
					Log.v("Laboratirios","Response hi ha localitzacions");
					for(DetailsLocation loc: listLocationtemp){
						// Checked for each location so a pause stops the remaining network calls
						// part way through.
						if(cancelTask) return false;
						JsonLocalizationParser jParser = new JsonLocalizationParser();
						Log.v("Laboratirios","Response hi loc.getUrl()= "+loc.getUrl());
						JSONObject jsonResposta = jParser.getJSONFromUrl(loc.getUrl().trim());
						if(jsonResposta!=null){
							Log.v("Laboratirios","jsonResposta!=null");
							try {
								// Only the first element of "data" is used; a missing "data" key
								// throws JSONException and marks the location as not correct.
								JSONArray resposta = jsonResposta.getJSONArray("data");
								if(resposta!=null){
									final JSONObject resp = resposta.getJSONObject(0);
				
									// Keys that are absent or null leave the previous value;
									// unparsable numbers fall back to -1 for the province code and
									// 0 for the other numeric fields. Example:
									// "1n_provincias":"abc" gives code -1, whose row does nothing
									// when tapped.
									if(!resp.isNull("1n_provincias")){
										String codigoProvincia = resp.getString("1n_provincias");
										try {
											loc.setCodicoProvincia(Integer.parseInt(codigoProvincia));
										} catch (NumberFormatException e) {
											loc.setCodicoProvincia(-1);
										}
										Log.v("Laboratirios","codigoProvincia="+codigoProvincia);
									}
									if(!resp.isNull("intrahospitalario")){
										String intra = resp.getString("intrahospitalario");
										try {
											loc.setIntrahospitalario(Integer.parseInt(intra));
										} catch (NumberFormatException e) {
											loc.setIntrahospitalario(0);
										}
									}
									if(!resp.isNull("provincia")) loc.setProvincia(resp.getString("provincia"));
									if(!resp.isNull("codigopostal"))loc.setCP(resp.getString("codigopostal"));
									if(!resp.isNull("direccion"))loc.setDireccion(resp.getString("direccion"));
									if(!resp.isNull("director"))loc.setDirector(resp.getString("director"));
									if(!resp.isNull("fax"))loc.setFax(resp.getString("fax"));
									if(!resp.isNull("horariodeapertura_ca"))loc.setHorario_ca(resp.getString("horariodeapertura_ca"));
									if(!resp.isNull("horariodeapertura_es"))loc.setHorario_es(resp.getString("horariodeapertura_es"));
									
									if(!resp.isNull("latitud")){
										String latitud = resp.getString("latitud");
										try {
											loc.setLatitud(Double.parseDouble(latitud));
										} catch (NumberFormatException e) {
											loc.setLatitud(0);
										}
									}
									if(!resp.isNull("localidad_ca"))loc.setLocalidad_ca(resp.getString("localidad_ca"));
									if(!resp.isNull("localidad_es"))loc.setLocalidad_es(resp.getString("localidad_es"));
									if(!resp.isNull("longitud")){
										String longitud = resp.getString("longitud");
										try {
											loc.setLongitud(Double.parseDouble(longitud));
										} catch (NumberFormatException e) {
											loc.setLongitud(0);
										}
									}
									if(!resp.isNull("nombre_ca"))loc.setNombreLaboratirio_ca(resp.getString("nombre_ca"));
									if(!resp.isNull("nombre_es"))loc.setNombreLaboratirio_es(resp.getString("nombre_es"));
									if(!resp.isNull("telefono"))loc.setTelefono(resp.getString("telefono"));
									
									if(!resp.isNull("web"))loc.setWeb(resp.getString("web"));
										
									// A location is marked correct only if every read above
									// succeeded; a null JSON reply or a JSONException marks it
									// false, which keeps it out of listLocation and out of the
									// rows.
									loc.setCorrecte(true);
								}
								
							} catch (JSONException e) {
								Log.v("Laboratirios","JSONException = "+e.getMessage());
								loc.setCorrecte(false);
								e.printStackTrace();
							}
						}else{
							loc.setCorrecte(false);
						}
					}
					// Stores the enriched list on the activity, where onCreateView reads it as the
					// cache the next time the screen is built.
					if(!cancelTask) activity.uploadLaboratoriosCercanos(listLocationtemp);
				}
			}
		}
		return errorConection;
	}
	
	/**
	 * Shows an alert if Google Play services are not available; otherwise it collects the
	 * locations of listLocation whose code equals the tapped code and opens the detail screen.
	 * Code -1, or a code with no match, does nothing. The local list shadows the field of the same
	 * name.
	 */
	private void loadLaboratoriosToView(int provincia){
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode == ConnectionResult.SUCCESS) {
			if(provincia!=-1){
				List<DetailsLocation> listLocationtemp = new ArrayList<DetailsLocation>();
				for(DetailsLocation loc: listLocation){
					if(provincia==loc.getCodicoProvincia()){
						listLocationtemp.add(loc);
					}
				}
				if(listLocationtemp!=null && listLocationtemp.size()>0){
					this.activity.showFragmentDetalleLaboratorio(listLocationtemp);
					
				}
			}
		}else{
			this.activity.callAlert(getString(R.string.echevarne_mapa_notservices));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.v("Laboratirios","laboratorios onPause");
		// Pausing stops any load in progress and stops the delayed automatic load from starting.
		cancelTask();
	}
	
	@Override
	public void onResume() {
		// The flags below are reset so the fragment can load again after being paused.
		super.onResume();
		Log.v("Laboratirios","laboratorios onResume");
		cancelTask = false;
		isManualCalling = false;
		errorConection = false;
	}
	
	@SuppressLint("NewApi")
	public void cancelTask(){
		cancelTask = true;
		if(soapTask!=null && soapTask.getStatus() == AsyncTask.Status.RUNNING) {
		   soapTask.cancel(true);
		}
		if(swipeView.isRefreshing()){
			 swipeView.onRefreshingComplete();
		}
	}
	
	
}
