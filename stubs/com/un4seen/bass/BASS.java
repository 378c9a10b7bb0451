// Stands in for the BASS audio engine (com.un4seen.bass, native, not served): no channel plays
// here, so no channel is active and none has data.
package com.un4seen.bass;

import java.nio.ByteBuffer;

public class BASS {

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;

    public static final int BASS_DATA_FFT4096 = 0x80000004;

    public static int BASS_ChannelIsActive(int handle) {
        return BASS_ACTIVE_STOPPED;
    }

    /**
     * -1: no data for the handle; buffer is left as it is.
     */
    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        return -1;
    }
}
