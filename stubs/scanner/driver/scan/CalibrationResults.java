// Stand-in for the spectrometer's driver (scanner.driver): the real driver and device can't be had here.
package scanner.driver.scan;

import scanner.driver.ScannerDriver;

public final class CalibrationResults {
    public static class CalibrationScanResult extends ScanData.ScanResult {
        public ScannerDriver.AmbientTemperatureReading ambientTemperature;

        public void setAmbientTemperature(ScannerDriver.AmbientTemperatureReading ambientTemperature) {
            this.ambientTemperature = ambientTemperature;
        }
    }
}
