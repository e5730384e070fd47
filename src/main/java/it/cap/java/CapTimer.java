package it.cap.java;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * Date and time helpers read in the Europe/Rome zone; most string methods use the 15-character
 * form yyyyMMdd-HHmmss, e.g. "20240305-070809".
 */
public class CapTimer{

    // PROPRIETA'

    private static TimeZone TimeZ = TimeZone.getTimeZone("Europe/Rome");

    // METODI

    // Funzione di attesa
    public void Sleep(int millisec){
        try{
            // Any interrupt ends the wait early; the message is printed and the method returns
            // normally, so callers cannot tell a full wait from a cut-short one.
            Thread.sleep(millisec);
        }catch(InterruptedException e){
            System.out.println(e.getMessage());
        }
    }

    // Metodo per il calcolo dell'ora solare
    public int getTimeCorrector() {
        // Returns 0 when the current moment lies strictly between the October mark and the
        // following March mark, otherwise 1.
        int TimeCorr;
        Calendar MyCal = Calendar.getInstance(TimeZ);
        int Year = MyCal.get(Calendar.YEAR);
        int Month = MyCal.get(Calendar.MONTH) + 1;
        int Day = MyCal.get(Calendar.DATE);
        int Hour = MyCal.get(Calendar.HOUR);
        int Minute = MyCal.get(Calendar.MINUTE);
        int Second = MyCal.get(Calendar.SECOND);
        int YearMarch;
        int YearOctober;
        // From October to December the window opens this year and closes next year; in other
        // months it opened last year and closes this year.
        if (Month >= 10 && Month <=12) {
            YearMarch = Year + 1;
            YearOctober = Year;
        } else {
            YearMarch = Year;
            YearOctober = Year - 1;
        }
        MyCal.set(Year, Month, Day, Hour, Minute,Second);
        Calendar OctCal = Calendar.getInstance();
        Calendar MarCal = Calendar.getInstance();
        // The last argument is a Calendar day-of-week constant, where 1 is Sunday.
        int LastSunday = getLastDayOfWeekAsDate(10, YearOctober, Calendar.SUNDAY);
        OctCal.set(YearOctober, 10, LastSunday, 3, 0,0);
        LastSunday = getLastDayOfWeekAsDate(3, YearMarch, Calendar.SUNDAY);
        MarCal.set(YearMarch, 3, LastSunday, 3, 0,0);
        if (MyCal.after(OctCal) && MyCal.before(MarCal)) {
            TimeCorr = 0;
        } else {
            TimeCorr = 1;
        }
        return TimeCorr;
    }

    // Metodo per l'ultimo giorno della settimana indicato nel mese
    private int getLastDayOfWeekAsDate(int Month, int Year, int DOW){
        // Month arrives 1-based and Calendar.set wants it 0-based, so MonthIdx is 9 for Month 10.
        int MonthIdx = Month - 1;
        // TmpMonth is the following month, 1-based, as getYesterDate takes it.
        int TmpMonth = MonthIdx + 2;
        int MaxDay;
        if(TmpMonth == 13) TmpMonth = 1; // Dicembre è l'ultimo mese
        // Recupera il giorno precedente al 1° del mese successivo
        MaxDay = Integer.parseInt(getYesterDate(Integer.toString(Year), Integer.toString(TmpMonth),"1").substring(6,8));
        Calendar Cal = Calendar.getInstance(TimeZ);
        Cal.set(Year,MonthIdx,MaxDay);
        // Steps back one day at a time, so it stops within seven steps; the result is the latest
        // matching day on or before MaxDay.
        while(Cal.get(Calendar.DAY_OF_WEEK) != DOW){
            MaxDay--;
            Cal.set(Year,MonthIdx,MaxDay);
        }
        return MaxDay;
    }

