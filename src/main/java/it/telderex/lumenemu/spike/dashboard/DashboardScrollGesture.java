/*
 * Decides whether one touch is a vertical drag and reports each time its vertical direction is set
 * or reverses. Call `start` on touch-down and `move` on each movement; `cancel`, or a move that is
 * mostly horizontal, makes `move` return 0 until the next `start`.
 */
package it.telderex.lumenemu.spike.dashboard;

/** Small touch-direction state machine for dashboard scrolling. */
final class DashboardScrollGesture {
    private final float touchSlop;
    private final float directionThreshold;

    private boolean tracking;
    private boolean vertical;
    private int direction;
    private float startX;
    private float startY;
    /**
     * The farthest y reached in the current direction. A reversal is measured from here, not from
     * startY.
     */
    private float extremeY;

    DashboardScrollGesture(float touchSlop, float directionThreshold) {
        this.touchSlop = Math.max(0f, touchSlop);
        // The direction threshold is kept at least as large as the slop, and the slop is never
        // negative.
        this.directionThreshold = Math.max(this.touchSlop, directionThreshold);
    }

    void start(float x, float y) {
        tracking = true;
        vertical = false;
        direction = 0;
        startX = x;
        startY = y;
        extremeY = y;
    }

    void cancel() {
        tracking = false;
    }

    /**
     * Returns 1 (increasing y) or -1 (decreasing y) when a vertical direction is
     * established or reverses, else 0.
     */
    int move(float x, float y) {
        if (!tracking) {
            return 0;
        }
        float distanceX = x - startX;
        float distanceY = y - startY;
        if (!vertical) {
            float totalDistance =
                    Math.max(Math.abs(distanceX), Math.abs(distanceY));
            // Nothing is decided while the finger stays within the slop on both axes. An exact tie
            // counts as horizontal and cancels tracking.
            if (totalDistance <= touchSlop) {
                return 0;
            }
            if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                cancel();
                return 0;
            }
            vertical = true;
        }

        if (direction == 0) {
            if (distanceY == 0f || Math.abs(distanceY) < directionThreshold) {
                return 0;
            }
            direction = distanceY > 0f ? 1 : -1;
            extremeY = y;
            return direction;
        }

        // Example with threshold 20 and direction 1: the finger moves 100→180 (extreme becomes
        // 180), then 165 (delta -15, returns 0), then 160 (delta -20), so direction flips to -1
        // and -1 is returned.
        float fingerDelta = y - extremeY;
        if (fingerDelta * direction >= 0f) {
            extremeY = y;
            return 0;
        }
        if (Math.abs(fingerDelta) >= directionThreshold) {
            direction = -direction;
            extremeY = y;
            return direction;
        }
        return 0;
    }
}
