/*
 * A plain holder for the user; each accessor only reads or replaces its field. Gson matches stored
 * keys to these field names, so renaming a field stops that value loading from data saved before,
 * and the field then keeps its empty default.
 */
package com.brilazo.pack;

/**
 * The logged-in user. Kept as JSON by Gson in the preference "Usuari", so the field names are
 * the stored keys.
 */
public class UsuariItem{

	String nom = "";
	String cognom1 = "";
	String cognom2 = "";
	String adresa = "";
	String cp = "";
	String idioma = "";
	String iduser = "";
	String password = "";

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getCognom1() {
		return cognom1;
	}

	public void setCognom1(String cognom1) {
		this.cognom1 = cognom1;
	}

	public String getCognom2() {
		return cognom2;
	}

	public void setCognom2(String cognom2) {
		this.cognom2 = cognom2;
	}

	public String getAdresa() {
		return adresa;
	}

	public void setAdresa(String adresa) {
		this.adresa = adresa;
	}

	/**
	 * The accessors say CP but Gson reads and writes the field itself, so the stored key is cp.
	 */
	public String getCP() {
		return cp;
	}

	public void setCP(String cp) {
		this.cp = cp;
	}

	public String getIdioma() {
		return idioma;
	}

	public void setIdioma(String idioma) {
		this.idioma = idioma;
	}

	public String getIduser() {
		return iduser;
	}

	public void setIduser(String iduser) {
		this.iduser = iduser;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
