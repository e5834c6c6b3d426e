#!/usr/bin/env python3
"""Stand-in for the Argus ground-station (GS) device, for runs and tests on this machine.

It is not the GS firmware. It imitates what the app talks to, on 127.0.0.1 only:
  * HTTP control API (GET /api/status, POST /api/tx_video|rx_local|pair|time|rf_link|tx_power),
    the OTA web page (GET /, POST /upload);
  * UART1 bridge (TCP): an MSP flight controller sending DisplayPort OSD frames and answering
    MSP_FC_VARIANT;
  * UART2 bridge (TCP): a MAVLink v2 autopilot streaming HUD messages at ~10 Hz;
  * video: Debian's ffmpeg sending an H.264 test pattern as RTP to --video-host:--video-port.
Python 3 standard library only.  A UART port of 0 disables that bridge.

  python3 stubs/gs_standin.py [--http-port 8080] [--uart1-port 14550] [--uart2-port 14560]
                              [--video-port 5600] [--video-host 127.0.0.1] [--no-video]
                              [--fc-variant BTFL]
"""
import argparse, ctypes, json, math, select, signal, socketserver, struct, subprocess, sys
import threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = "127.0.0.1"
STOP = threading.Event()
T0 = time.monotonic()

# ---------------------------------------------------------------- HTTP control API

class GsState:
    def __init__(self, a):
        self.lock = threading.Lock()
        self.pair_until = 0.0
        self.utc_ms = None
        self.tx_power_mbm, self.tx_power_target = 2000, ""
        self.rx_config = dict(channel=165, bandwidth="10MHz", rec_mode="off", mcs_index=1, fec_k=8,
                              fec_n=12, stbc=1, ldpc=1, gs_video_port=a.video_port,
                              gs_video_port2=a.video_port + 4, uart1_tcp_port=a.uart1_port,
                              uart2_tcp_port=a.uart2_port, gs_video_dst="auto")
        self.tx_config = dict(video_source="sc200ai", video_codec="h264", video_width=640,
                              video_height=360, video_fps=30, video_bitrate_kbps=4000, video_gop=30,
                              video_slice_bytes=0, osd_mode="auto", osd_link=1, ipc_rtsp_url="",
                              alink_enable=1, alink_min_kbps=2000, alink_max_kbps=12000,
                              rec_mode="off", rec_bitrate_kbps=12000)

    def status(self):
        t = time.monotonic() - T0
        with self.lock:
            left = max(0, math.ceil(self.pair_until - time.monotonic()))
            temps = dict(tx_soc_temp=round(61 + 3 * math.sin(t / 30), 1), tx_rf_temp=round(55 + 2 * math.sin(t / 40), 1),
                         rx_soc_temp=round(48 + math.sin(t / 50), 1), rx_rf_temp=round(44 + math.sin(t / 60), 1))
            s = dict(role="rx", rx_fw_version="standin-1.0.0", tx_fw_version="standin-1.0.0",
                     tx_online=True, thermal_throttled=False, pairing=left > 0, pairing_sec_left=left,
                     pending_rollback_sec=0, tx_kbps=int(3900 + 200 * math.sin(t)), tx_fps=30,
                     tx_power_actual_mbm=self.tx_power_mbm, tx_power_target=self.tx_power_target,
                     temps=temps, **temps,
                     rf_stats=dict(ant0_rssi=int(-52 + 4 * math.sin(t / 3)), ant1_rssi=int(-57 + 4 * math.cos(t / 4)),
                                   ant0_snr=int(28 + 3 * math.sin(t / 5)), ant1_snr=int(24 + 3 * math.cos(t / 5)),
                                   ant0_valid=True, ant1_valid=True, snr_margin_db=int(12 + 2 * math.sin(t / 7)),
                                   rx_kbps=int(3850 + 200 * math.sin(t)), fec_rec=int(t * 3), pkt_lost=int(t / 20)),
                     rx_config=dict(self.rx_config), tx_config=dict(self.tx_config))
            if self.utc_ms is not None:
                s["utc_ms"] = self.utc_ms
            return s


