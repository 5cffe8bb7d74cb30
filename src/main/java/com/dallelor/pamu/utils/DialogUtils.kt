/*
 * Builds the app's AlertDialog and ProgressDialog prompts: confirm-only, yes/no, install,
 * download-error, app-update, custom-view, list and upgrade-error dialogs. Each builder sets
 * message and title from text or resource ids and wires button handlers to the caller's callback,
 * and most show the dialog at once. Most variants then turn off back-key and outside-touch
 * dismissal on the shown dialog and pass it to setDialogCenter. setDialogCenter widens the window
 * to 95% of the screen width, centres it and makes it 80% opaque. showProgressDialog repeats that
 * sizing inline for its progress bar.
 */
package com.dallelor.pamu.utils

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Point
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.dallelor.pamu.R

/**
 * Dialog whose OK button only closes it; unlike the resource-id overload below, it keeps the
 * default window size and placement.
 */
fun showDialogOk(context: Context, msg: String, title: String) {
    AlertDialog.Builder(context).setMessage(msg).setTitle(title).setPositiveButton(R.string.ok, null).show()
}

fun showDialogOk(context: Context, msg: Int, title: Int) {
    val builder = AlertDialog.Builder(context).setMessage(msg).setTitle(title).setPositiveButton(R.string.ok, null)
    val ad = builder.show()
    setDialogCenter(ad)
}

/**
 * action runs only when sure is tapped, before the dialog closes. The return value is always true
 * and comes right after show, so it says nothing about the user's choice.
 */
fun showDialog2Button(context: Context, msg: Int, title: Int, action: () -> Unit): Boolean {
    AlertDialog.Builder(context).setMessage(msg).setTitle(title)
            .setPositiveButton(R.string.sure) { dialog, _ ->
                action()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }.show().apply {
                // Set on the already shown dialog, so neither the back key nor a tap outside can
                // close it; only the buttons can.
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setDialogCenter(this)
            }

    return true
}

/**
 * Single-button dialog that only sure can close; sure runs action, then dismisses. Returns the
 * shown dialog so the caller can close it in code, or null if building or showing threw.
 */
fun showDialogOKNotCancel(context: Context, msg: Int, title: Int, action: () -> Unit): AlertDialog? {
    var ad: AlertDialog? = null
    try {
        ad = AlertDialog.Builder(context).setMessage(msg).setTitle(title)
                .setPositiveButton(R.string.sure) { dialog, _ ->
                    action()
                    dialog.dismiss()
                }.show()
        if (ad != null) {
            ad.setCancelable(false)
            ad.setCanceledOnTouchOutside(false)
            setDialogCenter(ad)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return ad
}

/**
 * Same as the overload above, but msg is literal text rather than a string resource id.
 */
fun showDialogOKNotCancel(context: Context, msg: String, title: Int, action: () -> Unit): AlertDialog? {
    var ad: AlertDialog? = null
    try {
        ad = AlertDialog.Builder(context).setMessage(msg).setTitle(title)
                .setPositiveButton(R.string.sure) { dialog, _ ->
                    action()
                    dialog.dismiss()
                }.show()
        if (ad != null) {
            ad.setCancelable(false)
            ad.setCanceledOnTouchOutside(false)
            setDialogCenter(ad)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return ad
}

/**
 * The choice reaches the caller only through action: true for sure, false for cancel.
 */
fun showDialogSureOrNot(context: Context, msg: Int, title: Int, action: (Boolean) -> Unit): Boolean {
    AlertDialog.Builder(context).setMessage(msg).setTitle(title)
            .setPositiveButton(R.string.sure) { dialog, _ ->
                action(true)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                action(false)
                dialog.dismiss()
            }.show().apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setDialogCenter(this)
            }
    return true
}

/**
 * The install button passes true and the cancel button passes false to action.
 */
fun showDialogInstallApk(context: Context, msg: Int, title: Int, action: (Boolean) -> Unit): Boolean {
    AlertDialog.Builder(context).setMessage(msg).setTitle(title)
            .setPositiveButton(R.string.install) { _, _ ->
                action(true)
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                action(false)
                dialog.dismiss()
            }.show().apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setDialogCenter(this)
            }
    return true
}

/**
 * Restart passes true and cancel passes false to action; unlike its siblings this returns nothing.
 */
fun showDialogDownErr(context: Context, msg: Int, title: Int, action: (Boolean) -> Unit) {
    AlertDialog.Builder(context).setMessage(msg).setTitle(title)
            .setPositiveButton(R.string.update_restart) { dialog, _ ->
                action(true)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                action(false)
                dialog.dismiss()
            }.show().apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setDialogCenter(this)
            }
}

/**
 * cancel is the string resource id for the negative button's label, so each caller chooses how the
 * decline option reads; update now passes true, the negative button false.
 */
fun showDialogAppUpdate(context: Context, cancel: Int, msg: Int, title: Int, action: (Boolean) -> Unit): Boolean {
    AlertDialog.Builder(context).setMessage(msg).setTitle(title)
            .setPositiveButton(R.string.update_now) { dialog, _ ->
                action(true)
                dialog.dismiss()
            }
            .setNegativeButton(cancel) { dialog, _ ->
                action(false)
                dialog.dismiss()
            }.show().apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setDialogCenter(this)
            }
    return true
}

/**
 * Any failure while resizing is printed and ignored, leaving the dialog at its default size.
 */
