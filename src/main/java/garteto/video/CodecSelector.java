/*
 * Builds a CodecChoice from the platform's encoder list. getEncoders filters that list to encoders
 * of the MIME type in platform order, isSoftware tells software names by prefix, and select fills
 * a primary and a fallback name. Both names are always non-null on return, even when no encoder
 * matches.
 */
package garteto.video;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks an encoder for a MIME type from the platform codec list. Hardware encoders come first in
 * that list, so the first match is normally the hardware one; the software encoders (names
 * starting with a prefix below) are the fallback.
 */
@TargetApi(18)
public class CodecSelector {

    /**
     * The platform's software H.264 encoders, newest naming first.
     */
    public static String[] fallbackCodecNames = {"c2.android.avc.encoder", "OMX.google.h264.encoder"};

    /**
     * isSoftware matches names against these prefixes by startsWith.
     */
    private static final String[] SOFTWARE_PREFIXES = {"OMX.google.", "c2.android."};

    public static class CodecChoice {
        /**
         * The encoder to create first. It is a fallback name when the list has no match.
         */
        public String codecName;
        /**
         * The encoder to try when codecName cannot be created.
         */
        public String fallbackName;
    }

    /**
     * With softwareOnly set, hardware encoders are skipped.
     */
    public static CodecChoice select(String mimeType, boolean softwareOnly) {
        CodecChoice choice = new CodecChoice();
        for (MediaCodecInfo info : getEncoders(mimeType)) {
            boolean software = isSoftware(info.getName());
            // With [hwA, OMX.google.h264.encoder] and softwareOnly false, hwA becomes codecName
            // and the Google encoder becomes fallbackName. With softwareOnly true, hwA is skipped
            // and the Google encoder becomes codecName.
            if (choice.codecName == null && (software || !softwareOnly)) {
                choice.codecName = info.getName();
            } else if (choice.fallbackName == null && software) {
                choice.fallbackName = info.getName();
            }
        }
        if (choice.fallbackName == null) {
            // The first name of fallbackCodecNames is used whatever the MIME type. In the
            // softwareOnly example above, fallbackName becomes "c2.android.avc.encoder".
            choice.fallbackName = fallbackCodecNames[0];
        }
        if (choice.codecName == null) {
            // When no encoder matches, both fields hold the same name.
            choice.codecName = choice.fallbackName;
        }
        return choice;
    }

    private static List<MediaCodecInfo> getEncoders(String mimeType) {
        MediaCodecInfo[] infos;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // REGULAR_CODECS lists only codecs for regular buffer-to-buffer use.
            infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        } else {
            // Before Lollipop the list is read by index.
            infos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
            for (int i = 0; i < infos.length; i++) {
                infos[i] = MediaCodecList.getCodecInfoAt(i);
            }
        }
        List<MediaCodecInfo> encoders = new ArrayList<>();
        for (MediaCodecInfo info : infos) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // MIME types compare case-insensitively, and the break adds an encoder once even
                // if several of its types match.
                if (type.equalsIgnoreCase(mimeType)) {
                    encoders.add(info);
                    break;
                }
            }
        }
        return encoders;
    }

    private static boolean isSoftware(String codecName) {
        for (String prefix : SOFTWARE_PREFIXES) {
            if (codecName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