class BadRequest(Exception):
    pass


def _int(v):
    return isinstance(v, int) and not isinstance(v, bool)

def _str(v):
    return isinstance(v, str)

# Known fields and their type checks; values outside these keys are ignored.
TX_VIDEO_FIELDS = dict(video_source=_str, video_codec=_str, video_width=_int, video_height=_int,
                       video_fps=_int, video_bitrate_kbps=_int, video_gop=_int, video_slice_bytes=_int,
                       osd_mode=_str, osd_link=_int, ipc_rtsp_url=_str,
                       alink_enable=lambda v: isinstance(v, (int, bool)),  # the app may send a boolean
                       alink_min_kbps=_int, alink_max_kbps=_int, rec_mode=_str, rec_bitrate_kbps=_int)
RF_LINK_FIELDS = dict(channel=_int, bandwidth=_str, mcs_index=_int, fec_k=_int, fec_n=_int, stbc=_int, ldpc=_int)
ENUMS = dict(rec_mode=("off", "clean", "osd"), osd_mode=("off", "auto"),
             bandwidth=("5MHz", "10MHz", "20MHz", "40MHz"))
# Value ranges the radio accepts; a value outside is bad input.
RANGES = dict(channel=(1, 196), mcs_index=(0, 7), fec_k=(1, 32), fec_n=(1, 32), stbc=(0, 1), ldpc=(0, 1),
              tx_power_mbm=(0, 3000))


def pick(body, fields):
    """Type-checks the known keys of body and returns them; raises BadRequest on the first bad one."""
    out = {}
    for k, check in fields.items():
        if k in body:
            v = body[k]
            if not check(v):
                raise BadRequest(f"field '{k}' has wrong type")
            if k in ENUMS and v not in ENUMS[k]:
                raise BadRequest(f"invalid {k} '{v}' (expected one of {', '.join(ENUMS[k])})")
            if k in RANGES and not RANGES[k][0] <= v <= RANGES[k][1]:
                raise BadRequest(f"{k} {v} out of range {RANGES[k][0]}..{RANGES[k][1]}")
            out[k] = int(v) if isinstance(v, bool) else v
    return out


INDEX_HTML = b"""<!DOCTYPE html><html><head><meta charset="utf-8"><title>Argus GS (stand-in) - Firmware update</title>
<meta name="viewport" content="width=device-width, initial-scale=1"></head><body>
<h1>Argus ground station (stand-in)</h1><p><a href="/api/status">Status (JSON)</a></p>
<form method="post" action="/upload" enctype="multipart/form-data">
<p><input type="file" name="firmware"></p><p><input type="submit" value="Upload firmware"></p>
</form></body></html>
"""


