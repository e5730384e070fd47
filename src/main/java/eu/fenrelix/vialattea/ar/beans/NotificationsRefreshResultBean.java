/*
 * Holds the outcome of a notifications refresh: a success flag, a message and a count, each with a
 * plain getter and setter that do no checks.
 */
package eu.fenrelix.vialattea.ar.beans;

public class NotificationsRefreshResultBean {

	/**
	 * Until the setters run, the fields keep the defaults false, null and 0, so a bean read before
	 * being filled reports failure with no message.
	 */
	boolean resultOK;
	String resultMessage;
	int numberOfReceivedNotifications;

	
	public boolean isResultOK() {
		return resultOK;
	}
	public void setResultOK(boolean resultOK) {
		this.resultOK = resultOK;
	}
	public String getResultMessage() {
		return resultMessage;
	}
	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}
	public int getNumberOfReceivedNotifications() {
		return numberOfReceivedNotifications;
	}
	public void setNumberOfReceivedNotifications(int _numberOfReceivedNotifications) {
		numberOfReceivedNotifications = _numberOfReceivedNotifications;
	}	
}
