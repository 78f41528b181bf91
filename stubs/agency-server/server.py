#!/usr/bin/env python3
"""Stand-in for the agency's server (the instance the companion app pairs with), for local use only.

It is not the real server. It serves the endpoints of TravelAppApiService on in-memory state
loaded from agency.json next to this file; nothing is written back, a restart starts over.

    python3 stubs/agency-server/server.py 8089      # listens on 127.0.0.1:8089 only

Python 3 standard library only.
"""
import datetime
import hmac
import json
import os
import re
import struct
import sys
import threading
import unicodedata
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "agency.json")
ACTIVE_TRIP_EXCLUDED = {"Finalizado", "Cancelado"}
BOARDED, PENDING, NOT_APPLICABLE = "Abordado", "Pendiente", "No aplica"

LOCK = threading.Lock()  # one request at a time touches the state
S = {}                   # the state: agency.json plus "devices" (deviceId -> registration)


class ApiError(Exception):
    def __init__(self, status, message, body=None):
        super().__init__(message)
        self.status, self.message, self.body = status, message, body


def log(line):
    print(datetime.datetime.now().strftime("%H:%M:%S"), line, flush=True)


def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).replace(microsecond=0).isoformat().replace("+00:00", "Z")


def today():
    return datetime.date.today()


def load_state():
    with open(DATA_FILE, encoding="utf-8") as f:
        data = json.load(f)
    data.pop("_comment", None)
    for trip in data["trips"]:
        for p in trip["passengers"]:
            p.setdefault("departureBoardingStatus", PENDING)
            p.setdefault("returnBoardingStatus", PENDING if trip.get("hasReturn") else NOT_APPLICABLE)
            p.setdefault("deliveredSnackIds", [])
    data["devices"] = {}
    S.clear()
    S.update(data)


# ---------- look-ups ----------

def find(items, item_id, what):
    for item in items:
        if item["id"] == item_id:
            return item
    raise ApiError(404, f"{what} '{item_id}' no existe")


def user(user_id):
    return find(S["users"], user_id, "Usuario")


def all_passengers():
    for trip in S["trips"]:
        for p in trip["passengers"]:
            yield trip, p


def is_overdue(inv):
    return inv["status"] != "paid" and inv.get("dueDate") and \
        datetime.date.fromisoformat(inv["dueDate"]) < today()


def to_usd(amount, currency):
    rates = S["rates"]
    if currency == "USD":
        return amount
    if currency == "EUR":
        return amount * rates["eur"] / rates["usd"]
    return amount / rates["usd"]  # VES / Bs


# ---------- JSON shapes ----------

def media_url(host, name):
    return f"http://{host}/media/{name}.png" if name else None


def brand(host, dev=None):
    a = S["agency"]
    return {"isConfigured": True, "agencyName": a["name"], "primaryColor": a["primaryColor"],
            "accentColor": a["accentColor"], "logoUrl": media_url(host, a.get("logo")),
            "agentName": user(dev["userId"])["name"] if dev else None}


def trip_summary(trip):
    pax = trip["passengers"]
    return {"id": trip["id"], "title": trip["title"], "origin": trip["origin"],
            "destination": trip["destination"], "departureDate": trip["departureDate"],
            "departureTime": trip["departureTime"], "hasReturn": bool(trip.get("hasReturn")),
            "returnDate": trip.get("returnDate"), "returnTime": trip.get("returnTime"),
            "status": trip["status"], "includesSnacks": bool(trip["snacks"]),
            "totalSeats": trip["totalSeats"], "totalPax": len(pax),
            "boardedDeparturePax": sum(p["departureBoardingStatus"] == BOARDED for p in pax),
            "boardedReturnPax": sum(p["returnBoardingStatus"] == BOARDED for p in pax),
            "deliveredSnacksCount": sum(len(p["deliveredSnackIds"]) for p in pax)}


def passenger_item(trip, p):
    item = {k: p.get(k) for k in ("id", "purchaseId", "purchaseCode", "firstName", "lastName",
                                  "documentKind", "documentNumber", "seatNumber", "unitName",
                                  "meetingPointName", "departureBoardingStatus",
                                  "returnBoardingStatus", "phone")}
    item["fullName"] = f"{p['firstName']} {p['lastName']}".strip()
    item["includesSnacks"] = bool(trip["snacks"])
    item["deliveredSnackIds"] = list(p["deliveredSnackIds"])
    return item


