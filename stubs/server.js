// Plain stand-in for the tracking server, for runs and tests on this machine (not the real server).
// POST /api/v1/addN takes a trip (400 without a signed-in user), GET /api/v1/driver/{userId} looks
// the user up in the users-to-drivers JSON file (404 when unknown), and socket.io on
// /api/v1/socket.io/ passes each "location" event on to the other connected sockets. It prints one
// line for each. Usage: node stubs/server.js PORT [USERS_TO_DRIVERS.json] (port 0: any free port).
const http = require('http');
const fs = require('fs');
const { Server } = require('socket.io');

const [port, usersFile] = process.argv.slice(2);
const drivers = usersFile ? JSON.parse(fs.readFileSync(usersFile, 'utf8')) : {};

function answer(res, code, value) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(value));
}

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const driver = req.url.match(/^\/api\/v1\/driver\/([^/]+)$/);
    if (req.method === 'POST' && req.url === '/api/v1/addN') {
      let trip = null;
      try { trip = JSON.parse(body); } catch (e) { /* answered 400 below */ }
      if (!trip || trip.userId == null || trip.userId < 0) {
        console.log('TRIP REFUSED ' + body.slice(0, 200));
        return answer(res, 400, { error: 'userId missing' });
      }
      const points = (trip.locations || []).map((p) => [p.latitude, p.longitude, p.online]);
      console.log('TRIP ' + JSON.stringify({ userId: trip.userId, driverId: trip.driverId, startTime: trip.startTime, offline: trip.offline, points }));
      return answer(res, 200, { success: true });
    }
    if (req.method === 'GET' && driver) {
      const driverId = drivers[driver[1]];
      console.log('DRIVER ' + driver[1] + ' ' + (driverId === undefined ? 'unknown' : driverId));
      return driverId === undefined ? answer(res, 404, { error: 'unknown user' }) : answer(res, 200, { driverId });
    }
    answer(res, 404, { error: 'not found' });
  });
});

const io = new Server(server, { path: '/api/v1/socket.io/' });
io.on('connection', (socket) => {
  console.log('SOCKET CONNECTED ' + JSON.stringify(socket.handshake.auth));
  socket.on('location', (point) => {
    console.log('LOCATION ' + JSON.stringify({ userId: point.userId, vendorId: point.vendorId, latitude: point.latitude, longitude: point.longitude }));
    socket.broadcast.emit('location', point);
  });
  socket.on('disconnect', (reason) => console.log('SOCKET DISCONNECTED ' + reason));
});

server.listen(Number(port), '127.0.0.1', () => console.log('LISTENING ' + server.address().port));