    // Metodo per il calcolo del giorno precedente
    public String getYesterDate(String Year, String Month, String Day){
        String Yesterday;
        // Starting at 01:00 keeps the 24-hour subtraction inside the previous date even when that
        // day is 23 or 25 hours long.
        String sToday = Year + '-' + Month + '-' + Day + " 01:00:00.0";
        Date Today, Yesterdate;
        // Month and Day may come unpadded; parsing still accepts "3" for "03".
        DateFormat Df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Df.setTimeZone(TimeZ);
        try{
            Today = Df.parse(sToday);
            Yesterdate = new Date(Today.getTime() - (1000 * 60 * 60 * 24)); // Sottrae un giorno
            Calendar Cal = Calendar.getInstance(TimeZ);
            Cal.setTime(Yesterdate);

            // Builds yyyyMMdd, e.g. ("2024", "3", "1") gives "20240229".
            Yesterday = Integer.toString(Cal.get(Calendar.YEAR))
            + AddZero(Integer.toString(Cal.get(Calendar.MONTH) + 1))
            + AddZero(Integer.toString(Cal.get(Calendar.DATE)));

        }catch(ParseException Ex){
            System.out.println(Ex.getMessage());
            // Callers get the text "Error" instead of a date when parsing fails.
            Yesterday = "Error";
        }
        return Yesterday;
    }

    // Metodo di appoggio
    private String AddZero(String Numero){
        // Pads a single digit to two; longer strings pass through unchanged.
        if(Numero.length() < 2){
            Numero = "0" + Numero;
        }
        return Numero;
    }

    // Metodo per il casting di una data stringa
    // Accetta il formato yyyy-MM-dd HH:mm:ss
    public String getDateTime(String DataStr){
        // Reads fixed positions of "yyyy-MM-dd HH:mm:ss" without checking separators; "2024-03-05
        // 07:08:09" gives "20240305-070809". Input shorter than 19 characters throws
        // StringIndexOutOfBoundsException.
        return (DataStr.substring(0,4) + DataStr.substring(5,7) + DataStr.substring(8,10)
        + "-" + DataStr.substring(11,13) + DataStr.substring(14,16) + DataStr.substring(17,19));
    }

    // Casting anno
    public String Year(String DataStr){
        // Expects yyyyMMdd at the start of the string.
        return DataStr.substring(0,4);
    }

    // Casting mese
    public String Month(String DataStr){
        return DataStr.substring(4,6);
    }

    // Casting giorno
    public String Day(String DataStr){
        return DataStr.substring(6,8);
    }

    // Metodo per ANNO
    public String Year( ) {
        String Year;
        Calendar MyCal = Calendar.getInstance(TimeZ);
        // The year is not padded, unlike the fields below.
        Year = Integer.toString(MyCal.get(Calendar.YEAR));
        return Year;
    }

    // Metodo per MESE
    public String Month( ) {
        String Month;
        Calendar MyCal = Calendar.getInstance(TimeZ);
        Month = Integer.toString(MyCal.get(Calendar.MONTH) + 1);
        if(Month.length() < 2) {
            Month = "0" + Month;
        }
        return Month;
    }

    // Metodo per GIORNO
    public String Day( ) {
        String Day;
        Calendar MyCal = Calendar.getInstance(TimeZ);
        Day = Integer.toString(MyCal.get(Calendar.DATE));
        if(Day.length() < 2) {
            Day = "0" + Day;
        }
        return Day;
    }

    // Metodo per ORE
    public String Hour( ) {
        String Hour;
        Calendar MyCal = Calendar.getInstance(TimeZ);
        // HOUR_OF_DAY gives 0 to 23.
        Hour = Integer.toString(MyCal.get(Calendar.HOUR_OF_DAY));
        if(Hour.length() < 2) {
            Hour = "0" + Hour;
        }
        return Hour;
    }

    // Metodo per MINUTI
    public String Minute( ) {
        String Minute;
        Calendar MyCal = Calendar.getInstance(TimeZ);
        Minute = Integer.toString(MyCal.get(Calendar.MINUTE));
        if(Minute.length() < 2) {
            Minute = "0" + Minute;
        }
        return Minute;
    }

    // Metodo per i SECONDI
    public String Second( ) {
        String Second;
        Calendar MyCal = Calendar.getInstance(TimeZ);
        Second = Integer.toString(MyCal.get(Calendar.SECOND));
        if(Second.length() < 2) {
            Second = "0" + Second;
        }
        return Second;
    }

