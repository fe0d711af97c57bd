/*
 * Hosts a reader in a WebView as a native view embedded by React Native, and relays the reader's
 * events to the view's own bars, seek bar, popups and dialogs. Construction inflates the layout,
 * creates the brightness and palette controllers, then builds the reader and wires every control
 * in initReader. A book arrives through setBookItem, which calls loadPublication. Reader callbacks
 * then drive the page labels, bookmark icon and navigation button. Attaching and detaching switch
 * fullscreen, orientation, brightness, the reader listeners and a local broadcast receiver on and
 * off, and the back button sends "onClose" to JavaScript.
 */
package dk.melnetix.eReolen.EReolenReader

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.material.tabs.TabLayout
import com.evnedor.readercomponent.EvnedorReader
import com.evnedor.readercomponent.channel.navigation.NavItem
import com.evnedor.readercomponent.channel.navigation.NavItemCollection
import com.evnedor.readercomponent.channel.navigation.NavItemCollections
import com.evnedor.readercomponent.channel.navigation.NavigationCollectionType
import com.evnedor.readercomponent.channel.options.OptionsChannel
import com.evnedor.readercomponent.channel.options.PartialReaderOptions
import com.evnedor.readercomponent.channel.options.ReaderConfiguration
import com.evnedor.readercomponent.channel.options.ReaderOptionsResponse

import dk.melnetix.eReolen.MainActivity
import dk.melnetix.eReolen.R
import dk.melnetix.eReolen.databinding.ActivityReaderBinding
import dk.melnetix.eReolen.databinding.ContentNavigationBinding
import dk.melnetix.eReolen.databinding.PopupReaderOptionsBinding
import dk.melnetix.eReolen.models.OptionsViewModel
import dk.melnetix.eReolen.models.sampleCustomData

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Receives both reader events (timeline, markings, clicks, links, errors) and options events
 * (retrieved options) as the single listener registered for each.
 */
class EReolenReaderView(context: ThemedReactContext) : LinearLayout(context), EvnedorReader.EventListener, OptionsChannel.EventListener {

    /**
     * Inflated first in init, because initReader and every listener read views through it.
     */
    lateinit var binding: ActivityReaderBinding

    /**
     * Assigned in initReader during construction, so it is set once init finishes; loadPublication
     * and destroy still check isInitialized before using it.
     */
    lateinit var mReader: EvnedorReader

    /**
     * Kept as ThemedReactContext because currentActivity and getJSModule are only reached through
     * it.
     */
    val mContext = context
    private val readerVersion = "0.35.1"

    /**
     * Restores device brightness on back, detach, destroy and the system-brightness checkbox, and
     * applies a value from the slider or from retrieved options.
     */
    private var brightnessController: DemoBrightnessController
    private var paletteController: DemoPaletteController

    /**
     * A new window is built on every settings click, always around the same inflated options view.
     */
    private lateinit var optionsPopup: PopupWindow

    private lateinit var optionsViewBinding: PopupReaderOptionsBinding

    /**
     * Read from resources after initReader; only disableLandscapeMode uses it, so phones are
     * locked back to portrait and tablets are left free.
     */
    val not_tablet: Boolean


    init {
        Log.d("melnetix", "init")
        binding = ActivityReaderBinding.inflate(LayoutInflater.from(context), this, true)

        // The host activity must be MainActivity at construction, or the cast throws.
        brightnessController = DemoBrightnessController(context.currentActivity as MainActivity)
        paletteController = DemoPaletteController(this)

        initReader();

        // Assigned after initReader, which does not read it.
        not_tablet = resources.getBoolean(R.bool.portrait_only)
    }

