/*
 * Runs DNS-SD discovery through NsdManager for one service type. It queues the services it finds,
 * resolves them one at a time and reports the results to an onDiscoveryStatusListener. Start hands
 * discoveryTask to a timer thread, and the NsdManager callbacks then move _state to Started, queue
 * services and call tryDispatchResolveRequest. For the camera HTTP type it also runs a UDP
 * broadcast socket with a 10-second send timer, and it probes InternalCameraIp once with a version
 * query that falls back to camList in processFinish. A null listener, set by Clear and Stop, makes
 * the start and resolve callbacks call Stop(false) to finish shutting down.
 */
package com.ixsaza.leicaair.utils;

import android.content.DialogInterface;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;

import com.ixsaza.common.entity.JsonAsyncResponseT;
import com.ixsaza.common.entity.JsonBaseTaskT;
import com.ixsaza.common.util.CommunicationUtils;
import com.ixsaza.common.util.UdpUtils;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.CameraServerInfo;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Serves both as the discovery object handed to callers and as the callback for its own JSON
 * tasks, whose results arrive in processFinish.
 */
public class BonjourDiscovery implements IBonjourDiscovery, JsonAsyncResponseT<CameraServerInfo> {
  /**
   * Discovery lifecycle: discoveryTask sets Starting, onDiscoveryStarted sets Started and Stop
   * sets Stopping. The stopped and failed callbacks return it to Stopped, the only state from
   * which discoveryTask starts again.
   */
  enum BonjourState {
    Stopped,
    Starting,
    Started,
    Stopping
  }

  public static String AirTeachTcpServiceType = "_leicaairteachtcp._tcp";
  public static String CameraHttpServiceType = "_leicahardwarehub._tcp";

  public static int AirTeachTCPServicePort = 8081;
  public static int CameraHttpServicePort = 8085;
  public static int CameraUdpBroadCastServicePort = 8086;

  /**
   * Minimum milliseconds between two discovery starts; discoveryTask skips any call that comes
   * sooner.
   */
  static final int START_GAP_Milli = 3000;
  /**
   * Read from the internalCameraIp system property, with a default; discoveryTask probes this
   * address once per instance on the camera HTTP port.
   */
  static final String InternalCameraIp = System.getProperty("internalCameraIp", "10.0.0.2");

  static final String LOG_TAG = "BonjourDiscovery";

  /**
   * Cleared at the first camera-type start, so the internal camera probe runs only once per
   * instance.
   */
  boolean isFirstTime = true;

  BonjourState _state = BonjourState.Stopped;
  /**
   * Counts resolves in flight. tryDispatchResolveRequest dispatches only at zero or below and
   * increments it, while both resolve callbacks decrement it, so resolves run one at a time.
   */
  int _resolvingServiceCount = 0;
  /**
   * Monitor for _state, _resolvingServiceCount and the listener checks that decide whether to
   * continue or stop.
   */
  Object _bonjourLock = new Object();
  String serviceType;
  /**
   * Set at each start, so a discoveryTask within START_GAP_Milli of the last start is skipped.
   */
  Time _lastStartTime = new Time();
  /**
   * Services found but not yet resolved, taken from the head in order; addFoundService keeps one
   * entry per service name.
   */
  ArrayList<NsdServiceInfo> _foundService = new ArrayList<NsdServiceInfo>();

  /**
   * Set by discoveryTask and nulled by Clear. While it is null, results are dropped and the start
   * and resolve callbacks shut discovery down.
   */
  public onDiscoveryStatusListener statusChangedListener;
  private NsdManager nsdManager;

  private BonjourResolveListener _bonjourResolveListener = new BonjourResolveListener();
  private BonjourDiscoveryListener _bonjourDiscoveryListener = new BonjourDiscoveryListener();

  /**
   * Takes the NsdManager from the DeviceUtils singleton; serviceType is later compared
   * case-insensitively with the known type constants.
   */
  public BonjourDiscovery(String serviceType)
  {
    this.nsdManager = DeviceUtils.getInstance().getNsdManager();

    this.serviceType = serviceType;

  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    // Forces a stop request even while resolves are still in flight.
    Stop(true);
  }

