/*
 * Shows the signed-in user's episode list and opens each episode's report or PDF. The list comes
 * from MainActivity, sorted by the comparator with the largest getFecha_compare first. A
 * pull-to-refresh runs GetDataTask, which calls the ListEpisodes SOAP service in loadListEpisodes
 * and compares the answer with the shown list. When something changed, onPostExecute reloads the
 * list from the activity and hands the changed episodes on for detail download. Tapping an episode
 * opens the detail fragment or a local PDF. A missing PDF is fetched by InitTaskSoapDownload,
 * which asks CreatePDF for a URL and then streams the file into pdfPath. Both tasks report failure
 * through the shared errorConection field, and cancelTask stops refresh results from reaching a
 * destroyed view.
 */
package com.brilazo.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.brilazo.customrefreshlayout.CustomSwipeRefreshLayout;
import com.brilazo.echevarne.MainActivity;
import com.brilazo.echevarne.ProgressBarGeneral;
import com.brilazo.echevarne.R;
import com.brilazo.pack.EpisodeItem;
import com.brilazo.pack.PdfProvider;
import com.brilazo.pack.SoapManager;
import com.brilazo.pack.UsuariItem;
import com.brilazo.parsers.HandlerListEpisodesParser;
import com.brilazo.parsers.HandlerPdfsURLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Fragment that the activity talks back to through uploadContent and errorListEpisodis. It reads
 * the shared episode list and prefs through the MainActivity it is attached to.
 */
public class Fragment_InformeResultados_Principal extends Fragment {

	View view;

	MainActivity p;

	CustomSwipeRefreshLayout swipeView;
	
	ListView lv2; 

	BaseAdapter miAdapterEpisodes_2;
		
	UsuariItem usuario;
	
	SoapManager soapManager = new SoapManager();
	
	/**
	 * Set by loadListEpisodes and initDownloadConection on a worker thread, and read in the tasks'
	 * onPostExecute. It is shared, so a list refresh and a PDF download both write it.
	 */
	private boolean errorConection=false;
	
	List<EpisodeItem> episodeList = new ArrayList<EpisodeItem>();
	
	/**
	 * Set by initDownloadPdf before the download task starts. The background download and
	 * onPostExecute both read it to name and open the file.
	 */
	EpisodeItem itemToDownload;

	ProgressDialog mProgressDialog;
	
	int positionToShow=-1;
	
	/**
	 * Server error code from CreatePDF. It stays -1 unless the parser reported an error.
	 */
	int respostaServidor=-1;
	
	String pdfPath="";
	
	private boolean errorVisible=false;	
	/**
	 * Set on the worker thread when the server list differs from the shown one. onPostExecute
	 * reads it to decide whether to reload and start detail downloads.
	 */
	private boolean hiHaCanvis=false;
	/**
	 * Parses the stored episode date, and formateadorOut prints it with a two-digit year:
	 * "05/03/2014" is shown as "05/03/14".
	 */
	SimpleDateFormat formateadorIn = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
	SimpleDateFormat formateadorOut = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
	
	
	protected GetDataTask soapTaskManual;
	protected InitTaskSoapDownload soapDownloadTask;

	/**
	 * True only for a refresh started by the user's pull. uploadContent closes the spinner only in
	 * that case, and onPostExecute clears the flag.
	 */
	private boolean isManualCalling=false;
	
	private boolean cancelTask=false;
	
	
	/**
	 * Episodes whose details must be fetched after a refresh. It is cleared at the start of each
	 * refresh and filled during the merge in loadListEpisodes.
	 */
	List<EpisodeItem> episodeListToDownloadDetall= new ArrayList<EpisodeItem>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view= inflater.inflate(R.layout.fragment_informeresultados_principal, container, false);
				

		p= (MainActivity)getActivity();
		// Tells the activity which screen is showing. The value is kept as the activity expects
		// it.
		p.setNumFragment(6);
		// A view made again on this instance takes refresh results again.
		cancelTask=false;
		
		
		// Using EasyTracking 
	    try{
			 Tracker easyTracker = EasyTracker.getInstance(p);
			 easyTracker.set("&cd", "Lista informes");
			 easyTracker.send(MapBuilder.createAppView().build());
		}catch(Exception e1){}
		
