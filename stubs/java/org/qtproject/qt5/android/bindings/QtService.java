// Stand-in for Qt's Android runtime service (Qt 5 bindings), which is not served by any registry.
// The real class loads the app's C++ part; this one is a plain Service base for S1LocationService.
package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QtService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
