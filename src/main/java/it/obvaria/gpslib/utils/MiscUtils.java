/*
 * Static and instance helpers for an Android library cover several jobs: date strings and
 * timestamps, reading files and assets, listing, copying, moving and deleting files, building and
 * extracting zip archives, and formatting strings and numbers. Lists of names pass between methods
 * as single strings joined with "|". GetFileList and GetDirList build them, and the zip, unzip,
 * move, delete and search methods split them with StringTokenizer. The zip writers walk subfolders
 * through RecursiveZip and RecursiveZipSome, which share one ZipOutputStream and a status flag
 * that ends the walk at the first failure. The unzip methods stream each entry in DATA_BLOCK_SIZE
 * pieces, build folders on demand through buildDirectory and pass over entries that isInsideFolder
 * places outside the destination; many methods catch their own exceptions and report failure as 0,
 * false, null or an empty string.
 */
package it.obvaria.gpslib.utils;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import it.obvaria.gpslib.constants.LibConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Collection di funzioni miste e varie
 */

public class MiscUtils 
{
	/**
	 * Row width used by SplitStackTrace when breaking a stack trace into pieces.
	 */
	private final static int MAX_ROW_CHARS = 220;
	/**
	 * Captured once when the class loads, so getDateForDb keeps using that zone even if the
	 * process default changes later, unlike getCalendar, which reads the default on every call.
	 */
	private static final TimeZone TimeZ = TimeZone.getDefault();	
	/**
	 * Buffer size for the unzip copy loops; as an instance field it ties those methods to a
	 * MiscUtils instance.
	 */
	protected final int DATA_BLOCK_SIZE = 2048;
			

	/**
	 * Current local time with zero-padded month and day; -1 is the sentinel for "now" in the
	 * three-argument overload.
	 */
	public static String getDateForDb()
	{
		return getDateForDb(true, -1);
	}

    public static String getDateForDb(boolean zeroLead)
    {
        return getDateForDb(zeroLead, -1);
    }

