/*
 * Checks AppUpdateChecker's static version helpers. compareVersions returns -1, 0 or 1 segment by
 * segment, treats missing segments like 0 and ignores a leading v in either case; normalized trims
 * blanks and drops a single leading v.
 */
package com.ralnotra.tech.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The version rules behind the update prompt. */
public class AppUpdateVersionTest {

    @Test
    public void versionsCompareSegmentBySegment() {
        assertEquals(0, AppUpdateChecker.compareVersions("1.2", "1.2.0"));
        assertEquals(1, AppUpdateChecker.compareVersions("v3.4.10", "V3.4.7"));
        // A suffix such as -beta on the left does not matter here, because the second segment
        // already decides, 4 against 5.
        assertEquals(-1, AppUpdateChecker.compareVersions("3.4.7-beta", "3.5"));
        assertTrue(AppUpdateChecker.isNewer("3.4.8", Constants.APP_VERSION));
        assertFalse(AppUpdateChecker.isNewer("V3.4.7", Constants.APP_VERSION));
    }

    @Test
    public void normalizedDropsOneLeadingVAndBlanks() {
        assertEquals("3.4", AppUpdateChecker.normalized(" v 3.4 "));
        assertEquals("", AppUpdateChecker.normalized(null));
        // Only the first v is dropped, whatever its case.
        assertEquals("v1", AppUpdateChecker.normalized("Vv1"));
    }
}
