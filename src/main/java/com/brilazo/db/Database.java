/*
 * Stores the lists the app loads, namely TCDetall results, episodes, episode details keyed by
 * request, nearby labs and tests, in one SQLite table each, and reads them back. Most insert
 * methods replace a table: they create a new DataBaseHelper, call the matching eliminar method to
 * empty the table, then insert each item with bound parameters. addListTCDetall appends instead.
 * Every getter builds a new list or map from a cursor, so an empty table or a query error yields
 * an empty or partial result, never null. The eliminar methods reuse the dbHelper field, so a call
 * that assigns it must come first.
 */
package com.brilazo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brilazo.pack.DetailsLocation;
import com.brilazo.pack.DetailsPruebas;
import com.brilazo.pack.EpisodeItem;
import com.brilazo.pack.TCDetall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each public method opens its own connection, closes it before returning, and overwrites the
 * shared db and dbHelper fields, so they are synchronized: the activity's loaders call them from
 * several threads at once. Boolean results are true when an error happened and false on
 * success.
 */
public class Database {
/**
 * Reassigned by every method before use, so it refers to the connection of the most recent call.
 */
private SQLiteDatabase db;
/**
 * Read without being recreated by the eliminar methods, which therefore fail with a
 * NullPointerException if no earlier call has assigned it.
 */
private DataBaseHelper dbHelper;
private Context context;
	
	public Database(Context context) {
		this.context  = context;
	}

	//create a instance of SQLite Database
	public synchronized Database open() throws SQLException {
		// Behaves exactly like openRead.
		dbHelper = new DataBaseHelper(context);
		db = dbHelper.getReadableDatabase();
		return this;
	}

	public synchronized Database openRead() throws SQLException {
		dbHelper = new DataBaseHelper(context);
		db = dbHelper.getReadableDatabase();
		return this;
	}

