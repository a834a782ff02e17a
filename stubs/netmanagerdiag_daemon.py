#!/usr/bin/env python3
"""Stand-in for libNetManagerDiag.so, the native daemon that reads the modem's diagnostics as root.

No modem can be had here: the capture file that NETMANAGERDIAG_CAPTURE names (JSON lines) stands in
for it. `serve` listens on the abstract socket NetManagerDiag, one client at a time, and speaks the
client's line protocol: {"enable":[...]}, {"shutdown":true}; status, error and event lines back.
It ends by itself after 30 s with no client connected.
"""
import json
import os
import socket
import sys

SOCKET_NAME = "NetManagerDiag"
SUPPORTED = ["lte_serving_meas", "lte_cell_info", "nr_measurements"]
IDLE_TIMEOUT_S = 30


def load_capture():
    """Each line with its event object, or None for a line that passes through unchanged."""
    path = os.environ.get("NETMANAGERDIAG_CAPTURE")
    if not path:
        return []
    with open(path, encoding="utf-8") as f:
        return [(line.rstrip("\n"), event_of(line)) for line in f if line.strip()]


def event_of(line):
    try:
        obj = json.loads(line)
    except ValueError:
        return None
    return obj if isinstance(obj, dict) and "event" in obj else None


def serve():
    capture = load_capture()
    active = set()
    slots_seen = set()
    server = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
    server.bind("\0" + SOCKET_NAME)
    server.listen(1)
    server.settimeout(IDLE_TIMEOUT_S)
    while True:
        try:
            conn, _ = server.accept()
        except socket.timeout:
            return
        conn.settimeout(None)
        with conn:
            def send(obj_or_line):
                line = obj_or_line if isinstance(obj_or_line, str) else json.dumps(obj_or_line)
                conn.sendall((line + "\n").encode("utf-8"))

            def send_status():
                send({"status": {"connected": True, "transport": "stand-in", "vendor": "stand-in",
                                 "supported": SUPPORTED, "active": sorted(active),
                                 "slots_seen": sorted(slots_seen)}})

            try:
                send_status()
                for raw in conn.makefile("r", encoding="utf-8"):
                    request = json.loads(raw)
                    if request.get("shutdown"):
                        server.close()
                        return
                    if "enable" in request:
                        active = set()
                        for name in request["enable"]:
                            if name in SUPPORTED:
                                active.add(name)
                            else:
                                send({"error": "unsupported feature '%s'" % name})
                        send_status()
                        for line, event in capture:
                            if event is None or event["event"] in active:
                                send(line)
                                if event is not None and event.get("slot") is not None:
                                    slots_seen.add(event["slot"])
            except (OSError, ValueError):
                pass


if __name__ == "__main__":
    if sys.argv[1:] != ["serve"]:
        sys.exit("usage: %s serve" % sys.argv[0])
    serve()
