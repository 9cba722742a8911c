/*
 * Turns a byte stream into decoded sensor callbacks on a TgStreamHandler with a five-state machine
 * that finds two 0xaa sync bytes, reads a length byte, collects that many payload bytes and checks
 * a trailing checksum byte. The state, the partial payload and the running sum are fields, so a
 * packet split across several parse calls is finished by a later call. Each packet that passes the
 * checksum is decoded by its payload length alone: reset data, single or eight-sample raw values,
 * signal quality, or heart rate with RR interval. Raw packets that carry a flag code also drive a
 * timing window that reports how many samples went missing between two flagged packets.
 */
package com.obrozo.connection;

import android.util.Log;

import com.obrozo.connection.DataType.BMD200DataType;

/**
 *
 * Packet stream parser for BMD-200 data
 *
 */
class StreamParser implements PacketParser{

    private static final String logTag = StreamParser.class.getSimpleName();
    /**
     * Callback target for decoded values and for bad length or checksum; it may be null, and every
     * use below is guarded, so with a null handler the parser only consumes bytes and logs.
     */
    private TgStreamHandler handler;
    //parser states: first sync byte, second sync byte, length, payload, checksum
    private static final int PARSER_STATE_SYNC = 1, PARSER_STATE_SYNC_CHECK = 2, PARSER_STATE_GET_LENGTH = 3,
            PARSER_STATE_GET_PAYLOAD = 4, PARSER_STATE_GET_CHECKSUM = 5;
    //current state
    private int state;
    //total packet length to receive
    private int payloadLength, payloadIndex;
    /**
     * Running sum of the unsigned payload bytes, reset when a length byte is read and compared
     * against the checksum byte once the payload is complete.
     */
    private int checksumSum;
    /**
     * Checksum byte as received, kept as 0 to 255; it is also passed to onChecksumFail.
     */
    private int receivedChecksum;
    //payload of the packet being received
    private byte[] payload = new byte[256];
    private byte currentByte;
    /**
     * Outer instance needed to create the ResetData inner-class objects for 16-byte packets.
     */
    private BMD200DataType dataType = new BMD200DataType();

    /**
     * Number of raw samples seen since the last flagged raw packet; it only grows while
     * rawCollecting is true and is reset to 0 whenever a flagged packet arrives.
     */
    private int rawCount = 0;
    /**
     * Becomes true at the first flagged raw packet and is never cleared, so every later flagged
     * packet closes one timing window and opens the next.
     */
    private boolean rawCollecting = false;
    /**
     * Start time in milliseconds of the current window, taken from System.currentTimeMillis;
     * currentTime and intervalMs hold the end and length of the window just closed.
     */
    private long startTime = 0;
    private long currentTime = 0;
    private long intervalMs = 0;

    /**
     * Starts in the first sync state; the handler reference is kept as given, null included.
     */
    public StreamParser(TgStreamHandler handler)
    {
        this.handler = handler;
        state = PARSER_STATE_SYNC;
    }

