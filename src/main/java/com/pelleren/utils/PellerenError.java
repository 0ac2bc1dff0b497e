package com.pelleren.utils;

/**
 * A failed Pelleren action; the message says why (a server's error_message or a local reason).
 */
public class PellerenError extends Exception {

	private static final long serialVersionUID = 1L;

	public PellerenError(String message) {
		super(message);
	}
}
