package eu.fenrelix.vialattea.ar.utils;

import eu.fenrelix.vialattea.ar.R;

/**
 * Maps a lift or POI type id and a status string to a marker drawable. getPOIDrawableId1x and
 * getPOIDrawableId2x return drawables at two sizes.
 */
public class POIUtils 
{
	/**
	 * Internal status codes, set only from the status string in the drawable methods.
	 */
	public static final int POI_STATUS_OPENED = 0;
	public static final int POI_STATUS_CLOSED = 1;
	public static final int POI_STATUS_UNDEFINED = 2;
	
	/**
	 * Unknown ids return the casa default. Lift ids from 30000 are matched under every status,
	 * with one drawable set per status. Ordinary POI ids (3 to 25) are matched only under an
	 * undefined status, so a POI sent with "open" or "closed" gets the default. Id 0 gives the
	 * same drawable under all three.
	 */
	public static int getPOIDrawableId1x(int _idLiftOrPoiType, String _Status)
	{
		int drawableId = R.drawable.casa;
		
		int _poiStatus = POI_STATUS_UNDEFINED;
		
		// Matched ignoring case, so "OPEN" counts as open. Any other text, including "", is
		// undefined, and a null _Status throws NullPointerException.
		if(_Status.equalsIgnoreCase("open"))
			_poiStatus = POI_STATUS_OPENED;
		else
		if(_Status.equalsIgnoreCase("closed"))
			_poiStatus = POI_STATUS_CLOSED;

		switch(_poiStatus)
		{
		case POI_STATUS_OPENED:
			//poi status opened case
			
			switch(_idLiftOrPoiType)
			{
			case 0:						//NULL_ID
				drawableId = R.drawable.monte_o;
				break;
			case 30000:						//ASC => ASCENSORE
				drawableId =  R.drawable.ascensore_v;
				break;
			case 30001:						//COV => COVER LIFT
				drawableId =  R.drawable.ovetto_v;
				break;
			case 30002:						//FUN => FUNICULAR
				drawableId =  R.drawable.funivia_v;
				break;
			case 30003:						//MAN => TAPIS ROULANT
				drawableId =  R.drawable.manovia_v;
				break;
			case  30004:						//SKL => Sky Lift / MEANWHILE
				drawableId =  R.drawable.skilift_v;
				break;
			case 30005:						//QAD => QUAD   -------> ULTIMO BIT NON USATO (NON E' UNA TRIPLA)
			case 30006:						//SES => SEGGIOVIA
			case 30007:						//SEG=> SEGGIOVIA
			case 30011:						//GND => GONDOLA
				drawableId =  R.drawable.seggiovia_v;
				break;
			default:
				break;
			}
			
			break;
		case POI_STATUS_CLOSED:
			//poi status closed case
			
			switch(_idLiftOrPoiType)
			{
			case 0:						//NULL_ID
				drawableId = R.drawable.monte_o;
				break;
			case 30000:						//ASC => ASCENSORE
				drawableId =  R.drawable.ascensore_r;
				break;
			case 30001:						//COV => CovER LIFT
				drawableId =  R.drawable.ovetto_r;
				break;
			case 30002:						//FUN => FUNICULAR
				drawableId =  R.drawable.funivia_r;
				break;
			case 30003:						//MAN => TAPIS ROULANT
				drawableId =  R.drawable.manovia_r;
				break;
			case  30004:						//SKL => Sky Lift / MEANWHILE
				drawableId =  R.drawable.skilift_r;
				break;
			case 30005:						//QAD => QUAD   -------> ULTIMO BIT NON USATO (NON E' UNA TRIPLA)
			case 30006:						//SES => SEGGIOVIA
			case 30007:						//SEG=> SEGGIOVIA
			case 30011:						//GND => GONDOLA
				drawableId =  R.drawable.seggiovia_r;
				break;
			default:
				break;
			}
			
			break;
		case POI_STATUS_UNDEFINED:
			
			switch(_idLiftOrPoiType)
			{
			case 0:						//NULL_ID
				drawableId = R.drawable.monte_o;
				break;

			case 17:						//POL => POLIZIA
				drawableId =  R.drawable.carabinieri2_o;
				break;
			case 16:						//INF => INFORMAZIONI
				drawableId =  R.drawable.informazioni_o;
				break;
			case 18:						//CHI => CHIESA
				drawableId =  R.drawable.chiesa_o;
				break;
			case 11:						//OSP => OSPEDALE
				drawableId =  R.drawable.ospedale_o;
				break;
			case 10:						//FAR => FARMACIA
				drawableId =  R.drawable.farmacia_o;
				break;
			case 8:						//BNK => BANCA
				drawableId =  R.drawable.banca_bancomat2_o;
				break;
			case 12:						//PRK => PARCHEGGIO
				drawableId =  R.drawable.parcheggio_o;
				break;
			case 14:						//FUE => DISTRIBUTORE
				drawableId =  R.drawable.benzinaio_o;
				break;
			case 23:						//PFD => PISTA DA FONDO
				drawableId =  R.drawable.pistafondo_o;
				break;
			case 4:						//SKS => SCUOLA DI SCI
				drawableId =  R.drawable.scuola_sci_o;
				break;
			case 24:						//SKB => SKIBUS
				drawableId =  R.drawable.skibus_o;
				break;
			case 5:						//SKR => AFFITTO SCI
				drawableId =  R.drawable.affitto_sci_o;
				break;
			case 19:						//PST => POSTA
				drawableId =  R.drawable.posta_o;
				break;
			case 21:						//SKP => UFFICIO SKIPASS
				drawableId =  R.drawable.ufficioskipass_o;
				break;
			case 3:						//RFG => RIFUGIO
				drawableId =  R.drawable.rifugio_o;
				break;
			case 9:						//BAR => BAR / PUB
				drawableId =  R.drawable.bar_pub_o;
				break;
			case 20:						//MED => MEDICO
				drawableId =  R.drawable.medico_o;
				break;
			case 6:						//EQP => NEGOZIO SPORT
				drawableId =  R.drawable.negozio_sport_o;
				break;
			case 15:						//SPM => SUPERMERCATO
				drawableId =  R.drawable.supermercato_o;
				break;
			case 22:						//MUN => MUNICIPIO
				drawableId =  R.drawable.municipio_o;
				break;
			case 7:						//HTL => ALBERGHO
				drawableId =  R.drawable.albergo_o;
				break;
			case 13:						//RST => RISTORANTE
				drawableId =  R.drawable.ristorante_o;
				break;
			case 25:						//ACG => PATTINAGGIO SUL GHIACCIO
				drawableId =  R.drawable.pattinaggio_sul_ghiaccio_o;
				break;
				
			case 30000:						//ASC => ASCENSORE
				drawableId =  R.drawable.ascensore_g;
				break;
			case 30001:						//COV => CovER LIFT
				drawableId =  R.drawable.ovetto_g;
				break;
			case 30002:						//FUN => FUNICULAR
				drawableId =  R.drawable.funivia_g;
				break;
			case 30003:						//MAN => TAPIS ROULANT
				drawableId =  R.drawable.manovia_g;
				break;
			case  30004:						//SKL => Sky Lift / MEANWHILE
				drawableId =  R.drawable.skilift_g;
				break;
			case 30005:						//QAD => QUAD
				drawableId =  R.drawable.seggiovia_g;
				break;
			case 30006:						//SES => SEGGIOVIA
			case 30007:						//SEG=> SEGGIOVIA
			case 30011:						//GND => GONDOLA
				drawableId =  R.drawable.seggiovia_g;
				break;
			default:
				break;
			}
			
			break;
		default:
			break;
		}
		
		return drawableId;
	}

