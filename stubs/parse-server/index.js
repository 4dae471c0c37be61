// Stand-in for the app's hosted Parse backend: the real parse-server from npm, mounted at /parse
// on 127.0.0.1:1337, with the app's cloud code (cloud/main.js) and the lists repository seed
// (seed.js), on the private PostgreSQL cluster that start.sh sets up.
'use strict';

const os = require('os');
const path = require('path');

// parse-server's logger reads this when it is loaded; the logs stay out of this directory.
process.env.PARSE_SERVER_LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER || path.join(os.tmpdir(), 'skychart-parse', 'logs');

const express = require('express');
const { ParseServer } = require('parse-server');
const seed = require('./seed');

const host = '127.0.0.1';
const port = Number(process.env.PARSE_PORT || 1337);

const config = {
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://skychart:skychart@127.0.0.1:5433/skychart',
  appId: process.env.PARSE_APP_ID || 'skychart',
  clientKey: process.env.PARSE_CLIENT_KEY || 'skychart-client',
  masterKey: process.env.PARSE_MASTER_KEY || 'skychart-master',
  serverURL: 'http://' + host + ':' + port + '/parse',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  allowClientClassCreation: true,
  logsFolder: process.env.PARSE_SERVER_LOGS_FOLDER,
};

async function main() {
  const server = new ParseServer(config);
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  await new Promise((resolve, reject) => {
    const listener = app.listen(port, host, resolve);
    listener.on('error', reject);
  });
  // parse-server only closes its connections on these signals; the process ends here.
  process.on('SIGTERM', () => process.exit(0));
  process.on('SIGINT', () => process.exit(0));
  await seed(Parse);
  console.log('parse-server ready on ' + config.serverURL);
}

main().catch((error) => {
  console.error(error);
  process.exit(1);
});
