// Stand-in for the Qiniu/Pili streaming SDK's StreamingSessionListener (com.qiniu.pili.droid.streaming).
// The stand-in MediaStreamingManager never reconnects or records, so it does not call these.
package com.qiniu.pili.droid.streaming;

import android.hardware.Camera;

import java.util.List;

public interface StreamingSessionListener {
    boolean onRecordAudioFailedHandled(int code);

    boolean onRestartStreamingHandled(int code);

    Camera.Size onPreviewSizeSelected(List<Camera.Size> list);
}