def reservation_dto(r):
    exp = find(S["experiences"], r["experienceId"], "Experiencia")
    return {"id": r["id"], "reservationCode": r["reservationCode"], "experienceTitle": exp["title"],
            "contactName": r["contactName"], "checkinStatus": r["checkinStatus"],
            "passengers": [dict(p) for p in r["passengers"]]}


def payment_item(pay, host):
    client = find(S["clients"], pay["clientId"], "Cliente") if pay.get("clientId") else None
    method = find(S["paymentMethods"], pay["methodId"], "Método") if pay.get("methodId") else None
    return {"payment": {"id": pay["id"], "amount": pay["amount"], "currency": pay["currency"],
                        "status": pay["status"], "reference": pay.get("reference"),
                        "receiptUrl": media_url(host, pay.get("receipt")),
                        "createdAt": pay["createdAt"], "invoiceId": pay.get("invoiceId")},
            "contactName": f"{client['firstName']} {client['lastName']}".strip() if client else None,
            "referenceCode": pay.get("referenceCode"), "method": dict(method) if method else None}


def device_status(dev):
    u = user(dev["userId"])
    notes = [f"Dispositivo vinculado a {u['name']} ({u['role']})."]
    if dev.get("lastTestPush"):
        notes.append("Prueba push confirmada {at} (token {token}).".format(**dev["lastTestPush"]))
    if dev.get("lastLoginApproval"):
        la = dev["lastLoginApproval"]
        notes.append("Último inicio de sesión {} {}.".format(
            "aprobado" if la["approved"] else "rechazado", la["at"]))
    return {"ok": True, "isPaired": True, "isActive": dev["active"], "status": "paired",
            "message": " ".join(notes), "deviceId": dev["id"], "deviceName": dev["deviceName"],
            "agencyName": S["agency"]["name"], "agentName": u["name"], "userRole": u["role"],
            "error": None}


def ok(message):
    return 200, {"ok": True, "message": message}


# ---------- request context ----------

class Req:
    def __init__(self, handler, method, path, query, body):
        self.method, self.path, self.query, self.body = method, path, query, body
        self.headers = handler.headers
        self.host = handler.headers.get("Host") or f"127.0.0.1:{handler.server.server_address[1]}"

    def q(self, name, default=None):
        return self.query.get(name, [default])[0]

    def field(self, name, required=True):
        value = self.body.get(name) if isinstance(self.body, dict) else None
        if required and (value is None or (isinstance(value, str) and not value.strip())):
            raise ApiError(400, f"Falta el campo '{name}'")
        return value

    def device(self, device_id=None):
        """The paired device making the call: X-Device-Id header (or a given / query deviceId)."""
        device_id = device_id or self.headers.get("X-Device-Id") or self.q("deviceId")
        if not device_id:
            raise ApiError(401, "Falta el encabezado X-Device-Id")
        dev = S["devices"].get(device_id)
        if not dev or not dev["active"]:
            raise ApiError(401, "Dispositivo no vinculado")
        return dev


# ---------- auth & device ----------

def pair(r):
    secret = r.field("secret", False)
    if not isinstance(secret, str) or not hmac.compare_digest(secret.strip().encode(), S["agency"]["pairingSecret"].encode()):
        raise ApiError(400, "Secreto de vinculación inválido")
    if any(d["active"] for d in S["devices"].values()):
        raise ApiError(409, "Ya existe un dispositivo vinculado a esta instancia")
    if r.field("userId", False):
        u = user(r.field("userId"))
    elif r.field("agentEmail", False):
        email = r.field("agentEmail").strip().lower()
        u = next((x for x in S["users"] if x["email"].lower() == email), None)
        if not u:
            raise ApiError(400, f"No hay usuario con el correo {email}")
    else:
        u = next(x for x in S["users"] if x["role"] == "Admin")
    dev = {"id": str(uuid.uuid4()), "userId": u["id"], "active": True, "pairedAt": now_iso(),
           "deviceName": r.field("deviceName", False) or "Android",
           "deviceModel": r.field("deviceModel", False), "platform": r.field("platform", False) or "Android",
           "publicKey": r.field("publicKey", False), "fcmToken": r.field("fcmToken", False)}
    S["devices"][dev["id"]] = dev
    log(f"[pair] device {dev['id']} ({dev['deviceName']}) paired as {u['email']} / {u['role']}")
    b = brand(r.host)
    return 200, {"ok": True, "deviceId": dev["id"], "agencyName": b["agencyName"], "agentEmail": u["email"],
                 "agentName": u["name"], "userRole": u["role"],
                 "message": f"Dispositivo vinculado a {b['agencyName']}", "isConfigured": True,
                 "primaryColor": b["primaryColor"], "accentColor": b["accentColor"], "logoUrl": b["logoUrl"]}


