/*
 * Declares the data-binding base for the content_navigation layout: the close button, tab row,
 * item list and two LinearLayouts, plus an observable options model. Construction and variable
 * handling live in the ContentNavigationBindingImpl subclass. Callers reach it through the static
 * inflate and bind methods, which hand the layout id to ViewDataBinding. The overloads without a
 * component pass DataBindingUtil's default component, so they act like the deprecated overloads
 * called with that default.
 */
package dk.melnetix.eReolen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import dk.melnetix.eReolen.R;
import dk.melnetix.eReolen.models.OptionsViewModel;

public abstract class ContentNavigationBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton closeContentButton;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final RecyclerView navigationItemsRecycler;

  @NonNull
  public final LinearLayout popupMenu;

  @NonNull
  public final TabLayout tabs;

  /**
   * Current options model, read by getOptions. setOptions in the implementing subclass writes it,
   * and it is null until then.
   */
  @Bindable
  protected OptionsViewModel mOptions;

  /**
   * _localFieldCount tells the base class how many observable fields it may watch; the subclass
   * passes one, for options.
   */
  protected ContentNavigationBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton closeContentButton, LinearLayout linearLayout, RecyclerView navigationItemsRecycler,
      LinearLayout popupMenu, TabLayout tabs) {
    super(_bindingComponent, _root, _localFieldCount);
    this.closeContentButton = closeContentButton;
    this.linearLayout = linearLayout;
    this.navigationItemsRecycler = navigationItemsRecycler;
    this.popupMenu = popupMenu;
    this.tabs = tabs;
  }

  /**
   * Implemented by the subclass; setVariable with BR.options also routes here.
   */
  public abstract void setOptions(@Nullable OptionsViewModel options);

  @Nullable
  public OptionsViewModel getOptions() {
    return mOptions;
  }

  @NonNull
  public static ContentNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives the DataBindingComponent instance as type Object.
   */
  @NonNull
  @Deprecated
  public static ContentNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates content_navigation and returns the binding typed for that layout.
    // root and attachToRoot keep their usual LayoutInflater meaning.
    return ViewDataBinding.<ContentNavigationBinding>inflateInternal(inflater, R.layout.content_navigation, root, attachToRoot, component);
  }

  @NonNull
  public static ContentNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives the DataBindingComponent instance as type Object.
   */
  @NonNull
  @Deprecated
  public static ContentNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ContentNavigationBinding>inflateInternal(inflater, R.layout.content_navigation, null, false, component);
  }

  public static ContentNavigationBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  public static ContentNavigationBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind resolves the binding for view against the content_navigation layout id,
    // and the cast narrows it to this type.
    return (ContentNavigationBinding)bind(component, view, R.layout.content_navigation);
  }
}
