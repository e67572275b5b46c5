// A small in-memory stand-in for the driver API server, used for local runs and tests; it is also
// the SMS gateway (codes are printed to stdout). Nothing is kept after exit.
// Run: node stubs/driver-api.js [--port N] [--seed FILE] [--confirm-after SECONDS]
// Progress actions: POST v1/driver/orders/{id}/start (assigned → in_service), /arrive (in_service → awaiting_merchant).
'use strict';
const http = require('http'), fs = require('fs'), path = require('path'), crypto = require('crypto');

const arg = (name, def) => { const i = process.argv.indexOf('--' + name); return i > 0 ? process.argv[i + 1] : def; };
const PORT = +arg('port', 0), CONFIRM_AFTER = +arg('confirm-after', 30);
const START = Date.now(), MIN = 60e3, DAY = 86400e3, SH = 8 * 3600e3; // Asia/Shanghai: UTC+8, no DST
const UNITS = { Seconds: 1e3, Minutes: MIN, Hours: 3600e3, Days: DAY };

const iso = t => new Date(Math.floor(t / 1000) * 1000).toISOString().replace('.000Z', 'Z');
const nowIso = () => iso(Date.now());
const shDate = t => new Date((typeof t === 'string' ? Date.parse(t) : t) + SH).toISOString().slice(0, 10);
const shTime = t => new Date(Date.parse(t) + SH).toISOString().slice(11, 16);
const str = v => (typeof v === 'string' ? v.trim() : '');
const pick = (o, keys) => Object.fromEntries(keys.split(' ').map(k => [k, o[k] ?? null]));
const newId = p => `${p}-${crypto.randomBytes(4).toString('hex')}`;
const desc = (list, field) => list.sort((a, b) => Date.parse(b[field]) - Date.parse(a[field]));

class Fail extends Error { constructor(status, code, message) { super(message); this.status = status; this.code = code; } }
const fail = (status, code, message) => { throw new Fail(status, code, message); };

// Seed: any numeric field "xInSeconds|Minutes|Hours|Days" becomes "xAt" (an ISO instant relative to now).
function relTimes(v) {
  if (Array.isArray(v)) return v.map(relTimes);
  if (!v || typeof v !== 'object') return v;
  const out = {};
  for (const [k, x] of Object.entries(v)) {
    const m = /^(\w+)In(Seconds|Minutes|Hours|Days)$/.exec(k);
    if (m && typeof x === 'number') out[m[1] + 'At'] = iso(START + x * UNITS[m[2]]);
    else out[k] = relTimes(x);
  }
  return out;
}

const seed = relTimes(JSON.parse(fs.readFileSync(arg('seed', path.join(__dirname, 'seed.json')), 'utf8')));
const vipConfig = Object.assign({ paymentAvailable: false, wechatAppId: '', plans: [] }, seed.vip);
const S = {
  vehicles: new Map((seed.vehicles || []).map(v => [v.id, pick(v, 'id name')])),
  drivers: new Map(), orders: new Map(), tokens: new Map(), sms: new Map(),
};

function addDriver(d) {
  d = Object.assign({ demo: false, payments: [], restrictions: [], cases: [], closures: [], messages: [] }, d);
  d.pushIds = new Set(); d.keys = new Map();
  d.wallet = Object.assign({ availableCents: 0, heldCents: 0, ledger: [], withdrawals: [] }, d.wallet);
  const q = d.qualification = Object.assign({
    status: 'pending', reason: null, vehicleId: null, plateNumber: null, expiresOn: null,
    requestedDocuments: [], documents: [], version: 1,
  }, d.qualification);
  if (q.expiresAt) { q.expiresOn = shDate(q.expiresAt); delete q.expiresAt; }
  for (const p of d.payments) if (p.refund) p.refund = { paymentId: p.id, priceCents: p.priceCents, ...p.refund };
  desc(d.messages, 'createdAt'); desc(d.wallet.ledger, 'occurredAt'); desc(d.wallet.withdrawals, 'requestedAt');
  desc(d.payments, 'createdAt'); desc(d.restrictions, 'createdAt'); desc(d.cases, 'createdAt'); desc(d.closures, 'createdAt');
  S.drivers.set(d.id, d);
  return d;
}
(seed.drivers || []).forEach(addDriver);

