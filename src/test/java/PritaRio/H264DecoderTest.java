/*
 * Tests H264Decoder against the pass-through shadow codec from DecoderExample: texture creation,
 * reuse of the Surface, codec configuration from SPS and PPS, which NAL units reach the codec,
 * when frames are latched, release, and the mapping of NALUType values. Each test gets a freshly
 * registered codec and a new decoder, and reads what the codec saw from DecoderExample's shared
 * static fields.
 */
package PritaRio;

import static PritaRio.DecoderExample.awaitReceived;
import static PritaRio.DecoderExample.configuredFormat;
import static PritaRio.DecoderExample.configuredSurface;
import static PritaRio.DecoderExample.nal;
import static PritaRio.DecoderExample.received;
import static PritaRio.DecoderExample.registerPassThroughDecoder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class H264DecoderTest {
    private H264Decoder decoder;

    @Before
    public void setUp() {
        // The codec must be registered before the decoder exists, and registering also clears
        // received and the recorded configuration from the previous test.
        registerPassThroughDecoder();
        decoder = new H264Decoder();
    }

    @Test
    public void eachDecoderMakesItsOwnTexture() {
        assertNotEquals(0, decoder.GetTexture());
        // A second decoder gets a different nonzero texture, so texture names are not shared
        // between instances.
        assertNotEquals(decoder.GetTexture(), new H264Decoder().GetTexture());
    }

    @Test
    public void initializeMakesTheSurfaceOnceAndReusesIt() {
        assertTrue(decoder.Initialize());
        Surface surface = decoder.surface;
        assertTrue(surface.isValid());
        // A second Initialize succeeds without replacing the Surface, so the codec configured
        // later and the engine both keep using the same one.
        assertTrue(decoder.Initialize());
        assertSame(surface, decoder.surface);
    }

    @Test
    public void spsAndPpsStartTheCodecOnTheSurfaceAndEveryFrameIsFedAndRendered() throws InterruptedException {
        decoder.setWidth(320);
        decoder.setHeight(240);
        decoder.Initialize();
        decoder.Decode(nal(7));
        decoder.Decode(nal(8));

        assertEquals("video/avc", configuredFormat.getString(MediaFormat.KEY_MIME));
        assertEquals(320, configuredFormat.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(240, configuredFormat.getInteger(MediaFormat.KEY_HEIGHT));
        assertTrue(configuredFormat.containsKey("csd-0") && configuredFormat.containsKey("csd-1"));
        // The codec renders into the decoder's own Surface rather than into a Surface of its own.
        assertSame(decoder.surface, configuredSurface);
        AtomicInteger latched = new AtomicInteger();
        // This replaces the SurfaceTexture after configuration but before any frame, so every
        // later updateTexImage call is counted instead of touching GL.
        decoder.surfaceTexture = new SurfaceTexture(decoder.GetTexture()) {
            @Override
            public void updateTexImage() {
                latched.incrementAndGet();
            }
        };

        // The codec takes the next frame only once the last output is released to the Surface.
        decoder.Decode(nal(5));
        decoder.Decode(nal(1));
        decoder.Decode(nal(1));
        // Three buffers going in proves each output was released to the Surface; a held output
        // would stop the codec taking the next frame.
        awaitReceived(3);
        assertEquals(3, received.size());
        assertTrue(ShadowLog.getLogsForTag("Error").isEmpty());
        // Frames are latched on the engine's thread, by its next call, not in the codec's callback.
        assertEquals(0, latched.get());
        // Type 9 is not fed to the codec, but any Decode call is the engine-thread point where a
        // pending frame is latched, here exactly once.
        decoder.Decode(nal(9));
        assertEquals(1, latched.get());
    }

    @Test
    public void onlySlicesAfterSpsAndPpsReachTheCodec() throws InterruptedException {
        decoder.Initialize();
        // Traced: 5 comes before the SPS and 1 before the PPS, so both are dropped; types 6, 9, 2
        // and 20 are dropped even after both; only the final 5 and 1 reach the codec, in that
        // order.
        byte[][] stream = {nal(5), nal(7), nal(1), nal(8), nal(6), nal(9), nal(2), nal(20), nal(5), nal(1)};
        for (byte[] buffer : stream) {
            decoder.Decode(buffer);
        }
        awaitReceived(2);
        assertEquals(2, received.size());
        assertArrayEquals(nal(5), received.get(0));
        assertArrayEquals(nal(1), received.get(1));
    }

    @Test
    public void releaseFreesTheSurfaceAndTextureForGood() {
        decoder.Initialize();
        decoder.Decode(nal(7));
        decoder.Decode(nal(8));
        Surface surface = decoder.surface;

        decoder.Release();

        // Release sets the texture name to 0, and the old Surface object becomes invalid.
        assertEquals(0, decoder.GetTexture());
        assertFalse(surface.isValid());
        // Initialize stays false after Release, so a released decoder can't be brought back.
        assertFalse(decoder.Initialize());
    }

    @Test
    public void fromIntMapsNalTypesZeroToTwelveAndNothingElse() {
        for (int i = 0; i <= 12; i++) {
            // values()[i] equal to fromInt(i) needs the constants declared in type order, so the
            // ordinal of each matches its NAL type.
            assertEquals(NALUType.values()[i], NALUType.fromInt(i));
        }
        assertNull(NALUType.fromInt(-1));
        assertNull(NALUType.fromInt(13));
    }
}
