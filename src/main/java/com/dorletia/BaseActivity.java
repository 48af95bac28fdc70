/*
 * A static quit flag shared by every screen on this base: once quitApp sets it, each such screen
 * finishes when it next resumes.
 */
package com.dorletia;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    protected static boolean quitApp = false;

    public void quitApp(){
        quitApp = true;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(quitApp)
            finish();
    }
}