// Orders: pickupDay (0 today, 1 tomorrow, ...) and pickupTime "HH:MM" count from the Shanghai date.
// A today-order that would pick up within 30 minutes moves to now+30 min, but never past 23:59:59 today.
const today = Math.floor((START + SH) / DAY) * DAY - SH;
for (const o of seed.orders || []) {
  if (o.pickupTime != null) {
    const [h, m] = o.pickupTime.split(':').map(Number);
    let t = today + (o.pickupDay || 0) * DAY + (h * 60 + m) * MIN;
    if (!o.pickupDay) t = Math.max(t, Math.min(START + 30 * MIN, today + DAY - 1000));
    o.pickupAt = iso(t);
  }
  delete o.pickupDay; delete o.pickupTime;
  S.orders.set(o.id, Object.assign({ status: o.driverId ? 'assigned' : 'open', driverId: null, version: 1 }, o));
  if (o.status === 'awaiting_merchant') scheduleConfirm(S.orders.get(o.id));
}

// ---- helpers over the state ----
const userJson = d => ({ id: d.id, role: 'driver', displayName: d.displayName });
function session(d) {
  const token = crypto.randomBytes(24).toString('hex');
  S.tokens.set(token, d.id);
  return { token, user: userJson(d) };
}
const findDriver = fn => [...S.drivers.values()].find(fn);
const needKey = body => str(body.requestKey) || fail(422, 'request_key_required', '缺少请求编号，请重试。');
// Idempotency: the first call with a key makes the result, later calls with that key answer it again.
function once(d, kind, key, make) {
  const k = kind + ':' + key;
  if (!d.keys.has(k)) d.keys.set(k, make());
  return d.keys.get(k);
}
function page(list, q, l = 'limit', o = 'offset') {
  const off = Math.max(0, parseInt(q.get(o)) || 0), lim = parseInt(q.get(l));
  return list.slice(off, isNaN(lim) ? undefined : off + Math.max(0, lim));
}
const byPickup = (a, b) => Date.parse(a.pickupAt) - Date.parse(b.pickupAt);
const inHall = (o, now) => o.status === 'open' && !o.driverId && !(Date.parse(o.availableAt) > now);

function orderJson(o, d) {
  const mine = o.driverId === d.id, v = S.vehicles.get(o.vehicleId);
  return {
    ...pick(o, 'id status merchantName vehicleId pickup dropoff pickupAt fareCents feeNote pickupNote version regularOpensAt availableAt'),
    isCurrentDriver: mine, vehicleName: v ? v.name : o.vehicleId,
    contactName: mine ? o.contactName ?? null : null, contactPhone: mine ? o.contactPhone ?? null : null,
  };
}
function myOrder(d, id) {
  const o = S.orders.get(id);
  if (!o || o.driverId !== d.id) fail(404, 'order_not_found', '订单不存在。');
  return o;
}
const note = (d, o, title) => d.messages.unshift({ id: newId('m'), orderId: o.id, title, createdAt: nowIso() });
const route = o => `${o.pickup} → ${o.dropoff}`;
const yuan = c => `¥${(c / 100).toFixed(2)}`;

// The merchant's confirmation: no client sends it, so it comes by itself after --confirm-after seconds.
function scheduleConfirm(o) {
  setTimeout(() => {
    const d = S.drivers.get(o.driverId);
    if (o.status !== 'awaiting_merchant' || !d) return;
    o.status = 'completed'; o.version++;
    const w = d.wallet, sourceKey = 'order-fare:' + o.id;
    if (!w.ledger.some(e => e.sourceKey === sourceKey)) {
      w.availableCents += o.fareCents;
      w.ledger.unshift({ id: newId('le'), kind: 'order_fare', amountCents: o.fareCents, sourceKey, occurredAt: nowIso() });
    }
    note(d, o, `商户已确认完成，运费 ${yuan(o.fareCents)} 已入账`);
    console.log(`merchant confirmed order ${o.id}`);
  }, CONFIRM_AFTER * 1000);
}

