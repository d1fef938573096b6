/*
 * Draws a row of rounded squares as a PIN entry field and collects digits from key events, not
 * from a text buffer. Focus or a click shows a numeric password keyboard, whose keys reach
 * onKeyDown through a plain BaseInputConnection. Each change to pincode is reported to the
 * listener and redrawn. The flags isChecking and isErrored cannot both be true: checking runs an
 * endless animator that makes the filled squares pulse, and an error recolours the squares and
 * makes the next key start the PIN over. The pincode and both flags survive state restore through
 * SavedState.
 */
package ellevio.ui.elements

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.text.InputType
import android.text.TextPaint
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import com.pelmebex.talker.R
import ellevio.utils.dpToPx
import kotlin.math.max
import kotlin.math.round
import kotlin.math.sin

class PincodeInput @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Receives the whole PIN after each digit is added or removed, and an empty string when an
     * error reset clears it.
     */
    interface Listener {
        fun onPincodeChanged(pincode: String)
    }

    var listener: Listener? = null

    var normalColor: Int = Color.GREEN
        set(value) {
            field = value
            invalidate()
        }
    var errorColor: Int = Color.RED
        set(value) {
            field = value
            invalidate()
        }

    var digitsCount: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    var digitsGroupCount: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    var digitsSize: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    var digitsSpacing = 0
        set(value) {
            field = value
            invalidate()
        }
    var pincode: String = ""
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    /**
     * Turning checking on clears any error. Each change cancels the old animator, and turning it
     * on starts a new one. The animator's value is never read; onDraw only uses its
     * animatedFraction, which loops from 0 to 1 every 700 ms and forces a redraw on each frame.
     */
    var isChecking: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (value) isErrored = false
            checkingAnimator?.cancel()
            checkingAnimator = null
            if (field) {
                checkingAnimator = ValueAnimator.ofInt(0, 360).apply {
                    duration = 700L
                    interpolator = LinearInterpolator()
                    repeatCount = ValueAnimator.INFINITE
                    addUpdateListener { invalidate() }
                    start()
                }
            }
            invalidate()
        }
    /**
     * Turning this on stops checking. The isChecking setter in turn clears errors, so the two
     * flags are never both true.
     */
    var isErrored: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (value) isChecking = false
            invalidate()
        }

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
    }
    /**
     * This may be null, and every call on it is null-safe, so the keyboard simply does not appear
     * if the service is missing.
     */
    private val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    init {
        // styleable indices of R.styleable.PincodeInput
        val array = context.obtainStyledAttributes(attrs, R.styleable.PincodeInput)
        normalColor = array.getColor(8, Color.GREEN)
        errorColor = array.getColor(7, Color.RED)
        digitsCount = array.getInt(0, 4)
        digitsGroupCount = array.getInt(2, 0)
        digitsSize = array.getDimensionPixelSize(3, 32)
        digitsSpacing = array.getDimensionPixelSize(4, 14)
        val fontFamily = array.getString(1) ?: resources.getString(R.string.fontFamily_medium)
        textPaint.typeface = Typeface.create(fontFamily, Typeface.NORMAL)
        textPaint.textSize = array.getDimension(6, 20f)
        textPaint.color = array.getColor(5, Color.WHITE)
        textPaint.textAlign = Paint.Align.CENTER
        array.recycle()

        backgroundPaint.style = Paint.Style.FILL
        backgroundPaint.strokeWidth = dpToPx(1f)

        isFocusable = true
        isFocusableInTouchMode = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            defaultFocusHighlightEnabled = false
        }
        // A click shows the keyboard again, for instance after the user hid it while focus stayed
        // here.
        setOnClickListener { imm?.showSoftInput(it, 0) }
        invalidate()
        // Plain View subclasses skip onDraw by default, and this view draws everything itself.
        setWillNotDraw(false)
    }

    /**
     * Corner radius used for every square.
     */
    private val dp4 = dpToPx(4f)
    private var checkingAnimator: ValueAnimator? = null

    override fun onSaveInstanceState(): Parcelable? {
        return SavedState(super.onSaveInstanceState(), pincode, isChecking, isErrored)
    }

    /**
     * Order matters: isChecking is applied after pincode and may start the pulse animator, then a
     * true isErrored cancels checking again.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is SavedState) return

        super.onRestoreInstanceState(state.superState)

        pincode = state.pincode
        isChecking = state.isChecking
        isErrored = state.isErrored
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // onDetachedFromWindow cancels the animator, so it is started again here if checking was
        // still on when the view comes back.
        checkingAnimator?.let { if (!it.isStarted) it.start() }
    }

    override fun onDetachedFromWindow() {
        checkingAnimator?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * The keyboard shows digits only, masked as a password, and never goes full screen. A
     * non-editor BaseInputConnection turns IME input into key events, which onKeyDown handles.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE or EditorInfo.IME_FLAG_NO_FULLSCREEN
        outAttrs.initialSelStart = 0
        outAttrs.initialSelEnd = outAttrs.initialSelStart
        return BaseInputConnection(this, false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // calculate suggested dimensions to fullfill desired needs
        val groupSpacings = if (digitsGroupCount > 0) (digitsCount - 1) / digitsGroupCount * digitsSpacing else 0
        val suggestedMeasuredWidth  = max((digitsCount * digitsSize + (digitsCount - 1) * digitsSpacing) + groupSpacings, 0)
        val suggestedMeasuredHeight = digitsSize

        // update to final measures, take to consideration given specs (by android system)
        val modeWidth = MeasureSpec.getMode(widthMeasureSpec)
        val sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
        val calculatedMeasuredWidth = when (modeWidth) {
            // With AT_MOST the wanted size is clipped to the limit. With EXACTLY the parent's size
            // wins. With UNSPECIFIED the wanted size is used.
            MeasureSpec.AT_MOST -> if (suggestedMeasuredWidth > sizeWidth) sizeWidth else suggestedMeasuredWidth
            MeasureSpec.EXACTLY -> sizeWidth
            else -> suggestedMeasuredWidth
        }
        val modeHeight = MeasureSpec.getMode(heightMeasureSpec)
        val sizeHeight = MeasureSpec.getSize(heightMeasureSpec)
        val calculatedMeasuredHeight = when (modeHeight) {
            MeasureSpec.AT_MOST -> if (suggestedMeasuredHeight > sizeHeight) sizeHeight else suggestedMeasuredHeight
            MeasureSpec.EXACTLY -> sizeHeight
            else -> suggestedMeasuredHeight
        }

        setMeasuredDimension(calculatedMeasuredWidth, calculatedMeasuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (digitsCount == 0) return

        val half = digitsSize / 2f
        // ascent is negative, so this is the offset from baseline to the glyph centre. Subtracting
        // it puts the text in the middle of the square.
        val textYOffset = (textPaint.descent() + textPaint.ascent()) / 2f

        val checkingAnimatedFraction = checkingAnimator?.animatedFraction ?: 0f
        // Each digit's pulse lags the one before by this share of a cycle, so with 4 digits each
        // one is 0.2 of a turn behind and the pulse runs along the row.
        val checkingPerDigitFraction = 1f / (digitsCount + 1)
        // Squares are inset by the full 1 dp stroke width, so the stroked outline of empty squares
        // is not clipped at the view edges.
        val strokeHalfWidth = backgroundPaint.strokeWidth

        backgroundPaint.color = if (isErrored) errorColor else normalColor

        for (i in 0 until digitsCount) {
            // Same group rule as onMeasure: with groups of 3, squares 3..5 move one spacing to the
            // right, which leaves a wider gap between groups.
            val groupSpacings = if (digitsGroupCount > 0) i / digitsGroupCount * digitsSpacing else 0
            val centerX = half + i * (digitsSize + digitsSpacing) + groupSpacings
            val centerY = 0 + half

            if (i < pincode.length) {
                backgroundPaint.style = Paint.Style.FILL
                if (isChecking) {
                    // Alpha is 255 - round(80 * (1 + sin)), which runs from 95 (sin = 1) to 255
                    // (sin = -1), so each filled square fades and returns once per 700 ms cycle.
                    backgroundPaint.color = ColorUtils.setAlphaComponent(normalColor, 255 - round(80f * (1f + sin((checkingAnimatedFraction - i * checkingPerDigitFraction) * 2f * Math.PI))).toInt())
                }
                canvas.drawRoundRect(
                    centerX - half + strokeHalfWidth, centerY - half + strokeHalfWidth,
                    centerX + half - strokeHalfWidth, centerY + half - strokeHalfWidth,
                    dp4, dp4,
                    backgroundPaint
                )

                canvas.drawText(pincode[i].toString(), centerX, centerY - textYOffset, textPaint)

            } else {
                backgroundPaint.style = Paint.Style.STROKE
                // The colour is set again because a checking pass may have left a partly
                // transparent colour on the shared paint.
                backgroundPaint.color = if (isErrored) errorColor else normalColor
                canvas.drawRoundRect(
                    centerX - half + strokeHalfWidth, centerY - half + strokeHalfWidth,
                    centerX + half - strokeHalfWidth, centerY + half - strokeHalfWidth,
                    dp4, dp4,
                    backgroundPaint
                )
            }
        }
    }

    /**
     * Tells the system this view takes text input, so the keyboard can attach to it.
     */
    override fun onCheckIsTextEditor(): Boolean = true

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)

        if (context == null) return

        if (gainFocus) {
            imm?.showSoftInput(this, 0)
            // Makes the keyboard read the EditorInfo from onCreateInputConnection again for this
            // view.
            imm?.restartInput(this)
        }
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed before the keyboard sees it, so the keyboard does not just hide. It
        // goes to the activity's back dispatcher, and in any other context it is dropped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val context = context
            if (context is AppCompatActivity) {
                context.onBackPressedDispatcher.onBackPressed()
            }
            return true
        }
        return super.onKeyPreIme(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // While checking, every key is consumed and ignored, so the PIN cannot change mid-check.
        if (isChecking) return true

        if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            resetIfErrored()
            if (pincode.length < digitsCount) {
                // Adding an Int to a String appends its decimal text. KEYCODE_7 - KEYCODE_0 is 7,
                // so "12" becomes "127". Digits beyond digitsCount are consumed and ignored.
                pincode += (keyCode - KeyEvent.KEYCODE_0)
                listener?.onPincodeChanged(pincode)
                invalidate()
            }
            return true
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            resetIfErrored()
            if (pincode.isNotEmpty()) {
                pincode = pincode.substring(0, pincode.length - 1)
                listener?.onPincodeChanged(pincode)
                invalidate()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * After an error the first digit or delete clears the PIN and the error. A digit is then added
     * as the first digit of a new PIN. A delete finds the PIN already empty and removes nothing
     * more.
     */
    private fun resetIfErrored() {
        if (isErrored) {
            pincode = ""
            listener?.onPincodeChanged(pincode)
            isErrored = false
        }
    }

    private class SavedState: BaseSavedState {
        val pincode: String
        val isChecking: Boolean
        val isErrored: Boolean

        constructor(superState: Parcelable?, pincode: String, isChecking: Boolean, isErrored: Boolean) : super(superState) {
            this.pincode = pincode
            this.isChecking = isChecking
            this.isErrored = isErrored
        }

        /**
         * Fields must be read in the same order writeToParcel writes them: string, then checking,
         * then errored, with booleans stored as 0 or 1.
         */
        constructor(p: Parcel): super(p) {
            pincode    = p.readString() ?: ""
            isChecking = p.readInt() != 0
            isErrored  = p.readInt() != 0
        }

        override fun writeToParcel(p: Parcel, flags: Int) {
            super.writeToParcel(p, flags)

            p.writeString(pincode)
            p.writeInt(if (isChecking) 1 else 0)
            p.writeInt(if (isErrored) 1 else 0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(p: Parcel): SavedState = SavedState(p)
                override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
            }
        }
    }
}
