/*
 * Starts the server's main method on a background thread and talks to it over one TCP connection
 * to localhost:54321 that every test shares, so each test must read every reply it provokes or a
 * later test reads a stale one. Requests are JSON text ended by a newline, and each reply is an
 * 8-character length field followed by that many characters of JSON, which reply() reads in two
 * steps. connect() asks operation 0 for a scanner id, and run() sends an operation for that id and
 * checks that the reply echoes the operationId with status 0. The class ends by sending Close and
 * expecting the server thread to finish.
 */
package ZenriTo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Drives Main as a client would, through a real socket on port 54321. */
class MainTest {
    /**
     * Sent unchanged as scanSettings with every scan operation (11, 12, 20 and 21) in these tests.
     */
    private static final String SCAN_SETTINGS =
            "{\"gain\":1,\"exposure\":500,\"settleTime\":10,\"averageCount\":3,\"lampSelect\":0,\"lampCount\":2}";
    private static Thread server;
    private static Socket client;
    private static Reader in;
    private static PrintWriter out;

    @BeforeAll
    static void startServer() throws Exception {
        // Main.main serves until it gets Close, so it needs its own thread; its checked exception
        // is rethrown unchecked so the lambda fits Runnable.
        server = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        // The server may still be binding its port: up to 101 attempts 50 ms apart, about five
        // seconds, then the last connection error fails the setup.
        for (int attempt = 0; client == null; attempt++) {
            try {
                client = new Socket("localhost", 54321);
            } catch (IOException e) {
                if (attempt == 100) throw e;
                Thread.sleep(50);
            }
        }
        // A missing reply then ends the test with a SocketTimeoutException after 10 seconds
        // instead of hanging the run.
        client.setSoTimeout(10000);
        in = new InputStreamReader(client.getInputStream());
        // Autoflush makes each println go out at once; print does not flush, which is why the
        // pipelining test calls flush itself.
        out = new PrintWriter(client.getOutputStream(), true);
    }

    @AfterAll
    static void closeEndsServer() throws Exception {
        // No reply is read for Close; the server thread must end within 10 seconds of it, and the
        // client socket is closed only afterwards.
        out.println("Close");
        server.join(10000);
        assertFalse(server.isAlive());
        client.close();
    }

    /**
     * Reader.read may return fewer characters than asked, so this loops until exactly length
     * characters arrived; -1 means the server closed the connection.
     */
    private static String read(int length) throws IOException {
        char[] text = new char[length];
        for (int done = 0; done < length; ) {
            int n = in.read(text, done, length - done);
            if (n < 0) throw new IOException("The server closed the connection.");
            done += n;
        }
        return new String(text);
    }

    private static JsonObject send(String message) throws IOException {
        out.println(message);
        return reply();
    }

    private static JsonObject reply() throws IOException {
        // The length field may be padded with whitespace, which trim removes: "      57" gives 57,
        // and then exactly 57 characters of JSON are read.
        int length = Integer.parseInt(read(8).trim());
        return JsonParser.parseString(read(length)).getAsJsonObject();
    }

    private static long connect() throws IOException {
        return send("{\"operationId\":0}").get("scannerId").getAsLong();
    }

    /**
     * fields goes straight after the scannerId, so it must be empty or start with a comma, as in
     * ",\"scanNum\":0".
     */
    private static JsonObject run(long scannerId, int operationId, String fields) throws IOException {
        JsonObject reply = send("{\"operationId\":" + operationId + ",\"scannerId\":" + scannerId + fields + "}");
        assertEquals(operationId, reply.get("operationId").getAsInt());
        assertEquals(0, reply.get("status").getAsInt());
        return reply;
    }

    private static double[] doubles(JsonArray array) {
        double[] values = new double[array.size()];
        for (int i = 0; i < values.length; i++) values[i] = array.get(i).getAsDouble();
        return values;
    }

    /**
     * Replies give scan values in percent while operation 18 gives them as stored, so the stored
     * values are scaled by 100 before comparing.
     */
    private static double[] inPercent(double[] values) {
        double[] percent = new double[values.length];
        for (int i = 0; i < values.length; i++) percent[i] = values[i] * 100.0;
        return percent;
    }

    /**
     * Operation 18 fetches stored scan number scanNum; its values array is returned as plain
     * doubles.
     */
    private static double[] retrieve(long id, int scanNum) throws IOException {
        return doubles(run(id, 18, ",\"scanNum\":" + scanNum).getAsJsonObject("retrievedScan").getAsJsonArray("values"));
    }

