/*
 * Login screen that collects a user id and password and signs the user in through two SOAP calls.
 * Tapping the enter button, or the Done key on the password field, checks connectivity and starts
 * InitTaskSoap. On a background thread it runs initSoapConection, which first validates the
 * credentials and, for some result codes, then fetches the user's details, parsing each reply with
 * a SAX handler. The worker and onPostExecute share three fields: errorConection, respostaServidor
 * and usuario. On success onPostExecute stores the user in preferences and moves on; on failure it
 * turns the server code into an alert.
 */
package com.brilazo.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import com.brilazo.parsers.HandlerUsuarioParser;
import com.brilazo.parsers.HandlerValidationUserParser;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Holds the login view plus the per-attempt result fields, which each new InitTaskSoap run resets
 * and fills before onPostExecute reads them.
 */
public class Fragment_Iniciar_Sesion extends Fragment {
	
	View view;
	MainActivity activity;
	TextView recuperarPassword;
	TextView titrecuperar;
	TextView recUser;
	EditText editUser;
	EditText editPassword;
	SoapManager soapManager=new SoapManager();
	/**
	 * Set to true by every failure branch in initSoapConection and reset at the start of each run;
	 * false after a run means usuario was filled from the detail reply.
	 */
	private boolean errorConection = false;
	/**
	 * Assigned only when the GetUserDetails reply parses and its parser reports no error.
	 */
	UsuariItem usuario;
	/**
	 * -1 means no validation code was parsed. Otherwise it holds the ValidaUsuario code, or the
	 * detail parser's error code when that parser flags an error.
	 */
	int respostaServidor=-1;
	protected InitTaskSoap soapTask;
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		  
		  view = inflater.inflate(R.layout.fragment_iniciar_sesion, container, false);
		  activity = (MainActivity) getActivity();
		  activity.setNumFragment(3);
		  // Screen-view tracking is wrapped so that any exception from the analytics library is
		  // swallowed and cannot stop the view from being built.
		  try{
				Tracker easyTracker = EasyTracker.getInstance(activity);
				easyTracker.set("&cd", "Login");
				easyTracker.send(MapBuilder.createAppView().build());
			}catch (Exception e) {
			}
		 
	  
		  Button closeKeyboard = (Button) view.findViewById(R.id.closekeyboard);
		  closeKeyboard.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closeKeyboard();
				}
			});
		  
		  TextView titulouser = (TextView) view.findViewById(R.id.titusuario); 
		  TextView titulopass = (TextView) view.findViewById(R.id.titpass);
		  
		  titrecuperar = (TextView) view.findViewById(R.id.titrecuperar);
		  titrecuperar.setTypeface(activity.getTipoBold());
		  
		  recuperarPassword = (TextView) view.findViewById(R.id.recuperarpass);
		  recuperarPassword.setTypeface(activity.getTipoNormal());
		  recuperarPassword.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.showWeb("https://wwws.laboratorio.example/csp/web/ESP04AWCRecordarP.csp");
				}
			});

		  recUser = (TextView) view.findViewById(R.id.recuperarusuari);
		  recUser.setTypeface(activity.getTipoNormal());
		  recUser.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.showWeb("https://wwws.laboratorio.example/csp/web/ESP04AWCRecordarU.csp");
				}
			});
		  
		  titulouser.setTypeface(activity.getTipoNormal());
		  titulopass.setTypeface(activity.getTipoNormal());
		  
		  editUser = (EditText) view.findViewById(R.id.editusuari);
		  editPassword = (EditText) view.findViewById(R.id.editpassword);
		  
		  editUser.setTypeface(activity.getTipoNormal());
		  editPassword.setTypeface(activity.getTipoNormal());
		  
		   // Lets the keyboard's Done action on the password field start the same login flow as
		   // the enter button.
		   editPassword.setOnEditorActionListener(new DoneOnEditorActionListener());
		  
		  TextView textButtonCrear = (TextView) view.findViewById(R.id.textbtncrear);
		  textButtonCrear.setTypeface(activity.getTipoBoldNeto());
		  

			RelativeLayout buttonCrear = (RelativeLayout) view.findViewById(R.id.btncrear);
			buttonCrear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.showFragmentCrearCuenta();
				}
			}); 
			
			
			TextView textButtonEntrar = (TextView) view.findViewById(R.id.textbtnentrar);
			textButtonEntrar.setTypeface(activity.getTipoBoldNeto());
			
			RelativeLayout buttonEntrar = (RelativeLayout) view.findViewById(R.id.btnentrar);
			buttonEntrar.setOnClickListener(new View.OnClickListener() {
				
				
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					
					// The task only starts when the connectivity check passes; otherwise the user
					// gets the no-connection alert and nothing is sent.
					if(activity.getUtils().getConnexio(activity)){

						soapTask = new InitTaskSoap();
						// From Honeycomb on, plain execute runs tasks one after another on a
						// single background thread, so the thread-pool executor keeps this login
						// from waiting behind other queued tasks.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){    
							// executeOnExecutor disponible desde Android 3.0
							soapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity);
						} else {
							//fer execucio normal
							soapTask.execute(activity);
						}
						

					}else
					{
						/*
						 * Sin conexion: se avisa al usuario.
						 */
						activity.callAlert(activity.getString(R.string.echevarne_noconexion));

					}
					
				}
			});
			
			
			// The menu icon belongs to the activity's layout, so it is looked up there. It opens
			// the menu only when the menu is neither already open nor animating, and it hides the
			// keyboard first.
			ImageView menu = (ImageView) activity.findViewById(R.id.menu);
			menu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ((!activity.isMenuOpened()) && (!activity.isMenuAnimation())) {
                        closeKeyboard();
                        activity.openMenu();
                    }
                }
            });
		 
		  
		  
		return view;
	 }
	 
	 /**
	  * Hides the soft keyboard whichever of the two fields currently holds it, by passing each
	  * field's window token.
	  */
	 private void closeKeyboard()
	 {
		 InputMethodManager imm = (InputMethodManager)editUser.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		 imm.hideSoftInputFromWindow(editUser.getWindowToken(), 0);
		 imm.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);
	 }
	 
	 
	 @Override
    public void onResume() {
        super.onResume();
    }
	 
	 /**
	  * Runs on the task's background thread and reports only through the shared fields. A second
	  * call is made only when validation returns 1, 9 or 10, and any empty reply or parse
	  * exception is recorded as errorConection.
	  */
	 private void initSoapConection()
		{
		 Log.v("Login","initSoapConection");
		 	// Clearing both fields first keeps a previous attempt's code or error from leaking
		 	// into this one.
		 	errorConection = false;
		 	respostaServidor=-1;
		 	HashMap<String, String> params = new HashMap<String, String>();
		    params.put("user", editUser.getText().toString());
		    params.put("password", editPassword.getText().toString());
		    params.put("identificacio", "APP_ANDROID_20140801");
		    String response=soapManager.initConection(activity, "ValidaUsuario", "pRequest", params, 0, 10000);
		    // A null or empty reply leaves respostaServidor at -1, so the user later sees the
		    // generic not-validated message.
		    if (response!=null && !TextUtils.isEmpty(response))
		    	{
		    	Log.v("Login","response!=null= "+response);
		    	HandlerValidationUserParser validationParser = null;
		    	try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					validationParser = new HandlerValidationUserParser();
					xr.setContentHandler(validationParser);
					InputSource inputSource = new InputSource();
					inputSource.setEncoding("UTF-8");
					inputSource.setCharacterStream(new StringReader(response));
					xr.parse(inputSource);
				} catch (Exception e) {
					errorConection = true;	
				}
		    	if(!errorConection)//xml parse correcto
		    	{
		    	// The validation code is stored before the detail call, so a later detail failure
		    	// still reports this code unless the detail parser supplies its own.
		    	int resposta = validationParser.getResponses();
		    	respostaServidor= resposta;
				// Example: code 3 sets errorConection and keeps respostaServidor at 3, so
				// onPostExecute shows the error3 message. Code 10 goes on to the detail call, and
				// if that reply is empty the code stays 10 and the error10 message is shown.
				if(resposta==1 || resposta==9 || resposta==10){
					HandlerUsuarioParser usuarioParser = null;
					HashMap<String, String> params2 = new HashMap<String, String>();
					params2.put("user", editUser.getText().toString());
					params2.put("password", editPassword.getText().toString());
					params2.put("identificacio", "APP_ANDROID_20140801");
					// Sends the same credentials a second time to fetch the full user record.
					String response2=soapManager.initConection(activity, "GetUserDetails", "pRequest", params2, 1, 10000);
					if (response2!=null && !TextUtils.isEmpty(response2))
					{
						try {
							SAXParserFactory spf = SAXParserFactory.newInstance();
							SAXParser sp = spf.newSAXParser();
							XMLReader xr = sp.getXMLReader();
							usuarioParser = new HandlerUsuarioParser();
							xr.setContentHandler(usuarioParser);

							InputSource inputSource = new InputSource();
							inputSource.setEncoding("UTF-8");
							inputSource.setCharacterStream(new StringReader(response2));
							xr.parse(inputSource);

						} catch (Exception e) {
							errorConection = true;		
						}
						if(!errorConection)
						{
							// The detail parser can reject the request itself, and its error code
							// then replaces the validation code shown to the user.
							if(usuarioParser.isError()) {
								errorConection = true;
								respostaServidor=usuarioParser.getCodiError();
							}else{
								usuario=usuarioParser.getUsuari();
							}
						}
						
					}else
					{
						errorConection = true;
					}
				} else {
					errorConection = true;
					}
				}else
				{
					errorConection = true;
				}
				}else
				{
					errorConection = true;	
				}
	 	
	    
		
	 }
	 
	 
	 /**
	  * Shows the processing indicator on the UI thread, runs initSoapConection in the background,
	  * then acts on the shared fields. The returned string carries no information.
	  */
	 protected class InitTaskSoap extends AsyncTask<Context, Integer, String>
		{

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				activity.callProcesando();    				
			}
			
			@Override
			protected String doInBackground(Context... params) {
				Log.v("Login","doInBackground");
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
				 if(!errorConection)
					{
					 // A user record with no language gets "CAS", so the language comparison below
					 // always has a non-empty value.
					 if (TextUtils.isEmpty(usuario.getIdioma())) {
						 usuario.setIdioma("CAS");
					}
					 // The stored record takes the id and password as typed, not as returned by
					 // the server.
					 usuario.setIduser(editUser.getText().toString());
					 usuario.setPassword(editPassword.getText().toString());
					 if(usuario!=null)
					 {
					 /*
					  * Guardo todos los datos del usuario
					  * */
					 SharedPreferences.Editor editor = activity.getPrefs().edit();
					 // The whole user object is stored as Gson JSON under "Usuari", alongside the
					 // language and the session flags. commit writes it synchronously before the
					 // activity is updated.
					 Gson gson = new Gson();
			         String json = gson.toJson(usuario);
						editor.putString("Usuari", json);     
						editor.putString("Idioma", usuario.getIdioma()); 
						editor.putBoolean("sessionIniciada", true);
						editor.putBoolean("userDesabilitat", false);
					 editor.commit();
					 activity.setEstatSession(true);
					 
					 // Only the exact value "CT" selects 1; every other language, including the
					 // "CAS" default, selects 0.
					 if(usuario.getIdioma().compareTo("CT")==0)
					 {
						 activity.changeConfigurationIdioma(1,true);
					 }else
					 {
						 activity.changeConfigurationIdioma(0,true);
					 }
					 
					 // The processing indicator is hidden here, and then the downloads are
					 // reloaded and the main results fragment is shown.
					 activity.closeProcesando();
					 activity.reloadTaskDownload();
					 activity.setFragmentInformeResultadosPrincipal(true);
				
					 }else
					 {
						 activity.callAlert(activity.getString(R.string.echevarne_sesio_novalidated));
					 }
					 
					}else
					{
						
						// -1 here means the validation reply was empty or could not be parsed, so
						// only the generic message is possible.
						if(respostaServidor!=-1)
						{
						// The switch has only a default branch, so the if-chain does the mapping:
						// codes 0, 2 to 8, 10, 11 and 90 each get their own string. Any other
						// value gets the generic text, including 1 and 9 when the detail step
						// fails without a parser code. Example: validation 1 followed by an empty
						// detail reply leaves 1 and shows not-validated.
						switch (respostaServidor) {
						default:
							if(respostaServidor==0)
							{
								activity.callAlert(activity.getString(R.string.echevarne_sesio_novalidated));
							}else
							if(respostaServidor==2)
							{
								activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error2));
							}else
							if(respostaServidor==3)
							{
								activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error3));
							}else
							if(respostaServidor==4)
							{
								activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error4));
							}else
							if(respostaServidor==5)
							{
								activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error5));
							}else
							if(respostaServidor==6)
							{
								activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error6));
							}else
							if(respostaServidor==7)
							{
								activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error7));
							}else
							if(respostaServidor==8)
							{
								activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error8));
							}else
							if(respostaServidor==10)
							{
								activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error10));
							}else
							if(respostaServidor==11)
							{
								activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error11));
							}else							
							if(respostaServidor==90)
							{
								activity.callAlert(activity.getString(R.string.echevarne_sesio_init_error90));
							}else
							
							{
								activity.callAlert(activity.getString(R.string.echevarne_sesio_novalidated));
							}
							break;
						}
						
						}else
						{
							activity.callAlert(activity.getString(R.string.echevarne_sesio_novalidated));
						}
					}
		     }


			}

	 /**
	  * Handles only IME_ACTION_DONE. It hides the keyboard from the editor's own window, then
	  * applies the same connectivity check and task start as the enter button.
	  */
	 class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
			@SuppressLint("NewApi")
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
			        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			    	
			    	if(activity.getUtils().getConnexio(activity)){

						soapTask = new InitTaskSoap();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){    
							// executeOnExecutor disponible desde Android 3.0
							soapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity);
						} else {
							//fer execucio normal
							soapTask.execute(activity);
						}
					}else
					{
						/*
						 * Sin conexion: se avisa al usuario.
						 */
						activity.callAlert(activity.getString(R.string.echevarne_noconexion));

					}
			        // Returning true consumes Done. Other actions return false and keep their
			        // default handling.
			        handled = true;
			    }
				return handled;
			}
		}
	 
	 public void forceKeyboard()
		{
			
		}
	 
}