class Handler(BaseHTTPRequestHandler):
    server_version = "ArgusGsStandin/1.0"
    state = None  # GsState, set in main()

    def log_message(self, fmt, *args):  # quiet: POSTs are logged in one line by do_POST
        pass

    def reply(self, code, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/api/status":
            self.reply(200, self.state.status())
        elif path in ("/", "/index.html"):
            self.reply(200, INDEX_HTML, "text/html")
        else:
            self.reply(404, {"error": "not found"})

    def read_body(self):
        n, got = int(self.headers.get("Content-Length") or 0), bytearray()
        while len(got) < n:
            chunk = self.rfile.read(min(65536, n - len(got)))
            if not chunk:
                break
            got += chunk
        return bytes(got)

    def do_POST(self):
        path = self.path.split("?", 1)[0]
        body = self.read_body()
        if path == "/upload":
            print(f"[http] POST /upload {len(body)} bytes", flush=True)
            if "application/json" in (self.headers.get("Accept") or ""):
                return self.reply(200, {"ok": True, "received_bytes": len(body)})
            return self.reply(200, f"<!DOCTYPE html><html><head><title>Upload received</title></head><body>"
                                   f"<p>Received {len(body)} bytes (stand-in: nothing is flashed).</p>"
                                   f"<p><a href=\"/\">Back</a></p></body></html>".encode(), "text/html")
        handler = getattr(self, "api_" + path[5:], None) if path.startswith("/api/") else None
        if handler is None:
            return self.reply(404, {"error": "not found"})
        try:
            try:
                data = json.loads(body.decode("utf-8")) if body.strip() else {}
            except (ValueError, UnicodeDecodeError):
                raise BadRequest("invalid JSON")
            if not isinstance(data, dict):
                raise BadRequest("JSON object expected")
            with self.state.lock:
                handler(data)
        except BadRequest as e:
            print(f"[http] POST {path} -> 400 {e}", flush=True)
            return self.reply(400, {"error": str(e)})
        print(f"[http] POST {path} {json.dumps(data)} -> 200", flush=True)
        self.reply(200, {"ok": True})

    # Each api_* runs with the state lock held; validate fully before changing anything.
    def api_tx_video(self, d):
        self.state.tx_config.update(pick(d, TX_VIDEO_FIELDS))

    def api_rx_local(self, d):
        v = d.get("gs_video_dst", "auto")
        if not _str(v):
            raise BadRequest("field 'gs_video_dst' has wrong type")
        self.state.rx_config["gs_video_dst"] = v

    def api_pair(self, d):
        self.state.pair_until = time.monotonic() + 30

    def api_time(self, d):
        if not _int(d.get("utc_ms")):
            raise BadRequest("field 'utc_ms' missing or not an integer")
        self.state.utc_ms = d["utc_ms"]

    def api_rf_link(self, d):
        self.state.rx_config.update(pick(d, RF_LINK_FIELDS))

    def api_tx_power(self, d):
        if not _int(d.get("tx_power_mbm")):
            raise BadRequest("field 'tx_power_mbm' missing or not an integer")
        if not _str(d.get("target", "")):
            raise BadRequest("field 'target' has wrong type")
        pick(d, dict(tx_power_mbm=_int))
        self.state.tx_power_mbm, self.state.tx_power_target = d["tx_power_mbm"], d.get("target", "")

# ---------------------------------------------------------------- UART1: MSP DisplayPort

def msp_v1(cmd, payload=b"", direction=b">"):
    ck = len(payload) ^ cmd
    for b in payload:
        ck ^= b
    return b"$M" + direction + bytes([len(payload), cmd]) + payload + bytes([ck])

def dp(sub, *args, text=b""):
    return msp_v1(182, bytes([sub, *args]) + text)


class MspHandler(socketserver.BaseRequestHandler):
    variant = b"BTFL"

    def handle(self):
        s, inbuf, seq = self.request, b"", 0
        s.sendall(dp(5, 0, 3))  # options once per connection: resolution code 3 -> 53 x 20
        next_tick = time.monotonic()
        while not STOP.is_set():
            wait = max(0.0, next_tick - time.monotonic())
            if select.select([s], [], [], wait)[0]:
                data = s.recv(4096)
                if not data:
                    return
                inbuf = self.on_input(inbuf + data)
                continue
            t = time.monotonic() - T0
            lines = [(1, 2, "ARGUS STANDIN"), (2, 2, f"{16.4 - (t / 600) % 3:5.2f}V"),
                     (2, 44, f"{12 + 2 * math.sin(t):4.1f}A"), (10, 22, f"ALT {50 + 20 * math.sin(t / 10):5.1f}M"),
                     (18, 2, f"TIME {int(t) // 60:02d}:{int(t) % 60:02d}"), (18, 40, f"FRAME {seq % 10000:4d}")]
            out = dp(0) if seq % 10 == 0 else b""
            out += dp(2) + b"".join(dp(3, r, c, 0, text=txt.encode()) for r, c, txt in lines) + dp(4)
            s.sendall(out)
            seq += 1
            next_tick += 0.1

    def on_input(self, buf):
        """Answers MSP v1 requests found in buf; returns the unconsumed tail."""
        while True:
            i = buf.find(b"$M<")
            if i < 0:
                return buf[-2:]
            if len(buf) < i + 6 or len(buf) < i + 6 + buf[i + 3]:
                return buf[i:]
            size, cmd = buf[i + 3], buf[i + 4]
            frame, buf = buf[i:i + 6 + size], buf[i + 6 + size:]
            if frame == msp_v1(cmd, frame[5:5 + size], b"<") and cmd == 2:  # MSP_FC_VARIANT
                self.request.sendall(msp_v1(2, self.variant))

# ---------------------------------------------------------------- UART2: MAVLink v2

CRC_EXTRA = {0: 50, 1: 124, 24: 24, 30: 39, 74: 20, 147: 154}

def x25(data, crc=0xFFFF):
    for b in data:
        tmp = (b ^ crc) & 0xFF
        tmp = (tmp ^ (tmp << 4)) & 0xFF
        crc = ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4)) & 0xFFFF
    return crc

