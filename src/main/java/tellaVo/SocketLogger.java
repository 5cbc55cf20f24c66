/*
 * Forwards text lines received on a localhost TCP port to a logging callback and, when one exists,
 * to a TextIO terminal. The socket is opened in the constructor. startReading then starts a single
 * background thread that polls the stream and logs each line, and close shuts the socket, which
 * ends that loop, and waits up to one second for the thread. The no-argument constructor makes a
 * terminal-only logger with no socket, so its startReading returns false.
 */
package tellaVo;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.beryx.textio.TextIO;
import org.beryx.textio.TextIoFactory;
import org.beryx.textio.TextTerminal;

public final class SocketLogger implements Closeable {
    private BiConsumer<String, Object[]> logger;
    private Socket socket = null;
    private ExecutorService executor;
    private int port;

    private TextTerminal<?> terminal;

    public SocketLogger(BiConsumer<String,Object[]> loggerFunction, int port) {
        this.port = port;
        logger = loggerFunction;
        try{
            socket = new Socket("localhost", port);
        }catch (IOException e){
            // The failure is only logged, and socket stays null, so startReading later returns
            // false.
            log("Couldn't open socket\n");
        }
    }
    public SocketLogger() {
        final TextIO textIO = TextIoFactory.getTextIO();
        terminal = textIO.getTextTerminal();
        port = 65432;
    }
    public final boolean startReading(){
        if(socket == null) return false;

        executor = Executors.newSingleThreadExecutor();

        executor.submit( () -> {
            try{
                var is = socket.getInputStream();
                var reader = new BufferedReader(new InputStreamReader(is));
                // This is a polling loop on ready(), which ends only when close() closes the
                // socket.
                while(!socket.isClosed())
                {
                    while(reader.ready())
                    {
                        log(reader.readLine());
                        // readLine strips the line ending, so one is logged separately.
                        log("\n");
                    }
                }
                reader.close();
                is.close();
            }catch (IOException e)
            {
                e.printStackTrace();
            }

        });
        return true;

    }

    private void log(String format, Object...args)
    {
        if(logger != null) logger.accept(format, args);
        if(terminal != null) terminal.printf(format, args);

    }

    @Override
    public final void close() throws IOException {
        // The socket is closed first so the reader loop's isClosed check can end it before
        // awaitTermination.
        if(socket != null) socket.close();
        if(executor != null) {
            executor.shutdown();
            try {
                executor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(terminal != null)
            terminal.dispose();
    }
}
