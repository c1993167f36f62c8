package app.material;

/* first-commit code kept out of the compile: it needs library internals with no public API
import app.shape.Corner;
import app.shape.FixedCorner;
*/

public final class ShapeCorners {

/* first-commit code kept out of the compile: it needs library internals with no public API
    public static final FixedCorner zeroCorner = new FixedCorner(0.0f);

    public final Corner topLeftCorner;
    public final Corner bottomLeftCorner;
    public final Corner bottomRightCorner;
    public final Corner topRightCorner;

*/
    /**
     * Parameter order is top-left, top-right, bottom-left, bottom-right, not the field order;
     * callers must follow the parameters.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public ShapeCorners(Corner topLeftCorner, Corner topRightCorner, Corner bottomLeftCorner,
                 Corner bottomRightCorner) {
        this.topLeftCorner = topLeftCorner;
        this.bottomLeftCorner = bottomLeftCorner;
        this.bottomRightCorner = bottomRightCorner;
        this.topRightCorner = topRightCorner;
    }
*/

}
