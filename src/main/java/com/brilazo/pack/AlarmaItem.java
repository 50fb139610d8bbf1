package com.brilazo.pack;

import java.io.Serializable;

/**
 * Payload of the agenda alarm, sent in the Intent extra "Alarm"; doctor holds the entry's title.
 */
public class AlarmaItem implements Serializable {

	/**
	 * The id is fixed so that an alarm serialized before a change to this class still
	 * deserializes.
	 */
	private static final long serialVersionUID = 1L;

	String doctor = "";

	public String getDoctor() {
		return doctor;
	}

	public void setDoctor(String doctor) {
		this.doctor = doctor;
	}
}