    // Metodo per ANNO
    public String Year(Date DataToConv) {
        String Year;
        Calendar MyCal = Calendar.getInstance(TimeZ);
        MyCal.setTime(DataToConv);
        Year = Integer.toString(MyCal.get(Calendar.YEAR));
        return Year;
    }

    // Metodo per MESE
    public String Month(Date DataToConv) {
        String Month;
        Calendar MyCal = Calendar.getInstance(TimeZ);
        MyCal.setTime(DataToConv);
        Month = Integer.toString(MyCal.get(Calendar.MONTH) + 1);
        if(Month.length() < 2) {
            Month = "0" + Month;
        }
        return Month;
    }

    // Metodo per GIORNO
    public String Day(Date DataToConv) {
        String Day;
        Calendar MyCal = Calendar.getInstance(TimeZ);
        MyCal.setTime(DataToConv);
        Day = Integer.toString(MyCal.get(Calendar.DATE));
        if(Day.length() < 2) {
            Day = "0" + Day;
        }
        return Day;
    }

    // Metodo per ORE
    public String Hour(Date DataToConv) {
        String Hour;
        Calendar MyCal = Calendar.getInstance(TimeZ);
        MyCal.setTime(DataToConv);
        Hour = Integer.toString(MyCal.get(Calendar.HOUR_OF_DAY));
        if(Hour.length() < 2) {
            Hour = "0" + Hour;
        }
        return Hour;
    }

    // Metodo per MINUTI
    public String Minute(Date DataToConv) {
        String Minute;
        Calendar MyCal = Calendar.getInstance(TimeZ);
        MyCal.setTime(DataToConv);
        Minute = Integer.toString(MyCal.get(Calendar.MINUTE));
        if(Minute.length() < 2) {
            Minute = "0" + Minute;
        }
        return Minute;
    }

    // Metodo per i SECONDI
    public String Second(Date DataToConv) {
        String Second;
        Calendar MyCal = Calendar.getInstance(TimeZ);
        MyCal.setTime(DataToConv);
        Second = Integer.toString(MyCal.get(Calendar.SECOND));
        if(Second.length() < 2) {
            Second = "0" + Second;
        }
        return Second;
    }

    // Metodo per la restituzione di data e ora correnti come stringa (yyyyMMdd-HHmmss)
    public String getDateTime(){
        String sTime, Month, Day, Hour, Minute, Second, Year;
        int WinTimeCorrector;

        // Held at 0, so the hour is taken unchanged.
        WinTimeCorrector = 0;

        Calendar MyCal = Calendar.getInstance(TimeZ);
        Year = Integer.toString(MyCal.get(Calendar.YEAR));
        Month = Integer.toString(MyCal.get(Calendar.MONTH) + 1);
        Day = Integer.toString(MyCal.get(Calendar.DATE));
        Hour = Integer.toString(MyCal.get(Calendar.HOUR_OF_DAY) + WinTimeCorrector);
        Minute = Integer.toString(MyCal.get(Calendar.MINUTE));
        Second = Integer.toString(MyCal.get(Calendar.SECOND));

        sTime = Year;
        if(Month.length() == 1){
	    Month = "0" + Month;
        }
        if(Day.length() == 1){
            Day = "0" + Day;
        }
        if(Hour.length() == 1){
            Hour = "0" + Hour;
        }
        if(Minute.length() == 1){
            Minute = "0" + Minute;
        }
        if(Second.length() == 1){
            Second = "0" + Second;
        }
        // Always 15 characters, with the dash at index 8.
        sTime = sTime + Month + Day + '-' + Hour + Minute + Second;
        return sTime;
    }// Chiude getDateTime()

