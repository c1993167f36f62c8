package app.material;

import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;

public final class ShapeCorners {

    public static final AbsoluteCornerSize zeroCorner = new AbsoluteCornerSize(0.0f);

    public final CornerSize topLeftCorner;
    public final CornerSize bottomLeftCorner;
    public final CornerSize bottomRightCorner;
    public final CornerSize topRightCorner;

    /**
     * Parameter order is top-left, top-right, bottom-left, bottom-right, not the field order;
     * callers must follow the parameters.
     */
    public ShapeCorners(CornerSize topLeftCorner, CornerSize topRightCorner, CornerSize bottomLeftCorner,
                 CornerSize bottomRightCorner) {
        this.topLeftCorner = topLeftCorner;
        this.bottomLeftCorner = bottomLeftCorner;
        this.bottomRightCorner = bottomRightCorner;
        this.topRightCorner = topRightCorner;
    }

}
