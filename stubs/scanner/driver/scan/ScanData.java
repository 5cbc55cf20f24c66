// Stand-in for the spectrometer's driver (scanner.driver): the real driver and device can't be had here.
package scanner.driver.scan;

public final class ScanData {
    /** The settings of one scan, as the client sends them in "scanSettings". */
    public static class ScanSettings {
        public byte gain;
        public int exposure;
        public int settleTime;
        public int averageCount;
        public byte lampSelect;
        public byte lampCount;
    }

    public static class ScanResult {
        public double[] wavenumbers;
        public double[] values;
    }
}
