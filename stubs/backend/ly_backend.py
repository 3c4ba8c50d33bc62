#!/usr/bin/env python3
"""STAND-IN for the LY resource-centre backend (the REST API the LY Cloud PC app calls); not the real one.

Stdlib only. All state sits in a JSON file, re-read/rewritten under a lock per request, so the
commands work with or without the server. E-mail codes go to outbox.txt beside it and the console.
Code scenes: register | login | reset.  All commands take --state FILE (default stubs/backend/state.json):
  serve [--port 18080] [--host 127.0.0.1] | add-user EMAIL PASSWORD [--nickname N] [--no-submit]
  add-pc --owner EMAIL --name N --host H --port P [--status RUNNING|STOPPED|STARTING] [--user U --password PW]
  review ID approve|reject [--reason R] | take PC_ID EMAIL | events | outbox
  add-uu DEVICE_ID CODE [--name N] [--expires-in S] [--controlled-login] [--token T]
e.g.  python3 stubs/backend/ly_backend.py serve
"""
import argparse, base64, fcntl, hashlib, hmac, json, os, random, re, secrets, struct, sys, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
STATE = os.path.join(HERE, "state.json")
OUTBOX = os.path.join(HERE, "outbox.txt")
TOKEN_TTL, CODE_TTL, RESEND, CAPTCHA_TTL, TOLERANCE = 30 * 86400, 600, 60, 120, 6
TICKET_TTL, LEASE, BOOT = 120, 90, 45   # ticket life; occupancy lapses without heartbeat; boot time
COOLDOWN = 60                           # seconds between new submissions per user
W, H, PIECE = 320, 130, 56
SCENES = ("register", "login", "reset")
EMAIL_RE = re.compile(r"^[^\s@]+@[^\s@]+\.[^\s@]{2,}$")
CONN_KEYS = ("rdp_host", "rdp_port", "rdp_user", "rdp_password", "rdp_passwordless", "rdp_domain", "security")

def now(): return int(time.time())
def sha(s): return hashlib.sha256(s.encode()).hexdigest()
def norm_email(v): return str(v or "").strip().lower()

class Reply(Exception): pass   # early answer: (http status, business code, message, data)

def fail(code, msg, status=200, data=None): raise Reply(status, code, msg, data)
def ok(data=None): return 200, 0, "ok", data

class Store:
    """`with Store() as st:` loads the state under a file lock (one open per use, so it also
    excludes other threads) and saves it afterwards."""
    def __enter__(self):
        self.lf = open(STATE + ".lock", "a")
        fcntl.flock(self.lf, fcntl.LOCK_EX)
        self.st = dict(users={}, tokens={}, captchas={}, codes={}, pcs={}, events=[], uu=[], uu_tokens=[], seq=0)
        if os.path.exists(STATE):
            with open(STATE, encoding="utf-8") as f: self.st.update(json.load(f))
        return self.st

    def __exit__(self, exc, *_):
        try:
            if exc is None:
                with open(STATE + ".tmp", "w", encoding="utf-8") as f:
                    json.dump(self.st, f, ensure_ascii=False, indent=1)
                os.replace(STATE + ".tmp", STATE)
        finally:
            fcntl.flock(self.lf, fcntl.LOCK_UN)
            self.lf.close()

# --- accounts ---
def pw_hash(pw, salt): return hashlib.pbkdf2_hmac("sha256", pw.encode(), bytes.fromhex(salt), 120_000).hex()

def pw_problem(pw, email):
    n = len(pw.encode())
    if n < 8: return "密码至少 8 位"
    if n > 72: return "密码最多 72 位"
    if pw.lower() == email.split("@")[0]: return "密码不能和邮箱名一样"

def set_password(user, pw):
    user["salt"] = secrets.token_hex(16)
    user["hash"] = pw_hash(pw, user["salt"])

