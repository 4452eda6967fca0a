/*
 * Defines the byte layouts exchanged with the device and the callback interfaces that BluzClient
 * uses to hand them out. Each parsing constructor takes a buffer and a start offset, reads
 * fixed-width fields in order while advancing a local cursor, and steps over padding bytes without
 * storing them. The static getSize methods give the record stride that BluzClient uses to slice
 * multi-record replies, and the getBytes methods build outgoing payloads. Multi-byte integers go
 * through FrameCodec.ByteUtils, so their byte order is whatever that class defines. Callers must
 * supply a buffer that holds the full layout from the given offset.
 */
package bluz;

import bluz.FrameCodec.ByteUtils;

import java.util.List;

/**
 * Packet structures and listener interfaces used by {@link BluzClient}.
 */
public final class BluzMessages {

	public interface IndexListener {
		void onIndex(List<RecordIndex> indexes);
	}

	public interface PlaylistListener {
		void onPlaylist(List<PlaylistEntry> playlist);
	}

	public interface StatusListener {
		void onStatus(ExtendedInfo extendedInfo);
	}

	public interface AlarmEntryListener {
		void onAlarmEntries(List<AlarmEntry> alarmEntries);
	}

	public interface TimeListener {
		void onTime(BluzMessages.TimeSetting timeSetting);
	}

	public interface AlarmItemListener {
		void onAlarmItems(List<AlarmItem> alarmItems);
	}

	public interface FileInfoListener {
		void onFileInfo(StatusInfo statusInfo,
				TimerConfig timerConfig,
				PlayInfo playInfo,
				ShortStatus shortStatus,
				SettingsInfo settingsInfo,
				ShortConfig shortConfig);
	}

	public interface DataListener {
		void onData(int type, byte[] data);
	}

	/**
	 * Receives raw commands with their arguments and payload.
	 */
	public interface RawListener {
		void onRaw(int code, int arg1, int arg2, byte[] payload);
	}

	public interface OtaListener {
		void onOtaData(byte[] frame);
	}

	public interface FolderListener {
		void onFolders(List<FolderEntry> folders);
	}

	/**
	 * A 32-byte record: two single bytes followed by a 30-byte data block.
	 */
	public static class FolderEntry {
		public byte value1;
		public byte value2;
		public byte[] data = new byte[30];

		public FolderEntry(byte[] src, int offset) {
			int i = offset;
			value1 = src[i++];
			value2 = src[i++];
			// Src must hold offset + 32 bytes. The 30 data bytes are copied into this entry's own
			// array.
			System.arraycopy(src, i, data, 0, 30);
			i += 30;
		}

		public static int getSize() {
			return 32;
		}
	}

	/**
	 * getBytes returns 8 bytes: the seven fields in order and a trailing byte left zero.
	 */
	public static class ConfigPacket {
		public byte value1;
		public byte value2;
		public byte value3;
		public byte value4;
		public byte value5;
		public byte value6;
		public byte value7;

		public byte[] getBytes() {
			int i = 0;
			byte[] dst = new byte[8];
			dst[i++] = value1;
			dst[i++] = value2;
			dst[i++] = value3;
			dst[i++] = value4;
			dst[i++] = value5;
			dst[i++] = value6;
			dst[i++] = value7;
			return dst;
		}
	}

	/**
	 * One 4-byte integer per record, read with ByteUtils.readInt.
	 */
	public static class RecordIndex {
		public int value1;

		public RecordIndex() {
		}

		public RecordIndex(byte[] src, int offset) {
			int i = offset;
			value1 = ByteUtils.readInt(src, i);
			i += 4;
		}

		public static int getSize() {
			return 4;
		}
	}

	/**
	 * 318 bytes in all: a leading byte, then five blocks of 64, 92, 52, 52 and 52 bytes, each
	 * preceded by one byte. These block sizes match AlarmItem's optional sections.
	 */
	public static class ExtendedInfo {
		public byte value1;
		public byte value2;
		public byte[] data1 = new byte[64];
		public byte value3;
		public byte[] data2 = new byte[92];
		public byte value4;
		public byte[] data3 = new byte[52];
		public byte value5;
		public byte[] data4 = new byte[52];
		public byte value6;
		public byte[] data5 = new byte[52];