    /**
     * Builds the reader and inflates the two popup views once, then attaches every listener, so
     * each popup opening reuses the same views and bindings.
     */
    private fun initReader() {
        Log.d("melnetix", "initReader")


        // The reader draws into the layout's WebView, using the configuration built in
        // getEvnedorReaderConfiguration.
        mReader = EvnedorReader(binding.webView, getEvnedorReaderConfiguration())
        mReader.addListener(this)
        mReader.optionsChannel.addOptionsListener(this)

        val optionsView = View.inflate(context, R.layout.popup_reader_options, null)
        val contentView = View.inflate(context, R.layout.content_navigation, null)

        optionsViewBinding = PopupReaderOptionsBinding.bind(optionsView)
        // The options popup binds to a view model sharing the reader's options controller and the
        // two controllers, so its controls act on the same state as the rest of this view.
        optionsViewBinding.setOptions(OptionsViewModel(mReader.optionsController, brightnessController, paletteController, readerVersion))



        contentViewBinding = ContentNavigationBinding.bind(contentView)
        // The layout's tabs, chapters then bookmarks, that each opening of the contents starts from.
        val contentTabTexts = (0 until contentViewBinding.tabs.tabCount).map { contentViewBinding.tabs.getTabAt(it)!!.text }

        // Stays disabled until setTimelineValue runs with a known timeline length.
        binding.seekBar.isEnabled = false

        binding.webView.settings.javaScriptEnabled = true
        val html = """
            <!DOCTYPE html>
            <html lang="en">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>WebView Content</title>
                <style>
                    body {
                        margin: 0;
                        padding: 0;
                        overflow: hidden;
                    }
                    .page {
                        width: 100%;
                        height: 100%;
                        position: fixed;
                    }
                </style>
            </head>
            <body>
                <div class="page">
                    <!-- Your content here -->
                </div>
                <script>
                    window.addEventListener('resize', function() {
                        // Adjust layout or elements based on new window size
                    });
                </script>
            </body>
            </html>
        """.trimIndent()
        // Loads a fixed page with one empty full-size div and a resize handler that does nothing,
        // with no base URL.
        binding.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)


