/*
 * Holds open sockets for each HSM and carries every request over one of them. ZAYK_Init opens
 * SOCKETNUM connections to each address in ZAYKJceGlobal.serverIP. ZAYK_SelectHsm picks HSMs in
 * turn, and ZAYK_SendAndReceive borrows a socket, writes one request, reads one DER reply and
 * hands the socket back. ZAYK_OpenSession uses that path to store an HSM's session handle and time
 * in ZAYKJceGlobal.
 */
package com.rentetia.api.socket;

import com.rentetia.api.debug.ZAYKLog;
import com.rentetia.api.provider.ZAYKJceGlobal;
import com.rentetia.api.socketMessage.SocketPackageDecode;
import com.rentetia.api.socketMessage.SocketPackageEncode;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The connections to the hsms: SOCKETNUM sockets per hsm, each carrying one request at a time.
 */
public class ZAYKSocketService {

    public static int forInit;

    /**
     * One queue of idle sockets per HSM index, null until ZAYK_Init completes.
     */
    private static BlockingQueue<Socket>[] pool;
    /**
     * Turn counter shared by all threads.
     */
    private static final AtomicInteger nextHsm = new AtomicInteger();

    @SuppressWarnings("unchecked")
    public static void ZAYK_Init() throws Exception {
        ZAYKLog.JCE_LOG("===================>> ZAYK_Init() => begain", 0);
        ZAYKJceGlobal.sessionHandle = new ASN1Integer[ZAYKJceGlobal.HSMNUM];
        ZAYKJceGlobal.openSessionTime = new ASN1GeneralizedTime[ZAYKJceGlobal.HSMNUM];
        // Built in a local and assigned to pool only after every socket has connected, so a
        // failing Socket constructor throws out and leaves the earlier pool in place.
        BlockingQueue<Socket>[] sockets = new BlockingQueue[ZAYKJceGlobal.HSMNUM];
        for (int hsmIdx = 0; hsmIdx < ZAYKJceGlobal.HSMNUM; hsmIdx++) {
            // Capacity equals SOCKETNUM, the number of sockets added, so add never overflows it.
            sockets[hsmIdx] = new ArrayBlockingQueue<Socket>(ZAYKJceGlobal.SOCKETNUM);
            for (int i = 0; i < ZAYKJceGlobal.SOCKETNUM; i++) {
                sockets[hsmIdx].add(new Socket(ZAYKJceGlobal.serverIP[hsmIdx], ZAYKJceGlobal.port));
            }
        }
        pool = sockets;
        ZAYKLog.JCE_LOG("===================>> ZAYK_Init() => end", 0);
    }

    /**
     * Opens the session of hsm hsmIndex and keeps its handle and time in ZAYKJceGlobal.
     */
    public static boolean ZAYK_OpenSession(int hsmIndex) {
        try {
            byte[] resq = ZAYK_SendAndReceive(hsmIndex, SocketPackageEncode.HSMRequest(2, SocketPackageEncode.OpenSession(hsmIndex)));
            Map mapData = SocketPackageDecode.encDerToStruct_little(resq);
            if (mapData == null) {
                ZAYKLog.JCE_LOG("------------------->> ZAYK_OpenSession() => Error! Get mapData==null", 1);
                return false;
            }
            // A non-numeric errCode throws and is caught below, giving false.
            int errCode = Integer.parseInt((String) mapData.get("errCode"));
            if (errCode != 0) {
                ZAYKLog.JCE_LOG("------------------->> ZAYK_OpenSession() => Error! Get ErrCode=" + errCode, 1);
                return false;
            }
            ZAYKJceGlobal.sessionHandle[hsmIndex] = (ASN1Integer) mapData.get("intData");
            ZAYKJceGlobal.openSessionTime[hsmIndex] = (ASN1GeneralizedTime) mapData.get("intData1");
            return true;
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("------------------->> ZAYK_OpenSession() => Error! Exp=" + e.getMessage(), 1);
            return false;
        }
    }

    /**
     * @return the index of the next hsm in turn, negative when none is set up
     */
    public static int ZAYK_SelectHsm() {
        BlockingQueue<Socket>[] sockets = pool;
        if (sockets == null || sockets.length == 0) {
            return -1;
        }
        // floorMod keeps the index in range after the counter wraps negative: with 3 HSMs, a
        // counter of -2147483648 gives 1.
        return Math.floorMod(nextHsm.getAndIncrement(), sockets.length);
    }

    /**
     * Sends the request on a free connection of hsm hsmIndex, waiting for one if all are busy.
     * @return the reply: one DER object
     */
    public static byte[] ZAYK_SendAndReceive(int hsmIndex, byte[] request) throws Exception {
        // take blocks until a socket of this HSM is free, so each socket carries one exchange at a
        // time.
        Socket socket = pool[hsmIndex].take();
        try {
            OutputStream out = socket.getOutputStream();
            out.write(request);
            out.flush();
            // The reply's length comes from its DER header. The ASN1InputStream is left open,
            // since closing it would close the socket's stream and with it the socket.
            return new ASN1InputStream(socket.getInputStream()).readObject().getEncoded();
        } finally {
            // Put back in finally so the queue keeps its sockets even when the exchange throws.
            pool[hsmIndex].put(socket);
        }
    }
}
