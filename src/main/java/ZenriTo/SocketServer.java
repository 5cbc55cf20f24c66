package ZenriTo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SocketServer {
    private final ServerSocket serverSocket;
    private Socket clientSocket;
    private final int port = 54321;
    private final String closeCommand = "Close";
    private BufferedReader reader;
    private PrintWriter writer;
    private OperationHandler operationHandler;
    private ExecutorService executor;


    public SocketServer() throws IOException {
        // Only clients on this machine may connect: the operations carry no authentication.
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public final Future<?> startListening(OperationHandler operationHandler) throws IOException {
        // Wait for a client to connect.
        clientSocket = serverSocket.accept();
        reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
        writer = new PrintWriter(clientSocket.getOutputStream());
        this.operationHandler = operationHandler;

        // Start thread to start reading. 
        executor = Executors.newSingleThreadExecutor();

        return executor.submit(
                () -> {
                    var sb = new StringBuilder();
                    final Gson gson = new GsonBuilder().create();

                    try {
                        String clientRequest;
                        while((clientRequest = reader.readLine()) != null) {
                            if(clientRequest.equals(closeCommand)) {
                               return;
                            }
                            // Lines are accumulated until they form a complete JSON message. Text that no
                            // further line can complete is dropped.
                            sb.append(clientRequest);
                            ScannerMessage operation;
                            if((operation = parseMessage(sb.toString(), gson)) != null) {
                                if(operation.operationId != null) {
                                    operationHandler.handleRequest(operation);
                                }
                                sb = new StringBuilder();
                            }
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
        );
    }

    // Each message is sent as its length in an 8 character field followed by the JSON text.
    public final synchronized void sendMessage(final ScannerMessage results) {
        String jsonResults = new Gson().toJson(results, ScannerMessage.class);
        writer.printf("%8d", jsonResults.length());
        writer.write(jsonResults);
        writer.flush();
    }

    private static ScannerMessage parseMessage(final String message, final Gson gson) {
        try {
            return gson.fromJson(message, ScannerMessage.class);
        } catch(JsonSyntaxException e) {
            // Null means unfinished, so more lines are awaited; other text becomes an empty message.
            return e.getCause() instanceof EOFException ? null : new ScannerMessage();
        }
    }

    public final void close() {
        executor.shutdown();
        try {
            reader.close();
            writer.close();
            clientSocket.close();
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
