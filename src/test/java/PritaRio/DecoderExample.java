/*
 * Runs H264Decoder end to end under Robolectric and prints what happens, while also supplying
 * shared helpers that H264DecoderTest imports. registerPassThroughDecoder installs a shadow
 * "video/avc" codec that copies each input buffer to its output and records it in received, and
 * records the format and surface it was configured with. nal builds small NAL units, awaitReceived
 * pumps the main looper until the codec has taken enough buffers, and hex prints bytes. The static
 * fields are shared across tests, so registerPassThroughDecoder must run before each decoder is
 * made.
 */
package PritaRio;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Does the game engine's part for H264Decoder, with Robolectric as the Android host: creates the
 * decoder, feeds it a small Annex-B stream, lets the codec's callbacks run and releases it.
 * Run it with: mvn -B test -Dtest=DecoderExample
 */
@RunWith(RobolectricTestRunner.class)
public class DecoderExample {
    /** Every buffer that the stand-in decoder received, in order, and what it was configured with. */
    static final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set only by onConfigured, so it stays null until the codec is configured.
     */
    static MediaFormat configuredFormat;
    static Surface configuredSurface;

    /**
     * Stand-in for the device's hardware H.264 decoder, which is not rebuilt here: it passes each
     * input buffer through unchanged and records it.
     */
    static void registerPassThroughDecoder() {
        // Clearing the shared state first stops a previous test's buffers or configuration from
        // leaking into the next one.
        received.clear();
        configuredFormat = null;
        configuredSurface = null;
        // The two 1024s size the shadow codec's input and output buffers, so each NAL unit passed
        // in must fit in 1024 bytes.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                byte[] data = new byte[in.remaining()];
                in.get(data);
                received.add(data);
                // The output gets exactly the input bytes, so each frame fills one output buffer
                // of the same length.
                out.put(data);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                configuredFormat = format;
                configuredSurface = surface;
            }
        }));
    }

    /** One NAL unit of the given type behind its start code, with two bytes of payload. */
    static byte[] nal(int type) {
        // Bytes are a four-byte start code, a header with nal_ref_idc bits 0x60 and the type in
        // the low bits, then the type and 0x2A as payload; for example nal(7) is 00 00 00 01 67 07
        // 2a. Only types 0 to 31 stay out of the ref_idc bits.
        return new byte[] {0, 0, 0, 1, (byte) (0x60 | type), (byte) type, 0x2A};
    }

    /** Idles the main looper until the decoder has received count buffers, for at most 2 seconds. */
    static void awaitReceived(int count) throws InterruptedException {
        // Idling runs the codec callbacks posted to the main looper, and the sleep gives the
        // codec's own thread time to work. The loop just stops after two seconds without failing,
        // so callers must check received themselves.
        for (long end = System.currentTimeMillis() + 2000; received.size() < count && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle flushes callbacks posted after the last buffer arrived, such as releasing
        // its output.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            // %02x prints a negative byte as its unsigned value, so 0xff shows as ff and not as a
            // sign-extended int.
            text.append(String.format("%02x ", b));
        }
        return text.toString().trim();
    }

    @Test
    public void run() throws InterruptedException {
        registerPassThroughDecoder();
        H264Decoder decoder = new H264Decoder();
        decoder.setWidth(320);
        decoder.setHeight(240);
        System.out.println("Initialize: " + decoder.Initialize());

        // A slice before the SPS, which must not be fed, then SPS, PPS, an IDR and a non-IDR slice.
        byte[][] stream = {nal(1), nal(7), nal(8), nal(5), nal(1)};
        for (byte[] buffer : stream) {
            System.out.println("Decode: " + hex(buffer));
            decoder.Decode(buffer);
        }
        // Two buffers are expected, the IDR and the final slice, since only slices after both SPS
        // and PPS are fed to the codec.
        awaitReceived(2);

        System.out.println("GetTexture: " + decoder.GetTexture());
        // This needs the SPS and PPS to have configured the codec; otherwise configuredFormat is
        // still null from registerPassThroughDecoder and this line throws.
        System.out.println("codec configured: " + configuredFormat.getString(MediaFormat.KEY_MIME) + " "
                + configuredFormat.getInteger(MediaFormat.KEY_WIDTH) + "x" + configuredFormat.getInteger(MediaFormat.KEY_HEIGHT)
                + ", csd-0 " + configuredFormat.containsKey("csd-0") + ", csd-1 " + configuredFormat.containsKey("csd-1"));
        for (byte[] buffer : received) {
            System.out.println("decoder received: " + hex(buffer));
        }
        decoder.Release();
        // After Release the texture reads 0 and Initialize returns false, as H264DecoderTest also
        // asserts.
        System.out.println("after Release: GetTexture " + decoder.GetTexture() + ", Initialize " + decoder.Initialize());
    }
}
