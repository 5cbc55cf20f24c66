// Stand-in for the spectrometer's driver (scanner.driver): the real driver and device can't be had here.
// It simulates one device in memory: what is written is kept and read back, and every scan is
// computed from its settings, the source settings, the kept background and the sample on the device.
package scanner.driver;

import scanner.driver.config.ScanConfig;
import scanner.driver.error.DriverException;
import scanner.driver.scan.CalibrationResults;
import scanner.driver.scan.ScanData;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ScannerDriver implements Closeable {
    private static final int POINTS = 257;

    public static class AmbientTemperatureReading {
        public double temperature;
    }

    public static class SystemTemperatureReading {
        public double temperature;
    }

    public static class BatterySelfTestResult {
        public boolean passed;
        public double charge;
    }

    public static class BatteryInfo {
        public double charge;
        public int scansTaken;
    }

    public static class ContinuousPsdResult {
        public double[][][] psds;
    }

    private final int port;
    private boolean connected;
    private boolean calibrationMode;
    private Consumer<Void> calibrationModeExitListener = v -> { };
    private double ambientTemperature = 25.0;
    private int motherBoardVersion;
    private short idSlot;
    private final Map<Short, Long> scannerIds = new HashMap<>();
    private int scansTaken;
    private byte t1 = 14, t2c = 5, t2c2 = 35, t2max = 10, delta = 2, lampsCount = 2, lampsSelect = 0;
    private int gainSetting;
    private double[] background;
    private final List<RetrievedScan> keptScans = new ArrayList<>();
    private double[][] correctionMatrix = new double[4][POINTS];

    /** The port only names this device: its sensor id is made from it. */
    public ScannerDriver(int port) {
        this.port = port;
        background = lampLight((byte) 0, 0, (byte) 0);
    }

    public boolean connect() {
        connected = true;
        return true;
    }

    @Override
    public void close() throws IOException {
        connected = false;
    }

    private void requireConnected() {
        if (!connected) {
            throw new DriverException("The scanner is not connected.");
        }
    }

    public String[] getFirmwareVersion() {
        requireConnected();
        return new String[]{"2.4." + (port % 100)};
    }

    public String getSensorId() {
        requireConnected();
        return String.format("SN%08d", port);
    }

    public SystemTemperatureReading getSystemTemperature() {
        requireConnected();
        SystemTemperatureReading reading = new SystemTemperatureReading();
        reading.temperature = ambientTemperature + 0.1 * scansTaken;
        return reading;
    }

    public void writeAmbientTemperature(double temperature) {
        requireConnected();
        ambientTemperature = temperature;
    }

    public AmbientTemperatureReading readAmbientTemperature() {
        requireConnected();
        AmbientTemperatureReading reading = new AmbientTemperatureReading();
        reading.temperature = ambientTemperature;
        return reading;
    }

    public void writeMotherBoardVersion(int version) {
        requireConnected();
        motherBoardVersion = version;
    }

    public double[][] readMotherBoardVersion() {
        requireConnected();
        return new double[][]{{motherBoardVersion}};
    }

    public void selectIdSlot(short slot) {
        requireConnected();
        idSlot = slot;
    }

    public void writeScannerId(long id) {
        requireConnected();
        scannerIds.put(idSlot, id);
    }

    public long readScannerId() {
        requireConnected();
        return scannerIds.getOrDefault(idSlot, 0L);
    }

    public BatterySelfTestResult runBatterySelfTest() {
        requireConnected();
        BatterySelfTestResult result = new BatterySelfTestResult();
        result.charge = charge();
        result.passed = result.charge > 20;
        return result;
    }

    public BatteryInfo getBatteryInfo() {
        requireConnected();
        BatteryInfo info = new BatteryInfo();
        info.charge = charge();
        info.scansTaken = scansTaken;
        return info;
    }

    private double charge() {
        return Math.max(0, 100 - 0.05 * scansTaken);
    }

    public boolean enterCalibrationMode() {
        requireConnected();
        calibrationMode = true;
        return calibrationMode;
    }

    public void setCalibrationModeExitListener(Consumer<Void> listener) {
        calibrationModeExitListener = listener;
    }

    /** Leaves calibration mode; written values survive the restart. */
    public void restart() {
        requireConnected();
        calibrationMode = false;
        calibrationModeExitListener.accept(null);
    }

    public void setSourceSettings(byte t1, byte t2c, byte t2c2, byte t2max, byte delta, byte lampsCount, byte lampsSelect) {
        requireConnected();
        this.t1 = t1;
        this.t2c = t2c;
        this.t2c2 = t2c2;
        this.t2max = t2max;
        this.delta = delta;
        this.lampsCount = lampsCount;
        this.lampsSelect = lampsSelect;
    }

    public void setGainSetting(int gainSetting) {
        requireConnected();
        this.gainSetting = gainSetting;
    }

    private static double wavenumber(int i) {
        return 5800 + i * (11000.0 - 5800) / (POINTS - 1);
    }

    private static double lampProfile(int i) {
        return Math.exp(-Math.pow((wavenumber(i) - 8000) / 3000, 2));
    }

    /** The light of the lamps, scaled by the scan's gain, exposure and lamp count and the source settings. */
    private double[] lampLight(byte gain, int exposure, byte lampCount) {
        double scale = (lampCount > 0 ? lampCount : Math.max(lampsCount, 1)) * (1 + gain) * (1 + gainSetting)
                * (1 + t1) / 15.0 * (1 + exposure / 1000.0);
        double[] light = new double[POINTS];
        for (int i = 0; i < POINTS; i++) {
            light[i] = scale * lampProfile(i);
        }
        return light;
    }

    /** The reflectance of the sample that lies on the device. */
    private static double sampleReflectance(int i) {
        return 0.5 + 0.25 * Math.sin(wavenumber(i) / 250.0);
    }

    /** Rows: wavenumbers, the sample's ratio to the background, wavelengths in nm, the background's ratio to the lamps' reference. */
    private double[][] measure(byte gain, int exposure, byte lampCount, ScanConfig.ScanMode mode) {
        requireConnected();
        scansTaken++;
        double[] light = lampLight(gain, exposure, lampCount);
        if (mode == ScanConfig.ScanMode.BACKGROUND) {
            background = light;
        }
        double[][] rows = new double[4][POINTS];
        for (int i = 0; i < POINTS; i++) {
            double measured = mode == ScanConfig.ScanMode.BACKGROUND ? light[i] : light[i] * sampleReflectance(i);
            rows[0][i] = wavenumber(i);
            rows[1][i] = measured / background[i];
            rows[2][i] = 1e7 / wavenumber(i);
            rows[3][i] = background[i] / (2 * lampProfile(i));
        }
        return rows;
    }

    private double[][] keep(double[][] rows) {
        keptScans.add(new RetrievedScan(keptScans.size(), rows[0].clone(), rows[1].clone()));
        return rows;
    }

    public void runBackgroundScan(byte gain, int exposure, int settleTime, int averageCount, byte lampSelect,
                                  byte lampCount, ScanConfig.ScanMode mode) {
        measure(gain, exposure, lampCount, mode);
    }

    public double[][] runSpectrumScan(byte gain, int exposure, int settleTime, int averageCount, byte lampSelect,
                                      byte lampCount, ScanConfig.ScanMode mode) {
        return keep(measure(gain, exposure, lampCount, mode));
    }

    public double[][] runPsd(byte gain, int exposure, int settleTime, int averageCount, byte lampSelect, byte lampCount) {
        return keep(measure(gain, exposure, lampCount, ScanConfig.ScanMode.SPECTRUM));
    }

    public ContinuousPsdResult runContinuousPsd(ScanData.ScanSettings settings) {
        ContinuousPsdResult result = new ContinuousPsdResult();
        result.psds = new double[settings.averageCount][][];
        for (int i = 0; i < settings.averageCount; i++) {
            result.psds[i] = runPsd(settings.gain, settings.exposure, settings.settleTime, settings.averageCount,
                    settings.lampSelect, settings.lampCount);
        }
        return result;
    }

    public CalibrationResults.CalibrationScanResult runCalibrationScan(ScanData.ScanSettings settings, ScanConfig.ScanMode mode) {
        double[][] rows = keep(measure(settings.gain, settings.exposure, settings.lampCount, mode));
        CalibrationResults.CalibrationScanResult result = new CalibrationResults.CalibrationScanResult();
        result.wavenumbers = rows[0];
        result.values = rows[1];
        return result;
    }

    public RetrievedScan retrieveScan(int scanNum) {
        requireConnected();
        if (scanNum < 0 || scanNum >= keptScans.size()) {
            throw new DriverException("No scan " + scanNum + " is kept.");
        }
        return keptScans.get(scanNum);
    }

    public void clearScans() {
        requireConnected();
        keptScans.clear();
    }

    private static double[][] copyOf(double[][] matrix) {
        double[][] copy = new double[matrix.length][];
        for (int i = 0; i < matrix.length; i++) {
            copy[i] = matrix[i].clone();
        }
        return copy;
    }

    public void writeCorrectionMatrix(double[][] matrix) {
        requireConnected();
        correctionMatrix = copyOf(matrix);
    }

    public double[][] readCorrectionMatrix() {
        requireConnected();
        return copyOf(correctionMatrix);
    }
}
