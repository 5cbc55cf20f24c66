/*
 * Runs an interactive console tool that connects a scanner driver and carries out one operation
 * chosen from a menu. The operations are: taking a background scan and then sample scans, exported
 * as a chart and a CSV; writing a calibration matrix from a text file and checking it by reading
 * it back; dumping the board's matrix to text; burning firmware; a thermal-matrix test through
 * BackgroundTester; and writing a wavelength list. Settings come from the JSON file Data/Settings.
 * They are read once to open the driver and logger, and read again after the choice, so edits made
 * while the menu waits apply to the operation. The driver and socket logger are closed in a
 * finally block once an operation has been chosen.
 */
package tellaVo;

import device.driver.ScannerDriver;
import device.driver.data.CalibrationResults;
import device.driver.config.ScanConfig;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.stream.Collectors;

public class App
{
    /**
     * Holds a parsed calibration file in the driver's orientation, with one inner array per
     * coefficient column. additionalMatrix is left null when the file carries no additional
     * coefficients.
     */
    final static class CalibrationMatrix {
        double[][] matrix;
        double[][] additionalMatrix;
    }
    /**
     * Source file for the matrix that option "burn" writes, which is kept separate from
     * readBackPath so a dump never overwrites the input.
     */
    private static Path calibrationInputPath = Path.of("Data", "CMatrix.txt");
    private static Path readBackPath = Path.of("Data", "ReadCMatrix.txt");

