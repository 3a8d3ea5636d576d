/*
 * Runs the example client bundles in one embedded Felix with local discovery and checks that each
 * client connects only after a throwaway package publishes a URL in the client's scope through its
 * start.js. Every test notes the captured output's length first and searches only what is printed
 * after it, because all tests share one framework and one output. The Camel test drops peer
 * configurations into FileInstall's folder and deletes one, then checks that the others keep
 * exchanging messages.
 */
package com.syvevio.packager.felix;

import static com.syvevio.packager.felix.Felix.await;
import static com.syvevio.packager.felix.Felix.out;
import static com.syvevio.packager.felix.Felix.pkg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoURI;
import com.syvevio.packager.api.PackageType;
import com.syvevio.packager.stubs.mongodb.MongoDBServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;
import org.apache.derby.drda.NetworkServerControl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The example components in Felix, each finding its peer or server through a URL that a package's start.js publishes. */
public class ExamplesInFelixTest {

    static Felix felix;

    @BeforeClass
    public static void start() throws Exception {
        felix = new Felix("examples", "packager-local-discovery");
    }

    @AfterClass
    public static void stop() throws Exception {
        felix.framework.stop();
        felix.framework.waitForStop(10000);
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed on return, so only the
     * number is kept for a server to bind later.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void example(String name) throws Exception {
        felix.install(new File(Felix.TARGET, "examples/packager-example-" + name + ".jar")).start();
    }

    /**
     * Builds a simple package whose package.properties sets the discovery scope and whose start.js
     * publishes the URL, then installs and starts it; the package name is derived from the scope,
     * so each scope's publisher has its own package folder.
     */
    static void publish(String scope, String url) throws Exception {
        String name = "felix.publish." + scope;
        felix.install(pkg(name, PackageType.simple, "package.properties", "packager.discovery.scope=" + scope,
                "scripts/start.js", "packager.discovery.publish('" + url + "'); true;")).start();
    }

    /**
     * Searching with indexOf from the mark ignores matches printed before it, for example by an
     * earlier test.
     */
    static void awaitOutput(int from, String text) throws InterruptedException {
        await(() -> out().indexOf(text, from) >= 0);
    }

    @Test
    public void derbyClientConnectsToThePublishedServer() throws Exception {
        int port = freePort();
        NetworkServerControl server = new NetworkServerControl(java.net.InetAddress.getLoopbackAddress(), port);
        // Derby runs in this JVM, so this home serves both the network server and the embedded
        // connection below, and myDB is created under target/derby.
        System.setProperty("derby.system.home", new File(Felix.TARGET, "derby").getPath());
        server.start(null);
        int mark = out().length();
        example("derbyclient");
        // Nothing is published in the client's scope yet, so it first reports that no database is
        // there.
        awaitOutput(mark, "No database available.");
        publish("com.syvevio.packager.examples.derby", "jdbc:derby://localhost:" + port);
        awaitOutput(mark, "Client connected to the Apache Derby database.");
        assertTrue(new File(Felix.TARGET, "derby/myDB").isDirectory());
        // The client closed its connection: the only user transaction left is this one's.
        await(() -> {
            // The predicate cannot throw checked exceptions, so an SQLException is rethrown
            // unchecked, which ends await with that error.
            try (Connection c = DriverManager.getConnection("jdbc:derby:myDB");
                    ResultSet r = c.createStatement().executeQuery("select count(*) from SYSCS_DIAG.TRANSACTION_TABLE where TYPE = 'UserTransaction'")) {
                return r.next() && r.getInt(1) == 1;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
        server.shutdown();
    }

    @Test
    public void mongoDBClientInsertsItsDocument() throws Exception {
        int port = freePort();
        MongoDBServer.main(new String[] {"127.0.0.1", String.valueOf(port)});
        int mark = out().length();
        example("mongodbclient");
        awaitOutput(mark, "No MongoDB database available at present.");
        publish("com.syvevio.packager.examples.mongodb", "mongodb://127.0.0.1:" + port);
        awaitOutput(mark, "Connected and tested connection with MongoDB.");
        // The client closed its connection, whose monitor thread bears the server's address.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith("127.0.0.1:" + port)));
        // Reads back the first document of test.testCollection, which the client is expected to
        // have inserted.
        DBObject document = new Mongo(new MongoURI("mongodb://127.0.0.1:" + port)).getDB("test").getCollection("testCollection").findOne();
        assertEquals("MongoDB", document.get("name"));
        assertEquals("database", document.get("type"));
        assertEquals(1, document.get("count"));
        assertEquals(new BasicDBObject("x", 203).append("y", 102), document.get("info"));
    }

    @Test
    public void mySQLClientQueriesThePublishedServer() throws Exception {
        int mark = out().length();
        example("mysqlclient");
        // The test starts no MySQL server; it publishes a fixed local address and waits for the
        // client's message.
        publish("com.syvevio.packager.examples.mysql", "jdbc:mysql://127.0.0.1:3306");
        awaitOutput(mark, "Client connected to the MySQL database.");
    }

    @Test
    public void camelPeersOfOneScopeSendToEachOtherAndADeletedOneIsDropped() throws Exception {
        int one = freePort();
        int two = freePort();
        int three = freePort();
        // FileInstall reads a file named pid-suffix.cfg as a factory configuration for that pid,
        // so the three files make three peers in scope camel, each on its own port.
        String pid = "com.syvevio.packager.examples.camel.CamelMinaExample";
        File first = new File(felix.load, pid + "-one.cfg");
        Felix.write(first, "scope=camel\nport=" + one + "\n");
        Felix.write(new File(felix.load, pid + "-two.cfg"), "scope=camel\nport=" + two + "\n");
        Felix.write(new File(felix.load, pid + "-three.cfg"), "scope=camel\nport=" + three + "\n");
        // An endpoint of the scope that no peer listens on: sending to it fails, round after round.
        publish("camel", "mina:tcp://127.0.0.1:" + freePort() + "?textline=true&sync=false");
        int mark = out().length();
        // Dropped after its configurations, as a user would: FileInstall hands those to ConfigAdmin first.
        FileUtils.copyFileToDirectory(new File(Felix.TARGET, "examples/packager-example-camel.jar"), felix.load);
        awaitOutput(mark, ":" + one + "?textline=true&sync=false from ");
        awaitOutput(mark, ":" + two + "?textline=true&sync=false from ");
        // The (?s) flag lets .* span lines; the match shows that peer two sent to peer one's
        // endpoint.
        assertTrue(out().substring(mark).matches("(?s).*Sent to mina:tcp://[^ ]*:" + one + "\\?textline=true&sync=false from [^ ]*:" + two + ".*"));
        assertTrue(first.delete());
        // Polls until nothing accepts connections on peer one's port, which shows that the peer of
        // the deleted configuration has shut down.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", one)) {
                return false;
            } catch (Exception refused) {
                return true;
            }
        });
        // The deleted peer retracted its endpoint: the others go on sending to each other, round after round.
        int deleted = out().length();
        // The split gives more than two pieces only when the marker occurs twice after the mark
        // with text following the last one; for example, a M b M c gives three.
        await(() -> out().substring(deleted).split(":" + two + "\\?textline=true&sync=false from ").length > 2);
        await(() -> out().substring(deleted).split(":" + three + "\\?textline=true&sync=false from ").length > 2);
    }
}
