/*
 * Persists cached media records in a device record store and tracks keys that callers asked for
 * but the cache lacked. The store opens lazily on the first load or put: each record's key and
 * expiry header is scanned, expired records are deleted, and the rest fill an in-memory
 * key-to-record-id map. load reads a record through that map and, on a miss, queues the key as
 * pending. put parses a delimited text batch, writes long-lived entries, passes each to the
 * in-memory image cache and drops it from the pending list. takePendingKeys hands out queued keys
 * in batches, and all state is static, set up by cinitclone, which must run before any other call.
 */
package app.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.media.ixteza.PageLoader;

public final class RecordCache {
	/**
	 * Maps each extracted key to its Integer record id; it is rebuilt when the store opens and
	 * emptied by resetStore.
	 */
	private static Hashtable recordIds;
	
	/**
	 * Keys that were requested but not cached, kept unique by addKey and removed by put.
	 */
	private static Vector   pendingKeys;
	
	private static RecordStore store;
	private static String storeName;
	
	/**
	 * Set by put and cleared when takePendingKeys returns a batch.
	 */
	private static boolean dirty;
	/**
	 * Time the last batch was handed out; starting at 0 lets the first batch through without
	 * waiting.
	 */
	private static long lastSaved;

		
	private static char entrySeparator;
	private static char fieldSeparator;
	private static char dataSeparator;

	static {
        Static.regClass(8);
        
	    cinitclone();
	}
	
	public static void closeStore()
	{
		try
		{
			// If the store was never opened this throws, the catch swallows it and store stays
			// null.
			store.closeRecordStore();
			store = null;
		}
		catch ( Exception e ) {}
	}
	
	private static void openStore()
	{
		if ( store == null )
		{
			try
			{
				store = RecordStore.openRecordStore ( storeName, true );
			
			}
			catch ( Exception e )
			{
				resetStore();
			}
		
			if ( store != null )
			{
				try
				{
					int recordId;
					String key;
					long expiration;
					
					ByteArrayInputStream stream;
					
					DataInputStream input;
                    // Only the key and expiration header at the front of each record are read
                    // here; the body is left for load.
                    RecordEnumeration records = store.enumerateRecords(null, null, false);
				
                    while ( records.hasNextElement() )
					{
                    	recordId = records.nextRecordId();
                    	
                    	stream = new ByteArrayInputStream ( store.getRecord(recordId) );
                    	
                    	input = new DataInputStream ( stream );
                    	
                    	key = RecordCache.extractKey ( input.readUTF() );
                    	expiration = input.readLong();
                    	
                    	input.close();
                    	stream.close();
                    	
					    // Expiration is absolute milliseconds, written by put as the current time
					    // plus the lifetime.
					    if ( expiration < System.currentTimeMillis() )
					    {
							store.deleteRecord ( recordId ); //expired
							continue;
					    }

						recordIds.put ( key, new Integer ( recordId ) );
					}
					records.destroy();
				}
				catch ( Exception e )
				{
					// Any read failure discards the whole store and map rather than keeping a
					// partial index.
					resetStore();
				}
				catch ( Error e )
    			{
					resetStore();
    			}
			}
		}
	}
	// gets CacheEntry content, returns null if non-existent
	public static CacheEntry load ( String key )
	{
		openStore();
		
		CacheEntry entry = null;
		
		// get id
		Integer i;
		int recordId;
		ByteArrayInputStream stream;
		DataInputStream input;
		
		// A miss queues the key as pending, and the method returns null.
		if (( i = (Integer) recordIds.get(extractKey(key)) ) == null )
		    addKey ( key );
		//else we'll find out when we try to open it
		
		else
		{
			recordId = i.intValue();
			
			try
			{
				stream = new ByteArrayInputStream ( store.getRecord(recordId) );
			
				input = new DataInputStream ( stream );
				
				// move past key and expiration
				input.readUTF();
				input.readLong();
				
				// read in records
				entry = new CacheEntry();
				// The body layout matches what put writes: an int type, two UTF fields, an int
				// length, then the raw bytes.
				entry.version = input.readInt();
				entry.key = input.readUTF();
				entry.category = input.readUTF();
			
				int dataLength = input.readInt();
				byte[] data = new byte[ dataLength ];

				for ( int a = 0; a < dataLength; a++ )
					data[a] = (byte) input.read();
			
				entry.data = data;
			
				input.close();
				stream.close();
			}
			catch ( Exception e )
			{
				// A missing or unreadable record is treated like a miss, so entry may be non-null
				// but partly filled.
				addKey(key);
			}
		}
		
		return entry;
	}
	
	// adds a key to the pending key list
	private static void addKey ( String key )
	{
		key = extractKey(key);
		
		// A linear scan keeps each extracted key once; for example, adding '$a$' twice leaves one
		// entry.
		for ( int a = 0; a < pendingKeys.size(); a++ )
        	if ( key.compareTo( (String) pendingKeys.elementAt(a) ) == 0 )
        	    return;
        
		pendingKeys.addElement( key );
    }
	
