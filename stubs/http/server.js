// Stand-in for the servers the app talks to that cannot be had here, all on one local port
// (127.0.0.1:8089, or $HTTP_STUB_PORT). Node only, no dependencies.
//   /updates/.../announcement.txt   the announcement text (title, body, URL lines), read on every
//                                   request from announcement.txt beside this file (or
//                                   $ANNOUNCEMENT_FILE), so a test may replace it
//   /store/<file>                   the store's product data: PGC.skydat and UCAC5.skydat are
//                                   generated files of their declared size, ApolloMissions.zip a
//                                   small real zip of a folder with two mission .skyset files
//   /dss?...                        sky-survey images: a small plain GIF star field
//   /api/sessions/{start|refresh|check|end}
//                                   the school sign-in session server: it always refuses, with
//                                   NO_SUCH_CONSUMER for start and SESSION_INVALID otherwise, and
//                                   never sets a session cookie
//   /, /dev/                        the Pluto web app's home pages: plain HTML with a .skyset, a
//                                   .jpg and a .mp4 link, a plain page link and a click event
//   /files/<name>                   the files those links name (from files/ beside this file)
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');

const PORT = parseInt(process.env.HTTP_STUB_PORT || '8089', 10);
const HERE = __dirname;
const ANNOUNCEMENT_FILE = process.env.ANNOUNCEMENT_FILE || path.join(HERE, 'announcement.txt');

// Declared sizes of the generated catalogue files; they match IapManager's product table.
const STORE_FILES = { 'PGC.skydat': 1048576, 'UCAC5.skydat': 2097152 };

const CRC_TABLE = (() => {
	const table = new Int32Array(256);
	for (let n = 0; n < 256; n++) {
		let c = n;
		for (let k = 0; k < 8; k++)
			c = (c & 1) ? (0xedb88320 ^ (c >>> 1)) : (c >>> 1);
		table[n] = c;
	}
	return table;
})();

function crc32(buf) {
	let c = -1;
	for (let i = 0; i < buf.length; i++)
		c = CRC_TABLE[(c ^ buf[i]) & 0xff] ^ (c >>> 8);
	return (c ^ -1) >>> 0;
}

// A grey-scale GIF of the given size; pixel(x, y) gives 0..255. The LZW data uses 9-bit codes
// only: a clear code every 250 pixels keeps the code table from growing.
function gif(width, height, pixel) {
	const codes = [];
	let count = 0;
	for (let y = 0; y < height; y++)
		for (let x = 0; x < width; x++) {
			if (count % 250 === 0)
				codes.push(256);
			codes.push(pixel(x, y));
			count++;
		}
	codes.push(257);
	const bytes = [];
	let acc = 0, bits = 0;
	for (const code of codes) {
		acc |= code << bits;
		bits += 9;
		while (bits >= 8) {
			bytes.push(acc & 0xff);
			acc >>>= 8;
			bits -= 8;
		}
	}
	if (bits > 0)
		bytes.push(acc & 0xff);
	const blocks = [];
	for (let i = 0; i < bytes.length; i += 255) {
		const part = bytes.slice(i, i + 255);
		blocks.push(Buffer.from([part.length]), Buffer.from(part));
	}
	const header = Buffer.alloc(13);
	header.write('GIF89a', 0, 'ascii');
	header.writeUInt16LE(width, 6);
	header.writeUInt16LE(height, 8);
	header[10] = 0xf7;	// global colour table of 256 entries
	const palette = Buffer.alloc(768);
	for (let i = 0; i < 256; i++)
		palette[3 * i] = palette[3 * i + 1] = palette[3 * i + 2] = i;
	const descriptor = Buffer.alloc(10);
	descriptor[0] = 0x2c;
	descriptor.writeUInt16LE(width, 5);
	descriptor.writeUInt16LE(height, 7);
	return Buffer.concat([header, palette, descriptor, Buffer.from([8]), ...blocks, Buffer.from([0, 0x3b])]);
}

