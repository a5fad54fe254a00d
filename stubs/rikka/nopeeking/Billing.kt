// Stand-in for the Play Billing library and the Play Store's billing service: nothing is billed,
// and the stand-in service answers unpaid (no purchases, no SKU details) unless a test's own call adds them.
package rikka.nopeeking

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

class BillingResponse(@JvmField val responseCode: Int)

/** Play Billing's response codes. */
object BillingResults {
    @JvmField val OK = BillingResponse(0)
    @JvmField val BILLING_UNAVAILABLE = BillingResponse(3)
    @JvmField val SERVICE_DISCONNECTED = BillingResponse(-1)
    @JvmField val SERVICE_TIMEOUT = BillingResponse(-3)
    @JvmField val ALREADY_CONNECTING = BillingResponse(5)
    @JvmField val EMPTY_SKU_TYPE = BillingResponse(5)
    @JvmField val ERROR = BillingResponse(6)
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResponse?, purchases: List<PurchaseInfo>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResponse)

    fun onBillingServiceDisconnected()
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResponse, list: List<SkuInfo>?)
}

class SkuItem(val sku: String)

class SkuInfo(val sku: String)

class PurchaseInfo(@JvmField val json: JSONObject) {
    class QueryResult(@JvmField val purchases: List<PurchaseInfo>?)
}

object BillingLogger {
    @JvmStatic
    fun logVerbose(tag: String, message: String) {
        Log.v(tag, message)
    }

    @JvmStatic
    fun logWarn(tag: String, message: String) {
        Log.w(tag, message)
    }
}

interface BillingClient {
    fun isReady(): Boolean

    fun queryPurchases(type: String): PurchaseInfo.QueryResult?
}

class PlayBillingClient(unused: Any?, context: Context, listener: PurchasesUpdatedListener) : BillingClient {
    /** 0 idle, 1 connecting, 2 connected, 3 closed. */
    @JvmField var state = 0
    @JvmField val applicationContext: Context = context.applicationContext
    @JvmField val broadcastManager = PurchasesBroadcastManager(applicationContext, listener)
    @JvmField var serviceConnection: BillingServiceConnection? = null
    @JvmField var billingService: PlayStoreBillingService? = null
    @JvmField var executorService: ExecutorService? = null
    @JvmField val libraryVersion = "stand-in"

    override fun isReady() = state == 2 && billingService != null && serviceConnection != null

    /** A null list: the service is not bound. */
    override fun queryPurchases(type: String) = PurchaseInfo.QueryResult(billingService?.getPurchases(type))

    /** Runs [task]; [onTimeout] runs on the main thread unless it finished in time. Null: not scheduled. */
    fun executeAsync(task: Callable<*>, timeoutMillis: Long, onTimeout: Runnable): Future<*>? {
        val executor = executorService ?: Executors.newSingleThreadExecutor().also { executorService = it }
        val future = try {
            executor.submit(task)
        } catch (e: RejectedExecutionException) {
            return null
        }
        Handler(Looper.getMainLooper()).postDelayed({
            if (!future.isDone) {
                future.cancel(true)
                onTimeout.run()
            }
        }, timeoutMillis)
        return future
    }

    fun getConnectionStateResult() =
        if (state == 0 || state == 3) BillingResults.SERVICE_DISCONNECTED else BillingResults.ERROR
}

class BillingServiceConnection(private val client: PlayBillingClient, @JvmField var listener: BillingClientStateListener?) :
    ServiceConnection {
    @JvmField val lock = Any()
    @JvmField var disconnected = false

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        if (synchronized(lock) { disconnected }) return
        // The binder is cast straight to the in-process PlayStoreBillingService, whereas the Play
        // Billing library reaches the Play Store's billing service in another process through an
        // AIDL interface.
        client.billingService = service as PlayStoreBillingService
        client.state = 2
        synchronized(lock) { listener }?.onBillingSetupFinished(BillingResults.OK)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        client.billingService = null
        client.state = 0
        synchronized(lock) { listener }?.onBillingServiceDisconnected()
    }
}

class PurchasesBroadcastManager(@JvmField val context: Context, listener: PurchasesUpdatedListener) {
    @JvmField val receiver = PurchasesUpdatedReceiver(this, listener)

    fun destroy() {
        if (receiver.registered) {
            context.unregisterReceiver(receiver)
            receiver.registered = false
        }
    }
}

/** Turns a PURCHASES_UPDATED broadcast into [PurchasesUpdatedListener.onPurchasesUpdated]. */
class PurchasesUpdatedReceiver(@JvmField val owner: PurchasesBroadcastManager, private val listener: PurchasesUpdatedListener) :
    BroadcastReceiver() {
    @JvmField var registered = false

    override fun onReceive(context: Context, intent: Intent) {
        val purchases = intent.getStringArrayListExtra("INAPP_PURCHASE_DATA_LIST")?.map { PurchaseInfo(JSONObject(it)) }
        listener.onPurchasesUpdated(BillingResponse(intent.getIntExtra("RESPONSE_CODE", 6)), purchases)
    }
}

/** Asks the bound service for [skus]' details and hands them to [listener] on the main thread. */
class SkuDetailsQuery(
    private val client: PlayBillingClient, private val type: String, private val skus: List<SkuItem>,
    private val listener: SkuDetailsResponseListener,
) : Callable<Unit> {
    override fun call() {
        val service = client.billingService
        val details = service?.getSkuDetails(type, skus.map { it.sku })
        val result = if (service == null) BillingResults.SERVICE_DISCONNECTED else BillingResults.OK
        Handler(Looper.getMainLooper()).post { listener.onSkuDetailsResponse(result, details) }
    }
}

class SkuDetailsTimeout(private val listener: SkuDetailsResponseListener) : Runnable {
    override fun run() = listener.onSkuDetailsResponse(BillingResults.SERVICE_TIMEOUT, null)
}

/** The Play Store's billing service, as the bound binder. */
class PlayStoreBillingService : Binder() {
    private val purchases = mutableMapOf<String, MutableList<PurchaseInfo>>()
    private val skuDetails = mutableMapOf<String, MutableList<SkuInfo>>()

    @Synchronized
    fun addPurchase(type: String, purchase: PurchaseInfo) {
        purchases.getOrPut(type) { mutableListOf() }.add(purchase)
    }

    @Synchronized
    fun addSkuDetails(type: String, details: SkuInfo) {
        skuDetails.getOrPut(type) { mutableListOf() }.add(details)
    }

    @Synchronized
    fun getPurchases(type: String) = purchases[type].orEmpty().toList()

    @Synchronized
    fun getSkuDetails(type: String, skus: List<String>) = skuDetails[type].orEmpty().filter { it.sku in skus }
}
