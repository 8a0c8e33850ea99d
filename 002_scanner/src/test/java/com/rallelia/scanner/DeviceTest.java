/*
 * Exercises two scanner services through the jpos.Scanner control and the jpos.xml entries
 * "Scanner" and "Scanner110". Tests drive the services by appending lines to a feed file. Per the
 * assertions, a line such as "104 4006381333931" becomes a scan and a bare number such as "2001"
 * becomes a status update. The open helper routes every event into one queue, which tests read in
 * arrival order with nextEvent, await and assertRefused. Each test starts with an emptied feed,
 * and every opened control is closed afterwards. Where a test expects the device to be
 * unreachable, it deletes the feed file.
 */
package com.rallelia.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives both services through jpos.Scanner and the shipped jpos.xml, with the device stand-in
 * fed through the file named by SCANNER_FEED.
 */
public class DeviceTest {

    /**
     * SCANNER_FEED must be set, since its value goes straight into Paths.get.
     */
    private final Path feed = Paths.get(System.getenv("SCANNER_FEED"));
    /**
     * Every control opened through open is kept here so that closeAll can close it even when a
     * test fails partway through.
     */
    private final List<Scanner> opened = new ArrayList<>();
    /**
     * Listeners add to this queue and the test thread polls it; LinkedBlockingQueue needs no extra
     * locking for that.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void createFeed() throws IOException {
        // Creates the parent directories, so the write below also works on a fresh path.
        Files.createDirectories(feed.getParent());
        // Files.write truncates or creates the file by default, so no lines from an earlier test
        // can be replayed.
        Files.write(feed, new byte[0]);
    }

    @After
    public void closeAll() throws JposException {
        // Runs after every test, whether it passed or failed.
        for (Scanner scanner : opened)
            scanner.close();
    }

    /** Opens the entry and records each event as "data <ScanData> <ScanDataLabel> <type>" or "status <n>". */
    private Scanner open(String name) throws JposException {
        Scanner scanner = new Scanner();
        scanner.open(name);
        // Added only after open succeeds, and before any listener is attached.
        opened.add(scanner);
        scanner.addDataListener(e -> {
            try {
                // Reads the properties inside the listener, while they still hold the scan being
                // delivered.
                events.add("data " + new String(scanner.getScanData(), StandardCharsets.US_ASCII) + " "
                        + new String(scanner.getScanDataLabel(), StandardCharsets.US_ASCII) + " "
                        + scanner.getScanDataType());
            } catch (JposException ex) {
                // A failed property read is queued as the exception text, so the waiting test sees
                // a mismatch rather than a timeout.
                events.add(ex.toString());
            }
        });
        scanner.addStatusUpdateListener(e -> events.add("status " + e.getStatus()));
        return scanner;
    }

    private Scanner enabled(String name) throws JposException {
        Scanner scanner = open(name);
        // Claim comes before enabling; claimHoldsTheDeviceForOneControl expects enabling by a
        // control that lacks the claim to fail with JPOS_E_CLAIMED.
        scanner.claim(1000);
        scanner.setDeviceEnabled(true);
        return scanner;
    }

    private void feed(String... lines) throws IOException {
        // Appends, so earlier lines stay in place, and each line is newline-terminated; for
        // example, feed("2001") writes "2001\n".
        Files.write(feed, (String.join("\n", lines) + "\n").getBytes(StandardCharsets.US_ASCII),
                StandardOpenOption.APPEND);
    }

    private String nextEvent() throws InterruptedException {
        // Returns null after five seconds with no event, which assertEquals then reports as a
        // mismatch.
        return events.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Unlike BooleanSupplier, holds may throw checked exceptions, so lambdas can call control
     * methods directly.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void await(Condition condition) throws Exception {
        // Polls every 20 ms and fails once the condition is still false after about five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                fail("condition not reached");
            Thread.sleep(20);
        }
    }

    private static void assertRefused(int errorCode, Condition call) throws Exception {
        try {
            // The result is ignored, and lambdas return true only to fit Condition. The
            // AssertionError thrown by fail is not a JposException, so it escapes the catch.
            call.holds();
            fail("not refused");
        } catch (JposException e) {
            // A refusal with any other error code also fails the test.
            assertEquals(errorCode, e.getErrorCode());
        }
    }

