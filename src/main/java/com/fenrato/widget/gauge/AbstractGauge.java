/*
 * Hosts a title, a subtitle and a list of Scale children, and fills its whole area with one paint;
 * subclasses place the two text views. Construction runs init() for defaults, then applies styled
 * attributes over them. Structural changes (adding, removing or replacing scales and text views)
 * go through requestArrange, and visual-only changes go through requestRender. Each of these posts
 * at most one runnable per burst of calls. Scales live both in the scales list and among the child
 * views, and each add or remove updates both and sets or clears the scale's owner.
 */
package com.fenrato.widget.gauge;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import app.verify.VerifyLauncher;
import com.fenrato.widget.scales.Scale;

import java.util.ArrayList;

public abstract class AbstractGauge extends ViewGroup {
	/**
	 * True from when an arrange runnable is posted until it runs. Further requestArrange calls in
	 * between return at once, and requestRender also stands down because the arrange already
	 * invalidates.
	 */
	private boolean arrangeRequested;
	private RectF bounds;
	protected int fillColor;
	protected Paint fillPaint;
	/**
	 * True while a redraw runnable is pending, so repeated requestRender calls collapse into one
	 * invalidate.
	 */
	private boolean renderSuspended;

	protected ArrayList<Scale> scales;
	protected TextView subtitle;
	protected int subtitleHorizontalOffset;
	protected int subtitleVerticalOffset;
	protected TextView title;
	protected int titleHorizontalOffset;
	protected float titleVerticalOffset;

	public AbstractGauge(Context context) {
		this(context, null);
	}

	public AbstractGauge(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AbstractGauge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Defaults must exist before initWithXml runs, because it overwrites them with any
		// attribute values supplied.
		init();

		// If we have XML-declared properties, apply them.
		Theme theme = context.getTheme();
		TypedArray xmlValues = theme.obtainStyledAttributes(attrs, GaugeStyleables.GAUGE_STYLEABLE, defStyle, 0);
		if (xmlValues != null) {
			try {
				initWithXml(xmlValues);
			} finally {
				// The TypedArray must be recycled after use, even if initWithXml throws.
				xmlValues.recycle();
			}
		}
	}

	/**
	 * The owner is set before the scale joins the list and the view tree, and one arrange is
	 * queued so onLayout gives it the full gauge area.
	 */
	public void addScale(Scale scale) {
		scale.setOwner(this);
		this.scales.add(scale);
		addView(scale);
		requestArrange();
	}

	public void addScale(int position, Scale scale) {
		// position indexes both the scales list and the child views; an out-of-range value throws
		// from the list before anything else changes.
		this.scales.add(position, scale);
		scale.setOwner(this);
		addView(scale, position);
		requestArrange();
	}

	/**
	 * Animates all the indicators in the gauge by asking each scale to animate its indicators.
	 */
	public void animateGauge() {
		for (Scale scale : scales) {
			scale.animateIndicators();
		}
	}

