/*
 * Exposes EReolenPlayerView to React Native as the "EReolenPlayer" component. Each prop setter
 * validates its JavaScript value and forwards it to the view only when it is complete; incomplete
 * or unknown values are ignored. It also exports a CLOSE constant and registers "onClose" as a
 * direct event.
 */
package dk.melnetix.eReolen.EReolenPlayer

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.evnedor.playercomponent.common.Configuration
import java.net.MalformedURLException
import java.net.URL

class EReolenPlayerManager : SimpleViewManager<EReolenPlayerView>() {
  enum class MediaType {
    SAMPLE,
    ORDER
  }

  /**
   * JavaScript looks up the component by this name.
   */
  override fun getName(): String {
    return "EReolenPlayer"
  }

  override fun createViewInstance(reactContext: ThemedReactContext): EReolenPlayerView {
    return EReolenPlayerView(reactContext)
  }


  @ReactProp(name = "metaData")
  fun setMetaData(view: EReolenPlayerView, metaData: ReadableMap) {
    // All three keys must be present, otherwise the view is not updated.
    if (metaData.hasKey("title") && metaData.hasKey("author") && metaData.hasKey("cover")) {
      view.setMetaData(
          metaData.getString("title").toString(),
          metaData.getString("author").toString(),
          metaData.getString("cover").toString()
      )
    }
  }

  @ReactProp(name = "coverUrl")
  fun setCoverUrl(view: EReolenPlayerView, coverUrl: String) {
    // The URL constructor serves only as validation: "cover.jpg" without a scheme throws, which is
    // logged while the view keeps its old cover.
    try {
      URL(coverUrl)
      view.setCoverUrl(coverUrl)
    } catch (exception: MalformedURLException) {
      exception.printStackTrace()
    }
  }

  @ReactProp(name = "media")
  fun setMedia(view: EReolenPlayerView, media: ReadableMap) {
    // Any type other than "sample" or "order" maps to null, and the whole prop is ignored.
    val type =
        when (media.getString("type")) {
          "sample" -> MediaType.SAMPLE
          "order" -> MediaType.ORDER
          else -> null
        }
    val identifier = media.getString("identifier")
    val expirationDate = media.getString("expirationDate")

    // A sample needs only an identifier, while an order also needs an expiration date; otherwise
    // nothing is set.
    if (type != null && identifier != null) {
      if (type == MediaType.SAMPLE) {
        view.setSample(identifier)
      } else if (type == MediaType.ORDER && expirationDate != null) {
        view.setOrder(identifier, expirationDate)
      }
    }
  }

  @ReactProp(name = "env")
  fun setEnv(view: EReolenPlayerView, env: String) {
    // Values other than "qa" and "live" leave the view's environment unchanged.
    if (env == "qa") {
      view.setEnv(Configuration.Environment.QA)
    } else if (env == "live") {
      view.setEnv(Configuration.Environment.LIVE)
    }
  }

  override fun getConstants(): MutableMap<String, Any> {
    return hashMapOf("CLOSE" to "onClose")
  }

  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    // Maps the native "onClose" event to the onClose prop on the JavaScript side.
    return MapBuilder.of<String, Any>("onClose", MapBuilder.of("registrationName", "onClose"))
  }
}
