/*
 * Stand-in for the payment app com.melvonex.payapp (a terminal with card reader, printer and Mifare
 * reader), which can't be had here. Under Robolectric it takes the requests that the library
 * started from an activity and answers each through its ResultReceiver, as the app would: one test
 * card approves every sale, prints are kept in memory, and one Mifare card lives in memory.
 */
package com.melvonex.payapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.android.internal.os.IResultReceiver;
import com.google.gson.Gson;
import com.melvonex.thirdparty.container.ThirdPartyDTO;
import com.melvonex.thirdparty.manager.ThirdPartyManager;

import org.robolectric.shadows.ShadowActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drains the requests Robolectric recorded on the activity, first those started for a result (each
 * also handed back to the activity as RESULT_OK) and then started services, and idles the main
 * looper so the library's listeners run before answer returns. Request codes from the Mifare
 * detect code upward act on the in-memory 64 blocks of 16 bytes and reply with a numeric
 * ResponseCode of 0 or 1. Lower codes are read as a JSON ThirdPartyDTO, filled in and sent back as
 * JSON. A sale counter yields each RRN and trace, and the last sale serves reprint and
 * last-transaction requests, which answer 25 before any sale.
 */
public class PayApp {

    public static final String TERMINAL_ID = "TRM00001";
    public static final String MERCHANT_ID = "MRC000000000001";
    public static final String SERIAL = "PAY-SN-0001";
    public static final String CARD_PAN = "4111111111111111";
    public static final byte[] SECTOR_KEY = {-1, -1, -1, -1, -1, -1};

    /** What the printer printed: a String for text and receipts, a Bitmap for printed images. */
    public final List<Object> printed = new ArrayList<>();
    public final byte[] cardUid = {0x04, 0x5A, 0x21, 0x7C};
    public final byte[][] blocks = new byte[64][16];

    private final Gson gson = new Gson();
    private ThirdPartyDTO lastSale;
    private int sales;

