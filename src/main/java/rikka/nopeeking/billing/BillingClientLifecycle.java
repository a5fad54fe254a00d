/*
 * Ties a billing client to a lifecycle owner. On create it builds a PlayBillingClient and binds to
 * the Play Store billing service, and on destroy it unbinds and closes that client. When setup
 * reports response code 0, it queries subscription SKU details and then current purchases for both
 * subscriptions and in-app items. Results leave through LiveData fields: SKU details as a map
 * keyed by SKU, purchases into both purchase fields, and failed purchase updates as
 * BillingResponse events. The same object is handed to the client as its listener, so setup, SKU
 * and purchase callbacks all come back here.
 */
package rikka.nopeeking.billing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rikka.nopeeking.BillingClient;
import rikka.nopeeking.BillingClientStateListener;
import rikka.nopeeking.BillingLogger;
import rikka.nopeeking.BillingResponse;
import rikka.nopeeking.BillingResults;
import rikka.nopeeking.BillingServiceConnection;
import rikka.nopeeking.PlayBillingClient;
import rikka.nopeeking.PurchaseInfo;
import rikka.nopeeking.PurchasesBroadcastManager;
import rikka.nopeeking.PurchasesUpdatedListener;
import rikka.nopeeking.PurchasesUpdatedReceiver;
import rikka.nopeeking.SingleLiveEvent;
import rikka.nopeeking.SkuDetailsQuery;
import rikka.nopeeking.SkuDetailsResponseListener;
import rikka.nopeeking.SkuDetailsTimeout;
import rikka.nopeeking.SkuInfo;
import rikka.nopeeking.SkuItem;

