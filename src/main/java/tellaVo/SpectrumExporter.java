/*
 * Collects a background measurement and sample measurements and writes them as a PNG line chart
 * and a CSV against wavelengths derived from wavenumbers. Each Measurement scales scan values to
 * percent and computes its temperature from the shared ambient reading. setWavelengths must run
 * before saveChart or saveCsv, and background must be set before saveCsv. The chart shows only the
 * samples, while the CSV puts the background first.
 */
package tellaVo;

import device.driver.ScannerDriver;
import device.driver.data.CalibrationResults;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public final class SpectrumExporter {
    public static final class Measurement {
        private CalibrationResults.CalibrationScanResult result;
        public double temperature;
        public double[] reflectance;

        public Measurement(CalibrationResults.CalibrationScanResult result, ScannerDriver.AmbientTemperatureReading temperatureReading) {
            this.result = result;
            // Scales each value to percent; for example, 0.42 becomes 42.0.
            this.reflectance = Arrays.stream(result.values).map(x -> x*100).toArray();
            this.temperature = result.computeTemperature(temperatureReading);
        }
        public final void writeRow(BufferedWriter f) throws IOException {
            // Prints the temperature with six decimal places, followed by the reflectance values,
            // each in Double.toString form.
            f.write(String.format("%f,", temperature));
            f.write(Arrays.stream(reflectance).mapToObj(Double::toString).collect(Collectors.joining(",")));
            f.write("\n");
        }
    }
    public Measurement background;
    public ArrayList<Measurement> measurements = new ArrayList<>();
    public ScannerDriver.AmbientTemperatureReading temperatureSource;

    private double[] wavelengths;
    public final void setWavelengths(double[] wavenumbers){
        // Uses 1e7/x for each wavenumber; for example, 4000 becomes 2500.0.
        this.wavelengths = Arrays.stream(wavenumbers).map(x -> 1e7/x).toArray();
    }
    public final void saveChart(Path filePath){
        XYSeriesCollection dataset = new XYSeriesCollection();
        int i = 0;
        for(Measurement measurement: measurements)
        {
            XYSeries measurementSeries = new XYSeries(String.format("Measurement %d", i++));
            for(int j = 0; j < measurement.reflectance.length; ++j)
            {
                // Points are paired by index with wavelengths, so a measurement must not have more
                // points than there are wavelengths.
                measurementSeries.add(wavelengths[j], measurement.reflectance[j]);
            }
            dataset.addSeries(measurementSeries);
        }
        JFreeChart chart = ChartFactory.createXYLineChart("Measurements", "Wavelength", "Reflectance", dataset, PlotOrientation.VERTICAL, true, false, false);
        try {
            // A failed write is only printed, so the caller still goes on to save the CSV.
            ChartUtils.saveChartAsPNG(filePath.toFile(), chart, 1920, 1080);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public final void saveCsv(Path filePath) {
        try(BufferedWriter f = new BufferedWriter(new FileWriter(filePath.toFile()))){
            // The empty first cell lines the wavelength header up above the temperature column of
            // each row.
            f.write(",");
            f.write(Arrays.stream(wavelengths).mapToObj(Double::toString).collect(Collectors.joining(",")));
            f.write("\n");
            background.writeRow(f);
            for (Measurement measurement : measurements) {
                measurement.writeRow(f);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
