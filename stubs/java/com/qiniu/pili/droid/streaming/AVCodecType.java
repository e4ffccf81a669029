// Stand-in for the Qiniu/Pili streaming SDK's AVCodecType (com.qiniu.pili.droid.streaming); only the audio-only
// software codec that LiveService asks for.
package com.qiniu.pili.droid.streaming;

public enum AVCodecType {
    SW_AUDIO_CODEC
}
