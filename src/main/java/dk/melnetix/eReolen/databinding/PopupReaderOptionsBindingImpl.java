/*
 * Binds an OptionsViewModel to the reader options popup: a brightness slider with a
 * system-brightness checkbox, palette and renderer-mode radio buttons, font-size and line-height
 * step buttons, and a version label. Data flows both ways. Model property notifications set bits
 * in mDirtyFlags through onFieldChange, and executeBindings later reads the model once and updates
 * only the views whose bits are dirty. Clicks and slider drags go back to the model through
 * numbered click callbacks and an inverse listener. Bit 2048 means a full rebind; it is part of
 * every view's mask and is the only pass that installs the listeners.
 */
package dk.melnetix.eReolen.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.SeekBarBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.evnedor.readercomponent.options.RendererMode;

import dk.melnetix.eReolen.BR;
import dk.melnetix.eReolen.EReolenReader.DemoPaletteController;
import dk.melnetix.eReolen.R;
import dk.melnetix.eReolen.generated.callback.OnClickListener;
import dk.melnetix.eReolen.models.OptionsViewModel;

public class PopupReaderOptionsBindingImpl extends PopupReaderOptionsBinding implements OnClickListener.Listener {
    /**
     * Null because the layout has no included layouts for mapBindings to resolve.
     */
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    /**
     * Views that have ids but no bound expressions, each mapped to a fixed slot in the bindings
     * array that mapBindings fills.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    /**
     * One listener per clickable control, each built with a source id that selects a case in
     * _internalCallbackOnClick.
     */
    @NonNull
    private final View.OnClickListener mCallback11;
    @NonNull
    private final View.OnClickListener mCallback6;
    @NonNull
    private final View.OnClickListener mCallback2;
    @NonNull
    private final View.OnClickListener mCallback9;
    @NonNull
    private final View.OnClickListener mCallback5;
    @NonNull
    private final View.OnClickListener mCallback1;
    @NonNull
    private final View.OnClickListener mCallback8;
    @NonNull
    private final View.OnClickListener mCallback4;
    @NonNull
    private final View.OnClickListener mCallback10;
    @NonNull
    private final View.OnClickListener mCallback7;
    @NonNull
    private final View.OnClickListener mCallback3;
    /**
     * View-to-model half of the two-way brightness binding: it copies the slider's progress into
     * the model and does nothing while no model is set. It is installed on the slider only during
     * a full rebind.
     */
    private InverseBindingListener brightnessSliderProgressAttrChanged = new InverseBindingListener() {
        public void onChange() {
            int progress = brightnessSlider.getProgress();
            OptionsViewModel options = mOptions;
            boolean hasOptions = options != null;
            if(hasOptions) {
                options.setBrightness(progress);
            }

        }
    };
    /**
     * Bit 1 is the options reference itself. Bits 2 through 1024 are single model properties, in
     * the order onChangeOptions tests them. Bit 2048 forces every binding. Outside the constructor
     * it is changed and read only under synchronized(this).
     */
    private long mDirtyFlags;
    /**
     * Layouts without ids, reachable only here: 12 is shown or hidden by font-size support, 16 by
     * line-height support and 7 by renderer-mode support.
     */
    @NonNull
    private final LinearLayout mboundView12;
    @NonNull
    private final LinearLayout mboundView16;
    @NonNull
    private final LinearLayout mboundView7;

    static {
        // Slots 21 to 28 follow the 21 tagged views at slots 0 to 20, giving the 29 slots that the
        // public constructor asks mapBindings for.
        sViewsWithIds=new SparseIntArray();
        sViewsWithIds.put(R.id.arrow, 21);
        sViewsWithIds.put(R.id.brightnessContainer, 22);
        sViewsWithIds.put(R.id.icBrightnessDecrease, 23);
        sViewsWithIds.put(R.id.icBrightnessIncrease, 24);
        sViewsWithIds.put(R.id.fontSizeDecreaseWrapper, 25);
        sViewsWithIds.put(R.id.fontSizeIncreaseWrapper, 26);
        sViewsWithIds.put(R.id.lineHeightDecreaseWrapper, 27);
        sViewsWithIds.put(R.id.lineHeightIncreaseWrapper, 28);
    }

