/*
 * Runs the Cocos2d-x game activity and gives the game static helpers for opening URLs, reading
 * display density and version name, posting to social apps, scheduling local notifications,
 * checking the network and buying items. The static _activity and _context are set in onCreate and
 * most static helpers read them, so those may not be called before it. A purchase is a chain of
 * asynchronous callbacks: purchase connects the BillingClient, BillingSetupListener calls
 * getBillingList, SkuDetailsListener calls startBillingFlow, PurchasesUpdateHandler passes
 * finished purchases to handlePurchase, which consumes them, and ConsumeListener credits native
 * code. The back key, bonus posts and purchases are reported to the game through native methods.
 */
package jp.prinolio.insectivore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.tjkapp.adfurikun.moviereward.cocos2dx.AdfurikunRewardActivityBridge;

import org.cocos2dx.cpp.LocalNotificationReceiver;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHandler;

// アプリ本体
public class Insectivore extends Cocos2dxActivity {
    private static final int RE_REQUEST = 10000;

    // インスタンス
    static Insectivore _activity;
    private static Context _context;

    /**
     * Static, so it outlives a single activity instance and the null check in onCreate creates it
     * only once per process.
     */
    private static FrameLayout _framelayout = null;

    // Cocos2d-xハンドラ
    private Cocos2dxHandler mHandler;

    // 外部キック
    // リクエストコードの設定
    private static final int TWITTER_POST_REQUEST_CODE = 103500;
    // ソーシャル
    private static boolean _isTwitter = false;
    private static boolean _isBonus = false;
    private static String _socialImage = "";
    private static String _socialText = "";
    private static String _verifier;

    // 課金
    static final String PRODUCT_1 = Common.PRODUCT_ITEM1;
    static final int PRODUCT_TO_COUNT_1 = 1;
    static final String PRODUCT_2 = Common.PRODUCT_ITEM2;
    static final int PRODUCT_TO_COUNT_2 = 5;
    private static final String TAG = "Billing";
    private static final int PRODUCT_COUNT = 2;
    private static final String _base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private BillingClient billingClient = null;
    private ArrayList<String> _produltlist = new ArrayList<String>();

    private static final int PURCHASE_NONE = 0;
    private static final int PURCHASE_OK = 1;
    private static final int PURCHASE_ERROR = 2;
    private static final int PURCHASE_CANCEL = 3;
    private static final int PURCHASE_RESTORE = 4;

    //-----------------------------------------------------------------------------------
    // アクティビティの実行
    //-----------------------------------------------------------------------------------
// 起動時
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // インスタンス保持
        _activity = this;
        // Both statics must be set before initBilling below, because it stores the new client
        // through _activity rather than this.
        _context = this;

        mHandler = new Cocos2dxHandler(this);

        // フレームレイアウトバナーの取得
        if (_framelayout == null) {
            // フレームレイアウトの生成
            final ViewGroup.LayoutParams params_b = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A full-size layer with a transparent background added over the existing content, so
            // the game stays visible beneath it.
            _framelayout = new FrameLayout(this);
            _framelayout.setBackgroundColor(Color.TRANSPARENT);
            addContentView(_framelayout, params_b);
        }

        // Kept in the field declared at the end of the class; onPause and onResume forward to it.
        mAdfurikunBridge = new AdfurikunRewardActivityBridge(this);

        // Builds the billing client but does not connect; a connection is started per purchase in
        // startBillingConnection.
        initBilling();

        _produltlist.add(Insectivore.PRODUCT_1);

        _produltlist.add(Insectivore.PRODUCT_2);
    }

// 再始動時
    @Override
    public void onStart() {
        super.onStart();
    }

// 一時停止時
    @Override
    protected void onPause() {
        // The bridge is paused before the activity itself pauses, and in onResume it resumes only
        // after super.onResume.
        if (mAdfurikunBridge != null) {
            mAdfurikunBridge.onPause();
        }

        super.onPause();
    }

// 再処理
    @Override
    protected void onResume() {
        super.onResume();

        if (mAdfurikunBridge != null) {
            mAdfurikunBridge.onResume();
        }
    }

// 終了時
    @Override
    public void onStop() {
        super.onStop();
    }

// 終了
    @Override
    protected void onDestroy() {
        // Releases the billing service connection before the activity is torn down.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }

// インテントのけしょーく
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent returns the newest one rather than the
        // launch intent.
        setIntent(intent);
    }

//-----------------------------------------------------------------------------------
// ボタン操作
//-----------------------------------------------------------------------------------
// キーの処理(HardWareキー)
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning true on key-down keeps the press from reaching the default dispatch
                // and leaves the response to native code; key-up falls through to super.
                if (action == KeyEvent.ACTION_DOWN) {
                    nativeAppFinished();
                    return true;
                } else if (action == KeyEvent.ACTION_UP) {
                }
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    //-----------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------
// 広告
//-----------------------------------------------------------------------------------
    public static void AdInit() {
    }

    //-----------------------------------------------------------------------------------
