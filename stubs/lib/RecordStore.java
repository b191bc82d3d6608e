// Stand-in for the outside adapter layer lib: record-store access over MicroEmulator's
// javax.microedition.rms.RecordStore (tree B uses the a-pair, tree A the b-pair).
package lib;

import javax.microedition.rms.RecordStoreException;

public final class RecordStore {
  private RecordStore() {
  }

  public static javax.microedition.rms.RecordStore apenRecordStore(String name, boolean create)
      throws RecordStoreException {
    return javax.microedition.rms.RecordStore.openRecordStore(name, create);
  }

  public static void aeleteRecordStore(String name) throws RecordStoreException {
    javax.microedition.rms.RecordStore.deleteRecordStore(name);
  }

  public static javax.microedition.rms.RecordStore bpenRecordStore(String name, boolean create)
      throws RecordStoreException {
    return apenRecordStore(name, create);
  }

  public static void beleteRecordStore(String name) throws RecordStoreException {
    aeleteRecordStore(name);
  }
}
