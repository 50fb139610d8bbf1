/*
 * Runs the account-creation form: onCreateView wires fonts, info buttons, pickers for language,
 * sex and birth date, and the Entrar button to checkDadesCorrectes. That method validates the form
 * locally and, only if every check passes, starts InitTaskSoap. In the background the task calls
 * initSoapConection, which builds the SOAP parameters from the fields, sends "CreateUser", parses
 * the XML reply and records the outcome in errorConection and respostaServidor. onPostExecute
 * reads those two fields on the UI thread: on success it saves the user as JSON in the activity's
 * preferences and moves on, otherwise it shows a message chosen by the server's code.
 */
package com.brilazo.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.brilazo.echevarne.MainActivity;
import com.brilazo.echevarne.R;
import com.brilazo.pack.SoapManager;
import com.brilazo.pack.UsuariItem;
import com.brilazo.parsers.HandlerCreateUserParser;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Fragment_Iniciar_CreateUser extends Fragment {
	
	/**
	 * Host activity, cast in onCreateView, so this fragment only works inside MainActivity (any
	 * other host throws ClassCastException there); every listener and the background task go
	 * through it for alerts, fonts, preferences and navigation.
	 */
	MainActivity p;
	View view;
	
	//Configuracion
	String [] listIdiomas;
	/**
	 * Filled from string resources in onCreateView; the index tapped in each selection dialog is
	 * what sexeSelect and idiomaSelect store, so the array order fixes the codes sent to the
	 * server.
	 */
	String [] listSexo;
	
	//visualizacion form
	CheckBox checkCondiciones;

	//informacion botones
	ImageView infoPeticion;
	ImageView infoDNI;
	ImageView infoHistoris;
	ImageView infoUser;
	ImageView infoPass;
	ImageView reinfoPass;
	
	//campos edicion peticion
	EditText peticionEdit;
	EditText dniEdit;
	EditText historiaEdit;
	EditText nombreEdit;
	EditText apellidoEdit;
	EditText direccionEdit;
	EditText cpEdit;
	EditText emailEdit;
	EditText usuarioEdit;
	EditText passEdit;
	EditText repassEdit;
	TextView idiomaEdit;
	TextView sexoEdit;
	/**
	 * Static so the static DatePickerFragment can write the chosen date into it; it holds
	 * whichever field the last onCreateView found.
	 */
	static TextView fechaEdit;

	/**
	 * Funcionalitat per la sincronitzacio amb el servidor de forma asyncrona, ara nomes funciona amb l'activity principal (MainActivity)
	 */
	
	protected InitTaskSoap soapTask;    
	/**
	 * One instance per fragment, reused by every submission made through initSoapConection.
	 */
	SoapManager soapManager = new SoapManager();
	/**
	 * Written by initSoapConection on the background thread and read in onPostExecute, together
	 * with respostaServidor below; both are reset at the start of each request, so a retry never
	 * sees the previous outcome.
	 */
	private boolean errorConection = false;
	
	//Posicion sexo
	int sexeSelect = -1;
	/**
	 * Like sexeSelect above, -1 until the user picks an entry; initSoapConection treats index 0 as
	 * one code and every other value, -1 included, as the other.
	 */
	int idiomaSelect = -1;
	
	//Respondida servidor
	int respostaServidor = -1;
	
	/**
	 * Builds the form and attaches every listener; fields are looked up once here and kept in
	 * members, because the validation, the request and the result handling all read them later.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.fragment_iniciar_createuser, container, false);
		
		p = (MainActivity) getActivity();
		p.setNumFragment(4);
		
		// Any exception from the analytics tracker is swallowed so that a tracking failure never
		// stops the form from being built.
		try{
			Tracker easyTracker = EasyTracker.getInstance(p);
			easyTracker.set("&cd", "Crear cuenta");
			easyTracker.send(MapBuilder.createAppView().build());
		}catch(Exception e){
		}
		
		//Boton menu
		ImageView menu =(ImageView) p.findViewById(R.id.menu);
		menu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the side menu only when it is neither open nor mid-animation, and hides
				// the keyboard first so it does not sit over the menu.
				if(!p.isMenuOpened() && !p.isMenuAnimation()){
					closeKeyboard();
					p.openMenu();
				}
			}
		});
		
		
		// Index 0 is the Castilian entry and index 1 the Catalan one; initSoapConection and
		// onPostExecute depend on this order.
		listIdiomas = new String[] {
				p.getString(R.string.echevarne_sesio_castellano),
				p.getString(R.string.echevarne_sesio_catala)
		};

		listSexo = new String[] {
				p.getString(R.string.echevarne_sesio_hombre),
				p.getString(R.string.echevarne_sesio_mujer)
		};

		checkCondiciones = (CheckBox) view.findViewById(R.id.radiopolitica);
		

		//Asignando fuentes al los objetos TextView
		TextView tituloPeti = (TextView) view.findViewById(R.id.textpeticion);
		TextView tituloDni = (TextView) view.findViewById(R.id.textdni);
		TextView tituloHistoria = (TextView) view.findViewById(R.id.texthistoria);
		TextView tituloNombre = (TextView) view.findViewById(R.id.textnombre);
		TextView tituloApellido = (TextView) view.findViewById(R.id.textapellido);
		TextView tituloSexo = (TextView) view.findViewById(R.id.textsexo);
		TextView tituloFecha = (TextView) view.findViewById(R.id.textfecha);
		TextView tituloDireccion = (TextView) view.findViewById(R.id.textdireccion);
		TextView tituloCP = (TextView) view.findViewById(R.id.textcp);
		TextView tituloEmail = (TextView) view.findViewById(R.id.textemail);
		TextView tituloUsuario = (TextView) view.findViewById(R.id.textusuario);
		TextView tituloPass = (TextView) view.findViewById(R.id.textpass);
		TextView titulorePass = (TextView) view.findViewById(R.id.rtextpass);
		TextView tituloIdioma = (TextView) view.findViewById(R.id.textidioma);
		titulorePass.setTypeface(p.getTipoNormal());
		tituloPeti.setTypeface(p.getTipoNormal());
		tituloDni.setTypeface(p.getTipoNormal());
		tituloHistoria.setTypeface(p.getTipoNormal());
		tituloNombre.setTypeface(p.getTipoNormal());
		tituloApellido.setTypeface(p.getTipoNormal());
		tituloSexo.setTypeface(p.getTipoNormal());
		tituloFecha.setTypeface(p.getTipoNormal());
		tituloDireccion.setTypeface(p.getTipoNormal());
		tituloCP.setTypeface(p.getTipoNormal());
		tituloEmail.setTypeface(p.getTipoNormal());
		tituloUsuario.setTypeface(p.getTipoNormal());
		tituloPass.setTypeface(p.getTipoNormal());
		tituloIdioma.setTypeface(p.getTipoNormal());
		
		TextView camposAsterisco = (TextView) view.findViewById(R.id.campos);
		camposAsterisco.setTypeface(p.getTipoNormal());
		
		//Condiciones uso
		TextView condiciones = (TextView) view.findViewById(R.id.textpolitica);
		condiciones.setTypeface(p.getTipoNormal());
		condiciones.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				p.showCondicionesDeUso();
			}
		});
		
		//Boton Entrar
		TextView textButtonEntrar = (TextView) view.findViewById(R.id.textbtnentrar);
		textButtonEntrar.setTypeface(p.getTipoBoldNeto());
		RelativeLayout buttonEntrar = (RelativeLayout) view.findViewById(R.id.btnentrar);
		// The only path to the server: nothing is sent until checkDadesCorrectes accepts every
		// field.
		buttonEntrar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				checkDadesCorrectes();
			}
		});
				
		infoPeticion = (ImageView) view.findViewById(R.id.infopeticion);
		infoPeticion.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				p.callAlert(p.getString(R.string.echevarne_sesio_infopeti));
			}
		});
		
		infoDNI = (ImageView) view.findViewById(R.id.infodni);
		infoDNI.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				p.callAlert(p.getString(R.string.echevarne_sesio_infodni));
			}
		});
		
		infoHistoris = (ImageView) view.findViewById(R.id.infohistoria);
		infoHistoris.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				p.callAlert(p.getString(R.string.echevarne_sesio_infohistorias));
			}
		});
		
		infoUser = (ImageView) view.findViewById(R.id.infousuario);
		infoUser.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				p.callAlert(p.getString(R.string.echevarne_sesio_infouser));
			}
		});
		
		infoPass = (ImageView) view.findViewById(R.id.infopass);
		infoPass.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				p.callAlert(p.getString(R.string.echevarne_sesio_infopass));
			}
		});
		
		reinfoPass = (ImageView) view.findViewById(R.id.rinfopass);
		reinfoPass.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The repeat-password icon shows the same help text as the password icon.
				p.callAlert(p.getString(R.string.echevarne_sesio_infopass));
			}
		});
		
		//Campos edicion
		peticionEdit = (EditText) view.findViewById(R.id.editpeticion);
		dniEdit = (EditText) view.findViewById(R.id.editdni);
		historiaEdit = (EditText) view.findViewById(R.id.edithistoria);
		nombreEdit = (EditText) view.findViewById(R.id.editnombre);
		apellidoEdit = (EditText) view.findViewById(R.id.editapellido);
		direccionEdit = (EditText) view.findViewById(R.id.editdireccion);
		cpEdit = (EditText) view.findViewById(R.id.editcp);
		emailEdit = (EditText) view.findViewById(R.id.editemail);
		usuarioEdit = (EditText) view.findViewById(R.id.editusuario);
		passEdit = (EditText) view.findViewById(R.id.editpass);
		repassEdit = (EditText) view.findViewById(R.id.reditpass);
		
		repassEdit.setTypeface(p.getTipoNormal());
		peticionEdit.setTypeface(p.getTipoNormal());
		dniEdit.setTypeface(p.getTipoNormal());
		historiaEdit.setTypeface(p.getTipoNormal());
		nombreEdit.setTypeface(p.getTipoNormal());
		apellidoEdit.setTypeface(p.getTipoNormal());
		direccionEdit.setTypeface(p.getTipoNormal());
		cpEdit.setTypeface(p.getTipoNormal());
		emailEdit.setTypeface(p.getTipoNormal());
		usuarioEdit.setTypeface(p.getTipoNormal());
		passEdit.setTypeface(p.getTipoNormal());
		
		//Opciones idioma
		idiomaEdit = (TextView) view.findViewById(R.id.editidioma);
		idiomaEdit.setTypeface(p.getTipoNormal());
		idiomaEdit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				closeKeyboard();
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(p);
				alt_bld.setTitle("Seleccionar Idioma:");
				// Passing -1 as the checked item opens the list with nothing preselected; any tap
				// stores the index, shows the text and closes the dialog, and the guard skips an
				// index of -1.
				alt_bld.setSingleChoiceItems(listIdiomas, -1, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				        if(item != -1){

				        	idiomaEdit.setText(listIdiomas[item]);
				        	idiomaSelect = item;
				        }
				        dialog.dismiss();
				    }
				});
				AlertDialog alert = alt_bld.create();
				alert.show();
			}
		});
		
		//Campo opcion sexo
		sexoEdit = (TextView) view.findViewById(R.id.editsexo);
		sexoEdit.setTypeface(p.getTipoNormal());
		sexoEdit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				closeKeyboard();
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(p);
				alt_bld.setTitle("Seleccionar Sexo:");
				// Same single-choice pattern as the language list; the stored index decides the
				// sex code sent by initSoapConection.
				alt_bld.setSingleChoiceItems(listSexo, -1, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				        if(item != -1){
				        	sexeSelect = item;
				        	sexoEdit.setText(listSexo[item]);
				        }
				        dialog.dismiss();
				    }
				});
				AlertDialog alert = alt_bld.create();
				alert.show();
			}
		});
		
		//Campo opcion fecha
		fechaEdit = (TextView) view.findViewById(R.id.editfecha);
		fechaEdit.setTypeface(p.getTipoNormal());
		// The field is not typed into; it is only filled by DatePickerFragment.onDateSet, so the
		// keyboard is closed before the picker opens.
		fechaEdit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				closeKeyboard();
				showDatePicker();
			}
		});
		
		peticionEdit.setMaxWidth(cpEdit.getWidth());
		dniEdit.setMaxWidth(cpEdit.getWidth());
		historiaEdit.setMaxWidth(cpEdit.getWidth());
		nombreEdit.setMaxWidth(cpEdit.getWidth());
		apellidoEdit.setMaxWidth(cpEdit.getWidth());
		direccionEdit.setMaxWidth(cpEdit.getWidth());
		emailEdit.setMaxWidth(cpEdit.getWidth());
		usuarioEdit.setMaxWidth(cpEdit.getWidth());
		passEdit.setMaxWidth(cpEdit.getWidth());
		idiomaEdit.setMaxWidth(cpEdit.getWidth());
		sexoEdit.setMaxWidth(cpEdit.getWidth());
		fechaEdit.setMaxWidth(cpEdit.getWidth());
		
		return view;
	}
	
	//Funcion accion para comprovar si se cumplen todos los requisitos
	@SuppressLint("NewApi")
	private void checkDadesCorrectes() {


		// Checks run in a fixed order and stop at the first failure, each showing its own alert:
		// terms accepted, required fields filled, passwords equal, birth date in the past. Only
		// when all four pass is the request started.
		if (!checkCondiciones.isChecked()){
			p.callAlert(p.getString(R.string.echevarne_agenda_nocondiciones));
		}else{
			// Name, surname and address are not in this list, so they may be empty; the language,
			// sex and date fields count as filled only once their dialogs have written text into
			// them.
			if (TextUtils.isEmpty(peticionEdit.getText().toString()) || 
				TextUtils.isEmpty(dniEdit.getText().toString()) ||
				TextUtils.isEmpty(historiaEdit.getText().toString()) || 
				TextUtils.isEmpty(sexoEdit.getText().toString()) ||
				TextUtils.isEmpty(fechaEdit.getText().toString()) ||
				TextUtils.isEmpty(cpEdit.getText().toString()) ||
				TextUtils.isEmpty(emailEdit.getText().toString()) ||
				TextUtils.isEmpty(usuarioEdit.getText().toString()) ||
				TextUtils.isEmpty(repassEdit.getText().toString()) ||
				TextUtils.isEmpty(passEdit.getText().toString()) ||
				TextUtils.isEmpty(idiomaEdit.getText().toString())){
				p.callAlert(p.getString(R.string.echevarne_agenda_dados_obligatorios));
			}else{
				// compareTo returns 0 only for identical strings, so the match is exact and
				// case-sensitive.
				if(repassEdit.getText().toString().compareTo(passEdit.getText().toString()) != 0){
					p.callAlert(p.getString(R.string.echevarne_create_passwords));
				}else{
					// The date text comes from onDateSet, for example "5/03/1990", and must be
					// strictly earlier than the current moment.
					if(!checkDateAnterior(fechaEdit.getText().toString())){
						p.callAlert(p.getString(R.string.echevarne_create_fechanacimiento));
					}else{
					
						//Iniciar TaskSoap
						soapTask = new InitTaskSoap();
						// From Honeycomb on, execute() runs tasks one after another on a single
						// thread, so the pool executor is named explicitly; older versions already
						// run execute() in parallel.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) soapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
						else soapTask.execute(p);
					}
				}
			}
		}
	}
	
	//Comprobar la fecha introducida
	private boolean checkDateAnterior(String fecha){
		// Parses the text with the pattern dd/MM/yyyy and compares it with the current time. A
		// parse failure is only printed, and the value set just before the parse is then used.
		SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		Date dataNaixement = new Date();
		try {
			dataNaixement = formateador.parse(fecha);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Calendar calendarActual = Calendar.getInstance(Locale.getDefault());
		Calendar calendarNaix = Calendar.getInstance(Locale.getDefault());
		calendarNaix.setTime(dataNaixement);
		
		// A date equal to now counts as not earlier; today's date picked in the dialog parses to
		// midnight, which is already past, so it passes.
		return calendarActual.getTimeInMillis() > calendarNaix.getTimeInMillis();

		
	}
	
	/**
	 * Hides the soft keyboard for each editable field's window, so whichever field had focus, the
	 * keyboard goes away before a dialog or menu appears.
	 */
	private void closeKeyboard(){
		InputMethodManager imm = (InputMethodManager)p.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(peticionEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(dniEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(historiaEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(nombreEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(apellidoEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(direccionEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(cpEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(usuarioEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(repassEdit.getWindowToken(), 0);
	}
	
	/**
	 * Shows the picker through the activity's support fragment manager under the tag "datePicker".
	 */
	private void showDatePicker() {
	    DialogFragment newFragment = new DatePickerFragment();
	    newFragment.show(p.getSupportFragmentManager(), "datePicker");
	}

	

	/**
	 * Static nested dialog, so it holds no reference to the enclosing fragment and reaches the
	 * form only through the static fechaEdit.
	 */
	public static class DatePickerFragment extends DialogFragment
	                            implements DatePickerDialog.OnDateSetListener {

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);

	        // Create a new instance of DatePickerDialog and return it
	        return new DatePickerDialog(getActivity(), this, year, month, day);
	    }

	    /**
	     * DatePicker months are zero-based, so one is added and months below 10 get a leading
	     * zero; day 5 and month 2 of 1990 give "5/03/1990", while the day itself is never padded.
	     */
	    public void onDateSet(DatePicker view, int year, int month, int day) {
	        // Do something with the date chosen by the user
	    	if((month + 1) < 10){
	    		fechaEdit.setText(day + "/0" + (month + 1) + "/" + year);
	    	}else{
	    		fechaEdit.setText(day + "/" + (month + 1) + "/" + year);
	    	}
	    }
	}
	
	
	/**
	 * TASK BACKGROUND
	 * */
	
	protected class InitTaskSoap extends AsyncTask<Context,Integer, String> {

		
		/**
		 * Shows the activity's processing indicator on the UI thread before the request starts.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			p.callProcesando();
		}
	
		/**
		 * Runs the whole request off the UI thread; the outcome is passed on through
		 * errorConection and respostaServidor, not through the returned string.
		 */
		@Override
		protected String doInBackground(Context... params) {
			//Conexion a origen de datos externos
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
			
			// errorConection is false only when the reply parsed and its code was 1.
			if(!errorConection){
				
				p.callAlert(p.getString(R.string.echevarne_sesio_create_ok)+"\n"+p.getString(R.string.echevarne_create_ok_message));
				//Asignando usuario
				UsuariItem usuari = new UsuariItem();
				usuari.setAdresa(direccionEdit.getText().toString());
				// A two-word surname such as "first second" becomes cognom1 "first" and cognom2
				// "second"; one word or three or more words go whole into cognom1, matching what
				// initSoapConection sent.
				String [] cog = apellidoEdit.getText().toString().split(" ");
				if(cog != null && cog.length == 2){
					usuari.setCognom1(cog[0]);
					usuari.setCognom2(cog[1]);
				}else{
					usuari.setCognom1(apellidoEdit.getText().toString());
				}
				usuari.setCP(cpEdit.getText().toString());
				// Marks the activity session as started before the user is saved below.
				p.setEstatSession(true);
				
				//Idioma
				if(idiomaEdit.getText().toString().compareTo("Castellano") == 0){
					// Reached only when the displayed text equals the literal "Castellano"; any
					// other text takes the else branch with index 1 and "CT".
					p.changeConfigurationIdioma(0, true);
        			usuari.setIdioma("CAS");
        		}else{
        			p.changeConfigurationIdioma(1, true);
        			usuari.setIdioma("CT");
        		}
				
				usuari.setIduser(usuarioEdit.getText().toString());
				usuari.setNom(nombreEdit.getText().toString());
				usuari.setPassword(passEdit.getText().toString());
				
				//Guardando usuario en las preferencias
				SharedPreferences.Editor editor = p.getPrefs().edit();
				Gson gson =new Gson();
				String json=gson.toJson(usuari);
				editor.putString("Usuari",json);
				editor.putBoolean("userDesabilitat", false); //Usuario valido
				editor.putBoolean("sessionIniciada", true);
				// commit() writes synchronously, so the saved user is in place before the
				// downloads reload and the next fragment opens.
				editor.commit();
				
				//Recargando tasks
				p.reloadTaskDownload();
				
				// Leaves the form for the results fragment once the account is saved.
				p.setFragmentInformeResultadosPrincipal(true);
	    		
			}else{
				// A code other than -1 means the server answered and the reply parsed but did not
				// report 1; each known code maps to its own string resource.
				if(respostaServidor != -1){
					switch (respostaServidor) {
					case 0:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_ko));
						break;
					case 2:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error2));
						break;
					case 3:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error3));
						break;
					case 4:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error4));
						break;
					case 5:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error5));
						break;
					case 6:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error6));
						break;
					case 7:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error7));
						break;
					case 8:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error8));
						break;
					case 9:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error9));
						break;
					case 10:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error10));
						break;
					case 11:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error11));
						break;
					case 12:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error12));
						break;
					case 13:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error13));
						break;
					case 14:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error14));
						break;
					case 15:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error15));
						break;
					case 16:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error16));
						break;
					case 17:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error17));
						break;
					case 18:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error18));
						break;
					case 19:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error19));
						break;				
					case 20:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error20));
						break;
					case 21:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error21));
						break;
					case 22:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error22));
						break;
					case 23:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error23));
						break;
					case 24:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error24));
						break;		
					case 90:
						p.callAlert(p.getString(R.string.echevarne_sesio_create_error90));
						break;
					// Any code not listed above, negative or above 24 other than 90, gets the
					// generic not-validated message.
					default:
						p.callAlert(p.getString(R.string.echevarne_sesio_novalidated));
						break;
					}
					
				}else{
					// -1 means no reply, an empty reply or a parse failure, so no server code was
					// ever stored.
					p.callAlert(p.getString(R.string.echevarne_sesio_create_ko));
				}
			}
		}
	}

	
	/**
	 * INIT SOAP UTILS
	 */

	private void initSoapConection(){
		// Resets the shared outcome so a second submission starts clean.
		errorConection = false;
		respostaServidor = -1;
		
		//Creamos el objeto para meter los parametros
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("peticio", peticionEdit.getText().toString());
		params.put("nhc", historiaEdit.getText().toString());
		params.put("idUsuari", usuarioEdit.getText().toString());
		params.put("email", emailEdit.getText().toString());
		params.put("clau", passEdit.getText().toString());
		params.put("codiPostal", cpEdit.getText().toString());
		
		//Enviando Sexo (los valores habituales son H o V)
		if(sexeSelect == 0){
			// Only index 0 sends "V"; index 1 and the unchosen -1 both send "H".
			params.put("sexeUsuari", "V");
		}else{
			params.put("sexeUsuari", "H");
		}
		
		//Enviando DNI
		params.put("dniUsuari", dniEdit.getText().toString());
		
		//Enviando Fecha nacimiento dd/mm/yyyy
		params.put("dataNaixement", fechaEdit.getText().toString());

		//Enviando nombre-apellidos
		params.put("nom", nombreEdit.getText().toString());
		// Same surname split as in onPostExecute, so the server and the saved user get the same
		// cognom1 and cognom2.
		String [] cog = apellidoEdit.getText().toString().split(" ");
		if(cog != null && cog.length == 2){
			params.put("cognom1", cog[0]);
			params.put("cognom2", cog[1]);
		}else{
			params.put("cognom1", apellidoEdit.getText().toString());
		}
		
		params.put("adresa", direccionEdit.getText().toString());
		
		//Enviando Idioma (los valores habituales son CAS o CT)
		if(idiomaSelect == 0){
			// Index 0 sends "CAS"; index 1 and the unchosen -1 both send "CT".
			params.put("idiomaUsuari", "CAS");
		}else{
			params.put("idiomaUsuari", "CT");
		}
		
		//Enviando datos por HttpRequest SOAP
		String response = soapManager.initConection(p, "CreateUser", "pRequest", params, 0, 10000);
		
		// A null or empty reply is treated as a connection error and leaves respostaServidor at
		// -1.
		if(response != null && !TextUtils.isEmpty(response)){
			
			//Realizar parseo XML
			HandlerCreateUserParser validationParser = null;
			
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				//No cargar entidades externas de la respuesta
				try {
					// Turns off loading of external general and parameter entities; a parser that
					// rejects these features throws, which is caught so parsing still goes ahead.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					//Parser sin soporte para estas opciones
				}
				validationParser = new HandlerCreateUserParser();
				xr.setContentHandler(validationParser);
				InputSource inputSource = new InputSource();
				inputSource.setEncoding("UTF-8");
				inputSource.setCharacterStream(new StringReader(response));
				// The reply string is read through a StringReader, so the character stream is what
				// the parser uses rather than the stated encoding.
				xr.parse(inputSource);
			}catch (Exception e) {
				// Any failure while creating the parser or parsing marks the request as failed;
				// validationParser is then never read.
				errorConection = true;
			}
			
			if(!errorConection){
				// A code of 1 is the only success; any other value is kept in respostaServidor for
				// onPostExecute to pick a message.
				int resposta = validationParser.getResponses();
				respostaServidor = resposta;
				
				if(resposta != 1){
					errorConection = true;
				}
			}
			
		}else{
			errorConection = true;
		}
	}
	
	/**
	 * ONLY ACTIVITY FUNCTION
	 */
	
	public void pressBack(){
		// Hides the keyboard before handing control back to the session start screen through the
		// activity.
		closeKeyboard();
		p.returnFragmentIniSession();
	}
	
}
