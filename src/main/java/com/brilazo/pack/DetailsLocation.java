/*
 * A plain holder for one laboratory: each getter returns its field and each setter replaces it
 * with no checks. Fields ending in _es and _ca hold the same text in two languages. Because the
 * class is Serializable, every field is written out when the object is put into an extra, so a
 * field added of a type that is not serializable would make that write throw.
 */
package com.brilazo.pack;

import java.io.Serializable;

/**
 * One laboratory: the url of its JSON detail and the fields read from it. Serializable because
 * it travels inside ListLaboratorios in an Intent extra; correcte is true once the detail was read.
 */
public class DetailsLocation implements Serializable {

	/**
	 * Fixed, so the class's serialized version does not change when it is recompiled; without it
	 * Java would compute one from the class's members.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The list parser builds this by appending each text piece to the current value, so it must
	 * start as an empty string; a null start would make that first concat fail.
	 */
	String url = "";
	String nombreLaboratirio_es = "";
	String nombreLaboratirio_ca = "";
	int codicoProvincia = 0;
	String provincia = "";
	String localidad_es = "";
	String localidad_ca = "";
	String direccion = "";
	String cp = "";
	String telefono = "";
	String fax = "";
	String web = "";
	String director = "";
	String horario_es = "";
	String horario_ca = "";
	/**
	 * Latitude and longitude default to 0, which is itself a real point on the map, so correcte,
	 * not a zero value here, tells whether they were read.
	 */
	double latitud = 0;
	double longitud = 0;
	int intrahospitalario = 0;
	boolean correcte = false;
	/**
	 * Starts at 0 and changes only through setDistance; nothing in this class derives it from the
	 * coordinates.
	 */
	double distance = 0;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getNombreLaboratirio_es() {
		return nombreLaboratirio_es;
	}

	public void setNombreLaboratirio_es(String nombreLaboratirio_es) {
		this.nombreLaboratirio_es = nombreLaboratirio_es;
	}

	public String getNombreLaboratirio_ca() {
		return nombreLaboratirio_ca;
	}

	public void setNombreLaboratirio_ca(String nombreLaboratirio_ca) {
		this.nombreLaboratirio_ca = nombreLaboratirio_ca;
	}

	public int getCodicoProvincia() {
		return codicoProvincia;
	}

	public void setCodicoProvincia(int codicoProvincia) {
		this.codicoProvincia = codicoProvincia;
	}

	public String getProvincia() {
		return provincia;
	}

	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

	public String getLocalidad_es() {
		return localidad_es;
	}

	public void setLocalidad_es(String localidad_es) {
		this.localidad_es = localidad_es;
	}

	public String getLocalidad_ca() {
		return localidad_ca;
	}

	public void setLocalidad_ca(String localidad_ca) {
		this.localidad_ca = localidad_ca;
	}

	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	/**
	 * The accessors are named CP while the field is cp, so code that goes by field name sees cp
	 * and code that goes by accessor sees CP.
	 */
	public String getCP() {
		return cp;
	}

	public void setCP(String cp) {
		this.cp = cp;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public String getDirector() {
		return director;
	}

	public void setDirector(String director) {
		this.director = director;
	}

	public String getHorario_es() {
		return horario_es;
	}

	public void setHorario_es(String horario_es) {
		this.horario_es = horario_es;
	}

	public String getHorario_ca() {
		return horario_ca;
	}

	public void setHorario_ca(String horario_ca) {
		this.horario_ca = horario_ca;
	}

	public double getLatitud() {
		return latitud;
	}

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	public int getIntrahospitalario() {
		return intrahospitalario;
	}

	public void setIntrahospitalario(int intrahospitalario) {
		this.intrahospitalario = intrahospitalario;
	}

	public boolean isCorrecte() {
		return correcte;
	}

	public void setCorrecte(boolean correcte) {
		this.correcte = correcte;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
