/*
 * Pushes one RecordCache entry in its '='-separated form, reads its three data bytes back, and
 * checks that a missing key is queued for takePendingKeys.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordCacheTest {
  @Test
  public void keepsPushedEntryAndReportsMissingKey() throws Exception {
    Emu.start();
    RecordCache.put("$tune$=0=600=a=b=~1~2~3");
    assertArrayEquals(new byte[] { 1, 2, 3 }, RecordCache.load("$tune$").data);
    assertNull(RecordCache.load("$gone$"));
    assertTrue(RecordCache.takePendingKeys().indexOf("$gone$") >= 0);
  }
}