// Restriction records are changes; the latest record of a kind tells the current state.
const latest = (d, kind) => d.restrictions.find(r => (r.kind || 'restriction') === kind);
function qualJson(d) {
  const q = d.qualification, r = latest(d, 'restriction'), b = latest(d, 'blacklist');
  const restricted = !!r?.restricted, blacklisted = !!b?.restricted;
  const days = q.expiresOn ? Math.round((Date.parse(q.expiresOn) - Date.parse(shDate(Date.now()))) / DAY) : null;
  return {
    ...pick(q, 'status expiresOn vehicleId plateNumber reason version'),
    restricted, restrictionReason: restricted ? r.reason : null,
    blacklisted, blacklistReason: blacklisted ? b.reason : null,
    certificateDaysRemaining: days, vehicleName: S.vehicles.get(q.vehicleId)?.name ?? null,
    requestedDocuments: q.requestedDocuments, documents: q.documents.map(x => pick(x, 'kind originalName')),
    eligible: q.status === 'approved' && !restricted && !blacklisted && (days === null || days >= 0),
    vehicles: [...S.vehicles.values()],
  };
}

// VIP runs until the latest expiry of the driver's own vipExpiresAt and started, unrefunded paid payments.
function vipUntil(d) {
  const now = Date.now();
  let end = Date.parse(d.vipExpiresAt) || 0;
  for (const p of d.payments) {
    if (p.status === 'paid' && p.refund?.status !== 'refunded' && !(Date.parse(p.startsAt) > now)) end = Math.max(end, Date.parse(p.expiresAt) || 0);
  }
  return end > now ? iso(end) : null;
}
const refundJson = r => pick(r, 'paymentId priceCents status reason reviewNote resultNote updatedAt');
const payJson = p => ({ ...pick(p, 'id planId priceCents durationDays status createdAt confirmedAt startsAt expiresAt'), refund: p.refund ? refundJson(p.refund) : null });
const myPayment = (d, id) => d.payments.find(p => p.id === id) || fail(404, 'payment_not_found', '支付单不存在。');
const caseJson = c => pick(c, 'id status orderId restrictionId category description resolution createdAt updatedAt attachmentName');

// The single file part of a multipart/form-data body; its original name comes from filename*.
function filePart({ req, raw }) {
  const none = () => fail(422, 'file_required', '请选择要上传的文件。');
  const b = /boundary=(?:"([^"]+)"|([^;\s]+))/.exec(req.headers['content-type'] || '') || none();
  const sep = '--' + (b[1] || b[2]);
  const start = raw.indexOf(sep), head = raw.indexOf('\r\n\r\n', start), end = raw.indexOf('\r\n' + sep, head);
  if (start < 0 || head < 0 || end < 0) none();
  const headers = raw.subarray(start, head).toString('utf8');
  const star = /filename\*=UTF-8''([^;\s]+)/i.exec(headers), plain = /filename="([^"]*)"/i.exec(headers);
  if ((!star && !plain) || end <= head + 4) none();
  let name = plain ? plain[1] : '';
  try { if (star) name = decodeURIComponent(star[1]); } catch { /* keep the plain name */ }
  return name.trim() || 'document';
}

// ---- routes ----
const routes = [];
const on = (method, pattern, fn, open = false) =>
  routes.push({ method, re: new RegExp('^/' + pattern.replace(/:\w+/g, '([^/]+)') + '$'), fn, open });

on('POST', 'v1/auth/login', ({ body }) => {
  const a = str(body.account);
  const d = findDriver(d => (d.account === a || d.phone === a) && d.password != null && d.password === body.password);
  // 422, not 401: a JVM HttpURLConnection drops the body of a 401 answer to a streamed POST.
  return d ? session(d) : fail(422, 'invalid_credentials', '账号或密码错误。');
}, true);

