package de.cyrazo.wifirepeater.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils

import de.cyrazo.wifirepeater.R

/**
 * This class implements a custom View that looks like an analog gauge.
 * It is animated and can be configured by setting up certain XML attributes.
 * The value can be changed in code.
 */
class GaugeView : View {

    // region member variables
    // set the default values
    internal var dynamicsValue = Dynamics(70f, 1f)

    // member variables
    private var maxHeight = Int.MAX_VALUE.toFloat()
    private var min = 0f
    private var max = 100f
    private var emphStart = 0f
    private var emphEnd = 0f

    var value: Float = 0f
        set(v) {
            // The value is clamped to the range 0 to max; a value above max shows as max.
            field = when {
                v > max -> max
                v < 0 -> 0f
                else -> v
            }
            // The animation moves from the current position toward the clamped target, so drawing
            // always follows dynamicsValue.position rather than value.
            dynamicsValue.setTargetPosition(field, AnimationUtils.currentAnimationTimeMillis())
            // Removing any pending frame first keeps a single animation loop running, even when
            // value is set many times in a row.
            removeCallbacks(animator)
            post(animator)
        }

    // objects for drawing the gauge's ring
    private var onMarkPaint = Paint()
    private var offMarkPaint = Paint()
    private var emphMarkPaint = Paint()
    private var emphOnMarkPaint = Paint()
    private var scalePaint = Paint()
    private var emphPaint = Paint()
    private var readingPaint = Paint()
    val oval = RectF()

    // set default color values
    private var emphColor = Color.rgb(180, 180, 180)
    private var emphSize = 14f
    private var onColor1 = Color.rgb(255, 165, 0)
    private var onColor2 = Color.rgb(255, 165, 0)
    private var onColor3 = Color.rgb(255, 165, 0)
    private var onColor4 = Color.rgb(255, 165, 0)
    private var onColor5 = Color.rgb(255, 165, 0)
    private var offColor = Color.argb(200, 62, 62, 62)
    private var scaleColor = Color.rgb(255, 255, 255)
    private var scaleSize = 14f
    private var readingColor = Color.rgb(0, 0, 0)
    private var readingSize = 60f
    private var readingTextFormat = "%d"

    // set default ring width
    private var markWidth = 45f
    private var emphMarkWidth = 55f

    // animation step: update the dynamics and schedule the next frame until they are at rest
    internal val animator: Runnable = Runnable {
        val now = AnimationUtils.currentAnimationTimeMillis()
        dynamicsValue.update(now)
        if (!dynamicsValue.isAtRest) {
            // schedule the next frame in 20 ms
            postDelayed(animator, 20)
        }
        // The view is invalidated on every step, including the last one, so the resting position
        // is drawn.
        invalidate()
    }

    private var centerX = 0f
    private var centerY = 0f
    // endregion

