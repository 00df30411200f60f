#!/usr/bin/env python3
"""Stand-in for the monitoring endpoint: answers every GET with 200 and prints the host and
version that the KIDICAP agent reported.

    python3 stubs/monitor.py [--port 8092]
"""
import argparse
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = parse_qs(urlparse(self.path).query)
        print(f"{datetime.now():%Y-%m-%d %H:%M:%S} host={query.get('host', [''])[0]} "
              f"version={query.get('version', [''])[0]}", flush=True)
        self.send_response(200)
        self.send_header("Content-Length", "2")
        self.end_headers()
        self.wfile.write(b"ok")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="monitoring endpoint stand-in")
    parser.add_argument("--port", type=int, default=8092)
    port = parser.parse_args().port
    print(f"monitoring stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
