/*
 * Wraps one row of the navigation list: a LinearLayout root holding a chapter title text view.
 * inflate builds the row from item_list_navigation, and bind resolves the title by id. If the
 * title is absent, bind throws, naming the id's resource.
 */
package dk.melnetix.eReolen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import dk.melnetix.eReolen.R;

public final class ItemListNavigationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chapterTitle;

  private ItemListNavigationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView chapterTitle) {
    this.rootView = rootView;
    this.chapterTitle = chapterTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemListNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemListNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the row itself is returned. With attachToParent true, parent
    // must not be null or addView throws.
    View root = inflater.inflate(R.layout.item_list_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemListNavigationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If the row has no view with this id, break leaves the block with id set, and the message
      // names chapter_title.
      id = R.id.chapter_title;
      TextView chapterTitle = rootView.findViewById(id);
      if (chapterTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the row's root is not a LinearLayout.
      return new ItemListNavigationBinding((LinearLayout) rootView, chapterTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