def new_user(st, email, pw, nickname=""):
    u = st["users"].setdefault(email, {"email": email, "created_at": now(), "can_submit": True, "last_submit_at": 0})
    u["nickname"] = nickname or u.get("nickname") or email.split("@")[0]
    set_password(u, pw)
    return u

def user_info(u): return {"email": u["email"], "nickname": u["nickname"]}
def display(st, email): return (st["users"].get(email) or {}).get("nickname") or email

def issue_token(st, email):
    tok, exp = secrets.token_urlsafe(32), now() + TOKEN_TTL
    st["tokens"][sha(tok)] = {"email": email, "expires_at": exp}
    return {"token": tok, "expires_at": exp, "user": user_info(st["users"][email])}

def check_email(email):
    if not EMAIL_RE.match(email) or len(email) > 120: fail(40001, "邮箱格式不正确")

def take_code(st, email, scene, code):
    rec = st["codes"].get(email + "|" + scene)
    if not rec or not rec.get("code") or rec["expires_at"] < now(): fail(40004, "验证码不正确或已过期")
    if not hmac.compare_digest(rec["code"], str(code or "").strip()):
        rec["tries"] += 1
        if rec["tries"] >= 5: rec["code"] = None   # too many wrong tries burn the code
        fail(40004, "验证码不正确或已过期")
    rec["code"] = None

# --- captcha ---
def png(w, h, rgb, hole=None):
    """Solid-colour PNG; hole = (x, y, size, rgb) paints the slot to slide to."""
    rows = bytearray()
    for j in range(h):
        if hole and hole[1] <= j < hole[1] + hole[2]:
            line = bytes(rgb) * hole[0] + bytes(hole[3]) * hole[2] + bytes(rgb) * (w - hole[0] - hole[2])
        else:
            line = bytes(rgb) * w
        rows += b"\x00" + line
    def chunk(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(rows))) + chunk(b"IEND", b""))

def h_captcha(st, c, b):
    st["captchas"] = {k: v for k, v in st["captchas"].items() if v["expires_at"] > now()}
    t, x, y = secrets.token_urlsafe(16), random.randint(PIECE + 10, W - PIECE - 4), random.randint(4, H - PIECE - 4)
    st["captchas"][t] = {"x": x, "expires_at": now() + CAPTCHA_TTL}
    enc = lambda d: base64.b64encode(d).decode()
    return ok({"ticket": t, "bg": enc(png(W, H, (92, 134, 178), (x, y, PIECE, (38, 62, 96)))),
               "piece": enc(png(PIECE, PIECE, (242, 190, 64))), "piece_y": y, "piece_size": PIECE,
               "width": W, "height": H, "ttl": CAPTCHA_TTL})

# --- auth endpoints ---
def h_options(st, c, b):
    return ok({"password_login": True, "code_login": True, "register": True, "password_reset": True, "captcha": "slider"})

def h_send(st, c, b):
    email, scene = norm_email(b.get("email")), str(b.get("scene", "")).strip().lower()
    check_email(email)
    if scene not in SCENES: fail(40001, "不支持的验证码用途")
    cap = st["captchas"].pop(str(b.get("captcha_ticket", "")), None)   # a ticket is checked once
    x, traj = b.get("captcha_x"), b.get("trajectory")
    if (not cap or cap["expires_at"] < now() or type(x) is not int or abs(x - cap["x"]) > TOLERANCE
            or not isinstance(traj, list) or not traj):
        fail(40310, "滑块验证未通过，请重试")
    if scene == "register" and email in st["users"]: fail(40911, "该邮箱已注册，请直接登录")
    if scene != "register" and email not in st["users"]: fail(40001, "该邮箱还没有注册")
    key, old = email + "|" + scene, st["codes"].get(email + "|" + scene)
    if old and now() - old["sent_at"] < RESEND:
        fail(42902, "验证码发送太频繁，请 %d 秒后再试" % (RESEND - (now() - old["sent_at"])))
    code = "%06d" % secrets.randbelow(10**6)
    st["codes"][key] = {"code": code, "sent_at": now(), "expires_at": now() + CODE_TTL, "tries": 0}
    with open(OUTBOX, "a", encoding="utf-8") as f:
        f.write("%s\t%s\t%s\t%s\n" % (time.strftime("%Y-%m-%d %H:%M:%S"), email, scene, code))
    print("[mail] to %s (%s): code %s" % (email, scene, code), flush=True)
    return ok()

