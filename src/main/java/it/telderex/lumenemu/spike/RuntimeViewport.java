/*
 * An immutable pixel rectangle in container coordinates, computed by fit and shared by the surface
 * layout and the overlay's label placement.
 */
package it.telderex.lumenemu.spike;

/** Fits the runtime's 16:9 logical display into the safe Android presentation area. */
final class RuntimeViewport {
    static final int LOGICAL_WIDTH = 1920;
    static final int LOGICAL_HEIGHT = 1080;

    final int left;
    final int top;
    final int width;
    final int height;

    private RuntimeViewport(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    static RuntimeViewport fit(
            int containerWidth,
            int containerHeight,
            int insetLeft,
            int insetTop,
            int insetRight,
            int insetBottom
    ) {
        // Negative sizes and insets clamp to zero, and insets are capped so the safe area never
        // goes negative. For example, 2400×1080 with a 100-px left cutout gives a safe area of
        // 2300×1080, scale 1.0, a 1920×1080 box, left 100 + 190 = 290 and top 0.
        int normalizedWidth = Math.max(0, containerWidth);
        int normalizedHeight = Math.max(0, containerHeight);
        int availableLeft = Math.min(normalizedWidth, Math.max(0, insetLeft));
        int availableTop = Math.min(normalizedHeight, Math.max(0, insetTop));
        int availableRight = Math.min(
                normalizedWidth - availableLeft,
                Math.max(0, insetRight)
        );
        int availableBottom = Math.min(
                normalizedHeight - availableTop,
                Math.max(0, insetBottom)
        );
        int safeWidth = normalizedWidth - availableLeft - availableRight;
        int safeHeight = normalizedHeight - availableTop - availableBottom;
        // With no safe area, a zero-size box is returned at the inset origin; callers treat zero
        // width or height as nothing to place.
        if (safeWidth == 0 || safeHeight == 0) {
            return new RuntimeViewport(availableLeft, availableTop, 0, 0);
        }

        double scale = Math.min(
                safeWidth / (double) LOGICAL_WIDTH,
                safeHeight / (double) LOGICAL_HEIGHT
        );
        // Flooring keeps the box inside the safe area, and the minimum of 1 keeps any positive
        // area at least one pixel in each direction.
        int width = Math.max(1, (int) Math.floor(LOGICAL_WIDTH * scale));
        int height = Math.max(1, (int) Math.floor(LOGICAL_HEIGHT * scale));
        return new RuntimeViewport(
                availableLeft + (safeWidth - width) / 2,
                availableTop + (safeHeight - height) / 2,
                width,
                height
        );
    }
}
