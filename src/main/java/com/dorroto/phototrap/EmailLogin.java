package com.dorroto.phototrap;

import android.accounts.Account;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

/**
 * Lets the user enter the receiving e-mail account (preferences "receivingEmail") that
 * updatedbWithSmtp and IMAPListener sign in to. updatedbWithSmtp opens it with the "action" extra
 * "recemailauth" after the server refused the login, which shows the failure above the fields.
 * A Google account signs in instead with a mail access token, stored as "gmailtoken".
 */
public class EmailLogin extends AppCompatActivity {

    private static final int RC_EMAIL_SIGN_IN = 1;
    private static final int RC_MAIL_CONSENT = 2;
    private EditText address, password, server, port;
    private UpdateFlow flow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);
        flow = new UpdateFlow(getApplicationContext());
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
        findViewById(R.id.emailgoogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flow.createEmailSignInClient();
                startActivityForResult(flow.getEmailSignInIntent(), RC_EMAIL_SIGN_IN);
            }
        });
        findViewById(R.id.emailsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is now signed in with this password, so an old access token and the
                // Google sign-in go.
                account.edit().putString("smtpToMail", address.getText().toString().trim())
                        .putString("smtpToPassword", password.getText().toString())
                        .putString("imapServer", server.getText().toString().trim())
                        .putString("imapPort", port.getText().toString().trim().isEmpty() ? "993" :
                                port.getText().toString().trim())
                        .remove("gmailtoken")
                        .apply();
                flow.signOutEmail();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * The signed-in Google account's address becomes the login. After the user allows mail
     * access, the token is fetched again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_EMAIL_SIGN_IN) {
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(this, account -> {
                address.setText(account.getEmail());
                getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("smtpToMail", account.getEmail()).apply();
                fetchMailToken(account.getAccount());
            });
        } else if (requestCode == RC_MAIL_CONSENT && resultCode == RESULT_OK) {
            fetchMailToken(GoogleSignIn.getLastSignedInAccount(this).getAccount());
        }
    }

    /** Off the main thread; the first request asks the user to allow mail access. */
    private void fetchMailToken(Account account) {
        new Thread(() -> {
            try {
                String token = GoogleAuthUtil.getToken(this, account, "oauth2:https://mail.google.com/");
                getSharedPreferences("receivingEmail", MODE_PRIVATE).edit().putString("gmailtoken", token).apply();
                setResult(RESULT_OK);
                finish();
            } catch (UserRecoverableAuthException e) {
                startActivityForResult(e.getIntent(), RC_MAIL_CONSENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
