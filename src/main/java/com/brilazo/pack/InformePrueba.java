/*
 * A plain holder for one result row: each getter returns its field and each setter replaces it
 * with no checks, and every string starts empty, so a row filled from partial data still returns
 * empty text rather than null.
 */
package com.brilazo.pack;

/**
 * One result row of a report. clickable is true when the result has a chart.
 */
public class InformePrueba{

	String descripcion = "";
	String valor = "";
	String unidades = "";
	String valoresReferencia = "";
	String codigoIdentifica = "";
	/**
	 * Defaults to false, so a row only counts as having a chart after setClickable(true).
	 */
	boolean clickable = false;

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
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

	public String getValoresReferencia() {
		return valoresReferencia;
	}

	public void setValoresReferencia(String valoresReferencia) {
		this.valoresReferencia = valoresReferencia;
	}

	public String getCodigoIdentifica() {
		return codigoIdentifica;
	}

	public void setCodigoIdentifica(String codigoIdentifica) {
		this.codigoIdentifica = codigoIdentifica;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}
}
