/*
 * Holds the content resolver and TCP session used by sync handlers. The resolver is static, so
 * constructing any subclass replaces it for every instance. setSession keeps the current session
 * when it is the same one and still open; otherwise it closes the current session and adopts the
 * given one.
 */
package com.galvador.syncdroid.apps;

import android.content.ContentResolver;

import com.galvador.syncdroid.StorageUtil;
import com.galvador.syncdroid.TcpServer.TcpSession;

public class SyncBase {
    protected static ContentResolver resolver;
    protected TcpSession session = null;

    public SyncBase(ContentResolver resolver, TcpSession session) {
        SyncBase.resolver = resolver;
        this.session = session;
        StorageUtil.appendLog(this.toString() + " init setTcpSessThread " + session);
    }

    public void setSession(TcpSession session) {
        if (this.session == null) {
            this.session = session;
        } else if (!(this.session.isSocketOpen() && this.session == session)) {
            StorageUtil.appendLog(this.toString() + " resetTcpSessThread " + this.session + " to " + session);
            this.session.close();
            this.session = session;
        }
    }

}