private fun setDialogCenter(ad: AlertDialog) {
    try {
        ad.window?.apply {
            val wm = windowManager
            val display = wm?.defaultDisplay
            val point = Point()
            // If the window manager or display is null, point stays at 0,0 and the computed width
            // is 0.
            display?.getSize(point)
            val displayWidth = point.x
            attributes?.apply {
                // For example, a display 1080 pixels wide gives (1080 * 0.95).toInt() = 1026.
                width = (displayWidth.toDouble() * 0.95).toInt()
                gravity = Gravity.CENTER
                alpha = 0.8f
                // Assigning the edited params back is what makes the window apply them.
                ad.window?.attributes = this
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Only builds the dialog with the inflated layout as its content and back-key cancel off; the
 * caller must show it and find views inside it.
 */
fun showDialogByView(context: Context, title: Int, layout: Int): AlertDialog {
    val builder: AlertDialog.Builder = AlertDialog.Builder(context)
    builder.setTitle(title)

    // Inflated with a null parent, so the inflater applies no layout params from a parent to the
    // layout's root.
    val dview: View = LayoutInflater.from(context).inflate(layout, null, false)
    builder.setView(dview)
    builder.setCancelable(false)
    return builder.create()
}


/**
 * Shows the upgrade-error layout with step turned into a stage label by getLabel; the ok view
 * closes the dialog, then runs action.
 */
fun showErrorDialog(context: Context, msg: String, errorCode: String?, step: Int, action: () -> Unit) {
    val builder: AlertDialog.Builder = AlertDialog.Builder(context)
    val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_upgrade_error, null)
    val ok: TextView = view.findViewById(R.id.ok)
    val tvStep: TextView = view.findViewById(R.id.tv_step)
    val layoutError: RelativeLayout = view.findViewById(R.id.layout_error)
    val tvUpgradeErrorMessage: TextView = view.findViewById(R.id.tv_upgrade_error_message)
    val tvUpgradeErrorCodeMessage: TextView = view.findViewById(R.id.tv_upgrade_error_code_message)
    val tvUpgradeErrorCode: TextView = view.findViewById(R.id.tv_upgrade_error_code)

    tvStep.text = getLabel(context, step)

    // Without an error code, msg goes in the main message and both code rows are hidden.
    if (errorCode.isNullOrEmpty()) {
        layoutError.visibility = View.VISIBLE
        tvUpgradeErrorCode.visibility = View.GONE
        tvUpgradeErrorCodeMessage.visibility = View.GONE
        tvUpgradeErrorMessage.text = msg
    } else {
        // With a code, the main message becomes the generic error_occurred text, and the code row
        // and msg row each show only when non-empty; for example errorCode "E1" with msg "" shows
        // the code row and hides the message row.
        layoutError.visibility = View.VISIBLE
        tvUpgradeErrorMessage.text = context.getString(R.string.error_occurred)
        if (errorCode.isNotEmpty()) {
            tvUpgradeErrorCode.setVisibility(View.VISIBLE)
            tvUpgradeErrorCode.text = errorCode
        } else {
            tvUpgradeErrorCode.setVisibility(View.GONE)
        }
        if (msg.isNotEmpty()) {
            tvUpgradeErrorCodeMessage.setVisibility(View.VISIBLE)
            tvUpgradeErrorCodeMessage.text = msg
        } else {
            tvUpgradeErrorCodeMessage.setVisibility(View.GONE)
        }
    }

    builder.setView(view)
    val dialog: AlertDialog = builder.show()
    dialog.setCanceledOnTouchOutside(false)
    dialog.setCancelable(false)
    // The listener sits on the layout's own ok view rather than a dialog button, so it must
    // dismiss explicitly; dismiss runs before action.
    ok.setOnClickListener {
        dialog.dismiss()
        action()
    }
    setDialogCenter(dialog)
}

/**
 * Maps upgrade steps 0 to 4 to their labels, and any other value, negative ones included, to init;
 * step 3 gives upgrade_progress, step 7 gives init.
 */
fun getLabel(context: Context, step: Int): String {
    return when (step) {
        0 -> {
            context.getString(R.string.data_transfer)
        }
        1 -> {
            context.getString(R.string.data_validation)
        }
        2 -> {
            context.getString(R.string.transfer_complete)
        }
        3 -> {
            context.getString(R.string.upgrade_progress)
        }
        4 -> {
            context.getString(R.string.upgrade_commit)

        }
        else -> {
            context.getString(R.string.init)
        }
    }
}


/**
 * The tapped row's 0-based index goes to action before the dialog closes; exceptions while
 * building or showing are printed and ignored.
 */
fun showListDialog(context: Context, title: String, strs: Array<String>?, action: (Int) -> Unit) {
    try {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setItems(strs) { dialog, which ->
            action(which)
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    } catch (e: Exception) {
        e.printStackTrace()
    }

}

/**
 * Creates and shows a progress dialog scaled 0 to 100 that neither back key nor outside tap can
 * close, and returns it so the caller can set progress and dismiss it.
 */
fun showProgressDialog(context: Context): ProgressDialog =
        ProgressDialog(context).apply {
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL) // 设置水平进度条
            setTitle(context.getString(R.string.update_down_title))
            setMessage(context.getString(R.string.update_downing))
            setIcon(R.mipmap.ic_launcher)
            max = 100
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()
            // Runs after show, using the same 95% width, centring and 0.8 alpha as setDialogCenter
            // but without its exception guard.
            window?.apply {
                val wm = windowManager

                val display = wm?.defaultDisplay

                val point = Point()

                display?.getSize(point)

                val displayWidth = point.x

                attributes?.apply {
                    width = (displayWidth.toDouble() * 0.95).toInt()
                    gravity = Gravity.CENTER
                    alpha = 0.8f
                    window?.attributes = this
                }
            }
        }
