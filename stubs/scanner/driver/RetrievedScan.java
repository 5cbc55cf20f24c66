// Stand-in for the spectrometer's driver (scanner.driver): the real driver and device can't be had here.
package scanner.driver;

/** A scan kept in the device's memory. */
public class RetrievedScan {
    public int scanNum;
    public double[] wavenumbers;
    public double[] values;

    RetrievedScan(int scanNum, double[] wavenumbers, double[] values) {
        this.scanNum = scanNum;
        this.wavenumbers = wavenumbers;
        this.values = values;
    }
}
