// Stand-in for the camera P2P SDK: listener types for stream frames, downloads and recordings.
package com.welteren.gcd10000.core;

import android.graphics.Bitmap;

public interface P2PInterface {

    /** Receives the frames of a camera channel (all channels when registered under channel 10000). */
    interface IAVListener {
        /** Stream info: width and height of the picture, and the camera time as text. */
        void updateAVInfo(String did, int chn, int width, int height, String time);

        void updateMoreVFrame(String did, int chn, Bitmap bitmap);

        /** One encoded frame: data, its length, key frame (1/0), width, height, client count, 0. */
        void updateMoreDataAVInfo(String did, int chn, byte[] data, int length, int isKey, int width, int height,
                                  int clientNum, int reserved);

        /** Frame time in seconds, the camera's wall clock read as UTC. */
        void updateMoreDataAVInfoDate(String did, int chn, int seconds, byte status);

        /** The decoded picture as I420 (Y plane, then U, then V). */
        void updateMoreYUVFrame(String did, int chn, byte[] yuv, int width, int height, int frameIndex, String exJSON);
    }

    interface IFileDownloadListener {
        /** taskId and the number of bytes written since the last call. */
        void updateFileDownProgress(String taskId, int bytes);
    }

    interface OnMp4ConvertOver {
        void onSuccess(String path);

        void onFail();

        void onProgress(int progress);
    }
}
