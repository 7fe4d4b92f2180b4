/*
 * Shows a long toast with the message, centred and in a custom layout, built from
 * AdContext.application so it needs no Activity.
 */
package app.analytics

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.example.ad_lib.R

import ads.AdContext

object CustomToast {

    fun show(msg: String) {
        val toast: Toast = Toast.makeText(AdContext.application, msg, Toast.LENGTH_LONG)
        // 加载 Toast 的布局
        val toast_layout: View = LayoutInflater.from(AdContext.application).inflate(R.layout.wsdk_layout_toast_custom, null, false)
        // 初始化控件
        val tv_toast: TextView = toast_layout.findViewById(R.id.tv_toast)
        tv_toast.setText(msg)
        // setView replaces the toast's default view, so the text shown is the one set on tv_toast.
        toast.setView(toast_layout)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
