package com.github.rubensousa.previewseekbar.media3;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static int previewAnimationEnabled = 0x7f0401d0;
        public static int previewAutoHide = 0x7f0401d1;
        public static int previewEnabled = 0x7f0401d2;
        public static int previewFrameLayout = 0x7f0401d3;
    }

    public static final class styleable {

        private styleable() {
        }

        public static int PreviewTimeBar_previewAnimationEnabled = 0;
        public static int PreviewTimeBar_previewAutoHide = 1;
        public static int PreviewTimeBar_previewEnabled = 2;
        public static int PreviewTimeBar_previewFrameLayout = 3;
        public static int[] PreviewTimeBar = {
                R.attr.previewAnimationEnabled,
                R.attr.previewAutoHide,
                R.attr.previewEnabled,
                R.attr.previewFrameLayout,
        };
    }
}
