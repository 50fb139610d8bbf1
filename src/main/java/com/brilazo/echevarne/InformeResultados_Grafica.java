/*
 * Shows one test's results as a line chart with a table below it, from entries passed in the
 * launching intent. onCreate sorts the entries by comparison date, keeps at most the ten most
 * recent, and reads the range of the newest entry. It then waits for the chart container to be
 * measured before gestioGrafica computes the axis labels, the band for the range, the point pixels
 * and the table rows, and passes the list to the chart view. In portrait, pull-to-refresh starts
 * GetDataTask, which fetches entries from a SOAP service and stores new ones in the database. The
 * task also merges entries that match pruebaCodigo, rebuilds listDetallToPaint, and redraws on the
 * UI thread in the same getValores then gestioGrafica order. Back returns the downloaded entries
 * to the caller.
 */
package com.brilazo.echevarne;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.brilazo.customrefreshlayout.CustomSwipeRefreshLayout;
import com.brilazo.db.Database;
import com.brilazo.pack.SoapManager;
import com.brilazo.pack.TCDetall;
import com.brilazo.pack.UsuariItem;
import com.brilazo.parsers.HandlerEpisodesDetallsParser;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class InformeResultados_Grafica  extends Activity {
	
	private static String[] suffix = new String[]{"", "K", "M", "B", "T"};
    private static int MAX_LENGTH = 4;

	
	/**
	 * Every entry received from the intent, kept sorted by comparison date; the refresh task
	 * appends downloaded entries whose code matches.
	 */
	ArrayList<TCDetall> listDetall = new ArrayList<TCDetall>();
	/**
	 * The plotted subset of at most ten entries, each with its min/max range already parsed;
	 * gestioPunts or setYFixedZero writes each entry's xReal/yReal, which the touch hit test and
	 * the info box read later.
	 */
	List<TCDetall> listDetallToPaint = new ArrayList<TCDetall>();
	/**
	 * Downloaded entries that were not yet in the database; this list grows across refreshes in
	 * the same screen and is what Back returns.
	 */
	ArrayList<TCDetall> listDetallDownload = new ArrayList<TCDetall>();
	ImageView fondoBlau;
	/**
	 * Values of the top and bottom axis labels, set by getGraficaMarges; minValor ends up six
	 * intervals below maxValor.
	 */
	float maxValor=0;
	float minValor=0;
	/**
	 * Limits of the newest plotted entry's range, set by getValores; interval is the value step
	 * between two adjacent axis labels.
	 */
	float topValor=0;
	float bottomValor=0;
	float interval=0;
	/**
	 * Measured size of the relgrafica2 container; the value stays 0 until the global layout pass,
	 * and every pixel calculation scales from it.
	 */
	int heightGrafica=0;
	int widthGrafica=0;
	int topGrafica=0;
	String titulo ="";
	GraficaView grafica;
	/**
	 * Added to the info box's left margin in portrait (offsetVertical) or landscape
	 * (offsetHorizontal), and chosen per screen density in onCreate.
	 */
	int offsetVertical=17;
	int offsetHorizontal=17;
	private boolean isxxhdpi = false;
	private boolean isxhdpi = false;
	private boolean ishdpi = false;
	private boolean ismdpi = false;
	private boolean isldpi = false;
	private boolean orientationPortrait=true;
	/**
	 * True when the newest entry's range is "-" or a dash range that does not split into two
	 * parts; the chart is then drawn flat at mid height with zero labels.
	 */
	private boolean noValors=false;
	/**
	 * True for a ">x" range; the top of the range then becomes the largest plotted value instead
	 * of a parsed number.
	 */
	private boolean isMajor=false;
	/**
	 * Left margin applied to relgrafica in landscape only.
	 */
	int leftMarginGraficaHorizontal=100;
	RelativeLayout relGraficaHorizontal;
	RelativeLayout relGeneral;
	RelativeLayout relinfo;
	LinearLayout layoutInflate;
	
	protected GetDataTask soapTaskManual;
	private Context context;
	/**
	 * Set by onDestroy, Back and task cancellation; the progress poller and every loop in the
	 * background work check it to stop early.
	 */
	private boolean cancelTask=false;
    private boolean errorConection=false;
	/**
	 * hiHaCanvis is set when a download contained entries missing from the database;
	 * refrescarGrafica is set when one of those matched pruebaCodigo and was added to listDetall.
	 */
	private boolean hiHaCanvis=false;
	private boolean refrescarGrafica=false;
	private Database database;
	SharedPreferences prefsEchevarne;
	CustomSwipeRefreshLayout swipeView;

	ProgressBar progressGeneral;
	UsuariItem usuario;
	private Typeface tipoNormal;
	private Typeface tipoBoldNeto;
	private Typeface tipoBold;
	
	
	/**
	 * Code of the test shown; downloaded entries whose trimmed code contains it are merged into
	 * the chart.
	 */
	String pruebaCodigo ="";
	
	/**
	 * True while a pull-to-refresh load runs, so the progress poller leaves the bar visible.
	 */
	private boolean isLoadingGrafica=false;
    

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.informe_grafica);
        context= this;
        database = new Database(context);
        // The same preferences hold the logged-in user as JSON under "Usuari" and the
        // "ErrorGrafica" and "userDesabilitat" flags written by the refresh task.
        prefsEchevarne = getSharedPreferences("MisPreferenciasEchevarne", Context.MODE_PRIVATE);
        keepScreenOn();
        // Must run before the layout setup below, because orientationPortrait decides whether
        // pull-to-refresh is wired and which margins and offsets apply.
        getOrientation();
        
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			// getParcelableArrayList returns null when the extra is absent, which the size check
			// further down handles.
			listDetall = extras.getParcelableArrayList("prueba");  
			titulo  = extras.getString("peticion");
			pruebaCodigo  = extras.getString("codigoIdentifica");
			
		}
		
		//Analytics
		try {
			  Tracker easyTracker = EasyTracker.getInstance(this);
			    
			  easyTracker.set("&cd", "Grafica");
			  
			  easyTracker.send(MapBuilder.createAppView().build());		   
		}catch (Exception e) {}

        
		Gson gson = new Gson();
		String json = prefsEchevarne.getString("Usuari", "");
		// With no stored user, usuario stays null, and loadDetallsEpisodes reads it when a refresh
		// runs.
		if (!TextUtils.isEmpty(json)){
			usuario = gson.fromJson(json, UsuariItem.class);
		}
    	
		
		
    	DisplayMetrics metrics = new DisplayMetrics();    
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Exactly one density flag is set. An unlisted density is treated as high but keeps the
        // field defaults, for example offsets 17/17 and a landscape margin of 100 instead of
        // 17/-12 and 70.
        switch(metrics.densityDpi){    
		case DisplayMetrics.DENSITY_XXHIGH :
			isxxhdpi=true;
			offsetVertical=40;
			offsetHorizontal=-25;
			leftMarginGraficaHorizontal=300;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			isxhdpi=true;
			offsetVertical=25;
			offsetHorizontal=-15;
			leftMarginGraficaHorizontal=205;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			ishdpi=true;
			offsetVertical=17;
			offsetHorizontal=-12;
			leftMarginGraficaHorizontal=70;
			break;            
		case DisplayMetrics.DENSITY_MEDIUM:
			ismdpi=true;
			offsetVertical=12;
			offsetHorizontal=-8;
			leftMarginGraficaHorizontal=20;
			break;        
		case DisplayMetrics.DENSITY_LOW :
			isldpi=true;
			offsetVertical=10;
			offsetHorizontal=-7;
			leftMarginGraficaHorizontal=6;
			break;
		default:
			ishdpi=true;
			break;               
		}
		        
        
	    // Everything that builds the chart and its listeners is inside this check, so an empty or
	    // missing list leaves the bare layout.
	    if (listDetall != null && listDetall.size()>0) {
	    	
	    	// Ascending by comparison date, so the newest entries are at the end and getLast10
	    	// takes them from there.
	    	Collections.sort(listDetall, new CustomComparator());
	    	
	    	// For example, 14 entries give listDetallToPaint the entries at indices 4 to 13; 10 or
	    	// fewer are all kept.
	    	if (listDetall.size()>10) {
	    		listDetallToPaint = getLast10(listDetall);
	    	}else {
	    		for (TCDetall detall : listDetall) {
	    			listDetallToPaint.add(especificateRangs(detall));
				}
	    	}

	    	// progressGeneral and swipeView are only assigned on this branch, which is the only
	    	// one that can start GetDataTask.
	    	if (orientationPortrait) {
		    	progressGeneral = (ProgressBar) findViewById(R.id.progresstotal);
		    	
		    	try {
			    	// The bar is shown only while the shared counter is positive, but the poller
			    	// is started in either case.
			    	if (ProgressBarGeneral.visible>0) {
			    		progressGeneral.setVisibility(View.VISIBLE);
			    	}
		    		startRefreshProgress();
		    	}catch (Exception e) {}

		    	
		    	swipeView = (CustomSwipeRefreshLayout) findViewById(R.id.swipe_container);
		    	swipeView.setRefreshMode(2);
		    	swipeView.enableTopProgressBar(true);
		    	swipeView.enableTopRefreshingHead(false);
		    	swipeView.setmReturnToOriginalTimeout(200);
		    	swipeView.setmRefreshCompleteTimeout(100);
		    	swipeView.setProgressBarColor(0xFF025489,0xFFDBDBDB,0xFF025489,0xFFDBDBDB);
			    // The refresh runs on the thread-pool executor from Honeycomb on, so it does not
			    // queue behind other AsyncTasks; older versions use execute.
			    swipeView.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() {
			        @SuppressLint("NewApi") @Override
			        public void onRefresh() {
			        	isLoadingGrafica=true;
						soapTaskManual = new GetDataTask();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
							soapTaskManual.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else 
							soapTaskManual.execute();
			        }
			    });
	    	}
	    	
		    
	    	relGraficaHorizontal = (RelativeLayout) findViewById(R.id.relgrafica);
	    	layoutInflate = (LinearLayout) findViewById(R.id.layoutinflater);
	    	
	    	// The three typefaces must be loaded before getValores and gestioGrafica, because the
	    	// label and row setters read tipoNormal.
	    	tipoNormal= Typeface.createFromAsset(getAssets(),"fonts/Helvetica.ttf");    

			tipoBoldNeto= Typeface.createFromAsset(getAssets(),"fonts/NETTOOTB.TTF");    
	    	tipoBold= Typeface.createFromAsset(getAssets(),"fonts/Helvetica-Bold.ttf");    


			TextView titAct = (TextView) findViewById(R.id.tituloact);
			titAct.setTypeface(tipoBoldNeto);
			titAct.setText(titulo);

			TextView textGirar = (TextView) findViewById(R.id.titgirar);
			textGirar.setTypeface(tipoNormal);
			

			TextView tituloinforme = (TextView) findViewById(R.id.nominforme);
			tituloinforme.setTypeface(tipoBold);
			// After sorting this is the oldest entry's name.
			tituloinforme.setText(listDetall.get(0).getNombre());
	    	

			TextView tit1 = (TextView) findViewById(R.id.tit1);
			TextView tit2 = (TextView) findViewById(R.id.tit2);
			TextView tit3 = (TextView) findViewById(R.id.tit3);
			tit1.setTypeface(tipoNormal);
			tit2.setTypeface(tipoNormal);
			tit3.setTypeface(tipoNormal);
			
			// Sets bottomValor, topValor, noValors and isMajor from the newest plotted entry, and
			// must precede the first gestioGrafica.
			getValores();
			
			grafica = (GraficaView) findViewById(R.id.grafica);
			grafica.setOrientationPortrait(orientationPortrait);
			if (isldpi){
				grafica.setIsldpi(true);
			}else if (ismdpi) {
				grafica.setIsmdpi(true);
			} else if (ishdpi) {
				grafica.setIshdpi(true);
			}else if (isxhdpi) {
				grafica.setIsxhdpi(true);
			} else if (isxxhdpi) {
				grafica.setIsxxhdpi(true);
			} 
			fondoBlau = (ImageView) findViewById(R.id.fondoazul); 
			
			
			
			relGeneral = (RelativeLayout) findViewById(R.id.relgeneral);
			relinfo = (RelativeLayout) findViewById(R.id.relinfo);
			final RelativeLayout relGrafica2 = (RelativeLayout) findViewById(R.id.relgrafica2);
			final ViewTreeObserver vto = relGeneral.getViewTreeObserver(); 
			// The container has zero height until it is laid out, so drawing waits for the first
			// pass with a real height. It then runs gestioGrafica once and unregisters itself,
			// using the removal method that exists on the running API level.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@SuppressLint("NewApi") @Override 
			public void onGlobalLayout() {
			  heightGrafica = relGrafica2.getHeight();
			  widthGrafica = relGrafica2.getWidth();

			  
			  if (heightGrafica!=0){
				  gestioGrafica();
				  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
					  relGeneral.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
				  else 
					  relGeneral.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
				  
			  }
			} 

			}); 
			
			grafica.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result=false;
					switch (event.getAction()){

					case MotionEvent.ACTION_MOVE:
						relinfo.setVisibility(View.INVISIBLE);
						break; 
					case MotionEvent.ACTION_DOWN:
						relinfo.setVisibility(View.INVISIBLE);
						checkElementClicat(event.getX(),event.getY());

						break; 
					case MotionEvent.ACTION_UP:
						result = true; 
						break; 
					default:
						result = true;
						break;

					}

					return result;
				}
			});
			
			
			// Both close buttons do the same thing: they hide the info box and clear every point's
			// shown flag.
			Button btnCloseGrafica = (Button) findViewById(R.id.btn_close_grafica);
			btnCloseGrafica.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.v("CloseGrafica", "Close");
					closeAllGrafica();
					
				}
			});
			
			

			Button btnCloseGrafica2 = (Button) findViewById(R.id.btn_close_grafica2);
			btnCloseGrafica2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.v("CloseGrafica", "Close");
					closeAllGrafica();
					
				}
			});
			
			
	    }
	}
	
	/**
	 * Polls every 5 seconds while the shared progress counter is positive, until the screen is left
	 * (cancelTask). The bar is hidden once the counter reaches zero, unless a pull-to-refresh load
	 * still owns it.
	 */
	private void startRefreshProgress() {
		Log.v("ProgressBarGeneral", "startRefreshProgress");
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (ProgressBarGeneral.visible<=0) {
						Log.v("ProgressBarGeneral", "ProgressBarGeneral.visible<=0");
						if (!isLoadingGrafica){
							ProgressBar progress = (ProgressBar) findViewById(R.id.progresstotal);
							progress.setVisibility(View.INVISIBLE);
						}
					} else if (!cancelTask) {
						// Each pass posts a new 5-second check, and any exception, such as a view
						// that is no longer found, ends the chain silently.
						startRefreshProgress();
					}
				}catch (Exception e) {}
			}
		}, 5000);
	}
	
	
	/**
	 * Clearing every flag means the next tap on any point opens its box instead of toggling it
	 * shut.
	 */
	private void closeAllGrafica(){
		relinfo.setVisibility(View.INVISIBLE);
		for (TCDetall detall : listDetallToPaint) {
			detall.setVisibleDetall(false);
		}
		
	}


	/**
	 * Callers pass at least eleven entries, so the start index is not negative. Range parsing
	 * mutates and returns the same entry objects, so listDetall and the result share them.
	 */
	private List<TCDetall> getLast10(List<TCDetall> list){
		
		List<TCDetall> listDetallLocal = new ArrayList<TCDetall>();
		for (int i = list.size()-10; i  < list.size(); i++) {
			listDetallLocal.add(especificateRangs(list.get(i)));
		}
		
		return listDetallLocal;
		
	}
	

	/**
	 * A square display counts as portrait.
	 */
	public void getOrientation() {
	    if (getResources().getDisplayMetrics().widthPixels
	            > getResources().getDisplayMetrics().heightPixels) {
	        orientationPortrait=false;
	    } else {
	    	orientationPortrait=true;
	    }
	}
	

	private void generateMoreValues() {
		
		int i;
		
		for(i=0;i<15;i++){
			
			TCDetall item = new TCDetall();
			item.setRangos(listDetall.get(listDetall.size()-1).getRangos());
			item.setValor(""+getRandom((int)bottomValor-10, (int)topValor+10));
			item.setFecha(listDetall.get(listDetall.size()-1).getFecha());
			item.setFechaCompare(listDetall.get(listDetall.size()-1).getFechaCompare());
			item.setUnidades(listDetall.get(listDetall.size()-1).getUnidades());
			
			listDetall.add(item);
			
		}
		
	}
	
	/**
	 * The bounds are inclusive; for example, min 5 and max 7 gives nextInt(3) + 5, which is 5, 6
	 * or 7.
	 */
	public int getRandom(int min, int max) {
	    Random rand = new Random();
	    return rand.nextInt((max - min) + 1) + min;
	}
	
	
	
	
	/**
	 * Stores a numeric min/max on the entry from its range text. "30-90" gives 30 and 90, "<1.68"
	 * gives 0 and 1.68, ">44" gives 44 and Float.MAX_VALUE, and "-" gives 0 and 0. A dash range
	 * that splits into other than two parts (such as "-5-10") also gives 0 and 0. A plain "51.5"
	 * matches no branch and leaves the entry's stored values as they were. A non-numeric part
	 * makes Float.parseFloat throw, and nothing here catches it.
	 */
	private TCDetall especificateRangs(TCDetall element) {
		
		String range= element.getRangos();
		
//		30-90  ó  -  ó  <1.68  ó  >44  ú  >250.0 ó 51.5
		
		if (range.trim().compareTo("-")!=0)
			{
			if (range.contains("-")){
				

				String[] rangos = range.split("\\-");
				if (rangos!=null && rangos.length==2) {
					element.setMinValueRang(Float.parseFloat(rangos[0]));
					element.setMaxValueRang(Float.parseFloat(rangos[1]));
				}else {
					element.setMinValueRang(0);
					element.setMaxValueRang(0);
				}
			}else if (range.contains("<")) {
				
				range = range.replace("<", "");
				element.setMinValueRang(0);
				element.setMaxValueRang(Float.parseFloat(range));
				
			}else if (range.contains(">")) {
				element.setMinValueRang(Float.parseFloat(range.replace(">", "")));
				element.setMaxValueRang(Float.MAX_VALUE);
				
			}
			
		}else {
			element.setMinValueRang(0);
			element.setMaxValueRang(0);
		}
		
		return element;
		
	}
	
	
	
	/**
	 * Uses the same range grammar as especificateRangs, but only on the newest plotted entry, and
	 * writes to the activity fields. For ">x", the top is the largest plotted value. A plain
	 * number matches no branch, so bottomValor and topValor keep their earlier values and noValors
	 * stays false.
	 */
	private void getValores(){
		
		String range= listDetallToPaint.get(listDetallToPaint.size()-1).getRangos();
		noValors=false;
		isMajor=false;
		
//		30-90  ó  -  ó  <1.68  ó  >44  ú  >250.0 ó 51.5
		
		if (range.trim().compareTo("-")!=0)
			{
			if (range.contains("-")){
				

				String[] rangos = range.split("\\-");
				if (rangos!=null && rangos.length==2) {
					bottomValor = Float.parseFloat(rangos[0]);
					topValor =  Float.parseFloat(rangos[1]);
				}else {
					bottomValor = 0;
					topValor =  0;
					noValors=true;
				}
			}else if (range.contains("<")) {
				
				range = range.replace("<", "");
				bottomValor = 0;
				topValor =  Float.parseFloat(range);
				
			}else if (range.contains(">")) {
				bottomValor = Float.parseFloat(range.replace(">", ""));
				topValor =  getMaxValue(listDetallToPaint);
				isMajor=true;
				
			}
			
		}else {
			bottomValor = 0;
			topValor = 0;
			noValors=true;
		}
		
	}
	
	/**
	 * The loop reads listDetallToPaint, which is also what the only caller passes. Unparseable
	 * values are skipped, and the result starts at 0, so all-negative values give 0.
	 */
	private float getMaxValue(List<TCDetall> list) {
		
		float maxValue=0;
		
		for (TCDetall detall : listDetallToPaint) {
			try {
				if (maxValue<Float.parseFloat(detall.getValor())) {
					maxValue= Float.parseFloat(detall.getValor());
				}
			} catch (Exception e) {}
			
		}
		
		return maxValue;
	}
	
	
	/**
	 * Hit-tests a square around each point: ±20 px on low and medium density, ±30 px otherwise.
	 * The first match in list order wins. Tapping the open point closes it and tapping another
	 * opens that one; either way all other points are cleared. A miss hides the box and clears
	 * every point.
	 */
	private boolean checkElementClicat(float x,float y){
		
		
		boolean trobat=false;
		TCDetall item=null;
		
		for (TCDetall detall : listDetallToPaint) {
			
			if (isldpi || ismdpi) {
				if ((detall.getxReal()-20)<x && (detall.getxReal()+20)>x && (detall.getyReal()-20)<y && (detall.getyReal()+20)>y){
					trobat=true;
					item=detall;
					break;
				}
				
			}else {
				if ((detall.getxReal()-30)<x && (detall.getxReal()+30)>x && (detall.getyReal()-30)<y && (detall.getyReal()+30)>y){
					trobat=true;
					item=detall;
					break;
				}
			}
			
		}
		
		
		if (trobat){
			if (!item.isVisibleDetall()) {
				showResultado(item);
			}else {
				item.setVisibleDetall(false);
				relinfo.setVisibility(View.INVISIBLE);
			}

			for (TCDetall detall : listDetallToPaint) {
				if (detall!=item) {
					detall.setVisibleDetall(false);
				}
			}
		}else {
			
			relinfo.setVisibility(View.INVISIBLE);
			
			for (TCDetall detall : listDetallToPaint) {
				detall.setVisibleDetall(false);
			}
			
		}
		
		return trobat;
		
	}
		
	
	/**
	 * Order matters. getGraficaMarges sets maxValor, minValor and interval, which
	 * posicionarFondoBlau and gestioPunts then use to place the band and the points. With no
	 * range, labels read zero and points sit at mid height. The view gets the list and range only
	 * after the positions are written.
	 */
	private void gestioGrafica() {
		
		
		Log.v("PullRefresh", "pullRefreshComplet gestioGrafica");
		
		if (!noValors) {
			getGraficaMarges();
			posicionarFondoBlau();
		}else {
			setGraficaZero();
			setYFixedZero();
		}
		
		
		//LinearLayout dinamic
		omplirLayouts();
		
		
		if (orientationPortrait) {
			grafica.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightGrafica));
		}else {
			grafica.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,heightGrafica));
			
			// Only landscape shifts the chart container; both orientations give the chart the
			// measured height.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relGraficaHorizontal.getLayoutParams();
			params.setMargins(leftMarginGraficaHorizontal, params.topMargin, params.rightMargin,params.bottomMargin); 
			relGraficaHorizontal.setLayoutParams(params);
			
			
			
		}
		grafica.setListDetall(listDetallToPaint);
		grafica.setNoValors(noValors);
		grafica.setMinRange(bottomValor);
		grafica.setMaxRange(topValor);
		
		if (orientationPortrait) {
			
			grafica.draw(widthGrafica, heightGrafica);
		}else {
			
			grafica.draw(widthGrafica, heightGrafica);
			
		}
	}


	/**
	 * Rebuilds the table with one inflated row per plotted entry. Rows alternate grey (233) for
	 * even indices and white for odd ones, and a row is red when its value is outside that entry's
	 * own range. When noValors is set, no row is checked and none turns red.
	 */
	private void omplirLayouts() {
		
		layoutInflate.removeAllViews();
		
		boolean isOutside=false;
		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < listDetallToPaint.size(); i++) {
			
			if (!noValors) {
				isOutside = isMenorOMajor(listDetallToPaint.get(i));
			}
			
			RelativeLayout relDetalle = (RelativeLayout) layoutInflater.inflate(R.layout.inflate_informe_grafica, null);

			TextView textData = (TextView) relDetalle.findViewById(R.id.subtit1);
			textData.setTypeface(tipoNormal);
			
			TextView textValores = (TextView) relDetalle.findViewById(R.id.subtit2);
			textValores.setTypeface(tipoNormal);
			
			TextView textUnidades = (TextView) relDetalle.findViewById(R.id.subtit3);
			textUnidades.setTypeface(tipoNormal);
			
			if (isOutside){
				textData.setTextColor(Color.RED);
				textValores.setTextColor(Color.RED);
				textUnidades.setTextColor(Color.RED);
			}
			
			textData.setText(listDetallToPaint.get(i).getFecha());
			String texto = listDetallToPaint.get(i).getValor().trim() +" "+listDetallToPaint.get(i).getUnidades().trim();
			textValores.setText(texto);
			textUnidades.setText(listDetallToPaint.get(i).getRangos());
			
			
			if (i%2==0) {
				relDetalle.setBackgroundColor(Color.argb(255, 233, 233, 233));
			}else {
				relDetalle.setBackgroundColor(Color.argb(255, 255, 255, 255));
			}
				
			layoutInflate.addView(relDetalle);
			
		}
		
		
		
	
	}
	
	/**
	 * Compares against the entry's parsed range. With 30-90, a value of 95 or 20 is outside and 60
	 * is inside. With "-" (0 to 0), every nonzero value is outside. A non-numeric value throws
	 * NumberFormatException.
	 */
	private boolean isMenorOMajor(TCDetall detall) {
		
		boolean isOutside=false;
		float valor= Float.parseFloat(detall.getValor());
		
		if (valor<detall.getMinValueRang() || valor>detall.getMaxValueRang()){
			isOutside=true;
		}
		
		
		return isOutside;
	}
	
	
	

	/**
	 * Fills the floating box and anchors it to the point through its margins. In portrait,
	 * leftMargin is xReal + offsetVertical and bottomMargin is heightGrafica − yReal plus a lift
	 * per density. For example, height 800, yReal 500 on xhdpi gives 315. In landscape the lift is
	 * −10 and offsetHorizontal applies. scrollX stays 0, so it shifts nothing.
	 */
	private void showResultado(TCDetall item) {
		
		boolean isOutside=false;
		if (!noValors) {
			isOutside = isMenorOMajor(item);
		}
		
		
		relinfo.setVisibility(View.INVISIBLE);
		
		float scrollX=0;
		
		TextView titulo = (TextView) findViewById(R.id.resultado);
		titulo.setTypeface(tipoNormal);
		titulo.setText(item.getFecha());
		
		
		
		TextView valor = (TextView) findViewById(R.id.valor);
		valor.setTypeface(tipoNormal);
		if (isldpi || ismdpi) {
			valor.setText("Res: "+item.getValor()+" "+item.getUnidades());
		}else {
			valor.setText(getString(R.string.echevarne_grafica_resultado)+" "+item.getValor()+" "+item.getUnidades());
		}
		

		
		TextView referencia = (TextView) findViewById(R.id.referencia);
		referencia.setTypeface(tipoNormal);
		referencia.setText(item.getRangos());
		
		
		titulo.setTextColor(Color.WHITE);
		valor.setTextColor(Color.WHITE);
		referencia.setTextColor(Color.WHITE);
		
		
		RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)relinfo.getLayoutParams(); 
		
		if (orientationPortrait) {
			relParams.leftMargin=(int) (item.getxReal() - scrollX+offsetVertical);

			if (ismdpi || isldpi) {
				relParams.bottomMargin=heightGrafica-item.getyReal()+7;
			}else if (isxhdpi || isxxhdpi) {
				relParams.bottomMargin=heightGrafica-item.getyReal()+15;
			}else if (ishdpi) {
				relParams.bottomMargin=heightGrafica-item.getyReal()+15;
			}else {
				relParams.bottomMargin=heightGrafica-item.getyReal();
			}
			
		}else {
			relParams.bottomMargin=heightGrafica-item.getyReal()-10;
			relParams.leftMargin=(int) (item.getxReal() - scrollX+offsetHorizontal);
		}
		
		relinfo.setLayoutParams(relParams);
		
		relinfo.setVisibility(View.VISIBLE);
		item.setVisibleDetall(true);
	
	}

	

	
	/**
	 * Sizes and places the blue band covering the reference range. Values map between intervalReal
	 * and 7·intervalReal pixels from the bottom, and those six steps match the six label
	 * intervals, so one value unit is heightGrafica/(8·interval) px. For example, labels from 10
	 * to 120 (interval 18.33) on an 800 px chart give 5.45 px per unit. The range 30-90 is then
	 * 327 px high, and its top at value 90 lies about 336 px from the top.
	 */
	private void posicionarFondoBlau() {
		
		float heightFondo;
		float heightValue;
		
		if (isMajor){
			heightFondo=topValor-minValor;
		}else {
			heightFondo=topValor-bottomValor;
		}
		
		
		heightValue=maxValor-minValor;
		
		float intervalReal =heightGrafica/8f;
		
		float topToGrafica = (topValor*(heightGrafica-2*intervalReal))/heightValue;
		
		float marginTop = heightGrafica-2*intervalReal-topToGrafica+intervalReal+intervalReal;
		
		
		//Buscar la altura equivalente a un valor en pixeles
		float intervalPX = (interval*heightGrafica)/intervalReal;
		float valorPixel=heightGrafica/intervalPX;
		float heightFondoPixels = heightFondo*valorPixel;
		float yPixel = getYPixelFondo(topValor, minValor, maxValor, intervalReal, intervalReal*7);
		
		
		RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)fondoBlau.getLayoutParams(); 
		
		relParams.height=(int) heightFondoPixels;
		
		// For ">x" the band's top edge is pinned to maxValor, the top label, and its height runs
		// from the largest value down to minValor.
		if (isMajor){
			yPixel=getYPixelFondo(maxValor, minValor, maxValor, intervalReal, intervalReal*7);
			relParams.topMargin=(int) (heightGrafica-yPixel);
			
		} else {
			relParams.topMargin=(int) (heightGrafica-yPixel);
		}
		
		
		
		
				
		fondoBlau.setLayoutParams(relParams);
		
		gestioPunts(intervalReal);
		
		
	}

	/**
	 * Spreads points evenly across the usable width, which is the width minus 100 in portrait
	 * (minus 50 on low and medium density) or minus 150 in landscape. The first point starts at
	 * 50, 25 or 75 px. For example, width 1080 with 10 points gives a spacing of 980/9 = 108
	 * (integer), so x runs 50, 158, … 1022. y is the height minus the mapped pixel, so larger
	 * values sit higher. A single point gets spacing 0.
	 */
	private void gestioPunts(float intervalReal) {
		
		int with=0;
		if (orientationPortrait) {
			
			if (isldpi || ismdpi) {
				with=widthGrafica-50;
			}else {
				with=widthGrafica-100;
			}
			
		}else {
			
			with=widthGrafica-150;
			
		}
		
		int dispersio=0;
		if (listDetallToPaint.size()>1) {
			dispersio=with/(listDetallToPaint.size()-1);
		}
		
		int i;
		for (i = 0; i < listDetallToPaint.size() ; i++) {
			
			if (orientationPortrait) {
				
				if (isldpi || ismdpi) {
					listDetallToPaint.get(i).setxReal(25+(i*dispersio));
				}else {
					listDetallToPaint.get(i).setxReal(50+(i*dispersio));
				}
				
			}else {
				
				listDetallToPaint.get(i).setxReal(75+(i*dispersio));
			}
			
			listDetallToPaint.get(i).setyReal(heightGrafica-(int)getYPixelFondo(Float.parseFloat(listDetallToPaint.get(i).getValor()), minValor, maxValor, intervalReal, intervalReal*7));
		}
		
		grafica.setDispersio(dispersio);
	
	}
	
	/**
	 * Uses the same x layout as gestioPunts, but every point is placed at half the chart height
	 * because there is no range to scale against.
	 */
	public void setYFixedZero() {
		
		int with=0;
		if (orientationPortrait) {
			
			if (isldpi || ismdpi) {
				with=widthGrafica-50;
			}else {
				with=widthGrafica-100;
			}
			
		}else {
			with=widthGrafica-150;
		}
		
		
		int dispersio=0;
		if (listDetallToPaint.size()>1) {
			dispersio=with/(listDetallToPaint.size()-1);
		}
		
		
		int i;
		for (i = 0; i < listDetallToPaint.size() ; i++) {
			
			if (orientationPortrait) {
				if (isldpi || ismdpi) {
					listDetallToPaint.get(i).setxReal(25+(i*dispersio));
				}else {
					listDetallToPaint.get(i).setxReal(50+(i*dispersio));
				}
			}else {
				listDetallToPaint.get(i).setxReal(75+(i*dispersio));
			}
			listDetallToPaint.get(i).setyReal(heightGrafica/2);
		}
		
		
		
	}
	
	/**
	 * Maps a value linearly from [min, max] onto [minPixel, maxPixel], measured from the bottom;
	 * callers subtract the result from the height. For example, min 10, max 120, pixels 100 to 700
	 * maps 65 to 400. Values outside the label span extrapolate past the ends. When max equals min
	 * it returns minPixel − maxPixel/2, for example 100 − 350 = −250.
	 */
	public float getYPixelFondo(float value,float min,float max,float minPixel,float maxPixel) {
			
		float result=minPixel-(maxPixel/2);
		
		if (max==min) {
			result=minPixel-(maxPixel/2);
		}else {
			float range = max - min;
			float pixelRange =maxPixel-minPixel;// max pixel - min pixel
			float percent = (value - min) / range;
			result = minPixel + (float) (percent * pixelRange);
		}
		
		return result;
	}
	
	
	
	/**
	 * Used when there is no range. posicionarFondoBlau is skipped on that path, so the zero
	 * interval never enters its pixel division.
	 */
	public void setGraficaZero() {
		
		maxValor=0;
		minValor=0;
		
		
		interval=0;
		
		TextView label1 = (TextView) findViewById(R.id.label1);
		label1.setTypeface(tipoNormal);
		label1.setText("0.00");
		TextView label2 = (TextView) findViewById(R.id.label2);
		label2.setTypeface(tipoNormal);
		label2.setText("0.00");
		TextView label3 = (TextView) findViewById(R.id.label3);
		label3.setTypeface(tipoNormal);
		label3.setText("0.00");
		TextView label4 = (TextView) findViewById(R.id.label4);
		label4.setTypeface(tipoNormal);
		label4.setText("0.00");
		TextView label5 = (TextView) findViewById(R.id.label5);
		label5.setTypeface(tipoNormal);
		label5.setText("0.00");
		TextView label6 = (TextView) findViewById(R.id.label6);
		label6.setTypeface(tipoNormal);
		label6.setText("0.00");
		TextView label7 = (TextView) findViewById(R.id.label7);
		label7.setTypeface(tipoNormal);
		label7.setText("0.00");

		
		
		
	}
	
	
	
	/**
	 * Axis bounds start from the range limits, so the band always falls inside the axis, and are
	 * then widened by the data values. Both ends move by 20% of the maximum, and the minimum is
	 * clamped at 0. The seven labels step down from the top by one sixth of the span. For example,
	 * range 30-90 and values 40..100 give bounds 10 and 120 and labels 120, 101, 83, 65, 46, 28
	 * and about 10 (int truncation). minValor is the last label.
	 */
	public void getGraficaMarges() {
		
		float minValue=bottomValor;
		float maxValue=topValor;
		
		//Buscar el valor minim i el valor maxim
		for (TCDetall item : listDetallToPaint) {
			if(minValue>Float.parseFloat(item.getValor())){
				minValue=Float.parseFloat(item.getValor());
			}
			
			if(maxValue<Float.parseFloat(item.getValor())){
				maxValue=Float.parseFloat(item.getValor());
			}
			
		}
		
		DecimalFormat form = new DecimalFormat("0.00");
		
		float margin = (maxValue*20)/100;
		minValue=minValue-margin;
		if (minValue<0) minValue=0;
		maxValue=maxValue+margin;
		
		maxValor=maxValue;
		
		//Generar interval
		float interval = (maxValue-minValue)/6;
		this.interval=interval;
		
//		Label1 
		
		TextView label1 = (TextView) findViewById(R.id.label1);
		label1.setTypeface(tipoNormal);
		boolean rangPetit = false;
		
		// The decision uses the whole span, once for all labels. Under 10 uses two decimals;
		// otherwise each label is checked on its own, with ≥10000 using the suffixed short form
		// and others truncated to an int.
		if ((maxValue-minValue)<10) {
			rangPetit=true;
		}
		boolean rangGran = false;
		if (maxValue>=10000) {
			rangGran=true;
		}
		
		if (rangPetit) {
			label1.setText(""+form.format(maxValue));
		}else {
			
			if (rangGran) {
				label1.setText(""+format(maxValue));
			}else {
				label1.setText(""+(int)maxValue);
			}
			
		}
		
		Log.v("Punts", "Label1 = "+maxValue);	
		

//		Label2
		maxValue=maxValue-interval;
		rangGran = false;
		if (maxValue>=10000) {
			rangGran=true;
		}
		
		TextView label2 = (TextView) findViewById(R.id.label2);
		label2.setTypeface(tipoNormal);
		
		if (rangPetit) {
			label2.setText(""+form.format(maxValue));
		}else {
			if (rangGran) {
				label2.setText(""+format(maxValue));
			}else {
				label2.setText(""+(int)maxValue);
			}
		}
		
		Log.v("Punts", "Label2 = "+maxValue);	
		

//		Label3
		maxValue=maxValue-interval;
		rangGran = false;
		if (maxValue>=10000) {
			rangGran=true;
		}
		
		TextView label3 = (TextView) findViewById(R.id.label3);
		label3.setTypeface(tipoNormal);
		
		if (rangPetit) {
			label3.setText(""+form.format(maxValue));
		}else {
			if (rangGran) {
				label3.setText(""+format(maxValue));
			}else {
				label3.setText(""+(int)maxValue);
			}
		}
		
		Log.v("Punts", "Label3 = "+maxValue);	
		

		//		Label4
		maxValue=maxValue-interval;

		rangGran = false;
		if (maxValue>=10000) {
			rangGran=true;
		}
		
		TextView label4 = (TextView) findViewById(R.id.label4);
		label4.setTypeface(tipoNormal);
		
		if (rangPetit) {
			label4.setText(""+form.format(maxValue));
		}else {
			if (rangGran) {
				label4.setText(""+format(maxValue));
			}else {
				label4.setText(""+(int)maxValue);
			}
		}
		
		Log.v("Punts", "Label4 = "+maxValue);	
		

//		Label5
		maxValue=maxValue-interval;

		rangGran = false;
		if (maxValue>=10000) {
			rangGran=true;
		}
		
		TextView label5 = (TextView) findViewById(R.id.label5);
		label5.setTypeface(tipoNormal);
		
		if (rangPetit) {
			label5.setText(""+form.format(maxValue));
		}else {
			if (rangGran) {
				label5.setText(""+format(maxValue));
			}else {
				label5.setText(""+(int)maxValue);
			}
		}
		
		Log.v("Punts", "Label5 = "+maxValue);	

		
//		Label6
		maxValue=maxValue-interval;

		rangGran = false;
		if (maxValue>=10000) {
			rangGran=true;
		}
		
		TextView label6 = (TextView) findViewById(R.id.label6);
		label6.setTypeface(tipoNormal);
		
		if (rangPetit) {
			label6.setText(""+form.format(maxValue));
		}else {
			if (rangGran) {
				label6.setText(""+format(maxValue));
			}else {
				label6.setText(""+(int)maxValue);
			}
		}
		
		Log.v("Punts", "Label6 = "+maxValue);	

		
//		Label7
		maxValue=maxValue-interval;
		rangGran = false;
		if (maxValue>=10000) {
			rangGran=true;
		}
		
		TextView label7 = (TextView) findViewById(R.id.label7);
		label7.setTypeface(tipoNormal);
		
		if (rangPetit) {
			label7.setText(""+form.format(maxValue));
		}else {
			if (rangGran) {
				label7.setText(""+format(maxValue));
			}else {
				label7.setText(""+(int)maxValue);
			}
		}
		
		Log.v("Punts", "Label7 = "+maxValue);	
	
		minValor=maxValue;

	}
	
	 
    /**
     * Scales by the thousands group of the value and appends its letter from " KMBT". For example,
     * 12345 has power 4, so 12.345 formats as "12.3K"; that is longer than four characters, so the
     * decimals are dropped, giving "12K". 250000 gives "250K". Index power/3 must stay within the
     * five characters, which holds for values below 10^15.
     */
    public static String format(double value) {
    	NumberFormat formatter;
    	Log.v("Punts", "format value = "+value);
    	String r = " KMBT";
    	if(value>=100000){
    		formatter = new DecimalFormat("#,###");
    	}else{
    		formatter = new DecimalFormat("#,###.#");
    	}
    	int power = (int)StrictMath.log10(value);
    	String tmp = formatter.format(value/Math.pow(10,(power/3)*3));
    	tmp+=r.charAt(power/3);
    	Log.v("Punts", "return value = "+ (tmp.length()>4 ? tmp.replaceAll("\\.[0-9]+", "") : tmp));
    	return tmp.length()>4 ? tmp.replaceAll("\\.[0-9]+", "") : tmp;
    }
	 
	 

	

	 
	 
	 /**
	  * Orders entries by ascending comparison date, reducing compareTo to −1, 0 or 1; null dates
	  * throw.
	  */
	 public class CustomComparator implements Comparator<TCDetall> {

	     @Override
	     public int compare(TCDetall object1, TCDetall object2) {
	     	if ((object1.getFechaCompare().compareTo(object2.getFechaCompare())) == 0) 
	         {
	             return  0;
	         }
	         else
	         { 
	         	if ((object1.getFechaCompare().compareTo(object2.getFechaCompare())) >0) 
	         		return  1;
	         	else
	         		return -1;
	         }  
	     }
	 }
	
	 
 
	 
	/**
	 * The task is cancelled first, so background loops see the flag before the activity is torn
	 * down.
	 */
	@Override
	public void onDestroy() {
		cancelTask();
		stopKeepingScreenOn();
		super.onDestroy();
		
	}
	
	/**
	 * The flag stops the poller and the retry loops, and cancel(true) interrupts a sleeping retry
	 * so it wakes and checks the flag.
	 */
	@SuppressLint("NewApi")
	public void cancelTask() {
		cancelTask=true;
		if (soapTaskManual != null && soapTaskManual.getStatus() == AsyncTask.Status.RUNNING) 
			soapTaskManual.cancel(true);
	}
	
	/**
	 * Back hands the downloaded entries to the caller under the same "prueba" key used for input,
	 * with RESULT_OK only when there are some. The method returns true for every key, so other
	 * keys are consumed as well.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
        	cancelTask=true;
		    Intent returnIntent = new Intent();
			if (listDetallDownload!=null && listDetallDownload.size()>0){
				Log.v("PullRefresh", "onKeyDown listDetallDownload!=null&&listDetallDownload.size()>0");
			    returnIntent.putParcelableArrayListExtra("prueba",listDetallDownload);  
		    	setResult(Activity.RESULT_OK,returnIntent);     
			}else {
		    	setResult(Activity.RESULT_CANCELED,returnIntent);
			}

    		finish();
        }
        
        return true;
    }
	
	/**
	 * Keeps the screen awake while the chart is open; onDestroy clears the flag.
	 */
	void keepScreenOn() {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
     
    void stopKeepingScreenOn() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    
	private class GetDataTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * True when the last loadDetallsEpisodes call failed.
		 */
		boolean errorDetailsEpisodis=false;
		
		
		@Override
		protected void onPreExecute() {
			try {
				progressGeneral.setVisibility(View.VISIBLE);
			} catch (Exception e) {}	
			super.onPreExecute();
		}

		
			
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			
			errorDetailsEpisodis=false;
			refrescarGrafica=false;
			hiHaCanvis=false;
			
		    if (!cancelTask) {
		    	
				Log.v("Episodis", "Load detalls grafica");
				errorDetailsEpisodis = loadDetallsEpisodes();
				if (!errorDetailsEpisodis) prefsEchevarne.edit().putBoolean("ErrorGrafica", false).commit();
				
				if (errorDetailsEpisodis) {
					if (!cancelTask) {
						int attempt = 0;
						while (errorDetailsEpisodis && attempt < 4) {
							Log.v("Episodis", "errorDetalls esperem 30 segons intent=" + attempt);
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (cancelTask) {
								return true;
							} else {
								errorDetailsEpisodis = loadDetallsEpisodes();
							}

							attempt++;
						}
						if (errorDetailsEpisodis) {
							Log.v("Episodis", "errorDetailsEpisodis save in preferences");
							prefsEchevarne.edit().putBoolean("ErrorGrafica", true).commit();
						} else {
							prefsEchevarne.edit().putBoolean("ErrorGrafica", false).commit();
						}
					}
				}
				
				
				//Si hi ha cambis ho refresquem tot
				if (!cancelTask){
					if (hiHaCanvis) {
						for (TCDetall detall : listDetallDownload) {
							// listDetallDownload also holds entries from earlier refreshes, and
							// the contains check skips those already merged into listDetall.
							if(detall.getCodigo().trim().contains(pruebaCodigo.trim()) && !listDetall.contains(detall)) {
								if (!refrescarGrafica) refrescarGrafica=true;
								listDetall.add(detall);
							}
						}
						
						    
					
					}
				}
				
				//Si hi ha cambis ho refresquem tot
				if (!cancelTask){
		    	    if (refrescarGrafica){
		    	    	
		    	    	// Built apart and handed over whole: the UI thread and the chart view
		    	    	// read listDetallToPaint meanwhile.
		    	    	List<TCDetall> listNova = new ArrayList<TCDetall>();
		    	    	
			    		// New entries were appended at the end, so the list is sorted again before
			    		// taking the newest ten.
			    		Collections.sort(listDetall, new CustomComparator());
		    	    	
		    	    	if (listDetall.size()>10) {
		    	    		listNova = getLast10(listDetall);
		    	    	}else {
		    	    		for (TCDetall detall : listDetall) {
		    	    			listNova.add(especificateRangs(detall));
		    				}
		    	    	}
		    	    	listDetallToPaint = listNova;
		    	    	
		    	    	
		    	    }
				}
		    	
		    }
		    
		    
		    result=true;
		    
			
			return result;
		}
		
	    
		@Override
		protected void onCancelled() {
			cancelTask =true;
	        super.onCancelled();
	    }
		
		@Override
		protected void onPostExecute(Boolean result) {
			isLoadingGrafica=false;
			
			if (!cancelTask){
				Log.v("PullRefresh", "pullRefreshComplet refrescarGrafica= "+refrescarGrafica);
				if (swipeView.isRefreshing()) swipeView.onRefreshingComplete();
				
				if (refrescarGrafica) {
			    	
			    	relinfo.setVisibility(View.INVISIBLE);
			    	grafica.setOrientationPortrait(orientationPortrait);
					if (isldpi){
						grafica.setIsldpi(true);
					}else if (ismdpi) {
						grafica.setIsmdpi(true);
					} else if (ishdpi) {
						grafica.setIshdpi(true);
					}else if (isxhdpi) {
						grafica.setIsxhdpi(true);
					} else if (isxxhdpi) {
						grafica.setIsxxhdpi(true);
					}
					
					
					getValores();
					gestioGrafica();
			    	
			    }
			}
			
			
			try {		    	
		    	if (ProgressBarGeneral.visible<=0) {
		    		progressGeneral.setVisibility(View.INVISIBLE);
		    	}
			} catch (Exception e) {}
			
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Returns true on failure. It sends the stored user id and password to the "DetailsEpisodes"
	 * operation and parses the XML reply with a SAX handler. Error code −1 with a non-empty list
	 * counts as success, and the entries are then saved. An empty reply, a parse exception, an
	 * empty list or any other code counts as failure. Code 4 also records "userDesabilitat" in
	 * preferences.
	 */
	private boolean loadDetallsEpisodes(){
        SoapManager soapManager = new SoapManager();
        Log.v("PullRefresh", "loadDetallsEpisodes");
        
        errorConection=false;
		// Obtenir episodis
		HashMap<String, String> params = new HashMap<String, String>(); 
		params.put("user", usuario.getIduser());    
		params.put("password", usuario.getPassword());
		String response = soapManager.initConection(context, "DetailsEpisodes", "pRequest", params, 2,180000);
		Log.v("Paralel", "loadDetallsEpisodes response="+response);
		if (response!=null && !TextUtils.isEmpty(response)) {
			
	
		List<TCDetall> episodeList=null;
	    HandlerEpisodesDetallsParser episodesParser = null;
	    try {

	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        episodesParser = new HandlerEpisodesDetallsParser();
	        xr.setContentHandler(episodesParser);
	        InputSource inputSource =  new InputSource();
	        inputSource.setEncoding("UTF-8");
	        inputSource.setCharacterStream(new StringReader(response));
	        xr.parse(inputSource);

	    } catch (Exception e) {
	    	errorConection=true;
	    }
	    
	    if (errorConection==false) {
	    	if (episodesParser.getErrorCode() == -1){
	    		episodeList = new ArrayList<TCDetall>();
	    		episodeList = episodesParser.getListEpisode();
    			if (episodeList != null && episodeList.size()>0){
	    			Log.v("PullRefresh", "saveEpisodeDetallsToPrefs size= "+episodeList.size());
	    			//Guardem o actualitzem a preference
	    			if (!cancelTask){
	    				saveEpisodeDetallsToPrefs(episodeList);
	    			}
	    		} else {
	    			errorConection=true;
	    		}
	    	}else { //Si aquest login es de un usuari desabilitat
	    		errorConection=true;
		    	if (episodesParser.getErrorCode()==4){
		    		SharedPreferences.Editor editor = prefsEchevarne.edit();
		    		editor.putBoolean("userDesabilitat", true);
			        editor.commit();
		    	}
	    	}
		}else {
			errorConection=true;
		}
		}else {
			errorConection=true;
		}
		return errorConection;
	}
	
	
	
	/**
	 * Writes to the database, not to preferences. Each downloaded entry missing from the
	 * database's full list goes to listDetallDownload and to a batch that is inserted at the end,
	 * and hiHaCanvis is set. A cancel mid-loop skips the insert, but entries already appended to
	 * listDetallDownload stay there.
	 */
	private void saveEpisodeDetallsToPrefs(List<TCDetall> episodeList){
		
		List<TCDetall> listDetallTotalBD = new ArrayList<TCDetall>();
		listDetallTotalBD = database.getListTCDetall();
		
		hiHaCanvis=false;
		List<TCDetall> listDetallNous = new ArrayList<TCDetall>();
		
		for (TCDetall detall : episodeList) {
			if (cancelTask){
				break;
			}else if (!listDetallTotalBD.contains(detall) ) {
				Log.v("PullRefresh", "!contains afegim nou detall valor="+detall.getValor() );
				if (!hiHaCanvis) hiHaCanvis = true;
				listDetallDownload.add(detall);
				listDetallNous.add(detall);
			}
		}
		
		if (!cancelTask){
			if (listDetallNous.size()>0){
			    
				database.addListTCDetall(listDetallNous);
		    
			}
		}
		
		Log.v("PullRefresh", "saveEpisodeDetallsToPrefs episodeList size= "+episodeList.size());
		Log.v("PullRefresh", "saveEpisodeDetallsToPrefs listDetallDownload size= "+listDetallDownload.size());
		
		
	}
 
	 
	
	
	


}
