/*
 * Shows the laboratory locations passed in the launching Intent as a scrollable list of inflated
 * detail cards, with one shared map panel that is moved directly below whichever card's map text
 * is tapped. onCreate picks a language from preferences or the device locale, reads the list,
 * loads fonts and the stored user position, and then calls initMapAndLayouts to build the cards.
 * positionElementInMap uses idPulsat to toggle the map: it relocates relMapa and places a single
 * marker, or hides it when the same card is tapped again. Tapping a marker's info window opens
 * directions from the stored position, and a self-reposting check hides the progress bar once the
 * shared ProgressBarGeneral.visible count reaches zero.
 */
package com.brilazo.echevarne;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brilazo.llistes.ListLaboratorios;
import com.brilazo.pack.DetailsLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Fragment_Laboratorio_Detalle2 extends FragmentActivity implements GoogleMap.OnInfoWindowClickListener {
	/**
	 * Kept so callAlert can build its dialog on this activity.
	 */
	Context context;
	SharedPreferences prefsEchevarne;
	TextView titPoblacion;
	GoogleMap googleMap;
	Double myLatitud=0.0,myLongitud=0.0;
	Typeface tipoBold,tipoNormal,tipoBoldNeto;
	LinearLayout layoutInflate;
	ScrollView scroll;
	RelativeLayout relGeneral,relMapa;
	/**
	 * True only when both stored coordinates are non-zero; onInfoWindowClick needs it before it
	 * can request directions.
	 */
	private boolean isLocated=false;
	View googleView;
	
	/**
	 * Starts as an empty list, so with no extras the size check in onCreate leads to pressBack.
	 */
	List<DetailsLocation> listLocation=new ArrayList<DetailsLocation>();

	/**
	 * View id of the card whose map is currently open, or -1 when no map is shown.
	 */
	private int idPulsat=-1;

	/**
	 * 0 selects the Spanish (_es) fields and 1 the Catalan (_ca) fields throughout.
	 */
	int idioma=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_laboratorios_detalle_2);
		Log.v("ProgressBarGeneral","Qtt progress="+ProgressBarGeneral.visible);
		try{
			// A positive shared count means loading is still under way; the try swallows any
			// failure so onCreate always continues.
			if(ProgressBarGeneral.visible>0){
				((ProgressBar)findViewById(R.id.progresstotal)).setVisibility(View.VISIBLE);
			}
			startRefreshProgress();
		}catch(Exception e){}
		context=this;
		prefsEchevarne = getSharedPreferences("MisPreferenciasEchevarne", Context.MODE_PRIVATE);	
		// A stored "CAS" gives 0 and "CT" gives 1. Any other value, including a missing one, falls
		// back to the device locale, where only exactly "ca_ES" gives Catalan; "ca" alone or
		// "es_ES" gives 0.
		if(prefsEchevarne.getString("Idioma", "").compareTo("CAS")==0){
			idioma=0;
		}else if(prefsEchevarne.getString("Idioma", "").compareTo("CT")==0){
			idioma=1;
		}else{
			Locale loc=Locale.getDefault();
			if(loc.toString().compareTo("ca_ES")==0){
				idioma=1;
			}else{
				idioma=0;
			}
		}
		
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			@SuppressWarnings("unused")
			ListLaboratorios list=new ListLaboratorios();
			// If the extra is absent or null, listLocation keeps its previous value.
			list = (ListLaboratorios) extras.getSerializable("laboratoris");
			if(list!=null){
				listLocation = list.getLlistat();
			}
		}
		
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map);
		SupportMapFragment mapFragment = (SupportMapFragment) fragment;
		// When no map is returned, the screen is not built and only an alert is shown.
		googleMap = mapFragment.getMap();
		if(googleMap!=null){
			if(listLocation!=null && listLocation.size()>0){
				tipoBold=Typeface.createFromAsset(getAssets(), "fonts/Helvetica-Bold.ttf");
				tipoNormal=Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
				tipoBoldNeto=Typeface.createFromAsset(getAssets(), "fonts/NETTOOTB.TTF");

				
				TextView textHeather = (TextView) findViewById(R.id.tituloact);
				textHeather.setTypeface(tipoBoldNeto);
				
				titPoblacion = (TextView) findViewById(R.id.titpoblacion);
				titPoblacion.setTypeface(tipoBold);
				titPoblacion.setId(10000);
				
				if(idioma==0){
					// The header town comes from the first entry only; the size check above
					// guarantees that entry exists.
					titPoblacion.setText(listLocation.get(0).getLocalidad_es().toUpperCase(Locale.getDefault()));
				}else{
					titPoblacion.setText(listLocation.get(0).getLocalidad_ca().toUpperCase(Locale.getDefault()));
				}
				
				layoutInflate = (LinearLayout) findViewById(R.id.layoutinflater);
				scroll = (ScrollView) findViewById(R.id.scrollmap);	
				relGeneral = (RelativeLayout) findViewById(R.id.relgeneral);	
				relMapa = (RelativeLayout) findViewById(R.id.relmapa);	

				// Coordinates are stored as strings, and the default "0.0" counts as not located.
				myLatitud=Double.parseDouble(prefsEchevarne.getString("Latitud", "0.0"));
				myLongitud=Double.parseDouble(prefsEchevarne.getString("Longitud", "0.0"));
				if((myLatitud!=0.0) && (myLongitud!=0.0)){		
					isLocated=true;
				}else{
					isLocated=false;
				}
				googleMap.setOnInfoWindowClickListener(this);
				
				googleView = mapFragment.getView();
				// The map stays hidden until a card's map text is tapped.
				googleView.setVisibility(View.INVISIBLE);

				ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);
				transparentImageView.setOnTouchListener(new View.OnTouchListener() {
				    @Override
				    public boolean onTouch(View v, MotionEvent event) {
				        // Returns false for DOWN and MOVE so those events still reach the map
				        // underneath, and returns true for UP and every other action.
				        boolean res=false;
				    	int action = event.getAction();
				        switch (action) {
				        case MotionEvent.ACTION_DOWN:
				            // Disallow ScrollView to intercept touch events.
				        	scroll.requestDisallowInterceptTouchEvent(true);
				            // Disable touch on transparent view
				            break;
				        case MotionEvent.ACTION_UP:
				            // Allow ScrollView to intercept touch events.
				        	scroll.requestDisallowInterceptTouchEvent(false);
				        	res=true;
				            break;
				        case MotionEvent.ACTION_MOVE:
				        	scroll.requestDisallowInterceptTouchEvent(true);
				            break;
				        default:
				        	res=true;
				        }
				        return res;
				    }
				});
		
				// This runs only after the fonts, layout references and map are set, because
				// initMapAndLayouts uses all of them.
				initMapAndLayouts();
			}else{
				//RETORNAR
				pressBack();
			}
		}else{
			// Reached when the map fragment gives no map object.
			callAlert(getString(R.string.echevarne_mapa_error));
		}
		
	}
	
	/**
	 * Each run reposts itself, so a single chain of checks is pending at a time.
	 */
	private void startRefreshProgress() {
		Log.v("ProgressBarGeneral","startRefreshProgress");
	    Handler handler = new Handler();
	    // The check reposts itself every 5 seconds until the count drops to zero or below, and
	    // only then hides the bar; it stops once the screen is finishing.
	    handler.postDelayed(new Runnable() {
	        public void run() {
	          // every 5 seconds, hide the progress bar once nothing is loading, otherwise check again
	        	try{
	        		if(ProgressBarGeneral.visible<=0){
	        			Log.v("ProgressBarGeneral","ProgressBarGeneral.visible<=0");
		        		((ProgressBar)findViewById(R.id.progresstotal)).setVisibility(View.INVISIBLE);
		        	}else if(!isFinishing()){
		        		startRefreshProgress();
		        	}
	        	}catch(Exception e){}
	        }
	    }, 5 * 1000);
	}
	
	
	/**
	 * Adds one card per entry whose isCorrecte is true, in list order. Ids count only the kept
	 * entries starting at 10000, so entries valid, invalid, valid get 10000 and 10001.
	 */
	private void initMapAndLayouts(){
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int idRelative=10000;
		for(final DetailsLocation loc:listLocation){
			if(loc.isCorrecte()){
				
				 final RelativeLayout relDetalle=(RelativeLayout)layoutInflater.inflate(R.layout.inflate_listlaboratorios_detalle, null);
				 TextView textgeneral=(TextView) relDetalle.findViewById(R.id.textgeneral);
				 textgeneral.setTypeface(tipoNormal);
				 String texto="";
				 // Intrahospital entries (1) show the lab name on the first line above the
				 // address; all others start with the address.
				 if(loc.getIntrahospitalario()==1){
					 if(idioma==0){
						 texto=loc.getNombreLaboratirio_es()+"<br/>";
					 }else{
						 texto=loc.getNombreLaboratirio_ca()+"<br/>";
					 }
					 texto=texto.concat(loc.getDireccion());
				 }else{
					 texto=loc.getDireccion();
				 }
				 if(!TextUtils.isEmpty(loc.getCP())){
					 texto=texto.concat(" - "+loc.getCP());
				 }
				 // The town is appended only in Spanish mode, using the Spanish name if present
				 // and otherwise the Catalan one. For example: "Addr - 08001 - Town<br/>T
				 // <font>phone</font> - F fax - Web site".
				 if(idioma==0){
					 if(!TextUtils.isEmpty(loc.getLocalidad_es())){
						 texto=texto.concat(" - "+loc.getLocalidad_es());
					 }else if(!TextUtils.isEmpty(loc.getLocalidad_ca())){
						 texto=texto.concat(" - "+loc.getLocalidad_ca());
					 }
				 }
				 texto=texto.concat("<br/>");
				 if(!TextUtils.isEmpty(loc.getTelefono())){
					 texto=texto.concat("T "+ "<font color=#1579ff>"+loc.getTelefono()+ "</font>");
				 }
				 if(!TextUtils.isEmpty(loc.getFax())){
					 texto=texto.concat(" - F "+loc.getFax());
				 }
				 if(!TextUtils.isEmpty(loc.getWeb())){
					 texto=texto.concat(" - Web "+loc.getWeb());
				 }
				 
				 // Html.fromHtml turns the <br/> tags into line breaks and applies the blue colour
				 // to the phone number.
				 textgeneral.setText(Html.fromHtml(texto));
				 
				 // Without a phone number the text gets no click handler at all.
				 if(!TextUtils.isEmpty(loc.getTelefono())){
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

				 if(!TextUtils.isEmpty(loc.getDirector())){
					 TextView textdirector=(TextView) relDetalle.findViewById(R.id.nomdirector);
					 textdirector.setTypeface(tipoNormal);
					 textdirector.setText(loc.getDirector());
					 relDirector.setVisibility(View.VISIBLE);
				 }else{
					 relDirector.setVisibility(View.GONE);
					 
					 // When the director row is gone, the schedule row is re-anchored below the
					 // general text so no gap is left.
					 RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) relHorario.getLayoutParams();
					 relParams.addRule(RelativeLayout.BELOW, textgeneral.getId());
				 }

				 if(idioma==0){
					if(!TextUtils.isEmpty(loc.getHorario_es())){
						 
						 TextView texthorario=(TextView) relDetalle.findViewById(R.id.horari);
						 texthorario.setTypeface(tipoNormal);
						 
						 // Trims the text, drops every <p> and turns every </p> into a line break;
						 // for example "<p>8-14h</p><p>Sat</p>" becomes "8-14h<br>Sat<br>".
						 String textHorario=loc.getHorario_es().trim();
						 textHorario=textHorario.replaceAll("\\<p>", "");
						 texthorario.setText(Html.fromHtml(textHorario.replaceAll("\\</p>", "<br>")));
						 relHorario.setVisibility(View.VISIBLE);
					}else{
						relHorario.setVisibility(View.GONE);
	
						// With no schedule, the map row is anchored below the director row if it
						// is shown, otherwise below the general text.
						RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) relVerMapa.getLayoutParams();
						if(TextUtils.isEmpty(loc.getDirector())){
							relParams.addRule(RelativeLayout.BELOW, textgeneral.getId());
						}else{
							relParams.addRule(RelativeLayout.BELOW, relDirector.getId());
						}
					}
				 }else{
					if(!TextUtils.isEmpty(loc.getHorario_ca())){
						 
						 TextView texthorario=(TextView) relDetalle.findViewById(R.id.horari);
						 texthorario.setTypeface(tipoNormal);
						 
						 String textHorario=loc.getHorario_ca().trim();
						 textHorario=textHorario.replaceAll("\\<p>", "");
						 texthorario.setText(Html.fromHtml(textHorario.replaceAll("\\</p>", "<br>")));
						 relHorario.setVisibility(View.VISIBLE);
					}else{
						relHorario.setVisibility(View.GONE);
	
						RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) relVerMapa.getLayoutParams();
						if(TextUtils.isEmpty(loc.getDirector())){
							relParams.addRule(RelativeLayout.BELOW, textgeneral.getId());
						}else{
							relParams.addRule(RelativeLayout.BELOW, relDirector.getId());
						}
					}
				 }
				 
				 TextView textVerMapa=(TextView) relDetalle.findViewById(R.id.mapatext);
				 textVerMapa.setTypeface(tipoNormal);
				 textVerMapa.setOnClickListener(new View.OnClickListener() {
					 
					@Override
					public void onClick(View v) {
						// The card id is read at click time, after setId below has run, so the
						// handler receives the card's final id.
						positionElementInMap(loc,relDetalle.getId());
					 }
				 });

				 relDetalle.setId(idRelative);
				 layoutInflate.addView(relDetalle);
				 idRelative++;
			}
		}
	}
	
	/**
	 * A different id moves the map below that card and marks the location there; the same id
	 * closes the map again.
	 */
	private void positionElementInMap(DetailsLocation loc, int id) {
		if(id!=idPulsat){
			
			// Remuevo el mapa
			layoutInflate.removeView(relMapa);

			// If no child matches, position stays 0 and the map is inserted at index 1.
			int position=0;
			for (int i = 0; i < layoutInflate.getChildCount(); i++) {
				View v = layoutInflate.getChildAt(i);
				int idView=v.getId();
				if(idView==id){
					position=i;
					break;
				}
			}
			
			layoutInflate.addView(relMapa,position+1);

			relMapa.setVisibility(View.VISIBLE);
			googleView.setVisibility(View.VISIBLE);
			
			// Colocar el marcador
			googleMap.clear();
			LatLng sfLatLng=new LatLng(loc.getLatitud(),loc.getLongitud());
			if(idioma==0){
				// Non-intrahospital entries (0) get the standard icon and every other value the
				// intrahospital one; the title follows the current language.
				if(loc.getIntrahospitalario()==0){
					googleMap.addMarker(new MarkerOptions().position(sfLatLng).title(loc.getNombreLaboratirio_es()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne)));
				}else{
					googleMap.addMarker(new MarkerOptions().position(sfLatLng).title(loc.getNombreLaboratirio_es()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne_intrahospitalario)));
				}
			}else{
				if(loc.getIntrahospitalario()==0){
					googleMap.addMarker(new MarkerOptions().position(sfLatLng).title(loc.getNombreLaboratirio_ca()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne)));
				}else{
					googleMap.addMarker(new MarkerOptions().position(sfLatLng).title(loc.getNombreLaboratirio_ca()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne_intrahospitalario)));
				}
			}
			
			float cameraZoom=10;
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(sfLatLng, cameraZoom));

			googleView.setVisibility(View.VISIBLE);
			
			idPulsat=id;
		}else{
			// A second tap on the same card hides the map and resets the state, so the next tap
			// opens it again.
			idPulsat=-1;
			relMapa.setVisibility(View.GONE);
			googleView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Requests directions from the stored position to the marker, targeting the Maps app by
		// class name. Any failure, such as that app not being installed, is swallowed and nothing
		// happens.
		if(isLocated){
			try {
				LatLng sfLatLng=marker.getPosition();
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?&saddr="+myLatitud+","+myLongitud+"&daddr="+sfLatLng.latitude+","+sfLatLng.longitude)); 
	            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
	            startActivity(intent);
			}catch(Exception e){
				
			}
		}else{
			callAlert(getString(R.string.echevarne_mapa_nolocated));
		}
		
		
	}
	

	private void callPhone(String telefono) {
		try{
			// ACTION_CALL dials without asking the user and needs the CALL_PHONE permission;
			// exceptions such as a SecurityException are silently ignored.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+telefono));
			startActivity(callIntent);
		}catch(Exception e){
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back gives the caller the same cancelled result as pressBack.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent returnIntent = new Intent();
	    	setResult(RESULT_CANCELED, returnIntent);
	        finish();
	    }
	    return true;
	}
	
	public void callAlert(String message){
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		// The dialog can't be dismissed by touching outside or pressing back; only the button
		// closes it.
		adb.setCancelable(false);
		adb.setMessage(message);
			adb.setPositiveButton(getString(R.string.echevarne_aceptar_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			 }
			});
		adb.show();
	}
	/**
	 * Returns RESULT_CANCELED with an empty Intent and closes the screen.
	 */
	public void pressBack() {
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);        
		finish();
	}
}
