// Stand-in for appcompat-v7's AppCompatActivity: the app only uses it as the base class / a type
// (no AppCompat-only member is called), so it is support-v4 r7's FragmentActivity under this name.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