	// stores CacheEntry s, given the string representation
	// entries with an expiration above 10 seconds are written to the record store,
	// replacing an existing record for the same key
	public static void put ( String save )
	{
		openStore();
		
		ByteArrayOutputStream streamBo;
		DataOutputStream output;
		
				
		// Entries are split by '^' and fields by '='. The fields are: key, type, lifetime in
		// seconds, two text fields, and '~'-separated bytes.
		String[] entries = StringUtil.split ( save, entrySeparator );
		
		int dataType;
		String[] info;
		
		String key;
		long expires;
		byte[] data;
		
		int recordId;
		byte[] record;
		
		Integer idObject;
		
		for (int a = 0; a < entries.length; a++)
		{
		    info = StringUtil.split ( entries[a], fieldSeparator );
		    
		    key = RecordCache.extractKey( info[0] );

		    // The key stops being pending once its content arrives, whether or not it is written
		    // to the store.
		    pendingKeys.removeElement(key);
		    
		    dataType = Integer.parseInt( info[1] );
		    
		    expires = Long.parseLong(info[2]);
		    
		    data = StringUtil.parseBytes ( info[5], dataSeparator );
		    
		    // Lifetimes of 10 seconds or less are cached only in memory. For a lifetime of 60, the
		    // record's expiry becomes now plus 60000 ms.
		    if ( expires > 10 )
		    {
		    	    expires = expires * 1000;

		    	    try
		    	    {
		    	        streamBo = new ByteArrayOutputStream();
		    	        output = new DataOutputStream(streamBo);
		    	        output.writeUTF ( key );
		    	        output.writeLong ( System.currentTimeMillis() + expires );
		    	        output.writeInt( dataType );
		    	        output.writeUTF( info[3] );
		    	        output.writeUTF( info[4] );
		    	        output.writeInt ( data.length );
		    	        
		    	        for ( int b = 0; b < data.length; b++ )
		    	            output.write ( data[b] );
		    	    
		    	        record = streamBo.toByteArray();
		    	        output.close();
		    	        streamBo.close();
		    	    }
		    	    catch ( Exception e ) { continue; } // skip if our recrd building failed
		    	    
		    	    recordId = 0;
		    	    
		    	    try
		    	    {
		    	        // An existing id is overwritten in place, so each key holds at most one
		    	        // record.
		    	        if (( idObject = (Integer) recordIds.get(key) ) != null )
		    		        store.setRecord( recordId = idObject.intValue(), record, 0, record.length );
		    	        else
		    		        recordId = store.addRecord( record, 0, record.length );
		    	    }
		    	    catch (Exception e )
		    	    {
		    		    // On a write failure the store is wiped and the record is retried as the
		    		    // first entry of a fresh store.
		    		    resetStore();
		    		    recordId = 0;
		    		
		    		    try
		    		    {
		    		        recordId = store.addRecord( record, 0, record.length );
		    		    }
		    		    catch ( Exception e2 ) {}
		    	    }
		    	
		    	    // Record ids start at 1, so 0 means neither attempt stored the record.
		    	    if ( recordId > 0 )
		    		    recordIds.put( key, new Integer( recordId ) );
		    }
		    
		    // Cache in-memory as well
		    switch ( dataType )
		    {
			    case 1:
			    {
					ImageCache.cacheBytes( key, info[3], info[4], data, expires );
				    break;
			    }
			    case 2:
			    {
			    	PageLoader.playSound( key, "", 1, null );
			    	ImageCache.useSoundPlaceholder( key );
			    	break;
			    }
			}

		}
		
		dirty = true; // flag pending key list has been updated
	}
	
	private static void resetStore()
	{
		try
		{
		    // The map is emptied first, so no stale ids remain even if reopening fails.
		    recordIds = new Hashtable ( 100 );
		    
		    try
		    {
		    	store.closeRecordStore();
		    }
		    catch ( Exception e ) {}
		
            // remove
            try 
            {
                // Deleting the store removes every record at once before an empty one is reopened.
                RecordStore.deleteRecordStore(storeName);
            } 
            catch (Exception e1) { //only if it exists
            }
		
		
		    store = RecordStore.openRecordStore ( storeName, true );
		}
		catch ( Exception e2 ) {}
		
	}

	public static String takePendingKeys()
	{
		// Returns null when nothing is pending, or when no put happened since the last batch and
		// under 20 seconds have passed.
		if ( pendingKeys.size() > 0 && ( dirty || System.currentTimeMillis() - lastSaved > 20000 ))
		{
		    StringBuffer b = new StringBuffer();
		
            int count = 0;
            Enumeration keys = RecordCache.pendingKeys.elements(); 

            while ( keys.hasMoreElements() )
            {
				b.append( "," + keys.nextElement() );
				count++;
		        
			    // Stops after 12 keys. The rest stay queued because this method never removes
			    // keys.
			    if ( count > 11 )
			        break;
			} 
		
		    // Drops the leading comma: keys '$a$' and '$b$' build ',$a$,$b$', which becomes
		    // '$a$,$b$'.
		    b.deleteCharAt(0);

            lastSaved = System.currentTimeMillis();
            dirty = false;

            return b.toString();
 		}
		else
			return null;
	}

	// returns the text from the first '$' up to the next '$', both included
	public static String extractKey ( String key )
	{
		String extracted = "";
		
		try
		{
			int start = key.indexOf('$');
			// For 'img$abc$x', start is 3 and the next '$' is at 7, which gives '$abc$'. With no
			// '$' at all, substring throws and the empty string is returned.
			extracted = key.substring( start, key.indexOf('$', start + 1) + 1 );
		}
		catch (Exception e ) {}
	
		return extracted;
	}
	
	
	/**
	 * Sets the initial static state. The static initializer also runs it, and it must run again
	 * after clears.
	 */
	public static void cinitclone()
	{
		recordIds = new Hashtable ( 100 );
		pendingKeys = new Vector();
		store = null;
		
		storeName = "CachedObjects";
		dirty = false;
	
		entrySeparator = '^';
		fieldSeparator = '=';
		dataSeparator = '~';
	}
	
	/**
	 * Nulls every static field, so the other methods fail until cinitclone runs again.
	 */
	public static void clears()
	{
		recordIds =  null;
		pendingKeys = null;
		store = null;
		
		storeName = null;
		dirty = false;
		lastSaved = 0;

		entrySeparator = 0;
		fieldSeparator = 0;
		dataSeparator = 0;
	}



	

}
