/*
 * Checks ThirdPartyDTO two ways. A Parcel round trip must keep every field, and the Gson form must
 * use field names as keys and drop unset object fields. Gson JSON also serves as the
 * field-by-field comparison of two DTOs.
 */
package com.melvonex.thirdparty;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melvonex.thirdparty.container.ThirdPartyDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyDTOTest {

    private final Gson gson = new Gson();

    @Test
    public void parcelKeepsEveryField() {
        ThirdPartyDTO dto = new ThirdPartyDTO();
        dto.setPrintCustomerReceipt(true);
        dto.setPrintExtraBitmap(true);
        dto.setExtraPrint("extra");
        dto.setReturnTimeout(30);
        dto.setPackageName("com.caller");
        dto.setSessionID("s1");
        dto.setAmount("1250");
        dto.setResponseMessage("APPROVED");
        dto.setResponseCode("00");
        dto.setMaskPan("411111******1111");
        dto.setRrn("000000000001");
        dto.setTrace("000001");
        dto.setDate("20261216");
        dto.setTime("105400");
        dto.setTerminalID("T1");
        dto.setMerchantID("M1");
        dto.setSerial("SN1");
        // The position is rewound to 0 after writing, or createFromParcel would start reading
        // after the written data.
        Parcel parcel = Parcel.obtain();
        dto.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ThirdPartyDTO back = ThirdPartyDTO.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Every field is set, so the JSON holds all 17 and compares them all.
        assertEquals(17, gson.toJsonTree(back).getAsJsonObject().size());
        // Both objects have the same class, so Gson writes their fields in the same order, and
        // equal strings mean equal values.
        assertEquals(gson.toJson(dto), gson.toJson(back));
    }

    @Test
    public void jsonKeysAreFieldNamesAndNullsAreLeftOut() {
        ThirdPartyDTO dto = new ThirdPartyDTO();
        dto.setAmount("990");
        dto.setReturnTimeout(5);
        JsonObject json = gson.toJsonTree(dto).getAsJsonObject();
        assertEquals("990", json.get("amount").getAsString());
        assertEquals(5, json.get("returnTimeout").getAsInt());
        assertFalse(json.get("printExtraBitmap").getAsBoolean());
        assertFalse(json.has("responseCode"));
        // The four keys are amount, returnTimeout, printExtraBitmap and one more field that Gson
        // writes without it being set. Null fields such as responseCode are left out because Gson
        // skips nulls by default.
        assertEquals(4, json.size());
    }
}