    @Test
    void connectGivesANewScannerIdEachTime() throws IOException {
        // Both ids come from the same connection, so the server must not hand out an id twice on
        // it.
        assertNotEquals(connect(), connect());
    }

    @Test
    void readsFirmwareVersionSystemTemperatureAndSensorId() throws IOException {
        long id = connect();
        assertFalse(run(id, 1, "").get("firmwareVersion").getAsString().isEmpty());
        assertTrue(run(id, 2, "").getAsJsonObject("systemTemperatureReading").has("temperature"));
        assertFalse(run(id, 3, "").get("sensorId").getAsString().isEmpty());
    }

    @Test
    void ambientTemperatureReadsBackAsWritten() throws IOException {
        long id = connect();
        // Operation 4 writes the ambient temperature and operation 5 reads it back.
        run(id, 4, ",\"ambientTemp\":21.5");
        assertEquals(21.5, run(id, 5, "").getAsJsonObject("ambientTemperatureReading").get("temperature").getAsDouble());
    }

    @Test
    void motherBoardVersionReadsBackAsWritten() throws IOException {
        long id = connect();
        run(id, 6, ",\"motherBoardVersion\":7");
        assertEquals(7, run(id, 7, "").get("motherBoardVersion").getAsInt());
    }

    @Test
    void scannerIdReadsBackAsWritten() throws IOException {
        long id = connect();
        run(id, 15, ",\"scannerName\":123456789");
        assertEquals(123456789L, run(id, 19, "").get("scannerName").getAsLong());
    }

    @Test
    void batterySelfTestAndInfo() throws IOException {
        long id = connect();
        assertTrue(run(id, 9, "").has("batterySelfTestResult"));
        assertTrue(run(id, 17, "").has("batteryInfo"));
    }

    @Test
    void outsideCalibrationModeSpectrumComesInPercentAndIsKept() throws IOException {
        long id = connect();
        // Outside calibration mode operation 11 answers without a calibrationScanResult.
        JsonObject background = run(id, 11, ",\"scanSettings\":" + SCAN_SETTINGS);
        assertFalse(background.has("calibrationScanResult"));
        run(id, 12, ",\"scanSettings\":" + SCAN_SETTINGS);
        // Operation 16 clears the scan memory before the scan whose reply is checked.
        run(id, 16, "");
        JsonArray rows = run(id, 12, ",\"scanSettings\":" + SCAN_SETTINGS).getAsJsonArray("runSpectrumResult");
        // The spectrum reply holds 4 rows; only row 1 is compared with the stored scan.
        assertEquals(4, rows.size());
        // The cleared memory numbers the next scan 0; the reply holds it in percent.
        assertArrayEquals(inPercent(retrieve(id, 0)), doubles(rows.get(1).getAsJsonArray()), 1e-9);
    }

    @Test
    void calibrationModeScansUntilRestart() throws IOException {
        long id = connect();
        run(id, 4, ",\"ambientTemp\":19.0");
        // Operation 10 enters calibration mode; the 19.0 written just before must come back in
        // each calibration result.
        run(id, 10, "");
        for (int operationId : new int[]{11, 12}) {
            // Clearing before each scan makes that scan number 0, the one retrieve fetches.
            run(id, 16, "");
            JsonObject result = run(id, operationId, ",\"scanSettings\":" + SCAN_SETTINGS).getAsJsonObject("calibrationScanResult");
            assertEquals(19.0, result.getAsJsonObject("ambientTemperature").get("temperature").getAsDouble());
            assertArrayEquals(inPercent(retrieve(id, 0)), doubles(result.getAsJsonArray("values")), 1e-9);
        }
        // Operation 8 restarts the scanner, which leaves calibration mode, so operation 12 again
        // gives runSpectrumResult.
        run(id, 8, "");
        JsonObject afterRestart = run(id, 12, ",\"scanSettings\":" + SCAN_SETTINGS);
        assertFalse(afterRestart.has("calibrationScanResult"));
        assertTrue(afterRestart.has("runSpectrumResult"));
    }

    @Test
    void psdAndContinuousPsd() throws IOException {
        long id = connect();
        run(id, 16, "");
        JsonArray rows = run(id, 20, ",\"scanSettings\":" + SCAN_SETTINGS).getAsJsonArray("runSpectrumResult");
        assertArrayEquals(inPercent(retrieve(id, 0)), doubles(rows.get(1).getAsJsonArray()), 1e-9);
        // With these scan settings the continuous PSD reply holds 3 entries in psds.
        assertEquals(3, run(id, 21, ",\"scanSettings\":" + SCAN_SETTINGS).getAsJsonObject("continuousPSDResult").getAsJsonArray("psds").size());
    }

