/*
 * Sends requests to another app's services, or to its activity for a sale, and routes the replies
 * back to the calling activity. Each request method creates a fresh receiver bound to a Handler on
 * the calling thread and sets the activity as its listener. It passes the receiver as a plain
 * ResultReceiver inside an Intent, along with a request code and either a Gson-serialized
 * ThirdPartyDTO or MIFARE parameters. Replies come back to the listener as a Bundle, which
 * receiveResponse turns back into a ThirdPartyDTO. The two convert helpers map bitmaps to and from
 * Base64 text.
 */
package com.melvonex.thirdparty.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.melvonex.thirdparty.container.ThirdPartyDTO;
import com.melvonex.thirdparty.listener.ResultListener;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;

/**
 * Every request goes as an explicit intent to the package com.melvonex.payapp. Each carries a
 * ResultReceiver, and replies reach the calling activity through ResultListener.
 */
public class ThirdPartyManager {

    /**
     * volatile makes sure that a thread which sees a non-null value in the unlocked first check
     * also sees a fully constructed object.
     */
    private static volatile ThirdPartyManager instance;
    private static final Object lock = new Object();

    /**
     * Each request carries its code in the "RequestCode" extra. CODE_REQUEST_TXN doubles as the
     * request code for startActivityForResult in sendRequestSale.
     */
    public static final int CODE_REQUEST_PRINT = 123;
    public static final int CODE_REQUEST_GET_LAST_TXN = 124;
    public static final int CODE_REQUEST_RE_PRINT_LAST_TXN = 125;
    public static final int CODE_REQUEST_GET_APP_STATUS = 126;
    public static final int CODE_REQUEST_TXN = 127;

    /**
     * The five MIFARE codes all go to the same service action, which tells the operations apart by
     * this code.
     */
    public static final int CODE_REQUEST_MIFARE_DETECT = 128;
    public static final int CODE_REQUEST_MIFARE_AUTH = 129;
    public static final int CODE_REQUEST_MIFARE_READ = 130;
    public static final int CODE_REQUEST_MIFARE_WRITE = 131;
    public static final int CODE_REQUEST_MIFARE_OPERATE = 132;

    /**
     * mifareAuth sends these values as the "KeyType" extra without checking them, so any int gets
     * through.
     */
    public static final int KEY_TYPE_A = 0x00;
    public static final int KEY_TYPE_B = 0x01;

    /**
     * mifareOperate sends these as "OprType" without checking them.
     */
    public static final int INCREMENT = 0;
    public static final int DECREMENT = 1;
    public static final int BACKUP = 2;


    /**
     * Reads the field once without the lock and again inside it, so at most one instance is
     * created even when several threads call this at the same time.
     */
    public static synchronized ThirdPartyManager getInstance() {
        ThirdPartyManager result = instance;
        if (result == null) {
            synchronized (lock) {
                result = instance;
                if (result == null) {
                    instance = result = new ThirdPartyManager();
                }
            }
        }
        return result;
    }

    private ThirdPartyManager() {

    }

    /**
     * Forwards each reply to the listener. The Handler passed in decides which thread runs
     * onReceiveResult.
     */
    private class AVAResultReceiver extends ResultReceiver {

        ResultListener mListener = null;

        public AVAResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Set the listener.
         */
        public void setListener(ResultListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            //do a check to avoid NullPointerException
            if (mListener != null) {
                mListener.onReceiveResult(resultData);
            }
        }
    }

    //Serializes Receiver and deserializes again.
    private ResultReceiver receiverForSending(ResultReceiver actualReceiver) {
        Parcel parcel = Parcel.obtain();
        actualReceiver.writeToParcel(parcel, 0);
        // Rewinds the Parcel so that createFromParcel reads from the start of what was just
        // written.
        parcel.setDataPosition(0);
        ResultReceiver receiverForSending = ResultReceiver.CREATOR.createFromParcel(parcel);
        // Recycling is done only after reading, because the rebuilt receiver keeps no reference to
        // the Parcel.
        parcel.recycle();
        return receiverForSending;
    }


    /**
     * The activity must implement ResultListener, or the cast throws ClassCastException before
     * anything is sent. new Handler() needs a Looper on the calling thread, for example the main
     * thread, and the reply is delivered on that thread.
     */
    public void sendRequestPrint(@NonNull ThirdPartyDTO requestTHP, @NonNull Activity activity) {
        AVAResultReceiver mReceiver = new AVAResultReceiver(new Handler());
        mReceiver.setListener((ResultListener) activity);

        Intent receiptIntent = new Intent("com.melvonex.PrintService");
        // setPackage limits delivery of this intent to that single package.
        receiptIntent.setPackage("com.melvonex.payapp");


        // The whole DTO goes as JSON under "ThirdPartyRequest", including fields the caller never
        // set, which appear as defaults or are left out if null.
        Gson gson = new Gson();
        String request = gson.toJson(requestTHP);
        receiptIntent.putExtra("ThirdPartyRequest", request);

        receiptIntent.putExtra("RequestCode", CODE_REQUEST_PRINT);
        // Passes the rebuilt proxy rather than mReceiver itself. Replies still reach mReceiver and
        // then the listener.
        receiptIntent.putExtra("ResultReceiver", receiverForSending(mReceiver));
        activity.startService(receiptIntent);
    }

