/*
 * Describes how a project is rendered to video or to GIF, as serializable option holders and two
 * enums. VideoOptions and GifOptions each keep their render settings next to an output path. From
 * that path they derive an output directory and a base name, and join the two into a sibling
 * ".mp4" path. VideoResolution maps a height to a width, and VideoFormat maps a numeric code to a
 * container name. Both enums parse strings and return null for any text they don't recognise.
 */
package com.renlenex.animator.videogenerator;

import java.io.File;
import java.io.Serializable;

public class ProjectVideoGenerator {

    private static int defaultFps = 20;
    private static int defaultQuality = 50;
    public static int formatVersion = 1;

    public static class VideoOptions implements Serializable {
        /**
         * Stays null until setmUid is called, because the constructor never sets it.
         */
        private String mUid;
        private int fps;
        private float quality;
        private String outputPath;
        private int duration;
        private VideoResolution resolution;
        private VideoFormat format;
        private File audioFile;

        public VideoOptions(int fps, float quality, int duration, String outputPath, VideoResolution resolution, VideoFormat format, File audioFile) {
            this.fps = fps;
            this.quality = quality;
            this.outputPath = outputPath;
            this.duration = duration;
            this.resolution = resolution;
            this.audioFile = audioFile;
            this.format = format;
        }

        /**
         * Uses the parent directory and the extensionless name of outputPath, so the extension
         * always becomes .mp4 whatever the format field holds; "/out/clip.webm" gives
         * "/out/clip.mp4".
         */
        public String setupVideoPathMP4AndGet() {
            return getOutputDir() + "/" + getOutputName() + ".mp4";
        }

        public String getOutputDir() {
            File dirFile = new File(outputPath);
            // getParentFile returns null when outputPath has no directory part, as with
            // "clip.mp4", and the call then throws NullPointerException. outputPath must include a
            // directory.
            return dirFile.getParentFile().getAbsolutePath();
        }

        public String getmUid() {
            return mUid;
        }

        public void setmUid(String mUid) {
            this.mUid = mUid;
        }

        public String getOutputName() {
            File outputPathFile = new File(outputPath);
            String outputName = outputPathFile.getName();
            // lastIndexOf gives -1 when there is no dot. The ext > 0 test also keeps a leading-dot
            // name such as ".hidden" whole. Only the last dot is cut, so "a.b.mp4" yields "a.b".
            int ext = outputName.lastIndexOf(".");
            return ext > 0 ? outputName.substring(0, ext) : outputName;
        }

        public int getFps() {
            return fps;
        }

        public void setFps(int fps) {
            this.fps = fps;
        }

        public float getQuality() {
            return quality;
        }

        public void setQuality(float quality) {
            this.quality = quality;
        }

        public String getOutputPath() {
            return outputPath;
        }

        public void setOutputPath(String outputPath) {
            this.outputPath = outputPath;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public VideoResolution getResolution() {
            return resolution;
        }

        public void setResolution(VideoResolution resolution) {
            this.resolution = resolution;
        }

        public void setFormat(VideoFormat format) {
            this.format = format;
        }

        public VideoFormat getFormat() {
            return format;
        }

        public File getAudioFile() {
            return audioFile;
        }

        public void setAudioFile(File audioFile) {
            this.audioFile = audioFile;
        }
    }

    /**
     * Width, height and colour count are fixed per instance at 640, 480 and 256. Only the delay,
     * quality and output path can be set.
     */
    public static class GifOptions implements Serializable {
        private String mUid;
        private final int WIDTH = 640;
        private final int HEIGHT = 480;
        private final int COLORMX = 256;
        private double delay;
        private int quality;
        private String outputPath;

        public GifOptions(double delay, int quality, String outputPath) {
            this.delay = delay;
            this.quality = quality;
            this.outputPath = outputPath;
        }

        public String getmUid() {
            return mUid;
        }

        public void setmUid(String mUid) {
            this.mUid = mUid;
        }

        public void setDelay(double delay) {
            this.delay = delay;
        }

        public void setQuality(int quality) {
            this.quality = quality;
        }

        public void setOutputPath(String outputPath) {
            this.outputPath = outputPath;
        }

        public int getCOLORMX() {
            return COLORMX;
        }

        public double getDelay() {
            return delay;
        }

        public int getQuality() {
            return quality;
        }

        public String getOutputPath() {
            return outputPath;
        }

        /**
         * Derives the path the same way VideoOptions does, so the video lands beside the GIF with
         * the same base name; "/out/anim.gif" gives "/out/anim.mp4".
         */
        public String setupGifToVideoPathAndGet() {
            return getOutputDir() + "/" + getOutputName() + ".mp4";
        }

        public String getOutputDir() {
            File dirFile = new File(outputPath);
            return dirFile.getParentFile().getAbsolutePath();
        }

        public String getOutputName() {
            File outputPathFile = new File(outputPath);
            String outputName = outputPathFile.getName();
            int ext = outputName.lastIndexOf(".");
            return ext > 0 ? outputName.substring(0, ext) : outputName;
        }

        public int getWidth() {
            return WIDTH;
        }

        public int getHeight() {
            return HEIGHT;
        }
    }

    /**
     * val is the frame height, and the constructor chooses a matching width for it.
     */
    public enum VideoResolution {
        p720(720),
        p1080(1080),
        p1072(1072),
        p496(496);
        private int val;
        private int width;


        VideoResolution(int val) {
            this.val = val;
            // 720 maps to 1280 and both 1080 and 1072 map to 1920, while 496 stays square. The 4:3
            // default applies only to a constant whose height is listed under no case; a height of
            // 600 would give 800.
            switch (val) {
                case 720:
                    width = 1280;
                    break;
                case 1080:
                    width = 1920;
                    break;
                case 1072:
                    width = 1920;
                    break;
                case 496:
                    width = 496;
                    break;
                default:
                    width = (this.val * 4) / 3;
                    break;
            }
        }

        public int getHeight() {
            return val;
        }

        /**
         * Matching is exact and case-sensitive, and only p1080 and p720 can be returned; p1072 and
         * p496 are never produced here. A null s throws NullPointerException.
         */
        public static VideoResolution fromString(String s) {
            if (s.equals("1080p")) {
                return p1080;
            } else if (s.equals("720p")) {
                return p720;
            } else {
                return null;
            }
        }

        public int getWidth() {
            return width;
        }
    }

    public enum VideoFormat {
        mp4(1),
        webm(2);
        private int val;
        private String format;

        VideoFormat(int val) {
            this.val = val;
            // Code 2 becomes "webm" and code 1 becomes "mp4"; any other code also falls back to
            // "mp4".
            switch (val) {
                case 2:
                    format = "webm";
                    break;
                case 1:
                    format = "mp4";
                    break;
                default:
                    format = "mp4";
                    break;
            }
        }

        public String getFormat() {
            return format;
        }

        /**
         * Accepts only the uppercase names, so "mp4" or "webm" in lowercase returns null. A null s
         * throws NullPointerException.
         */
        public static VideoFormat formatFromString(String s) {
            if (s.equals("WEBM")) {
                return webm;
            } else if (s.equals("MP4")) {
                return mp4;
            }
            return null;
        }
    }
}
