/*
 * Collects detail records from a SAX parse of an XML response into a list of TCDetall objects, and
 * records any numeric Error code. startElement and endElement raise and clear one flag per
 * element. characters appends text to the field of the current record whose flag is set, so the
 * three callbacks share those flags and the current record. Field tags count only inside a second,
 * nested TCDetail. A Nombre start creates a fresh record and a CodigoIdentifica end appends it to
 * the list. Tags are matched by localName, which SAX fills only when the parser is
 * namespace-aware.
 */
package com.brilazo.parsers;

import android.text.TextUtils;

import com.brilazo.pack.TCDetall;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HandlerEpisodesDetallsParser extends DefaultHandler{

	
	/**
	 * Set by the first TCDetail start. Together with in_tcdetail2 it tells the outer element from
	 * the nested one that holds the fields.
	 */
	private boolean in_tcdetail = false;
	/**
	 * Gate for every field tag: Nombre through CodigoIdentifica are ignored in both callbacks
	 * unless this is set.
	 */
	private boolean in_tcdetail2 = false;
	private boolean in_nombre = false;
	private boolean in_valor = false;
	private boolean in_unidades = false;
	private boolean in_patologico = false;
	private boolean in_fecha = false;
	private boolean in_rangos = false;
	private boolean in_grafica = false;
	private boolean in_codigoidentificativo = false;
	private boolean in_error = false;
		
	/**
	 * Record being filled. It is replaced at each Nombre start, so a record is kept only if its
	 * CodigoIdentifica closes before the next Nombre.
	 */
	TCDetall episode;
	List<TCDetall> episodeList = new ArrayList<TCDetall>();
	/**
	 * Stays -1 unless an Error element carries text.
	 */
	int errorCode = -1;
    
	public List<TCDetall> getListEpisode() {
		return episodeList;
	}
	
	public int getErrorCode() {
		return this.errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	
	/** Gets be called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Error is tested first and with no nesting check, so it is recognised at any depth.
		if (localName.equalsIgnoreCase("Error")) {
			this.in_error = true;
		}else
		if (localName.equalsIgnoreCase("TCDetail") && in_tcdetail == false) {
			this.in_tcdetail = true;
		}else
		if (localName.equalsIgnoreCase("TCDetail") && in_tcdetail) {
			this.in_tcdetail2 = true;
		}else
		if(in_tcdetail2 && localName.equalsIgnoreCase("Nombre")) {
			episode = new TCDetall();
			this.in_nombre = true;
		} else if (in_tcdetail2 && localName.equalsIgnoreCase("Valor")) {
			this.in_valor = true;
		} else if (in_tcdetail2 && localName.equalsIgnoreCase("UnidadMedida")) {
			this.in_unidades = true;
		} else if (in_tcdetail2 && localName.equalsIgnoreCase("Patologico")) {
			this.in_patologico = true;
		} else if (in_tcdetail2 && localName.equalsIgnoreCase("Fecha")) {
			this.in_fecha = true;
		} else if (in_tcdetail2 && localName.equalsIgnoreCase("Rangos")) {
			this.in_rangos = true;
		} else if (in_tcdetail2 && localName.equalsIgnoreCase("Grafica")) {
			this.in_grafica = true;
		} else if (in_tcdetail2 && localName.equalsIgnoreCase("CodigoIdentifica")) {
			this.in_codigoidentificativo = true;
	}}

	
	
	/** Gets be called on closing tags like:
	 * </tag> */
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
	    if (localName.equalsIgnoreCase("Error")){
	    	this.in_error = false;
	    }else
	    if (localName.equalsIgnoreCase("TCDetail") && in_tcdetail) {
	    	this.in_tcdetail = false;
	    }else
		if (localName.equalsIgnoreCase("TCDetail") && in_tcdetail2) {
			this.in_tcdetail2 = false;
		}else
		if (in_tcdetail2 && localName.equalsIgnoreCase("Nombre")) {
			this.in_nombre = false;
			episode.setNombre(episode.getNombre().trim());
		} else if (in_tcdetail2 && localName.equalsIgnoreCase("Valor")) {
			this.in_valor = false;
			episode.setValor(episode.getValor().trim());
		} else if (in_tcdetail2 && localName.equalsIgnoreCase("UnidadMedida")) {
			this.in_unidades = false;
			episode.setUnidades(episode.getUnidades().trim());
		} else if (in_tcdetail2 && localName.equalsIgnoreCase("Patologico")) {
			this.in_patologico = false;
			episode.setPatologico(episode.getPatologico().trim());
		} else if (in_tcdetail2 && localName.equalsIgnoreCase("Fecha")) {
			this.in_fecha = false;
			episode.setFecha(episode.getFecha().trim());
		} else if (in_tcdetail2 && localName.equalsIgnoreCase("Rangos")) {
			this.in_rangos = false;
			episode.setRangos(episode.getRangos().trim());
		} else if (in_tcdetail2 && localName.equalsIgnoreCase("Grafica")) {
			this.in_grafica = false;
			episode.setGrafica(episode.getGrafica().trim());
		} else if (in_tcdetail2 && localName.equalsIgnoreCase("CodigoIdentifica")) {
			this.in_codigoidentificativo = false;
			episode.setCodigo(episode.getCodigo().trim());
			// The record is added only here, after its last field is trimmed; a record whose
			// CodigoIdentifica never closes is not listed.
			this.episodeList.add(episode);
	}}
	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	 public void characters(char ch[], int start, int length) {
		// SAX may split one text node over several calls, so each field appends to the value it
		// already has. Pieces are appended whole, spaces included, e.g. "10 " and "mg" become
		// "10 mg"; the text is trimmed when its element closes.
		String chars = new String(ch, start, length);
		if(in_error){
			// Integer.parseInt is not guarded here, so non-numeric Error text throws
			// NumberFormatException out of the callback. Each piece is parsed alone and overwrites
			// the previous value.
			errorCode = Integer.parseInt(chars.trim());
		}else if (in_nombre) {
			// TextUtils.isEmpty treats null and "" alike, so the first piece replaces whatever
			// empty value the record starts with and later pieces are appended.
			if(!TextUtils.isEmpty(episode.getNombre())) {
				String temp = episode.getNombre();
				temp = temp.concat(chars);
				episode.setNombre(temp);
			}else {
				episode.setNombre(chars);
			}
		}else if (in_valor) {
			if(!TextUtils.isEmpty(episode.getValor())) {
				String temp = episode.getValor();
				temp = temp.concat(chars);
				episode.setValor(temp);
			}else {
				episode.setValor(chars);
			}
		}else if (in_unidades) {
			// Replacement characters from a bad decoding stand for the micro sign
			chars = chars.replaceAll("\ufffd", "\u00b5");
			if(!TextUtils.isEmpty(episode.getUnidades())) {
				String temp = episode.getUnidades();
				temp = temp.concat(chars);
				episode.setUnidades(temp);
			}else{
				episode.setUnidades(chars);
			}
		}else if (in_patologico) {
			if(!TextUtils.isEmpty(episode.getPatologico())) {
				String temp = episode.getPatologico();
				temp = temp.concat(chars);
				episode.setPatologico(temp);
			}else{
				episode.setPatologico(chars);
			}
		}else if(in_fecha) {
			if(!TextUtils.isEmpty(episode.getFecha())) {
				String temp = episode.getFecha();
				temp = temp.concat(chars);
				episode.setFecha(temp);
			}else{
				episode.setFecha(chars);
			}
		}else if(in_rangos) {
			if(!TextUtils.isEmpty(episode.getRangos())) {
				String temp = episode.getRangos();
				temp = temp.concat(chars);
				episode.setRangos(temp);
			}else{
				episode.setRangos(chars);
			}
		}else if(in_grafica) {
			if(!TextUtils.isEmpty(episode.getGrafica())) {
				String temp = episode.getGrafica();
				temp = temp.concat(chars);
				episode.setGrafica(temp);
			}else{
				episode.setGrafica(chars);
			}
		}else if(in_codigoidentificativo) {
			if(!TextUtils.isEmpty(episode.getCodigo())) {
				String temp = episode.getCodigo();
				temp = temp.concat(chars);
				episode.setCodigo(temp);
			}else{
				episode.setCodigo(chars);
			}
		}
	}
	
	/**
	 * Writes each char as two bytes through a CharBuffer view over the byte array. ByteBuffer
	 * defaults to big-endian, so "A" becomes {0x00, 0x41}: UTF-16BE without a byte-order mark.
	 */
	public static byte[] stringToBytesUTFNIO(String str) {
	    char[] buffer = str.toCharArray();
	    byte[] b = new byte[buffer.length << 1];
	    CharBuffer cBuffer = ByteBuffer.wrap(b).asCharBuffer();
	    for(int i = 0; i < buffer.length; i++)
	        cBuffer.put(buffer[i]);
	    return b;
	}

	/**
	 * Reverses stringToBytesUTFNIO by reading big-endian byte pairs. An odd trailing byte is
	 * dropped, so {0x00, 0x41, 0x00} gives "A".
	 */
	public static String bytesToStringUTFNIO(byte[] bytes) {
	    CharBuffer cBuffer = ByteBuffer.wrap(bytes).asCharBuffer();
	    return cBuffer.toString();
	}
}
