/*
 * Integer ids for point types and lift types, matched by POILoader against each POI's idPointType
 * and idLiftType to choose the description and icon. Point type ids run from 1 to 25, while -1
 * marks the synthetic ski-area entries.
 */
package eu.fenrelix.vialattea.ar.poi;

public class POITypes {

    /* Enumeration POIType */
    public static final int POI_TYPE_ID_IMPIANTO = 1;
    public static final int POI_TYPE_ID_MONTAGNA = 2;
    public static final int POI_TYPE_ID_RIFUGIO = 3;
    public static final int POI_TYPE_ID_SCUOLA_SCI = 4;
    public static final int POI_TYPE_ID_AFFITTO_SCI = 5;
    public static final int POI_TYPE_ID_NEGOZIO_SPORT = 6;
    public static final int POI_TYPE_ID_ALBERGO = 7;
	public static final int POI_TYPE_ID_BANCA_BANCOMAT = 8;
	public static final int POI_TYPE_ID_BAR_PUB = 9;
	public static final int POI_TYPE_ID_FARMACIA = 10;
	public static final int POI_TYPE_ID_OSPEDALE = 11;
	public static final int POI_TYPE_ID_PARCHEGGIO = 12;
	public static final int POI_TYPE_ID_RISTORANTE = 13;
	public static final int POI_TYPE_ID_BENZINAIO = 14;
	public static final int POI_TYPE_ID_SUPERMERCATO = 15;
	public static final int POI_TYPE_ID_INFORMAZIONI = 16;
	public static final int POI_TYPE_ID_CARABINIERI = 17;
	public static final int POI_TYPE_ID_CHIESA = 18;
	public static final int POI_TYPE_ID_UFFICIO_POSTALE = 19;
	public static final int POI_TYPE_ID_DOTTORE = 20;
	public static final int POI_TYPE_ID_UFFICIO_SKIPASS = 21;
	public static final int POI_TYPE_ID_MUNICIPIO = 22;
	public static final int POI_TYPE_ID_SCI_DI_FONDO = 23;
	public static final int POI_TYPE_ID_SKI_BUS = 24;
	public static final int POI_TYPE_ID_PATTINAGGIO_GHIACCIO = 25;
	
	/**
	 * POILoader stores this value as the lift type of synthetic ski-area POIs, not as their point
	 * type; it lies outside the 1 to 25 range of real point types.
	 */
	public static final int POI_TYPE_ID_SKI_AREA = -1;

    /* Enumeration LiftType */
    public static final int LIFT_TYPE_ID_MONTAGNA = 0;
    /**
     * Lift type ids fall between 30000 and 30011 and are not declared in numeric order; they match
     * the Id_LiftType values parsed by the downloader.
     */
    public static final int LIFT_TYPE_ID_SCIOVIA = 30004;
    public static final int LIFT_TYPE_ID_ASCENSORE_INCL = 30000;
    public static final int LIFT_TYPE_ID_MANOVIA = 30003;
    public static final int LIFT_TYPE_ID_SEGGIOVIA_34 = 30006;
    public static final int LIFT_TYPE_ID_SEGGIOVIA_AA = 30007;
    public static final int LIFT_TYPE_ID_SEGGIOVIA_12 = 30005;
    public static final int LIFT_TYPE_ID_CABINOVIA_AA = 30001;
    public static final int LIFT_TYPE_ID_FUNIVIA = 30002;
    public static final int LIFT_TYPE_ID_VARIE = 30011;
}
