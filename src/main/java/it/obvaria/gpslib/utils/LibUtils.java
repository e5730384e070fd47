/*
 * Static and instance helpers for date text and epoch values in the default zone, string cleanup
 * and number formatting, directory listing, zip creation and extraction, and copying, moving and
 * deleting files. Directory contents pass between methods as '|'-joined name strings that callers
 * split with StringTokenizer, so GetFileList and GetDirList feed the sort, zip, move, delete and
 * search routines. Zipping walks folders depth-first through one shared ZipOutputStream and writes
 * each folder's entry after its contents. Extraction checks each entry with isInsideDir and
 * creates parent folders through buildDirectory only when opening the output file fails. Failures
 * are mostly reported as 0, false or an empty string after printing a message, rather than thrown.
 */
package it.obvaria.gpslib.utils;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import it.obvaria.gpslib.constants.LibConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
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
 * Holds no mutable state. The static members can be called directly, while the listing, zip,
 * delete and number-formatting helpers are instance methods and need an object; the only instance
 * field is a constant.
 */
public class LibUtils {
	
	/**
	 * Size in bytes of the read buffer and of the output buffer used when extracting each zip
	 * entry; as an instance field it is reachable only from the instance unzip methods.
	 */
	protected final int DATA_BLOCK_SIZE = 2048;

	/**
	 * Width of each piece that SplitStackTrace cuts a trace into.
	 */
	private static final int MAX_ROW_CHARS = 220;
	
	/**
	 * Read once when the class loads, so getDateForDb keeps using the zone that was the default
	 * then, while getCalendar asks for the current default on every call.
	 */
	private static final TimeZone TimeZ = TimeZone.getDefault();

	public static String getDateForDb() {
		return getDateForDb(true, -1);
	}

	public static String getDateForDb(boolean zeroLead) {
		return getDateForDb(zeroLead, -1);
	}

	/**
	 * A dateMillis of -1 means now; any other value, 0 included, is taken as epoch milliseconds.
	 * Hour, minute and second are always padded to two digits, month and day only when zeroLead is
	 * true: month 3, day 5 at 9:07:03 give "YYYY-03-05 09:07:03" with zeroLead and "YYYY-3-5
	 * 09:07:03" without. Calendar.MONTH is zero-based, hence the +1.
	 */
	public static String getDateForDb(boolean zeroLead, long dateMillis) {
		Calendar MyCal = Calendar.getInstance(TimeZ);
		if (dateMillis != -1)
			MyCal.setTimeInMillis(dateMillis);
		String Year = Integer.toString(MyCal.get(Calendar.YEAR));
		String Month = Integer.toString(MyCal.get(Calendar.MONTH) + 1);
		String Day = Integer.toString(MyCal.get(Calendar.DATE));
		String Hour = Integer.toString(MyCal.get(Calendar.HOUR_OF_DAY));
		String Minute = Integer.toString(MyCal.get(Calendar.MINUTE));
		String Second = Integer.toString(MyCal.get(Calendar.SECOND));
		if (Month.length() == 1 && zeroLead)
			Month = "0" + Month;
		if (Day.length() == 1 && zeroLead)
			Day = "0" + Day;
		if (Hour.length() == 1)
			Hour = "0" + Hour;
		if (Minute.length() == 1)
			Minute = "0" + Minute;
		if (Second.length() == 1)
			Second = "0" + Second;
		return Year + "-" + Month +  "-" + Day + " " + Hour + ":" + 
		Minute + ":" + Second;
	}

	/**
	 * Builds "Y-M-D 00:00:01.0" and parses it in the default zone, so the result is epoch
	 * milliseconds one second after local midnight of that day. SimpleDateFormat is lenient by
	 * default, so unpadded parts such as "3" parse. Returns 0 when the text cannot be parsed,
	 * after logging the parse message.
	 */
	public static long getDateTS(final String Year, final String Month, final String Day) 
	{
		String sToday = Year + '-' + Month + '-' + Day + " 00:00:01.0";
		DateFormat Df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		long ret = 0;
		try			
		{
			Date Today = Df.parse(sToday);
			ret = Today.getTime();
		}		
		catch(ParseException Ex)
		{
			Log.e(LibConstants.TAG,Ex.getMessage());
		}
		return ret;
	}

	/**
	 * Parses 23:59:59 of the given day and subtracts a fixed 86,400,000 ms, which gives 23:59:59
	 * of the previous day; on a day when clocks change, the local time of the result moves by that
	 * shift. Returns 0 on a parse failure.
	 */
	public static long getYesterDateTS(final String Year, final String Month, final String Day) 
	{
		String sToday = Year + '-' + Month + '-' + Day + " 23:59:59.0";   // ieri
		DateFormat Df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		long ret = 0;
		try			
		{
			Date Yesterdate = new Date(Df.parse(sToday).getTime() - 1000 * 60 * 60 * 24);
			ret = Yesterdate.getTime();
		}		
		catch(ParseException Ex)
		{
			Log.e(LibConstants.TAG,Ex.getMessage());
		}
		return ret;
	}

	/**
	 * Reads the asset line by line and re-joins the lines with '\n', so "\r\n" endings become "\n"
	 * and a non-empty result always ends with a newline. Any IOException, including a missing
	 * asset, yields an empty string, and the reader is closed in finally either way.
	 */
	public static String readAsset(final Activity activity, final String _assetFileName) {
		BufferedReader in = null;
		try {

			in = new BufferedReader(new InputStreamReader(activity
					.getAssets().open(_assetFileName)));

			final StringBuilder buffer = new StringBuilder();
			String line = "";
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');

			return buffer.toString();
		} catch (IOException e) {
			return "";
		} finally {
			closeStream(in);
		}
	}

	/**
	 * Resolves the destination and destination + "/" + entry to canonical paths, which removes "."
	 * and ".." segments. The entry is accepted only when its path starts with the destination plus
	 * a separator. The trailing separator stops "/out2/x" from passing for base "/out", and entry
	 * "../x" under "/data/out" resolves to "/data/x" and is rejected. An empty base counts as the
	 * root.
	 */
	private static boolean isInsideDir(final String baseDir, final String entryName) throws IOException {
		String base = new File(baseDir.length() == 0 ? "/" : baseDir).getCanonicalPath();
		String target = new File(baseDir + "/" + entryName).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return target.startsWith(base);
	}