on('POST', 'v1/auth/demo', ({ body }) => {
  const d = findDriver(d => d.account === str(body.account));
  return d?.demo ? session(d) : fail(403, 'demo_unavailable', '该账号不支持演示登录。');
}, true);

on('POST', 'v1/auth/sms/request', ({ body }) => {
  const phone = str(body.phone), now = Date.now();
  if (body.role !== 'driver') fail(422, 'invalid_role', '仅支持司机账号登录。');
  if (!/^1[3-9]\d{9}$/.test(phone)) fail(422, 'invalid_phone', '请输入正确的手机号。');
  for (const [id, c] of S.sms) {
    if (c.phone !== phone) continue;
    if (c.retryAt > now) fail(429, 'sms_too_frequent', `验证码发送过于频繁，请 ${Math.ceil((c.retryAt - now) / 1000)} 秒后再试。`);
    S.sms.delete(id); // a new code replaces the old one
  }
  const c = { id: newId('sms'), phone, code: String(crypto.randomInt(1e6)).padStart(6, '0'), retryAt: now + 60e3, expiresAt: now + 300e3 };
  S.sms.set(c.id, c);
  console.log(`SMS to ${phone}: 验证码 ${c.code}，5 分钟内有效 (challenge ${c.id})`);
  return { challengeId: c.id, retryAfterSeconds: 60, expiresInSeconds: 300, demoCode: c.code };
}, true);

on('POST', 'v1/auth/sms/verify', ({ body }) => {
  const c = S.sms.get(str(body.challengeId));
  if (body.role !== 'driver') fail(422, 'invalid_role', '仅支持司机账号登录。');
  if (!c || c.phone !== str(body.phone) || c.expiresAt <= Date.now()) fail(422, 'code_expired', '验证码已失效，请重新获取。');
  if (str(body.code) !== c.code) fail(422, 'code_invalid', '验证码错误。');
  let d = findDriver(d => d.phone === c.phone);
  if (!d) {
    const name = str(body.displayName);
    if (!name) fail(422, 'registration_required', '该手机号尚未注册，请填写姓名并同意协议后注册。');
    if (body.agreementAccepted !== true) fail(422, 'agreement_required', '请先阅读并同意用户协议和隐私政策。');
    d = addDriver({ id: newId('drv'), account: c.phone, phone: c.phone, displayName: name, qualification: { requestedDocuments: ['license', 'vehicle'] } });
  }
  S.sms.delete(c.id);
  return session(d);
}, true);

on('GET', 'v1/auth/me', ({ d }) => userJson(d));
on('POST', 'v1/auth/logout', ({ token }) => { S.tokens.delete(token); return {}; });

on('GET', 'v1/info/legal', () => pick(seed.legal || {}, 'termsUrl privacyUrl'), true);

on('GET', 'v1/notifications/config', () => ({ androidPushEnabled: !!seed.androidPushEnabled }));
on('POST', 'v1/notifications/android', ({ d, body }) => {
  const id = str(body.registrationId) || fail(422, 'registration_required', '缺少推送注册编号。');
  for (const x of S.drivers.values()) x.pushIds.delete(id); // one device, one driver
  d.pushIds.add(id);
  return {};
});
on('POST', 'v1/notifications/android/remove', ({ d, body }) => { d.pushIds.delete(str(body.registrationId)); return {}; });

on('GET', 'v1/account/closure', ({ d }) => (d.closures[0] ? pick(d.closures[0], 'id status reason note createdAt updatedAt') : null));
on('POST', 'v1/account/closure', ({ d, body }) => {
  const reason = str(body.reason), last = d.closures[0];
  if (last?.status === 'pending') fail(409, 'closure_pending', '注销申请正在审核中，请勿重复提交。');
  if (last?.status === 'approved') fail(409, 'closure_approved', '账号注销申请已通过。');
  if (!reason || reason.length > 160) fail(422, 'invalid_reason', '请填写注销原因（不超过 160 字）。');
  const t = nowIso(), c = { id: newId('close'), status: 'pending', reason, note: null, createdAt: t, updatedAt: t };
  d.closures.unshift(c);
  return pick(c, 'id status reason note createdAt updatedAt');
});

