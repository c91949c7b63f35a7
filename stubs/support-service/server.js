/*
 * Stand-in for the support service (support-service.example) and the geo-IP service (ipapi.co), neither of
 * which can be had here: one HTTPS server on this machine, reached by those names through the JVM's hosts file.
 *
 *   POST /api/v1/helpsession/help   a help request: answered with a new room, or refused with an error code
 *                                   (a body that is not a JSON object: 400; over 64 KiB: 413)
 *   GET  /json                      the caller's location, from locations.json
 *   socket.io                       rooms, relaying a help session's events between the app and an agent; an
 *                                   agent says 'agentOnline' and is put in the room of each new help request
 *
 * It holds no paid account: every application key is refused as SUBSCRIPTION_NOT_CURRENT until a test's own
 * call registers it (POST /stand-in/subscriptions {applicationKey, supportHours}). A test may also raise the
 * minimum messaging protocol (POST /stand-in/minimum-protocol {version}), or make the service unreachable for its
 * next connections (POST /stand-in/outage {connections}: each is dropped before TLS).
 *
 * Usage: node server.js KEYSTORE.p12   (the key pair and certificate, password "stand-in"; port 443)
 */
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');

const MAX_BODY = 64 * 1024;
const DAYS = ['Sun', 'Mon', 'Tue', 'Wed', 'Thu', 'Fri', 'Sat'];
const RELAYED = ['requestScreen', 'requestScreenAnswer', 'offer', 'answer', 'candidate', 'hangup',
    'updateLocationFromMobile'];
const locations = JSON.parse(fs.readFileSync(path.join(__dirname, 'locations.json'), 'utf8'));
const subscriptions = new Map();  // application key -> the team's support hours
let minimumProtocol = 2;
let droppedConnections = 0;
const agents = new Set();

function send(res, code, body) {
    res.writeHead(code, {'Content-Type': 'application/json'});
    res.end(body === undefined ? '' : JSON.stringify(body));
}

// An entry is {eventId: day 0-6 from Sunday, allDay, start and end "HH:mm:ss", timeZone}.
function openNow(entry) {
    const parts = {};
    new Intl.DateTimeFormat('en-US', {timeZone: entry.timeZone, weekday: 'short', hour: '2-digit',
        minute: '2-digit', second: '2-digit', hourCycle: 'h23'}).formatToParts(new Date())
        .forEach((part) => { parts[part.type] = part.value; });
    const time = parts.hour + ':' + parts.minute + ':' + parts.second;
    return entry.eventId === DAYS.indexOf(parts.weekday) &&
        (entry.allDay === true || (entry.start <= time && time < entry.end));
}

function help(request, res) {
    const {applicationKey, ...helpRequest} = request;
    if (!applicationKey) {
        return send(res, 200, {status: false, errorCode: 'INVALID_APPLICATION_KEY'});
    }
    if (!(request.messagingProtocolVersion >= minimumProtocol)) {
        return send(res, 200, {status: false, errorCode: 'DEPRECATED_MESSAGING_PROTOCOL'});
    }
    if (!subscriptions.has(applicationKey)) {
        return send(res, 200, {status: false, errorCode: 'SUBSCRIPTION_NOT_CURRENT'});
    }
    const supportHours = subscriptions.get(applicationKey);
    if (supportHours.length > 0 && !supportHours.some(openNow)) {
        return send(res, 200, {status: false, errorCode: 'SUPPORT_TEAM_OFFLINE', data: {supportHours}});
    }
    const roomId = crypto.randomUUID();
    // The agents online are in the room before the app hears of it, so they miss none of its events.
    agents.forEach((agent) => {
        agent.join(roomId);
        agent.emit('helpRequest', {roomId, ...helpRequest});
    });
    send(res, 200, {status: true, data: {roomId}});
}

function locate(req, res) {
    const ip = req.socket.remoteAddress.replace(/^::ffff:/, '');
    const row = locations.find((location) => ip.startsWith(location.prefix));
    if (!row) {
        return send(res, 404, {ip, error: true, reason: 'Address not found'});
    }
    send(res, 200, {ip, city: row.city, country: row.country, latitude: row.latitude, longitude: row.longitude});
}

const routes = {
    'POST /api/v1/helpsession/help': help,
    'POST /stand-in/subscriptions': (body, res) => {
        subscriptions.set(body.applicationKey, body.supportHours || []);
        send(res, 204);
    },
    'POST /stand-in/minimum-protocol': (body, res) => {
        minimumProtocol = body.version;
        send(res, 204);
    },
    'POST /stand-in/outage': (body, res) => {
        droppedConnections = body.connections;
        send(res, 204);
    },
};

const server = https.createServer({
    pfx: fs.readFileSync(process.argv[2]),
    passphrase: 'stand-in',
}, (req, res) => {
    if (req.method === 'GET' && req.url === '/json') {
        return locate(req, res);
    }
    const route = routes[req.method + ' ' + req.url];
    if (!route) {
        return send(res, 404, {status: false, message: 'Not found'});
    }
    // The whole body is read before any answer, so a client that is still writing gets one.
    const chunks = [];
    let size = 0;
    req.on('data', (chunk) => {
        size += chunk.length;
        if (size <= MAX_BODY) {
            chunks.push(chunk);
        }
    });
    req.on('end', () => {
        if (size > MAX_BODY) {
            return send(res, 413, {status: false, message: 'Request body too large'});
        }
        let body;
        try {
            body = JSON.parse(new TextDecoder('utf-8', {fatal: true}).decode(Buffer.concat(chunks)));
        } catch (e) {
            return send(res, 400, {status: false, message: 'Request body is not JSON'});
        }
        if (body === null || typeof body !== 'object') {
            return send(res, 400, {status: false, message: 'Request body is not a JSON object'});
        }
        try {
            route(body, res);
        } catch (e) {
            send(res, 500, {status: false, message: String(e)});
        }
    });
});

server.on('connection', (socket) => {
    if (droppedConnections > 0) {
        droppedConnections--;
        socket.destroy();
    }
});

// Clients stay on long polling: socket.io-client 0.8.3 can hold a packet back for long while it upgrades.
const io = require('socket.io')(server, {allowUpgrades: false});
io.on('connection', (socket) => {
    // An agent joins the room of every new help request and hears of it.
    socket.on('agentOnline', (ack) => {
        agents.add(socket);
        ack();
    });
    socket.on('disconnect', () => agents.delete(socket));
    socket.on('joinRoom', (roomId) => socket.join(roomId));
    socket.on('sendMessage', (roomId, message, userName) => {
        io.to(roomId).emit('reciveMessage', {firstName: userName, message, userName});
    });
    RELAYED.forEach((event) => {
        socket.on(event, (roomId, ...args) => socket.to(roomId).emit(event, ...args));
    });
    socket.on('token', () => socket.emit('token'));
    socket.on('leaveRoomFromMobile', (roomId, ack) => {
        socket.leave(roomId);
        socket.to(roomId).emit('leaveRoomFromMobile');
        if (typeof ack === 'function') {
            ack();
        }
    });
});

server.listen(443, () => console.log('support service stand-in listening on port 443'));
