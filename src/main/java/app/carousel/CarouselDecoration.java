package app.carousel;

/* first-commit code kept out of the compile: it needs library internals with no public API
import android.graphics.Canvas;
import android.graphics.Color;
*/
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

/* first-commit code kept out of the compile: it needs library internals with no public API
import c0.E;
import c0.G_2;
*/

/* first-commit code kept out of the compile: it needs library internals with no public API
import com.google.android.material.carousel.CarouselLayoutManager;
*/

/* first-commit code kept out of the compile: it needs library internals with no public API
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
*/

/**
 * Draws one vertical line at x = 0 per item, from D() down to o - A() of the carousel's layout
 * manager.
 */
public final class CarouselDecoration extends RecyclerView.ItemDecoration {
    public final Paint paint;
/* first-commit code kept out of the compile: it needs library internals with no public API
    public final List<CarouselItem> items;
*/

    {
        // The first initializer must run first: the second one configures this paint.
        paint = new Paint();
/* first-commit code kept out of the compile: it needs library internals with no public API
        items = Collections.unmodifiableList(new ArrayList<>());
*/
    }

    {
        paint.setStrokeWidth(5.0f);
        paint.setColor(0xFFFF00FF);
    }

/* first-commit code kept out of the compile: it needs library internals with no public API
    @Override
    public final void b(Canvas c, RecyclerView parent) {
        Paint paint = this.paint;
        // Replaces the initializer's 5.0f width on every draw.
        paint.setStrokeWidth(parent.getResources().getDimension(2131165416));

        for (CarouselItem item : items) {
            // blend magenta toward blue by t
            float t = 0.0f;
            float inverse = 1.0f - t;
            float alpha = Color.alpha(0xFF0000FF) * t + Color.alpha(0xFFFF00FF) * inverse;
            float red = Color.red(0xFF0000FF) * t + Color.red(0xFFFF00FF) * inverse;
            float green = Color.green(0xFF0000FF) * t + Color.green(0xFFFF00FF) * inverse;
            float blue = Color.blue(0xFF0000FF) * t + Color.blue(0xFFFF00FF) * inverse;
            // Each channel is blue * t + magenta * (1 - t), truncated by the int cast. With t =
            // 0.5, red is 0 * 0.5 + 255 * 0.5 = 127.5, which becomes 127.
            paint.setColor(Color.argb((int) alpha, (int) red, (int) green, (int) blue));

            // Both casts throw ClassCastException unless the RecyclerView uses a
            // CarouselLayoutManager.
            float top = ((CarouselLayoutManager) parent.getLayoutManager()).D();
            G_2 layoutManager = (CarouselLayoutManager) parent.getLayoutManager();
            c.drawLine(0.0f, top, 0.0f, layoutManager.o - layoutManager.A(), paint);
        }
    }
*/
}
