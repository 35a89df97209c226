#!/usr/bin/env python3
# Stand-in for the app's rental backend (the server behind data/Api.kt), which
# cannot be had here. It does the real work on the data it ships
# (stubs/backend-data.json): sign-in by phone and code, bearer tokens, listing
# search with paging, listing detail, the map feed, landlord properties, loan
# service requests, account deletion and generated PNG media. State lives in
# memory only; a restart resets it. Python 3 standard library only; it listens on
# 127.0.0.1 only.
#
# Usage: python3 stubs/backend.py [--port 8765] [--data stubs/backend-data.json]
import argparse
import json
import math
import os
import re
import secrets
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

PAGE_SIZE = 8
# The app's own limits (data/LoanLimits.kt, data/Loan.kt).
AMOUNT_MIN, AMOUNT_MAX = 5000, 1_000_000
TENURE_MIN, TENURE_MAX = 1, 12
RATE_MIN, RATE_MAX = 1.0, 36.0
ADDON_MAX, OTHER_LABEL_MAX = 1_000_000, 60

# Fields the client's toListing reads; the detail adds DETAIL_FIELDS and photos.
LIST_FIELDS = ("slug", "title", "type", "bhk", "bathrooms", "builtUpSqft", "furnishing", "city",
               "locality", "rent", "deposit", "maintenance", "brokerage", "oneTimeCharges",
               "petsAllowed", "parking", "verified", "floor", "totalFloors")
DETAIL_FIELDS = ("summary", "description", "amenities", "hasLift", "powerBackup", "hasAC",
                 "hasInternet", "negotiable")
MAP_FIELDS = ("slug", "title", "lat", "lng", "precision", "city", "locality", "bhk", "rent", "verified")


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def norm_phone(raw):
    """Digits only; a leading 91 or 0 country/trunk prefix on a 10-digit number is dropped."""
    d = re.sub(r"\D", "", str(raw or ""))
    return d[-10:] if len(d) > 10 else d


class Store:
    def __init__(self, data):
        self.lock = threading.Lock()
        self.users = {norm_phone(u["phone"]): dict(u) for u in data["users"]}
        self.listings = data["listings"]
        self.by_slug = {l["slug"]: l for l in self.listings}
        self.properties = data.get("properties", [])
        self.photo_ids = {p for l in self.listings for p in l.get("photos", [])}
        self.teaser_ids = {l["teaserId"] for l in self.listings if l.get("teaserId")}
        self.tokens = {}       # token -> phone
        self.requests = []     # stored service requests

    # ── auth ──
    def login(self, phone, code):
        p = norm_phone(phone)
        with self.lock:
            u = self.users.get(p)
            if u is None:
                raise ApiError(401, "No account uses this number.")
            if str(code or "") != u["code"]:
                raise ApiError(401, "That code is not right. Check it and try again.")
            token = secrets.token_urlsafe(24)
            self.tokens[token] = p
        return token, u

    def user_for(self, token):
        with self.lock:
            p = self.tokens.get(token)
            return self.users.get(p) if p else None

    def logout(self, token):
        with self.lock:
            self.tokens.pop(token, None)

    def delete_user(self, phone):
        with self.lock:
            self.users.pop(phone, None)
            for t in [t for t, p in self.tokens.items() if p == phone]:
                del self.tokens[t]

    # ── listings ──
    def search(self, q, max_rent, bhks, page):
        q = q.strip().lower()
        hits = [l for l in self.listings
                if (not q or any(q in (l.get(k) or "").lower() for k in ("city", "locality", "title")))
                and (max_rent is None or (l.get("rent") is not None and l["rent"] <= max_rent))
                and (not bhks or l.get("bhk") in bhks)]
        pages = max(1, math.ceil(len(hits) / PAGE_SIZE))
        chunk = hits[(page - 1) * PAGE_SIZE: page * PAGE_SIZE]
        return {"items": [card(l) for l in chunk], "total": len(hits), "pages": pages}


def card(l):
    out = {k: l[k] for k in LIST_FIELDS if k in l}
    out["photoCount"] = len(l.get("photos", []))
    if l.get("teaserId"):
        out["teaserUrl"] = "/api/media/" + l["teaserId"]
    return out


