/*
 * Holds a notification count, starting at zero, and a nullable status, starting at false.
 */
package com.bravera.callback

class NotificationCountCallback {
    var total: Int = 0
    var status: Boolean? = false
}