    /**
     * Follows the same steps as sendRequestPrint, but uses a different action and
     * CODE_REQUEST_GET_LAST_TXN.
     */
    public void sendRequestGetLastTxn(@NonNull ThirdPartyDTO requestTHP, @NonNull Activity activity) {
        AVAResultReceiver mReceiver = new AVAResultReceiver(new Handler());
        mReceiver.setListener((ResultListener) activity);

        Intent receiptIntent = new Intent("com.melvonex.LastTxnService");
        receiptIntent.setPackage("com.melvonex.payapp");


        Gson gson = new Gson();
        String request = gson.toJson(requestTHP);
        receiptIntent.putExtra("ThirdPartyRequest", request);

        receiptIntent.putExtra("RequestCode", CODE_REQUEST_GET_LAST_TXN);
        receiptIntent.putExtra("ResultReceiver", receiverForSending(mReceiver));
        activity.startService(receiptIntent);
    }

    /**
     * Follows the same steps as sendRequestPrint, with the reprint action and
     * CODE_REQUEST_RE_PRINT_LAST_TXN.
     */
    public void sendRequestRePrintLastTxn(@NonNull ThirdPartyDTO requestTHP, @NonNull Activity activity) {
        AVAResultReceiver mReceiver = new AVAResultReceiver(new Handler());
        mReceiver.setListener((ResultListener) activity);

        Intent receiptIntent = new Intent("com.melvonex.PrintLastTxnService");
        receiptIntent.setPackage("com.melvonex.payapp");


        Gson gson = new Gson();
        String request = gson.toJson(requestTHP);
        receiptIntent.putExtra("ThirdPartyRequest", request);

        receiptIntent.putExtra("RequestCode", CODE_REQUEST_RE_PRINT_LAST_TXN);
        receiptIntent.putExtra("ResultReceiver", receiverForSending(mReceiver));
        activity.startService(receiptIntent);
    }

    /**
     * Follows the same steps as sendRequestPrint, with the status action and
     * CODE_REQUEST_GET_APP_STATUS.
     */
    public void sendRequestGetAppStatus(@NonNull ThirdPartyDTO requestTHP, @NonNull Activity activity) {
        AVAResultReceiver mReceiver = new AVAResultReceiver(new Handler());
        mReceiver.setListener((ResultListener) activity);

        Intent receiptIntent = new Intent("com.melvonex.AppStatusService");
        receiptIntent.setPackage("com.melvonex.payapp");


        Gson gson = new Gson();
        String request = gson.toJson(requestTHP);
        receiptIntent.putExtra("ThirdPartyRequest", request);

        receiptIntent.putExtra("RequestCode", CODE_REQUEST_GET_APP_STATUS);
        receiptIntent.putExtra("ResultReceiver", receiverForSending(mReceiver));
        activity.startService(receiptIntent);
    }

    /**
     * Starts an activity instead of a service. The outcome can therefore reach the caller both
     * through the ResultListener and through onActivityResult with request code 127.
     */
    public void sendRequestSale(@NonNull ThirdPartyDTO requestTHP, @NonNull Activity activity) {
        Intent paymentIntent = new Intent("com.melvonex.thp");
        paymentIntent.setPackage("com.melvonex.payapp");

        AVAResultReceiver mReceiver = new AVAResultReceiver(new Handler());
        mReceiver.setListener((ResultListener) activity);

        Gson gson = new Gson();
        String request = gson.toJson(requestTHP);
        paymentIntent.putExtra("ThirdPartyRequest", request);


        paymentIntent.putExtra("RequestCode", CODE_REQUEST_TXN);
        paymentIntent.putExtra("ResultReceiver", receiverForSending(mReceiver));
        activity.startActivityForResult(paymentIntent, CODE_REQUEST_TXN);
    }

    /**
     * Expects JSON under "ThirdPartyResponse". A missing key gives a null String, for which Gson
     * returns null. A null Bundle throws NullPointerException, and malformed JSON makes Gson
     * throw.
     */
    public ThirdPartyDTO receiveResponse(Bundle data) {
        String response = data.getString("ThirdPartyResponse");
        Gson gson = new Gson();
        return gson.fromJson(response, ThirdPartyDTO.class);
    }

