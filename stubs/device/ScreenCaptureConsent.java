package device;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the device's screen-capture consent screen, which Robolectric does not have: the
 * answer of a user who accepts. Its Intent holds the projection token that the system hands back;
 * the projection behind it grants every check (boolean methods true, int methods their first
 * argument or 0) and records nothing itself.
 */
public class ScreenCaptureConsent {

    public static Intent accept() {
        Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getReturnType() == boolean.class) {
                        return true;
                    }
                    if (method.getReturnType() == int.class) {
                        return args != null && args.length > 0 && args[0] instanceof Integer ? args[0] : 0;
                    }
                    return null;
                });
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) projection;
            }
        };
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }
}
