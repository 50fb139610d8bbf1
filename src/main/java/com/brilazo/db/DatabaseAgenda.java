/*
 * Reads and writes rows of the Agenda SQLite table, turning each row into an AgendaItem and each
 * AgendaItem back into column values. Every data method builds a new DataBaseHelperAgenda, stores
 * the handle it opens in the shared db field and closes that handle before returning, so none of
 * them needs an earlier open call. The open, openRead, openWrite and close methods give a manual
 * lifecycle over the same two fields. The write methods return true when an SQLException occurred
 * and false on success, while the queries return an empty list when no row matches.
 */
package com.brilazo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brilazo.pack.AgendaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Esta clase nos proporciona los métodos necesarios para hacer
 * inserciones, borrados, actualizaciones y obtención de datos
 * de los elementos de la agenda.
 */
public class DatabaseAgenda {

    private Context context;
    /**
     * Reassigned by every open method and data method, so it always holds the handle opened most
     * recently.
     */
    private SQLiteDatabase db;
    private DataBaseHelperAgenda dbHelper;
    public DatabaseAgenda(Context context) {
        this.context = context;
    }

    
    /**
     * Behaves the same as openRead and returns a handle that is only guaranteed readable.
     */
    public DatabaseAgenda open() throws SQLException {
        dbHelper = new DataBaseHelperAgenda(context);
        db = dbHelper.getReadableDatabase();
        return this;
    }
    
    public DatabaseAgenda openRead() throws SQLException {
    	dbHelper = new DataBaseHelperAgenda(context);
        db = dbHelper.getReadableDatabase();
        return this;
    }
    
