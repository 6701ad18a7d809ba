/*
 * Declares a suspending, callable contract for opening a URL on behalf of an ad object.
 */
package com.unity3d.ads.core.domain

import android.content.Intent
import com.unity3d.ads.core.data.model.AdObject

/**
 * Use case interface for handling URL opening requests.
 */
interface HandleOpenUrl {
    /**
     * Callers passing only the ad and URL get Intent.ACTION_VIEW, no extras and
     * useActivityForResult false; the result type is left open as Any?.
     */
    suspend operator fun invoke(
        adObject: AdObject,
        url: String,
        packageName: String?,
        action: String? = Intent.ACTION_VIEW,
        extras: Map<String, Any>? = null,
        useActivityForResult: Boolean = false
    ): Any?
}
