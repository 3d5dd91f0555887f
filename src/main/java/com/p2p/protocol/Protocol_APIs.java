/*
 * Bridges a native video network client to Java: the static block loads the native libraries, the
 * native declarations cover login, device queries, live, history and talk streams, and the native
 * side calls back into decodeData, historyDecodeData and talkDecodeData with received packets.
 * Live and history packets are forwarded by stream type to the device protocol singleton. When
 * recording is active for the matching handle, they are also appended raw to a local file. A
 * caller sets recordFileName, recordhStream and isRecording, later sets isStopRecording, and the
 * next matching packet closes the file and starts a background conversion to an MP4 file beside
 * it.
 */
package com.p2p.protocol;

import android.util.Log;

import com.welteren.core.Mp4V2Converter;
import com.welteren.gcd10000.core.b.c;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.entity.NetcfcVO;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.ConstantsCore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Protocol_APIs {

    static {
        // Both libraries load once, when the class is initialized. If either cannot be loaded, an
        // UnsatisfiedLinkError is thrown at that point, before any native method below can be
        // called.
        System.loadLibrary("videonetclient-lib");
        System.loadLibrary("Protocol_APIs");
    }

    /**
     * Created on the first getInstance call; every later call returns this same object, which
     * holds the recording and conversion state below.
     */
    private static Protocol_APIs Protocol_APIs;

    public static Protocol_APIs getInstance() {
        if (Protocol_APIs == null)
            Protocol_APIs = new Protocol_APIs();

        return Protocol_APIs;
    }

    /**
     * Recording state: isRecording with a matching recordhStream enables capture. isRecordPrepare
     * marks that the file has been opened with its header written. isStopRecording asks the next
     * matching packet to finish the file and reset all of these fields.
     */
    public boolean isRecording = false;

    public boolean isRecordPrepare = false;

    public boolean isStopRecording = false;

    /**
     * Handle of the stream whose packets are recorded; -1 means none, and it is set back to -1
     * after each recording finishes.
     */
    public int recordhStream = -1;
    // 本地生成文件的绝对路径
    public String recordFileName;
    /**
     * Open only between recorePrepare and saveRecordOver and null otherwise; saveRecord checks it
     * before every write.
     */
    private BufferedOutputStream bufferedOutputStream = null;
    // 转换线程
    private Mp4ProgressThread mp4thread;
    /**
     * Converter index of the most recent conversion, -1 before the first one; used to cancel that
     * conversion when the next recording finishes.
     */
    private int lastConvertIndex = -1;
    /**
     * Holds converter indexes not yet destroyed. Both saveRecordOver and the conversion thread
     * remove from it, and only the caller whose remove returns true calls destroy, so each index
     * is destroyed at most once; it is synchronized because these run on different threads.
     */
    private Set<Integer> destroySet = Collections.synchronizedSet(new HashSet<Integer>());

    public native int initCallBack();

    public void receiveDeviceEvent(int deviceID, int action) {
    }

    // return [head] bytes
    public static native byte[] P2PtoP6SHead(int avcode, int width, int height, int fps, int bitrate, int rate,
                                             int ch, int groupsize);

    public static native int transmitUserLoginInfo(String address, int port, String userName, String password, int[] msg);

    public static native int videoNetClientUserLogout(int handle);

    public static native DeviceInfoVO videoNetClientGetDeviceInfo(int handle);

    public static native NetcfcVO videoNetClientGetNetcfg(int handle);

    public static native int videoNetClientGetNetcardInfo(int handle, int[] info);

    public static native int videoNetClientDeviceIsOnline(byte[] deviceId, int length, int timeout);

    public static native int videoNetClientHistoryStreamQueryConnect(int handle, int channel, int streamType, int fileType,
                                                                     byte[] startTime, byte[] endTime, int[] queryHandle);

    public static native int videoNetClientHistoryStreamMultiTypeCreate(int[] historyHandle, int handle, int channel,
                                                                        int recordType, int startYear, int startMonth, int startDay, int startHour, int startMinute,
                                                                        int startSecond, int endYear, int endMonth, int endDay, int endHour, int endMinute, int endSecond);

    public static native ArrayList<RecordListVO> videoNetClientHistoryStreamMultiTypeQueryNext(int handle);

    public static native int videoNetClientHistoryStreamPosition(int handle, int year, int month, int day, int hour,
                                                                 int minute, int second, int flag);

    public static native int videoNetClientHistoryStreamQueryDisconnect(int handle);

    public static native int videoNetClientHistoryStreamDestroy(int handle);

    public static native int videoNetClientRealStreamConnect(int handle, int channel, int streamType, int mediaType,
                                                             int[] streamHandle);

    public static native int videoNetClientRealStreamDisconnect(int handle);

    public static native int videoNetClientStreamMediaControl(int handle, int command);

    public static native int videoNetClientStreamMediaCB(int handle);

    public static native int videoNetClientVoiceStreamConnect(int[] voiceHandle, int mEncoderType);

    public static native int videoNetClientVoiceStreamSend(int handle, byte[] data, int length);

    public static native int videoNetClientVoiceStreamDisconnect(int handle);

    public static native int videoNetClientVoiceStreamCB(int handle);

    public static native int videoNetClientHistoryStreamCB(int handle);

    public static native int videoNetClientPTZControl(int handle, int channel, int command, int speed, int param);

    public static native int videoNetClientSubscribeEvent(int handle);

    public static native int videoNetClientUnSubscribeEvent(int handle);

    public static native int videoNetClientForceIFrame(int handle, int channel);

    public static native int videoNetClientDataExistCheck(int handle, byte[] date, int[] result);

    public static native int videoNetClientStart();

    public static native int videoNetClientStop();

    public static native RealMediaHeader getLocalPlayHead(byte[] p2pHead);

    /**
     * 4路音视频码流的pack方法
     *
     * 数据类型 数据长度 压缩数据的字节数; 通道ID mMediaCodecgetChannelID(); 保留字节数 2或者4; 码流类型 1 视频
     * 2 音频 8 xml 信息; 编码类型 视频 2: H264 音频： 2 AAC 8000采样； 包序列号 分包的数据，从1开始，这里为什么设置成
     * 0； 时间戳 Msec P时间戳从0开始 计数; 帧计数 数据包的帧发生变化，由编码器发出; MediaData 视频或者音频的数据； endCode 标识帧结束 1 表示 存在，0 表示不存在；
     */
    public void decodeData(byte[] paramArrayOfByte, int dataLength, int offset, int streamType, int mediaType, int packID,
                           int timeStamp, int frameIndex, int handler, int is4
    ) {
        // Zero or negative lengths are only logged: nothing is forwarded or recorded for them.
        if (dataLength > 0) {
            // Types 1 and 2 (video and audio, per the comment above) go to the media overload and
            // type 8 to the three-argument overload. Any other type is not forwarded but still
            // reaches the recording step below.
            if (streamType == 1 || streamType == 2) {
                P2PNewDevProtocol.getInstance().a(paramArrayOfByte, dataLength, streamType, mediaType, packID,
                        timeStamp, frameIndex, handler, is4);
            } else if (streamType == 8) {
                P2PNewDevProtocol.getInstance().a(paramArrayOfByte, dataLength, handler);
            }

            // Only packets whose handle equals recordhStream are saved, so other streams arriving
            // at the same time pass through untouched.
            if (isRecording && (recordhStream == handler)) {

                // The first matching packet opens the file. The flag is set before opening so
                // later packets never reopen it, even if opening failed.
                if (!isRecordPrepare && recordFileName != null) {
                    isRecordPrepare = true;
                    recorePrepare();
                }

                if (isRecordPrepare) {
                    // The whole array is written, not just dataLength bytes. Because this happens
                    // before the stop check, the packet that sees the stop request is still saved.
                    saveRecord(paramArrayOfByte);
                }
                if (isStopRecording) {
                    // saveRecordOver reads recordFileName, so the fields are cleared only after it
                    // returns.
                    saveRecordOver();
                    isRecording = false;
                    isRecordPrepare = false;
                    isStopRecording = false;
                    recordFileName = null;
                    recordhStream = -1;
                }
            }
        } else {
            Log.e("decodeData", "  dataSize=" + dataLength);
        }
    }

    public void recorePrepare() {
        try {
            // Append mode: an existing file of this name keeps its contents and gains a second
            // header. If opening fails, the exception is only printed, the stream stays null, and
            // saveRecord then skips every packet.
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(recordFileName, true));

            bufferedOutputStream.write(ConstantsCore.LOCAL_FILE_HEAD);

            bufferedOutputStream.flush();
            Log.e("test_recore", "recorePrepare");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void saveRecord(byte[] body) {
        if (recordFileName != null && bufferedOutputStream != null) {
            try {

                bufferedOutputStream.write(body);
                // Flushing after each packet keeps the file on disk current, at the cost of one
                // write per packet.
                bufferedOutputStream.flush();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveRecordOver() {
        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
                bufferedOutputStream = null;

                Log.e("test_recore", "saveRecordOver ");
                // The MP4 path replaces everything from the last dot on: /rec/a.h264 becomes
                // /rec/a.mp4.
                String sourceFilename = recordFileName;
                String destinationFilename = recordFileName.substring(0, recordFileName.lastIndexOf(".")) + ".mp4";

                // an empty recording is not converted
                File file = new File(sourceFilename);
                long fileSize = file.length();
                if (fileSize == 0) {

                    // The raw file is left in place, and the caller still resets the recording
                    // fields after this return.
                    return;
                }


                // Before starting a new conversion, the previous one is cancelled. Its thread is
                // interrupted, and its converter index is destroyed unless the thread already did
                // so.
                if (lastConvertIndex >= 0) {
                    if (mp4thread != null && mp4thread.isAlive()) {
                        c.e(TAG, "mp4 thread interrupt");
                        mp4thread.interrupt();
                    }
                    if (destroySet.remove(lastConvertIndex)) {
                        c.e(TAG, "mp4 destroy");
                        Mp4V2Converter.destroy(lastConvertIndex);
                    }
                }
                // Apart from the two paths, the arguments are fixed constants. A result whose
                // first element is 0 is taken as success, with the converter index in the second
                // element; otherwise nothing is tracked and no thread starts.
                int[] info = Mp4V2Converter.createFile(0, sourceFilename, destinationFilename, 1, 8000, 0L);
                if (info != null && info[0] == 0) {
                    lastConvertIndex = info[1];
                    destroySet.add(lastConvertIndex);
                    mp4thread = new Mp4ProgressThread(sourceFilename, destinationFilename, info[1]);
                    mp4thread.start();

                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private String TAG = "core_";

    /**
     * Watches one conversion by index, looping every 200 ms. If the count limit is reached, it
     * destroys the converter (unless saveRecordOver already did) and deletes the partial MP4. It
     * uses the outer instance's destroySet and TAG.
     */
    class Mp4ProgressThread extends Thread {
        String srcPath;
        String desPath;
        int index;
        int whilecount = 0;

        public Mp4ProgressThread(String src, String des, int index) {
            srcPath = src;
            desPath = des;
            this.index = index;

        }

        @Override
        public void run() {
            // The loop ends at the count limit or when the thread is interrupted.
            while (true) {
                double[] progress = new double[2];
                c.e(TAG, "map4 progress:" + progress[0]);
                ++whilecount;
                // give up after about 200 seconds and remove the unfinished output
                if (whilecount > 1000) {
                    // remove returns false if saveRecordOver already destroyed this index, so
                    // destroy is not called twice.
                    if (destroySet.remove(index)) {
                        Mp4V2Converter.destroy(index);
                    }
                    File file = new File(desPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    break;
                }

                try {
                    // An interrupt that arrives outside sleep still sets the thread's flag, so the
                    // next sleep throws at once and the loop ends without deleting the output.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }


    /**
     * 4路音视频码流的pack方法
     * @param paramArrayOfByte
     *            数据结构体
     * @param dataLength
     *            数据类型 数据长度 压缩数据的字节数;
     * @param offset
     *            通道ID mMediaCodecgetChannelID();
     * @param streamType
     *            码流类型 1 视频 2 音频 8 xml 信息;
     * @param mediaType
     *            编码类型 视频 2: H264 音频： 2 AAC 8000采样；
     * @param packID
     *            包序列号 分包的数据，从1开始，这里为什么设置成 0；
     * @param timeStamp
     *            时间戳 Msec P时间戳从0开始 计数;
     * @param frameIndex
     *            帧计数 数据包的帧发生变化，由编码器发出;
     * @param handler
     *            设备句柄
     * @param is4
     *            是否是4码流
     */
    public void historyDecodeData(byte[] paramArrayOfByte, int dataLength, int offset, int streamType, int mediaType, int packID,
                           int timeStamp, int frameIndex, int handler, int is4
    ) {
        // Same routing and recording as decodeData, using the same recording fields, so a history
        // stream is recorded when its handle is the one set in recordhStream.
        if (dataLength > 0) {
            if (streamType == 1 || streamType == 2) {
                P2PNewDevProtocol.getInstance().a(paramArrayOfByte, dataLength, streamType, mediaType, packID,
                        timeStamp, frameIndex, handler, is4);
            } else if (streamType == 8) {
                P2PNewDevProtocol.getInstance().a(paramArrayOfByte, dataLength, handler);
            }

            if (isRecording && (recordhStream == handler)) {
                if (!isRecordPrepare && recordFileName != null) {
                    isRecordPrepare = true;
                    recorePrepare();
                }
                if (isRecordPrepare) {
                    saveRecord(paramArrayOfByte);
                }
                if (isStopRecording) {
                    saveRecordOver();
                    isRecording = false;
                    isRecordPrepare = false;
                    isStopRecording = false;
                    recordFileName = null;
                    recordhStream = -1;
                }
            }
        } else {
            Log.e("historyDecodeData", " 收到错误数据,这个数据表示发生了事件 ");
        }
    }
    /**
     * 对讲 接收的音频数据
     * @param speakOutData
     *            实际上是一个结构体，包括图像和音频 数据长度,数据地址
     * @param dataLength
     *            数据类型 数据长度 压缩数据的字节数;（ len）
     * @param handler
     *            handler 音频对讲句柄
     */
    public void talkDecodeData(byte[] speakOutData, int dataLength, int handler ) {
        // Talk audio with a positive length goes to the protocol singleton's b method. Other
        // lengths are dropped without logging, and talk data is never recorded.
        if (dataLength > 0) {
            P2PNewDevProtocol.getInstance().b(speakOutData, dataLength, handler);
        }
    }
}
