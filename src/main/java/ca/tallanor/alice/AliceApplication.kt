/*
 * On process start, builds the container on first access, starts its session, then calls
 * scheduleUploadIfPending.
 */
package ca.tallanor.alice

import android.app.Application

class AliceApplication : Application() {
    val container by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        container.session.start()
        container.notificationBridge.scheduleUploadIfPending()
    }
}
