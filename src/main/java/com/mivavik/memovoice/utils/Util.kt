/*
 * String helpers split a file name at its last dot and turn a bare extension into the codec labels
 * that TranscodeProgressActivity compares against.
 */
package com.mivavik.memovoice.utils

class Util {
    companion object {
        fun getFileNameWithoutExtension(p: String): String {
            // A dot must exist and be neither the first nor the last character; for example,
            // "a.mp3" gives "a", while ".mp3" and "a." give "".
            return if (p.lastIndexOf(".") > 0 &&
                    p.lastIndexOf(".") <= p.length - 2) {
                p.substring(0, p.lastIndexOf("."));
            } else
                ""
        }

        fun getFilePathExtension(p: String): String {
            return if (p.lastIndexOf(".") > 0 &&
                    p.lastIndexOf(".") <= p.length - 2) {
                // Keeps the dot, so "a.mp3" returns ".mp3".
                p.substring(p.lastIndexOf("."), p.length);
            } else
                ""
        }

        /**
         * The match is case-sensitive and expects no dot, so ".mp3" or "MP3" map to "none".
         */
        fun extensionToReadableFormat(ext: String): String {
            var ret = "none"
            if (ext == "opus") {
                ret = "Opus"
            } else if (ext == "mp3") {
                ret = "MP3"
            } else if (ext == "aac") {
                ret = "AAC"
            } else if (ext == "wav") {
                ret = "WAV"
            }
            return ret
        }
    }
}
