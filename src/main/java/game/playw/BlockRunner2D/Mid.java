/*
 * Starts one game thread, which reads application properties and the saved user record, shows the
 * game canvas and runs its loop until the game quits. Static fields hold the user identity, server
 * settings and feature flags that the rest of the game reads. User data is stored as one encrypted
 * record: saveUserData writes the fields, writeRecordBytes pads and enciphers them in 8-byte
 * blocks with cipherBlock, and loadUserData reverses this through openRecord, decryptBytes and
 * readString, falling back to defaults when that fails. The remaining static helpers build server
 * URLs, pick a region index, format hex and map key codes.
 */
package game.playw.BlockRunner2D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Mid extends MIDlet implements Runnable {
    public static BlockRunnerCanvas gameScreen;
    public static Mid app;
    public static Display display;
    public static Thread gameThread;
    public static String appVersion;
    public static String userId = "";
    public static String userName = "";
    public static String userKey = "";
    public static String userPass = "";
    public static long lastPlayTime = 0L;
    public static String payCode;
    public static String pgUrl;
    public static String miextUrl;
    public static String gwUrl;
    public static boolean online = false;
    public static boolean connected = false;
    public static boolean moreGamesEnabled = false;
    public static boolean cheatsAllowed = false;
    public static short[] indices = {0, 1, 2, 3, 4};
    /**
     * Names in a fixed order; the indices 0 to 4 that detectRegion assigns follow the same order,
     * e.g. prefix 49 gives 2, the third entry.
     */
    public static String[] languageNames;
    public static String[] langIds = {
            "",
            "",
            "",
            "",
            ""};

    static {
        String[] langList = {
                "ENGLISH",
                "FRAN\u00c7AIS",
                "DEUTSCH",
                "ITALIANO",
                "ESPA\u00d1OL"};
        languageNames = langList;
    }

    /**
     * Stays -1 until detectRegion matches a prefix; loadUserData restores it from the record, or
     * resets it to -1 when the record cannot be read.
     */
    public static int countryIndex = -1;

    // XTEA key used for the record store data
    static int[] xteaKey = new int[]{
            0,
            0,
            0,
            0};

    /**
     * Only the first call, while app is still null, gets the Display and starts the thread that
     * runs run(). Later calls, such as a resume after pauseApp, only make the existing canvas
     * current again.
     */
    public final void startApp() {
        if (app == null) {
            app = this;
            display = Display.getDisplay(this);
            gameThread = new Thread(this);
            gameThread.start();
        }
        if (gameScreen != null) {
            display.setCurrent(gameScreen);
        }
    }

    /**
     * Needs gameScreen to be non-null, because the canvas calls run before the reference is
     * dropped.
     */
    protected final void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        gameScreen.runGc();
        gameScreen.collectOnResume(true);
        gameScreen.collectOnPause(true);
        gameScreen = null;
    }

    /**
     * Clearing app after notifyDestroyed means a later startApp would start a new game thread.
     */
    protected final void quit() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
        app = null;
    }

    public final void pauseApp() {
        if (gameScreen != null) {
            gameScreen.hideNotify();
        }
    }

    /**
     * Runs on gameThread. gameLoop blocks until the game ends, so quit runs only after the loop
     * returns.
     */
    public final void run() {
        readAppProperties();
        if (gameScreen == null) {
            gameScreen = new BlockRunnerCanvas();
            display.setCurrent(gameScreen);
        }
        gameScreen.gameLoop();
        quit();
    }

    /**
     * Record layout: userId, userName and userPass, each as a length byte followed by UTF-8 bytes,
     * then lastPlayTime as a long and countryIndex as an int. loadUserData reads the fields back
     * in this same order.
     */
    public static final void saveUserData() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.write(encodeString(userId));
            dos.write(encodeString(userName));
            dos.write(encodeString(userPass));
            dos.writeLong(lastPlayTime);
            dos.writeInt(countryIndex);
            writeRecord("ud", bos);

            dos.close();
            bos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If the store or its record is missing, openRecord returns null. readString then swallows the
     * failure and returns an empty string, but readLong throws, so the catch restores the defaults
     * and writes a fresh record.
     */
    public static final void loadUserData() {
        try {
            DataInputStream udis = openRecord("ud");
            userId = readString(udis);
            userName = readString(udis);
            userPass = readString(udis);
            lastPlayTime = udis.readLong();
            countryIndex = udis.readInt();
        } catch (Exception ex) {
            userId = "";
            userName = "";
            userPass = "";
            lastPlayTime = System.currentTimeMillis();
            countryIndex = -1;
            saveUserData();
        }
    }

    /**
     * The record's userId is replaced by the zedid property right after loading. online and
     * connected become true only when both zedid and pg_url are present.
     */
    public static final void readAppProperties() {
        loadUserData();
        appVersion = app.getAppProperty("MIDlet-Version");
        payCode = app.getAppProperty("pw_cu");
        if (payCode == null) {
            payCode = "NONE";
        }
        userId = app.getAppProperty("zedid");

        pgUrl = app.getAppProperty("pg_url");
        app.getAppProperty("pg2_server");
        app.getAppProperty("pg2_port");
        String sFlags = app.getAppProperty("sflags");
        if (userId != null && pgUrl != null) {
            online = true;
            connected = true;
        }
        // sflags needs at least three characters, and '1' means enabled. The first character can
        // only switch online off. For example, "011" gives online false, moreGamesEnabled true and
        // cheatsAllowed true.
        if (sFlags != null && sFlags.length() >= 3) {
            if (online) {
                online = sFlags.charAt(0) == '1';
            }
            moreGamesEnabled = sFlags.charAt(1) == '1';
            cheatsAllowed = sFlags.charAt(2) == '1';
        }
        filterOptionalKeys();
        miextUrl = buildUrl(0);
        gwUrl = buildUrl(1);
    }

    /**
     * Drops entry 9 from keyGroups[0] when offline and entry 10 when more games are disabled. The
     * new length subtracts one for each disabled flag, so the array must hold exactly one of each
     * value for the copy to fill it exactly.
     */
    public static final void filterOptionalKeys() {
        int len = BlockRunnerCanvas.keyGroups[0].length;
        if (!online) len--;
        if (!moreGamesEnabled) len--;
        short result[] = new short[len];
        int c = 0;
        for (int i = 0; i < BlockRunnerCanvas.keyGroups[0].length; i++) {
            if (!online && BlockRunnerCanvas.keyGroups[0][i] == 9) continue;
            if (!moreGamesEnabled && BlockRunnerCanvas.keyGroups[0][i] == 10) continue;
            result[c++] = BlockRunnerCanvas.keyGroups[0][i];
        }
        BlockRunnerCanvas.keyGroups[0] = result;
    }

    public static final String buildUrl(int mode) {
        StringBuffer sb = new StringBuffer("http://");
        sb.append(pgUrl);
        sb.append("/pg/");
        switch (mode) {
            case 0:
                sb.append("miext");
                break;
            case 1:
                sb.append("gw");
                break;
        }

        return sb.toString();
    }

    /**
     * Parses the first three characters of userId as an int, so "049..." gives 49 and then index
     * 2. A prefix that matches no case leaves countryIndex unchanged. A userId shorter than three
     * characters, or not numeric, throws.
     */
    public static final int detectRegion() {
        if (userId == null) return -1;
        switch (Integer.parseInt(userId.substring(0, 3))) {
            case 39:
                countryIndex = 3;
                break;
            case 49:
                countryIndex = 2;
                break;
            case 1:
            case 27:
            case 44:
            case 353:
                countryIndex = 0;
                break;
            case 34:
                countryIndex = 4;
                break;
            case 33:
                countryIndex = 1;
                break;
        }
        return countryIndex;
    }

    public static final void writeRecord(String rsName, ByteArrayOutputStream bos) {
        writeRecordBytes(rsName, bos.toByteArray());
        try {
            bos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes every existing record before adding one, so the store always holds a single
     * encrypted record, which is the one openRecord reads back.
     */
    public static final void writeRecordBytes(String rsName, byte[] rData) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }

            byte[] data = encryptBytes(rData);
            rs.addRecord(data, 0, data.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns a stream over the decrypted first record, or null on any failure, such as a missing
     * store or no records. The stream still holds zero padding at its end, but the readers stop
     * after the fields they expect.
     */
    public static final DataInputStream openRecord(String rsName) {
        try {
            RecordStore rs = RecordStore.openRecordStore(rsName, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] data = re.nextRecord();
            ByteArrayInputStream bis = new ByteArrayInputStream(decryptBytes(data));

            DataInputStream in = new DataInputStream(bis);
            rs.closeRecordStore();
            return in;
        } catch (Exception ex) {
            return null;
        }
    }

    public static final String readStringFrom(ByteArrayInputStream bis) {
        String s = null;
        try {
            DataInputStream dis = new DataInputStream(bis);
            s = readString(dis);
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return s;
    }

    /**
     * Reads one unsigned length byte and then that many bytes as UTF-8. A length of 0, or any read
     * error, gives an empty string.
     */
    public static final String readString(DataInputStream dis) {
        try {
            int len = dis.readUnsignedByte();
            if (len <= 0) {
                return "";
            }
            byte[] data = new byte[len];
            for (int i = 0; i < len; ++i) {
                data[i] = dis.readByte();
            }
            return new String(data, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Writes the UTF-8 length as a single byte in front of the bytes, matching readString. Only
     * lengths up to 255 read back correctly. A null string is written as the empty string, which
     * is the single byte 0.
     */
    public static final byte[] encodeString(String s) {
        if (s == null) {
            s = "";
        }

        byte[] ar = null;
        try {
            ar = s.getBytes("UTF-8");
        } catch (Exception ex) {
            ar = s.getBytes();
        }

        byte[] p = new byte[ar.length + 1];
        p[0] = (byte) ar.length;
        for (int i = 0; i < ar.length; ++i) {
            p[i + 1] = ar[i];
        }
        return p;
    }

    /**
     * Pads with zeros up to a whole number of 8-byte blocks. For example, 13 bytes become 2
     * blocks, giving 16 output bytes of which the last 3 plaintext bytes are zero. Each block is
     * enciphered on its own.
     */
    static final byte[] encryptBytes(byte[] ar) {
        int blocks = ar.length / 8;
        int remainder = ar.length % 8;
        if (remainder > 0) {
            // padding single block
            blocks++;
        }

        byte[] out2 = new byte[blocks * 8];
        byte[] out = new byte[out2.length];
        System.arraycopy(ar, 0, out2, 0, ar.length);

        for (int i = 0; i < blocks; i++) {
            byte[] cBl = cipherBlock(out2, i * 8, false);
            System.arraycopy(cBl, 0, out, i * 8, 8);
        }

        return out;
    }

    /**
     * Reads two little-endian 32-bit words starting at pos and runs 32 rounds, enciphering when
     * mode is false and deciphering when it is true. The loop variable sum is reused as the output
     * index.
     */
    static final byte[] cipherBlock(byte[] ar, int pos, boolean mode) {
        int num1 = ar[pos++] & 0xff | ((ar[pos++] & 0xff) << 8) | ((ar[pos++] & 0xff) << 16) | ar[pos++] << 24, num2 = ar[pos++] & 0xff | ((ar[pos++] & 0xff) << 8) | ((ar[pos++] & 0xff) << 16) | ar[pos] << 24, num = 32, sum = 0x0;

        if (!mode) {
            //encipher
            while (true) {
                if (num-- <= 0) break;

                num1 += ((num2 << 4 ^ (num2 >> 5)) + num2) ^ sum + xteaKey[sum & 3];
                sum -= 1640531527;
                num2 += ((num1 << 4 ^ (num1 >> 5)) + num1) ^ sum + xteaKey[sum >> 11 & 3];
            }
        } else {
            //decipher
            sum = -957401312;
            while (true) {
                if (num-- <= 0) break;

                num2 -= ((num1 << 4 ^ (num1 >> 5)) + num1) ^ sum + xteaKey[sum >> 11 & 3];
                sum += 1640531527;
                num1 -= ((num2 << 4 ^ (num2 >> 5)) + num2) ^ sum + xteaKey[sum & 3];
            }
        }

        // Writes both words back little-endian, with num1 in bytes 0 to 3 and num2 in bytes 4 to
        // 7, mirroring how they were read.
        byte[] s;
        sum = 0;
        s = new byte[8];
        s[sum++] = (byte) num1;
        num1 >>>= 8;
        s[sum++] = (byte) num1;
        num1 >>>= 8;
        s[sum++] = (byte) num1;
        num1 >>>= 8;
        s[sum++] = (byte) num1;

        s[sum++] = (byte) num2;
        num2 >>>= 8;
        s[sum++] = (byte) num2;
        num2 >>>= 8;
        s[sum++] = (byte) num2;
        num2 >>>= 8;
        s[sum++] = (byte) num2;

        return s;
    }

    /**
     * Deciphers only whole 8-byte blocks; any trailing bytes beyond the last full block are left
     * as zero in the output.
     */
    public static final byte[] decryptBytes(byte[] ar) {
        byte[] out = new byte[ar.length];
        int blocks = ar.length / 8;

        for (int i = 0; i < blocks; i++) {
            byte[] cBl = cipherBlock(ar, i * 8, true);
            System.arraycopy(cBl, 0, out, i * 8, 8);
        }
        return out;
    }


    /**
     * Each byte becomes two hex digits, with a leading zero below 16, and is optionally followed
     * by a space. For example, {0x0A, (byte) 0xFF} gives "0AFF", or "0A FF " with spaces.
     */
    static final String toHex(byte[] ar, boolean spaces) {
        StringBuffer s = new StringBuffer(ar.length * 2);
        for (int i = 0; i < ar.length; ++i) {
            int value = ar[i] & 0xFF;
            if (value < 16) {
                s.append('0');
            }
            s.append(Integer.toHexString(value));
            if (spaces) {
                s.append(' ');
            }
        }
        return s.toString().toUpperCase();
    }

    /**
     * Maps the key codes -1 to -8 to fixed control characters. Every other code, including all
     * positive ones, gives '\b'.
     */
    public static final char keyToChar(int keyId) {
        switch (keyId) {
            case -8:
                return '\011';
            case -7:
                return '\001';
            case -6:
                return '\000';
            case -5:
                return '\002';
            case -4:
                return '\004';
            case -3:
                return '\003';
            case -2:
                return '\006';
            case -1:
                return '\005';
            default:
                return '\b';
        }
    }

}