def mav2(seq, msgid, payload, sysid=1, compid=1):
    payload = payload.rstrip(b"\0") or b"\0"  # MAVLink v2 trailing-zero truncation
    hdr = struct.pack("<BBBBBB", len(payload), 0, 0, seq & 0xFF, sysid, compid) + struct.pack("<I", msgid)[:3]
    crc = x25(bytes([CRC_EXTRA[msgid]]), x25(hdr + payload))
    return b"\xFD" + hdr + payload + struct.pack("<H", crc)

def mav_messages(t):
    roll, pitch = math.radians(25 * math.sin(t * 0.8)), math.radians(8 * math.sin(t * 0.5))
    heading = (t * 12) % 360
    alt, climb = 50 + 20 * math.sin(t / 10), 2 * math.cos(t / 10)
    lat = 47.397742 + 0.0005 * math.sin(math.radians(heading))
    lon = 8.545594 + 0.0007 * math.cos(math.radians(heading))
    mah = int(t * 3.4)
    remaining = max(0, 100 - int(t / 12) % 100)
    cells = [4100] * 4 + [65535] * 6
    return [
        (0, struct.pack("<IBBBBB", 0, 2, 3, 0x81 | 0x10, 4, 3)),  # quad, ArduPilot, armed, active
        (1, struct.pack("<IIIHHh6Hb", 0, 0, 0, 250, int(16400 - t % 1800), int(1230 + 100 * math.sin(t)),
                        0, 0, 0, 0, 0, 0, remaining)),
        (24, struct.pack("<QiiiHHHHBB", int(t * 1e6), int(lat * 1e7), int(lon * 1e7), int(alt * 1000) + 488000,
                         90, 120, 1200, int(heading * 100), 3, 14)),
        (30, struct.pack("<I6f", int(t * 1000) & 0xFFFFFFFF, roll, pitch, math.radians(heading), 0, 0, 0)),
        (74, struct.pack("<4fhH", 13.0 + math.sin(t), 12.0 + math.sin(t), alt, climb, int(heading),
                         int(45 + 10 * math.sin(t / 2)))),
        (147, struct.pack("<iih10HhBBBb", mah, -1, 2500, *cells, 1230, 0, 1, 1, remaining)),
    ]


class MavHandler(socketserver.BaseRequestHandler):
    def handle(self):
        s, seq, next_tick = self.request, 0, time.monotonic()
        while not STOP.is_set():
            wait = max(0.0, next_tick - time.monotonic())
            if select.select([s], [], [], wait)[0]:
                if not s.recv(4096):  # incoming MAVLink is read and ignored
                    return
                continue
            out = b""
            for msgid, payload in mav_messages(time.monotonic() - T0):
                out += mav2(seq, msgid, payload)
                seq += 1
            s.sendall(out)
            next_tick += 0.1

# ---------------------------------------------------------------- video (ffmpeg child)

def _die_with_parent():
    try:  # PR_SET_PDEATHSIG: ffmpeg gets SIGTERM if the stand-in dies abruptly
        ctypes.CDLL("libc.so.6", use_errno=True).prctl(1, signal.SIGTERM)
    except Exception:
        pass

