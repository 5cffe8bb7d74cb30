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

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        when (requestCode) {
            // The result is not handled here. The next onResume runs the check again.
            102 -> {
                // nothing to do for this request
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        // Checking on every resume asks again each time the user comes back after a denial.
        checkPermissions()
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
            val pl = ArrayList<String>()
            var needsRationale = false
            mPermissions?.let { permissions ->
                for (i in permissions.indices) {
                    if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        pl.add(permissions[i])
                        // One missing permission that needs a rationale is enough to show the
                        // dialog before all of them are requested.
                        needsRationale = needsRationale || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])
                    }
                }
            }
            if (pl.size > 0) {
                requestPermissions(pl.toTypedArray(), needsRationale)
            }
            if (pl.size != 0) {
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
