// Stand-in for the spectrometer's driver (device.driver): the real driver and device can't be had here.
// It simulates one device in memory: what is written is kept and read back, each scan is computed
// from the settings, the kept background and the device's warm-up, and the driver's log is served
// on localhost:port, one line per call.
package device.driver;

import device.driver.config.ScanConfig;
import device.driver.data.CalibrationResults;
import device.driver.data.ScanData;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

public class ScannerDriver {
    private static final int POINTS = 257;
    private static final double WARM_UP_PER_SCAN = 0.5;

    /** The room's temperature. */
    public static class AmbientTemperatureReading {
        public double temperature;
    }

    private final ServerSocket logServer;
    private final Thread acceptor;
    private final List<String> logLines = new ArrayList<>();
    private final List<Socket> logClients = new ArrayList<>();
    private boolean connected;
    private final double ambientTemperature = 23.0;
    private double warmUp;
    private int averages = 1;
    private byte integrationStep, sampleRate, delay, phase, scanMode, gainMode, offsetMode;
    private double[] background;
    private double[] testBackground;
    private double testBackgroundTemperature;
    private double[][] calibrationCoefficients = new double[4][POINTS];
    private double[][] additionalCoefficients = new double[2][9];
    private byte[] firmware;

    public ScannerDriver(int port) throws IOException {
        logServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = logServer.accept();
                    synchronized (logLines) {
                        logLines.forEach(line -> send(client, line));
                        if (logServer.isClosed()) {
                            client.close();
                        } else {
                            logClients.add(client);
                        }
                    }
                }
            } catch (IOException e) {
                // disconnect() closed the log's server socket.
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void send(Socket client, String line) {
        try {
            PrintWriter writer = new PrintWriter(client.getOutputStream());
            writer.print(line + "\n");
            writer.flush();
        } catch (IOException e) {
            // A client that went away misses the line.
        }
    }

    private void log(String format, Object... args) {
        String line = String.format(format, args);
        synchronized (logLines) {
            logLines.add(line);
            logClients.forEach(client -> send(client, line));
        }
    }

    public boolean connect() {
        connected = true;
        log("connect: connected");
        return connected;
    }

    /** Ends the log's clients and frees its port before returning. */
    public void disconnect() {
        connected = false;
        try {
            synchronized (logLines) {
                logServer.close();
                for (Socket client : logClients) {
                    client.close();
                }
            }
            acceptor.join();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public String[] readVersionInfo() {
        log("readVersionInfo: 5230");
        return new String[]{"5230"};
    }

    public AmbientTemperatureReading readAmbientTemperature() {
        AmbientTemperatureReading reading = new AmbientTemperatureReading();
        reading.temperature = ambientTemperature;
        log("readAmbientTemperature: %f", reading.temperature);
        return reading;
    }

    public double readSystemTemperature() {
        log("readSystemTemperature: %f", ambientTemperature + warmUp);
        return ambientTemperature + warmUp;
    }

    public boolean requestCalibration() {
        log("requestCalibration: %b", connected);
        return connected;
    }

    public void finishMeasurement() {
        log("finishMeasurement");
    }

    public void setAverages(int averages) {
        this.averages = averages;
        log("setAverages: %d", averages);
    }

    public void configureAcquisition(byte integrationStep, byte sampleRate, byte delay, byte phase, byte scanMode,
                                     byte gainMode, byte offsetMode) {
        this.integrationStep = integrationStep;
        this.sampleRate = sampleRate;
        this.delay = delay;
        this.phase = phase;
        this.scanMode = scanMode;
        this.gainMode = gainMode;
        this.offsetMode = offsetMode;
        log("configureAcquisition: integration step %d, sample rate %d, delay %d, phase %d, scan mode %d, gain mode %d, offset mode %d",
                integrationStep, sampleRate, delay, phase, scanMode, gainMode, offsetMode);
    }

    private static double[] wavenumberGrid(int points) {
        double[] grid = new double[points];
        for (int i = 0; i < points; i++) {
            grid[i] = 5800 + i * (11000.0 - 5800) / (points - 1);
        }
        return grid;
    }

    /**
     * BACKGROUND measures the lamp's light and keeps it; any other mode measures the sample, whose
     * reflectance drifts as the device warms, as its ratio to the kept background.
     */
    public CalibrationResults.CalibrationScanResult runScan(ScanData.ScanSettings settings, ScanConfig.ScanMode mode) {
        warmUp += WARM_UP_PER_SCAN;
        double[] wavenumbers = wavenumberGrid(POINTS);
        double scale = Math.max(averages, 1) * (1 + settings.opticalGain) * (1 + gainMode) * (1 + integrationStep)
                * (1 + settings.scanTime / 1000.0);
        double[] light = new double[POINTS];
        double[] values = new double[POINTS];
        for (int i = 0; i < POINTS; i++) {
            light[i] = scale * Math.exp(-Math.pow((wavenumbers[i] - 8000) / 3000, 2)) + offsetMode;
        }
        if (mode == ScanConfig.ScanMode.BACKGROUND) {
            background = light.clone();
            values = light;
        } else {
            for (int i = 0; i < POINTS; i++) {
                double reflectance = (0.5 + 0.25 * Math.sin(wavenumbers[i] / 250.0)) * (1 + 0.004 * warmUp);
                values[i] = light[i] * reflectance / (background != null ? background[i] : light[i]);
            }
        }
        CalibrationResults.CalibrationScanResult result = new CalibrationResults.CalibrationScanResult();
        result.wavenumbers = wavenumbers;
        result.values = values;
        result.warmUp = warmUp;
        log("runScan: %s, scan time %d, warm-up %f", mode, settings.scanTime, warmUp);
        return result;
    }

    private static double[][] copyOf(double[][] matrix) {
        double[][] copy = new double[matrix.length][];
        for (int i = 0; i < matrix.length; i++) {
            copy[i] = matrix[i].clone();
        }
        return copy;
    }

    private static boolean hasShape(double[][] matrix, int rows, int columns) {
        if (matrix == null || matrix.length != rows) return false;
        for (double[] row : matrix) {
            if (row == null || row.length != columns) return false;
        }
        return true;
    }

    public boolean writeCalibrationCoefficients(double[][] coefficients) {
        boolean written = hasShape(coefficients, 4, POINTS);
        if (written) calibrationCoefficients = copyOf(coefficients);
        log("writeCalibrationCoefficients: %b", written);
        return written;
    }

    public double[][] readCalibrationCoefficients() {
        log("readCalibrationCoefficients");
        return copyOf(calibrationCoefficients);
    }

    public boolean writeAdditionalCoefficients(double[][] coefficients) {
        boolean written = hasShape(coefficients, 2, 9);
        if (written) additionalCoefficients = copyOf(coefficients);
        log("writeAdditionalCoefficients: %b", written);
        return written;
    }

    public double[][] readAdditionalCoefficients() {
        log("readAdditionalCoefficients");
        return copyOf(additionalCoefficients);
    }

    public void burnFirmware(byte[] image, IntConsumer percentDone) {
        firmware = image.clone();
        for (int percent = 0; percent <= 100; percent += 10) {
            percentDone.accept(percent);
        }
        log("burnFirmware: image of %d bytes burnt", firmware.length);
    }

    public double[][] generateWavenumbers(int scanTime, byte zeroPadding, byte commonWavenumbers, byte apodization,
                                          byte opticalGain, byte runMode) {
        int points = commonWavenumbers == 1 ? POINTS : 128 << zeroPadding;
        log("generateWavenumbers: %d points", points);
        return new double[][]{wavenumberGrid(points)};
    }

    /**
     * BACKGROUND keeps the input and its temperature and returns a copy of it; other modes return
     * the input corrected by the calibration coefficients, a polynomial in the temperature's
     * difference to that background's.
     */
    public double[] scan(ScanData.ScanSettings settings, double[] input, ScanConfig.ScanMode mode, double temperature) {
        log("scan: %s at %f", mode, temperature);
        if (mode == ScanConfig.ScanMode.BACKGROUND) {
            testBackground = input.clone();
            testBackgroundTemperature = temperature;
            return input.clone();
        }
        double d = temperature - testBackgroundTemperature;
        double[] output = new double[input.length];
        for (int i = 0; i < input.length; i++) {
            double correction = 1;
            for (int k = 0; k < calibrationCoefficients.length; k++) {
                correction += calibrationCoefficients[k][i] * Math.pow(d, k + 1);
            }
            output[i] = input[i] * correction;
        }
        return output;
    }
}
