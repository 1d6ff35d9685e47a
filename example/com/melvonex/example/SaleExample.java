/*
 * A minimal caller under Robolectric: ShopActivity puts an amount into a ThirdPartyDTO and sends
 * it with itself as both the starting activity and the ResultListener. PayApp.answer then replies,
 * and onReceiveResult parses the reply Bundle with receiveResponse and prints it.
 */
package com.melvonex.example;

import android.app.Activity;
import android.os.Bundle;

import com.melvonex.payapp.PayApp;
import com.melvonex.thirdparty.container.ThirdPartyDTO;
import com.melvonex.thirdparty.listener.ResultListener;
import com.melvonex.thirdparty.manager.ThirdPartyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's example: a caller's activity asks for a sale and prints the answer. */
@RunWith(RobolectricTestRunner.class)
public class SaleExample {

    public static class ShopActivity extends Activity implements ResultListener {

        void pay(String amount) {
            ThirdPartyDTO sale = new ThirdPartyDTO();
            sale.setAmount(amount);
            // Passing this works only because ShopActivity implements ResultListener; a plain
            // Activity makes the request throw ClassCastException.
            ThirdPartyManager.getInstance().sendRequestSale(sale, this);
        }

        @Override
        public void onReceiveResult(Bundle resultData) {
            System.out.println("Sale answered: " + ThirdPartyManager.getInstance().receiveResponse(resultData));
        }
    }

    @Test
    public void sale() throws Exception {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // Order matters here: answer replies only to requests the activity has already started, so
        // calling it before pay would answer nothing.
        shop.pay("1250");
        new PayApp().answer(shop); // the stand-in payment app answers
    }
}
