/*
 * Encodes a sequence of bitmaps into an H.264 MP4 file through a MediaCodec input Surface and a
 * MediaMuxer, and can then build a second MP4 that pairs that video track with the first track of
 * another file. One shared instance is reconfigured by create; callers then call prepare once,
 * encodeFrame per frame and finish to drain and release. encodeFrame drains pending encoder output
 * before drawing each bitmap onto the encoder surface. drainEncoder moves encoded buffers into the
 * muxer, starts it on the first output format change and stamps each sample with a timestamp built
 * from frame durations. mergeAudio reads the file at outputPath, so it only makes sense after
 * finish has closed that file.
 */
package garteto.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.view.Surface;

import com.renlenex.animator.common.AnimatorLog;
import com.renlenex.animator.videogenerator.ProjectVideoGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * MediaMuxer and MediaCodec.createInputSurface both need API 18, which is why the class is limited
 * to that level.
 */
@TargetApi(18)
public class Mp4Writer {

    private ProjectVideoGenerator.VideoResolution resolution;
    private int duration;

    /**
     * When true, encodeFrame resizes every bitmap to the encoder size and setupEncoder rounds the
     * encoder size down to a multiple of 16; it is static, so the setting is shared by all uses.
     */
    private static boolean scaleEnabled = false;
    private int frameRate;
    private MediaCodec codec;
    private Surface inputSurface;
    private MediaMuxer muxer;
    private boolean muxerStarted;
    private int videoTrack;
    private String outputPath;
    /**
     * Defaults only; create overwrites both from its parameters before prepare reads them.
     */
    private int width = 640;
    private int height = 480;
    /**
     * From API 21 buffers are fetched one at a time with getOutputBuffer(int); on older levels
     * drainEncoder indexes the getOutputBuffers array instead.
     */
    private boolean useOutputBufferApi;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Timestamp of the last sample actually handed to the muxer, used by drainEncoder to drop
     * samples that come too close together.
     */
    private long lastWrittenTimeUs;
    /**
     * Running total of the frame durations passed to encodeFrame, reset to zero by setupEncoder.
     */
    private long elapsedUs;
    /**
     * Duration of the latest frame; drainEncoder adds it to presentationTimeUs for each encoded
     * sample it sees.
     */
    private long frameDurationUs;
    /**
     * Timestamp given to the next encoded sample, independent of the timestamps the codec reports.
     */
    private long presentationTimeUs;
    /**
     * Set to 1,000,000 / 60 = 16,666 µs, so no more than about 60 samples per second reach the
     * muxer.
     */
    private long minFrameIntervalUs;
    private String outputDir;
    private String outputName;
    /**
     * Keeps its previous value when the third create parameter is zero.
     */
    private int bitrate;
    /**
     * Single shared writer; every call to create reuses and reconfigures it.
     */
    private static Mp4Writer instance = null;

    private Mp4Writer() {
        frameRate = 15;
        useOutputBufferApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        minFrameIntervalUs = TimeUnit.SECONDS.toMicros(1) / 60;
    }

    /**
     * bgParams must hold at least three values in the order width, height and bitrate, or indexing
     * throws. A second call reconfigures the same object that earlier callers still hold.
     */
    public static Mp4Writer create(final ProjectVideoGenerator.VideoOptions options, final int... bgParams) {
        if (instance == null)
            instance = new Mp4Writer();
        instance.outputDir = options.getOutputDir();
        instance.outputName = options.getOutputName();
        instance.resolution = options.getResolution();
        instance.duration = options.getDuration();
        instance.width = bgParams[0];
        instance.height = bgParams[1];
        if (bgParams[2] != 0)
            instance.bitrate = bgParams[2];
        // Same path that setupEncoder builds with File(outputDir, name), so mergeAudio can read
        // back what the encoder wrote.
        instance.outputPath = instance.outputDir + "/" + instance.outputName + ".mp4";
        return instance;
    }

