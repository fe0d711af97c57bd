/*
 * Wraps the inflated reader screen and gives typed access to its web view, top bar, bottom tab
 * bar, page and progress labels, seek bar and buttons. The inflate overloads build the tree from
 * activity_reader and pass it to bind. bind resolves fourteen required children by id in order and
 * constructs the binding only if all exist; otherwise it throws with the first missing id's name.
 * The root is a ConstraintLayout and, unlike the children, is taken by cast rather than looked up.
 */
package dk.melnetix.eReolen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import dk.melnetix.eReolen.R;

public final class ActivityReaderBinding implements ViewBinding {
  /**
   * Top-level view returned by getRoot. No public field holds it, so that method is the only way
   * to reach it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton back;

  @NonNull
  public final ImageButton bookmarkButton;

  @NonNull
  public final RelativeLayout bottomRightLayout;

  @NonNull
  public final ConstraintLayout bottomTabBar;

  @NonNull
  public final TextView currentPageNo;

  @NonNull
  public final ImageButton navButton;

  @NonNull
  public final ProgressBar progressTextSpinner;

  @NonNull
  public final TextView progressTextView;

  @NonNull
  public final Button scrollProgress;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final ImageButton settings;

  @NonNull
  public final TextView titleLabel;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final WebView webView;

  /**
   * Private so instances come only from bind, with every view non-null. Parameters of the same
   * type, such as the four ImageButtons, rely on positional order matching the call in bind.
   */
  private ActivityReaderBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton back,
      @NonNull ImageButton bookmarkButton, @NonNull RelativeLayout bottomRightLayout,
      @NonNull ConstraintLayout bottomTabBar, @NonNull TextView currentPageNo,
      @NonNull ImageButton navButton, @NonNull ProgressBar progressTextSpinner,
      @NonNull TextView progressTextView, @NonNull Button scrollProgress,
      @NonNull SeekBar seekBar, @NonNull ImageButton settings, @NonNull TextView titleLabel,
      @NonNull ConstraintLayout topBar, @NonNull WebView webView) {
    this.rootView = rootView;
    this.back = back;
    this.bookmarkButton = bookmarkButton;
    this.bottomRightLayout = bottomRightLayout;
    this.bottomTabBar = bottomTabBar;
    this.currentPageNo = currentPageNo;
    this.navButton = navButton;
    this.progressTextSpinner = progressTextSpinner;
    this.progressTextView = progressTextView;
    this.scrollProgress = scrollProgress;
    this.seekBar = seekBar;
    this.settings = settings;
    this.titleLabel = titleLabel;
    this.topBar = topBar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout root is returned even when a parent is given. The parent
    // only supplies layout params, and attaching is done by hand just below.
    View root = inflater.inflate(R.layout.activity_reader, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    // Runs after attaching, so a missing view throws while the root stays added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityReaderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The first null lookup breaks out of the block with id naming that view; the return inside is
    // the only exit on success. Example: if the layout holds no webView, the thirteen earlier
    // lookups pass and the message names webView.
    missingId: {
      id = R.id.back;
      ImageButton back = rootView.findViewById(id);
      if (back == null) {
        break missingId;
      }

      id = R.id.bookmarkButton;
      ImageButton bookmarkButton = rootView.findViewById(id);
      if (bookmarkButton == null) {
        break missingId;
      }

      id = R.id.bottomRightLayout;
      RelativeLayout bottomRightLayout = rootView.findViewById(id);
      if (bottomRightLayout == null) {
        break missingId;
      }

      id = R.id.bottomTabBar;
      ConstraintLayout bottomTabBar = rootView.findViewById(id);
      if (bottomTabBar == null) {
        break missingId;
      }

      id = R.id.currentPageNo;
      TextView currentPageNo = rootView.findViewById(id);
      if (currentPageNo == null) {
        break missingId;
      }

      id = R.id.navButton;
      ImageButton navButton = rootView.findViewById(id);
      if (navButton == null) {
        break missingId;
      }

      id = R.id.progressTextSpinner;
      ProgressBar progressTextSpinner = rootView.findViewById(id);
      if (progressTextSpinner == null) {
        break missingId;
      }

      id = R.id.progressTextView;
      TextView progressTextView = rootView.findViewById(id);
      if (progressTextView == null) {
        break missingId;
      }

      id = R.id.scrollProgress;
      Button scrollProgress = rootView.findViewById(id);
      if (scrollProgress == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = rootView.findViewById(id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.settings;
      ImageButton settings = rootView.findViewById(id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.titleLabel;
      TextView titleLabel = rootView.findViewById(id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.topBar;
      ConstraintLayout topBar = rootView.findViewById(id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's top-level view is not a
      // ConstraintLayout.
      return new ActivityReaderBinding((ConstraintLayout) rootView, back, bookmarkButton,
          bottomRightLayout, bottomTabBar, currentPageNo, navButton, progressTextSpinner,
          progressTextView, scrollProgress, seekBar, settings, titleLabel, topBar, webView);
    }
    // Converts the numeric id into its full resource name, so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
