package com.cysatro.rmc;

import com.cysatro.rmc.client.Client;
import com.cysatro.rmc.client.ClientConfig;
import com.cysatro.rmc.ui.simulator.Simulator;

import java.io.File;

import stub.StubServer;

/**
 * The one stand-in server of the test run (the client caches each tenant's server address for
 * the whole JVM), and clients that talk to it.
 */
public final class StandIn {

    public static final Client.Log QUIET = new Client.Log() {
        public void log(Object msg) {
        }

        public void log(Object msg, boolean debug) {
        }
    };

    /**
     * The server is started on first use and then kept for the rest of the JVM.
     */
    private static StubServer server;

    private StandIn() {
    }

    /**
     * Synchronized so that tests running in parallel start only one server.
     */
    public static synchronized String router() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        return server.getRouterUrl();
    }

    /** A simulator with its own data folder, not one of the window's client folders. */
    public static Simulator simulator(String name) throws Exception {
        // The nanoTime suffix gives each call a fresh folder, so simulators never share state
        // between calls or runs.
        File dir = new File(System.getProperty("user.home"), "simulators/" + name + System.nanoTime());
        ClientConfig config = Simulator.loadConfig(dir);
        config.setRouter(router());
        // The email comes from the folder name, so it is unique for each simulator.
        config.setEmail(dir.getName() + "@vendor.example");
        return new Simulator(config, QUIET);
    }
}