  /**
   * Bound to CameraUdpBroadCastServicePort; the same socket receives broadcasts in the background
   * task and sends them from the timer.
   */
  DatagramSocket _udpReceiver;
  Timer _broadcastingTimer;
  /**
   * Acts only for the camera HTTP type. The socket and the timer are each created only while their
   * field is null, so repeated discoveryTask calls add no extra receivers or timers, and
   * stopBroadcastingReceiver nulls both so the next call recreates them.
   */
  void startBroadcastingReceiver() {
    if (serviceType.equalsIgnoreCase(CameraHttpServiceType.toLowerCase())) {

      try {
        if (_udpReceiver == null) {
          _udpReceiver = new DatagramSocket(CameraUdpBroadCastServicePort);

          AsyncTask<Object, Object, Object> broadcastTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
              // Hands each received packet to DeviceUtils until receiveBroadcastMessage returns
              // null, which ends the task.
              while (true) {
                UdpUtils.UdpDataPacket msg = UdpUtils.receiveBroadcastMessage(_udpReceiver);
                if (msg == null) {
                  break;
                }
                DeviceUtils.getInstance().processNetworkMessage(msg);
              }
              return null;
            }
          };
          broadcastTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      } catch (SocketException e) {
        e.printStackTrace();
      }

      // The first run comes after 10 ms, then one every 10000 ms: a broadcast to the local
      // broadcast address on the broadcast port, then a ping. An IOException skips the rest of
      // that run silently.
      if (_broadcastingTimer == null) {
        _broadcastingTimer = new Timer();
        _broadcastingTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            try {
              // Send broadcast message to Local interface
              UdpUtils.sendBroadcastMessage(_udpReceiver, UdpUtils.getBroadcastAddress(DeviceUtils.getInstance().getContext()),
                      CameraUdpBroadCastServicePort, CommunicationUtils.serialize(10));
              // Send ping to server
              DeviceUtils.getInstance().getAirClassManager().pingManuServer();
            } catch (IOException e) {
            }
          }
        }, 10L, 10000L);
      }
    }
  }

  void stopBroadcastingReceiver() {
    // Cancels the timer before closing the socket it sends on, and nulls both so
    // startBroadcastingReceiver rebuilds them.
    if (_broadcastingTimer != null) {
      _broadcastingTimer.cancel();
      _broadcastingTimer = null;
    }
    if (_udpReceiver != null) {
      _udpReceiver.close();
      _udpReceiver = null;
    }
  }

  void discoveryTask(IBonjourDiscovery.onDiscoveryStatusListener statusChangedListener)
  {
    // Runs on the timer thread that Start creates. The multicast lock, listener and broadcast
    // receiver are refreshed on every call, before the state check, so a repeated Start updates
    // the listener even while discovery runs. A real start needs Stopped and a gap of
    // START_GAP_Milli since the last start: with the last start at 10000 ms, a call at 12500 ms is
    // skipped (2500 < 3000) and one at 13000 ms proceeds.
    synchronized (_bonjourLock)
    {
      DeviceUtils.getInstance().acquireMulticastLock();

      this.statusChangedListener = statusChangedListener;

      startBroadcastingReceiver();

      if (_state != BonjourState.Stopped)
      {
        return;
      }

      Time _currentTime = new Time();
      _currentTime.setToNow();
      _currentTime.setToNow();
      if (_currentTime.toMillis(false) - _lastStartTime.toMillis(false) < START_GAP_Milli)
      {
        Log.i(LOG_TAG, "Discovery just started, skip");
        return ;
      }

      _lastStartTime.setToNow();

      // Stays Starting until onDiscoveryStarted or onStartDiscoveryFailed, so overlapping calls
      // return early above.
      _state = BonjourState.Starting;

      if (serviceType.equalsIgnoreCase(CameraHttpServiceType.toLowerCase())) {
        if (isFirstTime) {

          isFirstTime = false;
          String port = "" + CameraHttpServicePort;
          String ip = InternalCameraIp + ":" + port;
          // The host is ip:port. The query goes through QueryCameraVersionInfo, which skips an IP
          // that is already pending.
          QueryCameraVersionInfo(new CameraServerInfo(ip, InternalCameraIp, port, "/", false));
        }
      }

      // Drops services queued by an earlier run, so only ones found by this discovery get
      // resolved.
      _foundService.clear();

      nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, this._bonjourDiscoveryListener);
    }
  }
  @Override
  public void Start(final onDiscoveryStatusListener mStatusChangedListener)
  {
    // Clears the pending IP list so earlier probes can repeat, then runs discoveryTask on a new
    // timer thread after 10 ms rather than on the caller's thread.
    synchronized (_pendingCameraList) {
      _pendingCameraList.clear();
    }

    new Timer("camera discovery").schedule(new TimerTask() {
      @Override
      public void run() {
        discoveryTask(mStatusChangedListener);
      }
    }, 10);
  }

  @Override
  public void Stop(boolean forceStop) {
    // Always clears the listener and the broadcast receiver, even when it returns early.
    // NsdManager is asked to stop only from Started, and without forceStop only when no resolve is
    // in flight. A deferred stop completes later because the resolve callbacks see the null
    // listener and call Stop(false). Example: in Started with one resolve pending, Stop(false)
    // returns; onServiceResolved then drops the count to 0 and calls Stop(false), which now stops.
    synchronized (_bonjourLock) {
      Clear();
      stopBroadcastingReceiver();

      if ((_state != BonjourState.Started) ||
              (!forceStop && (_resolvingServiceCount > 0)))
      {
        return ;
      }

      try {
        // Stopping keeps discoveryTask from starting again until onDiscoveryStopped or
        // onStopDiscoveryFailed sets Stopped.
        _state = BonjourState.Stopping;
        Log.i(LOG_TAG, "Discovery stopping...: " + serviceType);
        nsdManager.stopServiceDiscovery(_bonjourDiscoveryListener);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void Clear() {
    // Nulling the listener is the shutdown signal that the NsdManager callbacks check.
    statusChangedListener = null;
  }

  void removeFoundService(String serviceName)
  {
    // Removes only the first entry with that name and returns at once, since continuing the
    // for-each after a remove could throw ConcurrentModificationException.
    for(NsdServiceInfo mInfo : _foundService)
    {
      if( mInfo.getServiceName().equals(serviceName) )
      {
        _foundService.remove(mInfo);
        return ;
      }
    }
  }

  void removeFoundService(NsdServiceInfo mServiceInfo)
  {
    removeFoundService(mServiceInfo.getServiceName());
  }

  void addFoundService( NsdServiceInfo mServiceInfo )
  {
    // Replaces any entry with the same service name, so a service found again moves to the end of
    // the queue.
    removeFoundService(mServiceInfo);
    _foundService.add(mServiceInfo);
  }

  /**
   * Adds the service at the given address without resolving it
   */
  public void addServiceByAddress(InetAddress camera, JSONObject serverInfo) {
    // Reports at once with the flag true, skipping NsdManager. The port follows the service type,
    // and another type, or no listener, reports nothing. serverInfo must hold a version object;
    // otherwise the JSONException is caught and printed.
    if (camera == null) return;
    try {
      String remoteIp = camera.getHostAddress();
      String remoteHostname = camera.getHostName();
      if (statusChangedListener != null) {
        int port = 0;
        if (serviceType.equalsIgnoreCase(CameraHttpServiceType.toLowerCase())) {
          port = BonjourDiscovery.CameraHttpServicePort;
        }
        else if (serviceType.equalsIgnoreCase(AirTeachTcpServiceType.toLowerCase())) {
          port = BonjourDiscovery.AirTeachTCPServicePort;
        }

        if (port != 0) {
          CameraServerInfo remoteInfo = new CameraServerInfo(remoteHostname, remoteIp, "" + port, "/");

          remoteInfo.handleJsonResolver(serverInfo.getJSONObject("version").toString());

          Log.i(LOG_TAG, "Add service without resolving(" + serviceType + ")(" + remoteInfo.getName() + "):" + remoteIp);
          statusChangedListener.onCameraResolved(serviceType, remoteInfo, true);
         }
      }

    }catch(Exception e){
      e.printStackTrace();
    }

  }

  void tryDispatchResolveRequest()
  {
    // Chooses under the lock but calls resolveService outside it. Example: in Started with count 0
    // and queue [A, B], A is removed and the count becomes 1; B waits until A's resolve callback
    // calls this method again.
    NsdServiceInfo mPending = null;

    synchronized (_bonjourLock)
    {
      if (_state == BonjourState.Started)
      {
        if (_resolvingServiceCount > 0)
        {
          Log.i(LOG_TAG, "Try resolving...(" + _resolvingServiceCount + ","+ _foundService.size() + ")");
        }
        if (_resolvingServiceCount <= 0 && _foundService.size() > 0)
        {
          mPending = _foundService.get(0);
          _foundService.remove(0);
          _resolvingServiceCount++;
        }
      }
    }

    if ( mPending == null )
    {
      return ;
    }

    Log.i(LOG_TAG, "Resolving...(" + serviceType + ")(" + mPending + ")");
    nsdManager.resolveService(mPending, _bonjourResolveListener);
 }

  /**
   * Each callback first decrements the counter. After that, a cleared listener leads to
   * Stop(false) and a present one to the next dispatch.
   */
  private class BonjourResolveListener implements NsdManager.ResolveListener
  {
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
      // A failed service is not queued again; the next queued one is tried.
      synchronized (_bonjourLock)
      {
        _resolvingServiceCount--;
      }

      Log.e(LOG_TAG, "onResolveFailed(" + serviceType + ")(" + serviceInfo + "), " +
              errorCode );
      if (statusChangedListener == null)
      {
        Stop(false);
      }
      else
      {
        tryDispatchResolveRequest();
      }
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
      // The counter drops even when the result is ignored. Once _state has left Started, the
      // method returns before reporting, stopping or dispatching.
      synchronized (_bonjourLock)
      {
        _resolvingServiceCount--;
        Log.i(LOG_TAG, "onServiceResolved(" + serviceType + ")(" + serviceInfo + "):" + _resolvingServiceCount);

        if (_state != BonjourState.Started)
        {
          return ;
        }
      }
      Log.d(LOG_TAG, "name == " + serviceInfo.getServiceName());
      Log.d(LOG_TAG, "type == " + serviceInfo.getServiceType());
      Log.d(LOG_TAG, "host == " + serviceInfo.getHost());
      Log.d(LOG_TAG, "port == " + serviceInfo.getPort());

      if (null != serviceInfo) {
        InetAddress host = serviceInfo.getHost();
        // Only resolved services with a host are reported, by host address and port, through
        // onServiceDiscovered.
        if( null != host ) {
          String serverIp = host.getHostAddress();
          onServiceDiscovered(serviceType, serviceInfo.getServiceName(), serverIp, serviceInfo.getPort());
        }
      }

      if (statusChangedListener == null)
      {
        Stop(false);
      }
      else
      {
        tryDispatchResolveRequest();
      }
    }
  }

  private class BonjourDiscoveryListener implements NsdManager.DiscoveryListener
  {

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
      Log.e(LOG_TAG, "Start discovery failed (" + serviceType + ") Error Code: " + errorCode );
      // Back to Stopped, so a later discoveryTask can retry after START_GAP_Milli.
      synchronized (_bonjourLock)
      {
        _state = BonjourState.Stopped;
      }
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {

      Log.e(LOG_TAG, "Stop discovery failed (" + serviceType + ") Error Code: " + errorCode );

      synchronized (_bonjourLock)
      {
        _state = BonjourState.Stopped;
      }
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
      synchronized (_bonjourLock)
      {
        _state = BonjourState.Started;
      }
      Log.i(LOG_TAG, "Service discovery started (" + serviceType + ")");
      // A listener cleared while Starting made Stop a no-op at that time, so the stop is completed
      // here.
      if (statusChangedListener == null)
      {
        Stop(false);
      }
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
      Log.i(LOG_TAG, "Discovery stopped (" + serviceType + ")");
      synchronized (_bonjourLock)
      {
        _state = BonjourState.Stopped;
      }
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {

      // Ignored unless Started. Otherwise the service is queued and a resolve is attempted, which
      // waits if one is already in flight.
      synchronized (_bonjourLock)
      {
        if (_state != BonjourState.Started)
        {
          return ;
        }

        Log.i(LOG_TAG, "onServiceFound(" + serviceType + ")(" + serviceInfo + ")");
        Log.d(LOG_TAG, "name == " + serviceInfo.getServiceName());
        Log.d(LOG_TAG, "type == " + serviceInfo.getServiceType());
      }


      addFoundService(serviceInfo);
      tryDispatchResolveRequest();
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
      // Drops the service from the resolve queue and reports the loss. Nothing happens unless
      // Started, and listener exceptions are caught and printed.
      if (null != serviceInfo) {
        String _serviceName = serviceInfo.getServiceName();

        Log.e(LOG_TAG, "service lost (" + serviceType + ")(" + serviceInfo + ")");

        synchronized (_bonjourLock) {
          if (_state != BonjourState.Started) {
            return;
          }

          removeFoundService(_serviceName);
        }
        try {

          if (null != statusChangedListener) {
            statusChangedListener.onDiscoveryLost(serviceType, _serviceName);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  public void onCameraListUpdated(ICameraServer s) {
    // Forwards only while a listener is set, checking and calling it under the lock.
    synchronized (_bonjourLock)
    {
      if (statusChangedListener == null)
      {
        return ;
      }

      statusChangedListener.onCameraListUpdated(s);
    }
  }
  /**
   * IPs with a query in flight, used as their own monitor. An IP stays here until processFinish
   * handles a non-empty version result or any camList result.
   */
  ArrayList<String> _pendingCameraList = new ArrayList<String>();
  public void QueryCameraVersionInfo(CameraServerInfo info)
  {
    // Skips an IP that is already pending; otherwise runs a version task on the pool, whose result
    // comes back to processFinish.
    synchronized (_pendingCameraList)
    {
      if (_pendingCameraList.contains(info.getIP()))
      {
        return ;
      }

      _pendingCameraList.add(info.getIP());
    }

    JsonBaseTaskT<CameraServerInfo> mTask =
            new JsonBaseTaskT<CameraServerInfo>("version",
                    info.getAPIFullPath(), info);
    mTask.executeOnPool(this);
  }

  protected String getString(int resId)
  {
    // Reads app resources through DeviceUtils, since this class holds no Context.
    return DeviceUtils.getInstance().getResources().getString(resId);
  }

  /**
   * A version result without data triggers a camList query. A listener cleared meanwhile drops
   * the result and leaves the IP in _pendingCameraList.
   */
  @Override
  public void processFinish(String taskName, String resultRaw, final CameraServerInfo returnObject)
  {
    synchronized (_bonjourLock)
    {
      if (statusChangedListener == null)
      {
        return ;
      }
    }

    // An empty or null version body retries the same address with camList, and the IP stays
    // pending until that result arrives.
    if ( taskName.equalsIgnoreCase("version") )
    {
      if( ( resultRaw != null ) && (!resultRaw.isEmpty()) )
      {
        returnObject.handleJsonResolver(resultRaw);
        synchronized (_pendingCameraList) {
          _pendingCameraList.remove(returnObject.getIP());
        }
        statusChangedListener.onCameraResolved(serviceType, returnObject, false);
      }
      else
      {
        JsonBaseTaskT<CameraServerInfo> mTask =
                new JsonBaseTaskT<CameraServerInfo>("camList",
                        returnObject.getAPIFullPath(), returnObject);
        mTask.executeOnPool(this);
      }
    }
    else if (taskName.equalsIgnoreCase("camList") )
    {
      if ( (resultRaw != null) && (!resultRaw.isEmpty()) )
      {
        // Any non-empty camList body counts as found; default share info is set instead of parsing
        // the body.
        returnObject.setDMShareDefaultInfo();
        statusChangedListener.onCameraResolved(serviceType, returnObject, false);
      }
      else
      {
        // For a custom camera, OK still reports it, while a listener is set, with version -1 and the flag set to true.
        if (returnObject.getIsCustom())
        {
          CustomAlertDialog alert = new CustomAlertDialog(DeviceUtils.getInstance().getContext(),
                          getString(R.string.ResolveFailed),
                          getString(R.string.CouldNotFindCameraServerAtIp));

          alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                          getString(R.string.Cancel),
                          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Cancel only dismisses; nothing is reported.
              dialog.cancel();
            }
          });

          alert.setButton(DialogInterface.BUTTON_POSITIVE,
                          getString(R.string.OK),
                          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              returnObject.setVersion(-1);
              // Reads the field once, so the null check and the call see the same listener even if
              // Clear nulls it in between.
              onDiscoveryStatusListener listener = statusChangedListener;
              if (listener != null) {
                listener.onCameraResolved(serviceType, returnObject,true);
              }
            }
          });

          alert.show();

        }

        // Runs whether or not a dialog was shown, so the address can be queried again.
        synchronized (_pendingCameraList) {
          _pendingCameraList.remove(returnObject.getIP());
        }
      }
    }
  }
  @Override
  public void onServiceDiscovered(String productName, String productId, String productIp, int productPort)
  {
    // Forwards a resolved service when a listener is set; the resolve callback passes the service
    // type, service name, host address and port.
    if (statusChangedListener != null)
    {
      statusChangedListener.onDiscoveryResolved(productName, productId, productIp, productPort);
    }
  }
}