		public ExtendedInfo() {
		}

		public ExtendedInfo(byte[] src, int offset) {
			int i = offset;
			value1 = src[i++];
			value2 = src[i++];
			System.arraycopy(src, i, data1, 0, 64);
			i += 64;
			value3 = src[i++];
			System.arraycopy(src, i, data2, 0, 92);
			i += 92;
			value4 = src[i++];
			System.arraycopy(src, i, data3, 0, 52);
			i += 52;
			value5 = src[i++];
			System.arraycopy(src, i, data4, 0, 52);
			i += 52;
			value6 = src[i++];
			System.arraycopy(src, i, data5, 0, 52);
			i += 52;
		}
	}

	/**
	 * A 44-byte record: a 32-byte name, eight single bytes, then a 4-byte integer.
	 */
	public static class AlarmEntry {
		public byte[] name = new byte[32];
		public byte value1;
		public byte value2;
		public byte value3;
		public byte value4;
		public byte value5;
		public byte value6;
		public byte value7;
		public byte value8;
		public int value9;

		/**
		 * The name array is replaced by the text's bytes, so its length is the text's length
		 * rather than 32. Value2 and value7 keep their default of 0.
		 */
		public AlarmEntry()
		{
			this.name = "Alarm Stub".getBytes();
			this.value1 = 1;
			this.value3 = 0;
			this.value4 = 127;
			this.value5 = 10;
			this.value6 = 30;
			this.value8 = 3;
			this.value9 = 0;
		}
		public AlarmEntry(byte[] src, int offset) {
			int i = offset;
			System.arraycopy(src, i, name, 0, 32);
			i += 32;
			value1 = src[i++];
			value2 = src[i++];
			value3 = src[i++];
			value4 = src[i++];
			value5 = src[i++];
			value6 = src[i++];
			value7 = src[i++];
			value8 = src[i++];
			value9 = ByteUtils.readInt(src, i);
			i += 4;
		}

		public static int getSize() {
			return 44;
		}

		public byte[] getBytes() {
			int i = 0;
			byte[] dst = new byte[getSize()];
			System.arraycopy(name, 0, dst, i, name.length);
			// After name.length bytes are copied, one zero is written right after the name. For
			// the 10-byte default name, bytes 10 to 31 are zero, and the fixed fields start at
			// byte 32 whatever the name length.
			dst[name.length] = 0;
			i += 32;
			dst[i++] = value1;
			dst[i++] = value2;
			dst[i++] = value3;
			dst[i++] = value4;
			dst[i++] = value5;
			dst[i++] = value6;
			dst[i++] = value7;
			dst[i++] = value8;
			ByteUtils.writeInt(dst, i, value9);
			i += 4;
			return dst;
		}
	}
	/**
	 * Seven bytes, each the low 8 bits of param[i], so param needs at least 7 elements. For
	 * example, 300 becomes 44.
	 */
	public static class EqParams {
		byte[] bytes = new byte[7];

		public EqParams(int param[]) {
			for(int i = 0; i < 7; i++)
			{
				bytes[i] = (byte)param[i];
			}
		}
		public byte[] getBytes()
		{
			// Returns the internal array itself rather than a copy.
			return bytes;
		}
	}    
	/**
	 * Nine bytes, zero except where a constructor writes. The three-argument form fills bytes 2 to
	 * 8 from param3[0..6], so param3 needs at least 7 elements.
	 */
	public static class DaeParams {
		byte[] bytes = {0,0,0,0,0,0,0,0,0};

		public DaeParams(int param1) {
			bytes[0] = (byte)param1;
		}

		public DaeParams(int param1,int param2) {
			bytes[0] = (byte)param1;
			bytes[1] = (byte)param2;	
		}
		public DaeParams(int param1,byte param2) {
			bytes[0] = (byte)param1;
			bytes[1] = param2;  
		}
		public DaeParams(int param1,int param2,int param3[]) {
			bytes[0] = (byte)param1;
			bytes[1] = (byte)param2;
			for (int i = 2; i < bytes.length; i ++) {
				bytes[i] = (byte)param3[i-2];
			}
		}   
		public byte[] getBytes()
		{
			return bytes;
		}
	}     
	/**
	 * 8 bytes: two bytes, one skipped byte, one byte, then a 4-byte integer.
	 */
	public static class PlayInfo {
		public byte value1;
		public byte value2;
		public byte value3;
		public int value4;

