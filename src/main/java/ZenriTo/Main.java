/*
 * Serves one client: startListening blocks until a client connects, get waits for its read loop to
 * end, and the finally block closes the socket before letting queued driver work drain and the
 * drivers close.
 */
package ZenriTo;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class Main {

    public static void main(String[] args) throws IOException, ExecutionException, InterruptedException {
        SocketServer communicationHandler = new SocketServer();
        OperationHandler operationHandler = new OperationHandler(communicationHandler);

        Future<?> listeningJoinHandle = communicationHandler.startListening(operationHandler);
        try {
            listeningJoinHandle.get();
        } finally {
            communicationHandler.close();

            operationHandler.shutdown();
        }
    }

}
