// Stand-in for the Sync Gateway that the app replicates with in production (no registry serves one):
// a CouchDB-compatible server, express-pouchdb over in-memory PouchDB, on 127.0.0.1.
// Usage: node server.js PORT [DATABASE...]   (port 0 picks a free one); creates the databases, as a Sync
// Gateway has its configured ones, then prints "listening PORT" once it accepts connections. It serves Sync
// Gateway's channel filter as its default sync function has it: a document is in the channels that its
// "channels" property names, and a pull filtered by channels gets the documents in at least one of them.
const express = require('express');
const PouchDB = require('pouchdb-core')
    .plugin(require('pouchdb-adapter-memory'))
    .plugin(require('pouchdb-replication'))
    .plugin(require('pouchdb-mapreduce'));
const expressPouchdb = require('express-pouchdb');

const MemoryPouchDB = PouchDB.defaults({adapter: 'memory'});
const app = express();
// Couchbase Lite asks for _changes?filter=sync_gateway/bychannel, with "channels" (comma-separated) in the query,
// or in the body when it POSTs; PouchDB answers that with a selector.
app.use('/:db/_changes', express.json(), (req, res, next) => {
    if (req.query.filter === 'sync_gateway/bychannel') {
        req.query.filter = '_selector';
        req.query.selector = {channels: {$elemMatch: {$in: String(req.query.channels || req.body.channels).split(',')}}};
    }
    next();
});
app.use(expressPouchdb(MemoryPouchDB, {mode: 'minimumForPouchDB', inMemoryConfig: true}));
Promise.all(process.argv.slice(3).map((name) => new MemoryPouchDB(name).info())).then(() => {
    const server = app.listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
        console.log('listening ' + server.address().port);
    });
});