	/**
	 * Same rules as getPOIDrawableId1x: the default is casa_2x, lifts match under every status,
	 * and POI ids match only when the status is undefined.
	 */
	public static int getPOIDrawableId2x(int _idLiftOrPoiType, String _Status)
	{
		int drawableId = R.drawable.casa_2x;
		
		int _poiStatus = POI_STATUS_UNDEFINED;
		
		// Same case-insensitive parse as the 1x method, and null throws.
		if(_Status.equalsIgnoreCase("open"))
			_poiStatus = POI_STATUS_OPENED;
		else
		if(_Status.equalsIgnoreCase("closed"))
			_poiStatus = POI_STATUS_CLOSED;

		switch(_poiStatus)
		{
		case POI_STATUS_OPENED:
			//poi status opened case
			
			switch(_idLiftOrPoiType)
			{
			case 0:						//NULL_ID
				drawableId = R.drawable.monte_o_x2;
				break;
			case 30000:						//ASC => ASCENSORE
				drawableId =  R.drawable.ascensore_v_2x;
				break;
			case 30001:						//COV => COVER LIFT
				drawableId =  R.drawable.ovetto_v_2x;
				break;
			case 30002:						//FUN => FUNICULAR
				drawableId =  R.drawable.funivia_v_2x;
				break;
			case 30003:						//MAN => TAPIS ROULANT
				drawableId =  R.drawable.manovia_v_2x;
				break;
			case  30004:						//SKL => Sky Lift / MEANWHILE
				drawableId =  R.drawable.skilift_v_2x;
				break;
			case 30005:						//QAD => QUAD   -------> ULTIMO BIT NON USATO (NON E' UNA TRIPLA)
			case 30006:						//SES => SEGGIOVIA
			case 30007:						//SEG=> SEGGIOVIA
			case 30011:						//GND => GONDOLA
				drawableId =  R.drawable.seggiovia_v_2x;
				break;
			default:
				break;
			}
			
			break;
		case POI_STATUS_CLOSED:
			//poi status closed case
			
			switch(_idLiftOrPoiType)
			{
			case 0:						//NULL_ID
				drawableId = R.drawable.monte_o_x2;
				break;
			case 30000:						//ASC => ASCENSORE
				drawableId =  R.drawable.ascensore_r_2x;
				break;
			case 30001:						//COV => CovER LIFT
				drawableId =  R.drawable.ovetto_r_2x;
				break;
			case 30002:						//FUN => FUNICULAR
				drawableId =  R.drawable.funivia_r_2x;
				break;
			case 30003:						//MAN => TAPIS ROULANT
				drawableId =  R.drawable.manovia_r_2x;
				break;
			case  30004:						//SKL => Sky Lift / MEANWHILE
				drawableId =  R.drawable.skilift_r_2x;
				break;
			case 30005:						//QAD => QUAD   -------> ULTIMO BIT NON USATO (NON E' UNA TRIPLA)
			case 30006:						//SES => SEGGIOVIA
			case 30007:						//SEG=> SEGGIOVIA
			case 30011:						//GND => GONDOLA
				drawableId =  R.drawable.seggiovia_r_2x;
				break;
			default:
				break;
			}
			
			break;
		case POI_STATUS_UNDEFINED:
			
			switch(_idLiftOrPoiType)
			{
			case 0:						//NULL_ID
				drawableId = R.drawable.monte_o_x2;
				break;

			case 17:						//POL => POLIZIA
				drawableId =  R.drawable.carabinieri2_o_x2;
				break;
			case 16:						//INF => INFORMAZIONI
				drawableId =  R.drawable.informazioni_o_x2;
				break;
			case 18:						//CHI => CHIESA
				drawableId =  R.drawable.chiesa_o_x2;
				break;
			case 11:						//OSP => OSPEDALE
				drawableId =  R.drawable.ospedale_o_x2;
				break;
			case 10:						//FAR => FARMACIA
				drawableId =  R.drawable.farmacia_o_x2;
				break;
			case 8:						//BNK => BANCA
				drawableId =  R.drawable.banca_bancomat2_o_x2;
				break;
			case 12:						//PRK => PARCHEGGIO
				drawableId =  R.drawable.parcheggio_o_x2;
				break;
			case 14:						//FUE => DISTRIBUTORE
				drawableId =  R.drawable.benzinaio_o_x2;
				break;
			case 23:						//PFD => PISTA DA FONDO
				drawableId =  R.drawable.pistafondo_o_x2;
				break;
			case 4:						//SKS => SCUOLA DI SCI
				drawableId =  R.drawable.scuola_sci_o_x2;
				break;
			case 24:						//SKB => SKIBUS
				drawableId =  R.drawable.skibus_o_x2;
				break;
			case 5:						//SKR => AFFITTO SCI
				drawableId =  R.drawable.affitto_sci_o_x2;
				break;
			case 19:						//PST => POSTA
			case 15:
				drawableId =  R.drawable.posta_o_x2;
				break;
			case 21:						//SKP => UFFICIO SKIPASS
				drawableId =  R.drawable.ufficioskipass_o_x2;
				break;
			case 3:						//RFG => RIFUGIO
				drawableId =  R.drawable.rifugio_o_x2;
				break;
			case 9:						//BAR => BAR / PUB
				drawableId =  R.drawable.bar_pub_o_x2;
				break;
			case 20:						//MED => MEDICO
				drawableId =  R.drawable.medico_o_x2;
				break;
			case 6:						//EQP => NEGOZIO SPORT
				drawableId =  R.drawable.negozio_sport_o_x2;
				break;
			case 7:						//HTL => ALBERGHO
				drawableId =  R.drawable.albergo_o_x2;
				break;
			case 13:						//RST => RISTORANTE
				drawableId =  R.drawable.ristorante_o_x2;
				break;
			case 22:						//MUN => MUNICIPIO
				drawableId =  R.drawable.municipio_o_x2;
				break;
			case 25:						//ACG => PATTINAGGIO SUL GHIACCIO
				drawableId =  R.drawable.pattinaggio_sul_ghiaccio_o_x2;
				break;


			case 30000:						//ASC => ASCENSORE
				drawableId =  R.drawable.ascensore_g_2x;
				break;
			case 30001:						//COV => CovER LIFT
				drawableId =  R.drawable.ovetto_g_2x;
				break;
			case 30002:						//FUN => FUNICULAR
				drawableId =  R.drawable.funivia_g_2x;
				break;
			case 30003:						//MAN => TAPIS ROULANT
				drawableId =  R.drawable.manovia_g_2x;
				break;
			case  30004:						//SKL => Sky Lift / MEANWHILE
				drawableId =  R.drawable.skilift_g_2x;
				break;
			case 30005:						//QAD => QUAD   -------> ULTIMO BIT NON USATO (NON E' UNA TRIPLA)
			case 30006:						//SES => SEGGIOVIA
			case 30007:						//SEG=> SEGGIOVIA
			case 30011:						//GND => GONDOLA
				drawableId =  R.drawable.seggiovia_g_2x;
				break;
			default:
				break;
			}
			
			break;
		default:
			
			break;
		}
		
		return drawableId;
	}	
	
	
	/**
	 * Takes no status and returns the splitter drawables. Any id not listed, including 0 and the
	 * 30000 lift ids, gets casa_imp_over_2x. Ids 1 and 2 have entries here and nowhere else in
	 * this class.
	 */
	public static int getSplitterPOIDrawableId(int id_lifttype)
	{
		int id_img;
		
		switch(id_lifttype)
		{
		case 2:
			id_img = R.drawable.monte_imp_over_2x;
			break;
			
		case 1:
			id_img = R.drawable.ovetto_imp_over_2x;
			break;
		
		case 3:
			id_img = R.drawable.rifugio_x2;
			break;
		
		case 17:
			id_img = R.drawable.carabinieri2_x2;
			break;
		
		case 16:
			id_img = R.drawable.informazioni_x2;
			break;
		
		case 18:
			id_img = R.drawable.chiesa_x2;
			break;
		
		case 11:
			id_img = R.drawable.ospedale_x2;
			break;
			
		case 10:
			id_img = R.drawable.farmacia_x2;
			break;

		case 8:
			id_img = R.drawable.banca_bancomat2_x2;
			break;

		case 12:
			id_img = R.drawable.parcheggio_x2;
			break;

		case 14:
			id_img = R.drawable.benzinaio_x2;
			break;

		case 23:
			id_img = R.drawable.pistafondo_x2;
			break;

		case 4:
			id_img = R.drawable.scuoladi_sci_x2;
			break;

		case 24:
			id_img = R.drawable.skibus_x2;
			break;

		case 5:
			id_img = R.drawable.affitto_sci_x2;
			break;

		case 19:
		case 15:
			id_img = R.drawable.posta_x2;
			break;

		case 21:
			id_img = R.drawable.ufficioskipass_x2;
			break;

		case 9:
			id_img = R.drawable.bar_pub_x2;
			break;

		case 20:
			id_img = R.drawable.medico_x2;
			break;

		case 6:
			id_img = R.drawable.negozio_sport_x2;
			break;

		case 7:
			id_img = R.drawable.albergo_x2;
			break;

		case 13:
			id_img = R.drawable.ristorante_x2;
			break;

		case 22:
			id_img = R.drawable.municipio_x2;
			break;

		case 25:
			id_img = R.drawable.pattinaggiosulghiaccio_x2;
			break;

		default:
			id_img = R.drawable.casa_imp_over_2x;
			break;
		}
		
		return id_img;
	}
}
