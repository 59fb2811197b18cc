// Plain stand-in for GeckoView (see GeckoSession.java and stubs/geckoview/README.md).
package org.mozilla.geckoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Shows its session's page as text: a grey bar with the loaded address, and the page's
 * <title> below it on white. With nothing loaded the view is plain white, so the app's
 * blank-frame check sees a blank view exactly when no page is up.
 */
public class GeckoView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GeckoSession session;
    private Bitmap frame;

    public GeckoView(Context context) {
        super(context);
    }

    public GeckoSession getSession() {
        return session;
    }

    public void setSession(GeckoSession session) {
        if (this.session != null) {
            this.session.detach(this);
        }
        this.session = session;
        if (session != null) {
            session.attach(this);
        }
        postInvalidate();
    }

    // A frame the compositor shows in place of the page's drawing (a blank one after the GPU
    // process was lost, say); capturePixels returns a copy of it. null draws the page again.
    public void setCompositorFrame(Bitmap frame) {
        this.frame = frame;
    }

    public GeckoResult<Bitmap> capturePixels() {
        try {
            if (frame != null) {
                return GeckoResult.fromValue(frame.copy(Bitmap.Config.ARGB_8888, false));
            }
            int width = getWidth() > 0 ? getWidth() : 1;
            int height = getHeight() > 0 ? getHeight() : 1;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            paintPage(new Canvas(bitmap), width);
            return GeckoResult.fromValue(bitmap);
        } catch (RuntimeException e) {
            return GeckoResult.fromException(e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paintPage(canvas, getWidth());
    }

    private void paintPage(Canvas canvas, int width) {
        canvas.drawColor(Color.WHITE);
        GeckoSession s = session;
        String uri = s == null ? null : s.getLoadedUri();
        if (uri == null) {
            return;
        }
        float dp = getResources().getDisplayMetrics().density;
        float bar = 32 * dp;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, width, bar, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(14 * dp);
        canvas.drawText(uri, 8 * dp, 21 * dp, paint);
        String title = s.getTitle();
        if (title != null) {
            paint.setTextSize(20 * dp);
            canvas.drawText(title, 8 * dp, bar + 32 * dp, paint);
        }
    }
}
