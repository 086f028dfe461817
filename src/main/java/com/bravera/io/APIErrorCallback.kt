package com.bravera.io

/**
 * The error side of an API request; no caller reads a field of it yet.
 */
class APIErrorCallback
