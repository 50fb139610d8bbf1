/*
 * Hosts one content container whose fragment is swapped by side-menu taps and by public
 * show/return methods, with the menu revealed by sliding the content panel sideways. On start it
 * picks the language from a saved preference or the device locale and sets the slide distance from
 * screen density. It then opens the two local databases, or copies them from assets in a
 * background task first, and starts the downloader with the stored user. Lists of tests, nearby
 * labs, episodes, episode detail XML and TC detail rows are cached in fields, filled from the
 * database in the background, replaced by callbacks and written back by saveAllInDB on destroy or
 * exit. numFragment drives the header layout, back-key dispatch and which fragment receives
 * refreshes, while screen marks the highlighted menu entry.
 */
package com.brilazo.echevarne;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.brilazo.db.Database;
import com.brilazo.db.DatabaseAgenda;
import com.brilazo.fragments.Fragment_Agenda_Editar;
import com.brilazo.fragments.Fragment_Agenda_Modificar;
import com.brilazo.fragments.Fragment_Agenda_Principal;
import com.brilazo.fragments.Fragment_Editar_Cuenta;
import com.brilazo.fragments.Fragment_InformeResultados_Detalle;
import com.brilazo.fragments.Fragment_InformeResultados_Principal;
import com.brilazo.fragments.Fragment_Iniciar_CreateUser;
import com.brilazo.fragments.Fragment_Iniciar_Sesion;
import com.brilazo.fragments.Fragment_Laboratorios_Principal;
import com.brilazo.fragments.Fragment_PDF_Principal;
import com.brilazo.fragments.Fragment_Principal;
import com.brilazo.fragments.Fragment_Pruebas_Detalle;
import com.brilazo.fragments.Fragment_Pruebas_Principal;
import com.brilazo.fragments.Fragment_Pruebas_Web;
import com.brilazo.fragments.Fragment_Shop;
import com.brilazo.fragments.Fragment_Tutorial;
import com.brilazo.gpsechevarne.Localizador;
import com.brilazo.llistes.ListLaboratorios;
import com.brilazo.pack.AgendaItem;
import com.brilazo.pack.AlarmaItem;
import com.brilazo.pack.DetailsLocation;
import com.brilazo.pack.DetailsPruebas;
import com.brilazo.pack.EpisodeItem;
import com.brilazo.pack.InformePrueba;
import com.brilazo.pack.PdfProvider;
import com.brilazo.pack.TCDetall;
import com.brilazo.pack.UsuariItem;
import com.brilazo.pack.Utilitats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class MainActivity extends FragmentActivity {

	/**
	 * Density flags set once by the switch in onCreate; both XXHIGH and XXXHIGH set isxxhdpi, and
	 * an unlisted density sets ishdpi.
	 */
	private boolean isxxhdpi = false;
	private boolean isxhdpi = false;
	private boolean ishdpi = false;
	private boolean ismdpi = false;
	private boolean isldpi = false;
	/**
	 * True between callProcesando/callObteniendoDatos and closeProcesando; while set, the header
	 * menu button ignores taps.
	 */
	private boolean procesando = false;

	/**
	 * Holds firstLaunch, the language code "CAS" or "CT", the session flag and the user as JSON
	 * under "Usuari", per-list success flags, the stored coordinates as strings and the
	 * necessitoGrafica flag.
	 */
	SharedPreferences prefsEchevarne;

	RelativeLayout relTutorial;
	RelativeLayout relMenu;
	RelativeLayout relContent;
	RelativeLayout relDialog;

	ImageView imgLeft;
	ImageView imgRight;
	TextView tituloHeather;
	ImageView barraHeather;
	RelativeLayout relHeather;
	private Typeface tipoLight;
	private Typeface tipoRegular;
	private Typeface tipoNormal;
	private Typeface tipoBold;
	private Typeface tipoBoldNeto;

	ImageView logoAgenda;
	ImageView logoInformes;
	ImageView logoDescargas;
	ImageView logoCuenta;
	ImageView logoListado;
	ImageView logocercano;
	ImageView logoTutorial;
	ImageView logoPruebas;
	ImageView logoSesion;
	ImageView logoShop;

	/**
	 * List handed to the lab detail activity by showFragmentDetalleLaboratorio and read back
	 * through getListLaboratorios.
	 */
	List<DetailsLocation> listLocationLaboratorio = new ArrayList<DetailsLocation>();
	/**
	 * Set by showFragmentDetallePruebas together with idPrueba so the test detail fragment can
	 * read both after it is created.
	 */
	List<DetailsPruebas> listPruebasDetalle = new ArrayList<DetailsPruebas>();

	/**
	 * Number of the screen now shown, from -1 to 17; controlBarra, backPres, onActivityResult and
	 * the list callbacks branch on it.
	 */
	int numFragment = 0;
	/**
	 * Pixels the content panel moves when the menu opens; the 420 here is replaced in onCreate by
	 * a density-based value before any animation runs.
	 */
	int qttTranslate = 420;
	Button btnCloseMenu;

	/**
	 * menuOpened is true only after the open animation ends; menuAnimation is true while either
	 * animation runs, and every menu tap is ignored while it is set.
	 */
	private boolean menuOpened = false;
	private boolean menuAnimation = false;

	Utilitats utils = new Utilitats();

	/**
	 * Index of the highlighted menu entry (0 to 8), or -1 when none; a tap on the entry already
	 * selected only closes the menu instead of rebuilding the fragment.
	 */
	int screen = -1;

	/**
	 * Filled in onCreate with the databases folder; the copy methods and checkDataBase need it set
	 * first.
	 */
	private String DB_PATH = "";
	/**
	 * Asset names (.sqlite) and output names (.db) differ: the copy reads DB_NAME from assets and
	 * writes DB_PATH + DB_NAME_OUT, and only the main .db file is checked for existence.
	 */
	private static String DB_NAME_OUT = "echevarne.db";
	private static String DB_NAME_OUT_AGENDA = "echevarneagenda.db";

	private String DB_NAME = "echevarne.sqlite";
	private String DB_NAME_AGENDA = "echevarneagenda.sqlite";

	/**
	 * Null until comprovarBasedeDades finds the file or InitTaskCopiarBD finishes, so any call
	 * that reaches it earlier throws and is swallowed by the surrounding catch.
	 */
	private Database database;

	UsuariItem usuario;
	/**
	 * Current downloader; replaced in reloadTaskDownload and cancelled before the session is wiped
	 * or the app exits, so only one is left running from here.
	 */
	ConnexionsParaleles downloadTask;
	private boolean sessioIniciada = false;
	TextView titagenda, titinformes,
			titdescargas, titedit, tittutorial, titdestacadas, titshop,
			titlistado, titcercano, titSesion;

	ProgressBar progressGeneral;

	/**
	 * Episode chosen for the results detail screen, set by showFragmentInformesDetalle before that
	 * fragment is created.
	 */
	EpisodeItem episodeDetall;

	FragmentManager fm;

	private boolean catalaEnabled = false;

	/**
	 * Where to go after a login succeeds; stored by showFragmentInitSession and consumed by
	 * showFragmentGoingTo.
	 */
	int goingToInitSession = 0;

	private Context context;

	ProgressDialog mProgressDialog;

	/**
	 * In-memory caches; the get... methods return them when non-empty and otherwise fall back to a
	 * database query.
	 */
	List<DetailsPruebas> listPruebasBD = new ArrayList<DetailsPruebas>();
	List<DetailsLocation> listDetailsLocationBD = new ArrayList<DetailsLocation>();
	List<EpisodeItem> listEpisodesBD = new ArrayList<EpisodeItem>();
	HashMap<String, String> listEpisodesDetall = new HashMap<String, String>();
	List<TCDetall> listTCDetallBD = new ArrayList<TCDetall>();

	/**
	 * Read from preferences in onCreate with true as default, so a fresh install reports a first
	 * launch until setFirstLaunch(false) is stored.
	 */
	private boolean firstLaunch = true;

	/**
	 * Set by the first back press and cleared 300 ms later; a second press while it is set shows
	 * the exit dialog.
	 */
	public boolean backtwice = false;
	protected InitTaskLoadData loadDataTask;
	/**
	 * Exit is only completed from the dialog once this is true, i.e. after InitTaskLoadData ends
	 * or immediately when no database existed at start.
	 */
	private boolean finishLoadInitialData = false;
	
	protected InitTaskCopiarBD copiarBasedeDatos;

	Intent startServiceLocalizador;
	Locale current;
	
	/**
	 * Volatile because uploadTCDetails can run off the main thread while saveAllInDB polls this
	 * flag from another thread; it is true only while TC details are being inserted.
	 */
	private volatile boolean uploadingTCDetalls=false;
	/**
	 * Set before InitTaskSaveData runs so onDestroy does not save everything a second time after
	 * that task calls finish.
	 */
	private boolean savingFinishData=false;
	private DatabaseAgenda dAgenda;
	AgendaItem itemToMod;
	/**
	 * Marks that the episode detail map or TC detail list changed in memory; saveAllInDB writes
	 * the detail map back only when it is set.
	 */
	private boolean changeTCDetallBD=false;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefsEchevarne = getSharedPreferences("MisPreferenciasEchevarne",
				MODE_PRIVATE);

		// A missing key counts as a first launch.
		firstLaunch = prefsEchevarne.getBoolean("firstLaunch", true);
		
		// Device locale decides the fallback language: exactly "ca_ES" gives 1 (Catalan), anything
		// else, e.g. "ca_AD" or "es_ES", gives 0 (Spanish).
		Locale loc = Locale.getDefault();
		if (loc.toString().compareTo("ca_ES")==0){
			idioma=1;
		}
		else{
			idioma=0;
		}

		// A saved choice overrides the device locale; false is passed because setContentView has
		// not run yet, so there are no menu views to refresh. changeConfigurationIdioma also
		// stores the code, so the device-derived choice is saved on the first run.
		if (prefsEchevarne.getString("Idioma", "").compareTo("CAS") == 0) {
			changeConfigurationIdioma(0, false);
		}
		else if (prefsEchevarne.getString("Idioma", "").compareTo("CT") == 0) {
			changeConfigurationIdioma(1, false);
		}
		else{
			if (idioma==0){
				changeConfigurationIdioma(0, false);
			}
			else if (idioma==1){
				changeConfigurationIdioma(1, false);
			}
		}

		// Inflated after the locale update so the layout picks up strings in the chosen language.
		setContentView(R.layout.activity_main);
		context = this;

		// Same intent is used by onResume to start and by onDestroy to stop the location service.
		startServiceLocalizador = new Intent(this, Localizador.class);
		
		String destPath = getFilesDir().getPath();

		// All five typefaces are loaded once here and shared with fragments through the getTipo...
		// getters.
		tipoLight = Typeface.createFromAsset(getAssets(),
				"fonts/netto_ot_light.ttf");
		tipoRegular = Typeface.createFromAsset(getAssets(),
				"fonts/netto_ot.ttf");
		tipoNormal = Typeface.createFromAsset(getAssets(),
				"fonts/Helvetica.ttf");
		tipoBoldNeto = Typeface.createFromAsset(getAssets(),
				"fonts/NETTOOTB.TTF");
		tipoBold = Typeface.createFromAsset(getAssets(),
				"fonts/Helvetica-Bold.ttf");

		
		// Must run before any fragment asks isCatalaEnabled.
		checkIdiomes();
		progressGeneral = (ProgressBar) findViewById(R.id.progresstotal);
		progressGeneral.setVisibility(View.INVISIBLE);

		// Obtain the shared Tracker instance.
		try {
			// Any analytics failure is swallowed so it cannot stop startup.
			Tracker tracker = GoogleAnalytics.getInstance(this).getTracker(
					"UA-XXXXXXXX-X");
			HashMap<String, String> hitParameters = new HashMap<String, String>();
			hitParameters.put("&cd", "");
			tracker.send(hitParameters);
		} catch (Exception e) {
		}

		// Builds the databases folder as a sibling of the files folder. For example
		// "/data/data/com.brilazo.echevarne/files" is cut at its last "/" and becomes
		// "/data/data/com.brilazo.echevarne/databases/". Both copy methods and checkDataBase
		// depend on this trailing slash, because they append the file name directly.
		DB_PATH = destPath.substring(0, destPath.lastIndexOf("/")) + "/databases/";

		// Filled with the default display's metrics; only densityDpi is read below.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Menu slide distance depends on screen density
		switch (metrics.densityDpi) {
		// Slide distances per density: low 210, medium 280, high 420, xhigh 630, xxhigh 930,
		// xxxhigh 1200, any other 360 pixels. For example an xhdpi device evaluates 1260 / 2 to
		// 630.
		case DisplayMetrics.DENSITY_LOW:
			isldpi = true;
			qttTranslate = 210;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			ismdpi = true;
			qttTranslate = 280;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			ishdpi = true;
			qttTranslate = 840 / 2;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			isxhdpi = true;
			qttTranslate = 1260 / 2;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			isxxhdpi = true;
			qttTranslate = 1860 / 2;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			isxxhdpi = true;
			qttTranslate = 2400 / 2;
			break;
		default:
			ishdpi = true;
			qttTranslate = 360;
			break;
		}

		// The first fragment is added rather than replaced because the container is still empty.
		fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment_Principal fPrincipal = new Fragment_Principal();
		ft.add(R.id.fragment_content, fPrincipal);
		ft.commit();

		imgLeft = (ImageView) findViewById(R.id.menu);
		// Opens the menu only when no progress dialog is up and the menu is neither open nor
		// moving.
		imgLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!procesando) {
					if (!menuOpened && !menuAnimation) {
						openMenu();
					}
				}
			}
		});
		imgRight = (ImageView) findViewById(R.id.dreta);

		tituloHeather = (TextView) findViewById(R.id.tituloact);
		tituloHeather.setTypeface(tipoBoldNeto);
		
		// Returns whether the main database file already exists; when it does not, a copy task
		// starts asynchronously and database stays null, so every database use below is guarded by
		// exist.
		boolean exist=comprovarBasedeDades();

		barraHeather = (ImageView) findViewById(R.id.barra);

		relHeather = (RelativeLayout) findViewById(R.id.relheather);
		relDialog = (RelativeLayout) findViewById(R.id.relprocesando);
		relHeather.setVisibility(View.INVISIBLE);

		relContent = (RelativeLayout) findViewById(R.id.relcontent);
		relContent.setVisibility(View.VISIBLE);

		relMenu = (RelativeLayout) findViewById(R.id.relmenu);

			// Three cases: a saved session with a user JSON downloads with the last argument true;
			// a saved session with empty JSON leaves usuario null and passes false; no session
			// passes false. InitTaskCopiarBD repeats this choice when the database had to be
			// copied first.
			if (prefsEchevarne.getBoolean("sessionIniciada", false)) {
				sessioIniciada=true;
				Gson gson = new Gson();
				String json = getPrefs().getString("Usuari", "");
				if (!TextUtils.isEmpty(json)) {
					usuario = gson.fromJson(json, UsuariItem.class);
					if (exist) {
						downloadTask = new ConnexionsParaleles();
						downloadTask.startDownloadContent(this, usuario, context,
								database,true);
					}
				} else {
					if (exist) {
						downloadTask = new ConnexionsParaleles();
						downloadTask.startDownloadContent(this, usuario, context,
								database,false);
					}
				}
			}
			else {
				if (exist) {
					downloadTask = new ConnexionsParaleles();
					downloadTask.startDownloadContent(this, usuario, context,
							database,false);				
					sessioIniciada=false;
				}
			}
		
		// On HONEYCOMB and later the load runs on the thread pool so it is not queued behind other
		// AsyncTasks on the serial executor; older versions only have execute.
		if (exist) {
			loadDataTask = new InitTaskLoadData();        		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {loadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this); }     		
			else {loadDataTask.execute(this); }     			
		}
		else{
			// Nothing to load yet, so exit from the back dialog is allowed at once.
			finishLoadInitialData=true;
		}

		// Runs after the session flag is settled because the entry colours and the session label
		// depend on it.
		controlMenu();

	}

	public ConnexionsParaleles getConnexionsParaleles() {
		return downloadTask;
	}

	public boolean isFirstLaunch() {
		return firstLaunch;
	}

	public void setFirstLaunch(boolean firstLaunchs) {
		// Persisted first, then mirrored in the field, so a restart sees the same value.
		SharedPreferences.Editor editor = prefsEchevarne.edit();
		editor.putBoolean("firstLaunch", firstLaunchs);
		editor.commit();
		firstLaunch = firstLaunchs;
	}

	public void setListLocations(List<DetailsLocation> listLocationtemp) {
		// The cache is replaced even when the insert fails; any exception, including one from a
		// database not yet opened, is swallowed.
		listDetailsLocationBD = listLocationtemp;
		try{
			database.insertLabCercanos(listLocationtemp);
		}
		catch(Exception e){
			
		}

	}

	public void setListTCDetall(List<TCDetall> listTCDetall) {
		listTCDetallBD = listTCDetall;
		// Starts as true so an exception counts as a failure; the stored flag
		// "listDetallsEpisodes" is true only when the insert returned false.
		boolean error=true;
		try{
			error=database.insertListTCDetall(listTCDetall);
		}
		catch(Exception e){
			
		}
		
		if (!error){
			SharedPreferences.Editor editor = prefsEchevarne.edit();
			editor.putBoolean("listDetallsEpisodes",true);
			editor.commit();			
		}
		else{
			SharedPreferences.Editor editor = prefsEchevarne.edit();
			editor.putBoolean("listDetallsEpisodes",false);
			editor.commit();
		}
	}

	public void uploadListDetallsEpisodis(
			HashMap<String, String> episodeListDetall) {
		Log.v("Paralel", "uploadListDetallsEpisodis");
		try {
			// The map is replaced before the insert, so the in-memory detail survives an insert
			// failure, which is only logged.
			listEpisodesDetall = episodeListDetall;
			Log.v("Paralel", "listEpisodesDetall setted");
			database.insertDetallListEpisodes(episodeListDetall);
		} catch (Exception e) {
			Log.v("Paralel", "Exception insertDetallListEpisodes="+e.getMessage());
		}

	}

	public String getDetallFromEpisode(String peticion) {
		// Unknown petitions give an empty string instead of null, so callers can test for "" only.
		String value = listEpisodesDetall.get(peticion);
		if (value == null) {
			value = "";
		}
		return value;
	}

	public void uploadEpisodiAmbDetall(EpisodeItem episodi, String XMLDetall) {
		Log.v("PullRefresh", "uploadEpisodiAmbDetall");
		try {
			// Kept in memory only; the flag makes saveAllInDB write the whole detail map back
			// later.
			changeTCDetallBD=true;
			listEpisodesDetall.put(episodi.getPeticion(), XMLDetall);
		} catch (Exception e) {
			Log.v("PullRefresh", "uploadEpisodiAmbDetall Exception= "+e.getMessage());
		}
	}

	public void setListPruebasDetalle(List<DetailsPruebas> listPruebasTemp) {
		// Replaces the cache and writes it through; failures are swallowed.
		listPruebasBD = listPruebasTemp;
		Log.v("Pruebas","setListPruebasDetalle");
		try{
			database.insertListPruebas(listPruebasTemp);
		}
		catch(Exception e){
			
		}
	
	}

	public void setEpidodiList(List<EpisodeItem> episodeList) {
		listEpisodesBD = episodeList;
		// Same pattern as setListTCDetall: the flag "listLlistatEpisodis" becomes true only when
		// the insert returned false.
		boolean error=true;
		try{
			error=database.insertListEpisodesTC(episodeList);
		}
		catch(Exception e){
			
		}
		
		if (!error){
			SharedPreferences.Editor editor = prefsEchevarne.edit();
			editor.putBoolean("listLlistatEpisodis",true);
			editor.commit();			
		}
		else{
			SharedPreferences.Editor editor = prefsEchevarne.edit();
			editor.putBoolean("listLlistatEpisodis",false);
			editor.commit();
		}
	}

	public void showErrorNoListEpisodis() {
		try {
			// Only the results list (6) and PDF list (14) screens can show this error; a
			// ClassCastException, when the container holds another fragment, is swallowed.
			if (numFragment == 6 || numFragment == 14) {
				if (numFragment == 6) {
					Fragment_InformeResultados_Principal f = (Fragment_InformeResultados_Principal) fm
							.findFragmentById(R.id.fragment_content);
					f.errorListEpisodis();
				} else if (numFragment == 14) {
					Fragment_PDF_Principal f = (Fragment_PDF_Principal) fm
							.findFragmentById(R.id.fragment_content);
					f.errorListEpisodis();
				}
			}
		} catch (Exception e) {

		}
	}

	public void showErrorNoDetalls() {

		try {

			// Errors from building the dialog are swallowed.
			callAlert(getString(R.string.echevarne_informes_error_notcdetalls));

		} catch (Exception e) {

		}

	}
 
	public void uploadListEpisodis(List<EpisodeItem> detallsList,
			boolean errorTecknon, boolean isCallFromFragment, boolean hiHaCanvis) {
		Log.v("Paralel", "uploadListEpisodis");
		try {
			// Without changes the cached list is kept, but the fragment is still told to refresh
			// with hiHaCanvis false.
			if (hiHaCanvis) {
				listEpisodesBD = detallsList;
			}

			if (numFragment == 6 || numFragment == 14) {

				// A fragment that asked for the list itself already has it, so it is not called
				// back.
				if (!isCallFromFragment) {

					if (numFragment == 6) {
						Fragment_InformeResultados_Principal f = (Fragment_InformeResultados_Principal) fm
								.findFragmentById(R.id.fragment_content);
						f.uploadContent(errorTecknon, hiHaCanvis);
					} else if (numFragment == 14) {
						Fragment_PDF_Principal f = (Fragment_PDF_Principal) fm
								.findFragmentById(R.id.fragment_content);
						f.uploadContent(errorTecknon, hiHaCanvis);
					}
				}

			}
		} catch (Exception e) {
			Log.v("Paralel", "Exception e" + e.getMessage());
		}

		// Shown outside the try, whatever the current screen is.
		if (errorTecknon) {
			callAlert(getString(R.string.echevarne_informes_error_tecknon));
		}

	}

	public void uploadPruebasDetails(ArrayList<DetailsPruebas> listPruebasTemp) {

		try {
			// Cache only; unlike setListPruebasDetalle this does not write to the database,
			// leaving that to saveAllInDB.
			listPruebasBD = listPruebasTemp;
		} catch (Exception e) {

		}

	}

	public void uploadLaboratoriosCercanos(
			List<DetailsLocation> listLocationtemp) {
		Log.v("Laboratirios","uploadLaboratoriosCercanos size= = "+listLocationtemp.size());
		try {
			
			// Cache only; saveAllInDB writes it on exit.
			listDetailsLocationBD = listLocationtemp;
		} catch (Exception e) {
		}

	}

	public void uploadTCDetails(final List<TCDetall> detallsList) {
		try {
			
			// Skips the work when every incoming row is already cached, as decided by TCDetall
			// equality. With cache [a,b,c], incoming [b,c] is skipped, while [c,d] replaces the
			// whole cache with [c,d], not a merge.
			if (!listTCDetallBD.containsAll(detallsList)){
				Log.v("Paralel", "listTCDetallBD.containsAll(detallsList");
				changeTCDetallBD=true;
				listTCDetallBD = detallsList;
				if (listTCDetallBD != null && listTCDetallBD.size() > 0) {
					Log.v("Paralel", "listTCDetallBD.size()="+listTCDetallBD.size());
					// Raised around the insert so saveAllInDB waits instead of writing at the same
					// time.
					uploadingTCDetalls=true;
					Log.v("Paralel", "listTCDetallBD");
					database.insertListTCDetall(listTCDetallBD);
					uploadingTCDetalls=false;
					Log.v("Paralel", "listTCDetallBD Ok");
					// The fragment refresh is posted with runOnUiThread, so this method can be
					// called from a worker thread; the runnable reads the field when it runs, not
					// the list passed in.
					if (numFragment == 16) {
						Log.v("Paralel", "numFragment==16");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.v("Paralel", "runOnUiThread");
								try {
									Fragment_InformeResultados_Detalle f = (Fragment_InformeResultados_Detalle) fm
											.findFragmentById(R.id.fragment_content);
									f.refreshFromBackground(listTCDetallBD);
								} catch (Exception e) {

								}
							}
						});
					}
				}
			}
		} catch (Exception e) {
			// Clears the flag so saveAllInDB does not wait forever after a failed insert.
			uploadingTCDetalls=false;
			Log.v("Paralel", "Exception uploadTCDetails"+e.getMessage());
		}
	}

	public int getIdioma() {
		return idioma;
	}

	public List<DetailsLocation> getLabCercanos() {
		// A null or empty cache falls back to a database query, so an empty table is queried again
		// on every call.
		if (listDetailsLocationBD != null && listDetailsLocationBD.size() > 0) {
			return listDetailsLocationBD;
		} else {
			listDetailsLocationBD = database.getLaboratoriosCercanos();
			return listDetailsLocationBD;
		}
	}

	public List<EpisodeItem> getLlistatEpisodis() {
		if (listEpisodesBD != null && listEpisodesBD.size() > 0) {
			return listEpisodesBD;
		} else {
			listEpisodesBD = database.getListEpisodesTC();
			return listEpisodesBD;
		}
	}

	public List<TCDetall> getTCDetall() {
		if (listTCDetallBD != null && listTCDetallBD.size() > 0) {
			return listTCDetallBD;
		} else {
			listTCDetallBD = database.getListTCDetall();
			return listTCDetallBD;
		}
	}

	public List<DetailsPruebas> getListPruebas() {

		if (listPruebasBD != null && listPruebasBD.size() > 0) {
			return listPruebasBD;
		} else {
			listPruebasBD = database.getListPruebas();
			return listPruebasBD;
		}

	}

	/**
	 * Runs on the InitTaskLoadData worker and again from closeSession after the wipe; an exception
	 * stops it at that step, leaving the lists after it unchanged.
	 */
	private void loadData() {
		try {
			listPruebasBD = database.getListPruebas();
			listDetailsLocationBD = database.getLaboratoriosCercanos();
			listEpisodesBD = database.getListEpisodesTC();
			listEpisodesDetall = database.getListDetallsEpisodes();
			listTCDetallBD = database.getListTCDetall();
			// An empty TC detail table sets a preference so the chart data is fetched later.
			if (listTCDetallBD.size()==0){
				getPrefs().edit().putBoolean("necessitoGrafica", true).commit();
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void onResume() {
		try {
			// Re-enables controls and drops any progress dialog left open; with none shown yet the
			// dismiss throws and is caught.
			closeProcesando();
		} catch (Exception e) {
		}

		VisibilityManager.setIsVisible(true);

		// Started on every resume and stopped only in onDestroy, so it keeps running while the
		// activity is paused.
		startService(startServiceLocalizador);

		super.onResume();
	}

	@Override
	public void onDestroy() {

		// Runs on the main thread; saveAllInDB waits in one-second steps while a TC detail insert
		// is in progress.
		if (!savingFinishData){
			saveAllInDB();
		}

		
		VisibilityManager.setIsVisible(false);
		
		stopService(startServiceLocalizador);


		try{
			utils.trimCache(context);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	private void saveAllInDB(){
		Log.v("Paralel", "saveAllInDB");
		try{
			// Polls the volatile flag set by uploadTCDetails so the writes below do not overlap
			// that insert.
			while (uploadingTCDetalls){
				Thread.sleep(1000);
				Log.v("Paralel", "saveAllInDB esperem");
			}
			// Each cache is written only when non-empty; the detail map also needs
			// changeTCDetallBD. Any exception ends the remaining writes silently.
			if (listEpisodesBD != null && listEpisodesBD.size() > 0) {
				Log.v("Paralel", "listEpisodesBD");
				database.insertListEpisodesTC(listEpisodesBD);
				Log.v("Paralel", "listEpisodesBD Ok");
			}
			
			if (listEpisodesDetall != null && listEpisodesDetall.size() > 0) {
				if (changeTCDetallBD){
					Log.v("Paralel", "listEpisodesDetall");
					database.insertDetallListEpisodes(listEpisodesDetall);
					Log.v("Paralel", "listEpisodesDetall Ok");					
				}
			}
			if (listPruebasBD != null && listPruebasBD.size() > 0) {
				Log.v("Paralel", "listPruebasBD");
				database.insertListPruebas(listPruebasBD);
				Log.v("Paralel", "listPruebasBD Ok");
			}
			if (listDetailsLocationBD != null && listDetailsLocationBD.size() > 0) {
				Log.v("Paralel", "listDetailsLocationBD");
				database.insertLabCercanos(listDetailsLocationBD);
				Log.v("Paralel", "listDetailsLocationBD Ok");
			}		
		}
		catch(Exception e){
			
		}
	}

	private void reloadUsuari() {
		Gson gson = new Gson();
		// An empty preference keeps the previous usuario, which may still be null.
		String json = getPrefs().getString("Usuari", "");
		if (!TextUtils.isEmpty(json)) {
			usuario = gson.fromJson(json, UsuariItem.class);
		}
	}

	public void reloadTaskDownload() {
		reloadUsuari();
		// The old downloader is cancelled first so only one is left running from here; the restart
		// always passes true.
		if (downloadTask != null) {
			downloadTask.cancelTask();
		}
		downloadTask = new ConnexionsParaleles();
		downloadTask.startDownloadContent(this, usuario, context, database,true);
	}

	@Override
	public void onPause() {
		// Cleared on pause and set again in onResume, so the flag reflects whether the activity is
		// in the foreground.
		VisibilityManager.setIsVisible(false);
		super.onPause();
	}


	private boolean comprovarBasedeDades() {
		boolean dbExist = checkDataBase();

		// The copy runs with plain execute; the databases are opened in its onPostExecute instead
		// of here.
		if (!dbExist) {
			copiarBasedeDatos = new InitTaskCopiarBD();    		
			copiarBasedeDatos.execute(this);   

		} else {
			database = new Database(context);
			dAgenda = new DatabaseAgenda(context);
		}
		return dbExist;
	}

	private boolean checkDataBase() {
		// Only the main database is checked; the agenda file is assumed to be present whenever
		// this one is.
		File f = new File(DB_PATH, DB_NAME_OUT);
		return f.exists();
	}

	private void checkIdiomes() {
		boolean trobat = false;
		// Lists the locales the system resources ship; Catalan is enabled only when exactly
		// "ca_ES" is among them.
		String[] locales = Resources.getSystem().getAssets().getLocales();
		for (int i = 0; i < locales.length; i++) {
			if (locales[i].compareTo("ca_ES") == 0) {
				trobat = true;
				break;
			}
		}
		if (trobat) {
			catalaEnabled = true;

		} else {
			catalaEnabled = false;
		}
		}

	public boolean isCatalaEnabled() {
		return catalaEnabled;
	}

	public void setEstatSession(boolean sessionStarted) {
		sessioIniciada = sessionStarted;
	}

	public boolean isSessionIniciated() {
		return sessioIniciada;
	}

	public EpisodeItem getEpisodeDetall() {
		return episodeDetall;
	}

	public List<DetailsPruebas> getListPruebasDetalle() {
		return listPruebasDetalle;
	}

	public void setListPruebasDetalle(
			ArrayList<DetailsPruebas> listPruebasDetalle) {
		this.listPruebasDetalle = listPruebasDetalle;
	}

	/**
	 * -1 until showFragmentDetallePruebas stores the id of the chosen test.
	 */
	int idPrueba = -1;

	public int getIdPrueba() {
		return idPrueba;
	}

	public void setIdPrueba(int idPrueba) {
		this.idPrueba = idPrueba;
	}

	public List<DetailsLocation> getListLaboratorios() {
		return listLocationLaboratorio;
	}

	public Database getDatabase() {
		return database;
	}
	public DatabaseAgenda getDatabaseAgenda() {
		return dAgenda;
	}


	public SharedPreferences getPrefs() {
		return prefsEchevarne;
	}
	
	public AgendaItem getAgendaModificar(){
		return itemToMod;
	}

	public Utilitats getUtils() {
		return utils;
	}

	public void setNumFragment(int numFragments) {
		// The header is rebuilt right away, so the number must be set after the fragment view
		// exists.
		numFragment = numFragments;
		controlBarra();
	}

	public boolean isIsxxhdpi() {
		return isxxhdpi;
	}

	public boolean isIsxhdpi() {
		return isxhdpi;
	}

	public boolean isIshdpi() {
		return ishdpi;
	}

	public boolean isIsmdpi() {
		return ismdpi;
	}

	public boolean isIsldpi() {
		return isldpi;
	}

	public Typeface getTipoLight() {
		return tipoLight;
	}

	public Typeface getTipoNormal() {
		return tipoNormal;
	}

	public Typeface getTipoBold() {
		return tipoBold;
	}

	public Typeface getTipoRegular() {
		return tipoRegular;
	}

	public Typeface getTipoBoldNeto() {
		return tipoBoldNeto;
	}

	public boolean isMenuOpened() {
		return menuOpened;
	}

	public boolean isMenuAnimation() {
		return menuAnimation;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Asks for a 32-bit window format once the window is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	private void controlBarra() {
		// The -1 start screen is a separate if; every other number goes through the else-if chain,
		// and a number with no branch leaves the header unchanged.
		if (numFragment == -1) {// INICIO
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.VISIBLE);
			imgLeft.setImageResource(R.drawable.icono_menu);
			imgRight.setVisibility(View.VISIBLE);
			imgRight.setImageResource(R.drawable.icono_tutorial);
			tituloHeather.setVisibility(View.INVISIBLE);
			barraHeather.setVisibility(View.INVISIBLE);
			imgRight.setEnabled(true);
			imgLeft.setEnabled(true);
			// With the right icon visible the progress bar sits to its left; addRule with 0
			// removes the right alignment.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, imgRight.getId());
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			progressGeneral.setLayoutParams(params);
		}

		if (numFragment == 0) {// TUTORIAL
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.VISIBLE);
			imgLeft.setImageResource(R.drawable.icono_menu);
			imgRight.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_tutorial_titulo));
			tituloHeather.setVisibility(View.VISIBLE);
			imgLeft.setEnabled(true);
			imgRight.setEnabled(false);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			// With no right icon the LEFT_OF rule is removed and the bar is pinned to the parent's
			// right edge.
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 1) {// AGENDA
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.VISIBLE);
			imgLeft.setImageResource(R.drawable.icono_menu);
			imgRight.setVisibility(View.VISIBLE);
			imgRight.setImageResource(R.drawable.icono_sincronizar);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_agenda_titulo));
			tituloHeather.setVisibility(View.VISIBLE);
			imgLeft.setEnabled(true);
			barraHeather.setVisibility(View.VISIBLE);
			imgRight.setEnabled(true);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, imgRight.getId());
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 6) {// INFORME RESULTADOS
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.VISIBLE);
			imgLeft.setImageResource(R.drawable.icono_menu);
			imgRight.setVisibility(View.INVISIBLE);
			imgRight.setImageResource(R.drawable.icono_sincronizar);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_informes_titulo));
			tituloHeather.setVisibility(View.VISIBLE);
			imgLeft.setEnabled(true);
			barraHeather.setVisibility(View.VISIBLE);
			imgRight.setEnabled(false);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 3) {// INICIAR SESION
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.VISIBLE);
			imgLeft.setImageResource(R.drawable.icono_menu);
			imgRight.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_sesio_titulo));
			tituloHeather.setVisibility(View.VISIBLE);
			imgLeft.setEnabled(true);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 2) {// CREAR NUEVO ITEM
			// Edit screens (2, 4, 5) hide the menu icon where noted and do not touch its enabled
			// state; the user leaves them through the back key, which backPres forwards to the
			// fragment.
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.INVISIBLE);
			imgRight.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_agenda_nuevo));
			tituloHeather.setVisibility(View.VISIBLE);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 4) {// CREAR CUENTA
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.VISIBLE);
			imgRight.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_create_titulo));
			tituloHeather.setVisibility(View.VISIBLE);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 5) {
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.INVISIBLE);
			imgRight.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_agenda_titulomod));
			tituloHeather.setVisibility(View.VISIBLE);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 7) {// GOOGLE MAP
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.VISIBLE);
			imgLeft.setImageResource(R.drawable.icono_menu);
			imgRight.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_mapa_titulo));
			tituloHeather.setVisibility(View.VISIBLE);
			imgLeft.setEnabled(true);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 8) {// LABORATORIOS
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.VISIBLE);
			imgLeft.setImageResource(R.drawable.icono_menu);
			imgRight.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_laboratorios_titulo));
			tituloHeather.setVisibility(View.VISIBLE);
			imgLeft.setEnabled(true);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 9) {// DETALLE LABORATORIO
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.INVISIBLE);
			imgRight.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_laboratorios_titulo));
			tituloHeather.setVisibility(View.VISIBLE);
			imgLeft.setEnabled(true);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 10) {// CENTRO SHOP
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.VISIBLE);
			imgLeft.setImageResource(R.drawable.icono_menu);
			imgRight.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_shop_titulo2));
			tituloHeather.setVisibility(View.VISIBLE);
			imgLeft.setEnabled(true);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 11) {// PRUEBAS DESTAQUE
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.VISIBLE);
			imgLeft.setImageResource(R.drawable.icono_menu);
			imgRight.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_pruebas_titulo));
			tituloHeather.setVisibility(View.VISIBLE);
			imgLeft.setEnabled(true);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 12) {// DETALLE PRUEBA
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.INVISIBLE);
			imgLeft.setImageResource(R.drawable.icono_menu);
			imgRight.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_pruebas_titulo));
			tituloHeather.setVisibility(View.VISIBLE);
			imgLeft.setEnabled(true);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 13) {// SHOP WEB
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.INVISIBLE);
			imgLeft.setImageResource(R.drawable.icono_menu);
			imgRight.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_shop_titulo));
			tituloHeather.setVisibility(View.VISIBLE);
			imgLeft.setEnabled(true);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 14) {// PDF
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.VISIBLE);
			imgLeft.setImageResource(R.drawable.icono_menu);
			imgRight.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_pdf_titulo));
			tituloHeather.setVisibility(View.VISIBLE);
			imgLeft.setEnabled(true);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} else if (numFragment == 15) {// EDITAR CUENTA
			relHeather.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.VISIBLE);
			imgLeft.setImageResource(R.drawable.icono_menu);
			imgRight.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setText(getString(R.string.echevarne_editar_titulo));
			tituloHeather.setVisibility(View.VISIBLE);
			imgLeft.setEnabled(true);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		} 
		else if (numFragment == 16) {// INFORME RESULTADOS DETALLE
			// Screens 16 and 17 set no title text, so the title from the previous screen stays
			// shown.
			relHeather.setVisibility(View.VISIBLE);
			imgRight.setVisibility(View.INVISIBLE);
			imgLeft.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		}
		
		else if (numFragment == 17) {// INFORME RESULTADOS GRÁFICA
			relHeather.setVisibility(View.VISIBLE);
			imgRight.setVisibility(View.INVISIBLE);
			imgLeft.setVisibility(View.INVISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			tituloHeather.setVisibility(View.VISIBLE);
			barraHeather.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressGeneral.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			progressGeneral.setLayoutParams(params);
		}
		
	}

	/**
	 * 0 is Spanish and 1 is Catalan; assigned in onCreate and changeConfigurationIdioma.
	 */
	int idioma = 0;

	/**
	 * Called after a language change because inflated views keep their old text; it needs
	 * controlMenu to have run, since it uses the logo fields set there.
	 */
	public void reloadMenuText() {
		TextView titcuenta = (TextView) findViewById(R.id.titmicuenta);
		titcuenta.setTypeface(tipoBoldNeto);
		titcuenta.setText(getString(R.string.echevarne_tutorial_tittuto1));
		TextView titpruebas = (TextView) findViewById(R.id.titpruebas);
		titpruebas.setTypeface(tipoBoldNeto);
		titpruebas.setText(getString(R.string.echevarne_menu_titpruebas));
		TextView titlabs = (TextView) findViewById(R.id.titlaboratorio);
		titlabs.setTypeface(tipoBoldNeto);
		titlabs.setText(getString(R.string.echevarne_menu_titlaboratorio));

		titagenda = (TextView) findViewById(R.id.textagenda);
		titinformes = (TextView) findViewById(R.id.textinformes);
		titdescargas = (TextView) findViewById(R.id.textdescargas);
		titedit = (TextView) findViewById(R.id.textcuenta);
		tittutorial = (TextView) findViewById(R.id.texttutorial);
		titdestacadas = (TextView) findViewById(R.id.textdestacadas);
		titshop = (TextView) findViewById(R.id.textshop);
		titlistado = (TextView) findViewById(R.id.textlistado);
		titcercano = (TextView) findViewById(R.id.textcercano);
		titSesion = (TextView) findViewById(R.id.textsesion);

		titagenda.setTypeface(tipoBoldNeto);
		titinformes.setTypeface(tipoBoldNeto);
		titdescargas.setTypeface(tipoBoldNeto);
		titedit.setTypeface(tipoBoldNeto);
		tittutorial.setTypeface(tipoBoldNeto);
		titdestacadas.setTypeface(tipoBoldNeto);
		titshop.setTypeface(tipoBoldNeto);
		titlistado.setTypeface(tipoBoldNeto);
		titcercano.setTypeface(tipoBoldNeto);
		titSesion.setTypeface(tipoBoldNeto);

		titagenda.setText(getString(R.string.echevarne_menu_agenda));
		titinformes.setText(getString(R.string.echevarne_menu_informes));
		titdescargas.setText(getString(R.string.echevarne_menu_descargas));
		titedit.setText(getString(R.string.echevarne_menu_cuenta));
		tittutorial.setText(getString(R.string.echevarne_menu_tutorial));
		titdestacadas.setText(getString(R.string.echevarne_menu_destacadas));
		titshop.setText(getString(R.string.echevarne_menu_shop));
		titlistado.setText(getString(R.string.echevarne_menu_listado));
		titcercano.setText(getString(R.string.echevarne_menu_cercano));
		// Entries that need a session are white with full icons when logged in and grey with grey
		// icons otherwise.
		if (sessioIniciada) {
			titSesion.setText(getString(R.string.echevarne_sesio_titulo_menu_cerrar));
			titagenda.setTextColor(Color.argb(255, 255, 255, 255));
			titinformes.setTextColor(Color.argb(255, 255, 255, 255));
			titdescargas.setTextColor(Color.argb(255, 255, 255, 255));
			titedit.setTextColor(Color.argb(255, 255, 255, 255));
			titedit.setTextColor(Color.argb(255, 255, 255, 255));

			logoAgenda.setImageResource(R.drawable.icono_agenda);
			logoInformes.setImageResource(R.drawable.icono_informeresultados);
			logoDescargas.setImageResource(R.drawable.icono_descargaspdf);
			logoCuenta.setImageResource(R.drawable.icono_editarcuenta);
		} else {
			titSesion.setText(getString(R.string.echevarne_sesio_titulo_menu_iniciar));
			titagenda.setTextColor(Color.GRAY);
			titinformes.setTextColor(Color.GRAY);
			titdescargas.setTextColor(Color.GRAY);
			titedit.setTextColor(Color.GRAY);
			titedit.setTextColor(Color.GRAY);

			logoAgenda.setImageResource(R.drawable.icono_agenda_gris);
			logoInformes.setImageResource(R.drawable.icono_informeresultados_gris);
			logoDescargas.setImageResource(R.drawable.icono_descargaspdf_gris);
			logoCuenta.setImageResource(R.drawable.icono_editarcuenta_gris);
		}

	}

	RelativeLayout relAgenda;
	RelativeLayout relInformes;
	RelativeLayout relPdfs;
	RelativeLayout relEditarCuenta;
	RelativeLayout relLaboratorios;
	RelativeLayout relshop;
	RelativeLayout relPruebas;
	RelativeLayout relCercano;
	RelativeLayout relSesion;

	/**
	 * Looks up every menu view once and wires each entry. The common pattern is: a new entry sets
	 * screen, replaces the fragment, resets highlights, marks itself in dark blue and closes the
	 * menu; the entry already selected only closes it.
	 */
	private void controlMenu() {

		// Menu
		
		logoAgenda = (ImageView) findViewById(R.id.logoagenda);
		logoInformes = (ImageView) findViewById(R.id.logoinformes);
		logoDescargas = (ImageView) findViewById(R.id.logodescargas);
		logoCuenta = (ImageView) findViewById(R.id.logocuenta);
		logoTutorial = (ImageView) findViewById(R.id.logotutorial);
		logoPruebas = (ImageView) findViewById(R.id.logodestacadas);
		logoShop = (ImageView) findViewById(R.id.logoshop);
		logoListado = (ImageView) findViewById(R.id.logolistado);
		logocercano = (ImageView) findViewById(R.id.logocercano);

		logoSesion = (ImageView) findViewById(R.id.logosesion);

		TextView titcuenta = (TextView) findViewById(R.id.titmicuenta);
		titcuenta.setTypeface(tipoBoldNeto);

		TextView titpruebas = (TextView) findViewById(R.id.titpruebas);
		titpruebas.setTypeface(tipoBoldNeto);

		TextView titlabs = (TextView) findViewById(R.id.titlaboratorio);
		titlabs.setTypeface(tipoBoldNeto);

		// MiCuenta
		titagenda = (TextView) findViewById(R.id.textagenda);
		titinformes = (TextView) findViewById(R.id.textinformes);
		titdescargas = (TextView) findViewById(R.id.textdescargas);
		titedit = (TextView) findViewById(R.id.textcuenta);

		// Pruebas
		tittutorial = (TextView) findViewById(R.id.texttutorial);
		titdestacadas = (TextView) findViewById(R.id.textdestacadas);
		titshop = (TextView) findViewById(R.id.textshop);

		// Laboratorios
		titlistado = (TextView) findViewById(R.id.textlistado);
		titcercano = (TextView) findViewById(R.id.textcercano);

		titSesion = (TextView) findViewById(R.id.textsesion);

		// MiCuenta
		titagenda.setTypeface(tipoBoldNeto);
		titinformes.setTypeface(tipoBoldNeto);
		titdescargas.setTypeface(tipoBoldNeto);
		titedit.setTypeface(tipoBoldNeto);

		// Pruebas
		tittutorial.setTypeface(tipoBoldNeto);
		titdestacadas.setTypeface(tipoBoldNeto);
		titshop.setTypeface(tipoBoldNeto);

		// Laboratorios
		titlistado.setTypeface(tipoBoldNeto);
		titcercano.setTypeface(tipoBoldNeto);

		titSesion.setTypeface(tipoBoldNeto);

		// The close button covers the visible strip of content and is enabled only while the menu
		// is fully open.
		btnCloseMenu = (Button) findViewById(R.id.closemenu);
		btnCloseMenu.setEnabled(false);
		btnCloseMenu.setVisibility(View.GONE);
		btnCloseMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (menuOpened && !menuAnimation) {
					closeMenu(0);
				}
			}
		});

		relAgenda = (RelativeLayout) findViewById(R.id.relagenda);
		relAgenda.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Agenda, results, PDFs and account need a session; logged out, the tap does
				// nothing and the menu stays open.
				if (!menuAnimation) {
					if (sessioIniciada) {
						if (screen != 0) {
							screen = 0;
							setFragmentMenuAgendaPrincipal();
							setAllBlank();
							relAgenda.setBackgroundResource(R.drawable.btn_menu_ipad);

							titagenda.setTextColor(Color.argb(255, 0, 51, 102));
							logoAgenda.setImageResource(R.drawable.icono_agenda_blau);

							closeMenu(0);
						} else {
							closeMenu(0);
						}
					}
				}
			}
		});

		relInformes = (RelativeLayout) findViewById(R.id.relinformes);
		relInformes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!menuAnimation) {
					if (sessioIniciada) {
						if (screen != 1) {
							screen = 1;
							setFragmentInformeResultadosPrincipal(false);
							setAllBlank();
							relInformes.setBackgroundResource(R.drawable.btn_menu_ipad);

							titinformes.setTextColor(Color.argb(255, 0, 51, 102));
							logoInformes.setImageResource(R.drawable.icono_informeresultados_blau);

							closeMenu(0);
						} else {
							closeMenu(0);
						}
					}
				}
			}
		});

		relPdfs = (RelativeLayout) findViewById(R.id.reldescargas);
		relPdfs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!menuAnimation) {
					if (sessioIniciada) {
						if (screen != 2) {
							screen = 2;
							setFragmentPdfsPrincipal();
							setAllBlank();

							relPdfs.setBackgroundResource(R.drawable.btn_menu_ipad);

							titdescargas.setTextColor(Color.argb(255, 0, 51, 102));
							logoDescargas.setImageResource(R.drawable.icono_pdfinforme_blau);

							closeMenu(0);
						} else {
							closeMenu(0);
						}
					}
				}
			}
		});

		relEditarCuenta = (RelativeLayout) findViewById(R.id.relcuenta);
		relEditarCuenta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!menuAnimation) {
					if (sessioIniciada) {
						
							// Account editing also needs a connection; the alert is shown without
							// closing the menu or changing the selection.
							if (!getUtils().getConnexio(context)){
								callAlert(getString(R.string.echevarne_cuenta_noconexion));
							}
							else{
								if (screen != 3) {
								screen = 3;
								setFragmentEditarCuentaPrincipal();
								setAllBlank();

								relEditarCuenta.setBackgroundResource(R.drawable.btn_menu_ipad);

								titedit.setTextColor(Color.argb(255, 0, 51, 102));
								logoCuenta.setImageResource(R.drawable.icono_editarcuenta_blau);

								closeMenu(0);
								} else {
									closeMenu(0);
								}
							}
					}
				}
			}
		});

		relSesion = (RelativeLayout) findViewById(R.id.relsesion);
		relSesion.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint({ "InlinedApi", "NewApi" })
			public void onClick(View view) {
				if (!menuAnimation) {
					// Logged in, the entry asks for confirmation before closeSession; logged out,
					// it opens the login screen unless it is already shown (3).
					if (sessioIniciada) {

						AlertDialog.Builder adb = new AlertDialog.Builder(context);
						adb.setCancelable(false);
						adb.setMessage(getString(R.string.echevarne_sesio_cerrar));
						adb.setPositiveButton(getString(R.string.echevarne_aceptar_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								closeSession();
								dialog.dismiss();
							}
						});
						adb.setNegativeButton(getString(R.string.echevarne_cancelar_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						adb.show();

					} else {

						// The close animation ends after the login fragment replaces the content,
						// so closeMenu(0) then finds that fragment and calls forceKeyboard on it.
						closeMenu(0);

						if (numFragment != 3) {
							screen = -1;
							setAllBlank();

							relSesion.setBackgroundResource(R.drawable.btn_menu_ipad);
							titSesion.setTextColor(Color.argb(255, 0, 51, 102));
							logoSesion.setImageResource(R.drawable.icono_sesion_azul);

							showFragmentInitSession(0);

						}

					}
				}
			}
		});

		relTutorial = (RelativeLayout) findViewById(R.id.reltutorial);
		relTutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!menuAnimation) {
					if (screen != 4) {
						screen = 4;
						setFragmentMenuTutorial();
						setAllBlank();

						relTutorial.setBackgroundResource(R.drawable.btn_menu_ipad);

						tittutorial.setTextColor(Color.argb(255, 0, 51, 102));
						logoTutorial.setImageResource(R.drawable.icono_tutorial_blau);

						closeMenu(0);
					} else {
						closeMenu(0);
					}
				}
			}
		});

		relPruebas = (RelativeLayout) findViewById(R.id.reldestacadas);
		relPruebas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!menuAnimation) {
					if (screen != 5) {
						screen = 5;
						showFragmentPruebasDestacadas();
						setAllBlank();

						relPruebas.setBackgroundResource(R.drawable.btn_menu_ipad);

						titdestacadas.setTextColor(Color.argb(255, 0, 51, 102));
						logoPruebas.setImageResource(R.drawable.icono_pruebasdestacadas_blau);

						closeMenu(0);
					} else {
						closeMenu(0);
					}
				}
			}
		});

		relshop = (RelativeLayout) findViewById(R.id.relshop);
		relshop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!menuAnimation) {
					if (screen != 6) {
						screen = 6;
						showFragmentShop();
						setAllBlank();

						relshop.setBackgroundResource(R.drawable.btn_menu_ipad);

						titshop.setTextColor(Color.argb(255, 0, 51, 102));
						logoShop.setImageResource(R.drawable.icono_echevarneshop_blau);

						closeMenu(0);
					} else {
						closeMenu(0);
					}
				}
			}
		});

		relLaboratorios = (RelativeLayout) findViewById(R.id.rellistado);
		relLaboratorios.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!menuAnimation) {
					if (screen != 7) {
						screen = 7;
						showFragmentLaboratoriosPrincipal();
						setAllBlank();

						relLaboratorios.setBackgroundResource(R.drawable.btn_menu_ipad);

						titlistado.setTextColor(Color.argb(255, 0, 51, 102));
						logoListado.setImageResource(R.drawable.icono_listado_blau);

						closeMenu(0);
					} else {
						closeMenu(0);
					}
				}
			}
		});

		relCercano = (RelativeLayout) findViewById(R.id.relcercano);
		relCercano.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!menuAnimation) {
					// Needs stored coordinates first, then Play services; without coordinates only
					// an alert is shown.
					if (isLocated()) {
						if (screen != 8) {

							int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
							if (resultCode == ConnectionResult.SUCCESS) {
								// From HONEYCOMB on the map is a fragment; older versions open a
								// separate activity, set screen to -1 so a later tap opens it
								// again, and leave the menu open.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									screen = 8;
									showFragmentLaboratorioCercano();
									setAllBlank();

									relCercano.setBackgroundResource(R.drawable.btn_menu_ipad);

									titcercano.setTextColor(Color.argb(255, 0, 51, 102));
									logocercano.setImageResource(R.drawable.icono_localizacion_azul);

									closeMenu(0);
								} else {
									screen = -1;
									setAllBlank();

									relCercano.setBackgroundResource(R.drawable.btn_menu_ipad);

									titcercano.setTextColor(Color.argb(255, 0, 51, 102));
									logocercano.setImageResource(R.drawable.icono_localizacion_azul);

									showActivityLaboratorioCercano();
								}
							} else {
								callAlert(getString(R.string.echevarne_mapa_notservices));
								closeMenu(0);
							}

						} else {
							closeMenu(0);
						}
					} else {
						callAlert(getString(R.string.echevarne_mapa_nolocated));
					}
				}
			}
		});

		// Initial colouring for the session state found in onCreate; the second setText repeats
		// the same string.
		if (sessioIniciada) {
			titSesion.setText(getString(R.string.echevarne_sesio_titulo_menu_cerrar));
			titSesion.setText(getString(R.string.echevarne_sesio_titulo_menu_cerrar));
			titagenda.setTextColor(Color.argb(255, 255, 255, 255));
			titinformes.setTextColor(Color.argb(255, 255, 255, 255));
			titdescargas.setTextColor(Color.argb(255, 255, 255, 255));
			titedit.setTextColor(Color.argb(255, 255, 255, 255));
			titedit.setTextColor(Color.argb(255, 255, 255, 255));

			logoAgenda.setImageResource(R.drawable.icono_agenda);
			logoInformes.setImageResource(R.drawable.icono_informeresultados);
			logoDescargas.setImageResource(R.drawable.icono_descargaspdf);
			logoCuenta.setImageResource(R.drawable.icono_editarcuenta);
		} else {
			titSesion.setText(getString(R.string.echevarne_sesio_titulo_menu_iniciar));
			titagenda.setTextColor(Color.GRAY);
			titinformes.setTextColor(Color.GRAY);
			titdescargas.setTextColor(Color.GRAY);
			titedit.setTextColor(Color.GRAY);
			titedit.setTextColor(Color.GRAY);

			logoAgenda.setImageResource(R.drawable.icono_agenda_gris);
			logoInformes.setImageResource(R.drawable.icono_informeresultados_gris);
			logoDescargas.setImageResource(R.drawable.icono_descargaspdf_gris);
			logoCuenta.setImageResource(R.drawable.icono_editarcuenta_gris);
		}

	}

	/**
	 * Clears every background, then resets colours; the session-only entries are made white only
	 * when logged in, so they stay grey when logged out.
	 */
	private void setAllBlank() {

		relAgenda.setBackgroundResource(0);
		relInformes.setBackgroundResource(0);
		relPdfs.setBackgroundResource(0);
		relEditarCuenta.setBackgroundResource(0);
		
		relTutorial.setBackgroundResource(0);
		relPruebas.setBackgroundResource(0);
		relshop.setBackgroundResource(0);

		relLaboratorios.setBackgroundResource(0);
		relCercano.setBackgroundResource(0);
		
		relSesion.setBackgroundResource(0);

		if (sessioIniciada){
			titagenda.setTextColor(Color.argb(255, 255, 255, 255));
			titinformes.setTextColor(Color.argb(255, 255, 255, 255));
			titdescargas.setTextColor(Color.argb(255, 255, 255, 255));
			titedit.setTextColor(Color.argb(255, 255, 255, 255));
		}

		tittutorial.setTextColor(Color.argb(255, 255, 255, 255));
		titdestacadas.setTextColor(Color.argb(255, 255, 255, 255));
		titshop.setTextColor(Color.argb(255, 255, 255, 255));

		titlistado.setTextColor(Color.argb(255, 255, 255, 255));
		titcercano.setTextColor(Color.argb(255, 255, 255, 255));

		titSesion.setTextColor(Color.argb(255, 255, 255, 255));
		
		if (sessioIniciada){
			logoAgenda.setImageResource(R.drawable.icono_agenda);
			logoInformes.setImageResource(R.drawable.icono_informeresultados);
			logoDescargas.setImageResource(R.drawable.icono_descargaspdf);
			logoCuenta.setImageResource(R.drawable.icono_editarcuenta);
		}

		logoTutorial.setImageResource(R.drawable.icono_tutorial_menu);
		logoPruebas.setImageResource(R.drawable.icono_pruebasdestacadas);
		logoShop.setImageResource(R.drawable.icono_echevarneshop);

		logoListado.setImageResource(R.drawable.icono_listado);
		logocercano.setImageResource(R.drawable.icono_localizacion_blanco);

		logoSesion.setImageResource(R.drawable.icono_sesion);

	}

	public void closeSession() {
		// Cancelled before the wipe so the downloader does not write into the cleared database.
		if (downloadTask != null) {
			downloadTask.cancelTask();
		}
		database.deletAllDatabase();

		// Read from the system configuration because Locale.getDefault was overwritten by
		// changeConfigurationIdioma and no longer reflects the device.
		current = Resources.getSystem().getConfiguration().locale;

		SharedPreferences.Editor editor = getPrefs().edit();
		// Clears the stored user, session and list flags in one commit.
		editor.putString("Usuari", "");
		editor.putBoolean("sessionIniciada", false);
		editor.putBoolean("labCercanos", false);
		editor.putBoolean("listLlistatEpisodis", false);
		editor.putBoolean("listDetallsEpisodes", false);
		editor.putBoolean("listPruebas", false);
		editor.commit();

		sessioIniciada = false;

		// Reloads the caches from the wiped database so no data of the old user stays in memory.
		loadData();
		
		deleteAllPdfs();

		setAllBlank();
		
		if (current.toString().compareTo("ca_ES")==0){
			changeConfigurationIdioma(1, false);			
		}
		else{
			changeConfigurationIdioma(0, false);
		}
		
		// Menu text is refreshed after the language switch and after sessioIniciada is cleared, so
		// the entries turn grey in the new language.
		reloadMenuText();
		if (numFragment != 3) {
			screen = -1;
			showFragmentInitSession(0);
		}

		closeMenu(0);
	}
	
	private void deleteAllPdfs() {
		// Only files directly inside this folder are deleted; a non-empty subfolder stays because
		// File.delete fails on it.
		String path=getFilesDir().getAbsolutePath() + "/Echevarne/PDFs";
		File dir=new File(path);
		if (dir.exists()){
			if (dir.isDirectory()){
				String[] children = dir.list();
			    for (int i = 0; i < children.length; i++)
			    {
			        new File(dir, children[i]).delete();
			    }
			}
		}
	}

	public boolean isLocated() {
		// Missing coordinates parse as 0.0; the device counts as located when either value is
		// non-zero, e.g. latitude 0.0 with longitude 2.1 gives true.
		Double myLatitud = Double.parseDouble(prefsEchevarne.getString("Latitud",
				"0.0"));
		Double myLongitud = Double.parseDouble(prefsEchevarne.getString(
				"Longitud", "0.0"));

		return ((myLatitud != 0.0) || (myLongitud != 0.0));
	}

	public void openMenu() {
		// Content controls are disabled first so taps on the sliding panel do nothing during the
		// animation.
		utils.disableEnableControls(false, relContent);
		menuAnimation = true;
		relMenu.setVisibility(View.VISIBLE);
		// Moves the content from x 1 to qttTranslate over 500 ms; the end listener then clears the
		// animation and sets real margins to the same distance so the views' positions match what
		// is drawn.
		TranslateAnimation animShow = new TranslateAnimation(1.0f, qttTranslate, 0.0f, 0.0f);
		animShow.setFillAfter(true);
		animShow.setDuration(500);
		animShow.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				menuAnimation = false;
				menuOpened = true;
				btnCloseMenu.setVisibility(View.VISIBLE);
				btnCloseMenu.setEnabled(true);
				relContent.clearAnimation();
				RelativeLayout.LayoutParams rlLat = (RelativeLayout.LayoutParams) relContent.getLayoutParams();
				// Left margin qttTranslate and right margin -qttTranslate shift the panel without
				// shrinking it; on hdpi that is 420 and -420.
				rlLat.setMargins(qttTranslate, rlLat.topMargin, -qttTranslate, rlLat.bottomMargin);
				relContent.setLayoutParams(rlLat);

				utils.disableEnableControls(true, relMenu);
			}
		});
		relContent.startAnimation(animShow);
	}

	public void closeMenu(final int numFragment) {
		menuAnimation = true;
		// Slides back by qttTranslate + 1 from the shifted position; the end listener resets the
		// margins to zero and hides the menu.
		TranslateAnimation animShow = new TranslateAnimation(0.0f, -(qttTranslate + 1), 0.0f, 0.0f);
		animShow.setFillAfter(true);
		animShow.setDuration(500);
		animShow.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				relMenu.setVisibility(View.GONE);
				utils.disableEnableControls(true, relContent);
				menuAnimation = false;
				menuOpened = false;
				btnCloseMenu.setVisibility(View.GONE);
				btnCloseMenu.setEnabled(false);
				relContent.clearAnimation();
				RelativeLayout.LayoutParams rlLat = (RelativeLayout.LayoutParams) relContent.getLayoutParams();
				rlLat.setMargins(0, 0, 0, 0);
				relContent.setLayoutParams(rlLat);
				utils.disableEnableControls(false, relMenu);

				// The parameter hides the field of the same name, and each call here passes 0, so
				// after every close a login fragment in the container gets the keyboard; any other
				// fragment throws ClassCastException, which is ignored.
				if (numFragment == 0) {
					try {
						Fragment_Iniciar_Sesion f = (Fragment_Iniciar_Sesion) fm.findFragmentById(R.id.fragment_content);
						f.forceKeyboard();
					} catch (java.lang.ClassCastException e) {
					}
				}
			}
		});
		relContent.startAnimation(animShow);
	}

	private void copyDataBaseAgenda() throws IOException {
		// Creates the databases folder on a fresh install, where it may not exist yet.
		File f = new File(DB_PATH);
		if (!f.exists()) {
			f.mkdirs();
		}
		InputStream myInput = getAssets().open(DB_NAME_AGENDA);
		String outFileName = DB_PATH + DB_NAME_OUT_AGENDA;
		OutputStream myOutput = new FileOutputStream(outFileName);
		try {
			// Streams the asset into place; exceptions go to InitTaskCopiarBD, which swallows
			// them.
			IOUtils.copy(myInput, myOutput);
			myOutput.flush();
		} finally {
			myOutput.close();
			myInput.close();
		}
	}

	private void copyDataBase() throws IOException {
		// Same steps as copyDataBaseAgenda for the main database.
		File f = new File(DB_PATH);
		if (!f.exists()) {
			f.mkdirs();
		}
		InputStream myInput = getAssets().open(DB_NAME);
		String outFileName = DB_PATH + DB_NAME_OUT;
		OutputStream myOutput = new FileOutputStream(outFileName);
		try {
			IOUtils.copy(myInput, myOutput);
			myOutput.flush();
		} finally {
			myOutput.close();
			myInput.close();
		}
	}

	/**
	 * Fragment switches use replace without a back stack, so the back key never pops them; back
	 * handling goes through onKeyDown and backPres.
	 */
	public void setFragmentMenuAgendaPrincipal() {
		Fragment newFragment = new Fragment_Agenda_Principal();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void setFragmentInformeResultadosPrincipal(boolean fromInitSesion) {
		Fragment newFragment = new Fragment_InformeResultados_Principal();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
		
		// After a login no menu tap marked the results entry, so it is highlighted here.
		if (fromInitSesion) {
			setAllBlank();
			relInformes.setBackgroundResource(R.drawable.btn_menu_ipad);
			titinformes.setTextColor(Color.argb(255, 0, 51, 102));
			logoInformes.setImageResource(R.drawable.icono_informeresultados_blau);
		}
	}

	private void setFragmentPdfsPrincipal() {
		Fragment newFragment = new Fragment_PDF_Principal();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	private void setFragmentEditarCuentaPrincipal() {
		Fragment newFragment = new Fragment_Editar_Cuenta();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void setFragmentMenuTutorial() {
		Fragment newFragment = new Fragment_Tutorial();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void showFragmentLaboratorioCercano() {
		Fragment newFragment = new Fragment_LaboratorioCercano();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	/**
	 * Wraps the nearby labs, from the cache or the database, in a ListLaboratorios extra for the
	 * separate map activity.
	 */
	private void showActivityLaboratorioCercano() {
		ListLaboratorios list = new ListLaboratorios();
		list.setLlistat(getLabCercanos());
		Intent intent = new Intent(this, Fragment_LaboratorioCercano2.class);
		intent.putExtra("laboratoris", list);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.alphaup, R.anim.alphadown);
	}

	/**
	 * Sets screen to 4 and highlights the tutorial entry, so a later tutorial tap only closes the
	 * menu; the change uses fade animations.
	 */
	public void showFragmentTutorialFirst() {
		screen = 4;
		Fragment newFragment = new Fragment_Tutorial();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			 transaction.setCustomAnimations(R.anim.alphaup,R.anim.alphadown);
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
		
		setAllBlank();

		relTutorial.setBackgroundResource(R.drawable.btn_menu_ipad);

		tittutorial.setTextColor(Color.argb(255, 0, 51, 102));
		logoTutorial.setImageResource(R.drawable.icono_tutorial_blau);
	}

	/**
	 * goingTo selects the screen opened by showFragmentGoingTo once the login succeeds.
	 */
	public void showFragmentInitSession(int goingTo) {
		screen = -1;
		setAllBlank();

		relSesion.setBackgroundResource(R.drawable.btn_menu_ipad);
		titSesion.setTextColor(Color.argb(255, 0, 51, 102));
		logoSesion.setImageResource(R.drawable.icono_sesion_azul);
		
		goingToInitSession = goingTo;
		Fragment newFragment = new Fragment_Iniciar_Sesion();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void returnListLaboratorios() {
		Fragment newFragment = new Fragment_Laboratorios_Principal();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			 transaction.setCustomAnimations(R.anim.alphaup,R.anim.alphadown);
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void returnFragmentInformesPrincipal() {
		Fragment newFragment = new Fragment_InformeResultados_Principal();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			 transaction.setCustomAnimations(R.anim.alphaup,R.anim.alphadown);
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void showFragmentPruebasDestacadas() {
		Fragment newFragment = new Fragment_Pruebas_Principal();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	/**
	 * The list and id are stored before the fragment is created so it can read them through
	 * getters.
	 */
	public void showFragmentDetallePruebas(List<DetailsPruebas> listPruebas,
			int id) {
		listPruebasDetalle = listPruebas;
		idPrueba = id;
		Fragment newFragment = new Fragment_Pruebas_Detalle();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void showFragmentShop() {
		Fragment newFragment = new Fragment_Shop();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void showFragmentLaboratoriosPrincipal() {
		Fragment newFragment = new Fragment_Laboratorios_Principal();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void showFragmentGoingTo() {
		// 3 and 4 both open account editing; 5 and any other value open nothing.
		switch (goingToInitSession) {
		case 0:
			setFragmentMenuAgendaPrincipal();
			break;
		case 1:
			setFragmentInformeResultadosPrincipal(true);
			break;
		case 2:
			setFragmentPdfsPrincipal();
			break;
		case 3:
			setFragmentEditarCuentaPrincipal();
			break;
		case 4:
			setFragmentEditarCuentaPrincipal();
			break;
		case 5:
			break;
		}
	}

	public void loadGraficaActivity(InformePrueba prueba, String peticion) {
		ArrayList<TCDetall> listDetallParcial = new ArrayList<TCDetall>();
		List<TCDetall> listDetallTotal = getTCDetall();
		listDetallParcial = new ArrayList<TCDetall>();
		TCDetall det;
		// Keeps rows whose trimmed code contains the trimmed test code, so code "ABC" matches "
		// ABC12 " and also "XABC"; the chart activity starts only when at least one row matches.
		if (listDetallTotal != null && listDetallTotal.size() > 0) {
			for (int f=0;f<listDetallTotal.size();f++){
				det=listDetallTotal.get(f);
				if (det.getCodigo().trim().contains(prueba.getCodigoIdentifica().trim())){
					listDetallParcial.add(det);
				}
			}
			if (listDetallParcial != null && listDetallParcial.size() > 0){
				Intent intent = new Intent(this, InformeResultados_Grafica.class);			
				intent.putParcelableArrayListExtra("prueba", listDetallParcial);
				intent.putExtra("peticion", peticion);
				intent.putExtra("codigoIdentifica", prueba.getCodigoIdentifica().trim());
				startActivityForResult(intent, 0);
			}	
		}

	}

	public void returnFragmentIniSession() {
		Fragment newFragment = new Fragment_Iniciar_Sesion();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void returnFragmentPruebas() {
		Fragment newFragment = new Fragment_Pruebas_Principal();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void returnFragmentInformesDetalle() {
		Fragment newFragment = new Fragment_InformeResultados_Detalle();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void showFragmentInformesDetalle(EpisodeItem episodeItem) {
		// Stored first so the new fragment can read it through getEpisodeDetall.
		episodeDetall = episodeItem;
		Fragment newFragment = new Fragment_InformeResultados_Detalle();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void showFragmentPruebasShop() {
		Fragment newFragment = new Fragment_Pruebas_Web();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void showFragmentCrearCuenta() {
		screen = -1;
		setAllBlank();

		relSesion.setBackgroundResource(R.drawable.btn_menu_ipad);
		titSesion.setTextColor(Color.argb(255, 0, 51, 102));
		logoSesion.setImageResource(R.drawable.icono_sesion_azul);
		Fragment newFragment = new Fragment_Iniciar_CreateUser();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void setFragmentAgendaEditar() {
		Fragment newFragment = new Fragment_Agenda_Editar();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void showFragmentModificarAgenda(AgendaItem itemMod) {
		// Stored first so the edit fragment can read it through getAgendaModificar.
		itemToMod=itemMod;
		Fragment newFragment = new Fragment_Agenda_Modificar();
		if (newFragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.fragment_content, newFragment);
			transaction.commit();
		}
	}

	public void showWeb(String url) {
		// Failures such as no app able to open the address are swallowed.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	public void showCondicionesDeUso(){
		try {
			String url = "http://www.labs-company.example/aviso-legal.html";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	public void showFragmentDetalleLaboratorio(
			List<DetailsLocation> listLocation) {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		// Needs Play services; the list is stored and also passed as an extra to the detail
		// activity, which is what gets shown.
		if (resultCode == ConnectionResult.SUCCESS) {
			listLocationLaboratorio = listLocation;
			Fragment newFragment = new Fragment_Laboratorios_Detalle();
			if (newFragment != null) {
				ListLaboratorios list = new ListLaboratorios();
				list.setLlistat(listLocationLaboratorio);
				Intent intent = new Intent(this,
						Fragment_Laboratorio_Detalle2.class);
				intent.putExtra("laboratoris", list);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.alphaup, R.anim.alphadown);
			}
		} else {
			callAlert(getString(R.string.echevarne_mapa_notservices));
		}
	}

	@SuppressLint("NewApi")
	public void callAlert(String message) {
		try{
			// Any progress dialog is closed and controls re-enabled first so the alert is not left
			// behind it; the alert can only be closed with its single button.
			closeProcesando();
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setCancelable(false);
			adb.setMessage(message);
			adb.setPositiveButton(getString(R.string.echevarne_aceptar_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			adb.show();
		}
		catch(Exception e){

		}
	}

	public void callProcesando() {
		// Disables both content and header until closeProcesando; the dialog is indeterminate and
		// cannot be dismissed by the user.
		procesando = true;
		utils.disableEnableControls(false, relContent);
		utils.disableEnableControls(false, relHeather);
		mProgressDialog = ProgressDialog.show(context,
				context.getString(R.string.echevarne_esperar),
				context.getString(R.string.echevarne_procesando), true);
	}

	public void callObteniendoDatos() {
		// Same as callProcesando with a different message.
		procesando = true;
		utils.disableEnableControls(false, relContent);
		utils.disableEnableControls(false, relHeather);
		mProgressDialog = ProgressDialog.show(context,
				context.getString(R.string.echevarne_esperar),
				context.getString(R.string.echevarne_obteniendodatos), true);
	}

	public void closeProcesando() {
		procesando = false;
		utils.disableEnableControls(true, relContent);
		utils.disableEnableControls(true, relHeather);
		// Dismiss on a never-created dialog throws; it is caught and logged.
		try {
			mProgressDialog.dismiss();
		} catch (Exception e) {
			Log.v("Paralel","closeProcesando Exception");
		}

	}

	public int setAlarmaAgenda(String fecha, String texto, int tipo) {
		// Expects "dd/MM/yyyy HH:mm"; an unparsable value leaves dataVisita at the current time.
		SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.getDefault());
		Date dataVisita=new Date();
		try {
			dataVisita = formateador.parse(fecha);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar calendarVisita = Calendar.getInstance(Locale.getDefault());
		calendarVisita.setTime(dataVisita);
		// tipo 1 to 5 moves the alarm 5, 15 or 30 minutes, or 1 or 2 hours, before the visit; any
		// other value fires at the visit time. A 10:00 visit with tipo 3 fires at 09:30.
		switch (tipo) {
		case 1:
			calendarVisita.add(Calendar.MINUTE, -5);
			break;

		case 2:
			calendarVisita.add(Calendar.MINUTE, -15);
			break;

		case 3:
			calendarVisita.add(Calendar.MINUTE, -30);
			break;

		case 4:
			calendarVisita.add(Calendar.HOUR, -1);
			break;

		case 5:
			calendarVisita.add(Calendar.HOUR, -2);
			break;

		default:
			break;
		}

		AlarmaItem alarm = new AlarmaItem();
		alarm.setDoctor(texto);
		// The low 28 bits of the clock make a non-negative request code; it is returned so the
		// caller can keep it and cancel later.
		int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
		Intent myIntent = new Intent(this, MyReceiverAlarm.class);
		myIntent.putExtra("Alarm", alarm);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,	iUniqueId, myIntent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC fires at wall-clock time but does not wake a sleeping device.
		alarmManager.set(AlarmManager.RTC, calendarVisita.getTimeInMillis(), pendingIntent);
		return iUniqueId;
	}

	public void cancelAlarma(AgendaItem item) {
		try {
			// A bare intent to the same receiver with the stored request code matches the one set
			// earlier, since extras do not take part in PendingIntent matching.
			Intent myIntent = new Intent(context, MyReceiverAlarm.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, item.getIdAlarma(), myIntent, 0);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		} catch (Exception e) {
		}
	}

	private void backPres() {
			// Only edit and detail screens forward back to their fragment's pressBack; other
			// screens ignore it, and a ClassCastException from a different fragment is swallowed.
			switch (numFragment) {
			case 0:
				break;

			case 1:
				break;

			case 2:
				try {
					Fragment_Agenda_Editar f = (Fragment_Agenda_Editar) fm.findFragmentById(R.id.fragment_content);
					f.pressBack();
				} catch (java.lang.ClassCastException e) {
				}
				break;

			case 3:
				break;

			case 4:
				try {
					Fragment_Iniciar_CreateUser f = (Fragment_Iniciar_CreateUser) fm.findFragmentById(R.id.fragment_content);
					f.pressBack();
				} catch (java.lang.ClassCastException e) {
				}
				break;

			case 5:
				try {
					Fragment_Agenda_Modificar f = (Fragment_Agenda_Modificar) fm.findFragmentById(R.id.fragment_content);
					f.pressBack();
				} catch (java.lang.ClassCastException e) {
				}
				break;

			case 6:
				break;

			case 7:
				break;

			case 8:
				break;

			case 9:
				try {
					Fragment_Laboratorios_Detalle f = (Fragment_Laboratorios_Detalle) fm.findFragmentById(R.id.fragment_content);
					f.pressBack();	
				} catch (java.lang.ClassCastException e) {
				}
				break;

			case 10:
				break;

			case 11:
				break;

			case 12:
				try {
					Fragment_Pruebas_Detalle f = (Fragment_Pruebas_Detalle) fm.findFragmentById(R.id.fragment_content);
					f.pressBack();
				} catch (java.lang.ClassCastException e) {
				}
				break;

			case 13:
				try {
					Fragment_Pruebas_Web f = (Fragment_Pruebas_Web) fm.findFragmentById(R.id.fragment_content);
					f.pressBack();
				} catch (java.lang.ClassCastException e) {
				}
				break;

			case 16:
				try {
					Fragment_InformeResultados_Detalle f = (Fragment_InformeResultados_Detalle) fm.findFragmentById(R.id.fragment_content);
					f.pressBack();
				} catch (java.lang.ClassCastException e) {
				}
				break;
			}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, not only back, returns true, so the system default back action never runs
		// here.
		boolean consumed = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// A second back press within 300 ms asks to exit the app
			if (backtwice) {
				backtwice = false;
				AlertDialog.Builder adb = new AlertDialog.Builder(context);
				adb.setCancelable(false);
				adb.setMessage(getString(R.string.echevarne_salir));
				adb.setPositiveButton(getString(R.string.echevarne_aceptar_button), new DialogInterface.OnClickListener() {

					@SuppressLint("NewApi")
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Downloads stop before any save or finish.
						if (downloadTask != null) {
							downloadTask.cancelTask();
						}

						// Before the initial load ends, confirming only cancels the download; when
						// a TC insert is running, saving goes to a background task that finishes
						// the activity itself, otherwise finish lets onDestroy save.
						if (finishLoadInitialData) {
							
							if (uploadingTCDetalls){
								savingFinishData=true;
			            		saveData = new InitTaskSaveData();        		
			            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {saveData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context); }     		
			            		else {saveData.execute(context); }  								
							}
							else{
								finish();
							}


						}

						dialog.dismiss();

					}
				});

				adb.setNegativeButton(getString(R.string.echevarne_cancelar_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				adb.show();
				return consumed;
			} else {
				// The first press arms the double-press window; the runnable clears it 300 ms
				// later and then runs the screen's back action.
				backtwice = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						backtwice = false;
						backPres();
					}
				}, 300);
			}
		}
		return true;
	}

	public void changeConfigurationIdioma(int id,boolean resources) {
		// Sets the JVM default locale and the base context's resources, then stores the code read
		// by onCreate on the next start.
		if (id == 0) {
			idioma = 0;

			// Spanish
			Locale locale = new Locale("es", "ES");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

			SharedPreferences.Editor editor = prefsEchevarne.edit();
			editor.putString("Idioma", "CAS");
			editor.commit();

		} else {
			idioma = 1;

			// Catalan
			Locale locale = new Locale("ca", "ES");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;

			SharedPreferences.Editor editor = prefsEchevarne.edit();
			editor.putString("Idioma", "CT");
			editor.commit();

			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		}
		
		// Pass true only once controlMenu has run, because reloadMenuText needs the menu views and
		// logos.
		if (resources){
			reloadMenuText();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int currentOrientation = getResources().getConfiguration().orientation;
	}

	void keepScreenOn() {
		// keepScreenOn and stopKeepingScreenOn must be paired; the flag lasts until cleared or the
		// window goes away.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	void stopKeepingScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void enviarMailPdf(EpisodeItem pdfItem) {
		String pdfPath;
		try {

			pdfPath = getFilesDir().getAbsolutePath() + "/Echevarne/PDFs";
			// The PDF is looked up as "<peticion>.pdf" in the same folder deleteAllPdfs empties;
			// nothing happens when it is missing.
			String file = pdfItem.getPeticion() + ".pdf";
			File f1 = new File(pdfPath, file);
			if (f1.exists()) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Pdf Informe");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				// The file is shared through PdfProvider's uri with a read grant.
				intent.putExtra(android.content.Intent.EXTRA_STREAM, PdfProvider.getUri(f1));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
			}
		} catch (Exception e) {
		}
	}

	public void informFiLoadRecursos() {
		boolean userDesab = prefsEchevarne.getBoolean("userDesabilitat", false);

	}

	public void callActualitzarApp() {
		try {
			// The session is closed before the dialog, so the user is already logged out whatever
			// is chosen.
			closeProcesando();
			closeSession();
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setCancelable(false);
			adb.setMessage(getString(R.string.echevarne_errores_codi90));
			adb.setPositiveButton(getString(R.string.echevarne_aceptar_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Without a connection only an alert is shown and the activity stays open;
					// with one, the store page opens and the activity finishes.
					if (utils.getConnexio(context)) {
						try {
							Intent viewIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.brilazo.echevarne&hl=es"));
							// Opens the app page in Google Play
							startActivity(viewIntent);
							finish();
						} catch (Exception e) {
						}
					} else {
						callAlert(getString(R.string.echevarne_noconexion));
					}
				}
			});
			adb.show();
		} catch (Exception e) {
		}
	}

	public void usuarioInexistente() {
		// The alert is created first; closeSession then resets state and closes the menu while it
		// stays on screen.
		callAlert(getString(R.string.echevarne_errores_errorusuari));
		closeSession();
	}

	public void contrasenyaErronea() {
		callAlert(getString(R.string.echevarne_errores_errorpassword));
		closeSession();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("PullRefresh", "onActivityResult");
		// Only rows returned while the results detail (16) is shown are kept; they are appended to
		// the cache, not replacing it, and mark the data as changed.
		if (numFragment == 16) {
			Log.v("PullRefresh", "numFragment==16");
			if (resultCode == RESULT_OK) {
				Log.v("PullRefresh", "resultCode == RESULT_OK");
				Bundle extras = data.getExtras();
				// get the result that you want
				if (extras != null) {
					Log.v("PullRefresh", "extras !=null");
					ArrayList<TCDetall> detallRebut = extras.getParcelableArrayList("prueba");
					if (detallRebut != null && detallRebut.size() > 0) {
						changeTCDetallBD=true;
						listTCDetallBD.addAll(detallRebut);
						Log.v("PullRefresh", "Afegim nous resultats al llistat de detalls=");		
					}
				}
			}
		}

	}
	
	public void setProgressBarVisible(boolean visible){
		if (visible){
			progressGeneral.setVisibility(View.VISIBLE);
		}
		else{
			progressGeneral.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean necessitoGrafica(){
		// Checks the cache only, without the database fallback that getTCDetall uses.
		return listTCDetallBD==null || listTCDetallBD.size()==0;
	}


	/**
	 * Copies both databases off the main thread on first run, then opens them and starts the
	 * downloader, which onCreate skipped because no file existed.
	 */
	protected class InitTaskCopiarBD extends AsyncTask<Context, String, String> {
	    ProgressDialog progresCopy;
	    @Override
	    protected void onPreExecute (){     	
	    	super.onPreExecute();  
			progresCopy = ProgressDialog.show(context,
					context.getString(R.string.echevarne_esperar),
					context.getString(R.string.echevarne_copiantbd), true);    	
	    }   

	    @Override
	    protected String doInBackground(Context... params) {

	    	try {
	    		// The main database is copied before the agenda one; an IOException from either is
	    		// swallowed, so onPostExecute still opens the databases.
	    		copyDataBase();
	    		copyDataBaseAgenda();
	    	} catch (IOException e) {        		
	    	}

	    	return "completo";     
	    }  

	    @Override 
	    protected void onPostExecute(String unused) {  
	    	progresCopy.dismiss();  	    	

	    	database = new Database(context);
	    	dAgenda = new DatabaseAgenda(context);
	    	
	    	// Same three session cases as onCreate, now that database is set.
	    	if (prefsEchevarne.getBoolean("sessionIniciada", false)) {
				sessioIniciada=true;
				Gson gson = new Gson();
				String json = getPrefs().getString("Usuari", "");
				if (!TextUtils.isEmpty(json)) {
					usuario = gson.fromJson(json, UsuariItem.class);
						downloadTask = new ConnexionsParaleles();
						downloadTask.startDownloadContent(MainActivity.this, usuario, context,
								database,true);
				} else {
						downloadTask = new ConnexionsParaleles();
						downloadTask.startDownloadContent(MainActivity.this, usuario, context,
								database,false);
				}
			}
			else {
					downloadTask = new ConnexionsParaleles();
					downloadTask.startDownloadContent(MainActivity.this, usuario, context,
							database,false);				
					sessioIniciada=false;
			}

	    }
	}

	/**
	 * Fills the caches off the main thread and then marks the initial load finished on the UI
	 * thread.
	 */
	protected class InitTaskLoadData extends AsyncTask<Context, Integer, String> {

		@Override
		protected void onPreExecute (){     	
			super.onPreExecute();   	
		}   

		@Override
		protected String doInBackground(Context... params) {
			loadData();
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
			Log.v("LoadData", "LoadData onPostExecute");
			// Allows the exit dialog to finish the activity.
			finishLoadInitialData=true;


		}
	}

	 /**
	  * Only set by the exit dialog when a TC insert is in progress.
	  */
	 protected InitTaskSaveData saveData;  
	
	 /**
	  * Saves the caches on a worker behind a progress dialog, then finishes the activity;
	  * savingFinishData is set before it runs so onDestroy skips a second save.
	  */
	 protected class InitTaskSaveData extends AsyncTask<Context, Integer, String> {

			@Override
			protected void onPreExecute (){  
				mProgressDialog = ProgressDialog.show(context, context.getString(R.string.echevarne_esperar), context.getString(R.string.echevarne_guardandodatos), true);
				super.onPreExecute();   	
			}   

			@Override
			protected String doInBackground(Context... params) {
				// Waits inside saveAllInDB until the running TC insert ends.
				saveAllInDB();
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
				mProgressDialog.dismiss();
				finish();
			}
		}

}
