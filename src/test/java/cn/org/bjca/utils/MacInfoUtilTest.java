/*
 * Checks MAC helpers: summac and minmac on fixed strings, and the Linux list against the Java
 * list.
 */
package cn.org.bjca.utils;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assume.assumeFalse;
import static org.junit.Assert.assertEquals;

public class MacInfoUtilTest {

    @Test
    public void summacSortsAndDropsSeparatorsAndZeroMac() {
        String[] macs = {"BB-00-00-00-00-01", "00:00:00:00:00:00", "AA:00:00:00:00:02"};
        // Sorted, separators removed, the all-zero address dropped, then joined.
        assertEquals("AA0000000002BB0000000001", MacInfoUtil.summac(macs));
    }

    @Test
    public void minmacPicksTheSmallest() {
        String[] macs = {"BB-00-00-00-00-01", "0A-00-00-00-00-03", "AA-00-00-00-00-02"};
        assertEquals("0A-00-00-00-00-03", MacInfoUtil.minmac(macs));
    }

    @Test
    public void linuxMacsFallBackToJavasWithoutEthtool() {
        // Skipped where ethtool is executable; otherwise both lists must hold the same MACs.
        assumeFalse(new File("/usr/sbin/ethtool").canExecute());
        assertEquals(new HashSet(Arrays.asList(MacInfoUtil.getMacList())), new HashSet(Arrays.asList(MacInfoUtil.getLinuxMACS())));
    }
}
