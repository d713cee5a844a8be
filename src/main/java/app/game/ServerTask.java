/*
 * Runs one HTTP POST exchange with the game server as a Runnable, choosing the exchange by mode,
 * and leaves the outcome in status and response for the caller to read. Each mode goes through
 * sendRequest. It frames request behind a marker header and the zedId bytes, then unwraps the
 * reply into a stream whose first byte is the server's result code. applyStatus maps non-zero
 * codes onto status. Static fields hold settings from the application properties, the target url
 * (which must be set before run), logs of the last reply, and a small persisted record of state,
 * saveCount and playSeconds.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import game.playw.kakuro.KakuroMIDlet;

public final class ServerTask implements Runnable {
    /**
     * mode 0 runs fetchAndSave, 1 fetchRecord, 2 registerAlias and 3 fetchRanking; any other value
     * makes run do nothing.
     */
    public int mode = 0;
    /**
     * Starts at 6, the same value every failure path sets. It becomes 0 on success, or the
     * server's code 1 to 7 through applyStatus.
     */
    public int status = 6;
    public HttpConnection connection = null;
    /**
     * On success this holds the reply bytes that follow the result code. On failure it holds a
     * one-byte error marker.
     */
    public ByteArrayInputStream response;
    public ByteArrayOutputStream request;
    /**
     * Length read from the reply header, counting the leading result-code byte, which is why
     * readers allocate contentLength - 1. It stays -1 when no header was found.
     */
    public long contentLength;
    public static String zedId;
    /**
     * Both logs are cleared at the start of every sendRequest. log gets each reply byte as a
     * decimal number and textLog gets each byte as an uppercase character.
     */
    public static StringBuffer log = new StringBuffer();
    public static StringBuffer textLog = new StringBuffer();
    public static String baseUrl;
    public static String pwCu;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static String url;
    /**
     * state, saveCount and playSeconds are persisted together under "hmrms" by saveState and read
     * back by loadState.
     */
    public static byte state = 0;
    public static byte saveCount = 0;
    public static long playSeconds = 0L;

    public final void run() {
        switch(this.mode) {
        case 0:
            this.fetchAndSave();
            return;
        case 1:
            this.fetchRecord();
            break;
        case 2:
            this.registerAlias();
            return;
        case 3:
            this.fetchRanking();
            return;
        default:
            break;
        }
    }

    /**
     * Uses the same command byte 67 as fetchAndSave but leaves the persisted record untouched.
     */
    private void fetchRecord() {
        try {
            DataInputStream input;
            int code;
            // The first byte of the unwrapped reply is the result code; 0 means success and a
            // payload follows.
            if((code = (input = this.sendRequest((byte)67, this.request)).read()) == 0) {
                // For example, a header length of 10 gives 9 payload bytes after the code byte.
                byte[] data = new byte[(int)this.contentLength - 1];

                for(int i = 0; i < data.length; ++i) {
                    data[i] = input.readByte();
                }

                this.response = new ByteArrayInputStream(data);
                this.status = 0;
            } else {
                this.applyStatus(input, code);
            }

            input.close();
        } catch (Exception e) {
            // Any exception while reading ends here. Each method leaves a different one-byte
            // marker: -1 here, -2 registerAlias, -3 fetchRanking, -4 fetchAndSave.
            this.status = 6;
            byte[] error = new byte[]{-1};
            this.response = new ByteArrayInputStream(error);
        }
    }

    private void registerAlias() {
        try {
            DataInputStream input;
            int code;
            // Success carries no payload, so response is not assigned on this path.
            if((code = (input = this.sendRequest((byte)1, this.request)).read()) == 0) {
                this.status = 0;
            } else {
                this.applyStatus(input, code);
            }

            input.close();
        } catch (Exception e) {
            this.status = 6;
            byte[] error = new byte[]{-2};
            this.response = new ByteArrayInputStream(error);
        }
    }

    private void fetchRanking() {
        try {
            DataInputStream input;
            int code;
            if((code = (input = this.sendRequest((byte)3, this.request)).read()) == 0) {
                this.status = 0;
                byte[] data = new byte[(int)this.contentLength - 1];

                for(int i = 0; i < data.length; ++i) {
                    data[i] = input.readByte();
                }

                this.response = new ByteArrayInputStream(data);
            } else {
                this.applyStatus(input, code);
            }

            input.close();
        } catch (Exception e) {
            this.status = 6;
            byte[] error = new byte[]{-3};
            this.response = new ByteArrayInputStream(error);
        }
    }

    private void fetchAndSave() {
        try {
            // state 1 is written before the request. If the exchange fails or never finishes, the
            // saved record still shows 1; only a 0 code clears it.
            state = 1;
            saveState();
            DataInputStream input;
            int code;
            if((code = (input = this.sendRequest((byte)67, this.request)).read()) == 0) {
                state = 0;
                // saveCount is a byte, so 127 wraps to -128 and -1 wraps to 0, which is replaced
                // by 1. After a success it is never 0.
                ++saveCount;
                if(saveCount == 0) {
                    saveCount = 1;
                }

                // The cleared state and play time are saved before the payload is read, so a later
                // read error does not undo them.
                playSeconds = 0L;
                saveState();
                byte[] data = new byte[(int)this.contentLength - 1];

                for(int i = 0; i < data.length; ++i) {
                    data[i] = input.readByte();
                }

                this.response = new ByteArrayInputStream(data);
                this.status = 0;
            } else {
                this.applyStatus(input, code);
            }

            input.close();
        } catch (Exception e) {
            this.status = 6;
            byte[] error = new byte[]{-4};
            this.response = new ByteArrayInputStream(error);
        }
    }

    private DataInputStream sendRequest(byte command, ByteArrayOutputStream body) {
        // Clears both logs so they describe only this exchange. On every path it returns a stream
        // whose first byte is read as a result code by the caller.
        log.delete(0, log.length());
        textLog.delete(0, textLog.length());
        textLog.append("TXT: ");
        DataOutputStream out = null;
        byte[] payload = body.toByteArray();

        try {
            // Full-screen mode is switched off only while Connector.open runs. If open throws, the
            // catch block switches it back on.
            Scene.canvas.setFullScreenMode(false);
            this.connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
            Scene.canvas.setFullScreenMode(true);
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            // 44 equals the nine fixed header bytes written below plus 35. The declared sizes
            // therefore match the bytes sent when zedId encodes to 35 bytes.
            int length = 44 + payload.length;
            this.connection.setRequestProperty("Content-length", String.valueOf(length));
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            out = new DataOutputStream(packet);
            // three 0x05 marker bytes, then the length of the rest of the packet
            out.writeByte(5);
            out.writeByte(5);
            out.writeByte(5);
            // length - 7 counts the bytes after the three markers and this int: the command, the
            // zero byte, zedId and the payload.
            out.writeInt(length - 7);
            out.writeByte(command);
            out.writeByte(0);
            out.write(zedId.getBytes());
            out.write(payload);
            OutputStream output = this.connection.openDataOutputStream();
            byte[] packetBytes = packet.toByteArray();
            output.write(packetBytes, 0, packetBytes.length);
            out.close();
            packet.close();
            body.close();
            output.flush();
            output.close();
            int responseCode;
            // Only HTTP 200 is parsed. Any other code returns {6, -8}: the caller reads 6, and
            // applyStatus stores -8 as the one-byte response.
            if((responseCode = this.connection.getResponseCode()) == HttpConnection.HTTP_OK) {
                // -1 marks that the header has not been found yet.
                this.contentLength = -1L;
                InputStream input = this.connection.openInputStream();
                DataInputStream dataInput = new DataInputStream(input);

                // skip ahead to three consecutive 0x05 bytes; the length follows them
                int markers = 0;
                int read;
                // A non-5 byte resets the count, so in 5,5,7,5,5,5 only the final 5 completes the
                // header. Every scanned byte is logged.
                while(markers != 3 && (read = input.read()) != -1) {
                    log.append(read).append(" ");
                    textLog.append(Character.toUpperCase((char)read));
                    if(read != 5) {
                        markers = 0;
                    } else if(++markers == 3) {
                        // dataInput wraps the same input, so this consumes the four length bytes
                        // right after the third marker. The loop then stops because markers is 3.
                        this.contentLength = dataInput.readInt();
                    }
                }

                log.append("-LEN ").append(this.contentLength).append(" ");
                if(this.contentLength != -1L) {
                    // content starts with the result-code byte that the caller reads first.
                    byte[] content = new byte[(int)this.contentLength];

                    for(int i = 0; i < content.length; ++i) {
                        content[i] = (byte)input.read();
                        log.append(content[i]).append(" ");
                        textLog.append(Character.toUpperCase((char)content[i]));
                    }

                    dataInput.close();
                    input.close();
                    this.connection.close();
                    return new DataInputStream(new ByteArrayInputStream(content));
                }

                // Reaching this line means the scan hit end of stream, so the loop below reads
                // nothing and an empty stream is returned. The caller's first read then gives -1,
                // which matches no case in applyStatus and leaves status unchanged.
                log.append("PWHEADER NOT FOUND");
                ByteArrayOutputStream rest = new ByteArrayOutputStream();
                int next;

                while((next = input.read()) != -1) {
                    rest.write(next);
                    log.append(next).append(" ");
                    textLog.append(Character.toUpperCase((char)next));
                }

                dataInput.close();
                input.close();
                this.connection.close();
                return new DataInputStream(new ByteArrayInputStream(rest.toByteArray()));
            }

            this.status = 6;
            byte[] error = new byte[]{6, -8};
            log.append("").append(responseCode);
            this.connection.close();
            this.response = new ByteArrayInputStream(error);
            return new DataInputStream(this.response);
        } catch (Exception e) {
            // Any exception yields {6, -5}, which the caller turns into status 6 with a one-byte
            // response of -5.
            Scene.canvas.setFullScreenMode(true);
            this.status = 6;
            byte[] error = new byte[]{6, -5};
            this.response = new ByteArrayInputStream(error);

            // Closing errors are swallowed here; status is already 6.
            try {
                if(out != null) {
                    out.close();
                }

                if(this.connection != null) {
                    this.connection.close();
                }
            } catch (IOException e1) {
                this.status = 6;
            }

            return new DataInputStream(this.response);
        }
    }

    private void applyStatus(DataInputStream input, int code) throws Exception {
        // Codes 3 and 4 carry a payload of contentLength - 1 bytes, as success does. Code 6
        // carries one byte. Codes 1, 2, 5 and 7 only set status, and any other code changes
        // nothing.
        switch(code) {
        case 1:
            this.status = 1;
            break;
        case 2:
            this.status = 2;
            break;
        case 3:
            this.status = 3;
            byte[] data3 = new byte[(int)this.contentLength - 1];

            for(int i = 0; i < data3.length; ++i) {
                data3[i] = input.readByte();
            }

            this.response = new ByteArrayInputStream(data3);
            break;
        case 4:
            this.status = 4;
            byte[] data4 = new byte[(int)this.contentLength - 1];

            for(int i = 0; i < data4.length; ++i) {
                data4[i] = input.readByte();
            }

            this.response = new ByteArrayInputStream(data4);
            break;
        case 5:
            this.status = 5;
            break;
        case 6:
            this.status = 6;
            byte[] error = new byte[1];
            error[0] = input.readByte();
            this.response = new ByteArrayInputStream(error);
            break;
        case 7:
            this.status = 7;
        }

    }

    /**
     * Reads one signed length byte, then that many bytes, and decodes them with the default
     * charset; for example 3,'a','b','c' gives "abc". A negative length byte or a stream that ends
     * early is caught and the method returns null.
     */
    public static String readString(ByteArrayInputStream stream) {
        String result = null;

        try {
            DataInputStream input = new DataInputStream(stream);
            byte[] bytes = new byte[input.readByte()];

            for(int i = 0; i < bytes.length; ++i) {
                bytes[i] = input.readByte();
            }

            result = new String(bytes);
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void addPlayTime(long millis) {
        // Integer division drops partial seconds, so 2999 ms adds 2. The record is reloaded first
        // so the seconds add to the stored total.
        long seconds = millis / 1000L;
        loadState();
        playSeconds += seconds;
        saveState();
    }

    /**
     * The record is 10 bytes: state, saveCount, then playSeconds as an 8-byte long. write(int)
     * keeps only the low 8 bits of each byte field. Failures are printed and otherwise ignored.
     */
    private static void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(state);
            out.write(saveCount);
            out.writeLong(playSeconds);
            KakuroMIDlet.writeRecord("hmrms", bytes);
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * If the record is missing or any read fails, all three values go back to 0 and the zeroed
     * record is written out.
     */
    public static void loadState() {
        try {
            DataInputStream input;
            if((input = KakuroMIDlet.readRecord("hmrms")) != null) {
                state = input.readByte();
                saveCount = input.readByte();
                playSeconds = input.readLong();
            } else {
                state = 0;
                saveCount = 0;
                playSeconds = 0L;
                saveState();
            }
        } catch (Exception e) {
            state = 0;
            saveCount = 0;
            playSeconds = 0L;
            saveState();
        }

    }

    public static void readAppProperties(MIDlet midlet) {
        zedId = midlet.getAppProperty("zedid");
        baseUrl = midlet.getAppProperty("pg_url");
        pwCu = midlet.getAppProperty("pw_cu");
        // pw_cu falls back to "NONE" when the property is absent.
        if(pwCu == null) {
            pwCu = "NONE";
        }

        // sflags is read only when zedid and pg_url are both present. Its first character sets
        // soundOn and its second sets vibrateOn, each true only for '1'; otherwise both keep their
        // current values.
        if(zedId != null && baseUrl != null) {
            String flags;
            if((flags = midlet.getAppProperty("sflags")) != null) {
                soundOn = flags.charAt(0) == '1';
                vibrateOn = flags.charAt(1) == '1';
            }
        }

    }

    public static String buildUrl(int kind) {
        StringBuffer buffer = new StringBuffer("http://");
        buffer.append(baseUrl);
        buffer.append("/pg/");
        switch(kind) {
        case 0:
            buffer.append("mi");
            break;
        case 1:
            buffer.append("gw");
        }

        return buffer.toString();
    }

    /**
     * request must be non-null, because sendRequest calls toByteArray on it.
     */
    public ServerTask(int mode, ByteArrayOutputStream request) {
        this.mode = mode;
        this.request = request;
    }
}
