// Stand-in for the Qiniu/Pili streaming SDK's StreamingState (com.qiniu.pili.droid.streaming): the states
// LiveService switches on.
package com.qiniu.pili.droid.streaming;

public enum StreamingState {
    PREPARING,
    READY,
    CONNECTING,
    STREAMING,
    SHUTDOWN,
    IOERROR,
    OPEN_CAMERA_FAIL,
    DISCONNECTED
}
