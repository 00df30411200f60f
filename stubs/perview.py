#!/usr/bin/env python3
"""Stand-in for the perview REST API, for running the KIDICAP agent on this machine.

A small stateful server written from what the agent's Feign clients send and expect; it is not
perview. Companies, cost centers and persons are held in memory, keyed by "id". GET lists them;
POST creates (201) or updates (200) one and keeps what was sent. Persons are paged (page from 0,
per_page, order_by) and filtered (filter_by: "field,OP,value" terms joined by ";", OP EQ or NE).
For persons it remembers when each was created and, for each update, one change per changed field
(nested fields by dotted path), answered by /api/persons/created and /api/persons/updated for
since/until (yyyy-MM-dd_HH:mm:ss) and an optional id. Basic auth against --user/--password.

    python3 stubs/perview.py [--port 8090] [--user kidicap] [--password secret]
"""
import argparse
import base64
import json
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

TIME_FORMAT = "%Y-%m-%d_%H:%M:%S"
# Names in filter_by that stand for another field of the stored person.
FIELD_ALIASES = {"company.transferId": "company"}
# Values of fields a person may lack.
FIELD_DEFAULTS = {"systemuser": False}

lock = threading.Lock()
companies = {}
costcenters = {}
persons = {}
created_at = {}   # person id -> datetime of its creation
changes = []      # {"id", "field", "changedAt" (datetime)} per changed field of an update
STORES = {"/api/companies": companies, "/api/costcenters": costcenters, "/api/persons": persons}


def flatten(value, prefix=""):
    """{"a": {"b": 1}} gives {"a.b": 1}; lists stay values of their own."""
    if not isinstance(value, dict):
        return {prefix: value}
    result = {}
    for key, item in value.items():
        result.update(flatten(item, prefix + "." + key if prefix else key))
    return result


def field_value(item, field):
    field = FIELD_ALIASES.get(field, field)
    value = item
    for part in field.split("."):
        value = value.get(part) if isinstance(value, dict) else None
    if value is None:
        value = FIELD_DEFAULTS.get(field)
    if isinstance(value, bool):
        return "true" if value else "false"
    return "" if value is None else str(value)


def matches(item, filter_by):
    for term in filter(None, (filter_by or "").split(";")):
        field, op, expected = term.split(",", 2)
        equal = field_value(item, field) == expected
        if (op == "EQ" and not equal) or (op == "NE" and equal) or op not in ("EQ", "NE"):
            return False
    return True


def in_window(when, query):
    """Seconds after since, up to and including until, so that windows that follow each other
    count every event once."""
    when = when.replace(microsecond=0)
    since = datetime.strptime(query["since"], TIME_FORMAT)
    until = datetime.strptime(query["until"], TIME_FORMAT)
    return since < when <= until


class Handler(BaseHTTPRequestHandler):
    user = password = None

    def authorized(self):
        expected = base64.b64encode(f"{self.user}:{self.password}".encode()).decode()
        if self.headers.get("Authorization") == "Basic " + expected:
            return True
        self.send_response(401)
        self.send_header("WWW-Authenticate", 'Basic realm="perview"')
        self.send_header("Content-Length", "0")
        self.end_headers()
        return False

    def answer(self, status, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(status)
        if body is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        url = urlparse(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        return url.path.rstrip("/"), query

    def do_GET(self):
        if not self.authorized():
            return
        path, query = self.route()
        with lock:
            if path in ("/api/companies", "/api/costcenters"):
                self.answer(200, [c for c in STORES[path].values() if matches(c, query.get("filter_by"))])
            elif path == "/api/persons":
                found = [p for p in persons.values() if matches(p, query.get("filter_by"))]
                order_by = query.get("order_by")
                found.sort(key=lambda p: (field_value(p, order_by) if order_by else "", str(p.get("id"))))
                page, per_page = int(query.get("page", 0)), int(query.get("per_page", 100))
                self.answer(200, found[page * per_page:(page + 1) * per_page])
            elif path == "/api/persons/created":
                self.answer(200, [{"id": pid, "identcode": persons[pid].get("identcode")}
                                  for pid, when in created_at.items() if in_window(when, query)])
            elif path == "/api/persons/updated":
                self.answer(200, [{"id": c["id"], "field": c["field"],
                                   "changedAt": c["changedAt"].astimezone().isoformat(timespec="milliseconds")}
                                  for c in changes
                                  if in_window(c["changedAt"], query) and query.get("id", c["id"]) == c["id"]])
            else:
                self.answer(404)

    def do_POST(self):
        if not self.authorized():
            return
        path, _ = self.route()
        store = STORES.get(path)
        if store is None:
            self.answer(404)
            return
        try:
            item = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            key = str(item["id"])
        except (ValueError, KeyError, TypeError):
            self.answer(400)
            return
        now = datetime.now()
        with lock:
            old = store.get(key)
            new = dict(old or {})
            new.update(item)
            store[key] = new
            if store is persons:
                if old is None:
                    created_at[key] = now
                else:
                    before, after = flatten(old), flatten(new)
                    for field in sorted(set(before) | set(after)):
                        if before.get(field) != after.get(field):
                            changes.append({"id": key, "field": field, "changedAt": now})
        self.answer(200 if old is not None else 201)


def main():
    parser = argparse.ArgumentParser(description="perview REST API stand-in")
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--user", default="kidicap")
    parser.add_argument("--password", default="secret")
    args = parser.parse_args()
    Handler.user, Handler.password = args.user, args.password
    print(f"perview stand-in on http://127.0.0.1:{args.port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
