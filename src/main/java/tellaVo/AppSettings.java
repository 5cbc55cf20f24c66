/*
 * Holds the tool's settings as public fields that Gson fills from Data/Settings, with these
 * initializers as defaults for missing keys. A value of -1 for maxScans or stopTemperature turns
 * that scan-loop limit off.
 */
package tellaVo;

import device.driver.data.ScanData;

public class AppSettings {
        public int averages = 0;
        public byte gainMode = 0x2;
        public byte offsetMode = 0x0;
        public byte integrationStep = 14;
        public byte scanMode = 2;
        public byte sampleRate = 5;
        public byte delay = 35;
        public byte phase = 10;
        public ScanData.ScanSettings measurementConfig = new ScanData.ScanSettings(2000, (byte) 3, (byte) 0, (byte) 0, (byte) 1, (byte) 0);

        public int maxScans = 10;
        public double stopTemperature = -1;
        public boolean verbose = false;
        public double errorThreshold = 3.0;
        public double minTemperature = 20;
        public double maxTemperature = 40;
        public double temperatureStep = 10.0;
        /**
         * The name of the folder under Data where the thermal test reads its inputs and writes
         * testResults.csv.
         */
        public String outputFolder = "22030117";
        public Integer port = 65432;
    }
