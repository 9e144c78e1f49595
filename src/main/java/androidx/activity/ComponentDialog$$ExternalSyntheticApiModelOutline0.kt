/*
 * Static helpers each wrap one Android framework constructor or property access and return its
 * result unchanged, so callers reach those APIs through one object; no state is kept between
 * calls, and the same-named overloads differ only in their parameter types.
 */
package androidx.activity

import android.app.NotificationChannel
import android.app.job.JobWorkItem
import android.content.Intent
import android.content.res.Configuration
import android.hardware.camera2.params.InputConfiguration
import android.hardware.camera2.params.MultiResolutionStreamInfo
import android.hardware.camera2.params.OutputConfiguration
import android.util.Size
import android.window.OnBackInvokedDispatcher

object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
  @JvmStatic
  fun m(id: String, name: CharSequence, importance: Int):
      NotificationChannel {
    // Arguments pass through in the platform's order: channel id, user-visible name, then
    // importance level.
    return NotificationChannel(id, name, importance)
  }

  @JvmStatic
  fun m() {}

  @JvmStatic
  fun m(intent: Intent): JobWorkItem {
    return JobWorkItem(intent)
  }

  @JvmStatic
  fun m(width: Int, height: Int, format: Int): InputConfiguration {
    return InputConfiguration(width, height, format)
  }

  @JvmStatic
  fun m(streamWidth: Int, streamHeight: Int, physicalCameraId: String): MultiResolutionStreamInfo {
    return MultiResolutionStreamInfo(streamWidth, streamHeight, physicalCameraId)
  }

  @JvmStatic
  fun m(size: Size, klass: Class<*>): OutputConfiguration {
    return OutputConfiguration(size, klass)
  }

  @JvmStatic
  fun m(componentDialog: ComponentDialog): OnBackInvokedDispatcher {
    // Returns whatever dispatcher the dialog's own property supplies.
    return componentDialog.onBackInvokedDispatcher
  }

  @JvmStatic
  fun m(configuration: Configuration, colorMode: Int) {
    // Replaces the whole colorMode value with the given flags instead of merging them.
    configuration.colorMode = colorMode
  }

  @JvmStatic
  fun `m$1`() {}

  @JvmStatic
  fun `m$2`() {}
}
