/*
 * Runs one HTTP exchange with the game server as a Runnable and leaves the outcome in statusCode
 * and response, while play statistics persist in the record "hmgs". run picks a message kind and
 * fallback code from mode. postRequest builds a header, passes it through Mid.encryptBytes, wraps
 * it in a marked envelope, posts it and unpacks the reply with Mid.decryptBytes. exchange then
 * reads the reply's length, status byte and data. Every failure ends with statusCode 6 and a
 * one-byte response holding a negative code.
 */
package game.playw.BlockRunner2D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerTask implements Runnable
{
    public static byte version;
    /**
     * Set to 1 and saved before a mode 0 exchange, and cleared only when that exchange returns
     * status 0, so a saved 1 remains after any attempt that did not finish with status 0.
     */
    public static byte busy;
    /**
     * Counts successful mode 0 exchanges. The increment wraps through the byte range and jumps
     * from -1 to 1, so 0 only ever means no success yet.
     */
    public static byte successCount;
    private static long playSeconds;
    private static int bonusPoints;
    private static int jumpCount;
    private static int coinCount;
    private int mode;
    private byte resultCode;
    /**
     * Starts at 6, the same value every failure leaves, so a task that has not finished reads like
     * a failed one. 0 is the value exchange treats as success.
     */
    public int statusCode;
    public ByteArrayInputStream response;
    public ByteArrayOutputStream request;
    public long contentLength;
    public static StringBuffer byteLog;
    public static StringBuffer textLog;
    public HttpConnection connection;
    
    public ServerTask(final int mode, final ByteArrayOutputStream request) {
        this.mode = 0;
        this.resultCode = 0;
        this.statusCode = 6;
        this.connection = null;
        this.mode = mode;
        this.request = request;
    }
    
    /**
     * Modes other than 0, 2 and 3 match no case, so nothing is sent and statusCode stays 6.
     */
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.resultCode = -3;
                this.exchange((short)141);
                break;
            }
            case 2: {
                this.resultCode = -2;
                this.exchange((short)1);
                break;
            }
            case 3: {
                this.resultCode = -1;
                this.exchange((short)3);
                break;
            }
        }
    }
    
    private void exchange(final short msgKind) {
        try {
            switch (this.mode) {
                case 0: {
                    ServerTask.busy = 1;
                    saveStats();
                    break;
                }
            }
            final DataInputStream stream = this.postRequest(msgKind, this.request);
            // The length field counts the status byte, so recv - 1 data bytes follow: recv 5 means
            // a status byte and 4 data bytes. A reply from errorStream reads as length 2, status 6
            // and one data byte holding the code.
            final int recv = stream.readInt();
            this.statusCode = stream.read();
            if (this.statusCode == 0) {
                switch (this.mode) {
                    case 0: {
                        ServerTask.busy = 0;
                        if (++ServerTask.successCount == 0) {
                            ServerTask.successCount = 1;
                        }
                        // Stats are cleared and saved only after status 0, so totals from addStats
                        // keep building until a send succeeds.
                        resetStats();
                        saveStats();
                        break;
                    }
                }
            }
            if (recv - 1 > 0) {
                // Too few bytes left throws EOFException, which the catch turns into status 6.
                if (recv - 1 > stream.available()) {
                    throw new EOFException();
                }
                final byte[] data = new byte[recv - 1];
                for (int i = 0; i < data.length; ++i) {
                    data[i] = stream.readByte();
                }
                this.response = new ByteArrayInputStream(data);
            }
            stream.close();
        }
        catch (Exception e) {
            // Any exception here, including a short or empty reply, leaves the mode's resultCode
            // as the only response byte; in mode 0 busy stays 1.
            this.statusCode = 6;
            final byte[] err = { this.resultCode };
            this.response = new ByteArrayInputStream(err);
        }
    }
    
    /**
     * Returns a stream for exchange to parse. It holds the decrypted payload on success, or an
     * errorStream carrying -6 for a non-200 reply and -5 for any exception.
     */
    public final DataInputStream postRequest(final short msgKind, final ByteArrayOutputStream request) {
        ServerTask.byteLog.delete(0, ServerTask.byteLog.length());
        ServerTask.textLog.delete(0, ServerTask.textLog.length());
        ServerTask.textLog.append("TXT: ");
        DataOutputStream os = null;
        final byte[] reqData = request.toByteArray();
        try {
            (this.connection = (HttpConnection)Connector.open(Mid.miextUrl, 3, true)).setRequestMethod("POST");
            this.connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            // Computed from string lengths plus fixed counts rather than measured from the bytes
            // written below. Any change to the header fields or to what Mid.encodeString returns
            // needs this sum updated too.
            final int headerLength = 6 + Mid.userId.length() + 1 + Mid.userName.length() + 1 + Mid.userPass.length() + 8;
            final int msgSize = headerLength + reqData.length;
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            os = new DataOutputStream(stream);
            os.writeInt(msgSize);
            os.writeShort(msgKind);
            os.writeByte(0);
            os.writeByte(0);
            os.writeByte(ServerTask.version);
            os.write(Mid.encodeString(Mid.userId));
            os.write(Mid.encodeString(Mid.userName));
            os.write(Mid.encodeString(Mid.userPass));
            os.writeLong(Mid.lastPlayTime);
            os.write(reqData);
            final byte[] data = stream.toByteArray();
            final byte[] encryptedData = Mid.encryptBytes(data);
            // Adds the 3 marker bytes and the 4-byte length: 100 encrypted bytes give 107.
            final int lenWithEnvelope = 7 + encryptedData.length;
            this.connection.setRequestProperty("Content-length", String.valueOf(lenWithEnvelope));
            // Envelope: three 5 marker bytes, payload length, encrypted payload
            final ByteArrayOutputStream envelopeStream = new ByteArrayOutputStream();
            os = new DataOutputStream(envelopeStream);
            os.writeByte(5);
            os.writeByte(5);
            os.writeByte(5);
            os.writeInt(encryptedData.length);
            os.write(encryptedData);
            final OutputStream outputStream = this.connection.openDataOutputStream();
            final byte[] finalData = envelopeStream.toByteArray();
            outputStream.write(finalData, 0, finalData.length);
            os.close();
            envelopeStream.close();
            request.close();
            outputStream.flush();
            outputStream.close();
            final int code = this.connection.getResponseCode();
            if (code == 200) {
                this.contentLength = -1L;
                final InputStream is = this.connection.openInputStream();
                final DataInputStream dis = new DataInputStream(is);
                // Skip ahead to the three 5 marker bytes that precede the payload length
                int state = 0;
                int byteIn;
                // A 5 followed by any other byte resets the count, so only three consecutive 5s
                // end the scan. The length is then read through dis, which wraps the same stream.
                // Bytes before the marker are only logged.
                while (state != 3 && (byteIn = is.read()) != -1) {
                    ServerTask.byteLog.append(byteIn);
                    ServerTask.byteLog.append(" ");
                    ServerTask.textLog.append(Character.toUpperCase((char)byteIn));
                    if (byteIn == 5) {
                        if (++state == 3) {
                            this.contentLength = dis.readInt();
                        }
                    }
                    else {
                        state = 0;
                    }
                }
                ServerTask.byteLog.append("-LEN " + this.contentLength + " ");
                if (this.contentLength != -1L) {
                    // A negative length throws IOException, which the outer catch reports as -5.
                    if (this.contentLength < 0L || this.contentLength > Integer.MAX_VALUE) {
                        throw new IOException();
                    }
                    final ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
                    for (long i = 0L; i < this.contentLength; ++i) {
                        final int next = is.read();
                        // End of stream stops the copy early, and a short payload goes to
                        // Mid.decryptBytes as received.
                        if (next == -1) {
                            break;
                        }
                        final byte value = (byte)next;
                        payloadStream.write(value);
                        ServerTask.byteLog.append(value);
                        ServerTask.byteLog.append(" ");
                        ServerTask.textLog.append(Character.toUpperCase((char)value));
                    }
                    byte[] data2 = payloadStream.toByteArray();
                    data2 = Mid.decryptBytes(data2);
                    this.contentLength = data2.length;
                    final ByteArrayInputStream bais = new ByteArrayInputStream(data2);
                    dis.close();
                    is.close();
                    final DataInputStream payload = new DataInputStream(bais);
                    return payload;
                }
                // Reached when no marker was seen. Whatever the stream still yields is returned
                // without Mid.decryptBytes, for exchange to parse as it is.
                ServerTask.byteLog.append("PWHEADER NOT FOUND");
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int byteIn2 = 0;
                while ((byteIn2 = is.read()) != -1) {
                    baos.write(byteIn2);
                    ServerTask.byteLog.append(byteIn2);
                    ServerTask.byteLog.append(" ");
                    ServerTask.textLog.append(Character.toUpperCase((char)byteIn2));
                }
                dis.close();
                is.close();
                final ByteArrayInputStream bais2 = new ByteArrayInputStream(baos.toByteArray());
                return new DataInputStream(bais2);
            }
            try {
                os.close();
                this.connection.close();
            }
            catch (Exception e) {
                this.statusCode = 6;
            }
            // The non-200 response code is logged before -6 is returned, and cleanup failures
            // above only set statusCode.
            ServerTask.byteLog.append("" + code);
            return this.errorStream((byte)(-6));
        }
        catch (Exception conEx) {
            try {
                os.close();
                this.connection.close();
            }
            catch (Exception e2) {
                this.statusCode = 6;
            }
            // Cleanup failures are absorbed, so the -5 stream is still returned.
            return this.errorStream((byte)(-5));
        }
    }
    
    public final DataInputStream errorStream(final byte code) {
        // Shaped like a server reply (length 2, status 6, then code), so exchange yields
        // statusCode 6 and a one-byte response holding code.
        final byte[] err = { 0, 0, 0, 2, 6, code };
        this.response = new ByteArrayInputStream(err);
        final DataInputStream protocolErrorStream = new DataInputStream(this.response);
        return protocolErrorStream;
    }
    
    public static final void addStats(final long playSeconds, final int bonusPoints, final int jumpCount, final int coinCount) {
        // Loads the saved totals first so additions build on persisted values. The first argument
        // is divided by 1000 with the remainder dropped on each call, so 1999 adds 1.
        loadStats();
        ServerTask.playSeconds += playSeconds / 1000L;
        ServerTask.bonusPoints += bonusPoints;
        ServerTask.jumpCount += jumpCount;
        ServerTask.coinCount += coinCount;
        saveStats();
    }
    
    private static void resetStats() {
        ServerTask.playSeconds = 0L;
        ServerTask.bonusPoints = 0;
        ServerTask.jumpCount = 0;
        ServerTask.coinCount = 0;
    }
    
    public static final void writeStats(final DataOutputStream o) throws IOException {
        // Writes 22 bytes: busy, successCount, a long, then three ints. loadStats reads them in
        // the same order, so both must change together.
        o.writeByte(ServerTask.busy);
        o.writeByte(ServerTask.successCount);
        o.writeLong(ServerTask.playSeconds);
        o.writeInt(ServerTask.bonusPoints);
        o.writeInt(ServerTask.jumpCount);
        o.writeInt(ServerTask.coinCount);
    }
    
    public static final void saveStats() {
        try {
            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            final DataOutputStream o = new DataOutputStream(b);
            writeStats(o);
            Mid.writeRecord("hmgs", b);
            o.close();
            b.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static final void loadStats() {
        try {
            final DataInputStream is = Mid.openRecord("hmgs");
            if (is != null) {
                ServerTask.busy = is.readByte();
                ServerTask.successCount = is.readByte();
                ServerTask.playSeconds = is.readLong();
                ServerTask.bonusPoints = is.readInt();
                ServerTask.jumpCount = is.readInt();
                ServerTask.coinCount = is.readInt();
            }
            else {
                // A missing record, like any read failure below, starts every value from zero and
                // writes a fresh record.
                ServerTask.busy = 0;
                ServerTask.successCount = 0;
                resetStats();
                saveStats();
            }
        }
        catch (Exception ex) {
            ServerTask.busy = 0;
            ServerTask.successCount = 0;
            resetStats();
            saveStats();
        }
    }
    
    static {
        ServerTask.version = 1;
        ServerTask.busy = 0;
        ServerTask.successCount = 0;
        ServerTask.playSeconds = 0L;
        ServerTask.bonusPoints = 0;
        ServerTask.jumpCount = 0;
        ServerTask.coinCount = 0;
        ServerTask.byteLog = new StringBuffer();
        ServerTask.textLog = new StringBuffer();
    }
}
