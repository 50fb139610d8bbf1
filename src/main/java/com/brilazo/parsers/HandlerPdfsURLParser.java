/*
 * Extracts the result of a CreaPDFResult element from a SAX parse. The result is either a PDF URL,
 * built from the element's text pieces, or a numeric error code that also sets the error flag.
 */
package com.brilazo.parsers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HandlerPdfsURLParser extends DefaultHandler {

	private boolean in_pdf = false;
	
	String urlPdf = "";
	/**
	 * -1 unless the result text is an integer.
	 */
	int codigoError = -1;
	private boolean error = false;
	
	public String getUrlPdf() {
		return urlPdf;
	}

	public boolean isError() {
		return error;
	}
	
	public int getCodigoError() {
		return codigoError;
	}
	
	@Override
	public void startDocument() throws SAXException {}

	@Override
	public void endDocument() throws SAXException {}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if(localName.equalsIgnoreCase("CreaPDFResult")) {
			this.in_pdf = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if(localName.equalsIgnoreCase("CreaPDFResult")) {
			this.in_pdf = false;
		}		
	}

	
	@Override
	public void characters(char ch[], int start, int length) {
		String chars = new String(ch, start, length);
		// Trimming each piece first turns whitespace-only pieces into "". isNumeric("") is false,
		// so such pieces add nothing to the URL.
		chars = chars.trim();
				
		// A numeric result is an error code, anything else is the PDF URL
		if(in_pdf) {
			if(isNumeric(chars.trim())) {
				try{
					codigoError = Integer.parseInt(chars.trim());
				}catch(NumberFormatException e){
					codigoError = -1;
				}
				error = true;
			}else{
				// SAX can split the text, so each piece is appended to the URL.
				urlPdf = urlPdf.concat(chars);
			}
		}
	}
	
	/**
	 * True exactly when Integer.parseInt accepts the string: "-5" passes, while "1.0", "" and
	 * values outside the int range fail.
	 */
	public static boolean isNumeric(String str) {
		boolean res = false;
		try{
			Integer.parseInt(str);
			res = true;
		}catch(NumberFormatException e){
		}
		return res;
	}	
}
