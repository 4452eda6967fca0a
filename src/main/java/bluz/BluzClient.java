/*
 * Turns method calls into commands for a device link and routes the replies back to listener
 * callbacks. Every keyed command funnels through sendRaw into a BluzTransceiver wrapping the given
 * IBluzIO, with Integer.MIN_VALUE filling unused argument slots. Replies enter through onEvent.
 * Codes 16642, 16643 and 16690 are handled at once on the calling thread, and all other codes are
 * posted to a Handler and dispatched on its looper. Most setXListener methods store a listener and
 * send a query, and several reply branches clear their listener after one delivery, so each new
 * query needs its listener set again. The feature reply stores alarmFlags, which decides how alarm
 * item replies are sliced.
 */
package bluz;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import bluz.BluzMessages.*;

import com.actions.ibluz.factory.IBluzIO;

import java.util.ArrayList;

public class BluzClient implements BluzEvents.Listener {

	/**
	 * The status, data, index, alarm-entry, playlist, time and folder listeners are set to null
	 * after one delivery. The file-info, alarm-item, feature, custom and OTA listeners stay until
	 * they are replaced.
	 */
	private IndexListener indexListener = null;
	private AlarmEntryListener alarmEntryListener = null;
	private PlaylistListener playlistListener = null;
	private TimeListener timeListener = null;
	private FolderListener folderListener = null;
	private FileInfoListener fileInfoListener = null;
	private StatusListener statusListener = null;
	private DataListener dataListener = null;
	private AlarmItemListener alarmItemListener = null;
	private RawListener customListener = null;
	private RawListener featureListener = null;

	private OtaListener otaListener = null;

	private BluzTransceiver transport = null;
	/**
	 * Holds the flags word from the last feature reply and starts at -1. With every bit set,
	 * AlarmItem.getSize(-1) counts all five optional sections: 5 + 65 + 93 + 53 + 53 + 53 = 322
	 * bytes per item.
	 */
	private int alarmFlags = -1;

	public BluzClient(IBluzIO io) {
		// The handler is built before the transceiver starts, so events that arrive right after
		// start find it non-null. It uses the no-argument Handler constructor, so this constructor
		// must run on a thread that has a Looper.
		initHandler();
		transport = new BluzTransceiver(io);
		// Registers this object to receive every inbound event through onEvent.
		transport.setListener(this); // let Transceiver can notify listen onEvent
		transport.start();
	}

	private void sendKey(int KEY) {
		// Integer.MIN_VALUE marks an argument slot the command does not use. The helpers below
		// differ only in which slots and payload they fill.
		sendRaw(KEY, Integer.MIN_VALUE, Integer.MIN_VALUE, null);
	}

	private void sendKeyArg(int KEY, int arg1) {
		sendRaw(KEY, arg1, Integer.MIN_VALUE, null);
	}

	private void sendKeyData(int KEY, int arg1, byte[] data) {
		sendRaw(KEY, arg1, Integer.MIN_VALUE, data);
	}

	private void sendKeyArgs(int KEY, int arg1, int arg2) {
		sendRaw(KEY, arg1, arg2, null);
	}

	private void sendKeyBytes(int KEY, byte[] data) {
		sendRaw(KEY, Integer.MIN_VALUE, Integer.MIN_VALUE, data);
	}

	/**
	 * Single exit point for every keyed command; sendBytes is the only other send path.
	 */
	private void sendRaw(int KEY, int arg1, int arg2, byte[] data) {
		transport.send(KEY, arg1, arg2, data);
	}

	public void setEnabled(boolean enabled) {
		// Passes the flag straight to the transceiver's segmentation setting; nothing in this
		// class reads it back.
		transport.setSegmentationEnabled(enabled);
	}

	public void setFileInfoListener(FileInfoListener listener) {
		fileInfoListener = listener;
		// The listener stays registered, so every later 16640 event reaches it, not only the
		// answer to this query.
		sendKey(20736);
	}

	public void setConfig(ConfigPacket info) {
		// Command 21248 is shared by several setters, and arg1 picks the target: 0 config, 1
		// volume, 2 EQ mode, 3 EQ params, 4 DAE params.
		sendKeyData(21248, 0,
				info.getBytes());
	}

