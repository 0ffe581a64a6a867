package com.admob.android.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad SDK view (the ad service is not rebuilt here). It shows no ads and contacts
 * no service: it keeps what MainWin sets and draws a plain "Ad" placeholder with the keywords.
 */
public class AdView extends View {
	String keywords = "";
	int textColor = 0xFF808080;
	int secondaryColor = 0xFF808080;
	int interval = 0;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Keywords for the ad request. */
	public void a(String keywords) {
		this.keywords = keywords;
		invalidate();
	}

	/** Request interval in seconds (kept only). */
	public void a(int seconds) {
		interval = seconds;
	}

	/** Text colour. */
	public void b(int color) {
		textColor = color;
		invalidate();
	}

	/** Secondary colour, used for the placeholder frame. */
	public void c(int color) {
		secondaryColor = color;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int height = (int) (48 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
			resolveSize(height, heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(secondaryColor);
		canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setTextSize(getHeight() / 3f);
		String text = (keywords == null || keywords.length() == 0) ? "Ad" : "Ad - " + keywords;
		canvas.drawText(text, 8, getHeight() * 0.6f, paint);
	}
}
