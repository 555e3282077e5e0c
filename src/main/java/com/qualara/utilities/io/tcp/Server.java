package com.qualara.utilities.io.tcp;

import com.qualara.utilities.io.Connection;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.io.RuntimeIOException;
import com.qualara.utilities.thread.NamedThreadFactory;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * TCP server, based on thread pool, with multiple connections at a time.
 *
 */
public class Server {
    private static final Logger     log      = Logger.getLogger(Server.class);
    /** our worker thread pool */
    private ExecutorService         pool;
    private int                     port;
    private int                     poolSize;
    private volatile boolean        running;
    /** connected clients. 
     * Synchronized access only (add, remove).
     */
    private List<Closeable>      connected = new ArrayList<Closeable>();

    /**
     * Server is listening to the given port on start and responds to 
     * client connections
     * @param poolSize thread pool size.
     * @param port port to listen on, 0 for any available port.
     */
    public Server(int poolSize, int port) {
		this.poolSize = poolSize;
        this.port = port;
    }
    /**
     * Server is listening to one of the available ports on start and responds to 
     * client connections
     * @param poolSize thread pool size.
     */
    public Server(int poolSize) {
        this.poolSize = poolSize;
    }

    /**
     * Called to start this Server.
     * Will configure thread pool if not configured yet. Then spawns new Runnable to listen for new connections
     * Every new connection will be wrapped into socket and as a Connection interface.
     * Then connection will be propagated to ConnectionListener.connected on a worker thread of the pool.
     * 
     * @param listener listener is used to represent this server and report on several lifecycle events.
     */
    public void start(final ConnectionListener listener) {
        if (pool == null) {
            pool = Executors.newFixedThreadPool(poolSize + 1, new NamedThreadFactory("TCPSserver"));
            running = true;
            pool.execute(new Runnable() {

                public void run() {
                    try {
                        ServerSocket serv = null;
                        if (port == 0) {
                            // make one port only available, find it out and advertise
                            serv = new ServerSocket();
                            SocketAddress addr = null;
                            serv.bind(addr);
                        }
                        else {
                            serv = new ServerSocket(port);
                        }
                        addConnection(toCloseable(serv));
                        if (!running) {
                            serv.close();
                            return;
                        }
                        listener.onServerStarted(serv.getInetAddress(), serv.getLocalPort());
                        while (running) {
                            // Accept the client connection
                            Socket accepted = serv.accept();
                            Closeable cSock = toCloseable(accepted);
                            addConnection(cSock);
                            submit(accepted, cSock, listener);
                        }
                    }
                    catch (BindException e) {
                        pool.shutdownNow();
                        if(listener != null){
        					listener.onError(e);
        				}
                    }
                    catch (Exception e) {
                        if(listener != null){
                        	listener.onError(e);
                        }
                    }
                }
            });
        }
    }

    private void submit(Socket s, Closeable sockAsCloseable, final ConnectionListener listener) throws IOException {
        // run the client on a worker thread of the pool
        // map respective objects and pass our socket further
        pool.execute(new Runnable() {
            DataInputStream in;
            DataOutputStream out;
            /**
             * closeable is used as a destroyer of the socket connection
             */
            Closeable cSock = sockAsCloseable;

            public void run() {
                Connection<DataInput, DataOutput> conn = null;
                try {
                    // we don't want to deal with sockets and worry about
                    // Closeable. Treat socket as normal connection, note that destroy is done by calling close
                    in = new DataInputStream(s.getInputStream());
                    out = new DataOutputStream(s.getOutputStream());
                    conn = new Connection<DataInput, DataOutput>() {

                        public DataInput input() {
                            return in;
                        }

                        public DataOutput output() {
                            return out;
                        }

						public void drain() {
							try {
								out.flush();
							} catch (IOException e) {
								throw new RuntimeIOException(e);
							}
						}

						public void close() {
							closeAll();
						}
                    };
                    // seems we have somebody on other side
                    // pass further into listener
                    listener.connected(conn);
                }
                catch(RuntimeException e){
                	 closeAll();
                	 log.warn("Client may have disconnected " + e.getMessage());
                }
                catch (Exception e) {
                    closeAll();
                    log.warn("Client may have disconnected " + e.getMessage());
                }
            }

            private void closeAll() {
                log.info("Closing " + in + "  | " + out + " |  " + cSock);
                IOUtils.close(in, out, cSock);
                removeConnection(cSock);
            }
        });
    }

    private synchronized void removeConnection(Closeable c) {
        connected.remove(c);
    }

    private synchronized void addConnection(Closeable c) {
        connected.add(c);
    }

    private void closeSocket(Socket s) throws IOException {
        if (!s.isClosed()) {
            s.close();
        }
    }

    private Closeable toCloseable(final Socket s) {
        return new Closeable() {

            public void close() throws IOException {
                Server.this.closeSocket(s);
            }
        };
    }

    private Closeable toCloseable(final ServerSocket s) {
        return new Closeable() {

            public void close() throws IOException {
                log.info("ServerSocket close " + s);
                s.close();
            }
        };
    }

    public synchronized void shutDown() {
        running = false;
        for (Closeable c : connected) {
            IOUtils.close(c);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    /**
     * Listener that notifies about connections and error conditions
     */
    public interface ConnectionListener {

        /**
         * Means we have client connected and created client-socket (from 
         * server 'accept'). Client could be identified by connection#IO#DataInput, output
         * @param client connected client
         */
        public void connected(Connection<DataInput, DataOutput> client);
        /**
         * Resulted in some error happen
         * @param e error
         */
        public void onError(Exception e);
        /**
         * Called when server has successfully started
         * @param host host server is listening on
         * @param port port serves is listening on
         */
		public void onServerStarted(InetAddress host, int port);
    }
}