	public void setPlayMode(int mode) {
		int key = 0;
		switch (mode) {
		case 0:
			key = 20490;
			break;
		case 1:
			key = 20495;
			break;
		case 2:
			key = 20496;
			break;
		case 3:
			key = 20492;
			break;
		case 4:
			key = 20493;
			break;
		case 5:
			key = 20501;
			break;
		case 8:
			key = 20494;
			break;
		case 9:
			key = 20498;
			break;
		case 10:
			key = 20497;
			break;
		case 13:
			key = 20499;
			break;
		case 21:
			key = 20500;
			break;
		// Example: mode 6 has no case, so the key is 20480 + 6 = 20486. Mode 261 masks to 5 and
		// sends 20485, not the 20501 chosen for mode 5 itself.
		default:
			// 其余模式按低 8 位映射到命令码
			key = 20480
					+ (mode & 0xff);
			break;
		}
		sendKey(key);
	}

	public void setVolume(int volume) {
		sendKeyArgs(21248, 1, volume);
	}

	public void reset() {
		sendKey(17170);
	}

	public void setTimeout(int timeout) {
		// Command 21250 is shared with setPairId. Arg1 0 selects the timeout and 1 selects the
		// pair id, with the value carried in arg2.
		sendKeyArgs(21250, 0, timeout);
	}
	public void setPairId(int id) {
		sendKeyArgs(21250, 1, id);
	}
    public void setEqMode(int mode)
    {
        sendKeyArgs(21248, 2, mode);
    }
    public void setEqParams(BluzMessages.EqParams param)
    {
        sendKeyData(21248, 3, param.getBytes());
    }
    public void setDaeParams(BluzMessages.DaeParams daeParam)
    {
        // Unlike setEqParams, arg2 here is sent as 0 rather than Integer.MIN_VALUE.
        sendRaw(21248, 4,0,daeParam.getBytes());
    }
	public void setFolderListener(FolderListener listener) {
		folderListener = listener;
		sendKey(20739);
	}

	public void setFeatureListener(RawListener listener) {
		// The reply, 16642, bypasses the handler. alarmFlags is stored only while this listener is
		// non-null, so set it before requestAlarmItems if items should be sliced with the device's
		// flags.
		featureListener = listener;
		Log.i("BluzClient", "send QUE_SUPPORT_FEATURE");
		sendKey(20738);
	}

	public void sendCommand(int key, int arg1, int arg2, byte[] data) {
		sendRaw(key, arg1, arg2, data);
	}

	public void sendBytes(byte[] commandBytes) {
		// Sends the bytes as given through the transceiver's raw path, with no key or argument
		// framing added here.
		transport.sendRaw(commandBytes);
	}

	public void setCustomListener(RawListener listener) {
		// No query is sent. This listener receives every handler event that has no case of its
		// own, alongside the OTA listener.
		customListener = listener;
	}


	public void setOtaListener(OtaListener listener) {
		otaListener = listener;
	}

	public void setAlarmEntryListener(AlarmEntryListener listener) {
		alarmEntryListener = listener;
		sendKey(20784);
	}

	public void setAlarmEntry(int index, boolean enabled, AlarmEntry alarmEntry) {
		// A null entry sends the command with no payload, and enabled is encoded as 1 or 0 in
		// arg2.
		sendRaw(21296, index, enabled ? 1 : 0,
				(alarmEntry == null) ? null : alarmEntry.getBytes());
	}

	public void deleteAlarmEntry(int index) {
		sendKeyArg(21297, index);
	}

	public void setPlaylistListener(PlaylistListener listener) {
		playlistListener = listener;
		sendKey(20785);
	}

	public void stopAction() {
		sendKey(17196);
	}

	public void startAction() {
		sendKey(17197);
	}

	public void setTimeSetting(TimeSetting param) {
		sendRaw(21298, 0, 0, param.getBytes());
	}

	public void requestFolderList(BluzMessages.FolderListener listener) {
		// Shares the folderListener field with setFolderListener, so whichever was called last
		// receives the next folder reply. 0xffffffff is sent as -1 in arg1.
		folderListener = listener;
		sendKeyArg(20786, 0xffffffff);
	}

	public void setTimeListener(TimeListener listener) {
		timeListener = listener;
		sendKey(20787);
	}

	public void setIndexListener(IndexListener listener) {
		indexListener = listener;
		sendKey(20768);
	}

	public void setChannel(int channel) {
		sendKeyArg(21281, channel);
	}

	public void requestStatus() {
		sendKey(17187);
	}

	public void requestVersion() {
		sendKey(17188);
	}

	public void requestSettings() {
		sendKey(17191);
	}

	public void setBand(int band) {
		sendKeyArg(21280, band);
	}

	public void requestPlayInfo() {
		sendKeyArg(21249, 0);
	}

	public void selectItem(int index) {
		sendKeyArg(21265, index);
	}

	public void playTrack() {
		// playTrack, playFromStart and playCurrent all send 17163, and pauseTrack and
		// pausePlayback both send 17164.
		sendKey(17163);
	}