def h_register(st, c, b):
    email, pw = norm_email(b.get("email")), str(b.get("password") or "")
    check_email(email)
    if email in st["users"]: fail(40911, "该邮箱已注册，请直接登录")
    if p := pw_problem(pw, email): fail(40001, p)
    take_code(st, email, "register", b.get("code"))
    new_user(st, email, pw, str(b.get("nickname") or "").strip()[:32])
    return ok(issue_token(st, email))

def h_login(st, c, b):
    u = st["users"].get(norm_email(b.get("email")))
    if not u or not hmac.compare_digest(u["hash"], pw_hash(str(b.get("password") or ""), u["salt"])):
        fail(40102, "邮箱或密码不正确")
    return ok(issue_token(st, u["email"]))

def h_login_code(st, c, b):
    email = norm_email(b.get("email"))
    if email not in st["users"]: fail(40102, "该邮箱还没有注册")
    take_code(st, email, "login", b.get("code"))
    return ok(issue_token(st, email))

def h_reset(st, c, b):
    email, pw = norm_email(b.get("email")), str(b.get("password") or "")
    if email not in st["users"]: fail(40001, "该邮箱还没有注册")
    if p := pw_problem(pw, email): fail(40001, p)
    take_code(st, email, "reset", b.get("code"))
    set_password(st["users"][email], pw)
    st["tokens"] = {k: v for k, v in st["tokens"].items() if v["email"] != email}   # log out everywhere
    return ok()

def h_me(st, c, b): return ok({"user": user_info(st["users"][c.me]), "expires_at": c.tok["expires_at"]})

def h_logout(st, c, b):
    st["tokens"].pop(sha(c.bearer), None)
    return ok()

# --- cloud PCs ---
def refresh(pc):
    if pc["status"] == "starting" and now() >= pc.get("ready_at", 0): pc["status"] = "running"
    if pc.get("holder") and now() - pc.get("holder_seen", 0) > LEASE: pc["holder"] = None
    return pc.get("holder")

def usable(st, pid):
    pc = st["pcs"].get(pid)
    if not pc or pc["audit_status"] != "approved": fail(40401, "云电脑不存在或已删除")
    return pc

def own(st, pid, me):
    if st["pcs"].get(pid, {}).get("owner") != me: fail(40401, "这台提交记录不存在或已被删除", 404)
    return st["pcs"][pid]

def pick(pc, *keys): return {k: pc.get(k) for k in keys}

def h_list(st, c, b):
    items = []
    for pc in st["pcs"].values():
        if pc["audit_status"] != "approved": continue
        holder = refresh(pc)
        items.append(pick(pc, "id", "name", "region", "os", "status", "last_connected_at", "rdp_host", "rdp_port") | {
                      "in_use": bool(holder),
                      "in_use_by": display(st, holder) if holder else None,
                      "in_use_since": pc.get("holder_since") if holder else None, "in_use_mine": holder == c.me,
                      "down_suspect": bool(pc.get("down_hint")), "down_hint": pc.get("down_hint")})
    return ok({"items": items})

def cooldown_left(u): return max(0, u.get("last_submit_at", 0) + COOLDOWN - now())

def submitter(st, me):
    u = st["users"][me]
    if not u.get("can_submit", True): fail(40304, "当前账号未开放提交云电脑", 403)
    return u

