/*
 * Plain mutable holder for one email attachment, with folder and file name stored separately;
 * nothing here checks them or joins them.
 */
package eu.fenrelix.vialattea.ar.beans;

/**
 * Attachment of an email: its content type, the folder it is in and its file name.
 */
public class EmailAttachmentBean {
	String contentType;
	String filePath;
	String fileName;
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
