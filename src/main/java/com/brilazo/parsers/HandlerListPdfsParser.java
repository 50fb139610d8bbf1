/*
 * Fills a list of PdfItem records from SAX events and sets a flag when Teknon text reports KO. The
 * three callbacks share the per-element flags and the current item. A Peticion start creates the
 * item and a Nombre end trims its name and adds it, so every other field of an item has to sit
 * between those two tags.
 */
package com.brilazo.parsers;

import com.brilazo.pack.PdfItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the PDF list; it uses the same tags as the episode list.
 */
public class HandlerListPdfsParser extends DefaultHandler {

	private boolean in_peticion = false;
	private boolean in_fecha = false;
	private boolean in_doctor = false;
	private boolean in_especial = false;
	private boolean in_nombre = false;
	private boolean in_tecknon = false;
	
	/**
	 * Current item; fields seen before the first Peticion would find it null.
	 */
	PdfItem episode;
	List<PdfItem> episodeList = new ArrayList<PdfItem>();
	/**
	 * Never reset, so one KO anywhere marks the whole parse.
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
			episode = new PdfItem();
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
			this.in_especial = false;
		} else if(localName.equalsIgnoreCase("Nombre")) {
			episode.setNombre(episode.getNombre().trim());
			// Added as Nombre closes; a field that ends later still changes the same listed
			// object.
			episodeList.add(episode);
			this.in_nombre = false;
		} else if(localName.equalsIgnoreCase("Teknon")) {
			this.in_tecknon = false;
		} 		
	}



	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char ch[], int start, int length) {
		String chars = new String(ch, start, length);
		// There is no empty check: concat is called on the getter's value, so PdfItem's text
		// fields must be non-null before their first piece arrives.
		if(in_peticion) {
			// SAX can split the text, so each piece is appended whole; the text is trimmed when
			// its element closes.
			episode.setPeticion(episode.getPeticion().concat(chars));
		} else if(in_fecha) {
			episode.setFecha(episode.getFecha().concat(chars));
		} else if(in_doctor) {
			episode.setDoctor(episode.getDoctor().concat(chars));
		} else if(in_especial) {
			try{
				// A piece that is not an integer is skipped, leaving the value from an earlier
				// piece or the item's default.
				episode.setEspecial(Integer.parseInt(chars.trim()));
			}catch(NumberFormatException e){}
		} else if(in_nombre) {
			episode.setNombre(episode.getNombre().concat(chars));
		} else if(in_tecknon) {
			if(chars.toLowerCase(Locale.getDefault()).contains("ko")) {
				tecknonKO = true;
			} 
		}
	}

	public List<PdfItem> getListEpisode() {
		return episodeList;
	}
	
	public boolean isTecknonKo() {
		return tecknonKO;
	}
}
