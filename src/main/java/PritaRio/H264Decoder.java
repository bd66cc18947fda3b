package PritaRio;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

// h.264ストリームをテクスチャに適用する実装。

/**
 * The constructor, Initialize, Decode and Release run on the engine's GL thread; their GL calls
 * need a current GL context on the calling thread.
 */
public class H264Decoder {
    private final String CODEC_TYPE_AVC = "video/avc";
    private final String FORMAT_FLAG_SPS = "csd-0";
    private final String FORMAT_FLAG_PPS = "csd-1";

    private int width = 640;
    private int height = 480;

    // NALUの部分
    private byte[] sps;
    private byte[] pps;

    private int textureId; //レンダリング先のテクスチャid

    // デコーダ周り
    Surface surface = null;
    private MediaCodec decoder = null;
    private MediaFormat format = null;
    boolean decoderIsEnable = false;
    SurfaceTexture surfaceTexture = null;
    volatile boolean frameAvailable = false; // a frame sent to the Surface and not yet latched

    BlockingQueue<byte[]> queue; //データキュー
    private final ExecutorService inputExecutor = Executors.newSingleThreadExecutor();

    /**
     * Creates one external (OES) texture that the decoder's SurfaceTexture renders into; its id
     * stays the same until Release.
     */
    public H264Decoder(){
        // 外部テクスチャ(OES)を生成して設定する
        int[] texture = new int[1];
        GLES20.glGenTextures(1,texture,0);
        textureId = texture[0];
        GLES20.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId );
        GLES20.glTexParameterf( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameterf( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
        // External OES textures only accept clamp-to-edge wrapping, so these two settings are
        // fixed.
        GLES20.glTexParameterf( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameterf( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        queue = new LinkedBlockingDeque<byte[]>();
    }

    public void setWidth(int val){
        width = val;
    }
    public void setHeight(int val){
        height = val;
    }

    // ローカルパラメータの初期化
    public boolean Initialize(){
        // パラメータの初期化
        // Clearing SPS, PPS and format forces the next SPS/PPS pair to build a new format. The
        // Surface is created once and reused. Returns false only when the texture id is 0, as
        // after Release.
        sps = null;
        pps = null;
        format = null;

        try {
            if ( surface == null ) {
                if ( textureId == 0 ) {
                    return false;
                }
                surfaceTexture = new SurfaceTexture( textureId );
                surface = new Surface( surfaceTexture );
            }
            return true;
        }
        catch (Exception e){
            Log.d("Error", "Initialize Error" );
            return false;
        }
    }

    // テクスチャIDを返す
    public int GetTexture(){
        return textureId;
    }

    // NALUを解析してデコーダへ渡す
    public void Decode(byte[] data){
        NALUType nalu = NALUType.Undefined;
        try {
            // The codec's callback thread has no GL context, so the newest rendered frame is
            // latched here, on the engine's GL thread.
            if (frameAvailable && surfaceTexture != null) {
                frameAvailable = false;
                surfaceTexture.updateTexImage();
            }

            // Looks for the 4-byte start code 00 00 00 01; the bound keeps data[a + 3] inside the
            // array.
            for (int a = 0; a < data.length - 3; ++a) {
                if (data[a] != 0 || data[a + 1] != 0 || data[a + 2] != 0 || data[a + 3] != 1) {
                    continue;
                }

                // start codeの探索
                nalu = NALUType.fromInt(data[a + 4] & 31);
                if(nalu == NALUType.SPS) {
                    // SPS
                    Initialize();
                    sps = Arrays.copyOfRange(data, a, data.length);
                }
                else if(nalu == NALUType.PPS) {
                    // PPS
                    pps = Arrays.copyOfRange(data, a, data.length);
                }
                else if((nalu == NALUType.IDR || nalu == NALUType.CodeSlice) && sps != null && pps != null){
                    // デコーダ初期化後に動画データがある場合,　デコード
                    queue.put(data);
                }
                // Only the first start code in each buffer is examined, so one call handles one
                // NAL unit.
                break;
            }

            // format初期化
            if ( format == null && sps != null && pps != null){
                format = MediaFormat.createVideoFormat(CODEC_TYPE_AVC, width, height );
                format.setByteBuffer( FORMAT_FLAG_SPS, ByteBuffer.wrap(sps) );
                format.setByteBuffer( FORMAT_FLAG_PPS, ByteBuffer.wrap(pps) );
            }

            // デコーダ初期化
            if ( decoder == null && format != null) {
                decoder = MediaCodec.createDecoderByType(CODEC_TYPE_AVC);

                // MediaCodec requires the callback to be set before configure for asynchronous
                // mode.
                decoder.setCallback(new MediaCodec.Callback() {
                    @Override
                    public void onInputBufferAvailable(MediaCodec codec, int index) {
                        if( decoderIsEnable == false ){
                            return;
                        }

                        // One thread takes the frames and queues them in the order the buffers came.
                        inputExecutor.execute(() -> {
                            try {
                                ByteBuffer buffer = codec.getInputBuffer(index);
                                byte[] data = queue.take();
                                int size = 0;
                                if(buffer != null && data != null){
                                    buffer.put(data);
                                    size = data.length;
                                }
                                // A null buffer is still returned to the codec with size 0. Every
                                // frame is submitted with presentation time 0.
                                codec.queueInputBuffer(index, 0, size, 0, 0 );
                            }
                            catch (InterruptedException e){
                                Log.d("Error", e.toString());
                            }
                            catch (IllegalStateException e) {
                                Log.d("Error", e.toString());
                            }
                        });
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                        // コマを描画
                        try {
                            // render=true sends the frame to the Surface; the next Decode
                            // latches the newest frame into textureId.
                            codec.releaseOutputBuffer(index, true);
                            frameAvailable = true;
                        }
                        catch (IllegalStateException e){
                            Log.d("Error", "decode - onOutputBufferAvailable - exception");
                            Log.d("Error", e.toString());

                        }
                    }

                    @Override
                    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                        Log.d("Error", "decode - onError - exception");
                        Log.d("Error", e.toString());
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

                    }
                });

                Log.d("LOG", "H264 Set call back funcs");

                // Passing the surface makes output go to the texture instead of readable output
                // buffers.
                decoder.configure(format, surface, null, 0);
                decoder.start();
                // Input callbacks ignore buffers until this flag is set after start.
                decoderIsEnable = true;
            }
        }
        catch (Exception e){
            Log.d("Error", "decode - exception");
            Log.d("Error", e.toString());
        }
    }


    public void Release(){
        // デコーダ、テクスチャの開放
        try {
            if ( decoder != null ) {
                // stop must precede release; after a codec error stop throws, and release still
                // frees the codec.
                try {
                    decoder.stop();
                }
                catch (IllegalStateException e){
                    // the codec is in its error state
                }
                decoder.release();
                decoder = null;
            }

            if( surface != null ){
                GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
                surfaceTexture.releaseTexImage();
                surfaceTexture.release();
                surface.release();
                // A zero id makes Initialize return false, so this instance cannot decode again.
                textureId = 0;
                surfaceTexture = null;
                surface = null;
            }
        }
        catch (Exception e){
            // do nothing
        }
        // Cleared even when stop or release threw; a thread waiting for a frame is interrupted.
        decoder = null;
        inputExecutor.shutdownNow();
    }
}