        // The top padding is the system-bar inset unless the view carries the fullscreen flag, and
        // the bottom padding is always zero here. For example, a top inset of 63 px without the
        // flag gives a top padding of 63. The insets are returned unconsumed, so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v: View, windowInsets: WindowInsetsCompat ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val consumeTopInset = (v.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0
            val top = if (consumeTopInset) 0 else systemBars.top
            v.setPadding(v.paddingLeft, top, v.paddingRight, 0)
            windowInsets
        }

        // On API 30 and later, each frame of an inset animation also sets the bottom padding,
        // which is zero while the fullscreen flag is set. CONTINUE_ON_SUBTREE passes the animation
        // on to child views as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rootView!!.setWindowInsetsAnimationCallback(object : WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
                override fun onProgress(
                    insets: WindowInsets,
                    runningAnimations: List<WindowInsetsAnimation>
                ): WindowInsets {
                    val systemBars = insets.getInsets(WindowInsets.Type.systemBars())
                    val consumeBottomInset = (rootView!!.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0
                    val top = systemBars.top
                    val bottom = if (consumeBottomInset) 0 else systemBars.bottom
                    rootView!!.setPadding(rootView!!.paddingLeft, top, rootView!!.paddingRight, bottom)
                    return insets
                }
            })
        }

        class BReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The action text must match the one added to the filter in onAttachedToWindow; a
                // null intent throws at the !!.
                when (intent!!.action) {
                    "REQUEST_TYPE_ANNOTATION_TARGET" -> {
                        try {
                            // A missing or malformed "chapters" extra throws here and ends in the
                            // error dialog, as does a failing goTo.
                            val chapterTarget = JSONObject(intent.getStringExtra("chapters"))
                            mReader.viewChannel.goTo(chapterTarget)
                            // contentPopup only exists after the navigation button was clicked
                            // once, so the check avoids touching an unassigned lateinit.
                            if (this@EReolenReaderView::contentPopup.isInitialized) {
                                contentPopup.dismiss()
                            }
                        } catch (e: Exception) {
                            handleError(e)
                        }
                    }
                }
            }
        }

        // Created once and reused; onAttachedToWindow registers it and onDetachedFromWindow
        // unregisters it.
        bReceiver = BReceiver()

        // Seek-bar progress is the 0-based page and every label is 1-based: dragging to progress
        // 49 shows "Side 50".
        binding.seekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                p0: SeekBar?,
                p1: Int,
                fromUser: Boolean,
            ) {
                // Programmatic changes, such as the progress set in onTimelineChanged, arrive with
                // fromUser false and are ignored here.
                if (fromUser) {
                    setTimelineValue(p1 + 1)
                }
            }

            // The page bubble is shown only while a finger is on the bar.
            override fun onStartTrackingTouch(p0: SeekBar?) {
                binding.scrollProgress.visibility = View.VISIBLE
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
                if (p0 != null) {
                    // The reader jumps only on release, with the 0-based progress, and the settled
                    // 1-based page is kept for the "Side x af y" label.
                    mReader.viewChannel.goToPage(p0.progress)
                    lastProgress = p0.progress + 1
                    binding.scrollProgress.visibility = View.INVISIBLE
                }
            }
        })


        binding.settings.setOnClickListener {
            // The width is a fixed 700 px and the height wraps the content; being focusable and
            // touchable outside, the window closes on an outside touch.
            optionsPopup = PopupWindow(
                optionsView,
                700,
                WindowManager.LayoutParams.WRAP_CONTENT,
                false
            )

            optionsPopup.isOutsideTouchable = true
            optionsPopup.isFocusable = true
            optionsPopup.elevation = 10f

            optionsPopup.animationStyle = R.style.PopupAnimation

            val anchorView = findViewById<View>(R.id.settings)

            if (optionsPopup.isShowing) {
                optionsPopup.dismiss();
            } else {
                // Opens below the settings button, shifted 20 px left.
                optionsPopup.showAsDropDown(anchorView, Gravity.TOP, -20, 0)
            }
        }

        // Restores device brightness and stops reader and options callbacks, then emits "onClose"
        // with this view's id to JavaScript; the view itself stays in place.
        binding.back.setOnClickListener {
            brightnessController.reset();
            mReader.removeListener(this)
            mReader.optionsChannel.removeOptionsListener(this)
            mContext
                .getJSModule(RCTEventEmitter::class.java)
                .receiveEvent(id, "onClose", null)
        }

        binding.navButton.setOnClickListener {
            // The contents window fills the screen and is centered, using the bookmark button only
            // to reach the window.
            contentPopup = PopupWindow(
                contentView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                false
            )

            contentPopup.isOutsideTouchable = true
            contentPopup.animationStyle = R.style.PopupAnimation

            val anchorView = findViewById<View>(R.id.bookmarkButton)
            contentPopup.showAtLocation(
                anchorView,
                Gravity.CENTER,
                0,
                0
            )

            // On close, the dimming is undone and the first tab is selected again for the next
            // opening.
            contentPopup.setOnDismissListener {
                val drawable = rootView?.foreground
                drawable?.alpha = 0
                contentViewBinding.tabs.selectTab(contentViewBinding.tabs.getTabAt(0))
            }

            // The root foreground, if any, is dimmed while the contents are open.
            val drawable = rootView?.foreground
            drawable?.alpha = 100;

            // Runs on the main thread so the adapters and tabs can be changed directly; the job is
            // not tied to this view's lifetime.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    // Markings are fetched first, then navigation collections. Any exception from
                    // either, or from building the lists, goes to handleError.
                    val markings: List<NavItem> = awaitCallback { callback -> mReader.markingChannel.getMarkings(callback) }
                    val navigationItems: NavItemCollections = awaitCallback { callback -> mReader.navigationChannel.getNavigationCollections(callback) }

                    val displayNavigationItems = ArrayList<NavItemCollection>()
                    navigationItems.collections?.let { displayNavigationItems.addAll(it) }

                    val flattenedNavItems = ArrayList<FlattenedNavItem>()
                    // Only collections whose type is named "TOC" are flattened. Each collection is
                    // passed the same list, and the adapter is reset after each one.
                    navigationItems.collections?.let { collections ->
                        collections.filter { collection ->
                            collection.type.name == "TOC"
                        }.forEach {
                            try {
                                flattenNavItems(it.items, flattenedNavItems)
                                val adapter = NavigationItemAdapter(mContext, flattenedNavItems)
                                contentViewBinding.navigationItemsRecycler.adapter = adapter
                            } catch (e: Exception) {
                                handleError(e)
                            }
                        }
                    }

                    val userMarkings = NavItemCollection(
                        "Bogmærker",
                        markings.toTypedArray(),
                        NavigationCollectionType.CUSTOM)
                    displayNavigationItems.add(userMarkings)

                    // Flattened separately so the bookmarks tab gets its own list.
                    val markingsFlat = ArrayList<FlattenedNavItem>()
                    flattenNavItems(markings.toTypedArray(), markingsFlat)
                    // Set explicitly because the first tab added back below is selected before the
                    // listener exists, so the listener never fires for that first selection.
                    val chaptersAdapter = NavigationItemAdapter(mContext, flattenedNavItems)
                    contentViewBinding.navigationItemsRecycler.adapter = chaptersAdapter

                    contentViewBinding.closeContentButton.setOnClickListener {
                        contentPopup.dismiss()
                    }
                    // The reused tab layout drops an earlier opening's listener and starts again
                    // from the layout's tabs, so the tabs show this opening's lists. Tabs are matched
                    // by their visible upper-case text, so renaming a tab in the layout breaks this
                    // mapping.
                    contentViewBinding.tabs.clearOnTabSelectedListeners()
                    contentViewBinding.tabs.removeAllTabs()
                    contentTabTexts.forEach { contentViewBinding.tabs.addTab(contentViewBinding.tabs.newTab().setText(it)) }
                    contentViewBinding.tabs.addOnTabSelectedListener(object :
                        TabLayout.OnTabSelectedListener {
                        override fun onTabSelected(tab: TabLayout.Tab) {
                            val selectedTabText = tab.text

                            // Any other tab text leaves the current list in place.
                            when (selectedTabText) {
                                "BOGMÆRKER" -> {
                                    contentViewBinding.navigationItemsRecycler.adapter = NavigationItemAdapter(mContext, markingsFlat)
                                }

                                "KAPITLER" -> {
                                    contentViewBinding.navigationItemsRecycler.adapter = NavigationItemAdapter(mContext, flattenedNavItems)
                                }

                                else -> {
                                    System.out.print("x is neither 1 nor 2");
                                }
                            }
                        }

                        override fun onTabUnselected(tab: TabLayout.Tab) {}
                        override fun onTabReselected(tab: TabLayout.Tab) {}
                    })


                    // Tab 1 is the bookmarks tab and tab 0 is the chapters tab. With no markings
                    // only the bookmarks tab is removed. When both are empty, still only tab 1 is
                    // removed. Each opening starts again from both tabs, put back above.
                    if (markings.isEmpty()) {
                        contentViewBinding.tabs.removeTabAt(1)
                    } else if (flattenedNavItems.size < 1) {
                        contentViewBinding.tabs.removeTabAt(0)
                    }
                } catch (e: Exception) {
                    handleError(e)
                }
            }
        }

        // Only failures are logged; the icon is changed only through onVisibleMarkingsChanged.
        binding.bookmarkButton.setOnClickListener {
            mReader.markingChannel.toggleBookmark({}, { error -> Log.e("Reader", "Error toggling bookmark: $error") })
        }

        // Checked hands brightness back to the device and greys the slider; unchecked applies the
        // slider's current value and tints the slider dark.
        optionsViewBinding.checkboxSystemBrightness.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                brightnessController.reset()
                optionsViewBinding.brightnessSlider.isActivated = false
                updateSeekBarAppearance(false)
            } else {
                brightnessController.set(optionsViewBinding.brightnessSlider.progress)
                optionsViewBinding.brightnessSlider.isActivated = true
                updateSeekBarAppearance(true)
            }
        }

        // Touching the slider while system brightness is on unchecks the box, which applies the
        // slider value. Returning false lets the slider still handle the drag.
        optionsViewBinding.brightnessSlider.setOnTouchListener { _, _ ->
            if (optionsViewBinding.checkboxSystemBrightness.isChecked) {
                optionsViewBinding.checkboxSystemBrightness.performClick()
            }

            false
        }

        // Property initializers below run after this init block, so mBookItem has not been
        // assigned when this runs from construction; the book loads later through setBookItem.
        if (mBookItem != null) {
            loadPublication()
        }
    }

    /**
     * Null until the first onTimelineChanged; setTimelineValue does nothing before then.
     */
    private var timelineLength: Int? = null

    /**
     * Dark tint marks the slider as in use and gray15 marks it as inactive, on both the thumb and
     * the track.
     */
    private fun updateSeekBarAppearance(activated: Boolean) {
        if (activated) {
            optionsViewBinding.brightnessSlider.thumb.setColorFilter(ContextCompat.getColor(mContext, R.color.colorDark), PorterDuff.Mode.SRC_IN)
            optionsViewBinding.brightnessSlider.progressDrawable.setColorFilter(ContextCompat.getColor(mContext, R.color.colorDark), PorterDuff.Mode.SRC_IN)
        } else {
            optionsViewBinding.brightnessSlider.thumb.setColorFilter(ContextCompat.getColor(mContext, R.color.gray15), PorterDuff.Mode.SRC_IN)
            optionsViewBinding.brightnessSlider.progressDrawable.setColorFilter(ContextCompat.getColor(mContext, R.color.gray15), PorterDuff.Mode.SRC_IN)
        }
    }

    var mBookItem: EReolenItem? = null
    /**
     * Stores the item before loading, so loadPublication can read it.
     */
    fun setBookItem(item: EReolenItem) {
        Log.d("melnetix", "setBookItem")
        mBookItem = item
        Log.d("melnetix", item.toString())
        loadPublication()
    }

    /**
     * Returns without effect until both the reader and a book item exist.
     */
    fun loadPublication() {
        Log.d("melnetix", "loadPublication")
        if (!::mReader.isInitialized) return
        val item = mBookItem ?: return
        mReader.loadPublication(item.publication)

        binding.titleLabel.text = item.title

        // Sample orders get a dimmed, disabled bookmark button.
        if (item.orderType == OrderType.SAMPLE) {
            binding.bookmarkButton.isEnabled = false
            binding.bookmarkButton.alpha = 0.2f
        }

        // Refreshes the navigation button for the newly loaded book.
        onMarkingsChanged()
    }

    /**
     * The 1-based page shown in "Side x af y". It changes only on release of the seek bar and on
     * timeline changes, so it keeps the settled page during a drag.
     */
    private var lastProgress = 0
    /**
     * For example, with length 200, a settled page of 10 and a drag to progress 49 (value 50), the
     * label reads "Side 10 af 200" while the bubble shows "Side 50" and the corner number shows
     * 50.
     */
    private fun setTimelineValue(timelineValue: Int) {
        val timelineLength = this.timelineLength ?: return

        // Clamps the page to the length: a value of 201 with length 200 shows 200.
        val pageNo = min(timelineValue, timelineLength)

        binding.progressTextView.text =
            "Side ${lastProgress} af $timelineLength"

        // Replaces the spinner shown by onTimelineLoading with the label.
        binding.progressTextSpinner.visibility = View.INVISIBLE
        binding.currentPageNo.text = "${pageNo}"

        binding.progressTextView.visibility = View.VISIBLE
        binding.scrollProgress.text = "Side ${pageNo}"
        binding.seekBar.isEnabled = true
    }

    /**
     * Disables the navigation button only when there are no markings and no navigation collections
     * at all; empty collections still count.
     */
    private fun onMarkingsChanged() {
        // Disables the navigation button when there is nothing to navigate to
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val markings: List<NavItem> = awaitCallback { callback -> mReader.markingChannel.getMarkings(callback) }
                val navigationItems: NavItemCollections? = awaitCallback<NavItemCollections> { callback -> mReader.navigationChannel.getNavigationCollections(callback) }

                // A null collections list throws at the !!, and the empty catch then leaves the
                // button as it was, as any other failure does.
                if (markings.isEmpty() && navigationItems?.collections?.count()!! < 1) {
                    binding.navButton.isEnabled = false
                    binding.navButton.alpha = 0.2f

                } else {
                    binding.navButton.isEnabled = true
                    binding.navButton.alpha = 1f
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Restores device brightness through the controller, as back, detach and destroy do.
     */
    fun resetBrightness() {
        brightnessController.reset();
    }

    /**
     * The media query comes out as "(min-aspect-ratio: 3/2)". It is passed together with partial
     * options that leave most fields null.
     */
    fun getEvnedorReaderConfiguration(): ReaderConfiguration {
        val medianAspect = "3/2";
        val mediaQuery = "(min-aspect-ratio: $medianAspect)";
        val options: PartialReaderOptions = PartialReaderOptions(
            null,
            1.4F,
            null,
            null,
            null,
            false,
        )
        return ReaderConfiguration(mediaQuery, options);
    }

    /**
     * Destroys the reader before removing its listeners. The broadcast receiver is handled by
     * detach, not here.
     */
    fun destroy() {
        Log.d("melnetix", "destroy")
        brightnessController.reset()
        if (::mReader.isInitialized) {
            mReader.destroy()
            mReader.removeListener(this)
            mReader.optionsChannel.removeOptionsListener(this)
        }
    }

    private fun enterFullscreen() {
        // Throws when there is no current activity; returns when that activity has no window.
        val window = mContext.currentActivity!!.window ?: return
        // Hides the status bar and keeps the layout stable; immersive sticky lets swiped-in bars
        // hide again.
        window.decorView.systemUiVisibility = SYSTEM_UI_FLAG_LAYOUT_STABLE or
                SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                SYSTEM_UI_FLAG_FULLSCREEN or
                SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * On API 30 and later, shows the status and navigation bars through the insets controller. On
     * earlier versions, it keeps only the layout flags, which clears the fullscreen and immersive
     * flags.
     */
    private fun exitFullscreen() {
        val window = mContext.currentActivity!!.window ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController ?: return
            controller.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            window.decorView.systemUiVisibility =
                (SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }

    private fun enableLandscapeMode() {
        // Unspecified lets the system choose the orientation while reading.
        mContext.currentActivity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    private fun disableLandscapeMode() {
        if (not_tablet) {
            mContext.currentActivity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Tracks the icon's current state, so repeated reports with the same value skip the image
     * change.
     */
    var currentViewHasBookmark = false
    fun toggleBookmarkIcon(hasBookmark: Boolean) {
        if (currentViewHasBookmark == hasBookmark) {
            return
        }
        currentViewHasBookmark = hasBookmark
        val src = if (hasBookmark) R.drawable.icon_bookmark_full else R.drawable.icon_bookmark
        binding.bookmarkButton.setImageResource(src)
    }

    override fun onAttachedToWindow() {
        Log.d("melnetix", "onAttachedToWindow")
        // Reading goes fullscreen and may rotate while attached; detaching undoes both.
        enterFullscreen()
        enableLandscapeMode()
        // Detaching removed the reader listeners; a re-attached view gets reader events again.
        // The options channel keeps a listener added twice, and initReader already added this one
        // before the first attach, so it is removed first.
        mReader.addListener(this)
        mReader.optionsChannel.removeOptionsListener(this)
        mReader.optionsChannel.addOptionsListener(this)
        // The receiver is registered on the local broadcast manager while the view is attached, so
        // only broadcasts from inside this app reach it.
        val intentFilter = IntentFilter()
        intentFilter.addAction("REQUEST_TYPE_ANNOTATION_TARGET")
        LocalBroadcastManager.getInstance(context).registerReceiver(bReceiver, intentFilter)
        super.onAttachedToWindow()
    }

    /**
     * Leaving restores the bars, locks phones back to portrait, restores device brightness and
     * stops reader callbacks and broadcasts until the view is attached again. mReader is used
     * without a check, so this assumes initReader ran.
     */
    override fun onDetachedFromWindow() {
        Log.d("melnetix", "onDetachedFromWindow")
        exitFullscreen()
        disableLandscapeMode()
        brightnessController.reset();
        mReader.removeListener(this)
        mReader.optionsChannel.removeOptionsListener(this)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(bReceiver)
        super.onDetachedFromWindow()
    }

    /**
     * Swaps the page label for the spinner until the next setTimelineValue.
     */
    override fun onTimelineLoading() {
        binding.progressTextView.visibility = View.INVISIBLE
        binding.progressTextSpinner.visibility = View.VISIBLE
    }

    /**
     * The seek bar runs from 0 to length - 1. For example, length 200 and value 0 give max 199,
     * progress 0 and the label "Side 1 af 200".
     */
    override fun onTimelineChanged(timelineLength: Int, timelineValue: Int) {
        this.timelineLength = timelineLength

        binding.seekBar.max = timelineLength - 1
        binding.seekBar.progress = timelineValue

        // Labels show 1-based pages, as while dragging.
        lastProgress = timelineValue + 1

        setTimelineValue(timelineValue + 1)
    }

    /**
     * Updates the bookmark icon for the visible page, then rechecks whether navigation has
     * anything to show.
     */
    override fun onVisibleMarkingsChanged(hasVisibleMarkings: Boolean) {
        toggleBookmarkIcon(hasVisibleMarkings);
        onMarkingsChanged()
    }

    /**
     * Asks before leaving the reader. Cancelling does nothing.
     */
    override fun onExternalLinkIntent(href: String) {
        AlertDialog.Builder(context)
            .setTitle("Eksternt link")
            .setMessage("Vil du åbne '$href'?")
            .setPositiveButton("OK") { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW)
                // Any scheme the href carries is opened once the user confirms. If no activity
                // handles it, the error dialog says so.
                intent.data = Uri.parse(href)
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    handleError(e)
                }
            }
            .setNegativeButton("Annuller", null)
            .create()
            .show()
    }

    private fun resizeLayout(view: View, scaleFactor: Float) {
        val width = view.width
        val height = view.height

        val params = view.layoutParams
        params.width = (width * scaleFactor).toInt()
        params.height = (height * scaleFactor).toInt()
        view.layoutParams = params
        view.requestLayout()
    }

    /**
     * Clicks the reader already handled are ignored. Otherwise the outer quarters turn pages: with
     * a width of 1000 the edge is 250, x > 750 goes to the next page, x < 250 to the previous
     * page, and x from 250 to 750 (750 included) toggles the bars.
     */
    override fun onClick(
        readerProcessed: Boolean,
        x: Int,
        y: Int,
        viewWidth: Int,
        viewHeight: Int
    ) {
        if (readerProcessed) {
            return
        }

        Log.d("melnetix", "clicked to to previous/next")
        val edge = viewWidth / 4
        if (x > viewWidth - edge) {
            mReader.viewChannel.next()
        } else if (x < edge) {
            mReader.viewChannel.previous()
        } else {
            // The bars are shown only when both are hidden; otherwise both are hidden. The title
            // and page number always take the opposite state.
            if (binding.bottomTabBar.visibility == INVISIBLE && binding.topBar.visibility == INVISIBLE) {
                binding.bottomTabBar.visibility = View.VISIBLE
                binding.topBar.visibility = View.VISIBLE
                binding.titleLabel.visibility = View.INVISIBLE
                binding.currentPageNo.visibility = View.GONE
            } else {
                binding.bottomTabBar.visibility = View.INVISIBLE
                binding.topBar.visibility = View.INVISIBLE
                binding.titleLabel.visibility = View.VISIBLE
                binding.currentPageNo.visibility = View.VISIBLE

            }
        }
    }

    /**
     * Logs the error, then shows a dialog on the UI thread, since errors can arrive from reader
     * callbacks or the broadcast receiver. An error code, when given, is appended to the title.
     */
    private fun handleError(exception: Throwable, errorCode: EvnedorReader.ErrorCode? = null) {
        Log.e(TAG, "Reader error", exception)

        var title = "Reader error"
        if (errorCode != null) {
            title = "$title: $errorCode"
        }

        UiThreadUtil.runOnUiThread {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(exception.toString())
                .setPositiveButton("OK", null)
                .create()
                .show()
        }
    }

    override fun onError(errorCode: EvnedorReader.ErrorCode, exception: Throwable) {
        handleError(exception, errorCode)
    }

    override fun onOptionsRetrieved(options: ReaderOptionsResponse) {
        // Only the exact text "false" under "defaultBrightness" applies the stored brightness;
        // otherwise the current brightness is left alone.
        if (options.options.customData["defaultBrightness"] == "false") {
            brightnessController.set(options.options.sampleCustomData.brightness);
        }
        // Palette is applied only when supported; otherwise null is passed.
        paletteController.setPalette(if (options.supportedOptions.palette) options.options.palette else null)

        // Rebind the options popup so it shows the retrieved options
        optionsViewBinding.invalidateAll()
    }

    /**
     * Created in initReader and registered only while attached.
     */
    private lateinit var bReceiver: BroadcastReceiver

    /**
     * Assigned in initReader; contentPopup is assigned only on the first navigation-button click.
     */
    lateinit var contentViewBinding: ContentNavigationBinding
    lateinit var contentPopup: PopupWindow

    companion object {
        /**
         * Log tag used by handleError.
         */
        private const val TAG = "EvnedorReader"

        /**
         * The receiver and its filter use the literal action "REQUEST_TYPE_ANNOTATION_TARGET", not
         * this value.
         */
        val REQUEST_TYPE_ANNOTATION_TARGET = "annotationTarget"

        val REQUEST_CODE_NAVIGATION = 1
    }
}
