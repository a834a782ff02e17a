package pw.dotto.netmanager.core.diag;

import android.net.LocalSocketAddress;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the device's local socket: a Robolectric shadow of android.net.LocalSocketImpl,
 * which creates no socket under Robolectric. It hands the members that LocalSocket calls on a
 * client's path on to a junixsocket socket in the Linux abstract namespace.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {

    private AFUNIXSocket socket;

    @Implementation
    protected void create(int sockType) throws IOException {
        socket = AFUNIXSocket.newInstance();
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        socket.connect(AFUNIXSocketAddress.inAbstractNamespace(address.getName()), timeout);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Implementation
    protected void close() throws IOException {
        socket.close();
    }
}
