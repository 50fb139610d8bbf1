/*
 * Builds a list of EpisodeItem records from a SAX parse of an episode list. It also keeps three
 * document-wide results: an Error code, an AlertMessage text and a flag set when Teknon text
 * reports KO. Each recognised tag raises a flag in startElement; characters uses that flag to pick
 * its target, and endElement clears it and trims text fields. Tags are matched at any depth. A
 * Peticion start begins a new record and a Nombre end adds it to the list, so Peticion must come
 * first in each record.
 */
package com.brilazo.parsers;

import android.text.TextUtils;
import android.util.Log;

import com.brilazo.pack.EpisodeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HandlerListEpisodesParser extends DefaultHandler {

	private boolean in_peticion = false;
	private boolean in_fecha = false;
	private boolean in_doctor = false;
	private boolean in_especial = false;
	private boolean in_nombre = false;
	private boolean in_tecknon = false;
	private boolean in_error = false;
	private boolean in_alertMessage = false;
	private boolean in_fechavalidacion = false;
	private boolean in_refrescar = false;
	

	/**
	 * -1 until the text of an Error element is parsed.
	 */
	private int error = -1;
	private String alertMessage = "";
	
	EpisodeItem episode;
	List<EpisodeItem> episodeList = new ArrayList<EpisodeItem>();
	/**
	 * Only ever set to true: once any Teknon text contains "ko", it stays set for the rest of the
	 * parse.
	 */
	private boolean tecknonKO = false;

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {

	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if(localName.equalsIgnoreCase("Peticion")) {
			// The only place a record is created; fields met before the first Peticion would find
			// episode null.
			episode = new EpisodeItem();
			this.in_peticion = true;
		} else  if(localName.equalsIgnoreCase("Fecha")) {
			this.in_fecha = true;
		} else  if(localName.equalsIgnoreCase("Doctor")) {
			this.in_doctor = true;
		} else  if(localName.equalsIgnoreCase("Especial")) {
			this.in_especial = true;
		} else  if(localName.equalsIgnoreCase("Nombre")) {
			this.in_nombre = true;
		} else  if(localName.equalsIgnoreCase("Teknon")) {
			this.in_tecknon = true;
		} else  if(localName.equalsIgnoreCase("Error")) {
			this.in_error = true;
		} else  if(localName.equalsIgnoreCase("AlertMessage")) {
			this.in_alertMessage = true;
		}else  if(localName.equalsIgnoreCase("Validacion")) {
			this.in_fechavalidacion = true;
		}else  if(localName.equalsIgnoreCase("Refrescar")) {
			this.in_refrescar = true;
		}
	}

	
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if(localName.equalsIgnoreCase("Peticion")) {
			this.in_peticion = false;
			episode.setPeticion(episode.getPeticion().trim());
		} else if(localName.equalsIgnoreCase("Fecha")) {
			this.in_fecha = false;
			episode.setFecha(episode.getFecha().trim());
		} else if(localName.equalsIgnoreCase("Doctor")) {
			this.in_doctor = false;
			episode.setDoctor(episode.getDoctor().trim());
		} else if(localName.equalsIgnoreCase("Especial")) {
			// Especial, Teknon, Error and Refrescar are converted as their text arrives, so their
			// ends only clear the flag.
			this.in_especial = false;
		} else if(localName.equalsIgnoreCase("Nombre")) {
			this.in_nombre = false;
			episode.setNombre(episode.getNombre().trim());
			// The list holds this same object, so fields that close after Nombre, such as a later
			// Validacion, still change the listed record.
			this.episodeList.add(episode);
		} else if(localName.equalsIgnoreCase("Teknon")) {
			this.in_tecknon = false;
		} else if(localName.equalsIgnoreCase("Error")) {
			this.in_error = false;
		} else if(localName.equalsIgnoreCase("AlertMessage")) {
			this.in_alertMessage = false;
			this.alertMessage = this.alertMessage.trim();
		} else if(localName.equalsIgnoreCase("Validacion")) {
			this.in_fechavalidacion = false;
			episode.setFechaValidacion(episode.getFechaValidacion().trim());
		} else if(localName.equalsIgnoreCase("Refrescar")) {
			this.in_refrescar = false;
		}
	}



	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char ch[], int start, int length) {
		// Pieces are appended whole, spaces included; the text is trimmed when its element closes.
		String chars = new String(ch, start, length);
		if(in_peticion) {
			Log.v("Episode", "Episode parser= "+chars);
			if(!TextUtils.isEmpty(episode.getPeticion())) {
				String temp = episode.getPeticion();
				temp = temp.concat(chars);
				episode.setPeticion(temp);
			}else{
				episode.setPeticion(chars);
			}
		} else if(in_fecha) {
			if(!TextUtils.isEmpty(episode.getFecha())) {
				String temp = episode.getFecha();
				temp = temp.concat(chars);
				episode.setFecha(temp);
			}else{
				episode.setFecha(chars);
			}
		} else if(in_doctor) {
			if(!TextUtils.isEmpty(episode.getDoctor())) {
				String temp = episode.getDoctor();
				temp = temp.concat(chars);
				episode.setDoctor(temp);
			}else{
				episode.setDoctor(chars);
			}
		} else if(in_especial) {
			try{
				// Each piece is parsed alone and replaces the last value. Text that is not an
				// integer, an empty piece included, gives 0.
				episode.setEspecial(Integer.parseInt(chars.trim()));
			}catch(NumberFormatException e){
				episode.setEspecial(0);
			}
		} else if(in_nombre) {
			if(!TextUtils.isEmpty(episode.getNombre())) {
				String temp = episode.getNombre();
				temp = temp.concat(chars);
				episode.setNombre(temp);
			}else{
				episode.setNombre(chars);
			}
		} else if(in_tecknon) {
			// The piece is lowercased with the default locale, so "KO", "Ko" and "ko" all match
			// anywhere in it.
			if(chars.toLowerCase(Locale.getDefault()).contains("ko")) {
				tecknonKO = true;
			} 
		} else if(in_error) {
			// Not guarded: non-numeric Error text throws NumberFormatException out of the
			// callback.
			error = Integer.parseInt(chars.trim());
		} else if(in_alertMessage) {
			// The alert message belongs to the handler, not to a record, so the text of every
			// AlertMessage element in the document runs together into one string.
			if(!TextUtils.isEmpty(this.alertMessage)) {
				String temp = this.alertMessage;
				temp = temp.concat(chars);
				this.alertMessage = temp;				
			}else{
				this.alertMessage = chars;
			}
		} else if(in_fechavalidacion) {
			if(!TextUtils.isEmpty(episode.getFechaValidacion())) {
				String temp = episode.getFechaValidacion();
				temp = temp.concat(chars);
				episode.setFechaValidacion(temp);
			}else{
				episode.setFechaValidacion(chars);
			}
		} else if(in_refrescar) {
			// Any integer other than 0 turns refresh on; non-numeric text throws
			// NumberFormatException.
			if(Integer.parseInt(chars.trim()) == 0) {
				episode.setRefrescar(false);
			}else{
				episode.setRefrescar(true);
			}
		}
	}

	public List<EpisodeItem> getListEpisode() {
		return episodeList;
	}

	public boolean isTecknonKo() {
		return tecknonKO;
	}
	
	public int getError() {
		return this.error;
	}
	
	public String getAlertMessage() {
		return this.alertMessage;
	}
}
