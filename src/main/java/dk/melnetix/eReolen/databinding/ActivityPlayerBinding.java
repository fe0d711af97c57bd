/*
 * Wraps the inflated player screen and hands out typed references to its views, so callers reach
 * the play, seek, speed, sleep-timer and volume widgets without their own lookups. Both inflate
 * overloads build the tree from the activity_player layout and pass it to bind. bind looks up each
 * required child by id in a fixed order and builds an instance only when every one is found;
 * otherwise it throws, naming the first missing id. All fields are final and set once in the
 * private constructor, so a binding never changes which views it points at. The root is exposed
 * twice, through getRoot and the public rootView field, and both hold the same RelativeLayout.
 */
package dk.melnetix.eReolen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import dk.melnetix.eReolen.R;

public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Backing field for getRoot. The trailing underscore keeps it apart from the public rootView
   * field below, which bind fills with the same view object.
   */
  @NonNull
  private final RelativeLayout rootView_;

  @NonNull
  public final TextView artistTextView;

  @NonNull
  public final ImageButton back;

  @NonNull
  public final ImageView bookCover;

  @NonNull
  public final RelativeLayout cover;

  @NonNull
  public final RelativeLayout coverTitleArtist;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageButton playButton;

  @NonNull
  public final Button playSpeedButton;

  @NonNull
  public final RelativeLayout playerControls;

  @NonNull
  public final SeekBar progressBar;

  @NonNull
  public final TextView evnedorPlayerVersion;

  /**
   * Same object as the private root. bind assigns it from rootView2, which is the root view cast
   * to RelativeLayout rather than a child found by id.
   */
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout seekProgress;

  @NonNull
  public final ImageButton skipBackwardsButton;

  @NonNull
  public final ImageButton skipForwardsButton;

  @NonNull
  public final ImageButton sleepTimerButton;

  @NonNull
  public final TextView sleepTimerButtonText;

  @NonNull
  public final TextView textViewDuration;

  @NonNull
  public final TextView textViewProgress;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final RelativeLayout volumeControls;

  @NonNull
  public final ImageView volumeMax;

  @NonNull
  public final ImageView volumeMin;

  @NonNull
  public final SeekBar volumeSeekbar;

  /**
   * Takes every view already resolved. It is private so instances come only from bind, which
   * guarantees none is null. Argument order must match the call in bind, because many parameters
   * share a type and a swapped pair would still compile.
   */
  private ActivityPlayerBinding(@NonNull RelativeLayout rootView, @NonNull TextView artistTextView,
      @NonNull ImageButton back, @NonNull ImageView bookCover, @NonNull RelativeLayout cover,
      @NonNull RelativeLayout coverTitleArtist, @NonNull ImageView imageView,
      @NonNull ImageButton playButton, @NonNull Button playSpeedButton,
      @NonNull RelativeLayout playerControls, @NonNull SeekBar progressBar,
      @NonNull TextView evnedorPlayerVersion, @NonNull RelativeLayout rootView2,
      @NonNull RelativeLayout seekProgress, @NonNull ImageButton skipBackwardsButton,
      @NonNull ImageButton skipForwardsButton, @NonNull ImageButton sleepTimerButton,
      @NonNull TextView sleepTimerButtonText, @NonNull TextView textViewDuration,
      @NonNull TextView textViewProgress, @NonNull TextView titleTextView,
      @NonNull RelativeLayout volumeControls, @NonNull ImageView volumeMax,
      @NonNull ImageView volumeMin, @NonNull SeekBar volumeSeekbar) {
    this.rootView_ = rootView;
    this.artistTextView = artistTextView;
    this.back = back;
    this.bookCover = bookCover;
    this.cover = cover;
    this.coverTitleArtist = coverTitleArtist;
    this.imageView = imageView;
    this.playButton = playButton;
    this.playSpeedButton = playSpeedButton;
    this.playerControls = playerControls;
    this.progressBar = progressBar;
    this.evnedorPlayerVersion = evnedorPlayerVersion;
    this.rootView = rootView2;
    this.seekProgress = seekProgress;
    this.skipBackwardsButton = skipBackwardsButton;
    this.skipForwardsButton = skipForwardsButton;
    this.sleepTimerButton = sleepTimerButton;
    this.sleepTimerButtonText = sleepTimerButtonText;
    this.textViewDuration = textViewDuration;
    this.textViewProgress = textViewProgress;
    this.titleTextView = titleTextView;
    this.volumeControls = volumeControls;
    this.volumeMax = volumeMax;
    this.volumeMin = volumeMin;
    this.volumeSeekbar = volumeSeekbar;
  }

  /**
   * Returns the top-level RelativeLayout of the layout, the view a caller installs as the screen
   * content.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView_;
  }

  /**
   * Inflates without a parent, so the root's layout attributes get no container to resolve against
   * and the view is left unattached.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout root itself rather
    // than the parent, and uses parent only to build layout params. Attaching is done separately
    // just below.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    // Runs after attaching, so if a view is missing the exception is thrown while the root stays
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // On a failed lookup, break leaves the labeled block with id still holding the id that was not
    // found. The only success exit is the return inside the block, so the code after it runs only
    // on failure. Example: if back were absent, artistTextView passes, id becomes R.id.back,
    // findViewById returns null, and the message names back.
    missingId: {
      id = R.id.artistTextView;
      TextView artistTextView = rootView.findViewById(id);
      if (artistTextView == null) {
        break missingId;
      }

      id = R.id.back;
      ImageButton back = rootView.findViewById(id);
      if (back == null) {
        break missingId;
      }

      id = R.id.bookCover;
      ImageView bookCover = rootView.findViewById(id);
      if (bookCover == null) {
        break missingId;
      }

      id = R.id.cover;
      RelativeLayout cover = rootView.findViewById(id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.coverTitleArtist;
      RelativeLayout coverTitleArtist = rootView.findViewById(id);
      if (coverTitleArtist == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.playButton;
      ImageButton playButton = rootView.findViewById(id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.playSpeedButton;
      Button playSpeedButton = rootView.findViewById(id);
      if (playSpeedButton == null) {
        break missingId;
      }

      id = R.id.playerControls;
      RelativeLayout playerControls = rootView.findViewById(id);
      if (playerControls == null) {
        break missingId;
      }

      id = R.id.progressBar;
      SeekBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.evnedorPlayerVersion;
      TextView evnedorPlayerVersion = rootView.findViewById(id);
      if (evnedorPlayerVersion == null) {
        break missingId;
      }

      // The root itself fills the rootView field. The cast throws ClassCastException if the
      // layout's top view is not a RelativeLayout, before any later lookup runs.
      RelativeLayout rootView2 = (RelativeLayout) rootView;

      id = R.id.seekProgress;
      RelativeLayout seekProgress = rootView.findViewById(id);
      if (seekProgress == null) {
        break missingId;
      }

      id = R.id.skipBackwardsButton;
      ImageButton skipBackwardsButton = rootView.findViewById(id);
      if (skipBackwardsButton == null) {
        break missingId;
      }

      id = R.id.skipForwardsButton;
      ImageButton skipForwardsButton = rootView.findViewById(id);
      if (skipForwardsButton == null) {
        break missingId;
      }

      id = R.id.sleepTimerButton;
      ImageButton sleepTimerButton = rootView.findViewById(id);
      if (sleepTimerButton == null) {
        break missingId;
      }

      id = R.id.sleepTimerButtonText;
      TextView sleepTimerButtonText = rootView.findViewById(id);
      if (sleepTimerButtonText == null) {
        break missingId;
      }

      id = R.id.textViewDuration;
      TextView textViewDuration = rootView.findViewById(id);
      if (textViewDuration == null) {
        break missingId;
      }

      id = R.id.textViewProgress;
      TextView textViewProgress = rootView.findViewById(id);
      if (textViewProgress == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = rootView.findViewById(id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.volumeControls;
      RelativeLayout volumeControls = rootView.findViewById(id);
      if (volumeControls == null) {
        break missingId;
      }

      id = R.id.volumeMax;
      ImageView volumeMax = rootView.findViewById(id);
      if (volumeMax == null) {
        break missingId;
      }

      id = R.id.volumeMin;
      ImageView volumeMin = rootView.findViewById(id);
      if (volumeMin == null) {
        break missingId;
      }

      id = R.id.volumeSeekbar;
      SeekBar volumeSeekbar = rootView.findViewById(id);
      if (volumeSeekbar == null) {
        break missingId;
      }

      // Argument order mirrors the constructor. The root is passed twice, once as the private root
      // and once as rootView2.
      return new ActivityPlayerBinding((RelativeLayout) rootView, artistTextView, back, bookCover,
          cover, coverTitleArtist, imageView, playButton, playSpeedButton, playerControls,
          progressBar, evnedorPlayerVersion, rootView2, seekProgress, skipBackwardsButton,
          skipForwardsButton, sleepTimerButton, sleepTimerButtonText, textViewDuration,
          textViewProgress, titleTextView, volumeControls, volumeMax, volumeMin, volumeSeekbar);
    }
    // getResourceName turns the numeric id held in id into its full resource name, so the message
    // names the missing view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
