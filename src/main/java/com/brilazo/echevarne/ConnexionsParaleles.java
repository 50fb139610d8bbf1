package com.brilazo.echevarne;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.brilazo.db.Database;
import com.brilazo.pack.DetailsLocation;
import com.brilazo.pack.DetailsPruebas;
import com.brilazo.pack.EpisodeItem;
import com.brilazo.pack.SoapManager;
import com.brilazo.pack.TCDetall;
import com.brilazo.pack.UsuariItem;
import com.brilazo.pack.Utilitats;
import com.brilazo.parsers.HandlerEpisodesDetallsParser;
import com.brilazo.parsers.HandlerListEpisodesParser;
import com.brilazo.parsers.HandlerListLocationsParser;
import com.brilazo.parsers.HandlerPruebasParser;
import com.brilazo.parsers.JsonLocalizationParser;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * startDownloadContent has to run before any task or loader, because it sets main, usuario,
 * appContext, database and prefsEchevarne, which every loader and task reads.
 */
public class ConnexionsParaleles {

	/**
	 * Used by the episode list, single-detail and bulk-detail requests, which all run on the
	 * InitTaskSoap / InitTaskSoapDownloadDetall path.
	 */
	SoapManager soapManager = new SoapManager();
	/**
	 * Used only by the locations and highlights requests of InitTaskSoapParalel, so the two tasks
	 * that can run at the same time never share a manager.
	 */
	SoapManager soapManager2 = new SoapManager();

	Context appContext;
	/**
	 * Result slot shared by all four loaders: each one resets it to false first and returns it,
	 * where true means the call should be retried.
	 */
	private boolean errorConection = false;
	Utilitats utils = new Utilitats();
	UsuariItem usuario;
	/**
	 * Copied from activityAmbLogin; InitTaskSoap only loads the episode list and starts the detail
	 * task when this is true.
	 */
	private boolean userInit = false;
	/**
	 * Set by cancelTask and by every task's onCancelled; nothing here sets it back to false, so
	 * once it is true every later loader call on this object stops early.
	 */
	public boolean canceled = false;

	protected InitTaskSoap soapTask;
	protected InitTaskSoapParalel soapTaskParalel;
	protected InitTaskSoapDownloadDetall soapTaskParalelDetalls;
	/**
	 * Read through isLoadingEpisodis; it goes true as soon as a connection is found, before any
	 * task has started.
	 */
	private boolean loadingEpisodis = false;
	private boolean loadingDetallsEpisodis = false;
	/**
	 * True while a detail task is inside the bulk details stage; another detail task that finds it
	 * set skips that stage.
	 */
	private boolean loadingGrafica = false;
	/**
	 * Hold the last results of loadListEpisodes and loadDetallsEpisodes; the tasks read them to
	 * decide on retries and on what to start next.
	 */
	private boolean errorListEpisodis = false;
	private boolean errorDetailsEpisodis = false;

	MainActivity main;
	SharedPreferences prefsEchevarne;
	Database database;

	/**
	 * Episodes whose detail XML came back empty; a CopyOnWriteArrayList so the retry loop can
	 * iterate it while onPreExecute of a new detail task removes entries on the UI thread.
	 */
	List<EpisodeItem> episodeListErrors = new CopyOnWriteArrayList<EpisodeItem>();
	/**
	 * Today's date as a yyyyMMdd number, computed in startDownloadContent and saved as
	 * "dataProves" by InitTaskSoapParalel after a successful run.
	 */
	long dataActual = 0;
	/**
	 * Queue of episodes whose detail must be fetched; filled by loadListEpisodes, drained by
	 * InitTaskSoapDownloadDetall, and cleared when that task ends or is cancelled.
	 */
	List<EpisodeItem> episodeListToDownloadDetallRefresh = new CopyOnWriteArrayList<EpisodeItem>();
	/**
	 * Set when the server list holds new, refreshed or revalidated episodes; it decides which
	 * upload call loadListEpisodes makes and whether the detail task runs the bulk stage.
	 */
	private boolean hiHaCanvis = false;
	/**
	 * Set when the server answered with an error code that is handled by a dialog; it stops
	 * InitTaskSoap's retry loop and blocks the follow-up detail task.
	 */
	private boolean isErrorControlat = false;

	@SuppressLint({ "InlinedApi", "NewApi" })
	@SuppressWarnings("deprecation")
	public void startDownloadContent(MainActivity _main, UsuariItem user, Context appContext, Database _database, boolean activityAmbLogin) {

		userInit = activityAmbLogin;
		main = _main;
		database = _database;
		usuario = user;
		this.appContext = appContext;
		loadingEpisodis = false;
		// Every read and write of "necessitoGrafica", "dataProves" and "userDesabilitat" in this
		// class goes through this private preferences file.
		prefsEchevarne = appContext.getSharedPreferences("MisPreferenciasEchevarne", Context.MODE_PRIVATE);
		// Without connectivity no task starts and loadingEpisodis stays false.
		if (utils.getConnexio(appContext)) {
			loadingEpisodis = true;
			if (activityAmbLogin) {
				soapTask = new InitTaskSoap();
				// From Honeycomb on, plain execute() runs AsyncTasks one after another, so the
				// thread pool executor is used to let the episode task and the laboratories task
				// run side by side.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					soapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appContext);
				} else {
					soapTask.execute(appContext);
				}
			}

			boolean refreshProves = false;
			// The date is turned into a number such as yyyyMMdd, so the check below works on that
			// number and not on a count of days.
			SimpleDateFormat formateadorOut = new SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault());
			try {
				// "dataProves" is written only in InitTaskSoapParalel.onPostExecute when the task
				// was not cancelled and neither load failed. A cancelled or failed run therefore
				// leaves the old date, and the next start tries again.
				long lastTask = prefsEchevarne.getLong("dataProves", 19000101);
				Date d = new Date();
				String fechaActual = formateadorOut.format(d);
				// Within one month the difference is in days (day 5 to day 13 gives 8, which
				// refreshes); moving from day 31 of one month to day 1 of the next raises the
				// number by 70, so a month change always counts as more than 7.
				dataActual = Long.parseLong(fechaActual);
				if (dataActual - lastTask > 7) {
					refreshProves = true;
				}
			} catch (Exception ex) {

			}