def validate(st, b, old=None):
    e, s = {}, lambda k: str(b.get(k) or "").strip()
    f = {"name": s("name"), "rdp_host": s("rdp_host"), "rdp_port": b.get("rdp_port", 3389), "rdp_user": s("rdp_user"),
         "rdp_password": str(b.get("rdp_password") or ""), "rdp_passwordless": bool(b.get("rdp_passwordless")),
         "rdp_domain": s("rdp_domain") or None, "region": s("region") or None, "os": s("os") or None,
         "security": s("security").lower() or "nla", "status": s("status").lower() or "running", "note": s("note")}
    if not f["name"]: e["name"] = "请填写名称"
    elif len(f["name"]) > 40: e["name"] = "名称最多 40 个字"
    if not f["rdp_host"]: e["rdp_host"] = "请填写连接地址"
    elif len(f["rdp_host"]) > 253 or not re.fullmatch(r"[A-Za-z0-9._:\[\]-]+", f["rdp_host"]): e["rdp_host"] = "连接地址格式不正确"
    if type(f["rdp_port"]) is not int or not 1 <= f["rdp_port"] <= 65535: e["rdp_port"] = "端口应在 1~65535 之间"
    if not f["rdp_user"]: e["rdp_user"] = "请填写账号"
    if f["rdp_passwordless"]: f["rdp_password"] = ""
    elif not f["rdp_password"]:   # on edit an empty password keeps the stored one
        if old and old["rdp_password"]: f["rdp_password"] = old["rdp_password"]
        else: e["rdp_password"] = "请填写密码，或选择无密码"
    if f["status"] not in ("running", "stopped", "starting"): f["status"] = "running"
    if e: fail(422, "资料不完整，请检查填写内容", 422, {"errors": e})   # shape read by submissionError
    return f

def sub_result(st, pc):
    u = st["users"].get(pc["owner"]) or {}
    return {"id": pc["id"], "audit_status": pc["audit_status"], "usable": pc["audit_status"] == "approved",
            "available_at": u.get("last_submit_at", 0) + COOLDOWN}

def new_pc(st, owner, f, audit):
    st["seq"] += 1
    pc = dict(f, id="pc-%d" % st["seq"], owner=owner, audit_status=audit, reject_reason="", submitted_at=now(),
              reviewed_at=None, holder=None, ready_at=now() + BOOT if f["status"] == "starting" else 0)
    st["pcs"][pc["id"]] = pc
    return pc

def h_submit(st, c, b):
    u = submitter(st, c.me)
    left = cooldown_left(u)
    if left: fail(42901, "提交太频繁，请 %d 秒后再试" % left, 429, {"retry_after": left})
    pc = new_pc(st, c.me, validate(st, b), "pending")
    u["last_submit_at"] = now()
    print("[review] %s submitted %s (%s); to decide: review %s approve|reject" % (c.me, pc["id"], pc["name"], pc["id"]), flush=True)
    return ok(sub_result(st, pc))

def h_update(st, c, b, pid):
    submitter(st, c.me)
    pc = own(st, pid, c.me)
    f = validate(st, b, pc)
    again = pc["audit_status"] == "rejected" or any(pc.get(k) != f[k] for k in CONN_KEYS)
    pc.update(f)
    if again:   # connection details changed (or was rejected): back to review
        pc.update(audit_status="pending", reject_reason="", submitted_at=now(), reviewed_at=None, holder=None)
    return ok(sub_result(st, pc))

def h_withdraw(st, c, b, pid):
    own(st, pid, c.me)
    del st["pcs"][pid]
    return ok({"withdrawn": True})

