/*
 * Plain holder for one cached record's payload bytes, title, author and kind number.
 */
package unnamed;

public final class CacheEntry {
	public byte[] data = null;
	public String title;
	/*package*/ String author;
	/*package*/ int kind;
}
