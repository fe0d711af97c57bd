/*
 * Binds the reader options popup layout by holding a final reference to each of its views: the
 * brightness slider and system-brightness checkbox, the font-size and line-height step buttons
 * with their wrappers and labels, the renderer-mode and palette radio groups, and a version label.
 * The static inflate overloads create the layout from R.layout.popup_reader_options, and the bind
 * overloads wrap a view that is already inflated. Each overload goes through ViewDataBinding with
 * a binding component, and the non-deprecated ones use DataBindingUtil.getDefaultComponent(). The
 * bindable OptionsViewModel is read back through getOptions, while setOptions is left abstract for
 * a subclass to implement.
 */
package dk.melnetix.eReolen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import dk.melnetix.eReolen.R;
import dk.melnetix.eReolen.models.OptionsViewModel;

public abstract class PopupReaderOptionsBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout arrow;

  @NonNull
  public final ConstraintLayout brightnessContainer;

  @NonNull
  public final SeekBar brightnessSlider;

  @NonNull
  public final CheckBox checkboxSystemBrightness;

  @NonNull
  public final ImageButton fontSizeDecrease;

  @NonNull
  public final FrameLayout fontSizeDecreaseWrapper;

  @NonNull
  public final ImageButton fontSizeIncrease;

  @NonNull
  public final FrameLayout fontSizeIncreaseWrapper;

  @NonNull
  public final TextView fontSizeText;

  @NonNull
  public final ImageView icBrightnessDecrease;

  @NonNull
  public final ImageView icBrightnessIncrease;

  @NonNull
  public final ImageButton lineHeightDecrease;

  @NonNull
  public final FrameLayout lineHeightDecreaseWrapper;

  @NonNull
  public final ImageButton lineHeightIncrease;

  @NonNull
  public final FrameLayout lineHeightIncreaseWrapper;

  @NonNull
  public final TextView lineHeightText;

  @NonNull
  public final LinearLayout popupMenu;

  @NonNull
  public final RadioButton radioAuto;

  @NonNull
  public final RadioButton radioFlip;

  @NonNull
  public final RadioGroup radioGroupPaletteType;

  @NonNull
  public final RadioGroup radioGroupRendererMode;

  @NonNull
  public final RadioButton radioPaletteDefault;

  @NonNull
  public final RadioButton radioPaletteNight;

  @NonNull
  public final RadioButton radioPaletteSepia;

  @NonNull
  public final RadioButton radioStack;

  @NonNull
  public final TextView versionNumberTextView;

  /**
   * Holds the model the layout's bindings read from. It is null until subclass code assigns it,
   * and getOptions returns it unchanged.
   */
  @Bindable
  protected OptionsViewModel mOptions;

  protected PopupReaderOptionsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout arrow, ConstraintLayout brightnessContainer, SeekBar brightnessSlider,
      CheckBox checkboxSystemBrightness, ImageButton fontSizeDecrease,
      FrameLayout fontSizeDecreaseWrapper, ImageButton fontSizeIncrease,
      FrameLayout fontSizeIncreaseWrapper, TextView fontSizeText, ImageView icBrightnessDecrease,
      ImageView icBrightnessIncrease, ImageButton lineHeightDecrease,
      FrameLayout lineHeightDecreaseWrapper, ImageButton lineHeightIncrease,
      FrameLayout lineHeightIncreaseWrapper, TextView lineHeightText, LinearLayout popupMenu,
      RadioButton radioAuto, RadioButton radioFlip, RadioGroup radioGroupPaletteType,
      RadioGroup radioGroupRendererMode, RadioButton radioPaletteDefault,
      RadioButton radioPaletteNight, RadioButton radioPaletteSepia, RadioButton radioStack,
      TextView versionNumberTextView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.arrow = arrow;
    this.brightnessContainer = brightnessContainer;
    this.brightnessSlider = brightnessSlider;
    this.checkboxSystemBrightness = checkboxSystemBrightness;
    this.fontSizeDecrease = fontSizeDecrease;
    this.fontSizeDecreaseWrapper = fontSizeDecreaseWrapper;
    this.fontSizeIncrease = fontSizeIncrease;
    this.fontSizeIncreaseWrapper = fontSizeIncreaseWrapper;
    this.fontSizeText = fontSizeText;
    this.icBrightnessDecrease = icBrightnessDecrease;
    this.icBrightnessIncrease = icBrightnessIncrease;
    this.lineHeightDecrease = lineHeightDecrease;
    this.lineHeightDecreaseWrapper = lineHeightDecreaseWrapper;
    this.lineHeightIncrease = lineHeightIncrease;
    this.lineHeightIncreaseWrapper = lineHeightIncreaseWrapper;
    this.lineHeightText = lineHeightText;
    this.popupMenu = popupMenu;
    this.radioAuto = radioAuto;
    this.radioFlip = radioFlip;
    this.radioGroupPaletteType = radioGroupPaletteType;
    this.radioGroupRendererMode = radioGroupRendererMode;
    this.radioPaletteDefault = radioPaletteDefault;
    this.radioPaletteNight = radioPaletteNight;
    this.radioPaletteSepia = radioPaletteSepia;
    this.radioStack = radioStack;
    this.versionNumberTextView = versionNumberTextView;
  }

  /**
   * Accepts null, so the binding can be cleared. Updating mOptions and refreshing the views depend
   * on the subclass implementation.
   */
  public abstract void setOptions(@Nullable OptionsViewModel options);

  @Nullable
  public OptionsViewModel getOptions() {
    return mOptions;
  }

  /**
   * With attachToRoot true, the inflated layout is added to root. With false, root only supplies
   * layout params and the caller must add binding.getRoot() itself.
   */
  @NonNull
  public static PopupReaderOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PopupReaderOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates through ViewDataBinding using this layout's resource id, so the result is the
    // binding for popup_reader_options and not one for an arbitrary layout.
    return ViewDataBinding.<PopupReaderOptionsBinding>inflateInternal(inflater, R.layout.popup_reader_options, root, attachToRoot, component);
  }

  @NonNull
  public static PopupReaderOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so inflation runs with a null root and attachToRoot false. The caller
    // must place the root view in a hierarchy, and the root's own layout attributes get no parent
    // to supply params.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PopupReaderOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Same inflateInternal call as the parent overload, with root fixed to null and attachToRoot
    // to false.
    return ViewDataBinding.<PopupReaderOptionsBinding>inflateInternal(inflater, R.layout.popup_reader_options, null, false, component);
  }

  /**
   * The view should be the root of an inflated popup_reader_options layout, because binding looks
   * up this layout's views under it.
   */
  public static PopupReaderOptionsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static PopupReaderOptionsBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind call is keyed by the layout id, and its ViewDataBinding result is cast to this
    // type.
    return (PopupReaderOptionsBinding)bind(component, view, R.layout.popup_reader_options);
  }
}
