/*
 * Command-line scanner monitor that opens the jpos.xml entry named by its single argument. It
 * claims and enables that entry with decoding on and prints each scan and status from the
 * listeners. The main thread blocks on standard input until a newline or end of input. It then
 * runs an internal health check, prints the result and closes.
 */
import java.nio.charset.StandardCharsets;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;

/**
 * Example application: opens a jpos.xml entry through jpos.Scanner, prints each scan and status
 * until Enter is pressed, then prints the internal health check and closes.
 */
public class ScanExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ScanExample <logical name>");
            // Exit code 2 means wrong usage; code 1 below means any JposException.
            System.exit(2);
        }
        Scanner scanner = new Scanner();
        try {
            scanner.open(args[0]);
            scanner.addDataListener(event -> {
                try {
                    System.out.println("Scan: data " + new String(scanner.getScanData(), StandardCharsets.US_ASCII)
                            + ", label " + new String(scanner.getScanDataLabel(), StandardCharsets.US_ASCII)
                            + ", type " + scanner.getScanDataType());
                    // DataEventEnabled is cleared on each delivered event, so it is set again
                    // here; otherwise only the first scan would print.
                    scanner.setDataEventEnabled(true);
                } catch (JposException e) {
                    System.err.println(e.getMessage());
                }
            });
            scanner.addStatusUpdateListener(event -> System.out.println("Status: " + event.getStatus()));
            // Both listeners are attached before enabling, so every event raised after enabling
            // reaches them.
            scanner.claim(3000);
            scanner.setDecodeData(true);
            scanner.setDeviceEnabled(true);
            scanner.setDataEventEnabled(true);
            System.out.println("Scanning with " + args[0] + "; press Enter to stop.");

            int c;
            // Reads one byte at a time; -1 at end of input also stops the loop, so empty piped
            // input ends at once.
            do {
                c = System.in.read();
            } while (c != '\n' && c != -1);

            scanner.checkHealth(JposConst.JPOS_CH_INTERNAL);
            System.out.println("Health: " + scanner.getCheckHealthText());
            scanner.close();
        } catch (JposException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
