package garteto.video;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's H.264 encoder with surface input. Robolectric's MediaCodec shadow has
 * no createInputSurface and no signalEndOfInputStream (native calls of the platform's codec), so
 * this shadow adds them: each frame posted on the input surface is queued to the codec as a PNG,
 * the codec copies its input to its output, and so every sample the muxer writes is one frame as
 * a PNG. The end of input queues an empty end-of-stream buffer. Other surfaces work as before.
 * Needs native graphics; use it with {@code @Config(shadows = {ShadowSurfaceEncoder.class,
 * ShadowSurfaceEncoder.InputSurface.class})} and {@link #install()}.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder extends ShadowMediaCodec {

    public static final String NAME = "OMX.device.avc.encoder";

    @RealObject
    private MediaCodec codec;

    /**
     * Lists the encoder as the device's H.264 encoder.
     */
    public static void install() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // Input and output buffers are 1 << 20 bytes each, so a frame's PNG and its copied output
        // must fit in that.
        ShadowMediaCodec.addEncoder(NAME, new CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
    }

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = codec.getInputFormat();
        Surface surface = new Surface();
        InputSurface input = Shadow.extract(surface);
        input.encoder = this;
        input.frame = Bitmap.createBitmap(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT),
                Bitmap.Config.ARGB_8888);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private void queue(byte[] data, int flags) {
        int index = codec.dequeueInputBuffer(0);
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        buffer.put(data);
        // Every frame is queued at presentation time 0, whereas a device's input surface stamps
        // each frame with its own time.
        codec.queueInputBuffer(index, 0, data.length, 0, flags);
    }

    /**
     * The encoder's input surface: a canvas over one frame, queued to the codec when posted.
     */
    @Implements(value = Surface.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class InputSurface extends ShadowNativeSurface {

        @RealObject
        private Surface surface;
        private ShadowSurfaceEncoder encoder;
        private Bitmap frame;

        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            // dirty is ignored and left as passed, where a platform surface may widen it. The
            // canvas draws over the last frame's pixels, so whatever is not redrawn carries over.
            return encoder == null ? reflector(SurfaceReflector.class, surface).lockCanvas(dirty) : new Canvas(frame);
        }

        @Implementation
        @Override
        protected void unlockCanvasAndPost(Canvas canvas) {
            if (encoder == null) {
                reflector(SurfaceReflector.class, surface).unlockCanvasAndPost(canvas);
                super.unlockCanvasAndPost(canvas);
                return;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.PNG, 100, png);
            encoder.queue(png.toByteArray(), 0);
        }
    }

    @ForType(Surface.class)
    interface SurfaceReflector {
        @Direct
        Canvas lockCanvas(Rect dirty);

        @Direct
        void unlockCanvasAndPost(Canvas canvas);
    }
}