    // region init gauge
    // constructors
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.GaugeView, 0, 0)
        try {
            maxHeight = a.getDimension(R.styleable.GaugeView_maxHeight, maxHeight)
            min = a.getFloat(R.styleable.GaugeView_min, min)
            // The start position is set before value is read so that the first animation runs from
            // min up to the configured value.
            dynamicsValue.setPosition(min, AnimationUtils.currentAnimationTimeMillis())
            // max must be read before value, because the value setter clamps against it.
            max = a.getFloat(R.styleable.GaugeView_max, max)
            value = a.getFloat(R.styleable.GaugeView_value, 0f)
            emphStart = a.getFloat(R.styleable.GaugeView_emphStart, emphStart)
            emphEnd = a.getFloat(R.styleable.GaugeView_emphEnd, emphEnd)
            emphColor = a.getColor(R.styleable.GaugeView_emphColor, emphColor)
            emphSize = a.getDimension(R.styleable.GaugeView_emphTextSize, emphSize)
            onColor1 = a.getColor(R.styleable.GaugeView_onColor1, onColor1)
            onColor2 = a.getColor(R.styleable.GaugeView_onColor2, onColor2)
            onColor3 = a.getColor(R.styleable.GaugeView_onColor3, onColor3)
            onColor4 = a.getColor(R.styleable.GaugeView_onColor4, onColor4)
            onColor5 = a.getColor(R.styleable.GaugeView_onColor5, onColor5)
            offColor = a.getColor(R.styleable.GaugeView_offColor, offColor)
            scaleColor = a.getColor(R.styleable.GaugeView_scaleColor, scaleColor)
            scaleSize = a.getDimension(R.styleable.GaugeView_scaleTextSize, scaleSize)
            readingColor = a.getColor(R.styleable.GaugeView_readingTextColor, readingColor)
            readingSize = a.getDimension(R.styleable.GaugeView_readingTextSize, readingSize)
            // If the attribute is absent the default is kept; the format is applied to an Int, so
            // it must take an integer argument.
            readingTextFormat = a.getString(R.styleable.GaugeView_readingTextFormat) ?: readingTextFormat
        } finally {
            a.recycle()
        }
        initDrawingTools()
    }

    /**
     * Configure the Paint objects for drawing on the canvas
     */
    private fun initDrawingTools() {
        // ring mark drawing
        onMarkPaint = Paint()
        onMarkPaint.style = Paint.Style.STROKE
        onMarkPaint.strokeWidth = markWidth
        onMarkPaint.setShadowLayer(5f, 0f, 0f, onColor1)
        onMarkPaint.isAntiAlias = true
        // The Paint objects below are copies of each other, so each one takes on every setting
        // made to its source before the copy.
        offMarkPaint = Paint(onMarkPaint)
        offMarkPaint.color = offColor
        // The inactive marks need no gradient; the active gradient is only attached later in
        // onSizeChanged.
        offMarkPaint.shader = null
        offMarkPaint.style = Paint.Style.FILL_AND_STROKE
        offMarkPaint.setShadowLayer(0f, 0f, 0f, offColor)
        emphOnMarkPaint = Paint(onMarkPaint)
        emphOnMarkPaint.strokeWidth = emphMarkWidth
        emphMarkPaint = Paint(offMarkPaint)
        emphMarkPaint.strokeWidth = emphMarkWidth
        // scale drawing
        scalePaint = Paint(offMarkPaint)
        scalePaint.strokeWidth = 2f
        scalePaint.textSize = scaleSize
        scalePaint.setShadowLayer(1f, 0f, 0f, scaleColor)
        scalePaint.color = scaleColor
        // emphasis drawing
        emphPaint = Paint(scalePaint)
        emphPaint.textSize = emphSize
        emphPaint.color = emphColor
        emphPaint.textAlign = Paint.Align.CENTER
        // reading drawing
        readingPaint = Paint(scalePaint)
        readingPaint.style = Paint.Style.FILL_AND_STROKE
        readingPaint.setShadowLayer(3f, 0f, 0f, Color.WHITE)
        readingPaint.textSize = readingSize
        readingPaint.typeface = Typeface.SANS_SERIF
        readingPaint.color = readingColor
    }
    /* endregion */

    /**
     * When the size changes, specify the area where the gauge is drawn.
     * The height must be two times the radius of the semicircle because the
     * drawing starts from the center of the semicircle.
     * Also create a color gradient for the ring to be displayed in.
     */
    override fun onSizeChanged(width: Int, height: Int, oldw: Int, oldh: Int) {
        // The bounding rectangle is about twice the drawable height so that only its upper half,
        // the semicircle, lies inside the view. Half the mark width is inset so the stroke is not
        // clipped.
        oval.set(
            paddingLeft + markWidth / 2,
            paddingTop + markWidth / 2,
            this.width - paddingRight - markWidth / 2,
            (this.height - paddingBottom - markWidth / 2) * 2
        )
        // The gradient runs left to right across the full width, from onColor1 at the left end of
        // the ring to onColor5 at the right.
        val grad = LinearGradient(
            0f, 0f, this.width.toFloat(),
            0f, intArrayOf(onColor1, onColor2, onColor3, onColor4, onColor5), null, Shader.TileMode.CLAMP
        )
        // add rainbow colors to ring Paint object
        onMarkPaint.shader = grad
        emphOnMarkPaint.shader = grad
    }

    /**
     * On measuring, calculate the size to use for the view.
     * If no maxHeight XML attribute is set, use the whole width.
     * If maxHeight or the parent layout says otherwise, take that.
     * The width must be about 2.1 times the fixed height because the drawing
     * starts from the center of the semicircle.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        var width = chooseDimension(widthMode, widthSize)
        var height = chooseDimension(heightMode, heightSize, widthSize)
        if (height > maxHeight) {
            // For example, with maxHeight 200 and width 500, 420 fits, so the height becomes 200
            // and the width 420. With width 400, the height becomes 400 / 2.1 = 190.
            if (maxHeight * 2.1 > width) {
                height = (width / 2.1).toInt()
            } else {
                height = maxHeight.toInt()
                width = (height * 2.1).toInt()
            }
        }
        centerX = (width / 2).toFloat()
        // The reading and the ring center sit on the bottom edge, above the bottom padding.
        centerY = height.toFloat() - paddingBottom
        setMeasuredDimension(width, height)
    }

    /**
     * Figure out the display size.
     *
     * @param mode the measure mode
     * @param measuredSize the size given by the parent
     * @param width width to derive the size from if the parent gives none; -1 for a default size
     * @return the size of the view
     */
    private fun chooseDimension(mode: Int, measuredSize: Int, width: Int = -1): Int {
        return when (mode) {
            // With UNSPECIFIED the width defaults to 300, and the height is derived from the
            // width, e.g. 630 / 2.1 = 300.
            MeasureSpec.AT_MOST, MeasureSpec.EXACTLY -> measuredSize
            else -> if (width == -1) 300 else (width / 2.1).toInt()
        }
    }

    /**
     * Draw the gauge's components on the canvas for the current animation step.
     */
    override fun onDraw(canvas: Canvas) {
        drawScaleBackground(canvas)
        drawScale(canvas)
        if (scaleSize > 0) {
            drawLegend(canvas)
        }
        if (readingSize > 0) {
            drawReading(canvas)
        }
    }

    /**
     * Draw the inactive background of the scale.
     */
    private fun drawScaleBackground(canvas: Canvas) {
        // create two paths, one for the normal scale drawing and one for the emphasized scale drawing
        val path = Path()
        val emphPath = Path()
        // This yields 31 one-degree marks from -180 to 0, one every 6 degrees.
        var degree = -180
        while (degree <= 0) {
            // if an emphasized path should be drawn and the iteration is at that degree,
            // also add this line item to the emphasized scale path list; else just to the normal scale list
            if (emphasize() && degree >= scaleValue(emphStart) && degree < scaleValue(emphEnd)) {
                emphPath.addArc(oval, degree.toFloat(), 1f)
            } else {
                path.addArc(oval, degree.toFloat(), 1f)
            }
            degree += 6
        }
        // draw the inactive path on the canvas
        canvas.drawPath(path, offMarkPaint)
        if (emphasize()) {
            // draw the emphasized path as well
            canvas.drawPath(emphPath, emphMarkPaint)
        }
    }

    /**
     * Draw the active scale.
     */
    private fun drawScale(canvas: Canvas) {
        // create two paths, one for the normal scale drawing and one for the emphasized scale drawing
        val path = Path()
        val emphPath = Path()
        var degree = -180
        // This loop runs up to the animated position, so the active marks grow frame by frame
        // during the animation.
        while (degree <= scaleValue(dynamicsValue.position)) {
            // if an emphasized path should be drawn and the iteration is at that degree,
            // also add this line item to the emphasized scale path list; else just to the normal scale list
            if (emphasize() && degree >= scaleValue(emphStart) && degree < scaleValue(emphEnd)) {
                emphPath.addArc(oval, degree.toFloat(), 1f)
            } else {
                path.addArc(oval, degree.toFloat(), 1f)
            }
            degree += 6
        }
        // draw the active paths on the canvas
        canvas.drawPath(path, onMarkPaint)
        if (emphasize()) {
            canvas.drawPath(emphPath, emphOnMarkPaint)
        }
    }

    /**
     * Draw the scale legend and the emphasized path legend into the canvas.
     */
    private fun drawLegend(canvas: Canvas) {
        val bounds = Rect()
        // get the text's bounding box and remember the text height
        scalePaint.getTextBounds("0p", 0, 1, bounds)
        val textOffset = bounds.bottom - bounds.top
        // calculate the text's offset above the scale's ring
        var legendYOffset = textOffset + emphMarkWidth / 2 + 5
        // Legend labels are placed every 10 units from min upward, and max gets a label only if it
        // is reached by those steps.
        var legendValue = min
        // iterate from min to max and add the values to a Path object to be drawn on the canvas
        while (legendValue <= max) {
            val line = Path()
            // center the text by subtracting half of its horizontal distance from x on the scale
            // to center the legend text on the scale's ring, place the text half the mark width
            // height above it
            line.addArc(oval, scaleValue(legendValue) - (bounds.right - bounds.left) / 4, 10f)
            // The label truncates fractional values toward zero.
            canvas.drawTextOnPath("%d".format(legendValue.toInt()), line, 0f, legendYOffset, scalePaint)
            legendValue += 10f
        }
        if (emphSize > 0) {
            val emphLine = Path()
            val x = scaleValue(emphStart)
            val emphText = resources.getString(R.string.repeater_position_legend)
            emphLine.addArc(oval, x, scaleValue(emphEnd) - x)
            emphPaint.getTextBounds("0p", 0, 1, bounds)
            // The emphasis caption is placed one text line beyond the scale labels, so the two do
            // not overlap.
            legendYOffset = (if (emphasize()) emphMarkWidth else markWidth) / 2 + (bounds.bottom
                    - bounds.top) + textOffset + 10
            canvas.drawTextOnPath(emphText, emphLine, 0f, legendYOffset, emphPaint)
        }
    }

    /**
     * Draw the gauge's reading into its center at the bottom.
     */
    private fun drawReading(canvas: Canvas) {
        // create a path with the coordinates of one horizontal line
        val line = Path()
        // get the reading text, formatted as a string
        val value = readingTextFormat.format(Math.round(dynamicsValue.position))
        // get the drawing coordinates
        val y = height - paddingBottom
        val textWidth = measureText(readingPaint, value)
        // The reading is centered horizontally on centerX along the bottom edge.
        val startX = centerX - textWidth / 2
        // create the line
        line.moveTo(startX, y.toFloat())
        line.lineTo(startX + textWidth, y.toFloat())
        // draw the text on the line
        canvas.drawTextOnPath(value, line, 0f, 0f, readingPaint)
    }

    // help methods
    /**
     * Convert a value from the gauge's range to a corresponding degree on its scale ring.
     * The given value in gauge range is converted to a degree between -180 and 0;
     * for example, with min 0 and max 100 the value 50 is at -90 degrees.
     *
     * @param position the value in gauge range to be converted to degree value
     * @return the corresponding degree for the given position
     */
    private fun scaleValue(position: Float): Float {
        // min and max must differ; if they are equal, this divides by zero. For example, with min
        // 20 and max 120, the value 70 maps to -90.
        return (position - min) / (max - min) * 180 - 180
    }

    /**
     * @return true if the GaugeView is configured to be drawn with an emphasized range
     */
    private fun emphasize(): Boolean {
        // Equal start and end values, including the default 0 and 0, mean no emphasized range is
        // drawn.
        return emphStart != emphEnd
    }
}

/**
 * Sums the per-character advance widths. An empty string gives 0.
 */
fun measureText(paint: Paint, t: String): Float {
    val widths = FloatArray(t.length)
    paint.getTextWidths(t, widths)
    var advance = 0f
    for (width in widths) {
        advance += width
    }
    return advance
}
