/*
 * Bridges a reader options controller to Android data binding, presenting each reader setting as a
 * bindable property. Each setter skips unchanged values, writes into options.model, calls
 * options.apply() and then notifies its BR field, so the model is updated before apply runs. The
 * matching Supported properties read options.supportedOptions on every access. Brightness and its
 * default flag live in the model's custom data map through the SampleCustomData wrapper, and the
 * step methods move the font and line-height factors along fixed tables.
 */
package dk.melnetix.eReolen.models

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.evnedor.readercomponent.ReaderOptionsController
import com.evnedor.readercomponent.channel.options.ReaderOptions
import com.evnedor.readercomponent.options.RendererMode
import dk.melnetix.eReolen.BR
import dk.melnetix.eReolen.EReolenReader.DemoBrightnessController
import dk.melnetix.eReolen.EReolenReader.DemoPaletteController

/**
 * Each access wraps customData in a new SampleCustomData, so typed reads and writes go through to
 * the map that customData returns, with no state held in the wrapper itself.
 */
val ReaderOptions.sampleCustomData: SampleCustomData
    get() = SampleCustomData(customData)

class OptionsViewModel(
    private val options: ReaderOptionsController,
    private val brightnessController: DemoBrightnessController,
    private val paletteController: DemoPaletteController,
    val readerComponentVersion: String
): BaseObservable() {
    companion object {
        /**
         * Seventeen font factors from 0.8 to 4.0, each 0.2 apart; the step methods move only
         * between these exact values.
         */
        private val fontScaleSteps = floatArrayOf(
            .8f, 1.0f, 1.2f, 1.4f, 1.6f, 1.8f, 2.0f, 2.2f, 2.4f, 2.6f,
            2.8f, 3.0f, 3.2f, 3.4f, 3.6f, 3.8f, 4.0f,
        )

        /**
         * Eleven line-height factors, 0.1 apart up to 1.5, then larger uneven jumps up to 4.0.
         */
        private val lineHeightScaleSteps = floatArrayOf(
            1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.8f, 2.0f, 2.5f, 3.2f, 4.0f,
        )
    }

    @get:Bindable
    var brightness: Int
        get() = options.model.sampleCustomData.brightness
        set(value) {
            // Returning early on an equal value means no brightness controller call, no apply and
            // no notification, so a binding that writes back the same value does nothing.
            if (options.model.sampleCustomData.brightness == value) return
            options.model.sampleCustomData.brightness = value
            // The controller is told the new level before apply, alongside the value stored in
            // custom data.
            brightnessController.set(value)
            options.apply()
            notifyPropertyChanged(BR.brightness)
        }

    @get:Bindable
    var defaultBrightness: Boolean
        get() = options.model.sampleCustomData.defaultBrightness
        set(value) {
            if (options.model.sampleCustomData.defaultBrightness == value) return
            options.model.sampleCustomData.defaultBrightness = value
            // Unlike brightness, flipping this flag leaves brightnessController untouched; only
            // the model and apply see it.
            options.apply()
            // Notifies brightness as well as the flag itself, so views bound to either refresh
            // when this flag flips.
            notifyPropertyChanged(BR.brightness)
            notifyPropertyChanged(BR.defaultBrightness)
        }

    @get:Bindable
    val fontSizeScaleFactorSupported
        get() = options.supportedOptions.fontSizeScaleFactor

    @get:Bindable
    var fontSizeScaleFactor: Float
        get() = options.model.fontSizeScaleFactor
        set(value) {
            if (options.model.fontSizeScaleFactor == value) return
            options.model.fontSizeScaleFactor = value
            options.apply()
            notifyPropertyChanged(BR.fontSizeScaleFactor)
        }

    @get:Bindable
    val lineHeightScaleFactorSupported
        get() = options.supportedOptions.lineHeightScaleFactor

    @get:Bindable
    var lineHeightScaleFactor: Float
        get() = options.model.lineHeightScaleFactor
        set(value) {
            if (options.model.lineHeightScaleFactor == value) return
            options.model.lineHeightScaleFactor = value
            options.apply()
            notifyPropertyChanged(BR.lineHeightScaleFactor)
        }

    @get:Bindable
    val pageMarginHorizontalSupported
        get() = options.supportedOptions.pageMarginHorizontal

    @get:Bindable
    var pageMarginHorizontal: Int
        get() = options.model.pageMarginHorizontal
        set(value) {
            if (options.model.pageMarginHorizontal == value) return
            options.model.pageMarginHorizontal = value
            options.apply()
            notifyPropertyChanged(BR.pageMarginHorizontal)
        }

    @get:Bindable
    val pageMarginVerticalSupported
        get() = options.supportedOptions.pageMarginVertical

    @get:Bindable
    var pageMarginVertical: Int
        get() = options.model.pageMarginVertical
        set(value) {
            if (options.model.pageMarginVertical == value) return
            options.model.pageMarginVertical = value
            options.apply()
            notifyPropertyChanged(BR.pageMarginVertical)
        }

    @get:Bindable
    val rendererModeSupported
        get() = options.supportedOptions.rendererMode

    @get:Bindable
    var rendererMode: RendererMode
        get() = options.model.rendererMode
        set(value) {
            if (options.model.rendererMode == value) return
            options.model.rendererMode = value
            options.apply()
            notifyPropertyChanged(BR.rendererMode)
        }

    @get:Bindable
    val paletteTypeSupported
        get() = options.supportedOptions.palette

    @get:Bindable
    var paletteType: DemoPaletteController.PaletteType
        get() = paletteController.getPaletteType(options.model.palette)
        set(value) {
            // The PaletteType is turned into a palette by indexing getPalettes() with it, and the
            // guard compares that palette with the model's using equals; the same lookup runs
            // again on the next line.
            if (options.model.palette == paletteController.getPalettes()[value]) return
            options.model.palette = paletteController.getPalettes()[value]
            paletteController.setPalette(options.model.palette, true)
            // Unlike the other setters, which call apply bare, this one passes a block to apply.
            options.apply {
                // Show and refresh the reader once the options have been applied.
                paletteController.showReader()

                paletteController.updateUi()
            }
            notifyPropertyChanged(BR.paletteType)
        }

    @get:Bindable
    val forceCompleteRenditionSupported
        get() = options.supportedOptions.forceCompleteRendition

    @get:Bindable
    var forceCompleteRendition: Boolean
        get() = options.model.forceCompleteRendition
        set(value) {
            if (options.model.forceCompleteRendition == value) return
            options.model.forceCompleteRendition = value
            options.apply()
            notifyPropertyChanged(BR.forceCompleteRendition)
        }

    @get:Bindable
    val enableAnimationsSupported
        get() = options.supportedOptions.enableAnimations

    @get:Bindable
    var enableAnimations: Boolean
        get() = options.model.enableAnimations
        set(value) {
            if (options.model.enableAnimations == value) return
            options.model.enableAnimations = value
            options.apply()
            notifyPropertyChanged(BR.enableAnimations)
        }

    // Finds the current factor's index and takes the one before: at 1.2 the index is 2, so 1.0 is
    // set. At 0.8, or for a factor not in the table (index -1, giving -2), getOrNull yields null
    // and the method returns without change.
    fun decreaseFontScale() {
        fontSizeScaleFactor = fontScaleSteps
            .getOrNull(fontScaleSteps.indexOfFirst { it == options.model.fontSizeScaleFactor } - 1)
            ?: return
    }

    // At 4.0 the index 16 plus one is out of range, so nothing changes; a factor missing from the
    // table gives index -1 plus one, which sets 0.8.
    fun increaseFontScale() {
        fontSizeScaleFactor = fontScaleSteps
            .getOrNull(fontScaleSteps.indexOfFirst { it == options.model.fontSizeScaleFactor } + 1)
            ?: return
    }

    // Same lookup on the line-height table: at 1.5 (index 5) this sets 1.4; at 1.0 or an unlisted
    // factor it returns early.
    fun decreaseLineHeightScale() {
        lineHeightScaleFactor = lineHeightScaleSteps
            .getOrNull(lineHeightScaleSteps.indexOfFirst { it == options.model.lineHeightScaleFactor } - 1)
            ?: return
    }

    // At 1.5 this sets 1.8; at 4.0 it stops, and an unlisted factor jumps to 1.0 from index 0.
    fun increaseLineHeightScale() {
        lineHeightScaleFactor = lineHeightScaleSteps
            .getOrNull(lineHeightScaleSteps.indexOfFirst { it == options.model.lineHeightScaleFactor } + 1)
            ?: return
    }
}
