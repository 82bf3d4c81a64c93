/*
 * Adapts a CameraServerInfo record to the camera server API for network cameras. It reads the
 * name, address, ports and paths from that record and builds stream URLs from them. Subclasses
 * supply the rest of the camera behaviour.
 */
package com.ixsaza.leicaair.live.cameraserver;

import com.ixsaza.common.util.StringUtils;
import com.ixsaza.leicaair.live.CameraServerInfo;

public abstract class IPCamera extends CameraServerBase {
    protected final CameraServerInfo _serverInfo;

    public IPCamera(CameraServerInfo info, boolean loaded) {
        super(loaded);
        _serverInfo = info;
    }

    public String getStreamProtocol()
    {
        return _serverInfo.getStreamProtocol();
    }
    public int getStreamPort()
    {
        // The port is stored as a string, so a non-numeric value throws NumberFormatException
        // here.
        return Integer.parseInt(_serverInfo.getStreamPort());
    }
    public String getBaseUrl()
    {
        return _serverInfo.getBaseURL();
    }

    public String getAPIFullPath()
    {
        return _serverInfo.getAPIFullPath();
    }

    public String getStreamFullPath()
    {
        String proxy_path = _serverInfo.getProxyStreamPath();
        if (StringUtils.isEmpty(proxy_path)) {
            String stream_base = getStreamBase();
            return stream_base + _serverInfo.getStreamPath();
        }
        return proxy_path;
    }

    public void setProxyStreamPath(String proxyStreamPath)
    {
        _serverInfo.setProxyStreamPath(proxyStreamPath);
    }

    public String getStreamBase(){
        return getStreamProtocol() + "://" + getHostAddress() + ":" + getStreamPort();
    }

    public int getVersion()
    {
        return _serverInfo.getVersion();
    }

    /**
     * The comparison ignores case, so "RTSP" and "rtsp" both count.
     */
    public boolean isRTSP(){
        return getStreamProtocol().compareToIgnoreCase("rtsp") == 0;
    }

    @Override
    public String getServerName() {
        return _serverInfo.getName();
    }

    @Override
    public String getHostAddress() {
        return _serverInfo.getIP();
    }

    @Override
    public String getPortAPI() {
        return _serverInfo.getPortAPI();
    }
}
