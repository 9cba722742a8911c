package com.obrozo.connection.DataType;

public class BMD200DataType {
	public static final int POOR_QUALITY = 0x02;

	/** Heartbeat */
	public static final int HEATRATE = 0x03;

	/** Signal Quality */
	/** The last SQS */
	public static final int SQS_LAST = 0x78;
	/** Overall SQS */
	public static final int SQS_OVERALL = 0x79;
	/** R-R interval */
	public static final int RR_INTERVAL = 0x7A;
	/** Reset data */
	public static final int RESET_DATA = 0x7B;
	/** Detect noise spikes */
	public static final int SQS_NOISY_DETECT = 0x7C;

	/** EEG RAW data */
	public static final int RAW = 0x80;
	public static final int RAW_1_PACKET_FLAG = 0x8A;

	/** EEG RAW Data type 8 packet */
	public static final int RAW_8_PACKET_FLAG = 0x8C;

	/**
	 * Not a static class, so a ResetData can only be created through a BMD200DataType instance.
	 */
	public class ResetData {
		/**
		 * Every field here starts at -1 until something assigns it.
		 */
		public int conOut7 = -1;
		public int conOut6 = -1;
		public int conOut5 = -1;
		public int conOut4 = -1;
		public int conOut2 = -1;
		public int conOut1 = -1;
		public int conOut0 = -1;
		public int conOut3 = -1;
		public int CID2 = -1;
		public int CID1 = -1;
		public int CID0 = -1;
	}
}
