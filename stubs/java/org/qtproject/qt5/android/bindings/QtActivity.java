// Stand-in for Qt's Android runtime activity (Qt 5 bindings), which is not served by any registry.
// The real class hosts the app's Qt/C++ user interface; this one is a plain launcher Activity that
// the service notification opens.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
