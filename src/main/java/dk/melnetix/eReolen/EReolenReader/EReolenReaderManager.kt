/*
 * Makes the native reader available to React Native as "EReolenReader". It turns the JavaScript
 * "item" prop into an EReolenItem and passes it to the view. It also declares onClose as a direct
 * event and names it in the CLOSE constant.
 */
package dk.melnetix.eReolen.EReolenReader

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.evnedor.readercomponent.common.Environment
import com.evnedor.readercomponent.model.EvnedorBookOrder
import com.evnedor.readercomponent.model.EvnedorBookSample

class EReolenReaderManager : SimpleViewManager<EReolenReaderView>() {
  override fun createViewInstance(reactContext: ThemedReactContext): EReolenReaderView {
    return EReolenReaderView(reactContext)
  }

  @ReactProp(name = "item")
  fun setItem(view: EReolenReaderView, bookItem: ReadableMap) {
      // A missing order, an environment other than "qa"/"live", a missing id or a type other than
      // "sample"/"order" each throws before setBookItem runs.
      val orderMap = bookItem.getMap("order") ?: throw Error("No order in item")
      val environment = when(orderMap.getString("environment")) {
          "qa" -> Environment.QA
          "live" -> Environment.LIVE
          else -> throw Error("No environment in item")
      }
      val id = orderMap.getString("id") ?: throw Error("No id in item")

      val orderType = when(orderMap.getString("type")) {
          "sample" -> OrderType.SAMPLE
          "order" -> OrderType.ORDER
          else -> throw Error("No order type in item")
      }

      // The same id and environment become a sample or a full order publication depending on the
      // type.
      val publication = when (orderType) {
          OrderType.SAMPLE -> EvnedorBookSample(id, environment)
          OrderType.ORDER -> EvnedorBookOrder(id, environment)
      }

    // Missing display fields fall back: title and details to an empty string, author to "-".
    val title = bookItem.getString("title") ?: ""
    val author = bookItem.getString("author") ?: "-"
    val details = bookItem.getString("details") ?: ""

      view.setBookItem(EReolenItem(id, title, author, details, orderType, publication))
  }

  override fun getConstants(): MutableMap<String, Any?> {
      val constants = HashMap<String, Any?>()
      constants["CLOSE"] = "onClose"
      return constants
  }

    /**
     * Registers onClose as a direct event, delivered to the JavaScript prop of the same name that
     * CLOSE holds.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any?>? {
        return MapBuilder.of(
            "onClose",
            MapBuilder.of("registrationName", "onClose"))
    }

  override fun getName(): String {
    return "EReolenReader"
  }
}
