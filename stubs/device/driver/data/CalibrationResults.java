// Stand-in for the spectrometer's driver (device.driver): the real driver and device can't be had here.
package device.driver.data;

import device.driver.ScannerDriver;

public final class CalibrationResults {
    public static class CalibrationScanResult extends ScanData.SpectrumResult {
        /** How far the device had warmed above the room at this scan. */
        public double warmUp;

        public double computeTemperature(ScannerDriver.AmbientTemperatureReading ambient) {
            return ambient.temperature + warmUp;
        }
    }
}