    @Test
    public void claimHoldsTheDeviceForOneControl() throws Exception {
        Scanner first = open("Scanner");
        Scanner second = open("Scanner");
        first.claim(1000);
        assertTrue(first.getClaimed());

        // While first holds the claim, a second claim waits out its 600 ms and gives up.
        assertRefused(JposConst.JPOS_E_TIMEOUT, () -> { second.claim(600); return true; });
        assertRefused(JposConst.JPOS_E_CLAIMED, () -> { second.setDeviceEnabled(true); return true; });

        first.release();
        assertFalse(first.getClaimed());

        // With the feed file gone, a claim with timeout 0 is expected to time out, even though
        // first has released the device.
        Files.delete(feed);
        assertRefused(JposConst.JPOS_E_TIMEOUT, () -> { second.claim(0); return true; });
    }

    @Test
    public void scansArriveOnePerDataEventEnabled() throws Exception {
        Scanner scanner = enabled("Scanner");
        scanner.setDecodeData(true);
        feed("104 4006381333931", "103 12345670");
        // Both scans queue up while DataEventEnabled is still false, so DataCount reaches 2
        // without any event being delivered.
        await(() -> scanner.getDataCount() == 2);

        scanner.setDataEventEnabled(true);
        assertEquals("data 4006381333931 4006381333931 104", nextEvent());
        // Delivering one event drops the count to 1 and clears DataEventEnabled, so each further
        // event needs it set again.
        await(() -> scanner.getDataCount() == 1);
        assertFalse(scanner.getDataEventEnabled());
        scanner.setDataEventEnabled(true);
        assertEquals("data 12345670 12345670 103", nextEvent());

        scanner.setDecodeData(false);
        scanner.setDataEventEnabled(true);
        feed("104 4006381333931");
        // With DecodeData false, the label is empty and the type is 0, which gives the two spaces
        // in a row.
        assertEquals("data 4006381333931  0", nextEvent());
    }

