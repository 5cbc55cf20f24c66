/*
 * One JSON object that Gson reads as a request and writes back as the reply: the client fills the
 * id, operation and inputs, and the handler adds status and results to the same instance. Fields
 * an operation does not use stay null or at their defaults.
 */
package ZenriTo;

import scanner.driver.scan.CalibrationResults;
import scanner.driver.scan.ScanData;
import scanner.driver.ScannerDriver;
import scanner.driver.RetrievedScan;

import com.google.gson.annotations.SerializedName;

public class ScannerMessage {
    @SerializedName("scannerId")
    public Long scannerId; 

    @SerializedName("operationId")
    public Integer operationId;

    @SerializedName("status")
    public Integer status;

    @SerializedName("firmwareVersion")
    public String firmwareVersion;

    @SerializedName("sensorId")
    public String sensorId; 

    @SerializedName("scanSettings")
    public ScanData.ScanSettings scanSettings;

    @SerializedName("calibrationMatrix")
    public double[][] calibrationMatrix;

    @SerializedName("systemTemperatureReading")
    public ScannerDriver.SystemTemperatureReading systemTemperatureReading;

    @SerializedName("ambientTemperatureReading")
    public ScannerDriver.AmbientTemperatureReading ambientTemperatureReading;

    @SerializedName("ambientTemp")
    public Double ambientTemp;

    @SerializedName("motherBoardVersion")
    public Integer motherBoardVersion;

    @SerializedName("batterySelfTestResult" )
    public ScannerDriver.BatterySelfTestResult batterySelfTestResult;

    /**
     * Package-private, yet Gson still reads and writes it, as it does every non-transient field.
     */
    @SerializedName("calibrationScanResult")
    CalibrationResults.CalibrationScanResult calibrationScanResult;

    @SerializedName("runSpectrumResult")
    double[][] runSpectrumResult;

    /**
     * The JSON key spells PSD in capitals, unlike the field name.
     */
    @SerializedName("continuousPSDResult")
    ScannerDriver.ContinuousPsdResult continuousPsdResult;

    @SerializedName("scannerName")
    public Long scannerName;

    @SerializedName("batteryInfo")
    public ScannerDriver.BatteryInfo batteryInfo;

    @SerializedName("scanNum")
    public Integer scanNum;

    @SerializedName("retrievedScan")
    public RetrievedScan retrievedScan;

    /**
     * Because the class has a no-argument constructor, Gson runs these initializers, so a request
     * without a setting keeps the value given here.
     */
    @SerializedName("gainSetting")
    public int gainSetting = 0;

    @SerializedName("lampsCount")
    public byte lampsCount = 2;

    @SerializedName("lampsSelect")
    public byte lampsSelect = 0;

    @SerializedName("t1")
    public byte t1Setting = 14;
    @SerializedName("delta")
    public byte deltaSetting = 2;
    @SerializedName("t2C")
    public byte t2cSetting = 5;
    @SerializedName("t2C2")
    public byte t2c2Setting = 35;
    @SerializedName("t2max")
    public byte t2MaxSetting = 10;
}