    public boolean prepare() {
        // Passing true selects the 3,000,000 bit/s rate in setupEncoder; the result is false when
        // the codec or the muxer could not be created.
        return setupEncoder(true, width, height);
    }

    /**
     * Must follow a successful prepare, because inputSurface is created there. The drain runs
     * before the new duration is stored, so samples drained here are still timed with the previous
     * frame's duration.
     */
    public void encodeFrame(Bitmap bitmap, long frameDurationUs) {
        drainEncoder(false);
        this.frameDurationUs = frameDurationUs;
        if (scaleEnabled)
            bitmap = scaleBitmap(bitmap, width, height);
        elapsedUs += (frameDurationUs);
        Canvas surfaceCanvas = inputSurface.lockCanvas(null);
        // The bitmap is drawn at the origin with an identity matrix, so any part larger than the
        // encoder surface is cut off and a smaller bitmap leaves the rest of the surface as it
        // was.
        surfaceCanvas.drawBitmap(bitmap, new Matrix(), null);
        inputSurface.unlockCanvasAndPost(surfaceCanvas);
    }

    /**
     * Signals end of input and waits for the end-of-stream buffer so the muxer gets every sample
     * before it is stopped. If anything throws, the resources are released again and the second
     * failure is ignored; no error reaches the caller.
     */
    public void finish() {
        try {
            drainEncoder(true);
            releaseResources();
        } catch (Exception e) {
            try {
                releaseResources();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Scales each axis on its own, so the aspect ratio can change; for example 1280x720 to 640x480
     * uses factors 0.5 and about 0.667.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix m = new Matrix();
        m.postScale((float) wantedWidth / (float) width, (float) wantedHeight / (float) height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, m, false);
    }

    /**
     * bgParams holds the requested width and height. Creation falls back to the first entry of
     * CodecSelector.fallbackCodecNames only when creating the selected codec throws IOException;
     * if the selector gives no name, codec keeps whatever it held before.
     */
    private boolean setupEncoder(final boolean enableHW, final int... bgParams) {
        bufferInfo = new MediaCodec.BufferInfo();
        final String mimeType = "video/avc";
        final CodecSelector.CodecChoice codecChoice = CodecSelector.select(mimeType, false);
        try {
            if (codecChoice.codecName != null)
                codec = MediaCodec.createByCodecName(codecChoice.codecName);
        } catch (IOException e) {
            e.printStackTrace();
            codecChoice.fallbackName = CodecSelector.fallbackCodecNames[0];
            try {
                codec = MediaCodec.createByCodecName(codecChoice.fallbackName);
            } catch (IOException e1) {
                e1.printStackTrace();
                return false;
            }
        }
        if (scaleEnabled) {
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // encoder dimensions are aligned down to a multiple of 16
            final int modulo = 16;
            // For example 1000x750 becomes 992x736, since 1000 % 16 = 8 and 750 % 16 = 14.
            width = bgParams[0] - bgParams[0] % modulo;
            height = bgParams[1] - bgParams[1] % modulo;
            Bitmap scaledFrame = scaleBitmap(frame, width, height);
            // The size is read back from the scaled bitmap, because createBitmap rounds the scaled
            // size and the encoder must match what encodeFrame will produce.
            width = scaledFrame.getWidth();
            height = scaledFrame.getHeight();
            frame.recycle();
            scaledFrame.recycle();
        }
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // COLOR_FormatSurface is required so the encoder takes its input from createInputSurface
        // instead of from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, enableHW ? 3000000 : 2000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Requests a key frame every 10 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        // MediaCodec requires this order: configure first, then createInputSurface, then start.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
        codec.start();
        String outputFilePath = new File(outputDir, outputName + ".mp4").toString();
        try {
            muxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            return false;
        }
        // Resets per-session state; the track index is set and the muxer started only when the
        // encoder reports its output format.
        videoTrack = -1;
        muxerStarted = false;
        presentationTimeUs = 0;
        lastWrittenTimeUs = 0;
        elapsedUs = 0;
        return true;
    }

    /**
     * With endOfStream false it returns at the first empty 10 ms poll, so encodeFrame is not held
     * up. With true it keeps polling until a buffer carries the end-of-stream flag.
     */
    private void drainEncoder(boolean endOfStream) {
        final int TIMEOUT_USEC = 10000;
        if (endOfStream) {
            codec.signalEndOfInputStream();
        }
        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
        while (true) {
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            }
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = codec.getOutputBuffers();
            }
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A MediaMuxer takes tracks only before start, so a second format change cannot be
                // handled.
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = codec.getOutputFormat();
                videoTrack = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            }
            else if (encoderStatus < 0) {
                // other negative statuses are ignored
            }
            else {
                ByteBuffer encodedData;
                if (useOutputBufferApi) {
                    encodedData = codec.getOutputBuffer(encoderStatus);
                }
                else {
                    encodedData = encoderOutputBuffers[encoderStatus];
                }
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }
                // Codec-config data such as SPS/PPS already reaches the muxer through the output
                // format, so setting the size to zero keeps it out of the sample stream.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    ((Buffer) encodedData).position(bufferInfo.offset);
                    ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
                    // The codec's own timestamp is replaced with the counter, so output timing
                    // depends only on the durations given to encodeFrame.
                    bufferInfo.presentationTimeUs = presentationTimeUs;
                    // The counter advances even for dropped samples. With 10,000 µs frames the
                    // timestamps are 0, 10,000 and 20,000: the first is written, the second is
                    // 10,000 µs after it (under 16,666) and is dropped, and the third is 20,000 µs
                    // after it and is written.
                    if (presentationTimeUs == 0 || presentationTimeUs - lastWrittenTimeUs >= minFrameIntervalUs) {
                        muxer.writeSampleData(videoTrack, encodedData, bufferInfo);
                        lastWrittenTimeUs = presentationTimeUs;
                    }
                    presentationTimeUs = presentationTimeUs + (frameDurationUs);
                }
                // Hands the buffer back to the codec; false means nothing is rendered, as the
                // encoder has no output surface.
                codec.releaseOutputBuffer(encoderStatus, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Each resource is cleared after release, so a second call, as made by finish after a failure,
     * skips what is already gone. A muxer failure is printed and the field is still cleared.
     */
    private void releaseResources() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            try {
                muxer.stop();
                muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            muxer = null;
        }
    }

