// Stand-in for Facebook's Android SDK (app events): keeps and logs the purchases it is told of.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger
{
    private final Context m_context;
    private final List<String> m_purchases = new ArrayList<String>();

    private AppEventsLogger(Context context)
    {
        m_context = context;
    }

    public static AppEventsLogger newLogger(Context context)
    {
        Log.d("AppEventsLogger", "newLogger: " + context);
        return new AppEventsLogger(context);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency)
    {
        String purchase = purchaseAmount + " " + currency.getCurrencyCode();
        m_purchases.add(purchase);
        Log.d("AppEventsLogger", "logPurchase: " + purchase);
    }
}
