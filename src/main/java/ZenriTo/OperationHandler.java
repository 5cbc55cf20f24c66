/*
 * Turns each decoded request into a call on a scanner driver and sends the same message object
 * back with results and a status filled in. handleRequest maps the numeric operation id to an enum
 * and looks up the session that the connect operation registered under the client-visible scanner
 * id. It then hands a driver action to runOnDriver, which runs it on a cached thread pool and
 * replies from that worker thread. The sessions map is the shared state: connect adds entries,
 * calibration operations read and write each session's flag, and shutdown closes every registered
 * driver after the pool drains. A connect must come first, since every other operation needs the
 * id it returns.
 */
package ZenriTo;

import scanner.driver.config.ScanConfig;
import scanner.driver.ScannerDriver;
import scanner.driver.error.DriverException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class OperationHandler {
    /**
     * A cached pool starts threads as needed, so requests run concurrently, even several on one
     * driver, and replies can reach the client in a different order from the requests.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Client-visible scanner ids, counting up from 0 with each successful connect; they are the
     * keys of scanners.
     */
    private final AtomicInteger nextScannerId;
    /**
     * Handle numbers passed to each new ScannerDriver, counting up from 65432 on every connect
     * attempt, including failed ones.
     */
    private final AtomicInteger nextDriverId;
    /**
     * Synchronized because connect tasks on pool threads insert entries while request handling on
     * the reading thread looks sessions up.
     */
    private final Map<Long, ScannerSession> scanners = Collections.synchronizedMap(new HashMap<>());
    private final SocketServer communicationHandler;

    public OperationHandler(final SocketServer communicationHandler) {
        this.nextScannerId = new AtomicInteger(0);
        this.nextDriverId = new AtomicInteger(65432);
        this.communicationHandler = communicationHandler;
    }

    /**
     * Called once per decoded message. Returns true when work was queued and false when an error
     * reply was already sent or no case matched, so true does not mean the driver call succeeded;
     * the reply for queued work comes later from a pool thread.
     */
    public final boolean handleRequest(final ScannerMessage operation) {
        final OperationId operationId = OperationId.fromValue(operation.operationId);
        ScannerDriver driver = null;

        if(operationId == null) {
            operation.status = 1002; // Invalid operation Id.
            communicationHandler.sendMessage(operation);
            return false;
        }

        // Every operation except connect needs an existing session; a missing or unknown scannerId
        // leaves driver null, which runOnDriver answers with status 1001.
        if(operationId != OperationId.JSON_OPERATION_ID_CONNECT_TO_SCANNER) {
            // Get previously started driver.
            final ScannerSession session = scanners.get(operation.scannerId);
            if(session != null) {
                driver = session.driver;
            }
        }

        switch(operationId) {
            case JSON_OPERATION_ID_CONNECT_TO_SCANNER -> {
                // Connect bypasses runOnDriver since there is no driver yet; the reply carries
                // either the new scannerId or status 1000, and a failed attempt still uses up a
                // driver id.
                executor.submit(
                        () -> {
                            // Create a handle for the driver.
                            var currentDriver = new ScannerDriver(nextDriverId.getAndIncrement());
                            // checking if the hardware device exists
                            if(currentDriver.connect()) {
                                // register the new scanner session
                                final Long currentConnectedScannerIdx = (long) nextScannerId.getAndIncrement();
                                // Each new session starts outside calibration mode.
                                scanners.put(currentConnectedScannerIdx, new ScannerSession(currentDriver, false));
                                // The listener looks the session up by its key each time the
                                // driver invokes it and clears the calibration flag, so later
                                // background and spectrum scans take the normal path again.
                                scanners.get(currentConnectedScannerIdx).driver.setCalibrationModeExitListener( (v) -> scanners.get(currentConnectedScannerIdx).inCalibrationMode = false);

                                // send back the scanner id (its key in the scanners map)
                                operation.scannerId= currentConnectedScannerIdx;
                                communicationHandler.sendMessage(operation);
                            } else {
                                // let the client know that the driver wasn't started.
                                operation.status = 1000;
                                communicationHandler.sendMessage(operation);
                            }
                        }
                );
                // True only means the connect attempt was queued; success or failure arrives in
                // the asynchronous reply.
                return true;
            }

            case JSON_OPERATION_ID_GET_FW_VERSION -> {
                // Only the first element of the firmware version array is sent back.
                return runOnDriver(
                        (currentDriver) -> operation.firmwareVersion = currentDriver.getFirmwareVersion()[0],
                        operation, driver);
            }

            case JSON_OPERATION_ID_GET_SYS_TEMPERATURE -> {
                return runOnDriver(
                        (currentDriver) -> operation.systemTemperatureReading = currentDriver.getSystemTemperature(),
                        operation, driver);
            }

            case JSON_OPERATION_ID_GET_SENSOR_ID -> {
                return runOnDriver(
                        (currentDriver) -> operation.sensorId = currentDriver.getSensorId(),
                        operation, driver);
            }

            case JSON_OPERATION_ID_WRITE_TEMP -> {
                return runOnDriver(
                        (currentDriver) -> currentDriver.writeAmbientTemperature(operation.ambientTemp.doubleValue()),
                        operation, driver);
            }

            case JSON_OPERATION_ID_READ_TEMP -> {
                return runOnDriver(
                        (currentDriver) -> operation.ambientTemperatureReading = currentDriver.readAmbientTemperature(),
                        operation, driver);
            }

            case JSON_OPERATION_ID_WRITE_MB_VERSION -> {
                return runOnDriver(
                        (currentDriver) -> currentDriver.writeMotherBoardVersion(operation.motherBoardVersion),
                        operation, driver);
            }

            case JSON_OPERATION_ID_READ_MB_VERSION -> {
                // The version is taken from element [0][0] of the returned array and narrowed to
                // int.
                return runOnDriver(
                        (currentDriver) -> operation.motherBoardVersion = (int) currentDriver.readMotherBoardVersion()[0][0],
                        operation, driver);
            }

            case JSON_OPERATION_ID_RESTART_SCANNER -> {
                return runOnDriver(
                        ScannerDriver::restart,
                        operation, driver);
            }

            case JSON_OPERATION_ID_BATTERY_SELF_TEST -> {
                return runOnDriver(
                        (currentDriver) -> operation.batterySelfTestResult = currentDriver.runBatterySelfTest(),
                        operation, driver);
            }

            // The session flag takes whatever enterCalibrationMode returns, so a refused entry
            // leaves the scanner on the normal scan paths.
            case JSON_OPERATION_ID_ENTER_CALIBRATION_MODE -> {
                return runOnDriver(
                        (currentDriver) -> scanners.get(operation.scannerId).inCalibrationMode = currentDriver.enterCalibrationMode(),
                        operation, driver);
            }

            case JSON_OPERATION_ID_RUN_BACKGROUND -> {
                return runOnDriver(
                        (currentDriver) -> {
                            // The calibration flag picks between a calibration scan, whose result
                            // goes to calibrationScanResult, and a plain background scan whose
                            // return value is not kept.
                            if (scanners.get(operation.scannerId).inCalibrationMode) {
                                // These fixed values equal the ScannerMessage defaults for t1,
                                // t2C, t2C2, t2max, delta, lampsCount and lampsSelect, in the
                                // argument order the set-source-setting case uses, so a
                                // calibration background scan always runs with them rather than
                                // with values from the message.
                                currentDriver.setSourceSettings(
                                        (byte) 14,
                                        (byte) 5,
                                        (byte) 35,
                                        (byte) 10,
                                        (byte) 2,
                                        (byte) 2,
                                        (byte) 0
                                );
                                operation.calibrationScanResult =
                                        currentDriver.runCalibrationScan(operation.scanSettings, ScanConfig.ScanMode.BACKGROUND);
                                // The ambient temperature is read right after the scan and stored
                                // in the result.
                                operation.calibrationScanResult.setAmbientTemperature(currentDriver.readAmbientTemperature());

                                // Every value is multiplied by 100 before sending, so 0.0123 goes
                                // out as 1.23.
                                operation.calibrationScanResult.values =
                                        Arrays.stream(operation.calibrationScanResult.values)
                                                .map(i -> i*100.0)
                                                .toArray();
                            } else {

                                currentDriver.runBackgroundScan(
                                        operation.scanSettings.gain,
                                        operation.scanSettings.exposure,
                                        operation.scanSettings.settleTime,
                                        operation.scanSettings.averageCount,
                                        operation.scanSettings.lampSelect,
                                        (byte) 0,
                                        ScanConfig.ScanMode.BACKGROUND
                                );
                            }
                        },
                        operation, driver);
            }

            case JSON_OPERATION_ID_RUN_SPECTRUM -> {
                return runOnDriver(
                        (currentDriver) -> {
                            // Same calibration split as the background case, but the source
                            // settings are not fixed first.
                            if (scanners.get(operation.scannerId).inCalibrationMode) {
                                operation.calibrationScanResult =
                                        currentDriver.runCalibrationScan(operation.scanSettings, ScanConfig.ScanMode.SPECTRUM);
                                operation.calibrationScanResult.setAmbientTemperature(currentDriver.readAmbientTemperature());

                                operation.calibrationScanResult.values =
                                        Arrays.stream(operation.calibrationScanResult.values)
                                                .map(i -> i*100.0)
                                                .toArray();
                            } else {
                                // Unlike the background scan, this passes lampCount instead of 0
                                // and keeps the returned rows.
                                double[][] spectrumData = currentDriver.runSpectrumScan(
                                        operation.scanSettings.gain,
                                        operation.scanSettings.exposure,
                                        operation.scanSettings.settleTime,
                                        operation.scanSettings.averageCount,
                                        operation.scanSettings.lampSelect,
                                        operation.scanSettings.lampCount,
                                        ScanConfig.ScanMode.SPECTRUM
                                );
                                // Only rows 1 and 3 are scaled by 100, so a value of 0.5 in row 3
                                // becomes 50.0; rows 0 and 2 go out unchanged.
                                spectrumData[1] = Arrays.stream(spectrumData[1])
                                        .map(i -> i*100.0)
                                        .toArray();
                                spectrumData[3] = Arrays.stream(spectrumData[3])
                                        .map(i -> i*100.0)
                                        .toArray();

                                operation.runSpectrumResult = spectrumData;
                            }
                        },
                        operation, driver);
            }
            // PSD ignores the calibration flag and always scales rows 1 and 3 of its result by 100
            // before storing it in runSpectrumResult, the same field the spectrum scan fills.
            case JSON_OPERATION_ID_RUN_PSD -> {
                return runOnDriver(
                        (currentDriver) -> {

                            double[][] spectrumData = currentDriver.runPsd(
                                    operation.scanSettings.gain,
                                    operation.scanSettings.exposure,
                                    operation.scanSettings.settleTime,
                                    operation.scanSettings.averageCount,
                                    operation.scanSettings.lampSelect,
                                    operation.scanSettings.lampCount
                            );
                            spectrumData[1] = Arrays.stream(spectrumData[1])
                                    .map(i -> i*100.0)
                                    .toArray();
                            spectrumData[3] = Arrays.stream(spectrumData[3])
                                    .map(i -> i*100.0)
                                    .toArray();

                            operation.runSpectrumResult = spectrumData;
                        },
                        operation, driver);
            }
            // The continuous PSD receives the whole scanSettings object rather than its separate
            // fields.
            case JSON_OPERATION_ID_RUN_PSD_CONTINUOUS -> {
                return runOnDriver(
                        (currentDriver) -> operation.continuousPsdResult = currentDriver.runContinuousPsd(operation.scanSettings),
                        operation, driver);
            }
            case JSON_OPERATION_ID_WRITE_CORRECTION_MATRIX -> {
                return runOnDriver(
                        (currentDriver) -> {
                            final double[][] matrix = operation.calibrationMatrix;
                            // These checks throw IllegalArgumentException, which runOnDriver turns
                            // into status 1003 instead of letting a bad shape reach the loops
                            // below.
                            if(matrix == null || matrix.length == 0 || matrix[0] == null) {
                                throw new IllegalArgumentException("Correction matrix is empty.");
                            }
                            // The first row fixes the expected width and every row must match it,
                            // so a 2x3 matrix passes while rows of lengths 3 and 2 fail; a first
                            // row of length 0 passes and gives a transposed matrix with no rows.
                            final int columns = matrix[0].length;
                            for(double[] row : matrix) {
                                if(row == null || row.length != columns) {
                                    throw new IllegalArgumentException("Correction matrix rows differ in length.");
                                }
                            }

                            // The driver expects the transposed matrix.
                            double[][] transposedMatrix = new double[columns][matrix.length];

                            for(int i = 0; i < matrix.length; i++){
                                for(int j = 0; j < columns; j++)
                                {
                                    // Row i column j becomes row j column i, so for a 2x3 input
                                    // the value at [0][2] lands at [2][0] of the 3x2 result.
                                    transposedMatrix[j][i] = matrix[i][j];
                                }
                            }

                            currentDriver.writeCorrectionMatrix(transposedMatrix);
                        },
                        operation, driver);
            }

            case JSON_OPERATION_ID_READ_CORRECTION_MATRIX -> {
                return runOnDriver(
                        (currentDriver) -> {
                            // Reading reverses the write: the driver's matrix is transposed back,
                            // sized from its first row, so a 3x2 driver matrix reaches the client
                            // as 2x3, the orientation the client writes in.
                            double[][] driverMatrix = currentDriver.readCorrectionMatrix();
                            operation.calibrationMatrix = new double[driverMatrix[0].length][driverMatrix.length];
                            for(int i = 0; i < driverMatrix.length; i++){
                                for(int j = 0; j < driverMatrix[0].length; j++)
                                {
                                    operation.calibrationMatrix[j][i] = driverMatrix[i][j];
                                }
                            }
                        },
                        operation, driver);
            }

            case JSON_OPERATION_ID_WRITE_SCANNER_ID -> {
                return runOnDriver(
                        (currentDriver) -> {
                            // Both the scanner id write and read select slot 0 first, so they
                            // address the same slot.
                            currentDriver.selectIdSlot((short) 0);
                            currentDriver.writeScannerId(operation.scannerName.longValue());
                        },
                        operation, driver);
            }

            case JSON_OPERATION_ID_READ_SCANNER_ID -> {
                return runOnDriver(
                        (currentDriver) -> {
                            currentDriver.selectIdSlot((short) 0);
                            operation.scannerName = currentDriver.readScannerId();
                        },
                        operation, driver);
            }

            case JSON_OPERATION_ID_CLEAR_SCANS -> {
                return runOnDriver(
                        ScannerDriver::clearScans,
                        operation, driver);
            }

            case JSON_OPERATION_ID_READ_BATTERY_INFO -> {
                return runOnDriver(
                        (currentDriver) -> operation.batteryInfo = currentDriver.getBatteryInfo(),
                        operation, driver);
            }

            case JSON_OPERATION_ID_RETRIEVE_SCAN -> {
                return runOnDriver(
                        (currentDriver) -> operation.retrievedScan = currentDriver.retrieveScan(operation.scanNum),
                        operation, driver);
            }

            case JSON_OPERATION_ID_SET_SOURCE_SETTING -> {
                return runOnDriver(
                        (currentDriver) -> {
                            // The client's source settings, or the ScannerMessage defaults for any
                            // it omitted, are passed in the driver's argument order, which differs
                            // from the field order in ScannerMessage.
                            currentDriver.setSourceSettings(
                                    operation.t1Setting,
                                    operation.t2cSetting,
                                    operation.t2c2Setting,
                                    operation.t2MaxSetting,
                                    operation.deltaSetting,
                                    operation.lampsCount,
                                    operation.lampsSelect
                            );
                        },
                        operation, driver
                );
            }

            case JSON_OPERATION_ID_SET_OPTICAL_SETTING -> {
                return runOnDriver(
                        (currentDriver) -> currentDriver.setGainSetting(operation.gainSetting),
                        operation, driver
                );
            }
        }
        // Reached only by an operation id that maps to an enum constant without a case above; no
        // reply is sent for it.
        return false;
    }


    /**
     * Shared dispatch for every driver-backed operation: the consumer both calls the driver and
     * writes its results into the message, and this method supplies the status and the reply.
     */
    private boolean runOnDriver(final Consumer<ScannerDriver>  runnable, final ScannerMessage operation, final ScannerDriver driver) {
        // The null check runs synchronously, so the missing-session error is answered before
        // anything is queued.
        if(driver == null) {
            operation.status = 1001; // Did not use connect command first.
            communicationHandler.sendMessage(operation);
            return false;
        } else {
            executor.submit(
                    () -> {
                        try {
                            runnable.accept(driver);
                            // Status 0 is set only after the consumer returns, so the success
                            // reply includes whatever results it wrote into the message.
                            operation.status = 0; // SUCCESS
                            // Replies go out from pool threads; sendMessage is synchronized, so
                            // concurrent replies are written one whole message at a time.
                            communicationHandler.sendMessage(operation);
                        } catch(DriverException | IllegalArgumentException e) {
                            operation.status = 1003; // The driver failed or refused the command.
                            communicationHandler.sendMessage(operation);
                        }
                    }
            );
            return true;
        }
    }

    /**
     * Called from Main after the socket closes. Drivers are closed only after the pool has drained
     * or been forced down, so queued commands get the chance to finish first.
     */
    public final void shutdown() {
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // An interrupted wait is only printed; the isTerminated check below still forces the
            // pool down.
            e.printStackTrace();
        }

        if (!executor.isTerminated()) {
            executor.shutdownNow();
        }

        // Every registered session's driver is closed; an IOException from one is printed and the
        // loop moves on to the rest.
        scanners.forEach((key, value) -> {
            try {
                value.driver.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }
}