	public synchronized Database openWrite() throws SQLException {
		dbHelper = new DataBaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	//Close the instance SQLite Database
	public synchronized void close() {
		// Closes whatever the latest call left in the fields; calling it before any method has
		// assigned them throws a NullPointerException.
		db.close();
		dbHelper.close();
	}

	/**
	 * Needs dbHelper to be set, for example by open(). The boolean results are ignored, so a
	 * failure on one table does not stop the deletes on the others.
	 */
	public synchronized void deletAllDatabase(){
		eliminarTCDetall();
		eliminarListEpisodes();
		eliminarLabCercanos();
		eliminarListPruebas();
		eliminarListDetallsEpisodes();
	}


	/**
	 * Appends without emptying the table first: calling it twice with the same three items leaves
	 * six rows.
	 */
	public synchronized boolean addListTCDetall(List<TCDetall> listDetall){
		Log.v("PullRefresh","Base de dades addListTCDetall");
		boolean error=false;
		dbHelper= new DataBaseHelper(context);
		try {
			db = dbHelper.getWritableDatabase();	
			for (TCDetall detall:listDetall){
				// Apostrophes are removed from the name rather than encoded, so "d'Or" is stored
				// as "dOr"; the other fields are stored as text via String.valueOf.
				db.execSQL("INSERT INTO TCDetall (codigo,grafica,rangos,fecha,patologico,unidades,valor,nombre) VALUES (?,?,?,?,?,?,?,?)",
						new Object[] { String.valueOf(detall.getCodigo()), String.valueOf(detall.getGrafica()), String.valueOf(detall.getRangos()),
								String.valueOf(detall.getFecha()), String.valueOf(detall.getPatologico()), String.valueOf(detall.getUnidades()),
								String.valueOf(detall.getValor()), detall.getNombre().replaceAll("'","") });
			}
		}catch (SQLException e){
			// No transaction wraps the loop, so rows inserted before the failing one stay and the
			// rest are skipped.
			error=true;
		}
		db.close();
		
		return error;
	}
	
	public synchronized boolean insertListTCDetall(List<TCDetall> listDetall){
		Log.v("Paralel","insertListTCDetall");
		boolean error=false;
		// Must be assigned before eliminarTCDetall, which reads it. That call closes its own
		// connection, so a fresh writable one is opened below.
		dbHelper= new DataBaseHelper(context);
		eliminarTCDetall();
		try {
			db = dbHelper.getWritableDatabase();	
			for (TCDetall detall:listDetall){
				db.execSQL("INSERT INTO TCDetall (codigo,grafica,rangos,fecha,patologico,unidades,valor,nombre) VALUES (?,?,?,?,?,?,?,?)",
						new Object[] { String.valueOf(detall.getCodigo()), String.valueOf(detall.getGrafica()), String.valueOf(detall.getRangos()),
								String.valueOf(detall.getFecha()), String.valueOf(detall.getPatologico()), String.valueOf(detall.getUnidades()),
								String.valueOf(detall.getValor()), detall.getNombre().replaceAll("'","") });
			}
		}catch (SQLException e){
			Log.v("Paralel","insertListTCDetall exception "+e.getMessage());
			error=true;
		}
		db.close();
		
		return error;
	}
	

	/***
	 * Esborrem tots els TCDetall
	 * 
	 * @return Cert si hi ha hagut algun error; fals altrament.
	 */
	public synchronized boolean eliminarTCDetall() {
		boolean error=false;
		try {
			 // Uses the helper assigned by the caller, not a new one.
			 db = dbHelper.getWritableDatabase();
			 db.execSQL("DELETE FROM TCDetall");
		} catch(SQLException e) {
			error=true;
			db.close();
		}
		db.close();
		return error;
	}

	/***
	 * Obtenim la llista de TCDetall
	 */
	public synchronized List<TCDetall> getListTCDetall(){
		List<TCDetall> detallList=new ArrayList<TCDetall>();
		dbHelper = new DataBaseHelper(context);
		try {
			db = dbHelper.getReadableDatabase();
			// Rows come back sorted by the id column.
			Cursor cur = db.rawQuery("SELECT codigo,grafica,rangos,fecha,patologico,unidades,valor,nombre FROM TCDetall ORDER BY id", new String[] { });

			// moveToFirst is false on an empty table, and the else branch then just closes and
			// returns the empty list.
			if (cur.moveToFirst())
			{
		    	do
		    	{
		    		TCDetall item= new TCDetall();
		    		// Columns are read by index in the order of the SELECT; changing the column
		    		// list means changing these indexes too.
		    		item.setCodigo(cur.getString(0));
		    		item.setGrafica(cur.getString(1));
		    		item.setRangos(cur.getString(2));
		    		item.setFecha(cur.getString(3));
		    		item.setPatologico(cur.getString(4));
		    		item.setUnidades(cur.getString(5));
		    		item.setValor(cur.getString(6));
		    		item.setNombre(cur.getString(7));
		    		detallList.add(item);
		    		
		    	} while (cur.moveToNext());

		    	if (cur != null) {
		    		cur.close();
		    	}
		    	if (db != null) {
		    		db.close();
		    	}
			}
			else { if (cur != null) cur.close(); if (db != null) db.close(); }
		}catch (SQLException e){
			// Returns the items collected before the error.
			if (db != null) db.close();
		}
		return detallList;
	}	
	
	
	public synchronized boolean insertDetallListEpisodes(HashMap <String,String> listDetall){
		boolean error=false;
		dbHelper= new DataBaseHelper(context);
		// Empties EpisodiesDetalls with the helper assigned just above.
		eliminarListDetallsEpisodes();

		try {
			db = dbHelper.getWritableDatabase();
			// Inserts one row per map key; HashMap iteration order is unspecified, which does not
			// matter because the rows are read back into a map.
			Set<Map.Entry<String, String>> llistaSet = listDetall.entrySet();
			 Iterator<Map.Entry<String, String>> it=llistaSet.iterator();
			 while(it.hasNext())
			 {
				 Map.Entry<String, String> entrada = it.next();
				 // les cometes es guarden com a "XXX" i es restauren en llegir
				 String xmlDetall=(entrada.getValue()).replaceAll("'","XXX");
				 db.execSQL("INSERT INTO EpisodiesDetalls (peticio,xmldetall) VALUES (?,?)",
						new Object[] { String.valueOf(entrada.getKey()), xmlDetall });
			 }
			
		}catch (SQLException e){
			error=true;
		}
		db.close();
		return error;
	}

	/***
	 * Esborrem tots els detalls d'episodis
	 * 
	 * @return Cert si hi ha hagut algun error; fals altrament.
	 */
	public synchronized boolean eliminarListDetallsEpisodes() {
		boolean error=false;
		try {
			 db = dbHelper.getWritableDatabase();
			 db.execSQL("DELETE FROM EpisodiesDetalls");
		} catch(SQLException e) {
			error=true;
			db.close();
		}
		db.close();
		return error;
	}
	
	
	public synchronized boolean insertListEpisodesTC(List<EpisodeItem> listDetall){
		boolean error=false;
		dbHelper= new DataBaseHelper(context);
		// Empties Episodes first, so the table ends up holding only this list.
		eliminarListEpisodes();

		try {
			db = dbHelper.getWritableDatabase();
			
			for (EpisodeItem detall:listDetall){
				// Same apostrophe encoding as the detail table: "l'any" is stored as "lXXXany" and
				// restored by getListEpisodesTC.
				String xmlDetall=detall.getXmlDetall().replaceAll("'", "XXX");
				db.execSQL("INSERT INTO Episodes (peticion,fecha,doctor,nombre,xmlDetall,especial,validacion) VALUES (?,?,?,?,?,?,?)",
						new Object[] { String.valueOf(detall.getPeticion()), String.valueOf(detall.getFecha()), String.valueOf(detall.getDoctor()),
								String.valueOf(detall.getNombre()), xmlDetall, String.valueOf(detall.getEspecial()),
								String.valueOf(detall.getFechaValidacion()) });
			}
		}catch (SQLException e){
			error=true;
		}
		db.close();
		
		return error;
	}

	/***
	 * Esborrem tots els episodis
	 * 
	 * @return Cert si hi ha hagut algun error; fals altrament.
	 */
	public synchronized boolean eliminarListEpisodes() {
		boolean error=false;
		try {
			 db = dbHelper.getWritableDatabase();
			 db.execSQL("DELETE FROM Episodes");
		} catch(SQLException e) {
			error=true;
			db.close();
		}
		db.close();
		return error;
	}

	/***
	 * Obtenim els detalls d'episodis per petició
	 */
	public synchronized HashMap <String,String> getListDetallsEpisodes(){
		HashMap <String,String> detallList=new HashMap <String,String>();
		dbHelper = new DataBaseHelper(context);
		try {
			db = dbHelper.getReadableDatabase();
			// No ORDER BY: the rows go into a map, so their order is lost anyway.
			Cursor cur = db.rawQuery("SELECT peticio,xmldetall FROM EpisodiesDetalls", new String[] { });

			if (cur.moveToFirst())
			{
		    	do
		    	{
		    		String xmlDetall=(cur.getString(1)).replaceAll("XXX", "'");
		    		// If two rows share a peticio, the later one overwrites the earlier one.
		    		detallList.put(cur.getString(0),xmlDetall);
		    		
		    		
		    	} while (cur.moveToNext());

		    	if (cur != null) {
		    		cur.close();
		    	}
		    	if (db != null) {
		    		db.close();
		    	}
			}
			else { if (cur != null) cur.close(); if (db != null) db.close(); }
		}catch (SQLException e){
			if (db != null) db.close();
		}
		return detallList;
	}
	/***
	 * Obtenim la llista d'episodis
	 */
	public synchronized List<EpisodeItem> getListEpisodesTC(){
		List<EpisodeItem> detallList=new ArrayList<EpisodeItem>();
		dbHelper = new DataBaseHelper(context);
		try {
			db = dbHelper.getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT peticion,fecha,doctor,nombre,xmlDetall,especial,validacion FROM Episodes ORDER BY id", new String[] { });

			if (cur.moveToFirst())
			{
		    	do
		    	{
		    		EpisodeItem item= new EpisodeItem();
		    		item.setPeticion(cur.getString(0));
		    		item.setFecha(cur.getString(1));
		    		item.setDoctor(cur.getString(2));
		    		item.setNombre(cur.getString(3));
		    		// Reverses the encoding done on insert: "lXXXany" becomes "l'any".
		    		String xmlDetall=(cur.getString(4)).replaceAll("XXX", "'");
		    		item.setXmlDetall(xmlDetall);
		    		// Both fields share one try, so a non-numeric especial yields 0 and leaves
		    		// fechaValidacion unset. For example "2" gives 2 with the date set, and "abc"
		    		// gives 0 with no date.
		    		try{
		    			item.setEspecial(Integer.parseInt(cur.getString(5)));
		    			item.setFechaValidacion(cur.getString(6));
		    		}catch (NumberFormatException e){
		    			item.setEspecial(0);
		    		}catch (Exception e){
		    			item.setEspecial(0);
		    		}
		    		detallList.add(item);
		    		
		    	} while (cur.moveToNext());

		    	if (cur != null) {
		    		cur.close();
		    	}
		    	if (db != null) {
		    		db.close();
		    	}
			}
			else { if (cur != null) cur.close(); if (db != null) db.close(); }
		}catch (SQLException e){
			if (db != null) db.close();
		}
		return detallList;
	}
	
	public synchronized boolean insertLabCercanos(List<DetailsLocation> listLocationtemp){
		Log.v("Laboratirios","Database insertLabCercanos");
		boolean error=false;
		dbHelper= new DataBaseHelper(context);
		// Replaces the whole table with this list.
		eliminarLabCercanos();
		try {
			db = dbHelper.getWritableDatabase();	
			for (DetailsLocation detall:listLocationtemp){
				// The per-row try lets a failing row set error while the later rows are still
				// inserted.
				try{
					Log.v("Laboratirios","Database laboratorio nombre= "+detall.getNombreLaboratirio_es());
					// This check only logs; the value is not changed here.
					if (detall.getDireccion().contains("'")){
						Log.v("Laboratirios","Database detall contains '");
					}
					Log.v("Laboratirios","Database detall.getDireccion()= "+ detall.getDireccion());
					String direccioTemp = detall.getDireccion().replaceAll("\\\\'", "\u00b4");
					Log.v("Laboratirios","Database normalized direccioTemp= "+direccioTemp);
					// Entries that are not correct are skipped without setting error.
					if (detall.isCorrecte()){
						db.execSQL("INSERT INTO DetailsLocation (url,nombreEs,nombreCa,codigoProvincia,localidadEs,localidadCa,direccion,CP,telefono,fax,web,director,horarioEs,horarioCa,latitud,longitud,provincia,intra) VALUES " +
								"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								new Object[] { String.valueOf(detall.getUrl()), String.valueOf(detall.getNombreLaboratirio_es()), String.valueOf(detall.getNombreLaboratirio_ca()),
										String.valueOf(detall.getCodicoProvincia()), String.valueOf(detall.getLocalidad_es()), String.valueOf(detall.getLocalidad_ca()), direccioTemp,
										String.valueOf(detall.getCP()), String.valueOf(detall.getTelefono()), String.valueOf(detall.getFax()), String.valueOf(detall.getWeb()), String.valueOf(detall.getDirector()),
										String.valueOf(detall.getHorario_es()), String.valueOf(detall.getHorario_ca()), String.valueOf(detall.getLatitud()), String.valueOf(detall.getLongitud()),
										String.valueOf(detall.getProvincia()), String.valueOf(detall.getIntrahospitalario()) });
					}
				}catch (SQLException e){
					Log.v("Laboratirios","Database exception parcial= "+e.getMessage());
					error=true;
				}
			}
		}catch (SQLException e){
			// Because each row has its own handler, this catch only sees failures outside the row
			// loop, such as opening the connection.
			Log.v("Laboratirios","Database exception total= "+e.getMessage());
			error=true;
		}
		db.close();
		return error;
		
	}
		
