/*
 * Edits an existing agenda entry. The view is filled from the entry the activity hands over, and
 * the user picks the date, time and alarm type through dialogs. On save, the input is checked, the
 * old alarm is cancelled and a new one is scheduled if needed. The entry is then updated in the
 * agenda database and control goes back to the main agenda menu. The date and time views are
 * static so the nested picker dialog fragments can write straight into them. Date text is built as
 * day/month/year without padding and read back with the pattern "dd/MM/yyyy HH:mm".
 */
package com.brilazo.fragments;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.brilazo.echevarne.MainActivity;
import com.brilazo.echevarne.R;
import com.brilazo.pack.AgendaItem;
import com.brilazo.pack.UsuariItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Fragment_Agenda_Modificar extends Fragment{

	
	MainActivity activity;
	View	view;
	
	UsuariItem			usuari;
	
	AgendaItem agenda;
	
	ImageView alarmaImage;
	
	EditText editTitulo;
	EditText editDescripcion;
	
	/**
	 * Static so DatePickerFragment and TimePickerFragment can set the text without a reference to
	 * this fragment; each onCreateView points them at the newly inflated views.
	 */
	static TextView fecha;
	static TextView hora;
	
	RelativeLayout relAlarma;
	
	TextView tipoAlarma;
	/**
	 * Six alarm labels; index 0 stands for no alarm, and the same index is stored as the entry's
	 * alarm type.
	 */
	String	listAlarmasSelect[];
	/**
	 * -1 means no choice has been made in the dialog and the entry had none loaded; comprovarDades
	 * turns -1 into 0 before saving.
	 */
	int		tipoAlarmaSel = -1;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		
		view = inflater.inflate(R.layout.fragment_agenda_editar, container, false);

		activity = (MainActivity) getActivity();
		activity.setNumFragment(5);
		
		// Any analytics exception is swallowed so tracking problems cannot stop the screen from
		// being built.
		try{
			Tracker easyTracker = EasyTracker.getInstance(activity);
			// MapBuilder.createAppView() will return a MapBuilder set to
			// build an "appview" hit.
			easyTracker.set(Fields.SCREEN_NAME, "Editar agenda");
			easyTracker.send(MapBuilder.createAppView().build());
		}catch( Exception e){
			
		}	
		

		listAlarmasSelect = new String[]{activity.getString(R.string.echevarne_agenda_alarma0),
				activity.getString(R.string.echevarne_agenda_alarma1),
				activity.getString(R.string.echevarne_agenda_alarma2),
				activity.getString(R.string.echevarne_agenda_alarma3),
				activity.getString(R.string.echevarne_agenda_alarma4),
				activity.getString(R.string.echevarne_agenda_alarma5)};

		Gson		gson = new Gson();
		// The user is stored as JSON under "Usuari"; when the string is empty, usuari stays null.
		String json = activity.getPrefs().getString("Usuari", "");
		if(!TextUtils.isEmpty(json))
			usuari = gson.fromJson(json, UsuariItem.class);
		
		
		//ICONO ALARMA
		alarmaImage = (ImageView) view.findViewById(R.id.alarma);
		
		
		TextView titulotit = (TextView) view.findViewById(R.id.tittitulo);
		TextView titulofecha = (TextView) view.findViewById(R.id.titfecha);
		TextView tituloHora = (TextView) view.findViewById(R.id.tithora);
		TextView titulodescripcion = (TextView) view.findViewById(R.id.titdescripcion);
		TextView textMax = (TextView) view.findViewById(R.id.titmax);
		titulotit.setTypeface(activity.getTipoNormal());
		titulofecha.setTypeface(activity.getTipoNormal());
		tituloHora.setTypeface(activity.getTipoNormal());
		titulodescripcion.setTypeface(activity.getTipoNormal());
		textMax.setTypeface(activity.getTipoNormal());
		
		
		editTitulo = (EditText)view.findViewById(R.id.edittitulo);
		editDescripcion= (EditText)view.findViewById(R.id.editdescripcion);
		
		InputFilter[] FilterArray = new InputFilter[1];
		// Caps the description at 150 characters as the user types.
		FilterArray[0] = new InputFilter.LengthFilter(150);
		editDescripcion.setFilters(FilterArray);
		
		fecha = (TextView)view.findViewById(R.id.textfecha);
		fecha.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard first so it does not cover the picker dialog.
				closeKeyboard();
				showDatePicker();
				
			}
		});
		
		hora = (TextView)view.findViewById(R.id.texthora);
		hora.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeKeyboard();
				showTimePickerDialog();
				
			}
		});
		tipoAlarma= (TextView)view.findViewById(R.id.textalarma);
		// Shows the "no alarm" label until an existing entry overwrites it below.
		tipoAlarma.setText(listAlarmasSelect[0]);
		
		editTitulo.setTypeface(activity.getTipoNormal());
		editDescripcion.setTypeface(activity.getTipoNormal());
		fecha.setTypeface(activity.getTipoNormal());
		hora.setTypeface(activity.getTipoNormal());
		tipoAlarma.setTypeface(activity.getTipoNormal());
		

		tipoAlarma.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//elegir alarma
				Builder alt_bld = new AlertDialog.Builder(activity);
				alt_bld.setTitle("Seleccionar Alarma:");
				// Passing -1 as the checked item opens the list with nothing preselected. For
				// example, tapping index 3 sets tipoAlarmaSel to 3, shows label 3 and the "on"
				// icon, and tapping index 0 shows the "off" icon.
				alt_bld.setSingleChoiceItems(listAlarmasSelect, -1, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	if( item!=-1 ){
				    		if( item==0){
				    			alarmaImage.setImageResource(R.drawable.icono_alarma_off);	
				    		}
				    		else{
				    			alarmaImage.setImageResource(R.drawable.icono_alarma_on);
				    		}
				    		
				    		tipoAlarmaSel = item;
				    		tipoAlarma.setText(listAlarmasSelect[item]);
				    	}
				    	else{
				    		tipoAlarmaSel = -1;
				    	}
						
						dialog.dismiss();
				    }
				});
				AlertDialog alert = alt_bld.create();
				alert.show();
					
			}
		});	
		
		TextView textButtonGuardar = (TextView)view.findViewById(R.id.textagenda);
		textButtonGuardar.setTypeface(activity.getTipoBoldNeto());
		
		RelativeLayout buttonGuardar = (RelativeLayout)view.findViewById(R.id.btnguardar);
		buttonGuardar.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				comprovarDades();
				
			}
		});
		
		
		// The entry to edit is held by the activity; without one the screen hands control straight
		// back to the main agenda menu and the form stays empty.
		agenda = activity.getAgendaModificar();
		
		if( agenda!=null ){
			
			Log.v("Agenda", "agenda to modify id= "+ agenda.getIdCalendari());
			
			editTitulo.setText(agenda.getTitulo());
			fecha.setText(agenda.getFecha());
			hora.setText(agenda.getHora());
			editDescripcion.setText(agenda.getDescripcion());
			
			tipoAlarmaSel = agenda.getTipoAlarma();
			
			// A stored type above 0 is used directly as an index into the six labels. For example,
			// type 2 shows label 2 with the "on" icon, while 0 or a negative value shows label 0
			// and the "off" icon.
			if( tipoAlarmaSel>0){
				tipoAlarma.setText(listAlarmasSelect[agenda.getTipoAlarma()]);
				alarmaImage.setImageResource(R.drawable.icono_alarma_on);
			}
			else{
				tipoAlarma.setText(listAlarmasSelect[0]);
				alarmaImage.setImageResource(R.drawable.icono_alarma_off);
			}
		}
		else{
			activity.setFragmentMenuAgendaPrincipal();
		}
		
		return view;
		
	}
	
	/**
	 * Runs the checks in order: title, date, time, then whether the moment is in the past. The
	 * first failure shows its alert and nothing is saved; only when all pass is the entry
	 * rewritten and stored.
	 */
	private void comprovarDades(){
		
		if( TextUtils.isEmpty(editTitulo.getText().toString())  ){
			activity.callAlert(activity.getString(R.string.echevarne_agenda_notitulo));
		}
		else if(TextUtils.isEmpty(fecha.getText().toString())){
			activity.callAlert(activity.getString(R.string.echevarne_agenda_nofecha));	
		}
		else if( TextUtils.isEmpty(hora.getText().toString()) ){
			activity.callAlert(activity.getString(R.string.echevarne_agenda_nohora));	
		}
		else if (checkDateAnteriorVisita(fecha.getText().toString()+" "+hora.getText().toString()) ){
			activity.callAlert(activity.getString(R.string.echevarne_agenda_fechako));
		}
		else {
			//guardar agenda
			
			SimpleDateFormat formateadorOut = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			SimpleDateFormat formateadorIn = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
			
			// The previous alarm is cancelled before any new one is set, so an edit that turns the
			// alarm off leaves none pending; idAlarma stays 0 in that case.
			activity.cancelAlarma(agenda);
			
			int idAlarma = 0;
			if( tipoAlarmaSel>0 ){
				idAlarma = activity.setAlarmaAgenda(fecha.getText().toString()+" "+hora.getText().toString(), editTitulo.getText().toString(), tipoAlarmaSel);						
			}
			
			// Must run before the setters below overwrite the old values. Only a change in title,
			// date, time or description clears the sync flag; changing the alarm alone does not.
			if ( agenda.getTitulo().compareTo(editTitulo.getText().toString()) != 0 
					|| agenda.getFecha().compareTo(fecha.getText().toString()) != 0
					|| agenda.getHora().compareTo(hora.getText().toString()) != 0
					|| agenda.getDescripcion().compareTo(editDescripcion.getText().toString()) != 0 ) {
				
				agenda.setSincro(false);	
			}
			
			agenda.setTitulo(editTitulo.getText().toString());
			agenda.setFecha(fecha.getText().toString());
			agenda.setHora(hora.getText().toString());
			agenda.setDescripcion(editDescripcion.getText().toString());
			agenda.setIdAlarma(idAlarma);
			agenda.setIdUsuari(usuari.getIduser());
			
			// Turns "nothing chosen" into type 0, so the stored type matches the "no alarm" label.
			if(tipoAlarmaSel==-1)
				tipoAlarmaSel=0;
			
			agenda.setTipoAlarma(tipoAlarmaSel);
			
			
			
			String fechaSelect = fecha.getText().toString()+" "+ hora.getText().toString();
			
			Date data = new Date();
			
			try {
				// If parsing fails, data keeps the current time it was created with.
				data = formateadorIn.parse(fechaSelect);
			} catch (ParseException  e) {
				e.printStackTrace();
			}
			
			// Stores a fixed-width digit string so that string order matches time order; for
			// example, "5/3/2030 09:05" becomes "20300305090500".
			agenda.setFechaCompare(formateadorOut.format(data));
			
			activity.getDatabaseAgenda().updateAgenda(agenda);
			
			activity.setFragmentMenuAgendaPrincipal();
		}
		
		
	}
	
	//comprovar la fecha
	private boolean checkDateAnteriorVisita(String fecha){
		// Returns true when the given moment is earlier than now, compared in milliseconds. If
		// parsing fails, the visit time stays at the moment dataVisita was created.
		SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
		Date dataVisita = new Date();
		try {
			dataVisita = formateador.parse(fecha);
		} catch (ParseException  e) {
			e.printStackTrace();
		}
		
		Calendar calendarActual = Calendar.getInstance(Locale.getDefault());
		Calendar calendarVisita = Calendar.getInstance(Locale.getDefault());
		calendarVisita.setTime(dataVisita);
		
		// Only a strictly earlier time counts as past, so a time equal to the current millisecond
		// is accepted.
		if( calendarActual.getTimeInMillis() > calendarVisita.getTimeInMillis())
			return true;
		
		return false;
	}
	
	
	private void showDatePicker() {
	    DialogFragment newFragment = new DatePickerFragment();
	    newFragment.show(activity.getSupportFragmentManager(), "datePicker");
	}
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();
	        // Calendar months are 0-based; onDateSet adds 1 back when writing the text.
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);

	        // Create a new instance of DatePickerDialog and return it
	        return new DatePickerDialog(getActivity(), this, year, month, day);
	    }

	    public void onDateSet(DatePicker view, int year, int month, int day) {
	        // The day and month are not padded; for example, day 5 of month index 2 in 2030 gives
	        // "5/3/2030".
	        fecha.setText( day+"/"+(month+1)+"/"+year );
	    }
	}
	
	
	private void showTimePickerDialog() {
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.show(activity.getSupportFragmentManager(), "timePicker");
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            // Uses the 24-hour field, so the text written in onTimeSet is always 24-hour, whatever
            // the dialog shows.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Show the chosen time as HH:mm
        	if( minute<10){
        		if( hourOfDay <10){
        			hora.setText("0"+hourOfDay+":0"+minute);
        		}
        		else{
        			hora.setText(hourOfDay+":0"+minute);
        		}
        	}
        	else{
        		if( hourOfDay <10){
        			hora.setText("0"+hourOfDay+":"+minute);
        		}
        		else{
        			hora.setText(hourOfDay+":"+minute);
        		}
        	}
            
        }
    }
	
    private void closeKeyboard(){
    	
    	
    	// Hides the keyboard for both edit fields, since either one may hold focus when a picker
    	// is opened.
    	InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(editTitulo.getWindowToken(), 0);  
    	imm.hideSoftInputFromWindow(editDescripcion.getWindowToken(), 0);  
    	
    }
    
	/**
	 * Back navigation returns to the main agenda menu without saving any edits.
	 */
	public void pressBack(){
		activity.setFragmentMenuAgendaPrincipal();
	}

}
