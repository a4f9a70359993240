// Stand-in for the Sync Gateway that the app replicates with in production (no registry serves one):
// a CouchDB-compatible server, express-pouchdb over in-memory PouchDB, on 127.0.0.1.
// Usage: node server.js PORT [DATABASE...]   (port 0 picks a free one); creates the databases, as a Sync
// Gateway has its configured ones, then prints "listening PORT" once it accepts connections.
const http = require('http');
const PouchDB = require('pouchdb-core')
    .plugin(require('pouchdb-adapter-memory'))
    .plugin(require('pouchdb-replication'))
    .plugin(require('pouchdb-mapreduce'));
const expressPouchdb = require('express-pouchdb');

const MemoryPouchDB = PouchDB.defaults({adapter: 'memory'});
const app = expressPouchdb(MemoryPouchDB, {mode: 'minimumForPouchDB', inMemoryConfig: true});
Promise.all(process.argv.slice(3).map((name) => new MemoryPouchDB(name).info())).then(() => {
    const server = http.createServer(app).listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
        console.log('listening ' + server.address().port);
    });
});
