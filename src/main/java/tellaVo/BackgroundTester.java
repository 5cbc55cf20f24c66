package tellaVo;

import device.driver.ScannerDriver;
import device.driver.data.ScanData;
import device.driver.config.ScanConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Each background temperature scans every spectrum. Results are written to the CSV file as they
 * are produced and also returned through runTests' pass flag.
 */
public final class BackgroundTester {

    // The driver
    private ScannerDriver driver;

    // Inputs (background, and spectra tested) and corresponding temperatures
    private double[] background;
    private ArrayList<double[]> spectra;
    private double backgroundStartTemperature, backgroundEndTemperature, spectrumTemperatureWindow;

    // Scan settings and artifact analysis criteria
    private ScanData.ScanSettings settings;
    private double spectrumArtifactCriteriaThreshold;

    // Output
    private ArrayList<TestResult> results;

    // Types of errors that the test can detect
    public enum TestError
    {
        TEST_ERROR_SPECTRA_MISMATCH,
        TEST_ERROR_SPECTRA_WITH_ARTIFACTS;

        @Override
        public final String toString()
        {
            switch (this)
            {
                // These labels are what appears in the CSV error column.
                case TEST_ERROR_SPECTRA_MISMATCH:
                    return "Mismatch";
                case TEST_ERROR_SPECTRA_WITH_ARTIFACTS:
                    return "Artifacts";
                default:
                    return null;
            }
        }
    }

    // Struct used to represent a test data point and the accompanying test error (if any)
    public final static class TestResult {

        private double[] background;
        private double[] spectrum;
        private Double backgroundTemperature;
        private Double spectrumTemperature;

        TestError error;

        public TestResult(double[] background, double[] spectrum, Double backgroundTemperature,
                          Double spectrumTemperature, TestError error)
        {
            this.background = background;
            this.spectrum = spectrum;
            this.backgroundTemperature = backgroundTemperature;
            this.spectrumTemperature = spectrumTemperature;
            this.error = error;
        }

        /* Formats this result as a line of the csv output file */
        public final String toCsvLine()
        {
            // The format prints "null" for null Doubles and error, and replace then blanks them.
            // For example, a background at 20 with no error gives
            // "Background,20.000000,,,v1,v2...". The trailing values are the spectrum, or the
            // background when the spectrum is null.
            return String.format("%s,%f,%f,%s,%s",
                    (this.backgroundTemperature == null && this.spectrumTemperature == null) ? "PSD" : // PSD line if no temps
                            (this.spectrum == null ? "Background" : "Spectrum"), // Otherwise spectrum or background?
                    this.backgroundTemperature, this.spectrumTemperature,
                    Objects.requireNonNullElse(this.error, "").toString(),
                    Arrays.stream(Objects.requireNonNullElse(this.spectrum, this.background)).mapToObj(String::valueOf).collect(Collectors.joining(","))
            ).replace("null",""); // Replace instances of null with empty
        }
    }

    // Initializes the tester object using all the necessary info to perform the accuracy and thermal properties tests
    public BackgroundTester(ScannerDriver driver, double[] backGround, ArrayList<double[]> spectra,
                            double backGroundStartTemperature, double backGroundEndTemperature,
                            double spectrumTemperatureWindow, ScanData.ScanSettings settings,
                            double spectrumArtifactCriteriaThreshold)
    {
        this.driver = driver;
        this.background = backGround;
        this.spectra = spectra;
        this.backgroundStartTemperature = backGroundStartTemperature;
        this.backgroundEndTemperature = backGroundEndTemperature;
        this.spectrumTemperatureWindow = spectrumTemperatureWindow;
        this.settings = settings;
        this.spectrumArtifactCriteriaThreshold = spectrumArtifactCriteriaThreshold;
    }

