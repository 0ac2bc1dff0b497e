/*
 * Static helpers that open other apps for links from ads. Each one builds an implicit intent from
 * a URI string and starts it with FLAG_ACTIVITY_NEW_TASK, which lets the passed context be a
 * non-Activity. The phone and SMS helpers first normalise the link prefix.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Contains utility methods for opening external applications.
 */
public class ExternalApplications {

    public static void startDefaultBrowser(Context context, String pURL) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri uri = Uri.parse(pURL);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openTelScreen(Context context, String constructedTel) {
        // A callto prefix is rewritten to the tel prefix, then a tel prefix followed by "//" loses
        // the slashes, so both forms parse the same way.
        constructedTel = constructedTel.replace(SpecialLinkType.CALLTO.getPrefix(), SpecialLinkType.TEL.getPrefix());
        constructedTel = constructedTel.replace(SpecialLinkType.TEL.getPrefix() + "//", SpecialLinkType.TEL.getPrefix());
        // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(constructedTel));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openMailScreen(Context context, final String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void openSmsScreen(Context context, String constructedSms) {
        // An sms prefix followed by "//" is collapsed to the bare prefix before parsing.
        constructedSms = constructedSms.replace(SpecialLinkType.SMS.getPrefix() + "//", SpecialLinkType.SMS.getPrefix());
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(constructedSms));
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sendIntent);
    }
}
