package com.globalcanlitvprod.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A local HTTP server that the TV plays from. It keeps the cast's extras from its start, serves
 * each request on a background thread and closes its socket when destroyed.
 */
public abstract class LocalServerService extends Service {
    String mediaUrl;
    String headers;
    String userAgent;
    private ServerSocket serverSocket;

    abstract int port();

    /** Answers a GET of the path, which holds the query too. */
    abstract void serve(String path, PrintStream out) throws Exception;

    static void sendStatus(PrintStream out, String status) {
        out.print("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mediaUrl = intent.getStringExtra("MediaUrl");
        headers = intent.getStringExtra("Headers");
        userAgent = intent.getStringExtra("UserAgent");

        if (serverSocket == null) {
            try {
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(port()));
                new Thread(this::accept).start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return START_NOT_STICKY;
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                new Thread(() -> handle(socket)).start();
            }
        } catch (Exception ex) {
            // The socket was closed in onDestroy.
        }
    }

    private void handle(Socket socket) {
        try (Socket client = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String[] request = in.readLine().split(" ");
            String line;

            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // Request headers are not needed.
            }
            serve(request[1], new PrintStream(client.getOutputStream()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            serverSocket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