    @Test
    void sourceAndOpticalSettingsChangeLaterScans() throws IOException {
        long id = connect();
        run(id, 11, ",\"scanSettings\":" + SCAN_SETTINGS);
        JsonArray before = run(id, 12, ",\"scanSettings\":" + SCAN_SETTINGS).getAsJsonArray("runSpectrumResult");
        // Operation 22 changes the source settings and operation 23 the gain; each must change row
        // 1 of the next spectrum.
        run(id, 22, ",\"t1\":20,\"lampsCount\":3");
        JsonArray afterSource = run(id, 12, ",\"scanSettings\":" + SCAN_SETTINGS).getAsJsonArray("runSpectrumResult");
        assertNotEquals(before.get(1), afterSource.get(1));
        run(id, 23, ",\"gainSetting\":2");
        JsonArray afterGain = run(id, 12, ",\"scanSettings\":" + SCAN_SETTINGS).getAsJsonArray("runSpectrumResult");
        assertNotEquals(afterSource.get(1), afterGain.get(1));
    }

    @Test
    void correctionMatrixComesBackAsWrittenAndEmptyOrRaggedIsRefused() throws IOException {
        long id = connect();
        run(id, 13, ",\"calibrationMatrix\":[[1,2,3],[4,5,6]]");
        JsonArray written = run(id, 14, "").getAsJsonArray("calibrationMatrix");
        // The integers written come back as doubles; JsonArray equality compares elements, so the
        // expected text is written with decimals.
        assertEquals(JsonParser.parseString("[[1.0,2.0,3.0],[4.0,5.0,6.0]]"), written);
        // An empty matrix and rows of unequal length both get status 1003 and must leave the
        // stored matrix unchanged.
        for (String refused : new String[]{"[]", "[[1,2,3],[4,5]]"}) {
            assertEquals(1003, send("{\"operationId\":13,\"scannerId\":" + id + ",\"calibrationMatrix\":" + refused + "}").get("status").getAsInt());
            assertEquals(written, run(id, 14, "").getAsJsonArray("calibrationMatrix"));
        }
    }

    @Test
    void unknownOperationOperationBeforeConnectingAndDriverErrorAreRefused() throws IOException {
        // Without a scannerId, unknown operation 99 gets 1002 while known operation 1 gets 1001.
        assertEquals(1002, send("{\"operationId\":99}").get("status").getAsInt());
        assertEquals(1001, send("{\"operationId\":1}").get("status").getAsInt());
        long id = connect();
        run(id, 16, "");
        // Memory was just cleared, so scan 0 does not exist and operation 18's failure comes back
        // as 1003.
        assertEquals(1003, send("{\"operationId\":18,\"scannerId\":" + id + ",\"scanNum\":0}").get("status").getAsInt());
    }

    @Test
    void requestsSentWithoutWaitingAreEachAnsweredWhole() throws IOException {
        int count = 300;
        // 300 connect requests go out in one write without waiting; each reply must arrive whole
        // and in turn, giving 300 distinct ids that all work for operation 3.
        out.print("{\"operationId\":0}\n".repeat(count));
        out.flush();
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < count; i++) ids.add(reply().get("scannerId").getAsLong());
        assertEquals(count, ids.size());
        for (long id : ids) run(id, 3, "");
    }

    @Test
    void listensOnlyOnThisMachine() throws IOException {
        // Takes the first address that is neither loopback nor link-local; without one the test is
        // skipped rather than failed.
        InetAddress address = NetworkInterface.networkInterfaces()
                .flatMap(NetworkInterface::inetAddresses)
                .filter(a -> !a.isLoopbackAddress() && !a.isLinkLocalAddress())
                .findFirst().orElse(null);
        assumeTrue(address != null, "This machine has no address but loopback.");
        // A refused connection on that address shows the server's socket is bound to loopback
        // only.
        assertThrows(ConnectException.class, () -> new Socket(address, 54321).close());
    }

    @Test
    void messageSpanningSeveralLinesIsGatheredAndALineThatIsNotJsonIsDropped() throws IOException {
        long id = connect();
        // Had this line drawn a reply, send() below would read that one and the status and
        // sensorId checks would fail; the request after it spans four lines and must be gathered
        // into one.
        out.println("not json");
        JsonObject reply = send("{\n\"operationId\": 3,\n\"scannerId\": " + id + "\n}");
        assertEquals(0, reply.get("status").getAsInt());
        assertTrue(reply.has("sensorId"));
    }
}
