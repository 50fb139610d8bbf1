/*
 * Shows the laboratories nearest to the phone's stored position, both as a scrolling list of cards
 * and as a single marker on a map. onCreateView reads the saved latitude and longitude. It then
 * either reuses the list the activity already holds, or after 500 ms starts InitTaskSoap. That
 * task calls the SOAP GetLocations method off the UI thread, parses the XML list, and fills each
 * entry from its own JSON URL. Both paths set each distance with getDistance, sort nearest first
 * with CustomComparator, build up to ten cards in initMapAndLayouts and centre the map on the
 * first entry through positionElementInMap. listLocation, listLocationtemp, errorConection and the
 * stored coordinates are fields shared by the UI thread and the task.
 */
package com.brilazo.echevarne;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Extends SupportMapFragment but returns its own inflated layout and drives the map fragment found
 * under R.id.map in the activity's fragment manager; it also acts as that map's info-window click
 * listener.
 */
public class Fragment_LaboratorioCercano extends SupportMapFragment implements GoogleMap.OnInfoWindowClickListener{

	View view;
	/**
	 * Host activity cast to MainActivity; it supplies preferences, language, typefaces, the cached
	 * laboratory list, and the progress and alert dialogs.
	 */
	MainActivity p;

	
	/*map*/
	GoogleMap googleMap;
	SupportMapFragment supportmapfragment;
	
	/**
	 * listLocation holds only the entries actually shown, sorted by distance; listLocationtemp
	 * holds the raw list from the cache or the parser, which in the SOAP path includes entries
	 * flagged as not correct.
	 */
	List<DetailsLocation> listLocation=new ArrayList<DetailsLocation>();
	List<DetailsLocation> listLocationtemp=new ArrayList<DetailsLocation>();
	/*metodos soap*/
	SoapManager soapManager = new SoapManager();
	/**
	 * Written by initSoapConection on the background thread and read in onPostExecute; only a
	 * throwing XML parse sets it to true. A null or empty response leaves it false, and
	 * onPostExecute then reaches the empty-list alert because listLocationtemp is still null or
	 * empty.
	 */
	private boolean errorConection=false;
	
	/*layouts*/
	LinearLayout layoutInflate;
    ScrollView scroll;
    View googleView;
    ImageView googleUpView;
    
    /*localization*/
    Double myLatitud=0.0,myLongitud=0.0;
	
	protected InitTaskSoap soapTask;
	/**
	 * True from onPreExecute until onPostExecute, i.e. while the laboratory download is running.
	 */
	boolean inBackgroundTask=false;
   	
    /**
	 * Inicia las variables
	 * instancia de las vistas etc..
	 * **/
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The base view is discarded; the method returns the layout inflated below instead.
		super.onCreateView(inflater, container, savedInstanceState);
		
		view = inflater.inflate(R.layout.fragment_laboratoriocercano, container, false);
		p = (MainActivity)getActivity();
		p.setNumFragment(7);
		
		/*realizamos el track del fragment*/
		try{
			// Analytics errors are swallowed so the screen is still built when tracking fails.
			Tracker easyTracker = EasyTracker.getInstance(p);
			easyTracker.set("&cd", "Laboratorios cercanos");
	        easyTracker.send(MapBuilder.createAppView().build());
	    }catch(Exception e){}
		