	/**
	 * Null is skipped and a close failure is ignored, so this can run in a finally block without
	 * replacing the method's own result.
	 */
	private static void closeStream(final Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// do nothing
			}
		}
	}

	public static String getStackTrace(final Throwable aThrowable) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter); 
		return result.toString();
	}

	/**
	 * Reads the whole file into one array sized from File.length() with a single read call, then
	 * encodes it; Android's Base64.DEFAULT breaks the output into lines. A missing file or any
	 * other failure prints the stack trace and returns an empty string.
	 */
	public static String getBase64(final String pathAndFile) {
		String ret = "";
		try {
			File file = new File(pathAndFile);
			byte[] buffer = new byte[(int) file.length()];
			BufferedInputStream input = new BufferedInputStream(new FileInputStream(pathAndFile));
			input.read(buffer, 0, buffer.length);
			input.close();
			ret = Base64.encodeToString(buffer, Base64.DEFAULT); 
		}	catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Replaces & * \ $ ? " and space with '_' and drops '/' and ':' entirely, so "a b/c:d" becomes
	 * "a_bcd".
	 */
	public static String CleanFileName(final String _fileName) {
		return _fileName.replace('&', '_').replace('*', '_').replace('\\', '_').replace("/", "").replace(":","")
		.replace('$', '_').replace('?', '_').replace('"', '_').replace(' ', '_');

	}

	public static Calendar getCalendar() {
		return Calendar.getInstance(TimeZone.getDefault());
	}

	/**
	 * Joins all lines with '|' and then tokenizes on '|', so each token is normally one line. A
	 * line containing '|' splits into several tokens, and empty lines vanish because
	 * StringTokenizer skips empty tokens. Errors are swallowed, and a tokenizer over whatever was
	 * read, possibly nothing, is returned.
	 */
	public static StringTokenizer ReadFile(final String pathAndFile)
	{
		String stringFile = "";
		try	
		{
			FileInputStream fstream = new FileInputStream(pathAndFile);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			//Read File Line By Line
			while ((strLine = br.readLine()) != null)   
			{
				stringFile = stringFile + strLine + "|" ;
			}
			//Close the input stream
			br.close();
			in.close();
			fstream.close();
			if(stringFile.endsWith("|") == true)
			{
				stringFile = stringFile.substring(0,stringFile.length()-1);
			}
		}	
		catch (Exception e){}
		return new StringTokenizer(stringFile,"|");
	}

	/**
	 * Words are split on spaces, so runs of spaces collapse to one and the ends are trimmed. A
	 * word is kept as is when it is already all uppercase, when its second character is an
	 * apostrophe, or when it is not the first word and has one or two characters. Every other word
	 * gets an uppercase first letter and a lowercase rest: "mario DE rossi" becomes "Mario DE
	 * Rossi" and "the la casa" becomes "The la Casa". Input of one character or none is simply
	 * uppercased.
	 */
	public static String FirstUpperRestLower(final String val) {
		String s = "";
		if(val.length() > 1)
		{
			StringTokenizer tok = new StringTokenizer(val," ");
			String tmp = "";
			boolean firstTok = true;
			while(tok.hasMoreTokens())
			{
				tmp = tok.nextToken();
				if((tmp.length() == 2 && firstTok == false) || (tmp.length() == 1 && firstTok == false) || 
						tmp.toUpperCase(Locale.getDefault()).equals(tmp) || (tmp.length() > 1 && tmp.substring(1,2).equals("'") == true))
					s = s + " " + tmp;
				else
					s = s + " " + tmp.substring(0,1).toUpperCase(Locale.getDefault()) + tmp.substring(1).toLowerCase();
				firstTok = false;
			}
		}
		else
			s = val.toUpperCase(Locale.getDefault());
		return s.trim();
	}

	public static String NullValue(final String val) {
		if(val == null)
			return "";
		else
			return val;
	}

	/**
	 * Null becomes the empty string; anything else becomes its toString text.
	 */
	public static String NullValue(final Object val) {
		if(val == null)
			return "";
		else
			return val.toString();
	}

	/**
	 * Prints st in pieces of at most 1000 characters, each cut just after the last lastChar inside
	 * it when there is one, so line breaks fall at separators. With the only ';' of the first
	 * window at index 799, the first printed line has 800 characters and the next window starts at
	 * index 800.
	 */
	public static void SystemOutPrintln(String st,final String lastChar) {
		String curr = "";
		while(st.length() > 0)
		{
			curr = st.substring(0,st.length() > 1000 ? 1000 : st.length());
			// Cut at the last separator, if the chunk contains one
			if(curr.lastIndexOf(lastChar) != -1)
				curr = curr.substring(0,curr.lastIndexOf(lastChar) + 1);
			System.out.println(curr);
			st = st.substring(curr.length());
		}
	}

	/**
	 * Pads with spaces until the length reaches NumChars: on the right when Align is "l" or "L",
	 * on the left otherwise. Longer values come back unchanged and are never cut.
	 */
	public String MyJustify(String Value,final int NumChars,final String Align) {
		while(Value.length() < NumChars)
		{
			if(Align.equalsIgnoreCase("l"))
				Value += " ";
			else
				Value = " " + Value;
		}
		return Value;
	}// MyJustify

	public boolean FileExists(final String FilePathAndFile) {
		File Fil = new File(FilePathAndFile);
		return Fil.exists();
	}// FileExists

	/**
	 * Joins with "/" even when FilePath already ends with one; java.io.File collapses the doubled
	 * separator, so the same file is tested.
	 */
	public boolean FileExists(final String FilePath,final String FileName) {
		return FileExists(FilePath + "/" + FileName);
	}// FileExists

	/**
	 * Index of the last element, or -1 for an empty array, so the loops bounded by it run zero
	 * times.
	 */
	private int UboundArray(final String[] arr) {
		return (arr.length - 1);
	}// UboundArray

	public boolean IsDir(final String Dir) {
		File Check = new File(Dir);
		return Check.isDirectory();
	} // IsDir

	/**
	 * Lists the entries in Directory that are not folders and orders them by modification time
	 * through OrderList; "asc" in any case gives oldest first, and any other Sort value gives
	 * newest first.
	 */
	public String GetDataSortedFileList(final String Directory,final String Sort)
	{
		return OrderList(Directory,GetFileList(Directory),Sort);    
	}

	public String GetDataSortedFileList(final String Directory,final String Filter,final String Sort)
	{
		return OrderList(Directory,GetFileList(Directory,Filter),Sort);    
	}

	/**
	 * Returns the names of entries that are not directories and whose name contains Filter, joined
	 * by '|'. A separator follows each kept name unless it is the last listed entry, so skipped
	 * directories can leave a trailing or doubled '|'; callers split with StringTokenizer, which
	 * ignores empty tokens. A missing or unreadable directory, for which list() returns null,
	 * gives "".
	 */
	public String GetFileList(final String Directory,final String Filter)
	{
		File dir = new File(Directory);
		String[] files = dir.list(new DirFilter(Filter));
		if(files == null)
			return "";
		try
		{
			String ElencoFiles = "";
			String Ex = "";
			// Ex supplies the '/' needed to build each child's full path for the directory test.
			if(!Directory.endsWith("/"))
				Ex = "/";
			for (int i = 0; i <= UboundArray(files); i++)
			{
				if(IsDir(Directory + Ex + files[i]) == false)
				{           
					ElencoFiles +=  files[i];
					if(i < UboundArray(files))
						ElencoFiles += "|";
				}
			}
			return ElencoFiles;
		}
		catch (SecurityException e)
		{ 
			System.out.println("Errore in GetFileList: " + e.getMessage());
			return "";
		}       
	}// GetFileList

	/**
	 * Pairs each name with its lastModified time as "name|millis" and bubble-sorts the pairs by
	 * that number, ascending for "asc" and descending otherwise. Only strict comparisons swap, so
	 * equal times keep their listed order. A file that no longer exists reports 0 and sorts as
	 * oldest. With more than 3000 names the sort is skipped and the input comes back as given.
	 */
	private String OrderList(final String Directory,final String Elenco,final String Order)
	{
		String OrderedList = "";
		if(!Elenco.equals(""))
		{
			Vector<String> VecFile = new Vector<String>();
			int i;
			StringTokenizer tok = new StringTokenizer(Elenco,"|");
			if(tok.countTokens() > 3000)
				return Elenco;
			while(tok.hasMoreTokens())
			{
				String CurFile = tok.nextToken();
				// Adds a separator only when Directory has none at its end, accepting either
				// slash.
				File fil = new File((Directory.endsWith("/") || Directory.endsWith("\\") ? Directory : Directory + "/") + CurFile);
				Long Tmp = new Long(fil.lastModified());
				VecFile.add(CurFile + "|" + Tmp.toString());
			}
			for(i = 0; i < VecFile.size(); i++)
			{
				for(int j = 0; j < VecFile.size() -1; j++)
				{
					String CurFile = VecFile.elementAt(j);
					String CurFile2 = VecFile.elementAt(j + 1);
					Long Tmp = new Long(CurFile.substring(CurFile.indexOf("|") + 1));
					Long Tmp2 = new Long(CurFile2.substring(CurFile2.indexOf("|") + 1));
					if(Order.equalsIgnoreCase("asc"))
					{
						if(Tmp > Tmp2)
						{
							String CurFile1 = VecFile.elementAt(j + 1);
							VecFile.setElementAt(VecFile.elementAt(j),j + 1);
							VecFile.setElementAt(CurFile1,j);
						}
					}
					else
					{
						if(Tmp < Tmp2)
						{
							String CurFile1 = VecFile.elementAt(j + 1);
							VecFile.setElementAt(VecFile.elementAt(j),j + 1);
							VecFile.setElementAt(CurFile1,j);
						}
					}
				}
			}
			for(i = 0; i < VecFile.size(); i++)
			{
				String CurFile = VecFile.elementAt(i);
				OrderedList += CurFile.substring(0,CurFile.indexOf("|") + 1) + "|";
			}
		}
		return OrderedList;
	}// OrderList

	/**
	 * Same as the filtered overload but without a name filter: every entry that is not a
	 * directory.
	 */
	public String GetFileList(final String Directory)
	{
		File dir = new File(Directory);
		String[] files = dir.list();
		if(files == null)
			return "";
		try
		{
			String ElencoFiles = "";
			String Ex = "";
			if(!Directory.endsWith("/"))
				Ex = "/";
			for (int i = 0; i <= UboundArray(files); i++)
			{
				if(IsDir(Directory + Ex + files[i]) == false)
				{           
					ElencoFiles +=  files[i];
					if(i < UboundArray(files))
						ElencoFiles += "|";
				}
			}
			return ElencoFiles;
		}
		catch (SecurityException e)
		{ 
			System.out.println("Errore in GetFileList: " + e.getMessage());
			return "";
		}
	}// GetFileList

	/**
	 * Filter used by the filtered GetFileList. It accepts a name when afn occurs anywhere in it,
	 * case-sensitively, so ".zip" also matches "a.zip.bak", and an empty afn accepts everything.
	 */
	class DirFilter implements FilenameFilter
	{
		String afn;
		DirFilter(final String afn) { this.afn = afn; }
		@Override
		public boolean accept(final File dir, final String name)
		{
			// Strip path information:
			String f = new File(name).getName();
			return f.indexOf(afn)!=-1;
		}
	}    

	/**
	 * Mirror of GetFileList that keeps only subfolder names, '|'-joined with the same separator
	 * rule.
	 */
	public String GetDirList(final String Directory)
	{
		File dir = new File(Directory);
		String[] files = dir.list();
		if(files == null)
			return "";
		try
		{
			String ElencoFiles = "";
			String Ex = "";
			if(!Directory.endsWith("/"))
				Ex = "/";
			for (int i = 0; i <= UboundArray(files); i++)
			{
				if(IsDir(Directory + Ex + files[i]))
				{           
					ElencoFiles +=  files[i];
					if(i < UboundArray(files))
						ElencoFiles += "|";
				}
			}
			return ElencoFiles;
		}
		catch (SecurityException e)
		{ 
			System.out.println("Errore in GetFileList: " + e.getMessage());
			return "";
		}
	}// GetDirList

	/**
	 * Passes an empty FolderInZip, which the overload turns into "/", so every entry name starts
	 * with '/'.
	 */
	public int ZipSomeFiles(String CartellaFiles,final String NomeZip,String CartellaDest,final String Filter)
	{
		return  ZipSomeFiles(CartellaFiles,NomeZip,CartellaDest,Filter,"");
	}// ZipSomeFiles

	/**
	 * Subfolders are zipped first, then files directly under CartellaFiles. The filter applies to
	 * files only; every folder gets an entry even if no file in it matches. Returns 1 on success,
	 * 0 if anything fails.
	 */
	public int ZipSomeFiles(String CartellaFiles,final String NomeZip,String CartellaDest,final String Filter,String FolderInZip)
	{
		ZipOutputStream zipOutputStream = null;
		try
		{
			int result = 0;
			String Ex = "",Ex2 = "",Ex3 = "";
			// An empty CartellaDest places the archive in the source folder itself; the path
			// comparison in the file loop keeps the archive from being added to itself.
			if(CartellaDest.equals("") || CartellaDest.equals(null))
				CartellaDest = CartellaFiles;
			if(!CartellaFiles.endsWith("/"))
				Ex = "/";
			if(!CartellaDest.endsWith("/"))
				Ex2 = "/";
			if(!FolderInZip.endsWith("/"))
				Ex3 = "/";
			// Opening the FileOutputStream creates or truncates the archive before any listing
			// happens.
			zipOutputStream = new ZipOutputStream(new FileOutputStream(CartellaDest  + Ex2 + NomeZip));
			String DirList = GetDirList(CartellaFiles);
			StringTokenizer TokenDir = new StringTokenizer(DirList,"|");
			result = 1;             

			// Each subfolder is zipped recursively first and only then gets its own directory
			// entry. A failed subfolder sets result to 0, which ends this loop and skips the
			// top-level files.
			while(TokenDir.hasMoreTokens() && result == 1)
			{
				String CurDir = TokenDir.nextToken();
				result = RecursiveZipSome(zipOutputStream,CartellaFiles + Ex,CartellaFiles + Ex,CurDir,FolderInZip + Ex3,Filter);
				ZipEntry zipEntry = new ZipEntry(FolderInZip + Ex3 + CurDir + "/");
				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.closeEntry();
			}
			String FileList = GetFileList(CartellaFiles,Filter);
			StringTokenizer Token = new StringTokenizer(FileList,"|");
			if(result == 1)
			{
				while(Token.hasMoreTokens()) 
				{       
					String CurFile = Token.nextToken();
					// File.equals compares abstract path names, so this catches the archive only
					// when both strings spell its path the same way.
					if(new File(CartellaFiles + Ex + CurFile).equals(new File(CartellaDest + Ex2 + NomeZip)))
						continue;
					ZipEntry zipEntry =new ZipEntry(FolderInZip + Ex3 + CurFile);
					zipOutputStream.putNextEntry(zipEntry);
					// Each file is read whole into memory with one read call, sized by
					// File.length() cast to int, before it is written to the entry.
					byte[] buffer = new byte[(int)new File(CartellaFiles + Ex + CurFile).length()];                
					BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFiles + Ex + CurFile));
					input.read(buffer, 0, buffer.length);
					input.close();
					zipOutputStream.write(buffer);
					zipOutputStream.closeEntry();
				}
				zipOutputStream.finish();
				zipOutputStream.close();
			}
			else
				zipOutputStream.close();
			return result;
		}
		catch(Exception e)
		{
			System.out.println("Error in ZipSomeFiles: " + e.getMessage());
			return 0;
		}
	}// ZipSomeFiles

	public int ZipFiles(final String CartellaFiles,final String NomeZip,final String CartellaDest)
	{
		return  ZipFiles(CartellaFiles,NomeZip,CartellaDest,"");
	}// ZipFiles

	/**
	 * Same walk as ZipSomeFiles without a filter. Here the folder strings get a trailing '/'
	 * directly, so the paths below are plain concatenations, and an empty FolderInZip becomes "/",
	 * so entry names then begin with '/'. A null CartellaDest is also accepted and means the
	 * source folder.
	 */
	public int ZipFiles(String CartellaFiles,final String NomeZip,String CartellaDest,final String FolderInZip)
	{
		ZipOutputStream zipOutputStream = null;
		try
		{
			int result = 0;         
			if((CartellaDest == null) || (CartellaDest.equals("")))
				CartellaDest = CartellaFiles;
			if(!CartellaFiles.endsWith("/"))
				CartellaFiles = CartellaFiles + "/";
			if(!CartellaDest.endsWith("/"))
				CartellaDest = CartellaDest + "/";
			String FolderZip = FolderInZip;
			if(!FolderZip.endsWith("/"))
				FolderZip += "/";
			zipOutputStream = new ZipOutputStream(new FileOutputStream(CartellaDest  + NomeZip));
			String DirList = GetDirList(CartellaFiles);
			StringTokenizer TokenDir = new StringTokenizer(DirList,"|");
			result = 1;             

			while(TokenDir.hasMoreTokens() && result == 1)
			{
				String CurDir = TokenDir.nextToken();
				// The source folder is passed as both BasePath and parent, so entry names below it
				// are relative to the source.
				result = RecursiveZip(zipOutputStream,CartellaFiles,CartellaFiles,CurDir,FolderZip);
				ZipEntry zipEntry = new ZipEntry(FolderZip + CurDir + "/");
				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.closeEntry();
			}
			String FileList = GetFileList(CartellaFiles);
			StringTokenizer Token = new StringTokenizer(FileList,"|");
			if(result == 1)
			{
				while(Token.hasMoreTokens()) 
				{       
					String CurFile = Token.nextToken();
					if(new File(CartellaFiles + CurFile).equals(new File(CartellaDest + NomeZip)))
						continue;
					ZipEntry zipEntry =new ZipEntry(FolderZip + CurFile);
					zipOutputStream.putNextEntry(zipEntry);
					byte[] buffer = new byte[(int)new File(CartellaFiles + CurFile).length()];
					BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFiles + CurFile), 8192);
					input.read(buffer, 0, buffer.length);
					input.close();
					zipOutputStream.write(buffer);
					zipOutputStream.closeEntry();
				}
				zipOutputStream.finish();
				zipOutputStream.close();
			}
			else
				zipOutputStream.close();
			return result;
		}
		catch(Exception e)
		{
			System.out.println("Error in ZipFiles: " + e.getMessage());
			return 0;
		}
	}// ZipFiles

	public int ZipFile(String CartellaFile,final String FileToZip,final String NomeZip,String CartellaDest)
	{
		return ZipFile(CartellaFile,FileToZip,NomeZip,CartellaDest,"");
	}

	/**
	 * Writes one entry named FolderInZip + '/' + FileToZip, with the slash added only when
	 * missing, that holds the file's bytes; with an empty FolderInZip the name starts with '/'.
	 * Returns 1 on success and 0 after printing the error.
	 */
	public int ZipFile(String CartellaFile,final String FileToZip,final String NomeZip,String CartellaDest,final String FolderInZip)
	{
		try
		{
			String Ex = "",Ex2 = "",Ex3 = "";
			if(!CartellaFile.endsWith("/"))
				Ex = "/";
			if(CartellaDest.equals("") || CartellaDest.equals(null))
				CartellaDest = CartellaFile;
			if(!CartellaDest.endsWith("/"))
				Ex2 = "/";
			if(!FolderInZip.endsWith("/"))
				Ex3 = "/";
			ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(CartellaDest + Ex2 + NomeZip));
			ZipEntry zipEntry =new ZipEntry(FolderInZip  + Ex3 + FileToZip);
			zipOutputStream.putNextEntry(zipEntry);
			File file = new File(CartellaFile + Ex + FileToZip);
			byte[] buffer = new byte[(int)file.length()];
			BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFile + Ex + FileToZip));
			input.read(buffer, 0, buffer.length);
			input.close();
			zipOutputStream.write(buffer);
			zipOutputStream.closeEntry();
			zipOutputStream.finish();
			zipOutputStream.close();
			return 1;
		}
		catch(Exception e)
		{
			System.out.println("Errore in ZipFile: " + e.getMessage());           
		}
		return 0;
	}// ZipFile

	public String GetZipFileList(final String PathAndZipFile)
	{
		return GetZipFileList(PathAndZipFile,false);
	}

	/**
	 * Lists entry names, each followed by '|', without repeats; finding "|name|" inside "|" + list
	 * is what detects a repeat. With FullPath false only the part after the last '/' is kept, so
	 * "a/x.txt" and "b/x.txt" collapse into a single "x.txt|". Any failure prints a message and
	 * returns "".
	 */
	public String GetZipFileList(final String PathAndZipFile,final boolean FullPath)
	{
        String FileName = "";
        String ElencoFiles = "";
        try
		{
            FileInputStream FileInput = new FileInputStream(PathAndZipFile);          
            ZipInputStream ZipInput = new ZipInputStream(FileInput);
            while(true)
            {
                ZipEntry Entry = ZipInput.getNextEntry();
                if (Entry != null)
                {
                    FileName = Entry.getName();
                    if(FullPath)
                    {
	                	if(("|" + ElencoFiles).indexOf("|" + FileName + "|") == -1)
	                		ElencoFiles += FileName + "|";
                    }
                    else
                	{
	                	if(("|" + ElencoFiles).indexOf("|" + FileName.substring(FileName.lastIndexOf("/") + 1) + "|") == -1)
	                		ElencoFiles += FileName.substring(FileName.lastIndexOf("/") + 1) + "|";
                	}
                }
                else
                    break; 
            }
            ZipInput.close();
            FileInput.close();
        }
        catch(Exception e)
        {
            System.out.println("Errore in GetZipDirList: " + e.getMessage());
            ElencoFiles = "";
        }
        return ElencoFiles;
	}// GetZipFileList
	
	/**
	 * Collects, without repeats, the folder part of each file entry whose name contains a slash or
	 * backslash, so "a/b/c.txt" adds "a/b|". Directory entries are skipped, so a folder is listed
	 * only if a file entry lies inside it. Errors give "".
	 */
	public String GetZipDirList(final String PathAndZipFile)
	{
        String FileName = "";
        String ElencoFiles = "";
        try
		{
            FileInputStream FileInput = new FileInputStream(PathAndZipFile);          
            ZipInputStream ZipInput = new ZipInputStream(FileInput);
            while(true)
            {
                ZipEntry Entry = ZipInput.getNextEntry();
                if (Entry != null)
                {
                    FileName = Entry.getName();
                    if((FileName.indexOf("/") != -1 || FileName.indexOf("\\") != -1))
                    {
                        if(!Entry.isDirectory())
                    	{
                        	if(("|" + ElencoFiles).indexOf("|" + FileName.substring(0,FileName.lastIndexOf("/")) + "|") == -1)
                        		ElencoFiles += FileName.substring(0,FileName.lastIndexOf("/")) + "|";                           
                    	}
                    }
                }
                else
                    break; 
            }
            ZipInput.close();
            FileInput.close();
        }
        catch(Exception e)
        {
          System.out.println("Errore in GetZipDirList: " + e.getMessage());
          ElencoFiles = "";
        }
        return ElencoFiles;
	}// GetZipDirList

	/**
	 * Depth-first walk used by ZipFiles. BasePath stays the root of the whole walk, CartellaFiles
	 * is the current parent folder and CurrentNode the child being zipped, so entry names are
	 * FolderZip plus the path below BasePath. With root "/s/", node "a" and file "f" the entry is
	 * FolderZip + "a/f"; one level down, with parent "/s/a/" and node "b", it is FolderZip +
	 * "a/b/f". Any exception returns 0, which stops the caller's loop.
	 */
	private int RecursiveZip(ZipOutputStream zipOutputStream,final String BasePath,final String CartellaFiles,final String CurrentNode,final String FolderZip)
	{
		try
		{
			int result = 0;
			String Ex = "";
			if(!CurrentNode.endsWith("/"))
				Ex = "/";

			String DirList = GetDirList(CartellaFiles + CurrentNode);
			StringTokenizer TokenDir = new StringTokenizer(DirList,"|");
			result = 1;                

			while(TokenDir.hasMoreTokens() && result == 1)
			{
				String CurDir = TokenDir.nextToken();
				result = RecursiveZip(zipOutputStream,BasePath,CartellaFiles + CurrentNode + Ex,CurDir,FolderZip);
				// Each folder's entry is written after its contents, as in the callers.
				ZipEntry zipEntry = new ZipEntry(FolderZip + CartellaFiles.substring(BasePath.length()) + CurrentNode + Ex + CurDir + "/");
				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.closeEntry();
			}
			if(result == 1)
			{
				String FileList = GetFileList(CartellaFiles + CurrentNode);
				StringTokenizer Token = new StringTokenizer(FileList,"|");
				while(Token.hasMoreTokens()) 
				{       
					String CurFile = Token.nextToken();
					ZipEntry zipEntry =new ZipEntry(FolderZip + CartellaFiles.substring(BasePath.length()) + CurrentNode + Ex + CurFile);
					zipOutputStream.putNextEntry(zipEntry);
					byte[] buffer = new byte[(int)new File(CartellaFiles + CurrentNode + Ex + CurFile).length()];                
					BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFiles + CurrentNode + Ex + CurFile));
					input.read(buffer, 0, buffer.length);
					input.close();
					zipOutputStream.write(buffer);
					zipOutputStream.closeEntry();

				}
				result = 1;
			}
			return result;
		}
		catch(Exception e)
		{
			System.out.println("Error in ZipFiles (RecursiveZip): " + e.getMessage());
			return 0;
		}
	}// RecursiveZip

	/**
	 * Same walk as RecursiveZip, with Filter applied to file names at every level but never to
	 * folders.
	 */
	private int RecursiveZipSome(ZipOutputStream zipOutputStream,final String BasePath,final String CartellaFiles,final String CurrentNode,final String FolderZip,final String Filter)
	{
		try
		{
			int result = 0;
			String Ex = "";
			if(!CurrentNode.endsWith("/"))
				Ex = "/";

			String DirList = GetDirList(CartellaFiles + CurrentNode);
			StringTokenizer TokenDir = new StringTokenizer(DirList,"|");
			result = 1;                

			while(TokenDir.hasMoreTokens() && result == 1)
			{
				String CurDir = TokenDir.nextToken();
				result = RecursiveZipSome(zipOutputStream,BasePath,CartellaFiles + CurrentNode + Ex,CurDir,FolderZip,Filter);
				ZipEntry zipEntry = new ZipEntry(FolderZip + CartellaFiles.substring(BasePath.length()) + CurrentNode + Ex + CurDir + "/");
				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.closeEntry();
			}
			if(result == 1)
			{
				String FileList = GetFileList(CartellaFiles + CurrentNode,Filter);
				StringTokenizer Token = new StringTokenizer(FileList,"|");
				while(Token.hasMoreTokens()) 
				{       
					String CurFile = Token.nextToken();
					ZipEntry zipEntry =new ZipEntry(FolderZip + CartellaFiles.substring(BasePath.length()) + CurrentNode + Ex + CurFile);
					zipOutputStream.putNextEntry(zipEntry);
					byte[] buffer = new byte[(int)new File(CartellaFiles + CurrentNode + Ex + CurFile).length()];                
					BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFiles + CurrentNode + Ex + CurFile));
					input.read(buffer, 0, buffer.length);
					input.close();
					zipOutputStream.write(buffer);
					zipOutputStream.closeEntry();

				}
				result = 1;
			}
			return result;
		}
		catch(Exception e)
		{
			System.out.println("Errore in ZipSomeFiles (RecursiveZipSome): " + e.getMessage());
			return 0;
		}
	}// RecursiveZipSome

	/**
	 * Extracts every file in CartellaZips whose name contains ".zip" into CartellaDestFiles, after
	 * turning backslashes in both folder paths into '/'. Entries that would land outside the
	 * destination are skipped, directory entries are skipped, and missing parent folders are made
	 * on demand. Returns 1 only when all archives finish; a null, missing-file or I/O error prints
	 * a message and returns 0, possibly after some files were already written.
	 */
	public int UnZipFiles(final String CartellaZips,final String CartellaDestFiles)
	{
		int ret = 0;
		try
		{
			String zipDir = CartellaZips.replace('\\', '/');
			String destDir = CartellaDestFiles.replace('\\', '/');
			String FileName = "";   
			FileInputStream FileInput = null;
			FileOutputStream FileOutput = null;
			String Ex = "";
			if(!zipDir.endsWith("/"))
				Ex = "/";
			String ElencoZips = GetFileList(zipDir,".zip");
			StringTokenizer TokZip = new StringTokenizer(ElencoZips,"|");
			while(TokZip.hasMoreTokens())
			{
				String CurZipFile = TokZip.nextToken();
				FileInput = new FileInputStream(zipDir + Ex + CurZipFile);
				System.out.println("Unzipping: " + zipDir + Ex + CurZipFile);
				ZipInputStream ZipInput = new ZipInputStream(FileInput);
				while(true)
				{
					ZipEntry Entry = ZipInput.getNextEntry();
					if (Entry != null)
					{
						FileName = Entry.getName();
						// The check runs before any path is built, so an entry that resolves
						// outside destDir never reaches a FileOutputStream.
						if(!isInsideDir(destDir, FileName))
							continue;
						String Ex2 = "";
						// Ex2 inserts a '/' only when neither destDir nor the entry name supplies
						// one.
						if(!destDir.endsWith("/") && !FileName.startsWith("/"))
							Ex2 = "/";                  
						if(!FileName.endsWith("/"))
						{   
							try       
							{
								// For destination "/" and an absolute entry name, destDir is
								// cleared so the entry's own leading '/' is used; the cleared
								// destDir stays in effect for later entries and archives in this
								// call.
								if(destDir.equals("/") && FileName.startsWith("/"))
								{
									Ex2 = "";
									destDir = "";
								}
								// Opening fails with FileNotFoundException when the parent folder
								// does not exist yet, and that failure triggers the folder
								// creation in the catch block.
								FileOutput = new FileOutputStream(destDir + Ex2 + FileName);
							}
							catch(FileNotFoundException Ex3)
							{
								// A relative destination stays relative. Repeated slashes collapse
								// because empty tokens are dropped.
								buildDirectory(destDir + Ex2 + FileName.substring(0,Math.max(0,FileName.lastIndexOf("/"))));
								if(!FileName.endsWith("/"))
									FileOutput = new FileOutputStream(destDir + Ex2 + FileName);
							}									
							// Copies the entry in blocks of DATA_BLOCK_SIZE until ZipInputStream
							// returns -1 at the end of the current entry.
							BufferedOutputStream TargetStream = new BufferedOutputStream(FileOutput, DATA_BLOCK_SIZE);
							byte[] data = new byte[DATA_BLOCK_SIZE];
							int byteCount;
							String Ent = Entry.getName();
							if(!Ent.endsWith("/"))   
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
					else
					{   
						// Closing the ZipInputStream also closes the FileInputStream under it.
						ZipInput.close();
						FileOutput = null;
						break; 
					}
				}
			}
			ret = 1;
		}
		catch(NullPointerException e)
		{
			System.out.println("Error in UnZipFiles NullPointerException: " + e.getMessage());          
		}
		catch(FileNotFoundException e)
		{
			System.out.println("Error in UnZipFiles FileNotFoundException: " + e.getMessage());            
		}
		catch(IOException e)
		{
			System.out.println("Error in UnZipFiles IOException: " + e.getMessage());          
		}
		return ret;   
	}// UnZipFiles

	/**
	 * Extracts one archive into CartellaDestFiles with the same containment check and on-demand
	 * parent folders as UnZipFiles. A destination of exactly "/" never gets an extra separator.
	 * Returns 1 after the last entry and 0 on any exception.
	 */
	public int UnZipFile(final String CartellaZip,final String NomeZip,final String CartellaDestFiles)
	{
		FileInputStream FileInput = null;
		FileOutputStream FileOutput = null;
		String Ex = "",FileName = "",zipDir = "", destDir = "";
		ZipInputStream ZipInput = null;
		try
		{
			zipDir = CartellaZip.replace('\\', '/');
			destDir = CartellaDestFiles.replace('\\', '/');
			if(!zipDir.endsWith("/"))
				Ex = "/";
			FileInput = new FileInputStream(zipDir + Ex + NomeZip);
			ZipInput = new ZipInputStream(FileInput);
			while(true)
			{
				String Ent = "";
				ZipEntry Entry = ZipInput.getNextEntry();
				if (Entry != null)
				{      
					FileName = Entry.getName();
					if(!isInsideDir(destDir, FileName))
						continue;
					String Ex2 = "";
					if(destDir.equals("/"))
						Ex2 = "";
					else if(!destDir.endsWith("/") && !FileName.startsWith("/"))
						Ex2 = "/";      
					if(!FileName.endsWith("/"))
					{   
						try       
						{
							if(FileOutput != null)
							{
								FileOutput.close();
								FileOutput = null;
							}
							if(destDir.equals("/") && FileName.startsWith("/"))
							{
								Ex2 = "";
								destDir = "";
							}
							FileOutput = new FileOutputStream(destDir + Ex2 + FileName);
						}
						catch(FileNotFoundException Ex3)
						{
							// Creates the parent folders named by the entry, then tries the open
							// once more; a second failure ends the method with 0.
							buildDirectory(destDir + Ex2 + FileName.substring(0,Math.max(0,FileName.lastIndexOf("/"))));
							if(!FileName.endsWith("/"))
								FileOutput = new FileOutputStream(destDir + Ex2 + FileName);
						}
						BufferedOutputStream TargetStream = new BufferedOutputStream(FileOutput, DATA_BLOCK_SIZE);
						byte[] data = new byte[DATA_BLOCK_SIZE];
						int byteCount;
						Ent = Entry.getName();
						if(!Ent.endsWith("/"))   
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
				else
				{    
					ZipInput.close();
					if(FileOutput != null)
						FileOutput.close();
					FileInput.close();         
					break; 
				}  
			} 
			return 1;
		}
		catch(Exception e)
		{
			System.out.println("Errore in UnZipFile: " + e.getMessage());           
			return 0;
		}
	}// UnZipFile

	/**
	 * Like the three-argument UnZipFile, but extracts only entries whose full name contains
	 * FilterExFiles, compared case-insensitively, and the filter runs before the containment
	 * check.
	 */
	public int UnZipFile(final String CartellaZip,final String NomeZip,final String CartellaDestFiles,final String FilterExFiles)
	{
		FileInputStream FileInput = null;
		FileOutputStream FileOutput = null;
		String Ex = "",FileName = "",zipDir = "",destDir = "",Ent = "";
		ZipInputStream ZipInput = null;
		try
		{
			zipDir = CartellaZip.replace('\\', '/');
			destDir = CartellaDestFiles.replace('\\', '/');
			if(!zipDir.endsWith("/"))
				Ex = "/";
			FileInput = new FileInputStream(zipDir + Ex + NomeZip);
			ZipInput = new ZipInputStream(FileInput);
			while(true)
			{
				ZipEntry Entry = ZipInput.getNextEntry();
				if (Entry != null)
				{
					FileName = Entry.getName();
					// A filter of ".JPG" matches "img/a.jpg" and also "x.jpg.txt".
					if(FileName.toLowerCase().indexOf(FilterExFiles.toLowerCase()) == -1) 
						continue;
					if(!isInsideDir(destDir, FileName))
						continue;
					String Ex2 = "";
					if(destDir.equals("/"))
						Ex2 = "";
					else if(!destDir.endsWith("/") && !FileName.startsWith("/"))
						Ex2 = "/";                 
					if(!FileName.endsWith("/"))
					{   
						try       
						{
							if(FileOutput != null)
							{
								FileOutput.close();
								FileOutput = null;
							}
							if(destDir.equals("/") && FileName.startsWith("/"))
							{
								Ex2 = "";
								destDir = "";
							}
							FileOutput = new FileOutputStream(destDir + Ex2 + FileName);
						}
						catch(FileNotFoundException Ex3)
						{
							buildDirectory(destDir + Ex2 + FileName.substring(0,Math.max(0,FileName.lastIndexOf("/"))));
							if(!FileName.endsWith("/"))
								FileOutput = new FileOutputStream(destDir + Ex2 + FileName);
						}
						BufferedOutputStream TargetStream = new BufferedOutputStream(FileOutput, DATA_BLOCK_SIZE);
						byte[] data = new byte[DATA_BLOCK_SIZE];
						int byteCount;
						Ent = Entry.getName();
						if(!Ent.endsWith("/"))   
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
				else
				{   
					ZipInput.close();
					if(FileOutput != null)
						FileOutput.close();
					FileInput.close();    
					break; 
				} 
			} 
			return 1;
		}
		catch(Exception e)
		{
			System.out.println("Errore in UnZipFile: " + e.getMessage());          
			return 0;
		}
	}// UnZipFile

	/**
	 * Returns 1 unless buildDirectory throws, so the result by itself does not report whether the
	 * folders exist afterwards.
	 */
	public int MakeDirectory(final String FullPath) 
	{
		int ret = 0;
		try {
			buildDirectory(FullPath);
			ret = 1;
		} catch (IOException Ex) {
			System.out.println("Error in MakeDirectory: " + Ex.getMessage());			
		}
		return ret;
	}

	protected void buildDirectory(final String entryName) throws IOException 
	{
		// Splits on "/" only and rebuilds the path, with a leading "/" when it had one. mkdirs
		// creates every missing level and its result is not checked.
		StringTokenizer st = new StringTokenizer(entryName, "/");
		int levels = st.countTokens();
		StringBuffer directory = new StringBuffer();
		// Tokenizing drops empty segments: "a//b/c" is rebuilt as "a/b/c/" and "/x/y" as "/x/y/".
		if(entryName.startsWith("/"))
			directory.append("/");
		for (int i = 0; i < levels; i++) 
		{
			directory.append(st.nextToken() + "/");
		}

		File newDir = new File(directory.toString());
		newDir.mkdirs();
	}

	/**
	 * Moves only the entries that are not folders, by renaming them into TargetDir. Each renameTo
	 * result is ignored, so 1 means only that no exception was thrown.
	 */
	public int MoveFiles(final String SourceDir,final String TargetDir)
	{
		try
		{   
			String FileList = GetFileList(SourceDir);
			StringTokenizer Token = new StringTokenizer(FileList,"|");
			String Ex = "",Ex2 = "";
			if(!SourceDir.endsWith("/"))
				Ex = "/";
			if(!TargetDir.endsWith("/"))
				Ex2 = "/";
			while(Token.hasMoreTokens())
			{
				String CurFile = Token.nextToken();
				File Move = new File(SourceDir + Ex + CurFile);
				Move.renameTo(new File(TargetDir + Ex2 + CurFile));
			}
			return 1;
		}
		catch(Exception e)
		{
			System.out.println("Errore in MoveFiles: " + e.getMessage());
			return 0;
		}
	}// MoveFiles

	/**
	 * Copies, then deletes; the source stays when the copy fails. A false result can also mean the
	 * copy worked but deletion did not, which leaves both files.
	 */
	public boolean MoveFile(final String SourceDirAndFile,final String TargetDirAndFile)
	{
		boolean ret = CopyFile(SourceDirAndFile,TargetDirAndFile);
		if(ret)
			ret = DeleteFile(SourceDirAndFile); 
		return ret;
	}// MoveFile

	/**
	 * Deletes the entries in Path that are not folders and whose name contains Filter. It stops at
	 * the first failure and returns 0, otherwise 1; an empty or missing folder returns 1.
	 */
	public int DeleteFiles(final String Path,final String Filter)
	{
		String FileList = GetFileList(Path,Filter);
		String Ex;
		if(!Path.endsWith("/") && !Path.endsWith("\\"))
			Ex = "/";
		else
			Ex = "";
		StringTokenizer Token = new StringTokenizer(FileList,"|");
		int ret = 1;
		boolean keepGoing = true;
		while(Token.hasMoreTokens() && keepGoing)
		{
			String CurFile = Token.nextToken();
			keepGoing = DeleteFile(Path + Ex +  CurFile);
			if(!keepGoing)
				ret = 0;
		}
		return ret;        
	}// DeleteFiles

	/**
	 * True when the path is gone afterwards, whether it was deleted now or was already absent.
	 * File.delete also removes an empty directory, which RecursiveDelTree relies on after it
	 * empties each subfolder. An exception prints a trace and returns false.
	 */
	public static boolean DeleteFile(final String PathAndFile)
	{
		boolean ret = false;
		try
		{
			LibLog.d("Cancello file: " + PathAndFile);
			File Dlt = new File(PathAndFile);
			if(Dlt.exists())
				ret = Dlt.delete();
			else
				ret = true;
		}
		catch(Exception Ex)
		{
			Ex.printStackTrace();
		}
		return ret;
	}// DeleteFile

	/**
	 * Recursively delete everything in {@code dir}.
	 */
	public static boolean DeleteRecursive(final String pathToFileOrDirectory) {
		return DeleteRecursive(new File(pathToFileOrDirectory));
	}

	/**
	 * Recursively delete everything in {@code dir}.
	 */
	public static boolean DeleteRecursive(final File fileOrDirectory) {
		// Children are deleted before the entry that holds them, and the first failing child stops
		// the walk and leaves the rest in place. The given path is deleted too, not only its
		// contents.
		boolean ret = true;
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles()) {
				ret = DeleteRecursive(child);
				if(!ret)
					break;
			}
		else
			ret = true;
		if(ret)
			ret = fileOrDirectory.delete();
		return ret;
	}    

	/**
	 * Empties StartPath depth-first: each subfolder is emptied and then removed, then the files at
	 * this level are deleted, and StartPath itself stays. The first failure stops everything and
	 * returns false; an empty or missing folder returns true.
	 */
	private boolean RecursiveDelTree(final String StartPath)
	{   
		String Ex = "";
		if(!StartPath.endsWith("/"))
			Ex = "/";
		String DirList = GetDirList(StartPath);
		StringTokenizer TokenDir = new StringTokenizer(DirList,"|");  
		boolean keepGoing = true;
		while(TokenDir.hasMoreTokens() && keepGoing)
		{
			String CurDir = TokenDir.nextToken();
			keepGoing = RecursiveDelTree(StartPath + Ex +  CurDir);
			if(keepGoing)
				keepGoing = DeleteFile(StartPath + Ex + CurDir); 
		}
		String FileList = GetFileList(StartPath);
		StringTokenizer Token = new StringTokenizer(FileList,"|");
		if(keepGoing)
		{
			while(Token.hasMoreTokens())
			{
				if(keepGoing)
				{
					String CurFile = Token.nextToken();
					keepGoing = DeleteFile(StartPath + Ex + CurFile);   
				}
				else
					break;
			}
		}        
		return keepGoing;
	}// RecursiveDelTree

	public boolean DeleteTree(final String StartPath) 
	{
		return DeleteTree(StartPath,false);
	}

	/**
	 * With RemoveFolder set, StartPath itself is deleted once it has been emptied.
	 */
	public boolean DeleteTree(final String StartPath,final boolean RemoveFolder)
	{
		boolean ret = RecursiveDelTree(StartPath);
		if(ret && RemoveFolder)
			ret = DeleteFile(StartPath);
		return ret;
	}// DeleteTree

	/**
	 * Doubles every single quote, the form a quote takes inside a single-quoted SQL literal, so
	 * "l'arte" becomes "l''arte". Text without a quote is returned as the same object.
	 */
	public static String cambiaApici(final String aps) 
	{
		int i0;
		String serv;
		if (aps.indexOf("'") != -1) 
		{
			int lunga0 = aps.length();
			serv="";

			for (i0 = 0; i0 < lunga0; i0++) 
			{
				String z0 = aps.substring(i0, i0+1);
				if (z0.equals("'"))
						serv += "''";
					else
						serv += z0;
			}
			return serv;
		}
		else
			return aps;
	}// cambiaApici

	/**
	 * Replaces each non-overlapping occurrence, scanning left to right; a first pass counts the
	 * matches only to size the buffer. replace("aa","b","aaaa") gives "bb", and "aaa" gives "ba".
	 */
	public static String replace(final String searchFor,final String replaceWith,final String searchInto) 
	{
		int i = 0;
		int count = 0;    
		while ((i = searchInto.indexOf(searchFor, i)) != -1) 
		{  
			count++;  
			i += searchFor.length();
		}  

		StringBuffer sb = new StringBuffer(searchInto.length() + ((replaceWith.length() - searchFor.length()) * count));  

		int j = 0;    
		i = 0;  

		while ((j = searchInto.indexOf(searchFor, i)) != -1) 
		{  
			sb.append(searchInto.substring(i, j)).append(replaceWith);  
			i = j + searchFor.length();  
		}  
		sb.append(searchInto.substring(i));  

		return sb.toString();
	}// replace

	/**
	 * Lists the files whose name contains EndsWith, case-sensitively, then returns the first one
	 * that starts with StartsWith and ends with EndsWith, both compared case-insensitively, and
	 * that is strictly longer than each. Which file comes first depends on File.list order.
	 * IfNotFound is returned when nothing matches.
	 */
	public String GetFileName(final String PathSearchFor,final String StartsWith,final String EndsWith,final String IfNotFound)
	{
		String MatchFile = "";
		String ElencoFiles = GetFileList(PathSearchFor,EndsWith);
		StringTokenizer Token = new StringTokenizer(ElencoFiles,"|");
		while(Token.hasMoreTokens())
		{
			String CurrentFile = Token.nextToken();
			if(CurrentFile.length() > EndsWith.length() && CurrentFile.length() > StartsWith.length())
			{
				if(CurrentFile.substring(0,StartsWith.length()).equalsIgnoreCase(StartsWith))
					if(CurrentFile.substring(CurrentFile.length() - EndsWith.length()).equalsIgnoreCase(EndsWith))
					{
						MatchFile = CurrentFile;
						break;
					}
			}        
		}
		if(MatchFile.equals(""))
			MatchFile = IfNotFound;
		return MatchFile;
	}// GetFileName

	/**
	 * Same match as GetFileName but over the unfiltered listing. The result, found or not, is
	 * prefixed with PathSearchFor and a '/' when needed.
	 */
	public String GetFileNameAndPath(final String PathSearchFor,final String StartsWith,final String EndsWith,final String IfNotFound)
	{
		String MatchFile = "";
		String ElencoFiles = GetFileList(PathSearchFor);
		StringTokenizer Token = new StringTokenizer(ElencoFiles,"|");
		String Ex = "";
		if(!PathSearchFor.endsWith("/"))
			Ex = "/";
		while(Token.hasMoreTokens())
		{
			String CurrentFile = Token.nextToken();
			if(CurrentFile.length() > EndsWith.length() && CurrentFile.length() > StartsWith.length())
			{
				if(CurrentFile.substring(0,StartsWith.length()).equalsIgnoreCase(StartsWith))
					if(CurrentFile.substring(CurrentFile.length() - EndsWith.length()).equalsIgnoreCase(EndsWith))
					{
						MatchFile = PathSearchFor + Ex + CurrentFile;
						break;
					}
			}        
		}
		if(MatchFile.equals(""))
			MatchFile = PathSearchFor + Ex + IfNotFound;
		return MatchFile;
	}// GetFileNameAndPath

	/**
	 * Loads the whole source into memory with a single read, then creates or overwrites the
	 * target. Returns false after printing the message when either side fails.
	 */
	public static boolean CopyFile(final String SourceDirAndFile,final String TargetDirAndFile)
	{
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		boolean ret = false;
		try
		{
			File file = new File(SourceDirAndFile);
			byte[] buffer = new byte[(int)file.length()];       
			input = new BufferedInputStream(new FileInputStream(SourceDirAndFile));
			input.read(buffer, 0, buffer.length);          
			input.close();
			output = new BufferedOutputStream(new FileOutputStream(TargetDirAndFile));
			output.write(buffer, 0, buffer.length);
			output.flush();
			output.close();
			ret = true;
		}        
		catch (Exception Ex)
		{
			System.out.println("Errore in CopyFile: " + Ex.getMessage());           
		}
		return ret;
	}// CopyFile

	/**
	 * mkdir creates only the last folder level and its result is ignored, so when the parent is
	 * missing no folder is made and 1 is still returned; 0 comes only from an exception.
	 */
	public int CreateFolder(final String Folder)
	{
		int ret;
		try
		{
			if(!IsDir(Folder))
			{
				File f = new File(Folder);
				if (!f.exists())
				{
					f.mkdir();
				} 
			}
			ret = 1;
		}
		catch(Exception Ex)
		{
			System.out.println("Error in Create Folder: " + Ex.getMessage());
			ret = 0;
		}
		return ret;    
	}// CreateFolder

	/**
	 * Seeks to the end, so Message plus the platform line separator is appended, and "rw" creates
	 * the file when it is absent. writeBytes keeps only the low eight bits of each char, so each
	 * char becomes one byte. Text is written in 1000-character slices. Returns false on an I/O
	 * error.
	 */
	public boolean WritePlainFile(final String FileName,final String Message)
	{
		String newLine = System.getProperty("line.separator");
		try
		{
			RandomAccessFile logFile = new RandomAccessFile(new File(FileName), "rw");
			logFile.seek(logFile.length());
			int written = 0;
			for(; written < Message.length(); written += 1000)
	        {
	            logFile.writeBytes(Message.substring(written,(written + 1000 > Message.length() ? Message.length() : written + 1000)));
	        }
	        logFile.writeBytes(newLine);
			logFile.close();
			return true;
		}
		catch (IOException e)
		{
			System.out.println("Error while opening log file : " + FileName + "\n" + e);        
			return false;
		}
	}// WritePlainFile

	/**
	 * The float goes through Float.toString and BigDecimal.toPlainString, so the string formatter
	 * never sees exponent notation such as "1.0E-5".
	 */
	public float FormatNumber(final float Num,final int Decimali,final boolean doRound)
	{
		return Float.parseFloat(FormatNumber(new BigDecimal(Float.toString(Num)).toPlainString(),Decimali,doRound));
	}

	/**
	 * Decimali is ignored here and in the long overload: 0 is passed and the whole number comes
	 * back unchanged.
	 */
	public int FormatNumber(final int Num,final int Decimali,final boolean doRound)
	{
		return Integer.parseInt(FormatNumber(Integer.toString(Num),0,doRound));
	}

	public long FormatNumber(final long Num,final int Decimali,final boolean doRound)
	{
		return Long.parseLong(FormatNumber(Long.toString(Num),0, doRound));
	}

	/**
	 * BigDecimal.valueOf takes Double.toString's digits, and toPlainString removes any exponent.
	 */
	public double FormatNumber(final double Num,final int Decimali,final boolean doRound)
	{
		return Double.parseDouble(FormatNumber(BigDecimal.valueOf(Num).toPlainString(), Decimali, doRound));
	}

	/**
	 * Keeps Decimali digits after the mark plus one extra, padding with zeros, and then decides on
	 * that extra digit. Only a digit above 5 with doRound rounds the kept part up; 5 or less is
	 * just dropped. "3.14159" with 2 becomes "3.141" and then "3.14", "3.146" gives "3.15" and
	 * "3.145" gives "3.14". Without a mark, "7" with 2 gives "7.00" and "42" with 0 gives "42". A
	 * comma mark is kept, so "3,146" gives "3,15".
	 */
	public String FormatNumber(final String Num, final int Decimali, final boolean doRound)
	{
		String Num1;

		// Both '.' and ',' count as the decimal mark when locating it.
		if(Num.replace(',','.').indexOf(".") != -1)
			Num1 = (Num + "0000000000000000000000").substring(0,Num.replace(',','.').indexOf(".") + 1 + Decimali + 1);
		else
			Num1 = (Num + ".0000000000000000000000").substring(0,Num.length() + 1 + Decimali + 1);
		if(Num1.endsWith("."))
			Num1 = Num1.substring(0,Num1.length() - 1);
		else if(new Integer(Num1.substring(Num1.length() - 1)).intValue() > 5 && doRound)
		{
			// One unit is added to the last kept digit, carrying into the digits before it
			String Num2 = new BigDecimal(Num1.replace(',','.')).setScale(Decimali,RoundingMode.UP).toPlainString();
			return Num1.indexOf(',') != -1 ? Num2.replace('.',',') : Num2;
		}
		else
			Num1 = Num1.substring(0,Num1.length() - 1);
		// With Decimali 0 the mark is left alone at the end and is removed here.
		if(Num1.endsWith(".") && Decimali == 0)
			return Num1.substring(0,Num1.length() - 1);
		return Num1;
	}// FormatNumber

	/**
	 * A string containing "E" is returned untouched. Otherwise the number is cut or rounded by
	 * FormatNumber, the decimal mark is replaced by the first character of CarDecimali when
	 * Decimali is above 0, and the integer part is grouped in threes with CarPunteggiatura by
	 * reversing it, inserting after every third digit and reversing back. "1234567.891" with 2,
	 * "." and "," gives "1234567.89", then "1234567,89", then "1.234.567,89".
	 */
	public String FormatNumber(String Num,final int Decimali,final String CarPunteggiatura,final String CarDecimali,final boolean doRound)
	{
		if(Num.indexOf("E") == -1)
		{
			String ret = FormatNumber(Num,Decimali, doRound);
			if(Decimali > 0)
			{
				ret = ret.replace(',',CarDecimali.charAt(0));
				ret = ret.replace('.',CarDecimali.charAt(0));
			}
			if(!CarPunteggiatura.equals(""))       
			{
				String st = "";
				int i;
				String intPart = reverseString(ret.indexOf(CarDecimali) != -1 ? ret.substring(0,ret.indexOf(CarDecimali)) : ret);
				for(i = 1; i <= intPart.length(); i++)
				{
					st += intPart.substring(i-1,i);
					// The i < length test keeps a separator out of the front, so "123" stays "123"
					// and "1234" becomes "1.234".
					if(i%3 == 0 && i < intPart.length())
						st += CarPunteggiatura;
				}
				st = reverseString(st);
				ret = st + (ret.indexOf(CarDecimali) != -1 ? ret.substring(ret.indexOf(CarDecimali)) : "");
			}
			Num = ret;
		}
		return Num;
	}// FormatNumber

	public String reverseString(final String st) 
	{
		String res = "";
		int i;
		for(i = 0; i < st.length(); i++)
		{
			res += st.substring(st.length() - i - 1,st.length() - i);
		}
		return res;
	}

	/**
	 * Replaces '|' in the trace with spaces so it cannot act as a separator, then cuts the trace
	 * into 220-character pieces joined by '|': 500 characters give pieces of 220, 220 and 60. A
	 * shorter trace comes back as one token.
	 */
	public static StringTokenizer SplitStackTrace(final String stackTrace)
	{
		String s = stackTrace.replace('|',' ');
		String ret = "";
		if(s.length() >= MAX_ROW_CHARS)
		{
			while(s.length() > MAX_ROW_CHARS)
			{
				ret += s.substring(0,MAX_ROW_CHARS) + "|"; 
				s = s.substring(MAX_ROW_CHARS);
			}
			ret += s;
			if(ret.endsWith("|"))
				ret = ret.substring(0,ret.length()-1);
		}
		else
			ret = s;
		return new StringTokenizer(ret,"|");
	}// SplitStackTrace
	
	/**
	 * Trims surrounding whitespace first; null, non-numeric or out-of-range text throws.
	 */
	public static int parseInt(String num) {
		return Integer.valueOf(num.trim());
	}
	
}
