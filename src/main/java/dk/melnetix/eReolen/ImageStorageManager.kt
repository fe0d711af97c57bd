/*
 * Downloads an image into app-private storage as PNG, reads it back downsampled for a 300 by 300
 * target, and deletes it by file name. Reading decodes twice: first only the bounds, to choose a
 * power-of-two sample size, then the pixels with that size.
 */
package dk.melnetix.eReolen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.net.URL

class ImageStorageManager {

    companion object {

        fun saveToInternalStorage(context: Context, url: String, imageFileName: String) {
            var bitmap: Bitmap? = null
            try {
                val connection = URL(url).openConnection()
                val input = connection.getInputStream()
                bitmap = input.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Download or decode failures are only printed; nothing is written then, so a later
            // read of that name may throw FileNotFoundException.
            if (null != bitmap) {
                context.openFileOutput(imageFileName, Context.MODE_PRIVATE).use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 25, it)
                }
            }
        }

        fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Raw height and width of image
            val (height: Int, width: Int) = options.run { outHeight to outWidth }
            var inSampleSize = 1
            if (height > reqHeight || width > reqWidth) {
                val halfHeight: Int = height / 2
                val halfWidth: Int = width / 2
                // Doubles the sample size while the halved dimensions still meet both targets,
                // e.g. 1200 wide by 900 high with 300 by 300: halves are 600 and 450, so 1 becomes
                // 2, then 225 is below 300 and 2 is returned, giving a 600 by 450 bitmap.
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2
                }
            }
            return inSampleSize
        }

        @Throws(FileNotFoundException::class)
        fun getImageFromInternalStorage(context: Context, imageFileName: String): Bitmap? {
            val options = BitmapFactory.Options()
            val filePath = File(context.getFilesDir(),imageFileName)
            // The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true
            FileInputStream(filePath).use { BitmapFactory.decodeStream(it, null, options) }
            options.inSampleSize = calculateInSampleSize(options, 300, 300)
            options.inJustDecodeBounds = false
            return FileInputStream(filePath).use { BitmapFactory.decodeStream(it, null, options) }
        }

        fun deleteImageFromInternalStorage(context: Context, imageFileName: String) : Boolean {
            val filePath = File(context.getFilesDir(),imageFileName)
            return filePath.delete()
        }
    }

}
