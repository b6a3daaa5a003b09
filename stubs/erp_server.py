"""Stand-in for the fleet ERP server (stub, not the real ERP): a small HTTPS server on this machine
that keeps capture records, media offsets and SHA-256 sums, issues and refreshes tokens, and serves
the driver application API. Data lives in memory; drivers and the board come from stubs/data."""
import base64, hashlib, json, os, re, secrets, ssl, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
FLEETS = json.load(open(os.path.join(HERE, "data", "drivers.json")))
BOARD = json.load(open(os.path.join(HERE, "data", "board.json")))
ACCESS_TTL = float(os.environ.get("STUB_ACCESS_TTL", "300"))
lock = threading.Lock()
access, refresh = {}, {}          # token -> (scope, expiry) / token -> scope
records, media = {}, {}           # client_id -> record / media id -> entry
applicants, applicant_tokens = {}, {}


class Fail(Exception):
    def __init__(self, code, message): self.code, self.message = code, message


def issue(scope):
    token = secrets.token_hex(16)
    access[token] = (scope, time.time() + ACCESS_TTL)
    return token


def media_reply(m):
    return {"name": m["name"], "received": len(m["data"]), "complete": m["complete"], "size": m["size"], "sha256": m["sha256"]}


def record_reply(r):
    return {"name": r["name"], "client_id": r["client_id"],
            "safe_to_delete": all(media[i]["complete"] for i in r["media"])}


def fleet(method, body, scope):
    if method == "board":
        return BOARD
    if method == "capture":
        payload = body["payload"]
        r = records.get(payload["client_id"])
        if r is None:
            ids = [e["id"] for e in payload.get("evidence", [])]
            r = records[payload["client_id"]] = {"name": "CAP-%d" % (len(records) + 1), "client_id": payload["client_id"], "payload": payload, "media": ids, "scope": scope}
            for e in payload.get("evidence", []):
                media.setdefault(e["id"], {"name": e["id"], "record": r["name"], "size": int(e["size"]), "sha256": e["sha256"], "data": b"", "complete": False})
        return record_reply(r)
    by_name = {r["name"]: r for r in records.values()}
    if method in ("detail", "confirm"):
        r = by_name.get(body["name"]) or _raise(404, "Unknown record")
        return {"evidence": [media_reply(media[i]) for i in r["media"]]} if method == "detail" else record_reply(r)
    m = media.get(body["name"]) or _raise(404, "Unknown evidence")
    if method == "chunk":
        if int(body["payload"]["offset"]) != len(m["data"]): raise Fail(409, "Offset does not match received bytes")
        m["data"] += base64.b64decode(body["payload"]["data"])
        if len(m["data"]) > m["size"]: m["data"] = m["data"][:int(body["payload"]["offset"])]; raise Fail(409, "More bytes than declared")
    elif method == "complete":
        m["complete"] = len(m["data"]) == m["size"] and hashlib.sha256(m["data"]).hexdigest() == m["sha256"]
    else:
        raise Fail(404, "Unknown method")
    return media_reply(m)


def _raise(code, message): raise Fail(code, message)


def applicant(company, op, body, token):
    if company not in FLEETS: raise Fail(404, "Unknown fleet code")
    if op == "check": return {"company": company, "fleet": FLEETS[company]["name"]}
    if op in ("register", "login"):
        key = (company, body.get("email", "").lower())
        if not key[1] or not body.get("password"): raise Fail(400, "Enter your email and password")
        if op == "register":
            if key in applicants: raise Fail(409, "An application already exists for this email")
            applicants[key] = {"password": body["password"], "profile": {}, "documents": [], "state": "DRAFT"}
        elif key not in applicants or applicants[key]["password"] != body["password"]: raise Fail(403, "Wrong email or password")
        t = secrets.token_hex(16); applicant_tokens[t] = key
        return {"token": t}
    key = applicant_tokens.get(token)
    if key is None or key[0] != company: raise Fail(401, "Applicant session expired")
    a = applicants[key]
    if op == "profile": a["profile"].update({k: str(v) for k, v in body.get("profile", {}).items()})
    if op == "upload": a["documents"].append({"file_name": body["file_name"], "size": len(base64.b64decode(body["data"]))})
    if op == "submit": a["state"] = "SUBMITTED"
    return {"profile": a["profile"], "documents": a["documents"], "state": a["state"]}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args): pass
    def do_GET(self): self.do_POST()

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
            auth = self.headers.get("Authorization", "")
            with lock: code, reply = 200, self.route(body, auth)
        except Fail as f: code, reply = f.code, {"error": f.message}
        except (KeyError, ValueError, TypeError) as e: code, reply = 400, {"error": "Bad request: %s" % e}
        data = json.dumps(reply).encode()
        self.send_response(code); self.send_header("Content-Type", "application/json"); self.send_header("Content-Length", str(len(data))); self.end_headers(); self.wfile.write(data)

    def route(self, body, auth):
        path = self.requestline.split()[1].split("?")[0]  # as sent: http.server folds a leading "//"
        if path == "/api/v1/auth/login":
            f = FLEETS.get(body.get("company", ""))
            if not f or f["drivers"].get(body.get("driver")) != body.get("password"): raise Fail(401, "Wrong fleet code, driver or password")
            scope = (body["company"], body["driver"]); rt = secrets.token_hex(16); refresh[rt] = scope
            return {"access_token": issue(scope), "refresh_token": rt}
        if path == "/api/v1/auth/refresh":
            scope = refresh.get(body.get("refresh_token")) or _raise(401, "Session expired")
            return {"access_token": issue(scope)}
        if path == "/api/v1/auth/logout":
            refresh.pop(body.get("refresh_token"), None); return {"message": "ok"}
        m = re.fullmatch(r"/api/method/retail_demo\.api\.fleet\.(\w+)", path)
        if m:
            scope, expiry = access.get(auth[len("Bearer "):], (None, 0)) if auth.startswith("Bearer ") else (None, 0)
            if scope is None or expiry < time.time(): raise Fail(401, "Access token expired")
            return {"message": fleet(m.group(1), body, scope)}
        m = re.fullmatch(r"/api/v1/fleet-applicants/([A-Za-z0-9-]+)/(\w+)", path)
        if m:
            token = auth[len("Applicant "):] if auth.startswith("Applicant ") else ""
            return {"message": applicant(m.group(1), m.group(2), body, token)}
        raise Fail(404, "Not found")


if __name__ == "__main__":
    cert, key, port = sys.argv[1], sys.argv[2], int(sys.argv[3])
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER); context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stub ERP on https://erp.fleet.test:%d" % port, flush=True)
    server.serve_forever()
