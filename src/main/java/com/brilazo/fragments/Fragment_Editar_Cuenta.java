/*
 * Lets a signed-in user view and edit their account (name, surnames, address, postal code,
 * password and language) through a form backed by two SOAP calls. When the view is created, the
 * user stored as JSON under the "Usuari" preference is read; if there is one and a connection
 * exists, InitTaskSoapUser runs GetUserDetails in the background and fills the form, with
 * non-empty server values taking priority over the stored ones. The save button validates the form
 * and starts InitTaskSoap, which sends UpdateUser; on success it copies the form into the stored
 * user, re-saves the JSON and switches the app language. Both tasks report their outcome through
 * the shared fields errorConection, respostaServidor and usuariDownload, which doInBackground
 * writes and onPostExecute reads afterwards.
 */
package com.brilazo.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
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
import com.brilazo.parsers.HandlerUpdateParser;
import com.brilazo.parsers.HandlerUsuarioParser;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Fragment whose form state lives in the EditText fields; usuari is the in-memory copy of the
 * stored user that both background tasks read and update.
 */
public class Fragment_Editar_Cuenta extends Fragment{
	
	
	MainActivity activity;
	/**
	 * Deserialized from the "Usuari" preference; stays null when that preference is empty, in
	 * which case no download task is started.
	 */
	UsuariItem usuari;
	EditText nombreEdit, apellidoEdit, direccionEdit,cpEdit,passEdit,repassEdit;
	TextView idiomaEdit;
	CheckBox checkCondiciones;
	ImageView infoPass, reinfoPass;
	
	/**
	 * Labels shown in the language dialog; the chosen label's text is later compared with
	 * "Castellano" to pick the language code.
	 */
	String[] listIdiomas;
	
	/**
	 * Result of GetUserDetails, set only when the parser reports no error; read by
	 * InitTaskSoapUser.onPostExecute.
	 */
	UsuariItem usuariDownload;
	
	View view;
	
	SoapManager soapManager = new SoapManager();
	/**
	 * Written on the background thread by initSoapConection and initSoapLoadUser, and read in
	 * onPostExecute once doInBackground has finished.
	 */
	private boolean errorConection = false;
	/**
	 * Server result code; -1 means no code was obtained (no response or an unparseable one), and
	 * onPostExecute then shows a generic message instead of a code-specific one.
	 */
	int respostaServidor = -1;
	
	protected InitTaskSoapUser soapTaskGetUser;
	protected InitTaskSoap soapTask;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		view = inflater.inflate(R.layout.fragment_editar_cuenta, container, false);
		
		activity = ((MainActivity)getActivity());
		activity.setNumFragment(15);
		
		try
		{
			// Analytics is wrapped in a try with an empty catch, so a tracking failure never stops
			// the view from being built.
			Tracker easyTracker = EasyTracker.getInstance(activity);
			easyTracker.set("&cd", "Editar cuenta");
			easyTracker.send(MapBuilder.createAppView().build());
		}
		catch(Exception e)
		{
		}
		
		listIdiomas = new String[]{activity.getString(R.string.echevarne_sesio_castellano),
				activity.getString(R.string.echevarne_sesio_catala)};
		
		Gson gson = new Gson();
		// An empty default means a missing preference leaves usuari null rather than failing in
		// Gson.
		String json = activity.getPrefs().getString("Usuari", "");
		if(!TextUtils.isEmpty(json))
		{
			usuari = gson.fromJson(json, UsuariItem.class);
		}
		
		/***POLITICA*/
		checkCondiciones = (CheckBox) view.findViewById(R.id.radiopolitica);
		
		TextView tituloNombre = (TextView) view.findViewById(R.id.textnombre);
		TextView tituloApellido = (TextView) view.findViewById(R.id.textapellido);
		TextView tituloDireccion = (TextView) view.findViewById(R.id.textdireccion);
		TextView tituloCP = (TextView) view.findViewById(R.id.textcp);
		TextView tituloPass = (TextView) view.findViewById(R.id.textpass);
		TextView titulorePass = (TextView) view.findViewById(R.id.rtextpass);
		TextView tituloIdioma = (TextView) view.findViewById(R.id.textidioma);
		