    // Metodo per la restituzione di una data come stringa (yyyyMMdd-HHmmss)
    public String getDateTime(Date DataToConv){
        String sTime, Month, Day, Hour, Minute, Second, Year;
        int WinTimeCorrector;

        Calendar MyCal = Calendar.getInstance(TimeZ);
        MyCal.setTime(DataToConv);

        WinTimeCorrector = 0;

        Year = Integer.toString(MyCal.get(Calendar.YEAR));
        Month = Integer.toString(MyCal.get(Calendar.MONTH) + 1);
        Day = Integer.toString(MyCal.get(Calendar.DATE));
        Hour = Integer.toString(MyCal.get(Calendar.HOUR_OF_DAY) + WinTimeCorrector);
        Minute = Integer.toString(MyCal.get(Calendar.MINUTE));
        Second = Integer.toString(MyCal.get(Calendar.SECOND));
        sTime = Year;
        if(Month.length() == 1){
	    Month = "0" + Month;
        }
        if(Day.length() == 1){
            Day = "0" + Day;
        }
        if(Hour.length() == 1){
            Hour = "0" + Hour;
        }
        if(Minute.length() == 1){
            Minute = "0" + Minute;
        }
        if(Second.length() == 1){
            Second = "0" + Second;
        }
        sTime = sTime + Month + Day + '-' + Hour + Minute + Second;
        return sTime;
    }// Chiude getDateTime(Data)

    // Metodo per l'ora in formato italiano da una stringa data
    // Accetta il formato yyyy-MM-dd HH:mm:ss
    public String getDateTimeITA(String DataStr){
        return ITALDate(getDateTime(DataStr));
    }

    // Metodo per l'ora in formato italiano da una data
    public String getDateTimeITA(Date DataToConv){
        return ITALDate(getDateTime(DataToConv));
    }

    // Metodo per l'ora in formato italiano
    public String getDateTimeITA(){
        return ITALDate(getDateTime());
    }

    // Metodo di conversione
    public String ITALDate(String Curr){
        // Expects the 15-character yyyyMMdd-HHmmss form; index 8, the dash, is skipped.
        // "20240305-070809" gives "05/03/2024 07:08:09".
        Curr = Curr.substring(6,8) + "/" // Giorno (aaaammgg)
        + Curr.substring(4,6) + "/" // Mese (aaaammgg)
        + Curr.substring(0,4) + " " // Anno (aaaammgg)
        + Curr.substring(9,11) + ":" // Ore (hhmmss)
        + Curr.substring(11,13) + ":" + // Minuti (hhmmss)
        Curr.substring(13,15);
        return Curr;
    }

    // Metodo per l'ora in formato Inglese
    // Accetta il formato yyyy-MM-dd HH:mm:ss
    public String getDateTimeENG(String DataStr){
        return ENGDate(getDateTime(DataStr));
    }

    // Metodo per l'ora in formato inglese da una data
    public String getDateTimeENG(Date DataToConv){
        return ENGDate(getDateTime(DataToConv));
    }

    // Metodo per l'ora in formato inglese
    public String getDateTimeENG(){
        return ENGDate(getDateTime());
    }

    // Metodo privato di conversione in formato inglese
    private String ENGDate(String Curr){
        // Same input as ITALDate with month first: "20240305-070809" gives "03/05/2024 07:08:09".
        Curr = Curr.substring(4,6) + "/" // Mese (aaaammgg)
        + Curr.substring(6,8) + "/" // Giorno (aaaammgg)
        + Curr.substring(0,4) + " " // Anno (aaaammgg)
        + Curr.substring(9,11) + ":" // Ore (hhmmss)
        + Curr.substring(11,13) + ":" + // Minuti (hhmmss)
        Curr.substring(13,15);
        return Curr;
    }

    // Metodo per la restituzione dell'ora in numero probabilmente da preferire in confronti vari
    public long getTimeMillis(){
       int WinTimeCorrector = getTimeCorrector();
       // Converte in milliscondi
       WinTimeCorrector = WinTimeCorrector*1000*60*60;
       return WinTimeCorrector + System.currentTimeMillis();
    }// Chiude getTimeMillis