		// Looked up in the activity's fragment manager rather than this fragment's child manager;
		// if it is absent, nothing else is set up and the bare layout is returned.
		Fragment fragment = p.getSupportFragmentManager().findFragmentById(R.id.map);
		if (fragment != null){
			supportmapfragment = ((SupportMapFragment) fragment);
			googleMap= supportmapfragment.getMap();
			googleView = supportmapfragment.getView();
			googleUpView = (ImageView)view.findViewById(R.id.transparent_image);
			googleUpView.setVisibility(View.VISIBLE);
			// getMap() can return null when the map is not ready, in which case only the error
			// alert is shown and no list is built.
			if (googleMap != null){
		        scroll=(ScrollView) this.view.findViewById(R.id.scrollmap);
		        
		        //asignamos la instancia para setear al situar elk punto clickar y pasar a la pantalka de view route
		        googleMap.setOnInfoWindowClickListener(this);
		        
		        //latitud y longitud de nuestro telefono
		        myLatitud=Double.parseDouble(p.getPrefs().getString("Latitud", "0.0"));
				// Both values come from preferences as strings defaulting to "0.0", so with no
				// stored position every distance is measured from latitude 0, longitude 0. They
				// must be set before getDistance runs below.
				myLongitud=Double.parseDouble(p.getPrefs().getString("Longitud", "0.0"));
				
		        layoutInflate=(LinearLayout)this.view.findViewById(R.id.layoutinflater);
		        
		        
		        listLocationtemp=p.getLabCercanos();
		        // Cached path: every cached entry gets its distance recomputed from the current
		        // position, with no isCorrecte check here; initMapAndLayouts skips incorrect
		        // entries when building cards.
		        if(listLocationtemp!=null && listLocationtemp.size()>0){
			        for(DetailsLocation det:listLocationtemp){
						//calculamos las distancias entre el punto de mi localizacion y cada una de las demas
						det.setDistance(getDistance(det));
						
						listLocation.add(det);
					}							
			        
			        //ordenamos los puntos de mas cercano a menos cercano
			        Collections.sort(listLocation, new CustomComparator());
			        //iniciamos nuestros layouts y el mapa
					initMapAndLayouts();
					// After the ascending sort, index 0 is the smallest distance; the size check
					// above guarantees the list is not empty.
					positionElementInMap(listLocation.get(0));
		        }
		        else{
		        	// Created on the UI thread, so the delayed Runnable also runs there and the
		        	// task is started from the UI thread as AsyncTask requires.
		        	Handler handler = new Handler();
					handler.postDelayed( new Runnable() {
						   @SuppressLint("NewApi")
						   public void run() {
								 soapTask= new InitTaskSoap();
							     // From Honeycomb on, execute() runs tasks one at a time on a
							     // single thread, so the thread pool is requested explicitly to
							     // avoid waiting behind other tasks; older versions already run
							     // execute() on a pool.
							     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
							     	soapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
							     }else{
							    	soapTask.execute(p);
							     }
						    }
						},500);
		        	
		        }
		        
			}
			else
				p.callAlert(p.getString(R.string.echevarne_mapa_error));
		}
		return this.view;
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Obtiene la lista de laboratorios por soap y completa los datos de cada uno con su json
	 * **/
	private void initSoapConection() {
		
		errorConection=false;
		
		HashMap<String, String> params = new HashMap<String, String>();
		// Blocking network call, so this method must stay off the UI thread; only
		// InitTaskSoap.doInBackground calls it.
		String response = soapManager.initConection(p, "GetLocations", "pRequest", params, 0, 10000);  

		if (response != null && !TextUtils.isEmpty(response)) {
			HandlerListLocationsParser locationsParser=null;
			
			/*effectuem el treat del fitxer xml parsejat*/
			try {
				// SAX parse of the response string into HandlerListLocationsParser; any exception
				// sets errorConection, so locationsParser is dereferenced only after a parse that
				// completed.
				SAXParserFactory spf = SAXParserFactory.newInstance();  
				SAXParser sp = spf.newSAXParser();  
				XMLReader xr = sp.getXMLReader();  
				locationsParser = new HandlerListLocationsParser();         
				xr.setContentHandler(locationsParser);  
				InputSource inputSource = new InputSource();  
				inputSource.setEncoding( "UTF-8");  
				inputSource.setCharacterStream( new StringReader(response));  
				xr.parse(inputSource);  
				
			} catch (Exception e) {  
				errorConection=true;				
			}
			 
			//Si no ha habido errores procedemos  a inicializar los distintos puntos del mapa establecidos por el webService
			if(!errorConection){
				// Replaces the field that onPostExecute later reads to build the visible list.
				listLocationtemp = locationsParser.getListLocations();
				if(listLocationtemp!=null && listLocationtemp.size()>0){
					for(DetailsLocation loc:listLocationtemp){
						
						//llamada al parser json para cada laboratorio
						JsonLocalizationParser jParser = new JsonLocalizationParser();
						// One JSON request per laboratory, made one after another on this
						// background thread; a null result marks the entry not correct and skips
						// to the next.
						JSONObject jsonResposta = jParser.getJSONFromUrl(loc.getUrl().trim());
						
				         
						// Se controla si se ha recibido alguna respuesta
						if (jsonResposta == null) {
							//si el laboratorio nno ha sido courrecto no se mostrara en la pantalla li
							loc.setCorrecte(false);
							continue;
						} 
						else{
							try {
								
								//Obtenemos los datos del json con las instituciones
								JSONArray resposta = jsonResposta.getJSONArray("data"); 
								 
								//Si s'ha trovat algu, el processem
								if (resposta != null) {
					
									// Only the first element of "data" is used; a missing key or
									// empty array throws JSONException, caught below, which marks
									// the entry not correct.
									JSONObject resp = resposta.getJSONObject(0);
										
									// Numeric fields fall back on bad text: "12" gives province
									// 12, "abc" gives -1; intrahospitalario falls back to 0,
									// latitude and longitude to 0.0.
									if (!resp.isNull("1n_provincias") ) {
										String codigoProvincia = resp.getString("1n_provincias");
										try{	
											loc.setCodicoProvincia(Integer.parseInt(codigoProvincia));
										} catch (NumberFormatException e) {
											loc.setCodicoProvincia(-1);
										}
									}
									
									// positionElementInMap picks the standard marker icon when
									// this is 0 and the other icon for any other value.
									if (!resp.isNull("intrahospitalario") ) {
										String intra = resp.getString("intrahospitalario");
										try{	
											loc.setIntrahospitalario(Integer.parseInt(intra));
										} catch (NumberFormatException e) {
											loc.setIntrahospitalario(0);
										}
									}
									
									if (!resp.isNull("provincia") ) {
										loc.setProvincia(resp.getString("provincia"));
									}
									
									if (!resp.isNull("codigopostal") ) {
										loc.setCP(resp.getString("codigopostal"));
									}
									
									if (!resp.isNull("direccion") ) {
										loc.setDireccion(resp.getString("direccion"));
									}
									
									if (!resp.isNull("director") ) {
										loc.setDirector(resp.getString("director"));
									}
									
									if (!resp.isNull("fax") ) {
										loc.setFax(resp.getString("fax"));
									}
									
									if (!resp.isNull("horariodeapertura_ca") ) {
										loc.setHorario_ca(resp.getString("horariodeapertura_ca"));
									}
									
									if (!resp.isNull("horariodeapertura_es") ) {
										loc.setHorario_es(resp.getString("horariodeapertura_es"));
									}
									
									// An unparsable latitude becomes 0.0, so the distance is then
									// measured to a point on the equator rather than to the
									// laboratory.
									if (!resp.isNull("latitud") ) {
										String latitud = resp.getString("latitud");				
										try{						
											loc.setLatitud(Double.parseDouble(latitud));
										} catch (NumberFormatException e) {
											loc.setLatitud(0.0);
										}
									}
									
									if (!resp.isNull("localidad_ca") ) {
										loc.setLocalidad_ca(resp.getString("localidad_ca"));
									}
									
									if (!resp.isNull("localidad_es") ) {
										loc.setLocalidad_es(resp.getString("localidad_es"));
									}
									
									if (!resp.isNull("longitud") ) {
										String longitud = resp.getString("longitud");		
										try{	
											loc.setLongitud(Double.parseDouble(longitud));
										} catch (NumberFormatException e) {
											loc.setLongitud(0.0);
										}
									}

									if (!resp.isNull("nombre_ca") ) {
										loc.setNombreLaboratirio_ca(resp.getString("nombre_ca"));
									}
									
									if (!resp.isNull("nombre_es") ) {
										loc.setNombreLaboratirio_es(resp.getString("nombre_es"));
									}
									
									if (!resp.isNull("telefono") ) {
										loc.setTelefono(resp.getString("telefono"));
									}
									
									if (!resp.isNull("web") ) {
										loc.setWeb(resp.getString("web"));
									}
									
									//calculamos las distancias entre el punto de mi localizacion y cada una de las demas
									loc.setDistance(getDistance(loc));
									
									
									// Only entries that reach this line are flagged correct;
									// onPostExecute and initMapAndLayouts both filter on this
									// flag.
									loc.setCorrecte(true);
								} 
								

							} catch (JSONException e) {
								// Marks the entry so it is neither listed nor shown on the map.
								loc.setCorrecte(false);
								e.printStackTrace();
							}
						}
					}
				}				
			}
		}	
	}
    

	/**
	 * Metodo que nos devuelve la distancia entre mi localizacion y el punto que estamos consultando
	 * @param loc 
	 * @return distance
	 * **/
	private double getDistance(DetailsLocation loc) {
		// creo el punto de mi localizacion
		Location myLocation = new Location("my point");
		// Location.distanceTo returns metres as a float, widened to double here; for example a
		// laboratory one degree of latitude away gives roughly 111000.
		myLocation.setLatitude(myLatitud);
		myLocation.setLongitude(myLongitud);
		
		//creo el punto del laboratorio
		Location locationA = new Location("point A");
		locationA.setLatitude(loc.getLatitud());
		locationA.setLongitude(loc.getLongitud());
		
		// calculo la distancia entre los 2 puntos
		double distance = locationA.distanceTo(myLocation);
		return distance;
	}
	
	/**
	 * Crea un layout por cada laboratorio correcto (como maximo 10) con su localidad,
	 * direccion, telefono, fax, web, director y horario.
	 * Al pulsar el texto se llama al telefono y al pulsar "ver mapa" se situa el laboratorio en el mapa
	 * **/
	private void initMapAndLayouts(){
		// Builds one card per correct entry of listLocation in its sorted order and appends it to
		// layoutInflate.
		final  LayoutInflater layoutInflater=(LayoutInflater)p.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int i=0;
		// The counter i grows only when a card is added; incorrect entries are skipped before the
		// limit check, so up to ten correct laboratories are shown.
		for(final DetailsLocation loc:listLocation){
			
			if(!loc.isCorrecte())
				continue;
			/*creamos la vista con el layout asiganado*/
			final RelativeLayout relDetalle=(RelativeLayout)layoutInflater.inflate(R.layout.inflate_laboratorioscercanos, null);
			
			//Solamente mostraremos los primeros 10 laboratorios cercanos
			if(i==10)
				break;
			
			//relativelayout con el nombre de la localidad
			TextView poblacion =(TextView)relDetalle.findViewById(R.id.textpoblacion);
			poblacion.setTypeface(p.getTipoBold());
			// Language 0 selects the Spanish fields; any other value selects the Catalan ones.
			if(p.getIdioma()==0){
				poblacion.setText(loc.getLocalidad_es().toUpperCase(Locale.getDefault()));
			}
			else{
				poblacion.setText(loc.getLocalidad_ca().toUpperCase(Locale.getDefault()));
			}
						
				//dirección, teléfono, web
				TextView textgeneral=(TextView)relDetalle.findViewById(R.id.textgeneral);
				textgeneral.setTypeface(p.getTipoNormal());
				
				// Text is assembled as HTML for Html.fromHtml: address, " - postcode", " -
				// locality" (Spanish mode only), a line break, then the phone in blue, fax and
				// web. Example: "C/ Mayor 1 - 08001 - Barcelona<br/>T <font
				// color=#1579ff>931</font> - F 932".
				String text=loc.getDireccion();
				if(!TextUtils.isEmpty(loc.getCP()))
					text=text.concat(" - "+loc.getCP());
				
				if(p.getIdioma()==0){
					if(!TextUtils.isEmpty(loc.getLocalidad_es()))
						text=text.concat(" - "+loc.getLocalidad_es());
					else if(!TextUtils.isEmpty(loc.getLocalidad_ca()))
						text=text.concat(" - "+loc.getLocalidad_ca());
				}
				
				text=text.concat("<br/>");
				if(!TextUtils.isEmpty(loc.getTelefono()))
					text=text.concat("T "+"<font color=#1579ff>"+loc.getTelefono()+"</font>");
				if(!TextUtils.isEmpty(loc.getFax()))
					text=text.concat(" - F "+loc.getFax());
				if(!TextUtils.isEmpty(loc.getWeb()))
					text=text.concat(" - Web "+loc.getWeb());
					
				textgeneral.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
				
				// Only cards with a phone number become clickable, and a tap dials that number
				// through callPhone.
				if(!TextUtils.isEmpty(loc.getTelefono())){
					textgeneral.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							callPhone(loc.getTelefono());
						}
					});
				}
				
				
				/*RELATIVELAYOUTS CONTENIDO EN LA VISTA*/
				RelativeLayout relDirector=(RelativeLayout)relDetalle.findViewById(R.id.reldirector);
				RelativeLayout relHorario=(RelativeLayout)relDetalle.findViewById(R.id.relhorari);
				RelativeLayout relVerMapa=(RelativeLayout)relDetalle.findViewById(R.id.relvermapa);
			
				/*condiciones para informacion de la vista*/
				if(!TextUtils.isEmpty(loc.getDirector())){
					TextView textdirector=(TextView)relDetalle.findViewById(R.id.nomdirector);
					textdirector.setTypeface(p.getTipoNormal());
					textdirector.setText(loc.getDirector());
					relDirector.setVisibility(View.VISIBLE);
				}
				else{
					//quitamos el espacio reservado no hay informacion
					relDirector.setVisibility(View.GONE);
					RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)relHorario.getLayoutParams();
			        relParams.addRule(RelativeLayout.BELOW, textgeneral.getId());  
				}
				
				if(p.getIdioma()==0){
					if(!TextUtils.isEmpty(loc.getHorario_es())){
						TextView texthorario=(TextView)relDetalle.findViewById(R.id.horari);
						texthorario.setTypeface(p.getTipoNormal());
						loc.getHorario_es().trim();
						String textHorario=loc.getHorario_es().trim();
						// Paragraph tags in the schedule become line breaks:
						// "<p>9-14</p><p>16-19</p>" turns into "9-14<br>16-19<br>" before HTML
						// rendering.
						textHorario=textHorario.replaceAll("\\<p>", "");
						texthorario.setText(Html.fromHtml(textHorario.replaceAll("\\</p>", "<br>")));
						relHorario.setVisibility(View.VISIBLE);
					}
					else{
						//quitamos el espacio reservado no hay informacion
						relHorario.setVisibility(View.GONE);
						// With no schedule, the "see map" row is anchored under the director row
						// when it is shown, otherwise under the general text.
						RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)relVerMapa.getLayoutParams();
				        if(TextUtils.isEmpty(loc.getDirector())){
				        	relParams.addRule(RelativeLayout.BELOW, textgeneral.getId());  
				        }
				        else{
				        	relParams.addRule(RelativeLayout.BELOW, relDirector.getId()); 
				        }  
					}
				}
				else{
					if(!TextUtils.isEmpty(loc.getHorario_ca())){
						TextView texthorario=(TextView)relDetalle.findViewById(R.id.horari);
						texthorario.setTypeface(p.getTipoNormal());
						loc.getHorario_es().trim();
						String textHorario=loc.getHorario_ca().trim();
						textHorario=textHorario.replaceAll("\\<p>", "");
						texthorario.setText(Html.fromHtml(textHorario.replaceAll("\\</p>", "<br>")));
						relHorario.setVisibility(View.VISIBLE);
					}
					else{
						//quitamos el espacio reservado no hay informacion
						relHorario.setVisibility(View.GONE);
						RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)relVerMapa.getLayoutParams();
				        if(TextUtils.isEmpty(loc.getDirector())){
				        	relParams.addRule(RelativeLayout.BELOW, textgeneral.getId());  
				        }
				        else{
				        	relParams.addRule(RelativeLayout.BELOW, relDirector.getId()); 
				        }  
					}
				}
				
				TextView textVerMapa=(TextView)relDetalle.findViewById(R.id.mapatext);
				textVerMapa.setTypeface(p.getTipoNormal());

				// Each card's "see map" tap replaces the single map marker with this laboratory
				// and moves the camera to it.
				textVerMapa.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						positionElementInMap(loc);
					}
				});
								
				// Cards are appended in sorted order, so the nearest laboratory is first in the
				// scroll view.
				layoutInflate.addView(relDetalle);
				i++;
		}
	}
	
	/**
	 * Limpia el mapa, pone el marcador del laboratorio y centra la camara en el
	 * **/
	private void positionElementInMap(DetailsLocation loc) {
		// Clearing first keeps at most one marker on the map at any time.
		googleMap.clear();
		LatLng sfLatLng = new LatLng(loc.getLatitud(), loc.getLongitud());
		
		// The marker title follows the language setting, and the icon follows the
		// intrahospitalario value set from the JSON.
		if(p.getIdioma()==0){
			if(loc.getIntrahospitalario()==0){
				googleMap.addMarker(new MarkerOptions().position(sfLatLng).title(loc.getNombreLaboratirio_es()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne)));
			}
			else{
				googleMap.addMarker(new MarkerOptions().position(sfLatLng).title(loc.getNombreLaboratirio_es()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne_intrahospitalario)));
			}
		}
		else{
			if(loc.getIntrahospitalario()==0){
				googleMap.addMarker(new MarkerOptions().position(sfLatLng).title(loc.getNombreLaboratirio_ca()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne)));
			}
			else{
				googleMap.addMarker(new MarkerOptions().position(sfLatLng).title(loc.getNombreLaboratirio_ca()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne_intrahospitalario)));
			}
		}
		// Zoom level used every time the camera centres on a laboratory.
		float cameraZoom=10.0f;
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(sfLatLng, cameraZoom));
	}
	
	
	

	/**
	 * metodo para hacer el setup de ruta
	 * **/
	@Override																														
	public void onInfoWindowClick(Marker marker) {
		try{
			LatLng sfLatLng = marker.getPosition();
			// Opens a route in the maps app from the stored phone position to the tapped marker,
			// forcing that app's activity class; if the app is missing, the thrown exception is
			// swallowed and the tap does nothing.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?&saddr="+myLatitud+","+myLongitud+"&daddr="+sfLatLng.latitude+","+sfLatLng.longitude));
			intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
			p.startActivity(intent);
		}catch(Exception e){}
	}
	
	/*
	 * llamada al telofono del laboratorio pasado por parametro
	 * */
	private void callPhone(String telefono) {
		try{
			// ACTION_CALL dials immediately and requires the CALL_PHONE permission; any exception,
			// such as a SecurityException, is swallowed.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+telefono));
			startActivity(callIntent);
		}catch(Exception e){}
	}
	
	
	
	/**
	 * Elimina el fragment del mapa al destruir la vista
	 * **/
	@Override
	public void onDestroyView() {
		super.onDestroyView(); 
		try {
			// Removes the activity-level map fragment when this view is destroyed;
			// IllegalStateException, thrown for example by a commit after the state has been
			// saved, is ignored.
			SupportMapFragment fragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
			if (fragment != null)
				getFragmentManager().beginTransaction().remove(fragment).commit();
		} catch (IllegalStateException e) {

		}
	}
	
	/************************************************************************
	 *********************** CLASES AUXILIARES ******************************
	 *************************************************************************/
	
	
	/**
	 * Tarea que hace la llamada soap para obtener los laboratorios
	 * y despues los muestra en la lista y en el mapa
	 * **/
	protected class InitTaskSoap  extends AsyncTask<Context, Integer, String> {
		
		/**
		 * Runs on the UI thread before the download and shows the progress dialog, which
		 * onPostExecute closes when laboratories arrived.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			inBackgroundTask=true;
			p.callProcesando();
		}

		@Override
		protected String doInBackground(Context... params) {
			// The returned string is constant; the real outcome reaches onPostExecute through
			// errorConection and listLocationtemp.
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
			inBackgroundTask=false;
			
			// On the UI thread: copies the correct entries into listLocation, sorts them, builds
			// the cards and centres the map on the nearest one.
			if(!errorConection){
				if(listLocationtemp!=null && listLocationtemp.size()>0){
					for(DetailsLocation loc:listLocationtemp){
						if(loc.isCorrecte()){
							listLocation.add(loc);
						}
					}
					//ordenamos los puntos de mas cercano a menos cercano
			        Collections.sort(listLocation, new CustomComparator());
					initMapAndLayouts();
					p.closeProcesando();
					// Needed because every downloaded entry may have been flagged not correct,
					// leaving listLocation empty.
					if(!listLocation.isEmpty())
						positionElementInMap(listLocation.get(0));
					
					// Hands the whole parsed list, incorrect entries included, to the activity.
					p.setListLocations(listLocationtemp);
				}
				else
					p.callAlert(p.getString(R.string.echevarne_informes_error_informes));
			}
			else{
				p.callAlert(p.getString(R.string.echevarne_informes_error_informes));
			}
		}
	}
	
	/**
	 * Metodo para comparar posiciones entre dos objecto DetailsLocation
	 * **/
	public class CustomComparator implements Comparator<DetailsLocation> {
	    @Override
	    public int compare(DetailsLocation o1, DetailsLocation o2) {
	    	// Orders by ascending distance without subtraction: 1200.5 against 800.0 returns 1, so
	    	// 800.0 comes first; equal distances return 0, and Collections.sort, being stable,
	    	// keeps their input order.
	    	return ((o1.getDistance() == o2.getDistance()) ? 0 : ((o1.getDistance() < o2.getDistance()) ? -1 : 1));
	    }
	}
}