def get_device_status(r):
    device_id = r.q("deviceId") or r.headers.get("X-Device-Id")
    if not device_id:
        raise ApiError(400, "Falta el parámetro deviceId")
    dev = S["devices"].get(device_id)
    if not dev or not dev["active"]:
        return 404, {"ok": False, "isPaired": False, "isActive": False, "status": "unpaired",
                     "deviceId": device_id, "error": "Dispositivo no vinculado a esta instancia"}
    return 200, device_status(dev)


def approve_login(r):
    dev = r.device(r.field("deviceId", False))
    token, approved = r.field("challengeToken"), r.field("approved")
    if not isinstance(approved, bool):
        raise ApiError(400, "El campo 'approved' debe ser true o false")
    dev["lastLoginApproval"] = {"challengeToken": token, "approved": approved, "at": now_iso()}
    log(f"[login] device {dev['id']} {'APPROVED' if approved else 'REJECTED'} challenge {token}")
    return ok("Inicio de sesión aprobado" if approved else "Inicio de sesión rechazado")


def update_fcm(r):
    dev = r.device(r.field("deviceId"))
    dev["fcmToken"] = r.field("fcmToken")
    log(f"[fcm] device {dev['id']} token updated")
    return ok("Token de notificaciones actualizado")


def confirm_test_push(r):
    token = r.field("testToken")
    dev = r.device(r.field("deviceId"))
    dev["lastTestPush"] = {"token": token, "at": now_iso()}
    log(f"[push] device {dev['id']} confirmed test push {token}")
    return ok("Notificación de prueba confirmada")


# ---------- ops ----------

def pending_payments(r):
    r.device()
    return 200, [payment_item(p, r.host) for p in S["payments"] if p["status"] == "pending"]


def review_payment(r, pid, approve):
    dev = r.device()
    pay = find(S["payments"], pid, "Pago")
    reason = None if approve else (r.field("reason") or "").strip()
    if pay["status"] != "pending":
        raise ApiError(409, f"El pago ya está {pay['status']}")
    pay["status"] = "approved" if approve else "rejected"
    pay.update(reviewedAt=now_iso(), reviewedBy=dev["userId"], rejectionReason=reason)
    log(f"[payment] {pid} {pay['status']} by {dev['userId']}" + (f": {reason}" if reason else ""))
    return ok("Pago aprobado" if approve else "Pago rechazado")


def mark_invoice_paid(r, inv_id):
    dev = r.device()
    inv = find(S["clientInvoices"], inv_id, "Factura")
    if inv["status"] == "paid":
        raise ApiError(409, f"La factura {inv['number']} ya está pagada")
    inv.update(status="paid", paidAt=now_iso())
    log(f"[invoice] client invoice {inv_id} marked paid by {dev['userId']}")
    return ok(f"Factura {inv['number']} marcada como pagada")


def get_rates(r):
    r.device()
    return 200, dict(S["rates"])


def sync_rates(r):
    dev = r.device()
    S["rates"]["updatedAt"] = now_iso()
    log(f"[rates] synced by {dev['userId']} at {S['rates']['updatedAt']} (usd {S['rates']['usd']})")
    return 200, dict(S["rates"])


def agency_invoices(r):
    r.device()
    return 200, sorted((dict(i) for i in S["agencyInvoices"]), key=lambda i: i.get("issueDate") or "", reverse=True)