on('GET', 'v1/driver/hall', ({ d, q }) => {
  const now = Date.now(), text = str(q.get('q')).toLowerCase(), date = q.get('pickupDate'), vehicle = q.get('vehicleId');
  const list = [...S.orders.values()].filter(o => inHall(o, now) &&
    (!date || shDate(o.pickupAt) === date) && (!vehicle || o.vehicleId === vehicle) &&
    (!text || [o.pickup, o.dropoff].some(s => s.toLowerCase().includes(text)))).sort(byPickup);
  const orders = page(list, q).map(o => orderJson(o, d));
  return q.get('snapshot') === '1' ? { orders, observedAt: iso(now) } : orders;
});

on('POST', 'v1/driver/orders/:id/claim', ({ d, m: [id], body }) => orderJson(once(d, 'claim', needKey(body), () => {
  const o = S.orders.get(id);
  if (!o || (o.status === 'open' && !o.driverId && !inHall(o, Date.now()))) fail(404, 'order_not_found', '订单不存在或已下架。');
  if (o.driverId === d.id) fail(409, 'order_claimed', '您已接下该订单。');
  if (o.driverId || o.status !== 'open') fail(409, 'order_taken', '手慢了，订单已被其他司机接走。');
  if (!qualJson(d).eligible) fail(403, 'not_eligible', '资质未通过审核或账号受限，暂不能接单。');
  if (Date.parse(o.regularOpensAt) > Date.now() && !vipUntil(d)) {
    fail(403, 'vip_only', `该订单目前仅限会员抢单，普通司机可于 ${shTime(o.regularOpensAt)} 后接单。`);
  }
  o.driverId = d.id; o.status = 'assigned'; o.version++;
  note(d, o, `接单成功：${route(o)}`);
  return o;
}), d));

on('GET', 'v1/driver/orders', ({ d, q }) => {
  const view = q.get('view'), states = { active: ['assigned', 'in_service', 'awaiting_merchant'], history: ['completed', 'cancelled'] }[view];
  if (view && !states) fail(422, 'invalid_view', '不支持的订单视图。');
  const list = [...S.orders.values()].filter(o => o.driverId === d.id && (!states || states.includes(o.status))).sort(byPickup);
  if (view !== 'active') list.reverse(); // history: newest first
  return page(list, q).map(o => orderJson(o, d));
});
on('GET', 'v1/driver/orders/:id', ({ d, m: [id] }) => orderJson(myOrder(d, id), d));

const STEPS = { start: ['assigned', 'in_service', '已开始服务'], arrive: ['in_service', 'awaiting_merchant', '已送达，等待商户确认'] };
on('POST', 'v1/driver/orders/:id/:action', ({ d, m: [id, action], body }) => {
  const step = Object.hasOwn(STEPS, action) ? STEPS[action] : fail(404, 'not_found', '接口不存在。');
  const o = myOrder(d, id);
  return orderJson(once(d, 'progress', needKey(body), () => {
    if (body.version !== o.version) fail(409, 'version_conflict', '订单已更新，请刷新后重试。');
    if (o.status !== step[0]) fail(409, 'invalid_state', '订单当前状态不能执行此操作。');
    o.status = step[1]; o.version++;
    note(d, o, `${step[2]}：${route(o)}`);
    if (action === 'arrive') scheduleConfirm(o);
    return o;
  }), d);
});

on('GET', 'v1/driver/messages', ({ d, q }) => page(d.messages, q).map(x => pick(x, 'id orderId title createdAt')));