			// A parse failure in the try block leaves refreshProves false, so no laboratories task
			// starts on this run.
			if (refreshProves) {
				soapTaskParalel = new InitTaskSoapParalel();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					soapTaskParalel.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appContext);
				} else {
					soapTaskParalel.execute(appContext);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	public void cancelTask() {
		Log.v("Paralel", "Connexions paraleles cancelTask");
		// Set before cancel(true) so that any loop that wakes from an interrupted Thread.sleep
		// sees the flag on its next check.
		canceled = true;
		// Only a task in RUNNING status is cancelled; a task that is still PENDING or already
		// FINISHED is left as it is.
		if (soapTask != null && soapTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.v("Paralel", "Canceled load episodis");
			soapTask.cancel(true);
		}
		if (soapTaskParalel != null && soapTaskParalel.getStatus() == AsyncTask.Status.RUNNING) {
			soapTaskParalel.cancel(true);
		}
		if (soapTaskParalelDetalls != null && soapTaskParalelDetalls.getStatus() == AsyncTask.Status.RUNNING) {
			Log.v("Paralel", "Canceled load detalls");
			soapTaskParalelDetalls.cancel(true);
		}
	}

	public boolean isLoadingEpisodis() {
		return loadingEpisodis;
	}

	public boolean isLoadingDetallsEpisodis() {
		return loadingDetallsEpisodis;
	}

	/**
	 * True while any entry of episodeListErrors still has its detail error flag set; the retry
	 * loop of InitTaskSoapDownloadDetall runs until this is false.
	 */
	private boolean checkErrorsEpisodis() {
		for (EpisodeItem item : episodeListErrors) {
			if (item.isErrorDetall()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when InitTaskSoap should wait 30 seconds and call again; it returns false after
	 * a cancel, and it returns true together with isErrorControlat for server error codes that are
	 * shown to the user, which ends the retry loop.
	 */
	private boolean loadListEpisodes() {
		Log.v("Paralel", "loadListEpisodes");
		errorConection = false;
		HashMap<String, String> params = new HashMap<>();
		params.put("user", usuario.getIduser());
		params.put("password", usuario.getPassword());
		params.put("identificacio", "APP_ANDROID_20140801");

		// The arguments after the parameter map are a mode value (1 here) and a 10000 timeout,
		// passed as they stand to SoapManager.
		final String response = soapManager.initConection(appContext, "ListEpisodes", "pRequest", params, 1, 10000);
		Log.v("Paralel", "loadListEpisodes response= " + response);
		if (response != null && !TextUtils.isEmpty(response)) {
			// Nomes executem el parser si no es nul
			final HandlerListEpisodesParser episodesParser = new HandlerListEpisodesParser();
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler(episodesParser);

				InputSource inputSource = new InputSource();
				inputSource.setEncoding("UTF-8");
				inputSource.setCharacterStream(new StringReader(response));
				xr.parse(inputSource);
			} catch (Exception e) {
				errorConection = true;
			}
			// A cancel while the parse was running returns false, so the retry loop sees no error
			// and stops.
			if (canceled) {
				return false;
			}
			if (!errorConection) {
				// The parser reports -1 when the response held no error code; both -1 and 92 still
				// deliver an episode list.
				final int errorCode = episodesParser.getError();

				// Si es retorna retorna un errorCode valid
				if (errorCode == -1 || errorCode == 92) {
					final List<EpisodeItem> episodeList = episodesParser.getListEpisode();
					boolean errorTecknon = episodesParser.isTecknonKo();
					Log.v("Paralel", "errorTecknon= " + String.valueOf(errorTecknon));
					// The list already shown by MainActivity; new episodes are added to it in
					// place, and the changed list is sent back through uploadListEpisodis.
					final List<EpisodeItem> episodeListToCompare = main.getLlistatEpisodis();
					Log.v("Paralel", "episodeList=" + episodeList.size());
					if (canceled) {
						return false;
					} else {
						// An empty server list skips all comparison, leaves hiHaCanvis false and
						// falls through to the upload with no changes below.
						if (episodeList != null && episodeList.size() > 0) {
							// When MainActivity has no episodes yet, the else branch takes the
							// whole server list as new and queues every episode for its detail.
							if (episodeListToCompare != null && episodeListToCompare.size() > 0) {
								boolean modificat = false;
								for (EpisodeItem episode : episodeList) {
									if (canceled) {
										return false;
									}

									// Afegim el episodi a la llista a descarregar el dettall si el refescar sempre
									// esta activat o be si no el tenim
									if (episode.isRefrescar()) {
										// Each case that queues a detail also sets
										// "necessitoGrafica", so the detail task runs the bulk
										// details stage even on a later start if this run is cut
										// short.
										prefsEchevarne.edit().putBoolean("necessitoGrafica", true).commit();
										hiHaCanvis = true;
										Log.v("Paralel", "episode.isRefrescar()= " + episode.getPeticion());
										episodeListToDownloadDetallRefresh.add(episode);
									} else if (!episodeListToCompare.contains(episode)) {
										prefsEchevarne.edit().putBoolean("necessitoGrafica", true).commit();
										hiHaCanvis = true;
										Log.v("Paralel", "!episodeList.contains(episode)= " + episode.getPeticion());
										episodeListToCompare.add(episode);
										modificat = true;
										episodeListToDownloadDetallRefresh.add(episode);
									} else {
										// Si el contingut es igual comprovem que la data de validacio s'ha
										// modificat
										for (EpisodeItem episode2 : episodeListToCompare) {
											// contains above relies on EpisodeItem equality, while
											// this match uses the request id, so a stored episode
											// with the same id but a different validation date is
											// still found here.
											if (episode2.getPeticion().equals(episode.getPeticion())) {

												// Si la data de validacio es diferent
												// refrescarem el detall
												if (!episode2.getFechaValidacion().equals(
														episode.getFechaValidacion())) {
													// A changed validation date queues the detail again
													// but does not mark the list as modified, because
													// the entry already exists in MainActivity's list.
													prefsEchevarne.edit().putBoolean("necessitoGrafica", true)
															.commit();
													hiHaCanvis = true;
													episodeListToDownloadDetallRefresh.add(episode);
												}
												break;
											}
										}

										// Si no hi ha canvis i no tenim el detall descarregat el carreguem
										if (!episodeListToDownloadDetallRefresh.contains(episode)) {
											// Covers an episode that is unchanged but whose detail
											// was never stored, for example after an earlier
											// failed download; hiHaCanvis is not set for this
											// case.
											if (TextUtils.isEmpty(main.getDetallFromEpisode(episode.getPeticion()))) {
												prefsEchevarne.edit().putBoolean("necessitoGrafica", true).commit();
												episodeListToDownloadDetallRefresh.add(episode);
											}
										}
									}
								}

								// The list is pushed to MainActivity only when new episodes were
								// added to it, not when only details were queued.
								if (modificat) {
									main.runOnUiThread(new Runnable() {

										public void run() {
											Log.v("Paralel", "uploadListEpisodis= ");
											main.uploadListEpisodis(episodeListToCompare, errorTecknon, false, true);
										}
									});
								}
							} else {
								// The whole server list is new here; it is uploaded and every
								// episode is queued for its detail.
								hiHaCanvis = true;
								Log.v("Paralel", "episodeList!=null&&episodeList.size()>0");
								if (!canceled) {
									main.runOnUiThread(new Runnable() {

										public void run() {
											Log.v("Paralel", "uploadListEpisodis= ");
											main.uploadListEpisodis(episodeList, errorTecknon, false, true);
										}
									});
								}

								// Tenim que descarregar els details anteriors
								episodeListToDownloadDetallRefresh.addAll(episodeList);
							}

						}
						// With no changes the server list is still sent, with the last flag false
						// so MainActivity can tell this upload apart from the ones above.
						if (!hiHaCanvis) {
							main.runOnUiThread(new Runnable() {

								public void run() {
									main.uploadListEpisodis(episodeList, errorTecknon, false, false);
								}
							});
						}

						// Code 92 delivers the list and then shows the server's alert message on
						// top of it.
						if (errorCode == 92) {
							main.runOnUiThread(new Runnable() {

								public void run() {
									main.callAlert(episodesParser.getAlertMessage());
								}
							});
						}
					}

				} else {
					// Codes 7, 8 and 90 and any other code open their own dialog; these errors are
					// not retried.
					main.runOnUiThread(new Runnable() {

						public void run() {
							switch (errorCode) {
							case 7:
								main.usuarioInexistente();
								break;
							case 8:
								main.contrasenyaErronea();
								break;
							case 90:
								main.callActualitzarApp();
								break;
							default: {
								main.showErrorNoListEpisodis();
							}
								break;
							}
						}
					});
					// Setting this flag ends the retry loop in InitTaskSoap and keeps
					// onPostExecute from starting the detail task.
					isErrorControlat = true;
					return true;
				}
			} else {
				// A parse failure keeps errorConection true, so the retry loop calls again after
				// showing the error.
				loadingEpisodis = false;
				if (!canceled) {
					main.runOnUiThread(new Runnable() {

						public void run() {
							main.showErrorNoListEpisodis();
						}
					});
				}
			}
		} else {

			if (canceled) {
				return false;
			} else {
				// A null or empty response counts as a connection error and is retried by
				// InitTaskSoap.
				errorConection = true;
				loadingEpisodis = false;
				if (!canceled) {
					main.runOnUiThread(new Runnable() {

						public void run() {
							main.showErrorNoListEpisodis();
						}
					});
				}
			}
		}
		// Here true means a parse or connection failure and false means the list was handled.
		return errorConection;
	}

	// Descarrega el xml del dettall des del servidor
	private String loadDetallXml(EpisodeItem episode) {
		// Returns the raw response of the single-episode call, which can be null or empty; callers
		// check it with TextUtils.isEmpty, which is true for both.
		Log.v("Paralel", "loadDetallXml= " + episode.getPeticion());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user", usuario.getIduser());
		params.put("password", usuario.getPassword());
		params.put("peti", episode.getPeticion());
		String respostaXml = soapManager.initConection(appContext, "GetEpisode", "pRequest", params, 0, 10000);

		return respostaXml;
	}

	/**
	 * Fetches the bulk episode details and passes them to MainActivity; returns true for a
	 * connection or parse failure, an empty list or any server error code other than -1.
	 */
	private boolean loadDetallsEpisodes() {
		Log.v("Paralel", "loadDetallsEpisodes");
		errorConection = false;
		HashMap<String, String> params = new HashMap<>();
		params.put("user", usuario.getIduser());
		params.put("password", usuario.getPassword());
		// This request is given a 180000 timeout, eighteen times the 10000 of the other calls, and
		// mode value 2.
		final String response = soapManager.initConection(appContext, "DetailsEpisodes", "pRequest", params, 2, 180000);
		Log.v("Paralel", "loadDetallsEpisodes response=" + response);
		if (response != null && !TextUtils.isEmpty(response)) {
			// Nomes executem el parser si no es nul
			HandlerEpisodesDetallsParser episodesParser = null;
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				episodesParser = new HandlerEpisodesDetallsParser();
				xr.setContentHandler(episodesParser);

				InputSource inputSource = new InputSource();
				inputSource.setEncoding("UTF-8");
				inputSource.setCharacterStream(new StringReader(response));
				xr.parse(inputSource);
			} catch (Exception e) {
				Log.v("Paralel", "loadDetallsEpisodes Exception=" + e.getMessage());
				errorConection = true;
			}
			if (!errorConection) {

				// Si es retorna retorna un errorCode valid
				if (episodesParser.getErrorCode() == -1) {
					// Only a non-empty list counts as success; an empty list is reported as an
					// error, so the caller retries.
					List<TCDetall> episodeList = new ArrayList<TCDetall>();
					episodeList = episodesParser.getListEpisode();

					if (episodeList != null && episodeList.size() > 0) {
						if (!canceled) {
							saveEpisodeDetallsToPrefs(episodeList);
						}
					} else {
						errorConection = true;
					}
				} else {
					errorConection = true;
					// Code 4 is stored as a disabled user in the preferences and still returns an
					// error.
					if (episodesParser.getErrorCode() == 4) {
						// Marquem a les preferencies que l'usuari esta desabilitat
						SharedPreferences.Editor editor = prefsEchevarne.edit();
						editor.putBoolean("userDesabilitat", true);
						editor.commit();
					}
				}
			} else {
				errorConection = true;
			}
		} else {
			errorConection = true;
		}
		return errorConection;
	}

	/**
	 * Fetches the location list, then for each entry fetches the JSON at its URL and fills the
	 * entry's fields; returns true only when the location list itself could not be fetched or
	 * parsed.
	 */
	private boolean loadLaboratoriosCercanos() {
		Log.v("Paralel", "loadLaboratoriosCercanos");
		errorConection = false;
		HashMap<String, String> params = new HashMap<String, String>();

		// This request sends an empty parameter map, so it carries no user credentials.
		final String response = soapManager2.initConection(appContext, "GetLocations", "pRequest", params, 0, 10000);
		if (response != null && !TextUtils.isEmpty(response)) {

			// Nomes executem el parser si no es nul
			HandlerListLocationsParser locationsParser = null;
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				locationsParser = new HandlerListLocationsParser();
				xr.setContentHandler(locationsParser);

				InputSource inputSource = new InputSource();
				inputSource.setEncoding("UTF-8");
				inputSource.setCharacterStream(new StringReader(response));
				xr.parse(inputSource);
			} catch (Exception e) {
				errorConection = true;
			}
			// Returns false on cancel, so InitTaskSoapParalel does not count a cancelled run as an
			// error.
			if (canceled) {
				return false;
			}
			if (!errorConection) {
				List<DetailsLocation> listLocationtemp = new ArrayList<DetailsLocation>();
				listLocationtemp = locationsParser.getListLocations();
				if (listLocationtemp != null && listLocationtemp.size() > 0) {
					for (DetailsLocation loc : listLocationtemp) {
						if (canceled) {
							return false;
						}
						JsonLocalizationParser jParser = new JsonLocalizationParser();
						Log.v("Laboratirios", "Response hi loc.getUrl()= " + loc.getUrl());
						// A failed fetch of one entry's JSON marks only that entry as incorrect;
						// the loop goes on with the rest.
						JSONObject jsonResposta = jParser.getJSONFromUrl(loc.getUrl().trim());
						if (jsonResposta != null) {
							JSONArray resposta;
							try {
								resposta = jsonResposta.getJSONArray("data");
								if (resposta != null) {
									// Only the first object of the "data" array is read; an empty
									// array throws JSONException, which marks the entry as
									// incorrect.
									JSONObject resp = resposta.getJSONObject(0);

									// 1n_provincias
									if (!resp.isNull("1n_provincias")) {
										String codigoProvincia = resp.getString("1n_provincias");
										try {
											// Numbers that do not parse fall back to -1 for the
											// province code and to 0 for the flag and the
											// coordinates, while the entry can still be marked
											// correct.
											loc.setCodicoProvincia(Integer.parseInt(codigoProvincia));
										} catch (NumberFormatException ex) {
											loc.setCodicoProvincia(-1);
										}
									}

									// Provincia
									if (!resp.isNull("provincia")) {
										loc.setProvincia(resp.getString("provincia"));
									}

									// Intrahospitalario
									if (!resp.isNull("intrahospitalario")) {
										String intra = resp.getString("intrahospitalario");
										try {
											loc.setIntrahospitalario(Integer.parseInt(intra));
										} catch (NumberFormatException ex) {
											loc.setIntrahospitalario(0);
										}
									}

									// Codigo postal
									if (!resp.isNull("codigopostal")) {
										loc.setCP(resp.getString("codigopostal"));
									}

									// Direccion
									if (!resp.isNull("direccion")) {
										loc.setDireccion(resp.getString("direccion"));
									}

									// Director
									if (!resp.isNull("director")) {
										loc.setDirector(resp.getString("director"));
									}

									// Fax
									if (!resp.isNull("fax")) {
										loc.setFax(resp.getString("fax"));
									}

									// Horario catala
									if (!resp.isNull("horariodeapertura_ca")) {
										loc.setHorario_ca(resp.getString("horariodeapertura_ca"));
									}

									// Horario castellano
									if (!resp.isNull("horariodeapertura_es")) {
										loc.setHorario_es(resp.getString("horariodeapertura_es"));
									}

									// Latitud
									if (!resp.isNull("latitud")) {
										String latitud = resp.getString("latitud");
										try {
											loc.setLatitud(Double.parseDouble(latitud));
										} catch (NumberFormatException ex) {
											loc.setLatitud(0);
										}
									}

									// Localidad_ca
									if (!resp.isNull("localidad_ca")) {
										loc.setLocalidad_ca(resp.getString("localidad_ca"));
									}

									// Localidad_es
									if (!resp.isNull("localidad_es")) {
										loc.setLocalidad_es(resp.getString("localidad_es"));
									}

									// Longitud
									if (!resp.isNull("longitud")) {
										String longitud = resp.getString("longitud");
										try {
											loc.setLongitud(Double.parseDouble(longitud));
										} catch (NumberFormatException ex) {
											loc.setLongitud(0);
										}
									}

									// Nombre catala
									if (!resp.isNull("nombre_ca")) {
										loc.setNombreLaboratirio_ca(resp.getString("nombre_ca"));
									}

									// Nombre castella
									if (!resp.isNull("nombre_es")) {
										loc.setNombreLaboratirio_es(resp.getString("nombre_es"));
									}

									// Telefono
									if (!resp.isNull("telefono")) {
										loc.setTelefono(resp.getString("telefono"));
									}

									// Web
									if (!resp.isNull("web")) {
										loc.setWeb(resp.getString("web"));
									}
									// An entry is marked correct only when the JSON was fetched
									// and read without a JSONException; fields missing or null in
									// the JSON are simply left unset.
									loc.setCorrecte(true);
								}
							} catch (JSONException e) {
								loc.setCorrecte(false);
								e.printStackTrace();
							}
						} else {
							loc.setCorrecte(false);
						}
					}
					// Entries marked incorrect are sent as well; MainActivity gets the whole list
					// with each entry's flag.
					if (listLocationtemp != null && listLocationtemp.size() > 0) {
						if (!canceled) {
							saveLabCercanoToPrefs(listLocationtemp);
						}
					}
				}
			}
		} else {
			errorConection = true;
		}

		return errorConection;
	}

	/**
	 * Same flow as loadLaboratoriosCercanos for highlighted tests, except that a missing field is
	 * skipped one at a time and entries with the store URL below are not fetched at all.
	 */
	private boolean loadListPruebas() {
		Log.v("Paralel", "loadListPruebas");
		errorConection = false;
		HashMap<String, String> params = new HashMap<String, String>();

		final String response = soapManager2.initConection(appContext, "GetHighlights", "pRequest", params, 1, 10000);
		if (response != null && !TextUtils.isEmpty(response)) {
			// Nomes executem el parser si no es nul
			HandlerPruebasParser pruebasParser = null;
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				pruebasParser = new HandlerPruebasParser();
				xr.setContentHandler(pruebasParser);

				InputSource inputSource = new InputSource();
				inputSource.setEncoding("UTF-8");
				inputSource.setCharacterStream(new StringReader(response));
				xr.parse(inputSource);
			} catch (Exception e) {
				errorConection = true;
			}
			if (canceled) {
				return false;
			}
			if (!errorConection) {
				ArrayList<DetailsPruebas> listPruebasTemp = new ArrayList<DetailsPruebas>();
				listPruebasTemp = pruebasParser.getListPruebas();
				if (listPruebasTemp != null && listPruebasTemp.size() > 0) {
					// Ids count only the entries that were fetched: for entries A, store, B, A
					// gets 0 and B gets 1, and the store entry keeps its own id.
					int i = 0;
					for (DetailsPruebas prueba : listPruebasTemp) {
						if (canceled) {
							return false;
						}
						// An entry whose trimmed URL equals the store address is marked correct
						// with no JSON request.
						if (prueba.getUrl().trim().compareTo("http://www.lab-store.example/") != 0) {
							JsonLocalizationParser jParser = new JsonLocalizationParser();
							JSONObject jsonResposta = jParser.getJSONFromUrl(prueba.getUrl().trim());
							if (jsonResposta != null) {
								JSONArray resposta;
								try {
									resposta = jsonResposta.getJSONArray("data");
									if (resposta != null) {
										JSONObject resp = resposta.getJSONObject(0);

										// Nombre castellano
										try {
											// Each field has its own try, so a missing field
											// leaves only that field unset and the entry is still
											// marked correct.
											prueba.setNombre_es(resp.getString("nombre_es"));
										} catch (JSONException ex) {

										}

										// Nombre catala
										try {
											prueba.setNombre_ca(resp.getString("nombre_ca"));
											// The Catalan name is normalized, while the texts
											// below are converted to HTML entities and the Spanish
											// name is kept as received.
											prueba.setNombre_ca(normalize(prueba.getNombre_ca()));
										} catch (JSONException ex) {

										}

										// Texto castellano
										try {
											prueba.setTexto_es(resp.getString("texto_es"));
											prueba.setTexto_es(convertToUnicode(prueba.getTexto_es()));
										} catch (JSONException ex) {

										}

										// Texto catala
										try {
											prueba.setTexto_ca(resp.getString("texto_ca"));
											prueba.setTexto_ca(convertToUnicode(prueba.getTexto_ca()));
										} catch (JSONException ex) {

										}

										prueba.setCorrecte(true);
									}
								} catch (JSONException e) {
									prueba.setCorrecte(false);
									e.printStackTrace();
								}
							} else {
								// No es podem connectar a la URL del json
								prueba.setCorrecte(false);
							}
							prueba.setId(i);
							i++;
						}else{
							//Per a la URL de la botiga no es consulta el JSON
							prueba.setCorrecte(true);
						}
					}
					if (listPruebasTemp != null && listPruebasTemp.size() > 0) {
						if (!canceled) {
							saveListPruebasToPrefs(listPruebasTemp);
						}
					}
				}
			}
		} else {
			errorConection = true;
		}
		return errorConection;
	}

	/**
	 * Accented letters, the euro sign and similar characters are replaced with HTML entities.
	 * Apostrophes and the typographic quote become &#39;, and a non-breaking space becomes a plain
	 * space. The result is HTML text, so it must not be escaped a second time.
	 */
	private String convertToUnicode(String texto) {
		// replaceAll takes a regular expression, but each pattern here is a single literal
		// character (the escaped apostrophe among them), so only those exact characters change; an
		// '&' already in the text is not escaped.
		texto = texto.replaceAll("á", "&aacute;").replaceAll("é", "&eacute;").replaceAll("í", "&iacute;")
				.replaceAll("ó", "&oacute;").replaceAll("ú", "&uacute;").replaceAll("Á", "&Aacute;")
				.replaceAll("É", "&Eacute;").replaceAll("Í", "&Iacute;").replaceAll("Ó", "&Oacute;")
				.replaceAll("Ú", "&Uacute;").replaceAll("à", "&agrave;").replaceAll("è", "&egrave;")
				.replaceAll("ì", "&igrave;").replaceAll("ò", "&ograve;").replaceAll("ù", "&ugrave;")
				.replaceAll("À", "&Agrave;").replaceAll("È", "&Egrave;").replaceAll("Ì", "&Igrave;")
				.replaceAll("Ò", "&Ograve;").replaceAll("Ù", "&Ugrave;").replaceAll("á", "&aacute;")
				.replaceAll("é", "&eacute;").replaceAll("í", "&iacute;").replaceAll("ó", "&oacute;")
				.replaceAll("à", "&agrave;").replaceAll("è", "&egrave;").replaceAll("ì", "&igrave;")
				.replaceAll("ò", "&ograve;").replaceAll("ù", "&ugrave;").replaceAll("À", "&Agrave;")
				.replaceAll("È", "&Egrave;").replaceAll("Ì", "&Igrave;").replaceAll("Ò", "&Ograve;")
				.replaceAll("Ù", "&Ugrave;").replaceAll("ï", "&iuml;").replaceAll("ü", "&uuml;")
				.replaceAll("ç", "&ccedil;").replaceAll("á", "&aacute;").replaceAll("é", "&eacute;")
				.replaceAll("í", "&iacute;").replaceAll("ó", "&oacute;").replaceAll("ú", "&uacute;")
				.replaceAll("Á", "&Aacute;").replaceAll("É", "&Eacute;").replaceAll("Í", "&Iacute;")
				.replaceAll("Ó", "&Oacute;").replaceAll("Ú", "&Uacute;").replaceAll("€", "&euro;")
				.replaceAll("…", "...").replaceAll("ñ", "&ntilde;").replaceAll("·", "&middot;")
				.replaceAll("\\'", "&#39;").replaceAll("’", "&#39;").replaceAll("\'", "&#39;").replaceAll("\u00A0", " ")
				.replaceAll("®", "&#174;");
		return texto;
	}

	private String normalize(String texto) {
		// Every apostrophe-like mark becomes a backtick and each backslash is removed, since the
		// "\\\\" pattern matches one backslash; for example l'any becomes l`any.
		texto = texto.replaceAll("\\'", "`").replaceAll("\\\\", "").replaceAll("’", "`").replaceAll("\'", "`")
				.replaceAll("´", "`");
		return texto;
	}

	// Enviem la llista de proves a MainActivity
	private void saveListPruebasToPrefs(ArrayList<DetailsPruebas> listPruebasTemp) {
		// Only passes the list to MainActivity; nothing is written to the preferences here.
		Log.v("Paralel", "saveListPruebasToPrefs");
		main.uploadPruebasDetails(listPruebasTemp);
	}

	// Enviem els detalls dels episodis a MainActivity
	private void saveEpisodeDetallsToPrefs(List<TCDetall> detallsList) {
		// Called from the detail task's background thread, so uploadTCDetails runs off the UI
		// thread.
		Log.v("Paralel", "saveEpisodeDetallsToPrefs= ");
		main.uploadTCDetails(detallsList);
	}

	// Enviem la llista de laboratoris cercans a MainActivity
	private void saveLabCercanoToPrefs(List<DetailsLocation> listLocationtemp) {
		// Called from the laboratories task's background thread, like the other upload calls here.
		main.uploadLaboratoriosCercanos(listLocationtemp);
	}

	// Indica a ConexionsParaleles que ha de descarregar els detalls
	@SuppressLint("NewApi")
	public void startDownloadDetallsEpisodis(List<EpisodeItem> episodeListToDownloadDetall) {
		Log.v("InformeResultados", "startDownloadDetallsEpisodis= " + episodeListToDownloadDetall.size());
		// Setting this first makes the detail task run the bulk details stage even when its
		// episode list turns out to be empty.
		hiHaCanvis = true;
		// An empty list still starts a detail task; it skips the per-episode loop and goes
		// straight to the bulk details stage.
		if (episodeListToDownloadDetall != null && episodeListToDownloadDetall.size() == 0) {
			soapTaskParalelDetalls = new InitTaskSoapDownloadDetall();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				soapTaskParalelDetalls.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episodeListToDownloadDetall);
			} else {
				soapTaskParalelDetalls.execute(episodeListToDownloadDetall);
			}
		} else if (episodeListToDownloadDetall != null) {
			// Episodes already waiting in episodeListToDownloadDetallRefresh are left out so that
			// no detail is fetched twice; if every episode is already queued, no task starts.
			List<EpisodeItem> listTemp = new ArrayList<EpisodeItem>();
			if (episodeListToDownloadDetallRefresh != null && episodeListToDownloadDetallRefresh.size() > 0) {
				Log.v("InformeResultados", "episodeListToDownloadDetallRefresh!=null");
				for (EpisodeItem item : episodeListToDownloadDetall) {
					if (!episodeListToDownloadDetallRefresh.contains(item)) {
						Log.v("InformeResultados", "listTemp add= " + item.getPeticion());
						listTemp.add(item);
					}
				}
				if (listTemp != null && listTemp.size() > 0) {
					soapTaskParalelDetalls = new InitTaskSoapDownloadDetall();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						soapTaskParalelDetalls.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listTemp);
					} else {
						soapTaskParalelDetalls.execute(listTemp);
					}
				}
			} else {
				// With nothing queued, the caller's list is downloaded as given.
				Log.v("InformeResultados", "episodeListToDownloadDetallRefresh is empy");
				soapTaskParalelDetalls = new InitTaskSoapDownloadDetall();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					soapTaskParalelDetalls.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							episodeListToDownloadDetall);
				} else {
					soapTaskParalelDetalls.execute(episodeListToDownloadDetall);
				}
			}
		}
	}

	/*****************************************************************
	 * Thread Descarregar llistat d'episodis i llistat detalls episodis *
	 ******************************************************************/
	protected class InitTaskSoap extends AsyncTask<Context, Integer, String> {

		/**
		 * Resets the per-run flags on the UI thread before doInBackground runs, so a rerun does
		 * not inherit them from the previous one.
		 */
		@Override
		protected void onPreExecute() {
			hiHaCanvis = false;
			loadingEpisodis = true;
			isErrorControlat = false;
			try {
				ProgressBarGeneral.incrementVisible();
				main.setProgressBarVisible(true);
			} catch (Exception e) {

			}
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after cancel, so the progress counter is lowered here
			// as well.
			super.onCancelled();
			Log.v("Paralel", "onCancelled Cancel task load episodis");
			canceled = true;
			try {
				int progress = ProgressBarGeneral.decrementVisible();
				if (progress == 0) {
					main.setProgressBarVisible(false);
				}
			} catch (Exception e) {

			}
		}

		@Override
		protected String doInBackground(Context... params) {

			// Descarregem primer el llistat d'episodis
			if (userInit) {
				if (!canceled) {
					// Only when the activity came with a login; otherwise the task just returns
					// and onPostExecute starts nothing.
					errorListEpisodis = loadListEpisodes();
				}
				Log.v("Paralel", "loadListEpisodes error=" + errorListEpisodis);
				// Retries every 30 seconds with no attempt limit, until the list loads, the user
				// cancels or the server sends a handled error code.
				while (errorListEpisodis && !canceled && !isErrorControlat) {
					Log.v("Paralel", "errorListEpisodis esperem 30 segons");
					try {
						// cancel(true) interrupts this sleep; the exception is caught and the loop
						// then stops on the canceled check.
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (!canceled) {
						errorListEpisodis = loadListEpisodes();
					}
				}
			}
			// The result string is always the same; onPostExecute reads the shared flags instead.
			return "Correcte";
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress counter is lowered before the detail task is started, and that task
			// raises it again in its own onPreExecute.
			loadingEpisodis = false;
			try {
				int progress = ProgressBarGeneral.decrementVisible();
				if (progress == 0) {
					main.setProgressBarVisible(false);
				}
			} catch (Exception e) {

			}

			// The detail task starts only after a clean load with no handled error code.
			if (!canceled && !errorListEpisodis && !isErrorControlat) {
				if (userInit) {
					// With no stored value the default is true, so the first run after install
					// always starts the detail task, even with an empty queue.
					if (prefsEchevarne.getBoolean("necessitoGrafica", true)) {
						Log.v("Paralel", "loadListEpisodes postExecute hi ha canvis");
						soapTaskParalelDetalls = new InitTaskSoapDownloadDetall();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							soapTaskParalelDetalls.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									episodeListToDownloadDetallRefresh);
						} else {
							soapTaskParalelDetalls.execute(episodeListToDownloadDetallRefresh);
						}
					} else if (episodeListToDownloadDetallRefresh != null
							&& episodeListToDownloadDetallRefresh.size() > 0) {
						// Reached when the chart is not needed but some episode details are
						// queued.
						Log.v("Paralel", "loadListEpisodes postExecute hi ha canvis");
						soapTaskParalelDetalls = new InitTaskSoapDownloadDetall();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							soapTaskParalelDetalls.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									episodeListToDownloadDetallRefresh);
						} else {
							soapTaskParalelDetalls.execute(episodeListToDownloadDetallRefresh);
						}
					} else if (!hiHaCanvis) {
						// Nothing to fetch and nothing changed, so MainActivity is told that
						// loading has finished.
						main.informFiLoadRecursos();
					}
				}
			}
		}
	}

	/**
	 * Fetches the detail XML of each episode in its list, then runs the bulk details stage when it
	 * is needed, then retries failed details until all succeed or the user cancels.
	 */
	private class InitTaskSoapDownloadDetall extends AsyncTask<List<EpisodeItem>, Void, Boolean> {

		/**
		 * Replaced by the task's argument in doInBackground; when that argument is the shared
		 * refresh queue, the same list object is used.
		 */
		List<EpisodeItem> listToDownloadDetall = new ArrayList<EpisodeItem>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				ProgressBarGeneral.incrementVisible();
				main.setProgressBarVisible(true);
			} catch (Exception e) {

			}
			// Set on the UI thread so isLoadingDetallsEpisodis reports true before the first
			// request.
			loadingDetallsEpisodis = true;
			Log.v("Episodis", "InitTaskSoapDownloadDetall onPreExecute");
			// Entries whose detail has since arrived leave episodeListErrors on the UI thread before
			// the download loop adds to it. Those still failing stay, for a task that is still
			// retrying them; the list is shared by every detail task of this object.
			for (EpisodeItem item : episodeListErrors) {
				// Removing inside this for-each does not throw, because the list is a
				// CopyOnWriteArrayList and the loop walks the copy taken when it began.
				if (!item.isErrorDetall()) episodeListErrors.remove(item);
			}
		}

		@Override
		protected Boolean doInBackground(List<EpisodeItem>... params) {
			// Only the first argument is used; every caller passes exactly one list.
			listToDownloadDetall = params[0];

			// An empty or null list skips the per-episode stage and goes on to the bulk details
			// stage.
			if (listToDownloadDetall != null && listToDownloadDetall.size() > 0) {

				// Primer de tot descarreguem els detalls dels episodis
				if (!canceled) {
					for (EpisodeItem item : listToDownloadDetall) {
						Log.v("Episodis", "LoadXmldetall is item= " + item.getPeticion());
						String detall;
						if (!canceled) {
							detall = loadDetallXml(item);
							// An empty answer marks the episode and puts it in episodeListErrors
							// for the retry loop at the end.
							if (TextUtils.isEmpty(detall)) {
								item.setErrorDetall(true);
								episodeListErrors.add(item);
							} else {
								// Called on this background thread, not through runOnUiThread.
								main.uploadEpisodiAmbDetall(item, detall);
								// When the list being iterated is the refresh queue itself, the
								// CopyOnWriteArrayList lets this removal happen without breaking
								// the loop.
								episodeListToDownloadDetallRefresh.remove(item);
							}
						} else {
							// A cancel between episodes ends the task at once, with no bulk stage
							// and no retries.
							return true;
						}
					}
				}
			}
			// Set false before the bulk stage, so isLoadingDetallsEpisodis no longer reports
			// loading during that long request.
			loadingDetallsEpisodis = false;
			if (!loadingGrafica) {
				// The bulk stage runs when the list changed in this session or the preference
				// still asks for chart data; otherwise the task returns here without retrying
				// failed details.
				if (!canceled && (hiHaCanvis || prefsEchevarne.getBoolean("necessitoGrafica", true))) {
					// Despres descarreguem els detalls de tots els episodis per
					// obtenir les dades de Grafica
					loadingGrafica = true;
					Log.v("Episodis", "Load detalls grafica");
					Log.v("Episodis", "hiHaCanvis= " + hiHaCanvis);
					Log.v("Episodis", "necesitoGrafica= " + prefsEchevarne.getBoolean("necessitoGrafica", true));
					errorDetailsEpisodis = loadDetallsEpisodes();

					if (!errorDetailsEpisodis && !canceled) {
						// Clearing the preference only after success means a failed or cancelled
						// bulk load is tried again on the next start.
						prefsEchevarne.edit().putBoolean("necessitoGrafica", false).commit();
					}
					// Mirem si es retorna error
					if (errorDetailsEpisodis && !canceled) {
						loadingGrafica = true;
						int attempt = 0;
						// At most 4 more attempts, 30 seconds apart, so the bulk request is made
						// at most 5 times per task.
						while (errorDetailsEpisodis && attempt < 4) {
							Log.v("Episodis", "errorDetalls esperem 30 segons intent=" + attempt);
							try {
								Thread.sleep(30000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// A cancel during the wait returns without writing the preference, so
							// "necessitoGrafica" keeps the true it had, since this stage only ran
							// after the first call failed.
							if (canceled) {
								loadingGrafica = false;
								return true;
							}
							errorDetailsEpisodis = loadDetallsEpisodes();
							attempt++;
						}

						// After the last failed attempt the preference stays true, so a later
						// start tries the bulk load again.
						if (errorDetailsEpisodis) {
							Log.v("Episodis", "errorDetailsEpisodis save in preferences");
							prefsEchevarne.edit().putBoolean("necessitoGrafica", true).commit();
						} else if (!canceled) {
							prefsEchevarne.edit().putBoolean("necessitoGrafica", false).commit();
							loadingGrafica = false;
						}
					}
				} else {
					// Reached when nothing is needed or the task was cancelled; the retry loop for
					// failed single details is skipped.
					loadingGrafica = false;
					return true;
				}
			}

			loadingGrafica = false;
			// Si tenim errors en descarregar detalls mirem si tornem a
			// descarregar
			if (!canceled && episodeListErrors != null && episodeListErrors.size() > 0) {
				// Unlike the bulk stage, this loop has no attempt limit; it runs until every
				// marked episode has its detail or the user cancels.
				Log.v("Episodis", "episodeListErrors");
				// The check covers all entries of the shared list, including ones added by another
				// detail task of this object.
				while (checkErrorsEpisodis() && !canceled) {
					Log.v("Episodis", "checkErrorsEpisodis true tornem a descarregar");
					for (EpisodeItem item : episodeListErrors) {
						if (item.isErrorDetall()) {
							// Only entries still flagged are fetched; a success clears the flag
							// and stays in the list, and a later detail task drops it in its
							// onPreExecute.
							String detall = loadDetallXml(item);
							if (!TextUtils.isEmpty(detall)) {
								item.setErrorDetall(false);
								Log.v("Episodis", "eliminem l'error del detall= " + item.getPeticion());
								main.uploadEpisodiAmbDetall(item, detall);
							} else {
								item.setErrorDetall(true);
							}
						}
					}

					try {
						Log.v("Episodis", "Esperem 30 segons abans de tornar a provar els errors d'episodis");
						// The wait happens after every round, including the one that cleared the
						// last error, before the loop condition is checked again.
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.v("Episodis", "Finalitza el while, tots els detalls descarregats");
			}

			// The returned value is always true and onPostExecute does not read it.
			return true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			canceled = true;
			// The queue is emptied so that a later start does not fetch details queued for this
			// cancelled run.
			episodeListToDownloadDetallRefresh.clear();
			try {
				int progress = ProgressBarGeneral.decrementVisible();
				if (progress == 0) {
					main.setProgressBarVisible(false);
				}
			} catch (Exception e) {

			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The queue is emptied after every finished run, so the next episode load builds it
			// again from scratch.
			episodeListToDownloadDetallRefresh.clear();
			Log.v("Episodis", "InitTaskSoapDownloadDetall onPostExecute");
			loadingDetallsEpisodis = false;
			// MainActivity is told loading has finished only when nothing cancelled this object.
			if (!canceled) {
				main.informFiLoadRecursos();
			}
			try {
				int progress = ProgressBarGeneral.decrementVisible();
				if (progress == 0) {
					main.setProgressBarVisible(false);
				}
			} catch (Exception e) {

			}
			super.onPostExecute(result);
		}
	}

	/*****************************************************************
	 * Thread Descarregar llistat de laboratoris cercans *
	 ******************************************************************/
	protected class InitTaskSoapParalel extends AsyncTask<Context, Integer, String> {

		/**
		 * Runs the laboratories and highlights requests in the background; doInBackground reports
		 * "Error" if either request failed.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				ProgressBarGeneral.incrementVisible();
				main.setProgressBarVisible(true);
			} catch (Exception e) {

			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.v("Paralel", "onCancelled loadLaboratoriosCercanos");
			try {
				int progress = ProgressBarGeneral.decrementVisible();
				if (progress == 0) {
					main.setProgressBarVisible(false);
				}
			} catch (Exception e) {

			}
			// Set here as well, so a cancel of this task also stops the episode and detail
			// loaders, which read the same flag.
			canceled = true;
		}

		@Override
		protected String doInBackground(Context... params) {
			// Both requests run one after the other; a failure of the first does not stop the
			// second, but either one turns the result into "Error".
			String result = "Correcte";
			if (!canceled) {
				if (loadLaboratoriosCercanos()) result = "Error";
			}
			if (!canceled) {
				if (loadListPruebas()) result = "Error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				int progress = ProgressBarGeneral.decrementVisible();
				if (progress == 0) {
					main.setProgressBarVisible(false);
				}
			} catch (Exception e) {

			}
			Log.v("Paralel", "InitTaskSoapParalel finish");
			// Guardem la data de comprovacio de la llista de LabCercanos i
			// Pruebas
			if (!canceled && result.equals("Correcte")) {
				// Only a run that was neither cancelled nor failed stores today's number, so the
				// seven-day wait counts from the last full success.
				prefsEchevarne.edit().putLong("dataProves", dataActual).commit();
			}
		}
	}
}
