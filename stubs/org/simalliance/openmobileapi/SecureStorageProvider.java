/*
 * Stand-in for the SIM Alliance Open Mobile API's SecureStorageProvider (a device, not rebuilt):
 * the secure element's named files, kept per applet AID for the life of the process.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends nothing over the channel, unlike the real provider, which works through the applet; files
 * sit in one static map keyed by the hex AID, a slash and the title.
 */
public class SecureStorageProvider {

    private static final Map<String, byte[]> files = new HashMap<>();
    private final Channel channel;
    private final String prefix;

    public SecureStorageProvider(Channel channel) {
        this.channel = channel;
        StringBuilder sb = new StringBuilder();
        for (byte b : channel.getAid()) {
            sb.append(String.format("%02X", b));
        }
        prefix = sb.append('/').toString();
    }

    public boolean exist(String title) throws IOException {
        checkOpen();
        synchronized (files) {
            return files.containsKey(prefix + title);
        }
    }

    public void create(String title, byte[] data) throws IOException {
        checkOpen();
        synchronized (files) {
            if (files.containsKey(prefix + title)) {
                throw new IOException("file exists: " + title);
            }
            files.put(prefix + title, data.clone());
        }
    }

    public void delete(String title) throws IOException {
        checkOpen();
        synchronized (files) {
            if (files.remove(prefix + title) == null) {
                throw new IOException("no such file: " + title);
            }
        }
    }

    public byte[] read(String title) throws IOException {
        checkOpen();
        synchronized (files) {
            byte[] data = files.get(prefix + title);
            if (data == null) {
                throw new IOException("no such file: " + title);
            }
            return data.clone();
        }
    }

    private void checkOpen() throws IOException {
        if (channel.getSession().isClosed()) {
            throw new IOException("channel closed");
        }
    }
}
