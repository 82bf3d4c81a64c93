package androidx.recyclerview;

public final class R {

    private R() {
    }

    public static final class dimen {

        private dimen() {
        }

        public static int fastscroll_default_thickness = 2131165324;
        public static int fastscroll_margin = 2131165325;
        public static int fastscroll_minimum_range = 2131165326;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165336;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165337;
        public static int item_touch_helper_swipe_escape_velocity = 2131165338;
    }

    public static final class id {

        private id() {
        }

        public static int item_touch_helper_previous_elevation = 2131362181;
    }

    public static final class styleable {

        private styleable() {
        }

        public static int RecyclerView_android_orientation = 0x00000000;
        public static int RecyclerView_android_clipToPadding = 0x00000001;
        public static int RecyclerView_android_descendantFocusability = 0x00000002;
        public static int[] RecyclerView = {
                android.R.attr.orientation,
                android.R.attr.clipToPadding,
                android.R.attr.descendantFocusability,
                R.attr.fastScrollEnabled,
                R.attr.fastScrollHorizontalThumbDrawable,
                R.attr.fastScrollHorizontalTrackDrawable,
                R.attr.fastScrollVerticalThumbDrawable,
                R.attr.fastScrollVerticalTrackDrawable,
                R.attr.layoutManager,
                R.attr.reverseLayout,
                R.attr.spanCount,
                R.attr.stackFromEnd,
        };
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }

    public static final class attr {

        private attr() {
        }

        public static int fastScrollEnabled = 0x7f0400dc;
        public static int fastScrollHorizontalThumbDrawable = 0x7f0400dd;
        public static int fastScrollHorizontalTrackDrawable = 0x7f0400de;
        public static int fastScrollVerticalThumbDrawable = 0x7f0400df;
        public static int fastScrollVerticalTrackDrawable = 0x7f0400e0;
        public static int layoutManager = 0x7f040132;
        public static int recyclerViewStyle = 0x7f0401e7;
        public static int reverseLayout = 0x7f0401f1;
        public static int spanCount = 0x7f040219;
        public static int stackFromEnd = 0x7f040229;
    }
}