# ── PNG made on the fly: a solid disc on a pale ground, colours from the id ──
def png_for(media_id, w=96, h=64):
    hsh = zlib.crc32(media_id.encode())
    fg = ((hsh >> 16) & 0xFF, (hsh >> 8) & 0xFF, hsh & 0xFF)
    bg = tuple(230 + c // 16 for c in fg)
    cx, cy, r2 = w / 2, h / 2, (min(w, h) * 0.38) ** 2
    raw = bytearray()
    for y in range(h):
        raw.append(0)  # filter: none
        for x in range(w):
            raw.extend(fg if (x - cx) ** 2 + (y - cy) ** 2 <= r2 else bg)

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def check_loan(store, body):
    """Returns the request to store, or raises ApiError(400)."""
    if body.get("kind") != "LOAN":
        raise ApiError(400, "Only LOAN requests are taken.")
    home = store.by_slug.get(str(body.get("propertySlug") or ""))
    if home is None:
        raise ApiError(400, "That home is not listed.")
    if body.get("consent") is not True:
        raise ApiError(400, "Consent is needed to share your request with partner lenders.")

    def whole(key, lo, hi, default=None):
        v = body.get(key, default)
        if isinstance(v, bool) or not isinstance(v, (int, float)) or v != int(v) or not lo <= v <= hi:
            raise ApiError(400, f"{key} must be a whole number between {lo} and {hi}.")
        return int(v)
    amounts = {k: whole(k, 0, ADDON_MAX, 0) for k in ("moveIn", "furnishing", "other")}
    months = whole("months", TENURE_MIN, TENURE_MAX)
    rate = body.get("rate")
    if isinstance(rate, bool) or not isinstance(rate, (int, float)) or not RATE_MIN <= rate <= RATE_MAX:
        raise ApiError(400, f"rate must be between {RATE_MIN:g} and {RATE_MAX:g} % a year.")
    label = str(body.get("otherLabel") or "").strip()
    if amounts["other"] > 0 and not label:
        raise ApiError(400, "Say what the other amount is for.")
    if len(label) > OTHER_LABEL_MAX:
        raise ApiError(400, f"otherLabel must be at most {OTHER_LABEL_MAX} characters.")
    total = (home.get("deposit") or 0) + sum(amounts.values())
    if not AMOUNT_MIN <= total <= AMOUNT_MAX:
        raise ApiError(400, f"The total must be between {AMOUNT_MIN} and {AMOUNT_MAX}; it is {total}.")
    return dict(kind="LOAN", propertySlug=home["slug"], deposit=home.get("deposit") or 0, total=total,
                months=months, rate=float(rate), otherLabel=label or None,
                city=str(body.get("city") or "").strip() or None,
                note=str(body.get("note") or "").strip() or None, **amounts)


class Handler(BaseHTTPRequestHandler):
    store: Store = None

    def log_message(self, fmt, *args):
        sys.stderr.write(fmt % args + "\n")

    # ── plumbing ──
    def send(self, status, body, ctype="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def token(self):
        h = self.headers.get("Authorization", "")
        return h[7:].strip() if h.lower().startswith("bearer ") else None

    def user(self, required=True):
        t = self.token()
        u = self.store.user_for(t) if t else None
        if u is None and required:
            raise ApiError(401, "Sign in first." if not t else "Your session has ended. Sign in again.")
        return u

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        if n == 0:
            return {}
        try:
            j = json.loads(self.rfile.read(n).decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, "The body is not valid JSON.")
        if not isinstance(j, dict):
            raise ApiError(400, "The body must be a JSON object.")
        return j

    def dispatch(self, method):
        url = urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        try:
            for m, pattern, fn in ROUTES:
                match = re.fullmatch(pattern, path)
                if match and m == method:
                    return fn(self, query, *map(unquote, match.groups()))
            if any(re.fullmatch(p, path) for _, p, _ in ROUTES):
                raise ApiError(405, "Method not allowed.")
            raise ApiError(404, "Not found.")
        except ApiError as e:
            self.send(e.status, {"error": str(e)})
        except Exception as e:  # a bug here still answers in the API's error shape
            self.log_error("internal error: %r", e)
            self.send(500, {"error": "Internal error."})

    def do_GET(self): self.dispatch("GET")
    def do_POST(self): self.dispatch("POST")
    def do_DELETE(self): self.dispatch("DELETE")

    # ── routes ──
    def login(self, q):
        b = self.body()
        token, u = self.store.login(b.get("phone"), b.get("code"))
        self.send(200, {"token": token, "user": public(u)})

    def me(self, q):
        self.send(200, public(self.user()))

    def logout(self, q):
        t = self.token()
        if t:
            self.store.logout(t)
        self.send(200, {"ok": True})

    def delete_me(self, q):
        self.store.delete_user(norm_phone(self.user()["phone"]))
        self.send(200, {"ok": True})

    def listings(self, q):
        try:
            max_rent = int(q["maxRent"]) if q.get("maxRent") else None
            bhks = {int(x) for x in q.get("bhk", "").split(",") if x.strip()}
            page = int(q.get("page") or 1)
        except ValueError:
            raise ApiError(400, "maxRent, bhk and page must be whole numbers.")
        if page < 1:
            raise ApiError(400, "page starts at 1.")
        self.send(200, self.store.search(q.get("q", ""), max_rent, bhks, page))

    def detail(self, q, slug):
        l = self.store.by_slug.get(slug)
        if l is None:
            raise ApiError(404, "No listing has that slug.")
        u = self.user(required=False)
        out = card(l)
        out.update({k: l[k] for k in DETAIL_FIELDS if k in l})
        out["photos"] = list(l.get("photos", [])) if u and u.get("premium") else []
        self.send(200, out)

    def map_feed(self, q):
        items, totals = [], {}
        for l in self.store.listings:
            items.append({k: l[k] for k in MAP_FIELDS if k in l})
            totals[l["city"]] = totals.get(l["city"], 0) + 1
        self.send(200, {"items": items, "cityTotals": totals})

    def landlord(self, q):
        u = self.user()
        if "LANDLORD" not in u.get("roles", []):
            raise ApiError(403, "This account is not a landlord account.")
        items = []
        for p in self.store.properties:
            if norm_phone(p["owner"]) != norm_phone(u["phone"]):
                continue
            live = self.store.by_slug.get(p["slug"], {})  # a listed home lends its own fields
            item = {k: p.get(k, live.get(k)) for k in ("slug", "title", "status", "city", "locality", "rent", "bhk")}
            item.update(completeness=p.get("completeness", 0), photos=p.get("photos", 0))
            if p.get("rejection"):
                item["rejection"] = p["rejection"]
            items.append({k: v for k, v in item.items() if v is not None})
        self.send(200, {"items": items})

    def service_request(self, q):
        u = self.user()
        req = check_loan(self.store, self.body())
        with self.store.lock:
            req.update(id="SR-%05d" % (len(self.store.requests) + 1), phone=u["phone"])
            self.store.requests.append(req)
        self.send(201, {"id": req["id"]})

    def media(self, q, media_id):
        if media_id in self.store.photo_ids:
            u = self.user(required=False)
            if not (u and u.get("premium")):
                raise ApiError(403, "Listing photos are for Premium members.")
        elif media_id not in self.store.teaser_ids:
            raise ApiError(404, "No such image.")
        self.send(200, png_for(media_id), "image/png")


def public(u):
    return {"name": u.get("name"), "phone": u["phone"], "premium": bool(u.get("premium")),
            "roles": list(u.get("roles", []))}


ROUTES = [
    ("POST", r"/api/v1/auth/login", Handler.login),
    ("POST", r"/api/v1/auth/logout", Handler.logout),
    ("GET", r"/api/v1/me", Handler.me),
    ("DELETE", r"/api/v1/me", Handler.delete_me),
    ("GET", r"/api/v1/listings", Handler.listings),
    ("GET", r"/api/v1/listings/([^/]+)", Handler.detail),
    ("GET", r"/api/v1/map/listings", Handler.map_feed),
    ("GET", r"/api/v1/landlord/properties", Handler.landlord),
    ("POST", r"/api/v1/service-requests", Handler.service_request),
    ("GET", r"/api/media/([^/]+)", Handler.media),
]


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the rental backend.")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default=os.path.join(here, "backend-data.json"))
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.store = Store(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