    // Metodo che aggiunge secondi a una data yyyyMMdd-HHmmss
    public String DateAddSeconds(String DateStart, int Seconds){
        String Start, resDate, Year, Month, Day, Hour, Minute, Second;
        Date dStart, dEnd;
        DateFormat Df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Df.setTimeZone(TimeZ);
        // Rebuilds yyyyMMdd-HHmmss into the pattern of Df; input shorter than 15 characters throws
        // StringIndexOutOfBoundsException.
        Start = DateStart.substring(0,4) + '-' + DateStart.substring(4,6) + '-'
        + DateStart.substring(6,8) + " " + DateStart.substring(9,11) + ":" +
        DateStart.substring(11,13) + ":" + DateStart.substring(13,15) + ".0";
        try{
            dStart = Df.parse(Start);
            // The long literal keeps the product from overflowing int past about 2,147,483
            // seconds. Negative Seconds move backwards.
            dEnd = new Date(dStart.getTime() + (Seconds * 1000L));

            Calendar Cal = Calendar.getInstance(TimeZ);
            Cal.setTime(dEnd);
            Year = Integer.toString(Cal.get(Calendar.YEAR));
            Month = Integer.toString(Cal.get(Calendar.MONTH) + 1);
            Day = Integer.toString(Cal.get(Calendar.DATE));
            Hour = Integer.toString(Cal.get(Calendar.HOUR_OF_DAY));
            Minute = Integer.toString(Cal.get(Calendar.MINUTE));
            Second = Integer.toString(Cal.get(Calendar.SECOND));
            if(Month.length() == 1) Month = "0" + Month;
            if(Day.length() == 1) Day = "0" + Day;
            if(Hour.length() == 1) Hour = "0" + Hour;
            if(Minute.length() == 1) Minute = "0" + Minute;
            if(Second.length() == 1) Second = "0" + Second;
            resDate = Year + Month + Day + '-' + Hour + Minute + Second;
        }catch(ParseException Ex){
            System.out.println(Ex.getMessage());
            // Parse failure yields the text "Error".
            resDate = "Error";
        }
        return resDate;
    }// Chiude DateAddSeconds

    // Metodo per convertire una stringa in data
    // Passare yyyyMMdd-HHmmss oppure solo yyyyMMdd (automaticamente su aggiunge -000000 alla fine)
    public static Date CastToDate(String DateString) {
        Date cDate;
        String Start;
        // Se passa solo la data
        if (DateString.length() == 8){
            // A bare date means midnight: "20240305" becomes "20240305-000000".
            DateString = DateString + "-000000";
        }
        Start = DateString.substring(0,4) + '-' + DateString.substring(4,6) + '-'
        + DateString.substring(6,8) + " " + DateString.substring(9,11) + ":" +
        DateString.substring(11,13) + ":" + DateString.substring(13,15) + ".0";
        // The string is read in the Europe/Rome zone, as the other methods write it.
        DateFormat Df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Df.setTimeZone(TimeZ);
        try{
            cDate = Df.parse(Start);
        }catch(ParseException Ex){
            System.out.println(Ex.getMessage());
            // Callers receive null on a parse failure.
            cDate = null;
        }
        return cDate;
    }

    // Metodo per restituire una data random
    // Passare yyyyMMdd (qualsiasi parte dopo fa riferimento all'ora)
    public String getRandomDate(String DateFrom, String DateTo) {
        // Se le date sono uguali non ripete il calcolo
        if(!DateFrom.substring(0,8).equals(DateTo.substring(0,8))){
            Date DataFrom, DataTo;
            long ggFrom, ggTo, ResultDate;
            int DiffDate, RndDate;

            DataFrom = CastToDate(DateFrom.substring(0,8) + "-000000");
            DataTo = CastToDate(DateTo.substring(0,8) + "-000000");

            // Whole days since the epoch; both ends are shifted alike, so their difference is the
            // day count.
            ggFrom = DataFrom.getTime() / (1000 * 60 * 60 * 24);
            ggTo = DataTo.getTime() / (1000 * 60 * 60 * 24);
            DiffDate = (int)(ggTo - ggFrom);
            Random rand = new Random();
            // nextInt gives 0 to DiffDate-1 and throws IllegalArgumentException when DiffDate is 0
            // or negative, so DateTo must fall on a later day than DateFrom. From 20240101 to
            // 20240111 yields 20240101 through 20240110; the To day itself is never returned.
            RndDate = rand.nextInt(DiffDate);
            if(RndDate < 0) {
                RndDate = RndDate * -1;
            }
            // Esce quando ho un valore non superiore
            while(RndDate + ggFrom > ggTo){
                RndDate = rand.nextInt(DiffDate);
                if(RndDate < 0) {
                    RndDate = RndDate * -1;
                }
            }
            Date Result = new Date();
            ResultDate = DataFrom.getTime();
            // anti Unboxing Warning
            Integer Val = new Integer(RndDate);
            ResultDate = ResultDate + (Val.longValue() * (1000 * 60 * 60 * 24));
            Result.setTime(ResultDate);
            // The first eight characters are the yyyyMMdd date.
            return getDateTime(Result).substring(0,8);
        }else{
            return DateFrom.substring(0,8);
        }
    }// Chiude RandomDate

