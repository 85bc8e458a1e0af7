package com.ellatro.virtualcard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * TLS link from an agent to its remote card. The first line sent is the auth string that the
 * server's Auth answer gave; after it, each command APDU goes as one line of hex and its response
 * comes back as one line of hex.
 */
final class RemoteCardConnection {

    /**
     * Set together by connect and cleared together by closed; a null socket means not connected.
     */
    private final CardAgentConnector cardAgentConnector;
    private Socket socket = null;
    private BufferedReader reader = null;
    private OutputStream writer = null;

    RemoteCardConnection(CardAgentConnector cardAgentConnector) {
        this.cardAgentConnector = cardAgentConnector;
    }

    /**
     * Fetches the auth data before opening the socket, so a failed auth leaves nothing open. If
     * the auth line cannot be sent, closed resets the fields so connect can be called again.
     */
    synchronized void connect() throws IOException {
        if (socket != null) {
            throw new IOException("ALREADY_CONNECTED");
        }
        CardConnection.RemoteConnectionData remote = cardAgentConnector.auth();
        socket = SSLSocketFactory.getDefault().createSocket(remote.getIp(), remote.getPort());
        // ISO-8859-1 maps each byte to one char, so the hex lines go through unchanged.
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        writer = socket.getOutputStream();
        try {
            sendLine(remote.getAuth());
        } catch (IOException e) {
            closed();
            throw e;
        }
    }

    /**
     * Sends the commands in order and adds one response per command sent. A null data array sends
     * nothing, and a null command is skipped without a response, so later responses move up a
     * place. Any I/O error, end of stream included, closes the link and comes out as
     * BAD_CONNECTION_MESSAGE. Responses added before the error are kept.
     */
    synchronized void transceive(TransceiveData transceiveData) throws IOException {
        if (socket == null) {
            throw new IOException("NOT_CONNECTED");
        }
        byte[][] commands = transceiveData.getData();
        if (commands == null) {
            return;
        }
        try {
            for (byte[] command : commands) {
                if (command == null) {
                    continue;
                }
                sendLine(Utils.byteArrayToHex(command));
                String response = reader.readLine();
                // readLine gives null once the server has closed the stream.
                if (response == null) {
                    throw new IOException(Constants.BAD_CONNECTION_MESSAGE);
                }
                transceiveData.setResponse(Utils.hexToByteArray(response.trim()));
            }
        } catch (IOException e) {
            closed();
            throw new IOException(Constants.BAD_CONNECTION_MESSAGE);
        }
    }

    synchronized void disconnect() throws IOException {
        if (socket == null) {
            throw new IOException("NOT_CONNECTED");
        }
        closed();
    }

    private void sendLine(String line) throws IOException {
        writer.write((line + "\n").getBytes("ISO-8859-1"));
        writer.flush();
    }

    // closes the socket and tells the agent that the link is gone
    private void closed() {
        // A failing close is ignored so the fields are still reset and the agent is still told.
        try {
            socket.close();
        } catch (IOException e) {
            // ignore
        }
        socket = null;
        reader = null;
        writer = null;
        cardAgentConnector.disconnected();
    }
}
