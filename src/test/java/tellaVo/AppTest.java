/*
 * Runs App.main with menu input from a string and its printed output captured, in the working
 * folder whose Data subfolder is emptied before each test. settings() writes Data/Settings as JSON
 * before a run, and run() swaps System.in and System.out for the call and restores them
 * afterwards. driverLog() instead feeds the input through a pipe while a second socket client
 * reads the driver's log on the port from the default settings. writeMatrix() and
 * thermalTestInputs() build the calibration and spectrum files that options 2 and 8 read, and
 * BackgroundTesterTest reuses writeMatrix().
 */
package tellaVo;

import com.google.gson.Gson;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/** Runs App.main as a user does, in surefire's working folder, with the menu's input on System.in. */
class AppTest {
    private static final Path DATA = Path.of("Data");

    @BeforeEach
    void emptyDataFolder() throws IOException {
        if (Files.exists(DATA)) {
            try (var paths = Files.walk(DATA)) {
                // Reverse order puts each path ahead of its folder, since "Data/x" sorts after
                // "Data", so every folder is already empty when it is deleted.
                for (Path path : paths.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) {
                    Files.delete(path);
                }
            }
        }
        Files.createDirectories(DATA);
    }

    static void settings(Consumer<AppSettings> edit) throws IOException {
        AppSettings settings = new AppSettings();
        // Each test starts from min and max temperature 20 and step 4; edit runs afterwards and
        // may change any field.
        settings.minTemperature = 20;
        settings.maxTemperature = 20;
        settings.temperatureStep = 4;
        edit.accept(settings);
        Files.writeString(DATA.resolve("Settings"), new Gson().toJson(settings));
    }

    static String run(String input) throws Exception {
        InputStream keys = System.in;
        PrintStream screen = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Once App has read the given lines, System.in is at its end.
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        System.setOut(new PrintStream(printed, true));
        try {
            App.main(new String[0]);
        } finally {
            System.setIn(keys);
            System.setOut(screen);
        }
        return printed.toString();
    }