		public PlayInfo() {
		}

		public PlayInfo(byte[] src, int offset) {
			int i = offset;
			value1 = src[i++];
			value2 = src[i++];
			i++;
			value3 = src[i++];
			value4 = ByteUtils.readInt(src, i);
			i += 4;
		}
	}

	/**
	 * A 5-byte head (an integer and one byte) followed by up to five optional sections. Each
	 * section is one byte plus a block and is present when its bit, from 0x1000000 through
	 * 0x10000000, is set in flags; sections appear in that order.
	 */
	public static class AlarmItem {
		public int value1;
		public byte value2;

		public byte value3;
		public byte[] data1 = null;
		public byte value4;
		public byte[] data2 = null;
		public byte value5;
		public byte[] data3 = null;
		public byte value6;
		public byte[] data4 = null;
		public byte value7;
		public byte[] data5 = null;

		public AlarmItem(byte[] src, int offset, int flags) {
			int i = offset;

			value1 = ByteUtils.readInt(src, i);
			i += 4;
			value2 = src[i++];

			// optional sections are present only when their flag bit is set
			if ((flags & 0x1000000) != 0)
			{
				value3 = src[i++];
				data1 = new byte[64];
				System.arraycopy(src, i, data1, 0, 64);
				i += 64;
			}
			if ((flags & 0x2000000) != 0)
			{
				value4 = src[i++];
				data2 = new byte[92];
				System.arraycopy(src, i, data2, 0, 92);
				i += 92;
			}
			if ((flags & 0x4000000) != 0)
			{
				value5 = src[i++];
				data3 = new byte[52];
				System.arraycopy(src, i, data3, 0, 52);
				i += 52;
			}
			if ((flags & 0x8000000) != 0)
			{
				value6 = src[i++];
				data4 = new byte[52];
				System.arraycopy(src, i, data4, 0, 52);
				i += 52;
			}
			if ((flags & 0x10000000) != 0)
			{
				value7 = src[i++];
				data5 = new byte[52];
				System.arraycopy(src, i, data5, 0, 52);
				i += 52;
			}
		}

		/**
		 * Must agree with the constructor's reads, because BluzClient uses it as the stride. For
		 * example, flags 0x3000000 give 5 + 65 + 93 = 163, and flags 0 give 5.
		 */
		public static int getSize(int flags) {
			int total = 5;
			if ((flags & 0x1000000) != 0)
			total += (1 + 64);
			if ((flags & 0x2000000) != 0)
			total += (1 + 92);
			if ((flags & 0x4000000) != 0)
			total += (1 + 52);
			if ((flags & 0x8000000) != 0)
			total += (1 + 52);
			if ((flags & 0x10000000) != 0)
			total += (1 + 52);
			return total;
		}
	}

	/**
	 * A 4-byte record: one byte is read and three are skipped, and reserved is never filled from
	 * src.
	 */
	public static class ShortStatus {
		public byte value1;
		public byte[] reserved = new byte[3];

		public ShortStatus() {
		}

		public ShortStatus(byte[] src, int offset) {
			int i = offset;
			value1 = src[i++];
			i += 3;
		}
	}

	/**
	 * Same 4-byte shape as ShortStatus.
	 */
	public static class ShortConfig {
		public byte value1;
		public byte[] reserved = new byte[3];

		public ShortConfig() {
		}

		public ShortConfig(byte[] src, int offset) {
			int i = offset;
			value1 = src[i++];
			i += 3;
		}
	}

	/**
	 * 24 bytes: seven single bytes, one padding byte, then four 4-byte integers.
	 */
	public static class TimerConfig {
		public byte value1;
		public byte value2;
		public byte value3;
		public byte value4;
		public byte value5;
		public byte value6;
		public byte value7;
		public int value8;
		public int value9;
		public int value10;
		public int value11;

		/**
		 * Value9 starts at 300000 and value11 at 10; fields not set here stay 0.
		 */
		public TimerConfig() {
			value10 = 0;
			value11 = 10;
			value9 = 300000;
			value2 = 2;
			value6 = 1;
		}

