/*
 * Plain mutable holder for one POI type: a numeric id, plus a description and a sort key kept as
 * text.
 */
package eu.fenrelix.vialattea.ar.beans;

/**
 * One POI type as downloaded: its id, description and sort field.
 */
public class POITypeBean {
	int idType;
	String description;
	/**
	 * A string, so in text comparison "10" sorts before "9".
	 */
	String ordinamento;
	public int getIdType() {
		return idType;
	}
	public void setIdType(int idType) {
		this.idType = idType;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getOrdinamento() {
		return ordinamento;
	}
	public void setOrdinamento(String ordinamento) {
		this.ordinamento = ordinamento;
	}
}
