/*
 * Reports a notification list fetch: on success a possibly null generic wrapper around a list of
 * NotificationListData, otherwise a possibly null error.
 */
package com.bravera.interfaceclasses

import com.bravera.base.BaseGenericCallback
import com.bravera.io.APIErrorCallback
import com.bravera.model.NotificationListData

interface NotificationListInterface {
    fun onSuccessGetNotificationList(notificationListData: BaseGenericCallback<List<NotificationListData>>?)
    fun onErrorGetNotificationList(apiErrorCallback: APIErrorCallback?)
}