def h_mine(st, c, b):
    u = submitter(st, c.me)
    left, items = cooldown_left(u), []
    for pc in sorted(st["pcs"].values(), key=lambda p: -p["submitted_at"]):
        if pc["owner"] != c.me: continue
        items.append(pick(pc, "id", "name", "region", "os", "rdp_host", "rdp_port", "rdp_user", "rdp_domain", "security",
                          "audit_status", "reject_reason", "submitted_at", "reviewed_at")
                     | {"usable": pc["audit_status"] == "approved", "passwordless": pc["rdp_passwordless"],
                        "password_fingerprint": "sha256:" + sha(pc["rdp_password"])[:16] if pc["rdp_password"] else ""})
    return ok({"items": items, "can_submit": left == 0, "retry_after": left,
               "available_at": u.get("last_submit_at", 0) + COOLDOWN, "window_seconds": COOLDOWN})

def h_ticket(st, c, b, pid):
    pc = usable(st, pid)
    holder = refresh(pc)
    if holder and holder != c.me: fail(40903, "%s 正在使用这台云电脑" % display(st, holder))
    if pc["status"] == "stopped":   # connecting powers it on
        pc.update(status="starting", ready_at=now() + BOOT)
        fail(40902, "云电脑已关机，正在开机，约 %d 秒后可连接" % BOOT)
    if pc["status"] == "starting":
        fail(40901, "云电脑正在启动，请稍候…（约 %d 秒）" % max(1, pc["ready_at"] - now()))
    if holder != c.me: pc["holder_since"] = now()
    pc.update(holder=c.me, holder_seen=now(), ticket_id=secrets.token_urlsafe(12))   # a new ticket replaces the old
    return ok({"ticket_id": pc["ticket_id"], "host": pc["rdp_host"], "port": pc["rdp_port"], "username": pc["rdp_user"],
               "password": pc["rdp_password"], "domain": pc["rdp_domain"], "security": pc["security"],
               "expires_at": now() + TICKET_TTL, "one_time": True,
               "warning": "其他用户报告过：" + pc["down_hint"] if pc.get("down_hint") else None})

def h_heartbeat(st, c, b, pid):   # holding=false once the lease lapsed or someone else took the PC
    pc = usable(st, pid)
    if refresh(pc) != c.me: return ok({"holding": False})
    pc["holder_seen"] = now()
    return ok({"holding": True})

def h_release(st, c, b, pid):
    pc = usable(st, pid)
    if refresh(pc) != c.me: return ok({"released": False})
    pc["holder"] = None
    return ok({"released": True})

def h_events(st, c, b, pid):
    pc = usable(st, pid)
    n = 0
    for e in b.get("events") if isinstance(b.get("events"), list) else []:
        if not isinstance(e, dict) or not e.get("stage") or not e.get("code"): continue
        st["events"].append({"at": now(), "pc_id": pid, "user": c.me} | {k: v for k, v in pick(
            e, "stage", "code", "detail", "latency_ms", "duration_s", "session_key").items() if v is not None})
        stage, code, n = e["stage"], str(e["code"]), n + 1
        if stage == "probe" or (stage == "connect" and code in ("ok", "fail")):   # reachability hint for the list
            pc["down_hint"] = None if code in ("open", "ok") else (e.get("detail") or "%s %s" % (stage, code))
        if stage == "connect" and code == "ok": pc["last_connected_at"] = now()
    st["events"] = st["events"][-2000:]
    return ok({"accepted": n})

def h_uu(st, c, b):
    keys = ("device_id", "code", "name", "expires_at", "controlled_login")
    return ok({"items": [pick(u, *keys) for u in st["uu"] if u["expires_at"] > now()]})

