/*
 * Shows a centred column with a loader above a text label, reading the text, colour and size from
 * XML attributes. Setting text shows only the label. showLoading hands the message to both views
 * and picks which are visible from BrandMedia flags. The loader's size depends on the brand
 * checks, and onMeasure can narrow it to the width available.
 */
package com.velvolin.iptv.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.BrandMedia

class LoadingStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val label = AppCompatTextView(context)
    private val loader = BrandLoadingView(context)
    var text: CharSequence?
        get() = label.text
        set(value) {
            // Any text assignment hides the loader, so it also ends a loading state.
            loader.visibility = GONE
            label.visibility = VISIBLE
            label.text = value
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val density = resources.displayMetrics.density
        label.gravity = Gravity.CENTER
        context.obtainStyledAttributes(attrs, R.styleable.LoadingStatusViewAttrs).apply {
            try {
                label.text = getText(R.styleable.LoadingStatusViewAttrs_android_text)
                label.setTextColor(
                    getColorStateList(R.styleable.LoadingStatusViewAttrs_android_textColor)
                        ?: ColorStateList.valueOf(android.graphics.Color.WHITE)
                )
                // Defaults to 16sp converted to pixels; the pixel unit is used because
                // getDimension already returns pixels.
                label.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    getDimension(
                        R.styleable.LoadingStatusViewAttrs_android_textSize,
                        16f * resources.displayMetrics.scaledDensity
                    )
                )
            } finally {
                // Runs in finally so the TypedArray is returned even if reading an attribute
                // throws.
                recycle()
            }
        }

        loader.visibility = GONE
        // Loader size in dp times density; for example, with no brand match and no full features
        // it is 64×64dp.
        val loaderWidth = (if (BrandMedia.isTrex(context)) 320 else if (BrandMedia.isLion(context)) 180 else 64) * density
        val loaderHeight = (if (BrandMedia.fullFeatures(context)) 112 else 64) * density
        addView(loader, LayoutParams(loaderWidth.toInt(), loaderHeight.toInt()).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = (12 * density).toInt()
        })
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (BrandMedia.isTrex(context)) {
            val desired = (320 * resources.displayMetrics.density).toInt()
            // Width left after padding, never below zero.
            val available = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
            // An unspecified spec takes the full 320dp; otherwise it is clamped, for example 300px
            // available at density 2 gives min(640, 300) = 300.
            val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) desired else minOf(desired, available)
            loader.layoutParams.apply {
                this.width = width
                height = (112 * resources.displayMetrics.density).toInt()
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setTextColor(color: Int) {
        label.setTextColor(color)
    }

    fun showLoading(message: CharSequence) {
        label.text = message
        loader.setStatus(message)
        // Under fullFeatures the label is hidden while the message still goes to the loader
        // through setStatus.
        label.visibility = if (BrandMedia.fullFeatures(context)) GONE else VISIBLE
        loader.visibility = if (BrandMedia.enabled(context)) VISIBLE else GONE
    }
}