    // Metodo per restituire Time Random
    // Passare HHmmss
    public String getRandomTime(String TimeFrom, String TimeTo) {
        // Se le date sono uguali non ripete il calcolo
        if(!TimeFrom.equals(TimeTo)){
            Date TimFrom, TimTo;
            long secFrom, secTo, ResultTime;
            int DiffTime, RndTime;

            // The fixed day only anchors the times; only the HHmmss part takes part in the result.
            TimFrom = CastToDate("20040101-" + TimeFrom);
            TimTo = CastToDate("20040101-" + TimeTo);
            secFrom = TimFrom.getTime() / (1000);
            secTo = TimTo.getTime() / (1000);
            // Difference in seconds; TimeTo must be later than TimeFrom or nextInt throws. The
            // result lies in [TimeFrom, TimeTo).
            DiffTime = (int)(secTo - secFrom);
            Random rand = new Random();
            RndTime = rand.nextInt(DiffTime);
            if(RndTime < 0) {
                RndTime = RndTime * -1;
            }
            // Esce quando ho un valore non superiore
            while(RndTime + secFrom > secTo){
                RndTime = rand.nextInt(DiffTime);
                if(RndTime < 0) {
                    RndTime = RndTime * -1;
                }
            }
            Date Result = new Date();
            ResultTime = TimFrom.getTime();
            // anti Unboxing Warning
            Integer Val = new Integer(RndTime);
            ResultTime = ResultTime + (Val.longValue() * (1000));
            Result.setTime(ResultTime);
            // Characters from index 9 are HHmmss.
            TimeFrom = getDateTime(Result).substring(9);
            return TimeFrom;
        }else{
            return TimeFrom;
        }
    }// Chiude RandomTime

    // Metodo per restituire DateTime Random
    // Passare yyyyMMdd-HHmmss sia come from sia come To
    public String getRandomDateTime(String DateTimeFrom, String DateTimeTo) {
        // Date and time are drawn independently: the time always falls between the two time parts,
        // whatever day is drawn.
        String RandomDateTime;
        // Estraggo la data random
        RandomDateTime = getRandomDate(DateTimeFrom.substring(0,8), DateTimeTo.substring(0,8));
        // Estraggo l'ora
        RandomDateTime = RandomDateTime + "-" + getRandomTime(DateTimeFrom.substring(9), DateTimeTo.substring(9));
        return RandomDateTime;
    }// Chiude RandomDateTime

    // Metodo che ritorna un numero che rappresenta il giorno della settimana 1 = Lunedi
    public int getDayOfWeekNumber(){
        return getDayOfWeekNumber(getDateTime());
    }

    // Metodo che ritorna un numero che rappresenta il giorno della settimana 1 = Lunedi
    // Passare yyyyMMdd-HHmmss oppure solo yyyyMMdd. Le ore verranno ignorare
    public int getDayOfWeekNumber(String DateTime){
        Calendar MyCal = Calendar.getInstance(TimeZ);
        MyCal.setTime(CastToDate(DateTime));
        // Calendar numbers Sunday 1 to Saturday 7; subtracting 1 makes Monday 1 and leaves Sunday
        // at 0, set to 7 below.
        int dow = MyCal.get(Calendar.DAY_OF_WEEK) - 1; // Cambia da 1 = domenica (mi serve 1 = lunedi)
        if(dow == 0){
            dow = 7;
        }
        return dow;
    }// Chiude DayOfWeekNumber

}
