/*
 * Stand-in for the phone's microphone (a device): before each run, Robolectric's AudioRecord is
 * given a source that plays a 440 Hz tone at real-time pace: a read blocks for as long as its
 * samples last. Found by Robolectric as a TestEnvironmentLifecyclePlugin (META-INF/services).
 */
package stubs;

import android.media.AudioRecord;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowAudioRecord;

public class MicStandIn implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowAudioRecord.setSourceProvider(MicStandIn::tone);
    }

    private static ShadowAudioRecord.AudioRecordSource tone(AudioRecord record) {
        int rate = record.getSampleRate();
        long[] samples = {0};
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                int n = size / 2;
                // Thread.sleep is real time; Robolectric's clocks move only when the host moves them.
                try { Thread.sleep(n * 1000L / rate); } catch (InterruptedException e) { return 0; }
                for (int i = 0; i < n; i++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (samples[0] + i) / rate));
                    buf[offset + 2 * i] = (byte) s;
                    buf[offset + 2 * i + 1] = (byte) (s >> 8);
                }
                samples[0] += n;
                return n * 2;
            }
        };
    }
}
