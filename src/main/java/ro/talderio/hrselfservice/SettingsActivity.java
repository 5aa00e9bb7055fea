package ro.talderio.hrselfservice;

import android.os.Bundle;

import b.b.k.j;
import b.k.d.r;
import b.k.d.z;
import b.p.f;

public class SettingsActivity extends j {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        r fm = f();
        z ft = new b.k.d.a_2(fm);
        ft.a(R.id.settings, new SettingsFragment());
        ft.a();
        b.b.k.a_2 actionBar = i();
        // i() can return null, in which case c(true) is skipped rather than called on a missing
        // object.
        if (actionBar != null) {
            actionBar.c(true);
        }
    }

    public static class SettingsFragment extends f {
    }

}
