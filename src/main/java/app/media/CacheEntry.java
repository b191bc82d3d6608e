/*
 * Plain holder for one cached item: its key, category, version number and raw bytes.
 */
package app.media;

public final class CacheEntry {
	public String key;
	 String category;
	 int version;
	public byte[] data;

	public CacheEntry() {
		data = null;
	}
}
