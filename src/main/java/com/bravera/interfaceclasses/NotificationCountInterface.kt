/*
 * Reports a notification count fetch, with a possibly null result on success and a possibly null
 * error.
 */
package com.bravera.interfaceclasses

import com.bravera.callback.NotificationCountCallback
import com.bravera.io.APIErrorCallback

interface NotificationCountInterface {
    fun onSuccessGetNotificationCount(notificationCountData: NotificationCountCallback?)
    fun onErrorGetNotificationCount(apiErrorCallback: APIErrorCallback?)
}