    @Test
    public void autoDisableAndFreezeEvents() throws Exception {
        Scanner scanner = enabled("Scanner");
        scanner.setAutoDisable(true);
        scanner.setFreezeEvents(true);
        scanner.setDataEventEnabled(true);
        feed("104 4006381333931");
        // AutoDisable turns the device off once the scan is taken in, and FreezeEvents holds the
        // data event, so nothing arrives within 300 ms.
        await(() -> scanner.getDataCount() == 1);
        assertFalse(scanner.getDeviceEnabled());
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));

        scanner.setFreezeEvents(false);
        // Unfreezing releases the held event.
        assertEquals("data 4006381333931  0", nextEvent());
    }

    @Test
    public void deliveryGoesOnAfterAListenerThrows() throws Exception {
        Scanner scanner = enabled("Scanner");
        // This extra listener throws on every event. The event from the listener added in open
        // must still arrive, and so must later scans.
        scanner.addDataListener(e -> { throw new IllegalStateException("listener failed"); });
        scanner.setDataEventEnabled(true);
        feed("104 4006381333931");
        assertEquals("data 4006381333931  0", nextEvent());

        scanner.setDataEventEnabled(true);
        feed("103 12345670");
        assertEquals("data 12345670  0", nextEvent());
    }

    @Test
    public void powerStateFollowsTheDevice() throws Exception {
        Scanner scanner = open("Scanner");
        scanner.claim(1000);
        scanner.setPowerNotify(JposConst.JPOS_PN_ENABLED);
        scanner.setDeviceEnabled(true);
        feed("2001");
        assertEquals("status 2001", nextEvent());
        assertEquals(JposConst.JPOS_PS_ONLINE, scanner.getPowerState());

        scanner.setDeviceEnabled(false);
        // Disabling returns the power state to unknown.
        assertEquals(JposConst.JPOS_PS_UNKNOWN, scanner.getPowerState());
    }

    @Test
    public void checkHealth() throws Exception {
        Scanner scanner = enabled("Scanner");
        scanner.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Internal HCheck: Successful", scanner.getCheckHealthText());
        scanner.checkHealth(JposConst.JPOS_CH_EXTERNAL);
        assertEquals("External HCheck: Successful", scanner.getCheckHealthText());
        // This service refuses interactive checks with JPOS_E_ILLEGAL.
        assertRefused(JposConst.JPOS_E_ILLEGAL,
                () -> { scanner.checkHealth(JposConst.JPOS_CH_INTERACTIVE); return true; });

        // With the feed file gone, the check is refused as offline, yet the health text is still
        // updated.
        Files.delete(feed);
        assertRefused(JposConst.JPOS_E_OFFLINE,
                () -> { scanner.checkHealth(JposConst.JPOS_CH_INTERNAL); return true; });
        assertEquals("Internal HCheck: Device is not online", scanner.getCheckHealthText());

        scanner.setDeviceEnabled(false);
        // Re-enabling is refused as well while the feed file is missing.
        assertRefused(JposConst.JPOS_E_OFFLINE, () -> { scanner.setDeviceEnabled(true); return true; });
    }

    @Test
    public void retrieveStatistics() throws Exception {
        Scanner scanner = enabled("Scanner");
        feed("104 4006381333931");
        await(() -> scanner.getDataCount() == 1);

        // retrieveStatistics reads the request from element 0 and writes the XML result back into
        // it; "" asks for all statistics.
        String[] all = { "" };
        scanner.retrieveStatistics(all);
        assertTrue(all[0].contains("<Name>CommunicationErrorCount</Name>"));
        assertTrue(all[0].contains("<Name>UnifiedPOSVersion</Name>"));

        // The prefix "U_" selects only UnifiedPOS-defined statistics, so no manufacturer-specific
        // entry appears.
        String[] unified = { "U_" };
        scanner.retrieveStatistics(unified);
        assertTrue(unified[0].contains("<Parameter>"));
        assertFalse(unified[0].contains("<ManufacturerSpecific>"));

        // GoodScanCount is expected to read 1 after the single scan fed above, and Connected is
        // listed as manufacturer specific. The unknown name is left out of the result rather than
        // refused.
        String[] named = { "GoodScanCount,Connected,NoSuchName" };
        scanner.retrieveStatistics(named);
        assertTrue(named[0].contains(
                "<Parameter>\n\t\t\t<Name>GoodScanCount</Name>\n\t\t\t<Value>1</Value>"));
        assertTrue(named[0].contains(
                "<ManufacturerSpecific>\n\t\t\t<Name>Connected</Name>\n\t\t\t<Value>TRUE</Value>"));
        assertFalse(named[0].contains("NoSuchName"));

        scanner.setDeviceEnabled(false);
        // Statistics are refused once the device is disabled.
        assertRefused(JposConst.JPOS_E_DISABLED,
                () -> { scanner.retrieveStatistics(new String[] { "" }); return true; });
    }

    @Test
    public void clearInputKeepsStatusEvents() throws Exception {
        Scanner scanner = enabled("Scanner");
        scanner.setDecodeData(true);
        scanner.setDataEventEnabled(true);
        feed("104 4006381333931");
        assertEquals("data 4006381333931 4006381333931 104", nextEvent());
        // Empties ScanData and ScanDataLabel after the event has been handled.
        scanner.clearInputProperties();
        assertEquals(0, scanner.getScanData().length);
        assertEquals(0, scanner.getScanDataLabel().length);

        scanner.setFreezeEvents(true);
        // While events are frozen, both the status and the scan are held; clearInput then drops
        // the queued scan.
        feed("2100", "104 4006381333931");
        await(() -> scanner.getDataCount() == 1);
        scanner.clearInput();
        assertEquals(0, scanner.getDataCount());

        scanner.setDataEventEnabled(true);
        scanner.setFreezeEvents(false);
        // Only the held status arrives after unfreezing, and the cleared scan must not follow
        // within 300 ms.
        assertEquals("status 2100", nextEvent());
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void scannerSvc110ScansChecksAndReportsPower() throws Exception {
        // The second entry is set up in a different order here, with DecodeData set before the
        // claim.
        Scanner scanner = open("Scanner110");
        scanner.setDecodeData(true);
        scanner.claim(1000);
        scanner.setDeviceEnabled(true);
        scanner.setDataEventEnabled(true);
        feed("104 0306406152");
        // This service is expected to give a label that differs from the data.
        assertEquals("data 0306406152 9780306406152 104", nextEvent());

        scanner.checkHealth(JposConst.JPOS_CH_INTERNAL);
        // The health text is just "Successful", without the prefix the first service uses.
        assertEquals("Successful", scanner.getCheckHealthText());

        feed("2002");
        assertEquals("status 2002", nextEvent());
        // Status 2002 is expected to move PowerState to JPOS_PS_OFF.
        assertEquals(JposConst.JPOS_PS_OFF, scanner.getPowerState());

        Files.delete(feed);
        // Disabling still succeeds after the feed file is deleted, but re-enabling is refused and
        // DeviceEnabled stays false.
        scanner.setDeviceEnabled(false);
        assertRefused(JposConst.JPOS_E_OFFLINE, () -> { scanner.setDeviceEnabled(true); return true; });
        assertFalse(scanner.getDeviceEnabled());
    }
}
