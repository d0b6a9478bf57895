/*
 * Holds a parsed direct request and builds the text read to the driver. That text is a fixed
 * service label, then the passenger's name, then a payment label chosen by comparing the stored
 * code with the DirectInvitation.PaymentType codes.
 */
package com.solvovo.tappsista.utils;

import android.content.Context;

import appinventor.ai_juansalcedo4.Tappsista.R;

/**
 * A passenger's direct request to this driver, from "75&&id&&name&&payment_method": the booking
 * key, the passenger's name and the payment code (DirectInvitation.PaymentType). TAG is the booking
 * type stored for a booking taken this way.
 */
public class SpeechAnnouncement {

    public static final String TAG = "direct_request";

    private String key;
    private String passengerName;
    private int paymentType;

    public SpeechAnnouncement(String key, String passengerName, int paymentType) {
        this.key = key;
        this.passengerName = passengerName;
        this.paymentType = paymentType;
    }

    public String getKey() {
        return key;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public int getPaymentType() {
        return paymentType;
    }

    /**
     * The service label and the passenger's name, then the payment label for a voucher, wallet or
     * card payment, as the dialog shows them. Cash is not announced.
     */
    public String getSpeechText(Context context) {
        // The parts are joined with ". " so that each one reads as its own sentence.
        String text = context.getString(R.string.solvovo_connect) + ". " + passengerName;
        // Voucher (3), Davidplata (4) and mobile wallet (5) share one label, and credit (1) and
        // debit (2) share the other. Cash (0) or any unknown code matches neither, so the text
        // ends at the name.
        if (paymentType == DirectInvitation.PaymentType.VOUCHER.getCode() || paymentType == DirectInvitation.PaymentType.MOBILE_WALLET.getCode() || paymentType == DirectInvitation.PaymentType.DAVIDPLATA.getCode()) {
            text += ". " + context.getString(R.string.vale_text);
        } else if (paymentType == DirectInvitation.PaymentType.CREDIT_CARD.getCode() || paymentType == DirectInvitation.PaymentType.DEBIT_CARD.getCode()) {
            text += ". " + context.getString(R.string.electronic_text);
        }
        return text;
    }
}
