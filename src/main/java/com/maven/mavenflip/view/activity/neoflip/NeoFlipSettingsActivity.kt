/*
 * A settings screen that binds its views in onCreate and colors them for dark or light mode. It
 * wires a store link, a back button, a link to the system notification settings, a Wi-Fi-only
 * download toggle kept in App.config, and a version label. The notification checkbox reflects
 * system state: it is computed in onCreate and again in onResume, so it updates when the user
 * returns from system settings. View fields are assigned in onCreate and cleared in onDestroy, and
 * every access uses safe calls.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity

class NeoFlipSettingsActivity : MavenFlipBaseActivity() {

    /**
     * Nullable because the views exist only between onCreate and onDestroy; if an id is absent
     * from the layout, the safe calls just skip that feature.
     */
    private var imgBack: ImageView? = null
    private var txtTitle: TextView? = null
    private var layoutStore: ViewGroup? = null
    private var layoutNotification: ViewGroup? = null
    private var chkBoxDownloadOnWifi: CheckBox? = null
    private var chkBoxNotification: CheckBox? = null
    private var txtUpdateApp: TextView? = null
    private var txtNotification: TextView? = null
    private var txtVersion: TextView? = null

    /**
     * Dropping the view references lets the views be collected even if something still holds this
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        imgBack = null
        txtTitle = null
        layoutStore = null
        layoutNotification = null
        chkBoxDownloadOnWifi = null
        chkBoxNotification = null
        txtUpdateApp = null
        txtNotification = null
        txtVersion = null
    }
    override fun onResume() {
        super.onResume()
        // Nothing to refresh if the checkbox was not found or has already been cleared.
        chkBoxNotification ?: return

            // Re-read on each resume because the user may have changed notification access in
            // system settings. On Android 13 (TIRAMISU) and later the POST_NOTIFICATIONS runtime
            // grant is checked; earlier versions use the app-level enabled flag.
            chkBoxNotification?.isChecked =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                    NotificationManagerCompat.from(this).areNotificationsEnabled()
                else ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

    }

    /**
     * Must run after the views are bound, because it tints those fields and skips any that are
     * null.
     */
    private fun setDarkMode() {
        val context = this
        DarkModeUtil.setDarkMode(
            context,
            listOf(imgBack),
            null,
            null,
            findViewById(R.id.toolbar),
            window.decorView as ViewGroup,
            null,
            null,
            listOf(R.id.layoutData)
        )
        // For example, dark mode gives #444444 row backgrounds and neoFlipTintColorDark for the
        // checkboxes; light mode gives #d4d4d4 and neoFlipTintColor.
        val isDarkMode = DarkModeUtil.isDarkMode(context)
        val layoutBgColor = if (isDarkMode) Color.parseColor("#444444") else Color.parseColor(
            "#d4d4d4"
        )
        val textColor = ContextCompat.getColor(
            context, if (isDarkMode) R.color.neoFlipTintColorDark
            else R.color.neoFlipTintColor
        )
        layoutStore?.background = ColorDrawable(layoutBgColor)
        layoutNotification?.background = ColorDrawable(layoutBgColor)

        chkBoxDownloadOnWifi?.setTextColor(textColor)
        // buttonTintList colors the check box itself, while setTextColor colors only its label.
        chkBoxDownloadOnWifi?.buttonTintList = ColorStateList.valueOf(textColor)
        chkBoxNotification?.setTextColor(textColor)
        chkBoxNotification?.buttonTintList = ColorStateList.valueOf(textColor)


        txtUpdateApp?.setTextColor(
            if (isDarkMode) Color.parseColor("#5d65f7")
            else Color.parseColor("#4a10a0")
        )


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call can find views.
        setContentView(R.layout.activity_neo_flip_settings)

        imgBack = findViewById(R.id.imgBack)
        txtTitle = findViewById(R.id.txtTitle)
        layoutStore = findViewById(R.id.layoutStore)
        layoutNotification = findViewById(R.id.layoutNotification)
        chkBoxDownloadOnWifi = findViewById(R.id.chkBoxDownloadOnWifi)
        chkBoxNotification = findViewById(R.id.chkBoxNotification)
        txtUpdateApp = findViewById(R.id.txtUpdateApp)
        txtNotification = findViewById(R.id.txtNotification)
        txtVersion = findViewById(R.id.txtVersion)

        // Called after binding so the colors reach every view that was found.
        setDarkMode()


        txtUpdateApp?.setOnClickListener {

            val googlePlayUrl: String = getString(R.string.neoFlipGooglePlay)
            // An empty store string disables the link instead of launching an intent with an empty
            // URI.
            if (googlePlayUrl.isEmpty()) return@setOnClickListener

            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(googlePlayUrl)
            )
            startActivity(intent)
        }

        imgBack?.setOnClickListener { onBackPressed() }



        // No change listener is attached to this checkbox here; notification access is changed
        // through openNotificationSettings.
        chkBoxNotification?.isChecked =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                NotificationManagerCompat.from(this).areNotificationsEnabled()
            else ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED


        txtNotification?.setOnClickListener {
            openNotificationSettings()
        }


        if (chkBoxDownloadOnWifi != null) {

            val config = App.config

            // The initial state is set before the listener is attached, so loading it does not
            // trigger a save.
            chkBoxDownloadOnWifi!!.isChecked = config.isOnlyWifi

            chkBoxDownloadOnWifi!!.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                config.isOnlyWifi = isChecked
                // saveConfig runs on every toggle, right after the field on the shared config
                // object changes.
                App.saveConfig()
            }
        }

        try {
            // Flag 0 asks for no extra package details; only versionName is used.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)

            // For example, a label of "Version" and a versionName of "1.2.3" give "Version 1.2.3".
            txtVersion?.text =
                getString(R.string.neoflip_version) + " " + packageInfo.versionName

        } catch (e: PackageManager.NameNotFoundException) {
            // If the lookup fails, the version text keeps whatever the layout set.
            e.printStackTrace()
        }




    }

    private fun openNotificationSettings() {
        val intent = Intent()
        // From API 26 (O) the public action with EXTRA_APP_PACKAGE is used; older versions get the
        // raw action string with the package and uid extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else {
            // Older platforms read the package and uid from these extras
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", applicationInfo.uid)
        }
        // The outcome is picked up when this screen resumes and onResume re-reads the notification
        // state.
        startActivity(intent)
    }
}
