package com.velrator.plingd.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;

public class LocalProxy extends Thread {

    private volatile ServerSocket serverSocket = null;
    private String targetHost = "";
    private int targetPort = 0;
    private int localPort;
    private int socketTimeout = 20000;
    private int debugLevel = 0;
    private PrintStream logStream = System.out;
    private Context context;
    /**
     * Creates a local proxy that forwards accepted connections to the target host.
     */
    public LocalProxy(Context context) {

        Log.e("TAG", "Init jProxy ##############" );
        this.context = context ;

        targetHost = "media-host.example" ;
        targetPort = 80 ;

    }
    /**
     * Returns the local port the proxy is listening on.
     *
     * @return local port
     */
    public int getLocalPort() {
        // read from the socket: the player asks as soon as isRunning(), maybe before localPort is set
        ServerSocket socket = serverSocket;
        return socket != null ? socket.getLocalPort() : localPort;
    }
    /**
     * Returns true when the proxy is running.
     *
     * @return true when the proxy is running
     */
    public boolean isRunning() {
        return (serverSocket != null);
    }

    /**
     * Stops the proxy if it has been started.
     */
    public void stopProxy() {
        try {
            serverSocket.close();
        } catch (Exception e) {
            if (debugLevel > 0)
                logStream.println(e);
        }
        serverSocket = null;
    }

    /**
     * Tries to bind to one of the specified ports (in the given order), on the loopback address
     * only: the player connects through 127.0.0.1.
     *
     * @param ports candidate ports
     * @return socket listening on the first free port
     * @throws IOException when all ports are used
     */
    private ServerSocket bindFirstFreePort(int ports[]) throws IOException {
        for (int port : ports) {
            try {
                return new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                // ignore
            }
        }
        throw new IOException("no free port found");
    }

    public void run() {
        try {
            try {
                serverSocket = bindFirstFreePort(new int[] {
                        3843, 4584, 4843, 9988, 9987,
                        53434, 52424 });
            } catch (IOException e) {
                serverSocket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
            }
            localPort = serverSocket.getLocalPort();
            if (debugLevel > 0)
                logStream.println("Started jProxy on port " + localPort);
            while (true) {
                ProxyConnection t = new ProxyConnection(serverSocket.accept(), targetHost, targetPort, context);
                t.setDebug(debugLevel, logStream);
                t.setTimeout(socketTimeout);
                t.start();
            }
        } catch (Exception e) {
            if (debugLevel > 0)
                logStream.println("jProxy Thread error: " + e);
            stopProxy();
        }
    }
}
