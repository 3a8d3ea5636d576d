/*
 * Stand-in for a MongoDB server, which the MongoDB example reaches: it hands on to mongo-java-server's in-memory
 * backend. Not MongoDB.
 */
package com.syvevio.packager.stubs.mongodb;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Starts an in-memory MongoDB server on the host and port given (127.0.0.1 27017 when none are).
 */
public class MongoDBServer {

    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
        final MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(host, port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("MongoDB stand-in listening on mongodb://" + host + ":" + port);
    }
}
