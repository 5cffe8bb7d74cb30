package com.dallelor.pamu.ui

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.dallelor.pamu.R

abstract class PermissionsActivity : AppCompatActivity() {

    private var mPermissions: Array<String>? = null

    /** Set by the answer to a request, so the resume that brings it does not ask again at once. */
    private var isAnswered = false

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        when (requestCode) {
            // The result is not handled here: the resume it brings skips the check, later ones run it.
            102 -> {
                isAnswered = true
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        // Checking on every resume asks again each time the user comes back after a denial, but not
        // on the resume that brings the answer (a permanent denial answers at once).
        if (isAnswered) isAnswered = false else checkPermissions()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // Reads the permissions requested in the manifest. If this fails, the array stays null
            // and is replaced by an empty one, so nothing is requested.
            mPermissions = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (mPermissions == null) mPermissions = emptyArray()
    }

    private fun checkPermissions(): Boolean {
        var allGranted = true
        // Below M, permissions are granted at install, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val missingPermissions = ArrayList<String>()
            var needsRationale = false
            mPermissions?.let { permissions ->
                for (i in permissions.indices) {
                    if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(permissions[i])
                        // One missing permission that needs a rationale is enough to show the
                        // dialog before all of them are requested.
                        needsRationale = needsRationale || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])
                    }
                }
            }
            if (missingPermissions.size > 0) {
                requestPermissions(missingPermissions.toTypedArray(), needsRationale)
            }
            if (missingPermissions.size != 0) {
                allGranted = false
            }
        }
        return allGranted
    }

    private fun requestPermissions(permissions: Array<String>, needsRationale: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (needsRationale) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.alert_permissions_title)
                builder.setMessage(R.string.alert_permissions_message)
                // The dialog cannot be dismissed, so the request is made only through its ok
                // button.
                builder.setCancelable(false)
                builder.setPositiveButton("ok") { _, _ ->
                    ActivityCompat.requestPermissions(this@PermissionsActivity, permissions, 102)
                }
                builder.show()
            } else {
                ActivityCompat.requestPermissions(this, permissions, 102)
            }
        }
    }
}