    private static AppSettings loadSettings() {
        // buth time, try to copy the settings file from the default one to the folder if it is not a thing
        if (!Files.exists(Path.of("Data", "Settings")))
        {
            InputStream resourceInputStream;
            if ((resourceInputStream = App.class.getClassLoader().getResourceAsStream("Settings")) != null)
            {
                try (resourceInputStream)
                {
                    // Copying needs the Data folder, which main creates before calling this
                    // method.
                    Files.copy(resourceInputStream, Path.of("Data", "Settings"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            } else
            {
                // With neither a settings file nor a bundled default, null makes main return
                // before any driver is created.
                return null;
            }
        }
        try (InputStream settingsDataInputStream = new FileInputStream(Path.of("Data", "Settings").toFile()))
        {
            // Gson fills a fresh AppSettings, so keys missing from the file keep the field
            // initializers.
            return new Gson().fromJson(new BufferedReader(new InputStreamReader(settingsDataInputStream)), AppSettings.class);
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Expects 257 rows. Each of the first nine rows has either 4 values or 6; with 6, the first
     * two go to additionalMatrix. Example row "a b c0 c1 c2 c3": additional[0][i]=a,
     * additional[1][i]=b, matrix[0..3][i]=c0..c3. Returns null when the file can't be opened.
     */
    private static CalibrationMatrix readCalibrationMatrix(Path filePath)
    {
        // Indexed [coefficient][row], so for file row r the four values land in
        // matrixData[0..3][r], the same layout the driver's read and write calls use.
        double[][] matrixData = new double[4][257];
        double[][] additionalData = new double[2][9];
        // this loop to extract the Matrix data
        boolean hasAdditionalCoefficients = false;
        try (Scanner fScan = new Scanner(filePath.toFile()))
        {// read the first 9 rows one by one
            for (int i = 0; i < 9; ++i)
            {
                String line = fScan.nextLine();
                Scanner stringScanner = new Scanner(line);
                ArrayList<Double> coefficientsList = new ArrayList<>();
                while (stringScanner.hasNextDouble())
                {
                    coefficientsList.add(stringScanner.nextDouble());
                }
                // This check runs only when the JVM has assertions enabled.
                assert coefficientsList.size() == 4 || coefficientsList.size() == 6;
                if (coefficientsList.size() == 4) // if our row is only having 4 coefficients read them into the MatrixData array
                {
                    for (int ck = 0; ck < coefficientsList.size(); ++ck)
                    {
                        matrixData[ck][i] = coefficientsList.get(ck);
                    }
                } else // write it in teh other array
                {
                    hasAdditionalCoefficients = true;
                    for (int ak = 0; ak < 2; ++ak)
                    {
                        additionalData[ak][i] = coefficientsList.get(ak);
                    }
                    for (int ck = 2; ck < coefficientsList.size(); ++ck)
                    {
                        matrixData[ck - 2][i] = coefficientsList.get(ck);
                    }
                }
            }
            // then read the rest of the stuff into teh Matrixdata array
            for (int i = 9; i < 257; ++i)
            {
                // skip the first two values of the row (the additional coefficient columns)
                if (hasAdditionalCoefficients)
                {
                    fScan.nextDouble();
                    fScan.nextDouble();
                }

                for (int j = 0; j < 4; ++j)
                {
                    matrixData[j][i] = fScan.nextDouble();
                }
            }

        } catch (IOException e)
        {
            // Scanner(File) throws FileNotFoundException, an IOException, when the file can't be
            // opened. A file with too few numbers instead ends in NoSuchElementException, which
            // this catch does not handle.
            e.printStackTrace();
            return null;
        }
        CalibrationMatrix calibrationMatrix = new CalibrationMatrix();
        calibrationMatrix.matrix = matrixData;
        // verifyCalibrationMatrix uses null here to skip writing the additional block.
        calibrationMatrix.additionalMatrix = hasAdditionalCoefficients ? additionalData : null;


        return calibrationMatrix;
    }
    private static double[] readBackgroundSpectrum(Path backgroundFilePath) {
        // Slots not reached stay 0.0. Reading stops at the first token that isn't a number, and a
        // 258th number throws ArrayIndexOutOfBoundsException.
        double[] backgroundSpectrum = new double[257];
        int ctr = 0;
        try(Scanner fScan = new Scanner(backgroundFilePath.toFile())){
            while (fScan.hasNextDouble()){
                backgroundSpectrum[ctr++] = fScan.nextDouble();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;

        }
        return backgroundSpectrum;
    }
    private static ArrayList<double[]> readSpectra(Path spectraFilePath)
    {
        // Each non-empty line becomes one 257-slot spectrum padded with zeros. Unlike the other
        // readers, a file that can't be opened yields an empty list instead of null.
        ArrayList<double[]> spectrumDataCollection = new ArrayList<>();
        try(Scanner fScan = new Scanner(spectraFilePath.toFile())){
            while (fScan.hasNextLine()){
                String line = fScan.nextLine();
                Scanner stringScanner = new Scanner(line);
                double[] spectrumData = new double[257];
                int ctr = 0;
                while (stringScanner.hasNextDouble()){ // read the spectrum data into the spectrumData Array
                    spectrumData[ctr++] = stringScanner.nextDouble();
                }
                if(ctr > 0){ // if we had read any stuff from that line, keep it.
                    spectrumDataCollection.add(spectrumData);
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return spectrumDataCollection;
    }

    public static void main( String[] args ) throws IOException, InterruptedException {

        Path dataFolderPath = Path.of("Data");
        // Created first so that loadSettings can copy the default settings into it.
        dataFolderPath.toFile().mkdirs();

        // Get the settings
        AppSettings settings;
        if ((settings = loadSettings()) == null) return;

        var driver = new ScannerDriver(settings.port);
        var logger = new SocketLogger((format, formatArgs) -> {
            if (settings.verbose) System.out.printf(format, formatArgs);
        }, settings.port);
        logger.startReading();
        RequiredOperation requiredOperation;
        // The try/finally has not started yet, so on a failed connection the cleanup has to be
        // done here.
        if(!driver.connect()){
            logger.close();
            driver.disconnect();
            return;
        }
        System.out.printf("Hello to you Thermal calibration assistant.\n" +
                "please first go to the %s file and edit your settings, then choose the appropriate operation that you wish to do \n", Path.of("Data", "Settings"));
        System.out.print("Press 1 for taking scans\n" +
                "Press 2 for saving calibration Matrix\n" +
                "Press 3 for reading system temperature\n" +
                "press 4 for reading calibration Matrix\n" +
                "Press 5 for closing the App\n");
        Scanner in = new Scanner(System.in);
        try {
            // Temperature reads repeat for as long as the user picks that option; the first other
            // choice leaves the loop and is run once.
            while ((requiredOperation = RequiredOperation.fromOpId(in.nextInt())) == RequiredOperation.REQUIRED_OPERATION_READ_SYSTEM_TEMP) {
                // print the system temperature, then ask again
                System.out.printf("System Temperature %f\n", driver.readSystemTemperature());
            }
            // Reloaded so the operation sees settings edited after start-up, while the port and
            // verbose flag keep their first values.
            AppSettings appSettings = loadSettings();
            switch (requiredOperation) {
                case REQUIRED_OPERATION_RUN_SCAN: {
                    // The printed result is not checked; scanning continues either way.
                    System.out.printf("Calibration Request Result %b\n", driver.requestCalibration());
                    SpectrumExporter exporter = new SpectrumExporter();
                    // This single ambient reading is passed to every Measurement to compute its
                    // temperature.
                    exporter.temperatureSource = driver.readAmbientTemperature();
                    // The background call also applies averages and acquisition settings, which
                    // the sample scans that follow rely on.
                    CalibrationResults.CalibrationScanResult backgroundResult = acquireSpectrum(driver, appSettings, true);
                    exporter.background = new SpectrumExporter.Measurement(backgroundResult, exporter.temperatureSource);
                    // Every sample is plotted and exported against the background's wavenumber
                    // axis.
                    exporter.setWavelengths(backgroundResult.wavenumbers);
                    System.out.printf("Temperature While measuring background is %f\n", exporter.background.temperature);
                    int ctr = 0;
                    while (true) {
                        exporter.measurements.add(new SpectrumExporter.Measurement(acquireSpectrum(driver, appSettings, false), exporter.temperatureSource));
                        double temperature = exporter.measurements.get(exporter.measurements.size() - 1).temperature;
                        ctr += 1;
                        // A value of -1 turns off the scan-count limit. With the default of 10,
                        // the loop ends after the tenth sample.
                        if (appSettings.maxScans != -1) {
                            if (appSettings.maxScans <= ctr) {
                                break;
                            }
                        }
                        // A value of -1 turns off the temperature limit. Otherwise, with a limit
                        // of 35, a sample at 36.2 ends the loop, and that sample has already been
                        // added and is exported.
                        if (!(appSettings.stopTemperature == -1 || appSettings.stopTemperature >= temperature)) {
                            break;
                        }
                    }
                    exporter.saveChart(Path.of("Data", "spectra.png"));
                    exporter.saveCsv(Path.of("Data", "spectra.csv"));
                    driver.finishMeasurement();
                    System.out.print("You can now find your scans in the Data folder\n");
                    break;
                }
                case REQUIRED_OPERATION_BURN_MATRIX:
                    System.out.printf("Please Make sure that the calibration matrix is at the path %s, then press any key to continue\n", calibrationInputPath);
                    // Scanner.next returns only after a non-blank token followed by Enter.
                    in.next();
                    // An unreadable file makes readCalibrationMatrix return null, which
                    // verifyCalibrationMatrix reports as false.
                    System.out.printf("Burn Matrix Result %b \n", verifyCalibrationMatrix(driver, readCalibrationMatrix(calibrationInputPath)));
                    break;
                case REQUIRED_OPERATION_READ_MATRIX: {
                    // The driver returns [4][257], and the loop turns it into 257 rows of 4 to
                    // match the file layout.
                    double[][] mainCoeffs = driver.readCalibrationCoefficients(), additionalCoeffs, cMatrix;
                    // flip the matrix
                    cMatrix = new double[257][4];
                    for (int i = 0; i < 257; i++)
                    {
                        for (int j = 0; j < 4; j++)
                        {
                            cMatrix[i][j] = mainCoeffs[j][i];
                        }
                    }
                    mainCoeffs = cMatrix;
                    // Long.parseLong throws NumberFormatException if the first version field is
                    // not a whole number.
                    long firmwareVersion = Long.parseLong(driver.readVersionInfo()[0]);
                    additionalCoeffs = new double[2][9];
                    // Only the last three decimal digits are compared. For example, 3231 gives 231
                    // and reads the board's additional block, while 3200 gives 200 and keeps the
                    // zero-filled 2x9 array.
                    if (firmwareVersion % 1000 >= 224)
                    {
                        additionalCoeffs = driver.readAdditionalCoefficients();
                    }

                    // Each row gets the additional values in columns 0–1 (zero after row 8) and
                    // the main coefficients in columns 2–5. Because every row has 6 values,
                    // readCalibrationMatrix can read this dump back through its 6-value path.
                    cMatrix = new double[257][6];
                    for (int i = 0; i < 257; i++)
                    {
                        for (int j = 0; j < 2; j++)
                        {
                            if (i < 9)
                                cMatrix[i][j] = additionalCoeffs[j][i];
                        }

                        for (int j = 2; j < 6; j++)
                        {
                            cMatrix[i][j] = mainCoeffs[i][j - 2];
                        }
                    }
                    try (PrintWriter fOut = new PrintWriter(new FileWriter(readBackPath.toString())))
                    {
                        // Writing to file
                        for (double[] cMatrixRow : cMatrix)
                        {
                            for (double d : cMatrixRow)
                            {
                                // Values are tab-separated with a trailing tab, which the
                                // whitespace-splitting Scanner readers accept.
                                fOut.format("%.25f\t", d);
                            }
                            fOut.println();
                        }
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
                case REQUIRED_OPERATION_BURN_FIRMWARE:
                    // An exception from readAllBytes, such as a missing file, leaves main after
                    // the finally block has disconnected.
                    driver.burnFirmware(Files.readAllBytes(Path.of("Data", "scannerFirmware.bin")), (x)-> {});
                    break;
                case REQUIRED_OPERATION_TEST_THERMAL_MATRIX:{
                    double[] backgroundSpectrum = readBackgroundSpectrum(Path.of("Data",appSettings.outputFolder,"backGround.txt"));
                    ArrayList<double[]> rawSpectra = readSpectra(Path.of("Data",appSettings.outputFolder,"InputSpectra.txt"));
                    CalibrationMatrix calibrationMatrix = readCalibrationMatrix(Path.of("Data",appSettings.outputFolder, "CMatrix.txt"));

                    // The matrix under test is written to the board and checked before any test
                    // runs; on a mismatch, the test is skipped.
                    if (!verifyCalibrationMatrix(driver, calibrationMatrix)) {
                        System.out.print("Burn Matrix Result false\n");
                        break;
                    }
                    Thread.sleep(500);
                    Path testResultsPath = Path.of("Data",appSettings.outputFolder, "testResults.csv");
                    // Creates or truncates the results file so it starts with only this header
                    // row.
                    Files.writeString(testResultsPath,"Type,Background Temperature,Spectrum Temperature,Error" + System.lineSeparator());



                    // This is checked only with assertions enabled.
                    assert backgroundSpectrum != null;
                    driver.requestCalibration();
                    Thread.sleep(500);
                    BackgroundTester tester = new BackgroundTester(driver, backgroundSpectrum, rawSpectra, appSettings.minTemperature, appSettings.maxTemperature, appSettings.temperatureStep, appSettings.measurementConfig, appSettings.errorThreshold);

                    boolean testResult = tester.runTests(testResultsPath);
                    System.out.format("Test Result %b",testResult);
                }
                break;
                case REQUIRED_OPERATION_GENERIC_TEST: {
                    var result = driver.generateWavenumbers(appSettings.measurementConfig.scanTime,appSettings.measurementConfig.zeroPadding,appSettings.measurementConfig.commonWavenumbers,appSettings.measurementConfig.apodization,appSettings.measurementConfig.opticalGain,appSettings.measurementConfig.runMode);
                    double[] wavelengths = result[0];
                    // Each wavenumber x becomes 1e7/x, one value per line; for example, 5000
                    // becomes 2000.0.
                    Files.writeString(Path.of("Data","wavelength-1024"), Arrays.stream(wavelengths).map(x -> 1e7/x).mapToObj(Double::toString).collect(Collectors.joining("\n")), StandardCharsets.UTF_8);
                    break;
                }
                default:
                    break;
            }
        } finally {
            // This runs even when the chosen operation throws, so the driver is always
            // disconnected.
            driver.disconnect();
            logger.close();
        }
    }
    private static CalibrationResults.CalibrationScanResult acquireSpectrum(ScannerDriver driver, AppSettings appSettings, boolean isBackground)
    {
        // Only the background scan sets averages and acquisition settings; sample scans reuse
        // whatever the board was last given.
        if (isBackground)
        {
            driver.setAverages(appSettings.averages);
            driver.configureAcquisition(appSettings.integrationStep, appSettings.sampleRate, appSettings.delay, appSettings.phase,
                    appSettings.scanMode, appSettings.gainMode, appSettings.offsetMode);
        }

        ScanConfig.ScanMode scanMode = isBackground ? ScanConfig.ScanMode.BACKGROUND : ScanConfig.ScanMode.SAMPLE;
        return driver.runScan(appSettings.measurementConfig, scanMode);
    }
    /**
     * Writes the coefficients, then reads them back. The result is true only if the read-back
     * arrays are bit-for-bit equal to those written, for the main block and, when present, the
     * additional block. A matrix that couldn't be read, or a failed write, returns false at once
     * and skips the rest.
     */
    private static boolean verifyCalibrationMatrix(ScannerDriver driver, CalibrationMatrix calibrationMatrix) throws InterruptedException {
        /*
          Tries writing the calibration matrixCM to the board.
          returns value that notifies the user whether the matrix was written successfully or not.
         */

        if (calibrationMatrix == null || !driver.writeCalibrationCoefficients(calibrationMatrix.matrix)) return false;
        // Arrays.deepEquals compares the doubles exactly, so any change in value after storage
        // counts as a failure.
        double[][] readMatrix = driver.readCalibrationCoefficients();

        boolean testResult = true;
        testResult &= Arrays.deepEquals(readMatrix, calibrationMatrix.matrix);

        // If we have additional Matrix data
        if (calibrationMatrix.additionalMatrix != null)
        {
            // The additional block is written even when the main block did not match; the final
            // result just stays false.
            if (!driver.writeAdditionalCoefficients(calibrationMatrix.additionalMatrix)) return false;
            double[][] additionalCalibrationMatrixFromBoard = driver.readAdditionalCoefficients();
            testResult &= Arrays.deepEquals(additionalCalibrationMatrixFromBoard, calibrationMatrix.additionalMatrix);
        }

        return testResult;
    }

}
