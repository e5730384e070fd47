/*
 * Mutable outcome of an operation, defaulting to a failure with an empty message.
 */
package eu.fenrelix.vialattea.ar.beans;

import java.util.Hashtable;

/**
 * Result of a task: a success flag, a message, and optional further data.
 */
public class ResultBean {

	/**
	 * False by default, so a result counts as failed until setOk(true).
	 */
	boolean ok;
	/**
	 * Starts as "" rather than null, so it can be shown with no null check unless setMessage(null)
	 * is called.
	 */
	String message = "";
	Hashtable<String, String> furtherData;
	
	public boolean isOk() {
		return ok;
	}
	public void setOk(boolean ok) {
		this.ok = ok;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setFurtherData(Hashtable<String, String> furtherData) {
		this.furtherData = furtherData;
	}
}