    /**
     * Feeds the first size bytes of data through the state machine and returns the result of the
     * last packet completed in this call: 1 for a good checksum, -2 for a bad one, 0 if no packet
     * finished, or -3 if size exceeds the array. A bad packet followed by a good one in the same
     * call returns 1.
     */
    @Override
    public final int parse(byte[] data, int size){
        int ret = 0;

        // Rejects the call before any state changes, so a bad size leaves a half-read packet
        // intact for the next call.
        if(size > data.length)
        {
            return -3;
        }

        // One byte per step; the state persists between calls, and only the first size bytes are
        // read even if the array is longer.
        for(int i = 0 ; i < size ; ++i)
        {
            currentByte = data[i];
            switch(state)
            {
                case PARSER_STATE_SYNC:
                    // Bytes are masked to 0 to 255 before comparing, since Java bytes are signed
                    // and 0xaa would read as -86.
                    if((currentByte & 0xFF) == 0xaa)
                    {
                        state = PARSER_STATE_SYNC_CHECK;
                    }
                    break;

                case PARSER_STATE_SYNC_CHECK:
                    // Both sync bytes must be adjacent; any other byte here drops back to hunting
                    // for the first sync byte.
                    if((currentByte & 0xFF) == 0xaa)
                    {
                        state = PARSER_STATE_GET_LENGTH;
                    }
                    else
                    {
                        state = PARSER_STATE_SYNC;
                    }
                    break;

                case PARSER_STATE_GET_LENGTH:
                    // Counter and sum are cleared here so each packet starts fresh, whatever the
                    // previous packet left behind.
                    payloadLength = currentByte & 0xFF;
                    payloadIndex = 0;
                    checksumSum = 0;
                    // Valid length 4 5 8 13 16 18 payload length
                    if(payloadLength == 0x0d || payloadLength == 0x05 || payloadLength == 0x08
                            || payloadLength == 0x10 || payloadLength == 0x04 || payloadLength == 0x12)
                    {
                        state = PARSER_STATE_GET_PAYLOAD;
                    }
                    else
                    {
                        // Only the six payload lengths listed are accepted; others are reported to
                        // the handler with a checksum argument of 0, alongside whatever bytes the
                        // payload buffer still holds from an earlier packet.
                        state = PARSER_STATE_SYNC; //Invalid Length, go to next packet
                        if(handler != null)
                            handler.onChecksumFail(payload, payloadLength, 0);
                    }
                    break;

                case PARSER_STATE_GET_PAYLOAD:
                    // Accepted lengths are at most 18, so the 256-byte buffer cannot overflow
                    // here.
                    payload[payloadIndex++] = currentByte;

                    // The sum may exceed 255; only its low byte matters in the checksum test.
                    checksumSum += currentByte & 0xFF;

                    //whole payload received, checksum byte follows
                    if(payloadIndex >= payloadLength)
                    {
                        state = PARSER_STATE_GET_CHECKSUM;
                    }
                    break;

                case PARSER_STATE_GET_CHECKSUM:
                    // The state is reset before the check, so the next byte is treated as a
                    // possible sync byte whether or not this packet is good.
                    receivedChecksum = currentByte & 0xFF;
                    state = PARSER_STATE_SYNC; //Finish this packet, go to next packet

                    // The expected value is the inverted low byte of the sum: payload bytes 0x02
                    // and 0x03 sum to 5, and ~5 & 0xFF is 0xFA, so only a checksum byte of 0xFA
                    // passes.
                    if(receivedChecksum != (~checksumSum & 0xFF))
                    {
                        if(handler != null)
                            handler.onChecksumFail(payload, payloadLength, receivedChecksum);
                        // A failed packet is reported but not decoded; its bytes stay in the
                        // buffer until overwritten.
                        ret = -2;
                        Log.e(logTag, "CheckSum ERROR!!!!!");
                    }
                    else
                    {
                        ret = 1;
                        int index = 0;
                        // The payload length alone picks the layout; each layout is a chain of
                        // fixed code and length bytes that must match in order, and the first
                        // mismatch logs an error and stops decoding the rest of the packet.
                        switch(payloadLength)
                        {
                            case 16:
                            {
                                // A 16-byte payload is two code and length headers followed by
                                // eight output bytes, then a third header followed by three ID
                                // bytes, which uses exactly 16 bytes.
                                BMD200DataType.ResetData reset = dataType.new ResetData();
                                if((payload[index++] & 0xFF) == 0x84)
                                {
                                    if((payload[index++] & 0xFF) == 0x07)
                                    {
                                        reset.conOut7 = payload[index++] & 0xFF;
                                        reset.conOut6 = payload[index++] & 0xFF;
                                        reset.conOut5 = payload[index++] & 0xFF;
                                        reset.conOut4 = payload[index++] & 0xFF;
                                        reset.conOut2 = payload[index++] & 0xFF;
                                        reset.conOut1 = payload[index++] & 0xFF;
                                        reset.conOut0 = payload[index++] & 0xFF;

                                        if((payload[index++] & 0xFF) == 0x08)
                                        {
                                            reset.conOut3 = payload[index++] & 0xFF;

                                            if((payload[index++] & 0xFF) == 0x85)
                                            {
                                                if((payload[index++] & 0xFF) == 0x03)
                                                {
                                                    reset.CID2 = payload[index++] & 0xFF;
                                                    reset.CID1 = payload[index++] & 0xFF;
                                                    reset.CID0 = payload[index++] & 0xFF;

                                                    // The reset object is delivered only after every
                                                    // header byte matched, so the handler never sees a
                                                    // partly filled ResetData.
                                                    if(handler != null)
                                                        handler.onDataReceived(BMD200DataType.RESET_DATA, 0, reset);
                                                }
                                                else
                                                {
                                                    Log.e(logTag, "parseResetData error: RESET DATA 3 length  parsed error");
                                                }
                                            }
                                            else
                                            {
                                                Log.e(logTag, "parseResetData error: RESET DATA 3 Code parsed error");
                                            }
                                        }
                                        else
                                        {
                                            Log.e(logTag, "parseResetData error: RESET DATA 2 Code parsed error");
                                        }
                                    }
                                    else
                                    {
                                        Log.e(logTag, "parseResetData error: RESET DATA 1 length  parsed error");
                                    }
                                }
                                else
                                {
                                    Log.e(logTag, "parseResetData error: RESET DATA 1 Code parsed error");
                                }
                                break;
                            }
                            case 0x04:
                            {
                                // Four bytes: a raw code that is either the plain code or the flag
                                // code, a length byte of 2, then one signed 16-bit sample.
                                int RawCode = payload[index++] & 0xFF;
                                if(RawCode == BMD200DataType.RAW || RawCode == BMD200DataType.RAW_1_PACKET_FLAG)
                                {
                                    if((payload[index++] & 0xFF) == 0x02)
                                    {
                                        // Java evaluates arguments left to right, so the high byte
                                        // is read before the low byte.
                                        int rawValue = readSignedShort(payload[index++], payload[index++]);
                                        if(handler != null)
                                        {
                                            handler.onDataReceived(BMD200DataType.RAW, rawValue, null);

                                            // All of the raw sample handling below is skipped when
                                            // the handler is null, so the timing counters then
                                            // stay unchanged.
                                            if(rawCollecting)
                                            {
                                                rawCount++;
                                            }
                                            // A flagged packet ends a timing window: the first one
                                            // only starts the clock and reports 0, each later one
                                            // reports a count based on the elapsed time and the
                                            // samples counted, including this packet's own sample.
                                            if(RawCode == BMD200DataType.RAW_1_PACKET_FLAG)
                                            {
                                                if(!rawCollecting)
                                                {//start collecting
                                                    rawCollecting = true;
                                                    startTime = System.currentTimeMillis();
                                                    handler.onDataReceived(BMD200DataType.RAW_1_PACKET_FLAG, 0, null);
                                                }
                                                else
                                                {//collected
                                                    currentTime = System.currentTimeMillis();
                                                    intervalMs = currentTime - startTime;
                                                    // A gap over five seconds is treated as a break
                                                    // rather than lost data: the window restarts and 0
                                                    // is reported.
                                                    if(intervalMs > 5000)
                                                    {//out of range
                                                        startTime = System.currentTimeMillis();
                                                        handler.onDataReceived(BMD200DataType.RAW_1_PACKET_FLAG, 0, null);
                                                    }
                                                    else if(intervalMs >= 935 && intervalMs <= 1065 && rawCount <= 600)
                                                    {//collect valid
                                                        // With the elapsed time between 935 and 1065 ms and
                                                        // at most 600 samples counted, the report is the
                                                        // shortfall from 600; for example 590 samples in
                                                        // 1000 ms reports 10.
                                                        handler.onDataReceived(BMD200DataType.RAW_1_PACKET_FLAG, 600 - rawCount, null);
                                                    }
                                                    else
                                                    {//collect lost packets
                                                        // Otherwise the expected count is 0.6 samples per
                                                        // millisecond; for example 1200 ms and 650 samples
                                                        // gives 720 minus 650, reporting 70, and with more
                                                        // samples than expected the result is negative.
                                                        int lostPackets = (int)intervalMs * 6 / 10 - rawCount;
                                                        handler.onDataReceived(BMD200DataType.RAW_1_PACKET_FLAG, lostPackets, null);
                                                    }
                                                    // The next window starts at the end of this one, not
                                                    // at a fresh clock reading, so no time is skipped
                                                    // between windows.
                                                    startTime = currentTime;
                                                }
                                                // Cleared on every flagged packet, including the
                                                // first, so counting starts from zero after each
                                                // flag.
                                                rawCount = 0;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        Log.e(logTag, "parseRaw1 error: RAW Code length error ");
                                    }
                                }
                                else
                                {
                                    Log.e(logTag, "parseRaw1 error: RAW Code parsed error: " + RawCode);
                                }
                                break;
                            }
                            case 0x05:
                            {
                                Log.d(logTag, "parseSqsInfoNoisy");
                                if((payload[index++] & 0xFF) == 0x89)
                                {
                                    if((payload[index++] & 0xFF) == 0x03)
                                    {
                                        // The quality byte is not masked, so values of 128 and up
                                        // arrive as negative numbers.
                                        int sigQulity = payload[index++];
                                        if(handler != null)
                                            handler.onDataReceived(BMD200DataType.SQS_LAST, sigQulity, null);

                                        // The last byte is read without advancing the index
                                        // because nothing follows it in a 5-byte payload.
                                        Float overallSqs = readFixedPoint(payload[index++], payload[index]);
                                        if(handler != null)
                                            handler.onDataReceived(BMD200DataType.SQS_OVERALL, 0, overallSqs);

                                        // This packet layout is always reported as noisy with the
                                        // value 1.
                                        if(handler != null)
                                            handler.onDataReceived(BMD200DataType.SQS_NOISY_DETECT, 1, null);
                                    }
                                    else
                                    {
                                        Log.e(logTag, "parseSqsInfonoisy error: SQS Length parsed error");
                                    }
                                }
                                else
                                {
                                    Log.e(logTag, "parseSqsInfonoisy error: SQS Code parsed error");
                                }
                                break;
                            }
                            case 18:
                            {
                                // Decoding of 18-byte packets happens only with a handler, so
                                // without one nothing here is read, counted or logged.
                                if(handler != null)
                                {
                                    // Eighteen bytes: a code that is either 0x8b or the
                                    // eight-sample flag code, a length byte of 16, then eight
                                    // signed 16-bit samples in order.
                                    int Raw8Code = payload[index++] & 0xFF;
                                    if(Raw8Code == 0x8b || Raw8Code == BMD200DataType.RAW_8_PACKET_FLAG)
                                    {
                                        if((payload[index++] & 0xFF) == 0x10)
                                        {
                                            int rawValue1 = readSignedShort(payload[index++], payload[index++]);
                                            handler.onDataReceived(BMD200DataType.RAW, rawValue1, null);

                                            int rawValue2 = readSignedShort(payload[index++], payload[index++]);
                                            handler.onDataReceived(BMD200DataType.RAW, rawValue2, null);

                                            int rawValue3 = readSignedShort(payload[index++], payload[index++]);
                                            handler.onDataReceived(BMD200DataType.RAW, rawValue3, null);

                                            int rawValue4 = readSignedShort(payload[index++], payload[index++]);
                                            handler.onDataReceived(BMD200DataType.RAW, rawValue4, null);

                                            int rawValue5 = readSignedShort(payload[index++], payload[index++]);
                                            handler.onDataReceived(BMD200DataType.RAW, rawValue5, null);

                                            int rawValue6 = readSignedShort(payload[index++], payload[index++]);
                                            handler.onDataReceived(BMD200DataType.RAW, rawValue6, null);

                                            int rawValue7 = readSignedShort(payload[index++], payload[index++]);
                                            handler.onDataReceived(BMD200DataType.RAW, rawValue7, null);

                                            int rawValue8 = readSignedShort(payload[index++], payload[index]);
                                            handler.onDataReceived(BMD200DataType.RAW, rawValue8, null);

                                            // Eight samples are added at once, after all eight
                                            // callbacks, so the window count moves in steps of
                                            // eight.
                                            if(rawCollecting)
                                            {
                                                rawCount += 8;
                                            }
                                            // Same window logic as the single-sample packet, with
                                            // the same 600-sample target and 0.6 samples per
                                            // millisecond; for example 1100 ms and 640 samples
                                            // reports 660 minus 640, or 20.
                                            if(Raw8Code == BMD200DataType.RAW_8_PACKET_FLAG)
                                            {
                                                if(!rawCollecting)
                                                {//start collecting
                                                    rawCollecting = true;
                                                    startTime = System.currentTimeMillis();
                                                    handler.onDataReceived(BMD200DataType.RAW_8_PACKET_FLAG, 0, null);
                                                }
                                                else
                                                {//collected
                                                    currentTime = System.currentTimeMillis();
                                                    intervalMs = currentTime - startTime;
                                                    if(intervalMs > 5000)
                                                    {//out of range
                                                        startTime = System.currentTimeMillis();
                                                        handler.onDataReceived(BMD200DataType.RAW_8_PACKET_FLAG, 0, null);
                                                    }
                                                    else if(rawCount <= 600 && intervalMs >= 935 && intervalMs <= 1065)
                                                    {//collect valid
                                                        handler.onDataReceived(BMD200DataType.RAW_8_PACKET_FLAG, 600 - rawCount, null);
                                                    }
                                                    else
                                                    {//collect lost packets
                                                        int lostPackets = (int)intervalMs * 6 / 10 - rawCount;
                                                        handler.onDataReceived(BMD200DataType.RAW_8_PACKET_FLAG, lostPackets, null);
                                                    }
                                                    startTime = currentTime;
                                                }
                                                rawCount = 0;
                                            }
                                        }
                                        else
                                        {
                                            Log.e(logTag, "parseRaw8 error: RAW Code length error ");
                                        }
                                    }
                                    else
                                    {
                                        Log.e(logTag, "parseRaw8 error: RAW Code parsed error: " + Raw8Code);
                                    }
                                }
                                break;
                            }
                            case 8:
                            {
                                // Eight bytes: poor-quality code and value, heart-rate code and
                                // value, then 0x88 and 2 before a signed 16-bit RR interval. Each
                                // value is delivered as soon as it is read, so an early mismatch
                                // still leaves earlier values delivered.
                                if((payload[index++] & 0xFF) == BMD200DataType.POOR_QUALITY)
                                {
                                    // the index only advances past a value that was delivered
                                    if(handler != null)
                                        handler.onDataReceived(BMD200DataType.POOR_QUALITY, payload[index++] & 0xFF, null);

                                    if((payload[index++] & 0xFF) == BMD200DataType.HEATRATE)
                                    {
                                        if(handler != null)
                                            handler.onDataReceived(BMD200DataType.HEATRATE, payload[index++] & 0xFF, null);

                                        if((payload[index++] & 0xFF) == 0x88)
                                        {
                                            if((payload[index++] & 0xFF) == 0x02)
                                            {
                                                // The RR interval is the last pair, so its low byte
                                                // is read without advancing the index.
                                                int rr = readSignedShort(payload[index++], payload[index]);
                                                if(handler != null)
                                                    handler.onDataReceived(BMD200DataType.RR_INTERVAL, rr, null);
                                            }
                                            else
                                            {
                                                Log.e(logTag, "parseSqsInfo error: RRInterval parsed error");
                                            }
                                        }
                                    }
                                    else
                                    {
                                        Log.e(logTag, "parseSqsInfo error: heart rate parsed error");
                                    }
                                }
                                else
                                {
                                    Log.e(logTag, "parseSqsInfo error: poorQulity parsed error");
                                }
                                break;
                            }
                            case 13:
                            {
                                // Thirteen bytes: the poor-quality pair, the 0x89 and 3 header
                                // with signal quality and a two-byte fixed-point overall value,
                                // the heart-rate pair, then 0x88 and 2 before the RR interval.
                                if((payload[index++] & 0xFF) == BMD200DataType.POOR_QUALITY)
                                {
                                    int poorQulity = payload[index++] & 0xFF;
                                    if(handler != null)
                                        handler.onDataReceived(BMD200DataType.POOR_QUALITY, poorQulity, null);

                                    if((payload[index++] & 0xFF) == 0x89)
                                    {
                                        if((payload[index++] & 0xFF) == 0x03)
                                        {
                                            int sigQulity = payload[index++];
                                            if(handler != null)
                                                handler.onDataReceived(BMD200DataType.SQS_LAST, sigQulity, null);

                                            // The overall value is delivered as a Float object in
                                            // the third argument, with 0 in the int argument.
                                            Float overallSqs = readFixedPoint(payload[index++], payload[index++]);
                                            if(handler != null)
                                                handler.onDataReceived(BMD200DataType.SQS_OVERALL, 0, overallSqs);

                                            // Reading continues only if the byte after the quality
                                            // values is the heart-rate code; otherwise the heart
                                            // rate and RR interval are not sent.
                                            if((payload[index++] & 0xFF) == BMD200DataType.HEATRATE)
                                            {
                                                int heartRate = payload[index++] & 0xFF;
                                                if(handler != null)
                                                    handler.onDataReceived(BMD200DataType.HEATRATE, heartRate, null);

                                                if((payload[index++] & 0xFF) == 0x88)
                                                {
                                                    if((payload[index++] & 0xFF) == 0x02)
                                                    {
                                                        int rr = readSignedShort(payload[index++], payload[index]);
                                                        if(handler != null)
                                                            handler.onDataReceived(BMD200DataType.RR_INTERVAL, rr, null);
                                                    }
                                                    else
                                                    {
                                                        Log.e(logTag, "parseSqsInfo error: SQS Length parsed error");
                                                    }
                                                }
                                                else
                                                {
                                                    Log.e(logTag, "parseSqsInfo error: RRINT Code parsed error");
                                                }
                                            }
                                            else
                                            {
                                                Log.e(logTag, "parseSqsInfo error: HR Code parsed error");
                                            }
                                        }
                                        else
                                        {
                                            Log.e(logTag, "parseSqsInfo error: SQS Length parsed error");
                                        }
                                    }
                                    else
                                    {
                                        Log.e(logTag, "parseSqsInfo error: SQS CODE parsed error");
                                    }
                                }
                                else
                                {
                                    Log.e(logTag, "parseSqsInfo error: poorQulity parsed error");
                                }
                                break;
                            }
                            // Lengths 4, 5, 8, 13, 16 and 18 are the only ones that reach this
                            // switch, so this branch is not reached.
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Only the last completed packet decides the value, so callers cannot tell from it how
        // many packets passed or failed.
        return ret;
    }

    /**
     * Joins two bytes big-endian into a two's complement 16-bit value: 0x12 and 0x34 give 4660,
     * while 0xFF and 0xFE give 65534, which becomes -2.
     */
    private static int readSignedShort(byte hiByte, byte lowByte)
    {
        int value = ((hiByte & 0xFF) << 8 | (lowByte & 0xFF));
        // Subtracting 65536 from values at or above 32768 gives the range -32768 to 32767.
        return (value >= 32768) ? value - 65536 : value;
    }

    /**
     * The high byte is the whole part and the low byte counts 256ths: 0x03 and 0x80 give 3 plus
     * 128/256, which is 3.5.
     */
    private static Float readFixedPoint(byte hiByte, byte lowByte)
    {
        // Division by 256.0f keeps the fraction; the result ranges from 0 up to just under 256.
        return (hiByte & 0xFF) + ((lowByte & 0xFF) / 256.0f);
    }
}
