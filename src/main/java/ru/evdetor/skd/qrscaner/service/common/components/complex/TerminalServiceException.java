package ru.evdetor.skd.qrscaner.service.common.components.complex;

import ru.evdetor.skd.qrscaner.service.common.components.emuns.TerminalServiceErrors;

/**
 * Typed terminal-service error: the server's error code and fault message.
 */
public class TerminalServiceException extends Exception {

	private TerminalServiceErrors error;
	private String message;

	public TerminalServiceErrors getError() {
		return this.error;
	}
	public void setError(TerminalServiceErrors error) {
		this.error = error;
	}
	public String getMessage() {
		return this.message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Text for the user: the fault message, or the error code where there is none.
	 */
	public String human() {
		return message != null ? message : String.valueOf(error);
	}
}