	public void pauseTrack() {
		sendKey(17164);
	}

	public void stopPlayback() {
		sendKey(17165);
	}

	public void nextTrack() {
		sendKey(17166);
	}

	public void setRepeatMode(int repeat) {
		sendKeyArgs(21264,
				0, repeat);
	}

	public void setStatusListener(StatusListener listener) {
		statusListener = listener;
		sendKey(20752);
	}

	public void setDataListener(DataListener listener) {
		dataListener = listener;
		sendKey(20753);
	}

	public void requestAlarmItems(int offset, int count,
			AlarmItemListener listener) {
		// This listener is not cleared after delivery, so later 16658 replies also go to it.
		alarmItemListener = listener;
		sendKeyArgs(20754, offset, count);
	}

	public void sendFileData(byte[] data) {
		sendKeyBytes(21266, data);
	}

	public void playFromStart() {
		sendKey(17163);
	}

	public void pausePlayback() {
		sendKey(17164);
	}

	public void requestDeviceInfo() {
		sendKey(17176);
	}

	public void playCurrent() {
		sendKey(17163);
	}

	// 是否在主线程中处理
	private boolean isMainThreadCommand(int event) {
		boolean flag = true;
		// Returning false keeps these three codes off the handler, so their replies are delivered
		// on whatever thread calls onEvent.
		switch (event) {
		case 16642:
		case 16643:
		case 16690:
			flag = false;
			break;
		default:
			break;
		}

		return flag;
	}

	/**
	 * 不经过主线程 Handler、直接处理的事件
	 */
	private void dealNonMainThread(int what, int arg1, int arg2, byte[] message) {
		
		// Runs on the caller of onEvent, so feature and folder callbacks fire there rather than on
		// the handler's looper.
		switch (what) {
		case 16642: {
			Log.i("BluzClient", "Ans_SUPPORT_FEATURE :" + arg1);

			if (featureListener != null) {
				// alarmFlags changes only when a feature listener is present; without one, the
				// reply is logged and dropped.
				alarmFlags = arg1;
				featureListener.onRaw(what, arg1, arg2, message);
			}
		}
			break;

		case 16643:
		case 16690: {
			Log.i("BluzClient", "ANS_MUSIC_FOLDER :" + arg1);
			if (folderListener != null) {
				ArrayList<BluzMessages.FolderEntry> folders = new ArrayList<BluzMessages.FolderEntry>();
				// The count is capped both by arg1 and by how many whole 32-byte entries fit. For
				// example, arg1 10 with 100 bytes gives 3 entries and ignores the trailing 4
				// bytes.
				int folderCount = (message == null) ? 0 : Math.min(arg1,
						message.length / BluzMessages.FolderEntry.getSize());
				for (int i = 0; i < folderCount; i++) {
					BluzMessages.FolderEntry folder = new BluzMessages.FolderEntry(
							message, i * BluzMessages.FolderEntry.getSize());
					folders.add(folder);
				}
				folderListener.onFolders(folders);
				folderListener = null;
			}
		}
			break;
		default:
			Log.w("BluzClient", "invalid command in non main thread:" + what);
			break;
		}
	}

	@Override
	public void onEvent(int what, int arg1, int arg2, byte[] message) {

		// Codes that are not on the direct list are queued as Messages carrying both arguments,
		// with the payload as obj. If no handler exists, the event is logged and lost.
		if (isMainThreadCommand(what)) {
			if (handler != null) {
				Message msg = handler.obtainMessage(what, arg1, arg2, message);
				handler.sendMessage(msg);
			} else {
				Log.w("BluzClient", "Handler not ready yet");
			}
		} else {
			Log.i("BluzClient", "notify dealNonMainThread");
			dealNonMainThread(what, arg1, arg2, message);
		}

	}

	private Handler handler = null;

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				byte[] message = (byte[]) msg.obj;

				// Only 16640 is left out of verbose logging.
				if (msg.what != 16640) 
					Log.v("BluzClient", "msg what:" + msg.what);

