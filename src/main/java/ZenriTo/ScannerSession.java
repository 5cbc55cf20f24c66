/*
 * Pairs one connected scanner driver with a mutable flag for whether it is in calibration mode.
 */
package ZenriTo;

import scanner.driver.ScannerDriver;

final class ScannerSession {
    ScannerDriver driver;
    boolean inCalibrationMode;

    ScannerSession(final ScannerDriver driver, final boolean inCalibrationMode) {
        this.driver = driver;
        this.inCalibrationMode = inCalibrationMode;
    }
}
