/*
 * Opens a full-screen screen without a title bar, holding one button that sends a short text
 * through ACTION_SEND, limited to a single app package and shown in a chooser. The send intent's
 * data Uri is built from the "number" extra of the launching intent.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class ShareActivity extends Activity {
    private final static String DEBUG_TAG = "ShareActivity";

    Button _shareWhatsappBtn;

    String _targetNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_share);

        Bundle activityBundle = getIntent().getExtras();
        if (activityBundle != null) {
            // With extras present but no "number" key, the number becomes an empty string.
            if (activityBundle.containsKey("number")) {
                _targetNumber = (String) activityBundle.get("number");
            } else {
                _targetNumber = "";
            }

        }
        _shareWhatsappBtn = (Button) findViewById(R.id.share_whatsapp);

        _shareWhatsappBtn.setText("Share Whatsapp");

        _shareWhatsappBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("content://com.android.contacts/data/"
                        + _targetNumber);
                Intent waIntent = new Intent(Intent.ACTION_SEND, uri);
                // setDataAndType replaces the Uri given to the constructor and also sets the MIME
                // type to plain text.
                waIntent.setDataAndType(uri, "text/plain");

                String text = "Testing";

                // Restricts the intent to one package, so only activities from that app can handle
                // it.
                waIntent.setPackage("com.whatsapp");

                waIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(Intent.createChooser(waIntent, "Share with"));

            }
        });

    }

}
