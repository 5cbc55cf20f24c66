// Stand-in for the spectrometer's driver (scanner.driver): the real driver and device can't be had here.
package scanner.driver.config;

public final class ScanConfig {
    public enum ScanMode { BACKGROUND, SPECTRUM }
}