def dashboard(r):
    dev = r.device()
    u = user(dev["userId"])
    rates = S["rates"]
    pending = [p for p in S["payments"] if p["status"] == "pending"]
    total_usd = sum(to_usd(p["amount"], p["currency"]) for p in pending)
    overdue = sorted((i for i in S["agencyInvoices"] if is_overdue(i)), key=lambda i: i["dueDate"])
    overdue_total = round(sum(i["residualAmount"] for i in overdue), 2)
    expiry = S["agency"].get("planExpiryDate")
    exps = []
    for e in S["experiences"]:
        booked = sum(len(res["passengers"]) for res in S["reservations"] if res["experienceId"] == e["id"])
        exps.append({k: e.get(k) for k in ("id", "title", "destination", "departureDate", "departureTime",
                                           "totalCapacity")} | {"bookedSeats": booked})
    transfers = []
    for t in S["trips"]:
        if t["status"] in ACTIVE_TRIP_EXCLUDED:
            continue
        transfers.append({k: t.get(k) for k in ("id", "title", "origin", "destination", "departureDate",
                                                "departureTime", "totalSeats", "company", "confirmationCode",
                                                "vehicleType", "carClass")}
                         | {"soldSeats": len(t["passengers"]), "pickupLocation": t["origin"],
                            "dropoffLocation": t["destination"],
                            "pickupDatetime": f"{t['departureDate']}T{t['departureTime']}"})
    return 200, {
        "userRole": u["role"], "agentName": u["name"], "rates": dict(rates),
        "pendingPaymentsCount": len(pending), "pendingPaymentsTotalUsd": round(total_usd, 2),
        "pendingPaymentsTotalBs": round(total_usd * rates["usd"], 2),
        "activeExperiences": exps, "activeTransfers": transfers,
        "isBillingBlocked": bool(overdue),
        "billingMessage": (f"Cuenta bloqueada: {len(overdue)} factura(s) vencida(s) por {overdue_total:.2f} USD. "
                           "Regulariza el pago para reactivar el servicio.") if overdue else None,
        "overdueInvoicesCount": len(overdue), "overdueTotalAmount": overdue_total,
        "overdueInvoiceUrl": overdue[0]["invoiceUrl"] if overdue else None,
        "expiryDate": expiry,
        "daysRemaining": (datetime.date.fromisoformat(expiry) - today()).days if expiry else None}


def get_brand(r):
    return 200, brand(r.host, r.device())


def notifications(r):
    r.device()
    try:
        limit = int(r.q("limit", "50"))
    except ValueError:
        limit = 0
    if limit < 1:
        raise ApiError(400, "limit debe ser un entero positivo")
    items = sorted(S["notifications"], key=lambda n: n["createdAt"], reverse=True)
    return 200, {"notifications": [dict(n) for n in items[:limit]],
                 "unreadCount": sum(not n["isRead"] for n in S["notifications"])}


def read_notification(r, nid):
    r.device()
    find(S["notifications"], nid, "Notificación")["isRead"] = True
    return ok("Notificación marcada como leída")


def read_all_notifications(r):
    r.device()
    unread = [n for n in S["notifications"] if not n["isRead"]]
    for n in unread:
        n["isRead"] = True
    return ok(f"{len(unread)} notificación(es) marcada(s) como leída(s)")


def fold(text):
    """Lower case without accents, so "perez" finds "Pérez"."""
    decomposed = unicodedata.normalize("NFKD", text.strip().lower())
    return "".join(ch for ch in decomposed if not unicodedata.combining(ch))


def search_clients(r):
    r.device()
    q = fold(r.q("q") or "")
    def hit(c):
        hay = [f"{c['firstName']} {c['lastName']}", c["documentNumber"], c["email"], c["phone"]]
        return any(q in fold(h or "") for h in hay)
    return 200, [dict(c) for c in S["clients"] if not q or hit(c)]


# ---------- check-in ----------

def checkin_trips(r):
    r.device()
    return 200, [trip_summary(t) for t in S["trips"] if t["status"] not in ACTIVE_TRIP_EXCLUDED]


def trip_passengers(r, tid):
    r.device()
    trip = find(S["trips"], tid, "Viaje")
    return 200, {"trip": trip_summary(trip), "snacks": [dict(s) for s in trip["snacks"]],
                 "passengers": [passenger_item(trip, p) for p in trip["passengers"]]}


def find_passenger(pid):
    for trip, p in all_passengers():
        if p["id"] == pid:
            return trip, p
    raise ApiError(404, f"Pasajero '{pid}' no existe")


def board(r, pid):
    dev = r.device()
    leg = r.q("type", "departure")
    if leg not in ("departure", "return"):
        raise ApiError(400, "type debe ser departure o return")
    trip, p = find_passenger(pid)
    if leg == "return" and not trip.get("hasReturn"):
        raise ApiError(400, "Este viaje no tiene regreso")
    key = "departureBoardingStatus" if leg == "departure" else "returnBoardingStatus"
    if p[key] == BOARDED:
        raise ApiError(409, f"{p['firstName']} {p['lastName']} ya abordó ({leg})")
    p[key] = BOARDED
    log(f"[boarding] {pid} {leg} boarded on {trip['id']} by {dev['userId']}")
    return ok(f"{p['firstName']} {p['lastName']} abordado")


