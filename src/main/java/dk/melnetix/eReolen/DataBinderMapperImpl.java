/*
 * Turns an inflated layout's root view into its generated binding class for this module's two
 * layouts, and converts between tag strings, layout resource ids and binding property names.
 * getDataBinder first reduces the resource id to a local index through INTERNAL_LAYOUT_ID_LOOKUP.
 * It then checks the root view's tag against the expected "layout/…_0" string before building the
 * binding. Ids missing from that table yield null, and collectDependencies supplies the base
 * adapters mapper alongside this one.
 */
package dk.melnetix.eReolen;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import dk.melnetix.eReolen.databinding.ContentNavigationBindingImpl;
import dk.melnetix.eReolen.databinding.PopupReaderOptionsBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_CONTENTNAVIGATION = 1;

  private static final int LAYOUT_POPUPREADEROPTIONS = 2;

  /**
   * Maps R.layout ids to the local constants 1 and 2; SparseIntArray.get returns 0 for a missing
   * key, which is why neither constant is 0 and callers test for a value above zero.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_navigation, LAYOUT_CONTENTNAVIGATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.popup_reader_options, LAYOUT_POPUPREADEROPTIONS);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, R.layout.popup_reader_options gives 2, while any unregistered id gives 0 and
    // falls through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // Without the tag the layout variant cannot be confirmed, so this throws instead of
      // returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_CONTENTNAVIGATION: {
          // A registered layout whose tag differs from the expected string is rejected with
          // IllegalArgumentException rather than bound to a binding class built for another
          // layout.
          if ("layout/content_navigation_0".equals(tag)) {
            return new ContentNavigationBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for content_navigation is invalid. Received: " + tag);
        }
        case  LAYOUT_POPUPREADEROPTIONS: {
          if ("layout/popup_reader_options_0".equals(tag)) {
            return new PopupReaderOptionsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for popup_reader_options is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Multi-root form: a null or empty array gives null, and since the switch below has no cases,
    // a registered id with a tagged first view also ends in null, while an untagged first view
    // throws.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Reverse of the tag check in getDataBinder: "layout/content_navigation_0" returns
    // R.layout.content_navigation, and null or unknown tags give 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // For example, 5 gives "fontSizeScaleFactor"; ids outside 0–19 give null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Each key is a value from BR and each string is the name of that field.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(20);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "brightness");
      sKeys.put(2, "defaultBrightness");
      sKeys.put(3, "enableAnimations");
      sKeys.put(4, "enableAnimationsSupported");
      sKeys.put(5, "fontSizeScaleFactor");
      sKeys.put(6, "fontSizeScaleFactorSupported");
      sKeys.put(7, "forceCompleteRendition");
      sKeys.put(8, "forceCompleteRenditionSupported");
      sKeys.put(9, "lineHeightScaleFactor");
      sKeys.put(10, "lineHeightScaleFactorSupported");
      sKeys.put(11, "options");
      sKeys.put(12, "pageMarginHorizontal");
      sKeys.put(13, "pageMarginHorizontalSupported");
      sKeys.put(14, "pageMarginVertical");
      sKeys.put(15, "pageMarginVerticalSupported");
      sKeys.put(16, "paletteType");
      sKeys.put(17, "paletteTypeSupported");
      sKeys.put(18, "rendererMode");
      sKeys.put(19, "rendererModeSupported");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Keys are exactly the tag strings that getDataBinder compares against.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/content_navigation_0", R.layout.content_navigation);
      sKeys.put("layout/popup_reader_options_0", R.layout.popup_reader_options);
    }
  }
}