    /** Answers every request the activity has started since the last call; returns their intents. */
    public List<Intent> answer(Activity activity) throws RemoteException {
        List<Intent> answered = new ArrayList<>();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult sale;
        while ((sale = shadow.getNextStartedActivityForResult()) != null) {
            Bundle reply = reply(sale.intent);
            shadow.receiveResult(sale.intent, Activity.RESULT_OK, new Intent().putExtras(reply));
            answered.add(sale.intent);
        }
        Intent service;
        while ((service = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            reply(service);
            answered.add(service);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return answered;
    }

    private Bundle reply(Intent request) throws RemoteException {
        Bundle reply = new Bundle();
        int code = request.getIntExtra("RequestCode", -1);
        if (code >= ThirdPartyManager.CODE_REQUEST_MIFARE_DETECT) {
            reply.putInt("ResponseCode", mifare(code, request, reply) ? 0 : 1);
        } else {
            ThirdPartyDTO dto = gson.fromJson(request.getStringExtra("ThirdPartyRequest"), ThirdPartyDTO.class);
            reply.putString("ThirdPartyResponse", gson.toJson(serve(code, dto)));
        }
        // Sent through the receiver's binder, as from the payment app's own process: under
        // Robolectric, receiver.send on the unparcelled copy doesn't reach the listener.
        ResultReceiver receiver = request.getParcelableExtra("ResultReceiver");
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        IResultReceiver.Stub.asInterface(parcel.readStrongBinder()).send(0, reply);
        parcel.recycle();
        return reply;
    }

    private ThirdPartyDTO serve(int code, ThirdPartyDTO dto) {
        switch (code) {
            case ThirdPartyManager.CODE_REQUEST_TXN:
                sales++;
                Date now = new Date();
                dto.setResponseCode("00");
                dto.setResponseMessage("APPROVED");
                dto.setRrn(String.format("%012d", sales));
                dto.setTrace(String.format("%06d", sales));
                dto.setDate(new SimpleDateFormat("yyyyMMdd").format(now));
                dto.setTime(new SimpleDateFormat("HHmmss").format(now));
                dto.setMaskPan(CARD_PAN.substring(0, 6) + "******" + CARD_PAN.substring(12));
                lastSale = terminal(dto);
                return lastSale;
            case ThirdPartyManager.CODE_REQUEST_PRINT:
                printed.add(dto.isPrintExtraBitmap()
                        ? ThirdPartyManager.getInstance().convert(dto.getExtraPrint()) : dto.getExtraPrint());
                dto.setResponseCode("00");
                return dto;
            case ThirdPartyManager.CODE_REQUEST_RE_PRINT_LAST_TXN:
            case ThirdPartyManager.CODE_REQUEST_GET_LAST_TXN:
                if (lastSale == null) {
                    dto.setResponseCode("25");
                    dto.setResponseMessage("NO TRANSACTION");
                    return dto;
                }
                if (code == ThirdPartyManager.CODE_REQUEST_RE_PRINT_LAST_TXN) {
                    printed.add(lastSale.toString());
                }
                return lastSale;
            case ThirdPartyManager.CODE_REQUEST_GET_APP_STATUS:
                dto.setResponseCode("00");
                dto.setResponseMessage("READY");
                return terminal(dto);
            default:
                dto.setResponseCode("12");
                dto.setResponseMessage("INVALID REQUEST");
                return dto;
        }
    }

    private ThirdPartyDTO terminal(ThirdPartyDTO dto) {
        dto.setTerminalID(TERMINAL_ID);
        dto.setMerchantID(MERCHANT_ID);
        dto.setSerial(SERIAL);
        return dto;
    }

    /** Carries out one Mifare request on the card; false when it is refused. */
    private boolean mifare(int code, Intent request, Bundle reply) {
        int blockNo = request.getIntExtra("BlockNo", -1);
        byte[] value = request.getByteArrayExtra("BlockValue");
        switch (code) {
            case ThirdPartyManager.CODE_REQUEST_MIFARE_DETECT:
                reply.putByteArray("CardUID", cardUid);
                return true;
            case ThirdPartyManager.CODE_REQUEST_MIFARE_AUTH:
                int keyType = request.getIntExtra("KeyType", -1);
                int sector = request.getIntExtra("SectorNo", -1);
                return (keyType == ThirdPartyManager.KEY_TYPE_A || keyType == ThirdPartyManager.KEY_TYPE_B)
                        && sector >= 0 && sector < 16
                        && Arrays.equals(SECTOR_KEY, request.getByteArrayExtra("Password"));
            case ThirdPartyManager.CODE_REQUEST_MIFARE_READ:
                if (!onCard(blockNo)) return false;
                reply.putByteArray("BlockValue", blocks[blockNo].clone());
                return true;
            case ThirdPartyManager.CODE_REQUEST_MIFARE_WRITE:
                if (!onCard(blockNo) || value == null || value.length != 16) return false;
                blocks[blockNo] = value.clone();
                return true;
            case ThirdPartyManager.CODE_REQUEST_MIFARE_OPERATE:
                int upBlockNo = request.getIntExtra("UpBlockNo", -1);
                if (!onCard(blockNo) || !onCard(upBlockNo)) return false;
                byte[] block = blocks[blockNo].clone();
                int type = request.getIntExtra("OprType", -1);
                if (type == ThirdPartyManager.INCREMENT || type == ThirdPartyManager.DECREMENT) {
                    if (value == null || value.length < 4) return false;
                    ByteBuffer held = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
                    int amount = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                    held.putInt(0, held.getInt(0) + (type == ThirdPartyManager.INCREMENT ? amount : -amount));
                } else if (type != ThirdPartyManager.BACKUP) {
                    return false;
                }
                blocks[upBlockNo] = block;
                return true;
            default:
                return false;
        }
    }

    private boolean onCard(int blockNo) {
        return blockNo >= 0 && blockNo < blocks.length;
    }
}
