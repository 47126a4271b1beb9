// Stand-in for Facebook's Android SDK (app events): logs the purchases it is told of.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger
{
    public static AppEventsLogger newLogger(Context context)
    {
        Log.d("AppEventsLogger", "newLogger: " + context);
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency)
    {
        // Logs only; Facebook's SDK also sends the event.
        Log.d("AppEventsLogger", "logPurchase: " + purchaseAmount + " " + currency.getCurrencyCode());
    }
}