		/***FragmentCuentaFonts***/
		titulorePass.setTypeface(activity.getTipoNormal());
		tituloNombre.setTypeface(activity.getTipoNormal());
		tituloApellido.setTypeface(activity.getTipoNormal());
		tituloDireccion.setTypeface(activity.getTipoNormal());
		tituloCP.setTypeface(activity.getTipoNormal());
		tituloPass.setTypeface(activity.getTipoNormal());
		tituloIdioma.setTypeface(activity.getTipoNormal());
		
		TextView camposAsterisco = (TextView) view.findViewById(R.id.campos);
		camposAsterisco.setTypeface(activity.getTipoNormal());
		
		TextView condiciones = (TextView) view.findViewById(R.id.textpolitica);
		condiciones.setTypeface(activity.getTipoNormal());
		condiciones.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				activity.showCondicionesDeUso();
			}
		});
		
		nombreEdit = (EditText) view.findViewById(R.id.editnombre);
		apellidoEdit = (EditText) view.findViewById(R.id.editapellido);
		direccionEdit = (EditText) view.findViewById(R.id.editdireccion);
		cpEdit = (EditText) view.findViewById(R.id.editcp);
		passEdit = (EditText) view.findViewById(R.id.editpass);
		repassEdit = (EditText) view.findViewById(R.id.reditpass);
		
		nombreEdit.setTypeface(activity.getTipoNormal());
		apellidoEdit.setTypeface(activity.getTipoNormal());
		direccionEdit.setTypeface(activity.getTipoNormal());
		cpEdit.setTypeface(activity.getTipoNormal());
		passEdit.setTypeface(activity.getTipoNormal());
		repassEdit.setTypeface(activity.getTipoNormal());
		
		idiomaEdit = (TextView) view.findViewById(R.id.editidioma);
		idiomaEdit.setTypeface(activity.getTipoNormal());
		// Language is picked from a dialog rather than typed, so idiomaEdit only ever holds one of
		// the listIdiomas labels or a text set by the download task.
		idiomaEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				closeKeyboard();
				final AlertDialog.Builder alt_bld = new AlertDialog.Builder(activity);
				alt_bld.setTitle("Seleccionar Idioma:");
				// No item is preselected (-1); choosing an item writes its label into idiomaEdit
				// and closes the dialog at once, without a confirm button.
				alt_bld.setSingleChoiceItems(listIdiomas, -1, new DialogInterface.OnClickListener() 
				{
				       @Override
				       public void onClick(DialogInterface dialog, int item)
				       {
				    	   if(item != -1)
				    	   {
				    		   idiomaEdit.setText(listIdiomas[item]);
				    	   }
				    	   dialog.dismiss();
				       }
				});
				final AlertDialog alert = alt_bld.create();
				alert.show();
			}
		});
		
		TextView textButtonGuardar = (TextView) view.findViewById(R.id.textbtnguardar);
		textButtonGuardar.setTypeface(activity.getTipoBoldNeto());
		
		RelativeLayout buttonGuardar = (RelativeLayout) view.findViewById(R.id.btnguardar);
		buttonGuardar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A user flagged "userDesabilitat" in preferences gets a non-cancelable notice,
				// and the form is not validated or sent.
				if(!activity.getPrefs().getBoolean("userDesabilitat", false))
				{
					checkDadesCorrectes();
				}
				else
				{
					AlertDialog.Builder adb = new AlertDialog.Builder(activity);
					adb.setCancelable(false);
					adb.setMessage(activity.getString(R.string.echevarne_userdesabilitat));
					adb.setPositiveButton(getString(R.string.echevarne_aceptar_button), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					adb.show();
				}
			}
		});
		
		//ANCHURA CAMPOS
		nombreEdit.setMaxWidth(cpEdit.getWidth());
		apellidoEdit.setMaxWidth(cpEdit.getWidth());
		direccionEdit.setMaxWidth(cpEdit.getWidth());
		passEdit.setMaxWidth(cpEdit.getWidth());
		repassEdit.setMaxWidth(cpEdit.getWidth());
		nombreEdit.setMaxWidth(cpEdit.getWidth());
		nombreEdit.setMaxWidth(cpEdit.getWidth());
		nombreEdit.setMaxWidth(cpEdit.getWidth());
		
		infoPass = (ImageView)view.findViewById(R.id.infopass);
		infoPass.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.callAlert(activity.getString(R.string.echevarne_sesio_infopass));
			}
		});
		
		reinfoPass = (ImageView)view.findViewById(R.id.rinfopass);
		reinfoPass.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.callAlert(activity.getString(R.string.echevarne_sesio_infopass));
			}
		});
		
		// The menu icon belongs to the activity layout, so this replaces any click listener set on
		// it before; it opens the menu only when it is closed and not animating, hiding the
		// keyboard first.
		ImageView menu = (ImageView) activity.findViewById(R.id.menu);
		menu.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(!activity.isMenuOpened() && !activity.isMenuAnimation())
				{
					closeKeyboard();
					activity.openMenu();
				}
			}
		});
		
		// The download is started only with a stored user and a connection; both fallback paths
		// make the same setFragmentInformeResultadosPrincipal(true) call that the download's error
		// path makes.
		if(usuari != null)
		{
			if(activity.getUtils().getConnexio(activity))
			{
				soapTaskGetUser = new InitTaskSoapUser();
				// From API 11 up, executeOnExecutor with THREAD_POOL_EXECUTOR runs the task on the
				// parallel pool rather than the serial default that execute uses there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // API 11
					soapTaskGetUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity);
				else
					soapTaskGetUser.execute(activity);
			}
			else
			{
				activity.setFragmentInformeResultadosPrincipal(true);
				activity.callAlert(activity.getString(R.string.echevarne_cuenta_noconexion));
			}
		}
		else
		{
			activity.setFragmentInformeResultadosPrincipal(true);
		}
		
		return view;
	}
	
	/**
	 * Asks the input method to hide the soft keyboard for each of the six fields' windows; it is
	 * called before the language dialog or the menu opens.
	 */
	private void closeKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(nombreEdit.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(apellidoEdit.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(direccionEdit.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(cpEdit.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(repassEdit.getWindowToken(), 0);
	}
	
	
	/**RELOAD TEXT***/
	private void reloadText() 
	{
		// Re-reads every label, the save button text, the conditions text and the activity title
		// from resources; called after a successful save, so the texts reflect whatever
		// configuration changeConfigurationIdioma just applied.
		TextView tituloNombre = (TextView) view.findViewById(R.id.textnombre);
		TextView tituloApellido = (TextView) view.findViewById(R.id.textapellido);
		TextView tituloDireccion = (TextView) view.findViewById(R.id.textdireccion);
		TextView tituloCP = (TextView) view.findViewById(R.id.textcp);
		TextView tituloPass = (TextView) view.findViewById(R.id.textpass);
		TextView titulorePass = (TextView) view.findViewById(R.id.rtextpass);
		TextView tituloIdioma = (TextView) view.findViewById(R.id.textidioma);
		
		/**TEXT****/
		tituloNombre.setText(activity.getString(R.string.echevarne_create_nombre));
		tituloApellido.setText(activity.getString(R.string.echevarne_create_apellido));
		tituloDireccion.setText(activity.getString(R.string.echevarne_create_direccion));
		tituloCP.setText(activity.getString(R.string.echevarne_create_cp));
		tituloPass.setText(activity.getString(R.string.echevarne_create_pass));
		titulorePass.setText(activity.getString(R.string.echevarne_create_repass));
		tituloIdioma.setText(activity.getString(R.string.echevarne_create_idioma));
		
		TextView campos = (TextView) view.findViewById(R.id.campos);
		campos.setText(activity.getString(R.string.echevarne_agenda_camposasterisco));
		
		TextView textButtonGuardar = (TextView) view.findViewById(R.id.textbtnguardar);
		textButtonGuardar.setText(activity.getString(R.string.echevarne_agenda_guardar));
		
		TextView condiciones = (TextView) view.findViewById(R.id.textpolitica);
		condiciones.setText(activity.getString(R.string.echevarne_agenda_condicionesuso));
		
		TextView tituloAct = (TextView) activity.findViewById(R.id.tituloact);
		tituloAct.setText(activity.getString(R.string.echevarne_editar_titulo));
	}
	
	/**
	 * Checks are made in order and only the first failing one is shown: accepted conditions, then
	 * postal code, both passwords and language must be non-empty, then the passwords must match;
	 * name, surnames and address may be empty.
	 */
	@SuppressLint("NewApi")
	private void checkDadesCorrectes()
	{
		if(!checkCondiciones.isChecked())
		{
			activity.callAlert(activity.getString(R.string.echevarne_agenda_nocondiciones));
		}
		else if(TextUtils.isEmpty(cpEdit.getText().toString())
				|| TextUtils.isEmpty(repassEdit.getText().toString())
				|| TextUtils.isEmpty(passEdit.getText().toString())
				|| TextUtils.isEmpty(idiomaEdit.getText().toString()))
		{
			activity.callAlert(activity.getString(R.string.echevarne_agenda_dados_obligatorios));
		}
		else if(repassEdit.getText().toString().compareTo(passEdit.getText().toString()) != 0)
		{
			// compareTo is an exact, case-sensitive comparison, so "abc" and "ABC" count as
			// different passwords.
			activity.callAlert(activity.getString(R.string.echevarne_create_passwords));
		}
		else
		{
			soapTask = new InitTaskSoap();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // API 11
				soapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity);
			else
				soapTask.execute(activity);
		}
		
	}
	
	
	/***ASYNC TASK***/
	protected class InitTaskSoap extends AsyncTask<Context, Integer, String> 
	{
		/**
		 * Sends the edited account; the "processing" indicator is shown before the background work
		 * starts.
		 */
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			activity.callProcesando();
		}

		/**
		 * Always returns "Correcte"; the real outcome is carried by errorConection and
		 * respostaServidor, which initSoapConection resets at its start.
		 */
		@Override
		protected String doInBackground(Context... params) 
		{
			initSoapConection();
			return "Correcte";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress); // this method is executed in the UIThread
		}

		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			if(!errorConection)
			{
				// Any label other than exactly "Castellano" is treated as Catalan, matching the
				// "CAS"/"CT" choice sent by initSoapConection.
				if(idiomaEdit.getText().toString().compareTo("Castellano") == 0)
				{
					activity.changeConfigurationIdioma(0, true);
					usuari.setIdioma("CAS");
				}
				else
				{
					activity.changeConfigurationIdioma(1, true);
					usuari.setIdioma("CT");
				}
				// The stored user is only updated after the server accepted the change, so a
				// failed update leaves the preference JSON as it was.
				usuari.setPassword(passEdit.getText().toString());
				usuari.setNom(nombreEdit.getText().toString());
				// The surname text is split on single spaces. "A B" fills both surnames. Any other
				// text sets the first surname to the whole text, as the request sent it, and leaves
				// the second surname unchanged.
				if(!TextUtils.isEmpty(apellidoEdit.getText().toString()))
				{
					try
					{
						String[] cog = apellidoEdit.getText().toString().split(" ");
						if(cog != null && cog.length == 2)
						{
							usuari.setCognom1(cog[0]);
							usuari.setCognom2(cog[1]);
						}
						else
						{
							usuari.setCognom1(apellidoEdit.getText().toString());
						}
					}
					catch(Exception e)
					{
						
					}
				}
				usuari.setAdresa(direccionEdit.getText().toString());
				usuari.setCP(cpEdit.getText().toString());
				
				// commit writes the preference synchronously, so the new JSON is on disk before
				// the success alert is shown.
				SharedPreferences.Editor editor = activity.getPrefs().edit();
				Gson gson = new Gson();
				String json = gson.toJson(usuari);
				editor.putString("Usuari", json);
				editor.commit();
				
				activity.callAlert(activity.getString(R.string.echevarne_editar_ok));
				reloadText();
			}
			else
			{
				// Each known code maps to its own update message; 0, unlisted codes and a missing
				// code (-1) all give the generic failure text. Code 1 never gets here because
				// initSoapConection treats it as success.
				if(respostaServidor != -1)
				{
					switch(respostaServidor)
					{
						case 0:
							activity.callAlert(activity.getString(R.string.echevarne_editar_ko));
							break;
						case 2:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_update_error2));
							break;
						case 3:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_update_error3));
							break;
						case 4:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_update_error4));
							break;
						case 5:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_update_error5));
							break;
						case 6:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_update_error6));
							break;
						case 7:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_update_error7));
							break;
						case 8:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_update_error8));
							break;
						case 10:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_update_error10));
							break;
						case 11:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_update_error11));
							break;		
						case 12:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_update_error12));
							break;
						case 13:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_update_error13));
							break;
						case 14:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_update_error14));
							break;
						default:
							activity.callAlert(activity.getString(R.string.echevarne_editar_ko));
							break;
					}
				}
				else
				{
					activity.callAlert(activity.getString(R.string.echevarne_editar_ko));
				}
			}
		}
	}
	
	/**
	 * Downloads the current account details and fills the form; onPreExecute clears errorConection
	 * before the background call, since initSoapLoadUser only ever sets it.
	 */
	protected class InitTaskSoapUser extends AsyncTask<Context, Integer, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			errorConection = false;
			activity.callObteniendoDatos();
		}

		@Override
		protected String doInBackground(Context... params) 
		{
			initSoapLoadUser();
			return "Correcte";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress); // this method is executed in the UIThread
		}

		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			
			// The indicator is closed before any branch, so it disappears whether the download
			// succeeded or failed.
			activity.closeProcesando();
			if(!errorConection)
			{
				// Each field follows the same rule: a non-empty downloaded value is shown and
				// copied into usuari; otherwise the locally stored value is shown and usuari keeps
				// it.
				if(!TextUtils.isEmpty(usuariDownload.getNom()))
				{
					nombreEdit.setText(usuariDownload.getNom());
					usuari.setNom(usuariDownload.getNom());
				}
				else
				{
					nombreEdit.setText(usuari.getNom());
				}
				if(!TextUtils.isEmpty(usuariDownload.getCognom1()))
				{
					// The two surnames are joined with one space, e.g. "Garcia" and "Lopez" give
					// "Garcia Lopez", which the save path later splits back into two surnames.
					apellidoEdit.setText(usuariDownload.getCognom1() + " " + usuariDownload.getCognom2());
					usuari.setCognom1(usuariDownload.getCognom1());
					usuari.setCognom2(usuariDownload.getCognom2());
				}
				else
				{
					apellidoEdit.setText(usuari.getCognom1() + " " + usuari.getCognom2());
				}
				if(!TextUtils.isEmpty(usuariDownload.getAdresa()))
				{
					direccionEdit.setText(usuariDownload.getAdresa());
					usuari.setAdresa(usuariDownload.getAdresa());
				}
				else
				{
					direccionEdit.setText(usuari.getAdresa());
				}
				if(!TextUtils.isEmpty(usuariDownload.getCP()))
				{
					cpEdit.setText(usuariDownload.getCP());
					usuari.setCP(usuariDownload.getCP());
				}
				else
				{
					cpEdit.setText(usuari.getCP());
				}
				// The password is written into both password fields, so an untouched form passes
				// the matching check in checkDadesCorrectes.
				if(!TextUtils.isEmpty(usuariDownload.getPassword()))
				{
					passEdit.setText(usuariDownload.getPassword());
					repassEdit.setText(usuariDownload.getPassword());
					usuari.setPassword(usuariDownload.getPassword());
				}
				else
				{
					passEdit.setText(usuari.getPassword());
					repassEdit.setText(usuari.getPassword());
				}
				// The server code "CAS" shows "Castellano"; any other non-empty code shows
				// "Català" and is stored as "CT".
				if(!TextUtils.isEmpty(usuariDownload.getIdioma()))
				{
					if(usuariDownload.getIdioma().compareTo("CAS") == 0)
					{
						idiomaEdit.setText("Castellano");
						usuari.setIdioma("CAS");
					}
					else
					{
						idiomaEdit.setText("Catal\u00e0");
						usuari.setIdioma("CT");
					}
				}
				else
				{
					if(usuari.getIdioma().compareTo("CAS") == 0)
					{
						idiomaEdit.setText("Castellano");
					}
					else
					{
						idiomaEdit.setText("Catal\u00e0");
					}
				}
				
				// The merged user is saved back, so the preference holds the server's values for
				// the next time this screen opens.
				SharedPreferences.Editor editor = activity.getPrefs().edit();
				Gson gson = new Gson();
				String json = gson.toJson(usuari);
				editor.putString("Usuari", json);
				editor.commit();
			}
			else
			{
				// Most codes show a login-type message; 7, 8 and 90 hand off to activity methods
				// instead, and unknown or missing codes show the no-response text.
				if(respostaServidor != -1)
				{
					switch(respostaServidor)
					{
						case 0:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_novalidated));
							break;
						case 2:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error2));
							break;
						case 3:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error3));
							break;
						case 4:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error4));
							break;
						case 5:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error5));
							break;
						case 6:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error6));
							break;
						case 7:
							activity.usuarioInexistente();
							break;
						case 8:
							activity.contrasenyaErronea();
							break;
						case 10:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error10));
							break;
						case 11:
							activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error11));
							break;
						case 90:
							activity.callActualitzarApp();
							break;
						case 91:
							activity.callAlert(activity.getString(R.string.echevarne_errores_codi91));
							break;
						case 99:
							activity.callAlert(activity.getString(R.string.echevarne_errores_codi99));
							break;
						default:
							activity.callAlert(activity.getString(R.string.echevarne_informes_sinrespuesta));
							break;
					}
				}
				else
				{
					activity.callAlert(activity.getString(R.string.echevarne_informes_sinrespuesta));
				}
				
				// Called after every error, whatever the code.
				activity.setFragmentInformeResultadosPrincipal(true);
			}
		}
	}
	
	/**
	 * Builds the UpdateUser request from the form and the stored credentials, then parses the
	 * reply; runs on the background thread.
	 */
	private void initSoapConection()
	{
		errorConection = false;
		respostaServidor = -1;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user", usuari.getIduser());
		// The stored password authenticates the request, while clauNova carries the password typed
		// in the form.
		params.put("password", usuari.getPassword());
		if(usuari.getPassword().compareTo(passEdit.getText().toString()) != 0)
		{
			params.put("clauNova", passEdit.getText().toString());
		}
		else
		{
			params.put("clauNova", usuari.getPassword());
		}
		params.put("codiPostal", cpEdit.getText().toString());
		params.put("nomUsuari", nombreEdit.getText().toString());
		// Splitting on single spaces: "Garcia Lopez" gives two parts and fills both surnames;
		// "Garcia" or "de la Torre" puts the whole text in cognomUsuari1 and sends no
		// cognomUsuari2.
		String[] cog = apellidoEdit.getText().toString().split(" ");
		if(cog != null && cog.length == 2)
		{
			params.put("cognomUsuari1", cog[0]);
			params.put("cognomUsuari2", cog[1]);
		}
		else
		{
			params.put("cognomUsuari1", apellidoEdit.getText().toString());
		}
		params.put("adresa", direccionEdit.getText().toString());
		// Same "Castellano" test as onPostExecute, so the code sent and the language applied
		// afterwards always agree.
		if(idiomaEdit.getText().toString().compareTo("Castellano") == 0)
		{
			params.put("idiUsuari", "CAS");
		}
		else
		{
			params.put("idiUsuari", "CT");
		}
		
		// A null or empty response counts as a connection error. In that case respostaServidor
		// stays -1.
		String response = soapManager.initConection(activity, "UpdateUser", "pRequest", params, 0, 10000);
		
		if(response != null && !TextUtils.isEmpty(response))
		{
			HandlerUpdateParser validationParser = null;
			//DESCARGAMOS EL XML PARSEADO
			//Obtenemos el Factory SAX
			try
			{
				// Any exception while creating the parser or parsing marks the call as failed, so
				// validationParser is read only after a parse that threw nothing.
				SAXParserFactory spf = SAXParserFactory.newInstance();
				//Obtenemos del Factory el parser para SAX
				SAXParser sp = spf.newSAXParser();
				//Obtenemos el lector XML de SAX
				XMLReader xr = sp.getXMLReader();
				//No resolvemos entidades externas
				try
				{
					// If the reader does not support these features, the exception is swallowed
					// and parsing goes on with the reader's defaults.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch(Exception ignored)
				{
				}
				//Instanciamos el manejador para el resultado
				validationParser = new HandlerUpdateParser();
				//Le indicamos cual es el manejador
				xr.setContentHandler(validationParser);
				//indicamos cual es el input source del xml
				InputSource inputSource = new InputSource();
				inputSource.setEncoding("UTF-8");
				inputSource.setCharacterStream(new StringReader(response));
				xr.parse(inputSource);
			}
			catch(Exception e)
			{
				errorConection = true;
			}
			
			if(!errorConection)
			{
				// Only code 1 counts as success; any other value is kept in respostaServidor so
				// onPostExecute can choose the matching message.
				int resposta = validationParser.getResponses();
				respostaServidor = resposta;
				switch(resposta)
				{
					case 1:
						break;
					default:
						errorConection = true;
						break;
				}
			}
		}
		else
		{
			errorConection = true;
		}
	}
	
	/**
	 * Fetches the account with GetUserDetails using the stored credentials; on a parser-reported
	 * error it saves the error code, otherwise it keeps the downloaded user in usuariDownload.
	 */
	private void initSoapLoadUser()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user", usuari.getIduser());
		params.put("password", usuari.getPassword());
		// A fixed identification value is sent with every request.
		params.put("identificacio", "APP_ANDROID_20140801");
		
		String response = soapManager.initConection(activity, "GetUserDetails", "pRequest", params, 1, 10000);
		
		// A null or empty response sets errorConection and leaves respostaServidor unchanged.
		if(response != null && !TextUtils.isEmpty(response))
		{
			HandlerUsuarioParser usuarioParser = null;
			//DESCARGAMOS EL XML PARSEADO
			//Obtenemos el Factory SAX
			try
			{
				SAXParserFactory spf = SAXParserFactory.newInstance();
				//Obtenemos del Factory el parser para SAX
				SAXParser sp = spf.newSAXParser();
				//Obtenemos el lector XML de SAX
				XMLReader xr = sp.getXMLReader();
				//No resolvemos entidades externas
				try
				{
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch(Exception ignored)
				{
				}
				//Instanciamos el manejador para el resultado
				usuarioParser = new HandlerUsuarioParser();
				//Le indicamos cual es el manejador
				xr.setContentHandler(usuarioParser);
				//indicamos cual es el input source del xml
				InputSource inputSource = new InputSource();
				inputSource.setEncoding("UTF-8");
				inputSource.setCharacterStream(new StringReader(response));
				xr.parse(inputSource);
			}
			catch(Exception e)
			{
				errorConection = true;
			}
			if(!errorConection)
			{
				// The parser signals a server-side error separately from the parse itself; only
				// then is respostaServidor taken from its error code.
				if(usuarioParser.isError())
				{
					errorConection = true;
					respostaServidor = usuarioParser.getCodiError();
				}
				else
				{
					usuariDownload = usuarioParser.getUsuari();
				}
			}
		}
		else
		{
			errorConection = true;
		}
	}
	
}