const withdrawalJson = w => pick(w, 'requestKey amountCents status requestedAt finishedAt');
on('GET', 'v1/driver/wallet', ({ d, q }) => {
  const w = d.wallet;
  return {
    availableCents: w.availableCents, heldCents: w.heldCents,
    ledger: page(w.ledger, q, 'ledgerLimit', 'ledgerOffset').map(e => pick(e, 'id kind amountCents sourceKey occurredAt')),
    withdrawals: page(w.withdrawals, q, 'withdrawalLimit', 'withdrawalOffset').map(withdrawalJson),
  };
});
on('POST', 'v1/driver/withdrawals', ({ d, body }) => withdrawalJson(once(d, 'withdrawal', needKey(body), () => {
  const a = body.amountCents, w = d.wallet;
  if (!Number.isInteger(a) || a <= 0) fail(422, 'invalid_amount', '提现金额必须大于 0。');
  if (a > w.availableCents) fail(422, 'insufficient_balance', '提现金额超过可提现余额。');
  w.availableCents -= a; w.heldCents += a;
  const x = { requestKey: str(body.requestKey), amountCents: a, status: 'pending', requestedAt: nowIso(), finishedAt: null };
  w.withdrawals.unshift(x);
  return x;
})));

on('GET', 'v1/driver/vip', ({ d, q }) => {
  const expiresAt = vipUntil(d), pending = d.payments.find(p => p.status === 'pending');
  return {
    active: !!expiresAt, expiresAt, plans: vipConfig.plans.map(p => pick(p, 'id priceCents durationDays version')),
    payments: page(d.payments, q).map(payJson), paymentAvailable: !!vipConfig.paymentAvailable,
    paymentMode: 'wechat', wechatAppId: vipConfig.wechatAppId, pendingPayment: pending ? payJson(pending) : null,
  };
});
on('POST', 'v1/driver/vip/payments', ({ d, body }) => payJson(once(d, 'vip', needKey(body), () => {
  const plan = vipConfig.plans.find(p => p.id === body.planId) || fail(404, 'plan_not_found', '会员套餐不存在。');
  if (body.planVersion !== plan.version) fail(409, 'plan_changed', '会员套餐已调整，请刷新后重新选择。');
  for (const p of d.payments) if (p.status === 'pending') p.status = 'closed'; // one open payment at a time
  const p = { id: newId('pay'), planId: plan.id, priceCents: plan.priceCents, durationDays: plan.durationDays, status: 'pending', createdAt: nowIso(), refund: null };
  d.payments.unshift(p);
  return p;
})));
on('POST', 'v1/driver/vip/payments/:id/launch', ({ d, m: [id] }) => {
  myPayment(d, id);
  fail(409, 'payment_unavailable', '暂不支持在线支付，请稍后再试。');
});
on('POST', 'v1/driver/vip/payments/:id/demo-confirm', ({ d, m: [id] }) => {
  myPayment(d, id);
  fail(403, 'demo_payment_disabled', '演示支付未开放。');
});
on('POST', 'v1/driver/vip/payments/:id/refresh', ({ d, m: [id] }) => payJson(myPayment(d, id)));
on('POST', 'v1/driver/vip/payments/:id/refund', ({ d, m: [id], body }) => {
  const p = myPayment(d, id), reason = str(body.reason);
  if (p.status !== 'paid' || (p.refund && p.refund.status !== 'failed')) fail(422, 'not_refundable', '该支付单当前不能申请退款。');
  if (!reason || reason.length > 120) fail(422, 'invalid_reason', '请填写退款原因（不超过 120 字）。');
  p.refund = { paymentId: p.id, priceCents: p.priceCents, status: 'pending', reason, reviewNote: null, resultNote: null, updatedAt: nowIso() };
  return refundJson(p.refund);
});

