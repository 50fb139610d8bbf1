/*
 * A screen for creating an agenda entry, with a title, a date, a time, a description of up to 150
 * characters and an alarm type. Date and time come from two static nested dialog fragments that
 * write straight into the static `fecha` and `hora` views, so those views are state shared across
 * the class. Pressing save runs `comprovarDades`, which validates the fields. It then optionally
 * schedules an alarm through the activity, builds an `AgendaItem` with a sortable timestamp,
 * stores it in the activity's agenda database and returns to the agenda main screen. An analytics
 * screen view is sent each time the view is created.
 */
package com.brilazo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Fragment_Agenda_Editar extends Fragment {

	View view;
	MainActivity p;
	/**
	 * Static so the static picker fragments can write to them without a reference to this
	 * fragment; they hold the views from the most recent `onCreateView`.
	 */
	static TextView fecha;
	static TextView hora;

	ImageView alarmaImage;
	
	String[] listAlarmasSelect;

	TextView tipoAlarma;
	EditText editTitulo;
	EditText editDescripcion;
	RelativeLayout relAlarma;

	/**
	 * -1 means nothing was picked in the alarm dialog, 0 is the first entry and shows the
	 * alarm-off icon, and values above 0 make `comprovarDades` schedule an alarm.
	 */
	int tipoAlarmaSel = -1;
	UsuariItem usuari;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_agenda_editar, container,
				false);
		p = (MainActivity) getActivity();
		p.setNumFragment(2);
		// Any analytics exception is swallowed so the screen still builds.
		try{
		Tracker easyTracker = EasyTracker.getInstance(p);
		easyTracker.set("&cd","Editar agenda");
		easyTracker.send(MapBuilder.createAppView().build());
		}catch(Exception e){
			
		}
		// The index into this array is the alarm type that gets saved, so its order must match
		// what `setAlarmaAgenda` expects.
		listAlarmasSelect = new String[] {p.getString(R.string.echevarne_agenda_alarma0),p.getString(R.string.echevarne_agenda_alarma1),
				p.getString(R.string.echevarne_agenda_alarma2),p.getString(R.string.echevarne_agenda_alarma3),
				p.getString(R.string.echevarne_agenda_alarma4),p.getString(R.string.echevarne_agenda_alarma5)};

		Gson gson = new Gson();
		String json = p.getPrefs().getString("Usuari", "");
		// `usuari` is only filled when a non-empty "Usuari" JSON string is stored in the
		// preferences.
		if (!TextUtils.isEmpty(json)) {
			usuari = gson.fromJson(json, UsuariItem.class);
		}

		alarmaImage = (ImageView) view.findViewById(R.id.alarma);

		TextView titulotit = (TextView) view.findViewById(R.id.tittitulo);
		TextView titulofecha = (TextView) view.findViewById(R.id.titfecha);
		TextView tituloHora = (TextView) view.findViewById(R.id.tithora);
		TextView titulodescripcion = (TextView) view
				.findViewById(R.id.titdescripcion);
		TextView textMax = (TextView) view.findViewById(R.id.titmax);

		titulotit.setTypeface(p.getTipoNormal());
		titulofecha.setTypeface(p.getTipoNormal());
		tituloHora.setTypeface(p.getTipoNormal());
		titulodescripcion.setTypeface(p.getTipoNormal());
		textMax.setTypeface(p.getTipoNormal());

		editTitulo = (EditText) view.findViewById(R.id.edittitulo);
		editDescripcion = (EditText) view.findViewById(R.id.editdescripcion);

		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(150);
		editDescripcion.setFilters(FilterArray);

		fecha = (TextView) view.findViewById(R.id.textfecha);
		fecha.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeKeyboard();
				showDatePicker();

			}
		});

		hora = (TextView) view.findViewById(R.id.texthora);
		hora.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeKeyboard();
				showTimePickerDialog();

			}
		});

		tipoAlarma = (TextView) view.findViewById(R.id.textalarma);
		// Shows the first label while `tipoAlarmaSel` is still -1; saving turns -1 into 0, so both
		// mean the same stored type.
		tipoAlarma.setText(listAlarmasSelect[0]);

		editTitulo.setTypeface(p.getTipoNormal());
		editDescripcion.setTypeface(p.getTipoNormal());
		fecha.setTypeface(p.getTipoNormal());
		hora.setTypeface(p.getTipoNormal());
		tipoAlarma.setTypeface(p.getTipoNormal());

		tipoAlarma.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder alt_bld = new AlertDialog.Builder(p);
				alt_bld.setTitle("Seleccionar Alarma:");
					
				

				// Nothing is preselected (-1), so the dialog does not reflect an earlier choice.
				alt_bld.setSingleChoiceItems(listAlarmasSelect, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								if (item!=-1) {
									// Index 0 switches the icon off and any other index switches
									// it on, matching the rule in `comprovarDades` that only types
									// above 0 schedule an alarm.
									if(item!=0){
										alarmaImage.setImageResource(R.drawable.icono_alarma_on);
									}else{
										alarmaImage.setImageResource(R.drawable.icono_alarma_off);
									}
									tipoAlarmaSel = item;
									tipoAlarma.setText(listAlarmasSelect[item]);
								} else {
									tipoAlarmaSel = -1;
								}
								dialog.dismiss();
							}
						});

				AlertDialog alert = alt_bld.create();
				alert.show();

			}
		});

		TextView textButtonGuardar = (TextView) view
				.findViewById(R.id.textagenda);
		textButtonGuardar.setTypeface(p.getTipoBoldNeto());
		RelativeLayout buttonGuardar = (RelativeLayout) view
				.findViewById(R.id.btnguardar);
		buttonGuardar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				comprovarDades();
			}
		});

		return view;
	}

	/**
	 * The checks run in a fixed order (title, date, time, not in the past), and the first failure
	 * shows an alert and stops, so nothing is saved or scheduled on invalid input.
	 */
	private void comprovarDades() {

		if (TextUtils.isEmpty(editTitulo.getText().toString())) {
			String m = p.getString(R.string.echevarne_agenda_notitulo);
			p.callAlert(m);
		} else if (TextUtils.isEmpty(fecha.getText().toString())) {
			String m = p.getString(R.string.echevarne_agenda_nofecha);
			p.callAlert(m);
		} else if (TextUtils.isEmpty(hora.getText().toString())) {
			String m = p.getString(R.string.echevarne_agenda_nohora);
			p.callAlert(m);
		} else if (checkDateAnteriorVisita(fecha.getText().toString() + " "
				+ hora.getText().toString())) {
			String m = p.getString(R.string.echevarne_agenda_fechako);
			p.callAlert(m);
		} else {

			SimpleDateFormat formateadorOut = new SimpleDateFormat(
					"yyyyMMddHHmmss", Locale.getDefault());
			SimpleDateFormat formateadorIn = new SimpleDateFormat(
					"dd/MM/yyyy HH:mm", Locale.getDefault());
			int idAlarma = 0;
			// The id returned by the activity is saved on the item so the entry stays linked to
			// its scheduled alarm; without an alarm the id stays 0.
			if (tipoAlarmaSel > 0) {
				idAlarma = p.setAlarmaAgenda(fecha.getText().toString() + " "
						+ hora.getText().toString(), editTitulo.getText()
						.toString(), tipoAlarmaSel);
			}
			AgendaItem item = new AgendaItem();
			item.setTitulo(editTitulo.getText().toString());
			item.setFecha(fecha.getText().toString());
			item.setHora(hora.getText().toString());
			item.setDescripcion(editDescripcion.getText().toString());
			item.setIdAlarma(idAlarma);
			item.setIdUsuari(usuari.getIduser());
			if(tipoAlarmaSel==-1){
				tipoAlarmaSel = 0;
			}
			item.setTipoAlarma(tipoAlarmaSel);

			String fechaSelect = fecha.getText().toString() + " "
					+ hora.getText().toString();
			// If parsing fails, `data` keeps the current time, so `fechaCompare` records the
			// moment of saving instead.
			Date data = new Date();
			try {
				data = formateadorIn.parse(fechaSelect);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Produces a fixed-width digit string, for example 14:05 becomes "...140500", so
			// entries sort chronologically as plain strings; seconds are always 00.
			item.setFechaCompare(formateadorOut.format(data));

			p.getDatabaseAgenda().insertNuevoAgenda(item);
			// The entry is inserted before navigating away, so the main agenda screen can already
			// show it.
			p.setFragmentMenuAgendaPrincipal();
		}

	}

	/**
	 * Returns true when the given "dd/MM/yyyy HH:mm" text lies strictly before the current moment.
	 */
	private boolean checkDateAnteriorVisita(String fecha) {
		SimpleDateFormat formateador = new SimpleDateFormat(
				"dd/MM/yyyy HH:mm", Locale.getDefault());
		Date dataVisita = new Date();
		try {
			dataVisita = formateador.parse(fecha);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar calendarActual = Calendar.getInstance(Locale.getDefault());
		Calendar calendarVisita = Calendar.getInstance(Locale.getDefault());
		calendarVisita.setTime(dataVisita);

		// The parsed time has zero seconds, so the current minute already counts as past: at
		// 10:30:20, a choice of 10:30 gives 10:30:00, which is earlier, so it is rejected.
		return (calendarActual.getTimeInMillis() > calendarVisita
				.getTimeInMillis());
	}

	private void showDatePicker() {
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(p.getSupportFragmentManager(), "datePicker");
	}

	private void showTimePickerDialog() {
		DialogFragment newFragment = new TimePickerFragment();
		newFragment.show(p.getSupportFragmentManager(), "timePicker");
	}

	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// The dialog opens on today's date, not on any date already shown in `fecha`.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The picker's month is 0-based, hence the +1; day and month are not padded, for
			// example day 7 with month index 2 gives "7/3/year", which the "dd/MM/yyyy" parser
			// still accepts.
			fecha.setText(day + "/" + (month + 1) + "/" + year);
		}
	}

	public static class TimePickerFragment extends DialogFragment implements
			TimePickerDialog.OnTimeSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			// Only the dialog's display follows the device's 12/24-hour setting; `onTimeSet`
			// always receives an hour from 0 to 23.
			return new TimePickerDialog(getActivity(), this, hour, minute,
					DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// Pad hour and minute to two digits (HH:mm)
			if (minute < 10) {
				// Each branch adds a leading zero where needed, for example 9:05 becomes "09:05"
				// and 14:07 becomes "14:07", so `hora` always matches the "HH:mm" parse pattern.
				if (hourOfDay < 10) {
					hora.setText("0" + hourOfDay + ":0" + minute);
				} else {
					hora.setText(hourOfDay + ":0" + minute);
				}
			} else if (hourOfDay < 10) {
				hora.setText("0" + hourOfDay + ":" + minute);
			} else {
				hora.setText(hourOfDay + ":" + minute);
			}

		}
	}

	/**
	 * Hides the keyboard from both input fields' windows before a picker opens, so it does not
	 * stay over the dialog.
	 */
	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) p
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editTitulo.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(editDescripcion.getWindowToken(), 0);
	}

	/**
	 * Leaves without saving, and no alarm is scheduled, because only `comprovarDades` does that.
	 */
	public void pressBack() {
		p.setFragmentMenuAgendaPrincipal();
	}

}
