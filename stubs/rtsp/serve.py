#!/usr/bin/python3
"""Stand-in for a network camera's RTSP server: serves the camera's MJPEG-over-HTTP stream again as
RTSP (RTP/JPEG) through GStreamer's served RTSP server (gst-rtsp-server), listening on a loopback address only.

Usage: serve.py MJPEG_URL [--host 127.0.0.1] [--port 8554] [--path /live]
The stream is then at rtsp://HOST:PORT/PATH; each JPEG of the source goes out coded again as RTP/JPEG."""
import argparse
import sys

import gi
gi.require_version('Gst', '1.0')
gi.require_version('GstRtspServer', '1.0')
from gi.repository import GLib, Gst, GstRtspServer

args = argparse.ArgumentParser()
args.add_argument('source', help='MJPEG stream over HTTP (multipart/x-mixed-replace), e.g. http://127.0.0.1:8085/live')
args.add_argument('--host', default='127.0.0.1', help='a 127.x.x.x address')
args.add_argument('--port', default='8554')
args.add_argument('--path', default='/live')
a = args.parse_args()
if not a.source.startswith('http://127.') or not a.host.startswith('127.') or not a.path.startswith('/'):
    sys.exit('the source and the host must be on 127.0.0.0/8 and the path must start with /')

Gst.init(None)
server = GstRtspServer.RTSPServer(address=a.host, service=a.port)
factory = GstRtspServer.RTSPMediaFactory()
# RTP/JPEG carries only 4:2:0 or 4:2:2 JPEGs up to 2040x2040, so each frame is decoded and coded again.
factory.set_launch('( souphttpsrc location=%s is-live=true do-timestamp=true ! multipartdemux ! jpegdec '
                   '! videoconvert ! videoscale ! video/x-raw,format=I420,width=[16,2040],height=[16,2040] '
                   '! jpegenc ! rtpjpegpay name=pay0 pt=26 )' % a.source)
factory.set_shared(True)
server.get_mount_points().add_factory(a.path, factory)
if server.attach(None) == 0:
    sys.exit('cannot listen on %s:%s' % (a.host, a.port))
print('rtsp://%s:%s%s <- %s' % (a.host, a.port, a.path, a.source), flush=True)
GLib.MainLoop().run()
