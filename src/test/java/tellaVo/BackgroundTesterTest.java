/*
 * Builds BackgroundTester directly on a ScannerDriver opened on port 0, with the same 257-point
 * background and spectrum that AppTest writes for option 8, and checks the CSV lines it writes and
 * the verdict runTests returns. coefficients() gives calibration matrices that are flat or
 * alternate in sign between neighbouring points, and an anonymous driver subclass makes repeated
 * scans differ. The last test calls App's private readCalibrationMatrix by reflection on files
 * made by AppTest.writeMatrix.
 */
package tellaVo;

import device.driver.ScannerDriver;
import device.driver.config.ScanConfig;
import device.driver.data.ScanData;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/** The rules that options 2 and 8 rest on: reading a calibration file, and BackgroundTester's verdicts and CSV lines. */
class BackgroundTesterTest {
    private static final Path CSV = Path.of("testResults-unit.csv");
    private final double[] background = IntStream.range(0, 257).mapToDouble(i -> 1000 + i).toArray();
    private final double[] spectrum = IntStream.range(0, 257).mapToDouble(i -> 0.5 + 0.001 * i).toArray();

    private static double[][] coefficients(double scale, boolean alternating) {
        double[][] matrix = new double[4][257];
        for (int k = 0; k < 4; k++)
            for (int i = 0; i < 257; i++)
                matrix[k][i] = scale * (alternating && i % 2 == 1 ? -1 : 1);
        return matrix;
    }

    private List<String> runTests(ScannerDriver driver, boolean expectedPass) throws IOException {
        // Deleted first so the lines read back come only from this run.
        Files.deleteIfExists(CSV);
        ArrayList<double[]> spectra = new ArrayList<>(List.of(spectrum));
        BackgroundTester tester = new BackgroundTester(driver, background, spectra, 20, 20, 2,
                new AppSettings().measurementConfig, 3.0);
        assertEquals(expectedPass, tester.runTests(CSV));
        // Disconnecting closes the driver's log socket and thread before the next test makes
        // another driver.
        driver.disconnect();
        return Files.readAllLines(CSV);
    }

    @Test
    void csvLinesHoldTypeTemperaturesErrorAndValues() throws IOException {
        ScannerDriver driver = new ScannerDriver(0);
        driver.writeCalibrationCoefficients(coefficients(1e-3, false));
        List<String> lines = runTests(driver, true);
        assertEquals(3, lines.size());
        // The background line holds temperature 20.000000, two empty cells, then the background
        // values unscaled.
        assertTrue(lines.get(0).startsWith("Background,20.000000,,,1000.0,1001.0,"));
        assertTrue(lines.get(1).startsWith("PSD,,,,0.5,0.501,"));
        // 2 degrees above the background: 0.5 * (1 + 1e-3 * (2 + 4 + 8 + 16)), times 100.
        String[] cells = lines.get(2).split(",");
        assertEquals(List.of("Spectrum", "20.000000", "22.000000", ""), List.of(cells).subList(0, 4));
        assertEquals(0.5 * 1.03 * 100, Double.parseDouble(cells[4]), 1e-9);
        assertEquals(4 + 257, cells.length);
    }

    @Test
    void jaggedCorrectionGivesArtifactsAndUnrepeatableScansGiveMismatch() throws IOException {
        ScannerDriver jagged = new ScannerDriver(0);
        jagged.writeCalibrationCoefficients(coefficients(1e-3, true));
        List<String> lines = runTests(jagged, false);
        // Column 3 holds the verdict: empty for the background row, Artifacts for the spectrum
        // corrected by the sign-alternating matrix.
        assertEquals("", lines.get(0).split(",")[3]);
        assertEquals("Artifacts", lines.get(2).split(",")[3]);

        ScannerDriver drifting = new ScannerDriver(0) {
            private int scans;

            @Override
            public double[] scan(ScanData.ScanSettings settings, double[] input, ScanConfig.ScanMode mode, double temperature) {
                double[] output = super.scan(settings, input, mode, temperature);
                // Adds 1, 2, 3 and so on to the first point of successive scans, so no two scans
                // of one input agree and both the background and spectrum rows report Mismatch.
                output[0] += ++scans;
                return output;
            }
        };
        lines = runTests(drifting, false);
        assertEquals("Mismatch", lines.get(0).split(",")[3]);
        assertEquals("Mismatch", lines.get(2).split(",")[3]);
    }

    @Test
    void calibrationFileRowsOf4Or6Values() throws Exception {
        Method read = App.class.getDeclaredMethod("readCalibrationMatrix", Path.class);
        read.setAccessible(true);
        Path file = Path.of("CMatrix-unit.txt");

        AppTest.writeMatrix(file, 4, 1);
        App.CalibrationMatrix four = (App.CalibrationMatrix) read.invoke(null, file);
        assertNull(four.additionalMatrix);
        assertEquals(4.0 * 257, four.matrix[3][256]);

        AppTest.writeMatrix(file, 6, 1);
        App.CalibrationMatrix six = (App.CalibrationMatrix) read.invoke(null, file);
        assertEquals(2.0 * 9, six.additionalMatrix[1][8]);
        assertEquals(3.0 * 9, six.matrix[0][8]);
        assertEquals(6.0 * 257, six.matrix[3][256]);
        assertEquals(3.0 * 10, six.matrix[0][9]);
    }
}
