/*
 * Plain mutable holder for one downloaded notification. Every field stays a string as received,
 * and nothing is parsed or checked.
 */
package eu.fenrelix.vialattea.ar.beans;

/**
 * One notification message as downloaded: id, header, text, date ("yyyyMMdd..."), sender and
 * recipient, all as text.
 */
public class NotificationBean {
	String idMessage;
	String msgHeader;
	String msgText;
	/**
	 * Because the text starts with yyyyMMdd, comparing two of these as strings puts them in date
	 * order.
	 */
	String msgDate;
	String msgFrom;
	String msgTo;
	public String getIdMessage() {
		return idMessage;
	}
	public void setIdMessage(String idMessage) {
		this.idMessage = idMessage;
	}
	public String getMsgHeader() {
		return msgHeader;
	}
	public void setMsgHeader(String msgHeader) {
		this.msgHeader = msgHeader;
	}
	public String getMsgText() {
		return msgText;
	}
	public void setMsgText(String msgText) {
		this.msgText = msgText;
	}
	public String getMsgDate() {
		return msgDate;
	}
	public void setMsgDate(String msgDate) {
		this.msgDate = msgDate;
	}
	public String getMsgFrom() {
		return msgFrom;
	}
	public void setMsgFrom(String msgFrom) {
		this.msgFrom = msgFrom;
	}
	public String getMsgTo() {
		return msgTo;
	}
	public void setMsgTo(String msgTo) {
		this.msgTo = msgTo;
	}
}
