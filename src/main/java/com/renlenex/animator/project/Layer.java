/*
 * Holds the timing and placement shared by all layers: start frame, duration, frames per image,
 * auto reverse, the hidden flag, position, size, rotation and opacity. A layer can be built empty,
 * copied from another layer, or restored from the map that serialize writes, which uses the same
 * keys. Subclasses report their image count through getCount, and getLength combines it with the
 * timing. The setters for timing, opacity and hidden mark the project dirty; the position, size
 * and rotation setters do not.
 */
package com.renlenex.animator.project;

import java.io.Serializable;
import java.util.HashMap;

public abstract class Layer implements Serializable {

        /**
         * First timeline frame on which the layer shows.
         */
        protected int start;
        /**
         * Number of frames shown; 0 means the length follows from the image count and scale.
         */
        protected int duration;
        /**
         * Number of frames each image stays on screen.
         */
        protected int scale;
        protected boolean autoReverse;
        private boolean isHidden;
        private float x;
        private float y;
        private float width = 1f;
        private float height = 1f;
        private float rotation;
        private float opacity = 1f;

        /**
         * A stored -1 leaves start, duration or scale at the Java default of 0, since this
         * constructor sets no other default. The six transform values are read together, and only
         * when opacity is present; otherwise width, height and opacity keep 1 from their
         * initializers. The hidden key is optional.
         */
        public Layer(HashMap<String, Object> state) {
            if (state != null) {
                int t = (int) state.get("start");
                if (t != -1) {
                    start = t;
                }
                t = (int) state.get("duration");
                if (t != -1) {
                    duration = t;
                }
                t = (int) state.get("scale");
                if (t != -1) {
                    scale = t;
                }
                autoReverse = (boolean) state.get("autoReverse");
                if(state.containsKey("opacity")) {
                    float op = (float) state.get("opacity");
                    float rot = (float) state.get("rotation");
                    float xPos = (float) state.get("x");
                    float yPos = (float) state.get("y");
                    float wid = (float) state.get("width");
                    float hei = (float) state.get("height");
                    x = xPos;
                    y = yPos;
                    width = wid;
                    height = hei;
                    opacity = op;
                    rotation = rot;
                }

                if(state.containsKey("hidden")) {
                    Boolean isLayerHidden = (Boolean) state.get("hidden");
                    isHidden = isLayerHidden;
                }
            }
        }

        public Layer() {
            start = 0;
            duration = 0;
            scale = 1;
            autoReverse = false;
            isHidden = false;
            x = 0f;
            y = 0f;
            width = 1f;
            height = 1f;
            rotation = 0f;
            opacity = 1f;
        }

        public Layer(Layer layer) {
            start = layer.start;
            duration = layer.duration;
            scale = layer.scale;
            autoReverse = layer.autoReverse;
            rotation = layer.rotation;
            x = layer.x;
            y = layer.y;
            width = layer.width;
            height = layer.height;
            opacity = layer.opacity;
            isHidden = layer.isHidden;
        }

        public HashMap<String, Object> serialize() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("start", start);
            params.put("duration", duration);
            params.put("scale", scale);
            params.put("autoReverse", autoReverse);
            params.put("x",x);
            params.put("y",y);
            params.put("width",width);
            params.put("height",height);
            params.put("opacity",opacity);
            params.put("rotation",rotation);
            params.put("hidden",isHidden);
            return params;
        }

        /**
         * With duration 0, the end is start plus scale frames for each image, counting the
         * mirrored images under auto reverse: start 3, four images, scale 2 and auto reverse give
         * 3 + 2 * 6 = 15. A fixed duration gives start plus duration.
         */
        public int getLength() {
            int length = 0;
            if (duration == 0) {
                int x = getCount();
                x = autoReverse && x > 2 ? 2 * x - 2 : x;
                length = start + scale * x;
            } else {
                length = start + duration;
            }
            return length;
        }

        public abstract int getCount();

        public int getStart() {
            return start;
        }

        public int getDuration() {
            return duration;
        }

        public float getOpacity() {
            return opacity;
        }

        public boolean isAutoReverse() {
            return autoReverse;
        }

        public int getScale() {
            return scale;
        }

        public void setAutoReverse(boolean x) {
            autoReverse = x;
            ProjectManager.getInstance().markDirty();
        }

        public void setStart(int x) {
            start = x;
            ProjectManager.getInstance().markDirty();
        }

        public void setDuration(int x) {
            duration = x;
            ProjectManager.getInstance().markDirty();
        }

        public void setScale(int x) {
            scale = x;
            ProjectManager.getInstance().markDirty();
        }

        public void setOpacity(float x) {
            opacity = x;
            ProjectManager.getInstance().markDirty();
        }

        public boolean isHidden() {
            return isHidden;
        }

        public void setHidden(boolean isHidden) {
            this.isHidden = isHidden;
            ProjectManager.getInstance().markDirty();
        }

        public float getHeight() {
            return height;
        }

        public float getWidth() {
            return width;
        }

        public float getRotation() {
            return rotation;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setWidth(float width) {
            this.width = width;
        }

        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }
    }