		public TimerConfig(byte[] src, int offset) {
			int i = offset;
			value1 = src[i++];
			value2 = src[i++];
			value3 = src[i++];
			value4 = src[i++];
			value5 = src[i++];
			value6 = src[i++];
			value7 = src[i++];
			i++;
			value8 = ByteUtils.readInt(src, i);
			i += 4;
			value9 = ByteUtils.readInt(src, i);
			i += 4;
			value10 = ByteUtils.readInt(src, i);
			i += 4;
			value11 = ByteUtils.readInt(src, i);
			i += 4;
		}

	}

	/**
	 * 4 bytes: three single bytes and one reserved byte.
	 */
	public static class TimeSetting {
		public byte value1;
		public byte value2;
		public byte value3;
		public byte[] reserved = new byte[1];

		public TimeSetting() {
		}

		public TimeSetting(byte[] src, int offset) {
			int i = offset;
			value1 = src[i++];
			value2 = src[i++];
			value3 = src[i++];
			i++;
		}

		/**
		 * The fourth byte is left zero.
		 */
		public byte[] getBytes() {
			int i = 0;
			byte[] dst = new byte[4];
			dst[i++] = value1;
			dst[i++] = value2;
			dst[i++] = value3;
			i++;
			return dst;
		}

		/**
		 * Each int keeps only its low 8 bits.
		 */
		public TimeSetting(int param1, int param2, int param3) {
			value1 = (byte) param1;
			value2 = (byte) param2;
			value3 = (byte) param3;
		}
	}

	/**
	 * A 64-byte record: one byte, two skipped bytes, one byte, then a 60-byte data block.
	 */
	public static class PlaylistEntry {
		public byte value1;
		public byte[] reserved = new byte[2];
		public byte value2;
		public byte[] data = new byte[60];

		public PlaylistEntry(byte[] src, int offset) {
			int i = offset;
			value1 = src[i++];
			i += 2;
			value2 = src[i++];
			System.arraycopy(src, i, data, 0, 60);
			i += 60;
		}

		public static int getSize() {
			return 64;
		}
	}

	/**
	 * 8 bytes: a 2-byte value read through ByteUtils.readShort, three single bytes, and three
	 * skipped bytes.
	 */
	public static class SettingsInfo {
		public int value1;
		public byte value2;
		public byte value3;
		public byte value4;
		public byte[] reserved = new byte[3];

		public SettingsInfo(byte[] src, int offset) {
			int i = offset;
			value1 = ByteUtils.readShort(src, i);
			i += 2;
			value2 = src[i++];
			value3 = src[i++];
			value4 = src[i++];
			i += 3;
		}
	}

	/**
	 * 24 bytes: 22 single-byte fields and two skipped bytes. BluzClient reads any extension that
	 * follows from offset 24.
	 */
	public static class StatusInfo {
		public byte value1;
		public byte value2;
		public byte value3;
		public byte value4;
		public byte value5;
		public byte value6;
		public byte value7;
		public byte value8;
		public byte value9;
		public byte value10;
		public byte value11;
		public byte value12;
		public byte value13;
		public byte value14;
		public byte value15;
		public byte value16;
		public byte value17;
		public byte value18;
		public byte value19;
		public byte value20;
		public byte value21;
		public byte value22;
		public byte[] reserved = new byte[2];

		public StatusInfo() {
			value2 = 31;
			value3 = 0;
		}

		public StatusInfo(byte[] src, int offset) {
			int i = offset;
			value1 = src[i++];
			value2 = src[i++];
			value3 = src[i++];
			value4 = src[i++];
			value5 = src[i++];
			value6 = src[i++];
			value7 = src[i++];
			value8 = src[i++];
			value9 = src[i++];
			value10 = src[i++];
			value11 = src[i++];
			value12 = src[i++];
			value13 = src[i++];
			value14 = src[i++];
			value15 = src[i++];
			value16 = src[i++];
			value17 = src[i++];
			value18 = src[i++];
			value19 = src[i++];
			value20 = src[i++];
			value21 = src[i++];
			value22 = src[i++];
			i += 2;
		}

		public static int getSize() {
			return 24;
		}
	}

}
