/*
 * Plain holder pairing a peticion string with an xmlDetall string, both starting as empty strings,
 * with no behaviour beyond getting and setting them.
 */
package com.brilazo.pack;

public class EpisodeDetall {

    String peticion = "";
    String xmlDetall = "";
    
    public EpisodeDetall(){
        peticion = "";
        xmlDetall = "";
    }

    public String getPeticion() {
        return peticion;
    }

    public void setPeticion(String peticion) {
        this.peticion = peticion;
    }

    public String getXmlDetall() {
        return xmlDetall;
    }

    public void setXmlDetall(String xmlDetall) {
        this.xmlDetall = xmlDetall;
    }
    
}