    /**
     * Builds "year-month-day hour:minute:second" from a Calendar in TimeZ. A dateMillis of -1
     * keeps the current time, and any other value sets the instant. Hour, minute and second are
     * always padded to two digits, month and day only when zeroLead is true: month 3 and day 7 at
     * 9:05:02 give "-03-07 09:05:02" with zeroLead and "-3-7 09:05:02" without.
     */
    public static String getDateForDb(boolean zeroLead, long dateMillis)
	{
		Calendar MyCal = Calendar.getInstance(TimeZ);
        if (dateMillis != -1)
        {
            MyCal.setTimeInMillis(dateMillis);
        }
		
		String Year, Month, Day, Hour, Minute, Second;
		Year = Integer.toString(MyCal.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so one is added to get the usual 1 to 12.
		Month = Integer.toString(MyCal.get(Calendar.MONTH) + 1);
		Day = Integer.toString(MyCal.get(Calendar.DAY_OF_MONTH));
		Hour = Integer.toString(MyCal.get(Calendar.HOUR_OF_DAY));
		Minute = Integer.toString(MyCal.get(Calendar.MINUTE));
		Second = Integer.toString(MyCal.get(Calendar.SECOND));
		
        if (Month.length() == 1 && zeroLead)
        {
            Month = "0" + Month;
        }
        if (Day.length() == 1 && zeroLead)
        {
            Day = "0" + Day;
        }
		if (Hour.length() == 1)
		{
			Hour = "0" + Hour;
		}
		if (Minute.length() == 1)
		{
			Minute = "0" + Minute;
		}
		if (Second.length() == 1)
		{
			Second = "0" + Second;
		}

		return Year + "-" + Month + "-" + Day + " " + Hour + ":" + Minute + ":" + Second;
	}
	
	/**
	 * Parses the parts as one second past local midnight, with SimpleDateFormat's default zone and
	 * locale, and returns epoch milliseconds. The parts need not be padded, because numeric fields
	 * parse "3" as well as "03". Unparsable input is logged and yields 0, which is also the value
	 * of the epoch itself.
	 */
	public static long getDateTS(String Year, String Month, String Day)
	{
		long ret = 0;
		String sToday = Year + '-' + Month + '-' + Day + " 00:00:01.0";			
		DateFormat Df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		try 
		{
			Date Today = Df.parse(sToday);
			ret = Today.getTime();
	    } 
		catch(ParseException Ex) 
		{
			Log.e(LibConstants.TAG, Ex.getMessage());
	    }
		
		return ret;
	}

	/**
	 * Parses 23:59:59 of the given day like getDateTS, then subtracts a fixed 86,400,000 ms (24
	 * hours), which lands on the last second of the day before. A parse failure is logged and
	 * gives 0.
	 */
	public static long getYesterDateTS(String Year, String Month, String Day)
	{
		long ret = 0;
		String sToday = Year + '-' + Month + '-' + Day + " 23:59:59.0";			
		DateFormat Df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		try 
		{
			Date Today = Df.parse(sToday);
			Date Yesterdate = new Date(Today.getTime() - 86400000);
			ret = Yesterdate.getTime();
	    } 
		catch(ParseException Ex) 
		{
			Log.e(LibConstants.TAG, Ex.getMessage());
	    }
		
		return ret;
	}	

	
	// ******************************* manage File ********************************
	
	//Gestisce il file su disco come array di bytes
	public byte[] FileToBytes(String _folderAndfileName)
	{
		// Reads the whole file into memory through a 16 KB loop that appends each read to a
		// growing buffer; a missing file or read error is printed and null is returned.
		byte[] result = null;
		try 
		{
			InputStream input = new FileInputStream(new File (_folderAndfileName));
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			
			byte[] data = new byte[16384]; // 16K buffer
			int nRead;
			// read returns -1 only at end of file and may fill less than the buffer, so only nRead
			// bytes are copied on each pass.
			while ((nRead = input.read(data, 0, data.length)) != -1) 
			{
				buffer.write(data, 0, nRead);
			}

			buffer.flush();
			result = buffer.toByteArray();
			buffer.close();
			input.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads a text asset from the activity's AssetManager line by line, appending '\n' after each
	 * line, so CRLF endings become LF and a non-empty result always ends with a newline. An
	 * IOException yields "".
	 */
	public static String readAsset(Activity activity, String _assetFileName)
	{
	    String content;
	    BufferedReader in = null;
	    try
	    {
	        in = new BufferedReader(new InputStreamReader(activity.getAssets().open(_assetFileName)));
	        StringBuilder buffer = new StringBuilder();
	        String line;
	        while ((line = in.readLine()) != null)
	        {
	            buffer.append(line).append('\n');
	        }
	        content = buffer.toString();
	    }
	    catch (IOException e)
	    {
	        content = "";
	    }
	    finally
	    {
	    	// Runs on both paths so the reader is closed even when reading fails; in is still null
	    	// if opening the asset threw.
	    	closeStream(in);
	    }
	    
	    return content;
	}
	
	/**
	 * Closes quietly: null is allowed, and a close error is dropped because the content has
	 * already been read.
	 */
	private static void closeStream(Closeable stream)
	{
	    if (stream != null)
	    {
	        try
	        {
	            stream.close();
	        }
	        catch (IOException e)
	        {
	            // Ignore ...
	        }
	    }
	}

    /**
     * Renders the full stack trace, causes included, through a PrintWriter over a StringWriter.
     */
    public static String getStackTrace(final Throwable aThrowable) 
    {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }	

    /**
     * Returns the file's bytes encoded with Base64.DEFAULT, which wraps the output with line
     * breaks; any error, such as a missing file, is printed and gives "".
     */
    public static String getBase64(String pathAndFile)
    {
    	String ret = "";
        try
        {
	    	File file = new File(pathAndFile);
	        // The buffer is sized from File.length(), cast to int, and filled by a single read
	        // call.
	        byte [] buffer = new byte[(int) file.length()];
	        BufferedInputStream input;
			input = new BufferedInputStream(new FileInputStream(pathAndFile));
        	input.read(buffer, 0, buffer.length);
        	input.close();
        	ret = Base64.encodeToString(buffer, Base64.DEFAULT);
        }
        catch (Exception Ex)
        {
        	Ex.printStackTrace();
        }
        
        return ret;
    }
    
	/**
	 * Replaces & * \ $ ? " and space with '_' and drops / and : entirely, so "a b/c:d.txt" becomes
	 * "a_bcd.txt".
	 */
	public static String CleanFileName(String _fileName)
	{
		return _fileName.replace('&', '_').replace('*', '_').replace('\\', '_').replace("/", "").replace(":", "").replace('$', '_').replace('?', '_').replace('"', '_').replace(' ', '_');
	}	
	
   	/**
   	 * Reads the default time zone on every call, unlike TimeZ.
   	 */
   	public static Calendar getCalendar()
	{		
		return Calendar.getInstance(TimeZone.getDefault());
	}

    /**
     * Reads a text file and returns its lines as tokens. The lines are joined with "|" and split
     * again on "|", so empty lines vanish and a line that itself holds "|" turns into several
     * tokens. Any failure is swallowed and gives a tokenizer with no tokens.
     */
    public static StringTokenizer ReadFile(String pathAndFile)
    {
        String stringFile = "";
        FileInputStream fstream;
        try
        {
            fstream = new FileInputStream(pathAndFile);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null)
            {
                stringFile += strLine + "|";
            }
            br.close();
            in.close();
            fstream.close();            
            // Drops the separator added after the last line.
            if (stringFile.endsWith("|"))
            {
            	stringFile = stringFile.substring(0, stringFile.length() - 1);
            }            
        }
        catch (Exception e)
        {
        }
        
        return new StringTokenizer(stringFile, "|");
    }		
    
    /**
     * Title-cases the words of val, split on spaces, with runs of spaces collapsing to one. A word
     * keeps its spelling if it is one or two characters long and not the first word, is already
     * all upper case, or has an apostrophe as its second character. Every other word gets an
     * upper-case first letter and a lower-case rest, so "il DUOMO di milano" gives "Il DUOMO di
     * Milano". A value of zero or one character is just upper-cased.
     */
    public static String FirstUpperRestLower(String val)
    {
        String s = "";

        if (val.length() > 1)
        {
            StringTokenizer tok = new StringTokenizer(val, " ");
            boolean firstTok = true;
            while (tok.hasMoreTokens())
            {
                String tmp = tok.nextToken();
                // The first word is exempt from the short-word rule, which is why a leading "il"
                // is capitalised while a later "di" is kept.
                if ((tmp.length() == 2 && !firstTok) || (tmp.length() == 1 && !firstTok) || (tmp.toUpperCase(Locale.getDefault()).equals(tmp)) || (tmp.length() > 1 && tmp.substring(1, 2).equals("'")))
                {
                	s += " " + tmp;
				}
				else
				{
					s += " " + tmp.substring(0, 1).toUpperCase(Locale.getDefault()) + tmp.substring(1).toLowerCase();
				}
				firstTok = false;								
			}
		}
		else
		{
			s = val.toUpperCase(Locale.getDefault());
		}
		
		// Each word was added with a leading space, which trim removes from the first.
		return s.trim();
	}	    

    /**
     * Maps null to "" so callers can concatenate or compare without checking for null.
     */
    public static String NullValue(String val)
    {
       return (val == null) ? "" : val;
    }
    
    /**
     * The Object form uses toString; an argument typed as String still binds to the String
     * overload at compile time.
     */
    public static String NullValue(Object val)
    {
       return (val == null) ? "" : val.toString();
    }
    
    /**
     * Prints st in pieces of at most 1000 characters, each ending just after the last lastChar
     * inside it, so output lines break at a separator where possible. For a 2500-character string
     * whose last comma among the first 1000 characters is at index 899, the first line holds 900
     * characters and the loop goes on from there.
     */
    public static void SystemOutPrintln(String st, String lastChar)
    {
    	String curr;
    	
    	while (st.length() > 0)
    	{
    		curr = st.substring(0, (st.length() > 1000 ? 1000 : st.length()));    	
    		// cut at the last separator, or keep the whole chunk if there is none
    		int cut = curr.lastIndexOf(lastChar);
    		if (cut != -1)
    		{
    			curr = curr.substring(0, cut + 1);
    		}
	        System.out.println(curr);
	        // The remainder starts exactly where the printed piece ended, so nothing is lost or
	        // printed twice.
	        st = st.substring(curr.length());
    	}
    }
    
	/**
	 * Pads Value with spaces up to NumChars. An Align of "l", in either case, pads on the right,
	 * and any other value pads on the left, so "42", 5, "r" gives "   42". A value already that
	 * long or longer comes back unchanged.
	 */
	public String MyJustify(String Value, int NumChars, String Align)
	{
		String result = Value;
		while (result.length() < NumChars)
		{
			if (Align.equalsIgnoreCase("l"))
			{
				result = result + " ";
			}
			else
			{
				result = " " + result;
			}
		}
		
		return result;
	}
	
	public boolean FileExists(String FilePathAndFile)
	{
		File FullD = new File(FilePathAndFile);
		return FullD.exists();
	}
	
	/**
	 * Joins folder and name with "/" whether or not FilePath already ends with one.
	 */
	public boolean FileExists(String FilePath, String FileName)
	{
		return FileExists(FilePath + "/" + FileName);
	}
	
	/**
	 * Accepts any name that contains afn anywhere, case-sensitively, so a ".zip" filter also
	 * matches "a.zip.bak".
	 */
	class DirFilter implements FilenameFilter
	{
		String afn;
		
		DirFilter(String afn)
		{
			this.afn = afn;
		}
		
		@Override
		public boolean accept(File dir, String name)
		{
			// name is a bare entry name from File.list, so getName leaves it as it is.
			String f = new File(name).getName();
			return f.indexOf(afn) != -1;
		}
	}	
	
	/**
	 * Last valid index, which is -1 for an empty array, so the listing loops below run zero times.
	 */
	private int UboundArray(String[] arr)
	{
		return arr.length - 1;
	}
	
	public boolean IsDir(String Dir)
	{
		File Check = new File(Dir);
		return Check.isDirectory();
	}
	
	/**
	 * Sorts the plain files of Directory by modification time: a Sort of "asc", in any case, puts
	 * the oldest first, and anything else puts the newest first.
	 */
	public String GetDataSortedFileList(String Directory, String Sort)
	{
		return OrderList(Directory, GetFileList(Directory), Sort);
	}
	
	public String GetDataSortedFileList(String Directory, String Filter, String Sort)
	{
		return OrderList(Directory, GetFileList(Directory, Filter), Sort);
	}
	
	/**
	 * Lists the non-directory names in Directory that contain Filter, joined with "|". File.list
	 * returns null when Directory is not a readable directory, which gives "", and a
	 * SecurityException also gives "".
	 */
	public String GetFileList(String Directory, String Filter)
	{
		File dir=new File(Directory);
		String[] files = dir.list(new DirFilter(Filter));
		if (files == null)
		{
			return "";
		}
    	try
    	{
    		String Ex = "";
    		String ElencoFiles = "";
    		if (!Directory.endsWith("/"))
    		{
    			Ex = "/"; 
    		}
    		
    		for (int i=0; i <= UboundArray(files); i++) 
    		{
    			// IsDir needs a full path, so a "/" is inserted when Directory lacks a trailing
    			// one.
    			if (!IsDir(Directory + Ex + files[i]))
    			{
    				ElencoFiles += files[i];
    				if (i < UboundArray(files))
    				{
    					ElencoFiles += "|";
    				}
    			}
    		}

    		return ElencoFiles;
    	}
      	catch (SecurityException se)
      	{
      		System.out.println("Errore in GetFileList: " + se.getMessage());
      		return "";
      	}
	}
	
	/**
	 * Returns "" for an empty list and returns Elenco unchanged when it holds more than 3000
	 * names. Otherwise each name is paired with its lastModified time as "name|millis" and the
	 * pairs are bubble-sorted on that time. A file that has vanished reports 0 and so sorts as the
	 * oldest.
	 */
	private String OrderList(String Directory, String Elenco, String Order)
	{
    	String OrderedList = "";
    	String CurFile, CurFile2;
    	Long Tmp, Tmp2;
    	if (!Elenco.equals(""))
    	{
        	Vector<String> VecFile = new Vector<String>();
    		StringTokenizer tok = new StringTokenizer(Elenco, "|");
    		// Caps the quadratic sort, since 3000 names already mean about nine million
    		// comparisons.
    		if (tok.countTokens() <= 3000 /* Troppi files */)
    		{
	    		while(tok.hasMoreTokens())
	    		{
	    			CurFile = tok.nextToken();    			
	    			File fil = new File((!Directory.endsWith("/") && !Directory.endsWith("\\") ? Directory + "/" : Directory) + CurFile);
	    			Tmp = new Long(fil.lastModified());
	    			VecFile.add(CurFile + "|" + Tmp.toString());
	    		}

	    		for(int i = 0; i < VecFile.size(); i++)
	    		{
	    			for (int j = 0; j < (VecFile.size() - 1); j++)
	    			{
	    				CurFile = VecFile.elementAt(j);
	    				CurFile2 = VecFile.elementAt(j + 1);
	    				// The time is read back from after the first "|"; a name cannot contain
	    				// "|" because Elenco was split on it.
	    				Tmp = new Long(CurFile.substring(CurFile.indexOf("|") + 1));
	    				Tmp2 = new Long(CurFile2.substring(CurFile2.indexOf("|") + 1));
	    				// Adjacent pairs out of order are swapped, and n passes over n entries
	    				// leave the vector fully sorted.
	    				if (Order.equalsIgnoreCase("asc"))
	    				{
			    			if (Tmp > Tmp2)
				    		{
				    			CurFile = VecFile.elementAt(j+1); 
				    			VecFile.setElementAt(VecFile.elementAt(j), j + 1);
				    			VecFile.setElementAt(CurFile, j);
				    		}	
	    				}
	    				else
	    				{
			    			if (Tmp < Tmp2)
				    		{
				    			CurFile = VecFile.elementAt(j+1); 
				    			VecFile.setElementAt(VecFile.elementAt(j), j + 1);
				    			VecFile.setElementAt(CurFile, j);
				    		}	
	    				}
	    			}
	    		}
	    		
	    		for(int i = 0; i < VecFile.size(); i++)
	    		{
	    			CurFile = VecFile.elementAt(i);
	    			OrderedList += CurFile.substring(0, CurFile.indexOf("|") + 1) + "|";
				}    		
    		}
    		else
    		{
    			OrderedList = Elenco;
    		}
    	}
    	
    	return OrderedList;		
	}
	
	/**
	 * Same as the filtered GetFileList but with no name filter, so every non-directory entry is
	 * listed.
	 */
	public String GetFileList(String Directory)
	{
		File dir=new File(Directory);
		String[] files = dir.list();
		if (files == null)
		{
			return "";
		}
    	try
    	{
    		String Ex = "";
    		String ElencoFiles = "";
    		if (!Directory.endsWith("/"))
    		{
    			Ex = "/"; 
    		}
    		
    		for (int i=0; i <= UboundArray(files); i++) 
    		{
    			if (!IsDir(Directory + Ex + files[i]))
    			{
    				ElencoFiles += files[i];
    				if (i < UboundArray(files))
    				{
    					ElencoFiles += "|";
    				}
    			}
    		}

    		return ElencoFiles;
    	}
      	catch (SecurityException se)
      	{
      		System.out.println("Errore in GetFileList: " + se.getMessage());
      		return "";
      	}
	}
	
	/**
	 * Counterpart of GetFileList that keeps only subdirectories; RecursiveZip, RecursiveZipSome
	 * and RecursiveDelTree walk the tree with it.
	 */
	public String GetDirList(String Directory)
	{
		File dir=new File(Directory);
		String[] files = dir.list();
		if (files == null)
		{
			return "";
		}
    	try
    	{
    		String Ex = "";
    		String ElencoFiles = "";
    		if (!Directory.endsWith("/"))
    		{
    			Ex = "/"; 
    		}
    		
    		for (int i=0; i <= UboundArray(files); i++) 
    		{
    			if (IsDir(Directory + Ex + files[i]))
    			{
    				ElencoFiles += files[i];
    				if (i < UboundArray(files))
    				{
    					ElencoFiles += "|";
    				}
    			}
    		}

    		return ElencoFiles;
    	}
      	catch (SecurityException se)
      	{
      		System.out.println("Errore in GetFileList: " + se.getMessage());
      		return "";
      	}
	}

	/**
	 * Uses "" as the folder inside the archive.
	 */
	public int ZipSomeFiles(String CartellaFiles, String NomeZip, String CartellaDest, String Filter)
	{
		return ZipSomeFiles(CartellaFiles, NomeZip, CartellaDest, Filter, "");		
	}
	
	//Zippa i soli files con Filter corrispondente
	public int ZipSomeFiles(String CartellaFiles, String NomeZip, String CartellaDest, String Filter, String FolderInZip)
	{
		// Writes NomeZip into CartellaDest, or into CartellaFiles when CartellaDest is empty.
		// Subfolders are packed first through RecursiveZipSome, each followed by its own folder
		// entry, then the top-level files whose names contain Filter; the filter applies at every
		// depth. Returns 1 on success and 0 when a step throws or a subfolder reports failure.
		try 
		{
			String Ex, Ex2, Ex3;
			Ex = Ex2 = Ex3 = "";
	    	// An empty destination means the archive is written beside the files it packs.
	    	if (CartellaDest.equals("") || CartellaDest.equals(null))
	    	{
	    		CartellaDest = CartellaFiles;
	    	}
	    	if (!CartellaFiles.endsWith("/"))
	    	{
	    		Ex = "/";
	    	}
	    	if (!CartellaDest.endsWith("/"))
	    	{
	    		Ex2 = "/";
	    	}
	    	if (!FolderInZip.endsWith("/"))
	    	{
	    		Ex3 = "/";
	    	}
			// Opening the output stream creates or truncates the archive before any listing, which
			// is why the archive can show up in the file list below.
			ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(CartellaDest + Ex2 + NomeZip));
	 
			//Recursive
			String DirList = GetDirList(CartellaFiles);
	        StringTokenizer TokenDir = new StringTokenizer(DirList, "|");
	        String CurDir;
	        int status = 1;
	        // status drops to 0 as soon as one subtree fails, which ends this loop and skips the
	        // top-level files.
	        while(TokenDir.hasMoreTokens() && status == 1)
	        {
	        	CurDir = TokenDir.nextToken();
	            status = RecursiveZipSome(zipOutputStream, 
	            		CartellaFiles + Ex, 
	            		CartellaFiles + Ex,
	            		CurDir, 
	            		FolderInZip + Ex3, Filter);
	            // The folder entry, a name ending in "/", is written after that folder's contents.
	            ZipEntry zipEntry = new ZipEntry(FolderInZip + Ex3 + CurDir + "/");
	            zipOutputStream.putNextEntry(zipEntry); 
	            zipOutputStream.closeEntry();
	        }
			//Recursive
			
	    	String FileList = GetFileList(CartellaFiles, Filter);
	        StringTokenizer Token = new StringTokenizer(FileList, "|");
	        String CurFile;		
	        
	        if (status == 1)
	        {
		        while(Token.hasMoreTokens())
		        {
		        	CurFile = Token.nextToken();
		        	// Skips the archive being written when it lies in the source folder, so it is
		        	// never packed into itself.
		        	if (new File(CartellaFiles + Ex + CurFile).equals(new File(CartellaDest + Ex2 + NomeZip)))
		        	{
		        		continue;
		        	}
		            String strEntry = FolderInZip + Ex3 + CurFile; //Name of file to be covered into .zip
		            ZipEntry zipEntry = new ZipEntry(strEntry);
		            zipOutputStream.putNextEntry(zipEntry); 
		            // Each file is read whole into memory with one read call before it is written
		            // to its entry.
		            byte[] buffer = new byte[(int)(new File(CartellaFiles + Ex + CurFile)).length()];
		            BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFiles + Ex + CurFile));
		            input.read(buffer, 0, buffer.length);         
		            input.close();
		            zipOutputStream.write(buffer);                    
		            zipOutputStream.closeEntry();
		        }
		        // finish writes the zip central directory, without which the archive could not be
		        // listed or opened.
		        zipOutputStream.finish();
		        zipOutputStream.close();
		        return 1;
	        }
		    else
		    {
		    	// Failure path: the stream is closed and the method falls through to return 0.
		    	zipOutputStream.close();
		    }
		} 
	    catch (Exception error) 
	    {
			System.out.println("Error in ZipSomeFiles: " + error.getMessage());
		}
		
