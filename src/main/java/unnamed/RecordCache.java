package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ixteza.BrowserMidlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordCache {
	private static Hashtable recordIds;
	private static Vector pendingKeys;
	private static RecordStore store;
	private static String storeName;
	private static boolean dirty;
	private static long lastFlush;
	
	private static char recordSeparator;
	private static char keyValueSeparator;
	private static char fieldSeparator;
	
	public static void close() {
		try {
			store.closeRecordStore(); store = null;
		} catch (Exception e) {}
	}
	
	private static void openStore() {
		if (store == null) {
			try {
				store = RecordStore.openRecordStore(storeName, true);
			} catch (Exception e) {
				resetStore();
			}
			if (store != null) {
				try {
					RecordEnumeration re = store.enumerateRecords(null, null, false);
					while (re.hasNextElement()) {
						int rid = re.nextRecordId();
						ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(rid));
						DataInputStream dis = new DataInputStream(bais);
						String key = extractKey(dis.readUTF());
						long ttl = dis.readLong();
						dis.close(); bais.close();
						if (ttl < System.currentTimeMillis()) {
							store.deleteRecord(rid);
						} else {
							recordIds.put(key, new Integer(rid));
						}
					}
					re.destroy();
				} catch (Exception e) {
					resetStore();
				} catch (Error err) {
					resetStore();
				}
			}
		}
	}
	
	public static CacheEntry get(String request) {
		openStore();
		CacheEntry result = null;
		Integer rid = (Integer) recordIds.get(extractKey(request));
		if (rid == null) {
			markPending(request);
		} else {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(rid.intValue()));
				DataInputStream dis = new DataInputStream(bais);
				dis.readUTF(); // key
				dis.readLong(); // ttl
				result = new CacheEntry();
				result.kind = dis.readInt();
				result.title = dis.readUTF();
				result.author = dis.readUTF();
				int datalen = dis.readInt();
				byte[] data = new byte[datalen];
				for (int i = 0; i < datalen; i++) data[i] = (byte) dis.read();
				result.data = data;
				dis.close();
				bais.close();
			} catch (Exception e) {
				markPending(request);
			}
		}
		return result;
	}
	
	private static void markPending(String key) {
		key = extractKey(key);
		boolean add = true;
		for (int i = 0; i < pendingKeys.size(); i++) {
			if (key.compareTo((String) pendingKeys.elementAt(i)) == 0) add = false;
		}
		if (add) pendingKeys.addElement(key);
	}
	
	public static void importEntries(String entries) {
		openStore();
		String[] items = StringUtil.split(entries, recordSeparator);
		for (int i = 0; i < items.length; i++) {
			String[] item = StringUtil.split(items[i], keyValueSeparator); // key=kind=ttl=title=author=encoded data
			String key = extractKey(item[0]);
			pendingKeys.removeElement(key);
			int kind = Integer.parseInt(item[1]);
			long ttl = Long.parseLong(item[2]);
			byte[] data = StringUtil.decodeBytes(item[5], fieldSeparator);
			if (ttl > 10) { // cache only entries that live longer than ten seconds
				ttl *= 1000; // expects seconds
				int rid = 0;
				byte[] storeData = null;
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					dos.writeUTF(key);
					dos.writeLong(System.currentTimeMillis() + ttl);
					dos.writeInt(kind);
					dos.writeUTF(item[3]);
					dos.writeUTF(item[4]);
					dos.writeInt(data.length);
					for (int ip = 0; ip < data.length; ip++) dos.write(data[ip]);
					storeData = baos.toByteArray();
					dos.close(); baos.close();
				} catch (Exception e) {
					continue;
				}
				try {
					Integer existingRid = (Integer) recordIds.get(key);
					if (existingRid != null) {
						rid = existingRid.intValue();
						store.setRecord(rid, storeData, 0, storeData.length);
					} else {
						rid = store.addRecord(storeData, 0, storeData.length);
					}
				} catch (Exception e) {
					resetStore();
					rid = 0;
					try {
						rid = store.addRecord(storeData, 0, storeData.length);
					} catch (Exception eb) {
					}
				}
				if (rid > 0) {
					recordIds.put(key, new Integer(rid));
				}
			}
			switch (kind) {
			case 1:
				AnimatedSprite.update(key, item[3], item[4], data, ttl); 
				break;
			case 2:
				BrowserMidlet.playSound(key, "", 1, null);
				AnimatedSprite.copyFromSound(key);
			}
		}
		dirty = true;
	}
	
	private static void resetStore() {
		try {
			recordIds = new Hashtable(100);
			try {
				store.closeRecordStore();
			} catch (Exception e) {}
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e) {}
			store = RecordStore.openRecordStore(storeName, true);
		} catch (Exception e) {
		}
	}
	
	public static String drainPendingKeys() {
		if (pendingKeys.size() > 0 && (dirty || System.currentTimeMillis() - lastFlush > 20000)) {
			StringBuffer result = new StringBuffer();
			int counter = 0;
			Enumeration e = pendingKeys.elements();
			while (e.hasMoreElements()) {
				result.append("," + e.nextElement());
				counter++;
				if (counter > 11) break;
			}
			result.deleteCharAt(0);
			lastFlush = System.currentTimeMillis();
			dirty = false;
			return result.toString();
		}
		return null;
	}
	
	public static String extractKey(String request) {
		// recordkey:'../cgi-bin/aext/flashdl.cgi?p$fds8hfds8hf$/worms2/index.html'
		// storekey: 'p$fds8hfds8hf$'
		int index = 0;
		String result = "";
		try {
			index = request.indexOf('$');
			result = request.substring(index++, request.indexOf('$', index) + 1);
		} catch (Exception e) {
		}
		return result;
	}

	public static void cinitclone() {
		recordIds = new Hashtable(100);
		pendingKeys = new Vector();
		store = null;
		storeName = "CachedObjects";
		dirty = false;
		recordSeparator = '^';
		keyValueSeparator = '=';
		fieldSeparator = '~';
	}

	public static void clears() {
		recordIds = null;
		pendingKeys = null;
		store = null;
		storeName = null;
		dirty = false;
		lastFlush = 0;
		recordSeparator = '\u0000';
		keyValueSeparator = '\u0000';
		fieldSeparator = '\u0000';
	}
	static{
		Static.regClass(8);
		cinitclone();
	}
}
