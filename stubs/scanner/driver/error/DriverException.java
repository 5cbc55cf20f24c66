// Stand-in for the spectrometer's driver (scanner.driver): the real driver and device can't be had here.
package scanner.driver.error;

/** Thrown for a call before connect(), and for a scan that the device doesn't keep. */
public class DriverException extends RuntimeException {
    public DriverException(String message) {
        super(message);
    }
}
