/*
 * Holds a numeric result code and message, exposed only through getters.
 */
package com.solnonia.model.impl;

public class TripInformationResponse {
	private int code;
	private String message;
	
	public int getCode() {
		return code;
	}
	public String getMessage() {
		return message;
	}
	
	
}