// 外部のURLを開く
//-----------------------------------------------------------------------------------
    public static void launchUrl(String url) {
        // Opens the URL in whatever app handles a view intent for it; requires _activity set by
        // onCreate.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        _activity.startActivity(intent);
    }

    //-----------------------------------------------------------------------------------
// 画面密度取得
//-----------------------------------------------------------------------------------
    public static float getDeviceDensity() {
        // DisplayMetricsの生成
        DisplayMetrics disp = new DisplayMetrics();

        // ウィンドウマネージャのインスタンス取得
        Display dis = _activity.getWindowManager().getDefaultDisplay();
        dis.getMetrics(disp);

        // density is the scale factor relative to a 160 dpi screen, for example 2.0 on a 320 dpi
        // display.
        return disp.density;
    }

    //-----------------------------------------------------------------------------------
// バージョン番号を取得する
//-----------------------------------------------------------------------------------
    public static String getVersionNnmber() {
        // Stays empty when the package lookup fails, so a failed lookup returns an empty string.
        String version = "";
        PackageManager packageManager = Cocos2dxActivity.getContext().getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(
                    Cocos2dxActivity.getContext().getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    //-----------------------------------------------------------------------------------
// ソーシャル投稿
//-----------------------------------------------------------------------------------
    public static void twitter(final String text, final boolean isBonus, int mode) {
        // Stored statically so onActivityResult, which runs after the Twitter app returns, can
        // tell whether this post earns a bonus.
        _isBonus = isBonus;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uri.encode percent-escapes the text so spaces and symbols survive inside the query
        // parameter.
        intent.setData(Uri.parse("twitter://post?message=" + Uri.encode(text)));
        // Started for a result with TWITTER_POST_REQUEST_CODE so onActivityResult can recognise
        // the return from this post.
        _activity.startActivityForResult(intent, TWITTER_POST_REQUEST_CODE);
    }

    //---------------------------------------------------------------------------
// Line
//---------------------------------------------------------------------------
    public static void line(String text) {
        String encoded = text;
        try {
            // URLEncoder turns spaces into + and leaves * and - alone, so those two are escaped by
            // hand; for example "a-b c*" becomes "a%2db+c%2a".
            encoded = URLEncoder.encode(text, "UTF-8");
            encoded = encoded.replace("*", "%2a");
            encoded = encoded.replace("-", "%2d");
        } catch (UnsupportedEncodingException e) {
            // UTF-8なら発生し得ない
        }
        try {
            String packageName = "jp.naver.line.android";
            PackageManager pm = _activity.getPackageManager();
            // Looks the messaging app up first; when it is not installed the lookup throws
            // NameNotFoundException and the method returns without opening anything.
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo == null) {
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The encoded text goes directly after the msg/text/ path of the app's URI scheme.
            String uriStr = "line://msg/text/" + encoded;
            intent.setData(Uri.parse(uriStr));
            _activity.startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            // Either failure, a missing app or no activity for the URI, ends the share silently
            // with no callback to native code.
            return;
        } catch (ActivityNotFoundException e) {
            return;
        }
    }
    //-----------------------------------------------------------------------------------
    // ローカル通知のスケジュール
    //-----------------------------------------------------------------------------------

    private static PendingIntent getPendingIntent(String message, int notificationId) {
        Intent notificationIntent = new Intent(_activity.getApplicationContext(), LocalNotificationReceiver.class);
        notificationIntent.putExtra("notification_id", notificationId);
        notificationIntent.putExtra("message", message);
        // Using notificationId as request code makes each id its own PendingIntent; extras do not
        // count for matching, and FLAG_UPDATE_CURRENT overwrites them, so rescheduling an id
        // replaces its message.
        return PendingIntent.getBroadcast(_activity, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void showLocalNotification(String message, int interval, int notificationId) {
        PendingIntent pending = getPendingIntent(message, notificationId);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // interval is in seconds from now; for example 3600 schedules the notification one hour
        // ahead.
        calendar.add(Calendar.SECOND, interval);

        AlarmManager am = (AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time even when the device sleeps, and setting the same
        // PendingIntent again replaces any earlier alarm for that id.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
    }

    public static void cancelLocalNotification(int notificationId) {
        // The message does not matter for cancelling, since a PendingIntent with the same id and
        // receiver matches the scheduled one whatever its extras.
        PendingIntent pending = getPendingIntent(null, notificationId);

        AlarmManager am = (AlarmManager) _activity.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending);
    }

    //-----------------------------------------------------------------------------------
// インスタンス取得
//-----------------------------------------------------------------------------------
// アクティビティ
    public static Insectivore getActivity() {
        return _activity;
    }

// コンテキスト
    public static Context getContext() {
        return _context;
    }

    //-----------------------------------------------------------------------------------
// ネットワークチェック
//-----------------------------------------------------------------------------------
    public static boolean isConnected(Context context) {
        ConnectivityManager connmng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports false when there is no active network at all; otherwise returns whether that
        // network is connected.
        if (connmng.getActiveNetworkInfo() != null) {
            return connmng.getActiveNetworkInfo().isConnected();
        }
        return false;
    }

    //---------------------------------------------------------------------------
// 課金の初期化
//---------------------------------------------------------------------------
    private void initBilling() {
        // Purchase results from launchBillingFlow arrive at this listener rather than at the setup
        // or SKU callbacks.
        PurchasesUpdateHandler purchasesUpdateHandler = new PurchasesUpdateHandler(this);
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(purchasesUpdateHandler);
        // Required by the billing library before build; pending purchases are then delivered, but
        // handlePurchase skips them until they become PURCHASED.
        builder.enablePendingPurchases();
        // Stored through _activity, which onCreate sets to this before calling here.
        _activity.billingClient = builder.build();
    }

    //---------------------------------------------------------------------------
// ソーシャル連携
//---------------------------------------------------------------------------
    static final String CALLBACK = "insectivore";
    static final String TWITTER_CALLBACK = "://twitterCallBack";
    static final String TWITTER_KEY = Common.TWITTER_KEY;
    static final String TWITTER_SECRET = Common.TWITTER_SECRET;

    //---------------------------------------------------------------------------
    // 購入
    //---------------------------------------------------------------------------
    public static void purchase(String product) {
        // Rebuilds the client if none exists, then starts a fresh connection on every purchase
        // call; the product id travels with each listener through the chain.
        if (_activity.billingClient == null) {
            _activity.initBilling();
        }
        _activity.startBillingConnection(product);
    }

    private void startBillingConnection(String product) {
        _activity.billingClient.startConnection(new BillingSetupListener(this, product));
    }

    final void getBillingList(String product) {
        List<String> skuList = new ArrayList<>();
        skuList.add(product);
        SkuDetailsParams.Builder builder_sku = SkuDetailsParams.newBuilder();
        builder_sku.setSkusList(skuList);
        // INAPP queries one-time products, which fit the consume step in handlePurchase.
        builder_sku.setType(BillingClient.SkuType.INAPP);
        // The result goes to SkuDetailsListener, which calls startBillingFlow on success.
        _activity.billingClient.querySkuDetailsAsync(builder_sku.build(), new SkuDetailsListener(this, product));
    }

    final void startBillingFlow(String product, List<SkuDetails> skuDetailsList) {
        BillingFlowParams.Builder builder_billing = BillingFlowParams.newBuilder();
        // Only the first details entry is used; the query asked for a single SKU.
        builder_billing.setSkuDetails(skuDetailsList.get(0));
        BillingFlowParams billingParam = builder_billing.build();
        // Opens the purchase screen; the outcome arrives later at PurchasesUpdateHandler, not from
        // this return value.
        _activity.billingClient.launchBillingFlow(_activity, billingParam).getResponseCode();
    }

    /**
     * Consumes a completed purchase so the item can be bought again; the item count is granted
     * only after the consume succeeds.
     */
    void handlePurchase(Purchase purchase) {
        // 保留中などの購入は完了するまで処理しない
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        // 消費処理

        String productId = purchase.getSkus().get(0);

        ConsumeParams.Builder builder_consume = ConsumeParams.newBuilder();
        builder_consume.setPurchaseToken(purchase.getPurchaseToken());
        ConsumeParams consumeparams = builder_consume.build();
        // productId is the first SKU of the purchase and rides along to ConsumeListener, which
        // leads to its mapping to an item count.
        ConsumeListener consumeListener = new ConsumeListener(this, productId);

        // Runs asynchronously; on success ConsumeListener schedules ProductFinishedRunnable on the
        // GL thread.
        billingClient.consumeAsync(consumeparams, consumeListener);


    }

    /**
     * Native callbacks into the game: back key pressed, items granted with a count of 1 or 5, and
     * bonus post finished.
     */
    static native void nativeAppFinished();

    static native void nativeProductFinished(int count);

    static native void nativeSocialFinished();

    //---------------------------------------------------------------------------
// 外部アクティビティ
//---------------------------------------------------------------------------
// ツイッター
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the Twitter post with a bonus pending notifies native
        // code; clearing _isBonus afterwards means one post rewards once.
        if ((requestCode == TWITTER_POST_REQUEST_CODE)
                && (resultCode == RESULT_OK)) {
            // ツイッターにつぶやいたとき
            if (_isBonus) {
                nativeSocialFinished();
                _isBonus = false;
            }
        }

    }

    /**
     * Reward-movie bridge built in onCreate; null until then, which the pause and resume checks
     * allow for.
     */
    AdfurikunRewardActivityBridge mAdfurikunBridge = null;
};