// A zip of stored (uncompressed) entries; a name ending in "/" is a folder.
function zip(entries) {
	const locals = [];
	const centrals = [];
	let offset = 0;
	for (const [name, text] of entries) {
		const nameBuf = Buffer.from(name, 'utf8');
		const data = Buffer.from(text || '', 'utf8');
		const crc = crc32(data);
		const local = Buffer.alloc(30);
		local.writeUInt32LE(0x04034b50, 0);
		local.writeUInt16LE(10, 4);
		local.writeUInt16LE(0, 6);
		local.writeUInt16LE(0, 8);	// stored
		local.writeUInt16LE(0, 10);
		local.writeUInt16LE(0x21, 12);	// 1980-01-01
		local.writeUInt32LE(crc, 14);
		local.writeUInt32LE(data.length, 18);
		local.writeUInt32LE(data.length, 22);
		local.writeUInt16LE(nameBuf.length, 26);
		local.writeUInt16LE(0, 28);
		const central = Buffer.alloc(46);
		central.writeUInt32LE(0x02014b50, 0);
		central.writeUInt16LE(20, 4);
		central.writeUInt16LE(10, 6);
		central.writeUInt16LE(0, 8);
		central.writeUInt16LE(0, 10);
		central.writeUInt16LE(0, 12);
		central.writeUInt16LE(0x21, 14);
		central.writeUInt32LE(crc, 16);
		central.writeUInt32LE(data.length, 20);
		central.writeUInt32LE(data.length, 24);
		central.writeUInt16LE(nameBuf.length, 28);
		central.writeUInt32LE(name.endsWith('/') ? 0x10 : 0, 38);
		central.writeUInt32LE(offset, 42);
		locals.push(local, nameBuf, data);
		centrals.push(central, nameBuf);
		offset += local.length + nameBuf.length + data.length;
	}
	const centralBuf = Buffer.concat(centrals);
	const end = Buffer.alloc(22);
	end.writeUInt32LE(0x06054b50, 0);
	end.writeUInt16LE(entries.length, 8);
	end.writeUInt16LE(entries.length, 10);
	end.writeUInt32LE(centralBuf.length, 12);
	end.writeUInt32LE(offset, 16);
	return Buffer.concat([...locals, centralBuf, end]);
}

// The Apollo missions: one sky settings file (.skyset, the app's settings text) per mission,
// showing the sky from its launch site.
function missionSettings(name, lon, lat) {
	return 'LocationName = ' + name + ' launch site\nLongitude = ' + lon + '\nLatitude = ' + lat +
		'\nAltitude = 3\nTimeZone = -5\nFieldOfView = 90\n';
}

const APOLLO_ZIP = zip([
	['ApolloMissions/', ''],
	['ApolloMissions/Apollo 11.skyset', missionSettings('Apollo 11', -80.6042, 28.6083)],
	['ApolloMissions/Apollo 17.skyset', missionSettings('Apollo 17', -80.6042, 28.6083)],
]);

// A generated catalogue file: a header line, then a repeating pattern up to the declared size.
function storeFile(name, size) {
	const buf = Buffer.alloc(size);
	const header = Buffer.from('SKYDAT stand-in ' + name + '\n', 'ascii');
	for (let i = 0; i < size; i++)
		buf[i] = (i * 31 + 7) & 0xff;
	header.copy(buf, 0, 0, Math.min(header.length, size));
	return buf;
}

// A dark star field with a bright star in the middle; the query picks where the other stars are.
function dssImage(query) {
	const size = 256;
	let seed = crc32(Buffer.from(query || '', 'utf8')) || 1;
	const stars = [];
	for (let i = 0; i < 40; i++) {
		seed = (seed * 1103515245 + 12345) >>> 0;
		const x = (seed >>> 16) % size;
		seed = (seed * 1103515245 + 12345) >>> 0;
		stars.push([x, (seed >>> 16) % size, 1 + (seed >>> 8) % 2]);
	}
	stars.push([size / 2, size / 2, 5]);
	return gif(size, size, (x, y) => {
		let v = 20;
		for (const [sx, sy, r] of stars) {
			const d2 = (x - sx) * (x - sx) + (y - sy) * (y - sy);
			if (d2 <= r * r)
				v = Math.max(v, 255 - Math.floor(120 * d2 / (r * r + 1)));
		}
		return v;
	});
}

