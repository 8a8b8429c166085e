/*
 * Queries NTP servers over UDP, one after another, and emits the first valid network time as a
 * Date. getNtpTime walks the server list from its start on each subscription. For each address,
 * getTimeFromServer opens a socket with a 3 s timeout, sends a 48-byte client request and receives
 * the reply into the same buffer. It closes the socket before checking the reply's length and
 * stratum and parsing its transmit timestamp. Any IOException, including the NTPException raised
 * by validation, moves on to the next server, and when the list runs out the observable fails with
 * NO_SERVER_AVAILABLE.
 */
package eu.valtavik.sapporo.realtime;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;

import timber.log.Timber;

class NonNativeNtpClient {
    static final int NTP_PACKET_SIZE = 48;
    static final byte REQUEST_PACKET_FLAGS = (byte) 0b11100011; // Requests version 4 in client mode
    static final int SOCKET_TIMEOUT = 3000;
    /**
     * That is 25,567 days, or 2,208,988,800 seconds, subtracted to move an NTP seconds count onto
     * the Unix epoch.
     */
    static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L; // 1900-1970 (17 is for leap years)
    static final int NTP_PORT = 123;
    private final NtpServer[] servers = NtpServer.values();
    /**
     * Starts at -1 so the first getNextServerAddress call returns index 0.
     */
    private int currentServerIndex = -1;
    /**
     * Shared by the send and receive helpers; a new socket is created for every server attempt and
     * closed after it.
     */
    DatagramSocket socket;

    /**
     * The DNS lookups and socket reads block the subscribing thread, and at most one Date is
     * emitted before completion.
     */
    Observable<Date> getNtpTime() {
        return Observable.create(emitter -> {
            // Start from the first server on every subscription
            currentServerIndex = -1;
            while (true) {
                var address = getNextServerAddress();
                if (address == null) {
                    emitter.onError(new NTPException(NTPException.Reason.NO_SERVER_AVAILABLE));
                    break;
                }

                try {
                    var date = getTimeFromServer(address);
                    emitter.onNext(date);
                    emitter.onComplete();
                    break;
                } catch (IOException e) {
                    Timber.w(e);
                    // Try to fetch from the next server
                }
            }
        });
    }

    /**
     * receiveResponse overwrites the request buffer in place, so the same array is validated and
     * parsed afterwards. The finally block closes the socket even when sending or receiving
     * throws, for example on a 3 s receive timeout.
     */
    Date getTimeFromServer(String address) throws IOException {
        var timeFromAddress = InetAddress.getByName(address);
        var requestPacket = getRequestPacket();

        Timber.i("Initializing socket");
        try {
            initializeSocket();

            Timber.i("Attempting to fetch time from %s", timeFromAddress.getHostName());
            sendRequest(requestPacket, timeFromAddress);
            receiveResponse(requestPacket);
        } finally {
            closeSocket();
        }
        validateResponse(requestPacket);

        return parseResponseDate(requestPacket);
    }

    void initializeSocket() throws SocketException {
        socket = new DatagramSocket();
        socket.setSoTimeout(SOCKET_TIMEOUT);
    }

    void validateResponse(byte[] requestDateBytes) throws NTPException {
        checkResponseCorrectLength(requestDateBytes);
        validateStratumField(requestDateBytes);
    }

    /**
     * Reads the transmit timestamp at bytes 40 to 47 as a big-endian 32-bit seconds count and a
     * 32-bit fraction, masking each byte with 0xffL so it counts as unsigned. For example, a
     * fraction of 0x80000000 adds 2^31 * 1000 / 2^32 = 500 ms.
     */
    Date parseResponseDate(final byte[] requestDateBytes) {
        // Get the seconds since 01/01/1900.
        var secondsSince1900 = (requestDateBytes[40] & 0xffL) << 24;
        secondsSince1900 |= (requestDateBytes[41] & 0xffL) << 16;
        secondsSince1900 |= (requestDateBytes[42] & 0xffL) << 8;
        secondsSince1900 |= requestDateBytes[43] & 0xffL;

        long fraction = (requestDateBytes[44] & 0xffL) << 24;
        fraction |= (requestDateBytes[45] & 0xffL) << 16;
        fraction |= (requestDateBytes[46] & 0xffL) << 8;
        fraction |= requestDateBytes[47] & 0xffL;

        // Convert to milliseconds
        long timeMillis = (secondsSince1900 - OFFSET_1900_TO_1970) * 1000;
        timeMillis += (fraction * 1000L) / 0x100000000L;

        return new Date(timeMillis);
    }

    private byte[] getRequestPacket() {
        var buffer = new byte[NTP_PACKET_SIZE];
        buffer[0] = REQUEST_PACKET_FLAGS;
        return buffer;
    }

    private void sendRequest(byte[] buffer, InetAddress address) throws IOException {
        var request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
        socket.send(request);
    }

    private void receiveResponse(byte[] buffer) throws IOException {
        var response = new DatagramPacket(buffer, buffer.length);
        socket.receive(response);
    }

    private void checkResponseCorrectLength(byte[] responseDateBytes) throws NTPException {
        if (responseDateBytes.length != NTP_PACKET_SIZE) {
            throw new NTPException(NTPException.Reason.RESPONSE_WRONGLENGTH);
        }
    }

    /**
     * Only strata 1 to 15 pass, and the 0xFF mask reads the byte as 0 to 255 so values above 127
     * do not turn negative.
     */
    private void validateStratumField(byte[] responseDateBytes) throws NTPException {
        int stratum = responseDateBytes[1] & 0xFF;

        if (stratum == 0) {
            throw new NTPException(NTPException.Reason.INVALID_STRATUM, "Server is not synchronized or rejected the request.");
        } else if (stratum >= 16) {
            throw new NTPException(NTPException.Reason.INVALID_STRATUM, "Server is unreliable for synchronization.");
        }
    }

    /**
     * With two servers, the third call moves the index to 2 and returns null, which ends the loop
     * in getNtpTime.
     */
    private String getNextServerAddress() {
        currentServerIndex++;
        return currentServerIndex < servers.length ? servers[currentServerIndex].address : null;
    }

    private void closeSocket() {
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
    }

    enum NtpServer {
        PRIMARY("pool.ntp.org"),
        SECONDARY("time.google.com");

        final String address;

        NtpServer(String address) {
            this.address = address;
        }
    }

    /**
     * Extending IOException lets the catch in getNtpTime treat a failed validation like a network
     * error and try the next server.
     */
    static class NTPException extends IOException {
        final Reason reason;

        NTPException(Reason reason) {
            this(reason, null);
        }

        NTPException(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }

        enum Reason {
            RESPONSE_WRONGLENGTH,
            INVALID_STRATUM,
            NO_SERVER_AVAILABLE,
        }
    }
}