on('GET', 'v1/driver/qualification', ({ d }) => qualJson(d));
on('POST', 'v1/driver/qualification/submit', ({ d, body }) => {
  const q = d.qualification, plate = str(body.plateNumber), expiresOn = str(body.expiresOn);
  if (body.version !== q.version) fail(409, 'version_conflict', '资质信息已更新，请刷新后重试。');
  if (!S.vehicles.has(body.vehicleId)) fail(422, 'unknown_vehicle', '请选择有效的车型。');
  if (!plate) fail(422, 'invalid_plate', '请填写车牌号。');
  if (!/^\d{4}-\d\d-\d\d$/.test(expiresOn) || isNaN(Date.parse(expiresOn)) || expiresOn < shDate(Date.now())) {
    fail(422, 'invalid_expiry', '请填写有效的证件到期日期。');
  }
  Object.assign(q, { vehicleId: body.vehicleId, plateNumber: plate, expiresOn, status: 'reviewing', reason: null, version: q.version + 1 });
  return qualJson(d);
});
on('POST', 'v1/driver/qualification/documents/:kind', ctx => {
  const { d, m: [kind] } = ctx, q = d.qualification, originalName = filePart(ctx);
  q.documents = q.documents.filter(x => x.kind !== kind).concat({ kind, originalName });
  q.requestedDocuments = q.requestedDocuments.filter(k => k !== kind);
  q.version++;
  return qualJson(d);
});

on('GET', 'v1/driver/restrictions', ({ d, q }) => page(d.restrictions, q).map(r => ({ ...pick(r, 'id reason restricted createdAt'), kind: r.kind || 'restriction' })));

on('GET', 'v1/driver/cases', ({ d, q }) => {
  const orderId = q.get('orderId');
  return page(d.cases.filter(c => !orderId || c.orderId === orderId), q).map(caseJson);
});
on('POST', 'v1/driver/cases', ({ d, body }) => caseJson(once(d, 'case', needKey(body), () => {
  const orderId = str(body.orderId) || null, restrictionId = str(body.restrictionId) || null;
  const category = str(body.category), description = str(body.description);
  if (body.kind !== 'driver_appeal') fail(422, 'invalid_kind', '不支持的申诉类型。');
  if (!orderId === !restrictionId) fail(422, 'invalid_target', '请选择要申诉的订单或处罚记录。');
  if (orderId) myOrder(d, orderId);
  if (restrictionId && !d.restrictions.some(r => r.id === restrictionId)) fail(404, 'restriction_not_found', '处罚记录不存在。');
  if (!category || !description) fail(422, 'invalid_appeal', '请填写申诉类别和说明。');
  const t = nowIso();
  const c = { id: newId('case'), status: 'pending', orderId, restrictionId, category, description, resolution: null, createdAt: t, updatedAt: t, attachmentName: null };
  d.cases.unshift(c);
  return c;
})));
on('POST', 'v1/driver/cases/:id/attachment', ctx => {
  const c = ctx.d.cases.find(c => c.id === ctx.m[0]) || fail(404, 'case_not_found', '申诉记录不存在。');
  c.attachmentName = filePart(ctx);
  c.updatedAt = nowIso();
  return caseJson(c);
});

// ---- server ----
function handle(req, raw) {
  const url = new URL(req.url, 'http://127.0.0.1'), p = url.pathname;
  const r = routes.find(r => r.method === req.method && r.re.test(p)) || fail(404, 'not_found', '接口不存在。');
  const ctx = { req, raw, q: url.searchParams, m: r.re.exec(p).slice(1).map(decodeURIComponent), body: {} };
  if (!r.open) {
    ctx.token = (/^Bearer (\S+)$/.exec(req.headers.authorization || '') || [])[1];
    ctx.d = S.drivers.get(S.tokens.get(ctx.token)) || fail(401, 'unauthorized', '登录已失效，请重新登录。');
  }
  if (/json/.test(req.headers['content-type'] || '') && raw.length) {
    try { ctx.body = JSON.parse(raw) || {}; } catch { fail(400, 'bad_request', '请求格式错误。'); }
  }
  return r.fn(ctx);
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c)).on('end', () => {
    let status = 200, out;
    try { out = handle(req, Buffer.concat(chunks)); } catch (e) {
      if (!(e instanceof Fail)) { console.error(e); e = new Fail(500, 'internal', '服务器开小差了，请稍后再试。'); }
      status = e.status; out = { code: e.code, message: e.message };
    }
    const text = JSON.stringify(out ?? null);
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
    res.end(text);
  });
}).listen(PORT, '127.0.0.1', function () { console.log(`http://127.0.0.1:${this.address().port}/`); });