    /**
     * Drops everything up to and including the first comma, so "data:image/png;base64,QUJD"
     * decodes only "QUJD". With no comma, indexOf gives -1, +1 makes it 0, and the whole string is
     * decoded. Invalid Base64 throws IllegalArgumentException. Bytes that are not an image make
     * BitmapFactory return null.
     */
    public Bitmap convert(String base64Str) throws IllegalArgumentException {
        byte[] decodedBytes = Base64.decode(base64Str.substring(base64Str.indexOf(",") + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT wraps the output
     * with line breaks, and no prefix such as a data URI is added.
     */
    public String convert(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }


    /**
     * A timeout of 0 returns without sending anything, so the listener is never called. Negative
     * values are sent unchanged.
     */
    public void mifareDetect(@NonNull Activity activity, int timeout) {
        if (timeout == 0)
            return;
        AVAResultReceiver mReceiver = new AVAResultReceiver(new Handler());
        mReceiver.setListener((ResultListener) activity);

        // Every MIFARE method uses this same action, and the service tells them apart by
        // "RequestCode".
        Intent receiptIntent = new Intent("com.melvonex.MifareService");
        receiptIntent.setPackage("com.melvonex.payapp");

        receiptIntent.putExtra("RequestCode", CODE_REQUEST_MIFARE_DETECT);
        receiptIntent.putExtra("RequestTime", timeout);
        receiptIntent.putExtra("ResultReceiver", receiverForSending(mReceiver));
        activity.startService(receiptIntent);
    }

    /**
     * None of the values are checked here. The password array is put in the Intent as given, even
     * if it is null.
     */
    public void mifareAuth(@NonNull Activity activity, int keyType, int sectorNo, byte[] sectorPassword) {

        AVAResultReceiver mReceiver = new AVAResultReceiver(new Handler());
        mReceiver.setListener((ResultListener) activity);

        Intent receiptIntent = new Intent("com.melvonex.MifareService");
        receiptIntent.setPackage("com.melvonex.payapp");

        receiptIntent.putExtra("RequestCode", CODE_REQUEST_MIFARE_AUTH);
        receiptIntent.putExtra("KeyType", keyType);
        receiptIntent.putExtra("SectorNo", sectorNo);
        receiptIntent.putExtra("Password", sectorPassword);

        receiptIntent.putExtra("ResultReceiver", receiverForSending(mReceiver));

        activity.startService(receiptIntent);
    }

    /**
     * Sends the operation type, the block, its value and upBlockNo as separate extras, without
     * checking them against INCREMENT, DECREMENT or BACKUP.
     */
    public void mifareOperate(@NonNull Activity activity, int operateType, int blockNo, byte[] blockValue, int upBlockNo) {

        AVAResultReceiver mReceiver = new AVAResultReceiver(new Handler());
        mReceiver.setListener((ResultListener) activity);

        Intent receiptIntent = new Intent("com.melvonex.MifareService");
        receiptIntent.setPackage("com.melvonex.payapp");

        receiptIntent.putExtra("RequestCode", CODE_REQUEST_MIFARE_OPERATE);
        receiptIntent.putExtra("OprType", operateType);
        receiptIntent.putExtra("BlockNo", blockNo);
        receiptIntent.putExtra("BlockValue", blockValue);
        receiptIntent.putExtra("UpBlockNo", upBlockNo);

        receiptIntent.putExtra("ResultReceiver", receiverForSending(mReceiver));

        activity.startService(receiptIntent);
    }

    /**
     * Sends only the block number. The data read comes back in the Bundle given to the listener.
     */
    public void mifareReadBlock(@NonNull Activity activity, int blockNo) {
        AVAResultReceiver mReceiver = new AVAResultReceiver(new Handler());
        mReceiver.setListener((ResultListener) activity);

        Intent receiptIntent = new Intent("com.melvonex.MifareService");
        receiptIntent.setPackage("com.melvonex.payapp");

        receiptIntent.putExtra("RequestCode", CODE_REQUEST_MIFARE_READ);
        receiptIntent.putExtra("BlockNo", blockNo);
        receiptIntent.putExtra("ResultReceiver", receiverForSending(mReceiver));

        activity.startService(receiptIntent);
    }

    /**
     * The block value is sent as given, with no check on its length.
     */
    public void mifareWriteBlock(@NonNull Activity activity, int blockNo, byte[] blockValue) {
        AVAResultReceiver mReceiver = new AVAResultReceiver(new Handler());
        mReceiver.setListener((ResultListener) activity);

        Intent receiptIntent = new Intent("com.melvonex.MifareService");
        receiptIntent.setPackage("com.melvonex.payapp");

        receiptIntent.putExtra("RequestCode", CODE_REQUEST_MIFARE_WRITE);
        receiptIntent.putExtra("BlockNo", blockNo);
        receiptIntent.putExtra("BlockValue", blockValue);
        receiptIntent.putExtra("ResultReceiver", receiverForSending(mReceiver));

        activity.startService(receiptIntent);
    }


}
