/*
 * A plain holder for one PDF list entry; each accessor only reads or replaces its field, and the
 * strings start empty, so an entry whose reply lacked a value still yields empty text.
 */
package com.brilazo.pack;

/**
 * One entry of the PDF list read by HandlerListPdfsParser.
 */
public class PdfItem{

	String peticion = "";
	String fecha = "";
	String doctor = "";
	int especial = 0;
	String nombre = "";

	public String getPeticion() {
		return peticion;
	}

	public void setPeticion(String peticion) {
		this.peticion = peticion;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getDoctor() {
		return doctor;
	}

	public void setDoctor(String doctor) {
		this.doctor = doctor;
	}

	public void setEspecial(int especial) {
		this.especial = especial;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
}
