/*
 * Builds a modal loading dialog with a fixed layout that neither back nor an outside touch can
 * dismiss. The one-argument constructor applies the loading_dialog style.
 */
package app.loading

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import com.example.ad_lib.R

class LoadingDialog: Dialog {

    constructor(context: Activity, themeResId: Int) : super(context, themeResId) {
        this.setCanceledOnTouchOutside(false)
        this.setCancelable(false)
        this.setContentView(R.layout.wsdk_loading_dialog)
        val window = this.window
        // The attributes object is changed in place, setting centre gravity and a half dim.
        val lp = window!!.attributes
        lp.gravity = Gravity.CENTER
        lp.dimAmount = 0.5f
    }

    constructor(context: Activity) : this(context, R.style.loading_dialog)

}