				switch (msg.what) {
				case 16640: {
					if (fileInfoListener != null) {
						int offset = 0;
						StatusInfo statusInfo = null;
						TimerConfig timerConfig = null;
						PlayInfo playInfo = null;
						ShortStatus shortStatus = null;
						SettingsInfo settingsInfo = null;
						ShortConfig shortConfig = null;

						// The 24-byte status block is read from offset 0, so message must be
						// non-null in this branch.
						statusInfo = new StatusInfo(message, offset);

						// 附加段的类型由 value1 决定
						if (message.length > StatusInfo.getSize()) 
						{
							// Example: a 32-byte message whose value1 is 4 yields a PlayInfo read
							// from offset 24, and the other extension parts stay null. A message
							// of exactly 24 bytes leaves all of them null.
							offset += StatusInfo.getSize();
							switch (statusInfo.value1) {
							case 3:
								shortStatus = new ShortStatus(message, offset);
								break;
							case 4:
								playInfo = new PlayInfo(message, offset);
								break;
							case 5:
								shortConfig = new ShortConfig(message, offset);
								break;
							case 13:
							case 21:
								settingsInfo = new SettingsInfo(message, offset);
								break;
							default:
								timerConfig = new TimerConfig(message, offset);
								break;
							}
						}
						fileInfoListener.onFileInfo(statusInfo, timerConfig,
								playInfo, shortStatus, settingsInfo,
								shortConfig);
					}
				}
					break;
				case 16656: {
					if (statusListener != null) {
						ExtendedInfo extendedInfo = new ExtendedInfo(message, 0);
						statusListener.onStatus(extendedInfo);
						statusListener = null;
					}
				}
					break;
				case 16657: {
					if (dataListener != null) {
						// Arg1 is passed through as the data type, together with the untouched
						// payload.
						dataListener.onData(msg.arg1, message);
						dataListener = null;
					}
				}
					break;
				case 16658: {
					if (alarmItemListener != null) {
						// Each item's stride comes from alarmFlags. With only bit 0x1000000 set,
						// an item is 70 bytes, so 140 bytes with arg1 5 yield 2 items.
						ArrayList<AlarmItem> items = new ArrayList<AlarmItem>();

						int itemCount = (message == null) ? 0 : Math.min(msg.arg1,
								message.length / AlarmItem.getSize(alarmFlags));
						for (int i = 0; i < itemCount; i++) {
							AlarmItem alarmItem = new AlarmItem(message, i * (AlarmItem.getSize(alarmFlags)), alarmFlags);
							items.add(alarmItem);
						}
						alarmItemListener.onAlarmItems(items);
					}
				}
					break;
				case 16672: {
					if (indexListener != null) {
						ArrayList<RecordIndex> indexes = new ArrayList<RecordIndex>();
						// Unlike the folder and playlist cases, the count ignores arg1 and takes
						// every whole 4-byte record, so a 10-byte payload yields 2 indexes.
						for (int i = 0; i + RecordIndex.getSize() <= message.length; i += RecordIndex
								.getSize()) {
							indexes.add(new RecordIndex(message, i));
						}
						indexListener.onIndex(indexes);
						indexListener = null;
					}
				}
					break;
				case 16688: {
					if (alarmEntryListener != null) {
						ArrayList<AlarmEntry> entries = new ArrayList<AlarmEntry>();

						// Slices whole 44-byte entries the same way and skips any partial tail.
						for (int i = 0; i + BluzMessages.AlarmEntry.getSize() <= message.length; i += BluzMessages.AlarmEntry
								.getSize()) {
							BluzMessages.AlarmEntry entry = new BluzMessages.AlarmEntry(
									message, i);
							entries.add(entry);
						}

						alarmEntryListener.onAlarmEntries(entries);
						alarmEntryListener = null;
					}
				}
					break;
				case 16689: {
					if (playlistListener != null) {
						ArrayList<BluzMessages.PlaylistEntry> playlist = new ArrayList<BluzMessages.PlaylistEntry>();
						// Capped by arg1 and by the number of whole 64-byte entries, as for
						// folders.
						int entryCount = (message == null) ? 0 : Math.min(msg.arg1,
								message.length / PlaylistEntry.getSize());
						for (int i = 0; i < entryCount; i++) {
							playlist.add(new BluzMessages.PlaylistEntry(
									message,
									i * PlaylistEntry.getSize()));
						}
						playlistListener.onPlaylist(playlist);
						playlistListener = null;
					}
				}
					break;
				case 16691: {
					if (timeListener != null) {
						// Reads a 4-byte TimeSetting from the start of the payload.
						timeListener.onTime(new TimeSetting(message, 0));
						timeListener = null;
					}
				}
					break;
				default: {
					// Unmatched codes go to both fallbacks when both are set. The OTA listener
					// receives the event re-encoded into one frame by FrameCodec.FrameBuilder.
					if (customListener != null) {
						Log.i("BluzClient", "OnCustomInfoListener");
						customListener.onRaw(msg.what, msg.arg1, msg.arg2,
								message);
					}

					if (otaListener != null) {
						Log.v("BluzClient", "handle ota" + msg.what);
						otaListener.onOtaData(FrameCodec.FrameBuilder.build(
								msg.what, msg.arg1, msg.arg2, message));
					}
				}
					break;
				}
			}
		};
		
	}

}