def deliver_snack(r, pid):
    dev = r.device()
    snack_id = (r.q("snackId") or "").strip()
    trip, p = find_passenger(pid)
    if not trip["snacks"]:
        raise ApiError(400, "Este viaje no incluye snacks")
    if snack_id not in {s["id"] for s in trip["snacks"]}:
        raise ApiError(400, f"Snack '{snack_id}' no pertenece a este viaje")
    if snack_id in p["deliveredSnackIds"]:
        raise ApiError(409, "Ese snack ya fue entregado a este pasajero")
    p["deliveredSnackIds"].append(snack_id)
    log(f"[snack] {snack_id} delivered to {pid} on {trip['id']} by {dev['userId']}")
    return ok("Snack entregado")


def lookup(r):
    r.device()
    code = r.field("reservationCode").strip().lower()
    res = next((x for x in S["reservations"] if x["reservationCode"].lower() == code), None)
    if not res:
        return 404, {"reservation": None, "message": "No se encontró la reserva", "error": "No se encontró la reserva"}
    return 200, {"reservation": reservation_dto(res), "message": f"Reserva de {res['contactName']}"}


def submit_checkin(r, rid):
    dev = r.device()
    res = find(S["reservations"], rid, "Reserva")
    ids = r.field("passengerIds")
    if not isinstance(ids, list) or not ids:
        raise ApiError(400, "passengerIds debe ser una lista no vacía")
    by_id = {p["id"]: p for p in res["passengers"]}
    unknown = [i for i in ids if i not in by_id]
    if unknown:
        raise ApiError(400, f"Pasajeros que no son de esta reserva: {', '.join(map(str, unknown))}")
    for i in ids:
        by_id[i]["checkedIn"] = True
    done = sum(p["checkedIn"] for p in res["passengers"])
    res["checkinStatus"] = "Completado" if done == len(res["passengers"]) else "Parcial"
    log(f"[checkin] {rid}: {len(ids)} passenger(s) checked in by {dev['userId']} -> {res['checkinStatus']}")
    return ok(f"Check-in registrado ({done}/{len(res['passengers'])})")


def ticket(r, code):
    r.device()
    rows = [(t, p) for t, p in all_passengers() if p["purchaseCode"].lower() == code.lower()]
    if not rows:
        raise ApiError(404, f"No hay boleto con el código {code}")
    t = rows[0][0]
    lines = [S["agency"]["name"], f"Boleto de traslado {rows[0][1]['purchaseCode']}", "",
             f"{t['title']}", f"Salida: {t['departureDate']} {t['departureTime']}  {t['origin']} -> {t['destination']}"]
    if t.get("hasReturn"):
        lines.append(f"Regreso: {t.get('returnDate')} {t.get('returnTime')}")
    lines += [f"Empresa: {t.get('company')}  Confirmación: {t.get('confirmationCode')}", "", "Pasajeros:"]
    for _, p in rows:
        seat = f"asiento {p['seatNumber']}" if p.get("seatNumber") else "sin asiento"
        lines.append(f"- {p['firstName']} {p['lastName']} ({p['documentKind']} {p['documentNumber']}), "
                     f"{seat}, {p['unitName']}, punto de encuentro {p['meetingPointName']}")
    return 200, ("text", "\n".join(lines) + "\n", f"boleto-{rows[0][1]['purchaseCode']}.txt")


# ---------- media (receipt images and logo, generated) ----------

def png(rgb, size=48):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\x00" + bytes(rgb) * size) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def media(r, name):
    if name == S["agency"].get("logo"):
        colour = S["agency"]["primaryColor"].lstrip("#")
        rgb = tuple(int(colour[i:i + 2], 16) for i in (0, 2, 4))
    elif any(p.get("receipt") == name for p in S["payments"]):
        c = zlib.crc32(name.encode())
        rgb = (160 + c % 96, 160 + (c >> 8) % 96, 160 + (c >> 16) % 96)
    else:
        raise ApiError(404, f"No existe la imagen {name}")
    return 200, ("png", png(rgb), None)


# ---------- routing ----------