    /**
     * Track 0 of the file at outputPath is read as video and track 0 of videoPath as audio,
     * written to a new file named from the current time in outputDir. Returns that file's absolute
     * path, or null when retry is true or anything throws.
     */
    public String mergeAudio(boolean retry, String videoPath, long maxSongLoops)
    {
        String res = null;
        String outputPath = outputDir + "/myVideo_" + System.currentTimeMillis() + ".mp4";
        File f = new File(outputPath);
        int bufferSize = 1024 * 256;
        MediaExtractor vidSource = null;
        MediaExtractor audioSource = null;
        MediaMuxer mux = null;
        try
        {
            f.createNewFile();
            res = f.getAbsolutePath();
            vidSource = new MediaExtractor();
            vidSource.setDataSource(this.outputPath);
            audioSource = new MediaExtractor();
            audioSource.setDataSource(videoPath);
            mux = new MediaMuxer(res, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            vidSource.selectTrack(0);
            int vidTrack = mux.addTrack(vidSource.getTrackFormat(0));
            audioSource.selectTrack(0);
            int audTrack = mux.addTrack(audioSource.getTrackFormat(0));
            boolean isDone = false;
            ByteBuffer videoBuff = ByteBuffer.allocate(bufferSize);
            ByteBuffer sourceBuff = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo vidInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo sBuffInfo = new MediaCodec.BufferInfo();
            vidSource.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            audioSource.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            mux.start();
            // readSampleData stores the sample starting at byte 100, so the info offset must also
            // be 100; each sample can use 256 KiB less 100 bytes.
            vidInfo.offset = 100;
            vidInfo.size = vidSource.readSampleData(videoBuff, 100);
            vidInfo.presentationTimeUs = 0;
            vidInfo.flags = vidSource.getSampleFlags();
            mux.writeSampleData(vidTrack, videoBuff, vidInfo);
            audioSource.advance();
            // The second audio sample's timestamp becomes both the shift added to later video
            // timestamps and the step used by the silence and padding loops.
            long presentationTimeUs = audioSource.getSampleTime();
            vidInfo.offset = 100;
            // There is no advance between the two reads, so the first video sample is read again
            // and written at the shifted time.
            vidInfo.size = vidSource.readSampleData(videoBuff, 100);
            vidInfo.presentationTimeUs = presentationTimeUs;
            vidInfo.flags = vidSource.getSampleFlags();
            mux.writeSampleData(vidTrack, videoBuff, vidInfo);
            audioSource.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            int frameCnt = 0;
            // sBuffInfo.size is still zero here, so the loop ends only when the video extractor
            // runs out of samples. With a 20,000 µs shift, a video sample at 66,666 µs is written
            // at 86,666 µs.
            while (!isDone && !retry)
            {
                vidInfo.offset = 100;
                vidInfo.size = vidSource.readSampleData(videoBuff, 100);
                if (vidInfo.size < 0 || sBuffInfo.size < 0)
                {
                    isDone = true;
                    vidInfo.size = 0;
                }
                else
                {
                    vidInfo.presentationTimeUs = presentationTimeUs + vidSource.getSampleTime();
                    vidInfo.flags = vidSource.getSampleFlags();
                    mux.writeSampleData(vidTrack, videoBuff, vidInfo);
                    vidSource.advance();
                    frameCnt++;
                    AnimatorLog.debug(Mp4Writer.class.getSimpleName(), "Frame (" + frameCnt + ") Video PresentationTimeUs:" + vidInfo.presentationTimeUs + " Flags:" + vidInfo.flags + " Size(KB) " + vidInfo.size / 1024);
                    AnimatorLog.debug(Mp4Writer.class.getSimpleName(), "Frame (" + frameCnt + ") Audio PresentationTimeUs:" + sBuffInfo.presentationTimeUs + " Flags:" + sBuffInfo.flags + " Size(KB) " + sBuffInfo.size / 1024);
                }
            }
            boolean audioDone = false;
            int audioFrameCnt = 0;
            // leading audio samples written from the still empty buffer
            int silenceTimeUs;
            // silenceTimeUs grows by the shift each pass and is capped by maxSongLoops. With a
            // 20,000 µs shift and a cap of 50,000, samples go out at 0, 20,000 and 40,000, and
            // silenceTimeUs ends at 60,000, one step past the last.
            for (silenceTimeUs = 0; silenceTimeUs <= maxSongLoops && sBuffInfo.presentationTimeUs < vidInfo.presentationTimeUs; silenceTimeUs = (int) (silenceTimeUs + presentationTimeUs))
            {
                sBuffInfo.offset = 100;
                sBuffInfo.size = 100;
                sBuffInfo.presentationTimeUs = silenceTimeUs;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    sBuffInfo.flags = MediaExtractor.SAMPLE_FLAG_SYNC;
                }
                else
                    sBuffInfo.flags = MediaExtractor.SAMPLE_FLAG_SYNC;
                mux.writeSampleData(audTrack, sourceBuff, sBuffInfo);
            }
            // Copies real audio samples shifted by silenceTimeUs until the audio runs out or
            // reaches the last video timestamp.
            while (!audioDone && !retry && sBuffInfo.presentationTimeUs < vidInfo.presentationTimeUs)
            {
                audioFrameCnt++;
                sBuffInfo.offset = 100;
                sBuffInfo.size = audioSource.readSampleData(sourceBuff,100);
                if (vidInfo.size < 0 || sBuffInfo.size < 0)
                {
                    audioDone = true;
                    sBuffInfo.size = 0;
                }
                else
                {
                    sBuffInfo.presentationTimeUs = audioSource.getSampleTime() + silenceTimeUs;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        sBuffInfo.flags = MediaExtractor.SAMPLE_FLAG_SYNC;
                    }
                    else
                        sBuffInfo.flags = MediaExtractor.SAMPLE_FLAG_SYNC;
                    mux.writeSampleData(audTrack, sourceBuff, sBuffInfo);
                    audioSource.advance();
                    AnimatorLog.debug("Mp4Writer", "Frame (" + frameCnt + ") Video PresentationTimeUs:" + vidInfo.presentationTimeUs + " Flags:" + vidInfo.flags + " Size(KB) " + vidInfo.size / 1024);
                    AnimatorLog.debug("Mp4Writer", "Frame (" + frameCnt + ") Audio PresentationTimeUs:" + sBuffInfo.presentationTimeUs + " Flags:" + sBuffInfo.flags + " Size(KB) " + sBuffInfo.size / 1024);
                }
            }
            // pad the rest of the audio track with zeroed samples
            ((Buffer) sourceBuff).clear();
            // Writing 1024 zero bytes covers bytes 100 to 199, the range each padding sample
            // reads.
            byte[] bytes = new byte[1024];
            sourceBuff.put(bytes);
            ((Buffer) sourceBuff).clear();
            // sBuffInfo.size is set to 100 and vidInfo.size was left at zero when the video loop
            // ended, so every pass adds one shift step until the audio time reaches the last video
            // time.
            while (sBuffInfo.presentationTimeUs < vidInfo.presentationTimeUs)
            {
                audioFrameCnt++;
                sBuffInfo.offset = 100;
                sBuffInfo.size = 100;
                if (vidInfo.size < 0 || sBuffInfo.size < 0)
                {
                    sBuffInfo.size = 0;
                }
                else
                {
                    sBuffInfo.presentationTimeUs += presentationTimeUs;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        sBuffInfo.flags = MediaExtractor.SAMPLE_FLAG_SYNC;
                    }
                    else
                        sBuffInfo.flags = MediaExtractor.SAMPLE_FLAG_SYNC;
                    mux.writeSampleData(audTrack, sourceBuff, sBuffInfo);
                    audioSource.advance();
                    AnimatorLog.debug("Mp4Writer", "Frame (" + frameCnt + ") Video PresentationTimeUs:" + vidInfo.presentationTimeUs + " Flags:" + vidInfo.flags + " Size(KB) " + vidInfo.size / 1024);
                    AnimatorLog.debug("Mp4Writer", "Frame (" + frameCnt + ") Audio PresentationTimeUs:" + sBuffInfo.presentationTimeUs + " Flags:" + sBuffInfo.flags + " Size(KB) " + sBuffInfo.size / 1024);
                }
            }

            // Both branches stop and release the muxer; retry only changes the returned value to
            // null.
            if (retry)
            {
                mux.stop();
                mux.release();
                res = null;
            }
            else
            {
                mux.stop();
                mux.release();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Deletes the partly written output so a failed merge leaves no file behind.
            if (f.exists())
            {
                f.delete();
            }
            res = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (f.exists())
            {
                f.delete();
            }
            res = null;
        }
        finally
        {
            // The muxer is released again here even after a normal stop, and any exception from
            // that second release is printed and ignored.
            if (vidSource != null)
                vidSource.release();
            if (audioSource != null)
                audioSource.release();
            if (mux != null)
            {
                try
                {
                    mux.release();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

}
