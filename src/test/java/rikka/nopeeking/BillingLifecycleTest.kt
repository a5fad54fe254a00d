/*
 * Runs BillingClientLifecycle and CheckPurchaseOnceBillingLifecycle against the test's
 * PlayStoreBillingService binder, bound through Robolectric's shadows. The settle helper drives
 * the main looper and the billing executor by hand. The tests check the setup codes passed to
 * onBillingSetupFinished and the SKU details and purchases published to live data. They also check
 * how broadcasts and callbacks update those values, what destroy leaves, and that
 * SharedViewModelLazyObserver reacts only to ON_DESTROY.
 */
package rikka.nopeeking

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.nopeeking.arch.lifecycle.SharedViewModelLazyObserver
import rikka.nopeeking.billing.BillingClientLifecycle
import rikka.nopeeking.billing.CheckPurchaseOnceBillingLifecycle

@RunWith(RobolectricTestRunner::class)
class BillingLifecycleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val playStore = PlayStoreBillingService()
    private val setupCodes = mutableListOf<Int>()
    /**
     * The subclass records each setup code before the base handling, and asks for SKU details of
     * monthly and yearly.
     */
    private val lifecycle = object : BillingClientLifecycle(app, emptyList(), listOf("monthly", "yearly")) {
        override fun onBillingSetupFinished(billingResult: BillingResponse) {
            setupCodes += billingResult.responseCode
            super.onBillingSetupFinished(billingResult)
        }
    }

    /** Does the system's part: resolves and binds the Play Store's billing service. */
    private fun installPlayStore() {
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        val service = ServiceInfo().apply { packageName = "com.android.vending"; name = "BillingService" }
        // Without this resolve entry and bind mapping, setup ends with code 3, as the first test
        // shows.
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply { serviceInfo = service })
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(service.packageName, service.name), playStore)
    }

    /** Lets the main thread, then the billing executor, then the main thread again finish their work. */
    private fun settle(client: BillingClient) {
        // The first idle runs the bind callback. Waiting on an empty task lets the single-thread
        // executor finish every task queued before it, and the last idle runs what those tasks
        // posted back.
        shadowOf(Looper.getMainLooper()).idle()
        (client as PlayBillingClient).executorService?.submit {}?.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun withoutPlayStoreBillingIsUnavailable() {
        lifecycle.create()
        // 3 is BILLING_UNAVAILABLE, and the client stays in state 0, idle.
        assertEquals(listOf(3), setupCodes)
        assertEquals(0, (lifecycle.billingClient as PlayBillingClient).state)
    }

    @Test
    fun setupPublishesSkuDetailsAndPurchasesAndRoutesUpdates() {
        installPlayStore()
        playStore.addSkuDetails("subs", SkuInfo("monthly"))
        playStore.addSkuDetails("subs", SkuInfo("weekly"))
        lifecycle.create()
        settle(lifecycle.billingClient)
        assertEquals(listOf(0), setupCodes)
        // weekly was never asked for and yearly has no details, so only monthly is published.
        assertEquals(setOf("monthly"), lifecycle.skuDetailsLiveData.value!!.keys)
        // With no purchases the value is an empty list, not null.
        assertEquals(emptyList<PurchaseInfo>(), lifecycle.purchasesLiveData.value)

        val purchase = PurchaseInfo(JSONObject("""{"productId":"monthly"}"""))
        playStore.addPurchase("subs", purchase)
        // queryPurchases reads the service at once, so no settle is needed before the check.
        lifecycle.queryPurchases()
        assertEquals(listOf(purchase), lifecycle.purchasesLiveData.value)

        val update = Intent("com.android.vending.billing.PURCHASES_UPDATED")
        app.sendBroadcast(Intent(update).putExtra("RESPONSE_CODE", 0)
            .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", arrayListOf("""{"productId":"yearly"}""")))
        app.sendBroadcast(Intent(update).putExtra("RESPONSE_CODE", 7))
        settle(lifecycle.billingClient)
        // The first broadcast's list replaced the earlier monthly purchase, and the second
        // broadcast, which carries no list, left it as it was.
        assertEquals("yearly", lifecycle.purchasesLiveData.value!!.single().json.getString("productId"))
        assertEquals(7, lifecycle.billingResultLiveData.value!!.responseCode)
        lifecycle.onPurchasesUpdated(BillingResponse(1), null)
        settle(lifecycle.billingClient)
        // Code 1 with no purchases leaves the last published result, 7, in place.
        assertEquals(7, lifecycle.billingResultLiveData.value!!.responseCode)

        lifecycle.destroy()
        assertEquals(3, (lifecycle.billingClient as PlayBillingClient).state)
        // destroy closes the client, state 3, and unbinds the service once.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun checkOnceQueriesOnlyPurchasesAndDestroysOnFailure() {
        installPlayStore()
        val once = CheckPurchaseOnceBillingLifecycle(app, app, emptyList<String>(), listOf("monthly"))
        once.create()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<PurchaseInfo>(), once.purchasesLiveData.value)
        // No SKU details query ran, so that value was never set.
        assertNull(once.skuDetailsLiveData.value)

        once.onBillingSetupFinished(BillingResults.BILLING_UNAVAILABLE)
        // Any setup code other than 0 destroys the client.
        assertEquals(3, (once.billingClient as PlayBillingClient).state)
    }

    @Test
    fun viewModelObserverActsOnlyOnDestroy() {
        val observer = SharedViewModelLazyObserver()
        val owner = object : LifecycleOwner {
            // The observer never reads the owner's lifecycle; this getter would fail the test if
            // it did.
            override val lifecycle: Lifecycle get() = error("not used")
        }
        observer.onStateChanged(owner, Lifecycle.Event.ON_START)
        assertThrows(NullPointerException::class.java) { observer.onStateChanged(owner, Lifecycle.Event.ON_DESTROY) }
    }
}
