package app.material;

import app.shape.Corner;
import app.shape.FixedCorner;

public final class ShapeCorners {

    public static final FixedCorner zeroCorner = new FixedCorner(0.0f);

    public final Corner topLeftCorner;
    public final Corner bottomLeftCorner;
    public final Corner bottomRightCorner;
    public final Corner topRightCorner;

    /**
     * Parameter order is top-left, top-right, bottom-left, bottom-right, not the field order;
     * callers must follow the parameters.
     */
    public ShapeCorners(Corner topLeftCorner, Corner topRightCorner, Corner bottomLeftCorner,
                 Corner bottomRightCorner) {
        this.topLeftCorner = topLeftCorner;
        this.bottomLeftCorner = bottomLeftCorner;
        this.bottomRightCorner = bottomRightCorner;
        this.topRightCorner = topRightCorner;
    }

}