		try {
			// PDFs live in the app's private folder, in Echevarne/PDFs. The fallback path is used
			// only if reading that folder throws.
			pdfPath=p.getFilesDir().getAbsolutePath()+"/Echevarne/PDFs";
		} catch (Exception e1) {
		
			pdfPath="/Echevarne/PDFs";
			
		}
		
		// Creates the PDF folder up front so downloadPdf can create files in it without checking.
		File f = new File(pdfPath);
		if (!(f.exists()))
			f.mkdirs();
		
		Gson gson = new Gson();
		// The user is stored as JSON in prefs. If the pref is empty, usuario stays null and the
		// list setup below is skipped.
		String json = p.getPrefs().getString("Usuari", "");
		if(!TextUtils.isEmpty(json)){
			usuario = gson.fromJson(json, UsuariItem.class);
		}
		
		swipeView = (CustomSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeView.setRefreshMode(2);
		
		swipeView.enableTopProgressBar(true);
		swipeView.enableTopRefreshingHead(false);
		swipeView.setmReturnToOriginalTimeout(200);
		swipeView.setmRefreshCompleteTimeout(100);
		swipeView.setProgressBarColor(0xFF025489, 0xFFDBDBDB, 0xFF025489, 0xFFDBDBDB);
		
		swipeView.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() {
		    @Override 
		    @SuppressLint("NewApi")
			public void onRefresh() {
		    	isManualCalling=true;
		    	
		    	// A manual refresh starts only if the activity is not already loading episodes, so
		    	// the two loads never run together.
		    	if (!p.getConnexionsParaleles().isLoadingEpisodis()){
		    	    soapTaskManual = new GetDataTask();
		    		// From HONEYCOMB on, execute() runs tasks one at a time on a shared serial
		    		// executor. The thread pool lets this task run next to other AsyncTasks.
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    		{
		    			soapTaskManual.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    			}
		    			 else
		    			{
		    				soapTaskManual.execute();
		    			}
		    	}		    
		    }
		});
		
		
		lv2 = (ListView) view.findViewById(R.id.ListEpisodes);
		miAdapterEpisodes_2= new miAdapterEpisodes(p);
		lv2.setAdapter(miAdapterEpisodes_2);
		
		
		
