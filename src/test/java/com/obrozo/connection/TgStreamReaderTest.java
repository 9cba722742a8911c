/*
 * Drives TgStreamReader end to end under Robolectric from three sources: an in-memory stream, a
 * Bluetooth device whose shadow socket the test feeds through headset, and a file standing in for
 * a serial port. Each test hands the reader a Recorder, starts it, and waits on a state or a count
 * of data callbacks. It then checks the state sequence, the code:value pairs, objects, failures or
 * the bytes written to the socket. The awaited states follow the sequences asserted here: 3 once
 * reading, 6 after a stream's end, 9 when data stops within the timeout, and 100 on a failed
 * connect.
 */
package com.obrozo.connection;

import static com.obrozo.connection.Recorder.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;

import com.obrozo.connection.DataType.BMD200DataType;
import com.obrozo.connection.DataType.MindDataType;
import com.obrozo.connection.TgStreamReader.ParserType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TgStreamReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    /** The socket that every RFCOMM connect of a test gets. */
    private BluetoothSocket socket;
    private OutputStream headset;

    @Before
    public void setUp() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Bytes written here come out of the socket's input stream, so a test writes to headset to
        // act as the headset sending packets.
        headset = shadowOf(socket).getInputStreamFeeder();
    }

    /** Plays bytes through a stream reader with the given parser (null: the default) to its end. */
    private static Recorder play(ParserType type, int bufferSize, byte[]... chunks) throws Exception {
        // All chunks go into one stream, so the borders between chunks mean nothing to the parser;
        // bufferSize only takes effect when a parser is chosen.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] c : chunks) {
            all.write(c);
        }
        Recorder rec = new Recorder();
        TgStreamReader reader = new TgStreamReader(new ByteArrayInputStream(all.toByteArray()), rec);
        if (type != null) {
            reader.setParser(type, bufferSize);
        }
        reader.connectAndStart();
        // 6 is the state the reader reaches after the stream's last byte, so every callback has
        // been recorded when play returns.
        rec.awaitState(6);
        return rec;
    }

    /** A reader on the chosen device, connected and reading. */
    private TgStreamReader connected(Recorder rec) {
        TgStreamReader reader = new TgStreamReader(device, rec);
        reader.connectAndStart();
        rec.awaitState(3);
        return reader;
    }

    private static byte[] champion(int size) {
        // Two 0xFF bytes come first, then size data bytes from index 2, then the checksum at index
        // size + 2.
        byte[] p = new byte[size + 3];
        p[0] = p[1] = (byte) 0xFF;
        int sum = 0xFF + 0xFF;
        for (int i = 0; i < size; i++) {
            p[2 + i] = (byte) (i * 7);
            sum += p[2 + i] & 0xFF;
        }
        // Header and data plus the checksum sum to a multiple of 256. For champion(1) the sum is
        // 0xFF + 0xFF + 0 = 510, and 510 % 256 = 254, so the checksum is 2; the outer % 256 turns
        // 256 into 0.
        p[size + 2] = (byte) ((256 - sum % 256) % 256);
        return p;
    }

    @Test
    public void playsBackARecording() throws Exception {
        int[] eeg = new int[32];
        eeg[0] = 0x02; eeg[1] = 26; eeg[2] = 0x83; eeg[3] = 24;
        for (int i = 0; i < 24; i++) {
            eeg[4 + i] = i + 1;
        }
        eeg[28] = 0x04; eeg[29] = 40; eeg[30] = 0x05; eeg[31] = 60;
        // Read in 8-byte blocks, so the 36-byte packet is split across reads.
        Recorder rec = play(null, 0, packet(0x80, 0x02, 0xFF, 0xFE), packet(eeg));

        assertEquals(Arrays.asList(1, 2, 3, 6), rec.states);
        // 0xFFFE reads as -2, so the two raw bytes form a signed big-endian value; the 24-byte
        // 0x83 row gives an EEGPower with value 0.
        assertEquals(Arrays.asList("128:-2", "2:26", "131:0", "4:40", "5:60"), rec.values());
        EEGPower power = (EEGPower) rec.objects(131).get(0);
        // Each band takes three bytes big-endian in order, so delta is bytes 1, 2, 3 and
        // middleGamma, the eighth group, is bytes 22, 23, 24.
        assertEquals(0x010203, power.delta);
        assertEquals(0x040506, power.theta);
        assertEquals(0x161718, power.middleGamma);
    }

    @Test
    public void parsesChampionPackets() throws Exception {
        byte[] small = champion(64), large = champion(128);
        Recorder rec = play(ParserType.PARSER_TYPE_CHAMPION, 1024, small);
        assertEquals(List.of("128:0"), rec.values());
        // The object holds only the 64 data bytes, without the two 0xFF bytes and the checksum.
        assertArrayEquals(Arrays.copyOfRange(small, 2, 66), ((TgStreamReader.ChampionData) rec.objects(128).get(0)).getData());

        rec = play(ParserType.PARSER_TYPE_CHAMPION, 2048, large);
        assertEquals(List.of("128:0"), rec.values());
        assertArrayEquals(Arrays.copyOfRange(large, 2, 130), ((TgStreamReader.ChampionData) rec.objects(128).get(0)).getData());
    }

    @Test
    public void parsesBmd200Packets() throws Exception {
        Recorder rec = play(ParserType.PARSER_TYPE_BMD200, 0,
                packet(0x84, 0x07, 7, 6, 5, 4, 2, 1, 0, 0x08, 3, 0x85, 0x03, 0x12, 0x34, 0x56),
                packet(0x80, 0x02, 0xFF, 0xFE),
                packet(0x8b, 0x10, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 1, 0),
                packet(0x89, 0x03, 0x32, 0x05, 0x80),
                packet(0x02, 0x00, 0x03, 0x48, 0x88, 0x02, 0x03, 0x20),
                packet(0x02, 0x19, 0x89, 0x03, 0x40, 0x02, 0x40, 0x03, 0x50, 0x88, 0x02, 0xFF, 0xFF));

        // The 0x84, 0x08 and 0x85 rows of one packet give a single 123 callback. The 0x8b row
        // gives eight 16-bit raw values, the last pair 1, 0 being 256. Each 0x89 row splits into
        // 120, 121 and 124. Each 0x88 row gives a signed 16-bit 122 value, so 0xFFFF is -1.
        assertEquals(Arrays.asList("123:0", "128:-2",
                "128:1", "128:2", "128:3", "128:4", "128:5", "128:6", "128:7", "128:256",
                "120:50", "121:0", "124:1",
                "2:0", "3:72", "122:800",
                "2:25", "120:64", "121:0", "3:80", "122:-1"), rec.values());
        BMD200DataType.ResetData reset = (BMD200DataType.ResetData) rec.objects(123).get(0);
        // The seven 0x84 bytes fill conOut7 to conOut4 and conOut2 to conOut0, the 0x08 byte fills
        // conOut3, and the three 0x85 bytes fill CID2 to CID0.
        assertEquals(List.of(7, 6, 5, 4, 3, 2, 1, 0, 0x12, 0x34, 0x56), List.of(reset.conOut7, reset.conOut6,
                reset.conOut5, reset.conOut4, reset.conOut3, reset.conOut2, reset.conOut1, reset.conOut0,
                reset.CID2, reset.CID1, reset.CID0));
        // Each 121 object is a whole byte plus the next byte over 256: 0x05, 0x80 is 5.5 and 0x02,
        // 0x40 is 2.25.
        assertEquals(List.of(5.5f, 2.25f), rec.objects(121));
    }

    @Test
    public void readsFromAPairedHeadsetUntilTheDataStops() throws Exception {
        shadowOf(adapter).setBondedDevices(Set.of(device));
        Recorder rec = new Recorder();
        TgStreamReader reader = new TgStreamReader(adapter, rec);
        // A short timeout makes the reader report 9 soon after the headset stops sending.
        reader.setGetDataTimeOutTime(1);
        reader.connectAndStart();
        rec.awaitState(3);
        headset.write(packet(0x80, 0x02, 0x01, 0x00));
        rec.awaitData(1);
        assertEquals(List.of("128:256"), rec.values());
        assertSame(device, reader.getConnectedBluetoothDevice());

        rec.awaitState(9);
        assertEquals(Arrays.asList(1, 2, 3, 9), rec.states);

        // A dropped link: available() throws on every pass, and the timeout still ends the thread.
        ReflectionHelpers.setField(shadowOf(socket), "inputStream", new InputStream() {
            @Override
            public int read() {
                return -1;
            }

            @Override
            public int available() throws IOException {
                throw new IOException("link lost");
            }
        });
        // The new reader connects to the same socket, which now hands out the stream whose
        // available() throws.
        rec = new Recorder();
        reader = new TgStreamReader(adapter, rec);
        reader.setGetDataTimeOutTime(1);
        reader.connectAndStart();
        rec.awaitState(9);
        assertEquals(Arrays.asList(1, 2, 3, 9), rec.states);
    }

    @Test
    public void bluetoothConnectFailures() throws Exception {
        Recorder rec = new Recorder();
        new TgStreamReader(adapter, rec).connectAndStart();
        // With no bonded devices, the reader reports 101.
        rec.awaitState(101);

        shadowOf(adapter).setBondedDevices(Set.of(device));
        // Every connect in this test gets this socket, so closing it makes the next connects fail
        // with 100 and no state in between.
        socket.close();
        rec = new Recorder();
        new TgStreamReader(adapter, rec).connectAndStart();
        rec.awaitState(100);
        assertEquals(Arrays.asList(1, 100), rec.states);

        rec = new Recorder();
        TgStreamReader reader = new TgStreamReader(device, rec);
        reader.connectAndStart();
        rec.awaitState(100);
        assertEquals(Arrays.asList(1, 100), rec.states);
        assertFalse(reader.isBTConnected());
    }

    @Test
    public void readsFromTheChosenDevice() throws Exception {
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        Recorder rec = new Recorder();
        TgStreamReader reader = new TgStreamReader(other, rec);
        // The device set here replaces the one given to the constructor before connecting, as
        // getConnectedBluetoothDevice shows.
        reader.changeBluetoothDevice(device);
        assertFalse(reader.isBTConnected());
        reader.connectAndStart();
        rec.awaitState(3);
        assertTrue(reader.isBTConnected());
        assertSame(device, reader.getConnectedBluetoothDevice());
        headset.write(packet(0x04, 70, 0x05, 30));
        rec.awaitData(2);
        assertEquals(List.of("4:70", "5:30"), rec.values());

        reader.close();
        assertFalse(reader.isBTConnected());
        assertNull(reader.getConnectedBluetoothDevice());
        assertFalse(socket.isConnected());
    }

    @Test
    public void readsASerialPort() throws Exception {
        // A plain temporary file stands in for the port, since the open only needs a path that it
        // can read and write.
        File port = tmp.newFile("ttyS0");
        Files.write(port.toPath(), packet(0x80, 0x02, 0x00, 0x10));
        Recorder rec = new Recorder();
        TgStreamReader reader = new TgStreamReader(port.getPath(), rec);
        reader.connectAndStart();
        rec.awaitData(1);
        assertEquals(List.of("128:16"), rec.values());
        assertTrue(isOpen(port));
        reader.close();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), rec.states);
        assertFalse(isOpen(port));

        rec = new Recorder();
        new TgStreamReader(new File(tmp.getRoot(), "missing").getPath(), rec).connectAndStart();
        // Checked with no wait: the failed open reports 1 and 100 before connectAndStart returns.
        assertEquals(Arrays.asList(1, 100), rec.states);
    }

    /** Whether this process holds file open, as Linux lists it. */
    private static boolean isOpen(File file) throws Exception {
        // Each entry in /proc/self/fd is a link to what that descriptor holds; comparing real
        // paths keeps a symlinked temporary folder from giving a false miss.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toRealPath())) {
                    return true;
                }
            } catch (java.io.IOException gone) {
                // a descriptor closed while listing
            }
        }
        return false;
    }

    @Test
    public void recordsTheRawBytes() throws Exception {
        Recorder rec = new Recorder();
        TgStreamReader reader = new TgStreamReader(device, rec);
        // Before any connect there is no read thread, so recording fails at once with this flag.
        reader.startRecordRawData();
        assertEquals(List.of(TgStreamReader.RECORD_ERROR_READ_THREAD_NOT_WORKING), rec.recordFails);

        reader.setGetDataTimeOutTime(1);
        reader.connectAndStart();
        rec.awaitState(3);
        File dir = tmp.newFolder();
        reader.setRecordStreamFilePath(dir.getPath());
        reader.startRecordRawData();
        // A second start while recording runs gives the already-working flag, and only one file is
        // found below.
        reader.startRecordRawData();
        assertEquals(List.of(TgStreamReader.RECORD_ERROR_READ_THREAD_NOT_WORKING,
                TgStreamReader.RECORD_ERROR_RECORD_IS_ALREADY_WORKING), rec.recordFails);
        byte[] sent = packet(0x02, 0x00, 0x04, 0x32);
        headset.write(sent);
        // The read thread ends on the timeout, so all that it read has been written.
        rec.awaitState(9);
        reader.stopRecordRawData();
        // 7 comes when recording starts, 9 on the timeout, and 8 after stopRecordRawData.
        assertEquals(Arrays.asList(1, 2, 3, 7, 9, 8), rec.states);

        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        // The name is four digits and five two-digit groups joined by dashes, followed by
        // -RawPackageRecording.txt.
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{4}(-\\d\\d){5}-RawPackageRecording\\.txt"));
        // The file holds exactly the bytes read from the headset, unparsed.
        assertArrayEquals(sent, Files.readAllBytes(files[0].toPath()));

        // A null path opens a file in the default folder and closes the one opened before.
        dir = tmp.newFolder();
        reader.setRecordStreamFilePath(dir.getPath());
        reader.setRecordStreamFilePath(null);
        assertFalse(isOpen(dir.listFiles()[0]));
    }

    @Test
    public void sendsCommandsToTheHeadset() throws Exception {
        Recorder rec = new Recorder();
        TgStreamReader reader = connected(rec);
        reader.MWM15_setFilterType(MindDataType.FilterType.FILTER_50HZ);
        reader.MWM15_setFilterType(MindDataType.FilterType.FILTER_60HZ);
        reader.MWM15_getFilterType();
        byte[] sent = new byte[18];
        shadowOf(socket).getOutputStreamSink().read(sent);
        // Each command is a packet whose payload is 0xBC and one byte: 1 for 50 Hz, 2 for 60 Hz, 3
        // to read the setting. Its checksum follows the packet rule, for example ~(0xBC + 0x01) =
        // 0x42.
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xAA, 0x02, (byte) 0xBC, 0x01, 0x42,
                (byte) 0xAA, (byte) 0xAA, 0x02, (byte) 0xBC, 0x02, 0x41,
                (byte) 0xAA, (byte) 0xAA, 0x02, (byte) 0xBC, 0x03, 0x40}, sent);
        headset.write(packet(0xBC, 0x02, 0x55, 0x55));
        rec.awaitData(1);
        // The headset's 0xBC reply is reported as code 134, with its first byte as the value.
        assertEquals(List.of("134:2"), rec.values());

        reader.BMD200_set8PacketMode(1, 2);
        // Without the BMD200 parser, the mode commands write nothing.
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
        reader.setParser(ParserType.PARSER_TYPE_BMD200, 0);
        reader.BMD200_set8PacketMode(1, 2);
        reader.BMD200_set1PacketMode(3, 4);
        sent = new byte[20];
        shadowOf(socket).getOutputStreamSink().read(sent);
        // Each command is ten bytes. The two arguments land at the fourth and eighth bytes, and
        // the two modes differ in the ninth.
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xAA, 0x04, 1, 0x32, (byte) 0xF9, (byte) 0xE0, 2, 0x22, (byte) 0xC9,
                (byte) 0xAA, (byte) 0xAA, 0x04, 3, 0x32, (byte) 0xF9, (byte) 0xE0, 4, 0x62, (byte) 0xC9}, sent);
    }

    @Test
    public void writesTheConsoleLogToAFile() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "obrozo/Console_log");
        TgStreamReader.redirectConsoleLogToDocumentFolder();
        Recorder.await(() -> dir.list() != null && dir.list().length == 1 && dir.list()[0].endsWith(".txt"), "the log file");
        // The log is written by a child process, so its start and end are watched through this
        // process's children.
        Recorder.await(() -> ProcessHandle.current().children().anyMatch(ProcessHandle::isAlive), "logcat running");

        TgStreamReader.stopConsoleLog();
        Recorder.await(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive), "logcat ended");
    }

    @Test
    public void stopsStartsAgainAndCloses() throws Exception {
        Recorder rec = new Recorder();
        TgStreamReader reader = connected(rec);
        reader.stop();
        headset.write(packet(0x04, 70, 0x05, 30));
        Thread.sleep(300);
        assertEquals(List.of(), rec.values());

        reader.start();
        // The bytes written while stopped are still in the socket stream and arrive after start.
        rec.awaitData(2);
        assertEquals(List.of("4:70", "5:30"), rec.values());
        reader.close();
        // 4 comes after stop, 3 again after start, then 4 and 5 on close.
        assertEquals(Arrays.asList(1, 2, 3, 4, 3, 4, 5), rec.states);
        assertFalse(socket.isConnected());
    }

    @Test
    public void checksumsAndLengthsAreRejected() throws Exception {
        byte[] bad = packet(0x80, 0x02, 0x00, 0x10);
        bad[bad.length - 1] ^= 1;
        byte[] badLength = {(byte) 0xAA, (byte) 0xAA, 0x07};
        // The payload sums to 0x92, which inverts to 0x6D; the flipped low bit makes it 0x6C, so
        // the failure reads 4:108.
        int cs = bad[bad.length - 1] & 0xFF;

        Recorder rec = play(null, 0, bad, badLength);
        assertEquals(List.of(), rec.data);
        // The length byte 7, with the stream ending right after it, is reported with checksum 0.
        assertEquals(List.of("4:" + cs, "7:0"), failures(rec));

        rec = play(ParserType.PARSER_TYPE_BMD200, 0, bad, badLength);
        assertEquals(List.of(), rec.data);
        assertEquals(List.of("4:" + cs, "7:0"), failures(rec));

        byte[] champion = champion(64);
        champion[66] ^= 1;
        rec = play(ParserType.PARSER_TYPE_CHAMPION, 0, champion);
        assertEquals(List.of(), rec.data);
        assertEquals(List.of("64:" + (champion[66] & 0xFF)), failures(rec));
    }

    private static List<String> failures(Recorder rec) {
        return rec.checksumFails.stream().map(f -> f[0] + ":" + f[1]).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void firstBmd200MarkerStartsTheLossCount() throws Exception {
        Recorder rec = play(ParserType.PARSER_TYPE_BMD200, 0, packet(0x8a, 0x02, 0x00, 0x05));
        // A lone 0x8a marker gives its raw value, then its own code 138 with value 0.
        assertEquals(List.of("128:5", "138:0"), rec.values());

        rec = play(ParserType.PARSER_TYPE_BMD200, 0, packet(0x8c, 0x10, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1));
        // The 0x8c marker carries eight raw values, then its own code 140 with value 0.
        assertEquals(List.of("128:1", "128:1", "128:1", "128:1", "128:1", "128:1", "128:1", "128:1", "140:0"), rec.values());
    }

    @Test
    public void eegPowerRejectsABlockThatIsNot24Bytes() {
        assertFalse(new EEGPower(new byte[32], 0, 23).isValidate());
        // Offset 10 plus 24 bytes runs past the 32-byte array, so the block is rejected and delta
        // stays 0.
        assertFalse(new EEGPower(new byte[32], 10, 24).isValidate());
        assertEquals(0, new EEGPower(new byte[32], 10, 24).delta);
    }
}