	public synchronized boolean eliminarLabCercanos() {
		boolean error=false;
		try {
			 db = dbHelper.getWritableDatabase();
			 db.execSQL("DELETE FROM DetailsLocation");
		} catch(SQLException e) {
			error=true;
			db.close();
		}
		db.close();
		return error;
	}
	
	public synchronized List <DetailsLocation> getLaboratoriosCercanos(){
		List <DetailsLocation> detallList = new ArrayList<DetailsLocation>();
		dbHelper = new DataBaseHelper(context);
		try {

			db = dbHelper.getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT url,nombreEs,nombreCa,codigoProvincia,localidadEs,localidadCa,direccion,CP,telefono,fax,web,director," +
					"horarioEs,horarioCa,latitud,longitud,provincia,intra FROM DetailsLocation ORDER BY id", new String[] { });

			if (cur.moveToFirst())
			{
		    	do
		    	{
		    		DetailsLocation item = new DetailsLocation();
		    		item.setUrl(cur.getString(0));
		    		item.setNombreLaboratirio_es(cur.getString(1));
		    		item.setNombreLaboratirio_ca(cur.getString(2));
		    		try{
		    			// An unparsable province code becomes -1.
		    			item.setCodicoProvincia(Integer.parseInt(cur.getString(3)));
		    		}catch (NumberFormatException e){
		    			item.setCodicoProvincia(-1);
		    		}
		    		item.setLocalidad_es(cur.getString(4));
		    		item.setLocalidad_ca(cur.getString(5));
		    		item.setDireccion(cur.getString(6));
		    		item.setCP(cur.getString(7));
		    		item.setTelefono(cur.getString(8));
		    		item.setFax(cur.getString(9));
		    		item.setWeb(cur.getString(10));
		    		item.setDirector(cur.getString(11));
		    		item.setHorario_es(cur.getString(12));
		    		item.setHorario_ca(cur.getString(13));
		    		
		    		try{
		    			// Unparsable coordinates become 0.0: "41.38" gives 41.38, and an empty
		    			// string gives 0.0.
		    			item.setLatitud(Double.parseDouble(cur.getString(14)));
		    		}catch (NumberFormatException e){
		    			item.setLatitud(0.0);
		    		}
		    		try{
		    			item.setLongitud(Double.parseDouble(cur.getString(15)));
		    		}catch (NumberFormatException e){
		    			item.setLongitud(0.0);
		    		}
		    		item.setProvincia(cur.getString(16));
		    		try{
		    			// An unparsable intrahospital flag becomes 0.
		    			item.setIntrahospitalario(Integer.parseInt(cur.getString(17)));
		    		}catch (NumberFormatException e){
		    			item.setIntrahospitalario(0);
		    		}
		    		// Only correct labs were inserted, so everything read back is correct.
		    		item.setCorrecte(true);
		    		detallList.add(item);		    		
		    	} while (cur.moveToNext());

		    	if (cur != null) {
		    		cur.close();
		    	}
		    	if (db != null) {
		    		db.close();
		    	}
			}
			else { if (cur != null) cur.close(); if (db != null) db.close(); }
		}catch (SQLException e){
			if (db != null) db.close();
		}
		return detallList;
	}
	

	public synchronized boolean insertListPruebas(List <DetailsPruebas> listPruebas){
		Log.v("Nombre","insertListPruebas");
		boolean error=false;
		dbHelper= new DataBaseHelper(context);
		// Empties DetailsPruebas before inserting, using the helper assigned just above.
		eliminarListPruebas();
		try {
			db = dbHelper.getWritableDatabase();	
			for (DetailsPruebas detall:listPruebas){
				// Entries that are not correct are skipped without setting error.
				if (detall.isCorrecte()){
					String textoCa=detall.getTexto_ca();
					String textoEs=detall.getTexto_es();
					String nombreCa=detall.getNombre_ca();
					Log.v("Nombre","nombreca a base de dades= "+nombreCa);
					// Texts and names are stored as they are, with no apostrophe encoding.
					db.execSQL("INSERT INTO DetailsPruebas (textoCa,textoEs,nombreCa,nombreEs,urlImage,url) VALUES (?,?,?,?,?,?)",
							new Object[] { String.valueOf(textoCa), String.valueOf(textoEs), String.valueOf(nombreCa), String.valueOf(detall.getNombre_es()),
									String.valueOf(detall.getUrlImage()), String.valueOf(detall.getUrl()) });
				}
			}
		}catch (SQLException e){
			// Unlike insertLabCercanos, the handler is outside the loop, so the first failing row
			// stops all later inserts.
			Log.v("Nombre","SQLException e="+e.getMessage());
			error=true;
		}
		db.close();
		return error;
	
	}
	
	/**
	 * Turns accented Latin letters into HTML entities. For example, "café" becomes "caf&eacute;".
	 * The ellipsis becomes "...", and a no-break space becomes a plain space.
	 */
	private String convertToUnicode(String texto){
		// replaceAll takes a regex, but each pattern here is a single plain character that matches
		// only itself.
		texto = texto.replaceAll("\u00e1", "&aacute;");
		texto = texto.replaceAll("\u00e9", "&eacute;");
		texto = texto.replaceAll("\u00ed", "&iacute;");
		texto = texto.replaceAll("\u00f3", "&oacute;");
		texto = texto.replaceAll("\u00fa", "&uacute;");
		
		texto = texto.replaceAll("\u00c1", "&Aacute;");
		texto = texto.replaceAll("\u00c9", "&Eacute;");
		texto = texto.replaceAll("\u00cd", "&Iacute;");
		texto = texto.replaceAll("\u00d3", "&Oacute;");
		texto = texto.replaceAll("\u00da", "&Uacute;");
		
		texto = texto.replaceAll("\u00e0", "&agrave;");
		texto = texto.replaceAll("\u00e8", "&egrave;");
		texto = texto.replaceAll("\u00ec", "&igrave;");
		texto = texto.replaceAll("\u00f2", "&ograve;");
		texto = texto.replaceAll("\u00f9", "&ugrave;");
		
		texto = texto.replaceAll("\u00c0", "&Agrave;");
		texto = texto.replaceAll("\u00c8", "&Egrave;");
		texto = texto.replaceAll("\u00cc", "&Igrave;");
		texto = texto.replaceAll("\u00d2", "&Ograve;");
		texto = texto.replaceAll("\u00d9", "&Ugrave;");
		
		texto = texto.replaceAll("\u00e1", "&aacute;");
		texto = texto.replaceAll("\u00e9", "&eacute;");
		texto = texto.replaceAll("\u00ed", "&iacute;");
		texto = texto.replaceAll("\u00f3", "&oacute;");
		
		texto = texto.replaceAll("\u00e0", "&agrave;");
		texto = texto.replaceAll("\u00e8", "&egrave;");
		texto = texto.replaceAll("\u00ec", "&igrave;");
		texto = texto.replaceAll("\u00f2", "&ograve;");
		texto = texto.replaceAll("\u00f9", "&ugrave;");
		
		texto = texto.replaceAll("\u00c0", "&Agrave;");
		texto = texto.replaceAll("\u00c8", "&Egrave;");
		texto = texto.replaceAll("\u00cc", "&Igrave;");
		texto = texto.replaceAll("\u00d2", "&Ograve;");
		texto = texto.replaceAll("\u00d9", "&Ugrave;");
		
		texto = texto.replaceAll("\u00ef", "&iuml;");
		texto = texto.replaceAll("\u00fc", "&uuml;");
		texto = texto.replaceAll("\u00e7", "&ccedil;");

		texto = texto.replaceAll("\u00e1", "&aacute;");
		texto = texto.replaceAll("\u00e9", "&eacute;");
		texto = texto.replaceAll("\u00ed", "&iacute;");
		texto = texto.replaceAll("\u00f3", "&oacute;");
		texto = texto.replaceAll("\u00fa", "&uacute;");

		texto = texto.replaceAll("\u00c1", "&Aacute;");
		texto = texto.replaceAll("\u00c9", "&Eacute;");
		texto = texto.replaceAll("\u00cd", "&Iacute;");
		texto = texto.replaceAll("\u00d3", "&Oacute;");
		texto = texto.replaceAll("\u00da", "&Uacute;");
		
		texto = texto.replaceAll("\u20ac", "&euro;");
		texto = texto.replaceAll("\u2026", "...");
		texto = texto.replaceAll("\u00f1", "&ntilde;");
		texto = texto.replaceAll("\u00b7", "&middot;");
		
		// Straight and curly apostrophes both become &#39;. "&" itself is never escaped, so
		// entities already in the text pass through unchanged.
		texto = texto.replaceAll("'", "&#39;");
		texto = texto.replaceAll("\u2019", "&#39;");
		texto = texto.replaceAll("'", "&#39;");
		
		texto = texto.replaceAll("\u00a0", " ");
		
		return texto;
	}
	
	public synchronized boolean eliminarListPruebas() {
		Log.v("Nombre","eliminarListPruebas");
		boolean error=false;
		try {
			 db = dbHelper.getWritableDatabase();
			 // Relies on dbHelper being set beforehand, as insertListPruebas does.
			 db.execSQL("DELETE FROM DetailsPruebas");
		} catch(SQLException e) {
			Log.v("Nombre","eliminarListPruebas SQLException e="+e.getMessage());
			error=true;
			db.close();
		}
		db.close();
		return error;
	}
	
	public synchronized List <DetailsPruebas> getListPruebas(){
		List <DetailsPruebas> detailsList = new ArrayList<DetailsPruebas>();
		dbHelper = new DataBaseHelper(context);
		try {

			db = dbHelper.getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT textoCa,textoEs,nombreCa,nombreEs,urlImage,url FROM DetailsPruebas ORDER BY id", new String[] { });

			if (cur.moveToFirst())
			{
		    	do
		    	{
		    		DetailsPruebas item = new DetailsPruebas();
		    		String textoCA=(cur.getString(0)).replaceAll("\\XXXX", "'");
		    		item.setTexto_ca(textoCA);
		    		// Each "XXX" in the Spanish text becomes an apostrophe.
		    		String textoES=(cur.getString(1)).replaceAll("XXX", "'");
		    		item.setTexto_es(textoES);
		    		String nombreCA=(cur.getString(2)).replaceAll("\\XXXX", "'");
		    		item.setNombre_ca(nombreCA);
		    		// The Spanish name, image URL and URL are returned exactly as stored.
		    		item.setNombre_es(cur.getString(3));
		    		item.setUrlImage(cur.getString(4));
		    		item.setUrl(cur.getString(5));
		    		// Marked correct because insertListPruebas stores only correct entries.
		    		item.setCorrecte(true);
		    		detailsList.add(item);
		    	} while (cur.moveToNext());
		    	if (cur != null) {
		    		cur.close();
		    	}
		    	if (db != null) {
		    		db.close();
		    	}
			}
			else { if (cur != null) cur.close(); if (db != null) db.close(); }
		}catch (SQLException e){
			if (db != null) db.close();
		}
		return detailsList;
	
	}
	

}
