/*
 * Groups static and instance helpers for strings, number formatting, file and folder listing,
 * copying, deletion, logging and zip archives. Folder listings pass between methods as one string
 * of names joined by "|" (GetFileList, GetDirList), which callers split again with
 * StringTokenizer. Paths are built by appending "/" to a folder that lacks one. Zip creation walks
 * a tree depth-first through RecursiveZip or RecursiveZipSome, writing each folder's contents
 * before its own directory entry; extraction streams entries, checks each target with
 * isInsideFolder and creates missing parents with buildDirectory before retrying. Most methods
 * return 1 on success and 0 on failure, printing the exception message to System.out instead of
 * throwing. No mutable state is shared, so calls need no particular order.
 */
package it.cap.java;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CapUtils
{
  /**
   * Width of each row SplitStackTrace cuts a trace into; a trace of exactly this length is left in
   * one piece.
   */
  private static final int MAX_ROW_CHARS = 220;
  /**
   * Size in bytes of both the read buffer and the BufferedOutputStream buffer used when extracting
   * a zip entry; as an instance field it is visible only to instance methods.
   */
  protected final int DATA_BLOCK_SIZE = 2048;

  /**
   * Returns the text printStackTrace would write, including any "Caused by" sections, collected in
   * memory instead of sent to System.err.
   */
  public static String getStackTrace(Throwable aThrowable)
  {
    final Writer result = new StringWriter();
    final PrintWriter printWriter = new PrintWriter(result);
    aThrowable.printStackTrace(printWriter);
    return result.toString();
  }

  /**
   * Returns the trace as tokens of at most MAX_ROW_CHARS characters each, cut at fixed positions
   * regardless of line breaks; a 500-character trace yields rows of 220, 220 and 60 characters.
   */
  public static StringTokenizer SplitStackTrace(String stackTrace)
  {
    // Any '|' already in the trace becomes a space, so the only separators left are the ones
    // inserted between rows; otherwise the tokenizer would split a row early.
    String s = stackTrace.replace('|', ' ');
    String ret = "";

    if (s.length() >= MAX_ROW_CHARS)
    {
      while (s.length() > MAX_ROW_CHARS)
      {
        ret += s.substring(0, MAX_ROW_CHARS) + "|";
        s = s.substring(MAX_ROW_CHARS);
      }

      ret += s;
      if (ret.endsWith("|"))
      {
        ret = ret.substring(0, ret.length() - 1);
      }
    }
    else
      ret = s;

    return (new StringTokenizer(ret, "|"));

  }
  /**
   * Doubles every single quote, so l'uomo becomes l''uomo, the form an SQL string literal uses for
   * an embedded quote; a null argument throws NullPointerException.
   */
  public String PrepString(String _val)
  {
    return (_val.replace ("'","''")); 
  }  

  /**
   * Reads the whole file into one array sized from File.length(), so memory use equals the file
   * size; throws IOException if the file cannot be opened, is over Integer.MAX_VALUE bytes, or
   * yields fewer bytes than expected.
   */
  public static byte[] getBytesFromFile(File file) throws IOException
  {
    InputStream is = new FileInputStream(file);

    // Get the size of the file
    long length = file.length();

    // The array index is an int, so a longer file cannot be held in one byte[]; checking here
    // avoids a negative size from the cast below.
    if (length > Integer.MAX_VALUE)
    {
      // File is too large
      throw new IOException("File exceeds max value: " + Integer.MAX_VALUE);
    }

    // Create the byte array to hold the data
    byte[] bytes = new byte[(int)length];

    // Read in the bytes
    int offset = 0;
    int numRead = 0;
    // read may return fewer bytes than requested, so the loop keeps filling from offset until the
    // array is full or read returns -1 at end of stream.
    while (offset < bytes.length &&
           (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0)
    {
      offset += numRead;
    }

    // Ensure all the bytes have been read in
    if (offset < bytes.length)
    {
      // Reached when the stream ended before the array was full, for example when the file shrank
      // after its length was taken.
      throw new IOException("Could not completely read file"+file.getName());
    }

    // Close the input stream and return bytes
    is.close();

    return bytes;
  }

  /**
   * Turns null into an empty string so callers can concatenate or compare without a null check.
   */
  public static String NullValue(String val)
  {
    return val==null?"":val;
  }

  /**
   * Same as the String overload but for any object, using its toString; the String overload is
   * chosen whenever the argument's static type is String.
   */
  public static String NullValue(Object val)
  {
    return val==null?"":val.toString();
  }

  /**
   * Prints a long string in pieces of at most 1000 characters, each cut just after the last
   * occurrence of lastChar inside it so records are not split; a piece with no lastChar is printed
   * whole.
   */
  public static void SystemOutPrintln(String st,String lastChar)
  {
    String curr;
    while (st.length()>0)
    {
      // Example: with 2500 characters and lastChar ";" found last at index 900 of the first 1000,
      // the first line printed has 901 characters and the rest is handled on the next pass.
      curr = st.substring(0,st.length()>1000?1000:st.length());
      if (curr.lastIndexOf(lastChar) != -1)
        curr = curr.substring(0,curr.lastIndexOf(lastChar)+1);
      System.out.println(curr);
      st = st.substring(curr.length());
     
    }
  }
	
  /**
   * Pads Value with spaces up to NumChars; "l" (any case) adds them on the right, any other Align
   * adds them on the left. MyJustify("ab",5,"l") gives "ab   "; a value already NumChars long or
   * longer is returned unchanged.
   */
  public String MyJustify(String Value,int NumChars,String Align)
	{
		String result = Value;
		while (result.length()<NumChars)
		{
			if (Align.equalsIgnoreCase("l"))
				result+=" ";
			else
				result = " "+result;
		}
		return result;
	}
	
  /**
   * Returns 1 if a regular file (not a directory) with this name exists in FilePath, comparing
   * names case-insensitively, else 0; an unreadable or missing folder gives an empty list and so
   * 0.
   */
  public int FileExists(String FilePath,String FileName)
	{
		int ret = 0;
		String Flist = GetFileList(FilePath);
		StringTokenizer Tok = new StringTokenizer(Flist,"|");

		while (Tok.hasMoreTokens())
		{
			if (Tok.nextToken().equalsIgnoreCase(FileName))
			{
				ret = 1;
				break;
			}
		}

		return ret;
	}

	/**
	 * Index of the last element, -1 for an empty array; loops written as i <= UboundArray(files)
	 * therefore visit every element once.
	 */
	private int UboundArray(String[] arr)
	{
		return (arr.length-1);
	}

  /**
   * Accepts names that contain afn anywhere, not only at the end, so a filter ".zip" also accepts
   * "a.zip.bak".
   */
  class DirFilter implements FilenameFilter
  {
    String afn;
    DirFilter(String afn) { this.afn = afn; }
    @Override
    public boolean accept(File dir, String name)
    {
      // Strip path information:
      String f = new File(name).getName();
      return f.indexOf(afn)!=-1;
    }
  }

  /**
   * False both for files and for paths that do not exist.
   */
  public boolean IsDir(String Dir)
  {
    File Check = new File(Dir);
    return Check.isDirectory();
  }

  /**
   * Lists the regular files in Directory and orders them by last-modified time through OrderList.
   */
  public String GetDataSortedFileList(String Directory,String Sort)
  {
    return OrderList(Directory,GetFileList(Directory),Sort);
  }

  public String GetDataSortedFileList(String Directory,String Filter,String Sort)
  {
    return OrderList(Directory,GetFileList(Directory,Filter),Sort);
  }
	
  /**
   * Returns the names of regular files whose name contains Filter, joined with "|" and no trailing
   * separator; subdirectories are dropped via IsDir.
   */
  public String GetFileList(String Directory,String Filter)
  {
    File dir = new File(Directory);
    String[] files = dir.list(new DirFilter(Filter));
    // File.list returns null when Directory is not a folder or cannot be read, which is reported
    // as an empty list.
    if (files == null)
      return "";

    try
    {
      String ElencoFiles = "";
      
      String Ex = "";
      // Needed because IsDir must get a full path, and the separator is added only when Directory
      // lacks one.
      if (!Directory.endsWith("/"))
        Ex = "/";
    
      for(int i = 0; i < files.length; i++)
        //Prendi solo i file (non le directory)
        if (!IsDir(Directory+Ex+files[i]))
          ElencoFiles += files[i] + "|";
    
      if (ElencoFiles.endsWith("|"))
        ElencoFiles = ElencoFiles.substring(0,ElencoFiles.length()-1);
      
      return ElencoFiles;
    }
    catch (SecurityException e)
    {
      System.out.println("Errore in GetFileList: " + e.getMessage());
      return "";
    }
  }

  /**
   * Sorts a "|" list of names in Directory by File.lastModified, ascending for "asc" (any case)
   * and descending for any other Order; an empty list gives an empty result.
   */
  private String OrderList(String Directory,String Elenco,String Order)
  {
    String OrderedList = "";
      
    if (!Elenco.equals(""))
    {
    
      Vector<String> VecFile = new Vector<String>();
      
      StringTokenizer tok = new StringTokenizer(Elenco,"|");
      // Lists of more than 3000 names are returned as given, unsorted, bounding the quadratic sort
      // below.
      if (tok.countTokens()<=3000)
      {
        while (tok.hasMoreTokens()) 
        {
           String CurFile = tok.nextToken();
           File fil = new File((!Directory.endsWith("/") && !Directory.endsWith("\\")?Directory+"/":Directory)+CurFile);
           Long Tmp = new Long(fil.lastModified());
           // Each element carries its timestamp after a "|" so the sort can compare times while
           // keeping the name; a missing file's lastModified is 0.
           VecFile.add(CurFile+"|"+Tmp.toString());
        }
         
        int i,j;
        String CurFile;
        String CurFile1;
        String CurFile2;
        int start = 0;
        
        // Each outer pass swaps adjacent out-of-order pairs across the whole vector; after as many
        // passes as there are elements the vector is fully ordered.
        for (i=0;i<VecFile.size();i++)
        {
          for (j=start;j<VecFile.size()-1;j++)
          {
            CurFile = VecFile.elementAt(j);
            CurFile2 = VecFile.elementAt(j+1);
            
            Long Tmp = new Long(CurFile.substring(CurFile.indexOf("|")+1));
            Long Tmp2 = new Long(CurFile2.substring(CurFile2.indexOf("|")+1));
            
            // For "asc" the later file moves forward when it is older; otherwise the newer one
            // does. Example asc with times 30, 10, 20: the first pass gives 10, 20, 30.
            if (Order.equalsIgnoreCase("asc"))
            {
              if (Tmp > Tmp2)
              {
                CurFile1 = VecFile.elementAt(j+1);
                VecFile.setElementAt(VecFile.elementAt(j),j+1);
                VecFile.setElementAt(CurFile1,j);
              }
            }
            else
            {
              if (Tmp < Tmp2)
              {
                CurFile1 = VecFile.elementAt(j+1);
                VecFile.setElementAt(VecFile.elementAt(j),j+1);
                VecFile.setElementAt(CurFile1,j);
              }
            }
          }
        }
        for (i=0;i<VecFile.size();i++)
        {
          CurFile = VecFile.elementAt(i);
          OrderedList += CurFile.substring(0,CurFile.indexOf("|")+1)+"|";
        }
      }
      else
      {
    	  // The same string as the input when it holds more than 3000 names.
    	  OrderedList = Elenco;
      }
    }
    return OrderedList;
  }
	
  /**
   * Unfiltered variant: names of all regular files in Directory joined with "|", or an empty
   * string when the folder cannot be listed.
   */
  public String GetFileList(String Directory)
  {
    File dir = new File(Directory);
    String[] files = dir.list();
    if (files == null)
      return "";

    try
    {
      String ElencoFiles = "";
      
      String Ex = "";
      if (!Directory.endsWith("/"))
        Ex = "/";
    
      // The separator is appended only while the current index is below the last, so files are
      // joined without a trailing "|".
      for(int i = 0; i <= UboundArray(files); i++)
        //Prendi solo i file (non le directory)
        if (!IsDir(Directory+Ex+files[i]))
        {
          ElencoFiles += files[i];
          if (i<UboundArray(files))
            ElencoFiles += "|";
        }
    
      return ElencoFiles;
    }
    catch (SecurityException e)
    {
      System.out.println("Errore in GetFileList: " + e.getMessage());
      return "";
    }
  }

  /**
   * Mirror of GetFileList(String) keeping only subdirectory names, which the zip and delete
   * routines walk recursively.
   */
  public String GetDirList(String Directory)
  {
    File dir = new File(Directory);
    String[] files = dir.list();
    if (files == null)
      return "";

    try
    {
      String ElencoFiles = "";
      
      String Ex = "";
      if (!Directory.endsWith("/"))
        Ex = "/";
    
      for(int i = 0; i <= UboundArray(files); i++)
        //Prendi solo le directory
        if (IsDir(Directory+Ex+files[i]))
        {
          ElencoFiles += files[i];
          if (i<UboundArray(files))
            ElencoFiles += "|";

        }
    
      return ElencoFiles;
    }
    catch (SecurityException e)
    {
      System.out.println("Errore in GetFileList: " + e.getMessage());
      return "";
    }
  }
	
  /**
   * Uses an empty FolderInZip, which still makes every entry name start with "/" because the
   * separator is added whenever FolderInZip lacks one.
   */
  public int ZipSomeFiles(String CartellaFiles,String NomeZip,String CartellaDest,String Filter)
  {
    return ZipSomeFiles(CartellaFiles,NomeZip,CartellaDest,Filter,"");
  }
  
  /**
   * Zips the whole tree under CartellaFiles, keeping only files whose name contains Filter at each
   * level while visiting every subdirectory, into CartellaDest/NomeZip. Returns 1 on success, 0 if
   * any step throws or a subtree fails.
   */
  public int ZipSomeFiles(String CartellaFiles,String NomeZip,String CartellaDest,String Filter,String FolderInZip)
  {
    try
    {
      //Ricava l'elenco dei file da zippare nella directory dei file zippati
      String Ex = "";
      String Ex2 = "";
      String Ex3 = "";
      // An empty destination means the zip is written into the folder being zipped.
      if (CartellaDest.equals("") || CartellaDest.equals(null))
        CartellaDest = CartellaFiles;
      if (!CartellaFiles.endsWith("/"))
        Ex = "/";
      if (!CartellaDest.endsWith("/"))
        Ex2 = "/";
      // Example: FolderInZip "docs" gives the prefix "docs/", so a top-level file a.txt becomes
      // entry docs/a.txt; with "" it becomes /a.txt.
      if (!FolderInZip.endsWith("/"))
        Ex3 = "/";
      
      // Creating the stream creates or truncates the zip file before the folder is listed, which
      // is why the loop below may meet the zip itself.
      ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(CartellaDest + Ex2 + NomeZip));
      
      //Ricava l'elenco delle cartelle nella directory dei file da zippare
      String DirList = GetDirList(CartellaFiles);
          
      StringTokenizer TokenDir = new StringTokenizer(DirList,"|");
      String CurDir; 
      int status = 1;
      // Stops at the first subtree that returns 0, leaving the remaining directories and the
      // top-level files out.
      while (TokenDir.hasMoreTokens() && status == 1)
      {
        CurDir = TokenDir.nextToken();
        // CartellaFiles+Ex is passed both as the base and as the parent folder, so entry names
        // inside the recursion are relative to CartellaFiles.
        status = RecursiveZipSome(zipOutputStream,CartellaFiles+Ex,CartellaFiles+Ex,CurDir,FolderInZip + Ex3,Filter);
        // The directory entry is added after the subtree's files, which also puts empty folders
        // into the archive.
        ZipEntry zipEntry = new ZipEntry(FolderInZip + Ex3 + CurDir + "/");
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.closeEntry();
      }
          
      // Only the top-level files are filtered here; nested files are filtered inside
      // RecursiveZipSome.
      String FileList = GetFileList(CartellaFiles,Filter);
      String CurFile;

      StringTokenizer Token = new StringTokenizer(FileList,"|");

      if (status==1)
      {
        while (Token.hasMoreTokens()) 
        {
          CurFile = Token.nextToken();
          // Skips the archive being written when the destination is the source folder, so the zip
          // does not try to include itself.
          if (new File(CartellaFiles + Ex + CurFile).equals(new File(CartellaDest + Ex2 + NomeZip)))
            continue;

          ZipEntry zipEntry = new ZipEntry(FolderInZip + Ex3 + CurFile);
          zipOutputStream.putNextEntry(zipEntry);

          // The buffer is sized from the file's length and filled with a single read call, so the
          // whole file is held in memory at once.
          byte[] buffer = new byte[(int)new File(CartellaFiles + Ex + CurFile).length()];
          BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFiles + Ex + CurFile));
          input.read(buffer, 0, buffer.length);
          input.close();
          
          zipOutputStream.write(buffer);
          zipOutputStream.flush();
          zipOutputStream.closeEntry();
        }
        // finish writes the central directory; it runs only when status is 1, otherwise the stream
        // is just closed.
        zipOutputStream.finish();
        zipOutputStream.close();
      }
      else
        zipOutputStream.close();
      
      return status;
    }
    catch (Exception e)
    {
      System.out.println("Error in ZipSomeFiles: " + e.getMessage());
      return 0;
    }
  }

  /**
   * Zips every file under CartellaFiles with an empty FolderInZip, so entry names start with "/".
   */
  public int ZipFiles(String CartellaFiles,String NomeZip,String CartellaDest)
  {
    return ZipFiles(CartellaFiles,NomeZip,CartellaDest,"");
  }
  
  /**
   * Same flow as ZipSomeFiles without a filter: recurses into each subdirectory through
   * RecursiveZip, then adds the top-level files, skipping the output zip itself; returns 1 or 0.
   */
  public int ZipFiles(String CartellaFiles,String NomeZip,String CartellaDest,String FolderInZip)
  {
    try
    {
      //Ricava l'elenco dei file da zippare nella directory dei file zippati
      String Ex = "";
      String Ex2 = "";
      String Ex3 = "";
      if (CartellaDest.equals("") || CartellaDest.equals(null))
        CartellaDest = CartellaFiles;
      if (!CartellaFiles.endsWith("/"))
        Ex = "/";
      if (!CartellaDest.endsWith("/"))
        Ex2 = "/";
      if (!FolderInZip.endsWith("/"))
        Ex3 = "/";
      
      ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(CartellaDest + Ex2 + NomeZip));
      
      //Ricava l'elenco delle cartelle nella directory dei file da zippare
      String DirList = GetDirList(CartellaFiles);
          
      StringTokenizer TokenDir = new StringTokenizer(DirList,"|");
      String CurDir; 
      int status = 1;
      while (TokenDir.hasMoreTokens() && status == 1)
      {
        CurDir = TokenDir.nextToken();
        status = RecursiveZip(zipOutputStream,CartellaFiles+Ex,CartellaFiles+Ex,CurDir,FolderInZip + Ex3);
        ZipEntry zipEntry = new ZipEntry(FolderInZip + Ex3 + CurDir + "/");
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.closeEntry();
      }
      
      String FileList = GetFileList(CartellaFiles);
      String CurFile;

      StringTokenizer Token = new StringTokenizer(FileList,"|");

      if (status==1)
      {
        while (Token.hasMoreTokens()) 
        {
          CurFile = Token.nextToken();
          if (new File(CartellaFiles + Ex + CurFile).equals(new File(CartellaDest + Ex2 + NomeZip)))
            continue;

          ZipEntry zipEntry = new ZipEntry(FolderInZip + Ex3 + CurFile);
          zipOutputStream.putNextEntry(zipEntry);

          byte[] buffer = new byte[(int)new File(CartellaFiles + Ex + CurFile).length()];
          BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFiles + Ex + CurFile));
          input.read(buffer, 0, buffer.length);
          input.close();
          
          zipOutputStream.write(buffer);
          zipOutputStream.flush();
          zipOutputStream.closeEntry();
        }
        zipOutputStream.finish();
        zipOutputStream.close();
      }
      else
        zipOutputStream.close();
      
      return status;
    }
    catch (Exception e)
    {
      System.out.println("Error in ZipFiles: " + e.getMessage());
      return 0;
    }
  }

  /**
   * Delegates with an empty FolderInZip, so the single entry is named "/" followed by FileToZip.
   */
  public int ZipFile(String CartellaFile,String FileToZip,String NomeZip,String CartellaDest)
  {
    return ZipFile(CartellaFile,FileToZip,NomeZip,CartellaDest,"");
  }
  
  /**
   * Writes a zip holding exactly one file, CartellaFile/FileToZip, into CartellaDest/NomeZip
   * (CartellaFile when CartellaDest is empty); returns 1, or 0 if anything throws.
   */
  public int ZipFile(String CartellaFile,String FileToZip,String NomeZip,String CartellaDest,String FolderInZip)
  {
    try
    {
      //Ricava l'elenco dei file da zippare nella directory dei file zippati
      String Ex = "";
      String Ex2 = "";
      String Ex3 = "";
      if (!CartellaFile.endsWith("/"))
        Ex = "/";
      if (CartellaDest.equals("") || CartellaDest.equals(null))
        CartellaDest = CartellaFile;
      if (!CartellaDest.endsWith("/"))
        Ex2 = "/";
      if (!FolderInZip.endsWith("/"))
        Ex3 = "/";
      
      ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(CartellaDest + Ex2 + NomeZip));
      
      // Only the file name goes into the entry, prefixed by FolderInZip, never the folder it was
      // read from.
      ZipEntry zipEntry = new ZipEntry(FolderInZip + Ex3 + FileToZip);
      zipOutputStream.putNextEntry(zipEntry);

      File file = new File(CartellaFile + Ex + FileToZip);
      byte[] buffer = new byte[(int)file.length()];
      BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFile + Ex + FileToZip));
      input.read(buffer, 0, buffer.length);
      input.close();
      
      zipOutputStream.write(buffer);
      zipOutputStream.flush();
      zipOutputStream.closeEntry();
        
      zipOutputStream.finish();
      zipOutputStream.close();
      
      return 1;
    }
    catch (Exception e)
    {
      System.out.println("Errore in ZipFile: " + e.getMessage());
      return 0;
    }
  }

  /**
   * Lists the archive's entries by bare name, dropping any folder part.
   */
  public String GetZipFileList(String PathAndZipFile)
  {
    return GetZipFileList(PathAndZipFile,false);
  }
  
  /**
   * Returns entry names, each followed by "|" (so the list ends with a separator), without
   * repeats; an unreadable archive gives an empty string.
   */
  public String GetZipFileList(String PathAndZipFile,boolean FullPath)
  {
    String ElencoFiles = "";
    
    ZipEntry Entry;
    
    try
    {
      FileInputStream FileInput = new FileInputStream(PathAndZipFile);
      ZipInputStream ZipInput = new ZipInputStream(FileInput);
      String FileName;
      
      while ((Entry = ZipInput.getNextEntry()) != null) 
      {
        FileName = Entry.getName();
        
        if (FullPath)
        {
          // Wrapping both the list and the name in "|" makes the check match whole names only, so
          // "a.txt" is not treated as present just because "ba.txt" is.
          if (("|"+ElencoFiles).indexOf("|"+FileName+"|") == -1)
            ElencoFiles = ElencoFiles + FileName + "|";
        }
        else
        {
          // The part after the last "/" is used, so "dir/a.txt" and "other/a.txt" both count as
          // "a.txt" and appear once.
          if (("|"+ElencoFiles).indexOf("|"+FileName.substring(FileName.lastIndexOf("/")+1)+"|") == -1)
            ElencoFiles = ElencoFiles + FileName.substring(FileName.lastIndexOf("/")+1) + "|";
        }
      }
      
      ZipInput.close();
      FileInput.close();
      
    }
    catch (Exception e)
    {
      System.out.println("Errore in GetZipDirList: " + e.getMessage());
      ElencoFiles = "";
    }
    return ElencoFiles;
  }
  
  /**
   * Collects the distinct parent folders of the archive's file entries, each followed by "|";
   * "a/b/c.txt" contributes "a/b", and files at the root contribute nothing.
   */
  public String GetZipDirList(String PathAndZipFile)
  {
    String ElencoFiles = "";
    
    ZipEntry Entry;
    
    try
    {
      FileInputStream FileInput = new FileInputStream(PathAndZipFile);
      ZipInputStream ZipInput = new ZipInputStream(FileInput);
      String FileName;
      
      while ((Entry = ZipInput.getNextEntry()) != null) 
      {
        FileName = Entry.getName();
        if (FileName.indexOf("/")!=-1 || FileName.indexOf("\\")!=-1) 
        {
          // Directory entries are ignored; folders are derived from the files inside them.
          if (!Entry.isDirectory())
          {
            if (("|"+ElencoFiles).indexOf("|"+FileName.substring(0,FileName.lastIndexOf("/"))+"|") == -1)
              ElencoFiles += FileName.substring(0,FileName.lastIndexOf("/"))+"|";
          }
        }
      }
      ZipInput.close();
      FileInput.close();
    }
    catch (Exception e)
    {
      System.out.println("Errore in GetZipDirList: " + e.getMessage());
      ElencoFiles = "";
    }
    return ElencoFiles;
  }
  
	/**
	 * Adds folder CartellaFiles+CurrentNode and everything below it to the open stream,
	 * depth-first. BasePath is the root being zipped and is cut off the front of CartellaFiles to
	 * build relative entry names; returns 1, or 0 if anything below fails.
	 */
	private int RecursiveZip(ZipOutputStream zipOutputStream,String BasePath,String CartellaFiles,String CurrentNode,String FolderZip)
	{
		try
		{
			int status = 1;
			String Ex = "";
			if (!CurrentNode.endsWith("/"))
				Ex = "/";
			
			//Ricava l'elenco delle cartelle nella directory attualmente analizzata dei file zippati
			String DirList = GetDirList(CartellaFiles+CurrentNode);
			
			StringTokenizer TokenDir = new StringTokenizer(DirList,"|");
			String CurDir;
			
			//Scorri i nodi
			while (TokenDir.hasMoreTokens() && status == 1)
			{
				CurDir = TokenDir.nextToken();
				// The child's parent folder is this node's full path, while BasePath stays the
				// same down the whole recursion.
				status = RecursiveZip(zipOutputStream,BasePath,CartellaFiles+CurrentNode+Ex,CurDir,FolderZip);
				//Aggiunge la cartella attuale come directory
				ZipEntry zipEntry = new ZipEntry(
						FolderZip + CartellaFiles.substring(BasePath.length()) + CurrentNode + Ex + CurDir + "/");
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.closeEntry();
			}
			
					
			if (status==1)
			{
				String FileList = GetFileList(CartellaFiles+CurrentNode);
				String CurFile;
	
				StringTokenizer Token = new StringTokenizer(FileList,"|");
				
				//Scrivi i file della directory attuale
				while (Token.hasMoreTokens())
				{
					CurFile = Token.nextToken();
	
					// Example: BasePath "/data/", CartellaFiles "/data/sub/", CurrentNode "deep",
					// file x.txt gives entry FolderZip + "sub/deep/x.txt".
					ZipEntry zipEntry = new ZipEntry(FolderZip + CartellaFiles.substring(BasePath.length()) + CurrentNode + Ex + CurFile);
					zipOutputStream.putNextEntry(zipEntry);
	
					byte[] buffer = new byte[(int)new File(CartellaFiles + CurrentNode + Ex + CurFile).length()];
					BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFiles + CurrentNode + Ex + CurFile));
					input.read(buffer, 0, buffer.length);
					input.close();
	
					zipOutputStream.write(buffer);
					zipOutputStream.closeEntry();
				}
			}
			return status;
		}
		catch (Exception e)
		{
			System.out.println("Error in ZipFiles (RecursiveZip): " + e.getMessage());
			return 0;
		}
	}

  /**
   * Same walk as RecursiveZip but adds only files whose name contains Filter; subdirectories are
   * always descended into, and their directory entries are added even when no file inside matches.
   */
  private int RecursiveZipSome(ZipOutputStream zipOutputStream,String BasePath,String CartellaFiles,String CurrentNode,String FolderZip,String Filter)
  {
    try
    {
      int status = 1;
      String Ex = "";
      if (!CurrentNode.endsWith("/"))
        Ex = "/";
      
      //Ricava l'elenco delle cartelle nella directory attualmente analizzata dei file zippati
      String DirList = GetDirList(CartellaFiles+CurrentNode);
      
      StringTokenizer TokenDir = new StringTokenizer(DirList,"|");
      String CurDir; 
      
      //Scorri i nodi
      while (TokenDir.hasMoreTokens() && status==1)
      {
        CurDir = TokenDir.nextToken();
        status = RecursiveZipSome(zipOutputStream,BasePath,CartellaFiles+CurrentNode+Ex,CurDir,FolderZip,Filter);
            //Aggiunge la cartella attuale come directory
        ZipEntry zipEntry = new ZipEntry(FolderZip + CartellaFiles.substring(BasePath.length()) + CurrentNode + Ex + CurDir + "/");
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.closeEntry();
      }
          
      if (status==1)
      {
        // The filter is applied per folder through DirFilter, so it is a substring test on the
        // file name, not a pattern.
        String FileList = GetFileList(CartellaFiles+CurrentNode,Filter);
        String CurFile;

        StringTokenizer Token = new StringTokenizer(FileList,"|");

        while (Token.hasMoreTokens()) 
        {
          CurFile = Token.nextToken();

          ZipEntry zipEntry = new ZipEntry(FolderZip + CartellaFiles.substring(BasePath.length()) + CurrentNode + Ex + CurFile);
          zipOutputStream.putNextEntry(zipEntry);

          byte[] buffer = new byte[(int)new File(CartellaFiles + CurrentNode + Ex + CurFile).length()];
          BufferedInputStream input = new BufferedInputStream(new FileInputStream(CartellaFiles + CurrentNode + Ex + CurFile));
          input.read(buffer, 0, buffer.length);
          input.close();

          zipOutputStream.write(buffer);
          zipOutputStream.closeEntry();
        }
      }
      return status;
    }
    catch (Exception e)
    {
      System.out.println("Errore in ZipSomeFiles (RecursiveZipSome): " + e.getMessage());
      return 0;
    }
  }
	
  /**
   * Extracts every archive whose name contains ".zip" in CartellaZips into CartellaDestFiles,
   * keeping entry paths; returns 1 after all archives, 0 on the first null, missing-file or I/O
   * error, including an entry that would land outside the destination.
   */
  public int UnZipFiles(String CartellaZips,String CartellaDestFiles)
  {
    try
    {
      // Backslashes become "/" so the endsWith("/") checks and buildDirectory, which splits on
      // "/", work on Windows-style paths.
      CartellaZips = CartellaZips.replace('\\','/');
      CartellaDestFiles = CartellaDestFiles.replace('\\','/');
      String DestBase = CartellaDestFiles;
      
      ZipEntry Entry;			
      FileOutputStream FileOutput = null;
      String Ex = "";
      String Ex2 = "";
      
      if (!CartellaZips.endsWith("/"))
        Ex = "/";
      //Ricava l'elenco dei file zippati nella directory dei file da unzippare
      String ElencoZips = GetFileList(CartellaZips,".zip");
      // ".zip" is matched as a substring of the name, case-sensitively, through DirFilter.
      StringTokenizer TokZip = new StringTokenizer(ElencoZips,"|");
      while (TokZip.hasMoreTokens()) 
      {
        String CurZipFile = TokZip.nextToken();
        
        FileInputStream FileInput = new FileInputStream(CartellaZips+Ex+CurZipFile);
        System.out.println("Unzipping: "+CartellaZips+Ex+CurZipFile);
        ZipInputStream ZipInput = new ZipInputStream(FileInput);
        
        while ((Entry = ZipInput.getNextEntry()) != null) 
        {
          String FileName = Entry.getName();
          // The separator is added only when neither the destination ends with "/" nor the entry
          // name starts with one, avoiding a doubled "/".
          Ex2 = "";
          if (!CartellaDestFiles.endsWith("/"))
            if (!FileName.startsWith("/"))
              Ex2 = "/";
          // Directory entries produce no output; their folders are created only when a file inside
          // needs them.
          if (!FileName.endsWith("/"))
          {
            try
            {
              // With destination "/" and an absolute entry name, the entry name alone is the
              // target path; CartellaDestFiles stays "" for the following entries.
              if (CartellaDestFiles.equals("/") && FileName.startsWith("/"))
              {
                Ex2 = "";
                CartellaDestFiles = "";
              }
              // Checked against DestBase, the destination as given, before any file is opened; the
              // IOException is not caught by the inner catch, so it ends the whole extraction with
              // 0.
              if (!isInsideFolder(DestBase, CartellaDestFiles + Ex2 + FileName))
                throw new IOException("Zip entry outside destination folder: " + FileName);
              FileOutput = new FileOutputStream(CartellaDestFiles + Ex2 + FileName);        
            }
            catch (FileNotFoundException e)
            {
              //Crea tutta la struttura delle directory
              buildDirectory(CartellaDestFiles + Ex2 + FileName.substring(0,Math.max(0,FileName.lastIndexOf("/"))));
              // After buildDirectory has created the missing parent folders, opening the file is
              // attempted once more; a second failure propagates and returns 0.
              if (!FileName.endsWith("/"))
                FileOutput = new FileOutputStream(CartellaDestFiles + Ex2 + FileName);        
            }
            
            BufferedOutputStream TargetStream = new BufferedOutputStream( FileOutput,DATA_BLOCK_SIZE);
            byte data[] = new byte[DATA_BLOCK_SIZE];
            int byteCount;

            String Ent = Entry.getName();

            if (!Ent.endsWith("/"))
            {
              // ZipInputStream.read returns -1 at the end of the current entry, not of the
              // archive, so this copies exactly one entry in DATA_BLOCK_SIZE chunks.
              while ((byteCount = ZipInput.read(data, 0, DATA_BLOCK_SIZE)) != -1) 
                TargetStream.write(data, 0, byteCount);
              TargetStream.flush();
            }
            TargetStream.close();
          }
        }
        ZipInput.close();
        FileOutput = null;
      }
      return 1;
    }
    catch (NullPointerException e)
    {
      // A null argument fails at the first replace call and ends up here.
      System.out.println("Error in UnZipFiles NullPointerException: " + e.getMessage());
      return 0;
    }
    catch (FileNotFoundException e)
    {
      System.out.println("Error in UnZipFiles FileNotFoundException: " + e.getMessage());
      return 0;
    }
    catch (IOException e)
    {
      System.out.println("Error in UnZipFiles IOException: " + e.getMessage());
      return 0;
    }
  }

  /**
   * Extracts one archive, CartellaZip/NomeZip, into CartellaDestFiles with the same path rules and
   * isInsideFolder check as UnZipFiles; returns 1, or 0 on any exception.
   */
  public int UnZipFile(String CartellaZip,String NomeZip,String CartellaDestFiles)
  {
    try
    {
      CartellaZip = CartellaZip.replace('\\','/');
      CartellaDestFiles = CartellaDestFiles.replace('\\','/');
      String DestBase = CartellaDestFiles;
      
      ZipEntry Entry;			
      FileOutputStream FileOutput = null;
      String Ex = "";
      String Ex2 = "";
      
      if (!CartellaZip.endsWith("/"))
        Ex = "/";
      //Ricava l'elenco dei file zippati nella directory dei file da unzippare
      FileInputStream FileInput = new FileInputStream(CartellaZip+Ex+NomeZip);
      ZipInputStream ZipInput = new ZipInputStream(FileInput);

       while ((Entry = ZipInput.getNextEntry()) != null) 
       {
         String FileName = Entry.getName();
         Ex2 = "";
         // A destination of exactly "/" never gets an extra separator, so relative entry names are
         // resolved against the working directory.
         if (CartellaDestFiles.equals("/"))
         {
           Ex2 = "";
         }
         else
         {
           if (!CartellaDestFiles.endsWith("/"))
             if (!FileName.startsWith("/"))
               Ex2 = "/";
         }

         if (!FileName.endsWith("/"))
         {
           try
           {
             // The previous entry's stream is closed before the next file is opened, so at most
             // one output file is open at a time.
             if (FileOutput != null)
             {
               FileOutput.close();
               FileOutput = null;
             }
             if (CartellaDestFiles.equals("/") && FileName.startsWith("/"))
             {
               Ex2 = "";
               CartellaDestFiles = "";
             }
             // Rejects names whose canonical target is not under DestBase, for example "../x.txt",
             // before anything is written.
             if (!isInsideFolder(DestBase, CartellaDestFiles + Ex2 + FileName))
               throw new IOException("Zip entry outside destination folder: " + FileName);
             FileOutput = new FileOutputStream(CartellaDestFiles + Ex2 + FileName);        
           }
           catch (FileNotFoundException e)
           {
             //Crea tutta la struttura delle directory
             buildDirectory(CartellaDestFiles + Ex2 + FileName.substring(0,Math.max(0,FileName.lastIndexOf("/"))));
             if (!FileName.endsWith("/"))
               FileOutput = new FileOutputStream(CartellaDestFiles + Ex2 + FileName);        
           }

           BufferedOutputStream TargetStream = new BufferedOutputStream( FileOutput,DATA_BLOCK_SIZE);
           byte data[] = new byte[DATA_BLOCK_SIZE];
           int byteCount;

           String Ent = Entry.getName();

           if (!Ent.endsWith("/"))
           {
             while ((byteCount = ZipInput.read(data, 0, DATA_BLOCK_SIZE)) != -1) 
               TargetStream.write(data, 0, byteCount);
             TargetStream.flush();
           }
           TargetStream.close();
         }
       }
       ZipInput.close();
       if (FileOutput != null)
         FileOutput.close();
       FileInput.close();      
      
       return 1;
     }
     catch (Exception e)
     {
       System.out.println("Errore in UnZipFile: " + e.getMessage());
       return 0;
     }
   }

  /**
   * Like UnZipFile but extracts only entries whose full name contains FilterExFiles, ignoring
   * case; other entries are passed over without being read.
   */
  public int UnZipFile(String CartellaZip,String NomeZip,String CartellaDestFiles,String FilterExFiles)
  {
    try
    {
      CartellaZip = CartellaZip.replace('\\','/');
      CartellaDestFiles = CartellaDestFiles.replace('\\','/');
      String DestBase = CartellaDestFiles;
      
      ZipEntry Entry;			
      FileOutputStream FileOutput = null;
      String Ex = "";
      String Ex2 = "";
      
      if (!CartellaZip.endsWith("/"))
        Ex = "/";
      //Ricava l'elenco dei file zippati nella directory dei file da unzippare
      FileInputStream FileInput = new FileInputStream(CartellaZip+Ex+NomeZip);
      ZipInputStream ZipInput = new ZipInputStream(FileInput);

       while ((Entry = ZipInput.getNextEntry()) != null) 
       {
         String FileName = Entry.getName();

         // Example: filter ".XML" matches "conf/App.xml" but also "a.xml.bak".
         if (FileName.toLowerCase().indexOf(FilterExFiles.toLowerCase())!=-1)
         {
           Ex2 = "";
           if (CartellaDestFiles.equals("/"))
           {
             Ex2 = "";
           }
           else
           {
             if (!CartellaDestFiles.endsWith("/"))
               if (!FileName.startsWith("/"))
                 Ex2 = "/";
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
               if (CartellaDestFiles.equals("/") && FileName.startsWith("/"))
               {
                 Ex2 = "";
                 CartellaDestFiles = "";
               }
               if (!isInsideFolder(DestBase, CartellaDestFiles + Ex2 + FileName))
                 throw new IOException("Zip entry outside destination folder: " + FileName);
               FileOutput = new FileOutputStream(CartellaDestFiles + Ex2 + FileName);        
             }
             catch (FileNotFoundException e)
             {
               //Crea tutta la struttura delle directory
               buildDirectory(CartellaDestFiles + Ex2 + FileName.substring(0,Math.max(0,FileName.lastIndexOf("/"))));
               if (!FileName.endsWith("/"))
                 FileOutput = new FileOutputStream(CartellaDestFiles + Ex2 + FileName);        
             }

             BufferedOutputStream TargetStream = new BufferedOutputStream( FileOutput,DATA_BLOCK_SIZE);
             byte data[] = new byte[DATA_BLOCK_SIZE];
             int byteCount;
    
             String Ent = Entry.getName();

             if (!Ent.endsWith("/"))
             {
               while ((byteCount = ZipInput.read(data, 0, DATA_BLOCK_SIZE)) != -1) 
                 TargetStream.write(data, 0, byteCount);
               TargetStream.flush();
             }
             TargetStream.close();
           }
         }
       }
       ZipInput.close();
       if (FileOutput != null)
         FileOutput.close();
       FileInput.close();      
      
       return 1;
     }
     catch (Exception e)
     {
       System.out.println("Errore in UnZipFile: " + e.getMessage());
       return 0;
     }
   }

  /**
   * Creates FullPath and any missing parents; returns 1 whenever buildDirectory does not throw,
   * without checking whether the folder now exists.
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
   * True when PathAndFile resolves to a path under Folder. getCanonicalPath removes "." and ".."
   * segments and follows links, so "/out/../etc/x" resolves outside "/out".
   */
  private boolean isInsideFolder(String Folder,String PathAndFile)
    throws IOException
  {
    // An empty Folder is treated as the root "/".
    String base = new File(Folder.equals("") ? "/" : Folder).getCanonicalPath();
    String target = new File(PathAndFile).getCanonicalPath();
    // The trailing separator makes "/out2/a" fail for base "/out", which a plain prefix test would
    // accept.
    if (!base.endsWith(File.separator))
      base += File.separator;
    return target.startsWith(base);
  }

  /**
   * Rebuilds the path from its "/"-separated parts and creates every missing level with mkdirs;
   * mkdirs' result is not checked.
   */
  protected void buildDirectory(String entryName)
    throws IOException
  {
    // StringTokenizer skips empty tokens, so "a//b" becomes "a/b/".
    StringTokenizer st = new StringTokenizer(entryName,"/");
    int levels = st.countTokens(); 

    StringBuffer directory = new StringBuffer();

    // The tokenizer drops the leading "/", so it is restored to keep absolute paths absolute.
    if (entryName.startsWith("/"))
      directory.append("/");
    // Now create the directories for the hierarchy
    for (int i = 0; i < levels; i++)
    {
      directory.append(st.nextToken()+"/");
    }
    File newDir = new File(directory.toString());

    newDir.mkdirs();
  }
	
  /**
   * Renames each regular file in SourceDir into TargetDir under the same name; subdirectories
   * stay. Returns 1 unless an exception is thrown, since renameTo's boolean is not checked.
   */
  public int MoveFiles(String SourceDir,String TargetDir)
  {
    try
    {
      String FileList = GetFileList(SourceDir);
      String CurFile;
      StringTokenizer Token = new StringTokenizer(FileList,"|");
      String Ex = "";
      String Ex2 = "";
      if (!SourceDir.endsWith("/"))
        Ex = "/";
      if (!TargetDir.endsWith("/"))
        Ex2 = "/";

      while (Token.hasMoreTokens()) 
      {
        CurFile = Token.nextToken();

        File Move = new File(SourceDir + Ex + CurFile);
        Move.renameTo(new File(TargetDir + Ex2 + CurFile));
      }

      return 1;
    }
    catch (Exception e)
    {
      System.out.println("Errore in MoveFiles: " + e.getMessage());
      return 0;
    }
  }

  /**
   * Copies then deletes the source only if the copy returned 1; the result is that of the
   * deletion, so 0 means either step failed.
   */
  public int MoveFile(String SourceDirAndFile,String TargetDirAndFile)
  {
    int ret = 0;
    
    ret = CopyFile(SourceDirAndFile,TargetDirAndFile);
    if (ret==1)
      ret = DeleteFile(SourceDirAndFile);
      
    return ret;
  }
  
  /**
   * Deletes the regular files in Path whose name contains Filter; keeps going after a failure and
   * returns 0 if any deletion failed, 1 otherwise, including when nothing matched.
   */
  public int DeleteFiles(String Path,String Filter)
  {
    String FileList = GetFileList(Path,Filter);
    String Ex;
    // Both separators count as present here, unlike most other methods, which check only "/".
    if (!Path.endsWith("/") && !Path.endsWith("\\"))
      Ex = "/";
    else
      Ex = "";
    StringTokenizer Token = new StringTokenizer(FileList,"|");
    String CurFile;
    int ret = 1;
    while (Token.hasMoreTokens()) 
    {
      CurFile = Token.nextToken();
      if (DeleteFile(Path+Ex+CurFile)==0)
        ret = 0;
    }
    return ret;
  }
	
	/**
	 * Returns 1 only when File.delete succeeds; a folder is removed only if it is already empty,
	 * which RecursiveDelTree relies on.
	 */
	public int DeleteFile(String PathAndFile)
	{
    int i = 0;
		try
    {
      
      File file = new File(PathAndFile);
  
  	  if (file.delete())
        i = 1;
	  }
    catch (Exception Ex)
    {
  	  System.out.println("Errore in DeleteFile: " + Ex.getMessage());
    }
    return i;
	}
	
	/**
	 * Empties StartPath depth-first: each subdirectory is emptied by recursion and then deleted,
	 * after which the files of this level are deleted. StartPath itself is kept.
	 */
	private int RecursiveDelTree(String StartPath)
	{
		String Ex;
		if (StartPath.endsWith("/"))
			Ex = "";
		else
			Ex = "/";
    //Ricava l'elenco delle cartelle nella directory attualmente analizzata
    String DirList = GetDirList(StartPath);
        
    StringTokenizer TokenDir = new StringTokenizer(DirList,"|");
    String CurDir; 
    int status = 1;
    while (TokenDir.hasMoreTokens())
    {
      CurDir = TokenDir.nextToken();
      // status is reassigned for every subdirectory, so the file loop below depends on the last
      // subdirectory's outcome.
      status = RecursiveDelTree(StartPath+Ex+CurDir);
      if (status==1)
      	status = DeleteFile(StartPath+Ex+CurDir);
    }
        
    String FileList = GetFileList(StartPath);
    String CurFile;

    StringTokenizer Token = new StringTokenizer(FileList,"|");

    // The returned value is the result of the last file deletion, or of the last subdirectory when
    // there are no files.
    if (status==1)
    {
      while (Token.hasMoreTokens()) 
      {
        CurFile = Token.nextToken();
        status = DeleteFile(StartPath+Ex+CurFile);
      }
    }
    return status;
	}
	
	public int DeleteTree(String StartPath)
	{
	  return DeleteTree(StartPath,false);
	}	

	/**
	 * Empties StartPath and, when RemoveFolder is true and emptying returned 1, deletes StartPath
	 * itself.
	 */
	public int DeleteTree(String StartPath,boolean RemoveFolder)
	{
      int ret = RecursiveDelTree(StartPath);
      if (ret==1)
    	if (RemoveFolder)
    		ret = DeleteFile(StartPath);
        
      return ret;
	}

  /**
   * Doubles each single quote, giving the same result as PrepString but callable without an
   * instance; a string without quotes is returned as is.
   */
  public static String cambiaApici(String aps)
  {
    String serv1 = ""; 
    String serv2 = "";
    String z0;
    int lunga0;
    if (aps.indexOf("'") != -1) 
    {
      lunga0 = aps.length();
      for (int i0=0;i0<lunga0;i0++) 
      {
        z0 = aps.substring(i0,i0+1);
        if (z0.equals("'")) serv1+="''"; else serv1+=z0;
      }
      serv2 = serv1;
    } 
    else 
    {
      serv2 = aps;
    }
    return serv2;
  }

  /**
   * Replaces every non-overlapping occurrence of searchFor, scanning left to right, without
   * regular expressions. Example: "ab" with "x" in "abcab" counts 2 hits, sizes the buffer
   * 5+(1-2)*2=3 and returns "xcx".
   */
  public static String replace(String searchFor, String replaceWith,String searchInto)
  {
    int count = 0;
    int i = 0;
    while ((i = searchInto.indexOf(searchFor, i)) != -1)
    {
      count++;
      i += searchFor.length();
    }
    
    // The first pass counts matches only to size the StringBuffer for the final length.
    StringBuffer sb = new StringBuffer(searchInto.length() + (replaceWith.length() - searchFor.length())* count);
    i = 0; 
    while (true)
    {
      int j = searchInto.indexOf(searchFor, i);
      if (j == -1) break;
      // Text between matches is copied unchanged; the search restarts after the match, so
      // replacement text is never searched again.
      sb.append(searchInto.substring(i, j)).append(replaceWith);
      i = j + searchFor.length();
    }
    
    sb.append(searchInto.substring(i));
    return sb.toString();
  }
	
	/**
	 * Returns the first file in PathSearchFor whose name starts with StartsWith and ends with
	 * EndsWith, both ignoring case, or IfNotFound; "first" follows File.list order.
	 */
	public String GetFileName(String PathSearchFor,String StartsWith,String EndsWith,String IfNotFound)
	{
		// The filtered listing narrows candidates to names containing EndsWith; the test below
		// then requires it at the end.
		String ElencoFiles = GetFileList(PathSearchFor,EndsWith);
		  
		StringTokenizer Token = new StringTokenizer(ElencoFiles,"|");

		String CurrentFile;
		String MatchFile = "";
		while (Token.hasMoreTokens())
     	{
   	  	CurrentFile = Token.nextToken();
	   	  // The length checks keep both substring calls in range and require a name longer than
	   	  // each affix. Example: "rep_01.csv" matches StartsWith "rep", EndsWith ".csv".
	   	  if (CurrentFile.length()>EndsWith.length() && CurrentFile.length()>StartsWith.length() &&
	   	  	  CurrentFile.substring(0,StartsWith.length()).equalsIgnoreCase(StartsWith) &&
	   	  	  CurrentFile.substring(CurrentFile.length()-EndsWith.length()).equalsIgnoreCase(EndsWith))
	   	  {
	   		  MatchFile = CurrentFile;
	   		  break;
	   	  }
     	}
		if (MatchFile.equals(""))
	   		MatchFile = IfNotFound;
		return MatchFile;
	}
	
	/**
	 * Same search over all files, returning the full path; when nothing matches it returns
	 * PathSearchFor joined with IfNotFound instead.
	 */
	public String GetFileNameAndPath(String PathSearchFor,String StartsWith,String EndsWith,String IfNotFound)
	{
		String ElencoFiles = GetFileList(PathSearchFor);
		  
		StringTokenizer Token = new StringTokenizer(ElencoFiles,"|");
    String Ex = "";
    if (!PathSearchFor.endsWith("/"))
      Ex = "/";
		String CurrentFile;
		String MatchFile = "";
		while (Token.hasMoreTokens())
     	{
   	  	CurrentFile = Token.nextToken();
	   	  if (CurrentFile.length()>EndsWith.length() && CurrentFile.length()>StartsWith.length() &&
	   	  	  CurrentFile.substring(0,StartsWith.length()).equalsIgnoreCase(StartsWith) &&
	   	  	  CurrentFile.substring(CurrentFile.length()-EndsWith.length()).equalsIgnoreCase(EndsWith))
	   	  {
	   		  MatchFile = PathSearchFor + Ex + CurrentFile;
	   		  break;
	   	  }
     	}
		if (MatchFile.equals(""))
	   		MatchFile = PathSearchFor + Ex +IfNotFound;
		return MatchFile;
	}

	/**
	 * Copies by reading the whole source into memory and writing it to the target, which is
	 * created or overwritten; returns 1, or 0 if any step throws.
	 */
	public int CopyFile(String SourceDirAndFile,String TargetDirAndFile)
  {
    int i = 0;
    try
    {
      File file = new File(SourceDirAndFile);

      byte[] buffer = new byte[(int)file.length()];
      BufferedInputStream input = new BufferedInputStream(new FileInputStream(SourceDirAndFile));
      input.read(buffer, 0, buffer.length);
      input.close();
      
      BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(TargetDirAndFile));
      output.write(buffer, 0, buffer.length);
      output.flush();
      output.close();
      
      i = 1;
    }
    catch (Exception e)
    {
      System.out.println("Errore in CopyFile: " + e.getMessage());
    }
    return i;
  }
	
	/**
	 * Creates a single folder level with mkdir, so the parent must already exist; returns 1 when
	 * no exception occurs, whether or not mkdir succeeded.
	 */
	public int CreateFolder(String Folder)
	{
		int i;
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
			i = 1;
		}
		catch (Exception Ex)
		{
  		System.out.println("Error in Create Folder: " + Ex.getMessage());
  		i = 0;
  	}
		return i;
	}
	
	/**
	 * Appends Message and the platform line separator to FileName, creating the file when it does
	 * not exist; returns 0 and prints the error if the file cannot be opened or written.
	 */
	public int WriteLogFile(String FileName, String Message)
  {
    RandomAccessFile logFile;
    String newLine = System.getProperty("line.separator");
    int result = 1;
    
    try
    {
      logFile = new RandomAccessFile(new File(FileName),"rw");
      // Seeking to the current length makes each write an append, since "rw" mode opens the file
      // at position 0.
      logFile.seek(logFile.length());
      // writeBytes keeps only the low eight bits of each char, so characters outside Latin-1 are
      // altered in the log.
      logFile.writeBytes(Message+newLine);
      logFile.close();
    }
    catch (IOException e)
    {
      System.out.println ("Error while opening log file : " + FileName + "\n" +e);
      result =0;
    }
    return result;
  }	

  /**
   * Float.toString can give exponent form such as 1.0E-5, which the string formatter cannot
   * handle; BigDecimal.toPlainString expands it to 0.000010 first.
   */
  public float FormatNumber(float Num,int Decimali)
  {
    return Float.parseFloat(FormatNumber(new BigDecimal(Float.toString(Num)).toPlainString(),Decimali));
  }

  /**
   * Decimali is not used: an int has no fraction, so its text is formatted with 0 decimals.
   * Example: "42" becomes "42.0", then "42." and finally "42".
   */
  public int FormatNumber(int Num,int Decimali)
  {
    return Integer.parseInt(FormatNumber(Integer.toString(Num),0));
  }

  /**
   * Same as the int overload: formatted with 0 decimals whatever Decimali is.
   */
  public long FormatNumber(long Num,int Decimali)
  {
    return Long.parseLong(FormatNumber(Long.toString(Num),0));
  }

  /**
   * BigDecimal.valueOf uses the double's shortest decimal text, and toPlainString removes any
   * exponent before formatting.
   */
  public double FormatNumber(double Num,int Decimali)
  {
    return Double.parseDouble(FormatNumber(BigDecimal.valueOf(Num).toPlainString(),Decimali));
  }

  /**
   * Cuts Num to Decimali decimals plus one extra digit, then rounds on that digit. Accepts "." or
   * "," as the decimal mark and keeps the one given; the string must be plain digits with an
   * optional sign.
   */
  public String FormatNumber(String Num,int Decimali)
  {
    String s;
    // Zeros are appended so the cut never runs past the end. Example: "3.14159" with 2 decimals
    // cuts at 1+1+2+1=5 giving "3.141"; "42" with 2 decimals becomes "42.000".
    if (Num.replace(',','.').indexOf(".")==-1)
      s = (Num + ".0000000000000000000000").substring(0,Num.length()+1+Decimali+1);
    else
      s = (Num + "0000000000000000000000").substring(0,Num.replace(',','.').indexOf(".")+1+Decimali+1);

    String s2;
    // With Decimali 0 and no fraction the cut ends on the decimal mark, which is dropped and
    // leaves the integer.
    if (s.endsWith("."))
      s2 = s.substring(0,s.length()-1);
    else
    {
      // Only the one extra digit is examined: above 5 the value is rounded up through BigDecimal,
      // otherwise the digit is dropped. "2.678" with 2 decimals gives "2.68"; "3.141" gives
      // "3.14".
      if (new Integer(s.substring(s.length()-1)).intValue()>5)
      {
        // One unit is added to the last kept digit, carrying into the digits before it
        String s1 = new BigDecimal(s.replace(',','.')).setScale(Decimali,RoundingMode.UP).toPlainString();
        // BigDecimal always prints "."; the comma is put back when the input used one, so "3,678"
        // gives "3,68".
        s2 = s.indexOf(',')!=-1?s1.replace('.',','):s1;
      }
      else
        s2 = s.substring(0,s.length()-1);
    }
    // Removes the bare decimal mark left when Decimali is 0 and the extra digit was dropped, as in
    // "7." becoming "7".
    if (s2.endsWith(".") && Decimali == 0)
      s2 = s2.substring(0,s2.length()-1);
    return s2;
  }

  /**
   * Formats Num to Decimali decimals, then writes CarDecimali as the decimal mark and inserts
   * CarPunteggiatura every three integer digits. Example: "1234567.891", 2, ".", "," gives
   * "1.234.567,89".
   */
  public String FormatNumber(String Num,int Decimali,String CarPunteggiatura,String CarDecimali)
  {
  	// A number in exponent form is returned unchanged, without rounding or grouping.
  	if (Num.indexOf("E")==-1)
  	{
      String st = "";
      String ret = FormatNumber(Num,Decimali);
      int i;
      if (Decimali>0)
      {
      	// Both marks are mapped because the inner FormatNumber keeps whichever mark the input had;
      	// with 0 decimals no mark remains and this step is skipped.
      	ret = ret.replace(',', CarDecimali.charAt(0));
      	ret = ret.replace('.', CarDecimali.charAt(0));
      }
      if (!CarPunteggiatura.equals(""))
      {
        // The integer part is reversed so digits can be grouped in threes from the right by
        // counting from the start, then reversed back afterwards.
        String intPart = reverseString(ret.indexOf(CarDecimali)!=-1?ret.substring(0,ret.indexOf(CarDecimali)):ret);
        // The separator is added after every third digit except the last, so "7654321" becomes
        // "765.432.1" and, reversed, "1.234.567".
        for (i = 1;i<=intPart.length();i++)
        {
          st += intPart.substring(i-1,i);
          if (i%3 == 0)
          {
            if (i<intPart.length())
              st += CarPunteggiatura;
          }
        }
        st = reverseString(st);
  
        ret = st + (ret.indexOf(CarDecimali)!=-1?ret.substring(ret.indexOf(CarDecimali)):"");
      }
      return ret;
  	}
  	else
  		return Num;
  }

  /**
   * Builds the reverse one character at a time, so "abc" gives "cba" and an empty string gives an
   * empty string.
   */
  public String reverseString(String st) 
  {
    String res = "";
    for(int i = 0; i < st.length(); i++) 
    {
      res = res + st.substring(st.length()-i-1,st.length()-i);
    }
    return res;
  }


}
