/*
 * Reads a byte stream from a Bluetooth RFCOMM socket, a serial port or a supplied InputStream,
 * splits it into checksummed packets with a selectable parser, and reports values, checksum
 * failures and state changes to a TgStreamHandler. Callers run connect(), then start() (or
 * connectAndStart() for both), and later stop() and close(). connect() opens files and serial
 * ports on the caller's thread, but Bluetooth links on a background thread. start() launches a
 * reading thread that feeds each chunk to the parser, whose state carries across chunks, and may
 * also append the raw bytes to a recording file. Progress is an integer state kept by setState and
 * echoed to the handler, and the public methods check it to refuse calls made out of order.
 */
package com.obrozo.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.util.Log;

import com.obrozo.connection.DataType.MindDataType;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class TgStreamReader {

    /**
     * Source of all bytes read. It is set by the file constructor, by connect() for serial ports,
     * or by the connect threads from the socket, and close() sets it to null.
     */
    private InputStream inputStream = null;//默认为null
    /**
     * Destination of sendCommandtoDevice. It stays null until a Bluetooth or serial connection
     * succeeds, so commands sent before that are only logged. File-playing readers never set it.
     */
    private OutputStream outputStream = null;

    /**
     * Read only by BondedConnectThread, to list the paired devices it tries.
     */
    private BluetoothAdapter bluetoothAdapter = null;//默认为null
    private BluetoothSocket socket = null;
    /**
     * Target of DeviceConnectThread. BondedConnectThread overwrites it with the paired device that
     * connected, and getConnectedBluetoothDevice returns it.
     */
    private BluetoothDevice device = null;

    /**
     * True only for the device constructor; it makes connect() use DeviceConnectThread instead of
     * trying every paired device.
     */
    private boolean connectByDevice = false;

    private String serialPortPath;

    private FileDescriptor serialFileDescriptor = null;
    /**
     * 0 plays a supplied stream, 1 uses Bluetooth, 2 uses a serial port. It is fixed by the
     * constructor, and connect(), start(), connectAndStart() and close() branch on it.
     */
    private int connectionType;

    /**
     * Written only through setState. Values used here: 1 while connecting, 2 once streams exist, 3
     * while a read thread runs, 4 after stop(), 5 after close(), 6 at the end of a played stream,
     * 7 and 8 when recording starts and stops, 9 when no data arrives within dataTimeoutMs, 100
     * when opening the link fails, and 101 when there is no paired device or when setState gets an
     * out-of-range value.
     */
    private int state = 0;

    /**
     * Non-null from start() until stop(); startRecordRawData uses this to tell whether data is
     * being read.
     */
    private ControlledThread connectThread;
    private ControlledThread readThread;

    private TgStreamHandler handler = null;
    /**
     * Shared by both read threads. Its framing state survives between parse calls, so a packet may
     * arrive split over several chunks.
     */
    private PacketParser parser;

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord by both connect threads.
     */
    private final static UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    private boolean logEnabled = false;


    /**
     * Opened by createRecordFile or setRecordStreamFilePath, written by ReadThread only while
     * recording is true, and closed by stopRecordRawData.
     */
    private OutputStream recordStream = null;
    /**
     * Volatile because the read thread checks it before each write while caller threads switch it.
     */
    private volatile boolean recording = false;

    /**
     * Codes passed to handler.onRecordFail.
     */
    public static final int RECORD_ERROR_FILE_PATH_NOT_READY = 1;
    public static final int RECORD_ERROR_READ_THREAD_NOT_WORKING = 2;
    public static final int RECORD_ERROR_RECORD_IS_ALREADY_WORKING = 3;
    public static final int RECORD_ERROR_RECORD_OPEN_FILE_FAILED = 4;

    /**
     * Set by connectAndStart on the caller's thread, then read and cleared by a Bluetooth connect
     * thread, hence volatile.
     */
    private volatile boolean startAfterConnect = false;
    /**
     * Longest gap without incoming bytes that ReadThread accepts before it reports state 9 and
     * ends.
     */
    private long dataTimeoutMs = 5 * 1000;
    /**
     * Block size and pause used only by ReadFileThread to pace playback of a supplied stream.
     */
    private int readBlockSize = 8;
    private int readDelayMs = 2;

    /**
     * The single logcat capture process, shared by all instances through the static helpers.
     */
    private static Process logcatProcess = null;


    /**
     * Fixed frames sent by the MWM15 methods. The reply to readFilterCommand comes back through
     * DefaultParser's 0xBC row.
     */
    private byte[] filter50HzCommand = {(byte) 0xAA, (byte) 0xAA, (byte) 0x02, (byte) 0xBC, (byte) 0x01, (byte) 0x42};//50HZ
    private byte[] filter60HzCommand = {(byte) 0xAA, (byte) 0xAA, (byte) 0x02, (byte) 0xBC, (byte) 0x02, (byte) 0x41};//60HZ
    private byte[] readFilterCommand = {(byte) 0xAA, (byte) 0xAA, (byte) 0x02, (byte) 0xBC, (byte) 0x03, (byte) 0x40};//Read Filter HZ



    public static String getVersion() {
        return "1.3.3";
    }

    /**
     * Construction method for file playing
     * @param inputStream
     */
    public TgStreamReader(InputStream inputStream, TgStreamHandler tgStreamHandler) {//构造函数，将streamin等赋值

        // connect() only checks that this stream is non-null, and ReadFileThread later reads it in
        // blocks.
        this.inputStream = inputStream;
        handler = tgStreamHandler;
        connectionType = 0;

    }

    /**
     * Construction method for bluetooth
     * @param bluetoothAdapter
     */
    public TgStreamReader(BluetoothAdapter bluetoothAdapter, TgStreamHandler tgStreamHandler) {//构造函数，将streamin等赋值

        // Without a device, connect() runs BondedConnectThread, which tries each device paired
        // with this adapter.
        this.bluetoothAdapter = bluetoothAdapter;
        handler = tgStreamHandler;
        connectionType = 1;

    }

    /**
     * Construction method for bluetooth，use a bluetooth device
     * @param device
     */
    public TgStreamReader(BluetoothDevice device, TgStreamHandler tgStreamHandler) {//构造函数，将streamin等赋值


        // connectByDevice makes connect() open a socket to this device alone.
        this.device = device;
        handler = tgStreamHandler;

        connectionType = 1;
        connectByDevice = true;
    }


    /**
     * Construction method for serial port
     * @param serialPortPath
     */
    public TgStreamReader(String serialPortPath, TgStreamHandler tgStreamHandler) {

        // The path is opened only in connect(), through Native.SerialJNI_open.
        this.serialPortPath = serialPortPath;
        handler = tgStreamHandler;
        connectionType = 2;
    }


    /**
     * Selects the parser used for the incoming data.
     * @param type
     * @param bufferSize
     */
    public void setParser(ParserType type, int bufferSize) {
        // The parser keeps the handler current at this call. A bufferSize of exactly 2048 selects
        // 128-byte ChampionParser frames; any other value gives 64. If this is never called,
        // connect() installs a DefaultParser. Call it before start(), since the read thread uses
        // whatever parser this field holds.
        if (type == ParserType.PARSER_TYPE_CHAMPION) {
            if (bufferSize == 2048) {
                this.parser = new ChampionParser(handler, 2048);
            } else {
                this.parser = new ChampionParser(handler);
            }
        }else if(type == ParserType.PARSER_TYPE_BMD200){
            // BMD200_set8PacketMode and BMD200_set1PacketMode send only while this parser type is
            // installed.
            this.parser = new StreamParser(handler);
        }else {
            this.parser = new DefaultParser(handler);
        }
    }


    public void changeBluetoothDevice(BluetoothDevice device) {
        // Only replaces the target used by DeviceConnectThread. It neither reconnects nor sets
        // connectByDevice, so a reader built with an adapter keeps trying paired devices.
        this.device = device;
    }

    /**
     * open log output
     */
    public void startLog() {
        logEnabled = true;
    }

    /**
     * close log output
     */
    public void stopLog() {
        logEnabled = false;
    }

    /***
     *
     * for modify handler
     *
     */
    public void setTgStreamHandler(TgStreamHandler handler) {
        // ChampionParser and DefaultParser keep the handler they were built with. After this call,
        // state and record callbacks go to the new handler, but parsed data does not until
        // setParser or connect() builds a new parser.
        this.handler = handler;
    }


    private void createRecordFile(){
        // Opens a new recording file in the obrozo folder of external storage. The name is the
        // current time as year-month-day (%tF), then hour, minute and second, joined by '-' and
        // ending in -RawPackageRecording.txt. Two files made within the same second get the same
        // name.
        String path = Environment.getExternalStorageDirectory().getPath();
        path += "/obrozo";
        File folder = new File(path);
        if (!folder.exists()){
            folder.mkdirs();
        }
        Date date = new Date();

        File file = new File(path +"/"+ String.format("%tF", date.getTime())+"-"
                + String.format("%tH", date.getTime()) + "-"
                + String.format("%tM", date.getTime()) + "-"
                + String.format("%tS", date.getTime()) + "-" + "RawPackageRecording.txt");
        try {
            // Any open recording is flushed and closed before the field is replaced, so its
            // buffered bytes are written out.
            if (recordStream != null) {
                recordStream.flush();
                recordStream.close();
                recordStream = null;
            }
            // With a 100 KB buffer, bytes reach the file when the buffer fills, or on the flush
            // and close in stopRecordRawData or at the next file switch.
            recordStream = new BufferedOutputStream(new FileOutputStream(file), 100*1024);
        } catch (IOException e) {
            // Failure leaves recordStream null. When startRecordRawData made this call, the
            // handler then also receives RECORD_ERROR_FILE_PATH_NOT_READY.
            if (handler != null){
                handler.onRecordFail(RECORD_ERROR_RECORD_OPEN_FILE_FAILED);
            }
            logMessage("TgStreamReader", "setRecordStreamFilePath error: " + e.toString(), true);
            e.printStackTrace();
        }
    }

    /**
     * Set File path for record, please call this method every time before startRecordRawData if have new record file
     *
     * @param path folder to save the raw data in<br> <b>The folder is created if it does not exist, and the file
     *             Year-Month-Day-Hour-Minute-Second-RawPackageRecording.txt is created in it.<br>
     *             If path is null, the default folder EXTERNAL_DIR//obrozo will be used.</b>
     */
    public void setRecordStreamFilePath(String path) {
        // A null path falls back to the default folder, with createRecordFile's error reporting.
        if (path == null){
            createRecordFile();
            return;
        }
        // Same naming and reopen steps as createRecordFile, but in the given folder. A failure
        // here is only logged, with no onRecordFail.
        File folder = new File(path);
        if (!folder.exists()){
            folder.mkdirs();
        }
        Date date = new Date();
        File file =
                new File(path, String.format("%tF", date.getTime())+"-"
                        + String.format("%tH", date.getTime()) + "-"
                        + String.format("%tM", date.getTime()) + "-"
                        + String.format("%tS", date.getTime()) + "-"  + "RawPackageRecording.txt");

        try {
            if (recordStream != null) {
                recordStream.flush();
                recordStream.close();
                recordStream = null;
            }
            recordStream = new BufferedOutputStream(new FileOutputStream(file),100*1024);
        } catch (IOException e) {
            logMessage("TgStreamReader", "setRecordStreamFilePath error: " + e.toString(), true);
            e.printStackTrace();
        }
    }

    /**
     * Start Record the raw data from Bluetooth
     */
    public void startRecordRawData() {
        // readThread is non-null only between start() and stop(), so recording can begin only
        // while data is being read.
        if (readThread == null) {
            logMessage("TgStreamReader", "startRecordRawData() called error: no read raw data thread", false);
            if (handler != null) {
                handler.onRecordFail(RECORD_ERROR_READ_THREAD_NOT_WORKING);
            }
            return;
        }

        if (recording) {
            logMessage("TgStreamReader", "startRecordRawData() called error:  already stated", false);
            if (handler != null) {
                handler.onRecordFail(RECORD_ERROR_RECORD_IS_ALREADY_WORKING);
            }
            return;
        }

        logMessage("TgStreamReader", "Start Record: ", false);

        // A file already opened by setRecordStreamFilePath is used as is; otherwise a default file
        // is created here.
        if (recordStream == null) {
            createRecordFile();
            if (recordStream == null) {
                if (handler != null) {
                    handler.onRecordFail(RECORD_ERROR_FILE_PATH_NOT_READY);
                }
                return;
            }
        }

        // From here ReadThread appends every chunk it reads after parsing it. ReadFileThread never
        // writes to the file.
        recording = true;
        setState(7);
    }

    /**
     * Stop Record the raw data
     */
    public void stopRecordRawData() {
        // Calling this without an active recording only logs; the handler gets no callback.
        if (recording == false) {
            logMessage("TgStreamReader", "stopRecordRawData error: recording has not stated yet", false);
            return;
        }
        logMessage("TgStreamReader", "Stop Record.", false);
        // The flag is cleared before closing because the read thread checks it before each write.
        // recordStream is then set to null, so the next startRecordRawData opens a fresh default
        // file unless setRecordStreamFilePath is called again.
        recording = false;
        setState(8);

        if (recordStream != null) {
            try {
                recordStream.flush();
                recordStream.close();
                recordStream = null;
            } catch (IOException e) {
                logMessage("TgStreamReader", "stopRecordRawData error: " + e.toString(), true);
                e.printStackTrace();
            }
        }
    }

    /***
     *
     * connect Bluetooth
     *
     */
    public void connect() {
        logMessage("TgStreamReader", "connect() called", false);
        // A reader with no parser chosen gets a DefaultParser built with the current handler.
        if (parser == null)
            parser = new DefaultParser(handler);
        // States 1 and 2 mean a link is being made or is ready, so a repeated call is ignored.
        if (state == 1 || state == 2) {
            logMessage("TgStreamReader", "connect(): current state is STATE_CONNECTING or STATE_CONNECTED just return", false);
            return;
        }
        // A running reader (3) is stopped and closed, then paused for one second before reopening.
        // Any other state except 0 is also stopped and closed, so the old threads and socket are
        // released before new ones are made.
        if (state == 3) {
            logMessage("TgStreamReader", "connect(): current state is STATE_WORKING, have to close it first", false);
            stop();
            close();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (state != 0) {
            stop();
            close();
        }
        setState(1);
        switch (connectionType) {

            // close() above sets inputStream to null, so on this branch only a call made in state
            // 0 reaches state 2; any other call reports 100.
            case 0:
                if (inputStream == null)
                    setState(100);
                else
                    setState(2);
                break;
            case 1:

                // The Bluetooth connect runs on its own thread, so connect() returns while the
                // state is still 1, and the thread sets 2, 100 or 101 later.
                if (connectByDevice) {
                    connectThread = new DeviceConnectThread();
                } else {

                    connectThread = new BondedConnectThread();
                }
                connectThread.start();

                break;

            case 2:
                // A null descriptor counts as failure and sets state 100.
                serialFileDescriptor = Native.SerialJNI_open(serialPortPath);
                if (serialFileDescriptor == null) {
                    setState(100);
                } else {
                    setState(2);
                    // Both streams wrap the one descriptor, so commands and data share the port.
                    inputStream = new FileInputStream(serialFileDescriptor);
                    outputStream = new FileOutputStream(serialFileDescriptor);
                }
                break;

            default:
                // No state change here, so the state stays at 1.
                logMessage("TgStreamReader", "Unsupport connection type!", false);
                break;
        }

    }

    /**
     * Frames are two 0xFF bytes, a fixed-length payload and one checksum byte. The framing state
     * lives in the fields, so a frame may span several parse calls.
     */
    private final class ChampionParser implements PacketParser {

        private TgStreamHandler handler;
        private byte[] buffer;
        private int state;
        private int packetLength = 0;

        private int receivedChecksum;
        private byte currentByte;
        private int checksum;
        private int bufferIndex;

        /**
         * Frames are 64 bytes long.
         */
        public ChampionParser(TgStreamHandler handler) {
            this.handler = handler;
            this.state = 1;
            packetLength = 64;
            buffer = new byte[packetLength];
        }

        /**
         * The frame length is fixed at 128 whatever buflength is; setParser chooses this
         * constructor only for bufferSize 2048.
         */
        public ChampionParser(TgStreamHandler handler, int buflength) {
            this.handler = handler;
            this.state = 1;
            packetLength = 128;
            buffer = new byte[packetLength];

        }

        @Override
        public int parse(byte[] data, int length) {
            // Returns -3 when length exceeds the array. Otherwise it returns the result of the
            // last frame completed in this call: 1 if valid, -2 on a bad checksum, and 0 if no
            // frame completed.
            if (length > data.length) {
                return -3;
            }
            int ret = 0;

            for (int i = 0; i < length; i++) {
                currentByte = data[i];
                switch (state) {
                    case 1:
                        // State 1 waits for the first 0xFF. State 2 needs a second 0xFF right
                        // after it, or the search starts over. There is no state 3, as this format
                        // has no length byte.
                        if ((currentByte & 0xff) == 0xFF) {
                            state = 2;
                        }
                        break;
                    case 2:
                        if ((currentByte & 0xff) == 0xFF) {
                            bufferIndex = 0;
                            checksum = 0;
                            state = 4;
                        } else {
                            state = 1;
                        }
                        break;
                    case 4:
                        // Exactly packetLength payload bytes are collected, whatever their values,
                        // including 0xFF.
                        buffer[bufferIndex++] = currentByte;
                        checksum += currentByte & 0xff;
                        if (bufferIndex >= packetLength) {
                            state = 5;
                        }
                        break;
                    case 5:
                        // The two 0xFF header bytes are added to the payload sum, and the checksum
                        // byte must bring the total to a multiple of 256. Example: a payload sum
                        // of 10 gives 10+255+255 = 520, 520 % 256 = 8, so the expected byte is
                        // 256-8 = 248, and 520+248 = 768 = 3*256.
                        receivedChecksum = currentByte & 0xff;
                        checksum += 0xFF;
                        checksum += 0xFF;
                        checksum = checksum % 256;

                        // A sum that is already a multiple of 256 expects 0, not 256, which a byte
                        // could not hold.
                        if (checksum == 0) {
                            checksum = 0;
                        } else {
                            checksum = 256 - checksum;
                        }
                        state = 1;


                        if (receivedChecksum == checksum) {
                            ret = 1;
                            // ChampionData copies the buffer, because the next frame overwrites
                            // it. The payload goes out under CODE_RAW with value 0.
                            ChampionData championData = new ChampionData(buffer, packetLength);
                            if (handler != null) {
                                handler.onDataReceived(MindDataType.CODE_RAW, 0, championData);
                            }

                        } else {
                            ret = -2;
                            if (handler != null) {
                                handler.onChecksumFail(buffer, packetLength, receivedChecksum);
                            }

                            logMessage("ChampionParser", "CheckSum ERROR!!!!!", true);
                        }
                        break;
                }
            }

            return ret;
        }
    }

    /**
     * setParser compares only the constants; the int given to each is not stored.
     */
    public enum ParserType{
        PARSER_TYPE_DEFAULT(0),
        PARSER_TYPE_CHAMPION(1),
        PARSER_TYPE_BMD200(2)
        ;
        private ParserType(int type){}
    }

    /**
     * ChampionParser在收到有效数据后，生成该对象，并放到onDataReceived中。
     * 有效性检查也在ChampionParser中实现。
     *
     */
    public class ChampionData implements Serializable{
        /**
         * Holds its own copy of one frame's payload. getData returns that array itself, so a
         * receiver that changes it changes this object.
         */
        private byte[] data;

        public ChampionData(byte[] buffer, int packetLength) {
            data = new byte[packetLength];
            System.arraycopy(buffer, 0, data, 0, packetLength);
        }

        public byte[] getData() {
            return data;
        }

    }

    /**
     * Frames are 0xAA 0xAA, a length byte, that many payload bytes, then a checksum. The payload
     * is a run of code/value rows, decoded into handler callbacks. The framing state persists
     * across parse calls.
     */
    private final class DefaultParser implements PacketParser {

        private TgStreamHandler handler;
        private int state;
        /**
         * 256 bytes holds any length byte, though only 4, 0x12 and 0x20 are accepted.
         */
        private byte[] buffer = new byte[256];
        private int packetLength;
        private int bufferIndex;
        private int checksum;

        private int receivedChecksum;
        private byte currentByte;

        public DefaultParser(TgStreamHandler handler) {
            this.handler = handler;
            this.state = 1;
        }

        @Override
        public int parse(byte[] data, int length) {
            // Return values are the same as in ChampionParser: -3, or 1, -2 or 0 for the last
            // frame completed in this call.
            if (length > data.length) {
                return -3;
            }
            int ret = 0;

            for (int i = 0; i < length; i++) {
                currentByte = data[i];
                switch (state) {
                    case 1:
                        if ((currentByte & 0xff) == 0xAA) {
                            state = 2;
                        }
                        break;
                    case 2:
                        if ((currentByte & 0xff) == 0xAA) {
                            state = 3;
                        } else {
                            state = 1;
                        }
                        break;
                    case 3:
                        // A length other than 4, 18 (0x12) or 32 (0x20) drops the frame at once.
                        // It reports onChecksumFail with the buffer as it stands, that length and
                        // checksum 0, and leaves ret unchanged.
                        packetLength = currentByte & 0xff;
                        bufferIndex = 0;
                        checksum = 0;
                        boolean isPayloadLength = (packetLength == 0x04 || packetLength == 0x20 || packetLength == 0x12);

                        if (isPayloadLength) {
                            state = 4;
                        } else {
                            state = 1;
                            if (handler != null) {
                                handler.onChecksumFail(buffer, packetLength, 0);
                            }
                        }
                        break;
                    case 4:
                        buffer[bufferIndex++] = currentByte;
                        // The checksum covers only the payload bytes, not the header or the length
                        // byte.
                        checksum += currentByte & 0xff;
                        if (bufferIndex >= packetLength) {
                            state = 5;
                        }
                        break;
                    case 5:
                        // A frame is valid when the checksum byte equals the inverted low byte of
                        // the payload sum. Example: payload 0x02 0x00 sums to 2, and ~2 & 0xFF =
                        // 0xFD.
                        receivedChecksum = currentByte & 0xff;
                        state = 1;

                        if (receivedChecksum == ((~checksum) & 0xff)) {
                            ret = 1;
                            // i2 walks the rows. Each case must move i2 past its value, or the
                            // next pass reads value bytes as a code.
                            for (int i2 = 0; i2 < packetLength; ) {
                                // skip 0x55 bytes before the code
                                while (i2 < packetLength && buffer[i2] == 0x55) {
                                    i2++;
                                }
                                if (i2 >= packetLength) {
                                    break;
                                }
                                byte code = buffer[i2++];
                                // Codes up to 0x7F carry one value byte. Higher codes carry a
                                // length byte first, except 0xBC and 0xBA.
                                int valueLength = 1;
                                boolean isMultibyteCodes = (code & 0xff) > 0x7f;

                                if (isMultibyteCodes) {
                                    // High codes (> 127) are followed by a "valueLength" byte, except 0xBC and 0xBA.
                                    if (code == (byte) 0xBC || code == (byte) 0xBA) {
                                        valueLength = 1;//This code value is always at 1 length in the high-code.
                                    } else {
                                        // A row cut off by the end of the payload ends decoding of
                                        // this frame; rows already decoded have already gone to
                                        // the handler.
                                        if (i2 >= packetLength) {
                                            break;
                                        }
                                        valueLength = buffer[i2++] & 0xff;
                                    }
                                }
                                if (i2 + valueLength > packetLength) {
                                    break;
                                }
                                switch (code & 0xff) {
                                    case MindDataType.CODE_RAW:
                                        /****************************Raw data**************************/
                                        if (valueLength == 2) {
                                            // The value is a big-endian 16-bit signed number: 0xFF
                                            // 0xFE gives 65534, minus 65536 = -2, and 0x01 0x00
                                            // gives 256. Raw rows of any other length are skipped
                                            // without a callback.
                                            int rawData = ((buffer[i2] & 0xff) << 8) | (buffer[i2 + 1] & 0xff);
                                            if (rawData >= 32768) {
                                                rawData = rawData - 65536;
                                            }

                                            if (handler != null) {
                                                handler.onDataReceived(MindDataType.CODE_RAW, rawData, null);
                                            }
                                        }
                                        i2 += valueLength;

                                        break;
                                    case MindDataType.CODE_POOR_SIGNAL://poor_signal
                                        // Sent to the handler as an unsigned value from 0 to 255.
                                        byte poorSignal = buffer[i2];
                                        i2 += valueLength;

                                        if (handler != null) {
                                            handler.onDataReceived(MindDataType.CODE_POOR_SIGNAL, poorSignal & 0xff, null);
                                        }

                                        break;
                                    // Code 3 goes to the handler under the same number.
                                    case 0x03://HeartRate
                                        int heartRate = buffer[i2] & 0xff;
                                        i2 += valueLength;

                                        if (handler != null) {
                                            handler.onDataReceived(3, heartRate, null);
                                        }
                                        break;

                                    case MindDataType.CODE_ATTENTION://Attention
                                        int att = buffer[i2] & 0xff;
                                        i2 += valueLength;

                                        if (handler != null) {
                                            handler.onDataReceived(MindDataType.CODE_ATTENTION, att, null);
                                        }
                                        break;

                                    case MindDataType.CODE_MEDITATION://Meditation
                                        int med = buffer[i2] & 0xff;
                                        i2 += valueLength;

                                        if (handler != null) {
                                            handler.onDataReceived(MindDataType.CODE_MEDITATION, med, null);
                                        }
                                        break;

                                    case MindDataType.CODE_EEGPOWER://ASIC_EEG_POWER

                                        // EEGPower reads valueLength bytes starting at i2. Only
                                        // objects that pass isValidate reach the handler, with
                                        // value 0.
                                        EEGPower eegPower = new EEGPower(buffer, i2, valueLength);

                                        if (eegPower.isValidate()) {
                                            if (handler != null) {
                                                handler.onDataReceived(MindDataType.CODE_EEGPOWER, 0, eegPower);
                                            }
                                        } else {
                                            Log.e("Parser", "EEGPower object is invalidate, start is: " + i2 + " length is: " + valueLength);
                                        }
                                        i2 += valueLength;
                                        break;
                                    case MindDataType.CODE_DEBUG_ONE:
                                        // the value is only skipped when its length is 5
                                        if (valueLength == 5) {
                                            i2 += valueLength;
                                        }
                                        break;
                                    case 0x0BC:
                                        /*
                                         * code 0x0BC(188) is the Filter Type: 1-50HZ, 2-60HZ, 3-Check the current Filter Type
                                         */
                                        int type = (buffer[i2] & 0xff);
                                        i2 += valueLength;

                                        Log.d("Parser", " find PARSER_CODE_FILTER_TYPE: " + type);

                                        if (handler != null) {
                                            handler.onDataReceived(134, type, null);
                                        }
                                        break;
                                    case MindDataType.CODE_DEBUG_TWO:
                                        // the value is only skipped when its length is 3
                                        if (valueLength == 3) {
                                            i2 += valueLength;
                                        }
                                        break;

                                    default:
                                        // Unknown codes are skipped by their length, so later rows
                                        // still decode.
                                        i2 += valueLength;
                                }
                            }
                        } else {
                            // A bad checksum decodes nothing from the frame; the handler gets the
                            // raw payload and the received byte.
                            ret = -2;
                            if (handler != null) {
                                handler.onChecksumFail(buffer, packetLength, receivedChecksum);
                            }
                            logMessage("Parser", "CheckSum ERROR!!!!!", false);
                        }

                        break;
                    default:
                        break;
                }
            }
            return ret;
        }

    }

    /***
     *
     * close the Bluetooth socket
     *
     */
    private void closeSocket() {
        // Close errors are printed and ignored, and the field is set to null in either case.
        // isBTConnected reports the null field as disconnected.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e1) {

                e1.printStackTrace();
            }
            socket = null;
        }
    }



    /**
     * Synchronized because the connect and read threads call it alongside caller threads. Values
     * above 101 or below 0 are stored as 101.
     */
    private synchronized void setState(int stateIndex) {// set the state of the
        // object
        if (stateIndex > 101 || stateIndex < 0)
            state = 101;
        else
            state = stateIndex;

        if (handler != null)
            this.handler.onStatesChanged(stateIndex);
    }

    public void start() {

        // Only a connected (2) or stopped (4) reader may start. With Bluetooth, calling start()
        // right after connect() can land here because the connect thread has not finished;
        // connectAndStart avoids this.
        if (!(state == 2 || state == 4)) {
            logMessage("TgStreamReader", "start() called error: current state is not STATE_CONNECTED or STATE_STOPED", true);
            return;
        }

        // ReadThread polls available() and reads whatever has arrived, while ReadFileThread reads
        // fixed blocks until the stream runs dry.
        if (connectionType == 1 || connectionType == 2) {
            readThread = new ReadThread();
        } else if(connectionType == 0){
            readThread = new ReadFileThread();
        }

        readThread.setPriority(Thread.MAX_PRIORITY);//设置线程优先等级
        readThread.start();
    }

    public void connectAndStart() {
        // The Bluetooth connect finishes later on its own thread, so the start is left to that
        // thread through startAfterConnect. Files and serial ports connect synchronously, so
        // start() follows at once, and it refuses if connect() left state 100.
        if(connectionType == 1){
            startAfterConnect = true;
            this.connect();
        }else if(connectionType == 0 || connectionType == 2){
            this.connect();
            this.start();
        }
    }

    /**
     * @param command
     */
    public void sendCommandtoDevice(byte[] command) {
        // Writes the bytes as given, on the caller's thread. Errors are logged, not thrown, so
        // callers get no sign of failure.
        try {
            if (outputStream != null) {
                outputStream.write(command);
            } else {
                logMessage("TgStreamReader", "sendCommandtoDevice failed, outputStream is null", false);
            }
        } catch (Exception ex) {
            logMessage("TgStreamReader", "sendCommandtoDevice Error: " + ex.toString(), true);
        }
    }

    /**
     * Time without data after which the read thread reports a time out. <br>
     * default: 5s if you do not use this method to set the time
     *
     * @param second waiting time in seconds
     */
    public void setGetDataTimeOutTime(int second) {
        // Multiplying by 1000L keeps the product a long, so 10 gives 10000 ms. ReadThread reads
        // the field on each poll, so a change also applies to a running thread.
        this.dataTimeoutMs = second * 1000L;
    }

    /**
     * Size of each block read from the file
     *
     * @param size default value if you do not set is 8
     */
    public void setReadFileBlockSize(int size) {
        // ReadFileThread sizes its buffer from this when it starts, so set it before start().
        this.readBlockSize = size;
    }

    /**
     * Delays after each read file
     *
     * @param MS MS delays after read file
     */
    public void setReadFileDelay(int MS) {
        // Applied after each block. With the defaults, 8 bytes every 2 ms is at most 4000 bytes
        // per second, less the time spent reading and parsing.
        this.readDelayMs = MS;
    }

    /***
     *
     * stop the Thread which read from datastream
     *
     */
    public void stop() {

        // The field is set to null at once, so startRecordRawData refuses to record from here on.
        if (readThread != null) {
            readThread.cancel();
            readThread = null;
        }
        if (recording) {
            stopRecordRawData();
        }

        // State 4 lets start() run again on the same link without reconnecting.
        setState(4);
    }

    /***
     *
     * close the Bluetooth
     *
     */
    public void close() {

        // A reader that is already stopped skips a second stop(), which would set state 4 and
        // notify the handler again.
        if (state != 4) {
            stop();
        }

        // Serial ports are closed through Native.SerialJNI_close, with no path. Streams passed to
        // the constructor are only dropped, not closed.
        if (connectionType == 1) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
            closeSocket();
        } else if (connectionType == 2) {
            Native.SerialJNI_close();
        }
        inputStream = null;
        outputStream = null;
        // From state 5, a new connect() first calls stop() and close() again before reopening.
        setState(5);

    }

    /**
     * If select bluetooth, The method isBTConnected returns true if the Device is connected. Likewise it will return
     * false if Device is disconnected.
     *
     * @return true if connected
     */
    public boolean isBTConnected() {
        // Reports only whether a socket object exists. The connect threads assign it before
        // socket.connect() returns, so this can be true while the state is still 1.
        if (socket != null)
            return true;

        return false;
    }

    public BluetoothDevice getConnectedBluetoothDevice() {
        if (isBTConnected())
            return this.device;
        else
            return null;
    }

    /***
     *
     * a Thread for BluetoothConnect
     *
     */

    private final class DeviceConnectThread extends ControlledThread {

        /**
         * a Thread for BluetoothConnect to the given device
         */
        public DeviceConnectThread() {

        }

        @Override
        public final void run() {
            // resetCancelled and bindWorker run first so that a reused object starts uncancelled.
            this.resetCancelled(false);
            this.bindWorker();
            try {
                // Uses the device field as it is when the thread runs, so changeBluetoothDevice
                // before connect() selects the target. socket.connect() blocks this thread until
                // it succeeds or throws.
                socket = device.createRfcommSocketToServiceRecord(sppUuid);
                logMessage("TgStreamReader", "will connect device: " + device.getName() + ", " + device.getAddress(), false);
                socket.connect();

            } catch (Exception e2) {
                closeSocket();
                // On failure the deferred start is dropped, so a later connectAndStart must set it
                // again.
                setState(100);
                if (startAfterConnect) {
                    startAfterConnect = false;
                }
                logMessage("TgStreamReader", "Connect to Device failed:" + e2.toString(), false);
                return;
            }

            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                setState(2);
                // A start deferred by connectAndStart runs here, on this connect thread, once the
                // state is 2.
                if (startAfterConnect) {
                    startAfterConnect = false;
                    TgStreamReader.this.start();
                }
            } catch (Exception e) {
                setState(100);
                if (startAfterConnect) {
                    startAfterConnect = false;
                }
                closeSocket();
                logMessage("TgStreamReader", "get input stream: " + e.toString(), true);

            }
            // If the thread was cancelled meanwhile, the socket it opened is closed again.
            if (this.isCancelled()) {
                closeSocket();
            }

        }
    }


    private final class BondedConnectThread extends ControlledThread {
        private Set bondedDevices;

        public BondedConnectThread() {
            // The paired set is read on the caller's thread, when connect() builds this object.
            bondedDevices = bluetoothAdapter.getBondedDevices();
        }

        @Override
        public final void run() {

            // An empty set ends with state 101 before any socket is made.
            if (bondedDevices.isEmpty()) {
                logMessage("TgStreamReader", "There is no bonded device!", true);
                setState(101);
                return;
            } else {
                // Try the paired devices one by one until a socket connects.
                BluetoothDevice dev = null;

                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }

                this.resetCancelled(false);
                this.bindWorker();

                // Tries the paired devices in the set's iteration order. The first whose socket
                // both builds and connects wins, and the loop stops there.
                for (Iterator iterator = this.bondedDevices.iterator(); iterator.hasNext(); ) {
                    BluetoothDevice bondedDev = (BluetoothDevice) iterator.next();
                    try {
                        socket = bondedDev.createRfcommSocketToServiceRecord(sppUuid);
                        dev = bondedDev;
                        logMessage("TgStreamReader", "build socket: " + socket.toString(), false);
                    } catch (Exception ioe) {
                        logMessage("TgStreamReader", "build socket: " + ioe.toString(), false);
                        continue;
                    }

                    // connect to socket
                    logMessage("TgStreamReader", "before socket connect ", false);
                    try {
                        socket.connect();
                        logMessage("TgStreamReader", "connected device: " + dev.getName() + ", " + dev.getAddress(),
                                false);
                    } catch (Exception ioe) {
                        logMessage("TgStreamReader", "socket connect error: " + ioe.toString(), false);
                        closeSocket();
                        continue;
                    }

                    break;
                }
                // get input stream

                try {
                    // If no device connected, closeSocket left socket null, so this step throws
                    // into the catch below and the state becomes 100.
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();

                    // Records the device that actually connected, for getConnectedBluetoothDevice.
                    device = dev;

                    setState(2);
                    if (startAfterConnect) {
                        startAfterConnect = false;
                        TgStreamReader.this.start();
                    }
                } catch (Exception ioe) {
                    setState(100);
                    if (startAfterConnect) {
                        startAfterConnect = false;
                    }
                    closeSocket();
                    logMessage("TgStreamReader", "get input stream: " + ioe.toString(), true);

                }

                if (this.isCancelled()) {
                    closeSocket();
                }

            }
        }
    }

    private final class ReadThread extends ControlledThread {
        private boolean reading = false;
        private long lastDataTime = 0;
        private long currentTime = 0;

        public ReadThread() {
        }

        @Override
        public final void run() {
            this.resetCancelled(false);
            this.bindWorker();

            // State 3 is set here, on the new thread, so it follows start()'s return.
            setState(3);
            logMessage("TgStreamReader", "ReadThread: " + Thread.currentThread().getName(), false);

            reading = false;
            //Receive data
            while (this.isCancelled() == false) {//isCancelled如果当前并发线程已经被取消，则返回真

                try {
                    int readLength = 0;

                    //循环等待，直到有数据可读。
                    while (this.isCancelled() == false) {

                        // lastDataTime is reset at the start of each wait, so the timeout measures
                        // the gap since the last chunk, not the total run time.
                        if (reading == false) {
                            reading = true;
                            lastDataTime = System.currentTimeMillis();
                        }

                        // The amount available decides the chunk size, so one chunk may hold part
                        // of a packet or several packets.
                        readLength = inputStream.available();
                        if (readLength != 0)
                            break;

                        currentTime = System.currentTimeMillis();
                        // if current time minus the last time is much more than the dataTimeout time, means the device
                        // must be in STATE_DISCONNECTED yet
                        if (currentTime - lastDataTime > dataTimeoutMs) {

                            // With the default 5000 ms, five seconds without bytes ends the thread
                            // with state 9. The socket stays open until close() or a new
                            // connect().
                            setState(9);
                            return;// while loop
                        }

                        try {
                            // sleep(0) adds no real delay, so the loop polls almost continuously
                            // while it waits.
                            Thread.sleep(0);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }
                    }// inner while loop
                    reading = false;

                    // A new array of exactly the size available() reported, so the parser and the
                    // recorder get just this chunk.
                    byte[] readBytes = new byte[readLength];

                    inputStream.read(readBytes, 0, readLength);

                    // Parsing runs before recording and on this thread, so handler data callbacks
                    // arrive on the read thread.
                    parser.parse(readBytes, readLength);

                    if (recording == true && recordStream != null) {
                        recordStream.write(readBytes);
                    }

                } catch (Exception e) {
                    // An exception ends only the current pass; once it has kept on past dataTimeoutMs,
                    // as when available() throws after the link drops, the thread reports 9 and ends.
                    logMessage("TgStreamReader", "Read thread Ex: " + e.toString(), true);
                    if (System.currentTimeMillis() - lastDataTime > dataTimeoutMs) {
                        setState(9);
                        return;
                    }
                }
            }//第一个while

            Log.d("TgStreamReader", "ReadThread end");

        }
    }

    private final class ReadFileThread extends ControlledThread {
        public ReadFileThread() {
        }

        @Override
        public final void run() {
            this.resetCancelled(false);
            this.bindWorker();

            setState(3);

            int readLength = 0;
            // Allocated once, when the thread starts, and reused for every block.
            byte[] readBytes = new byte[readBlockSize];
            logMessage("TgStreamReader", "ReadFileThread: " + Thread.currentThread().getName(), false);

            while (this.isCancelled() == false) {

                try {

                    readLength = inputStream.available();
                    // Reads at most one block per pass. For example, 20 available bytes with a
                    // block of 8 come out as 8, 8 and 4 over three passes.
                    if (readLength > readBlockSize) {
                        readLength = readBlockSize;
                    } else if (readLength == 0)// Read the end
                    {
                        // An available() of 0 counts as the end of the stream: state 6 is set and
                        // the thread ends.
                        setState(6);
                        return;
                    }

                    inputStream.read(readBytes, 0, readLength);
                    parser.parse(readBytes, readLength);

                    Thread.sleep(readDelayMs);

                } catch (Exception e) {
                    // Errors are logged and the loop carries on with the next block.
                    logMessage("TgStreamReader", e.toString(), true);
                }

            }
        }
    }

    private void logMessage(String TAG, String message, boolean cannotIgnoreLog) {
        // Messages with cannotIgnoreLog always go to Log.e; the rest go to Log.d, and only after
        // startLog().
        if (cannotIgnoreLog) {
            Log.e(TAG, message);
        } else {
            if (logEnabled)
                Log.d(TAG, message);
        }
    }

    /**
     * Kills running logcat processes listed by ps and starts logcat writing to a file
     * in EXTERNAL_DIR/obrozo/Console_log/
     */
    public static void redirectConsoleLogToDocumentFolder() {
        Log.d("TgStreamReader", "redirectConsoleLogToDocumentFolder called ");
        // Only one logcat capture runs per process. A second call returns while the first runs,
        // until stopConsoleLog or the shutdown hook clears the field.
        if (logcatProcess != null) {
            return;
        }
        Process processTemp = null;
        try {
            processTemp = Runtime.getRuntime().exec("ps | grep logcat");
            InputStreamReader isr = new InputStreamReader(processTemp.getInputStream());
            BufferedReader br = new BufferedReader(isr);

            // The first line is read and logged separately as a header; the loop handles the rest.
            String currentLine = br.readLine();
            Log.d("TgStreamReader", "First line: " + currentLine);
            while ((currentLine = br.readLine()) != null) {
                Log.d("TgStreamReader", "found one: " + currentLine);
                // Each row is split on whitespace. When the ninth field is logcat and the third
                // field is 1, the process whose id is in the second field is killed. A row with
                // fewer fields throws and ends the scan in the catch below.
                String[] tStr = currentLine.split("\\s+");

                if ("logcat".equals(tStr[8]) && Integer.parseInt(tStr[2]) == 1) {
                    int pid = Integer.parseInt(tStr[1]);
                    android.os.Process.killProcess(pid);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (processTemp != null)
                processTemp.destroy();
        }

        // Without mounted external storage no capture starts, and logcatProcess stays null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.i("TgStreamReader", "Write file in external storage");
            File fileRoot = new File(Environment.getExternalStorageDirectory() + "/obrozo/Console_log/");// 保存的地址

            if (!fileRoot.exists()) {
                fileRoot.mkdirs();
            }

            // The file name is the current time in the pattern yyyyMMdd_HH_mm_ss, followed by
            // .txt.
            String date = new SimpleDateFormat("yyyyMMdd_HH_mm_ss").format(new Date());
            String logcatName = date + ".txt";
            File logFile = new File(fileRoot, logcatName);
            try {

                // logcat -c clears the log buffer only when the file is new. Its Process is then
                // replaced by the capture process and not kept.
                if (!logFile.exists()) {
                    logcatProcess = Runtime.getRuntime().exec("logcat -c");// 首先清空
                }
                // -v time adds a timestamp to each line, and -f writes to the file instead of
                // standard output.
                logcatProcess = Runtime.getRuntime().exec("logcat -v time -f " + logFile.getAbsolutePath());

                // Ends the capture when the runtime shuts down, in case stopConsoleLog is never
                // called.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public final void run() {

                        if (logcatProcess != null) {
                            logcatProcess.destroy();
                            logcatProcess = null;
                        }

                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else {
            Log.e("TgStreamReader", "can't find sdcard, redirectConsoleLogToDocumentFolder failed");
        }

    }

    /**
     * call this method when destroy TGStreamReader
     */
    public static void stopConsoleLog() {
        // After this, redirectConsoleLogToDocumentFolder can start a new capture.
        if (logcatProcess != null) {
            logcatProcess.destroy();
            logcatProcess = null;
        }
    }

    /*
    MWM15 Filter Type Control :
    Sends the command that sets the 50Hz or 60Hz filter.
    Parameter:MindDataType.FilterType
     */
    public void MWM15_setFilterType(MindDataType.FilterType value) {
        // Any other value sends nothing.
        if (value == MindDataType.FilterType.FILTER_50HZ) {
            logMessage("TgStreamReader", "MWM15_SetFilter50HZ: send command", false);
            sendCommandtoDevice(filter50HzCommand);
        } else if (value == MindDataType.FilterType.FILTER_60HZ) {
            logMessage("TgStreamReader", "MWM15_SetFilter60HZ: send command", false);
            sendCommandtoDevice(filter60HzCommand);
        }
    }

    /* For MWM15, sends the command that reads the current filter type; the parser reports the answer with code 134 */
    public void MWM15_getFilterType(){
        logMessage("TgStreamReader", "MWM15_ReadFilterHZ: send command", false);
        sendCommandtoDevice(readFilterCommand);
    }

    /*For BMD200 only*/
    public void BMD200_set8PacketMode(int channel,int channelMode){
        // Sends only when setParser chose PARSER_TYPE_BMD200, the only choice that installs a
        // StreamParser.
        if(!(parser instanceof StreamParser)){
            Log.e("TgStreamReader","BMD200_set8PacketMode error: parser is not for BMD200");
            return ;
        }
        // The byte casts truncate channel and channelMode to their low 8 bits, so 300 becomes 44.
        // The other bytes of the frame are fixed.
        byte[] cm = new byte[10];
        cm[0] = (byte)0xAA;
        cm[1] = (byte)0xAA;
        cm[2] = 0x04;
        cm[3] = (byte)channel;
        cm[4] = 0x32;
        cm[5] = (byte)0xF9;
        cm[6] = (byte)0xE0;
        cm[7] = (byte)channelMode;
        cm[8] = 0x22;
        cm[9] = (byte)0xC9;
        sendCommandtoDevice(cm);
    }
    /**
     * Builds the same frame as BMD200_set8PacketMode except byte 8, with the same StreamParser
     * check.
     */
    public void BMD200_set1PacketMode(int channel,int channelMode){
        if(!(parser instanceof StreamParser)){
            Log.e("TgStreamReader","BMD200_set1PacketMode error: parser is not for BMD200");
            return ;
        }
        byte[] cm = new byte[10];
        cm[0] = (byte)0xAA;
        cm[1] = (byte)0xAA;
        cm[2] = 0x04;
        cm[3] = (byte)channel;
        cm[4] = 0x32;
        cm[5] = (byte)0xF9;
        cm[6] = (byte)0xE0;
        cm[7] = (byte)channelMode;
        cm[8] = 0x62;
        cm[9] = (byte)0xC9;
        sendCommandtoDevice(cm);
    }

}
