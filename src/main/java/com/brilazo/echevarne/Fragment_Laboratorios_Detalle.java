/*
 * Shows the detail list of laboratories held by the host activity, with a single map that opens
 * under whichever row was tapped. onCreateView gets the map from a separate fragment registered
 * under R.id.map, reads the saved device position and builds one row per usable location in
 * initMapAndLayouts. Each row's map link calls positionElementInMap, which moves the shared map
 * container under that row and places one marker, or hides it when the same row is tapped again.
 * Tapping a marker's info window opens driving directions, but only when a saved position exists.
 * onDestroyView removes the map fragment again.
 */
package com.brilazo.echevarne;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Fragment_Laboratorios_Detalle extends SupportMapFragment implements GoogleMap.OnInfoWindowClickListener
{
	/**
	 * Host activity, taken again in each onCreateView; it supplies the language index, fonts,
	 * preferences, the location list, alerts and back navigation.
	 */
	MainActivity activity;
	
	View view;
	GoogleMap googleMap;
	TextView titPoblacion;
	
	/**
	 * Saved device position. A value of 0.0 on either axis counts as no position, see isLocated.
	 */
	Double myLatitud = 0.0;
    Double myLongitud = 0.0;
    
    private boolean isLocated = false;
    
    /**
     * Replaced by the activity's list in onCreateView; only entries whose isCorrecte() is true get
     * a row.
     */
    List<DetailsLocation> listLocation = new ArrayList<DetailsLocation>();
    
    LinearLayout layoutInflate;
    View googleView;
    ScrollView scroll;    
    RelativeLayout relGeneral;
    RelativeLayout relMapa;
    
    /**
     * Id of the row whose map is open, or -1 when none is. positionElementInMap uses it to tell a
     * new row from a second tap on the open one.
     */
    private int idPulsat = -1;
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The result of the super call is discarded. This fragment shows its own inflated layout,
		// and the map it drives is the separate fragment looked up under R.id.map.
		super.onCreateView(inflater, container, savedInstanceState);
	    
        view = inflater.inflate(R.layout.fragment_laboratorios_detalle_2, container, false);
        
	    activity = (MainActivity)getActivity();
		activity.setNumFragment(9);
	    
	    // Analytics failures are swallowed so they cannot stop the screen from building.
	    try
	    {
	    	Tracker easyTracker = EasyTracker.getInstance(activity);
			easyTracker.set("&cd", "Lista laboratorios"); 	
			easyTracker.send(MapBuilder.createAppView().build());
	    }catch(Exception e){}
	    
		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.map);
		SupportMapFragment supportmapfragment = (SupportMapFragment) fragment;
		
	    // When no map is returned, the only result is an alert and no rows are built.
	    googleMap = supportmapfragment.getMap();
	    
	    if (googleMap != null)
        {
	    	listLocation = activity.getListLaboratorios();
	    	
	    	// A null or empty list leaves this screen at once through pressBack.
	    	if (listLocation != null && listLocation.size() > 0)
	    	{
	    		titPoblacion = (TextView) view.findViewById(R.id.titpoblacion);
		        titPoblacion.setTypeface(activity.getTipoBold());
		        titPoblacion.setId(10000);
                
		        if (activity.getIdioma() == 0)
                	titPoblacion.setText(listLocation.get(0).getLocalidad_es().toUpperCase(Locale.getDefault()));
		        else
		        	titPoblacion.setText(listLocation.get(0).getLocalidad_ca().toUpperCase(Locale.getDefault()));
	        	
	    		layoutInflate = (LinearLayout) view.findViewById(R.id.layoutinflater);
	    		scroll = (ScrollView) view.findViewById(R.id.scrollmap);
	    		relGeneral = (RelativeLayout) view.findViewById(R.id.relgeneral);
	    		relMapa = (RelativeLayout) view.findViewById(R.id.relmapa);
		        
		        
	    		myLatitud = Double.parseDouble(activity.getPrefs().getString("Latitud", "0.0"));
	    		myLongitud = Double.parseDouble(activity.getPrefs().getString("Longitud", "0.0"));
	    		
	    		// Both axes must be non-zero. For example, a saved latitude of 41.4 with a
	    		// longitude of 0.0 gives isLocated false, and info-window taps then only show an
	    		// alert.
	    		if (myLatitud != 0 && myLongitud != 0)
	    			isLocated = true;
	    		else
	    			isLocated = false;

	    		googleMap.setOnInfoWindowClickListener(this);
	    		googleView = supportmapfragment.getView();
	    		// The map stays hidden until a row's map link is tapped. INVISIBLE still lets it
	    		// take up layout space.
	    		googleView.setVisibility(View.INVISIBLE);
                

	    		ImageView transparentImageView = (ImageView) view.findViewById(R.id.transparent_image);
	    		// The transparent image over the map takes its touches so that vertical drags pan
	    		// the map instead of scrolling the outer ScrollView.
	    		transparentImageView.setOnTouchListener(new View.OnTouchListener() 
	    		{
                   @Override
                   public boolean onTouch(View v, MotionEvent event) 
                   {
                       boolean result = false;

                       int action = event.getAction();
                       switch (action)
                       {
                           // DOWN and MOVE return false, so the touch is not consumed here and can
                           // reach the map below while the ScrollView is blocked from taking it.
                           case MotionEvent.ACTION_DOWN:
                                   // Disallow ScrollView to intercept touch events.
                                   scroll.requestDisallowInterceptTouchEvent(true);
                                   break;
                           // On release the ScrollView may intercept again, so normal scrolling
                           // works outside the map.
                           case MotionEvent.ACTION_UP:
                                   // Allow ScrollView to intercept touch events.
                                   scroll.requestDisallowInterceptTouchEvent(false);
                                   result= true;
                                   break;

                           case MotionEvent.ACTION_MOVE:
                                   scroll.requestDisallowInterceptTouchEvent(true);
                                   break;
                           default:
                                   result = true;
                                   break;
                       }
                       return result; 
                   }
                });

                // Runs only after layoutInflate, scroll and relMapa are bound, because the rows
                // and the map toggling rely on them.
                initMapAndLayouts();
	    	}else
	    		pressBack();
        }else	
        	activity.callAlert(activity.getString(R.string.echevarne_mapa_error));
	    
		return view;
	}

	/**
	 * Inflates one row per usable location into layoutInflate and gives the rows sequential ids
	 * from 10000 up. Those ids are what positionElementInMap looks for.
	 */
	private void initMapAndLayouts()
	{
		LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int idRelative = 10000;
        
        RelativeLayout.LayoutParams relParams;
        
        for(final DetailsLocation loc : listLocation)
        {
        	// Skipped entries use up no id, so ids stay consecutive across the rows that are
        	// shown.
        	if (loc.isCorrecte())
        	{
        		final RelativeLayout relDetalle = (RelativeLayout) layoutInflater.inflate(R.layout.inflate_listlaboratorios_detalle,null);
        		
		        TextView textgeneral = (TextView) relDetalle.findViewById(R.id.textgeneral);
		        textgeneral.setTypeface(activity.getTipoNormal());
		        
		        String texto;
		        
		        // The text is built as HTML. For an intrahospital entry it has the name, a break
		        // and then the address; otherwise only the address. For example, address A,
		        // postcode P and locality L give "A - P - L<br/>" followed by the phone, fax and
		        // web parts that are present.
		        if (loc.getIntrahospitalario() == 1)
		        {
		        	Log.v("Intra", "es intrahospitalari nom= " + loc.getNombreLaboratirio_es());

		        	if (activity.getIdioma() == 0)
		        		texto = loc.getNombreLaboratirio_es() + "<br/>";
		        	else
		        		texto = loc.getNombreLaboratirio_ca() + "<br/>";
		        	
		        	texto = texto.concat(loc.getDireccion());
		        }else
		        {
		        	Log.v("Intra", "No es intrahospitalari");
		        	
		        	texto = loc.getDireccion();
		        }
		        
		        if (!TextUtils.isEmpty(loc.getCP()))
		        	texto = texto.concat(" - " + loc.getCP());
		        
		        // The locality is added only for language index 0, taking the _es value and
		        // falling back to the _ca one. For any other index no locality is shown.
		        if (activity.getIdioma() == 0)
		        {
		        	if (!TextUtils.isEmpty(loc.getLocalidad_es()))
		        		texto = texto.concat(" - " + loc.getLocalidad_es());
		        	else if (!TextUtils.isEmpty(loc.getLocalidad_ca()))
		        		texto = texto.concat(" - " + loc.getLocalidad_ca());
		        }
		        
		        texto = texto.concat("<br/>");
		        
		        if (!TextUtils.isEmpty(loc.getTelefono()))
		        	texto = texto.concat("T <font color=#1579ff>" + loc.getTelefono() + "</font>");
		        
		        if (!TextUtils.isEmpty(loc.getFax()))
		        	texto = texto.concat(" - F " + loc.getFax());
		        
		        if (!TextUtils.isEmpty(loc.getWeb()))
		        	texto = texto.concat(" - Web " + loc.getWeb());
		        
		        textgeneral.setText(Html.fromHtml(texto));
		        
		        // When there is a phone number the whole text block becomes the dial target, not
		        // just the blue number.
		        if (!TextUtils.isEmpty(loc.getTelefono()))
		        {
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
		        
		        if (!TextUtils.isEmpty(loc.getDirector()))
		        {
		        	TextView textdirector = (TextView) relDetalle.findViewById(R.id.nomdirector);
			        textdirector.setTypeface(activity.getTipoNormal());
			        textdirector.setText(loc.getDirector());
			        relDirector.setVisibility(View.VISIBLE);
		        }else
		        {
		        	// With the director row gone, the schedule row is anchored directly under the
		        	// main text so no gap is left.
		        	relDirector.setVisibility(View.GONE);
		        	relParams = (RelativeLayout.LayoutParams)relHorario.getLayoutParams();
		        	
		        	relParams.addRule(RelativeLayout.BELOW, textgeneral.getId());
		        }
		        
		        if (activity.getIdioma() == 0)
		        {
		        	if (!TextUtils.isEmpty(loc.getHorario_es()))
		        	{
		        		TextView texthorario = (TextView) relDetalle.findViewById(R.id.horari);
		        		texthorario.setTypeface(activity.getTipoNormal());
		        		String textloc = loc.getHorario_es().trim();
		        		// Paragraph tags in the schedule are turned into line breaks. For example,
		        		// "<p>a</p><p>b</p>" becomes "a<br>b<br>".
		        		textloc = textloc.replaceAll("\\<p>", "");
		        		textloc = textloc.replaceAll("\\</p>", "<br>");
		        		texthorario.setText(Html.fromHtml(textloc));
		        		relHorario.setVisibility(View.VISIBLE);
		        	}else
		        	{
		        		relHorario.setVisibility(View.GONE);
		        		
		        		// With the schedule row gone, the map link is anchored under whichever
		        		// earlier row is still visible: the director row if it exists, else the
		        		// main text.
		        		relParams = (RelativeLayout.LayoutParams)relVerMapa.getLayoutParams();
		        		
		        		if (TextUtils.isEmpty(loc.getDirector()))
		        			relParams.addRule(RelativeLayout.BELOW, textgeneral.getId());		        			
		        		else
		        			relParams.addRule(RelativeLayout.BELOW, relDirector.getId());
		        	}
		        }else
		        {
		        	if (!TextUtils.isEmpty(loc.getHorario_ca()))
		        	{
		        		TextView texthorario = (TextView) relDetalle.findViewById(R.id.horari);
		        		texthorario.setTypeface(activity.getTipoNormal());
		        		String textloc = loc.getHorario_ca().trim();
		        		textloc = textloc.replaceAll("\\<p>", "");
		        		textloc = textloc.replaceAll("\\</p>", "<br>");
		        		texthorario.setText(Html.fromHtml(textloc));
		        		relHorario.setVisibility(View.VISIBLE);
		        	}else
		        	{
		        		relHorario.setVisibility(View.GONE);
		        		
		        		relParams = (RelativeLayout.LayoutParams)relVerMapa.getLayoutParams();
		        		
		        		if (TextUtils.isEmpty(loc.getDirector()))
		        			relParams.addRule(RelativeLayout.BELOW, textgeneral.getId());		        			
		        		else
		        			relParams.addRule(RelativeLayout.BELOW, relDirector.getId());
		        	}		        	
		        }
		        
		        TextView textVerMapa = (TextView) relDetalle.findViewById(R.id.mapatext);
		        textVerMapa.setTypeface(activity.getTipoNormal());
		        
		        textVerMapa.setOnClickListener(new View.OnClickListener() 
        		{			
					@Override
					public void onClick(View v) 
					{
						// The row id is read when the link is tapped, not when the listener is
						// made, so it gets the sequential id set further down.
						positionElementInMap(loc, relDetalle.getId());
					}
				});
		        
		        relDetalle.setId(idRelative);
		        
		        layoutInflate.addView(relDetalle);
		        
		        idRelative++;
        	}
        }
	}
	
	/**
	 * Toggles the shared map container for the row with the given id. A new row moves the map
	 * under it, shows a single marker and zooms in; a second tap on the open row hides the map.
	 */
	private void positionElementInMap(DetailsLocation loc, int id)
	{
		if (id != idPulsat)
    	{
			// The container is taken out before the search so that its own position doesn't shift
			// the index of the rows.
			layoutInflate.removeView(relMapa);
			int position = 0;
			
			// With rows at indexes 0, 1 and 2, tapping the row at index 2 gives position 2 and the
			// map goes in at index 3. If no child matches, position stays 0 and the map goes in
			// after the first child.
			for(int i = 0; i < layoutInflate.getChildCount(); i++)
			{
				View v = layoutInflate.getChildAt(i);
				int idView = v.getId();
				
				if (idView == id)
				{
					position = i;
					break;
				}
			}
			
			layoutInflate.addView(relMapa,position + 1);
			
			relMapa.setVisibility(View.VISIBLE);
			googleView.setVisibility(View.VISIBLE);
			
			// Old markers are removed, so only the tapped location is marked.
			googleMap.clear();
	        
	        LatLng sfLatLng = new LatLng(loc.getLatitud(), loc.getLongitud());

	        if (activity.getIdioma() == 0)
            {
            	// Intrahospitalario 0 gets the normal icon and any other value gets the
            	// intrahospital icon. The title follows the language index.
            	if (loc.getIntrahospitalario() == 0)
            		googleMap.addMarker(new MarkerOptions().position(sfLatLng).title(loc.getNombreLaboratirio_es()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne)));	            		
	            else
	        		googleMap.addMarker(new MarkerOptions().position(sfLatLng).title(loc.getNombreLaboratirio_es()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne_intrahospitalario)));
            }else
            {
            	if (loc.getIntrahospitalario() == 0)
            		googleMap.addMarker(new MarkerOptions().position(sfLatLng).title(loc.getNombreLaboratirio_ca()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne)));
	            else
	        		googleMap.addMarker(new MarkerOptions().position(sfLatLng).title(loc.getNombreLaboratirio_ca()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_localizacionechevarne_intrahospitalario)));
            }

	        float cameraZoom = 10.0f;
	        
	        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(sfLatLng, cameraZoom));
            googleView.setVisibility(View.VISIBLE);
	        
	        // Recorded so that the next tap on this same row takes the hide branch.
	        idPulsat = id;
		}else
		{
			// Resetting to -1 lets a later tap on the same row open the map again.
			idPulsat = -1;
			
			relMapa.setVisibility(View.GONE);
			googleView.setVisibility(View.GONE);			
		}    	
	}
	
	@Override
    public void onInfoWindowClick(Marker marker) 
    {
        // Directions are only possible with a saved position. Otherwise the user gets an alert.
        if (isLocated)
        {
	        try
	        {
	            LatLng sfLatLng = marker.getPosition();
	
	            // The saved position is the start address and the marker's position is the
	            // destination.
	            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?&saddr=" +
	                    myLatitud + "," + myLongitud + "&daddr="
	                            + sfLatLng.latitude + "," + sfLatLng.longitude));
	            
	            // The intent is pinned to the Maps app's own activity. If that app is missing,
	            // startActivity throws and the catch below swallows the error, so nothing happens.
	            intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
	         
	            activity.startActivity(intent);
	        }catch (Exception e) {}
          
        }else
        	activity.callAlert(activity.getString(R.string.echevarne_mapa_nolocated));        	
    }
	
	@Override
    public void onDestroyView() 
    {
    	super.onDestroyView();
    	
    	try
    	{
	        // Removes the map fragment from the activity's manager when this view goes away. An
	        // IllegalStateException from the lookup or the commit, such as a commit after the
	        // state was saved, is ignored.
	        SupportMapFragment fragment = (SupportMapFragment) (getActivity().getSupportFragmentManager()).findFragmentById(R.id.map);
	        if (fragment != null)
	            getFragmentManager().beginTransaction().remove(fragment).commit();
    	}catch (IllegalStateException e) 
    	{
    		
    	}          
    }
    
    private void callPhone(String telefono)
    {
    	try
		{			
			// ACTION_CALL starts the call directly instead of opening the dialer. Any failure is
			// swallowed and no call is made.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+telefono));
			startActivity(callIntent);
		}catch (Exception e) {}
    }
    
    /**
     * Hands navigation back to the activity's laboratory list. It is used when there is nothing to
     * show.
     */
    public void pressBack()
    {
    	activity.returnListLaboratorios();
    }
}
