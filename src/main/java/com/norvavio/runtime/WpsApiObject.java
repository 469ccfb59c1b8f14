/*
 * Acts as a client-side proxy for a remote object, identified by a node path and an interface id,
 * and sends all its calls through an IKRpcClient. invokeMethod forwards a call as it is, and
 * queryInterface asks the remote side for another interface by sending QueryInterface with the id
 * as a string. createInstance maps a class id to an application kind, gets that application's
 * object from a new KRpcClientImpl, and sets the requested interface id on it.
 */
package com.norvavio.runtime;

import com.norvavio.runtime.utils.WpsArgs;

import com4j.Com4jObject;
import com4j.GUID;
import com4j.Variant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WpsApiObject implements IKRpcObject {

    private IKRpcClient m_client;
    private String m_nodeName;
    private GUID m_uuid;
    private boolean rpcobject = true;
    private Object data;
    private long ptr = 0;
    private static final Logger logger = LoggerFactory.getLogger(WpsApiObject.class);

    @Override
    public void setRpcClient(IKRpcClient client) {
        m_client = client;

    }

    @Override
    public IKRpcClient rpcClient() {
        return m_client;
    }

    @Override
    public void setRpcNodeName(String name) {
        this.m_nodeName = name;

    }

    @Override
    public String getRpcNodeName() {
        return this.m_nodeName;
    }

    @Override
    public GUID getIID() {
        return this.m_uuid;
    }

    @Override
    public void setIID(GUID iid) {
        m_uuid = iid;

    }

    @Override
    public Variant invokeMethod(String methodName, Variant[] params) {
        return m_client.invokeMethod(this, methodName, params);
    }

    @Override
    public Com4jObject queryInterface(GUID iid) {
        Variant[] params = new Variant[1];
        params[0] = new Variant();
        params[0].setType(Variant.Type.VT_BSTR);
        params[0].set(iid.toString());
        Variant rst = null;
        try {
            rst = this.m_client.invokeMethod(this, "QueryInterface", params);
        } catch (Exception e) {
            logger.error("queryInterface throws a exception", e);
            throw e;
        }
        // Any reply type other than dispatch is rejected; a dispatch reply's value is returned as
        // the Com4jObject it holds.
        if (rst.getType() != Variant.Type.VT_DISPATCH) {
            throw new RuntimeException("queryInterface return non DISPATCH result! ");
        }

        return (Com4jObject) rst.get();
    }

    public static IKRpcObject createInstance(String clsid, int clsctx, long iid1, long iid2) {

        GUID guid = new GUID(clsid);
        // The class id arrives as a string, while the interface id is built from two longs.
        GUID iid = new GUID(iid1, iid2);
        GUID guid_wps = new GUID("{000209FF-0000-0000-C000-000000000046}");
        GUID guid_wpp = new GUID("{91493441-5A91-11CF-8700-00AA0060263B}");
        GUID guid_et = new GUID("{00024500-0000-0000-C000-000000000046}");

        // Each call creates its own KRpcClientImpl, passing 0.
        final KRpcClientImpl client = new KRpcClientImpl(0);

        WpsArgs.App app = null;

        // Only these three class ids are recognised, and any other returns null instead of
        // throwing.
        if (guid.equals(guid_wps)) {
            app = WpsArgs.App.WPS;
        } else if (guid.equals(guid_wpp)) {
            app = WpsArgs.App.WPP;
        } else if (guid.equals(guid_et)) {
            app = WpsArgs.App.ET;
        } else {
            return null;
        }
        IKRpcObject obj = client.getApplication(app);
        obj.setIID(iid);

        return obj;
    }

}