		// With no cached list, this shows a blocking dialog if the activity is still loading.
		// uploadContent or errorListEpisodis dismisses it later. If the activity is not loading,
		// an alert is shown instead.
		if (usuario!=null){
			
			if (!p.getPrefs().getBoolean("userDesabilitat", false)) {

				episodeList = p.getLlistatEpisodis();
				Collections.sort(episodeList, new CustomComparator());					
				if (episodeList == null || episodeList.size() <= 0) {
					
					if (p.getUtils().getConnexio(p)) {
						Log.v("Paralel", "Informes hi ha connexio");
						if (p.getConnexionsParaleles()!=null&&p.getConnexionsParaleles().isLoadingEpisodis()){
							Log.v("Paralel", "Informes estem descarregant els episodis");
							mProgressDialog = ProgressDialog.show(p, p.getString(R.string.echevarne_esperar),p.getString(R.string.echevarne_procesando), true);
						}else{
							p.callAlert(p.getString(R.string.echevarne_informes_error_nolistepisodis));

						}
					}else{
						p.callAlert(p.getString(R.string.echevarne_noconexion));
					}
				}
			}else{
				
				// A disabled user gets a dialog that cannot be cancelled. Accepting it closes the
				// session.
				AlertDialog.Builder adb = new AlertDialog.Builder(p);
				adb.setCancelable(false);
				adb.setMessage(p.getString(R.string.echevarne_userdesabilitat));

				adb.setPositiveButton(getString(R.string.echevarne_aceptar_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								p.closeSession();
								dialog.dismiss();
							}
						});
				adb.show();
			}
		}
					
		
		return view;
	}
	
	
	/**
	 * Called when the episode list could not be loaded. mProgressDialog may be null or already
	 * dismissed, so the dismiss call is wrapped in a try.
	 */
	public void errorListEpisodis(){
		
		// close the progress bar 
		try {
			mProgressDialog.dismiss();
			Log.v("Paralel", "closeProcesando");
			
		} catch (Exception e) {
			Log.v("Paralel", "UploadContent exception= " + e.getMessage());
		}
		
		try {
			// errorVisible keeps a second alert from stacking while one is open. The alert appears
			// only when nothing is listed, and the flag clears on accept.
			if (!errorVisible&&episodeList.size()==0){
				errorVisible=true;
				AlertDialog.Builder adb = new AlertDialog.Builder(p);
				adb.setCancelable(false);
				adb.setMessage(getString(R.string.echevarne_informes_error_nolistepisodis));
				
				adb.setPositiveButton(getString(R.string.echevarne_aceptar_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								errorVisible=false;
								
								dialog.dismiss();
							}
						});
				adb.show();
			}
		} catch (Exception e) {
			Log.v("Paralel", "UploadContent exception= " + e.getMessage());
		}
	}
	
	/**
	 * Sorts in descending order. If first's getFecha_compare is greater, compareTo is positive and
	 * -1 is returned, so first comes before second. Equal keys give 0.
	 */
	public class CustomComparator implements Comparator<EpisodeItem> {
		
		@Override
	    public int compare(EpisodeItem first, EpisodeItem second) {
			return first.getFecha_compare().compareTo(second.getFecha_compare()) == 0 ? 0 : (first.getFecha_compare().compareTo(second.getFecha_compare()) > 0 ? -1 : 1);
	    }
	}
	/**
	 * Called when the activity finishes loading episodes. The hiHaCanvis parameter shadows the
	 * field, so only the caller's value decides whether the list is reloaded.
	 */
	public void uploadContent(boolean errorTecknon,boolean hiHaCanvis){
		try {
				

				Log.v("Paralel", "uploadContent");
				
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
					Log.v("Paralel", "UploadContent exception 1= " + e.getMessage());
				}	
					
				if (hiHaCanvis){
					Log.v("Paralel", "hiHaCanvis");

						
					try {
						episodeList = p.getLlistatEpisodis();
						Log.v("Paralel", "episodeList");
						if (episodeList != null && episodeList.size() > 0) {
							Collections.sort(episodeList, new CustomComparator());	
							// Binds a fresh adapter to the new list instead of notifying the old
							// one, so the ListView starts again from the reloaded data.
							lv2 = (ListView) view.findViewById(R.id.ListEpisodes);
							miAdapterEpisodes_2= new miAdapterEpisodes(p);
							lv2.setAdapter(miAdapterEpisodes_2);		
							
							if (isManualCalling){
				    	    	  if (swipeView.isRefreshing()) {
				    	    		  swipeView.onRefreshingComplete();
				    	    	  }	  
							}
		              
						}else{
							
							// The activity reported changes but returned an empty list, so the
							// user sees the no-episodes alert.
							p.callAlert(p.getString(R.string.echevarne_informes_error_nolistepisodis));
						}
					} catch (Exception e) {
						Log.v("Paralel", "UploadContent exception 2= " + e.getMessage());
					}
				}else{
					
					if (isManualCalling){
						Log.v("Paralel", "!hiHaCanvis");
				    	  if (swipeView.isRefreshing()) {
				    		  swipeView.onRefreshingComplete();
				    	  }
					}
				}
		} catch (Exception e) {
		
		}
	}
	
	/**
	 * Reads the outer episodeList field on each call. Replacing that field and then calling
	 * notifyDataSetChanged is enough to show a new list.
	 */
	private class miAdapterEpisodes extends BaseAdapter{
		
		
		
		public miAdapterEpisodes(Context c){
	
			mInflater = LayoutInflater.from(c);
		}
		
		private LayoutInflater mInflater;
		
		public int getCount() {
			
			return episodeList.size();
		}

		/**
		 * Returns the position, not the EpisodeItem, so callers must look the item up in
		 * episodeList themselves.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			
		
			if (convertView==null){
				
				convertView=mInflater.inflate(R.layout.listview_episodes, null);
			}
			
			ImageView fondo = (ImageView) convertView.findViewById(R.id.fondocuadro);				
			// Rows alternate backgrounds: even positions are grey and odd positions are white.
			if (position%2==0){			
				fondo.setImageResource(R.drawable.cuadro_gris_agenda);
			}else{					
				fondo.setImageResource(R.drawable.cuadro_blanco_agenda);
			}
	
			TextView titulofecha = (TextView) convertView.findViewById(R.id.fechatit);
			titulofecha.setTypeface(p.getTipoNormal());
			
			TextView titulonumero = (TextView) convertView.findViewById(R.id.numerotit);
			titulonumero.setTypeface(p.getTipoNormal());
			
			TextView fecha = (TextView) convertView.findViewById(R.id.fecha);
			fecha.setTypeface(p.getTipoBold());
			
			TextView numero = (TextView) convertView.findViewById(R.id.numero);
			numero.setTypeface(p.getTipoBold());
			
			numero.setText(episodeList.get(position).getPeticion());

			Date data=new Date();
			// If the date cannot be parsed, data becomes null and the date text is not set for
			// this row.
			try {
				data = formateadorIn.parse(episodeList.get(position).getFecha());
			} catch (ParseException e) {				
				e.printStackTrace();
				data=null;
			}
			if (data!=null){
				fecha.setText(formateadorOut.format(data));
			}
				
			convertView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					
				// The disabled flag is read at tap time, so it takes effect without rebinding the
				// list.
				if (!p.getPrefs().getBoolean("userDesabilitat", false)) {
				
					// ESPECIAL 0 opens the report screen, any other value the pdf
					switch (episodeList.get(position).getEspecial()) {
					case 0:
						
						// A report opens straight away if the item already holds its XML or the
						// activity has cached detail for the peticion. Only when neither exists
						// and there is no connection does the user get the no-connection alert.
						if (TextUtils.isEmpty(episodeList.get(position).getXmlDetall())){
						
							String textxml=p.getDetallFromEpisode(episodeList.get(position).getPeticion());
							if (TextUtils.isEmpty(textxml)){
								
								if (!p.getUtils().getConnexio(p)){
									p.callAlert(p.getString(R.string.echevarne_noconexion));
								}else{
								
									p.showFragmentInformesDetalle(episodeList.get(position));
								}	
							}else{
								
								p.showFragmentInformesDetalle(episodeList.get(position));
							}							
						}else{
							
							p.showFragmentInformesDetalle(episodeList.get(position));
						}
						
						break;
					
					default:
	
						
			
							// A PDF already saved under pdfPath opens offline. Otherwise a
							// download is started, and only when there is a connection.
							if (existeixPdf(episodeList.get(position).getPeticion())){
	
									obrirPdf(episodeList.get(position).getPeticion());
	
							}else{
	
								if (p.getUtils().getConnexio(p)) {
								
									initDownloadPdf(episodeList.get(position));
								} else {
									p.callAlert(p.getString(R.string.echevarne_noconexion));
								}
							}
					break;
				}
				
				}else{
					
					AlertDialog.Builder adb = new AlertDialog.Builder(p);
					adb.setCancelable(false);
					adb.setMessage(p.getString(R.string.echevarne_userdesabilitat));

					adb.setPositiveButton(getString(R.string.echevarne_aceptar_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					adb.show();
				}
				
				}
			});
			
			return convertView;
		}
	}
	
	
	
	/**
	 * Stops refresh results and closes any open dialog before the view goes away. The dismiss is
	 * in a try because mProgressDialog may never have been shown.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		cancelTask();
		
		
		try {
			mProgressDialog.dismiss();
		} catch (Exception e) {
			Log.v("Paralel", "UploadContent exception 1= " + e.getMessage());
		}	
			
	}
	
	@SuppressLint("NewApi")
	public void cancelTask(){
		cancelTask=true;
		 if(soapTaskManual != null && soapTaskManual.getStatus() == AsyncTask.Status.RUNNING) {
			 soapTaskManual.cancel(true);
         }
	}
	
	
	/**
	 * Encarregada de buscar en segon pla els episodis 
	 * 
	 *
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Boolean> {
		
		
		/**
		 * ProgressBarGeneral keeps a count of running users of the bar. Each increment here is
		 * matched by a decrement in onPostExecute or onCancelled, so the bar hides only when the
		 * last task ends.
		 */
		@Override
        protected void onPreExecute() {
			
			try {
				
        			
        		// Show the progress bar
        		ProgressBarGeneral.incrementVisible();
        		p.setProgressBarVisible(true);
  					     		 		
			} catch (Exception e) {
			}
        			
            super.onPreExecute();
        }
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// Resets the change state before each load so a previous refresh's results are not
			// counted again. The return value of loadListEpisodes is not used.
			hiHaCanvis=false;
			episodeListToDownloadDetall.clear();
			
			loadListEpisodes();
						
			
			return true;
		}
		
		@Override
		protected void onCancelled() {
			Log.v("InformeResultados", "onCancelled");
			Log.v("ProgressBarGeneral", "onCancelled");
			cancelTask=true;
		
			try {
			
				Log.v("ProgressBarGeneral", "decrementVisible finish");
				int progress = ProgressBarGeneral.decrementVisible();
				if (progress == 0) {
					p.setProgressBarVisible(false);
				}
			} catch (Exception e) {
				Log.v("ProgressBarGeneral", "decrementVisible finish Exception");
			}
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {

			isManualCalling=false;

			Log.v("InformeResultados", "onPostExecute");
			
			// cancelTask is set by cancelTask() and by onCancelled, and reset when the view is
			// created again, so a result that comes after the view is gone is dropped.
			if (!cancelTask && !errorConection) {
				if (!errorConection) {
					if (hiHaCanvis) {
						
						// loadListEpisodes gave the server list to the activity, so the shown list
						// is read back from the activity and sorted before the adapter is told to
						// redraw.
						episodeList = p.getLlistatEpisodis();
						Collections.sort(episodeList, new CustomComparator());			
						
						
						Log.v("InformeResultados", "hiHaCanvis notifydatasetChanget");
						
						miAdapterEpisodes_2.notifyDataSetChanged();
						
						// Hands over a copy because the next refresh clears
						// episodeListToDownloadDetall.
						p.getConnexionsParaleles().startDownloadDetallsEpisodis(
								new ArrayList<EpisodeItem>(episodeListToDownloadDetall));

					}
				}
				Log.v("InformeResultados", "pullRefreshComplet");
				
			}
			
			
			// The spinner is stopped on every outcome, including a cancel or a failed load.
			if (swipeView.isRefreshing()) {
				swipeView.onRefreshingComplete();
			}
			
			
			try {
				
				Log.v("ProgressBarGeneral", "decrementVisible finish");
				int progress = ProgressBarGeneral.decrementVisible();
				if (progress == 0) {
					p.setProgressBarVisible(false);
				}
			} catch (Exception e) {
				Log.v("ProgressBarGeneral", "decrementVisible finish Exception");
			}
	        super.onPostExecute(result);
		}
	}

	/**
	 * Runs on the worker thread and returns errorConection. Any UI work, such as alerts or handler
	 * calls, is posted through runOnUiThread.
	 */
	private boolean loadListEpisodes() {
		
		Log.v("InformeResultados", "loadListEpisodes");
		errorConection=false;
		
		// Fem la connexio 
		String response="";
		
		HashMap<String,String> params = new HashMap<String,String >();
		params.put("user",usuario.getIduser());
		params.put("password",usuario.getPassword());
		params.put("identificacio","APP_ANDROID_20140801");
		
        response = soapManager.initConection(p,"ListEpisodes","pRequest",params,1,30000);
		
		Log.v("InformeResultados", "loadListEpisodes response= "+response);
		
		// An empty or null SOAP answer counts as a failure. The alert is skipped after a cancel,
		// because the view may be gone.
		if (response != null&&!TextUtils.isEmpty(response)) {
			
			final HandlerListEpisodesParser episodesParser=new HandlerListEpisodesParser();
					
			try { 
                /* Get a SAXParser from the SAXPArserFactory. */
                SAXParserFactory spf = SAXParserFactory.newInstance(); 
                SAXParser sp;
                sp = spf.newSAXParser();			 
                /* Get the XMLReader of the SAXParser we created. */
                XMLReader xr = sp.getXMLReader();
                /* Create a new ContentHandler and apply it to the XML-Reader*/
                                        
                xr.setContentHandler(episodesParser);			 
                InputSource inputSource = new InputSource(); 
                inputSource.setEncoding("UTF-8");
                inputSource.setCharacterStream((new StringReader(response)));
      
                /* Parse the xml response. */
                xr.parse(inputSource);      
            } catch(Exception e) {
 
            	errorConection=true;
            }
			
			// Stops before reading the error code when the XML failed to parse or the task was
			// cancelled.
			if (cancelTask||errorConection) {
				return errorConection;
			}
						
			final int error = episodesParser.getError();
			
			Log.v("InformeResultados", "loadListEpisodes error= "+error);
			
			// Both -1 and 92 take the success path. For 92, the parser's alert message is also
			// shown after the merge.
			switch (error) {
			case -1:					
			case 92:
				Log.v("InformeResultados", "loadListEpisodes !error ");
				List<EpisodeItem> episodeListTemp = episodesParser.getListEpisode();
				
				boolean errorTecknon = episodesParser.isTecknonKo();
				Log.v("InformeResultados", "errorTecknon= "+errorTecknon);

				Log.v("InformeResultados", "episodeList="+episodeList.size());
				// An empty or missing server list sets errorConection, so onPostExecute leaves the
				// shown list untouched.
				if (episodeListTemp != null&&episodeListTemp.size()>0&&episodeList!=null) {

					Log.v("InformeResultados", "episodeListTemp!=null&&episodeListTemp.size()>0)&&(episodeList!=null");
					// The merge works on a copy: the adapter reads episodeList on the UI thread until
					// onPostExecute swaps in the new list.
					List<EpisodeItem> episodeListShown = new ArrayList<EpisodeItem>(episodeList);

					// Each server episode falls into one of three cases. If it is flagged for
					// refresh, or not in the shown list, it is queued for detail download.
					// Otherwise its validation date is compared with the shown copy. For example,
					// shown A validated on "01/02/14" and server A validated on "03/02/14" gives a
					// queued download. Any change also sets the necessitoGrafica pref.
					for (EpisodeItem episode : episodeListTemp) {
						
							if (episode.isRefrescar()) {
								
								hiHaCanvis = true;
	    						p.getPrefs().edit().putBoolean("necessitoGrafica", true).commit();
				    			
								Log.v("InformeResultados", "episode.isRefrescar()= "+episode.getPeticion());
								
								episodeListToDownloadDetall.add(episode);
								
							}else if (!episodeListShown.contains(episode)) {
								
								hiHaCanvis = true;
	    						p.getPrefs().edit().putBoolean("necessitoGrafica", true).commit();
				    			
								Log.v("InformeResultados", "!episodeList.contains(episode)= "+episode.getPeticion());
								// This appends to the worker's copy only. uploadListEpisodis
								// below then receives the server's list, not this one.
								episodeListShown.add(episode);

								episodeListToDownloadDetall.add(episode);
								
								
							}else{
								
								// Only the first shown episode with the same peticion is compared,
								// and then the loop breaks.
								for (EpisodeItem episode2 : episodeListShown) {
									if (episode2.getPeticion().equals(episode.getPeticion())) {
										if (!episode2.getFechaValidacion().equals(episode.getFechaValidacion())){
											
											Log.v("InformeResultados", "episode2.getFechaValidacion()= "+episode2.getPeticion());
				    						p.getPrefs().edit().putBoolean("necessitoGrafica", true).commit();
				    						
											hiHaCanvis = true;	
											
											episodeListToDownloadDetall.add(episode);
										}
										
										break;


									}
								}
								
				    
								
							}
						}
					// The activity's stored list is replaced only when a change was found, so a
					// refresh with no changes leaves it as it was.
					if (hiHaCanvis){
						p.uploadListEpisodis(episodeListTemp, errorTecknon, true, true);
					}
				} else {
					Log.v("InformeResultados", "!list");
					errorConection=true;
				}
				
				if (error==92){
					p.runOnUiThread(new Runnable() {
			
						public void run() {
							p.callAlert(episodesParser.getAlertMessage());					 
						}
					 });			
				}
				
				break;	
				
			// Each of these server codes marks a failure and runs a matching activity handler or
			// alert on the UI thread. Any other code fails with no message.
			case 7:
				p.runOnUiThread(new Runnable() {

					public void run() {					
						p.usuarioInexistente();				 
					}
				 });
				errorConection = true;
				break;
				
			case 8:
				p.runOnUiThread(new Runnable() {

					public void run() {					
						p.contrasenyaErronea();					 
					}
				 });
				errorConection = true;
				break;

			case 90:
				p.runOnUiThread(new Runnable() {

					public void run() {	
						p.callActualitzarApp();
					}
				 });			
				errorConection=true;
				break;
				
			case 91:
				p.runOnUiThread(new Runnable() {

					public void run() {	
						p.callAlert(p.getString(R.string.echevarne_errores_codi91));
					}
				 });
				
				errorConection=true;
				break;

			case 99:
				p.runOnUiThread(new Runnable() {

					public void run() {	
						p.callAlert(p.getString(R.string.echevarne_errores_codi99));
					}
				 });
				
				errorConection=true;
				break;

			default:
				errorConection=true;
				break;
			}
			
			
		}else{
			
			if (!cancelTask) {
				p.runOnUiThread(new Runnable() {

					public void run() {					
						p.callAlert(p.getString(R.string.echevarne_informes_sinrespuesta));
					}
				 });
				
				errorConection=true;				
			}
			
		}
		
		return errorConection;
	}

	/**
	 * Downloads one PDF for itemToDownload, with a processing indicator shown from start to
	 * success.
	 */
	protected class InitTaskSoapDownload extends AsyncTask<Context, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();						
			
			p.callProcesando();
			
		}

		@Override
		protected String doInBackground(Context... params) {

			initDownloadConection();
			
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

			
			// Success means the CreatePDF call and the HTTP download both finished without setting
			// errorConection. obrirPdf checks once more that the file exists.
			if (!errorConection){
				p.closeProcesando();
				
    			obrirPdf(itemToDownload.getPeticion());
    			
			}else{
				
				// respostaServidor is set only when the server reports an error code, and reset at
				// the start of each download.
				if (respostaServidor!=-1){

         			// Each known code has its own message. 0 and unknown codes fall back to the
         			// generic download error.
         			switch (respostaServidor) {
    				case 0:
    					p.callAlert(p.getString(R.string.echevarne_pdf_descarga_error));
    					break;
    				case 2:
    					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error2));
    					break;
    				case 3:
    					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error3));
    					break;
    				case 4:
    					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error4));
    					break;
    				case 5:
    					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error5));
    					break;
    				case 6:
    					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error6));
    					break;
    				case 7:
    					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error7));
    					break;
    				case 8:
    					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error8));
    					break;
    				case 10:
    					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error10));
    					break;
    				case 11:
    					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error11));
    					break;
    				case 12:
    					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error12));
    					break;
    				case 13:
    					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error13));
    					break;
    				case 14:
    					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error14));
    					break;
    				case 15:
    					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error15));
    					break;
    				case 16:
    					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error16));
    					break;
    				default:
    					p.callAlert(p.getString(R.string.echevarne_pdf_descarga_error));
    					break;
    				}
         			
     				
     			}else{
     				
     				p.callAlert(p.getString(R.string.echevarne_pdf_descarga_error));
     			}
         		
			}
			
		}
	}
	
	
	/**
	 * Asks the CreatePDF service for the PDF's URL and then downloads it. All failures end up in
	 * errorConection or respostaServidor for onPostExecute.
	 */
	private void initDownloadConection() {
		errorConection=false;
		respostaServidor=-1;
		HashMap <String,String> params = new HashMap<String,String >();
		params.put("user",usuario.getIduser());
		params.put("password",usuario.getPassword());
		params.put("peticio",itemToDownload.getPeticion());
		params.put("identificacio","APP_ANDROID_20130901");
				
		String response= soapManager.initConection(p,"CreatePDF","pRequest",params,0,10000);
	
		if (response != null&&!TextUtils.isEmpty(response)) {
			
			HandlerPdfsURLParser urlParser= null;
			try {/* Get a SAXParser from the SAXPArserFactory. */
                SAXParserFactory spf = SAXParserFactory.newInstance(); 
                SAXParser sp;

                	sp = spf.newSAXParser();
			 
                /* Get the XMLReader of the SAXParser we created. */
                XMLReader xr = sp.getXMLReader();
                /* Create a new ContentHandler and apply it to the XML-Reader*/
                                        
                urlParser = new HandlerPdfsURLParser(); 
                xr.setContentHandler(urlParser);			 
                InputSource inputSource = new InputSource(); 
                inputSource.setEncoding("UTF-8");
                inputSource.setCharacterStream((new StringReader(response)));
      
                /* Parse the xml response. */
                xr.parse(inputSource);      
            } catch(Exception e) {
 
            	errorConection=true;
            }
			
			// urlParser is always assigned on this path: if creating the parser throws,
			// errorConection is already true and this block is skipped.
			if (!errorConection) {
				
				boolean error = urlParser.isError();
							
				if (!error) {
												
					  String url=urlParser.getUrlPdf();
					
					  if (url != null&&!TextUtils.isEmpty(url)) {
							
						downloadPdf(url);  					  
						  
					  }else{
						  errorConection=true;
					  }								
				}else{
					
					errorConection=true;
					// Only this branch records the server's code. The other failures leave it at
					// -1 and show the generic message.
					respostaServidor=urlParser.getCodigoError();
				}
			}
			
			
		}else{
			errorConection=true;
		}
		
		
		
	}
	
	private void downloadPdf(final String urlPdf) {
		
		// Sets a JVM-wide property, so it turns off HTTP keep-alive for every later
		// HttpURLConnection in the process.
		System.setProperty("http.keepAlive", "false");
		
        int bufferLength;
        
		try {
			URL url = new URL(urlPdf);
			
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			  
			urlConnection.setConnectTimeout(10000);
			  
			urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET"); 
            urlConnection.setRequestProperty("connection","close");            
            urlConnection.setDoOutput(false);
            
            // The file is created before the stream opens. A failure mid-download deletes the
            // partial or empty .pdf below, so existeixPdf never treats it as downloaded; the
            // streams are not closed on that path.
            File f= new File(pdfPath,itemToDownload.getPeticion()+".pdf");
            FileOutputStream fileOutput = new FileOutputStream(f);
            
            InputStream inputStream = urlConnection.getInputStream();
            
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, which ends the loop. Each pass writes only the
            // bytes actually read.
            while((bufferLength = inputStream.read(buffer)) > 0) {
            	fileOutput.write(buffer, 0, bufferLength);
            }
            fileOutput.close();
            
            inputStream.close();
            urlConnection.disconnect();
			
		} catch (MalformedURLException e) {			
			errorConection = true;
		} catch (IOException e) {			
			errorConection = true;
			new File(pdfPath,itemToDownload.getPeticion()+".pdf").delete();
		} catch (Exception e) {
			errorConection = true;
			new File(pdfPath,itemToDownload.getPeticion()+".pdf").delete();
		}
			   
	}
	
	
	
	/**
	 * The URI comes from PdfProvider because the file is in the app's private folder. The
	 * read-permission flag lets the outside viewer open it.
	 */
	private void viewPdf(Uri file){
	    	
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(file, "application/pdf");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    	try
	    	{    	        
	    		startActivity(intent);	        
	    		
	    	} catch(ActivityNotFoundException e){	    		
	    		
	    		// With no PDF viewer installed, the user can choose to open an app store page for
	    		// a reader app.
	    		AlertDialog.Builder builder = new AlertDialog.Builder(p);
		        builder.setMessage(p.getString(R.string.echevarne_pdf_descarga_no_aplicacion));
		        builder.setPositiveButton(p.getString(R.string.echevarne_aceptar_button), new DialogInterface.OnClickListener() {			
		        	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						Intent intent= new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
						startActivity(intent);
					}
				});
		        builder.setNegativeButton(p.getString(R.string.echevarne_cancelar_button), null);
		        builder.create().show();
	    	}
	    }
	
	/**
	 * Opens pdfPath/<nom>.pdf in a viewer, or shows the download-error alert if the file is not
	 * there.
	 */
	private void obrirPdf(String nom) {
		
		File targetFile = new File(pdfPath,nom+".pdf");

		if (targetFile.exists()){
		  Uri internal = PdfProvider.getUri(targetFile);
		  viewPdf(internal);
		} else {
			p.callAlert(p.getString(R.string.echevarne_pdf_descarga_error));
		}
		
	}

	
	/**
	 * Only checks that the file is present. downloadPdf deletes a failed download, so its partial
	 * file is not found here.
	 */
	private boolean existeixPdf(String nom){	
		
		File pdfFile = new File(pdfPath,nom+".pdf");    	
		return pdfFile.exists();
	}
	
	@SuppressLint("NewApi")
	private void initDownloadPdf(EpisodeItem item){	
		
		// Stored in a field because the background download and onPostExecute both read it.
		// Another tap before the task finishes replaces it.
		itemToDownload=item;
		
		soapDownloadTask=new InitTaskSoapDownload();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			soapDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);

		}
		 else
		{
			soapDownloadTask.execute(p);

		}
	}
}
