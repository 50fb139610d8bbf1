/*
 * Shows the detail of one report episode and gives access to its PDF. The episode's XML comes from
 * the activity's cache or, if that is empty or the user pulls to refresh, from a "GetEpisode" SOAP
 * call on a background task. omplirLayouts parses that XML with DOM and adds one inflated row per
 * Unidad, Seccion, Tecnica and Resultado node, in document order. Result rows turn red when their
 * value is outside the reference range, and get a chart button when a TCDetall entry marks their
 * code. The PDF button either opens an existing local file or runs a "CreatePDF" call whose
 * returned URL is downloaded into the app's files folder. Background methods report through the
 * shared fields errorConection, respostaServidor and novaRespostaXml, which the tasks'
 * onPostExecute methods read on the UI thread.
 */
package com.brilazo.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.brilazo.pack.InformePrueba;
import com.brilazo.pack.PdfProvider;
import com.brilazo.pack.SoapManager;
import com.brilazo.pack.TCDetall;
import com.brilazo.pack.UsuariItem;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Fragment_InformeResultados_Detalle extends Fragment {

	View view;

	/**
	 * Host activity, cast in onCreateView; nearly every UI helper, string and stored value below
	 * is reached through it.
	 */
	MainActivity p ;

	EpisodeItem episode;

	UsuariItem usuario;

	/**
	 * Episode whose PDF is downloaded or opened. initDownloadConection, downloadPdf and obrirPdf
	 * all read it, so it must be set before any of them runs.
	 */
	EpisodeItem itemToDownload;

	SoapManager soapManager = new SoapManager();


	/**
	 * Set by the background download code and read in onPostExecute; it is cleared at the start of
	 * each SOAP call.
	 */
	private boolean errorConection = false;
	private boolean errorParser = false;

	/**
	 * Incoming dates are parsed with a four-digit year and shown again with only the last two
	 * digits of the year.
	 */
	SimpleDateFormat formateadorIn = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
	SimpleDateFormat formateadorOut = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());

	LinearLayout layoutinflate;
	LayoutInflater layoutInflater;
	/**
	 * Row counter used to alternate the background of result rows. Each Unidad, Seccion or Tecnica
	 * node resets it, so the first result under a header is always grey.
	 */
	int rowPruebaElement = 0;
	ScrollView scroll;

	/**
	 * Folder that holds downloaded PDFs, each named after its peticion plus ".pdf".
	 */
	String pdfPath = "";

	/**
	 * Error code reported by the PDF service; -1 means no code was returned.
	 */
	int respostaServidor = -1;

	List<TCDetall> listTCDetall = new ArrayList<TCDetall>();

	/**
	 * Descriptions of the latest Tecnica and Seccion nodes whose display level is not 1. A level-1
	 * node of the same kind clears them. Result rows built while they are non-empty get a popup
	 * button that shows them.
	 */
	String heatherTecnica = "";
	String heatherSeccion = "";
	
	
	/**
	 * Help popup views, looked up in the activity's layout rather than in this fragment's view.
	 */
	RelativeLayout relPopup;
	ImageView imagePopup;
	boolean isPopupVisible = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_informeresultados_detalle, container, false);
		p = (MainActivity) getActivity();
		// Records this screen's number in the activity.
		p.setNumFragment(16);
		
		Log.v("Detalles", "onCreateView");
		
		// Analytics failures are swallowed so that the screen still builds.
		try {
			Tracker tracker = EasyTracker.getInstance(p);
			// You have now established the tracker. Add the following line to track screen views.
			tracker.set("&cd", "Informe");
			tracker.send(MapBuilder.createAppView().build());
		} catch (Exception e) {
		}

	
	

		try {
			// If the files dir cannot be read, the bare path is used instead.
			pdfPath = p.getFilesDir().getAbsolutePath()+"/Echevarne/PDFs";
		} catch (Exception e) {
			pdfPath = "/Echevarne/PDFs";
		} 

		File docsFolder = new File(pdfPath);
		// The folder must exist before downloadPdf opens a FileOutputStream inside it.
		if(!docsFolder.exists()) {
			docsFolder.mkdirs();

		}


		// May be null or empty. getClickable and the "no charts" alert both handle that case.
		listTCDetall = p.getTCDetall();
		Log.v("Detalles", "episodeList");

		Gson gson = new Gson();
		// The user is stored as JSON under "Usuari". With no stored user, usuario stays null and
		// the fragment goes back to the main report list.
		String json = p.getPrefs().getString("Usuari", "");
		if(!TextUtils.isEmpty(json)){
			usuario = gson.fromJson(json, UsuariItem.class);
		} 


		swipeView = (CustomSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeView.setRefreshMode(2);
		swipeView.enableTopProgressBar(true);
		swipeView.enableTopRefreshingHead(false);
		swipeView.setmReturnToOriginalTimeout(200);// Just a recommendation
		swipeView.setmRefreshCompleteTimeout(100);// Just a recommendation
		swipeView.setProgressBarColor(Color.argb(255, 2, 84, 137) ,Color.argb(255, 219, 219, 219),Color.argb(255, 2, 84, 137) ,Color.argb(255, 219, 219, 219)); // The swipe circles colors
		// A pull-to-refresh sets isManualCalling, which makes InitTaskSoap skip the processing
		// dialog and the no-charts alert.
		swipeView.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() {
			@Override
			@SuppressLint("NewApi")
			public void onRefresh() {
				if(p.getUtils().getConnexio(p)){
					isManualCalling = true;
					loadData();
				} else {
					p.callAlert(p.getString(R.string.echevarne_noconexion));
				}
			}
		});


		if(usuario != null){
			 episode =  p.getEpisodeDetall();
			 if(episode != null){
				 
				 Log.v("Grafica", "Episode!=null");
				 
				 // The downloaded state is recomputed from the disk each time the view is created,
				 // not taken from the item.
				 episode.setDownloaded(existeixPdf(episode.getPeticion()));
				 TextView titAct = (TextView) p.findViewById(R.id.tituloact);
				 titAct.setText(episode.getPeticion());


				 layoutinflate = (LinearLayout) view.findViewById(R.id.layoutinflater);
				 scroll = (ScrollView) view.findViewById(R.id.scroll);

				 TextView pdf = (TextView) view.findViewById(R.id.textpdf);
				 pdf.setTypeface(p.getTipoBoldNeto());

				 RelativeLayout buttonPdf = (RelativeLayout) view.findViewById(R.id.btnpdf);
				 buttonPdf.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 // A missing file needs a connection to download. An existing file is
						 // opened directly, and itemToDownload is set first because obrirPdf reads
						 // it.
						 if(!episode.isDownloaded()){
							 if(p.getUtils().getConnexio(p)){
								 initDownloadPdf(episode);
							 } else p.callAlert(p.getString(R.string.echevarne_noconexion));
						 } else {
							 itemToDownload = episode;
							 obrirPdf();
						 }


					 }
				 });


				 // Popup
				 relPopup = (RelativeLayout) p.findViewById(R.id.relinfograficas);
				 imagePopup = (ImageView) p.findViewById(R.id.fondografica);



				 TextView graficas = (TextView) view.findViewById(R.id.textbtngrafica);
				 graficas.setTypeface(p.getTipoBoldNeto());
				 RelativeLayout buttonGraficas = (RelativeLayout) view.findViewById(R.id.btngrafica);
				 // Each tap toggles the popup. Before showing it, the image is chosen by language:
				 // index 0 gets one drawable and any other value gets the other.
				 buttonGraficas.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 if(isPopupVisible){
							 relPopup.setVisibility(View.GONE);
							 isPopupVisible = false;
						 }
						 else {
							 
							 
							 if(p.getIdioma()== 0) imagePopup.setImageResource(R.drawable.popup_ayuda_es);
								else imagePopup.setImageResource(R.drawable.popup_ayuda_cat);
							 
							 
							 relPopup.setVisibility(View.VISIBLE);
							 isPopupVisible = true;
						 }
					 }
				 });

				 Button btnClosePopup = (Button) p.findViewById(R.id.btn_close);
				 // Uses the same toggle as the chart button. Since the popup is normally visible
				 // when this button is reachable, a tap hides it.
				 btnClosePopup.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 if(isPopupVisible){
							 relPopup.setVisibility(View.GONE);
							 isPopupVisible = false;
						 }
						 else {
							 
							 
							 if(p.getIdioma()== 0) imagePopup.setImageResource(R.drawable.popup_ayuda_es);
								else imagePopup.setImageResource(R.drawable.popup_ayuda_cat);
							 
						
							 relPopup.setVisibility(View.VISIBLE);
							 isPopupVisible = true;
						 }
					 }
				 });


				 Log.v("Detalles", "isDetallFromEpisode");
				 

					// Cached XML for this peticion. If it is empty, the data is fetched from the
					// server. Otherwise the header and rows are drawn at once from the cache.
					respostaXml = p.getDetallFromEpisode(episode.getPeticion());
						
					
					Log.v("Detalles", "respostaXml");
					
					if(TextUtils.isEmpty(respostaXml)){
					if(p.getUtils().getConnexio(p)) {
						isManualCalling = false;
						// An automatic load, so InitTaskSoap shows the processing dialog.
						loadData();
					} else p.callAlert(p.getString(R.string.echevarne_noconexion));
				} else {

					// Fills the header before the rows, then reveals the scroll area.
					getDataPrincipal();
					omplirLayouts();

					scroll.setVisibility(View.VISIBLE);
					layoutinflate.setVisibility(View.VISIBLE);

					// isGraficavisible records whether chart data was available at first draw.
					// refreshFromBackground redraws only while it is false.
					if(listTCDetall==null || (listTCDetall!=null && listTCDetall.size()==0)){
						isGraficavisible = false;
						p.callAlert(p.getString(R.string.echevarne_informes_nograficas));
					}
					else isGraficavisible = true;

				}

			} else p.returnFragmentInformesPrincipal();
		} else p.returnFragmentInformesPrincipal();

		return view;
	}

	protected InitTaskSoap soapTask;

	/**
	 * Each call creates a new task, because an AsyncTask can run only once. From Honeycomb on, the
	 * thread pool executor is used so this load runs in parallel instead of on the serial default
	 * executor.
	 */
	@SuppressLint("NewApi")
	private void loadData() {
		soapTask = new InitTaskSoap();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			soapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
		} else {
			soapTask.execute(p);
		}

	}

	
	protected InitTaskSoapDownload soapDownloadTask;

	private boolean isManualCalling = false;


	@SuppressLint("NewApi")
	private void initDownloadPdf(EpisodeItem pdf) {
		// Must be set before the task starts, since doInBackground reads it.
		itemToDownload = pdf;
		soapDownloadTask = new InitTaskSoapDownload();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			soapDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
		} else {
			soapDownloadTask.execute(p);
		}

	}




	String novaRespostaXml = "";
	/**
	 * Runs on the background thread and stores the raw reply in novaRespostaXml, waiting up to
	 * 30000 ms. It does not touch the UI.
	 */
	private void initSoapConection() {
		errorConection = false;



		HashMap<String, String> params = new HashMap<String, String>();

		params.put("user", usuario.getIduser());
		params.put("password", usuario.getPassword());
		params.put("peti", episode.getPeticion());

		novaRespostaXml = soapManager.initConection(p, "GetEpisode", "pRequest", params, 0, 30000);
	
	}
	
	
	
	
	
	/**
	 * True only when a file named nom + ".pdf" exists in pdfPath.
	 */
	private boolean existeixPdf(String nom) {
		String file = nom+".pdf";

		File origFile = new File(pdfPath, file);
		if(origFile.exists()) return true;
		else return false;
	}


	String respostaXml;
	private boolean isGraficavisible = false;

	/**
	 * Rebuilds the row list from respostaXml. It clears the layout and parses the XML, with
	 * DOCTYPE declarations rejected where the parser supports that. It then walks the direct
	 * children of every Departamento node in document order. If the parse fails, errorParser is
	 * set and the list stays empty.
	 */
	private void omplirLayouts() {

		Log.v("Detalles", "omplirLayouts");

		layoutinflate.removeAllViews();


		layoutInflater = (LayoutInflater) p.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		Document doc = null;

		try {


			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// No DOCTYPE declarations, so no external entities
			try {
				// Parsers without this feature throw here. The error is ignored and parsing goes
				// on without the restriction.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(respostaXml));
			doc = db.parse(source);

		} catch (ParserConfigurationException e) {
			errorParser = true;
		} catch (SAXException e) {
			errorParser = true;
		} catch (Exception e) {
			errorParser = true;
		}

		if(doc!=null){


			NodeList nodes = doc.getElementsByTagName("Departamento");

			for (int i=0;i<nodes.getLength();i++) {
				//for each department in the list


				// we get all the children of the Department 
				Node departamento = nodes.item(i);
				Node nextChild = departamento.getFirstChild();

				// for each children
				while(nextChild != null) {


					if(nextChild.getNodeName().compareTo("Unidad") == 0) {

						rowPruebaElement = 0;
						// Every node kind defaults to display level 1. A missing or non-numeric
						// NivelVisualizacion keeps that default.
						int level = 1;
						Element line = (Element) nextChild;


						// Get nivel de visualitxacio
						NodeList nivel = line.getElementsByTagName("NivelVisualizacion");
						if(nivel!=null && nivel.getLength()>0){
							try {
								level = Integer.parseInt(nivel.item(0).getTextContent());
							} catch (NumberFormatException e) {
							} catch (Exception e) {
							}

						}

						// get unitat
						NodeList title = line.getElementsByTagName("Descripcion");
						if(title!=null && title.getLength()>0){
							String nom = title.item(0).getTextContent();
							if(nom != null && !TextUtils.isEmpty(nom)){



								// A level-1 unit becomes a heading row. Any other level becomes an
								// underlined link that shows the unit text in a dialog.
								if(level==1) addTitleRow(nom);
								else addLineClickableUnidad(nom);
							}

						}
					} else if(nextChild.getNodeName().compareTo("Seccion") == 0) {

					

						rowPruebaElement = 0;

						int level = 1;
						Element line = (Element) nextChild;


						// Get nivel de visualitxacio
						NodeList nivel = line.getElementsByTagName("NivelVisualizacion");
						if(nivel!=null && nivel.getLength()>0){
							try {
								level = Integer.parseInt(nivel.item(0).getTextContent());
							} catch (NumberFormatException e) {
							} catch (Exception e) {
							}

						}

						// get descripcio seccio
						NodeList title = line.getElementsByTagName("Descripcion");
						if(title!=null && title.getLength()>0){
							String nom = title.item(0).getTextContent();
							if(nom != null && !TextUtils.isEmpty(nom)){

								// A level-1 section is drawn as a row and clears the pending
								// header. Any other level is not drawn but stored, so later result
								// rows can show it in their popup.
								if(level==1) {
									addSectionRow(nom);
									heatherSeccion = "";
								} else {
									heatherSeccion = nom;
								}

							}

						}
					} else if(nextChild.getNodeName().compareTo("Tecnica") == 0) {





						rowPruebaElement = 0;

						int level = 1;
						Element line = (Element) nextChild;


						// Get nivel de visualitxacio
						NodeList nivel = line.getElementsByTagName("NivelVisualizacion");
						if(nivel!=null && nivel.getLength()>0){
							try {
								level = Integer.parseInt(nivel.item(0).getTextContent());
							} catch (NumberFormatException e) {
							} catch (Exception e) {
							}

						}

						// get descripcio tecnica
						NodeList title = line.getElementsByTagName("Descripcion");
						if(title!=null && title.getLength()>0){
							String nom = title.item(0).getTextContent();
							if(nom != null && !TextUtils.isEmpty(nom)){

								if(level==1){
									addTecnicaRow(nom);
									heatherTecnica = "";}
								else{
									heatherTecnica = nom;
								}

							}

						}
					} else if(nextChild.getNodeName().compareTo("Resultado") == 0) {



						// Fields whose tags are missing or empty keep whatever defaults
						// InformePrueba gives them.
						InformePrueba prueba = new InformePrueba();

						int level = 1;
						Element line = (Element) nextChild;



						// Get nivel de visualitxacio
						NodeList nivel = line.getElementsByTagName("NivelVisualizacion");
						if(nivel!=null && nivel.getLength()>0){
							try {
								level = Integer.parseInt(nivel.item(0).getTextContent());
							} catch (NumberFormatException e) {
							} catch (Exception e) {
							}

						}

						// get descripcio prova
						NodeList title = line.getElementsByTagName("Descripcion");
						if(title!=null && title.getLength()>0){
							String nom = title.item(0).getTextContent();
							if(nom != null && !TextUtils.isEmpty(nom)){
								prueba.setDescripcion(nom);
							}
						}

						// get valor prova
						NodeList valor = line.getElementsByTagName("Valor");
						if(valor!=null && valor.getLength()>0){
							String nom = valor.item(0).getTextContent();
							if(nom != null && !TextUtils.isEmpty(nom)){
								prueba.setValor(nom);
							}
						}

						// get Unidades prova
						NodeList Unidades = line.getElementsByTagName("Unidades");
						if(Unidades!=null && Unidades.getLength()>0){
							String nom = Unidades.item(0).getTextContent();
							if(nom != null && !TextUtils.isEmpty(nom)){
								prueba.setUnidades(nom);
							}
						}

						// get ValoresReferencia prova
						NodeList ValoresReferencia = line.getElementsByTagName("ValoresReferencia");
						if(ValoresReferencia!=null && ValoresReferencia.getLength()>0){
							String nom = ValoresReferencia.item(0).getTextContent();
							if(nom != null && !TextUtils.isEmpty(nom)){
								prueba.setValoresReferencia(nom);
							}
						}

						// get CodigoIdentificacio prova
						NodeList CodigoIdentifica = line.getElementsByTagName("CodigoIdentifica");
						if(CodigoIdentifica!=null && CodigoIdentifica.getLength()>0){
							String nom = CodigoIdentifica.item(0).getTextContent();
							if(nom != null && !TextUtils.isEmpty(nom)){
								prueba.setCodigoIdentifica(nom);
							}
						}

						// A result with a blank identification code is never clickable. Otherwise
						// getClickable looks the code up in listTCDetall.
						if(!TextUtils.isEmpty(prueba.getCodigoIdentifica().trim())) prueba.setClickable(getClickable(prueba.getCodigoIdentifica()));
						else prueba.setClickable(false);

						// A level-1 result becomes a full data row. Any other level becomes a
						// "view notes" link.
						if(level==1) addPruebasRow(prueba);
						else addLineClickablePrueba(prueba);

					} 


					nextChild = nextChild.getNextSibling();
				}

			}

		} else errorParser = true;


	}


	/**
	 * Returns true at the first TCDetall whose getGrafica parses to 1 and whose trimmed code
	 * contains the trimmed argument. The match is by substring, so a code "12" matches an entry
	 * "A123". Entries whose grafica is not a number are skipped by the catch. A null or empty list
	 * gives false.
	 */
	private boolean getClickable(String codigo) {
		boolean clickable = false;

		if(listTCDetall!=null && listTCDetall.size()>0){

			for (TCDetall detall : listTCDetall) {
				try {
					
					if(Integer.parseInt(detall.getGrafica())==1){
						
						if(detall.getCodigo().trim().contains(codigo.trim())) return true;
					}
				} catch (Exception e) {
				}
			}
		} 

		return clickable;
	}

	/**
	 * Fills the header with the peticion and the reformatted date. If the date does not match
	 * dd/MM/yyyy, the date field keeps the layout's text.
	 */
	private void getDataPrincipal() {


		Log.v("Detalles", "respostaXml");

		TextView titulofecha = (TextView) view.findViewById(R.id.fechatit);
		titulofecha.setTypeface(p.getTipoNormal()); 
		TextView titulonumero = (TextView) view.findViewById(R.id.numerotit);
		titulonumero.setTypeface(p.getTipoNormal()); 

		TextView fecha = (TextView) view.findViewById(R.id.fecha);
		fecha.setTypeface(p.getTipoBold()); 

		TextView numero = (TextView) view.findViewById(R.id.numero);
		numero.setTypeface(p.getTipoBold()); 
		numero.setText(episode.getPeticion());

		Date data = new Date();

		try {
			data = formateadorIn.parse(episode.getFecha());
		} catch (ParseException e) {
			e.printStackTrace();
			data = null;
		}

		if(data!=null){
			fecha.setText(formateadorOut.format(data));
		}
	}








	/**
	 * Adds a bold heading row for a level-1 unit.
	 */
	private void addTitleRow(String nom) {
		RelativeLayout relUnidad = (RelativeLayout) layoutInflater.inflate(R.layout.inflate_informes_titulo, null);

		TextView textUnidad = (TextView) relUnidad.findViewById(R.id.titulo);
		textUnidad.setTypeface(p.getTipoBold());
		textUnidad.setText(nom);
		layoutinflate.addView(relUnidad);

	}

	/**
	 * Adds an underlined "view notes" link. A tap opens a dialog with the result's description
	 * after its label, or an empty message if there is no description. The dialog is not
	 * cancelable, so only its button closes it.
	 */
	private void addLineClickablePrueba(final InformePrueba prueba) {
		RelativeLayout relUnidad = (RelativeLayout) layoutInflater.inflate(R.layout.inflate_informes_lineclickable, null);

		TextView textUnidad = (TextView) relUnidad.findViewById(R.id.titulo);
		textUnidad.setTypeface(p.getTipoBold());
		
		String text = p.getString(R.string.echevarne_informes_ver_notas);
		SpannableString content = new SpannableString(text);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		textUnidad.setText(content);
		textUnidad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String texto = "";
				if(!TextUtils.isEmpty(prueba.getDescripcion())){
					texto = texto.concat(p.getString(R.string.echevarne_informes_ver_prueba_descripcion)+" "+prueba.getDescripcion()+"\n");
				}
				
				AlertDialog.Builder adb = new AlertDialog.Builder(p);

				adb.setCancelable(false);
				adb.setMessage(texto);	

				adb.setPositiveButton(getString(R.string.echevarne_aceptar_button), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});


				adb.show();
			}
		});
		layoutinflate.addView(relUnidad);
	}



	/**
	 * Called from outside with a fresh chart list. It redraws only while isGraficavisible is
	 * false, so only the first list received after an empty one triggers a rebuild. It needs the
	 * views set up in onCreateView.
	 */
	public void refreshFromBackground(List<TCDetall> listDetall) {
		
		Log.v("Paralel", "refreshFromBackground ");
		
		if(!isGraficavisible){
			
			Log.v("Paralel", "!isGraficavisible");
			
			listTCDetall = listDetall;
			getDataPrincipal();
			omplirLayouts();

			scroll.setVisibility(View.VISIBLE);
			layoutinflate.setVisibility(View.VISIBLE);

			isGraficavisible = true;
		}

	}

	/**
	 * Adds an underlined link that shows the unit text in a non-cancelable dialog.
	 */
	private void addLineClickableUnidad(final String nom) {
		RelativeLayout relUnidad = (RelativeLayout) layoutInflater.inflate(R.layout.inflate_informes_lineclickable, null);

		TextView textUnidad = (TextView) relUnidad.findViewById(R.id.titulo);
		textUnidad.setTypeface(p.getTipoBold());
		
		String text = p.getString(R.string.echevarne_informes_ver_unidad);
		SpannableString content = new SpannableString(text);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		textUnidad.setText(content);

		textUnidad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AlertDialog.Builder adb = new AlertDialog.Builder(p);

				adb.setCancelable(false);
				adb.setMessage(nom);	

				adb.setPositiveButton(getString(R.string.echevarne_aceptar_button), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});


				adb.show();
			}
		});
		layoutinflate.addView(relUnidad);
	}

	/**
	 * The name is wrapped in <u> and passed through Html.fromHtml to underline it, so any markup
	 * inside the name is interpreted as well.
	 */
	private void addSectionRow(String nom) {
		RelativeLayout relUnidad = (RelativeLayout) layoutInflater.inflate(R.layout.inflate_informes_seccion, null);
		TextView text = (TextView) relUnidad.findViewById(R.id.tit1);

		String result="<u>"+nom+"</u>";

		text.setTypeface(p.getTipoNormal());
		text.setText(Html.fromHtml(result));
		layoutinflate.addView(relUnidad);

	}

	/**
	 * Uses the same layout as a section row, but without underlining. The second column is set
	 * INVISIBLE so it still takes its space.
	 */
	private void addTecnicaRow(String nom) {
		RelativeLayout relUnidad = (RelativeLayout) layoutInflater.inflate(R.layout.inflate_informes_seccion, null);
		TextView text = (TextView) relUnidad.findViewById(R.id.tit1);

		text.setTypeface(p.getTipoNormal());

		text.setText(nom);
		TextView text2 = (TextView) relUnidad.findViewById(R.id.tit2);
		text2.setText("");
		text2.setVisibility(View.INVISIBLE);

		layoutinflate.addView(relUnidad);

	}

	/**
	 * Builds one result row. The colours, the shown columns, the alternating background, the chart
	 * button and the header popup each depend on the result's data.
	 */
	private void addPruebasRow(final InformePrueba prueba) {
		RelativeLayout relUnidad = (RelativeLayout) layoutInflater.inflate(R.layout.inflate_informes_prueba_1_4, null);
		RelativeLayout relContent = (RelativeLayout) relUnidad.findViewById(R.id.relcontent);
		ImageView bola = (ImageView) relUnidad.findViewById(R.id.bola);


		TextView text = (TextView) relUnidad.findViewById(R.id.tit1);
		text.setTypeface(p.getTipoNormal());

		TextView text2 = (TextView) relUnidad.findViewById(R.id.tit2);
		text2.setTypeface(p.getTipoNormal());


		TextView text3 = (TextView) relUnidad.findViewById(R.id.tit3);
		text3.setTypeface(p.getTipoNormal());

		if(prueba.isClickable())  bola.setVisibility(View.VISIBLE);

		else bola.setVisibility(View.GONE);

		// The whole row turns red when isMenorOMajor finds the value outside its range.
		if(isMenorOMajor(prueba)){
			text.setTextColor(Color.RED);
			text2.setTextColor(Color.RED);
			text3.setTextColor(Color.RED);
		}

		if(TextUtils.isEmpty(prueba.getDescripcion().trim())) text.setText("");
		else text.setText(prueba.getDescripcion());

		// When value, reference range and units are all blank, the side columns are hidden and the
		// description is stretched to full width.
		if(TextUtils.isEmpty(prueba.getValor().trim()) && TextUtils.isEmpty(prueba.getValoresReferencia().trim()) && TextUtils.isEmpty(prueba.getUnidades().trim())){

			text2.setVisibility(View.GONE);
			text3.setVisibility(View.GONE);

			text.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			if(TextUtils.isEmpty(prueba.getDescripcion().trim())) text.setText("");
			else text.setText(prueba.getDescripcion());


		} else {

			// The value and units are joined by a space, for example "5.2" and "mg/dL" give "5.2
			// mg/dL".
			text2.setText(prueba.getValor()+" "+prueba.getUnidades());
			text3.setText(prueba.getValoresReferencia());
		}



		// Even counts get grey and odd counts get white, so rows alternate starting with grey
		// after each header.
		if(rowPruebaElement%2==0){
			relContent.setBackgroundColor(Color.argb(255, 233, 233, 233));
		} else {
			relContent.setBackgroundColor(Color.argb(255, 255, 255, 255));
		}

		rowPruebaElement = rowPruebaElement + 1;


		if(prueba.isClickable()){

			// The loading task is cancelled and any refresh spinner stopped before the activity
			// opens the chart screen for this result.
			Button btnGrafica = (Button) relUnidad.findViewById(R.id.btngrafica);
			btnGrafica.setVisibility(View.VISIBLE);
			btnGrafica.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					cancelTask();
					if(swipeView.isRefreshing()) swipeView.onRefreshingComplete();
					
					p.loadGraficaActivity(prueba,episode.getPeticion());
				}
			});

		}

		
		// The popup text holds the stored Tecnica header, then the Seccion header on a new line.
		// When only the section is set, the text starts with that newline.
		if(!TextUtils.isEmpty(heatherTecnica)||!TextUtils.isEmpty(heatherSeccion)){
			String textoPopup = "";
			
			if(!TextUtils.isEmpty(heatherTecnica)){
				textoPopup= textoPopup.concat(p.getString(R.string.echevarne_informes_ver_tecnica_popup)+" "+heatherTecnica);
			}
			
			if(!TextUtils.isEmpty(heatherSeccion)){
				textoPopup= textoPopup.concat("\n"+p.getString(R.string.echevarne_informes_ver_seccion_popup)+" "+heatherSeccion);
			}
			
			
			
		
			final String textoPopup1 = textoPopup;
			Button btnPopup = (Button) relUnidad.findViewById(R.id.btnpopup);
			btnPopup.setVisibility(View.VISIBLE);
			btnPopup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					AlertDialog.Builder adb = new AlertDialog.Builder(p);

					adb.setCancelable(false);
					adb.setMessage(textoPopup1);	

					adb.setPositiveButton(getString(R.string.echevarne_aceptar_button), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});


					adb.show();
				}
			});
			
		}



		layoutinflate.addView(relUnidad);

	}

	/**
	 * Returns true when the numeric value lies outside the reference text. The forms handled are
	 * "a-b", "<b" (lower bound 0), ">a" and a bare "-". For example, "16" with "14-15" gives true,
	 * "30" with "<25" gives true, and "20" with ">25" gives true. A range that splits into
	 * anything other than two parts on "-" is not flagged. Any number that fails to parse, such as
	 * a text value, also gives false through the catch.
	 */
	private boolean isMenorOMajor(InformePrueba detall) {
		boolean outOfRange = false;
		try {
			float valor = Float.parseFloat(detall.getValor());
			float bottomValor = 0;
			float topValor = 0;
			String range = detall.getValoresReferencia();

			if(!TextUtils.isEmpty(range)&& range.trim().compareTo("-")!=0){
				if(range.contains("-")){ // tiene 14-15
					String[] rangos = range.split("\\-");
					if(rangos!= null && rangos.length==2) {
						bottomValor = Float.parseFloat(rangos[0]);
						topValor = Float.parseFloat(rangos[1]);
						if(valor < bottomValor || valor > topValor) outOfRange =true;
					}
				} else if(range.contains("<")){// tiene <25
					range = range.replace("<", "");

					
					topValor = Float.parseFloat(range);
					if(valor < bottomValor || valor > topValor) outOfRange =true;
				} else if(range.contains(">")){// tiene >25
					range = range.replace(">", "");

					bottomValor = Float.parseFloat(range);
					if(valor < bottomValor) outOfRange =true;
				} else { // tiene 25
					// A single value or a text gives no bounds to compare with, so it is not flagged.
				}
			}

		} catch (Exception e) {
			
		}

		return outOfRange;
	}

	/**
	 * Loads the episode XML from the server and merges it with the cached copy. ProgressBarGeneral
	 * is a shared counter, so the progress bar is hidden only when the last running task finishes.
	 */
	protected class InitTaskSoap extends AsyncTask<Context, Integer, String> {
		boolean cancel= false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The processing dialog is shown only for automatic loads, since a pull-to-refresh
			// already has its spinner.
			if(!isManualCalling)p.callProcesando();
			
			try {
				ProgressBarGeneral.incrementVisible();
				p.setProgressBarVisible(true);

			} catch (Exception e) { }

		}

		@Override
		protected String doInBackground(Context... params) {
			initSoapConection();

			// The returned string is not used. All results travel through the fields set by
			// initSoapConection.
			return "Correcte";
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * After cancel, AsyncTask calls this instead of onPostExecute. Each run therefore
		 * decrements the counter exactly once, either here or at the end of onPostExecute.
		 */
		@Override
		protected void onCancelled() {
			cancel = true;
			try { 
				Log.v("ProgressBarGeneral", "decrementVisible finish");
				int progress = ProgressBarGeneral.decrementVisible();
				if(progress ==0 ) p.setProgressBarVisible(false);
			} catch (Exception e) { 
				Log.v("ProgressBarGeneral", "decrementVisible finish Exception");
			}

			super.onCancelled();
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The cancel flag keeps UI work from running after this task has been cancelled.
			if(!cancel){

				if(!errorConection){// Connexio correcte

					// If both are empty, there is nothing to show. If only the server has data, it
					// is adopted. If both have data and they differ, the server's copy replaces
					// the cached one and a parallel download of episode details starts unless one
					// is already running. If only the cache has data, the alert is shown and the
					// cached rows stay on screen.
					if(TextUtils.isEmpty(respostaXml) && TextUtils.isEmpty(novaRespostaXml)){
							// no hay ni en la base de datos ni en el servidor
						p.callAlert(p.getString(R.string.echevarne_informes_error_nodetallsepisodi));
						
					} else {

						// Logica repeticion pantalla
						
						boolean modificat = false;
						if(TextUtils.isEmpty(respostaXml) && !TextUtils.isEmpty(novaRespostaXml)){
							// no hay en la base de datos pero si en el servidor
							respostaXml = novaRespostaXml;
							modificat = true;
						} else if(!TextUtils.isEmpty(novaRespostaXml)){

							// Hay en la base de datos pero hay que mirar si hay diferencias
							if(respostaXml.compareTo(novaRespostaXml)!=0){
								modificat = true;
								respostaXml = novaRespostaXml;

								// download graficas
								if(!p.getConnexionsParaleles().isLoadingDetallsEpisodis()) p.getConnexionsParaleles().startDownloadDetallsEpisodis(new ArrayList<>());


							}
						} else {
							p.callAlert(p.getString(R.string.echevarne_informes_error_nodetallsepisodi));
							
						}

						// Rows are rebuilt only when the XML changed, which avoids redrawing
						// identical content.
						if(modificat){
							getDataPrincipal();
							omplirLayouts();

							scroll.setVisibility(View.VISIBLE);
							layoutinflate.setVisibility(View.VISIBLE);
						}

						if(!isManualCalling){
							p.closeProcesando();
							if(listTCDetall!=null && listTCDetall.size()==0){ 
								p.callAlert(p.getString(R.string.echevarne_informes_nograficas));
							}
						}
						
						// Hands the current XML, old or new, to the activity along with the
						// episode.
						p.uploadEpisodiAmbDetall(episode, respostaXml);
					}
				} else {
					p.callAlert(p.getString(R.string.echevarne_informes_error_informes));
					
				}

				// Reset so that the next automatic load shows the processing dialog again.
				isManualCalling = false;
				if(swipeView.isRefreshing()) swipeView.onRefreshingComplete();
			}

			try {
				int progress = ProgressBarGeneral.decrementVisible();
				if(progress ==0) p.setProgressBarVisible(false);
			} catch (Exception e) {	}

		}

	}

	


	/**
	 * Runs on the background thread. It asks "CreatePDF" for a download URL, waiting up to 10000
	 * ms, and parses the reply with SAX with external entities turned off. A valid URL is
	 * downloaded at once. Otherwise errorConection is set, together with the server's error code
	 * when the parser reports one.
	 */
	private void initDownloadConection() {
		errorConection = false;
		respostaServidor = -1;


		HashMap<String, String> params = new HashMap<String, String>();

		params.put("user", usuario.getIduser());
		params.put("password", usuario.getPassword());
		params.put("peticio", itemToDownload.getPeticion());
		params.put("identificacio", "APP_ANDROID_20130901");

		String response = soapManager.initConection(p, "CreatePDF", "pRequest", params, 0, 10000);

		if(response != null && !TextUtils.isEmpty(response)){
			HandlerPdfsURLParser urlParser = null;
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Keep external entities of the response unresolved
				try {
					// If the reader does not support these features, the error is ignored and
					// parsing goes ahead.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
				}
				urlParser = new HandlerPdfsURLParser();
				xr.setContentHandler(urlParser);
				InputSource inputSource = new InputSource();inputSource.setEncoding("UTF-8");
				inputSource.setCharacterStream(new StringReader(response));
				xr.parse( inputSource );

			} catch (Exception e) {
				errorConection = true;
			}


			// urlParser is non-null here, because any failure before it was assigned would have
			// set errorConection.
			if(!errorConection){

				boolean error =  urlParser.isError();

				if(!error){
					String url = urlParser.getUrlPdf();
					if(url!=null && !TextUtils.isEmpty(url))downloadPdf(url);
					else {
						errorConection = true;
					}
				} else {
					errorConection = true;
					respostaServidor = urlParser.getCodigoError();
				}

			}

		} else {
			errorConection = true;
		}

	}

	/**
	 * Streams the PDF over GET in 1 KB chunks into pdfPath under the peticion name, stopping when
	 * read returns 0 or -1. If an I/O or other error occurs, the partial file is deleted so that
	 * existeixPdf does not later report a broken download as present.
	 */
	private void downloadPdf(String urlPdf) {

		// Turns off HTTP keep-alive for the whole process, not just this connection.
		System.setProperty("http.keepAlive", "false");

		try {
			URL url = new URL(urlPdf);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			c.setRequestMethod("GET");

			c.setRequestProperty("connection", "close");


			c.setDoOutput(false);

			String path = itemToDownload.getPeticion()+".pdf";

			File origFile = new File(pdfPath, path);

			FileOutputStream fos = new FileOutputStream(origFile);              
			InputStream is = c.getInputStream();                            

			byte[] buffer = new byte[1024];                             
			int bufferLength = 0;                                                
			while ((bufferLength = is.read(buffer)) > 0) {

				fos.write(buffer, 0, bufferLength);                          
			}

			fos.close(); 

			is.close();

			c.disconnect();

		} catch (MalformedURLException mue) {
			errorConection = true;
		} catch (IOException ioe) {
			errorConection = true; 
			new File(pdfPath, itemToDownload.getPeticion()+".pdf").delete();
		} catch (Exception e) {
			errorConection = true; 
			new File(pdfPath, itemToDownload.getPeticion()+".pdf").delete();
		}
	}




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

			// On success, the episode is marked downloaded and the file is opened. A server code
			// picks a specific message. The other failures, and codes with no case of their own,
			// show the generic download error.
			if(!errorConection){
				p.closeProcesando();
				episode.setDownloaded(true);
				obrirPdf();

			} else if(respostaServidor!=-1) {

				switch (respostaServidor) {

				case 0:
				{
					p.callAlert(p.getString(R.string.echevarne_pdf_descarga_error));
				}
				break;
				case 2:
				{
					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error2));
				}
				break;
				case 3:
				{
					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error3));
				}
				break;
				case 4:
				{
					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error4));
				}
				break;
				case 5:
				{
					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error5));
				}
				break;
				case 6:
				{
					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error6));
				}
				break;
				case 7:
				{
					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error7));
				}
				break;
				case 8:
				{
					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error8));
				}
				break;
				case 10:
				{
					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error10));
				}
				break;case 11:
				{
					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error11));
				}
				break;
				case 12:
				{
					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error12));
				}
				break;
				case 13:
				{
					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error13));
				}
				break;
				case 14:
				{
					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error14));
				}
				break;
				case 15:
				{
					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error15));
				}
				break;
				case 16:
				{
					p.callAlert(p.getString(R.string.echevarne_sesio_pdf_error16));
				}
				break;
				default:
				{
					p.callAlert(p.getString(R.string.echevarne_pdf_descarga_error));
				}
				break;
				}

			} else {
				p.callAlert(p.getString(R.string.echevarne_pdf_descarga_error));

			}


		}

	} 






	/**
	 * Opens the file for itemToDownload through the URI from PdfProvider. If the file is missing,
	 * it shows the download error instead.
	 */
	private void obrirPdf() {


		String path = itemToDownload.getPeticion()+".pdf";
		File origFile = new File(pdfPath, path);
		if(origFile.exists()){ 
			Uri uri = PdfProvider.getUri(origFile);
			viewPdf(uri);
		} else { 
			p.callAlert(p.getString(R.string.echevarne_pdf_descarga_error));
		}
	}


	/**
	 * Grants the viewer temporary read access to the URI. If no installed app handles PDFs, a
	 * dialog offers to open an app store page for a PDF reader.
	 */
	private void viewPdf(Uri file){

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(file, "application/pdf");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(p);
			builder.setMessage(p.getString(R.string.echevarne_pdf_descarga_no_aplicacion));
			builder.setPositiveButton(p.getString(R.string.echevarne_aceptar_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + "com.adobe.reader"));

					startActivity(intent);       
				}
			});

			builder.setNegativeButton(p.getString(R.string.echevarne_cancelar_button), null);

			AlertDialog alert = builder.create();
			alert.show();

		}
	}





	CustomSwipeRefreshLayout swipeView;

	/**
	 * Hides the help popup before going back, since it belongs to the activity's layout and would
	 * otherwise stay on screen.
	 */
	public void pressBack() {
		relPopup.setVisibility(View.GONE);
		p.returnFragmentInformesPrincipal();
	}

	@SuppressLint("NewApi")
	public void cancelTask(){
		if(soapTask!=null && soapTask.getStatus() == AsyncTask.Status.RUNNING){
			soapTask.cancel(true);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling here keeps the task's onPostExecute from working on views that have been
		// destroyed.
		cancelTask();
		
	}

}
