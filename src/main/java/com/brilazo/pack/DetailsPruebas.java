package com.brilazo.pack;

/**
 * One highlighted test: its JSON url, grid image and the names and texts read from the JSON.
 * correcte is true once the JSON was read.
 */
public class DetailsPruebas{

	/**
	 * The id starts at -1 until it is set.
	 */
	int id = -1;
	/**
	 * HandlerPruebasParser appends to url and urlImage, so they must start empty and not null.
	 */
	String url = "";
	String urlImage = "";
	String nombre_es = "";
	String nombre_ca = "";
	String texto_es = "";
	String texto_ca = "";
	/**
	 * Unlike DetailsLocation, this class is not Serializable, so it cannot go into an Intent extra
	 * as it is.
	 */
	boolean correcte = false;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrlImage() {
		return urlImage;
	}

	public void setUrlImage(String urlImage) {
		this.urlImage = urlImage;
	}

	public String getNombre_es() {
		return nombre_es;
	}

	public void setNombre_es(String nombre_es) {
		this.nombre_es = nombre_es;
	}

	public String getNombre_ca() {
		return nombre_ca;
	}

	public void setNombre_ca(String nombre_ca) {
		this.nombre_ca = nombre_ca;
	}

	public String getTexto_es() {
		return texto_es;
	}

	public void setTexto_es(String texto_es) {
		this.texto_es = texto_es;
	}

	public String getTexto_ca() {
		return texto_ca;
	}

	public void setTexto_ca(String texto_ca) {
		this.texto_ca = texto_ca;
	}

	public boolean isCorrecte() {
		return correcte;
	}

	public void setCorrecte(boolean correcte) {
		this.correcte = correcte;
	}
}
