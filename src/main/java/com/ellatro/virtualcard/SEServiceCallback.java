package com.ellatro.virtualcard;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.SecureStorageProvider;
import org.simalliance.openmobileapi.Session;

/* implements just enough of the spec to get java card accessed for a secure storage provider */
class SEServiceCallback implements SEService.CallBack {

    /**
     * The applet selected on the logical channel that backs the secure storage provider; every
     * file call goes through it.
     */
    private static final byte ISD_AID[] = {
            (byte)0xD2, 0x76, 0x00, 0x01, 0x18, 0x00, 0x03, (byte)0xFF,
            0x34, 0x00, 0x7e, (byte)0x89, (byte)0xAA, 0x00, 0x7f, 0x09
    };
    private volatile boolean calledBack = false;
    private volatile boolean connected = false;
    private volatile boolean connectfailed = false;
    private Session session = null;
    private SEService service = null;
    private SecureStorageProvider ssp = null;

    SEServiceCallback() {
    }


    boolean isCalledBack() {
        return calledBack;
    }

    boolean isConnected() {
        return connected;
    }

    boolean isConnectionFailed() {
        return connectfailed;
    }

    /**
     * Polls every 10 ms until the service callback arrives or timeoutMs passes. Once called back,
     * it waits with no limit until the callback sets connected or connectfailed.
     */
    boolean connected(int timeoutMs) {
        final short pollIntervalMs = 10;
        // The counter is a short, so a timeoutMs above 32767 overflows it before the loop can end.
        for( short ms = 0; ms < timeoutMs; ms += pollIntervalMs ) {
            try {Thread.sleep(pollIntervalMs);} catch( InterruptedException e ) {}
            if( isCalledBack() ) {
                while( !connectfailed && !connected ) {
                    try {Thread.sleep(pollIntervalMs);} catch( InterruptedException e ) {}
                }
                if( connected ) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Any failure, including no provider, reads as "does not exist".
     */
    boolean fileExists( String name ) {
        if( ssp != null ) {
            try {
                System.out.println("name " + ssp.exist(name));
                return ssp.exist(name);
            } catch (Exception ex) {
            }
        }
        return false;
    }


    void deleteFile( String name ) {
        if( ssp != null ) {
            try {
                ssp.delete(name);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The provider's create is preceded by a delete when the name already exists. A failed delete
     * or create throws BAD_FILE_HANDLE.
     */
    void saveFile( String name, byte data[] ) throws IOException {
        if( ssp != null ) {
            try {
                // delete any existing file before creating it again
                if( fileExists(name) ) {
                    ssp.delete(name);
                }
                ssp.create(name, data);
            } catch (Exception ex) {
                throw new IOException("BAD_FILE_HANDLE", ex);
            }
        }
    }

    /**
     * Returns null when there is no provider, on error, or when the file is empty, so callers
     * cannot tell an empty file from a missing one.
     */
    byte[] getFile( String name ) {
        if( ssp != null ) {
            try {
                byte data[] = ssp.read(name);
                System.out.println(data.length);
                if( data.length > 0 ) {
                    return data;
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Assumes serviceConnected has run; before that, service is null and this throws.
     */
    void close() {
        if( service.isConnected() ) {
            service.shutdown();
        }
        if( session != null && !session.isClosed() ) {
            session.close();
        }
    }


    @Override
    public void serviceConnected(SEService service) {
        // Set first so that connected() stops its timeout loop and waits for one of the two
        // outcome flags.
        calledBack = true;
        this.service = service;
        Reader readers[] = service.getReaders();
        if( readers.length == 0 ) {
            connectfailed = true;
        } else {
            // Uses the first reader whose session answers getATR and opens the channel; a later
            // reader is tried if openSession returns null or the channel does not open.
            for( Reader reader : readers ) {
                if( reader.isSecureElementPresent() ) {
                    try {
                        session = reader.openSession();
                    } catch (Exception ex) {
                    }
                    if( session != null ) {
                        try {
                            session.getATR(); // catch any exception saying the session is invalid
                        } catch( Exception ex ) {
                            connectfailed = true;
                            return;
                        }

                        try {
                            Channel channel = session.openLogicalChannel(ISD_AID);
                            ssp = new SecureStorageProvider(channel);
                            connected = true;
                            return;
                        } catch( Exception ex ) {
                            session.close();
                            session = null;
                        }
                    }
                }
            }
            // Reached only when no reader opened a channel, so connected() never waits forever.
            connectfailed = true;
        }
    }

}