# --- HTTP plumbing ---
AU, PC, ID = "/api/v1/auth/", "/api/v1/cloudpcs", r"/api/v1/cloudpcs/([^/]+)/"
ROUTES = [  # method, path regex, handler, guard (None | "auth" | "sub" | "uu")
    ("GET", AU + "local/options", h_options, None), ("GET", AU + "captcha", h_captcha, None),
    ("POST", AU + "local/code/send", h_send, None), ("POST", AU + "local/register", h_register, None),
    ("POST", AU + "local/login", h_login, None), ("POST", AU + "local/login-code", h_login_code, None),
    ("POST", AU + "local/password/reset", h_reset, None),
    ("GET", AU + "me", h_me, "auth"), ("POST", AU + "logout", h_logout, "auth"),
    ("GET", PC, h_list, "auth"), ("POST", PC, h_submit, "sub"),
    ("GET", PC + "/mine", h_mine, "sub"), ("POST", ID + "update", h_update, "sub"),
    ("POST", ID + "withdraw", h_withdraw, "sub"), ("POST", ID + "connect-ticket", h_ticket, "auth"),
    ("POST", ID + "heartbeat", h_heartbeat, "auth"), ("POST", ID + "release", h_release, "auth"),
    ("POST", ID + "events", h_events, "auth"), ("GET", r"(?:/.*)?/uuyc/list", h_uu, "uu"),
]

class Ctx:
    def __init__(self, headers, query):
        auth = headers.get("Authorization") or ""
        self.bearer = auth[7:].strip() if auth[:7].lower() == "bearer " else ""
        self.uu_token = (query.get("token") or [headers.get("X-Token") or ""])[0].strip()
        self.me = self.tok = None

def authorize(st, guard, c):
    if not guard: return
    rec = st["tokens"].get(sha(c.bearer)) if c.bearer else None
    if rec and rec["expires_at"] > now() and rec["email"] in st["users"]:
        c.me, c.tok = rec["email"], rec
        return
    if guard == "uu":
        if c.uu_token and c.uu_token in st["uu_tokens"]: return
        fail(40101, "需要登录 LY 账号或填写访问令牌", 401)
    # The submission calls map non-2xx replies to form errors (CloudPcApi.submissionError), so there
    # an unknown token is answered with HTTP 200 + 40101, which bizError turns into Unauthorized.
    fail(40101, "登录已过期，请重新登录", 200 if guard == "sub" else 401)

