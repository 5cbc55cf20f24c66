// Stand-in for the spectrometer's driver (device.driver): the real driver and device can't be had here.
package device.driver.config;

public final class ScanConfig {
    public enum ScanMode { BACKGROUND, SAMPLE, SPECTRUM }
}
