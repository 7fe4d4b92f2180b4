/*
 * Starts, patterns and cancels device vibration through the application context. Each method looks
 * up the Vibrator anew: from VibratorManager's default vibrator on Android 12 (API 31) and above,
 * or from the older system service below that. It then calls the matching Vibrator method.
 */
package app.analytics

import android.app.Application
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager

import StringLookup.StringDecryptor as StringCipher

object VibrationUtils {

    /**
     * 手机振动
     *
     * @param milliseconds 振动时长，单位毫秒
     */
    fun vibrate(application: Application, milliseconds: Long) {
        //获取系统震动服务
        val vib: Vibrator
        // VibratorManager exists only from API 31, so this branch keeps it off older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //Android 12 及以上
            val vibratorManager = application.getSystemService(StringCipher.decrypt("", "")) as VibratorManager
            vib = vibratorManager.defaultVibrator
        } else {
            vib = application.getSystemService(StringCipher.decrypt("", "")) as Vibrator
        }
        //震动
        vib.vibrate(milliseconds)
    }

    /**
     * pattern alternates off and on durations in milliseconds, starting with a delay. repeat is
     * the index to loop from, or -1 to play once, so [0, 200, 100, 200] with -1 buzzes twice for
     * 200 ms.
     */
    fun vibratePattern(application: Application, pattern: LongArray, repeat: Int) {
        //获取系统震动服务
        val vib: Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //Android 12 及以上
            val vibratorManager = application.getSystemService(StringCipher.decrypt("", "")) as VibratorManager
            vib = vibratorManager.defaultVibrator
        } else {
            vib = application.getSystemService(StringCipher.decrypt("", "")) as Vibrator
        }
        //震动
        vib.vibrate(pattern, repeat)
    }

    /**
     * 取消震动
     */
    fun cancelVibration(application: Application) {
        //获取系统震动服务
        val vib: Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //Android 12 及以上
            val vibratorManager = application.getSystemService(StringCipher.decrypt("", "")) as VibratorManager
            vib = vibratorManager.defaultVibrator
        } else {
            vib = application.getSystemService(StringCipher.decrypt("", "")) as Vibrator
        }
        //取消震动
        try {
            // Errors from cancel are printed and swallowed rather than passed to the caller.
            vib.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