def dispatch(method, path, raw, c):
    for m, pat, fn, guard in ROUTES:
        mt = re.fullmatch(pat, path)
        if not mt or m != method: continue
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            return 400, 400, "请求体不是合法 JSON", None
        with Store() as st:
            try:
                authorize(st, guard, c)
                return fn(st, c, body if isinstance(body, dict) else {}, *map(unquote, mt.groups()))
            except Reply as r:
                return r.args
    return 404, 404, "接口不存在", None

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self): self.handle_call("GET")
    def do_POST(self): self.handle_call("POST")

    def handle_call(self, method):
        u = urlsplit(self.path)
        path = u.path.rstrip("/") or "/"
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            status, code, msg, data = dispatch(method, path, raw, Ctx(self.headers, parse_qs(u.query)))
        except Exception as e:   # keep serving; show the fault on the console
            status, code, msg, data = 500, 50000, "服务端内部错误", None
            self.log_error("%s %s: %r", method, path, e)
        out = json.dumps({"code": code, "message": msg, "data": data}, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

# --- commands ---
def cmd_parser():
    common = argparse.ArgumentParser(add_help=False)
    common.add_argument("--state", default=argparse.SUPPRESS, help="default stubs/backend/state.json")
    ap = argparse.ArgumentParser(description="LY backend stand-in", parents=[common])
    sub = ap.add_subparsers(dest="cmd", required=True)

    def cmd(name, *positional):
        p = sub.add_parser(name, parents=[common])
        for a in positional: p.add_argument(a)
        return p
    p = cmd("serve")
    p.add_argument("--host", default="127.0.0.1"); p.add_argument("--port", type=int, default=18080)
    p = cmd("add-user", "email", "password")
    p.add_argument("--nickname", default=""); p.add_argument("--no-submit", action="store_true", help="submit -> 40304")
    p = cmd("add-pc")
    for a in ("--owner", "--name", "--host"): p.add_argument(a, required=True)
    p.add_argument("--port", type=int, required=True)
    p.add_argument("--status", default="RUNNING", type=str.upper, choices=["RUNNING", "STOPPED", "STARTING"])
    p.add_argument("--user", default="Administrator"); p.add_argument("--password", default="")
    p = cmd("review", "id"); p.add_argument("decision", choices=["approve", "reject"])
    p.add_argument("--reason", default="资料不完整或地址无法访问")
    cmd("take", "pc_id", "email")
    p = cmd("add-uu", "device_id", "code")
    p.add_argument("--name", default=""); p.add_argument("--expires-in", type=int, default=86400)
    p.add_argument("--controlled-login", action="store_true")
    p.add_argument("--token", help="an access token (?token=) that may read the UU list")
    for name in ("events", "outbox"): cmd(name)
    return ap

def main(argv=None):
    global STATE, OUTBOX
    a = cmd_parser().parse_args(argv)
    STATE = os.path.abspath(getattr(a, "state", STATE))
    OUTBOX = os.path.join(os.path.dirname(STATE), "outbox.txt")
    if a.cmd == "serve":
        with Store(): pass   # creates the state file
        srv = ThreadingHTTPServer((a.host, a.port), Handler)
        print("LY backend stand-in on http://%s:%d, state %s" % (a.host, a.port, STATE), flush=True)
        try: srv.serve_forever()
        except KeyboardInterrupt: pass
    elif a.cmd == "outbox":
        if os.path.exists(OUTBOX): sys.stdout.write(open(OUTBOX, encoding="utf-8").read())
    else:
        with Store() as st: command(st, a)

def command(st, a):
    pc = st["pcs"].get(getattr(a, "id", None) or getattr(a, "pc_id", None) or "")
    if a.cmd in ("review", "take") and not pc: sys.exit("no such PC/submission")
    if a.cmd == "add-user":
        u = new_user(st, norm_email(a.email), a.password, a.nickname)
        u["can_submit"] = not a.no_submit
        print("user", u["email"], u["nickname"], "(submitting disabled)" if a.no_submit else "")
    elif a.cmd == "add-pc":
        f = {"name": a.name, "rdp_host": a.host, "rdp_port": a.port, "rdp_user": a.user, "rdp_password": a.password,
             "rdp_passwordless": not a.password, "rdp_domain": None, "region": None, "os": None,
             "security": "nla", "status": a.status.lower(), "note": ""}
        pc = new_pc(st, norm_email(a.owner), f, "approved")
        pc["reviewed_at"] = now()
        print(pc["id"], a.name, "%s:%d" % (a.host, a.port), pc["status"])
    elif a.cmd == "review":
        if a.decision == "approve":
            pc.update(audit_status="approved", reject_reason="", reviewed_at=now())
            if pc["status"] == "starting": pc["ready_at"] = now() + BOOT
        else:
            pc.update(audit_status="rejected", reject_reason=a.reason, reviewed_at=now(), holder=None)
        print(a.id, pc["audit_status"])
    elif a.cmd == "take":
        pc.update(holder=norm_email(a.email), holder_since=now(), holder_seen=now())
        print("%s held by %s (lapses %ds without heartbeat)" % (a.pc_id, pc["holder"], LEASE))
    elif a.cmd == "add-uu":
        st["uu"] = [u for u in st["uu"] if u["device_id"] != a.device_id] + [{
            "device_id": a.device_id, "code": a.code, "name": a.name, "expires_at": now() + a.expires_in,
            "controlled_login": a.controlled_login}]
        if a.token and a.token not in st["uu_tokens"]: st["uu_tokens"].append(a.token)
        print("uu", a.device_id, a.code)
    elif a.cmd == "events":
        for e in st["events"]:
            print(time.strftime("%m-%d %H:%M:%S", time.localtime(e["at"])), json.dumps({k: v for k, v in e.items() if k != "at"}, ensure_ascii=False))

if __name__ == "__main__":
    main()
