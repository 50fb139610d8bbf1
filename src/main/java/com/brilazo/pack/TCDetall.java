/*
 * Holds one detail entry of nine string fields plus float range limits, a visibility flag and
 * xReal/yReal ints, and can travel through an Android Parcel. Setting fecha derives a fixed-width
 * timestamp in fechaCompare. equals and hashCode identify an entry by codigo, rangos and valor
 * together. Only the nine strings cross a Parcel, written and read in one fixed order; the other
 * fields keep their defaults on the receiving side.
 */
package com.brilazo.pack;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TCDetall implements Parcelable{
    
    String nombre = "";
    String valor = "";
    String unidades = "";
    String patologico = "";
    String fecha = "";
    String rangos = "";
    String grafica = "";
    String codigo = "";
    String fechaCompare = "";
    float minValueRang = 0;
    float maxValueRang = 0;
    boolean isVisibleDetall = false;
    /**
     * yyyyMMddHHmmss output is fixed-width digits for four-digit years, so comparing two such
     * strings character by character orders them by date.
     */
    SimpleDateFormat formateadorOut = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    SimpleDateFormat formateadorIn = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    
    public TCDetall(){
        nombre = "";
        valor = "";
        unidades = "";
        patologico = "";
        fecha = "";
        rangos = "";
        grafica = "";
        codigo = "";
        fechaCompare = "";
        formateadorOut = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        formateadorIn = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    }
    
    /**
     * Field initializers run before this body, so any field not read from the Parcel keeps its
     * declared default, such as zero for minValueRang and false for isVisibleDetall.
     */
    public TCDetall(Parcel in){
        formateadorOut = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        formateadorIn = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        readFromParcel(in);
    }
    
    /**
     * Android uses CREATOR to rebuild objects from a Parcel. createFromParcel delegates to the
     * Parcel constructor, and newArray supplies typed arrays.
     */
    public static final Parcelable.Creator<TCDetall> CREATOR = new Parcelable.Creator<TCDetall>(){
        public TCDetall createFromParcel(Parcel in) {
            return new TCDetall(in);
        }

        public TCDetall[] newArray(int size) {
            return new TCDetall[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the contract with readFromParcel. Adding, removing or reordering a field
     * here needs the same change there, or every later field is read into the wrong slot.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nombre);
        dest.writeString(valor);
        dest.writeString(unidades);
        dest.writeString(patologico);
        dest.writeString(fecha);
        dest.writeString(rangos);
        dest.writeString(grafica);
        dest.writeString(codigo);
        dest.writeString(fechaCompare);
    }
    
    /**
     * Reads back the nine strings in the order writeToParcel wrote them. fechaCompare arrives as
     * it was written rather than being recomputed from fecha.
     */
    private void readFromParcel(Parcel in) {
        this.nombre = in.readString();
        this.valor = in.readString();
        this.unidades = in.readString();
        this.patologico = in.readString();
        this.fecha = in.readString();
        this.rangos = in.readString();
        this.grafica = in.readString();
        this.codigo = in.readString();
        this.fechaCompare = in.readString();
    }

    public boolean isVisibleDetall() {
        return isVisibleDetall;
    }

    public void setVisibleDetall(boolean isVisibleDetall) {
        this.isVisibleDetall = isVisibleDetall;
    }

    public float getMinValueRang() {
        return this.minValueRang;
    }

    public void setMinValueRang(float minValueRang) {
        this.minValueRang = minValueRang;
    }
    

    public float getMaxValueRang() {
        return this.maxValueRang;
    }

    public void setMaxValueRang(float maxValueRang) {
        this.maxValueRang = maxValueRang;
    }
    

    public String getFechaCompare() {
        return fechaCompare;
    }


    /**
     * Sets the key directly without touching fecha, so the two can disagree until setFecha runs
     * again.
     */
    public void setFechaCompare(String fechaCompare) {
        this.fechaCompare = fechaCompare;
    }


    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getUnidades() {
        return unidades;
    }

    public void setUnidades(String unidades) {
        this.unidades = unidades;
    }

    public String getPatologico() {
        return patologico;
    }

    public void setPatologico(String patologico) {
        this.patologico = patologico;
    }

    public String getFecha() {
        return fecha;
    }

    /**
     * Parses fecha as dd/MM/yyyy and stores it as yyyyMMddHHmmss, with the time digits taken from
     * midnight of that day. For example, day 5 of month 3 gives the year followed by 0305000000.
     * On a parse failure, fechaCompare keeps whatever it held before, including its initial empty
     * string.
     */
    public void setFecha(String fecha) {
        this.fecha = fecha;
        
        Date d = null;
        try {
            d = formateadorIn.parse(fecha);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (d != null){
            this.fechaCompare = formateadorOut.format(d);
        }
    }

    public String getRangos() {
        return rangos;
    }

    public void setRangos(String rangos) {
        this.rangos = rangos;
    }

    public String getGrafica() {
        return grafica;
    }

    public void setGrafica(String grafica) {
        this.grafica = grafica;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    int yReal = 0;
    int xReal = 0;

    public int getyReal() {
        return yReal;
    }

    public void setyReal(int yReal) {
        this.yReal = yReal;
    }

    public int getxReal() {
        return xReal;
    }

    public void setxReal(int xReal) {
        this.xReal = xReal;
    }
    

    /**
     * Equality uses codigo, rangos and valor together, as hashCode does. It throws
     * NullPointerException if any of these is null on this object or the other.
     */
    @Override
    public boolean equals(Object obj) {
        boolean retorn = false;
        if (obj == null || obj.getClass()!= this.getClass()){
            return false;
        }
        TCDetall other = (TCDetall)obj;
        
        if (codigo.compareTo(other.getCodigo())==0 && rangos.compareTo(other.getRangos())==0 && valor.compareTo(other.getValor())==0){
            retorn = true;
        }
        
        return retorn;
    }

    @Override
    public int hashCode() {
        // Combines the three hashes as 961a + 31b + c, where a, b and c are the hashes of codigo,
        // rangos and valor, with int overflow wrapping. Objects that are equal under equals
        // therefore share a hash.
        return (codigo.hashCode() * 31 + rangos.hashCode()) * 31 + valor.hashCode();
    }
}