// A placeholder MP4: the file-type box and an empty free box, enough to be recognised as one.
const MP4 = Buffer.concat([
	Buffer.from([0, 0, 0, 24]), Buffer.from('ftypisom', 'ascii'), Buffer.from([0, 0, 2, 0]),
	Buffer.from('isomiso2', 'ascii'),
	Buffer.from([0, 0, 0, 8]), Buffer.from('free', 'ascii'),
]);

function plutoPage(title) {
	return '<!DOCTYPE html>\n<html><head><meta charset="utf-8"><title>' + title + '</title></head>\n' +
		'<body style="background:#000;color:#eee;font-family:sans-serif">\n' +
		'<h1>' + title + '</h1>\n' +
		'<ul>\n' +
		'<li><a href="/files/pluto.skyset">See Pluto in tonight\'s sky</a></li>\n' +
		'<li><a href="/files/pluto.jpg">A picture of Pluto</a></li>\n' +
		'<li><a href="/files/flyby.mp4">The fly-by</a></li>\n' +
		'<li><a href="/about.html">About this page</a></li>\n' +
		'</ul>\n' +
		'<button onclick="new Image().src=\'plutosafari://PlutoButtonClick\'">Twinkle</button>\n' +
		'</body></html>\n';
}

const TYPES = { '.jpg': 'image/jpeg', '.skyset': 'application/octet-stream', '.txt': 'text/plain' };

function send(res, status, type, body) {
	const buf = Buffer.isBuffer(body) ? body : Buffer.from(body, 'utf8');
	res.writeHead(status, { 'Content-Type': type, 'Content-Length': buf.length });
	res.end(buf);
}

const server = http.createServer((req, res) => {
	const url = new URL(req.url, 'http://127.0.0.1');
	const p = url.pathname;
	let m;

	if (p === '/health')
		return send(res, 200, 'text/plain', 'ok\n');

	if (p.startsWith('/updates/') && p.endsWith('/announcement.txt')) {
		fs.readFile(ANNOUNCEMENT_FILE, (err, data) => {
			if (err)
				send(res, 404, 'text/plain', 'no announcement\n');
			else
				send(res, 200, 'text/plain; charset=utf-8', data);
		});
		return;
	}

	if ((m = p.match(/^\/store\/([^/]+)$/))) {
		const name = decodeURIComponent(m[1]);
		if (name === 'ApolloMissions.zip')
			return send(res, 200, 'application/zip', APOLLO_ZIP);
		if (STORE_FILES[name])
			return send(res, 200, 'application/octet-stream', storeFile(name, STORE_FILES[name]));
		return send(res, 404, 'text/plain', 'no such product file\n');
	}

	if (p === '/dss' || p.startsWith('/dss/'))
		return send(res, 200, 'image/gif', dssImage(url.search));

	if ((m = p.match(/^\/api\/sessions\/(start|refresh|check|end)$/))) {
		// Drain the form before answering.
		req.resume();
		req.on('end', () => send(res, 403, 'text/plain', (m[1] === 'start' ? 'NO_SUCH_CONSUMER' : 'SESSION_INVALID') + '\n'));
		return;
	}

	if (p === '/')
		return send(res, 200, 'text/html; charset=utf-8', plutoPage('Pluto Explorer'));
	if (p === '/dev/')
		return send(res, 200, 'text/html; charset=utf-8', plutoPage('Pluto Explorer (development)'));
	if (p === '/about.html')
		return send(res, 200, 'text/html; charset=utf-8',
			'<!DOCTYPE html>\n<html><head><meta charset="utf-8"><title>About</title></head>\n' +
			'<body><p>A local page standing in for the web app.</p><p><a href="/">Home</a></p></body></html>\n');

	if (p === '/files/flyby.mp4')
		return send(res, 200, 'video/mp4', MP4);
	if ((m = p.match(/^\/files\/([A-Za-z0-9._-]+)$/))) {
		fs.readFile(path.join(HERE, 'files', m[1]), (err, data) => {
			if (err)
				send(res, 404, 'text/plain', 'not found\n');
			else
				send(res, 200, TYPES[path.extname(m[1])] || 'application/octet-stream', data);
		});
		return;
	}

	send(res, 404, 'text/plain', 'not found\n');
});

server.listen(PORT, '127.0.0.1', () => console.log('HTTP stand-in on http://127.0.0.1:' + PORT + '/'));
