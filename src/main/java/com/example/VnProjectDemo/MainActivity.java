/*
 * Starts a login from the launching intent's url, fqdn, group and query extras and shows its
 * outcome in a TextView used as the whole content view: the extras fill a PostData that goes to a
 * Login, whose listener writes either the returned address and key or a failure message.
 */
package com.example.VnProjectDemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView text = new TextView(this);
        setContentView(text);
        Intent intent = getIntent();
        PostData postData = new PostData();
        postData.url = intent.getStringExtra("url");
        postData.fqdn = intent.getStringExtra("fqdn");
        postData.group = intent.getStringExtra("group");
        postData.query = intent.getStringExtra("query");
        Login login = new Login();
        login.setListner(new Login.Listner() {
            @Override
            public void onSuccess(PostAns postAnswer) {
                // A null answer is the only failure case the listener handles; a non-null answer
                // is shown as is, even if its fields are null.
                if (postAnswer == null) {
                    text.setText("Login failed");
                } else {
                    text.setText("ad_address: " + postAnswer.ad_address + "\nkey: " + postAnswer.key);
                }
            }
        });
        login.execute(postData);
    }
}
