/*
 * Holds one episode row: its peticion, date, doctor, name, an int especial and several status
 * flags. Setting fecha also derives a fixed-width yyyyMMdd key, which getFecha_compare returns.
 * equals and hashCode identify an item by peticion alone, so collection lookups treat rows with
 * the same peticion as one item.
 */
package com.brilazo.pack;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EpisodeItem{
    
	String peticion = "";
    String fecha = "";
    String doctor = "";
    String nombre = "";
    int especial = 0;
    String xmlDetall = "";
    String fechaCompare = "";
    boolean isDownloaded = false;
    boolean errorDetall = false;
    String fechaValidacion = "";
    boolean refrescar = false;
    /**
     * formateadorIn reads the dd/MM/yyyy text given to setFecha, and formateadorOut writes that
     * date back as yyyyMMdd.
     */
    SimpleDateFormat formateadorIn = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    SimpleDateFormat formateadorOut = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    
    public EpisodeItem(){
        peticion = "";
        fecha = "";
        doctor = "";
        nombre = "";
        especial = 0;
        errorDetall = false;
        xmlDetall = "";
        fechaCompare = "";
        isDownloaded = false;
        fechaValidacion = "";
        refrescar = false;
    }

    
    public String getFechaValidacion() {
		return fechaValidacion;
	}


	public void setFechaValidacion(String fechaValidacion) {
		this.fechaValidacion = fechaValidacion;
	}


	public boolean isRefrescar() {
		return refrescar;
	}


	public void setRefrescar(boolean refrescar) {
		this.refrescar = refrescar;
	}


	public boolean isErrorDetall() {
        return errorDetall;
    }


    public void setErrorDetall(boolean errorDetall) {
        this.errorDetall = errorDetall;
    }


    public String getPeticion() {
        return peticion;
    }

    public void setPeticion(String peticion) {
        this.peticion = peticion;
    }

    public String getFecha() {
        return fecha;
    }

    /**
     * Parses fecha as dd/MM/yyyy and rewrites it as yyyyMMdd, so day 5 of month 3 becomes the
     * four-digit year followed by 0305. DateFormat.parse reads from the start and ignores trailing
     * text, and the default lenient parser rolls out-of-range fields over. When parsing fails,
     * fechaCompare gets a fixed fallback string instead of keeping an older value.
     */
    public void setFecha(String fecha) {
        this.fecha = fecha;
        Date d = null;
        try {
            d = formateadorIn.parse(fecha);
        } catch (ParseException e) {
        }
        // d stays null only when parse threw, so an unparsable fecha takes the fallback branch.
        if (d != null){
            this.fechaCompare = formateadorOut.format(d);
        }else{
            this.fechaCompare = "20000000";
        }
    }

    /**
     * Returns the key derived by setFecha; it stays empty until setFecha is called.
     */
    public String getFecha_compare() {
        return fechaCompare;
    }
    
    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getEspecial() {
        return especial;
    }

    public void setEspecial(int especial) {
        this.especial = especial;
    }

    public String getXmlDetall() {
        return xmlDetall;
    }


    public void setXmlDetall(String xmlDetall) {
        this.xmlDetall = xmlDetall;
    }


    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    /**
     * Two items are equal when peticion matches, whatever their other fields hold; hashCode uses
     * peticion alone too.
     */
    @Override
    public boolean equals(Object obj) {
        boolean retorn = false;
        // The check requires an exact class match rather than instanceof, so a subclass instance
        // never equals an EpisodeItem.
        if (obj == null || obj.getClass()!= this.getClass()){
            return false;
        }
        EpisodeItem other = (EpisodeItem)obj;
        
        if (peticion.equals(other.getPeticion())){
            retorn = true;
        }
        
        return retorn;
    }

    @Override
    public int hashCode() {
        return peticion.hashCode();
    }
    
}
