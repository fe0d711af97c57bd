/*
 * Produces a blurred copy of a bitmap with the RenderScript intrinsic blur, working on a version
 * scaled down to a fifth of each side. It allocates a new RenderScript context on each call,
 * copies the result into a fresh bitmap, and releases the native objects before returning.
 */
package dk.melnetix.eReolen.EReolenPlayer

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

object BlurBuilder {

  /**
   * 25 is the largest radius ScriptIntrinsicBlur accepts.
   */
  private const val BLUR_RADIUS = 25f
  /** The bitmap is scaled down by this factor before blurring. */
  private const val BITMAP_SCALE = 0.2f

  fun blur(context: Context, image: Bitmap): Bitmap {
    // For a 1000×600 image this gives 200×120, and the returned bitmap keeps that smaller size.
    val width = Math.round(image.width * BITMAP_SCALE)
    val height = Math.round(image.height * BITMAP_SCALE)
    val inputBitmap = Bitmap.createScaledBitmap(image, width, height, false)
    // A copy of the scaled bitmap with matching size serves as the output allocation's backing.
    val outputBitmap = Bitmap.createBitmap(inputBitmap)
    val renderScript = RenderScript.create(context)
    val blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
    val tmpIn = Allocation.createFromBitmap(renderScript, inputBitmap)
    val tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap)
    blurScript.setRadius(BLUR_RADIUS)
    blurScript.setInput(tmpIn)
    blurScript.forEach(tmpOut)
    tmpOut.copyTo(outputBitmap)
    // Native allocations, script and context are released so they do not outlive the call.
    tmpIn.destroy()
    tmpOut.destroy()
    blurScript.destroy()
    renderScript.destroy()
    return outputBitmap
  }
}
