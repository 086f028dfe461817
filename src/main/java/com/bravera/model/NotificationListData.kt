package com.bravera.model

/**
 * One entry of a notification-list response; no caller reads a field of it yet.
 */
class NotificationListData
