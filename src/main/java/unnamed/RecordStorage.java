package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Static class containing useful methods for working with persistent record stores.
 * Provides read/write support for state, settings, URLs and file listings.
 */
public final class RecordStorage
{
    /**
     * Reads the state record (file path URLs) from the record store.
     * Populates the noneText and noneLabel fields (the two stored folder paths) of the given screen object.
     * @param screen The DownloadScreen instance to load state into.
     * @return true if successful, false otherwise.
     */
    public static boolean loadState ( DownloadScreen screen ) {
		if ( null != screen ) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore ( "fileUrl", true );
			} catch ( Exception ex ) {
				return false;
			}
			try {
				int count = rs.getNumRecords ( );
				// Records 1 and 2 hold noneText and noneLabel in the order saveState adds them. If
				// only record 1 exists, reading record 2 throws into the empty catch, leaving
				// noneText loaded and noneLabel unchanged.
				if ( count >= 1 ) {
					// Read the temp record 1
					screen.noneText = fromUtf8Bytes(rs.getRecord( 1));
					// Read the temp record 2
					screen.noneLabel = fromUtf8Bytes(rs.getRecord( 2));
				}
			} catch ( Exception e ) {
			}
			try  {
				rs.closeRecordStore ( );
			} catch ( Exception ex ) {
				
			}
			// Returns true even when the store was empty or a read failed; only a failed open
			// gives false.
			return true;
		}	
		return false;
    } // end of loadState ( DownloadScreen screen )

    /**
     * Saves the current state (file path URLs) to the record store.
     * Deletes existing store and creates new one.
     * @param screen The DownloadScreen instance containing the state to save.
     * @return true if successful, false otherwise.
     */
    public static boolean saveState ( DownloadScreen screen ) {
		if ( null != screen ) {
			RecordStore rs = null;
			try {
				// The store is deleted first so the two addRecord calls below get IDs 1 and 2,
				// which loadState reads back by those IDs.
				RecordStore.deleteRecordStore ( "fileUrl" );
			} catch ( Exception e ) {
			}
			try {
				rs = RecordStore.openRecordStore ( "fileUrl", true );
			} catch ( Exception ex ) {
				return false;
			}
			String str;
			try {
				//
				// Save the temp record about urls of the path.
				//
				byte[] array;
				str = screen.noneText;
				array = str.getBytes ( "UTF-8" );
				rs.addRecord ( array, 0, array.length );
				
				array = screen.noneLabel.getBytes ( "UTF-8" );
				rs.addRecord ( array, 0, array.length );
			} catch ( Exception ee ) {
				try {
					rs.closeRecordStore ( );
					RecordStore.deleteRecordStore ( "fileUrl" );
				} catch ( Exception ex1 ) { }
			}
			
			try {
				rs.closeRecordStore ( );
			} catch ( Exception ex ) { }
			return true;
		}	
		return false;
    } // end of saveState ( DownloadScreen screen )

    /**
     * Saves the download list (entries) to the record store in JSON-like format.
     * First deletes existing store and creates new one.
     * Escapes single quotes in file URLs.
     * @param screen Screen containing entries to save.
     * @return true if successful, false otherwise.
     */
    public static boolean saveLoadList( DownloadScreen screen){
    	if ( null != screen ) {
			RecordStore rs = null;
			String str = null;
			try {
				RecordStore.deleteRecordStore ( "LoadList" );
			} catch ( Exception e ) {
			}
			// The old list is already deleted at this point, so a null entries array leaves no
			// stored list.
			if( null == screen.tasks)
				return false;
			try {
				rs = RecordStore.openRecordStore ( "LoadList", true);
				// With an empty entries array the loop never runs and an empty record is stored.
				str = "";
				for (int i=0; i< screen.tasks.length;i++)
				{
					if(i==0){
						str = "{'count':" + screen.tasks.length + ",'list':[";	
					}
					String filename = screen.tasks[i].fileName;
					// jj counts the backslashes already inserted, so j+jj maps a position in
					// fileUrl to the same character in the growing filename; a'b'c becomes
					// a\'b\'c.
					int jj=0;
					for(int j=0; j< screen.tasks[i].fileName.length() ;j++)
					{
						if(screen.tasks[i].fileName.charAt(j) == '\''){
							filename = filename.substring(0,j+jj)+"\\"+filename.substring(j+jj,filename.length());
							jj++;
						}
					}
					// Only fileUrl is escaped. url goes in as is, and for fileName only its length
					// is written.
					str = str + "{'iss':" + screen.tasks[i].bytesDone
				    + ",'size':" + screen.tasks[i].totalBytes
				    + ",'persent':" + screen.tasks[i].percent
				    + ",'status':" + screen.tasks[i].state
				    + ",'fnlen':" + screen.tasks[i].content.length()	    
					+ ",'furl':'" + filename
					+ "','url':'" + screen.tasks[i].url	+ "'}";
					if(i == screen.tasks.length -1){
						str += "]}";	
					}else{
						str +=",";
					}
				}				
			
				byte[] array;
				array = str.getBytes ( "UTF-8" );
				rs.addRecord ( array, 0, array.length );
				
				
			} catch ( Exception ee ) {
				try {
					rs.closeRecordStore ( );
					RecordStore.deleteRecordStore ( "LoadList" );
				} catch ( Exception ex1 ) { }
			}
			
			try {
				rs.closeRecordStore ( );
			} catch ( Exception ex ) { }
			return true;
		}	
		return false;
    }
    /**
     * Reads the download list from the record store.
     * @return JSON-like string of entries, or null if error/no data.
     */
    public static String readLoadList(){
    	RecordStore rs = null;
    	try {
			// Opening with create set means a missing list yields an empty store; getRecord(1)
			// then throws, the store is deleted again, and the result is null.
			rs = RecordStore.openRecordStore ( "LoadList", true);
		} catch ( Exception ex ) {
			return null;
		}
		String str = null;
		try {
			str =  fromUtf8Bytes(rs.getRecord( 1));			
		} catch ( Exception e ) {
				try {
					rs.closeRecordStore ( );
					RecordStore.deleteRecordStore ( "LoadList" );
					
				} catch ( Exception ex1 ) { }
		}
		try  {
			rs.closeRecordStore ( );
		} catch ( Exception ex ) { }
		
		return str;
    } // end of readLoadList ()

    /**
     * Saves the RecordStorage settings to the "Settings" record store.
     * Encodes each byte of the settings string into two bytes for storage.
     * @return true if successful, false otherwise.
     */
    public static boolean saveSettings(){
		String str = "";
		// Every value, including the last, is followed by FIELD_SEPARATOR, so parseSettings sees a
		// trailing empty field.
		str += settings[0] + FIELD_SEPARATOR + settings[1] + FIELD_SEPARATOR + settings[2] + FIELD_SEPARATOR + settings[3] + FIELD_SEPARATOR + settings[4] + FIELD_SEPARATOR;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore ( "Settings", true);
			
			// Uses the platform default encoding, matched by new String(tmp) in readSettings.
			byte[] tmp = str.getBytes ();
			byte[] array = new byte[tmp.length<<1];
			for(int i=0; i<tmp.length; i++){
				// Each byte becomes two bytes: the high nibble ORed with 0x60 and the low nibble
				// with 0x70. 'A' (0x41) is stored as 0x64 0x71, "dq".
				array[(i<<1) + 0] = (byte)(((tmp[i] >>4) & 0x0f) | 0x60);
				array[(i<<1) + 1] = (byte)((tmp[i]&0x0f) | 0x70);
			}
			if(rs.getNumRecords()<1)
				rs.addRecord ( array, 0, array.length);
			else{// set record
				// getNextRecordID()-1 is taken as the ID of the newest record, so the settings
				// record is overwritten in place.
				int idx = rs.getNextRecordID ()-1;
				rs.setRecord (idx , array, 0, array.length );
			}
			
		} catch ( Exception ee ) {
			return false;
		} finally {
            try {
            	rs.closeRecordStore ( );
		    }
            catch ( Exception ex ) { }
		}
		
		return true;
		
    } // end of saveSettings ()

    /**
     * Reads the RecordStorage settings from the "Settings" record store.
     * Decodes the two-byte encoding back into a string.
     * @return The settings string, or "virgin" if empty/error.
     */
    public static String readSettings(){
		RecordStore rs = null;
		String str = "virgin";
		try {
			// Opened without create, so a missing store throws and "virgin" is returned. rs stays
			// null and the close in finally throws into its empty catch.
			rs = RecordStore.openRecordStore ( "Settings", false);
			if( rs.getNumRecords () > 0){
	    		int idx = rs.getNextRecordID ()-1;
				byte[] array = rs.getRecord (idx);
				// Halving drops a trailing odd byte. Only the low nibble of each stored byte is
				// used, which reverses saveSettings.
				byte[] tmp = new byte[array.length>>1];
				for(int i=0; i<tmp.length; i++){// decode byte[] array
					tmp[i] = (byte)(((array[(i<<1) + 0]&0x0f) << 4) | (array[(i<<1) + 1]&0x0f));
				}
				str =  new String(tmp);
			}
			
		} catch ( Exception ee ) {
		} finally {
            try {
            	rs.closeRecordStore ( );
		    }
            catch ( Exception ex ) { }
		}
		
		return str;
    } // end of readSettings ()

    /**
     * Reads the raw RecordStorage settings string from the "Settings" record store.
     * Does not decode the encoding, returning the raw string representation.
     * @return The raw settings string, or "virgin" if empty/error.
     */
    public static String readRawSettings() {
		RecordStore rs = null;
		String str = "virgin";
		try {
			rs = RecordStore.openRecordStore ( "Settings", false);

			if( rs.getNumRecords () > 0){
	    		int idx = rs.getNextRecordID ()-1;
				// Returns the stored two-bytes-per-byte form unchanged, e.g. "dq" for a saved 'A'.
				str = new String(rs.getRecord (idx));
			}
			
		} catch ( Exception ee ) {
		} finally {
            try {
            	rs.closeRecordStore ( );
		    }
            catch ( Exception ex ) { }
		}

		return str;
    } // end of readRawSettings ()

    //** vars

    private static char FIELD_SEPARATOR = '\t';
    public static boolean debugMode = false;
    public static String currentUrl = null;
    public static byte statusCode = -1;

    /** Settings values, stored separated by FIELD_SEPARATOR */
    public static String[] settings = {
    	"", "", "", "0", "0"
    };

    /**
     * Splits a settings string at FIELD_SEPARATOR and copies the values into settings.
     * @param str Settings string as written by saveSettings().
     */
    public static void parseSettings( String str){
    	char separator = FIELD_SEPARATOR;
    	Vector parts = new Vector();
    	int start = 0;
    	// Splits at every FIELD_SEPARATOR; a string without one goes whole into the first part.
    	for(int idx = str.indexOf(separator); idx < str.length() && idx != -1; idx = str.indexOf(separator, idx + 1)){
    		parts.addElement(str.substring(start, idx));
    		start = idx + 1;
    	}
    	parts.addElement(str.substring(start));
    	String[] values = new String[parts.size()];
    	for(int i = 0; i < values.length; i++)
    		values[i] = (String)parts.elementAt(i);
    	// Fields beyond settings.length are dropped and missing ones leave the current values.
    	// Output of saveSettings gives six parts, and the sixth, empty one is ignored.
    	for(int i = 0; i < values.length && i < settings.length; i++)
    		settings[i] = values[i];
    } //END: parseSettings

    /**
     * Loads the grid URLs data from stored records.
     * @return Byte array containing URLs, or null if error/not found.
     */
    public static byte[] loadGridUrls( ){		
	    	RecordStore rs = null;
	    	byte[] out = null;
	    	try {
				rs = RecordStore.openRecordStore ( "gridUrls", false);
	
				if( rs.getNumRecords () > 0){
		    		// Reads only the newest record; saveGridUrls recreates the store so that it
		    		// holds one.
		    		int idx = rs.getNextRecordID ()-1;
					out = rs.getRecord (idx);
				}
				
	    	} catch ( RecordStoreNotFoundException rsn)
			{
	    		out = null;
	    	} catch ( Exception ee ) {
	    		out = null;
	    	} finally {
	            try {
	            	rs.closeRecordStore ( );
			    }
	            catch ( Exception ex ) { }
			}
			
	    	return out;
    } //END: loadGridUrls


    /**
     * Saves the grid URLs data to the record store.
     * @param data Byte array containing URLs to save.
     */
    public static void saveGridUrls( byte[] data){
    	RecordStore rs = null;
    	try {
			// Deleting first means the recreated store holds only this data.
			RecordStore.deleteRecordStore ( "gridUrls" );
		} catch ( Exception e ) {
		}
    	try {
			rs = RecordStore.openRecordStore ( "gridUrls", true);
		} catch (Exception e) {
			return;
		}
		try {
			// A null data throws here and the store is deleted, leaving no saved grid URLs.
			rs.addRecord ( data, 0, data.length);
			
			
		} catch (Exception e) {
			try {
				rs.closeRecordStore ( );
				RecordStore.deleteRecordStore ( "gridUrls" );
			} catch ( Exception ex1 ) { }
		}

		try {
			rs.closeRecordStore ( );
		} catch (Exception e) {
		}
    } //END: saveGridUrls

    /**
     * Prefixes a string with its length in hexadecimal.
     * The hex length is preceded by the part of the padding string that follows
     * its first (hex length) characters.
     * Format: [padding tail][hex_length][original_string]
     *
     * @param data The string to encode with length prefix.
     * @param padding A string giving the width of the prefix (e.g., "0000").
     * @return The length-prefixed string.
     */
    public static String encodeWithLength( String data, String padding){
    	String tmp = Integer.toHexString(data.length());
    	// The length of padding fixes the prefix width: data of 26 chars with "0000" gives "001a"
    	// followed by data. A hex length longer than padding makes substring throw.
    	String out = padding.substring(tmp.length()) + tmp + data;

		return out;
    } //END: encodeWithLength

    /**
     * Loads file entries from the first record of a RecordStore.
     * Entry format: TAB + endHi(1ch)+endLo(1ch)+startHi(1ch)+startLo(1ch)+label+TAB
     *
     * @param recordStoreName Name of the record store containing entries.
     * @return Array of BookmarkEntry objects, or null if error/not found.
     */
    protected static BookmarkEntry[] loadFileEntries( String recordStoreName) {
    	
    	
    	BookmarkEntry[] entries = null;
    	try{
    		String s = readRecord( recordStoreName, 1); // read
    		Vector out = new Vector();

    		if(s != null){
    			for(int i = 0; i < s.length(); i++) {
					// Characters before the first TAB are skipped. After an entry, the for loop's
					// own i++ steps over the closing TAB, so that TAB is not taken as the start of
					// the next entry.
					if(s.charAt(i) == '\t'){ // new record started with TAB char
						i++;
						int o_i = i; // push index after TAB char
						i += 4; // the four fixed-width chars may hold any value, including TAB
						// An entry without a closing TAB runs charAt past the end; the exception
						// deletes the whole store and null is returned.
						while(true) {
							char ch = s.charAt(i);
							if(ch == '\t') break;
							i++;
						}
						// Entry is from o_i to i (before TAB)
						String entry = s.substring(o_i, i);
						// Format: endHi(1ch)+endLo(1ch)+startHi(1ch)+startLo(1ch)+label

						BookmarkEntry rec1 = new BookmarkEntry();
						// Each int is two chars, high 16 bits first: end 70000 (0x11170) is stored
						// as chars 0x0001, 0x1170. An entry shorter than four chars throws and
						// deletes the store.
						int endLo = entry.charAt(1)&0xffff;
						int endHi = (entry.charAt(0)&0xffff)<<16;
						rec1.end = endHi + endLo;
						int startLo = entry.charAt(3)&0xffff;
						int startHi = (entry.charAt(2)&0xffff)<<16;
						rec1.start = startHi + startLo;
						// A label containing a TAB would split the entry, so labels must not hold
						// one.
						rec1.label = entry.substring(4);
						out.addElement(rec1);
					}
    			}
    			// No entries gives null, not an empty array.
    			if(out.size() > 0){
    				entries = new BookmarkEntry[out.size()];
					for(int i = entries.length - 1; i >= 0; i--)
						entries[i] = (BookmarkEntry)out.elementAt(i);
				}
    		}
    	}
    	catch ( Exception ex )
    	{
    		entries = null;
    		try {
    	    	RecordStorage.deleteStore( recordStoreName);  // delete
    	    } catch (Exception e) {
    	    }
    	}
    	return entries;
    } //END: loadFileEntries

    /**
     * Removes a file entry and deletes its associated data from a separate
     * record store. Updates the index store accordingly.
     * @param entries Current array of file entries.
     * @param recordStoreName Name of the split store (to delete the file's content from).
     * @param indexRecordStoreName Name of the index store holding the entries list.
     * @param index Index of the entry to remove.
     * @return Updated array of entries.
     */
    public static BookmarkEntry[] removeFileEntry( BookmarkEntry[] entries, String recordStoreName, String indexRecordStoreName, int index) {
    	// entries must be non-null; an index out of range returns it unchanged.
    	if(index >= 0 && index < entries.length){
    		BookmarkEntry e = (BookmarkEntry)entries[ index];
        	int n = entries.length - 1;
        	// Removing the only entry yields null, which saveFileEntries stores as an empty
        	// record.
        	if(n > 0){
        		BookmarkEntry[] tmp = new BookmarkEntry[ n];
            	for(int i = 0; i < entries.length; ++i){
            		if(i < index) tmp[ i] = entries[ i];
            		else if(i > index) tmp[ i-1] = entries[ i];
            	}
        		entries = tmp;
        	}else{
        		entries = null;
        	}
        	if(e != null){
        		// The index is rewritten before the data record is deleted. A null element is
        		// dropped from the array, but nothing is saved.
        		RecordStorage.saveFileEntries(entries, indexRecordStoreName);
        		// start holds the record ID of the file's data in recordStoreName; 0 or less means
        		// there is no data record to delete.
        		if(e.start > 0){
        			try{
            	        RecordStore rs = RecordStore.openRecordStore( recordStoreName, true);
            	        try{ rs.deleteRecord( e.start); } catch ( Exception ex2 ) { }
            	        rs.closeRecordStore();
            	    }
            		catch ( Exception ex ) { }
        		}
        	} // e != null
    	}
    	return entries;
    } //END: removeFileEntry

    /**
     * Saves file entries into record 1 of a RecordStore.
     * Format per entry: TAB + endHi(1ch)+endLo(1ch)+startHi(1ch)+startLo(1ch)+label+TAB
     *
     * @param entries Array of entries to save.
     * @param recordStoreName Name of the record store to write to.
     */
    public static void saveFileEntries( BookmarkEntry[] entries, String recordStoreName) {

    	if(entries != null && entries.length > 0)
    	{
    		String list = "";
			for( int i = 0; i < entries.length; ++i){
				// The char casts keep 16 bits each, high half first, and loadFileEntries
				// reassembles them.
				String tmp = list + '\t' + (char)(entries[i].end >>> 16) + (char)entries[i].end;
				tmp = tmp + (char)(entries[i].start >>> 16) + (char)entries[i].start;
				list = tmp + entries[i].label + '\t';
			}
			// Always written to record 1, the record loadFileEntries reads.
			RecordStorage.writeRecord( recordStoreName, list, 1);
			return;
		}
    	RecordStorage.writeRecord( recordStoreName, "", 1);
    } //END: saveFileEntries

    /**
     * Adds a new file entry to the array.
     * @param filename Filename to add.
     * @param entries Current array of entries.
     * @return New array including the added entry.
     */
    public static BookmarkEntry[] addFileEntry( String filename, BookmarkEntry[] entries){
    	BookmarkEntry e2 = new BookmarkEntry();
    	e2.label = filename;
    	BookmarkEntry[] tmp;
    	if(entries == null){
    		tmp = new BookmarkEntry[1];
    		tmp[ 0] = e2;
    	}else{
    		// The new entry goes first. The result is a new array and entries itself is not
    		// modified.
    		tmp = new BookmarkEntry[1 + entries.length];
    		tmp[ 0] = e2;
    		System.arraycopy( entries, 0, tmp, 1, entries.length);
    	}
    	return tmp;
    } //END: addFileEntry

    ///////////////////////////////////////////////////////////////////
    
    /**
     * Reads a record from the specified record store by ID.
     * @param fileName The name of the record store.
     * @param recordId The ID of the record to read.
     * @return The record as a String, or null if not found/error.
     */
    public static String readRecord( String fileName, int recordId)
    {
    	String out = null;
    	// IDs below 1 give null without opening the store.
    	if( recordId > 0){
    		RecordStore rs = null; // file already exists
    		try{
    	   		// Opened without create. A missing store gives null, and the close below throws on
    	   		// the null rs into its empty catch.
    	   		rs = RecordStore.openRecordStore ( fileName, false);
    	        if( rs.getNumRecords () > 0){
    	    		out = fromUtf8Bytes(rs.getRecord (recordId)); // read record
    	        }
    	    }
    	    catch ( Exception ex1 ) { out = null;
    	    }
    	    try 
    	    {
    	    	rs.closeRecordStore ( );
    	    }
    	    catch ( Exception ex )
    	    {
    	    }
    	}
    	return out;
    } //END: readRecord

    /**
     * Writes a string to a record in the specified store.
     * If recordId is valid and within range, overwrites that record.
     * Otherwise appends a new record.
     * @param fileName The name of the record store.
     * @param data The string data to write.
     * @param recordId The ID to update, or an out-of-range value to append.
     * @return The ID of the record written, or -1 on error.
     */
    public static int writeRecord( String fileName, String data, int recordId)
    {
    	RecordStore rs = null; // file already exists
    	int idx = -1;
    	// Reject null or very short filenames (must be at least 3 characters)
    	if( null != fileName && fileName.length() > 2) {
    		try
    		{
				byte[] array = data.getBytes ( "UTF-8" );
				rs = RecordStore.openRecordStore ( fileName, true);

				// IDs from 1 up to the last issued ID are overwritten and any other value appends.
				// An ID in that range whose record was deleted makes setRecord throw, and -1 is
				// returned.
				if( recordId > 0 && recordId < rs.getNextRecordID()) {
    	    		rs.setRecord( recordId, array, 0, array.length);
    	    		idx = recordId;
				} else {
					rs.addRecord ( array, 0, array.length );
					// After addRecord, the new record's ID is one below the next ID.
					idx = rs.getNextRecordID () - 1;
				}
    	    }
    	    catch ( Exception ex ) { }
    	    try
    	    {
    	    	rs.closeRecordStore ( );
    	    }
    	    catch ( Exception ex ) { }
    	}
    	return idx;
    } //END: writeRecord

    /**
     * Deletes a record store by name.
     * @param fileName The name of the record store to delete.
     */
    public static void deleteStore( String fileName)
    {
		try {
			RecordStore.deleteRecordStore ( fileName );
			
		} catch ( Exception e ) {
		}
    } //END: deleteStore

    /**
     * Converts a string to a UTF-8 byte array.
     * @param data String to encode.
     * @return Byte array in UTF-8 encoding.
     * @throws UnsupportedEncodingException If UTF-8 encoding fails.
     */
    public static byte[] toUtf8Bytes( String data ) throws UnsupportedEncodingException {
         return data.getBytes ( "UTF-8" );
    } //END: String toUtf8Bytes()

    /**
     * Converts a UTF-8 byte array to a String.
     * @param data Byte array to decode.
     * @return Decoded string.
     * @throws UnsupportedEncodingException If UTF-8 decoding fails.
     */
    public static String fromUtf8Bytes( byte[] data ) throws UnsupportedEncodingException{
	String stringValue = new String ( data, "UTF-8"  );

        return stringValue;
    } //END: String fromUtf8Bytes()

    /**
     * Converts a string to uppercase hexadecimal representation of its UTF-8 bytes.
     * @param data The string to convert to hex.
     * @return Hexadecimal string representation.
     */
    public static String toHex( String data ) {
    	try
        {
    		byte[] hexChar = data.getBytes ( "UTF-8" );
                data = "";
                for (int i=0; i < hexChar.length; i++) {
                    // Bytes are signed, so adding 256 maps them to 0..255. 48 is '0' and 65 is
                    // 'A', so 0xE4 gives "E4".
                    int value = hexChar[i];
                    if (value < 0) value += 256;
                    String hex = "";
                    hex += (char)((value / 16 >= 10) ? (65+value / 16 -10) : (48+value / 16));
                    hex += (char)((value % 16 >= 10) ? (65+value % 16-10) : (48+value % 16));
                    data += hex;
               }
        } catch ( Exception ex ) {	}
        // If getBytes fails before the loop, the input string is returned unchanged.
        return data;
    }

    /**
     * Encodes a string to hexadecimal with '%' prefix for each byte.
     * Similar to toHex() but prepends '%' to each byte in the hex representation.
     * @param stext The string to encode.
     * @return Hexadecimal string with '%' prefixes.
     */
    public static String percentEncodeHex( String stext ) {
    	try
        {
    		byte[] hexChar = stext.getBytes ( "UTF-8" );
                stext = "";
                for (int i=0; i < hexChar.length; i++) {
                    int value = hexChar[i];
                    if (value < 0) value += 256;
                    String temp = "";
                    temp += (char)((value / 16 >= 10) ? (65+value / 16 -10) : (48+value / 16));
                    temp += (char)((value % 16 >= 10) ? (65+value % 16-10) : (48+value % 16));
                    // Each byte gives three chars, so "é" (UTF-8 C3 A9) gives "%C3%A9".
                    stext += "%" + temp;
                               }// end: for
        } catch ( Exception ex ) {	}
        return stext;
    } //END: percentEncodeHex(String stext)

    /**
     * Characters that can be included in the encoded string unchanged.
     */
    private static boolean[] safeChars = null;

    /**
     * Microedition.encoding property to be used for charset
     */	
    private static String encoding = System.getProperty("microedition.encoding");

    /**
     * Encodes string according to x-www-form-urlencoded scheme
     * @param pText string to be encoded
     * @param cSet charset name
     * @return string in encoded form
     */
    public static String urlEncode( String pText, String cSet ){
		int c;
		StringBuffer buf = null;
		byte[] bText = null;
		byte v1, v2;

		// The table and encoding are set up on the first call only; encoding falls back to UTF-8
		// when the platform gives no microedition.encoding.
		if (safeChars == null) {
		    
		    safeChars = new boolean[128];
			// alphabetic characters
			for (c = (int)'a'; c <= (int)'z'; c++) { safeChars[c] = true; }
			for (c = (int)'A'; c <= (int)'Z'; c++) { safeChars[c] = true; }
		    for (c = (int)'0'; c <= (int)'9'; c++) { safeChars[c] = true; }
		    
			// among unreserved
		    safeChars[' '] = true; // will be encoded as '+'
		    safeChars['-'] = true;
		    safeChars['_'] = true;
		    safeChars['.'] = true;
		    safeChars['*'] = true;

		    if (( encoding = System.getProperty("microedition.encoding")) == null) {
		    	encoding = "UTF-8";
		    }
		} // end: if

	
		// If cSet is not supported the fallback encoding is used; if that fails too, the result is
		// empty.
		try {
		    bText = pText.getBytes( cSet );
		} catch( Exception ex ) {
		    try {
		    	bText = pText.getBytes( encoding );
		    } catch( Exception ex1 ) { return ""; }
		}

		// Empty input gives "".
		if (bText!= null && bText.length > 0) {
			buf = new StringBuffer();
            c = 0;
			while (c<bText.length) {
			    // A 0 byte and all negative bytes (non-ASCII in UTF-8) fail the > 0 test and are
			    // percent-encoded. Only bytes 1..127 index the table.
			    if (bText[c] > 0 && bText[c]<=127 && safeChars[ bText[c] ] ) {
					if (bText[c] == (byte)' ') {
					    // Treat spaces uniformly
					    bText[ c ] = (byte)'+';
					}
					buf.append( (char)bText[c] );
					c++;
			    } else {
					// Convert byte into HEX-string
				    buf.append('%');
					// The & 0xf removes the sign extension of >> 4: byte 0xC3 gives 12, and 12+55
					// is 'C'.
					v1 = (byte)((bText[c] >> 4) & 0xf);
					buf.append( (char) (v1<10 ? v1+48 : v1+55) );
					v2 = (byte)(bText[c] & 0xf);
					buf.append( (char)(v2<10 ? v2+48 : v2+55) );
					c++;
			    }
			}
			return buf.toString();
		}
		return "";
    } //END: String urlEncode()

//-------------------------------------------------------------------------
} // end of RecordStorage class
