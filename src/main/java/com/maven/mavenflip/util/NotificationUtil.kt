/*
 * Asks the user for the notification-posting permission on Android 13 and later. An Activity
 * Result launcher is registered when the object is built, and start() checks the current grant and
 * launches the system request when it is missing; the outcome is only logged.
 */
package com.maven.mavenflip.util

import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class NotificationUtil constructor(
    private val activity: FragmentActivity
) {

    /**
     * The Activity Result API needs registration before the activity reaches STARTED, so this
     * object must be constructed early, for example in onCreate.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                Log.d("NotificationUtil", "Permissão concedida")
            } else {
                Log.d("NotificationUtil", "Permissão negada")
            }
        }

    fun start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            when {
                // Already granted: nothing to do.
                ContextCompat.checkSelfPermission(
                    activity,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED -> {
                }

                // Both this branch and the next launch the same request; no rationale is shown
                // here.
                activity.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS) -> {
                    requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }

                else -> {
                    requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }
}
