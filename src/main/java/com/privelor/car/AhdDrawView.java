package com.privelor.car;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.privelor.wekings.R;

/**
 * Overlay above the camera preview: tilt bubbles, a status number, and up to 20 detection boxes.
 */
public class AhdDrawView extends View implements CarPositionChangedListener {
	private static Bitmap m_paiDC = null;
	private static Bitmap m_paiTop = null;
	private static Bitmap m_paiSide = null;

	private static Bitmap m_imgDC = null;

	private int scrnH, scrnV;
	private Rect[] dstRect = new Rect[20];

	private int objCount = 0;
	private int nFrame = 0;

	private final Paint mPaint = new Paint();

	public AhdDrawView(Context context) {
		super(context);
	}

	/**
	 * Only this constructor loads the bitmaps and fills dstRect, and draw uses both.
	 */
	public AhdDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);

		m_roll = -88;
		m_paiDC = BitmapFactory.decodeResource(getResources(),
				R.drawable.square);
		m_paiTop = BitmapFactory.decodeResource(getResources(),
				R.drawable.level_bubble_top);
		m_paiSide = BitmapFactory.decodeResource(getResources(),
				R.drawable.level_bubble_side);

		mPaint.setTextSize(60);
		mPaint.setColor(Color.RED);

		for (int kk = 0; kk < 20; kk++)
			dstRect[kk] = new Rect(0, 0, 0, 0);
	}

	public AhdDrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		scrnH = w;
		scrnV = h;
		mPaint.setTextSize(h / 6);
	}

	private float m_pitch = 0;
	private float m_roll = -88;

	public void draw(Canvas canvas)

	{
		if (m_imgDC != null)
			canvas.drawBitmap(m_imgDC, 0, 0, null);

		if (m_pitch > 20 || m_pitch < -20) {
			// Each unit of pitch moves the bubble 5 px, clamped so its 82 px width stays on
			// screen; width 800 and pitch 30 give 400 + 150 - 41 = 509.
			int xx = (int) (scrnH / 2 + m_pitch * 5 - 82 / 2);
			if (xx < 0)
				xx = 0;
			else if (xx > scrnH - 82)
				xx = scrnH - 82;

			canvas.drawBitmap(m_paiTop, xx, 5, null);
		}

		if (m_roll >= 60 || m_roll <= 20) {
			// Roll is measured from 40 at 2 px per unit; height 480 and roll 70 give 240 + 60 - 40
			// = 260.
			int yy = (int) (scrnV / 2 + (m_roll - 40) * 2 - 80 / 2);
			if (yy < 0)
				yy = 0;
			else if (yy > scrnV - 79)
				yy = scrnV - 79;

			canvas.drawBitmap(m_paiSide, scrnH - 50, yy, null);
		}

		// Shows the count, then the last digit of the frame number: 3 and 127 give "3.07".
		canvas.drawText(
				String.format("%d.0%d", objCount, nFrame % 10), 0,
				scrnV / 6, mPaint);

		if (objCount > 0) {
			for (int kk = 0; kk < objCount; kk++) {
				canvas.drawBitmap(m_paiDC, null, dstRect[kk], null);
			}
		}

		super.draw(canvas);
	}

	@Override
	public void ObjPositionChanged(int[] img, long[] pos, int w, int h) {
		objCount = (int) pos[1];

		// Capped at 20 to match the size of dstRect.
		if (objCount > 20)
			objCount = 20;

		nFrame = (int)pos[0];

		for (int kk = 0; kk < objCount; kk++) {
			// Values +3 to +6 of each object are centre x, centre y, width and height. Centre 100
			// with width 40 gives left 80 and right 120.
			dstRect[kk].left = (int) (pos[kk * 6 + 3] - pos[kk * 6 + 5] / 2);
			dstRect[kk].top = (int) (pos[kk * 6 + 4] - pos[kk * 6 + 6] / 2);
			dstRect[kk].right = (int) (pos[kk * 6 + 3] + pos[kk * 6 + 5] / 2);
			dstRect[kk].bottom = (int) (pos[kk * 6 + 4] + pos[kk * 6 + 6] / 2);
		}

		// Runs on the detection thread, so it posts the redraw instead of drawing.
		postInvalidate();
	}

	@Override
	public void CarPositionChanged(int x0, int y0, int width, int height,
			int dc, int dt) {
		// The boxes keep the values from the last ObjPositionChanged.
		objCount = dc;

		nFrame = dt;

		postInvalidate();
	}

	@Override
	public void setMobilePos(float apha, float pitch, float roll) {
		m_pitch = pitch;
		m_roll = roll;

		postInvalidate();
	}
}
