@file:JvmName("BillingProviderKt")

package ir.melvemex.app

import androidx.activity.ComponentActivity

/**
 * Always returns StoreBillingProvider; JvmName pins the Java-facing class name to
 * BillingProviderKt.
 */
fun createBillingProvider(activity: ComponentActivity): BillingProvider = StoreBillingProvider(activity)