ROUTES = [
    ("POST", r"/api/mobile/auth/pair", pair),
    ("GET", r"/api/mobile/auth/device-status", get_device_status),
    ("POST", r"/api/mobile/auth/approve", approve_login),
    ("POST", r"/api/mobile/auth/update-fcm", update_fcm),
    ("POST", r"/api/mobile/auth/test-confirm", confirm_test_push),
    ("GET", r"/api/mobile/ops/payments/pending", pending_payments),
    ("POST", r"/api/mobile/ops/payments/([^/]+)/approve", lambda r, i: review_payment(r, i, True)),
    ("POST", r"/api/mobile/ops/payments/([^/]+)/reject", lambda r, i: review_payment(r, i, False)),
    ("GET", r"/api/mobile/ops/rates", get_rates),
    ("POST", r"/api/mobile/ops/rates/sync", sync_rates),
    ("GET", r"/api/mobile/ops/invoices", agency_invoices),
    ("POST", r"/api/mobile/ops/invoices/([^/]+)/mark-paid", mark_invoice_paid),
    ("GET", r"/api/mobile/ops/dashboard", dashboard),
    ("GET", r"/api/mobile/ops/brand", get_brand),
    ("GET", r"/api/mobile/ops/notifications", notifications),
    ("POST", r"/api/mobile/ops/notifications/read-all", read_all_notifications),
    ("POST", r"/api/mobile/ops/notifications/([^/]+)/read", read_notification),
    ("GET", r"/api/mobile/ops/clients/search", search_clients),
    ("GET", r"/api/mobile/checkin/trips", checkin_trips),
    ("GET", r"/api/mobile/checkin/trip/([^/]+)/passengers", trip_passengers),
    ("POST", r"/api/mobile/checkin/submit/([^/]+)", submit_checkin),
    ("POST", r"/api/mobile/checkin/lookup", lookup),
    ("POST", r"/api/mobile/checkin/transfer-passenger/([^/]+)/boarding", board),
    ("POST", r"/api/mobile/checkin/transfer-passenger/([^/]+)/snack", deliver_snack),
    ("GET", r"/api/mobile/checkin/transfer-ticket/([^/]+)", ticket),
    ("GET", r"/media/([A-Za-z0-9_.-]+)\.png", media),
]


class Handler(BaseHTTPRequestHandler):
    server_version = "AgencyServerStandIn/1.0"
    protocol_version = "HTTP/1.1"  # keep-alive, as the app's HTTP client reuses connections

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        parts = urlsplit(self.path)
        path = parts.path.rstrip("/") or "/"
        try:
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise ApiError(400, "El cuerpo no es JSON válido")
            matched = [(m, h, mt) for m, rx, h in ROUTES for mt in [re.fullmatch(rx, path)] if mt]
            if not matched:
                raise ApiError(404, f"No existe {path}")
            route = next(((h, mt) for m, h, mt in matched if m == method), None)
            if not route:
                raise ApiError(405, f"Método {method} no permitido en {path}")
            handler, mt = route
            req = Req(self, method, path, parse_qs(parts.query), body)
            with LOCK:
                status, payload = handler(req, *[unquote(g) for g in mt.groups()])
        except ApiError as e:
            status, payload = e.status, {"ok": False, "error": e.message, "message": e.message}
        except Exception as e:  # a bug in the stand-in: say so instead of dropping the connection
            log(f"[error] {method} {path}: {e!r}")
            status, payload = 500, {"ok": False, "error": f"Error interno: {e}", "message": "Error interno"}
        self.send(status, payload)

    def send(self, status, payload):
        filename = None
        if isinstance(payload, tuple) and payload[0] == "png":
            data, ctype = payload[1], "image/png"
        elif isinstance(payload, tuple) and payload[0] == "text":
            data, ctype, filename = payload[1].encode("utf-8"), "text/plain; charset=utf-8", payload[2]
        else:
            data, ctype = json.dumps(payload, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        if filename:
            self.send_header("Content-Disposition", f'attachment; filename="{filename}"')
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        log(f"{self.address_string()} {fmt % args}")


def main():
    if len(sys.argv) != 2 or not sys.argv[1].isdigit():
        sys.exit("usage: python3 stubs/agency-server/server.py PORT")
    load_state()
    port = int(sys.argv[1])
    httpd = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    log(f"Stand-in agency server for '{S['agency']['name']}' on http://127.0.0.1:{port} "
        f"(data: {DATA_FILE}; state is in memory only)")
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