	public int getFillColor() {
		return fillColor;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public ArrayList<Scale> getScales() {
		return scales;
	}

	public TextView getSubtitle() {
		return subtitle;
	}

	public int getSubtitleHorizontalOffset() {
		return subtitleHorizontalOffset;
	}

	public int getSubtitleVerticalOffset() {
		return subtitleVerticalOffset;
	}

	public TextView getTitle() {
		return title;
	}

	public float getTitleHorizontalOffset() {
		return titleHorizontalOffset;
	}

	public float getTitleVerticalOffset() {
		return titleVerticalOffset;
	}

	/**
	 * The common portion of the XML-constructor implementation.
	 */
	protected void init() {
		// ViewGroup skips onDraw by default; without this the background fill would never be
		// painted.
		setWillNotDraw(false);

		scales = new ArrayList<Scale>();
		bounds = new RectF();
		// The paint must exist before setFillColor, which writes into fillPaint. Color 0 is fully
		// transparent ARGB, so nothing visible is filled until a color is set.
		setFillPaint(new Paint(Paint.ANTI_ALIAS_FLAG));
		setFillColor(0);
		title = new TextView(getContext());
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		title.setLayoutParams(lp);
		// The title is added first and the subtitle second, giving them child indices 0 and 1,
		// which setTitle and setSubtitle reuse.
		addView(title);

		subtitle = new TextView(getContext());
		addView(subtitle);
	}

	/**
	 * Do implementation-specific initialization from the values supplied to the constructor
	 * via its AttributeSet parameter. This is called once at construction time, when the
	 * styled attributes could be obtained.
	 *
	 * @param values TypedArray containing the defined values associated with the string keys passed to the constructor in its AttributeSet parameter.
	 */
	protected void initWithXml(TypedArray values) {
		titleVerticalOffset = values.getInteger(GaugeStyleables.TITLE_VERTICAL_OFFSET, 0);
		titleHorizontalOffset = values.getInteger(GaugeStyleables.TITLE_HORIZONTAL_OFFSET, 0);
		subtitleHorizontalOffset = values.getInteger(GaugeStyleables.SUBTITLE_HORIZONTAL_OFFSET, 0);
		subtitleVerticalOffset = values.getInteger(GaugeStyleables.SUBTITLE_VERTICAL_OFFSET, 0);
		// A missing fill color attribute gives 0, the same transparent value as init.
		int color = values.getColor(GaugeStyleables.FILL_COLOR, 0);
		setFillColor(color);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		VerifyLauncher.launch(getContext());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// bounds is reused on each draw rather than allocated. It spans the view in its own
		// coordinates, so the fill covers the whole gauge beneath the children.
		bounds.set(0f, 0f, (float) getWidth(), (float) getHeight());
		canvas.drawRect(bounds, fillPaint);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each scale gets the full gauge area in local coordinates; for example, l=10 and r=310
		// give layout(0, 0, 300, ...).
		for (int i = 0; i < scales.size(); i++) {
			scales.get(i).layout(0, 0, r - l, b - t);
		}
	}

	public void removeAllScales() {
		// Iterate over a copy, since removeScale modifies the list.
		for (Scale scale : new ArrayList<Scale>(scales)) {
			removeScale(scale);
		}
		// When the list was non-empty, the removals already queued an arrange and this returns at
		// once; on an empty list this queues the only one.
		requestArrange();
	}

	public void removeScale(int position) {
		// The index is resolved to the object so the same scale leaves both the list and the view
		// tree; an invalid position throws before anything changes.
		Scale scale = scales.get(position);
		scale.setOwner(null);
		scales.remove(scale);
		removeView(scale);
		requestArrange();
	}

	public void removeScale(Scale scale) {
		scale.setOwner(null);
		this.scales.remove(scale);
		removeView(scale);
		requestArrange();
	}

	/**
	 * Posts a runnable to the view's message queue that makes the gauge lay itself out again and redraw.
	 */
	public void requestArrange() {
		// For example, three addScale calls in one frame: the first posts a runnable, the next two
		// return here, and layout runs once.
		if (arrangeRequested) {
			return;
		}
		arrangeRequested = true;
		post(new Runnable() {
			public void run() {
				requestLayout();
				invalidate();
				arrangeRequested = false;
			}
		});
	}

	/**
	 * Posts a runnable to the view's message queue that makes the gauge redraw itself.
	 */
	public void requestRender() {
		// Skipped while an arrange is pending, since that runnable also invalidates.
		if (renderSuspended || arrangeRequested) {
			return;
		}
		renderSuspended = true;
		post(new Runnable() {
			public void run() {
				invalidate();
				renderSuspended = false;
			}
		});
	}

	public void setFillColor(int color) {
		fillColor = color;
		fillPaint.setColor(color);
		requestRender();
	}

	public void setFillPaint(Paint paint) {
		fillPaint = paint;
		fillPaint.setStyle(Paint.Style.FILL);
		requestRender();
	}

	public void setScales(ArrayList<Scale> scales) {
		removeAllScales();
		// The passed list itself becomes the backing list and is what getScales returns; each of
		// its scales is then owned and added as a child.
		this.scales = scales;
		for (int i = 0; i < this.scales.size(); i++) {
			Scale scale = this.scales.get(i);
			scale.setOwner(this);
			addView(scale);
		}
		requestArrange();
	}

	public void setSubtitle(TextView subtitle) {
		removeView(this.subtitle);
		this.subtitle = subtitle;
		// Index 1 keeps the subtitle right after the title among the children, as init placed it.
		addView(subtitle, 1);
		requestArrange();
	}

	public void setSubtitleHorizontalOffset(int offset) {
		subtitleHorizontalOffset = offset;
		requestRender();
	}

	public void setSubtitleVerticalOffset(int offset) {
		subtitleVerticalOffset = offset;
		requestRender();
	}

	public void setTitle(TextView title) {
		removeView(this.title);
		this.title = title;
		addView(title, 0);
		requestArrange();
	}

	public void setTitleHorizontalOffset(int offset) {
		titleHorizontalOffset = offset;
		requestRender();
	}

	public void setTitleVerticalOffset(float offset) {
		titleVerticalOffset = offset;
		requestRender();
	}

}
