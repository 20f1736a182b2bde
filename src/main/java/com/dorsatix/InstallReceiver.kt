/*
 * Handles PackageInstaller status broadcasts: success does nothing, a pending user action launches
 * the system confirmation activity, and any other status is saved through Updater.saveError and
 * shown as a long toast.
 */
package com.dorsatix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

// Surfaces the installer outcome and routes PENDING_USER_ACTION to the system's confirm intent.
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
            PackageInstaller.STATUS_SUCCESS -> { /* installed */ }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // The receiver context is not an activity, so starting the confirmation screen
                    // needs a new task.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(confirm)
                }
            }
            else -> {
                // A missing status message becomes blank, so the saved error and toast still carry
                // their prefixes.
                val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
                Updater.saveError(ctx, "install: $msg")
                Toast.makeText(ctx, "Install failed: $msg", Toast.LENGTH_LONG).show()
            }
        }
    }
}
