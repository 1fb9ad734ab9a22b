/*
 * Holds a Glide cache key type and a load-source enum. GlideSignature pairs a version number with
 * a random int picked once for each new instance. genSignature can change the version later, while
 * the random part survives parceling and is never regenerated.
 */
package com.renlenex.animator.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.bumptech.glide.load.Key;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Random;

public class GlideLoader {
    /**
     * Equality and hashCode use only currentVersion, while the disk cache key uses the random
     * signature and currentVersion.
     */
    public static class GlideSignature implements Parcelable, Key, Serializable {
        /**
         * Boxed so that Parcel.writeValue and readValue can carry it; it is set only in the
         * constructors.
         */
        Integer signature;
        private int currentVersion;

        public GlideSignature(int currentVersion) {
            this.signature = new Random().nextInt();
            this.currentVersion = currentVersion;
        }

        protected GlideSignature(Parcel in) {
            currentVersion = in.readInt();
            signature = (Integer) in.readValue(Integer.class.getClassLoader());
        }

        /**
         * Changes the version on this same instance and returns it, so equality, the hash and the
         * disk key all change with it while the random part stays the same.
         */
        public GlideSignature genSignature (int currentVersion) {
            this.currentVersion = currentVersion;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof  GlideSignature) {
                return currentVersion == ((GlideSignature)o).currentVersion;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return currentVersion;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The first 8 bytes hold the signature and version, but the other 24 zero bytes are hashed
            // too, so changing the buffer size changes every disk key.
            messageDigest.update(ByteBuffer.allocate(32).putInt(signature).putInt(currentVersion).array());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the version and then the signature, the order in which the parcel constructor
         * reads them back.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(currentVersion);
            dest.writeValue(signature);
        }

        public static final Creator<GlideSignature> CREATOR = new Creator<GlideSignature>() {
            @Override
            public GlideSignature createFromParcel(Parcel in) {
                return new GlideSignature(in);
            }

            @Override
            public GlideSignature[] newArray(int size) {
                return new GlideSignature[size];
            }
        };
    }

    public enum LoadSource {
        CARDVIEW, USUAL;
    }
}
