package com.dorroto.phototrap;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lets the user enter the receiving e-mail account (preferences "receivingEmail") that
 * updatedbWithSmtp and IMAPListener sign in to. updatedbWithSmtp opens it with the "action" extra
 * "recemailauth" after the server refused the login, which shows the failure above the fields.
 */
public class EmailLogin extends AppCompatActivity {

    private EditText address, password, server, port;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);
        final SharedPreferences account = getSharedPreferences("receivingEmail", MODE_PRIVATE);
        if ("recemailauth".equals(getIntent().getStringExtra("action"))) {
            setTitle(R.string.failedlogin);
            findViewById(R.id.emailloginmessage).setVisibility(View.VISIBLE);
        }
        address = findViewById(R.id.emailaddress);
        password = findViewById(R.id.emailpassword);
        server = findViewById(R.id.emailimapserver);
        port = findViewById(R.id.emailimapport);
        address.setText(account.getString("smtpToMail", ""));
        password.setText(account.getString("smtpToPassword", ""));
        server.setText(account.getString("imapServer", ""));
        port.setText(account.getString("imapPort", "993"));
        findViewById(R.id.emailsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is now signed in with this password, so an old access token goes.
                account.edit().putString("smtpToMail", address.getText().toString().trim())
                        .putString("smtpToPassword", password.getText().toString())
                        .putString("imapServer", server.getText().toString().trim())
                        .putString("imapPort", port.getText().toString().trim().isEmpty() ? "993" :
                                port.getText().toString().trim())
                        .remove("gmailtoken")
                        .apply();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
