// Stand-in for the spectrometer's driver (device.driver): the real driver and device can't be had here.
package device.driver.data;

public final class ScanData {
    /** The measurement configuration, read by Gson from the Settings file. */
    public static class ScanSettings {
        public int scanTime;
        public byte zeroPadding;
        public byte commonWavenumbers;
        public byte apodization;
        public byte opticalGain;
        public byte runMode;

        public ScanSettings(int scanTime, byte zeroPadding, byte commonWavenumbers, byte apodization, byte opticalGain, byte runMode) {
            this.scanTime = scanTime;
            this.zeroPadding = zeroPadding;
            this.commonWavenumbers = commonWavenumbers;
            this.apodization = apodization;
            this.opticalGain = opticalGain;
            this.runMode = runMode;
        }
    }

    public static class SpectrumResult {
        public double[] wavenumbers;
        public double[] values;
    }
}
