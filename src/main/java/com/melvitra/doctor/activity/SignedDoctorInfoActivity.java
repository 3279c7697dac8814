/*
 * Only calls the base onCreate and sets no layout of its own.
 */
package com.melvitra.doctor.activity;

import android.os.Bundle;

public class SignedDoctorInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