		return 0;
	}	
	
	/**
	 * Uses "" as the folder inside the archive.
	 */
	public int ZipFiles(String CartellaFiles, String NomeZip, String CartellaDest)
	{
		return ZipFiles(CartellaFiles, NomeZip, CartellaDest, "");	
	}
	
	//Zippa i soli files di una cartella
	public int ZipFiles(String CartellaFiles, String NomeZip, String CartellaDest, String FolderInZip)
	{
		// Follows the same flow as ZipSomeFiles with no name filter, packing every file at every
		// depth through RecursiveZip. The trailing separators are appended to the arguments
		// themselves rather than kept in separate variables. Returns 1 on success and 0 on
		// failure.
		try 
		{
	    	// The null check comes before equals, so a null destination also falls back to the
	    	// source folder.
	    	if (CartellaDest == null || CartellaDest.equals(""))
	    	{
	    		CartellaDest = CartellaFiles;
	    	}
	    	if (!CartellaFiles.endsWith("/"))
	    	{
	    		CartellaFiles += "/";
	    	}
	    	if (!CartellaDest.endsWith("/"))
	    	{
	    		CartellaDest += "/";
	    	}
	    	if (!FolderInZip.endsWith("/"))
	    	{
	    		FolderInZip += "/";
	    	}
			ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(CartellaDest + NomeZip));
	 
			//Recursive
			String DirList = GetDirList(CartellaFiles);
	        StringTokenizer TokenDir = new StringTokenizer(DirList, "|");
	        String CurDir;
	        int status = 1;
	        while(TokenDir.hasMoreTokens() && status == 1)
	        {
	        	CurDir = TokenDir.nextToken();
	            status = RecursiveZip(zipOutputStream, CartellaFiles, CartellaFiles,
	        		CurDir, FolderInZip);
	            ZipEntry zipEntry = new ZipEntry(FolderInZip + CurDir + "/");
	            zipOutputStream.putNextEntry(zipEntry); 
	            zipOutputStream.closeEntry();
	        }
			//Recursive
			
	    	String FileList = GetFileList(CartellaFiles);
	        StringTokenizer Token = new StringTokenizer(FileList, "|");
	        String CurFile;		
	        
	        if (status == 1)
	        {
		        while(Token.hasMoreTokens())
		        {
		        	CurFile = Token.nextToken();
		        	// Keeps the archive out of its own contents when source and destination are
		        	// the same folder.
		        	if (new File(CartellaFiles + CurFile).equals(new File(CartellaDest + NomeZip)))
		        	{
		        		continue;
		        	}
		            ZipEntry zipEntry = new ZipEntry(FolderInZip + CurFile);
		            zipOutputStream.putNextEntry(zipEntry); 
		            byte[] buffer = new byte[(int)(new File(CartellaFiles + CurFile)).length()];
		            // 8192 is only this stream's internal buffer; the data still arrives through
		            // one read into an array sized to the file.
		            BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFiles + CurFile),8192);
		            input.read(buffer, 0, buffer.length);         
		            input.close();
		            zipOutputStream.write(buffer);                    
		            zipOutputStream.closeEntry();
		        }
		        zipOutputStream.finish();
		        zipOutputStream.close();
		        return 1;
	        }
		    else
		    {
		    	zipOutputStream.close();
		    }
		} 
	    catch (Exception error) 
	    {
			System.out.println("Error in ZipFiles: " + error.getMessage());
		}
		
		return 0;
	}
	
	//Zippa un solo file
	public int ZipFile(String CartellaFile, String FileToZip, String NomeZip, String CartellaDest)
	{
		// Packs one file with "" as the folder inside the archive.
		return ZipFile(CartellaFile, FileToZip, NomeZip, CartellaDest, "");	
	}
	
	/**
	 * Writes an archive holding only CartellaFile/FileToZip, stored under FolderInZip; the
	 * destination defaults to the source folder when it is empty. Returns 1 on success and 0 if
	 * anything throws.
	 */
	public int ZipFile(String CartellaFile, String FileToZip, String NomeZip, String CartellaDest, String FolderInZip)
	{
		try 
		{
			String Ex,Ex2,Ex3;
			Ex = Ex2 = Ex3 = "";
	    	if (!CartellaFile.endsWith("/"))
	    	{
	    		Ex = "/";
	    	}
	    	if (CartellaDest.equals("") || CartellaDest.equals(null))
	    	{
	    		CartellaDest = CartellaFile;
	    	}
	    	if (!CartellaDest.endsWith("/"))
	    	{
	    		Ex2 = "/";
	    	}
	    	if (!FolderInZip.endsWith("/"))
	    	{
	    		Ex3 = "/";
	    	}
			ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(CartellaDest + Ex2 + NomeZip));
	
			// The entry name is FolderInZip plus the bare file name and never includes the source
			// folder.
			String strEntry = FolderInZip + Ex3 + FileToZip; //Name of file to be covered into .zip
	        ZipEntry zipEntry = new ZipEntry(strEntry);
	        zipOutputStream.putNextEntry(zipEntry); 
	        File file = new File(CartellaFile + Ex + FileToZip);
	        byte [] buffer = new byte[(int)file.length()];
	        BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFile + Ex + FileToZip));
	        input.read(buffer, 0, buffer.length);         
	        input.close();
	        zipOutputStream.write(buffer);                    
	        zipOutputStream.closeEntry();
	        zipOutputStream.finish();
	        zipOutputStream.close();
	        return 1;
		} 
	    catch (Exception error) 
	    {
			System.out.println("Errore in ZipFile: " + error.getMessage());
		}
		
		return 0;
	}	
	
	/**
	 * Returns entry names without their folder part.
	 */
	public String GetZipFileList(String PathAndZipFile)
	{
		return GetZipFileList(PathAndZipFile, false);
	}
	
	/**
	 * Walks the archive's entries and returns their names, each followed by "|", without
	 * duplicates. With FullPath false only the part after the last "/" is kept, so "x/a.txt" and
	 * "y/a.txt" give "a.txt|" just once. A missing or unreadable archive gives "".
	 */
	public String GetZipFileList(String PathAndZipFile, boolean FullPath)
	{
		String ElencoFiles = "";
		try 
		{
			FileInputStream FileInput = new FileInputStream(PathAndZipFile);
			ZipInputStream ZipInput = new ZipInputStream(FileInput);
			ZipEntry Entry;
			String FileName;
			while (true) 
			{
				Entry = ZipInput.getNextEntry();
				if (Entry == null) 
				{
					break;
				}
				FileName = Entry.getName();
		    	if (FullPath)
		    	{
		    		// Prefixing "|" to the list lets every stored name be matched as "|name|", so
		    		// "a.txt" is not mistaken for a match inside "ba.txt|".
		    		if (("|" + ElencoFiles).indexOf("|" + FileName + "|") == -1)
		    		{
		    			ElencoFiles += FileName + "|";
		    		}
		    	}
		    	else
		    	{
		    		if (("|" + ElencoFiles).indexOf("|" + FileName.substring(FileName.lastIndexOf("/") + 1) + "|") == -1)
		    		{
		    			ElencoFiles += FileName.substring(FileName.lastIndexOf("/") + 1) + "|";
		    		}
		    	}
			}
			
			ZipInput.close();
			FileInput.close();
			return ElencoFiles;
		}
		catch (Exception Ex)
		{
			System.out.println("Errore in GetZipDirList: " + Ex.getMessage());
			return "";
		}
	}
	
	/**
	 * Collects the parent folder path of each file entry, once each, followed by "|", so
	 * "a/b/c.txt" gives "a/b|". Folder entries and names with neither "/" nor "\" are skipped, and
	 * errors give "".
	 */
	public String GetZipDirList(String PathAndZipFile)
	{
		String ElencoFiles = "";
		try 
		{
			FileInputStream FileInput = new FileInputStream(PathAndZipFile);
			ZipInputStream ZipInput = new ZipInputStream(FileInput);
			ZipEntry Entry;
			String FileName;
			while (true) 
			{
				Entry = ZipInput.getNextEntry();
				if (Entry == null) 
				{
					break;
				}
				FileName = Entry.getName();
		    	// && binds tighter than ||, so the test reads as "no separator at all" or "folder
		    	// entry".
		    	if (FileName.indexOf("/") == -1 && FileName.indexOf("\\") == -1 || Entry.isDirectory())
		    	{
		    		continue;
		    	}
		    	if (("|" + ElencoFiles).indexOf("|" + FileName.substring(0, FileName.lastIndexOf("/")) + "|") == -1)
		    	{
		    		ElencoFiles += FileName.substring(0, FileName.lastIndexOf("/")) + "|";
		    	}
			}
			
			ZipInput.close();
			FileInput.close();
			return ElencoFiles;
		}
		catch (Exception Ex)
		{
			System.out.println("Errore in GetZipDirList: " + Ex.getMessage());
			return "";
		}
	}
	
	/**
	 * Adds CartellaFiles + CurrentNode to the archive depth first: each subfolder is recursed into
	 * and then given its folder entry, and after that the node's own files are written. BasePath
	 * stays fixed while CartellaFiles grows, so CartellaFiles minus BasePath is the path inside
	 * the archive. With BasePath "/sd/", CartellaFiles "/sd/docs/", CurrentNode "img" and
	 * FolderZip "z/", the file p.png becomes "z/docs/img/p.png". Returns 1 on success and 0 if
	 * anything throws.
	 */
	private int RecursiveZip(ZipOutputStream zipOutputStream, String BasePath, String CartellaFiles, String CurrentNode, String FolderZip)
	{
	    try 
	    {
	    	int status = 1;
	    	String Ex = "";
	    	if (!CurrentNode.endsWith("/"))
	    	{
	    		Ex = "/";
	    	}
			String DirList = GetDirList(CartellaFiles + CurrentNode);
	        StringTokenizer TokenDir = new StringTokenizer(DirList, "|");
	        String CurDir;
	        while(TokenDir.hasMoreTokens() && status == 1)
	        {
	        	CurDir = TokenDir.nextToken();
	            // The child gets this node's full path as its CartellaFiles, which is how the
	            // relative part grows by one level per call.
	            status = RecursiveZip(zipOutputStream, BasePath, CartellaFiles + CurrentNode + Ex,
	            		CurDir, FolderZip);
	            ZipEntry zipEntry = new ZipEntry(FolderZip + CartellaFiles.substring(BasePath.length()) + CurrentNode + Ex + CurDir + "/");
	            zipOutputStream.putNextEntry(zipEntry); 
	            zipOutputStream.closeEntry();
	        }
	        
	        // A failed subtree stops both the remaining folders and this node's files, and the 0
	        // travels back up to ZipFiles.
	        if (status == 1)
	        {
	        	String FileList = GetFileList(CartellaFiles + CurrentNode);
	            StringTokenizer Token = new StringTokenizer(FileList, "|");
	            String CurFile;
		        while(Token.hasMoreTokens())
		        {
		        	CurFile = Token.nextToken();

		            ZipEntry zipEntry = new ZipEntry(FolderZip + CartellaFiles.substring(BasePath.length()) + CurrentNode + Ex + CurFile);
		            zipOutputStream.putNextEntry(zipEntry); 
		            byte [] buffer = new byte[(int)(new File(CartellaFiles + CurrentNode + Ex + CurFile)).length()];
		            BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFiles + CurrentNode + Ex + CurFile));
		            input.read(buffer, 0, buffer.length);         
		            input.close();
		            zipOutputStream.write(buffer);                    
		            zipOutputStream.closeEntry();
		        }
	        }

	        return status;
	    } 
	    catch (Exception error) 
	    {
			System.out.println("Error in ZipFiles (RecursiveZip): " + error.getMessage());
		}
		
		return 0;
	}	

	/**
	 * Same walk as RecursiveZip, except that files at each level are listed with GetFileList(...,
	 * Filter), so only names containing Filter are packed; every folder is still visited and given
	 * an entry.
	 */
	private int RecursiveZipSome(ZipOutputStream zipOutputStream, String BasePath, String CartellaFiles, String CurrentNode, String FolderZip, String Filter)
	{
	    try 
	    {
	    	int status = 1;
	    	String Ex = "";
	    	if (!CurrentNode.endsWith("/"))
	    	{
	    		Ex = "/";
	    	}
			String DirList = GetDirList(CartellaFiles + CurrentNode);
	        StringTokenizer TokenDir = new StringTokenizer(DirList, "|");
	        String CurDir;
	        while(TokenDir.hasMoreTokens() && status == 1)
	        {
	        	CurDir = TokenDir.nextToken();
	            status = RecursiveZipSome(zipOutputStream, BasePath, CartellaFiles + CurrentNode + Ex,
	            		CurDir, FolderZip, Filter);
	            ZipEntry zipEntry = new ZipEntry(FolderZip + CartellaFiles.substring(BasePath.length()) + CurrentNode + Ex + CurDir + "/");
	            zipOutputStream.putNextEntry(zipEntry); 
	            zipOutputStream.closeEntry();
	        }
	        
	        if (status == 1)
	        {
	        	String FileList = GetFileList(CartellaFiles + CurrentNode, Filter);
	            StringTokenizer Token = new StringTokenizer(FileList, "|");
	            String CurFile;
		        while(Token.hasMoreTokens())
		        {
		        	CurFile = Token.nextToken();

		            ZipEntry zipEntry = new ZipEntry(FolderZip + CartellaFiles.substring(BasePath.length()) + CurrentNode + Ex + CurFile);
		            zipOutputStream.putNextEntry(zipEntry); 
		            byte [] buffer = new byte[(int)(new File(CartellaFiles + CurrentNode + Ex + CurFile)).length()];
		            BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFiles + CurrentNode + Ex + CurFile));
		            input.read(buffer, 0, buffer.length);         
		            input.close();
		            zipOutputStream.write(buffer);                    
		            zipOutputStream.closeEntry();
		        }
	        }

	        return status;
	    } 
	    catch (Exception error) 
	    {
			System.out.println("Errore in ZipSomeFiles (RecursiveZipSome): " + error.getMessage());
		}
		
		return 0;
	}	

	
	//Dezippa i files da cartella Zip
    public int UnZipFiles(String CartellaZips, String CartellaDestFiles) 
    {
    	// Extracts every file in CartellaZips whose name contains ".zip" into CartellaDestFiles,
    	// one archive after another, after turning backslashes in both folders into "/". Entries
    	// that resolve outside the destination are skipped, and so are folder entries ending in
    	// "/"; folders are made only when a file needs them. Returns 1 once all archives are done,
    	// or 0 on the first missing file, I/O error or null pointer.
    	try 
    	{
    		CartellaZips = CartellaZips.replace('\\', '/');
    		CartellaDestFiles = CartellaDestFiles.replace('\\', '/');
    		// destBase keeps the original destination for the containment check even after
    		// CartellaDestFiles is reassigned below.
    		String destBase = CartellaDestFiles;
    		FileInputStream FileInput = null;
    		FileOutputStream FileOutput = null;
    		String Ent;
    		String Ex = "";
    		if (!CartellaZips.endsWith("/"))
    		{
    			Ex = "/";    			
    		}
    		
    		// The filter is a substring match, so any name containing ".zip" is opened as an
    		// archive.
    		String ElencoZips = GetFileList(CartellaZips, ".zip");
	        StringTokenizer TokZip = new StringTokenizer(ElencoZips, "|");
	        String CurZipFile;
	        while(TokZip.hasMoreTokens())
	        {
	        	CurZipFile = TokZip.nextToken();
	        	
	        	FileInput = new FileInputStream(CartellaZips + Ex + CurZipFile);
				System.out.println("Unzipping: " + CartellaZips + Ex + CurZipFile);
				ZipInputStream ZipInput = new ZipInputStream(FileInput);
				ZipEntry Entry;
				String FileName;
				while (true) 
				{
					Entry = ZipInput.getNextEntry();
					if (Entry == null) 
					{
						break;
					}
					FileName = Entry.getName();
					String Ex2 = "";
					// A separator is added only when the folder does not end with "/" and the name
					// does not start with one, so "out" and "a.txt" give "out/a.txt".
					if (!CartellaDestFiles.endsWith("/") && !FileName.startsWith("/"))
					{
						Ex2 = "/";
					}
					// isInsideFolder resolves ".." and links, so an entry such as "../x" that
					// would land beside the destination is passed over.
					if (!isInsideFolder(destBase, CartellaDestFiles + Ex2 + FileName))
					{
						continue;
					}
			        		
			    	if (!FileName.endsWith("/"))
			    	{
			    		try 
			    		{
	    					// A root destination with an absolute entry name would give "//name";
	    					// clearing the destination leaves the entry's own absolute path.
	    					if (CartellaDestFiles.equals("/") && FileName.startsWith("/"))
	    					{
	    						CartellaDestFiles = Ex2 = "";
	    					}
	    					// FileOutputStream throws FileNotFoundException when the file cannot
	    					// be created, for example when its parent folder is missing; the
	    					// handler builds the folders and opens again.
	    					FileOutput = new FileOutputStream(CartellaDestFiles + Ex2 + FileName);
						} 
			    		catch (FileNotFoundException e) 
						{
			    			//La directory è da creare
	    					buildDirectory(CartellaDestFiles + Ex2 + FileName.substring(0, Math.max(0, FileName.lastIndexOf("/"))));
	    					// The parent is the entry name up to its last "/", or nothing when it
	    					// has none; a second failure to open propagates to the outer handlers
	    					// and returns 0.
	    					if (!FileName.endsWith("/"))
	    	    			{
	    						FileOutput = new FileOutputStream(CartellaDestFiles + Ex2 + FileName);
	    	    			}
						}
			    		
						// Each entry is copied in DATA_BLOCK_SIZE pieces. ZipInputStream.read
						// returns -1 at the end of the current entry, not of the archive, so the
						// next getNextEntry goes on with the following entry.
						BufferedOutputStream TargetStream = new BufferedOutputStream(FileOutput, DATA_BLOCK_SIZE);
						byte[] data = new byte[DATA_BLOCK_SIZE];
						int byteCount;
						Ent = Entry.getName();
						if (!Ent.endsWith("/")) 
						{ 
							while ((byteCount = ZipInput.read(data, 0, DATA_BLOCK_SIZE)) != -1) 
							{
								TargetStream.write(data, 0, byteCount);
							}
							TargetStream.flush();
						}
						// Closing the buffered stream also closes FileOutput underneath it.
						TargetStream.close();
			        }
			    }
					
	        	// Each archive's stream is closed before the next archive is opened.
	        	ZipInput.close();
	        }
	        
	        return 1;

    	} 
    	catch (NullPointerException e) 
    	{
    		System.out.println("Error in UnZipFiles NullPointerException: " + e.getMessage());
    		return 0;
    	}
    	catch (FileNotFoundException e)
    	{
    		System.out.println("Error in UnZipFiles FileNotFoundException: " + e.getMessage());
    		return 0;
    	}
    	catch (IOException error)
    	{
    		System.out.println("Error in UnZipFiles IOException: " + error.getMessage());
    		return 0;
    	}
    }
    
  //Dezippa files da un solo file zip
    public int UnZipFile(String CartellaZip, String NomeZip, String CartellaDestFiles) 
    {
    	// Extracts every entry of one archive into CartellaDestFiles by the same rules as
    	// UnZipFiles. Paths are joined with a single "/", entries resolving outside the
    	// destination are skipped, folder entries are skipped, and parent folders are built when
    	// opening a file fails. Returns 1 on success and 0 on any exception.
    	try 
    	{
    		String Ex = "";
    		String zipDir = CartellaZip.replace('\\', '/');
    		String destDir = CartellaDestFiles.replace('\\', '/');
    		if (!zipDir.endsWith("/"))
    		{
    			Ex = "/";
    		}
			FileInputStream FileInput = new FileInputStream(zipDir + Ex + NomeZip);
			ZipInputStream ZipInput = new ZipInputStream(FileInput);
			ZipEntry Entry;
			String FileName;
			FileOutputStream FileOutput = null;
			while (true) 
			{
				Entry = ZipInput.getNextEntry();
				if (Entry == null) 
				{
					break;
				}
				
				FileName = Entry.getName();
				// Ex held the separator for the zip folder and is now reused for the one between
				// destination and entry name, recomputed for every entry.
				if (destDir.equals("/"))
				{
					Ex = "";
				}
				else
				{				
					Ex = "";
					if (!destDir.endsWith("/") && !FileName.startsWith("/"))
					{
						Ex = "/";
					}
				}
				// The containment base is the caller's folder with backslashes turned into "/",
				// and it stays fixed even after destDir is cleared below.
				if (!isInsideFolder(CartellaDestFiles.replace('\\', '/'), destDir + Ex + FileName))
				{
					continue;
				}
			    	if (!FileName.endsWith("/"))
			    	{
		    			try 
			    		{
	    					// Releases the previous entry's output stream before opening the next;
	    					// the last one is closed after the loop.
	    					if (FileOutput != null)
			    			{
	    						FileOutput.close();
	    						FileOutput = null;
			    			}

	    					if (destDir.equals("/") && FileName.startsWith("/"))
	    					{
	    						Ex = destDir = "";
	    					}
		    				FileOutput = new FileOutputStream(destDir + Ex + FileName);
						} 
		    			catch (FileNotFoundException e) 
						{
			    			//La directory è da creare
	    					buildDirectory(destDir + Ex + FileName.substring(0, Math.max(0, FileName.lastIndexOf("/"))));
	    					if (!FileName.endsWith("/"))
	    	    			{
	    						FileOutput = new FileOutputStream(destDir + Ex + FileName);
	    	    			}
						}
						BufferedOutputStream TargetStream = new BufferedOutputStream(FileOutput, DATA_BLOCK_SIZE);
						byte[] data = new byte[DATA_BLOCK_SIZE];
						int byteCount;
						String Ent = Entry.getName();
						if (!Ent.endsWith("/")) 
						{ 
							while ((byteCount = ZipInput.read(data, 0, DATA_BLOCK_SIZE)) != -1) 
							{
								TargetStream.write(data, 0, byteCount);
							}
							TargetStream.flush();
						}
						TargetStream.close();
				    }
            }
			
			ZipInput.close();
			if (FileOutput != null)
			{
				FileOutput.close();
			}
			FileInput.close();
	        return 1;
    	} 
    	catch (Exception Ex)
    	{
    		System.out.println("Errore in UnZipFile: " + Ex.getMessage());
    		return 0;
    	}
    }
    
  //Dezippa SOLO certi files da un solo file zip
    public int UnZipFile(String CartellaZip, String NomeZip, String CartellaDestFiles, String FilterExFiles) 
    {
    	// Extracts only the entries whose full name contains FilterExFiles, compared in lower
    	// case, so ".TXT" matches "notes.txt" and text in a folder name also matches. Otherwise it
    	// works like the three-argument UnZipFile.
    	try 
    	{
    		String Ex = "";
    		String zipDir = CartellaZip.replace('\\', '/');
    		String destDir = CartellaDestFiles.replace('\\', '/');
    		if (!zipDir.endsWith("/"))
    		{
    			Ex = "/";
    		}
			FileInputStream FileInput = new FileInputStream(zipDir + Ex + NomeZip);
			ZipInputStream ZipInput = new ZipInputStream(FileInput);
			ZipEntry Entry;
			String FileName;
			FileOutputStream FileOutput = null;
			while (true) 
			{
				Entry = ZipInput.getNextEntry();
				if (Entry == null) 
				{
					break;
				}
				
				FileName = Entry.getName();
				// The double negative reads "the filter text occurs in the name".
				if (!(FileName.toLowerCase().indexOf(FilterExFiles.toLowerCase()) == -1))
				{
					if (destDir.equals("/"))
					{
						Ex = "";
					}
					else
					{				
						Ex = "";
						if (!destDir.endsWith("/") && !FileName.startsWith("/"))
						{
							Ex = "/";
						}
					}
					if (!isInsideFolder(CartellaDestFiles.replace('\\', '/'), destDir + Ex + FileName))
					{
						continue;
					}
				    if (!FileName.endsWith("/"))
				    {
			    			try 
				    		{
		    					if (FileOutput != null)
				    			{
		    						FileOutput.close();
		    						FileOutput = null;
				    			}
			
		    					if (destDir.equals("/") && FileName.startsWith("/"))
		    					{
		    						Ex = destDir = "";
		    					}
			    				FileOutput = new FileOutputStream(destDir + Ex + FileName);
							} 
			    			catch (FileNotFoundException e) 
							{
				    			//La directory è da creare
		    					buildDirectory(destDir + Ex + FileName.substring(0, Math.max(0, FileName.lastIndexOf("/"))));
		    					if (!FileName.endsWith("/"))
		    	    			{
		    						FileOutput = new FileOutputStream(destDir + Ex + FileName);
		    	    			}
							}
							BufferedOutputStream TargetStream = new BufferedOutputStream(FileOutput, DATA_BLOCK_SIZE);
							byte[] data = new byte[DATA_BLOCK_SIZE];
							int byteCount;
							String Ent = Entry.getName();
							if (!Ent.endsWith("/")) 
							{ 
								while ((byteCount = ZipInput.read(data, 0, DATA_BLOCK_SIZE)) != -1) 
								{
									TargetStream.write(data, 0, byteCount);
								}
								TargetStream.flush();
							}
							TargetStream.close();
					    }
				}
            }
			
			ZipInput.close();
			if (FileOutput != null)
			{
				FileOutput.close();
			}
			FileInput.close();
	        return 1;
    	} 
    	catch (Exception Ex)
    	{
    		System.out.println("Errore in UnZipFile: " + Ex.getMessage());
    		return 0;
    	}
    }
    
    /**
     * Resolves both paths with getCanonicalPath, which removes "." and ".." and follows symbolic
     * links, then checks that the target lies beneath the folder. An empty folder stands for the
     * working folder. Appending the separator keeps "/sd/outside/x" from passing for the folder
     * "/sd/out". With folder "/sd/out", the entry "../x" resolves to "/sd/x" and fails.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException
    {
    	String base = new File(folder.length() == 0 ? "." : folder).getCanonicalPath();
    	String target = new File(path).getCanonicalPath();
    	if (!base.endsWith(File.separator))
    	{
    		base += File.separator;
    	}
    	return target.startsWith(base);
    }

    /**
     * Returns 0 only when buildDirectory throws. A relative path is built from the working folder.
     */
    public int MakeDirectory(String FullPath)
    {
    	int ret = 0;
    	try
    	{
    		buildDirectory(FullPath);
    		ret = 1;
    	}
    	catch (IOException Ex)
    	{
    		System.out.println("Error in MakeDirectory: " + Ex.getMessage());
    	}
    	
    	return ret;
    }

    /**
    * buildDirectory is a helper method that makes sure that all of the
    * required directories for a particular item within the zip file are
    * built.  This method looks at the zip entry and from that figures
    * the directory structure.
    * @param entryName - Name of the current entry in the zip file
    * @exception IOException
    */
    protected void buildDirectory(String entryName) throws IOException 
    {
    	// create a string tokenizer to pick apart the path to the current 
    	// entry within the zip file.
    	StringTokenizer st = new StringTokenizer(entryName, "/");
    	int levels = st.countTokens();
    	// A leading "/" is kept, so "sd/a/b" gives "sd/a/b/" and "/sd/a/b" gives "/sd/a/b/".
    	// StringTokenizer drops the empty tokens from "//". A folder that already exists raises no
    	// error.
    	StringBuffer directory = new StringBuffer();

    	// start from the root directory only for an absolute path.
    	if (entryName.startsWith("/"))
    	{
    		directory.append("/");
    	}

    	// build the directory structure based upon the number of tokens
    	for(int i = 0 ; i < levels ; i++) 
    	{
    		directory.append(st.nextToken() + "/");
    	}

    	// check if the directory structure exists and if not then make it.
    	File newDir = new File(directory.toString());
    	newDir.mkdirs();
    }    

    //Sposta i files da una dir sorgente a una destinazione
	public int MoveFiles(String SourceDir, String TargetDir)
	{
		// Renames each plain file at the top of SourceDir into TargetDir, leaving subfolders where
		// they are; 1 is returned whenever no exception is thrown.
		try 
		{	
	    	String FileList = GetFileList(SourceDir);
	        StringTokenizer Token = new StringTokenizer(FileList, "|");
	        String CurFile;
	        String Ex, Ex2;
	        Ex = "";
	        Ex2 = "";
	        if (!SourceDir.endsWith("/"))
	        {
	        	Ex = "/"; 
	        }
	        if (!TargetDir.endsWith("/"))
	        {
	        	Ex2 = "/";
	        }

	        while(Token.hasMoreTokens())
	        {
	        	CurFile = Token.nextToken();
	        	File Move = new File(SourceDir + Ex + CurFile);
	        	Move.renameTo(new File(TargetDir + Ex2 + CurFile));
	        }
	        
	        return 1;
        }
		catch (Exception ex)
		{
			System.out.println("Errore in MoveFiles: " + ex.getMessage());
			return 0;
		}
	}
	
    /**
     * Copies and then deletes: the source is removed only after CopyFile returned true, so a
     * failed copy leaves it in place, and the result is false if either step fails.
     */
    public boolean MoveFile(String SourceDirAndFile, String TargetDirAndFile)
    {
    	boolean ret = CopyFile(SourceDirAndFile,TargetDirAndFile);
    	if (ret)
    	{
    		ret = DeleteFile(SourceDirAndFile);
    	}
    	
    	return ret;
    }	
	
    /**
     * Deletes each plain file in Path whose name contains Filter. It stops at the first file that
     * cannot be deleted and returns 0; 1 means every listed file is gone.
     */
    public int DeleteFiles(String Path, String Filter)
    {
        String FileList = GetFileList(Path,Filter);
        String Ex = "";
        if (!Path.endsWith("/") && !Path.endsWith("\\")) 
        {
        	Ex = "/";
        }
        StringTokenizer Token = new StringTokenizer(FileList, "|");
        String CurFile;
        boolean keepGoing = true;
        int ret = 1;
        while(Token.hasMoreTokens() && keepGoing)
        {
        	CurFile = Token.nextToken();
        	keepGoing = DeleteFile(Path + Ex + CurFile);
        	if (!keepGoing)
        	{
        		ret = 0;
        	}
        }

        return ret;
    }	
    
    /**
     * A file that is already missing counts as deleted and gives true. Otherwise the result is
     * that of File.delete, which also removes an empty directory, and an exception is printed and
     * gives false.
     */
    public static boolean DeleteFile(String PathAndFile)
    {
        boolean ret = false;
        try
        {
        	MyLog.d("Cancello file: " + PathAndFile);
            File file = new File(PathAndFile);
            if (file.exists())
            {
            	ret = file.delete();
            }
            else
            {
            	ret = true;		//File già cancellato
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return ret;
    }
    

    // cancella una directory con contenuto all'interno
    public static boolean DeleteRecursive(String pathToFileOrDirectory)
    {
        // Wraps the path in a File and deletes it, with everything under it when it is a folder.
        return DeleteRecursive(new File(pathToFileOrDirectory));
    }

    /**
     * Deletes depth first: children go before their directory, the first failure stops the walk,
     * and the directory itself is deleted only if all its children were. For a plain file the
     * result is that file's delete.
     */
    public static boolean DeleteRecursive(File fileOrDirectory)
    {
        boolean ret = true;

        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                ret = DeleteRecursive(child);

                if (!ret)
                {
                    break;
                }
            }
        }
        else // file
        {
            ret = true;
        }

        if (ret)
        {
            ret = fileOrDirectory.delete();
        }

        return ret;
    }
    
	/**
	 * Empties StartPath without removing it. Each subfolder is emptied recursively and then
	 * removed with DeleteFile, which works because it is empty by then, and the plain files go
	 * afterwards. Returns false at the first item that cannot be deleted.
	 */
	private boolean RecursiveDelTree(String StartPath)
	{
		String Ex = "";
		if (StartPath.endsWith("/"))
		{
			Ex = "";
		}
		else
		{
			Ex = "/";
		}

        String DirList = GetDirList(StartPath);
        StringTokenizer TokenDir = new StringTokenizer(DirList, "|");
        String CurDir;
        boolean keepGoing = true;
        while(TokenDir.hasMoreTokens() && keepGoing)
        {
        	CurDir = TokenDir.nextToken();
        	
        	keepGoing = RecursiveDelTree(StartPath + Ex + CurDir);
        	if (keepGoing)
        	{
        		keepGoing = DeleteFile(StartPath + Ex + CurDir);
        	}
        }
        
        // The file list is read after the subfolders are gone, and it only ever holds plain files.
        String FileList = GetFileList(StartPath);
        StringTokenizer Token = new StringTokenizer(FileList, "|");
        String CurFile;		
        
        if (keepGoing)
        {
	        while(Token.hasMoreTokens() && keepGoing)
	        {
	        	CurFile = Token.nextToken();
	        	
	        	keepGoing = DeleteFile(StartPath + Ex + CurFile);
	        }
        }
        
        return keepGoing;
	}

	public boolean DeleteTree(String StartPath)
	{
		return DeleteTree(StartPath, false);    		
	}

	/**
	 * With RemoveFolder, the now empty StartPath is deleted too, but only if emptying it
	 * succeeded.
	 */
	public boolean DeleteTree(String StartPath, boolean RemoveFolder)
	{
	    boolean ret = RecursiveDelTree(StartPath);
	    if (ret && RemoveFolder)
	    {
	    	ret = DeleteFile(StartPath);
	    }
	    
	    return ret;
	}
	
	//pubblica
    public static String cambiaApici(String aps)
    {
		// Doubles every single quote, the escaping that SQL string literals use, so "l'auto"
		// becomes "l''auto"; a string without a quote is returned as the same object.
		int i0, lunga0;
		String serv, z0;
		if (aps.indexOf("'") != -1)
		{
			serv = "";
			lunga0 = aps.length();
			for (i0 = 0; i0 < lunga0; i0++)
			{
				z0 = aps.substring (i0, i0 + 1);
				if (z0.equals("'"))
				{
					serv += "''"; 
				}
				else
				{
					serv += z0;
				}
			}
			return serv;
		}
		else
		{
			return aps;
		}
    }    
    
    /**
     * Replaces every non-overlapping occurrence of searchFor in searchInto, scanning left to
     * right. The first loop only counts matches so the StringBuffer can be sized exactly:
     * replace("ab", "X", "abcab") counts 2, sizes the buffer at 5 + (1 - 2) * 2 = 3, and yields
     * "XcX".
     */
    public static String replace (String searchFor, String replaceWith, String searchInto)
    {
        int count = 0;

	    for (int i=0;
	        (i=searchInto.indexOf (searchFor, i)) != -1;
	        count++, i+=searchFor.length ());

	    StringBuffer sb = new StringBuffer (searchInto.length () +
	        (replaceWith.length ()-searchFor.length ())*count);

	    int i = 0, j;
	    // After each match the scan resumes just past it, so replacing "aa" in "aaa" makes one
	    // replacement and keeps the trailing "a".
	    for (; (j=searchInto.indexOf (searchFor, i)) != -1; i=j+searchFor.length ())
	        sb.append (searchInto.substring (i,j)).append (replaceWith);
	    // Appends the tail after the last match, or the whole string when there was none.
	    sb.append (searchInto.substring (i, searchInto.length ()));

	    return sb.toString ();
    }      
    
    //Dato parziale tipo "foto_" e terminazione tipo ".png" della foto cercata, cerca tutti i files, 
    //e restituisce quella trovata col primo match iniziale e finale
    public String GetFileName(String PathSearchFor, String StartsWith, String EndsWith, String IfNotFound)
    {
    	// Lists the plain files containing EndsWith, then returns the first one that starts with
    	// StartsWith and ends with EndsWith, ignoring case, and is longer than each. IfNotFound
    	// comes back when no file qualifies. File.list guarantees no order, so when several files
    	// match, which one wins is not fixed.
    	String ElencoFiles = GetFileList(PathSearchFor, EndsWith);
    	StringTokenizer Token = new StringTokenizer(ElencoFiles, "|");
    	String CurrentFile;
    	String MatchFile = "";
    	while(Token.hasMoreTokens())
    	{
    		CurrentFile = Token.nextToken();
    		// The length check keeps substring in range and rules out a name that is only the
    		// prefix or only the suffix.
    		if (CurrentFile.length() > EndsWith.length() && CurrentFile.length() > StartsWith.length())
    		{
    			if (CurrentFile.substring(0, StartsWith.length()).equalsIgnoreCase(StartsWith) &&
    					CurrentFile.substring(CurrentFile.length() - EndsWith.length()).equalsIgnoreCase(EndsWith))
    			{
    				MatchFile = CurrentFile;
    				break;
    			}
    		}
    	}
    	if (MatchFile.equals(""))
    	{
    		MatchFile = IfNotFound;
    	}
    	
    	return MatchFile;
    }
    
    public String GetFileNameAndPath(String PathSearchFor, String StartsWith, String EndsWith, String IfNotFound)
    {
    	// Works like GetFileName but scans every plain file, and returns the match joined to
    	// PathSearchFor with one "/"; the IfNotFound fallback is joined the same way.
    	String ElencoFiles = GetFileList(PathSearchFor);
    	StringTokenizer Token = new StringTokenizer(ElencoFiles, "|");
    	String CurrentFile;
    	String MatchFile = "";
    	String Ex = "";
    	if (!PathSearchFor.endsWith("/"))
    	{
    		 Ex = "/";
    	}
    	
    	while(Token.hasMoreTokens())
    	{
    		CurrentFile = Token.nextToken();
    		if (CurrentFile.length() > EndsWith.length() && CurrentFile.length() > StartsWith.length())
    		{
    			if (CurrentFile.substring(0, StartsWith.length()).equalsIgnoreCase(StartsWith) &&
    					CurrentFile.substring(CurrentFile.length() - EndsWith.length()).equalsIgnoreCase(EndsWith))
    			{
    				MatchFile = PathSearchFor + Ex + CurrentFile;
    				break;
    			}
    		}
    	}
    	if (MatchFile.equals(""))
    	{
    		MatchFile = PathSearchFor + Ex + IfNotFound;
    	}
    	
    	return MatchFile;    	
    }    

    /**
     * Reads the whole source into memory and writes it to the target, which FileOutputStream
     * creates or truncates. Returns true on success; any exception, such as a missing source or
     * target folder, is printed and gives false.
     */
    public static boolean CopyFile(String SourceDirAndFile, String TargetDirAndFile)
    {
    	boolean ret = false;
        try 
        {
            File file = new File(SourceDirAndFile);
            byte [] buffer = new byte[(int)file.length()];
            BufferedInputStream input = new BufferedInputStream(new FileInputStream(SourceDirAndFile));
            input.read(buffer, 0, buffer.length);         
            input.close();            
            BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(TargetDirAndFile));
            output.write(buffer, 0, buffer.length);                    
            output.flush();
            output.close();
            ret = true;
        }
        catch (Exception e)
        {
            System.out.println("Errore in CopyFile: " + e.getMessage());
        }
        
        return ret;    	
    }
    
    /**
     * Makes a single folder level with mkdir when Folder is not already a directory, without
     * creating missing parents. 1 is returned whenever no exception occurs, whether or not the
     * folder was made.
     */
    public int CreateFolder(String Folder)
    {
	   try
	   {
		   if (!IsDir(Folder))
		   {
			   File f = new File(Folder);
		       if (!f.exists())
		       {
		           f.mkdir();
		       }
		   }
	       return 1;
	   }
	   catch(Exception Ex)
	   {
		  System.out.println("Error in Create Folder: " + Ex.getMessage());
	   }
	   
	   return 0;
    }    
    
    /**
     * Appends Message and a line separator to FileName, creating the file if it is absent; seeking
     * to the length places the write at the end. writeBytes keeps only the low eight bits of each
     * char, so characters outside Latin-1 are altered.
     */
    public boolean WritePlainFile(String FileName, String Message) 
    {
        /* Getting the line separator as system property ,so it will be
        * available irrespective of OS
        */
        String newLine = System.getProperty("line.separator");
        try {
            RandomAccessFile logFile = new RandomAccessFile(new File(FileName), "rw");
            logFile.seek(logFile.length());
            for (int written = 0; written < Message.length(); ) 
            {
            	// Writes in pieces of 1000 characters with the end index clamped to the message
            	// length, so a 2500-character message goes out as 1000, 1000 and 500.
            	logFile.writeBytes(Message.substring(written, (written + 1000 > Message.length() ? Message.length() : written + 1000))); //writes in chunks of 1000 chars
            	written += 1000;
            }
            
            logFile.writeBytes(newLine);
            logFile.close();
            return true;
        } 
        catch (IOException error) 
        {
            System.out.println("Error while opening log file : " + FileName + "\n" + error);
        }

        return false;
    }
    
    /**
     * Float.toString gives the shortest decimal that identifies the float, such as "0.1" for 0.1f,
     * and toPlainString avoids exponent form, so the string formatter sees ordinary digits.
     */
    public float FormatNumber(float Num, int Decimali, boolean doRound)
    {
    	return Float.parseFloat(FormatNumber(new BigDecimal(Float.toString(Num)).toPlainString(), Decimali, doRound));
    }
    
    /**
     * Decimali is ignored and 0 is passed on: "42" is padded to "42.0", the extra digit is dropped
     * and the bare "." removed, so 42 comes back.
     */
    public int FormatNumber(int Num, int Decimali, boolean doRound)
    {
    	return Integer.parseInt(FormatNumber(Integer.toString(Num), 0, doRound));
    }    
    
    public long FormatNumber(long Num, int Decimali, boolean doRound)
    {
    	return Long.parseLong(FormatNumber(Long.toString(Num), 0, doRound));
    }    

    /**
     * BigDecimal.valueOf goes through Double.toString, so 0.1 stays "0.1" rather than its long
     * binary expansion.
     */
    public double FormatNumber(double Num, int Decimali, boolean doRound)
    {
    	return Double.parseDouble(FormatNumber(BigDecimal.valueOf(Num).toPlainString(), Decimali, doRound));
    }      
    
    /**
     * Cuts Num to Decimali decimals, keeping one extra digit as the rounding digit. Zeros are
     * appended so there are always enough digits, and "," is accepted as the decimal separator.
     * "3.14159" with 2 keeps "3.141", sees the 1 and drops it, giving "3.14"; "2.678" with 2 keeps
     * "2.678", sees the 8 and rounds up to "2.68". Without a separator, "7" with 1 becomes "7.00"
     * and then "7.0".
     */
    public String FormatNumber(String Num, int Decimali, boolean doRound)
    {
        String Num1;
        if (Num.replace(',', '.').indexOf(".") != -1)
        {
            // The cut ends at the separator position plus 1 + Decimali + 1, which covers the kept
            // decimals and the rounding digit.
            Num1 = (Num + "0000000000000000000000").substring(0, Num.replace(',', '.').indexOf(".") + 1 + Decimali + 1);
        }
        else
        {
            Num1 = (Num + ".0000000000000000000000").substring(0, Num.length() + 1 + Decimali + 1);
        }
        String Num2;

        if (Num1.endsWith("."))
        {
            Num1 = Num1.substring(0, Num1.length() - 1);
        }
        else if (new Integer(Num1.substring(Num1.length() - 1)).intValue() > 5 && doRound)
        {
            // One unit is added to the last kept digit, carrying into the digits before it
            Num2 = new BigDecimal(Num1.replace(',', '.')).setScale(Decimali, RoundingMode.UP).toPlainString();
            // BigDecimal needs ".", so a comma input is rounded in dot form and turned back, and
            // "2,678" with 2 gives "2,68".
            Num1 = Num1.indexOf(',') != -1 ? Num2.replace('.', ',') : Num2;
        }
        else
        {
            Num1 = Num1.substring(0, Num1.length() - 1);        
        }
        
        // With 0 decimals the cut leaves "42.", and the separator is removed here.
        if (Num1.endsWith(".") && Decimali == 0)
        {
            Num1 = Num1.substring(0, Num1.length() - 1);    //toglie punto
        }
        
        return Num1;
    }	
    
    /**
     * Formats the value with FormatNumber, swaps the decimal separator for CarDecimali, then
     * groups the integer digits in threes with CarPunteggiatura. "1234567.891" with 2, "." and ","
     * gives "1234567.89", then "1234567,89", then "1.234.567,89". A string containing "E", as in
     * exponent form, is returned untouched.
     */
    public String FormatNumber(String Num, int Decimali, String CarPunteggiatura, String CarDecimali, boolean doRound)
    {
        String ret = "";
        
        if (Num.indexOf("E") != -1)
        {
            return Num;
        }
        else
        {
            ret = FormatNumber(Num, Decimali, doRound);
            // With 0 decimals no separator is left to swap.
            if (Decimali > 0)
            {
                ret = ret.replace(',', CarDecimali.charAt(0));
                ret = ret.replace('.', CarDecimali.charAt(0));
            }
            if (!CarPunteggiatura.equals(""))
            {
                String st = "";
                // Reversing lets the grouping count from the units digit: "7654321" becomes
                // "765.432.1", which reverses back to "1.234.567".
                String intPart = reverseString(ret.indexOf(CarDecimali) != -1 ? ret.substring(0, ret.indexOf(CarDecimali)) : ret);
                for (int i = 1; i <= intPart.length(); i++)
                {
                    st += intPart.substring(i - 1, i);
                    // The check i < length keeps a separator from going in front of the leading
                    // group.
                    if (i % 3 == 0 && i < intPart.length())
                    {
                        st += CarPunteggiatura;
                    }
                }
                st = reverseString(st);
           
                ret = st + (ret.indexOf(CarDecimali) != -1 ? ret.substring(ret.indexOf(CarDecimali)) : "");
            }
        }
        
        return ret;
    }

    /**
     * Builds the reversed string one character at a time, starting from the end.
     */
    public String reverseString(String st)
    {
        String res = "";
        for (int i = 0; i < st.length(); i++)
        {
            res += st.substring(st.length() - i - 1,st.length() - i);
        }
        return res;
    }    

	/**
	 * Splits a stack trace into rows of MAX_ROW_CHARS (220) characters, so a 500-character trace
	 * gives rows of 220, 220 and 60. Each "|" in the text first becomes a space, because "|" is
	 * the row delimiter of the returned tokenizer.
	 */
	public static StringTokenizer SplitStackTrace(String stackTrace)
	{
		String s = stackTrace.replace('|', ' '); //remove
		String ret = "";
		if (s.length() >= MAX_ROW_CHARS)
		{
			while (s.length() > MAX_ROW_CHARS)
			{
			    ret += s.substring(0, MAX_ROW_CHARS) + "|";
			    s = s.substring(MAX_ROW_CHARS);
			}
			
			ret += s;     //all others
			if (ret.endsWith("|"))
			{
				ret = ret.substring(0, ret.length() -1);
			}
			
		}
		else
		{
			ret = s;
		}

		return new StringTokenizer(ret, "|");
	}
	
	/**
	 * Trims surrounding whitespace first, so " 42 " gives 42; non-numeric text throws
	 * NumberFormatException.
	 */
	public static int parseInt(String num)
	{
		return Integer.valueOf(num.trim());
	}
    
}