    /**
     * Casts each slot to the view type the superclass constructor expects at that position; the 1
     * is the number of observed objects, which is only the options model.
     */
    private PopupReaderOptionsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1, (RelativeLayout) bindings[21], (ConstraintLayout) bindings[22], (SeekBar) bindings[1], (CheckBox) bindings[2], (ImageButton) bindings[13], (FrameLayout) bindings[25], (ImageButton) bindings[15], (FrameLayout) bindings[26], (TextView) bindings[14], (ImageView) bindings[23], (ImageView) bindings[24], (ImageButton) bindings[17], (FrameLayout) bindings[27], (ImageButton) bindings[19], (FrameLayout) bindings[28], (TextView) bindings[18], (LinearLayout) bindings[0], (RadioButton) bindings[9], (RadioButton) bindings[11], (RadioGroup) bindings[3], (RadioGroup) bindings[8], (RadioButton) bindings[4], (RadioButton) bindings[5], (RadioButton) bindings[6], (RadioButton) bindings[10], (TextView) bindings[20]);
        // Marks everything dirty while the fields are still being assigned; invalidateAll at the
        // end replaces this with 2048, which passes every mask.
        this.mDirtyFlags = -1L;
        // Clears the tags the layout used to locate each bound view, now that mapBindings has
        // resolved them into fields.
        this.brightnessSlider.setTag(null);
        this.checkboxSystemBrightness.setTag(null);
        this.fontSizeDecrease.setTag(null);
        this.fontSizeIncrease.setTag(null);
        this.fontSizeText.setTag(null);
        this.lineHeightDecrease.setTag(null);
        this.lineHeightIncrease.setTag(null);
        this.lineHeightText.setTag(null);
        this.mboundView12 = (LinearLayout) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView16 = (LinearLayout) bindings[16];
        this.mboundView16.setTag(null);
        this.mboundView7 = (LinearLayout) bindings[7];
        this.mboundView7.setTag(null);
        this.popupMenu.setTag(null);
        this.radioAuto.setTag(null);
        this.radioFlip.setTag(null);
        this.radioGroupPaletteType.setTag(null);
        this.radioGroupRendererMode.setTag(null);
        this.radioPaletteDefault.setTag(null);
        this.radioPaletteNight.setTag(null);
        this.radioPaletteSepia.setTag(null);
        this.radioStack.setTag(null);
        this.versionNumberTextView.setTag(null);
        // Attaches this binding to the root view so it can later be looked up from that view.
        this.setRootTag(root);
        // The listeners are created after the view fields are set; each number matches a case in
        // _internalCallbackOnClick.
        this.mCallback11 = new OnClickListener(this, 11);
        this.mCallback6 = new OnClickListener(this, 6);
        this.mCallback2 = new OnClickListener(this, 2);
        this.mCallback9 = new OnClickListener(this, 9);
        this.mCallback5 = new OnClickListener(this, 5);
        this.mCallback1 = new OnClickListener(this, 1);
        this.mCallback8 = new OnClickListener(this, 8);
        this.mCallback4 = new OnClickListener(this, 4);
        this.mCallback10 = new OnClickListener(this, 10);
        this.mCallback7 = new OnClickListener(this, 7);
        this.mCallback3 = new OnClickListener(this, 3);
        // Schedules the first full bind, which also installs every listener.
        this.invalidateAll();
    }

    public PopupReaderOptionsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Resolves the 29 view slots from the inflated root, then delegates to the private
        // constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds));
    }

    public void invalidateAll() {
        synchronized(this) {
            // 2048 alone is enough to refresh everything, because every mask in executeBindings
            // includes it. For example, 2048 & 2177 is nonzero, so the font-size row visibility is
            // recomputed even though bits 1 and 128 are clear.
            this.mDirtyFlags = 2048L;
        }
        // Schedules executeBindings instead of running it immediately.
        this.requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any change is recorded and executeBindings has not yet consumed it.
            if(this.mDirtyFlags != 0L) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Only BR.options is recognised; any other id returns false and changes nothing.
     */
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean handled = true;
        if(BR.options == variableId) {
            // A value that is not an OptionsViewModel makes this cast throw.
            this.setOptions((OptionsViewModel)variable);
        } else {
            handled = false;
        }

        return handled;
    }

    public void setOptions(@Nullable OptionsViewModel options) {
        // Moves the property observer registered under local field 0 to the new model, so its
        // notifications arrive in onFieldChange case 0.
        this.updateRegistration(0, options);
        this.mOptions = options;
        synchronized(this) {
            // Bit 1 is in every view mask, so replacing the model dirties every model-driven view.
            this.mDirtyFlags |= 1L;
        }

        // Lets observers of this binding see that its options variable changed.
        this.notifyPropertyChanged(BR.options);
        super.requestRebind();
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0 is registered, matching the count of 1 given to the superclass.
        switch (localFieldId) {
            case 0:
                return onChangeOptions((OptionsViewModel)object, fieldId);
            default:
                return false;
        }
    }

    // Maps the changed property id of the options model to its dirty flag bit
    private boolean onChangeOptions(OptionsViewModel options, int fieldId) {
        boolean changed = true;
        // A notification for all properties sets bit 1, which every mask includes, so it acts like
        // setting every property bit.
        if(fieldId == BR._all) {
            synchronized(this) {
                this.mDirtyFlags |= 1L;
            }

        } else {
            if(fieldId == BR.brightness) {
                synchronized(this) {
                    this.mDirtyFlags |= 2L;
                }

            } else {
                if(fieldId == BR.defaultBrightness) {
                    synchronized(this) {
                        this.mDirtyFlags |= 4L;
                    }

                } else {
                    if(fieldId == BR.paletteTypeSupported) {
                        synchronized(this) {
                            this.mDirtyFlags |= 8L;
                        }

                    } else {
                        if(fieldId == BR.paletteType) {
                            synchronized(this) {
                                this.mDirtyFlags |= 16L;
                            }

                        } else {
                            if(fieldId == BR.rendererModeSupported) {
                                synchronized(this) {
                                    this.mDirtyFlags |= 32L;
                                }

                            } else {
                                if(fieldId == BR.rendererMode) {
                                    synchronized(this) {
                                        this.mDirtyFlags |= 64L;
                                    }

                                } else {
                                    if(fieldId == BR.fontSizeScaleFactorSupported) {
                                        synchronized(this) {
                                            this.mDirtyFlags |= 128L;
                                        }

                                    } else {
                                        if(fieldId == BR.fontSizeScaleFactor) {
                                            synchronized(this) {
                                                this.mDirtyFlags |= 256L;
                                            }

                                        } else {
                                            if(fieldId == BR.lineHeightScaleFactorSupported) {
                                                synchronized(this) {
                                                    this.mDirtyFlags |= 512L;
                                                }

                                            } else {
                                                if(fieldId == BR.lineHeightScaleFactor) {
                                                    synchronized(this) {
                                                        this.mDirtyFlags |= 1024L;
                                                    }

                                                } else {
                                                    // Property ids not listed here return false and set
                                                    // no bit, so they cause no rebind.
                                                    return false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Runs in two phases: it first computes each value whose mask matches the snapshot, then
     * applies to each view only the values under the same mask.
     */
    protected void executeBindings() {
        long dirtyFlags;
        // The snapshot is taken and cleared under the lock, so changes that arrive during this
        // pass set fresh bits and trigger a later pass instead of being lost.
        synchronized(this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        // The model is read once; if setOptions runs during the pass, bit 1 is set again and the
        // next pass uses the new model.
        OptionsViewModel options = this.mOptions;
        int rendererModeVisibility = 0;
        int fontSizeVisibility;
        String lineHeightText;
        int lineHeightVisibility;
        String fontSizeText;
        boolean paletteSepiaChecked;
        boolean rendererFlipChecked;
        int brightness;
        String versionText;
        boolean rendererAutoChecked;
        boolean defaultBrightness;
        boolean paletteNightChecked;
        boolean paletteDefaultChecked;
        int paletteTypeVisibility;
        boolean rendererStackChecked;
        // 4095 covers all twelve flag bits. If none is set, the defaults in the else branch are
        // never applied, because every apply mask lies inside 4095.
        if((dirtyFlags & 4095L) != 0L) {
            // 2177 = 2048 + 128 + 1: a full rebind, a model replacement or a change to
            // fontSizeScaleFactorSupported.
            long fontSizeSupportedFlags = dirtyFlags & 2177L;
            if(fontSizeSupportedFlags != 0L) {
                boolean fontSizeScaleFactorSupported;
                // A null model counts as unsupported, so the font-size row is hidden.
                if(options != null) {
                    fontSizeScaleFactorSupported = options.getFontSizeScaleFactorSupported();
                } else {
                    fontSizeScaleFactorSupported = false;
                }

                if(fontSizeSupportedFlags != 0L) {
                    dirtyFlags |= fontSizeScaleFactorSupported ? 524288L : 262144L;
                }

                if(fontSizeScaleFactorSupported) {
                    fontSizeVisibility = View.VISIBLE;
                } else {
                    fontSizeVisibility = View.GONE;
                }
            } else {
                fontSizeVisibility = 0;
            }

            // 2051 = 2048 + 2 + 1; a null model gives progress 0.
            if((dirtyFlags & 2051L) != 0L && options != null) {
                brightness = options.getBrightness();
            } else {
                brightness = 0;
            }

            // 2049 has no property bit, so the version text is refreshed only on a full rebind or
            // a model replacement, never by a property notification.
            if((dirtyFlags & 2049L) != 0L && options != null) {
                versionText = options.getReaderComponentVersion();
            } else {
                versionText = null;
            }

            // 2053 = 2048 + 4 + 1; a null model leaves the checkbox unchecked.
            if((dirtyFlags & 2053L) != 0L && options != null) {
                defaultBrightness = options.getDefaultBrightness();
            } else {
                defaultBrightness = false;
            }

            if((dirtyFlags & 3073L) != 0L) {
                float lineHeightScaleFactor;
                if(options != null) {
                    lineHeightScaleFactor = options.getLineHeightScaleFactor();
                } else {
                    lineHeightScaleFactor = 0.0F;
                }

                // Scale factors are shown as rounded percentages: 1.25 gives "125%", 0.875 gives
                // 87.5, which Math.round makes "88%", and a null model gives "0%".
                lineHeightText = Math.round(lineHeightScaleFactor * 100.0F) + "%";
            } else {
                lineHeightText = null;
            }

            // 2561 = 2048 + 512 + 1, the line-height counterpart of the font-size visibility
            // check.
            long lineHeightSupportedFlags = dirtyFlags & 2561L;
            if(lineHeightSupportedFlags != 0L) {
                boolean lineHeightScaleFactorSupported;
                if(options != null) {
                    lineHeightScaleFactorSupported = options.getLineHeightScaleFactorSupported();
                } else {
                    lineHeightScaleFactorSupported = false;
                }

                if(lineHeightSupportedFlags != 0L) {
                    dirtyFlags |= lineHeightScaleFactorSupported ? 32768L : 16384L;
                }

                if(lineHeightScaleFactorSupported) {
                    lineHeightVisibility = View.VISIBLE;
                } else {
                    lineHeightVisibility = View.GONE;
                }
            } else {
                lineHeightVisibility = 0;
            }

            // 2305 = 2048 + 256 + 1; the text is built the same way as the line-height percentage.
            if((dirtyFlags & 2305L) != 0L) {
                float fontSizeScaleFactor;
                if(options != null) {
                    fontSizeScaleFactor = options.getFontSizeScaleFactor();
                } else {
                    fontSizeScaleFactor = 0.0F;
                }

                fontSizeText = Math.round(fontSizeScaleFactor * 100.0F) + "%";
            } else {
                fontSizeText = null;
            }

            // 2057 = 2048 + 8 + 1; the palette radio group is hidden when the model is null or
            // does not support palette types.
            long paletteSupportedFlags = dirtyFlags & 2057L;
            if(paletteSupportedFlags != 0L) {
                boolean paletteTypeSupported;
                if(options != null) {
                    paletteTypeSupported = options.getPaletteTypeSupported();
                } else {
                    paletteTypeSupported = false;
                }

                if(paletteSupportedFlags != 0L) {
                    dirtyFlags |= paletteTypeSupported ? 131072L : 65536L;
                }

                if(paletteTypeSupported) {
                    paletteTypeVisibility = View.VISIBLE;
                } else {
                    paletteTypeVisibility = View.GONE;
                }
            } else {
                paletteTypeVisibility = 0;
            }

            // 2065 = 2048 + 16 + 1. Each radio is checked by equality with one constant, so at
            // most one is checked, and a null palette type leaves all three unchecked.
            if((dirtyFlags & 2065L) != 0L) {
                DemoPaletteController.PaletteType paletteType;
                if(options != null) {
                    paletteType = options.getPaletteType();
                } else {
                    paletteType = null;
                }

                if(paletteType != null) {
                    paletteSepiaChecked = paletteType.equals(DemoPaletteController.PaletteType.Sepia);
                    paletteNightChecked = paletteType.equals(DemoPaletteController.PaletteType.Night);
                    paletteDefaultChecked = paletteType.equals(DemoPaletteController.PaletteType.PublicationDefault);
                } else {
                    paletteSepiaChecked = false;
                    paletteNightChecked = false;
                    paletteDefaultChecked = false;
                }
            } else {
                paletteSepiaChecked = false;
                paletteNightChecked = false;
                paletteDefaultChecked = false;
            }

            // 2113 = 2048 + 64 + 1, matched the same way as the palette: FlipBook, Stack or Auto
            // each check one radio.
            if((dirtyFlags & 2113L) != 0L) {
                RendererMode rendererMode;
                if(options != null) {
                    rendererMode = options.getRendererMode();
                } else {
                    rendererMode = null;
                }

                if(rendererMode != null) {
                    rendererFlipChecked = rendererMode.equals(RendererMode.FlipBook);
                    rendererStackChecked = rendererMode.equals(RendererMode.Stack);
                    rendererAutoChecked = rendererMode.equals(RendererMode.Auto);
                } else {
                    rendererStackChecked = false;
                    rendererAutoChecked = false;
                    rendererFlipChecked = false;
                }
            } else {
                rendererStackChecked = false;
                rendererAutoChecked = false;
                rendererFlipChecked = false;
            }

            // 2081 = 2048 + 32 + 1; unlike the other rows, the visibility starts as 0
            // (View.VISIBLE) and only this branch can change it.
            long rendererSupportedFlags = dirtyFlags & 2081L;
            if(rendererSupportedFlags != 0L) {
                boolean rendererModeSupported;
                if(options != null) {
                    rendererModeSupported = options.getRendererModeSupported();
                } else {
                    rendererModeSupported = false;
                }

                if(rendererSupportedFlags != 0L) {
                    dirtyFlags |= rendererModeSupported ? 8192L : 4096L;
                }

                // Only GONE is ever assigned, so an unsupported mode or a null model hides the
                // controls and anything else leaves them visible.
                if(!rendererModeSupported) {
                    rendererModeVisibility = View.GONE;
                }
            }
        } else {
            fontSizeText = null;
            lineHeightText = null;
            versionText = null;
            brightness = 0;
            defaultBrightness = false;
            rendererModeVisibility = 0;
            fontSizeVisibility = 0;
            rendererAutoChecked = false;
            rendererStackChecked = false;
            paletteTypeVisibility = 0;
            paletteDefaultChecked = false;
            paletteNightChecked = false;
            lineHeightVisibility = 0;
            rendererFlipChecked = false;
            paletteSepiaChecked = false;
        }

        // Each view update below is guarded by the same mask that computed its value, so a value
        // left at its default is never written to a view.
        if((dirtyFlags & 2051L) != 0L) {
            SeekBarBindingAdapter.setProgress(this.brightnessSlider, brightness);
        }

        // Listeners are installed only on a full rebind; they read mOptions when clicked, so
        // replacing the model does not require reinstalling them.
        if((dirtyFlags & 2048L) != 0L) {
            // Only the progress inverse listener is supplied; the start, stop and progress
            // callbacks are null.
            SeekBarBindingAdapter.setOnSeekBarChangeListener(this.brightnessSlider, (SeekBarBindingAdapter.OnStartTrackingTouch) null, (SeekBarBindingAdapter.OnStopTrackingTouch) null, (SeekBarBindingAdapter.OnProgressChanged) null, this.brightnessSliderProgressAttrChanged);
            this.checkboxSystemBrightness.setOnClickListener(this.mCallback1);
            this.fontSizeDecrease.setOnClickListener(this.mCallback8);
            this.fontSizeIncrease.setOnClickListener(this.mCallback9);
            this.lineHeightDecrease.setOnClickListener(this.mCallback10);
            this.lineHeightIncrease.setOnClickListener(this.mCallback11);
            this.radioAuto.setOnClickListener(this.mCallback5);
            this.radioFlip.setOnClickListener(this.mCallback7);
            this.radioPaletteDefault.setOnClickListener(this.mCallback2);
            this.radioPaletteNight.setOnClickListener(this.mCallback3);
            this.radioPaletteSepia.setOnClickListener(this.mCallback4);
            this.radioStack.setOnClickListener(this.mCallback6);
            // Content descriptions need API level 4. Each one joins the shared background-colour
            // title and that radio's colour description with no separator between them.
            if(getBuildSdkInt() >= 4) {
                this.radioPaletteDefault.setContentDescription(this.radioPaletteDefault.getResources().getString(R.string.reader_settings_menu_background_color_accessibility_title) + this.radioPaletteDefault.getResources().getString(R.string.reader_settings_menu_background_color_colordescription_light_accessibility_title));
                this.radioPaletteNight.setContentDescription(this.radioPaletteNight.getResources().getString(R.string.reader_settings_menu_background_color_accessibility_title) + this.radioPaletteNight.getResources().getString(R.string.reader_settings_menu_background_color_colordescription_dark_accessibility_title));
                this.radioPaletteSepia.setContentDescription(this.radioPaletteSepia.getResources().getString(R.string.reader_settings_menu_background_color_accessibility_title) + this.radioPaletteSepia.getResources().getString(R.string.reader_settings_menu_background_color_colordescription_sepia_accessibility_title));
            }
        }

        if((dirtyFlags & 2053L) != 0L) {
            // The checkbox shows the model's defaultBrightness value.
            CompoundButtonBindingAdapter.setChecked(this.checkboxSystemBrightness, defaultBrightness);
        }

        if((dirtyFlags & 2305L) != 0L) {
            TextViewBindingAdapter.setText(this.fontSizeText, fontSizeText);
        }

        if((dirtyFlags & 3073L) != 0L) {
            TextViewBindingAdapter.setText(this.lineHeightText, lineHeightText);
        }

        if((dirtyFlags & 2177L) != 0L) {
            this.mboundView12.setVisibility(fontSizeVisibility);
        }

        if((dirtyFlags & 2561L) != 0L) {
            this.mboundView16.setVisibility(lineHeightVisibility);
        }

        if((dirtyFlags & 2081L) != 0L) {
            // The same visibility goes to both the wrapper layout and the renderer-mode radio
            // group.
            this.mboundView7.setVisibility(rendererModeVisibility);
            this.radioGroupRendererMode.setVisibility(rendererModeVisibility);
        }

        if((dirtyFlags & 2113L) != 0L) {
            CompoundButtonBindingAdapter.setChecked(this.radioAuto, rendererAutoChecked);
            CompoundButtonBindingAdapter.setChecked(this.radioFlip, rendererFlipChecked);
            CompoundButtonBindingAdapter.setChecked(this.radioStack, rendererStackChecked);
        }

        if((dirtyFlags & 2057L) != 0L) {
            this.radioGroupPaletteType.setVisibility(paletteTypeVisibility);
        }

        if((dirtyFlags & 2065L) != 0L) {
            CompoundButtonBindingAdapter.setChecked(this.radioPaletteDefault, paletteDefaultChecked);
            CompoundButtonBindingAdapter.setChecked(this.radioPaletteNight, paletteNightChecked);
            CompoundButtonBindingAdapter.setChecked(this.radioPaletteSepia, paletteSepiaChecked);
        }

        if((dirtyFlags & 2049L) != 0L) {
            // With bit 1 set and a null model, the label gets null text.
            TextViewBindingAdapter.setText(this.versionNumberTextView, versionText);
        }
    }

    /**
     * Dispatches on the source id given to each click listener. It reads mOptions at click time,
     * so clicks do nothing while no model is set.
     */
    public final void _internalCallbackOnClick(int sourceId, View callbackArg) {
        OptionsViewModel options;
        switch(sourceId) {
            case 1:
                options = this.mOptions;
                if(options != null) {
                    // Flips the model value instead of reading the checkbox's own checked state.
                    // If the model then notifies defaultBrightness, bit 4 reapplies the value to
                    // the checkbox.
                    options.setDefaultBrightness(!options.getDefaultBrightness());
                }
                break;
            case 2:
                options = this.mOptions;
                if(options != null) {
                    // Ids 2 to 4 set one palette type each, and ids 5 to 7 set one renderer mode
                    // each. The radios' checked state follows only after the model notifies
                    // paletteType or rendererMode.
                    options.setPaletteType(DemoPaletteController.PaletteType.PublicationDefault);
                }
                break;
            case 3:
                options = this.mOptions;
                if(options != null) {
                    options.setPaletteType(DemoPaletteController.PaletteType.Night);
                }
                break;
            case 4:
                options = this.mOptions;
                if(options != null) {
                    options.setPaletteType(DemoPaletteController.PaletteType.Sepia);
                }
                break;
            case 5:
                options = this.mOptions;
                if(options != null) {
                    options.setRendererMode(RendererMode.Auto);
                }
                break;
            case 6:
                options = this.mOptions;
                if(options != null) {
                    options.setRendererMode(RendererMode.Stack);
                }
                break;
            case 7:
                options = this.mOptions;
                if(options != null) {
                    options.setRendererMode(RendererMode.FlipBook);
                }
                break;
            case 8:
                options = this.mOptions;
                if(options != null) {
                    // Ids 8 to 11 leave the step size and limits to the model. The percentage
                    // label updates only when the model notifies the matching scale-factor
                    // property.
                    options.decreaseFontScale();
                }
                break;
            case 9:
                options = this.mOptions;
                if(options != null) {
                    options.increaseFontScale();
                }
                break;
            case 10:
                options = this.mOptions;
                if(options != null) {
                    options.decreaseLineHeightScale();
                }
                break;
            case 11:
                options = this.mOptions;
                if(options != null) {
                    options.increaseLineHeightScale();
                }
                break;
            default:
                break;
        }

    }
}
