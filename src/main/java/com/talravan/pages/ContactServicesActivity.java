/*
 * Shows the number from the contact_phone string resource, and the back control finishes the
 * screen.
 */
package com.talravan.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.widgets.CustomizeTitleView;

/**
 * Shows the customer-service phone number and opens the dialler with it.
 */
public class ContactServicesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_services);

        CustomizeTitleView customTitle = findViewById(R.id.custom_title);
        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills in the dialler for the user to confirm, so this screen
                // needs no call permission.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.contact_phone)));
                startActivity(intent);
            }
        });
    }
}