    /**
     * Use this before writing through the db field yourself, since getWritableDatabase is what
     * allows changes.
     */
    public DatabaseAgenda openWrite() throws SQLException {
    	dbHelper = new DataBaseHelperAgenda(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }
    
    /**
     * Both fields must have been set by an open method or a data method first; on a new instance
     * they are null and this call throws a NullPointerException.
     */
    public void close() {
        db.close();
        dbHelper.close();
    }

    /**
     * Returns every item of one user, ordered by id, or an empty list when the user has none or
     * the query throws an SQLException.
     */
    public List<AgendaItem> getAllAgenda(String idusuari){
    	List<AgendaItem> agendaList = new ArrayList<AgendaItem>();
    	dbHelper = new DataBaseHelperAgenda(context);
    	try{
    		db = dbHelper.getReadableDatabase();
	    	// String.valueOf turns a null id into the text "null", so a null argument only matches
	    	// rows whose idusuari holds that text.
	    	String[] args = new String[]{String.valueOf(idusuari)};
	    	//retornar los elementos de la agenda de un usuario en concreto
	        Cursor cur = db.rawQuery("SELECT id,titulo,descripcion,fecha,hora,fechacompare,tipoAlarma,idAlarma,sincro,idCalendar" +
	        		" FROM Agenda WHERE idusuari=? ORDER BY id", args);
	        
	        // moveToFirst is false when no row matches; both branches close the cursor and the
	        // database, so the empty case does not leak either.
	        if(cur.moveToFirst()){
	        	do {
	        		AgendaItem agenda = new AgendaItem();
	        		agenda.setId(cur.getInt(0));
	        		agenda.setTitulo(cur.getString(1));
	        		agenda.setDescripcion(cur.getString(2));
	        		agenda.setFecha(cur.getString(3));
	        		agenda.setHora(cur.getString(4));
	        		agenda.setFechaCompare(cur.getString(5));
	        		agenda.setTipoAlarma(cur.getInt(6));
	        		agenda.setIdAlarma(cur.getInt(7));
	        		// Only the stored value 1 counts as synced; for example 0 or 2 both give
	        		// false.
	        		agenda.setSincro(cur.getInt(8) == 1);
	        		agenda.setIdCalendari(cur.getLong(9));
	        		// The query does not select idusuari, so the value is copied from the
	        		// argument, which matches every returned row because of the WHERE clause.
	        		agenda.setIdUsuari(idusuari);
	        		agendaList.add(agenda);
	        	} while(cur.moveToNext());
	        	if (cur != null) {
			         cur.close();  
			    }
	        	if (db != null) {
	                db.close();
	            }
	        } else {
	        	if (cur != null) {
			         cur.close();  
			    }
	        	if (db != null) {
	                db.close();
	            }
	        }
    	} catch (SQLException e) {
    		if (db != null) {
                db.close();
            }
    	}
                
    	return agendaList;
    }
    
    /**
     * Same mapping as getAllAgenda, but the filter sincro=0 keeps only the user's items not yet
     * marked as synced.
     */
    public List<AgendaItem> getAllAgendaForSincro(String iduser){
    	List<AgendaItem> agendaList = new ArrayList<AgendaItem>();
    	dbHelper = new DataBaseHelperAgenda(context);
    	try{
    		db = dbHelper.getReadableDatabase();
	    	String[] args = new String[]{String.valueOf(iduser)};
	    	//Devuelve todos los eventos del usuario que actualmente no han sido sincronizados con el calendario
	        Cursor cur = db.rawQuery("SELECT id,titulo,descripcion,fecha,hora,fechacompare,tipoAlarma,idAlarma,sincro,idCalendar" +
	        		" FROM Agenda WHERE idusuari=? AND sincro=0 ORDER BY id", args);
	        
	        if(cur.moveToFirst()){
	        	do {
	        		AgendaItem agenda = new AgendaItem();
	        		agenda.setId(cur.getInt(0));
	        		agenda.setTitulo(cur.getString(1));
	        		agenda.setDescripcion(cur.getString(2));
	        		agenda.setFecha(cur.getString(3));
	        		agenda.setHora(cur.getString(4));
	        		agenda.setFechaCompare(cur.getString(5));
	        		agenda.setTipoAlarma(cur.getInt(6));
	        		agenda.setIdAlarma(cur.getInt(7));
	        		agenda.setSincro(cur.getInt(8) == 1);
	        		agenda.setIdUsuari(iduser);
	        		agenda.setIdCalendari(cur.getLong(9));
	        		agendaList.add(agenda);
	        	} while(cur.moveToNext());
	        	if (cur != null) {
			         cur.close();  
			    }
	        	if (db != null) {
	                db.close();
	            }
	        } else {
	        	if (cur != null) {
			         cur.close();  
			    }
	        	if (db != null) {
	                db.close();
	            }
	        }
    	} catch (SQLException e) {
    		if (db != null) {
                db.close();
            }
    	}
                
    	return agendaList;
    }
    
    /**
     * Returns true on failure and false on success, the reverse of what the name of the local
     * variable might suggest to callers.
     */
    public boolean insertNuevoAgenda(AgendaItem agenda){
    	boolean error = false;
    	dbHelper = new DataBaseHelperAgenda(context);
    	try {
    		db = dbHelper.getWritableDatabase();

    		// The values array must follow the column list in the same order; sincro is written as
    		// "1" or "0" so it matches the sincro=0 filter used by the sync query.
    		db.execSQL("INSERT INTO Agenda (idusuari,hora,fecha,fechacompare,titulo,descripcion,idAlarma,tipoAlarma,sincro,idCalendar)" +
    				" VALUES (?,?,?,?,?,?,?,?,?,?)",
    				new Object[]{agenda.getIdUsuari(), agenda.getHora(), agenda.getFecha(), agenda.getFechaCompare(),
    				agenda.getTitulo(), agenda.getDescripcion(), agenda.getIdAlarma(), agenda.getTipoAlarma(),
    				(agenda.isSincro() ? "1" : "0"), agenda.getIdCalendari()});
    	} catch (SQLException e) {
    		error = true;
    	}
    	// Runs on both success and failure, so the handle is released either way.
    	if (db != null) {
            db.close();
        }
    	return error;
    }
    
    /**
     * Deleting an id that does not exist matches no row and still returns false.
     */
    public boolean eliminarAgenda(int id){
    	boolean error = false;
    	dbHelper = new DataBaseHelperAgenda(context);
        
    	try {
    		db = dbHelper.getWritableDatabase();
    		db.execSQL("DELETE FROM Agenda WHERE id='"+id+"'");
        } catch (SQLException e) {
        	error = true;
        }
    	if (db != null) {
            db.close();
        }
        
        return error;
    }
    
    /**
     * Clears the whole table for all users, not only one idusuari.
     */
    public boolean eliminarAllAgenda(){
    	boolean error = false;
    	dbHelper = new DataBaseHelperAgenda(context);
        
    	try {
    		db = dbHelper.getWritableDatabase();
    		db.execSQL("DELETE FROM Agenda");
        } catch (SQLException e) {
        	error = true;
        }
    	if (db != null) {
            db.close();
        }
        
        return error;
    }
    
    /**
     * Overwrites every column of the row whose id equals agenda.getId(); an id with no row changes
     * nothing and still returns false.
     */
    public boolean updateAgenda(AgendaItem agenda){
    	Log.v("Agenda", "Update Agenda");
    	boolean error = false;
    	dbHelper = new DataBaseHelperAgenda(context);
        
    	try {
    		db = dbHelper.getWritableDatabase();
    		db.execSQL("UPDATE Agenda SET idusuari=?,hora=?,fecha=?,fechacompare=?,titulo=?,descripcion=?" +
    				",idAlarma=?,tipoAlarma=?,sincro=?,idCalendar=? WHERE id=?",
    				new Object[]{agenda.getIdUsuari(), agenda.getHora(), agenda.getFecha(), agenda.getFechaCompare(),
    				agenda.getTitulo(), agenda.getDescripcion(), agenda.getIdAlarma(), agenda.getTipoAlarma(),
    				(agenda.isSincro() ? "1" : "0"), agenda.getIdCalendari(), agenda.getId()});
    		
        } catch (SQLException e) {
        	Log.v("Agenda", "SQLException updateAgenda= "+e.getMessage());
        	if (db != null) {
                db.close();
            }
        	error = true;
        }
        
    	if (db != null) {
            db.close();
        }
        return error;
    }
    
    /**
     * Changes only the sincro flag; setting it to true makes the item drop out of
     * getAllAgendaForSincro.
     */
    public boolean setAgendaItemSincro(int id, boolean sincro){
    	boolean error = false;
    	dbHelper = new DataBaseHelperAgenda(context);
        
    	try {
    		db = dbHelper.getWritableDatabase();
    		db.execSQL("UPDATE Agenda SET sincro='"+ (sincro ? "1" : "0")+"' WHERE id='"+id+"'");    		
        } catch (SQLException e) {
        	if (db != null) {
                db.close();
            }
        	error = true;
        }
        
    	if (db != null) {
            db.close();
        }
        return error;
    }
}