public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    public final Application application;

    /**
     * Created in create(). destroy() and the callbacks cast it to PlayBillingClient, so it must
     * hold that type and be non-null once ON_CREATE has run.
     */
    public BillingClient billingClient;

    /**
     * Holds the constructor's third argument. onBillingSetupFinished copies it as the SKU ids for
     * the subscription details query.
     */
    public final List<String> skuList;

    public SingleLiveEvent<List<PurchaseInfo>> purchasesLiveData = new SingleLiveEvent<>();

    /**
     * Receives every purchase-update response whose code is neither 0 nor 1.
     */
    public SingleLiveEvent<BillingResponse> billingResultLiveData = new SingleLiveEvent<>();

    /**
     * processPurchases sets this together with purchasesLiveData, so both always receive the same
     * list, or null.
     */
    public MutableLiveData<List<PurchaseInfo>> purchaseHistoryLiveData = new MutableLiveData<>();

    /**
     * Maps each SKU id to its details. It is set only on a response with code 0, and it holds an
     * empty map when that response carried no list.
     */
    public MutableLiveData<Map<String, SkuInfo>> skuDetailsLiveData = new MutableLiveData<>();

    public BillingClientLifecycle(Application application, List<String> skuList2, List<String> billingPeriodList) {
        this.application = application;
        this.skuList = billingPeriodList;
    }

    /**
     * Always returns false, so processPurchases never skips publishing.
     */
    public final boolean isUnavailable() {
        return false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Application application2 = this.application;
        // A null application skips everything below and reaches the IllegalArgumentException at
        // the end.
        if (application2 != null) {
            this.billingClient = new PlayBillingClient(null, application2, this);
            if (!this.billingClient.isReady()) {
                PlayBillingClient client = (PlayBillingClient) this.billingClient;
                if (client.isReady()) {
                    BillingLogger.logVerbose("BillingClient", "Service connection is valid. No need to re-initialize.");
                    onBillingSetupFinished(BillingResults.OK);
                } else {
                    // The code logs state 1 as a connection already in progress and state 3 as a
                    // closed client; any other value starts a fresh connection.
                    int state = client.state;
                    if (state == 1) {
                        BillingLogger.logWarn("BillingClient", "Client is already in the process of connecting to billing service.");
                        onBillingSetupFinished(BillingResults.ALREADY_CONNECTING);
                    } else if (state == 3) {
                        BillingLogger.logWarn("BillingClient",
                                "Client was already closed and can't be reused. Please create another instance.");
                        onBillingSetupFinished(BillingResults.SERVICE_DISCONNECTED);
                    } else {
                        // Register the purchases receiver, then bind to the Play Store billing service.
                        client.state = 1;
                        PurchasesBroadcastManager broadcastManager = client.broadcastManager;
                        PurchasesUpdatedReceiver receiver = broadcastManager.receiver;
                        Context context = broadcastManager.context;
                        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                        // The registered flag keeps the purchases receiver from being registered
                        // twice when setup runs again.
                        if (!receiver.registered) {
                            context.registerReceiver(receiver.owner.receiver, filter);
                            receiver.registered = true;
                        }
                        BillingLogger.logVerbose("BillingClient", "Starting in-app billing setup.");
                        client.serviceConnection = new BillingServiceConnection(client, this);
                        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                        intent.setPackage("com.android.vending");
                        // The implicit bind intent is resolved first so the bind can target an
                        // explicit component. Only a first match from the com.android.vending
                        // package that has a class name is accepted.
                        List<ResolveInfo> list = client.applicationContext.getPackageManager().queryIntentServices(intent, 0);
                        if (list != null && !list.isEmpty()) {
                            ServiceInfo serviceInfo = list.get(0).serviceInfo;
                            if (serviceInfo != null) {
                                String packageName = serviceInfo.packageName;
                                String name = serviceInfo.name;
                                if ("com.android.vending".equals(packageName) && name != null) {
                                    ComponentName component = new ComponentName(packageName, name);
                                    Intent explicitIntent = new Intent(intent);
                                    explicitIntent.setComponent(component);
                                    explicitIntent.putExtra("playBillingLibraryVersion", client.libraryVersion);
                                    // After a successful bind the method returns without a setup
                                    // callback here; the BillingServiceConnection, which holds
                                    // this object as its listener, is left to report the result.
                                    if (client.applicationContext.bindService(explicitIntent, client.serviceConnection, Context.BIND_AUTO_CREATE)) {
                                        BillingLogger.logVerbose("BillingClient", "Service was bonded successfully.");
                                        return;
                                    }
                                    BillingLogger.logWarn("BillingClient", "Connection to Billing service is blocked.");
                                } else {
                                    BillingLogger.logWarn("BillingClient", "The device doesn't have valid Play Store.");
                                }
                            }
                        }
                        // Every failed path (no service found, wrong package, bind refused) ends
                        // here. It resets state to 0, so the state check above treats a later
                        // attempt as a fresh start, and it reports BILLING_UNAVAILABLE.
                        client.state = 0;
                        BillingLogger.logVerbose("BillingClient", "Billing service unavailable on device.");
                        onBillingSetupFinished(BillingResults.BILLING_UNAVAILABLE);
                    }
                }
            }
            return;
        }
        throw new IllegalArgumentException("Please provide a valid Context.");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        // Teardown runs only when the client reports ready; otherwise the client and its state
        // stay untouched.
        if (this.billingClient.isReady()) {
            PlayBillingClient client = (PlayBillingClient) this.billingClient;
            try {
                client.broadcastManager.destroy();
                BillingServiceConnection connection = client.serviceConnection;
                if (connection != null) {
                    // Under the connection's lock, the listener is cleared and the disconnected
                    // flag is set, so the connection no longer refers to this object.
                    synchronized (connection.lock) {
                        connection.listener = null;
                        connection.disconnected = true;
                    }
                }
                // Unbinding happens only when both a connection and a bound service exist;
                // billingService is cleared in either case.
                if (!(client.serviceConnection == null || client.billingService == null)) {
                    BillingLogger.logVerbose("BillingClient", "Unbinding from service.");
                    client.applicationContext.unbindService(client.serviceConnection);
                    client.serviceConnection = null;
                }
                client.billingService = null;
                if (client.executorService != null) {
                    client.executorService.shutdownNow();
                    client.executorService = null;
                }
            } catch (Exception e) {
                // Ordinary exceptions are logged and teardown still ends in state 3 below. Any
                // other throwable also sets state 3 before it is rethrown.
                BillingLogger.logWarn("BillingClient", "There was an exception while ending connection: " + e);
            } catch (Throwable th) {
                client.state = 3;
                throw th;
            }
            client.state = 3;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResponse billingResult) {
        // Any non-zero result is ignored, and neither SKU details nor purchases are queried.
        if (billingResult.responseCode == 0) {
            ArrayList<String> arrayList = new ArrayList<>(this.skuList);
            PlayBillingClient client = (PlayBillingClient) this.billingClient;
            // A client that is not ready gets SERVICE_DISCONNECTED for the SKU details, but
            // purchases are still queried below.
            if (!client.isReady()) {
                onSkuDetailsResponse(BillingResults.SERVICE_DISCONNECTED, null);
            } else if (TextUtils.isEmpty("subs")) {
                BillingLogger.logWarn("BillingClient", "Please fix the input params. SKU type can't be empty.");
                onSkuDetailsResponse(BillingResults.EMPTY_SKU_TYPE, null);
            } else {
                ArrayList<SkuItem> arrayList2 = new ArrayList<>();
                int size = arrayList.size();
                int i = 0;
                while (i < size) {
                    String str = arrayList.get(i);
                    i++;
                    // One empty or null SKU aborts with IllegalArgumentException before any query
                    // is sent and before queryPurchases runs. For example, skuList ["a", ""] adds
                    // a SkuItem for "a", then throws on the second entry.
                    if (!TextUtils.isEmpty(str)) {
                        arrayList2.add(new SkuItem(str));
                    } else {
                        throw new IllegalArgumentException("SKU must be set.");
                    }
                }
                // The query runs asynchronously with a 30000 ms timeout handled by
                // SkuDetailsTimeout. A null return means it was not scheduled, so the client's
                // current connection state result is reported instead.
                if (client.executeAsync(new SkuDetailsQuery(client, "subs", arrayList2, this), 30000L, new SkuDetailsTimeout(this)) == null) {
                    onSkuDetailsResponse(client.getConnectionStateResult(), null);
                }
            }
            // Purchases are queried whether or not the SKU query was scheduled.
            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    public final void processPurchases(List<PurchaseInfo> list) {
        if (!isUnavailable()) {
            // setValue is LiveData's main-thread setter, so this method must be called on the main
            // thread.
            this.purchasesLiveData.setValue(list);
            this.purchaseHistoryLiveData.setValue(list);
            if (list != null) {
                for (PurchaseInfo next : list) {
                    next.json.optBoolean("acknowledged", true);
                }
            }
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResponse billingResult, List<SkuInfo> list) {
        // A non-zero response leaves the previous map in place.
        if (billingResult.responseCode == 0) {
            if (list == null) {
                this.skuDetailsLiveData.setValue(Collections.emptyMap());
            } else {
                HashMap<String, SkuInfo> hashMap = new HashMap<>();
                for (SkuInfo skuDetails : list) {
                    // When SKU ids repeat, the last SkuInfo in list order wins.
                    hashMap.put(skuDetails.getSku(), skuDetails);
                }
                this.skuDetailsLiveData.setValue(hashMap);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResponse billingResult, List<PurchaseInfo> purchases) {
        if (billingResult == null) {
            return;
        }
        // Code 0 publishes the purchases, and a null list passes through as null. Code 1 is
        // dropped silently. Every other code, including 5 and 7, is posted to
        // billingResultLiveData.
        int i = billingResult.responseCode;
        if (i != 0) {
            if (i != 1) {
                if (i != 5) {
                    if (i != 7) {
                        // Unlike setValue, postValue may be called from any thread and delivers on
                        // the main thread.
                        this.billingResultLiveData.postValue(billingResult);
                        return;
                    }
                    this.billingResultLiveData.postValue(billingResult);
                } else {
                    this.billingResultLiveData.postValue(billingResult);
                }
            }
        } else if (purchases == null) {
            processPurchases(null);
        } else {
            processPurchases(purchases);
        }
    }

    /**
     * Merges subscription and in-app purchases into one list and publishes it. Each failed query
     * (null result or null list) also publishes null at once, so observers can see null before the
     * final value. Example: subs returns [A] and inapp returns null, so null is published,
     * failedPurchasesCheck stays false, then [A] is published. If subs fails and inapp returns
     * [B], null is published, then [B].
     */
    public void queryPurchases() {
        ArrayList<PurchaseInfo> arrayList = new ArrayList<>();
        boolean subsFailed = true;
        PurchaseInfo.QueryResult subsResult = this.billingClient.queryPurchases("subs");
        boolean failedPurchasesCheck = false;
        if (subsResult == null) {
            processPurchases(null);
        } else {
            List<PurchaseInfo> subsPurchases = subsResult.purchases;
            if (subsPurchases == null) {
                processPurchases(null);
            } else {
                arrayList.addAll(subsPurchases);
                subsFailed = false;
            }
        }
        PurchaseInfo.QueryResult inappResult = this.billingClient.queryPurchases("inapp");
        if (inappResult == null) {
            processPurchases(null);
            failedPurchasesCheck = subsFailed;
        } else {
            List<PurchaseInfo> inappPurchases = inappResult.purchases;
            if (inappPurchases != null) {
                arrayList.addAll(inappPurchases);
            } else {
                processPurchases(null);
                failedPurchasesCheck = subsFailed;
            }
        }
        // Only reports no purchases when both queries failed.
        processPurchases(failedPurchasesCheck ? null : arrayList);
    }
}