    /** Runs App.main on its own thread and returns the driver's log as a second client of its port reads it. */
    static String driverLog(String input) throws Exception {
        InputStream keys = System.in;
        PipedOutputStream typed = new PipedOutputStream();
        // A pipe rather than a byte array, so the menu input can be held back until the log client
        // is connected.
        System.setIn(new PipedInputStream(typed));
        Thread app = new Thread(() -> {
            try {
                App.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        app.start();
        try (Socket log = connectToLog()) {
            log.setSoTimeout(10000);
            typed.write(input.getBytes());
            typed.flush();
            // readAllBytes returns only when the driver closes the log connection; the 10-second
            // read timeout fails the test otherwise.
            return new String(log.getInputStream().readAllBytes());
        } finally {
            // Waits at most 10 seconds for App to finish; only System.in was swapped, so only it
            // is restored.
            app.join(10000);
            System.setIn(keys);
        }
    }

    private static Socket connectToLog() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                // Uses the port of default settings; tests that call driverLog keep the default
                // port.
                return new Socket("localhost", new AppSettings().port);
            } catch (IOException e) {
                if (attempt == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    /**
     * 257 lines of space-separated values, the value at line i and column k being scale * (k + 1)
     * * (i + 1): with 4 columns and scale 1 the first line is "1.0 2.0 3.0 4.0" and the last
     * "257.0 514.0 771.0 1028.0". No newline follows the last line.
     */
    static void writeMatrix(Path path, int columns, double scale) throws IOException {
        Files.writeString(path, IntStream.range(0, 257)
                .mapToObj(i -> IntStream.range(0, columns).mapToObj(k -> Double.toString(scale * (k + 1) * (i + 1)))
                        .collect(Collectors.joining(" ")))
                .collect(Collectors.joining("\n")));
    }

    @Test
    void firstRunCopiesSettingsShowsMenuAndCloses() throws Exception {
        // Data is empty here, so App must write the default settings; comparing after a Gson round
        // trip ignores differences in formatting.
        String printed = run("5\n");
        assertTrue(printed.contains("Press 5 for closing the App"));
        assertEquals(new Gson().toJson(new AppSettings()),
                new Gson().toJson(new Gson().fromJson(Files.readString(DATA.resolve("Settings")), AppSettings.class)));
    }

    @Test
    void option1WritesChartAndCsvWithBackgroundRowFirst() throws Exception {
        settings(s -> s.maxScans = 2);
        run("1\n");
        assertTrue(Files.size(DATA.resolve("spectra.png")) > 0);
        List<String> rows = Files.readAllLines(DATA.resolve("spectra.csv"));
        // Header, background row and the 2 scans that maxScans allows.
        assertEquals(1 + 1 + 2, rows.size());
        // Limit -1 keeps trailing empty cells; the header has an empty first cell, then 257 more.
        String[] header = rows.get(0).split(",", -1);
        assertEquals("", header[0]);
        assertEquals(258, header.length);
        double backgroundTemperature = Double.parseDouble(rows.get(1).split(",")[0]);
        // The first cell of each row is a temperature; the background row must be cooler than the
        // first scan.
        assertTrue(backgroundTemperature < Double.parseDouble(rows.get(2).split(",")[0]));
        assertEquals(258, rows.get(3).split(",").length);
    }

    @Test
    void option1StopsOnceAScanIsPastStopTemperature() throws Exception {
        settings(s -> {
            // maxScans -1 leaves only stopTemperature to end the run, at the first scan above 25.
            s.maxScans = -1;
            s.stopTemperature = 25;
        });
        run("1\n");
        List<String> rows = Files.readAllLines(DATA.resolve("spectra.csv"));
        // Skips the header and the background row, leaving only scan temperatures.
        double[] temperatures = rows.stream().skip(2).mapToDouble(row -> Double.parseDouble(row.split(",")[0])).toArray();
        assertTrue(temperatures[temperatures.length - 1] > 25);
        assertTrue(Arrays.stream(temperatures, 0, temperatures.length - 1).allMatch(t -> t <= 25));
    }

    @Test
    void option2BurnsA4ColumnMatrixAndNoneWhenTheFileIsMissing() throws Exception {
        settings(s -> { });
        // The second input line answers what option 2 reads after the menu; without CMatrix.txt
        // the burn reports false.
        assertTrue(run("2\ngo\n").contains("Burn Matrix Result false"));
        writeMatrix(DATA.resolve("CMatrix.txt"), 4, 1e-5);
        assertTrue(run("2\ngo\n").contains("Burn Matrix Result true"));
    }

    @Test
    void option3PrintsTheSystemTemperatureAndAsksAgain() throws Exception {
        settings(s -> { });
        String printed = run("3\n3\n5\n");
        // Splitting with limit -1 gives one part more than there are matches, so 2 means the text
        // printed once for each choice of 3.
        assertEquals(2, printed.split("System Temperature", -1).length - 1);
    }

    @Test
    void option4WritesA6ColumnMatrixThatOption2BurnsAgain() throws Exception {
        settings(s -> { });
        run("4\n");
        List<String> rows = Files.readAllLines(DATA.resolve("ReadCMatrix.txt"));
        assertEquals(257, rows.size());
        assertTrue(rows.stream().allMatch(row -> row.trim().split("\t").length == 6));
        // Option 4's six-column file, copied to where option 2 reads, must burn as well as the
        // four-column one.
        Files.copy(DATA.resolve("ReadCMatrix.txt"), DATA.resolve("CMatrix.txt"));
        assertTrue(run("2\ngo\n").contains("Burn Matrix Result true"));
    }

    @Test
    void option7BurnsTheFirmwareImage() throws Exception {
        settings(s -> { });
        Files.write(DATA.resolve("scannerFirmware.bin"), new byte[1234]);
        // The image is 1234 zero bytes; its size is reported in the driver's log, not on screen.
        assertTrue(driverLog("7\n").contains("image of 1234 bytes"));
    }

    static void thermalTestInputs(double coefficientScale) throws IOException {
        // The files go into the output folder of the default settings, which settings() leaves
        // unchanged in these tests.
        Path folder = Files.createDirectories(DATA.resolve(new AppSettings().outputFolder));
        Files.writeString(folder.resolve("backGround.txt"),
                IntStream.range(0, 257).mapToObj(i -> Double.toString(1000 + i)).collect(Collectors.joining(" ")));
        Files.writeString(folder.resolve("InputSpectra.txt"),
                IntStream.range(0, 257).mapToObj(i -> Double.toString(0.5 + 0.001 * i)).collect(Collectors.joining(" ")) + "\n\n");
        writeMatrix(folder.resolve("CMatrix.txt"), 4, coefficientScale);
    }

    @Test
    void option8WritesTestResults() throws Exception {
        settings(s -> { });
        thermalTestInputs(1e-6);
        String printed = run("8\n");
        assertTrue(printed.contains("Test Result true"));
        List<String> rows = Files.readAllLines(DATA.resolve(new AppSettings().outputFolder).resolve("testResults.csv"));
        assertEquals("Type,Background Temperature,Spectrum Temperature,Error", rows.get(0));
        // One background row, one PSD row and two spectrum rows, in this order.
        assertEquals(List.of("Background", "PSD", "Spectrum", "Spectrum"),
                rows.stream().skip(1).map(row -> row.split(",")[0]).collect(Collectors.toList()));
        // Without verbose the driver's log stays off the screen; the next test checks that verbose
        // prints it.
        assertFalse(printed.contains("writeCalibrationCoefficients"));
    }

    @Test
    void verboseSettingPrintsTheDriversLog() throws Exception {
        settings(s -> s.verbose = true);
        thermalTestInputs(1e-6);
        assertTrue(run("8\n").contains("writeCalibrationCoefficients: true"));
    }

    @Test
    void option9WritesOneWavelengthALine() throws Exception {
        settings(s -> { });
        run("9\n");
        List<String> lines = Files.readAllLines(DATA.resolve("wavelength-1024"));
        assertEquals(1024, lines.size());
        assertTrue(lines.stream().mapToDouble(Double::parseDouble).allMatch(nm -> nm > 0));
    }
}
