package com.adivery.sdk

/**
 * The configuration an ad object is loaded with, made when the SDK is initialized.
 */
class AdConfig
