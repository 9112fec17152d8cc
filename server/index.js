// Parse Server for uSearch. All settings come from the environment (see defaults).
const path = require('path');
// Log to stdout only, not to ./logs (services.sh keeps stdout in a file).
process.env.PARSE_SERVER_LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER || 'null';
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const env = (name, def) => process.env[name] || def;
const port = Number(env('PORT', 1337));
const mountPath = env('PARSE_MOUNT', '/parse');
const filesDir = path.resolve(env('FILES_DIR', path.join(__dirname, 'files')));

// The adapter always stores under ./files of the working directory; point it at FILES_DIR.
const filesAdapter = new FSFilesAdapter();
filesAdapter._getApplicationDir = () => filesDir;

ParseServer.startApp({
  port,
  mountPath,
  databaseURI: env('DATABASE_URI', 'postgres://usearch:usearch@localhost:5432/usearch'),
  appId: env('APP_ID', 'usearch'),
  clientKey: env('CLIENT_KEY', 'usearch-client-key'),
  masterKey: env('MASTER_KEY', 'usearch-master-key'),
  serverURL: env('SERVER_URL', `http://localhost:${port}${mountPath}`),
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter,
  // The app signs up / logs in before it uploads photos.
  fileUpload: { enableForAuthenticatedUser: true, enableForAnonymousUser: false, enableForPublic: false },
  allowClientClassCreation: true,
}).catch(err => {
  console.error(err);
  process.exit(1);
});
