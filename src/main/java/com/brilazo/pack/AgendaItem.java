/*
 * A plain data holder: each getter returns its field and each setter replaces it with no checks,
 * and every field starts at a default, so a new item holds empty strings, zeros, false and the -1
 * calendar mark rather than nulls.
 */
package com.brilazo.pack;

/**
 * One agenda entry of a user. fecha is d/M/yyyy, hora HH:mm and fechaCompare yyyyMMddHHmmss;
 * idCalendari is -1 while the entry is not in the device calendar.
 */
public class AgendaItem{

	int id = 0;
	String idUsuari = "";
	String titulo = "";
	String descripcion = "";
	String fecha = "";
	String hora = "";
	/**
	 * Its fixed-width digits run from year down to second, so comparing two such strings as text
	 * puts entries in time order; fecha cannot be ordered that way, since d/M/yyyy puts the day
	 * first and its parts vary in width.
	 */
	String fechaCompare = "";
	int tipoAlarma = 0;
	int idAlarma = 0;
	boolean sincro = false;
	/**
	 * Typed long, unlike the int id; setIdCalendari replaces the -1 default, so any other value
	 * here means the entry has been given a calendar id.
	 */
	long idCalendari = -1;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIdUsuari() {
		return idUsuari;
	}

	public void setIdUsuari(String idUsuari) {
		this.idUsuari = idUsuari;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getHora() {
		return hora;
	}

	public void setHora(String hora) {
		this.hora = hora;
	}

	public String getFechaCompare() {
		return fechaCompare;
	}

	public void setFechaCompare(String fechaCompare) {
		this.fechaCompare = fechaCompare;
	}

	public int getTipoAlarma() {
		return tipoAlarma;
	}

	public void setTipoAlarma(int tipoAlarma) {
		this.tipoAlarma = tipoAlarma;
	}

	public int getIdAlarma() {
		return idAlarma;
	}

	public void setIdAlarma(int idAlarma) {
		this.idAlarma = idAlarma;
	}

	public boolean isSincro() {
		return sincro;
	}

	public void setSincro(boolean sincro) {
		this.sincro = sincro;
	}

	public long getIdCalendari() {
		return idCalendari;
	}

	public void setIdCalendari(long idCalendari) {
		this.idCalendari = idCalendari;
	}
}
