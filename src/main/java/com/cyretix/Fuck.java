/*
 * Shows a non-cancelable alert dialog only while a boolean preference flag (default true) is set,
 * clearing the flag first so later calls skip it, and makes links in the HTML-parsed message
 * tappable.
 */
package com.cyretix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

public class Fuck {
    private static String BUTTON_TEXT ="Go Premium.";
    private static String  MESSAGE = "";
    public static void ModInfo(Activity context){
        // The read here and the write below use the same store and key, so once false is stored
        // every later call does nothing.
        if(context.getSharedPreferences("",0).getBoolean("",true)){
            Toast.makeText(context, MESSAGE, Toast.LENGTH_LONG);
            context.getSharedPreferences("",0).edit().putBoolean("",false).apply();
            String message  ="";
            Spanned myMessage = Html.fromHtml(message);
            AlertDialog.Builder ADB = new AlertDialog.Builder(context);
            ADB.setTitle(MESSAGE );
            ADB.setMessage(myMessage);
            ADB.setCancelable(false);
            // With no listener, the positive button only dismisses the dialog.
            ADB.setPositiveButton(BUTTON_TEXT, null);
            ADB.setNeutralButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface anInterface, int i) {
                }
            });
            AlertDialog alert = ADB.create();
            alert.show();
            // The message view exists only after show() has built the dialog layout, so this
            // lookup must follow it.
            final TextView msgText = alert.findViewById(android.R.id.message);
            msgText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
