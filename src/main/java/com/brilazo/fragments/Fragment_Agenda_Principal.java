/*
 * Shows the signed-in user's agenda entries from the activity's local agenda database as a
 * date-sorted list, lets the user open or delete an entry, and copies pending entries into the
 * device calendar. onCreateView reads the user from JSON in preferences and loads and sorts that
 * user's entries into agendaList, which the inner adapter reads by position; with no stored user
 * it asks the activity to show the session fragment instead. The sync button fills
 * agendaListSincro and, after confirmation, runs InitTaskSincroAgenda, whose background loop
 * passes each entry to sincronizarAgenda. That method tries up to three calendar-provider insert
 * routines in turn and raises the shared errorAgenda flag when all of them fail. Each insert
 * routine first deletes the entry's earlier calendar event, and the new event id is written back
 * to the entry and saved to the database.
 */
package com.brilazo.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.brilazo.echevarne.MainActivity;
import com.brilazo.echevarne.R;
import com.brilazo.pack.AgendaItem;
import com.brilazo.pack.UsuariItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Fragment_Agenda_Principal  extends Fragment{

	
	/**
	 * Adapter attached to the list; eliminarAgenda calls notifyDataSetChanged on it, so it must
	 * already be set before any row can be deleted.
	 */
	BaseAdapter miAdapterAgenda_2;
	MainActivity p;
	View view;
	UsuariItem usuari;
	/**
	 * Entries shown in the list; the adapter reads this field on every call, so replacing the list
	 * and notifying the adapter is enough to redraw it.
	 */
	List<AgendaItem> agendaList = new ArrayList<AgendaItem>();
	TextView textNoItem;
	
	/**
	 * Parses the 14-digit compare string of each entry (year, month, day, hour, minute, second)
	 * into a Date.
	 */
	SimpleDateFormat 	 formateadorIn = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
	/**
	 * Output patterns for the row label: the two-digit day and the month text in the default
	 * locale.
	 */
	SimpleDateFormat 	 formateadorOutDia = new SimpleDateFormat("dd",Locale.getDefault());
	SimpleDateFormat 	 formateadorOutMes = new SimpleDateFormat("MMMMMM",Locale.getDefault());
	
	protected InitTaskSincroAgenda sincroAgenda;
	/**
	 * Set from the background thread when every sync routine fails for an entry; onPostExecute
	 * reads it to choose the success or failure alert.
	 */
	private boolean errorAgenda = false;
	/**
	 * Entries awaiting sync, filled by the sync button's click and read later by the background
	 * task, so the click must run before the task.
	 */
	List<AgendaItem> agendaListSincro =  new ArrayList<AgendaItem>(); 
	@Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container,
	           Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.fragment_agenda_principal, container, false);
		p = (MainActivity)getActivity();
		// Tells the activity which fragment is showing.
		p.setNumFragment(1);
		
		//Tracker
		try{
			// Reports the screen view; any exception from analytics is swallowed so it cannot stop
			// the screen from building.
			Tracker easyTracker = EasyTracker.getInstance(p);
			easyTracker.set("&cd", "Agenda");
			easyTracker.send(MapBuilder.createAppView().build());
		}catch(Exception e){}
		//Tracker
		
		Gson gson = new Gson();
		String json = p.getPrefs().getString("Usuari", "" );
		// With no stored JSON, usuari stays null and the code below sends the user to the session
		// fragment.
		if(!TextUtils.isEmpty(json))
			
			usuari= gson.fromJson(json, UsuariItem.class);
		
		
		ImageView menu = (ImageView)p.findViewById(R.id.menu);
		menu.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Ignores taps while the menu is already open or still animating, so openMenu is
				// not started twice.
				if( p.isMenuOpened() ||  p.isMenuAnimation()) return ;
				
				p.openMenu();
				
			}
			
		});
		
		
		ImageView sincronizar = (ImageView)p.findViewById(R.id.dreta);
		sincronizar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			
				// Stores the pending entries in the shared field that doInBackground will iterate.
				agendaListSincro = p.getDatabaseAgenda().getAllAgendaForSincro(usuari.getIduser());
		    	if( agendaListSincro!= null && agendaListSincro.size()>0)
		    	{
		    			
		    		AlertDialog.Builder adb = new AlertDialog.Builder(p);
			    	adb.setCancelable(false);
			    	adb.setMessage(p.getString(R.string.echevarne_agenda_sincronizar));
			    	adb.setPositiveButton(p.getString(R.string.echevarne_si), new AlertDialog.OnClickListener() {
			        public void onClick(DialogInterface dialog,int which) {
			        	
			        	sincroAgenda = new InitTaskSincroAgenda();
			        	// From Honeycomb on, the task runs on the thread-pool executor so it does
			        	// not wait behind other AsyncTasks; older versions use plain execute.
			        	if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB) sincroAgenda.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,p);
			        	else sincroAgenda.execute(p);
			            	 
			           }
			        });
			       	adb.setNegativeButton(p.getString(R.string.echevarne_no), new AlertDialog.OnClickListener(){
		        	@Override
					public void onClick(DialogInterface dialog,int which) { dialog.dismiss(); }
			        });
			    	adb.show();
		    	}
		    	else{
		    		
		    		// With nothing pending, only an informational dialog is shown and no task is
		    		// started.
		    		AlertDialog.Builder adb = new AlertDialog.Builder(p);
			    	adb.setCancelable(false);
			    	adb.setMessage(p.getString(R.string.echevarne_agenda_sincronoevents));
			    	adb.setPositiveButton(p.getString(R.string.echevarne_si), new AlertDialog.OnClickListener() {
			        public void onClick(DialogInterface dialog,int which) {
			        	dialog.dismiss();
			        	
			        	
			           }
			        });
			       
			    	adb.show();
		    	}
				
			}
			
		});
		
		textNoItem = (TextView)view.findViewById(R.id.textagendanoitems);
		textNoItem.setTypeface(p.getTipoBoldNeto());   
		
   	 	TextView nuevo = (TextView)view.findViewById(R.id.textagenda);
   	 	nuevo.setTypeface(p.getTipoBoldNeto());
   
   	 	RelativeLayout buttonNuevo = (RelativeLayout)view.findViewById(R.id.btnnuevoevento);
	   	 	buttonNuevo.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					p.setFragmentAgendaEditar();	
				}		
	   	 	});
   	 
		
		//Si tenemos usuario buscamos sus agenda
		if( usuari !=null){
			// Shows entries only when a user is known; the empty-text view is shown when the query
			// returns null or an empty list.
			agendaList = p.getDatabaseAgenda().getAllAgenda(usuari.getIduser());
			//Lo mostramos si esta en el listview pero antes lo ordenamos
			//por fecha propiedad de compare
			if( agendaList !=null && agendaList.size() > 0){
				textNoItem.setVisibility(View.GONE);
				// Sorts by the compare string before the adapter is built, so row positions follow
				// date order.
				Collections.sort(agendaList,new CustomComparator());
		   	 	ListView lv2 = (ListView)view.findViewById(R.id.ListAgenda);
		   	 	miAdapterAgenda_2=new miAdapterAgenda(p);
		   	 	lv2.setAdapter(miAdapterAgenda_2);
				
			}else  textNoItem.setVisibility(View.VISIBLE);
				
		}
		else 
			p.showFragmentInitSession(0);
		
   	 	
   	 	
		return view;
	}

	
	
	
	/**
	 * Row adapter over the fragment's agendaList; getItem and getItemId both return the position
	 * itself rather than an entry.
	 */
	private class miAdapterAgenda extends BaseAdapter { 

        private LayoutInflater mInflater;
    
   

        public miAdapterAgenda(Context context) {
                mInflater = LayoutInflater.from(context);
               
        }
     
        public int getCount() {
                
                return agendaList.size();
        }

   
        public Object getItem(int position) {
                return position;
        }

      
        public long getItemId(int position) {
                return position;
        }
        
		public View getView(final int position, View convertView, ViewGroup parent) {
        	
        	// Reuses a recycled row view when one is passed in, so every setter below must
        	// overwrite what the previous entry left.
        	if (convertView==null)
        		convertView = mInflater.inflate(R.layout.listview_agenda, null);
        	
        	// Alternates row backgrounds: even positions get the grey image and odd ones the white
        	// image.
        	if( (position % 2) == 0 )
        		((ImageView)convertView.findViewById(R.id.fondocuadro)).setImageResource(R.drawable.cuadro_gris_agenda);
        	else
        		((ImageView)convertView.findViewById(R.id.fondocuadro)).setImageResource(R.drawable.cuadro_blanco_agenda);
        	
        	TextView titulo = (TextView)convertView.findViewById(R.id.titulo);
        	titulo.setTypeface(p.getTipoBold());
        	titulo.setText(agendaList.get(position).getTitulo());
        	
        	TextView fecha = (TextView)convertView.findViewById(R.id.fecha);
        	fecha.setTypeface(p.getTipoNormal());
        
        	Date data = new Date();
        	
        
        	
        		try {
        			// An entry whose compare string does not match the 14-digit pattern leaves
        			// data null, and the date label is then not set for that row.
        			data =  formateadorIn.parse(agendaList.get(position).getFechaCompare());
        			
        			 
        		} catch (ParseException e) {
        			data = null;
        			e.printStackTrace();
        		}	
        	
        	
        	
        	if( data != null){
        		
        	
        		// Language 0 gives "day de month"; otherwise the Catalan setting gives "day
        		// month", and if it is off the month text goes through getMes first.
        		if( p.getIdioma()==0)
        			fecha.setText(formateadorOutDia.format(data)+" de "+formateadorOutMes.format(data));
        		else
        		{
        			if( p.isCatalaEnabled())
        				fecha.setText(formateadorOutDia.format(data)+" "+formateadorOutMes.format(data));
        			else{
 
        				String mes =getMes(formateadorOutMes.format(data));
        				fecha.setText(formateadorOutDia.format(data)+" de "+mes);
        			}
        		}
        	
        	}
        
        	ImageView eliminar = (ImageView)convertView.findViewById(R.id.eliminar);
        	eliminar.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					
		        	AlertDialog.Builder adb = new AlertDialog.Builder(p);
			    	adb.setCancelable(false);
			    	adb.setMessage(p.getString(R.string.echevarne_agenda_eliminar));
			    	adb.setPositiveButton(p.getString(R.string.echevarne_si), new AlertDialog.OnClickListener() {
			        public void onClick(DialogInterface dialog,int which) {
			        	// Uses the position captured when this row was bound to pick the entry to
			        	// delete.
			        	eliminarAgenda(agendaList.get(position));
			           }
			        });
			       	adb.setNegativeButton(p.getString(R.string.echevarne_no), new AlertDialog.OnClickListener(){
		        	@Override
					public void onClick(DialogInterface dialog,int which) { dialog.dismiss(); }
			        });
			    	adb.show();
				}
			});
        
        	convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					// Opens the edit screen for the entry at this row's bound position.
					p.showFragmentModificarAgenda(agendaList.get(position)); 
				}
        	});
        		
            return convertView;
        }
	}
	
		/**
		 * Maps the strings "1" through "12" to Catalan month names; any other string is returned
		 * unchanged.
		 */
		private String getMes(String mes2){
			String mes = mes2;
		
			if( mes2.compareTo("1") ==0)
				mes = "Gener";
			else if( mes2.compareTo("2") ==0)
				mes = "Febrer";
			else if( mes2.compareTo("3") ==0)
				mes = "Març";
			else if( mes2.compareTo("4") ==0)
				mes = "Abril";
			else if( mes2.compareTo("5") ==0)
				mes = "Maig";
			else if( mes2.compareTo("6") ==0)
				mes = "Juny";
			else if( mes2.compareTo("7") ==0)
				mes = "Juliol";
			else if( mes2.compareTo("8") ==0)
				mes = "Agost";
			else if( mes2.compareTo("9") ==0)
				mes = "Setembre";
			else if( mes2.compareTo("10") ==0)
				mes = "Octubre";
			else if( mes2.compareTo("11") ==0)
				mes = "Novembre";
			else if( mes2.compareTo("12") ==0)
				mes = "Desembre";
		
			return mes;
		}
		
		
		/**
		 * Removes a calendar event only when the entry holds one (id not -1), then deletes the row
		 * from the database and reloads the user's entries.
		 */
		private void eliminarAgenda( AgendaItem item){
			
			//Si la entrada ha estado sincronizada con el calendario
			// y tenemos el idCalendario procedemos a eliminar dicha entrada
			
				if( item.getIdCalendari() !=-1)
					eliminarEntradaCalendari( item.getIdCalendari());
			
			
			p.getDatabaseAgenda().eliminarAgenda(item.getId());
			
			
			agendaList = p.getDatabaseAgenda().getAllAgenda(usuari.getIduser());
			// The adapter already reads agendaList, so notifying it after the reload shows the new
			// contents without building a new adapter.
			miAdapterAgenda_2.notifyDataSetChanged();
			
			if( agendaList.size() == 0){
				textNoItem.setVisibility(View.VISIBLE);
				
			}
			// Cancels the entry's alarm through the activity after the database delete.
			p.cancelAlarma(item);
			
			
		}
		
		//Metodo que delega la sincronizacion con una version u otra de android
		private boolean sincronizarAgenda( AgendaItem agenda){
			
			//Devuelve true si ha habido algun error
			boolean error = false;
			// On Ice Cream Sandwich and later the order is sincro0, sincro1, sincro2; on older
			// versions it is sincro1 then sincro2. Any exception, including the "Sin calendario"
			// IllegalStateException from a routine, moves on to the next one.
			try{
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					sincro0(agenda);
			
				else
					sincro1(agenda);
				}catch(Exception e){
					//Si falla, probamos con el metodo alternativo
					
					try{ sincro1(agenda);
				
					}catch(Exception e1)
					{
						//Si vuelve a fallar, ultimo intento
						try{ sincro2(agenda);
						
						}catch(Exception e2){errorAgenda = true; error = true;
						
						}
						
					}
				
				}
			
					
			// True only when all attempted routines threw; the caller then leaves the entry's sync
			// flag unset.
			return error;
		}
		
		
		
	
		//Eliminar una entrada del Calendario
		@SuppressLint("NewApi")
		private void deleteEnterFor42(long idEvent){
			Log.v("Agenda", "deleteEnterFor42 id= "+idEvent);
			// Builds the event URI by appending the numeric id to the CalendarContract events URI
			// and deletes that single row.
			Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,idEvent);
		    p.getContentResolver().delete(deleteUri, null, null);
		}
		
		
		
		//Eliminar una entrada del Calendario
		//Según la versión de android
		private void eliminarEntradaCalendari(long idEvent){
			Log.v("Agenda", "eliminarEntradaCalendari id= "+idEvent);
			// Android 4.2 and later delete through CalendarContract; older versions try the
			// com.android.calendar authority and, if that throws, the legacy calendar authority.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){ //Version de android 4.2 en adelante
				deleteEnterFor42(idEvent);
				return;
			}
			
			
			//Versiones anteriores a android 4.2
			boolean error = false;
			try{
				Uri CALENDAR_URI = Uri.parse("content://com.android.calendar/events");
				Uri deleteUri = ContentUris.withAppendedId(CALENDAR_URI,idEvent);
	           p.getContentResolver().delete(deleteUri, null, null);
			}catch(Exception e){error = true;}
			
			if( error){
				try{
					
				// Second attempt with the older authority; a failure here is ignored, so a delete
				// that fails on both leaves the calendar event in place.
				Uri CALENDAR_URI = Uri.parse("content://calendar/events");
				Uri deleteUri = ContentUris.withAppendedId(CALENDAR_URI,idEvent);
				p.getContentResolver().delete(deleteUri, null, null);
				
				}catch(Exception e){}
			}
		}
		
		/**
		 * Calendar-provider insert routine: deletes any earlier event for the entry, inserts a new
		 * one into the first calendar returned, and stores the new event id on the entry. With no
		 * calendar row it throws, which makes sincronizarAgenda fall through to the next routine.
		 */
		@SuppressLint({ "NewApi", "InlinedApi" })
		private void sincro0(AgendaItem agenda){
			//Si la entrada ha estado sincronizada con el calendario
			// y tenemos el idCalendario procedemos a eliminar dicha entrada
			if( agenda.getIdCalendari() !=-1)
				eliminarEntradaCalendari( agenda.getIdCalendari());
			
			Log.v("Agenda", "sincro0 idCalendari= "+agenda.getIdCalendari());
			
			Uri calendarsURI = CalendarContract.Calendars.CONTENT_URI;
			String[] CALENDARS_PROJECTION = new String[] {
				    CalendarContract.Calendars._ID,                           // 0
				    CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
				    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
				    CalendarContract.Calendars.NAME,         				  //3
				    CalendarContract.Calendars.CALENDAR_COLOR				  //4
				};
			Cursor calendarCursor = 	p.getContentResolver().query(calendarsURI, CALENDARS_PROJECTION, null, null, null);
			
			if( calendarCursor!=null && calendarCursor.moveToFirst()){
				// Only the first calendar the provider returns is used.
				int calendar_id = calendarCursor.getInt(0);
				calendarCursor.close();
				
				// Parse failures are only printed; the date then stays at the "now" value set just
				// before the parse.
				SimpleDateFormat formateador = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
			
				
				Date  dStart = new Date();
				try {
					dStart = formateador.parse(agenda.getFechaCompare());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The end time is parsed from the same compare string as the start, so startTime
				// and finishTime come out equal.
				Date dEnt = new Date();
				try {
					dEnt = formateador.parse(agenda.getFechaCompare());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				// Setting and reading the same milliseconds through GregorianCalendar leaves each
				// value unchanged.
				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(dStart.getTime());
				long startTime = calendar.getTimeInMillis();
				calendar.setTimeInMillis(dEnt.getTime());
				long finishTime = calendar.getTimeInMillis();
				
				ContentResolver cr = p.getContentResolver();
		        ContentValues values = new ContentValues();
		        TimeZone timeZone = TimeZone.getDefault();
		        
		        values.put(CalendarContract.Events.DTSTART, startTime);
		        values.put(CalendarContract.Events.DTEND, finishTime);
		        // Stores the device's default time zone ID with the event, which CalendarContract
		        // expects on inserts.
		        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
		        values.put(CalendarContract.Events.TITLE, agenda.getTitulo());
		        values.put(CalendarContract.Events.DESCRIPTION, agenda.getDescripcion());
		        values.put(CalendarContract.Events.CALENDAR_ID, calendar_id);
		        
		       
		        Uri uri2 = cr.insert(CalendarContract.Events.CONTENT_URI, values);
		        Log.v("Agenda", "uri2"+ uri2);
		        // The inserted row's id is the last path segment of the returned URI; a null URI
		        // throws here, which sincronizarAgenda treats as a failed attempt.
		        long eventID = Long.parseLong(uri2.getLastPathSegment());
		        
		        // Only the in-memory entry is changed here; doInBackground saves it with
		        // updateAgenda afterwards.
		        agenda.setIdCalendari(eventID);
		        Log.v("Agenda", "EventId"+ eventID);
			}else throw new IllegalStateException("Sin calendario");
		}
		
		
		//Devuelve el id del primer calendario o -1 si no hay ninguno
		@SuppressLint({ "InlinedApi", "NewApi" })
		private int getIdCalendar(){
			
			// Returns the id of the first calendar row, or -1 when there is none. Ice Cream
			// Sandwich and later use CalendarContract; older versions query the raw calendars
			// table filtered to selected calendars.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) //4.0 en adelante
			{
				Uri calendarsURI = CalendarContract.Calendars.CONTENT_URI;
			
				String[] CALENDARS_PROJECTION = new String[] {
					    CalendarContract.Calendars._ID,                           // 0
					    CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
					    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
					    CalendarContract.Calendars.NAME,         				  //3
					    CalendarContract.Calendars.CALENDAR_COLOR				  //4
					};
				Cursor calendarCursor = 	p.getContentResolver().query(calendarsURI, CALENDARS_PROJECTION, null, null, null);
			
				if( calendarCursor!=null && calendarCursor.moveToFirst()){
			 	return calendarCursor.getInt(0);
				}
			}else { //anteriores a 4.0
			
				Cursor cursor = p.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"), 
                new String[] { "_id", "displayName" }, "selected=1", null, null);
		        if( cursor!=null && cursor.moveToFirst()){
		        	return cursor.getInt(0);
		        	
		        }
			}
			
			return -1;
		}
		
		
		/**
		 * Insert routine using raw column names on the com.android.calendar authority. It only
		 * considers calendars whose selected column is 1 and uses the first of them.
		 */
		private void sincro1(AgendaItem agenda){
			Log.v("Agenda", "sincro1");
			//Si la entrada ha estado sincronizada con el calendario
			// y tenemos el idCalendario procedemos a eliminar dicha entrada
			if( agenda.getIdCalendari() !=-1)
				eliminarEntradaCalendari( agenda.getIdCalendari());
	
	        String[] calNamesA = null;
	        int[]	calIds =null;
	        
	       
			Cursor cursor = p.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"), 
			new String[] { "_id", "displayName" }, "selected=1", null, null);
		
			// Copies id and display name from every returned row into parallel arrays, advancing
			// the cursor once per row.
			if( cursor!=null && cursor.moveToFirst()){
				calNamesA = new String[cursor.getCount()];
				calIds = new int[cursor.getCount()];
				for (int i = 0; i < calNamesA.length; i++) {
					calIds[i] = cursor.getInt(0);
					calNamesA[i] = cursor.getString(1);
					cursor.moveToNext();
				}
				cursor.close();
			
		      
		        
		        SimpleDateFormat formateador = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
				Date  dStart = new Date();
				try {
					dStart = formateador.parse(agenda.getFechaCompare());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Date dEnt = new Date();
				try {
					dEnt = formateador.parse(agenda.getFechaCompare());
				} catch (ParseException e) {
					e.printStackTrace();
				}
		        
				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(dStart.getTime());
				long startTime = calendar.getTimeInMillis();
				calendar.setTimeInMillis(dEnt.getTime());
				long finishTime = calendar.getTimeInMillis();
				
				ContentValues event = new ContentValues();
		        // The event goes into the first calendar collected above.
		        event.put("calendar_id", calIds[0]);
		        event.put("title", agenda.getTitulo());
		        event.put("description",  agenda.getDescripcion());
		            
		        event.put("dtstart", startTime);
		        event.put("dtend", finishTime);
		        
		      //status: 0~ tentative; 1~ confirmed; 2~ canceled
		        event.put("eventStatus", 1);
		        // visibility: 0~ default
		        event.put("visibility", 0);
		        // Transparency, visibility and hasAlarm are set to 0, so no alarm flag is written
		        // for the event.
		        event.put("transparency", 0);
		        event.put("hasAlarm", 0);
		            
		        Uri eventsUri = Uri.parse("content://com.android.calendar/events");
		        Uri uri2 = p.getContentResolver().insert(eventsUri, event);
		        Log.v("Agenda", "uri2"+ uri2);
		        // As in sincro0, the event id comes from the returned URI's last path segment and
		        // a null URI makes this attempt fail.
		        long eventID = Long.parseLong(uri2.getLastPathSegment());
		        Log.v("Agenda", "EventId"+ eventID);
		        agenda.setIdCalendari(eventID);
			}else throw new IllegalStateException("Sin calendario");
		}
		
		/**
		 * Last routine: queries every calendar with no selection and reads the
		 * calendar_displayName column.
		 */
		private void sincro2(AgendaItem agenda){
			
			//Si la entrada ha estado sincronizada con el calendario
			// y tenemos el idCalendario procedemos a eliminar dicha entrada
			if( agenda.getIdCalendari() !=-1)
				eliminarEntradaCalendari( agenda.getIdCalendari());
			
			Log.v("Agenda", "sincro2");
			
			Cursor cursor = p.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"), 
	        new String[] { "_id", "calendar_displayName" }, null, null, null);
			
		
			
			// Throws when the query returns null or no rows, so sincronizarAgenda marks the entry
			// as failed.
			if( cursor!=null && cursor.moveToFirst()){
				String calNamesA[] = new String[cursor.getCount()];
				int[]	calIds = new int[cursor.getCount()];
				
			      for (int i = 0; i < calNamesA.length; i++) {
			    	  calIds[i] = cursor.getInt(0);
			    	  calNamesA[i] = cursor.getString(1);
			          cursor.moveToNext();
			      }
			      cursor.close();
				
		        SimpleDateFormat formateador = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
				Date  dStart = new Date();
				try {
					dStart = formateador.parse(agenda.getFechaCompare());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Date dEnt = new Date();
				try {
					dEnt = formateador.parse(agenda.getFechaCompare());
				} catch (ParseException e) {
					e.printStackTrace();
				}
		        
				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(dStart.getTime());
				long startTime = calendar.getTimeInMillis();
				calendar.setTimeInMillis(dEnt.getTime());
				long finishTime = calendar.getTimeInMillis();
				
				ContentValues event = new ContentValues();
		        event.put("calendar_id", calIds[0]);
		        event.put("title", agenda.getTitulo());
		        event.put("description",  agenda.getDescripcion());
		            
		        // Sets a fixed time zone string instead of the device default.
		        event.put("eventTimezone", "Spain");
		        event.put("dtstart", startTime);
		        event.put("dtend", finishTime);
		        
		        //status: 0~ tentative; 1~ confirmed; 2~ canceled
		        event.put("eventStatus", 1);
		 
		        event.put("hasAlarm", 0);
		            
		        Uri eventsUri = Uri.parse("content://com.android.calendar/events");
		        Uri uri2 = p.getContentResolver().insert(eventsUri, event);
		        Log.v("Agenda", "uri2"+ uri2);
		        long eventID = Long.parseLong(uri2.getLastPathSegment());
		        Log.v("Agenda", "EventId="+ eventID);
		        agenda.setIdCalendari(eventID);
			}else throw new IllegalStateException("Sin calendario");
			
		}
		
		
		/**
		 * Orders entries by their compare strings.
		 */
		public class CustomComparator implements Comparator<AgendaItem> {
		    @Override
		    public int compare(AgendaItem o1, AgendaItem o2) { 
		   
		    // Plain string comparison gives date order because the strings have a fixed-width,
		    // year-first layout: an entry for the 1st of a month sorts before one for the 15th of
		    // the same month, since the day digits are compared after equal year and month digits.
		    return o1.getFechaCompare().compareTo(o2.getFechaCompare()) == 0 ? 0 : o1.getFechaCompare().compareTo(o2.getFechaCompare()) > 0 ? 1 : -1;	
		    	
		    }
		}
		
		
		//Init tarea asincrona
	    protected class InitTaskSincroAgenda extends AsyncTask<Context, String,String >  {
	    	
	    	
	    	
	    	@Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            // Clears the flag left over from an earlier run before any entry is processed, and
	            // shows the activity's processing indicator.
	            errorAgenda = false;
	            p.callProcesando();
	         }
	    	
		@Override
		 protected String doInBackground(Context... params) {
			 
			// Works on the list the sync button stored before starting this task.
			if( agendaListSincro!=null && agendaListSincro.size()>0)
	    	{
	    		
	    		for( AgendaItem agenda: agendaListSincro){
	    			
	    			boolean error = sincronizarAgenda(agenda);
	    			// Only a successful sync marks the entry as synced; a failed entry stays
	    			// pending for the next sync.
	    			if( !error)
	    				agenda.setSincro(true);
	    			
	    			// Every entry is saved, failed ones included, so an event id set before a
	    			// later failure is also kept.
	    			p.getDatabaseAgenda().updateAgenda(agenda);
	    		}
	    		
	    	
	    	}
	    	return "completo";
			 
		}  
		
	    protected void onPostExecute(String resultado) {
	    	
	    	
		
	    	// A single failed entry in the run is enough to skip the list refresh and show the
	    	// failure alert.
	    	if(!errorAgenda){
	    		agendaList = p.getDatabaseAgenda().getAllAgenda(usuari.getIduser());
				//Lo mostramos si esta en el listview pero antes lo ordenamos
				//por fecha propiedad de compare
				if( agendaList !=null && agendaList.size() > 0){
					textNoItem.setVisibility(View.GONE);
					// Rebuilds the list with a new sorted query and a new adapter, so the synced
					// state saved by the loop is shown.
					Collections.sort(agendaList,new CustomComparator());
			   	 	ListView lv2 = (ListView)view.findViewById(R.id.ListAgenda);
			   	 	miAdapterAgenda_2=new miAdapterAgenda(p);
			   	 	lv2.setAdapter(miAdapterAgenda_2);
					
				}
				
				p.callAlert(p.getString(R.string.echevarne_agenda_sincok));
			}
	    	else {
	    		p.callAlert(p.getString(R.string.echevarne_agenda_sincko));
	    	}	
	    	
	    	
		}
	}
}