    // Main test running method
    public final boolean runTests(Path csvFilePath) throws IOException {

        // Is true if and only if all the tests have passed
        boolean isTestPass = true;

        // Save the result datapoints
        this.results = new ArrayList<>();

        // Run once with each background temperature
        for (double backgroundTemperature = this.backgroundStartTemperature;
             backgroundTemperature <= this.backgroundEndTemperature;
             backgroundTemperature += 2) {

            // Effectively final copy for use inside the lambdas
            final double finalBackgroundTemperature = backgroundTemperature;

            // Log which one we are currently scanning
            System.out.format("Running Background With Temperature %f\n", backgroundTemperature);

            // Restarts at 1 for each background temperature. An AtomicInteger is used because
            // lambdas cannot reassign a local.
            var counter = new AtomicInteger(1);
            ArrayList<TestResult> runResults = this.spectra.stream()
                    .peek(spectrum -> System.out.format("Spectrum %d/%d\n", counter.getAndIncrement(), spectra.size())) // Spectrum x out of y
                    .flatMap(spectrum -> {

                        // Store resulting data
                        var dataPoints = new ArrayList<TestResult>();
                        // Declared once per spectrum, not per spectrum temperature, so a failed
                        // comparison stays false for the later temperatures of that spectrum.
                        boolean isTestErrorMatch = true;

                        // Scan the background at this temperature and compare it against the reference background
                        double[] backgroundTestResult = this.driver.scan(this.settings, this.background, ScanConfig.ScanMode.BACKGROUND, finalBackgroundTemperature);
                        // The background is rescanned once per spectrum and compared with exact
                        // double equality, so any difference at all counts as a mismatch.
                        boolean isTestErrorMismatch = !Arrays.equals(backgroundTestResult, this.background);

                        // Push the background test result
                        dataPoints.add(new TestResult(backgroundTestResult, null, finalBackgroundTemperature, null,
                                isTestErrorMismatch ? TestError.TEST_ERROR_SPECTRA_MISMATCH : null)); // Mismatch or no error

                        // Push the input spectrum
                        dataPoints.add(new TestResult(null, spectrum, null, null, null));

                        // Test increasing spectrum temperatures within the window above the background temperature
                        for (double spectrumTemperature = finalBackgroundTemperature + 2;
                             spectrumTemperature <= finalBackgroundTemperature + this.spectrumTemperatureWindow;
                             spectrumTemperature += 2) {

                            // Log which spectrum temperature is active
                            System.out.format("Running Spectrum with temperature %f\n", spectrumTemperature);

                            // Run test at this specific spectrum temperature
                            // The scan is repeated twice more to confirm that the result is reproducible
                            double[] spectrumTestResult = this.driver.scan(this.settings, spectrum,
                                    ScanConfig.ScanMode.SPECTRUM, spectrumTemperature);

                            // Two extra scans at the same temperature must equal the first one
                            // exactly.
                            for (int i = 0; i < 2; i++) {
                                isTestErrorMatch &= Arrays.equals(spectrumTestResult, this.driver.scan(this.settings, spectrum,
                                        ScanConfig.ScanMode.SPECTRUM, spectrumTemperature));
                            }

                            // Values are scaled by 100 before differencing, so the threshold is in
                            // scaled units. The scaled values are also what gets written to the
                            // CSV.
                            double[] samePointNormalized = Arrays.stream(spectrumTestResult).map(x -> x * 100.0).toArray();

                            // If the repeated scans all matched, then check for artifacts
                            if (isTestErrorMatch) {
                                // Is it a spectrum with a lot of artifacts?
                                double[] thirdDifferences = differences(differences(differences(samePointNormalized)));

                                // Calculate the maximum absolute value of the third differences
                                double maxThirdDifference = Arrays.stream(thirdDifferences)
                                        .map(Math::abs).max().getAsDouble();

                                // Apply the selected criteria so we can detect large artifacts
                                boolean detectedArtifactPositive = maxThirdDifference > this.spectrumArtifactCriteriaThreshold;
                                TestError foundTestError = detectedArtifactPositive ? TestError.TEST_ERROR_SPECTRA_WITH_ARTIFACTS : null;

                                // Push the same active test point
                                dataPoints.add(new TestResult(this.background, samePointNormalized,
                                        finalBackgroundTemperature, spectrumTemperature, foundTestError));
                            }
                            else
                            {
                                // Push the same active test point, flagged as a mismatch
                                dataPoints.add(new TestResult(this.background, samePointNormalized,
                                        finalBackgroundTemperature, spectrumTemperature, TestError.TEST_ERROR_SPECTRA_MISMATCH));
                            }
                        }

                        return dataPoints.stream();
                    }).peek(entry ->
                    {
                        // Append new result to the output csv file, this data is immediately available
                        String csvLine = entry.toCsvLine() + System.lineSeparator();
                        try {
                            // The file is created if absent and always appended to, never
                            // truncated. Each line is written before the next scan starts.
                            Files.writeString(csvFilePath, csvLine, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                        } catch (IOException e) {
                            // An IOException leaves runTests unchecked, as a RuntimeException, not
                            // as the declared IOException.
                            throw new RuntimeException(e);
                        }

                    }).collect(Collectors.toCollection(ArrayList::new));

            // The test passes only if none of the results has an error
            isTestPass &= runResults.stream().map(x -> x.error).allMatch(Objects::isNull);

            // Add the current test results to the global results
            results.addAll(runResults);
        }

        // Return true or false depending on results
        return isTestPass;
    }

    private static double[] differences(double[] arr)
    {
        return IntStream.range(1, arr.length)
                .mapToDouble(i -> arr[i] - arr[i-1])
                .toArray();
    }
}
