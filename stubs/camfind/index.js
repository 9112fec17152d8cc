// Stand-in for the CamFind image-recognition web API (camfind.p.mashape.com), which
// cannot be reached here. It is not image recognition: it names the dominant colour
// of the JPEG at the requested URL ("red", "blue", ...). Same paths, headers and JSON
// shapes as the app uses. Uses jpeg-js from server/node_modules.
const http = require('http');
const crypto = require('crypto');
const path = require('path');
const jpeg = require(path.join(__dirname, '../../server/node_modules/jpeg-js'));

const PORT = Number(process.env.CAMFIND_PORT || 8090);
const KEY = process.env.CAMFIND_KEY || 'usearch-mashape-key';
const requests = new Map(); // token -> { url, locale }

const PALETTE = {
  red: [220, 30, 30], green: [40, 160, 40], blue: [30, 60, 200], yellow: [240, 220, 40],
  orange: [245, 140, 20], purple: [130, 40, 160], white: [245, 245, 245], black: [15, 15, 15],
  gray: [128, 128, 128], brown: [120, 70, 30], pink: [245, 150, 190],
};

function nearest(r, g, b) {
  let best = null, bestD = Infinity;
  for (const [name, [pr, pg, pb]] of Object.entries(PALETTE)) {
    const d = (r - pr) ** 2 + (g - pg) ** 2 + (b - pb) ** 2;
    if (d < bestD) { bestD = d; best = name; }
  }
  return best;
}

// The most frequent palette colour over (a sample of) the pixels.
function dominantColour({ width, height, data }) {
  const counts = {};
  const step = Math.max(1, Math.floor((width * height) / 100000));
  for (let i = 0; i < width * height; i += step) {
    const name = nearest(data[4 * i], data[4 * i + 1], data[4 * i + 2]);
    counts[name] = (counts[name] || 0) + 1;
  }
  return Object.keys(counts).sort((a, b) => counts[b] - counts[a])[0];
}

// Form body as the app sends it: values not url-encoded. Split on '&', then the first '=';
// a piece that does not start a known key belongs to the previous value (a '&' inside a URL).
function parseForm(body) {
  const out = {};
  let last = null;
  for (const piece of body.split('&')) {
    const eq = piece.indexOf('=');
    const key = eq < 0 ? '' : decode(piece.slice(0, eq), true);
    if (key.startsWith('image_request[') || last === null) {
      last = key;
      out[key] = piece.slice(eq + 1);
    } else {
      out[last] += '&' + piece;
    }
  }
  for (const k of Object.keys(out)) out[k] = decode(out[k], !out[k].includes('://'));
  return out;
}

function decode(s, allowed) {
  if (!allowed || !/%[0-9a-fA-F]{2}|\+/.test(s)) return s;
  try { return decodeURIComponent(s.replace(/\+/g, ' ')); } catch (e) { return s; }
}

function send(res, status, obj) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(obj) + '\n');
}

async function handle(req, res) {
  if (req.headers['x-mashape-key'] !== KEY) return send(res, 403, { error: 'invalid or missing X-Mashape-Key' });
  const url = req.url.split('?')[0];
  if (req.method === 'POST' && url === '/image_requests') {
    let body = '';
    for await (const chunk of req) body += chunk;
    const form = parseForm(body);
    const imageUrl = form['image_request[remote_image_url]'];
    if (!imageUrl) return send(res, 400, { error: 'image_request[remote_image_url] is required' });
    const token = crypto.randomBytes(12).toString('hex');
    requests.set(token, { url: imageUrl, locale: form['image_request[locale]'] || 'en_US' });
    return send(res, 200, { token, url: imageUrl });
  }
  const m = url.match(/^\/image_responses\/([^/]+)$/);
  if (req.method === 'GET' && m) {
    const entry = requests.get(m[1]);
    if (!entry) return send(res, 404, { error: 'unknown token' });
    let name;
    try {
      const r = await fetch(entry.url);
      if (!r.ok) throw new Error(`image fetch: HTTP ${r.status}`);
      name = dominantColour(jpeg.decode(Buffer.from(await r.arrayBuffer()), { useTArray: true }));
    } catch (e) {
      return send(res, 502, { error: `cannot read image ${entry.url}: ${e.message}` });
    }
    return send(res, 200, { status: 'completed', name });
  }
  send(res, 404, { error: 'not found' });
}

http.createServer((req, res) => {
  res.on('finish', () => console.log(`${new Date().toISOString()} ${req.method} ${req.url} ${res.statusCode}`));
  handle(req, res).catch(e => send(res, 500, { error: e.message }));
}).listen(PORT, () => console.log(`CamFind stand-in on http://localhost:${PORT}`));
