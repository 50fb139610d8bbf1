/*
 * Shows a grid of highlighted tests, each with a title and a remote image, and opens a shop screen
 * or a detail screen when a cell is tapped. If the activity already holds a non-empty list, the
 * grid is built from it straight away. Otherwise, after a 500 ms delay and a connectivity check,
 * InitTaskSoap calls the GetHighlights SOAP operation on a background thread, parses the XML into
 * DetailsPruebas, and fetches a JSON record for each entry to fill in its names and texts.
 * onPostExecute then rebuilds the grid on the UI thread. Pull-to-refresh runs the same task again.
 * The background and UI threads share state only through fields: imageUrls, listPruebasDetalle,
 * listPruebasTempDownload, errorConection and cancelTask.
 */
package com.brilazo.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.brilazo.customrefreshlayout.CustomSwipeRefreshLayout;
import com.brilazo.echevarne.MainActivity;
import com.brilazo.echevarne.ProgressBarGeneral;
import com.brilazo.echevarne.R;
import com.brilazo.pack.DetailsPruebas;
import com.brilazo.pack.SoapManager;
import com.brilazo.parsers.HandlerPruebasParser;
import com.brilazo.parsers.JsonLocalizationParser;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Fragment_Pruebas_Principal extends Fragment {

	// Variables
	MainActivity activity;
	SoapManager soapManager = new SoapManager();
	/**
	 * Parallel to the adapter's list: getView reads imageUrls[position], so this array is rebuilt
	 * with the same size and order every time a new adapter is set.
	 */
	String[] imageUrls;

	/**
	 * Written by initSoapConection on the background thread and read by onPostExecute on the UI
	 * thread.
	 */
	private boolean errorConection = false;
	GridView gridView;
	CustomGridViewAdapter customGridAdapter;
	CustomSwipeRefreshLayout swipeView;
	List<DetailsPruebas> listPruebasTemp = new ArrayList<DetailsPruebas>();
	/**
	 * Replaced by the parser's list in initSoapConection. After the JSON pass it is the list
	 * handed to the activity and copied into the new adapter.
	 */
	List<DetailsPruebas> listPruebasTempDownload = new ArrayList<DetailsPruebas>();

	/**
	 * Holds only the entries whose URL is not the fixed store address. It is passed to the detail
	 * screen together with the clicked entry's id.
	 */
	List<DetailsPruebas> listPruebasDetalle = new ArrayList<DetailsPruebas>();
	DisplayImageOptions options;
	ImageLoader imageLoader;
	View view;
	/**
	 * True when the task was started by pull-to-refresh. It decides whether to close the
	 * processing dialog or end the swipe animation.
	 */
	private boolean isManualCalling = false;

	/**
	 * The most recently started task. cancelTask() acts only on this one.
	 */
	protected InitTaskSoap soapTask;
	/**
	 * Set when the view is destroyed and cleared when a view is created again. The background loop,
	 * onPostExecute and any later task all check it to skip their work.
	 */
	private boolean cancelTask = false;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_pruebas_principal,
				container, false);
		// Reset before any task can start, so a view created again after onDestroyView can load
		// data.
		cancelTask = false;

		activity = (MainActivity) getActivity();
		activity.setNumFragment(11);
		// Analytics errors are swallowed so that a tracking failure never stops the screen from
		// opening.
		try {
			Tracker easyTracker = EasyTracker.getInstance(activity);
			easyTracker.set("&cd",
					"Lista pruebas destacadas");
			easyTracker.send(MapBuilder.createAppView().build());
		} catch (Exception e) {
		}

		// A non-empty list from the activity skips the network entirely (see the branch below).
		listPruebasTemp = activity.getListPruebas();

		swipeView = (CustomSwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		swipeView.setRefreshMode(2);
		swipeView.enableTopProgressBar(true);
		swipeView.enableTopRefreshingHead(false);
		swipeView.setmReturnToOriginalTimeout(200);
		swipeView.setmRefreshCompleteTimeout(100);
		swipeView.setProgressBarColor(0xff025489, 0xffdbdbdb, 0xff025489,
				0xffdbdbdb);

		swipeView
				.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() {
					@SuppressLint("NewApi")
					public void onRefresh() {

						isManualCalling = true;
						// A fresh task is created on every refresh because an AsyncTask instance
						// can only be executed once. On Honeycomb and later the thread pool is
						// used instead of the default serial executor.
						soapTask = new InitTaskSoap();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							soapTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							soapTask.execute();
						}

					}
				});

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				activity)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		// The shared ImageLoader singleton is configured on each view creation, before any cell
		// asks it for an image.
		ImageLoader.getInstance().init(config);
		imageLoader = ImageLoader.getInstance();

		// Caches images in memory and on disc. RGB_565 uses 2 bytes per pixel instead of 4, at the
		// cost of transparency.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Example: with entries [A, store, B], imageUrls gets 3 entries, and listPruebasDetalle
		// gets A with id 0 and B with id 2. The store entry keeps whatever id it had.
		if ((listPruebasTemp != null) && (listPruebasTemp.size() > 0)) {
			// Obtenim imagees
			imageUrls = new String[listPruebasTemp.size()];
			listPruebasDetalle.clear();
			for (int i = 0; i < listPruebasTemp.size(); i++) {
				if (listPruebasTemp.get(i).getUrl().trim()
						.compareTo("http://www.lab-store.example/") != 0) {
					listPruebasTemp.get(i).setId(i);
					listPruebasDetalle.add(listPruebasTemp.get(i));
				}
				imageUrls[i] = listPruebasTemp.get(i).getUrlImage();
				Log.v("ImagesGridview", "imageUrls position= " + i + " url="
						+ imageUrls[i]);
			}
			Log.v("Pruebas", "init listPruebasDetalle.size()= "
					+ listPruebasDetalle.size());
			gridView = (GridView) view.findViewById(R.id.gridView1);
			// The adapter uses the activity's list object itself as its data.
			customGridAdapter = new CustomGridViewAdapter(activity,
					R.layout.gridview_pruebas, listPruebasTemp);

			gridView.setAdapter(customGridAdapter);
		} else {
			// The Handler is created on the UI thread here, so the runnable also runs on the UI
			// thread, 500 ms later.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@SuppressLint("NewApi")
				public void run() {
					// Left within these 500 ms: the view is gone and nothing loads.
					if (cancelTask)
						return;
					if (activity.getUtils().getConnexio(activity)) {

						isManualCalling = false;
						soapTask = new InitTaskSoap();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							// The activity is passed as the task's Context parameter, but
							// doInBackground does not read it.
							soapTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, activity);
						} else {
							soapTask.execute(activity);
						}
					} else {
						// With no connection, only an alert is shown and no task starts.
						activity.callAlert(activity
								.getString(R.string.echevarne_noconexion));
					}

				}
			}, 500);
		}

		return view;
	}

	/**
	 * Runs on the background thread. It reports its outcome through errorConection,
	 * listPruebasTempDownload and the activity's list rather than through the return value. A null
	 * or empty response skips parsing and leaves errorConection false and listPruebasTempDownload
	 * unchanged. An early return on cancellation yields false.
	 */
	private boolean initSoapConection() {
		errorConection = false;
		HashMap<String, String> params = new HashMap<String, String>();
		String response = soapManager.initConection(activity, "GetHighlights",
				"pRequest", params, 1, 10000);
		if ((response != null) && (!TextUtils.isEmpty(response))) {
			SAXParserFactory spf;
			SAXParser sp;
			XMLReader xr;
			HandlerPruebasParser pruebasParser = null;
			try {

				spf = SAXParserFactory.newInstance();
				sp = spf.newSAXParser();
				xr = sp.getXMLReader();

				pruebasParser = new HandlerPruebasParser();
				xr.setContentHandler(pruebasParser);

				InputSource inputSource = new InputSource();
				inputSource.setEncoding("UTF-8");
				inputSource.setCharacterStream(new StringReader(response));

				xr.parse(inputSource);
			} catch (Exception e) {
				// Any failure while creating the parser or parsing marks the run as failed, and
				// onPostExecute then shows the no-response alert.
				errorConection = true;
			}
			// The parse has completed here, so pruebasParser is non-null.
			if ((!cancelTask) && (!errorConection)) {
				int i = 0;

				listPruebasTempDownload.clear();
				listPruebasTempDownload = pruebasParser.getListPruebas();
				if ((listPruebasTempDownload != null)
						&& (listPruebasTempDownload.size() > 0)) {
					// Store entries are only marked correct, without a fetch. Each other entry
					// downloads JSON from its own URL, and ids are counted over these entries
					// only. Example: [A, store, B] gives A id 0 and B id 1; onPostExecute later
					// renumbers them as 0 and 2.
					for (DetailsPruebas prueba : listPruebasTempDownload) {
						// Checked once per entry, so a destroyed view stops further network calls
						// between entries.
						if (cancelTask)
							return false;
						if (prueba.getUrl().trim()
								.compareTo("http://www.lab-store.example/") != 0) {
							JsonLocalizationParser jParser = new JsonLocalizationParser();

							JSONObject jsonResposta = jParser
									.getJSONFromUrl(prueba.getUrl().trim());

							if (jsonResposta != null) {
								JSONArray resposta;
								try {
									resposta = jsonResposta
											.getJSONArray("data");

									if (resposta != null) {
										// Only the first element of "data" is read. An empty array
										// throws JSONException, which the outer catch turns into
										// correcte = false.
										JSONObject resp = resposta
												.getJSONObject(0);

										// Each field has its own try, so a missing key leaves that
										// field unchanged while the remaining fields are still
										// read.
										try {
											prueba.setNombre_es(resp
													.getString("nombre_es"));
										} catch (JSONException e) {
										}
										try {
											prueba.setNombre_ca(resp
													.getString("nombre_ca"));
											Log.v("Nombre", "Nom ca rebut="
													+ prueba.getNombre_ca());
											prueba.setNombre_ca(normalize(prueba
													.getNombre_ca()));
											Log.v("Nombre",
													"Nom ca normalitzat="
															+ prueba.getNombre_ca());
										} catch (JSONException e) {
										}
										try {
											prueba.setTexto_es(resp
													.getString("texto_es"));
											prueba.setTexto_es(convertToUnicode(prueba
													.getTexto_es()));
										} catch (JSONException e) {
										}
										try {
											prueba.setTexto_ca(resp
													.getString("texto_ca"));
											prueba.setTexto_ca(convertToUnicode(prueba
													.getTexto_ca()));
											Log.v("Prueba",
													"Texto ca= "
															+ prueba.getTexto_ca());
										} catch (JSONException e) {
										}
										// Set even when some fields were missing, as long as
										// "data" and its first element were present.
										prueba.setCorrecte(true);
									}

								} catch (JSONException e) {
									prueba.setCorrecte(false);
									e.printStackTrace();
								}
							} else {
								prueba.setCorrecte(false);
							}

							prueba.setId(i);
							i++;
						} else {
							prueba.setCorrecte(true);
						}
					}
					// The activity receives the list only when the view is still alive.
					if (!cancelTask)
						activity.setListPruebasDetalle(listPruebasTempDownload);
				}
			}
		}
		return errorConection;
	}

	/**
	 * Turns apostrophe variants into a backtick and strips backslashes. Example: l\'any first
	 * becomes l\`any, because the regex \' matches the quote, and then becomes l`any once the
	 * backslash is removed.
	 */
	private String normalize(String texto) {
		texto = texto.replaceAll("\\'", "`");
		texto = texto.replaceAll("\\\\", "");
		texto = texto.replaceAll("’", "`");
		texto = texto.replaceAll("'", "`");
		texto = texto.replaceAll("´", "`");
		return texto;
	}

	/**
	 * Replaces accented letters and some symbols with HTML entities. Example: café 5€ becomes
	 * caf&eacute; 5&euro;. A non-breaking space becomes an ordinary space, and … becomes three
	 * dots.
	 */
	private String convertToUnicode(String texto) {
		texto = texto.replaceAll("á", "&aacute;");
		texto = texto.replaceAll("é", "&eacute;");
		texto = texto.replaceAll("í", "&iacute;");
		texto = texto.replaceAll("ó", "&oacute;");
		texto = texto.replaceAll("ú", "&uacute;");
		texto = texto.replaceAll("Á", "&Aacute;");
		texto = texto.replaceAll("É", "&Eacute;");
		texto = texto.replaceAll("Í", "&Iacute;");
		texto = texto.replaceAll("Ó", "&Oacute;");
		texto = texto.replaceAll("Ú", "&Uacute;");

		texto = texto.replaceAll("à", "&agrave;");
		texto = texto.replaceAll("è", "&egrave;");
		texto = texto.replaceAll("ì", "&igrave;");
		texto = texto.replaceAll("ò", "&ograve;");
		texto = texto.replaceAll("ù", "&ugrave;");
		texto = texto.replaceAll("À", "&Agrave;");
		texto = texto.replaceAll("È", "&Egrave;");
		texto = texto.replaceAll("Ì", "&Igrave;");
		texto = texto.replaceAll("Ò", "&Ograve;");
		texto = texto.replaceAll("Ù", "&Ugrave;");

		texto = texto.replaceAll("á", "&aacute;");
		texto = texto.replaceAll("é", "&eacute;");
		texto = texto.replaceAll("í", "&iacute;");
		texto = texto.replaceAll("ó", "&oacute;");

		texto = texto.replaceAll("à", "&agrave;");
		texto = texto.replaceAll("è", "&egrave;");
		texto = texto.replaceAll("ì", "&igrave;");
		texto = texto.replaceAll("ò", "&ograve;");
		texto = texto.replaceAll("ù", "&ugrave;");
		texto = texto.replaceAll("À", "&Agrave;");
		texto = texto.replaceAll("È", "&Egrave;");
		texto = texto.replaceAll("Ì", "&Igrave;");
		texto = texto.replaceAll("Ò", "&Ograve;");
		texto = texto.replaceAll("Ù", "&Ugrave;");

		texto = texto.replaceAll("ï", "&iuml;");
		texto = texto.replaceAll("ü", "&uuml;");
		texto = texto.replaceAll("ç", "&ccedil;");

		texto = texto.replaceAll("á", "&aacute;");
		texto = texto.replaceAll("é", "&eacute;");
		texto = texto.replaceAll("í", "&iacute;");
		texto = texto.replaceAll("ó", "&oacute;");
		texto = texto.replaceAll("ú", "&uacute;");
		texto = texto.replaceAll("Á", "&Aacute;");
		texto = texto.replaceAll("É", "&Eacute;");
		texto = texto.replaceAll("Í", "&Iacute;");
		texto = texto.replaceAll("Ó", "&Oacute;");
		texto = texto.replaceAll("Ú", "&Uacute;");

		// Each replaceAll pattern is a single literal character with no regex meaning. An &
		// already in the text is not escaped, so existing entities pass through unchanged.
		texto = texto.replaceAll("€", "&euro;");

		texto = texto.replaceAll("…", "...");

		texto = texto.replaceAll("ñ", "&ntilde;");

		texto = texto.replaceAll("·", "&middot;");

		// The quote variants all end up as the numeric entity &#39;.
		texto = texto.replaceAll("\'", "&#39;");
		texto = texto.replaceAll("’", "&#39;");
		texto = texto.replaceAll("'", "&#39;");
		texto = texto.replaceAll("\u00a0", " ");
		texto = texto.replaceAll("®", "&#174;");
		return texto;
	}

	@SuppressWarnings("unused")
	private void saveListPruebasToPrefs(ArrayList<DetailsPruebas> listPruebas) {
		try {
			activity.getDatabase().insertListPruebas(listPruebas);
		} catch (Exception e) {
		}
	}

	/**
	 * Binds each entry to a title, an image with a download progress bar, and a click handler.
	 * Cells are recycled through RecordHolder.
	 */
	public class CustomGridViewAdapter extends ArrayAdapter<DetailsPruebas> {
		Context context;
		int layoutResourceId;
		/**
		 * Refers to the list passed in, without copying it.
		 */
		List<DetailsPruebas> data = new ArrayList<DetailsPruebas>();

		public CustomGridViewAdapter(Context context, int layoutResourceId,
				List<DetailsPruebas> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			Log.v("ImagesGridview", "Gridview position= " + position + " url="
					+ imageUrls[position]);
			final RecordHolder holderFinal;
			RecordHolder holder;

			// A new cell is inflated only when there is no recycled view; the holder stored as the
			// tag avoids repeated findViewById calls.
			if (convertView == null) {
				Log.v("ImagesGridview", "convertView == null");
				LayoutInflater inflater = activity.getLayoutInflater();
				convertView = inflater
						.inflate(layoutResourceId, parent, false);
				holder = new RecordHolder();

				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.progress);

				holder.txtTitle = (TextView) convertView
						.findViewById(R.id.titulo);
				holder.txtTitle.setTypeface(activity.getTipoBoldNeto());

				holder.image = (ImageView) convertView.findViewById(R.id.foto);

				convertView.setTag(holder);
			} else {
				Log.v("ImagesGridview", "convertView != null");
				holder = (RecordHolder) convertView.getTag();
			}

			// Language index 0 shows the Spanish name. Any other index shows the Catalan name.
			// Both branches test the Spanish name to decide on the fixed fallback title.
			if (activity.getIdioma() == 0) {
				if (TextUtils.isEmpty(data.get(position).getNombre_es())) {
					holder.txtTitle.setText("lab-store");
				} else {
					holder.txtTitle.setText(data.get(position).getNombre_es());
				}
			} else {
				if (TextUtils.isEmpty(data.get(position).getNombre_es())) {
					holder.txtTitle.setText("Lab-store");
				} else {
					String nombreCa = data.get(position).getNombre_ca();
					Log.v("Nombre", "Nom ca al llistat=" + nombreCa);
					nombreCa = nombreCa.replaceAll("\\XXXX", "'");
					Log.v("Nombre", "Nom ca al llistat modificat=" + nombreCa);
					holder.txtTitle.setText(nombreCa);
				}
			}

			holderFinal = holder;
			imageLoader.displayImage(imageUrls[position], holder.image,
					options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// Clears the bitmap left over from a recycled cell so it does not show
							// while the new image loads.
							holderFinal.image.setImageBitmap(null);
							Log.v("ImagesGridview", "onLoadingStarted "
									+ position);
							holderFinal.progressBar.setProgress(0);
							holderFinal.progressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							Log.v("ImagesGridview", "onLoadingFailed "
									+ position);
							holderFinal.progressBar.setVisibility(View.GONE);
							holderFinal.image.setImageBitmap(null);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							Log.v("ImagesGridview", "onLoadingComplete "
									+ position);
							holderFinal.progressBar.setVisibility(View.GONE);
						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri,
								View view, int current, int total) {
							// Converts bytes to a percentage. Example: 512 of 2048 gives
							// round(25.0) = 25.
							holderFinal.progressBar.setProgress(Math
									.round(100.0f * current / total));
						}
					});

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Compared without trimming, unlike the other store-address checks. A match
					// opens the shop. Any other entry opens the detail screen with
					// listPruebasDetalle and the entry's id.
					if (data.get(position).getUrl()
							.compareTo("http://www.lab-store.example/") == 0) {
						activity.showFragmentPruebasShop();
					} else {
						Log.v("Pruebas", "adapter listPruebasDetalle.size()= "
								+ listPruebasDetalle.size());
						activity.showFragmentDetallePruebas(listPruebasDetalle,
								data.get(position).getId());
					}

				}
			});

			return convertView;
		}

		class RecordHolder {
			TextView txtTitle;
			ImageView image;
			ProgressBar progressBar;
		}
	}

	/**
	 * onPreExecute runs on the UI thread and shows the processing dialog for automatic loads.
	 * doInBackground does the network work. Exactly one of onPostExecute or onCancelled then runs,
	 * and each of them decrements the shared progress counter.
	 */
	protected class InitTaskSoap extends AsyncTask<Context, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isManualCalling) {
				activity.callProcesando();
			}
			try {
				// The global bar is hidden only when the counter returns to 0, so overlapping
				// tasks keep it visible.
				ProgressBarGeneral.incrementVisible();
				activity.setProgressBarVisible(true);
			} catch (Exception e) {
			}
		}

		@Override
		protected String doInBackground(Context... params) {
			if (!cancelTask) {
				initSoapConection();
			}
			// Always returns the same string; onPostExecute judges success from the shared fields.
			return "Correcte";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			// After cancel(true), onCancelled runs instead of onPostExecute, so it has to release
			// the progress counter itself.
			cancelTask = true;
			try {
				Log.v("ProgressBarGeneral", "decrementVisible finish");
				int progress = ProgressBarGeneral.decrementVisible();
				if (progress == 0) {
					activity.setProgressBarVisible(false);
				}
			} catch (Exception e) {
				Log.v("ProgressBarGeneral", "decrementVisible finish Exception");
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// When cancelled, all UI work is skipped, but the counter is still decremented below.
			if (!cancelTask) {
				if (!errorConection) {
					if ((listPruebasTempDownload != null)
							&& (listPruebasTempDownload.size() > 0)) {

						if (!isManualCalling) {
							activity.closeProcesando();
						} else {
							swipeView.onRefreshingComplete();
						}

						// Rebuilt in step with the adapter copy below. For [A, store, B],
						// imageUrls has 3 entries and listPruebasDetalle holds A and B.
						imageUrls = new String[listPruebasTempDownload.size()];

						if ((listPruebasTempDownload != null)
								&& (listPruebasTempDownload.size() > 0)) {
							listPruebasDetalle.clear();
						}

						for (int i = 0; i < listPruebasTempDownload.size(); i++) {
							if (listPruebasTempDownload.get(i).getUrl().trim()
									.compareTo("http://www.lab-store.example/") != 0) {
								// Ids become the entry's index in the full list, overriding the
								// numbering set in the background.
								listPruebasTempDownload.get(i).setId(i);
								listPruebasDetalle
										.add(listPruebasTempDownload.get(i));
								Log.v("Pruebas", "listPruebasDetalle.size()= "
										+ listPruebasDetalle.size());
							}
							imageUrls[i] = listPruebasTempDownload.get(i)
									.getUrlImage();
						}

						gridView = (GridView) view.findViewById(R.id.gridView1);

						// A copy, so later clearing or replacing listPruebasTempDownload on a
						// refresh does not change the rows already shown.
						customGridAdapter = new CustomGridViewAdapter(activity,
								R.layout.gridview_pruebas, new ArrayList<DetailsPruebas>(listPruebasTempDownload));
						gridView.setAdapter(customGridAdapter);
					} else {
						// A response that parsed to no entries gets the same alert as a failed
						// request.
						activity.callAlert(activity
								.getString(R.string.echevarne_pruebas_sinrespuesta));
					}
				} else {
					activity.callAlert(activity
							.getString(R.string.echevarne_pruebas_sinrespuesta));
				}

				// On the success path the dialog or swipe animation is also closed above, so these
				// calls run twice.
				if (!isManualCalling) {
					activity.closeProcesando();
				} else {
					swipeView.onRefreshingComplete();
				}
			}

			try {
				int progress = ProgressBarGeneral.decrementVisible();
				if (progress == 0) {
					activity.setProgressBarVisible(false);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		cancelTask();
	}

	@SuppressLint("NewApi")
	public void cancelTask() {
		// The flag is set first so the delayed runnable, the background loop and onPostExecute all
		// see it. A task that is still pending is not cancelled, but its doInBackground skips the
		// work because of the flag.
		cancelTask = true;

		if (soapTask != null) {
			if (soapTask.getStatus() == AsyncTask.Status.RUNNING) {
				// true interrupts the background thread if it is blocked.
				soapTask.cancel(true);
			}
		}
	}

}
