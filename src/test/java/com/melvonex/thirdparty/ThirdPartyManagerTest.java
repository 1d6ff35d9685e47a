/*
 * Drives the ThirdPartyManager singleton against PayApp under Robolectric. Each test has Caller
 * send a request, then PayApp.answer takes every activity and service Caller started, replies
 * through the ResultReceiver carried in the intent and idles the main looper. The reply Bundle
 * therefore reaches Caller.onReceiveResult before answer returns, so a request must be answered
 * before lastResponse reads it. JUnit builds a new instance per test, so each test gets a fresh
 * Caller, and a PayApp with no last sale and a blank card.
 */
package com.melvonex.thirdparty;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvonex.payapp.PayApp;
import com.melvonex.thirdparty.container.ThirdPartyDTO;
import com.melvonex.thirdparty.listener.ResultListener;
import com.melvonex.thirdparty.manager.ThirdPartyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyManagerTest {

    /**
     * Collects every reply Bundle in arrival order. A sale also arrives as an activity result,
     * which is kept only for CODE_REQUEST_TXN with RESULT_OK.
     */
    public static class Caller extends Activity implements ResultListener {
        final List<Bundle> results = new ArrayList<>();
        Intent saleResult;

        @Override
        public void onReceiveResult(Bundle resultData) {
            results.add(resultData);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == ThirdPartyManager.CODE_REQUEST_TXN && resultCode == RESULT_OK) saleResult = data;
        }
    }

    private final ThirdPartyManager manager = ThirdPartyManager.getInstance();
    private final PayApp payApp = new PayApp();
    /**
     * setup() runs the activity through its create, start and resume steps before any request is
     * sent.
     */
    private final Caller caller = Robolectric.buildActivity(Caller.class).setup().get();

    /** Answers the one request the caller sent, checks where it went and returns it. */
    private Intent answerOne(String action, int requestCode) throws Exception {
        List<Intent> sent = payApp.answer(caller);
        // Exactly one intent per call shows the manager started one request, whether as an
        // activity or as a service.
        assertEquals(1, sent.size());
        Intent intent = sent.get(0);
        assertEquals(action, intent.getAction());
        assertEquals("com.melvonex.payapp", intent.getPackage());
        // The -1 default makes a missing RequestCode extra fail the check instead of matching.
        assertEquals(requestCode, intent.getIntExtra("RequestCode", -1));
        assertTrue(intent.getParcelableExtra("ResultReceiver") instanceof ResultReceiver);
        return intent;
    }

    private ThirdPartyDTO lastResponse() {
        // Takes the newest reply, and throws IndexOutOfBoundsException when nothing has been
        // answered yet.
        return manager.receiveResponse(caller.results.get(caller.results.size() - 1));
    }

    private ThirdPartyDTO sale(String amount) throws Exception {
        ThirdPartyDTO request = new ThirdPartyDTO();
        request.setAmount(amount);
        manager.sendRequestSale(request, caller);
        // peek leaves the started activity in the queue, so PayApp.answer inside answerOne still
        // finds and answers it; taking it here would leave the sale unanswered.
        ShadowActivity.IntentForResult started = shadowOf(caller).peekNextStartedActivityForResult();
        assertEquals(ThirdPartyManager.CODE_REQUEST_TXN, started.requestCode);
        Intent intent = answerOne("com.melvonex.thp", ThirdPartyManager.CODE_REQUEST_TXN);
        // The request goes out as Gson JSON under ThirdPartyRequest, so parsing it back must give
        // the same amount.
        assertEquals(amount, new Gson().fromJson(intent.getStringExtra("ThirdPartyRequest"), ThirdPartyDTO.class).getAmount());
        return lastResponse();
    }

    private static Bundle bundleOf(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void saleIsApprovedThroughReceiverAndActivityResult() throws Exception {
        ThirdPartyDTO approved = sale("1250");
        assertEquals("1250", approved.getAmount());
        assertEquals("00", approved.getResponseCode());
        assertEquals("411111******1111", approved.getMaskPan());
        assertEquals(PayApp.TERMINAL_ID, approved.getTerminalID());
        // PayApp sends one reply Bundle both ways, so the rrn from the listener must match the rrn
        // parsed from the activity result extras.
        assertEquals(approved.getRrn(), manager.receiveResponse(caller.saleResult.getExtras()).getRrn());
    }

    @Test
    public void printSendsBitmapThatThePrinterDecodes() throws Exception {
        // One red pixel on a 3 by 2 image makes a blank or wrongly sized decode fail sameAs.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 1, Color.RED);
        ThirdPartyDTO request = new ThirdPartyDTO();
        request.setPrintExtraBitmap(true);
        request.setExtraPrint(manager.convert(bitmap));
        manager.sendRequestPrint(request, caller);
        answerOne("com.melvonex.PrintService", ThirdPartyManager.CODE_REQUEST_PRINT);
        assertEquals("00", lastResponse().getResponseCode());
        // printed holds a Bitmap here rather than a String because printExtraBitmap is set; sameAs
        // compares size and pixels.
        assertTrue(((Bitmap) payApp.printed.get(0)).sameAs(bitmap));
    }

    @Test
    public void lastTxnIsRefusedBeforeASaleAndGivesTheSaleAfter() throws Exception {
        manager.sendRequestGetLastTxn(new ThirdPartyDTO(), caller);
        answerOne("com.melvonex.LastTxnService", ThirdPartyManager.CODE_REQUEST_GET_LAST_TXN);
        // This test's PayApp has seen no sale yet, so it refuses, and the code differs from the 00
        // it gives with APPROVED.
        assertNotEquals("00", lastResponse().getResponseCode());
        String rrn = sale("300").getRrn();
        manager.sendRequestGetLastTxn(new ThirdPartyDTO(), caller);
        answerOne("com.melvonex.LastTxnService", ThirdPartyManager.CODE_REQUEST_GET_LAST_TXN);
        // After sale("300"), the last transaction is that sale, matched by its rrn and its amount.
        assertEquals(rrn, lastResponse().getRrn());
        assertEquals("300", lastResponse().getAmount());
    }

    @Test
    public void reprintPrintsTheLastSaleAgain() throws Exception {
        String rrn = sale("410").getRrn();
        manager.sendRequestRePrintLastTxn(new ThirdPartyDTO(), caller);
        answerOne("com.melvonex.PrintLastTxnService", ThirdPartyManager.CODE_REQUEST_RE_PRINT_LAST_TXN);
        assertEquals(rrn, lastResponse().getRrn());
        // The reprint is expected to be the sale's text form, which must include its rrn.
        assertTrue(((String) payApp.printed.get(0)).contains(rrn));
    }

    @Test
    public void appStatusGivesTheTerminal() throws Exception {
        manager.sendRequestGetAppStatus(new ThirdPartyDTO(), caller);
        answerOne("com.melvonex.AppStatusService", ThirdPartyManager.CODE_REQUEST_GET_APP_STATUS);
        assertEquals("00", lastResponse().getResponseCode());
        assertEquals(PayApp.SERIAL, lastResponse().getSerial());
    }

    @Test
    public void mifareDetectGivesTheUidAndTimeoutZeroSendsNothing() throws Exception {
        manager.mifareDetect(caller, 0);
        // A timeout of 0 must start nothing, so answer finds no request; results holding a single
        // entry below confirms that no reply came either.
        assertTrue(payApp.answer(caller).isEmpty());
        manager.mifareDetect(caller, 5000);
        Intent intent = answerOne("com.melvonex.MifareService", ThirdPartyManager.CODE_REQUEST_MIFARE_DETECT);
        assertEquals(5000, intent.getIntExtra("RequestTime", 0));
        assertEquals(1, caller.results.size());
        assertArrayEquals(payApp.cardUid, caller.results.get(0).getByteArray("CardUID"));
    }

    @Test
    public void mifareAuthTakesOnlyTheSectorKey() throws Exception {
        // Sector 3 with key B and PayApp.SECTOR_KEY is accepted, giving ResponseCode 0.
        manager.mifareAuth(caller, ThirdPartyManager.KEY_TYPE_B, 3, PayApp.SECTOR_KEY);
        Intent intent = answerOne("com.melvonex.MifareService", ThirdPartyManager.CODE_REQUEST_MIFARE_AUTH);
        assertEquals(ThirdPartyManager.KEY_TYPE_B, intent.getIntExtra("KeyType", -1));
        assertEquals(3, intent.getIntExtra("SectorNo", -1));
        assertArrayEquals(PayApp.SECTOR_KEY, intent.getByteArrayExtra("Password"));
        assertEquals(0, caller.results.get(0).getInt("ResponseCode", -1));
        manager.mifareAuth(caller, ThirdPartyManager.KEY_TYPE_A, 3, new byte[6]);
        payApp.answer(caller);
        // The default 0 makes a reply without ResponseCode fail this check; with a key other than
        // PayApp.SECTOR_KEY the code must be nonzero.
        assertNotEquals(0, caller.results.get(1).getInt("ResponseCode", 0));
    }

    @Test
    public void mifareWriteThenReadGivesTheBytes() throws Exception {
        // Exactly 16 bytes, the only block length PayApp accepts for a write.
        byte[] bytes = "0123456789abcdef".getBytes();
        manager.mifareWriteBlock(caller, 8, bytes);
        Intent write = answerOne("com.melvonex.MifareService", ThirdPartyManager.CODE_REQUEST_MIFARE_WRITE);
        assertArrayEquals(bytes, write.getByteArrayExtra("BlockValue"));
        manager.mifareReadBlock(caller, 8);
        Intent read = answerOne("com.melvonex.MifareService", ThirdPartyManager.CODE_REQUEST_MIFARE_READ);
        assertEquals(8, read.getIntExtra("BlockNo", -1));
        // Reply 1 is the read, since reply 0 came from the write.
        assertEquals(0, caller.results.get(1).getInt("ResponseCode", -1));
        assertArrayEquals(bytes, caller.results.get(1).getByteArray("BlockValue"));
    }

    @Test
    public void mifareOperateStoresTheChangedValueInTheUpBlock() throws Exception {
        // Block 4 holds 100 as a little-endian int in its first four bytes. DECREMENT by 25 must
        // leave 100 - 25 = 75 in block 5, the UpBlockNo.
        ByteBuffer.wrap(payApp.blocks[4]).order(ByteOrder.LITTLE_ENDIAN).putInt(100);
        byte[] amount = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(25).array();
        manager.mifareOperate(caller, ThirdPartyManager.DECREMENT, 4, amount, 5);
        Intent intent = answerOne("com.melvonex.MifareService", ThirdPartyManager.CODE_REQUEST_MIFARE_OPERATE);
        assertEquals(ThirdPartyManager.DECREMENT, intent.getIntExtra("OprType", -1));
        assertEquals(4, intent.getIntExtra("BlockNo", -1));
        assertEquals(5, intent.getIntExtra("UpBlockNo", -1));
        assertEquals(0, caller.results.get(0).getInt("ResponseCode", -1));
        assertEquals(75, ByteBuffer.wrap(payApp.blocks[5]).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    @Test
    public void activityThatIsNoListenerIsRefused() {
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        // Both a transaction request and a Mifare request cast the activity to ResultListener, so
        // a plain Activity fails with ClassCastException.
        assertThrows(ClassCastException.class, () -> manager.sendRequestSale(new ThirdPartyDTO(), plain));
        assertThrows(ClassCastException.class, () -> manager.mifareReadBlock(plain, 1));
    }

    @Test
    public void receiveResponseParsesTheAnswer() {
        assertEquals("77", manager.receiveResponse(bundleOf("ThirdPartyResponse", "{\"amount\":\"77\"}")).getAmount());
        // A Bundle without ThirdPartyResponse gives null rather than an exception, while malformed
        // JSON throws JsonSyntaxException.
        assertNull(manager.receiveResponse(new Bundle()));
        assertThrows(JsonSyntaxException.class, () -> manager.receiveResponse(bundleOf("ThirdPartyResponse", "{amount")));
    }

    @Test
    public void bitmapSurvivesBase64WithOrWithoutPrefix() {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(2, 1, Color.BLUE);
        String base64 = manager.convert(bitmap);
        // convert(String) must accept the Base64 with or without a data URI prefix, and must
        // reject text that is not Base64 with IllegalArgumentException.
        assertTrue(manager.convert(base64).sameAs(bitmap));
        assertTrue(manager.convert("data:image/png;base64," + base64).sameAs(bitmap));
        assertThrows(IllegalArgumentException.class, () -> manager.convert("not*base64!"));
    }
}
