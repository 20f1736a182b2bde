package com.dorsatix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/** Shows a chest or form picture, marked with the player's short id unless the watermark is off. */
public class CoinView extends ImageView {
    private boolean watermark = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CoinView(Context ctx) {
        super(ctx);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setColor(Color.argb(110, 255, 255, 255));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
    }

    public boolean getWatermark() { return watermark; }

    public void setWatermark(boolean on) { watermark = on; invalidate(); }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (!watermark) return;
        String id = Chests.INSTANCE.shortId(getContext());
        if (id.isEmpty()) return;
        paint.setTextSize(getHeight() / 10f);
        c.drawText(id, getWidth() / 2f, getHeight() * 0.9f, paint);
    }
}
