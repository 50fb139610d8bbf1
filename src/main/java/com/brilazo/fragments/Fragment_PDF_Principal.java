/*
 * Shows the user's episode list with a PDF report per episode, and downloads, opens, emails and
 * deletes those PDFs, which are stored as files named after each episode's peticion. onCreateView
 * fills the list from the activity's cached episodes. A pull-to-refresh starts GetDataTask, whose
 * background loadListEpisodes fetches the list over SOAP, merges it and queues changed episodes
 * for detail download; onPostExecute then reloads the cached list into the adapter. Tapping a row
 * either opens the stored PDF or runs InitTaskSoapDownload, which asks the server for a PDF URL,
 * streams the file to disk and opens it. The cancelTask flag, the errorConection flag and
 * itemToDownload are shared between these tasks and the UI thread.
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

public class Fragment_PDF_Principal extends Fragment{

	/**
	 * Set in onCreateView from getActivity(); every callback in this class goes through it for
	 * prefs, alerts, connectivity checks and the cached episode list.
	 */
	MainActivity p;
	View view;

	//soap
	SoapManager soapManager = new SoapManager();

	/**
	 * Backing list for the adapter; replaced wholesale (not mutated) when a refresh or
	 * uploadContent brings a new list, then sorted with CustomComparator.
	 */
	List <EpisodeItem> episodeList = new ArrayList<EpisodeItem>();
	/**
	 * Episodes found new or changed by the last merge in loadListEpisodes; cleared at the start of
	 * each GetDataTask and handed as a copy to the detail downloader in onPostExecute.
	 */
	List <EpisodeItem> episodeListToDownloadDetall = new ArrayList<EpisodeItem>();

	ListView lv2;
	BaseAdapter miAdapterEpisodes_2;

	/**
	 * Both formatters are used only in getView on the UI thread: the stored date is parsed as
	 * day/month/four-digit year and shown with a two-digit year.
	 */
	SimpleDateFormat formateadorIn = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()); 
	SimpleDateFormat formateadorOut = new SimpleDateFormat("dd/MM/yy", Locale.getDefault()); 

	UsuariItem usuario;
	ProgressDialog mProgressDialog;

	/**
	 * Written by both loadListEpisodes and initDownloadConection on background threads and read in
	 * the matching onPostExecute, so it reflects whichever task wrote last.
	 */
	private boolean errorConection = false;
	String pdfPath = "";

	protected InitTaskSoapDownload soapDownloadTask;
	/**
	 * The episode being downloaded or opened; initDownloadPdf and the row click set it before
	 * downloadPdf or obrirPdf read it.
	 */
	EpisodeItem itemToDownload;
	/**
	 * Server error code from the CreatePDF response, or -1 when the failure came with no code
	 * (network, parse or empty URL); onPostExecute picks the alert from it.
	 */
	int respostaServidor = -1;

	protected GetDataTask soapTaskManual;
	CustomSwipeRefreshLayout swipeView;
	private boolean isManualCalling = false;
	private boolean errorVisible = false;
	/**
	 * Set by the merge when any episode is new, flagged for refresh or has a changed validation
	 * date; reset at the start of each GetDataTask.
	 */
	private boolean hiHaCanvis = false;
	/**
	 * Set when the view is destroyed or the refresh task is cancelled, and reset in onCreateView;
	 * background work checks it to skip alerts and list updates for a view that is gone.
	 */
	private boolean cancelTask=false;
	//comparaciones fechas

	public class CustomComparator implements Comparator<EpisodeItem> {
		/**
		 * Sorts in descending order of getFecha_compare: if o1 compares greater it returns -1, so
		 * o1 comes first; equal values return 0 and keep no preferred order.
		 */
		@Override
		public int compare(EpisodeItem o1, EpisodeItem o2) {
			return o1.getFecha_compare().compareTo(o2.getFecha_compare())==0 ? 0 : o1.getFecha_compare().compareTo(o2.getFecha_compare()) > 0 ? -1 : 1;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Everything below must run after inflation, because swipeView and lv2 are looked up in
		// this view.
		view = inflater.inflate(R.layout.fragment_pdf_principal, container, false);

		p = (MainActivity)getActivity();
		// Registers this screen with the activity under the number 14 so the activity can tell
		// which fragment is shown.
		p.setNumFragment(14);
		cancelTask = false;

		
		
		//GOOGLE ANALYTICS
		try{
			// Screen-view tracking; any failure is swallowed so it cannot stop the screen from
			// loading.
			Tracker easyTracker = EasyTracker.getInstance(p);
			easyTracker.set("&cd", "Lista PDF");
			easyTracker.send(MapBuilder.createAppView().build());
		}catch(Exception e){}

		// PDFs live under a fixed subfolder of the app's internal files directory; mkdirs creates
		// any missing parent folders.
		pdfPath = p.getFilesDir().getAbsolutePath() + "/Echevarne/PDFs";
		File f = new File(pdfPath);
		if(!f.exists()){
			f.mkdirs();
		}

		Gson gson = new Gson();

		//recuperamos el objeto del usuario.
		String json = p.getPrefs().getString("Usuari", "");
		// With no stored user JSON, usuario stays null and the whole list setup below is skipped,
		// leaving an empty list.
		if(!TextUtils.isEmpty(json))
			usuario = gson.fromJson(json, UsuariItem.class);

		swipeView = (CustomSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeView.setRefreshMode(2);
		swipeView.enableTopProgressBar(true);
		swipeView.enableTopRefreshingHead(false);
		swipeView.setmReturnToOriginalTimeout(200);
		swipeView.setmRefreshCompleteTimeout(100);
		swipeView.setProgressBarColor(0xFF025489, 0xFFDBDBDB, 0xFF025489, 0xFFDBDBDB);
		swipeView.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() 
		{
			@SuppressLint("NewApi")
			public void onRefresh() 
			{
				// Set even when no task starts, so a refresh answered by the parallel loader still
				// ends the spinner in uploadContent.
				isManualCalling = true;
				// Skips its own request while the activity's parallel loader is already fetching
				// episodes, leaving that loader's result to arrive via uploadContent or
				// errorListEpisodis.
				if(!p.getConnexionsParaleles().isLoadingEpisodis()){
					soapTaskManual = new GetDataTask();
					// From Honeycomb on, AsyncTask runs tasks serially by default, so the thread
					// pool is asked for explicitly to let this refresh run beside other tasks.
					if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.HONEYCOMB)
						soapTaskManual.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						soapTaskManual.execute();
				}
			}
		});

		lv2 = (ListView) view.findViewById(R.id.ListPdfs);

		miAdapterEpisodes_2 = new miAdapterEpisodes(p);
		lv2.setAdapter(miAdapterEpisodes_2);

		if(usuario != null){
			if(!p.getPrefs().getBoolean("userDesabilitat", false)){
				// Reuses the list the activity already holds; each item's downloaded flag is
				// recomputed from disk because files may have been added or removed since it was
				// built.
				List<EpisodeItem> episodeListNormal = p.getLlistatEpisodis();
				if(episodeListNormal != null && episodeListNormal.size() > 0){
					for (EpisodeItem item : episodeListNormal) {
						item.setDownloaded(existeixPdf(item.getPeticion()));
						episodeList.add(item);
					}
					Collections.sort(episodeList, new CustomComparator());
				}else {
					if(p.getUtils().getConnexio(p)){
						Log.v("Paralel","Informes hi ha connexio");
						// The progress dialog shown here is dismissed later by uploadContent or
						// errorListEpisodis, both of which tolerate a null or already closed
						// dialog.
						if(p.getConnexionsParaleles()!=null && p.getConnexionsParaleles().isLoadingEpisodis()){
							Log.v("Paralel","Informes estem descarregant els episodis");
							mProgressDialog = ProgressDialog.show(p, p.getString(R.string.echevarne_esperar), p.getString(R.string.echevarne_procesando), true);
						}
						else{
							p.callAlert(p.getString(R.string.echevarne_informes_error_nolistepisodis));
						}
					}else{
						p.callAlert(p.getString(R.string.echevarne_noconexion));
					}
				}
			}else{
				// A disabled user gets a non-cancelable alert whose only button ends the session.
				AlertDialog.Builder adb = new AlertDialog.Builder(p);
				adb.setCancelable(false);
				adb.setMessage(p.getString(R.string.echevarne_userdesabilitat));
				adb.setPositiveButton(getString(R.string.echevarne_aceptar_button),new AlertDialog.OnClickListener() {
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

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Checks for the file pdfPath/<peticion>.pdf, e.g. peticion "12345" maps to "12345.pdf"; only
	 * existence is tested, so an empty file still counts.
	 */
	private boolean existeixPdf(String nom){
		nom += ".pdf";
		File pdfFile = new File(pdfPath, nom);
		if(pdfFile.exists())
			return true;
		else
			return false;
	}	

	/**
	 * Deletes the stored file and redraws the list; when the file is already gone, the flag and
	 * list are left as they are.
	 */
	private void eliminarPdf(EpisodeItem pdf){
		String pdfName = pdf.getPeticion() + ".pdf";
		File pdfFile = new File(pdfPath, pdfName);
		if(pdfFile.exists()){
			pdfFile.delete();
			pdf.setDownloaded(false);
			miAdapterEpisodes_2.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on GetDataTask's background thread, so every UI call here goes through runOnUiThread.
	 * Returns, and also stores in errorConection, whether the fetch failed.
	 */
	private boolean loadListEpisodes(){
		Log.v("Paralel","loadListEpisodes");
		errorConection = false;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user", usuario.getIduser());
		params.put("password", usuario.getPassword());
		params.put("identificacio", "APP_ANDROID_20140801");

		// Blocking SOAP call to ListEpisodes with a 30-second timeout; an empty or null reply goes
		// to the no-response branch below.
		String response = soapManager.initConection(p, "ListEpisodes", "pRequest", params, 1, 30000);
		Log.v("PullRefresh","loadListEpisodes response= "+response);
		if(response != null && !TextUtils.isEmpty(response)){
			final HandlerListEpisodesParser episodesParser = new HandlerListEpisodesParser();
			try{
				/* Get a SAXParser from the SAXPArserFactory. */
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				/* Get the XMLReader of the SAXParser we created. */
				XMLReader xr = sp.getXMLReader();
				/* Create a new ContentHandler and apply it to the XML-Reader*/
				xr.setContentHandler(episodesParser);

				/* Create a new InputSource from the XML-Data to parse and apply it to the XML-Reader. */
				InputSource inputSource = new InputSource();
				inputSource.setEncoding("UTF-8");
				inputSource.setCharacterStream(new StringReader(response));
				xr.parse(inputSource);
			}catch(Exception e){
				// Any parse failure counts as a connection error, which skips the merge and leaves
				// the shown list untouched.
				errorConection = true;
			}
			if(!cancelTask && !errorConection){
				final int error = episodesParser.getError();
				// Error -1 and 92 both count as success and carry a list; 92 also triggers the
				// parser's alert message further down.
				if(error == -1 || error == 92){
					List<EpisodeItem> episodeListTemp = episodesParser.getListEpisode();
					boolean errorTecknon = episodesParser.isTecknonKo();

					Log.v("PullRefresh","errorTecknon= "+errorTecknon);
					Log.v("PullRefresh","episodeList="+episodeList.size());

					// An empty or missing fetched list is treated as an error, so a server reply
					// with no episodes never clears what is shown.
					if(episodeListTemp != null && episodeListTemp.size() > 0 && episodeList != null){
						// The merge works on a copy: the adapter reads episodeList on the UI thread
						// until onPostExecute swaps in the new list.
						List<EpisodeItem> episodeListShown = new ArrayList<EpisodeItem>(episodeList);
						//vemos cuales hay que anyadir/modificar en la list
						for (EpisodeItem episode : episodeListTemp) {
							// Episodes the server flags for refresh are queued for detail download
							// without checking the shown list.
							if(episode.isRefrescar()){
								hiHaCanvis = true;
								p.getPrefs().edit().putBoolean("necessitoGrafica", true).commit();
								episodeListToDownloadDetall.add(episode);
							}
							else{
								// contains relies on EpisodeItem's equality; an episode not found
								// is appended to the copy and queued as new.
								if(!episodeListShown.contains(episode)){
									hiHaCanvis = true;
									Log.v("PullRefresh","!episodeList.contains(episode)= "+episode.getPeticion());
									episodeListShown.add(episode);
									episodeListToDownloadDetall.add(episode);
									p.getPrefs().edit().putBoolean("necessitoGrafica", true).commit();
								}
								else{
									// For a known episode, the entry with the same peticion is
									// located and only a changed validation date queues it again;
									// the break stops at the first match.
									for (EpisodeItem episode2 : episodeListShown) {
										if(episode2.getPeticion().equals(episode.getPeticion())){
											if(!episode2.getFechaValidacion().equals(episode.getFechaValidacion())){
												p.getPrefs().edit().putBoolean("necessitoGrafica", true).commit();
												hiHaCanvis = true;
												episodeListToDownloadDetall.add(episode);
											}
											break;
										}
									}
								}
							}
						}

						// Only when something changed is the fetched list handed to the activity,
						// which onPostExecute then reads back through getLlistatEpisodis.
						if(hiHaCanvis)
							p.uploadListEpisodis(episodeListTemp, errorTecknon, true, true);
					}else
						errorConection = true;
				}else{
					errorConection = true;
					p.runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							// Each listed error code maps to its own activity action or message;
							// codes not listed set the error flag without any alert.
							switch(error){
							case 7:
								p.usuarioInexistente();
								break;
							case 8:
								p.contrasenyaErronea();
								break;
							case 90:
								p.callActualitzarApp();
								break;
							case 91:
								p.callAlert(p.getString(R.string.echevarne_errores_codi91));
								break;
							case 99:
								p.callAlert(p.getString(R.string.echevarne_errores_codi99));
								break;
							}
						}
					});
				}
				if(error == 92){
					p.runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							p.callAlert(episodesParser.getAlertMessage());
						}
					});
				}
			}
		}else{
			// A cancelled task stays silent and leaves errorConection false when the reply was
			// empty.
			if(!cancelTask){
				p.runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						p.callAlert(p.getString(R.string.echevarne_informes_sinrespuesta));				
					}
				});
				errorConection = true;
			}
		}
		return errorConection;
	}
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Stops the refresh task and raises the flag so a fetch already in progress skips its
		// alerts and UI updates.
		cancelTask();
	}

	@SuppressLint("NewApi")
	public void cancelTask(){
		cancelTask=true;
		if(soapTaskManual != null && soapTaskManual.getStatus() == AsyncTask.Status.RUNNING)
			soapTaskManual.cancel(true);
	}

	/**
	 * Rows come from episodeList by position; getItem and getItemId both return the position
	 * itself.
	 */
	private class miAdapterEpisodes extends BaseAdapter {
		private LayoutInflater mInflater;

		public miAdapterEpisodes(Context context) {
			mInflater = (LayoutInflater.from(context));
		}

		public int getCount() {
			return episodeList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null)
				convertView = mInflater.inflate(R.layout.listview_listpdf, null);

			ImageView fondo = (ImageView) convertView.findViewById(R.id.fondocuadro);
			// Rows alternate backgrounds by position parity: even positions use the grey box, odd
			// ones the white box.
			if(position%2==0){
				fondo.setImageResource(R.drawable.cuadro_gris_agenda);
			}else{
				fondo.setImageResource(R.drawable.cuadro_blanco_agenda);
			}
			ImageView pdfDownload = (ImageView) convertView.findViewById(R.id.imagepdf);
			ImageView eliminarPdf = (ImageView) convertView.findViewById(R.id.icono_eliminar);
			ImageView enviarPdfMail = (ImageView) convertView.findViewById(R.id.icono_compartir);

			// Delete and email icons are shown and wired only for downloaded rows; for other rows
			// they are INVISIBLE, which also keeps them from receiving clicks.
			if(episodeList.get(position).isDownloaded()){
				pdfDownload.setImageResource(R.drawable.icono_descargarpdf_azul);
				eliminarPdf.setVisibility(View.VISIBLE);
				enviarPdfMail.setVisibility(View.VISIBLE);

				// Emailing needs connectivity and a confirmation; the chosen episode is passed to
				// the activity by position, as at click time.
				enviarPdfMail.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(p.getUtils().getConnexio(p)){
							AlertDialog.Builder adb = new AlertDialog.Builder(p);
							adb.setCancelable(false);
							adb.setMessage(p.getString(R.string.echevarne_pdf_enviar));
							adb.setPositiveButton(p.getString(R.string.echevarne_si),new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { 
									p.enviarMailPdf(episodeList.get(position));
								}
							});
							adb.setNegativeButton(p.getString(R.string.echevarne_no),new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { 
									dialog.dismiss();
								}
							});
							adb.show();
						}else{
							p.callAlert(p.getString(R.string.echevarne_noconexion));
						}
					}
				});

				eliminarPdf.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder adb = new AlertDialog.Builder(p);
						adb.setCancelable(false);
						adb.setMessage(p.getString(R.string.echevarne_pdf_eliminar));
						adb.setPositiveButton(p.getString(R.string.echevarne_si),new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								eliminarPdf(episodeList.get(position));
							}
						});
						adb.setNegativeButton(p.getString(R.string.echevarne_no),new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								dialog.dismiss();
							}
						});
						adb.show();						
					}
				});
			}else{
				pdfDownload.setImageResource(R.drawable.icono_descargarpdf_gris);
				eliminarPdf.setVisibility(View.INVISIBLE);
				enviarPdfMail.setVisibility(View.INVISIBLE);
			}

			TextView fecha = (TextView) convertView.findViewById(R.id.fecha);
			fecha.setTypeface(p.getTipoNormal());
			TextView numero = (TextView) convertView.findViewById(R.id.numero);
			numero.setTypeface(p.getTipoNormal());
			numero.setText(episodeList.get(position).getPeticion());

			Date data = new Date();
			try {
				// A stored date "05/03/2014" is parsed and shown as "05/03/14"; when parsing fails
				// the date text is left unchanged.
				data = formateadorIn.parse(episodeList.get(position).getFecha());
			} catch (ParseException e) {
				data = null;
				e.printStackTrace();
			}

			if(data != null){
				fecha.setText(formateadorOut.format(data)); 
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Checked at click time, so disabling the user after the list was built still
					// blocks downloads and opening.
					if(!p.getPrefs().getBoolean("userDesabilitat", false)){
						if(!episodeList.get(position).isDownloaded()){
							if(p.getUtils().getConnexio(p)){
								initDownloadPdf(episodeList.get(position));
							}else{
								p.callAlert(p.getString(R.string.echevarne_noconexion));
							}
						}else{
							// itemToDownload must be set before obrirPdf, which builds the file
							// name from it.
							itemToDownload = episodeList.get(position);
							obrirPdf();
						}
					}
					else{
						AlertDialog.Builder adb = new AlertDialog.Builder(p);
						adb.setCancelable(false);
						adb.setMessage(p.getString(R.string.echevarne_userdesabilitat));
						adb.setPositiveButton(getString(R.string.echevarne_aceptar_button),new AlertDialog.OnClickListener() {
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

	protected class GetDataTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			try{
				// Increments a shared visibility counter; onPostExecute or onCancelled, whichever
				// AsyncTask calls, decrements it once, and the bar hides only when the count
				// reaches 0.
				ProgressBarGeneral.incrementVisible();
				p.setProgressBarVisible(true);
			}
			catch(Exception e){}
		}

		@Override
		protected String doInBackground(Context... params) {
			// Reset here, on the background thread, so the merge starts from a clean change flag
			// and an empty queue.
			hiHaCanvis = false;
			episodeListToDownloadDetall.clear();
			loadListEpisodes();
			return "Correcte";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			// Raised so that loadListEpisodes, still running in the background, skips its alerts
			// and results.
			cancelTask=true;
			try{
				Log.v("ProgressBarGeneral", "decrementVisible finish");
				int progress = ProgressBarGeneral.decrementVisible();
				if(progress==0){
					p.setProgressBarVisible(false);
				}			
			}
			catch(Exception e){
				Log.v("ProgressBarGeneral", "decrementVisible finish Exception");
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared before any check so a later uploadContent does not treat its result as
			// answering this refresh.
			isManualCalling = false;
			if(!cancelTask){
				if(!errorConection){
					if(!errorConection && hiHaCanvis){
						// The list is re-read from the activity, which uploadListEpisodis updated
						// during the merge, then sorted and checked against disk.
						episodeList = p.getLlistatEpisodis();
						Collections.sort(episodeList, new CustomComparator());
						for (EpisodeItem item : episodeList) 
							item.setDownloaded(existeixPdf(item.getPeticion()));
						miAdapterEpisodes_2.notifyDataSetChanged();
						// A copy is passed so the next refresh can clear
						// episodeListToDownloadDetall without touching what the downloader holds.
						p.getConnexionsParaleles().startDownloadDetallsEpisodis(new ArrayList<EpisodeItem>(episodeListToDownloadDetall));
					}
				}
				Log.v("PullRefresh","pullRefreshComplet");
			}
			// The spinner is stopped whether or not the fetch succeeded or was cancelled, so the
			// refresh gesture is always released.
			if(swipeView.isRefreshing())
				swipeView.onRefreshingComplete();

			try{
				Log.v("ProgressBarGeneral", "decrementVisible finish");
				int progress = ProgressBarGeneral.decrementVisible();
				if(progress==0){
					p.setProgressBarVisible(false);
				}			
			}
			catch(Exception e){
				Log.v("ProgressBarGeneral", "decrementVisible finish Exception");
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Dismisses any pending progress dialog and shows one error alert; errorVisible stops a second
	 * alert from stacking until the first is dismissed.
	 */
	public void errorListEpisodis(){
		try{
			mProgressDialog.dismiss();
			Log.v("Paralel","closeProcesando");
		}
		catch(Exception e){
			Log.v("Paralel","UploadContent exception= " + e.getMessage());
		}
		try{
			if(!errorVisible){
				errorVisible = true;
				AlertDialog.Builder adb = new AlertDialog.Builder(p);
				adb.setCancelable(false);
				adb.setMessage(getString(R.string.echevarne_informes_error_nolistepisodis));
				adb.setPositiveButton(getString(R.string.echevarne_aceptar_button),new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						errorVisible = false;
						dialog.dismiss();
					}
				});
				adb.show();				
			}
		}
		catch(Exception e){
			Log.v("Paralel","UploadContent exception= " + e.getMessage());
		}
	}

	/**
	 * The hiHaCanvis parameter hides the field of the same name, so only the caller's value
	 * decides whether the list is reloaded.
	 */
	public void uploadContent(final boolean errorTecknon, final boolean hiHaCanvis){
		try{
			Log.v("Paralel","uploadContent");
			try{
				mProgressDialog.dismiss();
			}
			catch(Exception e){
				Log.v("Paralel","UploadContent exception 1= " + e.getMessage());
			}
			if(hiHaCanvis){
				Log.v("Paralel","hiHaCanvis");
				try{
					// Reloads the activity's list, recomputes each downloaded flag and sorts it,
					// then builds a fresh adapter instead of notifying the old one.
					episodeList = p.getLlistatEpisodis();
					Log.v("Paralel","episodeList");
					if(episodeList != null && episodeList.size() > 0){
						for (EpisodeItem item : episodeList) 
							item.setDownloaded(existeixPdf(item.getPeticion()));
						Collections.sort(episodeList, new CustomComparator());
						lv2 = (ListView) view.findViewById(R.id.ListPdfs);

						miAdapterEpisodes_2 = new miAdapterEpisodes(p);
						lv2.setAdapter(miAdapterEpisodes_2);
						// Only a refresh started by the swipe gesture has its spinner ended here.
						if(isManualCalling && swipeView.isRefreshing()){
							swipeView.onRefreshingComplete();
						}
					}else{
						p.callAlert(p.getString(R.string.echevarne_informes_error_nolistepisodis));				
					}
				}
				catch(Exception e){
					Log.v("Paralel","UploadContent exception 2= " + e.getMessage());
				}
			}else if(isManualCalling){
				Log.v("Paralel","!hiHaCanvis");
				if(swipeView.isRefreshing()){
					swipeView.onRefreshingComplete();
				}
			}
		}
		catch(Exception e){
			Log.v("Paralel","uploadContent Exception total e=" + e.getMessage());
		}
	}

	////////////////////////////////////////////////////////////////////
	//////////////////      DESCARGA PDFs      /////////////////////////
	////////////////////////////////////////////////////////////////////

	@SuppressLint("NewApi")
	private void initDownloadPdf(EpisodeItem pdf){
		// Stored in the shared field because the download task's background work and onPostExecute
		// read the episode from it.
		itemToDownload = pdf;
		soapDownloadTask = new InitTaskSoapDownload();
		if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.HONEYCOMB)
			soapDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
		else
			soapDownloadTask.execute(p);
	}

	/**
	 * Runs on the download task's background thread. Requests a PDF URL for itemToDownload from
	 * CreatePDF with a 10-second timeout, then streams the file via downloadPdf.
	 */
	private void initDownloadConection() {
		errorConection = false;
		// Reset first so onPostExecute cannot show a code left over from an earlier download.
		respostaServidor = -1;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user", usuario.getIduser());
		params.put("password", usuario.getPassword());
		params.put("peticio", itemToDownload.getPeticion());
		params.put("identificacio", "APP_ANDROID_20130901");

		String response = soapManager.initConection(p, "CreatePDF", "pRequest", params, 0, 10000);
		if(response != null && !TextUtils.isEmpty(response)){

			HandlerPdfsURLParser urlParser = null;

			try{
				/* Get a SAXParser from the SAXPArserFactory. */
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				/* Get the XMLReader of the SAXParser we created. */
				XMLReader xr = sp.getXMLReader();
				/* Create a new ContentHandler and apply it to the XML-Reader*/
				urlParser = new HandlerPdfsURLParser();
				xr.setContentHandler(urlParser);

				/* Create a new InputSource from the XML-Data to parse and apply it to the XML-Reader. */
				InputSource inputSource = new InputSource();
				inputSource.setEncoding("UTF-8");
				inputSource.setCharacterStream(new StringReader(response));
				xr.parse(inputSource);
			}catch(Exception e){
				errorConection = true;
			}

			if(!errorConection){
				// urlParser is non-null here: it is assigned before parsing, and any exception has
				// already set errorConection.
				boolean error = urlParser.isError();
				if(!error){
					String url = urlParser.getUrlPdf();
					if(url != null && !TextUtils.isEmpty(url)){
						downloadPdf(url);
					}else
						errorConection = true;
				}else{
					errorConection = true;
					// A server-reported failure keeps its code, which onPostExecute turns into a
					// specific message.
					respostaServidor = urlParser.getCodigoError();
				}
			}

		}else
			errorConection = true;
	}

	private void downloadPdf(String urlPdf){
		// Turns off HTTP keep-alive for the whole process, not just this request, matching the
		// close header set below.
		System.setProperty("http.keepAlive", "false");

		try {                    
			URL url = new URL(urlPdf);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(10000);  
			urlConnection.setReadTimeout(10000);  
			urlConnection.setRequestMethod("GET");             	           
			urlConnection.setRequestProperty("connection", "close"); 
			urlConnection.setDoOutput(false);

			String path = itemToDownload.getPeticion() + ".pdf";
			File pdfFile = new File(pdfPath, path);
			// The file is created or truncated before any bytes arrive. A failed transfer deletes
			// it below, so a partial or empty file never counts as downloaded.
			FileOutputStream fileOutput = new FileOutputStream(pdfFile); 
			InputStream inputStream = urlConnection.getInputStream(); 
			byte[] buffer = new byte[1024];
			int bufferLength = 0; 

			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((bufferLength = inputStream.read(buffer)) > 0 ) { 
				fileOutput.write(buffer, 0, bufferLength);                 
			}
			fileOutput.close();    
			inputStream.close(); 
			urlConnection.disconnect(); 
		}
		catch (MalformedURLException e) {  
			// Only new URL can throw this, before the file is opened, so there is no file to
			// remove.
			errorConection = true;
		}
		catch (IOException e) {  
			errorConection = true;
			new File(pdfPath, itemToDownload.getPeticion() + ".pdf").delete();
		}
		catch (Exception e) {  
			errorConection = true;
			new File(pdfPath, itemToDownload.getPeticion() + ".pdf").delete();
		}
	}

	protected class InitTaskSoapDownload extends AsyncTask<Context, Integer, String> {

		public InitTaskSoapDownload () {
			super();
		}

		@Override
		protected void onPreExecute(){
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

			p.closeProcesando();

			// On success the row matching the peticion is marked downloaded, the list redraws and
			// the new file opens right away.
			if(!errorConection){
				for (EpisodeItem item : episodeList)
					if(item.getPeticion().compareTo(itemToDownload.getPeticion()) == 0){
						item.setDownloaded(true);
						break;
					}

				miAdapterEpisodes_2.notifyDataSetChanged();
				obrirPdf();
			}else{
				// Codes 0 and any unlisted code, such as 9, get the generic download error; -1
				// means the failure came with no server code.
				if(respostaServidor != -1){
					switch(respostaServidor){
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
	 * Opens only a non-empty file, so an empty PDF shows the download error instead of a blank
	 * viewer.
	 */
	private void obrirPdf(){
		String path = itemToDownload.getPeticion() + ".pdf";
		File targetFile = new File(pdfPath, path);
		if(targetFile.exists() && targetFile.length() > 0){
			// The file sits in private app storage, so it is shared through the app's content
			// provider URI instead of a file path.
			Uri internal=PdfProvider.getUri(targetFile);
			viewPdf(internal);
		}else{
			p.callAlert(p.getString(R.string.echevarne_pdf_descarga_error));
		}

	}

	private void viewPdf(final Uri file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(file, "application/pdf");
		// Without the read grant the viewer app could not open the provider URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try
		{
			startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			// With no app able to view PDFs, a dialog offers to open a store listing for a PDF
			// reader; cancel just closes it.
			AlertDialog.Builder builder = new AlertDialog.Builder(p);
			builder.setMessage(p.getString(R.string.echevarne_pdf_descarga_no_aplicacion));
			builder.setPositiveButton(p.getString(R.string.echevarne_aceptar_button),new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
					startActivity(intent);
				}
			});
			builder.setNegativeButton(p.getString(R.string.echevarne_cancelar_button), null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