def run_video(host, port, holder):
    cmd = ["/usr/bin/ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin", "-re",
           "-f", "lavfi", "-i", "testsrc=size=640x360:rate=30", "-an",
           "-c:v", "libx264", "-preset", "ultrafast", "-tune", "zerolatency", "-profile:v", "baseline",
           "-g", "30", "-bf", "0", "-pix_fmt", "yuv420p", "-x264-params", "repeat-headers=1:slices=2",
           "-f", "rtp", f"rtp://{host}:{port}?pkt_size=1200"]
    while not STOP.is_set():
        try:
            p = subprocess.Popen(cmd, stdin=subprocess.DEVNULL, stdout=subprocess.DEVNULL,
                                 preexec_fn=_die_with_parent)
        except OSError as e:
            print(f"[video] cannot start ffmpeg: {e}", file=sys.stderr, flush=True)
            return
        holder.append(p)
        while p.poll() is None and not STOP.is_set():
            STOP.wait(0.5)
        if not STOP.is_set():
            print(f"[video] ffmpeg exited with {p.returncode}; restarting in 1 s", file=sys.stderr, flush=True)
            STOP.wait(1.0)

# ---------------------------------------------------------------- main

class Quiet:
    allow_reuse_address, daemon_threads, request_queue_size = True, True, 32

    def handle_error(self, request, client_address):  # a client hanging up is normal; log others
        if not isinstance(sys.exc_info()[1], OSError):
            super().handle_error(request, client_address)

class TcpServer(Quiet, socketserver.ThreadingTCPServer):
    pass

class HttpServer(Quiet, ThreadingHTTPServer):
    pass


def main():
    ap = argparse.ArgumentParser(description="Ground-station stand-in (127.0.0.1 only)")
    ap.add_argument("--http-port", type=int, default=8080)
    ap.add_argument("--uart1-port", type=int, default=14550, help="MSP bridge; 0 disables")
    ap.add_argument("--uart2-port", type=int, default=14560, help="MAVLink bridge; 0 disables")
    ap.add_argument("--video-port", type=int, default=5600)
    ap.add_argument("--video-host", default="127.0.0.1")
    ap.add_argument("--no-video", action="store_true")
    ap.add_argument("--fc-variant", default="BTFL", choices=["ARDU", "BTFL", "INAV"],
                    help="tag sent in the MSP_FC_VARIANT reply")
    a = ap.parse_args()

    Handler.state = GsState(a)
    MspHandler.variant = a.fc_variant.encode()
    servers = [HttpServer((HOST, a.http_port), Handler)]
    if a.uart1_port:
        servers.append(TcpServer((HOST, a.uart1_port), MspHandler))
    if a.uart2_port:
        servers.append(TcpServer((HOST, a.uart2_port), MavHandler))
    for srv in servers:
        threading.Thread(target=srv.serve_forever, kwargs={"poll_interval": 0.2}, daemon=True).start()

    procs = []
    if not a.no_video:
        threading.Thread(target=run_video, args=(a.video_host, a.video_port, procs), daemon=True).start()

    signal.signal(signal.SIGTERM, lambda *_: STOP.set())
    signal.signal(signal.SIGINT, lambda *_: STOP.set())
    video = "off" if a.no_video else f"rtp://{a.video_host}:{a.video_port}"
    print(f"gs-standin: http://{HOST}:{a.http_port} uart1(MSP,{a.fc_variant})={a.uart1_port or 'off'} "
          f"uart2(MAVLink2)={a.uart2_port or 'off'} video={video}", flush=True)
    while not STOP.wait(0.5):
        pass
    for srv in servers:
        srv.shutdown()
        srv.server_close()
    for p in procs:
        if p.poll() is None:
            p.terminate()
            try:
                p.wait(2)
            except subprocess.TimeoutExpired:
                p.kill()
    print("gs-standin: stopped", flush=True)


if __name__ == "__main__":
    main()
